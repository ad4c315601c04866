package y.layout.hierarchic;

import y.base.EdgeList;
import y.base.NodeMap;
import y.layout.LayoutGraph;

/** Assigns each node of a graph a layer. */
public interface Layerer {
  /**
   * Stores each node's layer in the map, appends the edges it reverses to the list and returns the
   * number of layers.
   */
  int assignNodeLayer(LayoutGraph graph, NodeMap layerMap, EdgeList reversedEdges);
}
