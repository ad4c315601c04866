/*
 * Tests GroupingSupport on GroupingExample, one step or stage at a time: the group hierarchy and
 * the swimlane switch, hiding group nodes, layer ranges, ordering within groups, border nodes,
 * proxies for edges at group nodes, group boxes, rerouting and printing. JUnit makes a new
 * instance for each test, so each test starts with a fresh example that has its group nodes shown
 * and no layers.
 */
package y.layout.hierarchic.incremental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Insets;
import java.awt.geom.Rectangle2D;

import org.junit.Test;

import y.base.Edge;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.PortConstraint;
import y.layout.grouping.GroupingKeys;

public class GroupingSupportTest {
  private final GroupingExample example = new GroupingExample();

  private String ids(YList nodes) {
    String text = "";
    for (YCursor c = nodes.cursor(); c.ok(); c.next()) {
      // Joins the node ids with single spaces, in list order.
      text += (text.isEmpty() ? "" : " ") + example.ids.get(c.current());
    }
    return text;
  }

  private Node border(int layer, int type, Node groupNode) {
    for (NodeCursor nc = example.layers.getLayer(layer).getList().nodes(); nc.ok(); nc.next()) {
      NodeData data = example.data.getNodeData(nc.node());
      // Only border nodes name their group as associated node, so a match is that group's begin
      // (12) or end (13) border in the layer; null when there is none.
      if (data.getType() == type && data.getAssociatedNode() == groupNode) {
        return nc.node();
      }
    }
    return null;
  }

  private Rectangle2D box(Node node) {
    return new Rectangle2D.Double(example.graph.getX(node), example.graph.getY(node),
                                  example.graph.getWidth(node),
                                  example.graph.getHeight(node));
  }

  @Test
  public void hierarchyAnswersTheNestingOfTheKeysAndIsOffWithoutThem() {
    final GroupingSupport support = example.support;
    assertTrue(support.isGroupingActive());
    assertTrue(support.isGroupNode(example.inner));
    assertFalse(support.isGroupNode(example.a));
    assertSame(example.inner, support.getParentGroupNode(example.b));
    assertSame(example.outer, support.getParentGroupNode(example.inner));
    assertNull(support.getParentGroupNode(example.d));
    assertTrue(support.isDescendant(example.b, example.outer));
    assertFalse(support.isDescendant(example.a, example.inner));
    // Leaf nodes are all descendants that are not groups, with I's members ahead of a and h; child
    // group nodes are the direct children, ordinary nodes included.
    assertEquals("b c a h", ids(support.getLeafNodes(example.outer)));
    assertEquals("I a h", ids(support.getChildGroupNodes(example.outer)));
    final NodeMap visited = new NodeMap();
    // Each descendant is visited with its direct group: c with I, h with O.
    support.visitGroupNodes(example.outer, new GroupingSupport.Visitor() {
      public void visit(Node n, Node groupNode) {
        visited.set(n, groupNode);
      }
    });
    assertSame(example.inner, visited.get(example.c));
    assertSame(example.outer, visited.get(example.h));

    // Registering the swimlane key after the support exists still turns grouping off, so the check
    // reads the graph's keys at call time.
    example.graph.addDataProvider(HierarchicLayouter.SWIMLANE_DESCRIPTOR_DPKEY, new NodeMap());
    assertFalse(support.isGroupingActive());
    assertFalse(support.isGroupNode(example.inner));
    LayoutGraph plain = new LayoutGraph();
    plain.createNode();
    assertFalse(new GroupingSupport(plain, new LayoutDataProvider()).isGroupingActive());
  }

  @Test
  public void groupNodesLeaveWithTheirEdgesAndComeBackInBothModes() {
    GroupingExample swimlanes = new GroupingExample();
    swimlanes.graph.addDataProvider(HierarchicLayouter.SWIMLANE_DESCRIPTOR_DPKEY, new NodeMap());
    for (GroupingExample mode : new GroupingExample[] {example, swimlanes}) {
      mode.support.hideGroupNodes();
      assertNull(mode.outer.getGraph());
      assertNull(mode.inner.getGraph());
      assertEquals(8, mode.graph.N());
      assertEquals(1, mode.d.outDegree());
      mode.support.unhideGroupNodes();
      assertSame(mode.graph, mode.outer.getGraph());
      assertEquals(10, mode.graph.N());
      assertSame(mode.dToOuter, mode.d.getEdgeTo(mode.outer));
    }
  }

