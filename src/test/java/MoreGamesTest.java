/*
 * Turns the game link on by JAD property and checks its name arrives with the escape decoded. It
 * then opens screen 48 and checks the advert image is loaded there and set back to null on going
 * back.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class MoreGamesTest
{
  @Test
  public void moreGamesShowsTheAdvertisementAndBackReleasesIt() throws Exception
  {
    // The doubled backslash writes a literal backslash-u sequence into the JAD, and the game's own
    // unescaping turns it into the ü the next line expects.
    GameRun.start("GameLinkEnabled: TRUE", "GameLinkName-en: Our \\u00fcber games");
    assertEquals("Our \u00fcber games", GameScreen.gameLinkName);
    GameRun.choose(34);
    GameRun.await(48);
    assertNotNull(GameScreen.advertImage);
    GameRun.rightSoftKey();
    GameRun.await(2);
    assertNull(GameScreen.advertImage);
  }
}
