/*
 * Steps through a fixed array by position, so later changes to the source collection never show.
 */
package y.base;

/** A cursor over a snapshot of items. */
public class YCursor {
  private final Object[] items;
  private int position;

  YCursor(Object[] items) {
    this.items = items;
  }

  /** Whether the cursor stands on an item. */
  public boolean ok() {
    return position < items.length;
  }

  public void next() {
    position++;
  }

  public Object current() {
    // Calling this after ok() turns false throws ArrayIndexOutOfBoundsException.
    return items[position];
  }
}
