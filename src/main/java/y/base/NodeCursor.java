/*
 * Walks a node snapshot, casting each current item to Node.
 */
package y.base;

/** A cursor over nodes. */
public class NodeCursor extends YCursor {
  NodeCursor(Object[] nodes) {
    super(nodes);
  }

  public Node node() {
    return (Node) current();
  }
}
