/*
 * Checks the game's rules directly on its static state after one start. It covers data tables and
 * texts, tokens and escapes, text layout and drawing, fixed-point angles, PNG turning, the root
 * clock, the script interpreter, shot hits, messages, bonuses and the saved record. Tests share
 * GameScreen's static arrays, so those that place entities call initEntities first. The world is
 * made 1 << 24 wide and high so every coordinate used here lies inside it.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The rules the game rests on: data loaders, text layout, fixed-point math, scripts, hits, scores, the record. */
public class RulesTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    GameRun.start();
    GameScreen.initEntities();
    GameScreen.worldWidth = GameScreen.worldHeight = 1 << 24;
  }

  @Test
  public void dbCellsAndStringsReadBackAsTheToolsWriteThem()
  {
    assertEquals(1500 << 16 | 0xff00, GameMidlet.dbValue(0, 5, 1)); // 05 dc ff 00: later bytes unsigned
    assertEquals(1 | -1 << 16, GameMidlet.dbValue(4, 0, 1)); // screen 1, timeout -> exit (-1)
    assertEquals(-1, GameMidlet.dbValue(5, 0, 0)); // ff: the first byte is signed
    assertEquals(100, GameMidlet.dbValue(11, 0, 3)); // last table, 2-byte column
    assertEquals("Paused", GameMidlet.text(0));
    assertEquals("Level {0}", GameMidlet.text(105));
    assertEquals("Full game:", GameMidlet.text(111));
    // A text index that has no entry reads back as null, not as an empty string.
    assertNull(GameMidlet.text(6));
  }

  @Test
  public void tokensAreFilledByNumberAndEscapesDecoded()
  {
    // Token numbers must match exactly: both {1} become "a", {12} is emptied and is not taken as
    // {1} followed by "2", and {0} and {h} stay untouched.
    StringBuffer b = new StringBuffer("{0}{1}{12}{h}{1}");
    GameMidlet.replaceToken(b, 1, "a");
    GameMidlet.replaceToken(b, 12, "");
    assertEquals("{0}a{h}a", b.toString());
    assertEquals("a\u00e9b", GameMidlet.unescapeUnicode("a\\u00e9b"));
    assertEquals("\u00dcber", GameMidlet.unescapeUnicode("\\u00dcber"));
  }

  @Test
  public void linesFitTheWidthBreakAtSpacesAndBarsAndPickTheirFont()
  {
    String s = GameMidlet.text(59);
    for (int pos = 0, n; pos < s.length(); pos += n)
    {
      // layoutSegment returns how many characters from pos fit in 104 pixels of font 0. The loop
      // checks that every segment is non-empty, fits once trimmed, and ends on a space unless it
      // is the last, so no word is split.
      n = GameMidlet.layoutSegment(0, 104, s, pos);
      String line = s.substring(pos, pos + n);
      assertTrue(line, n > 0 && GameMidlet.measureText(0, line.trim()) <= 104);
      assertTrue(line, pos + n == s.length() || line.endsWith(" "));
    }
    // A bar forces a break and counts in the segment, so "ab|" gives 3 even though the whole
    // string would fit.
    assertEquals(3, GameMidlet.layoutSegment(0, 104, "ab|cd", 0));
    String h = "{h}Title|body";
    // The {h} mark gives the first line font 4, a position inside "Title" with font 4 before keeps
    // it, and position 9, just past the bar, falls back to font 0.
    assertEquals(4, GameMidlet.lineFont(-1, h, 0, 4, 0));
    assertEquals(4, GameMidlet.lineFont(4, h, 5, 4, 0));
    assertEquals(0, GameMidlet.lineFont(4, h, 9, 4, 0));
  }

  @Test
  public void fixedPointAnglesAndDirections()
  {
    // Each pair is an angle in degrees and the expected sine scaled by 4096, allowed to be off by
    // 1: sin 30 = 0.5 gives 2048, and -30 behaves like 330.
    int[][] sin = { { 30, 2048 }, { 150, 2048 }, { 210, -2048 }, { 330, -2048 }, { -30, -2048 } };
    for (int[] c : sin)
      assertEquals("sin " + c[0], c[1], GameMidlet.sinFixed(c[0], 4096), 1);
    assertEquals(4096, GameMidlet.cosFixed(0, 4096));
    assertEquals(-4096, GameMidlet.cosFixed(180, 4096));
    // wrapAngle brings any degree value into 0..359: -30 gives 330, -360 gives 0, 725 gives 5.
    assertEquals(330, GameMidlet.wrapAngle(-30));
    assertEquals(0, GameMidlet.wrapAngle(-360));
    assertEquals(5, GameMidlet.wrapAngle(725));
    // integerSqrt rounds down: 15 gives 3, and (1 << 30) - 1 gives 32767 because 32768 squared is
    // exactly 1 << 30.
    assertEquals(3, GameMidlet.integerSqrt(15));
    assertEquals(32767, GameMidlet.integerSqrt((1 << 30) - 1));
    for (int a : new int[] { 0, 20, 70, 90, 110, 160, 180, 200, 250, 270, 290, 340 })
      assertEquals(a, GameMidlet.angleOf(GameMidlet.polarVector(-a, 1 << 16))); // y grows down
    assertEquals(1, GameMidlet.directionFrom(-1, -3));
    assertEquals(8, GameMidlet.directionFrom(-3, 3)); // a tie goes to x
    // sideFlags gives no flags at all for a zero vector.
    assertEquals(12, GameMidlet.sideFlags(-1, 1));
    assertEquals(0, GameMidlet.sideFlags(0, 0));
  }

  @Test
  public void theWavyFontDrawsEachCharacterOnASineWithinTheWidthOfFontZero()
  {
    // For each drawn character the stub records its right edge (x plus its advance in font 0) and
    // its y, so the test sees where font 3 puts every letter.
    final List<int[]> chars = new ArrayList<int[]>();
    Graphics g = new Graphics()
    {
      public void setColor(int rgb) {}

      public void setFont(Font font) {}

      public void drawSubstring(String s, int start, int length, int x, int y, int anchor)
      {
        chars.add(new int[] { x + GameMidlet.charAdvance(0, s.charAt(start)), y });
      }
    };
    String s = "Options";
    // Font 3 must measure exactly like font 0, so lines laid out with font 0 widths fit when drawn
    // in it.
    assertEquals(GameMidlet.measureText(0, s), GameMidlet.measureText(3, s));
    GameMidlet.drawText(3, g, s, 0, 7, 100, 0, Graphics.TOP | Graphics.RIGHT);
    assertEquals(7, chars.size());
    assertEquals(98, chars.get(6)[0]); // the last one ends 2 pixels inside the right edge
    // Letters 0 and 3 at different heights show the sine offset is applied per character.
    assertNotEquals(chars.get(0)[1], chars.get(3)[1]);
  }

  @Test
  public void centredBreakMarksAndLetterSpacingMeasureAsTheyDraw() throws Exception
  {
    // Only substring draws are recorded; drawChar is stubbed to do nothing, so single-character
    // draws add no positions.
    final List<Integer> xs = new ArrayList<Integer>();
    Graphics g = new Graphics()
    {
      public void setColor(int rgb) {}

      public void setFont(Font font) {}

      public void drawChar(char c, int x, int y, int anchor) {}

      public void drawSubstring(String s, int start, int length, int x, int y, int anchor)
      {
        xs.add(x);
      }
    };
    GameMidlet.drawTextBox(g, 0, 0, 60, 100, "ab_cd", 0, 0, 1); // drawn "abcd", centred
    // The underscore is neither drawn nor measured, so centring uses the width of "abcd": x = ((60
    // - width) >> 1) + 2.
    assertEquals((60 - GameMidlet.measureText(0, "abcd") >> 1) + 2, (int) xs.get(0));
    // fontData is private, so reflection reaches font 0's bytes. The finally block puts byte 5
    // back because every later draw shares this loaded font.
    Field f = GameMidlet.class.getDeclaredField("fontData");
    f.setAccessible(true);
    byte[] font0 = ((byte[][]) f.get(null))[0];
    font0[5] = 2; // 2 px between letters
    try
    {
      // With spacing added, the width drawText returns must still equal measureText's, so measured
      // and drawn widths agree.
      assertEquals(GameMidlet.drawText(0, g, "Options", 0, 0, 20), GameMidlet.measureText(0, "Options"));
    }
    finally
    {
      font0[5] = 0;
    }
  }

  @Test
  public void aTextBoxThatShowsNoLineStillLaysOut()
  {
    // A line-mode box with plenty of room counts no visible lines, and a normal box lower than one
    // line shows none but still flags text below.
    ScrollText t = new ScrollText(1); // line mode: counts no lines
    t.maxWidth = 104;
    t.maxHeight = 100;
    t.setText(GameMidlet.text(59));
    assertEquals(0, ScrollText.visibleCount);
    t = new ScrollText(0);
    t.maxWidth = 104;
    t.maxHeight = 5; // lower than a line
    t.setText(GameMidlet.text(59));
    assertEquals(0, ScrollText.visibleCount);
    assertTrue(ScrollText.hasMoreBelow);
  }

  @Test
  public void anImageTurnedAQuarterHasItsPixelsTurned() throws Exception
  {
    // Six palette entries of three bytes each, with red rising by 40 per index, so a pixel's red
    // channel tells which source index it came from.
    byte[] palette = new byte[18];
    for (int i = 0; i < 6; i++)
      palette[3 * i] = (byte) (40 * i); // red = 40 x index
    byte[] png = new byte[400];
    // The source is 3 wide and 2 high, indices 0..5 row by row. Turned clockwise it becomes 2 wide
    // and 3 high, with first row 3, 0: the old bottom-left, then the old top-left.
    int[][] turned = { { 3, 0, 4, 1, 5, 2 }, { 2, 5, 1, 4, 0, 3 } }; // 3 x 2 turned clockwise, then the other way
    for (int t = 0; t < 2; t++)
    {
      // Transforms 1 and 3 are the two quarter turns, and the returned size is the PNG's length
      // inside the 400-byte buffer that ImageIO reads.
      int size = GameMidlet.encodePng(png, new byte[] { 0, 1, 2, 3, 4, 5 }, 3, 2, palette, 1 + 2 * t);
      BufferedImage image = ImageIO.read(new ByteArrayInputStream(png, 0, size));
      assertEquals(2, image.getWidth());
      for (int i = 0; i < 6; i++)
        assertEquals("transform " + (1 + 2 * t) + " pixel " + i, 40 * turned[t][i], image.getRGB(i % 2, i / 2) >> 16 & 0xff);
    }
  }

  @Test
  public void theRootClockResetsItsRunningTime() throws Exception
  {
    // A root clock starts paused, so start first ticks without adding anything, only recording the
    // real time; just the 20 ms slept afterwards are counted. reset ticks once more, then zeroes.
    TimeSource root = new TimeSource(null);
    root.start();
    Thread.sleep(20);
    root.tick();
    assertTrue(root.currentTime > 0);
    root.reset();
    assertEquals(0, root.currentTime);
  }

  static void script(int... ops)
  {
    // The op count goes in as a 4-byte int at offset 0 with the ops after it. Stage -1 shows no
    // stage op has run, and the dialog clock starts at 0 so waits count from the load.
    GameMidlet.writeInt(GameMidlet.resourceBuffer, 0, ops.length);
    for (int i = 0; i < ops.length; i++)
      GameMidlet.resourceBuffer[4 + i] = (byte) ops[i];
    GameScreen.stage = -1;
    GameScreen.dialogClock.now = 0;
    ScriptRunner.loadScript(0);
  }

  /**
   * Sets the dialog clock to an exact millisecond, runs one update and returns the stage, so a
   * test can step through a script's timing.
   */
  static int at(int ms)
  {
    GameScreen.dialogClock.now = ms;
    ScriptRunner.update();
    return GameScreen.stage;
  }

  @Test
  public void scriptsLoopWaitJumpAndEndTheLevel()
  {
    // The 1-second wait runs three times in all before op 39 sets stage 5, so at 999, 1000 and
    // 2000 ms the stage is still -1.
    script(7, 0, 1, 4, -3, 2, 2, 39, 5, 5); // wait 1 s, twice more, then stage 5
    assertEquals(-1, at(999));
    assertEquals(-1, at(1000));
    assertEquals(-1, at(2000));
    assertEquals(5, at(3000));
    assertEquals(2, ScriptRunner.scriptBytes[5]); // the count is back for the next pass
    // Op 13 with 100 ends on stage 2 and with 0 on stage 1, and loadScript settles either one
    // itself, with no update.
    script(13, 6, 100, 39, 1, 5, 39, 2, 5);
    assertEquals(2, GameScreen.stage);
    script(13, 6, 0, 39, 1, 5, 39, 2, 5);
    assertEquals(1, GameScreen.stage);
    script(20, 1, 2, 39, 3, 5); // 1 to 2 s
    int w = ScriptRunner.slotWait[0];
    // The wait drawn for 1 to 2 s lies in 1000..2000 inclusive, and the stage must change at
    // exactly w, not one millisecond before.
    assertTrue("" + w, w >= 1000 && w <= 2000);
    assertEquals(-1, at(w - 1));
    assertEquals(3, at(w));
    script(21, 0, 39, 4, 5); // 0 means 300 ms
    // nextEventTime holds the due time, here 300 counted from clock 0.
    assertEquals(300, GameScreen.nextEventTime);
    assertEquals(-1, at(299));
    assertEquals(4, at(300));
    // With one life left, op 16 ends the level: levelFinished is set, the status shows text 85,
    // and the op after it does not run in the same update.
    GameScreen.livesLeft = 1;
    script(16, 0, 0, 39, 6, 5);
    assertTrue(GameScreen.levelFinished);
    assertEquals(GameMidlet.text(85), GameScreen.statusText);
    assertEquals(-1, GameScreen.stage); // nothing more runs in this update
    GameScreen.initEntities();
    GameScreen.waypointX = GameScreen.waypointY = new int[90];
    for (int i = 1; i < 10; i++)
      GameScreen.groupSize[i] = 1; // all nine enemy groups in use
    // With every enemy group sized, deployUnit returns -1, and slot 0 still being the first free
    // slot shows it placed nobody.
    assertEquals(-1, ScriptRunner.deployUnit(1, 2, (byte) 16, (byte) -1, (byte) 17, (byte) 4, true));
    assertEquals(0, GameScreen.findFreeSlot(0)); // nobody was placed
  }

  static boolean shot(int right, int step, int owner)
  {
    // Together with placeEntity and moveEntity below, this builds a 20 by 20 shot whose right edge
    // ends at right after a move of step, with owner as its owner, and returns whether it hit.
    GameScreen.entityType[10] = 67; // enemy shot: damages, gone on hit
    GameScreen.objectOwner[0] = owner;
    GameScreen.placeEntity(10, right - step, 99, 20, 20);
    GameScreen.moveEntity(10, step, 1, false, false);
    return GameScreen.checkObjectHits(10);
  }

  @Test
  public void aShotHitsABoxItOverlapsOrHalfAStepBackButNotItsOwner()
  {
    GameScreen.initEntities();
    GameScreen.entityType[1] = 1;
    GameScreen.invulnerableUntil[1] = Integer.MAX_VALUE;
    GameScreen.placeEntity(1, 200, 100, 10, 10); // 190..200 x 90..100
    // A shot spanning 130..150 misses the 190..200 box. At 175..195 it overlaps, but owner 1 is
    // the target's own index, so there is no hit. With owner -1 it hits, and the shot is removed
    // (type -1).
    assertFalse(shot(150, 0, -1));
    assertFalse(shot(195, 0, 1));
    assertTrue(shot(195, 0, -1));
    assertEquals(-1, GameScreen.entityType[10]);
    assertTrue("passed through", shot(230, 40, -1)); // 210..230 now, 190..210 half a step back
  }

  @Test
  public void aMessageWithNoFreeObjectSlotIsKeptButNotShown()
  {
    GameScreen.initEntities();
    // Ten spawns fill every object slot, so showMessage has nowhere to put its object and returns
    // -1, yet the text is still kept in messages[0].
    for (int i = 0; i < 10; i++)
      GameScreen.spawnObject(49, 1, 100, 100, -1, -1, -1, 0, -1); // all ten object slots in use
    GameScreen.statusText = "Level won!";
    assertEquals(-1, GameScreen.showMessage(0)); // no room for the message object
    assertEquals("Level won!", GameScreen.messages[0]);
  }

  @Test
  public void bonusesFollowEscapesHitsAndCombos()
  {
    // No escapes give 500 and two give -200. With no shots the accuracy bonus is 0. Then 10 of 10
    // hits give 3000, 6 of 10 give 500 and 3 of 10 give 0. A best combo of 5 gives 500.
    GameScreen.escapedCount = 0;
    assertEquals(500, GameScreen.escapeBonus());
    GameScreen.escapedCount = 2;
    assertEquals(-200, GameScreen.escapeBonus());
    GameScreen.shotCount = 0;
    assertEquals(0, GameScreen.accuracyBonus());
    GameScreen.shotCount = 10;
    GameScreen.hitCount = 10;
    assertEquals(3000, GameScreen.accuracyBonus());
    GameScreen.hitCount = 6;
    assertEquals(500, GameScreen.accuracyBonus());
    GameScreen.hitCount = 3;
    assertEquals(0, GameScreen.accuracyBonus());
    GameScreen.bestCombo = 5;
    assertEquals(500, GameScreen.comboBonus());
    GameScreen.comboCount = 4;
    assertEquals(75, GameScreen.killScore(-1)); // 50 x 1.5
    GameScreen.comboCount = 12;
    assertEquals(300, GameScreen.killScore(0)); // 100 x 3, combo capped at 10
  }

  @Test
  public void theRecordKeepsLevelsStarsScoresAndSound()
  {
    // setLevel(1) before the save, setLevel(0) after it, and getMusicVolume reading 1 after the
    // load show the sound setting travels in the record.
    GameMidlet.setLevel(1);
    GameScreen.resetProgress();
    GameScreen.unlockedLevels[9] = GameScreen.starredLevels[2] = true;
    // A score too large for two bytes must come back whole.
    GameScreen.levelScores[1] = 123456789;
    GameScreen.levelScores[11] = 300;
    GameScreen.firstRun = false;
    GameScreen.cheatsUnlocked = true;
    GameScreen.difficulty = 1;
    boolean[] open = GameScreen.unlockedLevels.clone(), stars = GameScreen.starredLevels.clone();
    int[] scores = GameScreen.levelScores.clone();
    byte[] record = new byte[100];
    // saveState writes from offset 1 and returns its end; everything is then cleared or flipped,
    // so loadState, stopping at that same end, must be what restores each value.
    int end = GameScreen.saveState(record, 1);
    GameMidlet.setLevel(0);
    GameScreen.resetAll();
    GameScreen.cheatsUnlocked = false;
    GameScreen.difficulty = 0;
    assertEquals(end, GameScreen.loadState(record, 1));
    assertArrayEquals(open, GameScreen.unlockedLevels);
    assertArrayEquals(stars, GameScreen.starredLevels);
    assertArrayEquals(scores, GameScreen.levelScores);
    assertFalse(GameScreen.firstRun);
    assertTrue(GameScreen.cheatsUnlocked);
    assertEquals(1, GameScreen.difficulty);
    assertEquals(1, GameMidlet.getMusicVolume());
  }
}
