/*
 * Is the view of a node's layout data that the layer and grouping code share.
 */
package y.layout.hierarchic.incremental;

import y.base.ListCell;
import y.base.Node;

/**
 * Layout data of one node. Types: 0 node, 1 and 4 connectors, 6 and 7 port nodes, 12 group begin
 * border, 13 group end border, 15 the node standing for a group in a layer.
 */
interface NodeData {
  byte getType();

  int getLayer();

  /** The node's place in its layer. */
  int getPosition();

  Node getGroupNode();

  /**
   * Border nodes answer their group node; plain layer nodes answer null.
   */
  Node getAssociatedNode();

  /** The first cell of the node's same-layer edges, or null. */
  ListCell getFirstSameLayerEdgeCell();
}
