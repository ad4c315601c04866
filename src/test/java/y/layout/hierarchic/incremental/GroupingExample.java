/*
 * Builds a fixed grouped graph and runs GroupingSupport's grouping steps on it in three stages
 * that must run in order: layer, then place, then finish. layer hides the group nodes and layers
 * the other nodes by y. place adds helper nodes, sets coordinates and computes the group boxes.
 * finish brings the group nodes back and drops the helpers. The tests reuse these stages and the
 * named nodes and edges.
 */
package y.layout.hierarchic.incremental;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.base.YList;
import y.layout.LayoutGraph;
import y.layout.grouping.GroupingKeys;
import y.layout.hierarchic.AsIsLayerer;

/**
 * The library's example: a small graph with group O holding node a, h and group I (nodes b, c),
 * and edges to group node O, taken through the grouping steps of a hierarchic layout.
 */
public class GroupingExample {
  final LayoutGraph graph = new LayoutGraph();
  final NodeMap ids = new NodeMap();
  final NodeMap parentIds = new NodeMap();
  final LayoutDataProvider data = new LayoutDataProvider();
  final Layers layers = new Layers(data);
  final ItemFactory factory = new ItemFactory(graph, data);
  /**
   * Field initializers run in text order, so graph, the id maps and the data objects must be
   * declared above the nodes that node() creates with them.
   */
  final Node outer = node("O", null, 0);
  final Node inner = node("I", "O", 0);
  final Node d = node("d", null, 0);
  /**
   * With y at 0, 100, 200 and 300 and height 20, the non-group nodes fall into four layers: d; a
   * and k; b, g, h and c; e.
   */
  final Node a = node("a", "O", 100);
  final Node b = node("b", "I", 200);
  final Node g = node("g", null, 200);
  final Node h = node("h", "O", 200);
  final Node c = node("c", "I", 200);
  final Node e = node("e", null, 300);
  final Node k = node("k", null, 100);
  final Edge dToOuter;
  final Edge bToOuter;
  final Edge outerToE;
  final Edge kToOuter;
  final GroupingSupport support;

  GroupingExample() {
    graph.addDataProvider(GroupingKeys.NODE_ID_DPKEY, ids);
    graph.addDataProvider(GroupingKeys.PARENT_NODE_ID_DPKEY, parentIds);
    graph.createEdge(d, a);
    graph.createEdge(a, b);
    graph.createEdge(c, e);
    dToOuter = graph.createEdge(d, outer);
    bToOuter = graph.createEdge(b, outer);
    outerToE = graph.createEdge(outer, e);
    kToOuter = graph.createEdge(k, outer);
    // Every edge, including those at group nodes, gets route data of type 0 before the support is
    // created.
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      data.setEdgeData(ec.edge(), new HierarchicLayouter.EdgeRouteData((byte) 0, false));
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) { // group nodes keep this data
      data.setNodeData(nc.node(), new HierarchicLayouter.LayerNodeData((byte) 0, -1, null));
    }
    support = new GroupingSupport(graph, data);
  }

  private Node node(String id, String parentId, double y) {
    Node node = graph.createNode();
    // The id and parent-id maps are the grouping keys; a null parent id makes the node top-level.
    ids.set(node, id);
    parentIds.set(node, parentId);
    graph.setSize(node, 20, 20);
    graph.setLocation(node, 0, y);
    return node;
  }

  /** Hides the group nodes, layers the other nodes by position and marks the group layers. */
  void layer() {
    support.hideGroupNodes();
    NodeMap layerMap = new NodeMap();
    // The group nodes are already hidden, so only the eight other nodes are layered; the
    // reversed-edge list is not kept.
    int count = new AsIsLayerer().assignNodeLayer(graph, layerMap, new EdgeList());
    for (int i = 0; i < count; i++) {
      layers.insert((byte) 0, i);
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      int layer = layerMap.getInt(nc.node());
      // Replaces the constructor's data with the layer index; the hidden group nodes keep their
      // constructor data.
      data.setNodeData(nc.node(), new HierarchicLayouter.LayerNodeData((byte) 0, layer, null));
      layers.getLayer(layer).getList().add(nc.node());
    }
    support.updateLayerGroups(layers);
    support.markGroupLayers(layers, new NodeMap());
  }

  /**
   * Moves edges at group nodes to proxies, adds border nodes, places each layer left to right and
   * computes the group boxes.
   */
  void place() {
    support.createConnectorProxies(layers, factory);
    support.createGroupEdges(layers, factory);
    support.reorderGroupLayers(layers);
    support.assignNodeIndices(layers);
    for (int i = 0; i < layers.size(); i++) {
      double x = 0;
      for (NodeCursor nc = layers.getLayer(i).getList().nodes(); nc.ok(); nc.next()) {
        // Nodes are 20 high and layers 100 apart, so layer i spans y 100i to 100i+20; x steps by
        // each node's width plus 10.
        graph.setLocation(nc.node(), x, 100 * i);
        x += graph.getWidth(nc.node()) + 10;
      }
    }
    NewChannelRouter router = new NewChannelRouter();
    for (int i = 0; i < layers.size(); i++) {
      // Each layer is routed twice, first with true for its top side, then with false for its
      // bottom side.
      for (int top = 0; top < 2; top++) {
        support.routeLayerGroups(router, layers.getLayer(i), top == 0, 0);
        support.routeGroupLayer(router, layers.getLayer(i), top == 0, 0);
      }
    }
    // Runs after the coordinates are set, as the boxes have to hold the placed members.
    support.computeGroupBounds(layers);
  }

  /** Shows the group nodes, puts the edges back on them and removes the helper nodes. */
  void finish() {
    support.unhideGroupNodes();
    support.rerouteGroupEdges();
    support.removeBorderNodes(layers);
    for (int i = 0; i < layers.size(); i++) {
      YList nodes = layers.getLayer(i).getList();
      for (ListCell cell = nodes.firstCell(); cell != null; cell = cell.succ()) {
        // Nodes that the calls above took out of the graph stay in the layer lists until this loop
        // drops them.
        if (((Node) cell.getInfo()).getGraph() == null) {
          nodes.removeCell(cell);
        }
      }
    }
  }

  public static void main(String[] args) {
    GroupingExample example = new GroupingExample();
    example.layer();
    example.place();
    example.finish();
    System.out.print(example.support.layersToString(example.layers, "Layers:"));
    example.support.unhideGroupNodes();
    for (Node group : new Node[] {example.outer, example.inner}) {
      LayoutGraph graph = example.graph;
      System.out.println("Group " + example.ids.get(group) + ": x=" + graph.getX(group)
          + " y=" + graph.getY(group) + " width=" + graph.getWidth(group)
          + " height=" + graph.getHeight(group));
    }
  }
}
