/*
 * Wraps a side byte in a new immutable object on each create call; the side value passes through
 * as given.
 */
package y.layout;

/** Binds an edge end to one side of its node. */
public class PortConstraint {
  private final byte side;

  private PortConstraint(byte side) {
    this.side = side;
  }

  public static PortConstraint create(byte side) {
    return new PortConstraint(side);
  }

  public byte getSide() {
    return side;
  }
}
