/*
 * Reads one value per graph item, keyed by the item object itself.
 */
package y.base;

/** Gives a value for a graph item. */
public interface DataProvider {
  Object get(Object item);
}