  @Test
  public void groupLayerRangesSpanTheirMembersAndBorderNodes() {
    example.layer();
    GroupInfo outer = example.support.getGroupInfo(example.outer);
    GroupInfo inner = example.support.getGroupInfo(example.inner);
    // O spans layer 1, where a is, to layer 2, where h, b and c are; its borders lie on its first
    // and last layers.
    assertEquals(1, outer.firstLayer.getIndex());
    assertEquals(2, outer.lastLayer.getIndex());
    assertSame(outer.firstLayer, outer.topBorderLayer);
    assertSame(outer.lastLayer, outer.bottomBorderLayer);
    assertEquals(2, inner.firstLayer.getIndex());
    assertEquals(2, inner.bottomBorderLayer.getIndex());

    example.support.createGroupEdges(example.layers, example.factory);
    Node stray =
        example.factory.createGroupBorderNode(example.inner, example.layers.getLayer(1), (byte) 12);
    NodeMap omit = new NodeMap();
    example.support.markGroupLayers(example.layers, omit);
    assertEquals(2, inner.firstLayer.getIndex());
    // The stray border is marked to be left out, while I's real begin border in layer 2 is not,
    // and I's first layer stays 2.
    assertTrue(omit.getBool(stray));
    assertFalse(omit.getBool(border(2, 12, example.inner)));
    example.support.applyGroupRanks(example.layers);
    // applyGroupRanks lets the stray border pull I's top border up to layer 1, while I's last
    // layer stays 2.
    assertSame(example.layers.getLayer(1), inner.topBorderLayer);
    assertEquals(2, inner.lastLayer.getIndex());
  }

  @Test
  public void reorderingKeepsEachGroupTogetherInKeyOrder() {
    example.layer();
    YList[] lists = new YList[example.layers.size()];
    for (int i = 0; i < lists.length; i++) {
      lists[i] = example.layers.getLayer(i).getList();
    }
    int[] keys = new int[example.graph.N()];
    keys[example.c.index()] = 0;
    keys[example.g.index()] = 1;
    keys[example.h.index()] = 2;
    keys[example.b.index()] = 3;
    example.support.reorderLayerLists(lists, keys, true);
    // I's members c and b stay next to each other inside O's span, and the keys are rewritten to
    // the new places: g 0, c 1, b 2, h 3.
    assertEquals("g c b h", ids(lists[2]));
    assertEquals(1, keys[example.c.index()]);

    NodeMap order = new NodeMap();
    // An order value of -1 for b moves it ahead of c within I, and the other nodes keep their
    // places.
    order.set(example.b, Integer.valueOf(-1));
    example.support.setProvider(order);
    example.support.reorderGroupLayers(example.layers);
    assertEquals("g b c h", ids(lists[2]));
    example.support.assignNodeIndices(example.layers);
    // Positions are places in the list, so h, the last of four, gets 3.
    assertEquals(3, example.data.getNodeData(example.h).getPosition());
  }

  @Test
  public void borderNodesChainLayerToLayerAndGoAgain() {
    example.layer();
    example.support.createGroupEdges(example.layers, example.factory);
    assertEquals(14, example.graph.N());
    YList outerNodes = example.support.getGroupInfo(example.outer).getLayerNodes(2);
    assertSame(border(2, 12, example.outer), outerNodes.first());
    assertSame(border(2, 13, example.outer), outerNodes.last());
    // Borders of a group in consecutive layers are chained, begin to begin and end to end.
    assertNotNull(border(1, 12, example.outer).getEdgeTo(border(2, 12, example.outer)));
    assertNotNull(border(1, 13, example.outer).getEdgeTo(border(2, 13, example.outer)));

    Node begin = border(1, 12, example.outer);
    example.support.clearGroupNodes();
    // clearGroupNodes leaves the border with no edges at all.
    assertEquals(0, begin.degree());
    example.support.removeBorderNodes(example.layers);
    assertEquals(8, example.graph.N());
    assertNull(begin.getGraph());
    // Removal also takes the borders out of the group's per-layer list and out of the layer list,
    // so g, b, c and h remain.
    assertEquals("b c h", ids(outerNodes));
    assertEquals(4, example.layers.getLayer(2).getList().size());
  }

