/*
 * A full-screen-off game canvas that forwards visibility changes and key events to GameMidlet. It
 * paints each frame by letting GameMidlet.paintFrame draw into the off-screen buffer and then
 * flushing that buffer to the display.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas
{
  private Graphics graphics;

  public GameView()
  {
    // Passing false keeps key events flowing to keyPressed and keyReleased instead of suppressing
    // them.
    super(false);
    setFullScreenMode(false);
    graphics = getGraphics();
  }

  public final void showNotify()
  {
    GameMidlet.syncFrame();
  }

  public final void hideNotify()
  {
    GameMidlet.pauseSync();
  }

  public final void keyPressed(int keyCode)
  {
    GameMidlet.onKeyPressed(keyCode);
  }

  public final void keyReleased(int keyCode)
  {
    GameMidlet.onKeyReleased(keyCode);
  }

  public final void sizeChanged(int w, int h)
  {
  }

  public final void repaintFrame()
  {
    // Fetches the buffer's Graphics again if it is absent before painting.
    if (graphics == null) graphics = getGraphics();
    GameMidlet.paintFrame(graphics, getWidth(), getHeight());
    flushGraphics();
  }
}
