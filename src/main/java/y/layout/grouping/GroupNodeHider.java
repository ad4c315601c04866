/*
 * Hides every node that some other node names as its parent, as found through
 * GroupingKeys.getParentNodes, using a GraphHider it keeps between the two calls. hideGroupNodes
 * must run before unhideGroupNodes, which shows again whatever that hider hid.
 */
package y.layout.grouping;

import java.util.ArrayList;
import java.util.HashMap;

import y.base.Node;
import y.base.NodeCursor;
import y.layout.LayoutGraph;
import y.util.GraphHider;

/** Hides the group nodes named by the {@link GroupingKeys} providers, and shows them again. */
public class GroupNodeHider {
  private GraphHider hider;

  /** Hides every group node with its edges; without both id providers nothing is hidden. */
  public void hideGroupNodes(LayoutGraph graph) {
    // The hider is made before the early return, so unhiding works even when nothing was hidden.
    hider = new GraphHider(graph);
    HashMap parentNodes = GroupingKeys.getParentNodes(graph);
    if (parentNodes == null) {
      return;
    }
    ArrayList groupNodes = new ArrayList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Object parent = parentNodes.get(nc.node());
      // Top-level nodes map to null, and the contains test keeps each group node in the list only
      // once.
      if (parent != null && !groupNodes.contains(parent)) {
        groupNodes.add(parent);
      }
    }
    for (int i = 0; i < groupNodes.size(); i++) {
      hider.hide((Node) groupNodes.get(i));
    }
  }

  /** Shows the hidden group nodes and their edges again. */
  public void unhideGroupNodes(LayoutGraph graph) {
    // Needs an earlier hideGroupNodes call, since that call sets hider.
    hider.unhideAll();
  }
}
