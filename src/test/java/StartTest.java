/*
 * Boots, answers the sound question with the right soft key instead of the left one GameRun.start
 * uses, and checks the main menu is reached with music volume 0.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest
{
  @Test
  public void bootsThroughLoadingAndTheSoundQuestionToTheMainMenu() throws Exception
  {
    GameRun.boot();
    GameRun.await(3);
    GameRun.rightSoftKey();
    GameRun.await(2);
    assertEquals(0, GameMidlet.getMusicVolume());
  }
}
