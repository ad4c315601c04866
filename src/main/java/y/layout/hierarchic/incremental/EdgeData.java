/*
 * Exposes a type byte and the same-layer routing side of one edge's layout data.
 */
package y.layout.hierarchic.incremental;

/** Layout data of one edge. */
interface EdgeData {
  byte getType();

  /** Whether a same-layer edge is routed above its layer. */
  boolean isUpperSameLayerEdge();
}
