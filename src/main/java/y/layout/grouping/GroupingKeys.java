/*
 * Names the data provider keys that describe groups and resolves parent ids into parent nodes.
 * getParentNodes first maps every id to its node, then maps every node to the node whose id
 * matches its parent id.
 */
package y.layout.grouping;

import java.util.HashMap;

import y.base.DataProvider;
import y.base.Graph;
import y.base.NodeCursor;

/**
 * Keys of the graph's data providers that describe grouping. A group node is a node that another
 * node names as its parent.
 */
public class GroupingKeys {
  /** Node to its id. */
  public static final Object NODE_ID_DPKEY = "GroupingKeys.NODE_ID_DPKEY";
  /** Node to the id of its group node; top-level nodes have none. */
  public static final Object PARENT_NODE_ID_DPKEY = "GroupingKeys.PARENT_NODE_ID_DPKEY";
  /** Group node to its java.awt.Insets. */
  public static final Object GROUP_NODE_INSETS_DPKEY = "GroupingKeys.GROUP_NODE_INSETS_DPKEY";

  /**
   * Each node of the graph to the node its parent id names, or to null for none; null when the
   * graph lacks the id or the parent id provider.
   */
  public static HashMap getParentNodes(Graph graph) {
    DataProvider ids = graph.getDataProvider(NODE_ID_DPKEY);
    DataProvider parentIds = graph.getDataProvider(PARENT_NODE_ID_DPKEY);
    // Parents can only be resolved with both providers; if either is missing there is no grouping
    // at all.
    if (ids == null || parentIds == null) {
      return null;
    }
    HashMap nodeById = new HashMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      // When two nodes share an id, the later node wins.
      nodeById.put(ids.get(nc.node()), nc.node());
    }
    HashMap parentNodes = new HashMap();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Object parentId = parentIds.get(nc.node());
      // Every node gets an entry, so a null value means either no parent or a parent id that names
      // no node.
      parentNodes.put(nc.node(), parentId == null ? null : nodeById.get(parentId));
    }
    return parentNodes;
  }
}
