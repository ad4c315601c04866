/*
 * Holds a node's index, its owning graph and its incoming and outgoing edges in insertion order;
 * Graph keeps all of these up to date.
 */
package y.base;

import java.util.ArrayList;

/** A node of a {@link Graph}, with its incoming and outgoing edges. */
public class Node {
  Graph graph;
  int index;
  final ArrayList inList = new ArrayList();
  final ArrayList outList = new ArrayList();

  Node() {
  }

  public int index() {
    return index;
  }

  /** The graph the node belongs to, or null once it is removed. */
  public Graph getGraph() {
    return graph;
  }

  public int inDegree() {
    return inList.size();
  }

  public int outDegree() {
    return outList.size();
  }

  public int degree() {
    // A self-loop sits in both lists and so counts twice.
    return inList.size() + outList.size();
  }

  /** The first incoming edge, or null. */
  public Edge firstInEdge() {
    return inList.isEmpty() ? null : (Edge) inList.get(0);
  }

  /** The first outgoing edge, or null. */
  public Edge firstOutEdge() {
    return outList.isEmpty() ? null : (Edge) outList.get(0);
  }

  /** An outgoing edge to the given node, or null. */
  public Edge getEdgeTo(Node target) {
    // Scans the out-edges in insertion order, so among parallel edges the oldest one comes back.
    for (int i = 0; i < outList.size(); i++) {
      Edge edge = (Edge) outList.get(i);
      if (edge.target == target) {
        return edge;
      }
    }
    return null;
  }

  public EdgeCursor inEdges() {
    // The cursor walks a copy, so edges may be removed while it runs.
    return new EdgeCursor(inList.toArray());
  }

  public EdgeCursor outEdges() {
    return new EdgeCursor(outList.toArray());
  }
}
