/*
 * Holds fixed x and y coordinates; ORIGIN is one shared instance at (0, 0).
 */
package y.geom;

/** An immutable point. */
public class YPoint {
  public static final YPoint ORIGIN = new YPoint(0, 0);

  public final double x;
  public final double y;

  public YPoint(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }
}
