/*
 * Tests that AsIsLayerer layers nodes by their vertical extents, reverses edges that point upward,
 * scales heights before comparing them, and rejects negative minimum sizes.
 */
package y.layout.hierarchic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeMap;
import y.layout.LayoutGraph;

public class AsIsLayererTest {
  private final LayoutGraph graph = new LayoutGraph();
  private final NodeMap layerMap = new NodeMap();

  /**
   * Every node is 10 wide at x 0, so only y and height decide its layer.
   */
  private Node node(double y, double height) {
    Node node = graph.createNode();
    graph.setSize(node, 10, height);
    graph.setLocation(node, 0, y);
    return node;
  }

  @Test
  public void overlappingNodesShareALayerAndUpwardEdgesAreReversed() {
    Node top = node(0, 40);
    // Spans 30..70 and overlaps top's 0..40, so both share layer 0; below, at 100..120, gets layer
    // 1.
    Node overlapping = node(30, 40);
    Node below = node(100, 20);
    Edge down = graph.createEdge(top, overlapping);
    // Runs from layer 1 up to layer 0, so the layerer reverses it.
    Edge up = graph.createEdge(below, top);
    EdgeList reversed = new EdgeList();
    reversed.add(down);

    assertEquals(2, new AsIsLayerer().assignNodeLayer(graph, layerMap, reversed));
    assertEquals(0, layerMap.getInt(top));
    assertEquals(0, layerMap.getInt(overlapping));
    assertEquals(1, layerMap.getInt(below));
    assertSame(top, up.source());
    assertSame(below, up.target());
    // The edge already in the list stays, and the reversed one is appended after it.
    assertEquals(2, reversed.size());
    assertSame(up, reversed.last());
  }

  @Test
  public void scalingShrinksTheFirstNodeToo() {
    Node first = node(0, 40);
    Node second = node(30, 40);
    AsIsLayerer layerer = new AsIsLayerer();
    // Halving the heights from 40 to 20 ends the 10-unit overlap of 0..40 and 30..70, so the two
    // nodes get layers 0 and 1.
    layerer.setNodeScalingFactor(0.5);

    assertEquals(2, layerer.assignNodeLayer(graph, layerMap, new EdgeList()));
    assertEquals(0, layerMap.getInt(first));
    assertEquals(1, layerMap.getInt(second));
  }

  @Test
  public void emptyGraphGivesNoLayersAndNegativeSizesThrow() {
    AsIsLayerer layerer = new AsIsLayerer();
    assertEquals(0, layerer.assignNodeLayer(graph, layerMap, new EdgeList()));
    try {
      layerer.setMinimumNodeSize(-1);
      fail();
    } catch (IllegalArgumentException expected) {
      assertEquals(0, layerer.getMinimumNodeSize(), 0);
    }
  }
}