  @Test
  public void edgesAtGroupNodesMoveToProxiesByTheRules() {
    example.layer();
    assertSame(example.inner, example.data.getNodeData(example.b).getGroupNode());
    example.support.createConnectorProxies(example.layers, example.factory);
    // d is in layer 0, above O, so its edge now ends at a type-15 node in O's first layer, 1.
    NodeData above = example.data.getNodeData(example.dToOuter.target());
    assertEquals(15, above.getType());
    assertEquals(1, above.getLayer());
    assertSame(example.outer, above.getGroupNode());
    // O's edge to e in layer 3 now leaves from a proxy in O's last layer, 2; b's edge to O, which
    // starts inside O, goes up to a proxy in layer 1.
    assertEquals(2, example.data.getNodeData(example.outerToE.source()).getLayer());
    assertEquals(1, example.data.getNodeData(example.bToOuter.target()).getLayer());
    // Only the edge from a member gets temporary port constraints, side 2 at b and side 1 at the
    // proxy; d's edge gets none.
    assertEquals(2, ((PortConstraint) example.factory.sourcePortConstraints.get(example.bToOuter))
        .getSide());
    assertEquals(1, ((PortConstraint) example.factory.targetPortConstraints.get(example.bToOuter))
        .getSide());
    assertNull(example.factory.sourcePortConstraints.get(example.dToOuter));
    assertNull(example.outer.getGraph());

    Node port = example.graph.createNode();
    HierarchicLayouter.LayerNodeData portData = new HierarchicLayouter.LayerNodeData((byte) 6, 3, null);
    example.data.setNodeData(port, portData);
    example.layers.getLayer(3).getList().add(port);
    example.graph.createEdge(example.b, port);
    example.support.assignGroupPorts(example.layers);
    assertSame(example.inner, portData.getGroupNode());
    assertSame(example.inner, example.support.getParentGroupNode(port));
    example.support.restoreGroupLayers(example.layers);
    assertNull(portData.getGroupNode());
    assertNull(example.support.getParentGroupNode(port));

    Layer connectors = example.layers.insert((byte) 1, example.layers.size());
    Node left = example.graph.createNode();
    Node connector = example.graph.createNode();
    example.data.setNodeData(left, new HierarchicLayouter.LayerNodeData((byte) 0, 4, example.inner));
    HierarchicLayouter.LayerNodeData connectorData = new HierarchicLayouter.LayerNodeData((byte) 1, 4, null);
    example.data.setNodeData(connector, connectorData);
    connectors.getList().add(left);
    connectors.getList().add(connector);
    example.support.insertConnectorNodes(example.layers, example.factory);
    // insertConnectorNodes puts the connector into I, the group of the other node in its layer,
    // and adds it to I's children.
    assertSame(example.inner, connectorData.getGroupNode());
    assertTrue(example.support.getGroupInfo(example.inner).getChildren().contains(connector));
  }

