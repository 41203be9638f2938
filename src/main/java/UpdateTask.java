/*
 * A timer task that, on each tick, increments GameMidlet's counter and repaints the current
 * screen.
 */
import java.util.TimerTask;

public final  class UpdateTask extends TimerTask
{
  public final void run()
  {
    GameMidlet.incrementCounter();
    GameMidlet.screen.repaintFrame();
  }
}
