/*
 * Walks an edge snapshot, casting each current item to Edge.
 */
package y.base;

/** A cursor over edges. */
public class EdgeCursor extends YCursor {
  EdgeCursor(Object[] edges) {
    super(edges);
  }

  public Edge edge() {
    return (Edge) current();
  }
}
