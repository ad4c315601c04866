/*
 * Keeps edges in a YList; edges() walks a snapshot of them, so the list may change meanwhile.
 */
package y.base;

/** A list of edges. */
public class EdgeList extends YList {
  public EdgeList() {
  }

  /** A list of the edges the cursor passes over. */
  public EdgeList(EdgeCursor cursor) {
    super(cursor);
  }

  public EdgeCursor edges() {
    return new EdgeCursor(toArray());
  }
}
