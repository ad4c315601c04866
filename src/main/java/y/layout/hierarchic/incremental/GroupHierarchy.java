/*
 * Builds a tree of groups from the node id and parent id providers, with this object as the root
 * and a GroupInfo for each group node below it. For each group it keeps a layer range and one node
 * list per layer. Every node maps to the group that holds it, and each layer list of a group also
 * holds the nodes of all its descendant groups. markGroupLayers, assignGroupLayers and
 * applyGroupRanks set the ranges, and createGroupEdges adds border nodes. updateLayerOrder then
 * sorts each layer so that every group's nodes stand together between its border nodes.
 */
package y.layout.hierarchic.incremental;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.layout.LayoutGraph;
import y.layout.grouping.GroupingKeys;

/**
 * The root group, which builds the group hierarchy of a graph from its grouping keys and keeps
 * every group's layer range and per-layer node lists in step with the layers.
 */
class GroupHierarchy extends GroupInfo {
  /** Every group, the root first. */
  final ArrayList groups = new ArrayList();
  /** Group node to its group, and null to the root. */
  final HashMap groupByNode = new HashMap();
  /**
   * Maps each node to the group holding it; a group node maps to its parent group, and border
   * nodes made later map to their own group.
   */
  private final HashMap groupOfNode = new HashMap();
  /**
   * Maps a layer index to the node order provider set for that layer.
   */
  private final HashMap listProviders = new HashMap();
  private final GroupingSupport support;
  private final LayoutGraph graph;
  private final LayoutDataProvider layoutData;

