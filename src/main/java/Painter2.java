import javax.microedition.lcdui.Graphics;

/**
 * Implemented by code that draws objects and fills regions, each described by four integer
 * arguments.
 */
public abstract interface Painter2
{
  public abstract void drawObject(Graphics paramGraphics, Object paramObject, int paramInt1, int paramInt2, int paramInt3, int paramInt4);
  
  public abstract void fillRegion(int paramInt1, int paramInt2, int paramInt3, int paramInt4);
}
