/*
 * In level 1, holds fire until the score rises, then holds left until heading lies between 30 and
 * 180, then holds right until heading passes 180. Each key is released before the next one is
 * pressed, as a player would.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PlayTest
{
  @Test
  public void thePlayerTurnsFiresAndAHitScores() throws Exception
  {
    GameRun.startLevelOne();
    assertEquals(0, GameScreen.score);
    GameMidlet.onKeyPressed(GameRun.FIRE);
    GameRun.waitFor("a hit", () -> GameScreen.score > 0);
    GameMidlet.onKeyReleased(GameRun.FIRE);
    GameMidlet.onKeyPressed(GameRun.LEFT);
    GameRun.waitFor("a left turn", () -> GameScreen.heading > 30 && GameScreen.heading < 180);
    GameMidlet.onKeyReleased(GameRun.LEFT);
    GameMidlet.onKeyPressed(GameRun.RIGHT);
    GameRun.waitFor("a right turn", () -> GameScreen.heading > 180);
    GameMidlet.onKeyReleased(GameRun.RIGHT);
  }
}
