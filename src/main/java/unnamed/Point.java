/*
 * A mutable pair of int coordinates with an equality test and an "x, y" text form.
 */
package unnamed;

public final class Point {

  public int x;
  public int y;
  
  public Point() {
  }
  
  public Point(int x, int y) {
    this.x = x;
    this.y = y;
  }
  
  /**
   * p must not be null.
   */
  public final boolean samePoint(Point p) {
    boolean same = false;
    if (x == p.x
        && y == p.y)
      same = true;
    return same;
  }
  
  /**
   * Example: (3, 4) gives "3, 4".
   */
  public final String toString() {
    return new StringBuffer().append(x)
             .append(", ").append(y).toString();
  }
  
}
