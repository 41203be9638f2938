import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen2 extends GameCanvas
{
  private Graphics graphics;

  public GameScreen2()
  {
    super(false);
    setFullScreenMode(false);
    graphics = getGraphics();
  }

  public final void showNotify()
  {
    Game.onShow();
  }

  public final void hideNotify()
  {
    Game.onHide();
  }

  public final void keyPressed(int keyCode)
  {
    Game.onKeyPressed(keyCode);
  }

  public final void keyReleased(int keyCode)
  {
    Game.onKeyReleased(keyCode);
  }

  public final void sizeChanged(int w, int h)
  {
  }

  public final void repaintFrame()
  {
    if (graphics == null) graphics = getGraphics();
    Game.paintFrame(graphics, getWidth(), getHeight());
    flushGraphics();
  }
}
