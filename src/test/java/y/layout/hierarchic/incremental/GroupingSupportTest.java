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
  private final GroupingExample x = new GroupingExample();

  private String ids(YList nodes) {
    String text = "";
    for (YCursor c = nodes.cursor(); c.ok(); c.next()) {
      text += (text.isEmpty() ? "" : " ") + x.ids.get(c.current());
    }
    return text;
  }

  private Node border(int layer, int type, Node groupNode) {
    for (NodeCursor nc = x.layers.getLayer(layer).getList().nodes(); nc.ok(); nc.next()) {
      NodeData data = x.data.getNodeData(nc.node());
      if (data.getType() == type && data.getAssociatedNode() == groupNode) {
        return nc.node();
      }
    }
    return null;
  }

  private Rectangle2D box(Node node) {
    return new Rectangle2D.Double(x.graph.getX(node), x.graph.getY(node), x.graph.getWidth(node),
                                  x.graph.getHeight(node));
  }

  @Test
  public void hierarchyAnswersTheNestingOfTheKeysAndIsOffWithoutThem() {
    final GroupingSupport support = x.support;
    assertTrue(support.isGroupingActive());
    assertTrue(support.isGroupNode(x.inner));
    assertFalse(support.isGroupNode(x.a));
    assertSame(x.inner, support.getParentGroupNode(x.b));
    assertSame(x.outer, support.getParentGroupNode(x.inner));
    assertNull(support.getParentGroupNode(x.d));
    assertTrue(support.isDescendant(x.b, x.outer));
    assertFalse(support.isDescendant(x.a, x.inner));
    assertEquals("b c a h", ids(support.getLeafNodes(x.outer)));
    assertEquals("I a h", ids(support.getChildGroupNodes(x.outer)));
    final NodeMap visited = new NodeMap();
    support.visitGroupNodes(x.outer, new GroupingSupport.Visitor() {
      public void visit(Node n, Node groupNode) {
        visited.set(n, groupNode);
      }
    });
    assertSame(x.inner, visited.get(x.c));
    assertSame(x.outer, visited.get(x.h));

    x.graph.addDataProvider(HierarchicLayouter.SWIMLANE_DESCRIPTOR_DPKEY, new NodeMap());
    assertFalse(support.isGroupingActive());
    assertFalse(support.isGroupNode(x.inner));
    LayoutGraph plain = new LayoutGraph();
    plain.createNode();
    assertFalse(new GroupingSupport(plain, new LayoutDataProvider()).isGroupingActive());
  }

  @Test
  public void groupNodesLeaveWithTheirEdgesAndComeBackInBothModes() {
    GroupingExample swimlanes = new GroupingExample();
    swimlanes.graph.addDataProvider(HierarchicLayouter.SWIMLANE_DESCRIPTOR_DPKEY, new NodeMap());
    for (GroupingExample example : new GroupingExample[] {x, swimlanes}) {
      example.support.hideGroupNodes();
      assertNull(example.outer.getGraph());
      assertNull(example.inner.getGraph());
      assertEquals(8, example.graph.N());
      assertEquals(1, example.d.outDegree());
      example.support.unhideGroupNodes();
      assertSame(example.graph, example.outer.getGraph());
      assertEquals(10, example.graph.N());
      assertSame(example.dToOuter, example.d.getEdgeTo(example.outer));
    }
  }

  @Test
  public void groupLayerRangesSpanTheirMembersAndBorderNodes() {
    x.layer();
    GroupInfo outer = x.support.getGroupInfo(x.outer);
    GroupInfo inner = x.support.getGroupInfo(x.inner);
    assertEquals(1, outer.firstLayer.getIndex());
    assertEquals(2, outer.lastLayer.getIndex());
    assertSame(outer.firstLayer, outer.topBorderLayer);
    assertSame(outer.lastLayer, outer.bottomBorderLayer);
    assertEquals(2, inner.firstLayer.getIndex());
    assertEquals(2, inner.bottomBorderLayer.getIndex());

    x.support.createGroupEdges(x.layers, x.factory);
    Node stray = x.factory.createGroupBorderNode(x.inner, x.layers.getLayer(1), (byte) 12);
    NodeMap omit = new NodeMap();
    x.support.markGroupLayers(x.layers, omit);
    assertEquals(2, inner.firstLayer.getIndex());
    assertTrue(omit.getBool(stray));
    assertFalse(omit.getBool(border(2, 12, x.inner)));
    x.support.applyGroupRanks(x.layers);
    assertSame(x.layers.getLayer(1), inner.topBorderLayer);
    assertEquals(2, inner.lastLayer.getIndex());
  }

  @Test
  public void reorderingKeepsEachGroupTogetherInKeyOrder() {
    x.layer();
    YList[] lists = new YList[x.layers.size()];
    for (int i = 0; i < lists.length; i++) {
      lists[i] = x.layers.getLayer(i).getList();
    }
    int[] keys = new int[x.graph.N()];
    keys[x.c.index()] = 0;
    keys[x.g.index()] = 1;
    keys[x.h.index()] = 2;
    keys[x.b.index()] = 3;
    x.support.reorderLayerLists(lists, keys, true);
    assertEquals("g c b h", ids(lists[2]));
    assertEquals(1, keys[x.c.index()]);

    NodeMap order = new NodeMap();
    order.set(x.b, Integer.valueOf(-1));
    x.support.setProvider(order);
    x.support.reorderGroupLayers(x.layers);
    assertEquals("g b c h", ids(lists[2]));
    x.support.assignNodeIndices(x.layers);
    assertEquals(3, x.data.getNodeData(x.h).getPosition());
  }

  @Test
  public void borderNodesChainLayerToLayerAndGoAgain() {
    x.layer();
    x.support.createGroupEdges(x.layers, x.factory);
    assertEquals(14, x.graph.N());
    YList outerNodes = x.support.getGroupInfo(x.outer).getLayerNodes(2);
    assertSame(border(2, 12, x.outer), outerNodes.first());
    assertSame(border(2, 13, x.outer), outerNodes.last());
    assertNotNull(border(1, 12, x.outer).getEdgeTo(border(2, 12, x.outer)));
    assertNotNull(border(1, 13, x.outer).getEdgeTo(border(2, 13, x.outer)));

    Node begin = border(1, 12, x.outer);
    x.support.clearGroupNodes();
    assertEquals(0, begin.degree());
    x.support.removeBorderNodes(x.layers);
    assertEquals(8, x.graph.N());
    assertNull(begin.getGraph());
    assertEquals("b c h", ids(outerNodes));
    assertEquals(4, x.layers.getLayer(2).getList().size());
  }

  @Test
  public void edgesAtGroupNodesMoveToProxiesByTheRules() {
    x.layer();
    assertSame(x.inner, x.data.getNodeData(x.b).getGroupNode());
    x.support.createConnectorProxies(x.layers, x.factory);
    NodeData above = x.data.getNodeData(x.dToOuter.target());
    assertEquals(15, above.getType());
    assertEquals(1, above.getLayer());
    assertSame(x.outer, above.getGroupNode());
    assertEquals(2, x.data.getNodeData(x.outerToE.source()).getLayer());
    assertEquals(1, x.data.getNodeData(x.bToOuter.target()).getLayer());
    assertEquals(2, ((PortConstraint) x.factory.sourcePortConstraints.get(x.bToOuter)).getSide());
    assertEquals(1, ((PortConstraint) x.factory.targetPortConstraints.get(x.bToOuter)).getSide());
    assertNull(x.factory.sourcePortConstraints.get(x.dToOuter));
    assertNull(x.outer.getGraph());

    Node port = x.graph.createNode();
    HierarchicLayouter.LayerNodeData portData = new HierarchicLayouter.LayerNodeData((byte) 6, 3, null);
    x.data.setNodeData(port, portData);
    x.layers.getLayer(3).getList().add(port);
    x.graph.createEdge(x.b, port);
    x.support.assignGroupPorts(x.layers);
    assertSame(x.inner, portData.getGroupNode());
    assertSame(x.inner, x.support.getParentGroupNode(port));
    x.support.restoreGroupLayers(x.layers);
    assertNull(portData.getGroupNode());
    assertNull(x.support.getParentGroupNode(port));

    Layer connectors = x.layers.insert((byte) 1, x.layers.size());
    Node left = x.graph.createNode();
    Node connector = x.graph.createNode();
    x.data.setNodeData(left, new HierarchicLayouter.LayerNodeData((byte) 0, 4, x.inner));
    HierarchicLayouter.LayerNodeData connectorData = new HierarchicLayouter.LayerNodeData((byte) 1, 4, null);
    x.data.setNodeData(connector, connectorData);
    connectors.getList().add(left);
    connectors.getList().add(connector);
    x.support.insertConnectorNodes(x.layers, x.factory);
    assertSame(x.inner, connectorData.getGroupNode());
    assertTrue(x.support.getGroupInfo(x.inner).getChildren().contains(connector));
  }

  @Test
  public void groupBoxesHoldTheirMembersAndNestInsideTheirParents() {
    NodeMap insets = new NodeMap();
    insets.set(x.outer, new Insets(5, 0, 7, 0));
    x.graph.addDataProvider(GroupingKeys.GROUP_NODE_INSETS_DPKEY, insets);
    x.layer();
    x.place();
    Rectangle2D outer = box(x.outer);
    Rectangle2D inner = box(x.inner);
    assertTrue(outer.contains(inner));
    assertTrue(inner.contains(box(x.b)));
    assertTrue(inner.contains(box(x.c)));
    assertTrue(outer.contains(box(x.a)));
    assertTrue(outer.contains(box(x.h)));
    assertFalse(outer.intersects(box(x.g)));
    // One margin above layer 1 and its top inset; two margins below layer 2, as I borders there.
    assertEquals(100 - 10 - 5, outer.getY(), 0);
    assertEquals(220 + 2 * 10 + 7, outer.getMaxY(), 0);
  }

  @Test
  public void edgesReturnToTheGroupNodeClippedToItsBox() {
    x.layer();
    x.place();
    Node proxy = x.kToOuter.target();
    ((HierarchicLayouter.LayerNodeData) x.data.getNodeData(proxy)).addEdge(x.kToOuter);
    // A same-layer edge from a member lies between the group's borders and stays on its proxy.
    Node inside = x.dToOuter.target();
    Edge aToOuter = x.graph.createEdge(x.a, inside);
    x.data.setEdgeData(aToOuter, new HierarchicLayouter.EdgeRouteData((byte) 0, false));
    ((HierarchicLayouter.LayerNodeData) x.data.getNodeData(inside)).addEdge(aToOuter);
    x.support.removeEmptyGroupNodes(x.layers);
    assertSame(inside, aToOuter.target());
    assertNull(proxy.getGraph());
    assertSame(border(1, 12, x.outer), x.kToOuter.target());
    assertSame(border(1, 13, x.outer), x.layers.getLayer(1).getList().last());

    x.support.unhideGroupNodes();
    x.support.rerouteGroupEdges();
    assertSame(x.outer, x.dToOuter.target());
    assertSame(x.outer, x.kToOuter.target());
    assertSame(x.outer, x.outerToE.source());
    assertSame(x.outer, aToOuter.target());
    YPoint end = (YPoint) x.graph.getPathList(x.dToOuter).last();
    assertEquals(x.graph.getY(x.outer), end.y, 0);
    for (NodeCursor nc = x.graph.nodes(); nc.ok(); nc.next()) {
      assertNotEquals(15, x.data.getNodeData(nc.node()).getType());
    }
  }

  @Test
  public void edgesAtGroupNodesLoseThatSidesRouteAndGroup() {
    x.support.updateGroupEdges(x.layers);
    YList route = new YList();
    route.add(YPoint.ORIGIN);
    HierarchicLayouter.EdgeRouteData into = (HierarchicLayouter.EdgeRouteData) x.data.getEdgeData(x.bToOuter);
    HierarchicLayouter.EdgeRouteData out = (HierarchicLayouter.EdgeRouteData) x.data.getEdgeData(x.outerToE);
    for (HierarchicLayouter.EdgeRouteData data : new HierarchicLayouter.EdgeRouteData[] {into, out}) {
      data.clearRoutes(true, route);
      data.clearRoutes(false, route);
    }
    assertSame(x.inner, into.sourceGroup);
    x.support.updateEdgeData();
    assertSame(x.inner, into.sourceGroup);
    assertEquals(1, into.sourceRoute.size());
    assertEquals(0, into.targetRoute.size());
    assertEquals(0, out.sourceRoute.size());
    assertEquals(1, out.targetRoute.size());
  }

  @Test
  public void layersPrintTheirNodesByTypeAndGroup() {
    x.layer();
    x.support.createGroupEdges(x.layers, x.factory);
    assertEquals("L\nTYPE=0: N(d)[?]  \n"
                 + "TYPE=0: BEGIN(O)  N(a)[O]  END(O)  N(k)[?]  \n"
                 + "TYPE=0: N(g)[?]  BEGIN(O)  BEGIN(I)  N(b)[I]  N(c)[I]  END(I)  N(h)[O]  END(O)  \n"
                 + "TYPE=0: N(e)[?]  \n", x.support.layersToString(x.layers, "L"));
    assertEquals("a", x.support.nodeLabel(x.a));
  }
}