  /** Builds the groups from the node id and parent id providers; without both, none is built. */
  GroupHierarchy(GroupingSupport support, LayoutGraph graph, LayoutDataProvider layoutData) {
    this.support = support;
    this.graph = graph;
    this.layoutData = layoutData;
    // The root is always groups[0], which later loops skip by starting at 1.
    groups.add(this);
    // The null key lets a node without a parent resolve to the root in the lookups below.
    groupByNode.put(null, this);
    HashMap parentOf = GroupingKeys.getParentNodes(graph);
    if (parentOf == null) {
      return;
    }
    // First pass: makes one GroupInfo per distinct parent node, so the second pass finds every
    // parent group whatever the node order.
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node parent = (Node) parentOf.get(nc.node());
      // A parent that already has a group is skipped, so each group node gets exactly one group.
      if (parent != null && groupByNode.get(parent) == null) {
        GroupInfo group = new GroupInfo();
        group.groupNode = parent;
        groups.add(group);
        groupByNode.put(parent, group);
      }
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      GroupInfo parent = (GroupInfo) groupByNode.get(parentOf.get(nc.node()));
      // Every node, group nodes included, is filed under its parent group, so findGroup of a group
      // node yields the group around it.
      putGroupInfo(nc.node(), parent);
      GroupInfo own = (GroupInfo) groupByNode.get(nc.node());
      // A plain node joins its parent group's nodes, while a group node links its own group as a
      // child of the parent group.
      if (own == null) {
        parent.addNode(nc.node());
      } else {
        own.parent = parent;
        parent.getChildren().add(own);
      }
    }
  }

  /** Whether at least one group was built. */
  boolean isBuilt() {
    // The root alone counts as no grouping.
    return groups.size() > 1;
  }

  /** The group that holds the node: the root for a top-level node or one it was never told of. */
  GroupInfo findGroup(Node node) {
    GroupInfo group = (GroupInfo) groupOfNode.get(node);
    // Nodes never filed fall back to the root.
    return group == null ? this : group;
  }

  void putGroupInfo(Node node, GroupInfo group) {
    groupOfNode.put(node, group);
  }

  void setGroupHierarchy(Node node, GroupHierarchy hierarchy) {
    putGroupInfo(node, hierarchy);
  }

  /**
   * Clears every group's range and layer lists, then adds each node of the layers to the lists of
   * its group and its ancestors; a node not marked in omit also widens its group's range.
   */
  void markGroupLayers(Layers layers, NodeMap omit) {
    for (int i = 0; i < groups.size(); i++) {
      GroupInfo group = (GroupInfo) groups.get(i);
      // Null bounds mean no range yet, so widen starts afresh.
      group.firstLayer = null;
      group.lastLayer = null;
      group.layerNodes.clear();
    }
    for (int i = 0; i < layers.size(); i++) {
      Layer layer = layers.getLayer(i);
      for (NodeCursor nc = layer.getList().nodes(); nc.ok(); nc.next()) {
        // Every node goes into the lists of its group and of all its ancestors, whether omitted or
        // not.
        addToLayerLists(nc.node(), i);
        if (omit == null || !omit.getBool(nc.node())) {
          // Only the node's own group widens here; ancestors get their ranges later from
          // assignGroupLayers.
          widen(findGroup(nc.node()), layer, layer);
        }
      }
    }
  }

  private void addToLayerLists(Node node, int layer) {
    // Walks the parent links until null, so a node two levels down lands in three lists, counting
    // the root.
    for (GroupInfo group = findGroup(node); group != null; group = group.parent) {
      group.getLayerNodes(layer).add(node);
    }
  }

  private static void widen(GroupInfo group, Layer first, Layer last) {
    // A null bound takes the new layer as it is; otherwise the range only grows, so a range of
    // 2..4 widened by layer 1 becomes 1..4.
    if (group.firstLayer == null || first.getIndex() < group.firstLayer.getIndex()) {
      group.firstLayer = first;
    }
    if (group.lastLayer == null || last.getIndex() > group.lastLayer.getIndex()) {
      group.lastLayer = last;
    }
  }

  /** Widens the group's range by its child groups' ranges; its border layers follow its range. */
  void assignGroupLayers(Layers layers, LayoutDataProvider layoutData, GroupInfo group) {
    // Children are handled first, so a child's range already covers its own subgroups when it
    // widens this group; the instanceof test skips children that are not groups.
    for (int i = 0; i < group.getChildren().size(); i++) {
      Object child = group.getChildren().get(i);
      if (child instanceof GroupInfo) {
        GroupInfo childGroup = (GroupInfo) child;
        assignGroupLayers(layers, layoutData, childGroup);
        // A child with no nodes in any layer has no range and leaves this group's range as it is.
        if (childGroup.firstLayer != null) {
          widen(group, childGroup.firstLayer, childGroup.lastLayer);
        }
      }
    }
    // A group with no range in itself or in its children keeps null border layers.
    group.topBorderLayer = group.firstLayer;
    group.bottomBorderLayer = group.lastLayer;
  }

  /** Each group with border nodes in the layers takes the layer range of those border nodes. */
  void applyGroupRanks(Layers layers, LayoutDataProvider layoutData) {
    // Records which groups were reset, so each range comes from the border nodes alone and not
    // from earlier values.
    HashSet ranked = new HashSet();
    for (int i = 0; i < layers.size(); i++) {
      Layer layer = layers.getLayer(i);
      for (NodeCursor nc = layer.getList().nodes(); nc.ok(); nc.next()) {
        NodeData data = layoutData.getNodeData(nc.node());
        // Types 12 and 13 are the border node types that sortGroup puts at the two ends of a
        // group.
        if (data.getType() == 12 || data.getType() == 13) {
          GroupInfo group = (GroupInfo) groupByNode.get(data.getAssociatedNode());
          // HashSet.add returns true only for the first border node seen of a group.
          if (ranked.add(group)) {
            group.firstLayer = null;
            group.lastLayer = null;
          }
          widen(group, layer, layer);
          // The border layers are set again after each widen, so they end at the final range.
          group.topBorderLayer = group.firstLayer;
          group.bottomBorderLayer = group.lastLayer;
        }
      }
    }
  }

  /** Gives each edge's route data the group nodes of the groups that hold its ends. */
  void updateGroupEdges(LayoutDataProvider layoutData) {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      EdgeData data = layoutData.getEdgeData(edge);
      // Edges whose data is not route data are left as they are.
      if (data instanceof HierarchicLayouter.EdgeRouteData) {
        HierarchicLayouter.EdgeRouteData routeData = (HierarchicLayouter.EdgeRouteData) data;
        // A node filed under no group resolves to the root's groupNode.
        routeData.setSourceGroup(findGroup(edge.source()).groupNode);
        routeData.setTargetGroup(findGroup(edge.target()).groupNode);
      }
    }
  }

  /**
   * Sorts each group's nodes in the layer, from the root down, so that every group stands together:
   * its begin border node first, its end border node last, nodes and child groups between by key.
   */
  void reorderLayerList(int layer, float[] listOrder, DataProvider nodeOrder,
                        LayoutDataProvider layoutData) {
    // Sorting starts at the root and recurses into child groups as it meets them.
    sortGroup(this, layer, listOrder, nodeOrder, layoutData);
  }

  private void sortGroup(GroupInfo group, int layer, float[] listOrder, DataProvider nodeOrder,
                         LayoutDataProvider layoutData) {
    YList nodes = group.getLayerNodes(layer);
    ArrayList items = new ArrayList();
    final HashMap keys = new HashMap();
    for (YCursor c = nodes.cursor(); c.ok(); c.next()) {
      Node node = (Node) c.current();
      // A group's list also holds its descendants' nodes, so a node filed deeper belongs to one of
      // its child groups.
      GroupInfo owner = findGroup(node);
      if (owner == group) {
        byte type = layoutData.getNodeData(node).getType();
        // Type 12 sorts first with negative infinity and type 13 sorts last with positive
        // infinity; all other nodes use nodeKey.
        double key = type == 12 ? Double.NEGATIVE_INFINITY
            : type == 13 ? Double.POSITIVE_INFINITY : nodeKey(node, listOrder, nodeOrder);
        items.add(node);
        keys.put(node, Double.valueOf(key));
      } else {
        // Climbs to the child of this group that holds the node, so each child group appears once
        // as a single item.
        while (owner.parent != group) {
          owner = owner.parent;
        }
        // The child group is sorted before it is keyed and expanded, so its nodes come out in
        // their own order.
        if (!keys.containsKey(owner)) {
          sortGroup(owner, layer, listOrder, nodeOrder, layoutData);
          items.add(owner);
          keys.put(owner, Double.valueOf(groupKey(owner, layer, listOrder, nodeOrder)));
        }
      }
    }
    // Collections.sort is stable, so items with equal keys keep their list order.
    Collections.sort(items, new Comparator() {
      public int compare(Object item0, Object item1) {
        return ((Double) keys.get(item0)).compareTo((Double) keys.get(item1));
      }
    });
    // The list is rebuilt in sorted order, with a child group's nodes as one run: with keys a 3, c
    // 1 and child group C 2, the order is begin border node, c, C's nodes, a, end border node.
    nodes.clear();
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i) instanceof Node) {
        nodes.add(items.get(i));
      } else {
        for (YCursor c = ((GroupInfo) items.get(i)).getLayerNodes(layer).cursor(); c.ok(); c.next()) {
          nodes.add(c.current());
        }
      }
    }
  }

  /** The order provider's number for the node, else its entry in listOrder. */
  private static double nodeKey(Node node, float[] listOrder, DataProvider nodeOrder) {
    Object key = nodeOrder == null ? null : nodeOrder.get(node);
    // A missing or non-number value falls back to listOrder, which must hold an entry for every
    // node index.
    return key instanceof Number ? ((Number) key).doubleValue() : listOrder[node.index()];
  }

  /** The mean key of the group's non-border nodes in the layer (0 for none), cached per layer. */
  private double groupKey(GroupInfo group, int layer, float[] listOrder, DataProvider nodeOrder) {
    // cacheIndex names the layer whose key is held; processGroupLayer resets it to -1, so each
    // pass computes the key afresh.
    if (group.cacheIndex != layer) {
      double sum = 0;
      int count = 0;
      for (YCursor c = group.getLayerNodes(layer).cursor(); c.ok(); c.next()) {
        if (!support.isBorderNode((Node) c.current())) {
          sum += nodeKey((Node) c.current(), listOrder, nodeOrder);
          count++;
        }
      }
      // Border nodes are left out of the mean: non-border keys 2 and 5 give 3.5, and with no such
      // nodes the key is 0.
      group.cacheKey = count == 0 ? 0 : sum / count;
      group.cacheIndex = layer;
    }
    return group.cacheKey;
  }

  /** Remembers the node order provider of the layer. */
  void setListProvider(int layer, DataProvider provider) {
    listProviders.put(Integer.valueOf(layer), provider);
  }

  /** Writes the root's list of the layer into the cells from first on, a node a cell. */
  void setListCells(int layer, ListCell first) {
    ListCell cell = first;
    // Stops when either the list or the cells run out; later cells keep their items, and the cells
    // themselves stay in place.
    for (YCursor c = getLayerNodes(layer).cursor(); c.ok() && cell != null; c.next()) {
      cell.setInfo(c.current());
      cell = cell.succ();
    }
  }

  /** Reorders the layer again, keyed by the root list's current order and the layer's provider. */
  void processGroupLayer(int layer) {
    // Resets every group's cached key so the keys match this pass.
    for (int i = 0; i < groups.size(); i++) {
      ((GroupInfo) groups.get(i)).cacheIndex = -1;
    }
    // Positions come from the root's current list, so nodes x, y and z get 0, 1 and 2; nodes not
    // in the layer stay at 0.
    float[] listOrder = new float[graph.N()];
    int position = 0;
    for (YCursor c = getLayerNodes(layer).cursor(); c.ok(); c.next()) {
      listOrder[((Node) c.current()).index()] = position++;
    }
    // With no provider for the layer, the null provider makes nodeKey use positions only.
    reorderLayerList(layer, listOrder,
                     (DataProvider) listProviders.get(Integer.valueOf(layer)), layoutData);
  }

  /** Removes each edge between two border nodes. */
  void removeBorderEdges() {
    // edges() is a snapshot, so removing edges during the loop is allowed.
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (support.isBorderNode(ec.edge().source()) && support.isBorderNode(ec.edge().target())) {
        graph.removeEdge(ec.edge());
      }
    }
  }

  /**
   * Gives each group a begin and an end border node in each layer of its range that holds none,
   * puts them in place and chains them layer to layer.
   */
  void createGroupEdges(Layers layers, ItemFactory factory) {
    // Starts at 1 to skip the root; groups without a range get no border nodes.
    for (int i = 1; i < groups.size(); i++) {
      GroupInfo group = (GroupInfo) groups.get(i);
      if (group.firstLayer == null) {
        continue;
      }
      for (int j = group.firstLayer.getIndex(); j <= group.lastLayer.getIndex(); j++) {
        Layer layer = layers.getLayer(j);
        if (!hasBorderNode(layer, group)) {
          // Each new border node is filed under its group before updateLayerOrder runs, because
          // that call's list rebuild reads findGroup and would otherwise put the node under the
          // root.
          putGroupInfo(factory.createGroupBorderNode(group.groupNode, layer, (byte) 12), group);
          putGroupInfo(factory.createGroupBorderNode(group.groupNode, layer, (byte) 13), group);
        }
      }
    }
    updateLayerOrder(layers, layoutData);
    support.createBorderEdges(layers, factory);
  }

  private boolean hasBorderNode(Layer layer, GroupInfo group) {
    for (NodeCursor nc = layer.getList().nodes(); nc.ok(); nc.next()) {
      // Scans the whole layer; a border node counts when its associated node is this group's node.
      if (support.isBorderNode(nc.node())
          && layoutData.getNodeData(nc.node()).getAssociatedNode() == group.groupNode) {
        return true;
      }
    }
    return false;
  }

  /** Drops the border nodes from every group's layer lists. */
  void removeBorderNodes(LayoutDataProvider layoutData) {
    dropNodes(true);
  }

  /** Drops the nodes that left the graph from every group's layer lists. */
  void finalizeLayers(Layers layers, LayoutDataProvider layoutData) {
    dropNodes(false);
  }

  private void dropNodes(boolean borderNodes) {
    for (int i = 0; i < groups.size(); i++) {
      Iterator lists = ((GroupInfo) groups.get(i)).layerNodes.values().iterator();
      while (lists.hasNext()) {
        YList nodes = (YList) lists.next();
        // removeCell leaves the removed cell's succ link, so the loop can step past a cell it just
        // removed.
        for (ListCell cell = nodes.firstCell(); cell != null; cell = cell.succ()) {
          Node node = (Node) cell.getInfo();
          // true drops border nodes; false drops nodes whose graph is null, that is, nodes removed
          // from the graph.
          if (borderNodes ? support.isBorderNode(node) : node.getGraph() == null) {
            nodes.removeCell(cell);
          }
        }
      }
    }
  }

  /** Rebuilds every group's list of the layer from the layer's list. */
  void updateLayerNodes(Layer layer, LayoutGraph graph) {
    int index = layer.getIndex();
    // Every group's list for this layer is cleared first, since addToLayerLists only appends.
    for (int i = 0; i < groups.size(); i++) {
      ((GroupInfo) groups.get(i)).getLayerNodes(index).clear();
    }
    for (NodeCursor nc = layer.getList().nodes(); nc.ok(); nc.next()) {
      addToLayerLists(nc.node(), index);
    }
  }

  /**
   * Gives each group whose top (or bottom) border layer is this one a channel above the layer's
   * highest node top (or below its lowest node bottom), one margin a track; its insets become its
   * route offset and spacing.
   */
  void routeLayerGroups(NewChannelRouter router, Layer layer, boolean top,
                        double edgeWeightFactor) {
    // Starts at the far extreme, so an empty layer keeps ±Double.MAX_VALUE.
    double border = top ? Double.MAX_VALUE : -Double.MAX_VALUE;
    for (NodeCursor nc = layer.getList().nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      // For top this takes the smallest node top y; for bottom it takes the largest y plus height.
      border = top ? Math.min(border, graph.getY(node))
          : Math.max(border, graph.getY(node) + graph.getHeight(node));
    }
    for (int i = 1; i < groups.size(); i++) {
      GroupInfo group = (GroupInfo) groups.get(i);
      if ((top ? group.topBorderLayer : group.bottomBorderLayer) == layer) {
        // Nested groups bordering the same layer get outer tracks: with margin 10, a group of
        // track 2 bordering on top at 100 gets a channel at 80.
        double distance = support.getMargin() * track(group, layer, top);
        router.addChannel(group, top ? border - distance : border + distance);
        Insets insets = support.getGroupInsets(group.groupNode);
        group.routeOffset = insets.top;
        group.routeSpacing = insets.bottom;
      }
    }
  }

  /** 1, or one more than the largest track of the nested groups bordering the same layer. */
  private static int track(GroupInfo group, Layer layer, boolean top) {
    int track = 1;
    for (int i = 0; i < group.getChildren().size(); i++) {
      Object child = group.getChildren().get(i);
      // A child counts only when its own border on this side is this layer, and the deepest such
      // chain sets the track: a group, its child and its grandchild all bordering here give the
      // group track 3.
      if (child instanceof GroupInfo
          && (top ? ((GroupInfo) child).topBorderLayer : ((GroupInfo) child).bottomBorderLayer) == layer) {
        track = Math.max(track, track((GroupInfo) child, layer, top) + 1);
      }
    }
    return track;
  }

  /** Puts each layer's nodes in group order and renumbers their positions. */
  void updateLayerOrder(Layers layers, LayoutDataProvider layoutData) {
    for (int i = 0; i < layers.size(); i++) {
      Layer layer = layers.getLayer(i);
      // The steps run in this order: lists rebuilt from the layer, sorted, written back into the
      // layer's own cells, then the node order set from the result.
      updateLayerNodes(layer, graph);
      processGroupLayer(i);
      setListCells(i, layer.getList().firstCell());
      layer.setNodeOrder(layer.getList());
    }
  }

  /** Gives each layer node the group node of the group that holds it. */
  void updateLayerGroups(Layers layers, LayoutDataProvider layoutData) {
    for (int i = 0; i < layers.size(); i++) {
      for (NodeCursor nc = layers.getLayer(i).getList().nodes(); nc.ok(); nc.next()) {
        NodeData data = layoutData.getNodeData(nc.node());
        // Only LayerNodeData carries a group node; other node data is skipped.
        if (data instanceof HierarchicLayouter.LayerNodeData) {
          ((HierarchicLayouter.LayerNodeData) data).setGroupNode(findGroup(nc.node()).groupNode);
        }
      }
    }
  }
}
