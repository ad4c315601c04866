/*
 * Adapts the hierarchic layering, ordering and routing steps to grouped graphs by pairing a
 * LayoutGraph and its per-node layout data with a GroupHierarchy of GroupInfo entries. Most
 * methods first test isGroupingActive, which needs a built hierarchy and no swimlane descriptor,
 * and otherwise return at once or yield null or false. Group nodes are hidden with a
 * GroupNodeHider when grouping is inactive and a GraphHider when it is active, and
 * unhideGroupNodes must run in the same mode. Type 12 and 13 border nodes mark each group's begin
 * and end per layer: createBorderEdges chains them, computeGroupBounds turns their coordinates
 * into group rectangles, and removeBorderNodes deletes them. createConnectorProxies moves edges at
 * group nodes onto connector proxies, while rerouteGroupEdges moves edges of type 15 nodes and
 * border nodes onto the group nodes, with paths trimmed to the group bounds.
 */
package y.layout.hierarchic.incremental;

import java.awt.Insets;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.LayoutGraph;
import y.layout.PortConstraint;
import y.layout.grouping.GroupNodeHider;
import y.layout.grouping.GroupingKeys;
import y.util.GraphHider;

/**
 * Provides decorated access to grouping and node lists for hierarchical
 * layout.
 */
class GroupingSupport {
  /** The modified hierarchic layout graph. */
  LayoutGraph graph;

  /** Auxiliary class to hide real group nodes. */
  private GraphHider graphHider;

  /** Layout data for sorting comparators and other algorithms. */
  LayoutDataProvider layoutData;

  /**
   * Root entry of the group tree, itself a GroupInfo; its groups list holds the group entries and
   * its groupByNode map resolves nodes to entries. It must be non-null whenever isGroupingActive
   * runs.
   */
  private GroupHierarchy groupHierarchy;

  private boolean groupingActive = false;

  private double margin = 10;

  /** Group nodes hider. */
  GroupNodeHider nodeHider;

  /**
   * Fixed seed, so the random keys that reorderLayerLists draws without a sequence repeat from run
   * to run for the same order of calls.
   */
  private Random random = new Random(0);

  /** Node order provider used when reordering layer lists. */
  DataProvider provider;

  /**
   * Constructs a decorator instance.
   * @param graph modified hierarchic layout graph
   * @param layoutData Layout data for sorting comparators and other
   * algorithms
   */
  GroupingSupport(LayoutGraph graph, LayoutDataProvider layoutData) {
    this.graph = graph;
    this.layoutData = layoutData;
    // The hierarchy receives a reference back to this object. isGroupingActive reads this field,
    // so it has to exist before any other method is called.
    this.groupHierarchy = new GroupHierarchy(this, graph, layoutData);
  }

  /**
   * Gets whether the layout operates in swimlane mode, i.e. whether a
   * swimlane descriptor data provider is registered with the graph.
   */
  boolean isSwimlaneLayout() {
    // A registered swimlane descriptor provider makes isGroupingActive false, which turns nearly
    // every grouping step in this class into a no-op.
    return graph
        .getDataProvider(HierarchicLayouter.SWIMLANE_DESCRIPTOR_DPKEY) != null;
  }

  /** Hides all group nodes from the graph for group-less layout. */
  public void hideGroupNodes() {
    // The branch taken here decides which hider unhideGroupNodes uses, so grouping must not switch
    // between active and inactive between the two calls.
    if (!isGroupingActive()) { // Group-less layout
      // A fresh hider is made on each call; the inactive branch of unhideGroupNodes dereferences
      // this field, so hideGroupNodes has to run first in that mode.
      nodeHider = new GroupNodeHider();
      nodeHider.hideGroupNodes(graph);
    } else { // Just hide "real" group nodes for hierarchic layout
      graphHider = new GraphHider(graph);
      final int gcount = groupHierarchy.groups.size();
      for (int i = 0; i < gcount; ++i) {
        final GroupInfo g = (GroupInfo) groupHierarchy.groups.get(i);
        // Only the group nodes themselves are hidden, one for each entry that carries a node.
        if (g.groupNode != null) {
          graphHider.hide(g.groupNode);
        }
      }
    }
  }

  /** Show group nodes again after placing them. */
  public void unhideGroupNodes() {
    if (!isGroupingActive()) { // Group-less layout
      nodeHider.unhideGroupNodes(graph);
    } else {
      // Clearing the hider after unhiding makes a second call in active mode do nothing.
      if (graphHider != null) {
        graphHider.unhideAll();
        graphHider = null;
      }
    }
  }

  /** Transform real group nodes into layers of the graph. */
  void prepareGroupLayers(Layers layers) {
    prepareGroupLayersMapped(layers, null);
  }

  void prepareGroupLayersMapped(Layers layers, NodeMap map) {
    if (!isGroupingActive()) {
      return;
    }
    // The optional map is handed through unchanged: markGroupLayers in this class passes its
    // border-node omission map, while prepareGroupLayers passes null.
    groupHierarchy.markGroupLayers(layers, map);
  }

  void updateGroupEdges(Layers layers) {
    if (!isGroupingActive()) {
      return;
    }
    groupHierarchy.updateGroupEdges(layoutData);
  }

  /** Recompute all layers for all group nodes from edge spans. */
  void assignGroupLayers(Layers layers) {
    if (!isGroupingActive()) {
      return;
    }
    // The root hierarchy is passed as the third argument, next to the layers and the layout data.
    groupHierarchy.assignGroupLayers(layers, layoutData, groupHierarchy);
  }

  /** Copy border node ranks from rank assignment data to group ranks. */
  void applyGroupRanks(Layers layers) {
    if (!isGroupingActive()) {
      return;
    }
    groupHierarchy.applyGroupRanks(layers, layoutData);
  }

