/*
 * Holds a fixed axis-aligned rectangle by its upper left corner and size, and tests whether points
 * lie in it.
 */
package y.geom;

/** An immutable rectangle given by its upper left corner and its size. */
public class YRectangle {
  private final double x;
  private final double y;
  private final double width;
  private final double height;

  public YRectangle(double x, double y, double width, double height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public double getWidth() {
    return width;
  }

  public double getHeight() {
    return height;
  }

  /** Whether the point lies inside or on the border. */
  public boolean contains(YPoint p) {
    // Borders count as inside: the rectangle (0, 0, 10, 5) contains (10, 5) but not (10.5, 5).
    return p.x >= x && p.x <= x + width && p.y >= y && p.y <= y + height;
  }
}