  @Test
  public void groupBoxesHoldTheirMembersAndNestInsideTheirParents() {
    NodeMap insets = new NodeMap();
    insets.set(example.outer, new Insets(5, 0, 7, 0));
    // O gets a top inset of 5 and a bottom inset of 7; no other node has insets.
    example.graph.addDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY, insets);
    example.layer();
    example.place();
    Rectangle2D outer = box(example.outer);
    Rectangle2D inner = box(example.inner);
    assertTrue(outer.contains(inner));
    assertTrue(inner.contains(box(example.b)));
    assertTrue(inner.contains(box(example.c)));
    assertTrue(outer.contains(box(example.a)));
    assertTrue(outer.contains(box(example.h)));
    // g is in layer 2 too, yet it lies outside O's box.
    assertFalse(outer.intersects(box(example.g)));
    // One margin above layer 1 and its top inset; two margins below layer 2, as I borders there.
    assertEquals(100 - 10 - 5, outer.getY(), 0);
    // Layer 1 begins at y 100 and layer 2 ends at 220, since nodes are 20 high and layers 100
    // apart.
    assertEquals(220 + 2 * 10 + 7, outer.getMaxY(), 0);
  }

  @Test
  public void edgesReturnToTheGroupNodeClippedToItsBox() {
    example.layer();
    example.place();
    Node proxy = example.kToOuter.target();
    ((HierarchicLayouter.LayerNodeData) example.data.getNodeData(proxy)).addEdge(example.kToOuter);
    // A same-layer edge from a member lies between the group's borders and stays on its proxy.
    Node inside = example.dToOuter.target();
    Edge aToOuter = example.graph.createEdge(example.a, inside);
    example.data.setEdgeData(aToOuter, new HierarchicLayouter.EdgeRouteData((byte) 0, false));
    ((HierarchicLayouter.LayerNodeData) example.data.getNodeData(inside)).addEdge(aToOuter);
    // The proxy holding only the edge from k, which is outside O, is removed, and that edge moves
    // to O's begin border in layer 1; O's end border closes that layer's list.
    example.support.removeEmptyGroupNodes(example.layers);
    assertSame(inside, aToOuter.target());
    assertNull(proxy.getGraph());
    assertSame(border(1, 12, example.outer), example.kToOuter.target());
    assertSame(border(1, 13, example.outer), example.layers.getLayer(1).getList().last());

    example.support.unhideGroupNodes();
    example.support.rerouteGroupEdges();
    // Every edge that was moved off O comes back to O after unhiding and rerouting.
    assertSame(example.outer, example.dToOuter.target());
    assertSame(example.outer, example.kToOuter.target());
    assertSame(example.outer, example.outerToE.source());
    assertSame(example.outer, aToOuter.target());
    YPoint end = (YPoint) example.graph.getPathList(example.dToOuter).last();
    // The path of d's edge ends at O's top side, the y of O's box.
    assertEquals(example.graph.getY(example.outer), end.y, 0);
    for (NodeCursor nc = example.graph.nodes(); nc.ok(); nc.next()) {
      assertNotEquals(15, example.data.getNodeData(nc.node()).getType());
    }
  }

  @Test
  public void edgesAtGroupNodesLoseThatSidesRouteAndGroup() {
    // Runs before any layering: b's edge to O records I, b's group, as its source group.
    example.support.updateGroupEdges(example.layers);
    YList route = new YList();
    route.add(YPoint.ORIGIN);
    HierarchicLayouter.EdgeRouteData into =
        (HierarchicLayouter.EdgeRouteData) example.data.getEdgeData(example.bToOuter);
    HierarchicLayouter.EdgeRouteData out =
        (HierarchicLayouter.EdgeRouteData) example.data.getEdgeData(example.outerToE);
    for (HierarchicLayouter.EdgeRouteData data : new HierarchicLayouter.EdgeRouteData[] {into, out}) {
      // Both routes of both edges get one point before the update.
      data.clearRoutes(true, route);
      data.clearRoutes(false, route);
    }
    assertSame(example.inner, into.sourceGroup);
    // updateEdgeData empties only the route at the group-node end, the target of b's edge to O and
    // the source of O's edge to e, and the source group stays I.
    example.support.updateEdgeData();
    assertSame(example.inner, into.sourceGroup);
    assertEquals(1, into.sourceRoute.size());
    assertEquals(0, into.targetRoute.size());
    assertEquals(0, out.sourceRoute.size());
    assertEquals(1, out.targetRoute.size());
  }

  @Test
  public void layersPrintTheirNodesByTypeAndGroup() {
    example.layer();
    example.support.createGroupEdges(example.layers, example.factory);
    // After a header line, each layer prints as TYPE= and its type, then each node followed by two
    // spaces: N(id) with its group id in brackets, or ? when it has no group, and BEGIN or END
    // with the group id for borders.
    assertEquals("L\nTYPE=0: N(d)[?]  \n"
                 + "TYPE=0: BEGIN(O)  N(a)[O]  END(O)  N(k)[?]  \n"
                 + "TYPE=0: N(g)[?]  BEGIN(O)  BEGIN(I)  N(b)[I]  N(c)[I]  END(I)  N(h)[O]  END(O)  \n"
                 + "TYPE=0: N(e)[?]  \n", example.support.layersToString(example.layers, "L"));
    assertEquals("a", example.support.nodeLabel(example.a));
  }
}
