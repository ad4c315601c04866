/*
 * Keeps nodes in a YList and hands out snapshot cursors over them.
 */
package y.base;

/** A list of nodes. */
public class NodeList extends YList {
  public NodeCursor nodes() {
    return new NodeCursor(toArray());
  }
}
