/*
 * Compares the layers of each edge's ends in a layer map and flips the edges that point from a
 * higher layer to a lower one.
 */
package y.layout.hierarchic;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.NodeMap;
import y.layout.LayoutGraph;

/** Turns edges that point against the layering. */
public class EdgeReverser {
  /** Reverses in place every edge whose source layer is greater than its target layer. */
  public static EdgeList reverseUpwardEdges(LayoutGraph graph, NodeMap layerMap) {
    EdgeList reversed = new EdgeList();
    // Walks a snapshot, so changeEdge may move edges in the graph meanwhile.
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      // Nodes missing from the map read as layer 0, and edges between equal layers keep their
      // direction; an edge from layer 3 to layer 1 becomes 1 to 3.
      if (layerMap.getInt(edge.source()) > layerMap.getInt(edge.target())) {
        graph.changeEdge(edge, edge.target(), edge.source());
        // The same Edge object goes into the list, now pointing with the layering.
        reversed.add(edge);
      }
    }
    return reversed;
  }
}
