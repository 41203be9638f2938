/*
 * Checks that game time stands still under the in-game pause, screen 10, and under the host's
 * pauseApp. After each resume it must have moved on by less than 1000 ms, so real time spent
 * paused is not added afterwards.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PauseTest
{
  @Test
  public void thePauseMenuAndTheHostsPauseStopGameTime() throws Exception
  {
    GameRun.startLevelOne();
    GameRun.rightSoftKey();
    GameRun.await(10);
    int t = GameScreen.gameTime();
    // Twenty timer frames pass while paused, and the game time must be exactly the same after
    // them.
    GameRun.frames(20);
    assertEquals(t, GameScreen.gameTime());
    GameRun.leftSoftKey();
    GameRun.await(33);
    assertTrue("jumped by " + (GameScreen.gameTime() - t), GameScreen.gameTime() - t < 1000);
    GameMidlet.app.pauseApp();
    assertTrue(GameMidlet.isPaused());
    int u = GameScreen.gameTime();
    long end = System.currentTimeMillis() + 2000;
    GameRun.waitFor("a paused while", () -> System.currentTimeMillis() > end);
    assertEquals(u, GameScreen.gameTime());
    // After pauseApp the left soft key resumes play and must land on screen 33 at once, with no
    // await.
    GameRun.leftSoftKey();
    assertEquals(33, GameMidlet.currentMode());
    assertTrue("jumped by " + (GameScreen.gameTime() - u), GameScreen.gameTime() - u < 1000);
  }
}
