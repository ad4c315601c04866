/*
 * Defines the data the layout stores for each node and edge. LayerNodeData keeps a node's type,
 * layer, place in the layer, group, and the edges it has to nodes of its own layer. BorderNodeData
 * and SameLayerNodeData reuse it; the border kind differs only in naming its group as its
 * associated node. EdgeBendData keeps an edge's type and a route at each end, and EdgeRouteData
 * adds the group node at each end.
 */
package y.layout.hierarchic.incremental;

import y.base.Edge;
import y.base.ListCell;
import y.base.Node;
import y.base.YList;

/** The layout data types of a hierarchic layout, and its swimlane key. */
class HierarchicLayouter {
  /** Key of the swimlane descriptor provider; a registered one turns grouping off. */
  static final Object SWIMLANE_DESCRIPTOR_DPKEY = "HierarchicLayouter.SWIMLANE_DESCRIPTOR_DPKEY";

  /** Data of a node in a layer, with its same-layer edges. */
  static class LayerNodeData implements NodeData {
    /**
     * Fixed at creation; only the position and the group can change later.
     */
    private final byte type;
    private final int layer;
    /**
     * Stays 0 until Layer.setNodeOrder assigns the node's place.
     */
    private int position;
    private Node groupNode;
    private final YList sameLayerEdges = new YList();

    LayerNodeData(byte type, int layer, Node groupNode) {
      this.type = type;
      this.layer = layer;
      this.groupNode = groupNode;
    }

    public byte getType() {
      return type;
    }

    public int getLayer() {
      return layer;
    }

    public int getPosition() {
      return position;
    }

    void setPosition(int position) {
      this.position = position;
    }

    public Node getGroupNode() {
      return groupNode;
    }

    void setGroupNode(Node groupNode) {
      this.groupNode = groupNode;
    }

    public Node getAssociatedNode() {
      // Plain layer nodes stand for no other node, so a search for a group's border nodes by
      // associated node never matches them.
      return null;
    }

    public ListCell getFirstSameLayerEdgeCell() {
      // Null when the node has no same-layer edges.
      return sameLayerEdges.firstCell();
    }

    void addEdge(Edge edge) {
      sameLayerEdges.add(edge);
    }

    /**
     * The cell has to come from this node's own list, as found from getFirstSameLayerEdgeCell and
     * its successors.
     */
    void removeSameLayerEdge(ListCell cell) {
      sameLayerEdges.removeCell(cell);
    }

    int sameLayerEdgeCount() {
      return sameLayerEdges.size();
    }
  }

  /** Data of a group's begin (12) or end (13) border node; its associated node is the group node. */
  static class BorderNodeData extends LayerNodeData {
    BorderNodeData(byte type, int layer, Node groupNode) {
      super(type, layer, groupNode);
    }

    public Node getAssociatedNode() {
      return getGroupNode();
    }
  }

  /** Data of the node that stands for a group in a layer (type 15). */
  static class SameLayerNodeData extends LayerNodeData {
    SameLayerNodeData(byte type, int layer, Node groupNode) {
      super(type, layer, groupNode);
    }
  }

  /** Data of an edge with a route of points at its source and at its target. */
  static class EdgeBendData implements EdgeData {
    private final byte type;
    private final boolean upperSameLayerEdge;
    final YList sourceRoute = new YList();
    final YList targetRoute = new YList();

    EdgeBendData(byte type, boolean upperSameLayerEdge) {
      this.type = type;
      this.upperSameLayerEdge = upperSameLayerEdge;
    }

    public byte getType() {
      return type;
    }

    public boolean isUpperSameLayerEdge() {
      return upperSameLayerEdge;
    }

    /** Empties that side's route, then gives it the points of the route when one is given. */
    void clearRoutes(boolean source, YList route) {
      YList sideRoute = source ? sourceRoute : targetRoute;
      sideRoute.clear();
      if (route != null) {
        // A copy of the given route is spliced in, so the caller's list keeps its own cells; a
        // null route leaves this side empty.
        sideRoute.splice(new YList(route.cursor()));
      }
    }
  }

  /** Edge data that also names the group node at each end. */
  static class EdgeRouteData extends EdgeBendData {
    /**
     * Both stay null until the setters are called.
     */
    Node sourceGroup;
    Node targetGroup;

    EdgeRouteData(byte type, boolean upperSameLayerEdge) {
      super(type, upperSameLayerEdge);
    }

    void setSourceGroup(Node sourceGroup) {
      this.sourceGroup = sourceGroup;
    }

    void setTargetGroup(Node targetGroup) {
      this.targetGroup = targetGroup;
    }
  }
}
