/*
 * Keeps nodes and edges in insertion-ordered lists, while each node also holds its own in- and
 * out-edge lists. Every create, remove and reinsert call updates these together with the graph
 * lists. Node indices always match positions in the node list, so removing a node renumbers the
 * ones behind it. Cursors walk array copies, and data providers sit in a key map with one provider
 * per key.
 */
package y.base;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A directed graph. Its nodes keep the indices 0..N()-1, and data providers are registered by key.
 */
public class Graph {
  private final ArrayList nodes = new ArrayList();
  private final ArrayList edges = new ArrayList();
  private final HashMap dataProviders = new HashMap();

  public Node createNode() {
    Node node = new Node();
    reInsertNode(node);
    return node;
  }

  public Edge createEdge(Node source, Node target) {
    Edge edge = new Edge(source, target);
    reInsertEdge(edge);
    return edge;
  }

  /** Removes the node's edges, then the node; the nodes behind it move up one index. */
  public void removeNode(Node node) {
    // Every removeEdge takes the edge off both end lists, so the degree falls and the loop ends
    // once no edge touches the node.
    while (node.degree() > 0) {
      removeEdge(node.inDegree() > 0 ? node.firstInEdge() : node.firstOutEdge());
    }
    // node.index still holds the old position, and the renumbering below starts from it: removing
    // index 1 of four nodes moves the nodes at 2 and 3 to 1 and 2.
    nodes.remove(node.index);
    // A null graph marks the node as removed, as getGraph shows.
    node.graph = null;
    for (int i = node.index; i < nodes.size(); i++) {
      ((Node) nodes.get(i)).index = i;
    }
  }

  public void removeEdge(Edge edge) {
    edges.remove(edge);
    edge.source.outList.remove(edge);
    edge.target.inList.remove(edge);
  }

  /** Gives the edge new end nodes. */
  public void changeEdge(Edge edge, Node newSource, Node newTarget) {
    // Removal must run while the old ends are still set, since it takes the edge off their lists;
    // the same Edge object then goes back between the new ends, last in their lists and in the
    // edge list.
    removeEdge(edge);
    edge.source = newSource;
    edge.target = newTarget;
    reInsertEdge(edge);
  }

  /** Puts a removed node back as the last node. */
  public void reInsertNode(Node node) {
    node.graph = this;
    // The index is the size before adding, so the node always takes the last position.
    node.index = nodes.size();
    nodes.add(node);
  }

  /** Puts a removed edge back between its end nodes. */
  public void reInsertEdge(Edge edge) {
    edges.add(edge);
    edge.source.outList.add(edge);
    edge.target.inList.add(edge);
  }

  /** A cursor over a snapshot of the nodes, so nodes may be removed while it runs. */
  public NodeCursor nodes() {
    return new NodeCursor(nodes.toArray());
  }

  /** A cursor over a snapshot of the edges. */
  public EdgeCursor edges() {
    return new EdgeCursor(edges.toArray());
  }

  public int N() {
    return nodes.size();
  }

  public boolean isEmpty() {
    return nodes.isEmpty();
  }

  public Node[] getNodeArray() {
    return (Node[]) nodes.toArray(new Node[nodes.size()]);
  }

  public DataProvider getDataProvider(Object key) {
    // Null when no provider is registered under the key.
    return (DataProvider) dataProviders.get(key);
  }

  public void addDataProvider(Object key, DataProvider provider) {
    // A second provider for the same key replaces the first.
    dataProviders.put(key, provider);
  }
}
