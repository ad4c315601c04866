/*
 * Adds geometry to the graph in hash maps keyed by node or edge. Each node has a box, and each
 * edge has a source and a target point stored relative to its end nodes' centres, plus a list of
 * bends. Absolute points are worked out on each read from the node's current box, so moving a node
 * carries its edge ends along while the bends stay put. Reading a node's geometry creates a zero
 * box on first use.
 */
package y.layout;

import java.util.HashMap;

import y.base.Edge;
import y.base.Graph;
import y.base.Node;
import y.base.YCursor;
import y.base.YList;
import y.geom.YPoint;

/**
 * A graph with a box per node and, per edge, its end points relative to the node centres and its
 * bends. A new edge runs from centre to centre with no bends.
 */
public class LayoutGraph extends Graph {
  private final HashMap nodeLayouts = new HashMap();
  private final HashMap sourcePoints = new HashMap();
  private final HashMap targetPoints = new HashMap();
  private final HashMap bends = new HashMap();

  public NodeLayout getNodeLayout(Node node) {
    // Creates and stores a zero box on first access, so callers never get null and even a read
    // adds an entry.
    NodeLayout layout = (NodeLayout) nodeLayouts.get(node);
    if (layout == null) {
      layout = new NodeLayout();
      nodeLayouts.put(node, layout);
    }
    return layout;
  }

  public double getX(Node node) {
    return getNodeLayout(node).x;
  }

  public double getY(Node node) {
    return getNodeLayout(node).y;
  }

  public double getWidth(Node node) {
    return getNodeLayout(node).width;
  }

  public double getHeight(Node node) {
    return getNodeLayout(node).height;
  }

  public void setSize(Node node, double width, double height) {
    NodeLayout layout = getNodeLayout(node);
    layout.width = width;
    layout.height = height;
  }

  public void setLocation(Node node, double x, double y) {
    NodeLayout layout = getNodeLayout(node);
    layout.x = x;
    layout.y = y;
  }

  public void setCenter(Node node, YPoint center) {
    NodeLayout layout = getNodeLayout(node);
    // Uses the current size, so set the size first: with width 20 and height 10, the centre (50,
    // 50) gives the corner (40, 45).
    setLocation(node, center.x - layout.width / 2, center.y - layout.height / 2);
  }

  /** The absolute source point, the bends and the absolute target point. */
  public YList getPathList(Edge edge) {
    YList path = new YList();
    // The list is built fresh on each call, with absolute end points and the stored bend points
    // between them.
    path.add(getSourcePointAbs(edge));
    YList edgeBends = (YList) bends.get(edge);
    if (edgeBends != null) {
      for (YCursor c = edgeBends.cursor(); c.ok(); c.next()) {
        path.add(c.current());
      }
    }
    path.add(getTargetPointAbs(edge));
    return path;
  }

  /** Takes the first point as the source point, the last as the target point, the rest as bends. */
  public void setPath(Edge edge, YList path) {
    // Works on a copy, so the caller's list stays as it was; the path needs at least two points,
    // since pop and popLast each take one.
    YList edgeBends = new YList(path.cursor());
    // End points become relative to the end nodes' current centres, so place the nodes before
    // setting paths.
    setSourcePointRel(edge, relative(edge.source(), (YPoint) edgeBends.pop()));
    setTargetPointRel(edge, relative(edge.target(), (YPoint) edgeBends.popLast()));
    bends.put(edge, edgeBends);
  }

  public YPoint getSourcePointAbs(Edge edge) {
    return absolute(edge.source(), (YPoint) sourcePoints.get(edge));
  }

  public YPoint getTargetPointAbs(Edge edge) {
    return absolute(edge.target(), (YPoint) targetPoints.get(edge));
  }

  public void setSourcePointRel(Edge edge, YPoint point) {
    sourcePoints.put(edge, point);
  }

  public void setTargetPointRel(Edge edge, YPoint point) {
    targetPoints.put(edge, point);
  }

  private YPoint absolute(Node node, YPoint relative) {
    NodeLayout layout = getNodeLayout(node);
    double x = layout.x + layout.width / 2;
    double y = layout.y + layout.height / 2;
    // A missing relative point means the centre: a box at (10, 20) sized 40 by 30 has its centre
    // at (30, 35), and relative (5, -15) gives (35, 20).
    return relative == null ? new YPoint(x, y) : new YPoint(x + relative.x, y + relative.y);
  }

  private YPoint relative(Node node, YPoint absolute) {
    NodeLayout layout = getNodeLayout(node);
    // Undoes absolute by subtracting the node's current centre.
    return new YPoint(absolute.x - layout.x - layout.width / 2,
                      absolute.y - layout.y - layout.height / 2);
  }
}
