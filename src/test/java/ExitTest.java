/*
 * The right soft key on the main menu asks first on screen 24, and a second right press declines
 * back to the menu; asking again and answering with the left key ends the MIDlet, seen as mode 0.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ExitTest
{
  @Test
  public void exitAsksFirstAndOnlyYesEndsTheMidlet() throws Exception
  {
    GameRun.start();
    GameRun.rightSoftKey();
    GameRun.await(24);
    GameRun.rightSoftKey();
    GameRun.await(2);
    GameRun.rightSoftKey();
    GameRun.await(24);
    GameRun.leftSoftKey();
    GameRun.waitFor("the MIDlet to end", () -> GameMidlet.currentMode() == 0);
  }
}
