/*
 * Runs three help flows on one MIDlet started in @BeforeClass. Every test therefore has to end
 * back on the main menu, screen 2, so that the next test's choose can find its entry.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HelpTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    GameRun.start();
  }

  @Test
  public void helpShowsTheChosenTopicAndBackReturns() throws Exception
  {
    GameRun.choose(28);
    GameRun.await(8);
    // Moving down once selects the second topic, the one whose text 59 screen 9 shows.
    GameRun.key(GameRun.DOWN);
    GameRun.key(GameRun.FIRE);
    GameRun.await(9);
    assertEquals(GameMidlet.text(59), ScrollText.text);
    GameRun.rightSoftKey();
    GameRun.await(8);
    GameRun.rightSoftKey();
    GameRun.await(2);
  }

  @Test
  public void howToPlayShowsItsTwoPages() throws Exception
  {
    GameRun.choose(38);
    // Screen 26 passes on to 27 without a key press, so the test waits for each in turn before
    // reading the text.
    GameRun.await(26);
    GameRun.await(27);
    assertEquals(GameMidlet.text(61), ScrollText.text);
    GameRun.leftSoftKey();
    GameRun.await(28);
    assertEquals(GameMidlet.text(62), ScrollText.text);
    GameRun.rightSoftKey();
    GameRun.await(27);
    GameRun.rightSoftKey();
    GameRun.await(2);
  }

  @Test
  public void aboutShowsTheJadVersion() throws Exception
  {
    GameRun.choose(31);
    GameRun.await(5);
    GameRun.await(6);
    // The version comes from the built JAD that GameRun.boot copies, so this check follows that
    // file.
    assertTrue(ScrollText.text, ScrollText.text.contains("Version 1.0.0"));
    GameRun.rightSoftKey();
    GameRun.await(2);
  }
}
