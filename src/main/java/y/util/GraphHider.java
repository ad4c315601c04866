/*
 * Takes nodes out of a graph together with all their edges and keeps them in lists, so unhideAll
 * can put them back in the order they were hidden.
 */
package y.util;

import java.util.ArrayList;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;

/** Removes nodes with their edges from a graph and remembers them, to put them back later. */
public class GraphHider {
  private final Graph graph;
  private final ArrayList hiddenNodes = new ArrayList();
  private final ArrayList hiddenEdges = new ArrayList();

  public GraphHider(Graph graph) {
    this.graph = graph;
  }

  /** Removes the node and its edges. */
  public void hide(Node node) {
    hideEdges(node.inEdges());
    hideEdges(node.outEdges());
    hiddenNodes.add(node);
    graph.removeNode(node);
  }

  private void hideEdges(EdgeCursor ec) {
    for (; ec.ok(); ec.next()) {
      hiddenEdges.add(ec.edge());
      graph.removeEdge(ec.edge());
    }
  }

  /** Puts back every hidden node, then every hidden edge. */
  public void unhideAll() {
    for (int i = 0; i < hiddenNodes.size(); i++) {
      // Nodes go back first because each edge needs both of its ends in the graph again.
      graph.reInsertNode((Node) hiddenNodes.get(i));
    }
    for (int i = 0; i < hiddenEdges.size(); i++) {
      graph.reInsertEdge((Edge) hiddenEdges.get(i));
    }
    // Emptied afterwards, so a second call puts nothing back twice.
    hiddenNodes.clear();
    hiddenEdges.clear();
  }
}
