package y.layout.hierarchic;

import java.util.Arrays;
import java.util.Comparator;

import y.base.EdgeList;
import y.base.Node;
import y.base.NodeMap;
import y.layout.LayoutGraph;
import y.layout.NodeLayout;

/**
 * Layerer implementation that assigns a layer to a node by simply applying
 * rules comparing the Y-coordinates the node is currently placed on.
 */
public class AsIsLayerer implements Layerer {

  private double nodeScalingFactor = 1;
  private double minimumNodeSize = 0;
  private double maximumNodeSize = Double.MAX_VALUE;
  private double nodeHalo = 0;

  /**
   * Gets the scaling factor used to adjust the node size before calculating
   * its layer placement.
   * @return A non-negative factor. The default is 1.0.
   */
  public double getNodeScalingFactor() {
    return nodeScalingFactor;
  }

  /**
   * Sets the scaling factor used to adjust the node size before calculating
   * its layer placement.
   * @param nodeScalingFactor A non-negative factor.
   * @see #getNodeScalingFactor()
   */
  public void setNodeScalingFactor(double nodeScalingFactor) {
    if(nodeScalingFactor < 0) {
      throw new IllegalArgumentException();
    }
    this.nodeScalingFactor = nodeScalingFactor;
  }

  /**
   * Gets the maximum node dimension after adjusting the node size.
   * @see #getNodeScalingFactor()
   * @return A non-negative value. The default is {@link Double#MAX_VALUE}.
   */
  public double getMaximumNodeSize() {
    return maximumNodeSize;
  }

  /**
   * Sets the maximum node dimension after adjusting the node size.
   * @param maximumNodeSize A non-negative value.
   * @see #getMaximumNodeSize()
   */
  public void setMaximumNodeSize(double maximumNodeSize) {
    if(maximumNodeSize < 0) {
      throw new IllegalArgumentException();
    }
    this.maximumNodeSize = maximumNodeSize;
  }

  /**
   * Gets the minimum node dimension after adjusting the node size.
   * @see #getNodeScalingFactor()
   * @return A non-negative value. The default is 0.0.
   */
  public double getMinimumNodeSize() {
    return minimumNodeSize;
  }

  /**
   * Sets the minimum node dimension after adjusting the node size.
   * @param minimumNodeSize A non-negative value.
   * @see #getMinimumNodeSize()
   */
  public void setMinimumNodeSize(double minimumNodeSize) {
    if(minimumNodeSize < 0) {
      throw new IllegalArgumentException();
    }
    this.minimumNodeSize = minimumNodeSize;
  }

  /**
   * Sets the additional distance to be respected around each node.
   * @param nodeHalo A non-negative distance value. The default is 0.0.
   * @see #getHalo()
   */
  public void setNodeHalo(double nodeHalo) {
    this.nodeHalo = nodeHalo;
  }

  /**
   * Gets the additional distance to be respected around each node.
   * @return A non-negative distance value.
   * @see #setNodeHalo(double)
   */
  public double getHalo() {
    return nodeHalo;
  }

  /**
   * Assigns nodes their current node layer.
   * @param compGraph A layout graph.
   * @param currentLayerMap A node map that maps nodes to layer IDs to be used to store the calculated layers.
   * @param reversedEdges An edge list to which reversed edges are appended.
   * @return The number of layers used.
   */
  public int assignNodeLayer(LayoutGraph compGraph, NodeMap currentLayerMap, EdgeList reversedEdges) {
    // An empty graph would fail at nodes[0] below.
    if (compGraph.isEmpty()) {
      return 0;
    }

    Node[] nodes = compGraph.getNodeArray();
    // Sort ascending by adjusted top; Arrays.sort on objects is stable, so ties keep getNodeArray
    // order.
    Arrays.sort(nodes, new Comparator() {

      public int compare(Object obj0, Object obj1) {
        double y0 = getMin(compGraph, (Node) obj0);
        double y1 = getMin(compGraph, (Node) obj1);
        // Compare by sign rather than casting the difference to int, which would drop fractional
        // differences.
        double diff = y0 - y1;
        if (diff > 0) {
          return 1;
        } else if (diff < 0) {
          return -1;
        } else {
          return 0;
        }
      }
    });

    int layer = 0;

    double max = getMax(compGraph, nodes[0]);
    currentLayerMap.setInt(nodes[0], layer);

    for (int i = 1; i < nodes.length; i++) {
      Node node = nodes[i];
      double nextMin = getMin(compGraph, node);
      double nextMax = getMax(compGraph, node);

      // Strict comparison: a node whose adjusted top equals the current layer's bottom stays in
      // that layer. Because nodes arrive sorted by top, a new layer starts only when a node begins
      // below every node of the current layer, and max grows to cover chains of overlapping nodes.
      if (nextMin > max) {
        layer++;
        max = nextMax;
      } else if (nextMax > max) {
        max = nextMax;
      }
      currentLayerMap.setInt(node, layer);
    }
    reversedEdges.splice(EdgeReverser.reverseUpwardEdges(compGraph, currentLayerMap));
    // Layers are numbered from 0, so the count is the last index plus one.
    return layer + 1;
  }

  /**
   * Gets the minimum Y-coordinate of a node.
   */
  protected double getMin(LayoutGraph graph, Node node) {
    NodeLayout info = graph.getNodeLayout(node);
    // Scale the height, add the halo on both sides, then clamp. Math.max runs last, so the minimum
    // wins if it exceeds the maximum. Example: height 40, factor 0.5, halo 5 gives 20+10 = 30.
    double height = Math.max(minimumNodeSize, Math.min(maximumNodeSize, nodeHalo*2+info.getHeight()*nodeScalingFactor));
    // The adjusted box stays centred on the node's centre. Example: y=100, height 40, adjusted 30
    // gives a top of 105.
    return info.getY() + 0.5*(info.getHeight() - height);
  }

  /**
   * Gets the maximum Y-coordinate of a node.
   */
  protected double getMax(LayoutGraph graph, Node node) {
    NodeLayout info = graph.getNodeLayout(node);
    double height = Math.max(minimumNodeSize, Math.min(maximumNodeSize, nodeHalo*2+info.getHeight()*nodeScalingFactor));
    return info.getY() + 0.5*(info.getHeight() + height);
  }

}
