package y.layout.grouping;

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
}
