/*
 * Animates and draws a sprite from a sheet, keeping its position in fixed point with 14 fractional
 * bits, offset by a chain of parent sprites. Callers pick a sequence with setSequence or
 * playSequence, call update each frame to advance timing, then paint. checkFinished reports
 * whether the latest update passed an end of the sequence. A negative tick switches drawing from
 * animation frames to a single frame or module, and the shared static updatesPerFrame sets how
 * many timing steps each update runs.
 */
import javax.microedition.lcdui.Graphics;

final class Sprite
{
  int posX;
  int posY;
  Sprite2 sheet;
  int sequence;
  int frame;
  int tick;
  private int[] bounds;
  int direction;
  int loops;
  private boolean finished;
  int limit;
  private Sprite parent;
  
  Sprite() {}
  
  Sprite(Sprite2 sheet, int x, int y, Sprite parent)
  {
    // Shifting left by 14 turns pixels into fixed point, so an x of 3 is stored as 49152.
    posX = (x << 14);
    posY = (y << 14);
    this.sheet = sheet;
    bounds = new int[4];
    this.parent = parent;
    finished = false;
  }
  
  final void setSequence(int sequence)
  {
    this.sequence = sequence;
    frame = 0;
    tick = 0;
    // A loop count of minus one repeats forever, and limit is the last frame index when playing
    // forward.
    loops = -1;
    finished = false;
    direction = 1;
    limit = -1;
    if (sheet != null) {
      limit = (this.sheet.getFrameCount(this.sequence) - 1);
    }
  }
  
  final void playSequence(int sequence, int loops)
  {
    setSequence(sequence);
    this.loops = loops;
  }
  
  final void setSheet(Sprite2 sheet)
  {
    if (sheet == null) {
      return;
    }
    this.sheet = sheet;
    // The end limit is only computed here if none was known, as when there was no sheet at
    // setSequence; playing backwards starts at the last frame and stops at frame zero.
    if ((tick >= 0) && (limit < 0)) {
      if (direction == 1)
      {
        limit = (this.sheet.getFrameCount(sequence) - 1);
      }
      else
      {
        limit = 0;
        frame = (this.sheet.getFrameCount(sequence) - 1);
      }
    }
  }
  
  final boolean checkFinished()
  {
    if (finished) {
      frame = (sheet.getFrameCount(sequence) - 1);
    }
    return finished;
  }
  
  protected final void paint(Graphics g)
  {
    if (sheet == null) {
      return;
    }
    int absX = posX;
    int absY = posY;
    Sprite iter = parent;
    // Each ancestor's offset is added so the sprite draws relative to its whole parent chain.
    while (iter != null)
    {
      absX += iter.posX;
      absY += iter.posY;
      iter = iter.parent;
    }
    int screenX = toScreenX(absX);
    int screenY = toScreenY(absY);
    Sprite2.setGraphics(g);
    if (tick >= 0) {
      sheet.paintAnimFrame(sequence, frame, screenX, screenY, 0);
    } else if (sequence >= 0) {
      sheet.paintFrame(sequence, screenX, screenY, 0);
    } else if (frame >= 0) {
      sheet.paintModule(frame, screenX, screenY, 0);
    }
  }
  
  static int stepCount = 0;
  static int updatesPerFrame = 0;
  
  final void update()
  {
    // The flag is cleared on every call, so it only reports an end reached during this update.
    finished = false;
    if (sheet == null) {
      return;
    }
    if (tick < 0) {
      return;
    }
    for (int step = 0; step < updatesPerFrame; step++)
    {
      int frameTicks;
      // A frame time of zero holds the animation on the current frame.
      if ((frameTicks = sheet.getFrameTime(sequence, frame)) == 0) {
        return;
      }
      tick += 1;
      if (frameTicks <= tick)
      {
        tick = 0;
        frame += direction;
        boolean reverse = false;
        if (direction == 1)
        {
          if (frame > limit)
          {
            // Passing the end restarts a looping sequence and spends one loop, so a count of 2
            // becomes 1; a count of zero instead clamps to the last frame.
            if ((loops == -1) || (loops > 0))
            {
              frame = 0;
              reverse = true;
            }
            else
            {
              frame = (sheet.getFrameCount(sequence) - 1);
            }
            finished = true;
          }
        }
        else if (frame < limit)
        {
          if ((loops == -1) || (loops > 0))
          {
            frame = (sheet.getFrameCount(sequence) - 1);
            reverse = true;
          }
          else
          {
            frame = 0;
          }
          finished = true;
        }
        // Infinite looping, marked by minus one, is never decremented.
        if ((reverse) && (loops != -1)) {
          loops -= 1;
        }
      }
    }
  }
  
  final int[] getBounds()
  {
    int screenX = toScreenX(posX);
    int screenY = toScreenY(posY);
    if (bounds == null) {
      bounds = new int[4];
    }
    if (sheet != null)
    {
      // The box is a fixed 90 by 60 pixels centred on the sprite, whatever frame is drawn.
      bounds[0] = (screenX - 45);
      bounds[1] = (screenY - 30);
      bounds[2] = (screenX + 45);
      bounds[3] = (screenY + 30);
    }
    return bounds;
  }
  
  final int[] getDrawRect()
  {
    int screenX = toScreenX(posX);
    int screenY = toScreenY(posY);
    if (bounds == null) {
      bounds = new int[4];
    }
    if (sheet != null) {
      if (tick >= 0) {
        // The sheet fills the reused bounds array in place, so callers share one array per sprite.
        sheet.getAnimFrameRect(bounds, sequence, frame, screenX, screenY, 0);
      } else if (sequence >= 0) {
        sheet.getFrameRect(bounds, sequence, screenX, screenY, 0);
      } else if (frame >= 0) {
        sheet.getModuleRect(bounds, frame, screenX, screenY, 0);
      }
    }
    return bounds;
  }
  
  // positions are kept as fixed point with 14 fractional bits
  static int toScreenX(int x)
  {
    return x >> 14;
  }
  
  static int toScreenY(int y)
  {
    return y >> 14;
  }
  
  final void setX(int x)
  {
    posX = (x << 14);
  }
  
  final void setY(int y)
  {
    posY = (y << 14);
  }
  
  final void setPosition(int x, int y)
  {
    posX = (x << 14);
    posY = (y << 14);
  }
}
