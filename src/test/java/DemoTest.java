/*
 * Runs the demo-mode build from the main menu through screens 29, 32, 45 and 33 and checks level
 * index 3 is playing. It then leaves through screens 10, 24 and 44 and waits for mode 0, which the
 * test reads as the MIDlet ending.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DemoTest
{
  @Test
  public void theDemoPlaysLevelThreeAndExitsThroughTheDemoExitScreen() throws Exception
  {
    GameRun.start("Demo-Mode: TRUE");
    GameRun.choose(21);
    GameRun.await(29);
    GameRun.rightSoftKey();
    GameRun.await(32);
    GameRun.key(GameRun.FIRE);
    GameRun.await(45);
    GameRun.leftSoftKey();
    GameRun.await(33);
    assertEquals(3, GameScreen.currentLevel());
    GameRun.rightSoftKey();
    GameRun.await(10);
    GameRun.choose(30);
    GameRun.await(24);
    GameRun.leftSoftKey();
    GameRun.await(44);
    GameRun.rightSoftKey();
    GameRun.waitFor("the MIDlet to end", () -> GameMidlet.currentMode() == 0);
  }
}