  /** Compute group node bounds from nodes in group layers. */
  void computeGroupBounds(Layers layers) {
    if (!isGroupingActive()) {
      return;
    }
    // The first pass grows each group's rectangle from its border nodes, and the second pass
    // copies the rectangles onto the group nodes. The second pass reads the bounds of every
    // non-root group, so each of them needs a rectangle by then.
    int nlayers = layers.size();
    for (int i = 0; i < nlayers; ++i) { // Go through all layers except group begin/end layers
      Layer layer = layers.getLayer(i);
      if ((layer.getType() != 2)
          && (layer.getType() != 3)) {
        // Go through nodes and add bounds of nodes
        for (ListCell cx = layer.getList().firstCell(); cx != null; cx = cx
            .succ()) {
          Node u = (Node) cx.getInfo();
          NodeData layerNodeData = layoutData.getNodeData(u);
          // Type 12 nodes print as BEGIN and type 13 as END in nodeToString. A begin node adds its
          // left x and an end node its right x (x + width), both at the node's y. Example: a begin
          // node at x=10, y=40 and an end node at x=100 with width 20 span x from 10 to 120.
          if ((layerNodeData.getType() == 12)
              || (layerNodeData.getType() == 13)) {
            // Is border node
            double x = graph.getX(u);
            if (layerNodeData.getType() == 13) {
              x += graph.getWidth(u);
            }
            final GroupInfo g = getGroupInfo(layerNodeData.getGroupNode());
            // The first border node seen starts a zero-size rectangle at its point, and later ones
            // widen it through Rectangle2D.add.
            if (g.bounds == null) {
              g.bounds = new Rectangle2D.Double(x, graph.getY(u), 0, 0);
            } else {
              g.bounds.add(x, graph.getY(u));
            }
            // compute offsets
            if ((layerNodeData.getType() == 12)
                && (g.topBorderLayer == layer)) {
              // On the group's top border layer, the begin node also pulls the top edge up by
              // topBorderOffset; for example, y=100 with an offset of 35 adds the point y=65.
              // routeGroupLayer computes these offsets.
              g.bounds.add(x, graph.getY(u) - g.topBorderOffset);
            }
            if ((layerNodeData.getType() == 12)
                && (g.bottomBorderLayer == layer)) {
              // In the same way, the bottom border layer pushes the bottom edge down by
              // bottomBorderOffset.
              g.bounds.add(x, graph.getY(u) + g.bottomBorderOffset);
            }
          }
        }
      }
    }
    for (Iterator iGroups = groupHierarchy.groups.iterator(); iGroups
        .hasNext();) {
      final GroupInfo g = (GroupInfo) iGroups.next();
      // The root entry gets no size or location.
      if (g == groupHierarchy) {
        continue;
      }
      // Both the size and the location come from the rectangle, so the group node covers exactly
      // the points collected above.
      graph.setSize(g.groupNode, g.bounds.getWidth(), g.bounds.getHeight());
      graph.setLocation(g.groupNode, g.bounds.getX(), g.bounds.getY());
    }
  }

  void reorderGroupLayers(Layers layers) {
    if (!isGroupingActive()) {
      return;
    }
    // The array is indexed by Node.index(), so it needs one slot for every node in the graph.
    float[] listOrder = new float[graph.N()];
    // Each group whose layer range lies within all layers drops its cached index before the order
    // changes.
    invalidateEdgeRange(0, layers.size());

    // Nothing is reordered when the root has no layer range.
    if ((groupHierarchy.firstLayer != null)
        && (groupHierarchy.lastLayer != null)) {
      int fl = groupHierarchy.firstLayer.getIndex();
      int ll = groupHierarchy.lastLayer.getIndex();
      for (int i = fl; i <= ll; ++i) {
        YList nodes = layers.getLayer(i).getList();
        ListCell cell = nodes.firstCell();
        int listPosition = 0;
        // Each node's key is its current list position (the third node gets 2.0), so the
        // hierarchy's reorder starts from the present order.
        while (cell != null) { // Store current list positions
          Node u = (Node) cell.getInfo();
          listOrder[u.index()] = listPosition;
          cell = cell.succ();
          ++listPosition;
        }
        // The first cell is read after reordering, so the cell stored for the layer is the head of
        // the reordered list.
        groupHierarchy.reorderLayerList(i, listOrder, getProvider(), layoutData);
        groupHierarchy.setListProvider(i, getProvider());
        groupHierarchy.setListCells(i, nodes.firstCell());
      }
      prepareGroupState();
    }
  }

  /**
   * Callers set this before any reordering; getProvider returns null until then.
   */
  void setProvider(DataProvider provider) {
    this.provider = provider;
  }

  DataProvider getProvider() {
    return provider;
  }

  void processGroupLayer(int layerIndex) {
    if (!isGroupingActive()) {
      return;
    }
    groupHierarchy.processGroupLayer(layerIndex);
  }

  /**
   * Apply a total node order to the given layer so that the order of all nodes
   * in different group layers is in accordance with its group attachments.
   */
  void reorderLayerLists(YList[] layerLists, int[] nodeIndex,
                         boolean hasSequence) {
    if (!isGroupingActive()) {
      return;
    }
    final DataProvider nodeOrder = getProvider();
    float[] listOrder = new float[graph.N()];
    // With a sequence, each node's key is its entry in nodeIndex, which needs one entry per graph
    // node. Without one, keys are random floats in [0,1), and the fixed seed makes them repeat
    // from run to run.
    if (hasSequence) {
      for (int i = 0; i < listOrder.length; ++i) {
        listOrder[i] = nodeIndex[i];
      }
    } else {
      for (int i = 0; i < listOrder.length; ++i) {
        listOrder[i] = random.nextFloat();
      }
    }
    // Cached indexes of groups lying inside all layers are reset before any list changes.
    invalidateEdgeRange(0, layerLists.length);
    // Update range of group layers
    int fl = groupHierarchy.firstLayer.getIndex();
    int ll = groupHierarchy.lastLayer.getIndex();
    for (int i = fl; i <= ll; ++i) {
      final YList list = layerLists[i];
      groupHierarchy.reorderLayerList(i, listOrder, nodeOrder, layoutData);
      groupHierarchy.setListProvider(i, nodeOrder);
      groupHierarchy.setListCells(i, list.firstCell());
      // nodeIndex is both input and output: once a layer is reordered, its nodes' entries are
      // overwritten with their new positions within that layer.
      storeListOrder(list, nodeIndex); // Store new preliminary list order
    }
    prepareGroupState();
  }

  /** Invalidates all cache entries of groups that lie within the range. */
  void invalidateEdgeRange(int firstLayer, int lastLayer) {
    if (!isGroupingActive()) {
      return;
    }
    final ArrayList groups = groupHierarchy.groups;
    // A group is reset only when both its first and last layer index fall inside the inclusive
    // range. With a range of 0..5, a group spanning 3..6 keeps its cache, and a group missing
    // either layer is left alone.
    for (int i = groups.size() - 1; i >= 0; --i) {
      final GroupInfo g = (GroupInfo) groups.get(i);
      if ((g.firstLayer != null) && (g.lastLayer != null)
          && (g.firstLayer.getIndex() >= firstLayer)
          && (g.lastLayer.getIndex() <= lastLayer)) {
        // -1 is the value that marks the cached index as reset.
        g.cacheIndex = -1;
      }
    }
  }

  private void storeListOrder(YList list, int[] index) {
    if (!isGroupingActive()) {
      return;
    }
    // Positions count from 0 within this list only, so nodes in different layers can share values.
    ListCell cell = list.firstCell();
    int listPosition = 0;
    while (cell != null) { // Store current list positions
      Node u = (Node) cell.getInfo();
      index[u.index()] = listPosition;
      cell = cell.succ();
      ++listPosition;
    }
  }

