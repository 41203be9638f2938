/*
 * Checks the typed cheat codes with cheats switched on by a JAD property: one code opens levels 0
 * to 5, and two others each set a field and clear it again when typed a second time. The game
 * starts once in @BeforeClass, so all three tests share one running MIDlet, and the toggling codes
 * return their fields to null for whatever runs next.
 */
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CheatTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    // GameRun.boot appends this line to the copied JAD; SoundTest types the same unlock code
    // without it and expects nothing to open.
    GameRun.start("Enable-Cheats: TRUE");
  }

  @Test
  public void theUnlockCodeOpensAllSixLevelsWithEnableCheats() throws Exception
  {
    GameRun.type("*3580#");
    for (int i = 0; i < 6; i++)
      assertTrue("level " + i, GameScreen.unlockedLevels[i]);
  }

  @Test
  public void theCheckCodeShowsThatAllStringsFitAndASecondCodeClosesIt() throws Exception
  {
    // checkResult is private, so reflection opens it, and it is read as a static field with
    // get(null).
    Field result = GameMidlet.class.getDeclaredField("checkResult");
    result.setAccessible(true);
    GameRun.type("*787#");
    // The empty string after the first code is what the test name reads as every string fitting;
    // the second code sets the field back to null.
    assertEquals("", result.get(null));
    GameRun.type("*787#");
    assertNull(result.get(null));
  }

  @Test
  public void theGlyphCodeListsTheBitmapFontsCharactersAndASecondCodeClosesIt() throws Exception
  {
    GameRun.type("*368#");
    String set = GameMidlet.glyphSet;
    assertTrue(set, set.startsWith("!%'*+,-.0123456789:?ABC") && set.endsWith("\u00f9\u00fa\u00fc"));
    GameRun.type("*368#");
    assertNull(GameMidlet.glyphSet);
  }
}
