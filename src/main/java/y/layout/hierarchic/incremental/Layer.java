/*
 * Represents one layer as a typed, ordered node list that knows the Layers it belongs to.
 */
package y.layout.hierarchic.incremental;

import y.base.Node;
import y.base.NodeList;
import y.base.YCursor;
import y.base.YList;

/** One layer: its type and its nodes in order. */
class Layer {
  private final Layers owner;
  private final byte type;
  private final NodeList list = new NodeList();

  Layer(Layers owner, byte type) {
    this.owner = owner;
    this.type = type;
  }

  byte getType() {
    return type;
  }

  /** The layer's place in its layers. */
  int getIndex() {
    // Searched in the owner's list on every call, so the index follows layers inserted in front;
    // it is -1 once the layer is not in that list.
    return owner.layers.indexOf(this);
  }

  NodeList getList() {
    return list;
  }

  /** Each node's position becomes its place in the order. */
  void setNodeOrder(YList order) {
    int position = 0;
    for (YCursor c = order.cursor(); c.ok(); c.next()) {
      NodeData data = owner.layoutData.getNodeData((Node) c.current());
      if (data instanceof HierarchicLayouter.LayerNodeData) {
        ((HierarchicLayouter.LayerNodeData) data).setPosition(position);
      }
      // Counted for every node, with or without layer data, so a position always equals the place
      // in the order: in x, y, z, z gets 2 even if y has other data.
      position++;
    }
  }
}
