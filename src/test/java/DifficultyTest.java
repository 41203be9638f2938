/*
 * Opens options (action 23, screen 15) twice. With nothing unlocked it holds only two entries.
 * With cheatsUnlocked and level 6 set it offers action 32, and choosing 43 on screen 31 sets
 * difficulty to 1.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DifficultyTest
{
  @Test
  public void difficultyIsOfferedOnceHardIsUnlockedAndHardSetsIt() throws Exception
  {
    GameRun.start();
    GameRun.choose(23);
    GameRun.await(15);
    assertEquals("Sound, Reset progress", 2, GameMidlet.getQueueCount());
    GameRun.rightSoftKey();
    GameRun.await(2);
    // These are set straight on the game's static state, so the options list built on the next
    // visit sees them.
    GameScreen.cheatsUnlocked = true;
    GameScreen.unlockedLevels[6] = true;
    GameRun.choose(23);
    GameRun.await(15);
    GameRun.choose(32);
    GameRun.await(31);
    GameRun.choose(43);
    GameRun.await(15);
    assertEquals(1, GameScreen.difficulty);
  }
}
