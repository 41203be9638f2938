import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Starts the MIDlet in MicroEmulator's headless mode in this JVM (one start per test class) and drives it as a player. */
public class GameRun
{
  /**
   * Negative, so they never collide with the character codes that type() sends as keys.
   */
  public static final int DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

  /** Starts the game (English only, unless the properties say otherwise), answers the sound question, waits for the main menu. */
  public static void start(String... properties) throws Exception
  {
    // Screen 3 asks about sound. The left soft key answers yes, so sound starts on.
    boot(properties);
    await(3);
    leftSoftKey();
    await(2);
  }

  /** Starts the game and continues into level 1, past its intro and its opening message. */
  public static void startLevelOne() throws Exception
  {
    start();
    key(FIRE);
    await(45);
    key(FIRE);
    await(36);
    key(FIRE);
    await(33);
  }

  /** Starts the MIDlet with the built JAD plus the given "Name: value" properties; returns at once. */
  public static void boot(String... properties) throws Exception
  {
    File jad = File.createTempFile("game", ".jad");
    jad.deleteOnExit();
    FileWriter out = new FileWriter(jad);
    out.write(new String(Files.readAllBytes(Paths.get("target/game.jad")), "UTF-8"));
    // Adds English as the only language unless a test names its own, so every start takes the same
    // path. LanguageTest passes two.
    boolean languages = false;
    for (String p : properties)
    {
      out.write(p + "\n");
      languages |= p.startsWith("Multi-Language-Options:");
    }
    if (!languages)
      out.write("Multi-Language-Options: en\n");
    out.close();
    // The system class loader runs the MIDlet in this JVM, so tests read and set its static fields
    // directly.
    Headless.main(new String[] { "GameScreen", "--propertiesjad", jad.getPath(), "--usesystemclassloader" });
  }

  /** Waits until the game shows the screen, and for the next frame: the timer's paint that switched it also sets up its commands. */
  public static void await(int screen) throws Exception
  {
    waitFor("screen " + screen + " (now " + GameMidlet.currentMode() + ")", () -> GameMidlet.currentMode() == screen);
    frames(1);
  }

  public static void waitFor(String what, Callable<Boolean> condition) throws Exception
  {
    // A failing wait ends the test after 20 seconds rather than hanging, polling every 20 ms.
    long end = System.currentTimeMillis() + 20000;
    while (!condition.call())
    {
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  /** Waits until the timer has run the given number of frames. */
  public static void frames(int n) throws Exception
  {
    // Counts from the frame count now, so frames that already ran don't count.
    int end = GameMidlet.frames + n;
    waitFor("frames", () -> GameMidlet.frames >= end);
  }

  /** Presses and releases a key, as a player does, holding it for a frame. */
  public static void key(int code) throws Exception
  {
    GameMidlet.onKeyPressed(code);
    // Two frames, not one: the first may be partly over, so this ensures a whole frame with the
    // key down, then one with it up.
    frames(2);
    GameMidlet.onKeyReleased(code);
    frames(2);
  }

  /** Moves the menu's selection down to the action's entry and fires it, as a player does. */
  public static void choose(int action) throws Exception
  {
    // Fails after nine moves down, for instance when the action has no entry on this menu.
    for (int i = 0; GameMidlet.getQueuedAction(GameMidlet.selectedMenuItem()) != action; i++)
    {
      assertTrue("no entry " + action + " on screen " + GameMidlet.currentMode(), i < 9);
      key(DOWN);
    }
    key(FIRE);
  }

  /** Types a code: '*', digits, '#'. */
  public static void type(String keys) throws Exception
  {
    for (char c : keys.toCharArray())
      key(c);
  }

  public static void leftSoftKey() throws Exception
  {
    softKey("leftCommand");
  }

  public static void rightSoftKey() throws Exception
  {
    softKey("rightCommand");
  }

  static void softKey(String name) throws Exception
  {
    Field f = GameMidlet.class.getDeclaredField(name);
    f.setAccessible(true);
    // Fires the command the game set for this soft key, the way the host calls commandAction. The
    // test fails if the screen has none.
    Command command = (Command) f.get(GameMidlet.app);
    assertTrue("no " + name + " on screen " + GameMidlet.currentMode(), command != null);
    GameMidlet.app.commandAction(command, GameMidlet.screen);
    frames(2);
  }
}
