/*
 * Holds the two end nodes of a directed edge; Graph rewrites these package-private ends when it
 * moves or reverses the edge.
 */
package y.base;

/** A directed edge of a {@link Graph}. */
public class Edge {
  Node source;
  Node target;

  Edge(Node source, Node target) {
    this.source = source;
    this.target = target;
  }

  public Node source() {
    return source;
  }

  public Node target() {
    return target;
  }

  /** The end node that is not the given one. */
  public Node opposite(Node node) {
    return node == source ? target : source;
  }
}
