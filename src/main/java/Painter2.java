import javax.microedition.lcdui.Graphics;

/**
 * Implemented by code that draws the objects of menus and buttons and takes menu events, each
 * described by four integer arguments.
 */
public interface Painter2
{
  void drawObject(Graphics g, Object item, int x, int y, int width, int height);
  
  void menuEvent(int event, int menuId, int button, int element);
}
