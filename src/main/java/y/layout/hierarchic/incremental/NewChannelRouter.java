/*
 * Stores one position per key; adding a key again replaces its position.
 */
package y.layout.hierarchic.incremental;

import java.util.HashMap;

/** The channels routed beside a layer, each at a vertical position, by key. */
class NewChannelRouter {
  private final HashMap channels = new HashMap();

  void addChannel(Object key, double position) {
    channels.put(key, Double.valueOf(position));
  }

  boolean hasChannel(Object key) {
    return channels.containsKey(key);
  }

  double channelPosition(Object key) {
    // An unknown key unboxes null and throws, so check hasChannel first.
    return ((Double) channels.get(key)).doubleValue();
  }
}
