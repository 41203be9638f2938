/*
 * Boots with two languages so the language menu, screen 46, comes up; moving to the second entry
 * and accepting makes the app code "de" and the left soft key's label German.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LanguageTest
{
  @Test
  public void choosingDeutschInTheLanguageMenuMakesTheGameGerman() throws Exception
  {
    GameRun.boot("Multi-Language-Options: en,de");
    GameRun.await(46);
    GameRun.key(GameRun.DOWN);
    GameRun.leftSoftKey();
    GameRun.await(3);
    assertEquals("de", GameMidlet.getAppCode());
    assertEquals("Ja", GameMidlet.leftLabel());
  }
}
