/*
 * Maps nodes and edges to their layout data in two hash maps; a lookup answers null for an item
 * without data, and setting again replaces the earlier data.
 */
package y.layout.hierarchic.incremental;

import java.util.HashMap;

import y.base.Edge;
import y.base.Node;

/** Holds the layout data of the nodes and edges. */
class LayoutDataProvider {
  private final HashMap nodeData = new HashMap();
  private final HashMap edgeData = new HashMap();

  NodeData getNodeData(Node node) {
    return (NodeData) nodeData.get(node);
  }

  EdgeData getEdgeData(Edge edge) {
    return (EdgeData) edgeData.get(edge);
  }

  void setNodeData(Node node, NodeData data) {
    nodeData.put(node, data);
  }

  void setEdgeData(Edge edge, EdgeData data) {
    edgeData.put(edge, data);
  }
}
