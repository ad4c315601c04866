/*
 * Stores per-node values in a hash map keyed by the node object, and as a DataProvider it serves
 * them to other code.
 */
package y.base;

import java.util.HashMap;

/** Values per node; a node without a value reads as null, 0 or false. */
public class NodeMap implements DataProvider {
  private final HashMap values = new HashMap();

  public Object get(Object node) {
    return values.get(node);
  }

  public void set(Object node, Object value) {
    values.put(node, value);
  }

  public int getInt(Object node) {
    Object value = values.get(node);
    // A missing entry reads 0; a stored value that is not an Integer fails the cast.
    return value == null ? 0 : ((Integer) value).intValue();
  }

  public void setInt(Object node, int value) {
    values.put(node, Integer.valueOf(value));
  }

  public boolean getBool(Object node) {
    // Only a stored Boolean.TRUE reads true; a missing entry or any other value reads false.
    return Boolean.TRUE.equals(values.get(node));
  }

  public void setBool(Object node, boolean value) {
    values.put(node, Boolean.valueOf(value));
  }
}
