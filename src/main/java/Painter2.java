import javax.microedition.lcdui.Graphics;

/**
 * Implemented by code that draws objects and fills regions, each described by four integer
 * arguments.
 */
public interface Painter2
{
  void drawObject(Graphics g, Object item, int x, int y, int width, int height);
  
  void fillRegion(int event, int menuId, int button, int element);
}
