/*
 * Follows the new-game path from the main menu's second entry through screens 29, 30 and 32 into
 * level index 0 running on screen 33. On screen 32, pressing right leaves selectedLevel at 0
 * because level 2 is still locked.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class NewGameTest
{
  @Test
  public void newGameGoesThroughHowToPlayAndLevelSelectIntoARunningLevel() throws Exception
  {
    GameRun.start();
    GameRun.key(GameRun.DOWN);
    GameRun.key(GameRun.FIRE);
    GameRun.await(29);
    GameRun.key(GameRun.FIRE);
    GameRun.await(30);
    GameRun.key(GameRun.FIRE);
    GameRun.await(32);
    GameRun.key(GameRun.RIGHT);
    assertEquals("level 2 is locked", 0, GameMidlet.selectedLevel);
    GameRun.key(GameRun.FIRE);
    GameRun.await(45);
    GameRun.key(GameRun.FIRE);
    GameRun.await(33);
    // The time is read before waiting for the player, so the last wait shows game time moving on
    // by over 500 ms while the level runs.
    int start = GameScreen.gameTime();
    GameRun.waitFor("the player", () -> GameScreen.playerIndex != -1);
    assertEquals(0, GameScreen.currentLevel());
    GameRun.waitFor("game time", () -> GameScreen.gameTime() > start + 500);
  }
}
