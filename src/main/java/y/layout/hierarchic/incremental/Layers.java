/*
 * Owns the layer list and the data provider that each Layer reads.
 */
package y.layout.hierarchic.incremental;

import java.util.ArrayList;

/** The layers of a layout, top-down. */
class Layers {
  final LayoutDataProvider layoutData;
  final ArrayList layers = new ArrayList();

  Layers(LayoutDataProvider layoutData) {
    this.layoutData = layoutData;
  }

  /** Inserts a new empty layer of the type at the position. */
  Layer insert(byte type, int position) {
    Layer layer = new Layer(this, type);
    // Layers at and after the position move down by one, so their getIndex results grow by one; a
    // position past size throws.
    layers.add(position, layer);
    return layer;
  }

  int size() {
    return layers.size();
  }

  Layer getLayer(int index) {
    return (Layer) layers.get(index);
  }
}
