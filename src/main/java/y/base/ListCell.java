/*
 * Holds one item of a YList with links to its neighbours; YList sets the links, and removeCell
 * leaves a removed cell's links as they were, so a loop can still step on from it.
 */
package y.base;

/** A cell of a {@link YList}. A removed cell keeps its successor. */
public class ListCell {
  Object info;
  ListCell pred;
  ListCell succ;

  ListCell(Object info) {
    this.info = info;
  }

  public Object getInfo() {
    return info;
  }

  public void setInfo(Object info) {
    this.info = info;
  }

  /** The next cell, or null. */
  public ListCell succ() {
    return succ;
  }
}
