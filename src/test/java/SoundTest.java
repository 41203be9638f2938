/*
 * Starts the game once and shares it. The first test toggles the sound entry in options, 0 then
 * back to 1, and returns to the main menu. The second types the unlock code without the
 * Enable-Cheats property and checks level 1 stays locked.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class SoundTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    GameRun.start();
  }

  @Test
  public void theSoundEntryInOptionsFlipsTheSound() throws Exception
  {
    GameRun.choose(23);
    GameRun.await(15);
    GameRun.choose(26);
    assertEquals(0, GameMidlet.getMusicVolume());
    GameRun.choose(26);
    assertEquals(1, GameMidlet.getMusicVolume());
    GameRun.rightSoftKey();
    GameRun.await(2);
  }

  @Test
  public void theUnlockCodeDoesNothingWithoutEnableCheats() throws Exception
  {
    GameRun.type("*3580#");
    assertFalse(GameScreen.unlockedLevels[1]);
  }
}
