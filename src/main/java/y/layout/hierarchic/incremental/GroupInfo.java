/*
 * Holds what the layout keeps for one group: its parent, its members, the layers it spans, where
 * its borders lie, and a list of its nodes for each layer. getLayerNodes creates each layer's list
 * on first request and stores it, so every caller asking for one layer works on the same list.
 */
package y.layout.hierarchic.incremental;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;

import y.base.Node;
import y.base.YList;

/** One group: its node, its children, its layer range and borders, and its nodes per layer. */
class GroupInfo {
  /** The group node; null for the root. */
  Node groupNode;
  GroupInfo parent;
  private final ArrayList children = new ArrayList();
  Layer firstLayer;
  Layer lastLayer;
  Layer topBorderLayer;
  Layer bottomBorderLayer;
  double topBorderOffset;
  double bottomBorderOffset;
  double routeOffset;
  double routeSpacing;
  Rectangle2D bounds;
  /** The layer whose order key is cached in cacheKey; -1 when the cache is invalid. */
  int cacheIndex = -1;
  double cacheKey;
  /** Layer index to the group's nodes in that layer, descendants included, in layer order. */
  final HashMap layerNodes = new HashMap();

  /** The child nodes and child groups. */
  ArrayList getChildren() {
    return children;
  }

  void addNode(Node node) {
    children.add(node);
  }

  /** The group's nodes in the layer, descendants included; an empty list on first use. */
  YList getLayerNodes(int layer) {
    Integer key = Integer.valueOf(layer);
    YList nodes = (YList) layerNodes.get(key);
    if (nodes == null) {
      nodes = new YList();
      // Stored before it is returned, so nodes a caller adds to the new list stay reachable
      // through the map.
      layerNodes.put(key, nodes);
    }
    return nodes;
  }
}
