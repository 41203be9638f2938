import java.util.TimerTask;

public final  class UpdateTask extends TimerTask
{
  public final void run()
  {
    Game.tick();
    Game.screen.repaintFrame();
  }
}
