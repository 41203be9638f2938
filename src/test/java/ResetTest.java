/*
 * Unlocks level 1 and opens Reset progress (action 33) from options twice. Declining with the
 * right key keeps the level; confirming with the left key clears it, and both answers return to
 * screen 15.
 */
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ResetTest
{
  @Test
  public void resetAsksAndOnlyYesClearsTheUnlockedLevels() throws Exception
  {
    GameRun.start();
    GameScreen.unlockedLevels[1] = true;
    GameRun.choose(23);
    GameRun.await(15);
    GameRun.choose(33);
    GameRun.await(14);
    GameRun.rightSoftKey();
    GameRun.await(15);
    assertTrue(GameScreen.unlockedLevels[1]);
    GameRun.choose(33);
    GameRun.await(14);
    GameRun.leftSoftKey();
    GameRun.await(15);
    assertFalse(GameScreen.unlockedLevels[1]);
  }
}
