/*
 * Creates the helper items that grouping adds to a layout graph: border nodes, nodes standing for
 * a group in a layer, and plain edges between border nodes. Each new node gets its data registered
 * in the shared LayoutDataProvider and is appended to the end of its layer's list, so any other
 * order has to be set on the layer afterwards. Port constraints set here live only in the two
 * maps, one for each edge end.
 */
package y.layout.hierarchic.incremental;

import java.util.HashMap;

import y.base.Edge;
import y.base.Node;
import y.layout.LayoutGraph;
import y.layout.PortConstraint;

/** Creates the helper nodes and edges of a layout and keeps the temporary port constraints. */
class ItemFactory {
  private final LayoutGraph graph;
  private final LayoutDataProvider layoutData;
  final HashMap sourcePortConstraints = new HashMap();
  final HashMap targetPortConstraints = new HashMap();

  ItemFactory(LayoutGraph graph, LayoutDataProvider layoutData) {
    this.graph = graph;
    this.layoutData = layoutData;
  }

  Edge createGroupBorderEdge(Node source, Node target) {
    // No edge data is registered for this edge.
    return graph.createEdge(source, target);
  }

  /**
   * A later call for the same edge and end replaces the earlier constraint.
   */
  void setTemporaryPortConstraint(Edge edge, boolean source, PortConstraint constraint) {
    (source ? sourcePortConstraints : targetPortConstraints).put(edge, constraint);
  }

  /** A node standing for the group in the layer, appended to the layer's list. */
  Node createConnectorProxyForGroup(Node groupNode, GroupInfo group, Layer layer) {
    return createLayerNode(layer, new HierarchicLayouter.SameLayerNodeData(
        (byte) 15, layer.getIndex(), groupNode));
  }

  /** A begin (12) or end (13) border node of the group, appended to the layer's list. */
  Node createGroupBorderNode(Node groupNode, Layer layer, byte type) {
    return createLayerNode(layer, new HierarchicLayouter.BorderNodeData(
        type, layer.getIndex(), groupNode));
  }

  private Node createLayerNode(Layer layer, NodeData data) {
    Node node = graph.createNode();
    layoutData.setNodeData(node, data);
    layer.getList().add(node);
    return node;
  }
}
