/*
 * Keeps items in a doubly linked chain of ListCells, with first, last and a size counter that
 * every add and remove updates. Removal relinks the neighbours around a cell but leaves the cell's
 * own links, so a loop over cells may remove the current cell and still move on. Cursors and
 * toArray copy the items in order from first to last.
 */
package y.base;

/** A doubly linked list of items. */
public class YList {
  private ListCell first;
  private ListCell last;
  private int size;

  public YList() {
  }

  /** A list of the items the cursor passes over. */
  public YList(YCursor cursor) {
    // Copies the items in the cursor's order and leaves the cursor exhausted.
    for (; cursor.ok(); cursor.next()) {
      add(cursor.current());
    }
  }

  public void add(Object item) {
    addLast(item);
  }

  public void addFirst(Object item) {
    ListCell cell = new ListCell(item);
    cell.succ = first;
    // On an empty list the new cell becomes both first and last.
    if (first == null) {
      last = cell;
    } else {
      first.pred = cell;
    }
    first = cell;
    size++;
  }

  public void addLast(Object item) {
    ListCell cell = new ListCell(item);
    cell.pred = last;
    if (last == null) {
      first = cell;
    } else {
      last.succ = cell;
    }
    last = cell;
    size++;
  }

  public Object first() {
    // Throws NullPointerException on an empty list, as last, pop and popLast do too.
    return first.info;
  }

  public Object last() {
    return last.info;
  }

  /** Removes and returns the first item. */
  public Object pop() {
    Object item = first.info;
    removeCell(first);
    return item;
  }

  /** Removes and returns the last item. */
  public Object popLast() {
    Object item = last.info;
    removeCell(last);
    return item;
  }

  public ListCell firstCell() {
    return first;
  }

  /** Unlinks the cell; the cell itself keeps its successor. */
  public void removeCell(ListCell cell) {
    // A null pred means the cell is first and a null succ means it is last; the cell must belong
    // to this list, or first, last and size go wrong.
    if (cell.pred == null) {
      first = cell.succ;
    } else {
      cell.pred.succ = cell.succ;
    }
    if (cell.succ == null) {
      last = cell.pred;
    } else {
      cell.succ.pred = cell.pred;
    }
    size--;
  }

  /** Removes the first cell holding the item. */
  public void remove(Object item) {
    for (ListCell cell = first; cell != null; cell = cell.succ) {
      // Matches by identity, not equals, and removes at most one cell.
      if (cell.info == item) {
        removeCell(cell);
        return;
      }
    }
  }

  public int size() {
    return size;
  }

  public boolean isEmpty() {
    return size == 0;
  }

  public void clear() {
    // Drops the whole chain in one step; the cells keep their links, so a cell still held
    // elsewhere can still step onward.
    first = null;
    last = null;
    size = 0;
  }

  /** Moves the other list's items to the end of this one. */
  public void splice(YList other) {
    // Copies each item into a new cell here; the other list is then emptied and its cells are left
    // untouched.
    for (ListCell cell = other.first; cell != null; cell = cell.succ) {
      addLast(cell.info);
    }
    other.clear();
  }

  /** A cursor over a snapshot of the items. */
  public YCursor cursor() {
    return new YCursor(toArray());
  }

  Object[] toArray() {
    // The array size comes from the counter, so it holds exactly the linked items.
    Object[] items = new Object[size];
    int i = 0;
    for (ListCell cell = first; cell != null; cell = cell.succ) {
      items[i++] = cell.info;
    }
    return items;
  }
}
