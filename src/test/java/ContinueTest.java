/*
 * Marks levels 1 and 2 unlocked, fires on the main menu and checks level index 2 is the one
 * started, then fires again and checks screen 36 shows text 72.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ContinueTest
{
  @Test
  public void continueStartsTheLatestUnlockedLevel() throws Exception
  {
    GameRun.start();
    GameScreen.unlockedLevels[1] = GameScreen.unlockedLevels[2] = true;
    GameRun.key(GameRun.FIRE);
    GameRun.await(45);
    assertEquals(2, GameScreen.currentLevel());
    GameRun.key(GameRun.FIRE);
    GameRun.await(36);
    assertEquals(GameMidlet.text(72), ScrollText.text);
  }
}
