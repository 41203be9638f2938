/*
 * Plays level 1 to its end twice on one MIDlet. The first test wins it and checks the score, the
 * bonuses, the stored level score and the unlock; the second loses it and checks the failed path.
 * NAME_ASCENDING fixes this order, which matters because the second test starts no game of its own
 * and picks up the level the first one restarted.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelEndTest
{
  @Test
  public void aWonLevelScoresUnlocksTheNextAndNextLevelStartsItAfresh() throws Exception
  {
    GameRun.startLevelOne();
    GameMidlet.onKeyPressed(GameRun.FIRE);
    // Fire stays held through both waits, so shooting goes on until the score reaches 200 and then
    // until the level leaves screen 33.
    GameRun.waitFor("the first pair shot", () -> GameScreen.score >= 200);
    GameRun.waitFor("the level's end", () -> GameMidlet.currentMode() != 33);
    GameMidlet.onKeyReleased(GameRun.FIRE);
    GameRun.await(37);
    assertTrue("bonuses added", GameScreen.score > GameScreen.pointsBeforeBonus);
    assertEquals(GameScreen.score, GameScreen.levelScores[0]);
    assertTrue(GameScreen.unlockedLevels[1]);
    readResults();
    assertEquals(38, GameMidlet.currentMode());
    GameRun.leftSoftKey();
    GameRun.await(39);
    GameRun.key(GameRun.FIRE);
    GameRun.await(45);
    GameRun.key(GameRun.FIRE);
    GameRun.await(33);
    assertEquals(1, GameScreen.currentLevel());
    assertEquals(0, GameScreen.score);
    assertEquals(0, GameScreen.shotCount);
    assertTrue(GameScreen.gameTime() < 1000);
  }

  @Test
  public void bALostLevelEndsInTheFailedMenuAndRetryStartsItAgain() throws Exception
  {
    // No key is pressed here, so the level runs past 15000 ms of game time and ends by itself on
    // the results screen 37.
    GameRun.waitFor("half the level", () -> GameScreen.gameTime() > 15000);
    GameRun.await(37);
    assertFalse(GameScreen.unlockedLevels[2]);
    readResults();
    assertEquals(40, GameMidlet.currentMode());
    GameRun.key(GameRun.FIRE);
    GameRun.await(45);
    GameRun.key(GameRun.FIRE);
    GameRun.await(33);
    // Retry must give a fresh level 1: escapes back at 0 and game time under a second.
    assertEquals(1, GameScreen.currentLevel());
    assertEquals(0, GameScreen.escapedCount);
    assertTrue(GameScreen.gameTime() < 1000);
  }

  /** Continue on the results, page by page. */
  static void readResults() throws Exception
  {
    // Each poll presses the left soft key once and then checks whether screen 37 is left, so
    // results of any number of pages are read through within waitFor's 20-second limit, with 20 ms
    // between presses.
    GameRun.waitFor("the results read", () ->
    {
      GameRun.leftSoftKey();
      return GameMidlet.currentMode() != 37;
    });
  }
}
