/*
 * Holds one node's box in mutable fields that LayoutGraph sets directly.
 */
package y.layout;

/** The box of one node: its upper left corner and its size. */
public class NodeLayout {
  double x;
  double y;
  double width;
  double height;

  public double getY() {
    return y;
  }

  public double getHeight() {
    return height;
  }
}
