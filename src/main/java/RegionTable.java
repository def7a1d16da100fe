/**
 * Stores rectangles as left, top, right and bottom rows indexed by region number, and maps a point
 * to the region containing it, remembering each hit as the selected region.
 */
public final class RegionTable
{
  private int topIndex = 1;
  private int rightIndex = 2;
  private int bottomIndex = 3;
  private int[][] regions;
  private int selected;
  private int capacity;
  
  public RegionTable(int count, boolean flag, int capacity)
  {
    regions = new int[count][4];
    selected = 0;
    this.capacity = capacity;
  }
  
  public final void setRegion(int index, int left, int top, int right, int bottom)
  {
    // Indexes at or past the table length are ignored, though a negative index still throws.
    if (index < regions.length)
    {
      regions[index][0] = left;
      regions[index][topIndex] = top;
      regions[index][rightIndex] = right;
      regions[index][bottomIndex] = bottom;
    }
  }
  
  public final int getSelected()
  {
    return selected;
  }
  
  public final int getCapacity()
  {
    return capacity;
  }
  
  public final void setSelected(int selected)
  {
    this.selected = selected;
  }
  
  public final int findRegion(int x, int y)
  {
    int found = 99999;
    for (int r = 0; r < regions.length; r++) {
      // Edges are exclusive and the highest-numbered matching region wins; for example, point
      // (5,5) against region 0,0,10,10 yields 0, while a miss returns 99999 and leaves the
      // selection unchanged.
      if ((x < regions[r][rightIndex]) && (x > regions[r][0]) && (y < regions[r][bottomIndex]) && (y > regions[r][topIndex])) {
        found = r;
      }
    }
    if (found != 99999) {
      selected = found;
    }
    return found;
  }
}