  void reorderLayerList(YList list, int layer, float[] listOrder, int[] index) {
    if (!isGroupingActive()) {
      return;
    }
    // Performs the same steps as one iteration of reorderLayerLists, but for a single layer with
    // keys supplied by the caller.
    final DataProvider nodeOrder = getProvider();
    groupHierarchy.reorderLayerList(layer, listOrder, nodeOrder, layoutData);
    groupHierarchy.setListProvider(layer, nodeOrder);
    groupHierarchy.setListCells(layer, list.firstCell());
    storeListOrder(list, index); // Store new preliminary list order
  }

  /**
   * Removes the border edges of the group hierarchy.
   */
  void clearGroupNodes() {
    if (!isGroupingActive()) {
      return;
    }
    // Delegates to the hierarchy's own removal routine, not to removeBorderEdges of this class,
    // which scans the whole graph instead.
    groupHierarchy.removeBorderEdges();
  }

  /**
   * Discards the group hierarchy.
   */
  void discardGroupHierarchy() {
    // Every method that calls isGroupingActive dereferences this field, so this call belongs after
    // the last grouping step.
    groupHierarchy = null;
  }

  void removeBorderEdges() {
    if (!isGroupingActive()) {
      return;
    }
    // Scans all graph nodes, not only those in layers, and strips every edge from each begin or
    // end border node.
    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      Node border = nc.node();
      final byte type = layoutData.getNodeData(border).getType();
      if ((type == 12) || (type == 13)) {
        // Each step takes the current first edge because removal changes the adjacency; the loop
        // ends when the degree reaches 0.
        while (border.inDegree() > 0) {
          graph.removeEdge(border.firstInEdge());
        }
        while (border.outDegree() > 0) {
          graph.removeEdge(border.firstOutEdge());
        }
      }
      nc.next();
    }
  }

  void createBorderEdges(Layers layers, ItemFactory factory) {
    if (!isGroupingActive()) {
      return;
    }
    // While the layers are walked in index order, each map keeps the latest begin (or end) node
    // per group node, and each new one is linked from the previous one, giving one chain per side.
    // Example: begin nodes of a group in layers 2, 3 and 4 yield the edges 2→3 and 3→4.
    HashMap groupStarterMap = new HashMap(); // key: group node, value: node
    HashMap groupEndMap = new HashMap(); // key: group node, value: node
    final int layerCount = layers.size();
    for (int i = 0; i < layerCount; ++i) {
      Layer layer = layers.getLayer(i);
      // Build lists of group starts / ends of all layer nodes
      for (ListCell cx = layer.getList().firstCell(); cx != null; cx = cx
          .succ()) {
        Node u = (Node) cx.getInfo();
        NodeData lnd = layoutData.getNodeData(u);
        if (lnd.getType() == 12) {
          Node groupNode = lnd.getAssociatedNode();
          Node prev = (Node) groupStarterMap.get(groupNode);
          // An edge already found by prev.getEdgeTo(u) prevents a duplicate border edge.
          if ((prev != null) && (prev.getEdgeTo(u) == null)) {
            factory.createGroupBorderEdge(prev, u);
          }
          groupStarterMap.put(groupNode, u);
        }
        if (lnd.getType() == 13) {
          Node groupNode = lnd.getAssociatedNode();
          Node prev = (Node) groupEndMap.get(groupNode);
          if ((prev != null) && (prev.getEdgeTo(u) == null)) {
            factory.createGroupBorderEdge(prev, u);
          }
          groupEndMap.put(groupNode, u);
        }
      }
    }
  }

  void createGroupEdges(Layers layers, ItemFactory factory) {
    if (!isGroupingActive()) {
      return;
    }
    prepareGroupState();
    groupHierarchy.createGroupEdges(layers, factory);
  }

  void prepareGroupState() {
  }

  void removeBorderNodes(Layers layers) {
    if (!isGroupingActive()) {
      return;
    }

    // Border nodes leave the layer lists first, then the hierarchy's records, then the graph, so
    // no layer list is left pointing at a removed node.
    for (int i = 0; i < layers.size(); i++) {
      Layer layer = layers.getLayer(i);
      YList nodes = layer.getList();

      for (ListCell cell = nodes.firstCell(); cell != null; cell = cell.succ()) {
        Node u = (Node) cell.getInfo();
        byte type = layoutData.getNodeData(u).getType();
        if ((type == 12) || (type == 13)) {
          nodes.removeCell(cell);
        }
      }
      // The layer's order is refreshed from the pruned list.
      layer.setNodeOrder(nodes);
    }
    groupHierarchy.removeBorderNodes(layoutData);

    // The graph scan also removes border nodes that were in no layer list.
    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      Node u = nc.node();
      byte type = layoutData.getNodeData(u).getType();
      if ((type == 12) || (type == 13)) {
        graph.removeNode(u);
      }
      nc.next();
    }
  }

  void printNodes(NodeList list) {
    for (NodeCursor nc = list.nodes(); nc.ok(); nc.next()) {
      Node u = nc.node();
      // Labels go to standard output separated by spaces, and a final newline ends the line.
      System.out.print(nodeLabel(u) + ' ');
    }
    System.out.println();
  }

  String nodeLabel(Node u) {
    DataProvider idp = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
    // A null node returns a fixed marker before any provider lookup is made for it.
    if (u == null) {
      return "<null>";
    }
    // Falls back to Node.toString when there is no id provider or when the provider has no value
    // for u.
    if ((idp != null) && (idp.get(u) != null)) {
      return idp.get(u).toString();
    }
    return u.toString();
  }

  String layersToString(Layers layers, String header) {
    // Group nodes are shown while the text is built and hidden again afterwards.
    unhideGroupNodes();
    final StringBuffer buffer = new StringBuffer();
    buffer.append(header + "\n");
    for (int i = 0; i < layers.size(); ++i) {
      buffer.append(layerToString(layers.getLayer(i)));
      buffer.append('\n');
    }
    hideGroupNodes();
    return buffer.toString();
  }

  String listsToString(YList[] listsPerLayer, String header) {
    unhideGroupNodes();
    final StringBuffer buffer = new StringBuffer();
    buffer.append(header + "\n");
    for (int i = 0; i < listsPerLayer.length; ++i) {
      buffer.append(listToString(listsPerLayer[i]));
      buffer.append('\n');
    }
    hideGroupNodes();
    return buffer.toString();
  }

  String listToString(YList list) {
    StringBuffer buffer = new StringBuffer();
    for (YCursor c = list.cursor(); c.ok(); c.next()) {
      Node u = (Node) c.current();
      final NodeData lnd = layoutData.getNodeData(u);
      // Entries are separated by two spaces.
      buffer.append(nodeToString(u, lnd) + "  ");
    }
    return buffer.toString();
  }

  /*
   * Converts a layer to string, starting with the layer type.
   */
  String layerToString(Layer layer) {
    final StringBuffer buffer = new StringBuffer();
    // Output starts with the numeric layer type, for example TYPE=2: followed by the node strings.
    buffer.append("TYPE=" + layer.getType() + ": ");
    for (NodeCursor nc = layer.getList().nodes(); nc.ok(); nc.next()) {
      Node u = nc.node();
      final NodeData nodeData = layoutData.getNodeData(u);
      buffer.append(nodeToString(u, nodeData) + "  ");
    }
    return buffer.toString();
  }

  String nodeToString(Node u, NodeData nodeData) {
    DataProvider idp = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
    // Without a node id provider, every node prints as an empty string.
    if (idp == null) {
      return "";
    }
    String s = "?(" + u.toString() + ")";
    GroupInfo g = groupHierarchy.findGroup(u);
    // groupId stays ? when the node has no enclosing group or when that group has no node.
    Object groupId = "?";
    if ((g != null) && (g.groupNode != null)) {
      groupId = idp.get(g.groupNode);
    }
    s += "[" + groupId + "]";
    // Begin and end border nodes print the id of their associated group node, and type 0 prints
    // its own id and group. Every other type keeps the ?(node)[group] form built above.
    switch (nodeData.getType()) {
      case 12: {
        final HierarchicLayouter.BorderNodeData bnd = (HierarchicLayouter.BorderNodeData) nodeData;
        s = "BEGIN(" + idp.get(bnd.getAssociatedNode()) + ")";
        break;
      }
      case 13: {
        final HierarchicLayouter.BorderNodeData bnd = (HierarchicLayouter.BorderNodeData) nodeData;
        s = "END(" + idp.get(bnd.getAssociatedNode()) + ")";
        break;
      }
      case 0: {
        s = "N(" + idp.get(u) + ")[" + groupId + "]";
        break;
      }
    }
    return s;
  }

  String nodeIdString(Node u) {
    final DataProvider idp = graph.getDataProvider(GroupingKeys.NODE_ID_DPKEY);
    String s = "";
    if (idp != null) {
      // String concatenation turns a missing id into the text null.
      s += idp.get(u);
    }
    return s;
  }

  Insets getGroupInsets(Node group) {
    if (!isGroupingActive()) {
      return null;
    }
    // Inactive grouping has already returned null; here the insets come from the provider and
    // default to all zeros when the provider or its value is absent.
    Insets insets = null;
    final DataProvider gdp = graph
        .getDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY);
    if (gdp != null) {
      insets = (Insets) gdp.get(group);
    }
    if (insets == null) { // Apply default insets
      insets = new Insets(0, 0, 0, 0);
    }
    return insets;
  }

  void routeLayerGroups(NewChannelRouter router, Layer layer, boolean top,
                        double edgeWeightFactor) {
    if (!isGroupingActive()) {
      return;
    }
    groupHierarchy.routeLayerGroups(router, layer, top, edgeWeightFactor);
  }

  void routeGroupLayer(NewChannelRouter router, Layer layer, boolean top,
                       double edgeWeightFactor) {
    if (!isGroupingActive()) {
      return;
    }
    // Compute group offsets
    for (ListCell cx = layer.getList().firstCell(); cx != null; cx = cx.succ()) {
      Node n = (Node) cx.getInfo();
      NodeData lnd = layoutData.getNodeData(n);
      // Only begin border nodes whose group owns a router channel set offsets.
      if (lnd.getType() == 12) { // Is border node
        GroupInfo g = getGroupInfo(lnd.getGroupNode());
        if (router.hasChannel(g)) {
          double dist = router.channelPosition(g);
          if (top && (g.topBorderLayer == layer)) {
            // Top side: offset = y + edgeWeightFactor − (channel − routeOffset). With y=100,
            // factor 5, channel 80 and routeOffset 10, the offset is 35, which computeGroupBounds
            // adds above the group.
            dist = dist - g.routeOffset;
            g.topBorderOffset = graph.getY(n) + edgeWeightFactor - dist;
          } else if (!top && (g.bottomBorderLayer == layer)) {
            // Bottom side: offset = channel + routeSpacing − factor − y. With channel 200, spacing
            // 10, factor 5 and y=150, the offset is 55, which computeGroupBounds adds below the
            // group.
            dist = dist + g.routeSpacing - edgeWeightFactor - graph.getY(n);
            g.bottomBorderOffset = dist;
          }
        }
      }
    }
  }

  public double getMargin() {
    return margin;
  }

  public void setMargin(double margin) {
    this.margin = margin;
  }

  void updateLayerOrder(Layers layers) {
    if (isGroupingActive()) {
      groupHierarchy.updateLayerOrder(layers, layoutData);
    }
  }

  void updateLayerGroups(Layers layers) {
    if (isGroupingActive()) {
      groupHierarchy.updateLayerGroups(layers, layoutData);
    }
  }

  void markGroupLayers(Layers layers, NodeMap omitBorderNodes) {
    if (!isGroupingActive()) {
      return;
    }
    // Mark all border nodes in the map before building the group layers.
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node u = nc.node();
      NodeData lnd = layoutData.getNodeData(u);
      if ((lnd.getType() == 12)
          || (lnd.getType() == 13)) {
        omitBorderNodes.setBool(u, true);
      }
    }
    prepareGroupLayersMapped(layers, omitBorderNodes); // Group hierarchy
    // Group layers are recomputed so that the firstLayer and lastLayer checked below are current.
    assignGroupLayers(layers);
    // Unmark the border nodes that lie within the layer range of their group.
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node u = nc.node();
      NodeData lnd = layoutData.getNodeData(u);
      if ((lnd.getType() == 12)
          || (lnd.getType() == 13)) {
        GroupInfo g = getGroupInfo(lnd.getGroupNode());
        // For real border nodes set the value in the filtered map to false
        if ((g.firstLayer != null) && (g.lastLayer != null)
            && (g.firstLayer.getIndex() <= lnd.getLayer())
            && (g.lastLayer.getIndex() >= lnd.getLayer())) {
          omitBorderNodes.setBool(u, false);
        }
      }
    }
  }

  public void assignGroupPorts(Layers layers) {
    if (!isGroupingActive()) {
      return;
    }
    for (int i = 0; i < layers.size(); ++i) {
      Layer layer = layers.getLayer(i);
      for (ListCell cx = layer.getList().firstCell(); cx != null; cx = cx
          .succ()) {
        Node u = (Node) cx.getInfo();
        NodeData lnd = layoutData.getNodeData(u);
        // Type 6 nodes take the group of the source of their first incoming edge, and type 7 nodes
        // the group of the target of their first outgoing edge, so each needs such an edge. The
        // hierarchy also records the group info for them.
        if (lnd.getType() == 6) {
          Node src = u.firstInEdge().source();
          NodeData srcData = layoutData.getNodeData(src);
          ((HierarchicLayouter.LayerNodeData) lnd).setGroupNode(srcData.getGroupNode());
          groupHierarchy.putGroupInfo(u, getGroupInfo(srcData.getGroupNode()));
        } else if (lnd.getType() == 7) {
          Node tgt = u.firstOutEdge().target();
          NodeData tgtData = layoutData.getNodeData(tgt);
          ((HierarchicLayouter.LayerNodeData) lnd).setGroupNode(tgtData.getGroupNode());
          groupHierarchy.putGroupInfo(u, getGroupInfo(tgtData.getGroupNode()));
        }
      }
    }
  }

  public void restoreGroupLayers(Layers layers) {
    if (!isGroupingActive()) {
      return;
    }
    // Undoes assignGroupPorts: type 6 and 7 nodes lose their group node and are attached to the
    // root, then group layers are rebuilt.
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node u = nc.node();
      NodeData lnd = layoutData.getNodeData(u);
      if ((lnd.getType() == 6)
          || (lnd.getType() == 7)) {
        ((HierarchicLayouter.LayerNodeData) lnd).setGroupNode(null);
        groupHierarchy.setGroupHierarchy(u, groupHierarchy);
      }
    }
    prepareGroupLayers(layers);
    assignGroupLayers(layers);
  }

  public boolean isGroupNode(Node u) {
    if (!isGroupingActive()) {
      return false;
    }
    // A node counts as a group node exactly when the hierarchy maps it to an entry.
    return groupHierarchy.groupByNode.get(u) != null;
  }

  void createConnectorProxies(Layers layers, ItemFactory factory) {
    if (!isGroupingActive()) {
      return;
    }
    YPoint p;
    NodeData nd;
    // Group nodes must be visible here so that graph.edges() includes the edges at them; they are
    // hidden again at the end.
    unhideGroupNodes();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Node src = e.source();
      Node tgt = e.target();

      // Edge leaving a group node
      if (isGroupNode(src)) {
        // For an edge leaving a group, a connector proxy takes the group's place as the source, on
        // a layer chosen below.
        Node srcGroup = src;
        Node tgtNode = tgt;
        GroupInfo g = getGroupInfo(srcGroup);
        Layer first = g.firstLayer;
        Layer last = g.lastLayer;
        nd = layoutData.getNodeData(tgtNode);
        if (nd == null) {
          throw new IllegalStateException("nodeData == null for node "
                                          + tgtNode);
        }

        // Determine the layer of the connector node
        Layer layer = null;
        // When the other end lies outside the group's layer range, the nearer boundary layer is
        // used. Example: for a group on layers 3..6, a target on layer 1 gives layer 3, one on
        // layer 8 gives layer 6, and one on layer 4 that is not inside the group gives layer 4.
        if (!isGroupNode(tgtNode)) { // Regular source group edge
          if (first.getIndex() > nd.getLayer()) {
            layer = first; // Assign directed layer value
          } else if (last.getIndex() < nd.getLayer()) {
            layer = last;
          } else {
            // A target nested in the group and within its range puts the proxy on the last layer
            // and adds temporary port constraints at both ends of the edge.
            if (isDescendant(tgtNode, srcGroup)) {
              // Edge leaving group
              layer = last;
              factory.setTemporaryPortConstraint(e, true,
                                                 PortConstraint.create((byte) 2));
              factory.setTemporaryPortConstraint(e, false,
                                                 PortConstraint.create((byte) 1));
            } else {
              layer = layers.getLayer(nd.getLayer());
            }
          }
        } else { // Edge between two group nodes
          GroupInfo g2 = getGroupInfo(tgtNode);
          // The nested cases use the last layer here (the first layer when the source and target
          // groups coincide), each with the same temporary port constraints.
          if (isDescendant(tgtNode, srcGroup)) {
            layer = last;
            factory.setTemporaryPortConstraint(e, true,
                                               PortConstraint.create((byte) 2));
            factory.setTemporaryPortConstraint(e, false,
                                               PortConstraint.create((byte) 1));
          } else if (isDescendant(srcGroup, g2.groupNode)) {
            layer = last;
            factory.setTemporaryPortConstraint(e, true,
                                               PortConstraint.create((byte) 2));
            factory.setTemporaryPortConstraint(e, false,
                                               PortConstraint.create((byte) 1));
          } else if (srcGroup == g2.groupNode) {
            layer = first;
            factory.setTemporaryPortConstraint(e, true,
                                               PortConstraint.create((byte) 2));
            factory.setTemporaryPortConstraint(e, false,
                                               PortConstraint.create((byte) 1));
          } else { // Groups are not nested
            // Disjoint ranges pick the source group's boundary nearer the target group, and
            // overlapping ranges pick the earlier first layer. Example: source 5..7 and target
            // 2..4 give layer 5; source 2..5 and target 4..7 overlap and give layer 2.
            if (first.getIndex() > g2.lastLayer.getIndex()) {
              layer = first; // Assign directed layer value
            } else if (last.getIndex() < g2.firstLayer.getIndex()) {
              layer = last;
            } else {
              if (first.getIndex() < g2.firstLayer.getIndex()) {
                layer = first;
              } else {
                layer = g2.firstLayer;
              }
            }
          }
        }
        // Create new connector node to pass virtual group edges
        Node connectorNode = factory.createConnectorProxyForGroup(srcGroup, g,
            layer);
        // The absolute source point is read before changeEdge, so the proxy is centred where the
        // edge met the group, and the edge's source offset then points at the proxy centre.
        p = graph.getSourcePointAbs(e);
        // The proxy is registered under the same group entry as the group node.
        groupHierarchy.putGroupInfo(connectorNode, g);
        graph.changeEdge(e, connectorNode, e.target());
        graph.setCenter(connectorNode, p);
        graph.setSourcePointRel(e, YPoint.ORIGIN);
      }
      // Edge entering a group node
      if (isGroupNode(tgt)) {
        Node tgtGroup = tgt;
        Node srcNode = src;
        GroupInfo g = getGroupInfo(tgtGroup);
        Layer first = g.firstLayer;
        Layer last = g.lastLayer;
        nd = layoutData.getNodeData(srcNode);
        if (nd == null) {
          throw new IllegalStateException("nodeData == null for node "
                                          + srcNode);
        }
        // Determine the layer of the connector node
        Layer layer = null;
        // Mirrors the outgoing case: outside the range the nearer boundary is used, inside it the
        // first layer for a nested source, otherwise the source's own layer.
        if (!isGroupNode(srcNode)) { // Regular target group edge
          if (first.getIndex() > nd.getLayer()) {
            layer = first; // Assign directed layer value
          } else if (last.getIndex() < nd.getLayer()) {
            layer = last;
          } else {
            if (isDescendant(srcNode, tgtGroup)) {
              // Edge entering group
              layer = first;
              factory.setTemporaryPortConstraint(e, true,
                                                 PortConstraint.create((byte) 2));
              factory.setTemporaryPortConstraint(e, false,
                                                 PortConstraint.create((byte) 1));
            } else {
              layer = layers.getLayer(nd.getLayer());
            }
          }
        } else { // Edge between two group nodes
          GroupInfo g2 = getGroupInfo(srcNode);
          // Nested group pairs put the proxy on the first layer, while disjoint or overlapping
          // ranges follow the same rules as the outgoing case.
          if (isDescendant(srcNode, tgtGroup)) {
            layer = first;
            factory.setTemporaryPortConstraint(e, true,
                                               PortConstraint.create((byte) 2));
            factory.setTemporaryPortConstraint(e, false,
                                               PortConstraint.create((byte) 1));
          } else if (isDescendant(tgtGroup, g2.groupNode)) {
            layer = first;
            factory.setTemporaryPortConstraint(e, true,
                                               PortConstraint.create((byte) 2));
            factory.setTemporaryPortConstraint(e, false,
                                               PortConstraint.create((byte) 1));
          } else if (first.getIndex() > g2.lastLayer.getIndex()) {
            layer = first; // Assign directed layer value
          } else if (last.getIndex() < g2.firstLayer.getIndex()) {
            layer = last;
          } else if (first.getIndex() < g2.firstLayer.getIndex()) {
            layer = first;
          } else {
            layer = g2.firstLayer;
          }
        }

        // Create new connector node to pass virtual group edges
        Node connectorNode = factory.createConnectorProxyForGroup(tgtGroup, g,
            layer);
        p = graph.getTargetPointAbs(e);
        groupHierarchy.putGroupInfo(connectorNode, g);
        // e.source() is read again here, so an edge between two group nodes keeps the source proxy
        // created above and ends up connecting two proxies.
        graph.changeEdge(e, e.source(), connectorNode);
        graph.setCenter(connectorNode, p);
        graph.setTargetPointRel(e, YPoint.ORIGIN);
      }
    }
    hideGroupNodes();
  }

  void removeEmptyGroupNodes(Layers layers) {
    if (!isGroupingActive()) {
      return;
    }

    for (int i = 0; i < layers.size(); i++) {
      Layer layer = layers.getLayer(i);
      YList ns = null;
      boolean removeCell = false;
      for (ListCell cell = layer.getList().firstCell(); cell != null; cell = cell
          .succ()) {
        Node n = (Node) cell.getInfo();
        NodeData d = layoutData.getNodeData(n);
        // Only type 15 nodes with at least one same-layer edge are candidates.
        if (d.getType() != 15) {
          continue;
        }
        ListCell c = d.getFirstSameLayerEdgeCell();
        if (c != null) {
          final HierarchicLayouter.SameLayerNodeData layerNodeData =
              (HierarchicLayouter.SameLayerNodeData) d;
          final GroupInfo g = getGroupInfo(layerNodeData.getGroupNode());
          Edge e = (Edge) c.getInfo();
          EdgeData ed = layoutData.getEdgeData(e);
          // An edge of a type other than 4 stays put when the node sits on its group's first layer
          // and the edge is upper, or on the group's last layer and the edge is not upper.
          if ((ed.getType() != 4)
              && (g.firstLayer.getIndex() == layerNodeData.getLayer())
              && ed.isUpperSameLayerEdge()) {
            continue;
          }
          if ((ed.getType() != 4)
              && (g.lastLayer.getIndex() == layerNodeData.getLayer())
              && !ed.isUpperSameLayerEdge()) {
            continue;
          }
          // fn and ln are the first and last entries of the group's node list in this layer.
          ns = g.getLayerNodes(layerNodeData.getLayer());
          Node fn = (Node) ns.first();
          Node ln = (Node) ns.last();
          final HierarchicLayouter.LayerNodeData fld =
              (HierarchicLayouter.LayerNodeData) layoutData.getNodeData(fn);
          final HierarchicLayouter.LayerNodeData lld =
              (HierarchicLayouter.LayerNodeData) layoutData.getNodeData(ln);
          // Each same-layer edge moves to the first or last node of the group's list in this
          // layer, depending on which side its opposite node lies; one whose opposite node lies
          // between them stays on this node.
          while (c != null) {
            e = (Edge) c.getInfo();
            Node o = e.opposite(n);
            NodeData od = layoutData.getNodeData(o);
            Node n2 = null;
            HierarchicLayouter.LayerNodeData nd2 = null;
            // Example: with fn at position 3 and ln at 7, an opposite node at 1 moves the edge to
            // fn, one at 9 moves it to ln, and one at 5 leaves it here.
            if (od.getPosition() < fld.getPosition()) {
              n2 = fn;
              nd2 = fld;
            } else if (od.getPosition() > lld.getPosition()) {
              n2 = ln;
              nd2 = lld;
            } else {
              c = c.succ();
              continue;
            }
            // The edge is added to the new end's data and removed from this node's data before its
            // graph end is moved.
            nd2.addEdge(e);
            layerNodeData.removeSameLayerEdge(c);
            if (e.source() == n) {
              graph.changeEdge(e, n2, e.target());
            } else {
              graph.changeEdge(e, e.source(), n2);
            }
            c = c.succ();
          }
          // A node left with no edges and no same-layer edges is removed from the graph, the layer
          // list and the group's list.
          if ((n.degree() == 0) && (layerNodeData.sameLayerEdgeCount() == 0)) {
            graph.removeNode(n);
            layer.getList().removeCell(cell);
            ns.remove(n);
            removeCell = true;
          }
        }
      }
      // After a removal, the layer's order is refreshed, and cells whose node no longer belongs to
      // a graph are pruned from the group list fetched last.
      if (removeCell) {
        layer.setNodeOrder(layer.getList());
        for (ListCell cell = ns.firstCell(); cell != null; cell = cell.succ()) {
          if (cell.getInfo() instanceof Node
              && (((Node) cell.getInfo()).getGraph() == null)) {
            ns.removeCell(cell);
          }
        }
      }
    }
    // Finalization runs once, after all layers are processed.
    finalizeLayers(layers);
  }

  void finalizeLayers(Layers layers) {
    if (!isGroupingActive()) {
      return;
    }
    // After the hierarchy finalizes, each layer's head cell and node order are refreshed from its
    // current list.
    groupHierarchy.finalizeLayers(layers, layoutData);
    for (int i = 0; i < layers.size(); i++) {
      YList nodes = layers.getLayer(i).getList();
      groupHierarchy.setListCells(i, nodes.firstCell());
      layers.getLayer(i).setNodeOrder(nodes);
    }
  }

  void rerouteGroupEdges() {
    if (!isGroupingActive()) {
      return;
    }

    // This is fixed to false, so every redirected path below is clipped.
    boolean keepPathsUnclipped = false;

    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      Node virtualGroupNode = nc.node();
      NodeData nodeData = layoutData.getNodeData(virtualGroupNode);
      // A type 15 node is dissolved: its edges move onto the real group node and the node is
      // removed.
      if (nodeData.getType() == 15) {
        // The adjacency is copied into an EdgeList first because changeEdge alters the node's edge
        // lists during the loop.
        EdgeCursor ec = new EdgeList(virtualGroupNode.inEdges()).edges();
        while (ec.ok()) {
          Edge e = ec.edge();
          GroupInfo g = getGroupInfo(nodeData.getGroupNode());

          Node groupNode = g.groupNode;

          Rectangle2D r = g.bounds;

          // The path is read before the edge end changes and written back afterwards, so the
          // computed route survives. Incoming edges are trimmed at their end against the group's
          // bounds, which computeGroupBounds must have set.
          YList path = graph.getPathList(e);
          if (!keepPathsUnclipped) {
            clipPathToRectangle(path, false, true, new YRectangle(r.getX(), r
                      .getY(), r.getWidth(), r.getHeight()));
          }

          graph.changeEdge(e, e.source(), groupNode);
          graph.setPath(e, path);
          ec.next();
        }
        ec = new EdgeList(virtualGroupNode.outEdges()).edges();
        while (ec.ok()) {
          Edge e = ec.edge();
          GroupInfo g = getGroupInfo(nodeData.getGroupNode());

          Node groupNode = g.groupNode;
          YList path = graph.getPathList(e);
          Rectangle2D r = g.bounds;

          // Outgoing edges are trimmed at their start instead.
          graph.changeEdge(e, groupNode, e.target());
          if (!keepPathsUnclipped) {
            clipPathToRectangle(path, true, false, new YRectangle(r.getX(), r
                .getY(), r.getWidth(), r.getHeight()));
          }
          graph.setPath(e, path);
          ec.next();
        }
        graph.removeNode(virtualGroupNode);
      } else if ((nodeData.getType() == 12)
                 || (nodeData.getType() == 13)) {
        // Begin and end border nodes are kept, but their same-layer edges are redirected to the
        // group node with the same trimming.
        for (ListCell c = nodeData.getFirstSameLayerEdgeCell(); c != null; c = c
            .succ()) {
          Edge e = (Edge) c.getInfo();
          GroupInfo g = getGroupInfo(nodeData.getGroupNode());
          Node groupNode = g.groupNode;
          if (e.target() == virtualGroupNode) {
            YList path = graph.getPathList(e);
            Rectangle2D r = g.bounds;

            if (!keepPathsUnclipped) {
              clipPathToRectangle(path, false, true, new YRectangle(r.getX(), r
                  .getY(), r.getWidth(), r.getHeight()));
            }

            graph.changeEdge(e, e.source(), groupNode);
            graph.setPath(e, path);
          } else {
            YList path = graph.getPathList(e);
            Rectangle2D r = g.bounds;

            graph.changeEdge(e, groupNode, e.target());

            if (!keepPathsUnclipped) {
              clipPathToRectangle(path, true, false, new YRectangle(r.getX(), r
                  .getY(), r.getWidth(), r.getHeight()));
            }

            graph.setPath(e, path);
          }
        }
      }
      nc.next();
    }
  }

  void updateLayerNodeOrder(Layers layers) {
    if (!isGroupingActive()) {
      return;
    }

    for (int i = 0; i < layers.size(); i++) {
      Layer layer = layers.getLayer(i);
      // The hierarchy refreshes each layer's node list against the graph.
      groupHierarchy.updateLayerNodes(layer, graph);
    }
  }

  void assignNodeIndices(Layers layers) {
    // Unlike most methods here, this checks only that the hierarchy is built, so it also runs in
    // swimlane mode.
    if (!groupHierarchy.isBuilt()) {
      return;
    }
    for (int i = 0; i < layers.size(); ++i) {
      Layer layer = layers.getLayer(i);
      int index = 0;
      for (ListCell cx = layer.getList().firstCell(); cx != null; cx = cx
          .succ()) {
        Node n = (Node) cx.getInfo();
        NodeData nd = layoutData.getNodeData(n);
        // Only LayerNodeData receives a position, but every node advances the counter, so
        // positions equal list indexes 0, 1, 2 and so on.
        if (nd instanceof HierarchicLayouter.LayerNodeData) {
          ((HierarchicLayouter.LayerNodeData) nd).setPosition(index); // Set index
        }
        ++index;
      }
    }
  }

  void clipPathToRectangle(YList path, boolean clipX, boolean clipY, YRectangle bounds) {
    // Paths with fewer than two points are left unchanged; a copy is kept so the path can be
    // restored.
    if (path.size() < 2) {
      return;
    }
    YList savedPath = new YList(path.cursor());
    // With clipX, leading points inside the bounds are popped. The last popped point and the first
    // outside point feed clampPoint, whose result is put back at the front.
    if (clipX) {

      YPoint first = null;
      YPoint after = null;
      while (!path.isEmpty()) {
        if (!bounds.contains((YPoint) path.first())) {
          after = ((YPoint) path.first());
          break;
        } else {
          first = ((YPoint) path.pop());
        }
      }
      // clamp it and place it into the path
      YPoint newStart = clampPoint(first, after, bounds);
      if (first != null) {
        path.addFirst(newStart);
      }
    }
    // With clipY, the same happens from the end of the path backwards.
    if (clipY) {
      YPoint last = null;
      YPoint before = null;

      while (!path.isEmpty()) {
        if (!bounds.contains((YPoint) path.last())) {
          before = ((YPoint) path.last());
          break;
        } else {
          last = ((YPoint) path.popLast());
        }
      }
      // clamp it and place it into the path
      YPoint newEnd = clampPoint(last, before, bounds);
      if (last != null) {
        path.addLast(newEnd);
      }
    }

    // Restore the original path if too few points remain.
    if (path.size() < 2) {
      path.clear();
      path.splice(savedPath);
    }

  }

  private YPoint clampPoint(YPoint lastPoint, YPoint point,
                                  YRectangle rect) {
    // Returns null when either point is missing.
    if ((lastPoint == null) || (point == null)) {
      return null;
    }
    // Starts at the inside point and snaps each coordinate to the rectangle side that the outside
    // point lies beyond. Example: for bounds x 0..100 and y 0..50, an inside point (90,40) and an
    // outside point (150,40) give (100,40).
    double x = lastPoint.getX();
    double y = lastPoint.getY();

    if (point.x < rect.getX()) {
      x = rect.getX();
    } else if (point.x > rect.getX() + rect.getWidth()) {
      x = rect.getX() + rect.getWidth();
    }
    if (point.y < rect.getY()) {
      y = rect.getY();
    } else if (point.y > rect.getY() + rect.getHeight()) {
      y = rect.getY() + rect.getHeight();
    }

    return new YPoint(x, y);
  }

  /** Assigns the connector nodes of the relevant layers to their groups. */
  public void insertConnectorNodes(Layers layers, ItemFactory factory) {
    if (!isGroupingActive()) {
      return;
    }
    HierarchicLayouter.LayerNodeData nd;
    boolean updated = false;
    for (int i = 0; i < layers.size(); ++i) {
      Layer layer = layers.getLayer(i);
      // Only layers of type 1 are processed. Each node of type 1 or 4 joins the group of the node
      // before it in the list, and a first node of that kind joins the root.
      if (layer.getType() == 1) { // Relevant layer

        updated = true;
        GroupInfo g = groupHierarchy;
        for (ListCell cx = layer.getList().firstCell(); cx != null; cx = cx
            .succ()) {
          Node u = (Node) cx.getInfo();
          nd = (HierarchicLayouter.LayerNodeData) layoutData.getNodeData(u);
          if ((nd.getType() == 1) || (nd.getType() == 4)) {
            nd.setGroupNode(g.groupNode);
            g.addNode(u);
          }
          // g follows the group of the node just visited, so consecutive connector nodes chain
          // into the same group.
          g = getGroupInfo(nd.getGroupNode());
        }
      }
    }
    // Ranks and positions are recomputed once if any such layer existed.
    if (updated) { // Recompute effect of new nodes
      applyGroupRanks(layers);
      assignNodeIndices(layers);
    }
  }

  boolean isBorderNode(Node u) {
    // Types 12 and 13 are the begin and end border nodes.
    byte type = layoutData.getNodeData(u).getType();
    return (type == 12) || (type == 13);
  }

  /**
   * Source-side route data is cleared in the first block, for edges leaving a group node, and
   * target-side data in the second, for edges entering one.
   */
  void updateEdgeData() {
    // An edge between two group nodes has both sides cleared; edge data of any other class is left
    // alone.
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (isGroupNode(e.source())) {
        final EdgeData ed = layoutData.getEdgeData(e);
        if (ed instanceof HierarchicLayouter.EdgeRouteData) {
          final HierarchicLayouter.EdgeRouteData e2 = (HierarchicLayouter.EdgeRouteData) ed;
          e2.clearRoutes(true, null);
          e2.setSourceGroup(null);
        } else if (ed instanceof HierarchicLayouter.EdgeBendData) {
          final HierarchicLayouter.EdgeBendData e2 = (HierarchicLayouter.EdgeBendData) ed;
          e2.clearRoutes(true, null);
        }
      }
      if (isGroupNode(e.target())) {
        final EdgeData ed = layoutData.getEdgeData(e);
        if (ed instanceof HierarchicLayouter.EdgeRouteData) {
          final HierarchicLayouter.EdgeRouteData e2 = (HierarchicLayouter.EdgeRouteData) ed;
          e2.clearRoutes(false, null);
          e2.setTargetGroup(null);
        } else if (ed instanceof HierarchicLayouter.EdgeBendData) {
          final HierarchicLayouter.EdgeBendData e2 = (HierarchicLayouter.EdgeBendData) ed;
          e2.clearRoutes(false, null);
        }
      }
    }
  }

  GroupInfo getGroupInfo(Node groupNode) {
    if (!isGroupingActive()) {
      return null;
    }
    // Returns null when grouping is inactive or when the node has no entry.
    return (GroupInfo) groupHierarchy.groupByNode.get(groupNode);
  }

  public boolean isGroupingActive() {
    // Requires groupHierarchy to be non-null; grouping is active only when the hierarchy is built
    // and no swimlane descriptor is registered.
    return groupHierarchy.isBuilt() && !isSwimlaneLayout();
  }

  /**
   * Callback that receives a leaf node and the group node of the group directly containing it.
   */
  public interface Visitor {
    void visit(Node n, Node groupNode);
  }

  public void visitGroupNodes(Node groupNode, Visitor visitor) {
    if (!isGroupingActive()) {
      return;
    }
    visitGroup(getGroupInfo(groupNode), visitor);
  }

  /**
   * Walks depth-first in child order: nodes are reported, and nested GroupInfo entries are
   * recursed into.
   */
  private void visitGroup(GroupInfo g, Visitor visitor) {
    if (!isGroupingActive()) {
      return;
    }
    for (Object o : g.getChildren()) {
      if (o instanceof Node) {
        visitor.visit((Node) o, g.groupNode);
      } else {
        visitGroup((GroupInfo) o, visitor);
      }
    }
  }

  /**
   * Collects the non-group members of the whole subtree in visit order.
   */
  public NodeList getLeafNodes(Node group) {
    if (!isGroupingActive()) {
      return null;
    }
    final NodeList result = new NodeList();
    visitGroup(getGroupInfo(group), new Visitor() {
      public void visit(Node n, Node groupNode) {
        result.add(n);
      }
    });
    return result;
  }

  /**
   * Returns only direct children: plain nodes as they are, and each child group as its group node.
   */
  public NodeList getChildGroupNodes(Node group) {
    if (!isGroupingActive()) {
      return null;
    }
    final GroupInfo g = getGroupInfo(group);
    NodeList result = new NodeList();
    for (Object o : g.getChildren()) {
      if (o instanceof Node) {
        result.add(o);
      } else {
        result.add(((GroupInfo) o).groupNode);
      }
    }
    return result;
  }

  public Node getParentGroupNode(Node graphNode) {
    // Returns the node of the entry that findGroup yields; for a member of the root entry, that is
    // the root's groupNode.
    return groupHierarchy.findGroup(graphNode).groupNode;
  }

  /**
   * Climbs the parent group nodes from n until it meets g or runs out, without comparing n itself.
   * Example: for n in group A nested in B, the result is true for both A and B.
   */
  public boolean isDescendant(Node n, Node g) {
    Node n2 = getParentGroupNode(n);
    while ((g != n2) && (n2 != null)) {
      n2 = getParentGroupNode(n2);
    }
    return n2 == g;
  }

}
