import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Subclasses supply the two custom font renderers and the texts for each screen; the static
 * helpers that touch app, display or screen need init to have run first.
 */
public abstract class GameMidlet extends MIDlet implements PlayerListener, CommandListener, Runnable {

	/**
	 * Timer period for the update task, and also the time budget that tryLoadResources gives its
	 * loadStep loop on each call.
	 */
	public static int frameDelay = 100;
	public static GameView screen;
	public static Display display;
	public static GameScreen app;
	/**
	 * Monitor shared by key handlers, soft-key commands, painting, pausing and the loader's final
	 * action, so none of them sees the screen state half changed.
	 */
	public static final Object lock = new Object();
	/**
	 * Graphics of the paint in progress; drawFrame sets it and clearGraphics drops it, so the
	 * layout helpers only work inside drawScreen.
	 */
	public static Graphics graphics;
	/**
	 * Size of the innermost layout box, used by fillScreen and the anchor math in drawText.
	 */
	public static int clipWidth, clipHeight;
	/**
	 * Sum of the box origins pushed so far, so that packed layout coordinates can be given
	 * relative to the screen.
	 */
	public static int offsetX, offsetY;
	/**
	 * Layout stack: a base entry of screen width and height, then six ints per push (translate x,
	 * translate y, origin x, origin y, width, height). 72 slots hold the base plus eleven nested
	 * pushes (2 + 66 = 68); a twelfth push would need 74.
	 */
	private static int stack[] = new int[72];
	private static int stackPtr;
	/**
	 * Byte position in "/audio" of each own-data sound's length field, filled by loadSounds and
	 * used by loadNextSound to skip forward.
	 */
	public static final int sfxOffsets[] = new int[10];
	/**
	 * MIDI bytes per sound; an alias entry points at the same array as the sound it reuses, and
	 * null means not loaded or not needed.
	 */
	public static final Object sfxData[] = new Object[10];
	/**
	 * -2 marks a slot absent from "/audio", -1 a sound with its own bytes, and any other value the
	 * index of the sound whose bytes it shares.
	 */
	public static final int sfxRefs[] = new int[10];
	/**
	 * Sound to start again on resume, or -1.
	 */
	public static int pendingSound = -1;
	/**
	 * Bit 0 marks a sound governed by soundOn (persistent), bit 1 one that loops without end
	 * (repeat).
	 */
	private static final byte sfxFlags[] = new byte[10];
	private static boolean soundOn = true;
	private static boolean musicOn = true;
	/**
	 * Index of the sound last asked to play; kept even when it can't play now, so refreshPlayer
	 * can start it once sound is enabled.
	 */
	private static int pendingIndex = -1;
	private static Object currentPlayer;
	private static boolean sfxLoaded;
	private static boolean sfxPaused;
	/**
	 * Zero means muted; isSoundEnabled and isPlayable test it.
	 */
	private static int volume = 1;
	/**
	 * Last non-zero volume, restored when setMusicOn turns sound back on.
	 */
	private static int savedVolume = 1;
	/**
	 * Codes checkRule returns for text that overflows its box, text with glyphs the bitmap font
	 * lacks, and line breaks that fall mid-word.
	 */
	private static int resultWarn = 1;
	private static int resultSkip = 2;
	private static int resultBlock = 3;
	public static final String strings[] = new String[112];
	/**
	 * Byte position of each string's size field in the language file; 0 means the string is not in
	 * that file, and advanceString skips it.
	 */
	private static final int stringOffsets[] = new int[112];
	private static String checkResult;
	/**
	 * Sine of 0 to 90 degrees scaled by 65536; sinFixed folds every other angle onto it.
	 */
	public static final int sinTable[] = new int[91];
	/**
	 * Loading progress: index 0 is the total number of steps expected, index 1 the steps done so
	 * far.
	 */
	public static int[] stats = new int[2];
	/**
	 * Shared scratch buffer for whole-resource reads, generated PNG data and record store input
	 * and output; each user must finish with it before the next one writes.
	 */
	public static final byte resourceBuffer[] = new byte[4466];
	/**
	 * The one open loading stream; loadStep finishes outfits, then sounds, then strings, so only
	 * one of them is open at a time.
	 */
	public static DataInputStream resourceStream;
	/**
	 * Resource groups currently wanted; tables 5, 6 and 7 give each string, outfit and sound a
	 * group mask that is ANDed with it.
	 */
	public static int flagMask;
	/**
	 * Cursor of the current loading stage, shared by the outfit, sound and string loaders in turn.
	 */
	public static int loadIndex;
	/**
	 * Position already reached in resourceStream, so the next item can be found by skipping
	 * forward.
	 */
	public static int dataPos;
	/**
	 * Outfits in rangeStart..rangeEnd are loaded whatever their group bits are.
	 */
	public static int rangeStart;
	public static int rangeEnd;
	private static boolean stringsReady;
	private static boolean outfitsReady;
	private static boolean sfxReady;
	private static boolean flagsDone;
	private static long lastTime;
	private static boolean initialized = false;
	private static boolean changed;
	/**
	 * Per-outfit descriptor: a 9-byte header, a count byte at 9, that many 4-byte animation
	 * entries, then a 2-byte count and 2-byte image indices.
	 */
	private static byte[][] outfitData = new byte[35][];
	/**
	 * Six bytes per image: palette index in 0 and 1, transform in 2, row key in 3 and 4, and in 5
	 * the owning outfit's byte 8, which when positive means no bitmap is decoded.
	 */
	private static byte[][] outfitHeaders;
	private static byte[][] outfitPalettes;
	/**
	 * Decoded image per image index; null when not loaded or not needed under the current mask.
	 */
	private static Image[] outfitImages;
	/**
	 * 1 for images the current mask needs, set by countNewOutfits.
	 */
	private static byte[] outfitUsed;
	private static int outfitCount;
	/**
	 * True while the current row's pixel block is still unread in the stream and must be skipped
	 * before the next row.
	 */
	private static boolean needsSkip;
	private static int imageWidth;
	private static int imageHeight;
	/**
	 * Pixels of the last block read; later images with the same row key reuse it with their own
	 * palette and transform.
	 */
	private static byte[] imageBuffer;
	/**
	 * True once imageBuffer holds the current row's pixels.
	 */
	private static boolean rowPending;
	private static byte[][] glyphMaps;
	/**
	 * Per-font header; byte 0 picks the kind: 0 system font, 1 bitmap font, anything else handled
	 * by the alias, fixed-width or subclass paths.
	 */
	private static byte[][] fontData = new byte[7][];
	private static Font[] fonts = new Font[7];
	public static String glyphSet;
	public static int fontIndex = -1;
	/**
	 * Digits typed since '*', or -1 when no code is being entered.
	 */
	private static int cheatCode = -1;
	/**
	 * Bit per game action currently held down.
	 */
	private static long heldActions;
	/**
	 * Releases that came in the frame of their press, applied by applyPending at the end of the
	 * frame so the press is seen at least once.
	 */
	private static long deferredActionReleases;
	private static long heldKeys;
	/**
	 * Negative key codes are stored by their negated value.
	 */
	private static long heldNegativeKeys;
	private static long deferredKeyReleases;
	private static long deferredNegativeKeyReleases;
	private static int pressTime;
	private static int releaseTime;
	/**
	 * Frame count at the last press; a release in the same frame is deferred rather than applied.
	 */
	private static int pressFrame;
	/**
	 * Database tables as flat row-major int arrays; dbRowSizes holds the column count of each
	 * table.
	 */
	public static int[][] dbTables;
	public static int[] dbRowSizes;
	private static int[] angleTable;

	/**
	 * Drives the periodic update task; startTimer and stopTimer add and cancel that task.
	 */
	private Timer timer;
	private UpdateTask tickTask;
	private Command leftCommand;
	private Command rightCommand;
	private Command resumeCommand;
	/**
	 * Soft key of two spaces, shown when the screen offers no command so the soft key bar stays
	 * present.
	 */
	private Command blankCommand;
	private static int languageCount;
	private static String currentLanguage;
	private static int languageIndex;
	/**
	 * Comma list of language codes offered, narrowed to the five codes this class has labels for.
	 */
	private static String languageList;
	/**
	 * Scroll text objects in five slots; column 2 of the screen table picks which one a screen
	 * shows.
	 */
	private static final ScrollText menuItems[] = new ScrollText[5];
	/**
	 * Character count of each laid-out line; the first -1 ends the list, so at most 20 lines.
	 */
	private static short lineLengths[] = new short[20];
	/**
	 * Alignment tag in force for the line being handled: '\0', 'l', 'c' or 'i'.
	 */
	private static char textAlign;
	private static int maxLineWidth;
	public static int[] crcTable;
	private static int adlerSeed;
	private static int sumA;
	private static int sumB;
	public static int menuValue;
	public static int selectedLevel;
	/**
	 * Worker slots: 0 runs the loader and 2 the watchdog; a thread whose slot now holds another
	 * thread counts as stale.
	 */
	private static Thread[] threads = new Thread[3];
	private static Image[] splashImages;
	private static int splashIndex;
	private static int splashTime;
	private static long lastTickTime;

	/**
	 * Frame counter, used to tell releases that came in the same frame as their press.
	 */
	public static int frames;
	/**
	 * 0 before onStart, 1 running, 2 paused.
	 */
	public static volatile int appState = 0;

	private static boolean pauseLocked;
	/**
	 * Per screen, bit i set means action i may be offered on that screen's soft keys or list.
	 */
	private static long screenActionMasks[] = new long[49];
	/**
	 * Highlighted list entry per screen, kept when leaving so a return shows the same entry.
	 */
	private static int screenSelections[] = new int[49];
	private static final TimeSource clock = new TimeSource(null);
	private static int currentScreen = 0;
	private static int pendingAction = -1;
	/**
	 * Six soft key slots holding action ids, -128 when empty; leftLabel uses slots 0 and 5,
	 * rightLabel slots 1 and 3.
	 */
	private static int menuSlots[] = new int[6];
	/**
	 * Actions whose slot in table 1 is 2 go into this list menu instead of a soft key slot.
	 */
	private static int queuedActions[] = new int[16];
	private static int queueCount;
	private static int screenStart;
	/**
	 * Clock time at which the current screen fires its timeout action 57.
	 */
	private static int deadline = Integer.MAX_VALUE;
	private static int lastRenderTime;
	private static boolean redrawPending;
	/**
	 * Forced redraw wanted; stays set until drawScreen copies it into wasDirty.
	 */
	private static boolean redrawForce;
	private static boolean wasDirty;
	/**
	 * Scroll text of the current screen, or null when the screen has none.
	 */
	private static ScrollText activeMenuItem;
	/**
	 * Entry count of a list screen handled in executeAction, 0 when the screen has no list.
	 */
	private static int menuLimit;
	private static int menuSelection;
	/**
	 * One-shot flags per screen visit: the after-draw action ran, the screen has been drawn, its
	 * worker thread was started.
	 */
	private static boolean drawActionDone;
	private static boolean threadStarted;
	private static boolean screenDrawn;
	/**
	 * Set during switchScreen so refreshMenu does not rebuild the menu while the screen is half
	 * switched.
	 */
	private static boolean suppressSave = false;
	/**
	 * Scroll text more-action that updateMenuItem last put on the soft key, -128 when none.
	 */
	private static int lastSelect = -128;
	/**
	 * Screen to go back to for each screen, 0 when none is recorded.
	 */
	private static int historyStack[] = new int[49];

	static {
		// Builds a fixed-point sine table by stepping a small rotation.
		long sin = 0L;
		// Starts at angle 0 with cos equal to 1 << 24; the values stored after >> 8 are therefore
		// scaled by 65536, the scale sinFixed expects.
		long cos = 16777216L;
		long oneMinusCos = 2555L;
		long sinStep = 292802L;
		// Each pass rotates (cos, sin) one table step; index 0 stays 0 and indices 1 to 90 are
		// filled.
		for (int i = 0; i < 90; i++) {
			// The sin update must use the cos from before this pass, so it is saved before cos
			// changes.
			long prevCos = cos;
			cos -= ((oneMinusCos * cos) >> 24) + ((sinStep * sin) >> 24);
			sin += ((sinStep * prevCos) >> 24) - ((oneMinusCos * sin) >> 24);
			sinTable[i + 1] = (int) (sin >> 8);
		}
	}

	public static final void init(GameScreen gameScreen) {
		app = gameScreen;
		display = Display.getDisplay(gameScreen);
		screen = new GameView();
	}

	/**
	 * Packs the top entry's translation and size; with only the base entry on the stack it reports
	 * the full 128 by 144 screen.
	 */
	public static final long currentLayout() {
		int top;
		if ((top = stackPtr) < 6) {
			return pack(0, 0, 128, 144);
		}
		return pack(stack[top - 6], stack[top - 5], stack[top - 2], stack[top - 1]);
	}

	public static final void pushLayout(long packed) {
		pushLayoutOffset(packed, 0, 0);
	}

	/**
	 * Packed x and y are relative to the screen, so subtracting the current offsets makes them
	 * relative to the parent box; for example, a parent at x 10 and a child packed at x 14
	 * translate by 4. offX and offY move the drawing but are not added to the stored origin.
	 */
	public static final void pushLayoutOffset(long packed, int offX, int offY) {
		int h = (int) packed & 0xffff;
		int w = (int) (packed >> 16) & 0xffff;
		int y = ((int) (packed >> 32) & 0xffff) - offsetY;
		int x = ((int) (packed >> 48) & 0xffff) - offsetX;
		pushTransform(x + offX, y + offY, w, h, x, y);
	}

	/**
	 * Undoes pushTransform in reverse order: it drops this entry's size, reads back origin and
	 * translation, then restores the clip to the parent's size held just below. Must match a push,
	 * or the stack and the translation drift.
	 */
	public static final void popLayout() {
		stackPtr -= 2;
		int offY = stack[--stackPtr];
		int offX = stack[--stackPtr];
		int ty = stack[--stackPtr];
		int tx = stack[--stackPtr];
		int h = clipHeight = stack[stackPtr - 1];
		int w = clipWidth = stack[stackPtr - 2];
		graphics.translate(-tx, -ty);
		setClip(graphics, 0, 0, w, h);
		offsetX -= offX;
		offsetY -= offY;
	}

	public static final void fillScreen(int color) {
		graphics.setColor(color);
		fillRect(graphics, 0, 0, clipWidth, clipHeight);
	}

	/**
	 * Picks the reference point inside the current box from the anchor bits: 8 right, 1 horizontal
	 * centre, 32 bottom, 2 vertical centre, 64 baseline. With anchor 3 in a 128 by 144 box the
	 * text goes to (64, 72); null text draws nothing and reports width 0.
	 */
	public static final int drawText(int font, String s, int anchor) {
		if (s == null) {
			return 0;
		}
		int x = 0, y = 0;
		if ((anchor & 8) != 0) {
			x = clipWidth;
		} else if ((anchor & 1) != 0) {
			x = clipWidth >> 1;
		}
		if ((anchor & 32) != 0) {
			y = clipHeight;
		} else if ((anchor & 2) != 0) {
			y = clipHeight >> 1;
		} else if ((anchor & 64) != 0) {
			y = fontAscent(font);
		}
		return drawText(font, s, x, y, anchor);
	}

	/**
	 * Sixteen bits per field with x in the top bits; pack(0, 0, 128, 144) gives a value whose low
	 * 32 bits are 0x00800090.
	 */
	public static final long pack(int x, int y, int w, int h) {
		return (long) x << 48 | (long) y << 32 | w << 16 | h;
	}

	public static final int unpackWidth(long packed) {
		return (int) (packed >> 16) & 0xffff;
	}

	public static final int unpackHeight(long packed) {
		return (int) packed & 0xffff;
	}

	/**
	 * Starts a screen draw: it stores the Graphics, resets the layout stack and, while paused,
	 * first blanks the screen in dark grey.
	 */
	public static void drawFrame(Graphics g) {
		graphics = g;
		resetClip();
		if (isPaused()) {
			graphics.setColor(0x111111);
			fillRect(graphics, 0, 0, 128, 144);
		}
	}

	public static void clearGraphics() {
		graphics = null;
	}

	/**
	 * Push order must match popLayout: translation, origin, width, height. The new clip is
	 * intersected with the current one, and the origin is added to the running offsets.
	 */
	private static final void pushTransform(int translateX, int translateY, int clipW, int clipH, int offX, int offY) {
		stack[stackPtr++] = translateX;
		stack[stackPtr++] = translateY;
		stack[stackPtr++] = offX;
		stack[stackPtr++] = offY;
		stack[stackPtr++] = clipW;
		clipWidth = clipW;
		stack[stackPtr++] = clipH;
		clipHeight = clipH;
		graphics.translate(translateX, translateY);
		clipRect(graphics, 0, 0, clipW, clipH);
		offsetX += offX;
		offsetY += offY;
	}

	/**
	 * The base entry holds only the screen size, which popLayout reads as the parent's size when
	 * the first box is popped.
	 */
	private static final void resetClip() {
		stackPtr = 0;
		offsetX = 0;
		offsetY = 0;
		stack[stackPtr++] = 128;
		clipWidth = 128;
		stack[stackPtr++] = 144;
		clipHeight = 144;
	}

	public static final void playSoundNow(int sfxIndex) {
		playSound(sfxIndex);
	}

	public static final void stopSoundAll() {
		stopSound();
	}

	public static final void silenceAll() {
		stopSound();
	}

	/**
	 * Returns 0 unless both volume and soundOn allow sound.
	 */
	public static final int getMusicVolume() {
		if (isMusicPlaying()) {
			return getVolume();
		}
		return 0;
	}

	/**
	 * Level 0 turns sound off; any other level turns it on and becomes the volume.
	 */
	public static final void setLevel(int lvl) {
		setSoundOn(lvl != 0);
		setVolume(lvl);
	}

	public static boolean isDemoMode() {
		return false;
	}

	/**
	 * Releases the player and its listener and forgets both the playing and the resume sound.
	 */
	public static final void stopSound() {
		if (currentPlayer != null) {
			stopPlayer(currentPlayer);
			app.detachListener(currentPlayer);
			currentPlayer = null;
		}
		pendingSound = -1;
		pendingIndex = -1;
	}

	/**
	 * Sounds without data are ignored. A persistent sound already playing is not restarted, and
	 * when the playing persistent sound shares bytes with this one only pendingIndex moves. While
	 * paused only a repeat sound is remembered for resume. pendingIndex is set before the playable
	 * check, so a sound blocked by the settings can start later from refreshPlayer.
	 */
	public static final void playSound(int index) {
		if (getSoundData(index) == null) {
			return;
		}
		if (isPersistentSound(index)) {
			if (isPendingPlayer(index)) {
				return;
			}
			if (pendingIndex != -1 && sfxData[index] == sfxData[pendingIndex] && isPendingPlayer(pendingIndex) && isPersistentSound(pendingIndex)) {
				pendingIndex = index;
				return;
			}
		}
		stopSound();
		if (sfxPaused) {
			if (isRepeatSound(index)) {
				pendingSound = index;
			}
			return;
		}
		pendingIndex = index;
		if (!isPlayable(index)) {
			return;
		}
		currentPlayer = app.startPlayer(index);
	}

	public static final int getVolume() {
		return volume;
	}

	public static final void setVolume(int level) {
		if (volume == level) {
			return;
		}
		volume = level;
	}

	public static final boolean isPersistentSound(int i) {
		if ((sfxFlags[i] & 1) == 1) {
			return true;
		}
		return false;
	}

	public static final boolean isRepeatSound(int i) {
		if ((sfxFlags[i] & 2) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Turning sound on while volume is 0 raises volume to 1; otherwise isMusicPlaying would stay
	 * false.
	 */
	public static final void setSoundOn(boolean b) {
		if (b != soundOn) {
			if (b && getMusicVolume() == 0) {
				volume = 1;
			}
			soundOn = b;
			refreshPlayer();
		}
	}

	/**
	 * Compares against volume, not musicOn. Turning off saves a non-zero volume and mutes; turning
	 * on restores it, so volume 3, then off, then on gives back 3.
	 */
	public static final void setMusicOn(boolean b) {
		if (b != isSoundEnabled()) {
			soundOn = b;
			musicOn = b;
			if (b) {
				volume = savedVolume;
			} else {
				if (volume != 0) {
					savedVolume = volume;
				}
				volume = 0;
			}
			refreshPlayer();
		}
	}

	public static final boolean isMusicPlaying() {
		if (isSoundEnabled() && soundOn) {
			return true;
		}
		return false;
	}

	public static final boolean isSoundEnabled() {
		if (volume > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Reads only the table of "/audio": 3 header bytes, a count, then per slot a presence flag, a
	 * repeat flag, flag bits, a reference byte and, for own data, a 2-byte length and the bytes,
	 * which are skipped. pos tracks offsets so loadNextSound can find each block later. Slots
	 * absent from the file keep -2; a read error leaves the table partly filled, and sfxLoaded is
	 * still set.
	 */
	public static final void loadSounds() {
		for (int i = 0; i < sfxRefs.length; i++) {
			sfxRefs[i] = -2;
		}
		try {
			InputStream stream;
			if ((stream = app.getClass().getResourceAsStream("/audio")) == null) {
				return;
			}
			DataInputStream ds = new DataInputStream(stream);
			ds.skipBytes(3);
			int count = ds.readUnsignedByte();
			int pos = 4;
			for (int j = 0; j < count; j++) {
				pos++;
				if (ds.readBoolean()) {
					boolean repeat = ds.readBoolean();
					int flags = ds.readUnsignedByte();
					sfxFlags[j] = (byte) (flags | (repeat ? 2 : 0));
					byte ref = ds.readByte();
					pos += 3;
					// Points at the length field that follows the four bytes of this entry.
					sfxOffsets[j] = pos;
					if (ref == -1) {
						int len = ds.readUnsignedShort();
						ds.skipBytes(len);
						pos += 2 + len;
					} else {
						// At this point no bytes are loaded, so this copies null; loadNextSound
						// makes the real link after loading.
						sfxData[j] = sfxData[ref];
					}
					sfxRefs[j] = ref;
				}
			}
			ds.close();
		} catch (Exception exception) {}
		sfxLoaded = true;
	}

	/**
	 * Counts loading steps for sounds: one per needed own-data sound that has no bytes yet, plus
	 * one for the closing step in loadNextSound, so the result is never below 1. A needed sound
	 * first tries to borrow bytes from a later alias that still has them; sounds not needed are
	 * dropped along with their aliases.
	 */
	public static final int countSounds() {
		int steps = 1;
		for (int j = 0; j < sfxRefs.length; j++) {
			if (isSoundNeeded(j)) {
				for (int k = j + 1; k < sfxRefs.length; k++) {
					if (sfxRefs[k] == j && sfxData[k] != null) {
						sfxData[j] = sfxData[k];
						break;
					}
				}

				if (sfxData[j] == null) {
					steps++;
				}
			} else {
				clearSound(j);
				for (int k = j + 1; k < sfxRefs.length; k++) {
					if (sfxRefs[k] == j) {
						clearSound(k);
					}
				}

			}
		}

		return steps;
	}

	public static final void openSoundStream() {
		if (resourceStream == null) {
			resourceStream = new DataInputStream(app.getClass().getResourceAsStream("/audio"));
			dataPos = 0;
			loadIndex = 0;
		}
	}

	/**
	 * Loads at most one sound per call and reports true after the closing step. The stream can
	 * only move forward, so it skips from dataPos to the sound's offset. An exception leaves
	 * loadIndex unchanged, so the next call retries the same sound.
	 */
	public static final boolean loadNextSound() {
		if (loadIndex < sfxRefs.length) {
			try {
				if (isSoundNeeded(loadIndex) && sfxData[loadIndex] == null) {
					resourceStream.skipBytes(sfxOffsets[loadIndex] - dataPos);
					int length = resourceStream.readUnsignedShort();
					sfxData[loadIndex] = readBytes(resourceStream, length);
					dataPos = sfxOffsets[loadIndex] + 2 + length;
					stats[1]++;
				}
				loadIndex++;
			} catch (Exception exception) {}
		}
		// Closing step: sounds are walked from the last slot down, own-data sounds outside the
		// mask are freed, and needed aliases are pointed at their source's bytes.
		if (loadIndex == sfxRefs.length) {
			closeStream();
			for (int i = 9; i >= 0; i--) {
				if ((dbValue(7, i, 0) & flagMask) == 0) {
					if (sfxRefs[i] == -1) {
						clearSound(i);
					}
				} else if (sfxRefs[i] >= 0) {
					sfxData[i] = sfxData[sfxRefs[i]];
				}
			}
			stats[1]++;
			return true;
		}
		return false;
	}

	public static final Object getSoundData(int i) {
		return sfxData[i];
	}

	public static final void clearSound(int i) {
		sfxData[i] = null;
	}

	/**
	 * Before the sound table is loaded with nothing requested, only the flag is set. Otherwise the
	 * playing sound is stopped and kept as the one to resume.
	 */
	public static final void pauseSound() {
		if (!sfxLoaded && pendingIndex == -1) {
			sfxPaused = true;
			return;
		}
		int index = pendingIndex;
		stopSound();
		if (index != -1) {
			pendingSound = index;
		}
		sfxPaused = true;
	}

	/**
	 * If not yet paused, pausing first turns the playing sound into the resume sound so it
	 * restarts cleanly. clearPendingSound then drops non-repeat sounds, so only looping ones come
	 * back.
	 */
	public static final void resumeSound() {
		if (!sfxLoaded) {
			sfxPaused = false;
			return;
		}
		if (!sfxPaused) {
			pauseSound();
		}
		clearPendingSound();
		sfxPaused = false;
		if (pendingSound != -1) {
			playSound(pendingSound);
		}
		pendingSound = -1;
	}

	/**
	 * Runs after the sound settings change. A repeat sound that is now allowed is restarted; a
	 * one-shot is left alone; a sound no longer allowed has its player released, while
	 * pendingIndex is kept for later.
	 */
	public static final void refreshPlayer() {
		if (pendingIndex == -1) {
			return;
		}
		if (isPlayable(pendingIndex)) {
			if (isRepeatSound(pendingIndex)) {
				int index = pendingIndex;
				stopSound();
				playSound(index);
			}
		} else if (currentPlayer != null) {
			stopPlayer(currentPlayer);
			app.detachListener(currentPlayer);
			currentPlayer = null;
		}
	}

	/**
	 * Only own-data sounds qualify: one is needed when its own group matches the mask or when any
	 * later sound aliasing it matches.
	 */
	private static boolean isSoundNeeded(int i) {
		if (sfxRefs[i] == -1) {
			if ((dbValue(7, i, 0) & flagMask) != 0) {
				return true;
			}
			for (int j = i + 1; j < sfxRefs.length; j++) {
				if (sfxRefs[j] == i && (dbValue(7, j, 0) & flagMask) != 0) {
					return true;
				}
			}

		}
		return false;
	}

	private static void closeStream() {
		if (resourceStream != null) {
			try {
				resourceStream.close();
			} catch (Exception exception) {}
			resourceStream = null;
		}
	}

	/**
	 * True when i is the current sound and either loops or its player is in Player.STARTED, so
	 * playSound does not restart it.
	 */
	private static final boolean isPendingPlayer(int i) {
		if (pendingIndex == i && currentPlayer != null) {
			if (isRepeatSound(i)) {
				return true;
			}
			if (isPlayerReady(currentPlayer)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Persistent sounds follow soundOn and the rest follow musicOn, both only while volume is
	 * above 0.
	 */
	private static final boolean isPlayable(int i) {
		if (!isSoundEnabled()) {
			return false;
		}
		if (isPersistentSound(i)) {
			return soundOn;
		}
		return musicOn;
	}

	public static void loadSoundsNow() {
		loadSounds();
	}

	public static Object readBytes(DataInputStream stream, int length) {
		try {
			byte data[] = new byte[length];
			readBlock(stream, data, 0, length);
			return data;
		} catch (Exception exception) {
			return null;
		}
	}

	/**
	 * May return null when the player can't be built; errors from start are swallowed and the
	 * player is still returned.
	 */
	public final Object startPlayer(int i) {
		Player player;
		if ((player = createPlayer(i)) != null) {
			try {
				player.start();
			} catch (Exception ex) {}
		}
		return player;
	}

	public static void stopPlayer(Object playerObject) {
		Player player = (Player) playerObject;
		try {
			player.stop();
			player.deallocate();
		} catch (Exception ex) {}
	}

	public final void detachListener(Object playerObject) {
		Player player = (Player) playerObject;
		player.removePlayerListener(this);
	}

	public static void clearPendingSound() {
		if (pendingSound != -1 && !isRepeatSound(pendingSound)) {
			pendingSound = -1;
		}
	}

	/**
	 * 400 is Player.STARTED.
	 */
	public static boolean isPlayerReady(Object playerObject) {
		if (((Player) playerObject).getState() == 400) {
			return true;
		}
		return false;
	}

	/**
	 * On deviceUnavailable the listener thread waits two seconds before trying to start the sound
	 * again.
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
		if ("deviceAvailable".equals(event)) {
			refreshPlayer();
			return;
		}
		if ("deviceUnavailable".equals(event)) {
			try {
				Thread.sleep(2000L);
			} catch (Exception exception) {}
			refreshPlayer();
		}
	}

	/**
	 * Builds a MIDI player from the sound's bytes; null data or any MMAPI error leaves the result
	 * null or partly set up, never throws.
	 */
	private final Player createPlayer(int sfxIndex) {
		Player player = null;
		try {
			byte data[] = (byte[]) getSoundData(sfxIndex);
			ByteArrayInputStream stream = new ByteArrayInputStream(data);
			player = Manager.createPlayer(stream, "audio/midi");
			stream.close();
			preparePlayer(player, isRepeatSound(sfxIndex));
			player.addPlayerListener(this);
			player.setMediaTime(0L);
		} catch (Exception ex) {}
		return player;
	}

	/**
	 * A loop count of -1 makes the player loop with no end; realize and prefetch are done up front
	 * so start has less work.
	 */
	private static void preparePlayer(Player player, boolean repeat) {
		player.setLoopCount(repeat ? -1 : 1);
		try {
			player.realize();
			player.prefetch();
		} catch (Exception ex) {}
	}

	/**
	 * Negative ids give null; strings outside the loaded groups are null too.
	 */
	public static final String text(int id) {
		if (id < 0) {
			return null;
		}
		return strings[id];
	}

	/**
	 * Action labels start at string 14, so action 3 uses string 17.
	 */
	public static final String getMenuString(int action) {
		return strings[14 + action];
	}

	/**
	 * Reads the language file named by the current code: 3 skipped bytes, a 2-byte count, then
	 * entries of id, size and bytes. Each offset is the position of the size field; the first
	 * entry gives offset 7, and with size L the next id starts at 9 + L.
	 */
	public static final void loadStringOffsets() {
		try {
			DataInputStream ds = new DataInputStream(app.getClass().getResourceAsStream("/" + getAppCode()));
			ds.readUnsignedByte();
			ds.readUnsignedByte();
			ds.readUnsignedByte();
			int count = ds.readUnsignedShort();
			int pos = 5;
			for (int j = 0; j < count; j++) {
				int id = ds.readUnsignedShort();
				pos += 2;
				stringOffsets[id] = pos;
				int len = ds.readUnsignedShort();
				ds.skipBytes(len);
				pos += 2 + len;
			}

			ds.close();
		} catch (Exception exception) {}
	}

	/**
	 * Strings outside the mask are freed; the count covers wanted strings that are present in the
	 * file and not yet loaded.
	 */
	public static final int countStrings() {
		int count = 0;
		for (int j = 0; j < strings.length; j++) {
			if ((dbValue(5, j, 0) & flagMask) != 0) {
				if (strings[j] == null && stringOffsets[j] != 0) {
					count++;
				}
			} else {
				strings[j] = null;
			}
		}

		return count;
	}

	/**
	 * Starts at -1 so advanceString moves to the first wanted string that the file holds.
	 */
	public static final void openStringStream() {
		if (resourceStream == null) {
			resourceStream = new DataInputStream(app.getClass().getResourceAsStream("/" + getAppCode()));
			dataPos = 0;
			loadIndex = -1;
			advanceString();
		}
	}

	/**
	 * Reads one string per call. After the size, readUTF reads its own 2-byte length and the
	 * bytes, so dataPos = offset + 2 + size holds only when size counts that whole UTF record.
	 * Strings already loaded are skipped over.
	 */
	public static final boolean loadNextString() {
		boolean loaded = false;
		while (loadIndex < strings.length && !loaded) {
			try {
				resourceStream.skipBytes(stringOffsets[loadIndex] - dataPos);
				int length = resourceStream.readUnsignedShort();
				if (strings[loadIndex] == null) {
					strings[loadIndex] = resourceStream.readUTF();
					stats[1]++;
					loaded = true;
				} else {
					resourceStream.skipBytes(length);
				}
				dataPos = stringOffsets[loadIndex] + 2 + length;
				advanceString();
			} catch (Exception exception) {}
		}

		if (loadIndex == strings.length) {
			try {
				resourceStream.close();
			} catch (Exception exception) {}
			resourceStream = null;
			return true;
		}
		return false;
	}

	/**
	 * Debug check started by a code in handleCheat; a second call clears the report. It loads
	 * every string with the mask forced to -1, tests each record of "/$check" until id -1, then
	 * restores the mask and reloads the normal set. An empty report means everything passed.
	 */
	public static final void checkStringFit() {
		if (checkResult != null) {
			checkResult = null;
			markRedraw(true);
			return;
		}

		int oldFlagMask = flagMask;
		flagMask = -1;
		countStrings();
		openStringStream();
		while (!loadNextString()) {}

		// Checks every listed string against its box size and fonts and collects the failures.
		StringBuffer sb = new StringBuffer();
		try {
			DataInputStream stream;
			for (short id = (stream = new DataInputStream(app.getClass().getResourceAsStream("/$check"))).readShort(); id != -1; id = stream.readShort()) {
				int maxWidth = stream.readUnsignedShort();
				int maxHeight = stream.readUnsignedShort();
				int bodyFont = stream.readUnsignedByte();
				int headFont = stream.readUnsignedByte();
				byte mode = stream.readByte();
				boolean wrapped = mode == 1;
				String text;
				int result;
				if ((text = text(id)) != null && (result = checkRule(text, maxWidth, maxHeight, headFont, bodyFont, wrapped, mode == 2)) != 0) {
					if (sb.length() != 0) {
						sb.append(", ");
					}
					sb.append(id);
					sb.append(':');
					sb.append(result);
				}
			}

			stream.close();
			System.gc();
			try {
				Thread.sleep(50L);
			} catch (Exception exception) {}
		} catch (Exception ex) {}
		flagMask = oldFlagMask;
		countStrings();
		openStringStream();
		while (!loadNextString()) {}

		checkResult = sb.toString();
	}

	/**
	 * Red screen listing the failures as id:code pairs, or a green upper half when the check
	 * passed.
	 */
	public static final void drawMessage(Graphics g, int w, int h) {
		if (checkResult != null) {
			if (checkResult.length() > 0) {
				g.setColor(0xff0000);
				fillRect(g, 0, 0, w, h);
				g.setColor(0xeeeeee);
				int length = checkResult.length();
				Font font = g.getFont();
				int start = 0, line = 0;
				for (int lineHeight = font.getHeight(); start < length; line++) {
					int count = findLineEnd(font, w, checkResult, start);
					g.drawSubstring(checkResult, start, count, 0, line * lineHeight, 0);
					start += count;
				}
			} else {
				g.setColor(0x00ff00);
				fillRect(g, 0, 0, w, h >> 1);
			}
		}
	}

	/**
	 * Greedy wrap on spaces: it keeps taking words while the text up to the next space is narrower
	 * than w. The count includes the trailing space; text with no space comes back whole.
	 */
	private static int findLineEnd(Font font, int w, String s, int start) {
		int length = s.length(), count = length - start, space = s.indexOf(' ', start);
		if (space < 0) {
			return count;
		}
		while (font.substringWidth(s, start, space - start) < w && space < length) {
			count = space - start + 1;
			space = s.indexOf(' ', space + 1);
			if (space < 0) {
				space = length;
				if (font.substringWidth(s, start, space - start) < w) {
					return length - start;
				}
			}
		}
		return count;
	}

	/**
	 * Skips strings outside the mask and strings the file lacks (offset 0).
	 */
	private static void advanceString() {
		loadIndex++;
		while (loadIndex < strings.length && ((dbValue(5, loadIndex, 0) & flagMask) == 0 || stringOffsets[loadIndex] == 0)) {
			loadIndex++;
		}
	}

	/**
	 * Check order: missing bitmap glyphs in either font, then layout. Wrapped text must break only
	 * at allowed points and fit the height; single-line text must break well and its line height
	 * fit; other text must fit as one line, where a limit of 0 turns that test off.
	 */
	private static final int checkRule(String text, int maxWidth, int maxHeight, int headFont, int bodyFont, boolean wrapped, boolean singleLine) {
		if (fontType(bodyFont) == 1 && hasBadChars(text, bodyFont)) {
			return resultSkip;
		}
		if (fontType(headFont) == 1 && hasBadChars(text, headFont)) {
			return resultSkip;
		}

		int lineHeight = fontHeight(bodyFont);
		if (wrapped) {
			if (checkWordBreaks(text, maxWidth, headFont, bodyFont)) {
				if (layoutText(maxWidth, maxHeight, text, headFont, bodyFont) > maxHeight) {
					return resultWarn;
				}
				return 0;
			}
			return resultBlock;
		}
		if (singleLine) {
			if (checkWordBreaks(text, maxWidth, headFont, bodyFont)) {
				if (lineHeight > maxHeight) {
					return resultWarn;
				}
				return 0;
			}
			return resultBlock;
		}
		// Bitmap fonts are measured by their overhang, not the full line height.
		int height = fontType(bodyFont) == 1 ? getFontOverhang(bodyFont) : lineHeight;
		if (measureText(bodyFont, text) > maxWidth && maxWidth > 0 || height > maxHeight && maxHeight > 0) {
			return resultWarn;
		}
		return 0;
	}

	/**
	 * Lays the text out line by line and returns false when a line ends on a character other than
	 * space, '-', '_' or '|'. A line that takes no characters stops the loop with true.
	 */
	private static final boolean checkWordBreaks(String s, int width, int headFont, int bodyFont) {
		int length = s.length();
		int pos = 0;
		int font = -1;
		int count;
		while (pos < length && (count = layoutSegment(font = lineFont(font, s, pos, headFont, bodyFont), width, s, pos)) != 0 && (pos += count) < length) {
			char c;
			if ((c = s.charAt(pos - 1)) != ' ' && c != '-' && c != '_' && c != '|') {
				return false;
			}
		}
		return true;
	}

	public static final String unescapeUnicode(String s) {
		StringBuffer sb = new StringBuffer();
		if (s != null) {
			int pos = s.indexOf("\\u");
			int lastPos = -2;
			int length = s.length();
			for (; pos < length && pos >= 0; pos = s.indexOf("\\u", pos + 1)) {
				if (pos > 0) {
					sb.append(s.substring(lastPos >= 0 ? lastPos + 6 : 0, pos));
				}
				sb.append(parseHexChar(s.substring(pos + 2, pos + 6)));
				lastPos = pos;
			}

			if (lastPos >= 0) {
				sb.append(s.substring(lastPos + 6));
			} else if (lastPos == -2) {
				sb.append(s);
			}
		}
		return sb.toString();
	}

	public static final String parseHexChar(String s) {
		return String.valueOf((char) Short.parseShort(s.trim(), 16));
	}

	/**
	 * Wraps into 0..359: -30 becomes 330, and -360 becomes 360 and then 0.
	 */
	public static final int wrapAngle(int angle) {
		if (angle < 0) {
			angle = 360 + angle % 360;
		}
		if (angle >= 360) {
			angle %= 360;
		}
		return angle;
	}

	public static final int sign(int i) {
		if (i == 0) {
			return 0;
		}
		if (i < 0) {
			return -1;
		}
		return 1;
	}

	public static final int abs(int i) {
		if (i < 0) {
			return -i;
		}
		return i;
	}

	public static final int max(int i, int j) {
		if (i > j) {
			return i;
		}
		return j;
	}

	public static final int min(int i, int j) {
		if (i < j) {
			return i;
		}
		return j;
	}

	/**
	 * Bit-by-bit floor square root of a non-negative int; for 12012 it gives 109, since 109
	 * squared is 11881 and 110 squared is 12100.
	 */
	public static final int integerSqrt(int i) {
		int root = 0;
		for (int bit = 0x10000000; bit != 0; bit >>= 2) {
			int trial = root + bit;
			root >>= 1;
			if (trial <= i) {
				i -= trial;
				root += bit;
			}
		}
		return root;
	}

	public static final int cosFixed(int angle, int radius) {
		return sinFixed(angle + 90, radius);
	}

	/**
	 * Angle in degrees, any sign; result is radius times sine, since table values are scaled by
	 * 65536 and the product is shifted back 16 bits. Quadrants fold onto the table: 150 uses entry
	 * 30 and 210 uses minus entry 30, so sinFixed(30, 100) is close to 50.
	 */
	public static final int sinFixed(int angle, int radius) {
		long sin = 0L;
		angle %= 360;
		if (angle < 0) {
			angle = 360 + angle;
		}
		switch (angle / 90) {
			case 0:
				sin = sinTable[angle];
				break;

			case 1:
				sin = sinTable[180 - angle];
				break;

			case 2:
				sin = -sinTable[angle - 180];
				break;

			case 3:
				sin = -sinTable[360 - angle];
				break;
		}
		return (int) (sin * radius >> 16);
	}

	/**
	 * bound must be positive; the sign of the raw value is dropped before the modulo.
	 */
	public static final int randomBelow(int bound) {
		return abs(TimeSource.nextValue()) % bound;
	}

	// Replaces each "{N}" whose number equals the given index with the text.
	public static final void replaceToken(StringBuffer buffer, int token, String value) {
		for (int pos = 0; pos < buffer.length(); pos++) {
			if (buffer.charAt(pos) == '{') {
				int number = 0;
				int end = pos + 1;
				while (end < pos + 4 && end < buffer.length()) {
					int digit;
					// At most three digits are read after the brace.
					if ((digit = buffer.charAt(end) - 48) >= 0 && digit < 10) {
						number = number * 10 + digit;
						end++;
						continue;
					}
					// '0' plus 77 is '}', so this matches a closed tag whose number equals token.
					// Example: "Level {0}!" with token 0 and value "3" becomes "Level 3!", and pos
					// jumps to the last inserted character so scanning resumes after it.
					if (digit == 77 && number == token) {
						end++;
						buffer.delete(pos, end);
						buffer.insert(pos, value);
						pos += value.length() - 1;
					}
					break;
				}
			}
		}
	}

	/**
	 * Returns field number field of s split by separator, or null when there are fewer fields;
	 * "a,b,c" with field 1 gives "b".
	 */
	public static final String splitField(String s, int field, char separator) {
		int length = s.length();
		int start = 0;
		while (start < length - 1) {
			int end;
			if ((end = s.indexOf(separator, start)) == -1) {
				end = length;
			}
			if (field == 0) {
				return s.substring(start, end);
			}
			field--;
			start = end + 1;
		}
		return null;
	}

	/**
	 * Tests each of the 32 bits, so negative masks count their sign bit too.
	 */
	public static final int bitCount(int bits) {
		int count = 0;
		for (int bit = 1; bit != 0; bit <<= 1) {
			if ((bits & bit) != 0) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Direction bits: 1 up, 2 right, 4 down, 8 left; dx -3 and dy 2 give 8 | 4 = 12.
	 */
	public static final int sideFlags(int dx, int dy) {
		int flags = 0;
		if (dx < 0) {
			flags = 8;
		} else if (dx > 0) {
			flags = 2;
		}
		if (dy < 0) {
			flags |= 1;
		} else if (dy > 0) {
			flags |= 4;
		}
		return flags;
	}

	/**
	 * Keeps only the dominant axis, with ties going to the horizontal one: dx -3 and dy 2 give 8.
	 */
	public static final int directionFrom(int dx, int dy) {
		int flags = sideFlags(dx, dy);
		if (abs(dx) >= abs(dy)) {
			return flags & 0xa;
		}
		return flags & 5;
	}

	public static final int directionX(int direction) {
		return ((direction & 2) == 0 ? 0 : 1) + ((direction & 8) == 0 ? 0 : -1);
	}

	public static final int directionY(int direction) {
		return ((direction & 4) == 0 ? 0 : 1) + ((direction & 1) == 0 ? 0 : -1);
	}

	/**
	 * y is masked to its unsigned low word so a negative y does not overwrite x in the high word.
	 */
	public static long packVector(int x, int y) {
		return (long) x << 32 | y & 0xffffffffL;
	}

	/**
	 * y is negated, so angles grow counter-clockwise on a screen whose y axis points down.
	 */
	public static long polarVector(int angle, int length) {
		return packVector(cosFixed(angle, length), -sinFixed(angle, length));
	}

	public static int vectorX(long vector) {
		return (int) (vector >> 32);
	}

	public static int vectorY(long vector) {
		return (int) vector;
	}

	/**
	 * Axis cases return exact angles (0, 0 gives 270). Otherwise the smaller component over the
	 * larger gives a ratio of at most 1.0 in 12-bit fixed point for angleIndex, and the quadrant
	 * offsets it: for x 10 and y 10 the ratio is 4096, angleIndex returns its last index 45, and
	 * the result is 90 - 45 = 45.
	 */
	public static final int angleOf(long vector) {
		int x = vectorX(vector), y = vectorY(vector);
		if (x == 0) {
			if (y > 0) {
				return 90;
			}
			return 270;
		}
		if (y == 0) {
			if (x > 0) {
				return 0;
			}
			return 180;
		}
		int ax = abs(x), ay = abs(y);
		if (x > 0) {
			if (y > 0) {
				if (ax > ay) {
					return angleIndex(fixedDiv(ay, ax));
				}
				return 90 - angleIndex(fixedDiv(ax, ay));
			}
			if (ax > ay) {
				return 360 - angleIndex(fixedDiv(ay, ax));
			}
			return 270 + angleIndex(fixedDiv(ax, ay));
		}
		if (y > 0) {
			if (ax > ay) {
				return 180 - angleIndex(fixedDiv(ay, ax));
			}
			return 90 + angleIndex(fixedDiv(ax, ay));
		}
		if (ax > ay) {
			return 180 + angleIndex(fixedDiv(ay, ax));
		}
		return 270 - angleIndex(fixedDiv(ax, ay));
	}

	/**
	 * Callers poll this every frame until it returns true and then queue action 59.
	 */
	public static final boolean prepareResources(int mask) {
		return tryLoadResources(mask, -1, -1, true, false);
	}

	public static final int getFlagMask() {
		return flagMask;
	}

	/**
	 * One read call into the shared buffer; the result is the byte count read, or 0 on error, and
	 * resources longer than the 4466-byte buffer are cut off.
	 */
	public static final int readResourceBytes(String path) {
		int size = 0;
		try {
			DataInputStream stream;
			size = (stream = new DataInputStream(app.getClass().getResourceAsStream(path))).read(resourceBuffer);
			stream.close();
		} catch (Exception exception) {}
		return size;
	}

	/**
	 * Walks blocks of a 2-byte length and data, ending at a length of 0, and copies block index
	 * into resourceBuffer. Returns that block's length, or 0 when the blocks run out first.
	 */
	public static final int readResourceSlice(String path, int index, boolean skipHeader) {
		int size = 0;
		try {
			DataInputStream stream = new DataInputStream(app.getClass().getResourceAsStream(path));
			if (skipHeader) {
				stream.skipBytes(3);
			}
			int length;
			size = length = stream.readUnsignedShort();
			int block = 0;
			while (length > 0) {
				if (block == index) {
					stream.readFully(resourceBuffer, 0, length);
					break;
				}
				stream.skipBytes(length);
				size = length = stream.readUnsignedShort();
				block++;
			}
			stream.close();
			return size;
		} catch (Exception exception) {}
		return size;
	}

	public static final int readBlock(DataInputStream stream, byte buf[], int off, int len) throws Exception {
		stream.readFully(buf, off, len);
		return len;
	}

	// Loads the resources selected by the mask a little at a time; returns true once all are ready.
	private static final boolean tryLoadResources(int mask, int start, int end, boolean wait, boolean collect) {
		if (isDemoMode()) {
			stats[0] = 1;
			stats[1] = 0;
			return false;
		}

		// TimeSource.now gives the wall time used for the one-second floor and the per-call
		// budget.
		long now = TimeSource.now();

		// First call of a load cycle: any requested and advert actions become pending flags, each
		// one a progress step.
		if (!initialized) {
			lastTime = now;
			int count = 0;
			int bits;
			if ((bits = GameScreen.requestedActions & 0xffffff) != 0) {
				GameScreen.pendingFlags |= bits;
				count += bitCount(bits);
			}
			if ((bits = GameScreen.advertAction(mask)) != 0) {
				GameScreen.pendingFlags |= bits;
				count += bitCount(bits);
			}
			flagsDone = count == 0;
			if (!flagsDone) {
				stats[0] = count;
				stats[1] = 0;
			}
			initialized = true;
		}

		// Same request as before: step the loaders until the frame budget runs out or nothing is
		// left to do.
		if (!changed && mask == flagMask && start == rangeStart && end == rangeEnd) {
			if (stringsReady && outfitsReady && sfxReady && flagsDone) {
				// Even when everything is ready, success waits until at least 1000 time units have
				// passed since the cycle began, and then resets the cycle for the next request.
				if (now - lastTime < 1000L) {
					return false;
				}
				initialized = false;
				return true;
			}
			int delay = frameDelay;
			while (loadStep() && wait && TimeSource.now() - now < delay) {}
			return false;
		}

		// A new mask or range: recount outfits, sounds and strings, free what the new mask leaves
		// out, and add the counts to the expected total.
		changed = false;
		flagMask = mask;
		rangeStart = start;
		rangeEnd = end;
		// Totals restart only when no action flags are still pending, so their steps counted above
		// are kept.
		if (flagsDone) {
			stats[0] = 0;
			stats[1] = 0;
		}
		int outfits;
		outfitsReady = (outfits = countNewOutfits()) == 0;
		int sounds;
		sfxReady = (sounds = countSounds()) == 0;
		int texts;
		stringsReady = (texts = countStrings()) == 0;
		stats[0] += outfits + sounds + texts;
		if (collect) {
			System.gc();
		}
		return false;
	}

	/**
	 * Does one unit of work in a fixed order: an outfit image, then a sound, then a string, then
	 * one pending action flag, lowest bit first. Returns false only when all four are done.
	 */
	private static boolean loadStep() {
		if (!outfitsReady) {
			outfitsReady = loadNextOutfit();
			return true;
		}
		if (!sfxReady) {
			openSoundStream();
			sfxReady = loadNextSound();
			return true;
		}
		if (!stringsReady) {
			openStringStream();
			stringsReady = loadNextString();
			return true;
		}
		if (!flagsDone) {
			for (int i = 0; i < 32; i++) {
				int bit;
				if (GameScreen.consumeFlag(bit = 1 << i)) {
					app.handleAction(bit);
					break;
				}
			}
			flagsDone = GameScreen.pendingFlags == 0;
			return true;
		}
		return false;
	}

	public static final void drawIcon(Graphics g, int outfit, int x, int y) {
		drawSprite(g, outfit, x, y, 0);
	}

	public static final void drawSprite(Graphics g, int outfit, int x, int y, int index) {
		drawSprite(g, outfit, outfitData[outfit], x, y, index);
	}

	/**
	 * Moves the point inside a w by h box by the outfit's own anchor bits: 8 adds w, 1 adds w/2,
	 * 32 adds h, 2 adds h/2.
	 */
	public static final void drawOutfitScaled(Graphics g, int outfit, int x, int y, int w, int h, int index) {
		byte flags;
		if (((flags = outfitData[outfit][2]) & 8) > 0) {
			x += w;
		} else if ((flags & 1) > 0) {
			x += w >> 1;
		}
		if ((flags & 32) > 0) {
			y += h;
		} else if ((flags & 2) > 0) {
			y += h >> 1;
		}
		drawSprite(g, outfit, outfitData[outfit], x, y, index);
	}

	public static final boolean hasOutfit(int outfit) {
		if (outfitData[outfit] != null) {
			return true;
		}
		return false;
	}

	/**
	 * Bytes 6 and 7 of the descriptor hold the frame width and height.
	 */
	public static final int getOutfitWidth(int outfit) {
		return outfitData[outfit][6] & 0xff;
	}

	public static final int getOutfitHeight(int outfit) {
		return outfitData[outfit][7] & 0xff;
	}

	public static final Image getOutfitImage(int outfit, int frame) {
		int index = getOutfitIndex(outfit, frame);
		return outfitImages[index];
	}

	/**
	 * Parses "/outfits": per-image headers (3 bytes each), then outfit descriptors (9-byte header,
	 * a count byte and that many 4-byte entries, a 2-byte count and 2-byte image indices), then
	 * palettes of 3 bytes per colour. Only the tables are kept here; pixels come later from
	 * "/images".
	 */
	public static final void loadOutfits() {
		try {
			DataInputStream dis = new DataInputStream(app.getClass().getResourceAsStream("/outfits"));
			dis.skipBytes(3);
			outfitCount = dis.readUnsignedShort();
			outfitHeaders = new byte[outfitCount][];
			outfitUsed = new byte[outfitCount];
			outfitImages = new Image[outfitCount];
			for (int i = 0; i < outfitCount; i++) {
				byte tmpHeader[] = new byte[6];
				// Bytes 2 to 4 of each image header come from the file; 0, 1 and 5 are filled from
				// the owning outfit below.
				readBlock(dis, tmpHeader, 2, 3);
				outfitHeaders[i] = tmpHeader;
			}

			int count = dis.readUnsignedShort();
			for (int i = 0; i < count; i++) {
				byte header[] = new byte[9];
				readBlock(dis, header, 0, 9);
				byte paletteCount = dis.readByte();
				byte palette[] = new byte[paletteCount << 2];
				readBlock(dis, palette, 0, paletteCount << 2);
				int frameCount = dis.readUnsignedShort();
				byte frameIndices[] = new byte[frameCount << 1];
				readBlock(dis, frameIndices, 0, frameCount << 1);
				byte data[] = new byte[10 + (paletteCount << 2) + 2 + (frameCount << 1)];
				outfitData[i] = data;
				System.arraycopy(header, 0, data, 0, 9);
				data[9] = paletteCount;
				System.arraycopy(palette, 0, data, 10, paletteCount << 2);
				data[10 + (paletteCount << 2)] = (byte) (frameCount >> 8);
				data[10 + (paletteCount << 2) + 1] = (byte) frameCount;
				System.arraycopy(frameIndices, 0, data, 10 + (paletteCount << 2) + 2, frameCount << 1);
				// Every image the outfit uses takes the outfit's palette index and its byte 8.
				int outfitFrames = getOutfitFrameCount(i);
				for (int frame = 0; frame < outfitFrames; frame++) {
					int index = getOutfitIndex(i, frame);
					outfitHeaders[index][0] = header[0];
					outfitHeaders[index][1] = header[1];
					outfitHeaders[index][5] = header[8];
				}

			}

			int paletteTotal;
			outfitPalettes = new byte[paletteTotal = dis.readUnsignedShort()][];
			for (int i = 0; i < paletteTotal; i++) {
				int paletteSize;
				byte palette[] = new byte[paletteSize = dis.readUnsignedShort() * 3];
				readBlock(dis, palette, 0, paletteSize);
				outfitPalettes[i] = palette;
			}

			dis.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Marks the images of every outfit the mask or range needs, frees the rest and counts the
	 * needed images not yet decoded. It rewinds the image cursor, so image loading starts again
	 * from the first image.
	 */
	public static final int countNewOutfits() {
		int count = 0;

		for (int j = 0; j < outfitCount; j++) {
			outfitUsed[j] = 0;
		}
		for (int outfit = 0; outfit < outfitData.length; outfit++) {
			if (isOutfitNeeded(outfit)) {
				int frameCount = getOutfitFrameCount(outfit);
				for (int frame = 0; frame < frameCount; frame++) {
					int index = getOutfitIndex(outfit, frame);
					outfitUsed[index] = 1;
				}
			}
		}

		for (int l = 0; l < outfitCount; l++) {
			if (outfitUsed[l] == 0) {
				outfitImages[l] = null;
			} else if (outfitImages[l] == null) {
				count++;
			}
		}

		loadIndex = 0;
		needsSkip = true;
		return count;
	}

	/**
	 * Advances until one image is decoded or every image has been passed; true means the outfit
	 * stage is done and the stream is closed.
	 */
	public static final boolean loadNextOutfit() {
		for (boolean loaded = false; loadIndex < outfitCount && !loaded; loaded = loadOutfitStep()) {}

		if (loadIndex == outfitCount) {
			try {
				resourceStream.close();
			} catch (Exception exception) {
			}
			resourceStream = null;
			return true;
		}
		return false;
	}

	// Consecutive outfits with the same row key share one pixel block in the stream.
	private static boolean loadOutfitStep() {
		boolean loaded = false;
		try {
			if (resourceStream == null) {
				// Skips the 5 header bytes of "/images".
				resourceStream = new DataInputStream(app.getClass().getResourceAsStream("/images"));
				resourceStream.skipBytes(5);
			}
			int rowId = readRowKey(loadIndex);
			// A new row key means the previous row's block is over; when no image of that row read
			// it, its width-height prefix and pixels are skipped here.
			if (loadIndex != 0 && rowId != readRowKey(loadIndex - 1)) {
				rowPending = false;
				if (needsSkip) {
					int size = readImageSize();
					resourceStream.skipBytes(size);
				}
				needsSkip = true;
			}
			boolean sameRow = isSharedRow(rowId, loadIndex);
			// Only needed images that are not yet decoded are built; reading a block here marks
			// the row as consumed.
			if (outfitUsed[loadIndex] == 1 && outfitImages[loadIndex] == null) {
				needsSkip = false;
				outfitImages[loadIndex] = loadOutfitImage(sameRow);
				loaded = true;
			}
		} catch (Exception exception) {
		}
		// The cursor moves on even after an error, so a bad image is skipped, not retried.
		loadIndex++;
		return loaded;
	}

	private static boolean isOutfitNeeded(int outfit) {
		if (hasOutfit(outfit) && ((dbValue(6, outfit, 0) & flagMask) != 0 || rangeStart <= outfit && outfit <= rangeEnd)) {
			return true;
		}
		return false;
	}

	/**
	 * True when an earlier image of the same row was decoded, so imageBuffer still holds that
	 * row's pixels; the walk goes back through unloaded images of the row.
	 */
	private static boolean isSharedRow(int rowId, int index) {
		if (rowPending && index > 0 && rowId == readRowKey(index - 1)) {
			if (outfitImages[index - 1] != null) {
				return true;
			}
			return isSharedRow(rowId, index - 1);
		}
		return false;
	}

	private static int readRowKey(int index) {
		return (outfitHeaders[index][3] & 0xff) << 8 | outfitHeaders[index][4] & 0xff;
	}

	private static int getOutfitFrameCount(int outfit) {
		int pos = 10 + ((outfitData[outfit][9] & 0xff) << 2);
		return (outfitData[outfit][pos] & 0xff) << 8 | outfitData[outfit][pos + 1] & 0xff;
	}

	private static int getOutfitIndex(int outfit, int frame) {
		int pos = 10 + ((outfitData[outfit][9] & 0xff) << 2) + 2 + (frame << 1);
		return (outfitData[outfit][pos] & 0xff) << 8 | outfitData[outfit][pos + 1] & 0xff;
	}

	/**
	 * Reads the 4-byte width and height prefix of a pixel block and returns its byte size.
	 */
	private static int readImageSize() throws Exception {
		imageWidth = resourceStream.readUnsignedShort();
		imageHeight = resourceStream.readUnsignedShort();
		return imageWidth * imageHeight;
	}

	private static Image loadOutfitImage(boolean sharedRow) throws Exception {
		Image image = decodeOutfit(sharedRow);
		stats[1]++;
		return image;
	}

	/**
	 * Builds the image from the row's pixels with this image's own palette and transform, through
	 * a PNG encoded into resourceBuffer. Images whose byte 5 is positive stay null; drawSprite
	 * draws those outfits through drawItemIndex.
	 */
	private static final Image decodeOutfit(boolean sharedRow) throws Exception {
		byte header[] = outfitHeaders[loadIndex];
		int paletteIdx = (header[0] & 0xff) << 8 | header[1] & 0xff;
		int transform = header[2] & 0xff;
		if (!sharedRow) {
			imageWidth = resourceStream.readUnsignedShort();
			imageHeight = resourceStream.readUnsignedShort();
			imageBuffer = new byte[imageWidth * imageHeight];
			rowPending = true;
			readBlock(resourceStream, imageBuffer, 0, imageWidth * imageHeight);
		}
		byte palette[] = outfitPalettes[paletteIdx];
		Image image = null;
		if ((header[5] & 0xff) <= 0) {
			int size = encodePng(resourceBuffer, imageBuffer, imageWidth, imageHeight, palette, transform);
			image = createImageFromBytes(resourceBuffer, size);
		}
		return image;
	}

	/**
	 * frame here is a time counter: it is divided by the frame time and wrapped by the entry count
	 * to pick one 4-byte entry (image index, transform, x and y offset). A high bit in byte 3
	 * multiplies the time by 10, so 0x83 gives 30, and frame 95 with 4 entries picks entry 95 / 30
	 * % 4 = 3.
	 */
	private static final void drawSprite(Graphics g, int outfit, byte data[], int x, int y, int frame) {
		int drawX = x + data[4];
		int drawY = y + data[5];
		int w = data[6] & 0xff;
		int h = data[7] & 0xff;
		byte anchor = data[2];
		int frameCount = data[9] & 0xff;
		int layer;
		// A positive byte 8 means the outfit is a drawn box, not a bitmap.
		if ((layer = data[8] & 0xff) > 0) {
			drawItemIndex(layer, g, drawX, drawY, w, h, frame);
			return;
		}
		byte speed;
		int frameTime;
		if (((speed = data[3]) & 0x80) != 0) {
			frameTime = (speed & 0x7f) * 10;
		} else {
			frameTime = speed & 0x7f;
		}

		int index = frame;
		byte transform = 0;
		if (frameCount > 0) {
			int entry = 10 + (frame / frameTime % frameCount << 2);
			transform = data[1 + entry];
			drawX += data[2 + entry];
			drawY += data[3 + entry];
			index = data[0 + entry];
		}
		// A lone image larger than the frame is a sheet of tiles, one per frame.
		boolean tiled = true;
		Image image = null;
		if (data.length <= 10 + (frameCount << 2) + 2 + 3) {
			int width = (image = getOutfitImage(outfit, 0)).getWidth();
			int height = image.getHeight();
			if (w == 0 || h == 0 || width <= w && height <= h || height <= w && width <= h) {
				tiled = false;
			}
		} else {
			tiled = false;
		}
		// Tiles are drawn from the top-left, so the anchor is applied here by hand.
		if (tiled) {
			if ((anchor & 8) > 0) {
				drawX -= w;
			} else if ((anchor & 1) > 0) {
				drawX -= w >> 1;
			}
			if ((anchor & 32) > 0) {
				drawY -= h;
			} else if ((anchor & 2) > 0) {
				drawY -= h >> 1;
			}
			drawImageTile(g, drawX, drawY, w, h, image, index, transform);
			return;
		}
		// Several images: the entry's index picks the image, drawn with the outfit's anchor,
		// rotated only when the entry has a transform.
		Image frameImage = getOutfitImage(outfit, index);
		if (transform == 0) {
			g.drawImage(frameImage, drawX, drawY, anchor);
			return;
		}
		drawImageRegion(g, frameImage, drawX, drawY, anchor, transform);
	}

	/**
	 * MIDP system face, plain style, medium size.
	 */
	public static final Font defaultFont() {
		return Font.getFont(0, 0, 0);
	}

	public static final int drawText(int font, String s, int x, int y, int anchor) {
		return drawText(font, graphics, s, x, y, anchor);
	}

	/**
	 * Every path returns the width drawn, which drawSegment uses to advance x between tags.
	 */
	public static final int drawText(int font, Graphics g, Object text, int start, int length, int x, int y, int anchor) {
		byte type;
		if ((type = fontData[font][0]) == 0) {
			return drawPlainFont(font, g, text, start, length, x, y, anchor);
		}
		if (type == 1) {
			return drawBitmapFont(font, g, text, start, length, x, y, anchor);
		}
		return app.dispatchCustom(font, g, text, start, length, x, y, anchor);
	}

	public static final int drawText(int font, Graphics g, String s, int x, int y, int anchor) {
		return drawText(font, g, s, 0, s.length(), x, y, anchor);
	}

	/**
	 * For the other font kinds byte 1 chooses: 0 defers to the font numbered in byte 2, 1 uses the
	 * fixed advance in byte 5, and any other value gives 0.
	 */
	public static final int charAdvance(int font, char c) {
		byte type;
		if ((type = fontData[font][0]) == 0) {
			return plainCharWidth(font, c);
		}
		if (type == 1) {
			return charAdvanceOf(fontData[font], c);
		}
		byte header[];
		switch ((header = fontData[font])[1]) {
			case 0:
				return charAdvance(header[2], c);

			case 1:
				return header[5];

			default:
				return noWidth(font);
		}
	}

	/**
	 * Spacing added before the next character; system fonts get none.
	 */
	public static final int charKerning(int font, char c) {
		byte type;
		if ((type = fontData[font][0]) == 0) {
			return 0;
		}
		if (type == 1) {
			return charLeftOf(fontData[font], c);
		}
		byte header[];
		switch ((header = fontData[font])[1]) {
			case 0:
				return charKerning(header[2], c);

			default:
				return 0;
		}
	}

	public static final int measureText(int font, Object text) {
		if (text instanceof String) {
			return measureText(font, text, 0, ((String) text).length());
		}
		return measureText(font, text, 0, ((char[]) text).length);
	}

	/**
	 * System fonts add their extra spacing between characters only: 3 characters 15 pixels wide
	 * with spacing 1 measure 17.
	 */
	public static final int measureText(int font, Object text, int start, int length) {
		byte type;
		if ((type = fontData[font][0]) == 0) {
			if (length == 0) {
				return 0;
			}
			byte spacing = fontData[font][5];
			int width;
			if (text instanceof String) {
				width = fonts[font].substringWidth((String) text, start, length);
			} else {
				width = fonts[font].charsWidth((char[]) text, start, length);
			}
			return width + spacing * (length - 1);
		}
		if (type == 1) {
			return measureBitmap(font, text, start, length);
		}
		byte header[];
		switch ((header = fontData[font])[1]) {
			case 0:
				return measureText(header[2], text, start, length);

			case 1:
				return rangeWidth(font, length);

			default:
				return noHeight(font);
		}
	}

	/**
	 * Baseline plus the font's vertical offset in byte 6.
	 */
	public static final int fontAscent(int font) {
		byte type;
		if ((type = fontData[font][0]) == 0) {
			return fonts[font].getBaselinePosition() + fontData[font][6];
		}
		if (type == 1) {
			return bitmapBaseline(font);
		}
		byte header[];
		switch ((header = fontData[font])[1]) {
			case 0:
				return fontAscent(header[2]);

			default:
				return header[4];
		}
	}

	public static final int fontHeight(int font) {
		byte type;
		if ((type = fontData[font][0]) == 0) {
			return fonts[font].getHeight();
		}
		if (type == 1) {
			return bitmapHeight(font);
		}
		byte header[];
		switch ((header = fontData[font])[1]) {
			case 0:
				return fontHeight(header[2]);

			default:
				return header[3];
		}
	}

	/**
	 * Markup characters are allowed; any other character the bitmap font marks as missing (-2)
	 * fails the check.
	 */
	public static final boolean hasBadChars(String s, int font) {
		int length = s.length();
		for (int k = 0; k < length; k++) {
			char c;
			if ((c = s.charAt(k)) != '{' && c != '}' && c != '|' && c != '_' && bitmapCharIndex(font, c) == -2) {
				return true;
			}
		}
		return false;
	}

	public static final int fontType(int font) {
		return fontData[font][0];
	}

	/**
	 * Parses "/fnt" from the shared buffer: glyph maps, then font headers, each with a 2-byte
	 * length. For system fonts, byte 1 is split by masks into the MIDP face, style and size
	 * constants.
	 */
	public static final void loadFonts() {
		readResourceBytes("/fnt");
		int pos = 3;
		pos++;
		int count = resourceBuffer[3];
		glyphMaps = new byte[count][];
		for (int i = 0; i < count; i++) {
			int length = (resourceBuffer[pos++] & 0xff) << 8 | resourceBuffer[pos++] & 0xff;
			glyphMaps[i] = new byte[length];
			System.arraycopy(resourceBuffer, pos, glyphMaps[i], 0, length);
			pos += length;
		}

		int fontCount = resourceBuffer[pos++];
		for (int i = 0; i < fontCount; i++) {
			int length = (resourceBuffer[pos++] & 0xff) << 8 | resourceBuffer[pos++] & 0xff;
			fontData[i] = new byte[length];
			System.arraycopy(resourceBuffer, pos, fontData[i], 0, length);
			pos += length;
		}

		for (int i = 0; i < fonts.length; i++) {
			if (fontData[i][0] == 0) {
				byte attributes = fontData[i][1];
				fonts[i] = Font.getFont(attributes & 0x60, attributes & 7, attributes & 0x18);
			}
		}
	}

	/**
	 * Colour comes from header bytes 2 to 4 and a vertical offset from byte 6. With extra spacing,
	 * characters are drawn one by one and the width leaves out the spacing after the last: two
	 * 5-pixel characters with spacing 2 return 12.
	 */
	private static final int drawPlainFont(int font, Graphics g, Object text, int start, int length, int x, int y, int anchor) {
		if (length == 0) {
			return 0;
		}
		byte header[] = fontData[font];
		g.setColor((header[2] & 0xff) << 16 | (header[3] & 0xff) << 8 | header[4] & 0xff);
		Font systemFont = fonts[font];
		g.setFont(systemFont);
		if ((anchor & 2) != 0) {
			// Text can't be anchored at VCENTER, so shift up by half the height and anchor at TOP.
			anchor = (anchor ^ 2) | 0x10;
			y -= fontHeight(font) >> 1;
		}
		int drawY = y + header[6];
		boolean isString = text instanceof String;
		byte spacing;
		if ((spacing = header[5]) != 0) {
			int startX = x;
			for (; length > 0; length--) {
				char c = isString ? ((String) text).charAt(start) : ((char[]) text)[start];
				g.drawChar(c, x, drawY, anchor);
				x += systemFont.charWidth(c) + spacing;
				start++;
			}
			return x - startX - spacing;
		}
		if (isString) {
			String s = (String) text;
			g.drawSubstring(s, start, length, x, drawY, anchor);
			return systemFont.substringWidth(s, start, length);
		}
		char chars[] = (char[]) text;
		g.drawChars(chars, start, length, x, drawY, anchor);
		return systemFont.charsWidth(chars, start, length);
	}

	private static final int plainCharWidth(int font, char c) {
		return fonts[font].charWidth(c);
	}

	/**
	 * Kerning from the previous character is added before each one is placed. Unmapped characters
	 * such as space only advance; a mapped glyph can have an overlay from a second sheet placed
	 * lower by byte 6. Anchors are applied by hand because the glyphs are drawn as sprites.
	 */
	private static final int drawBitmapFont(int font, Graphics g, Object text, int start, int length, int x, int y, int anchor) {
		if (length == 0) {
			return 0;
		}
		byte header[] = fontData[font];
		boolean isString = text instanceof String;
		int drawY = y + header[3];
		byte sheet = header[7];
		byte altSheet = header[9];
		boolean hasAlt = header[8] != 0;
		int lineHeight = bitmapHeight(font);
		int glyphWidth = getOutfitWidth(sheet);
		byte altOffset = header[6];
		if ((anchor & 8) > 0) {
			x -= measureBitmap(font, text, start, length);
		} else if ((anchor & 1) > 0) {
			x -= measureBitmap(font, text, start, length) >> 1;
		}
		if ((anchor & 0x20) > 0) {
			drawY -= lineHeight;
		} else if ((anchor & 2) > 0) {
			drawY -= lineHeight >> 1;
		} else if ((anchor & 0x40) > 0) {
			drawY -= lineHeight - header[4];
		}
		int startX = x;
		int kerning = 0;
		for (int i = start; i < start + length; i++) {
			int charX = x + kerning;
			char c = isString ? ((String) text).charAt(i) : ((char[]) text)[i];
			// glyph is the sprite frame; -2 means the font lacks the character and -1 that nothing
			// is drawn.
			int glyph = bitmapCharIndex(font, c);
			kerning = charLeftOf(header, c);
			if (glyph == -2) {
				// Missing glyph: mark it in red.
				g.setColor(0xff0000);
				fillRect(g, charX, drawY, glyphWidth, lineHeight);
			} else if (glyph != -1) {
				drawSprite(g, sheet, charX, drawY, glyph);
				int alt;
				if (hasAlt && (alt = bitmapCharAlt(font, c)) != -1) {
					drawSprite(g, altSheet, charX, drawY + altOffset, alt);
				}
			}
			x = charX + charAdvanceOf(header, c);
			// An unmapped last character still adds its kerning, so a trailing space counts toward
			// the width.
			if (glyph == -1 && i == start + length - 1) {
				x += kerning;
			}
		}

		if (length == 0) {
			return 0;
		}
		return x - startX;
	}

	private static final int bitmapCharIndex(int font, char c) {
		if (c >= '!' && c <= '\u0153') {
			byte map = fontData[font][11];
			return glyphMaps[map][c - 33];
		}
		return -1;
	}

	private static final int bitmapCharAlt(int font, char c) {
		if (c >= '!' && c <= '\u0153') {
			byte map = fontData[font][11];
			return glyphMaps[map][307 + c - 33];
		}
		return -1;
	}

	/**
	 * With byte 10 set, per-character widths from byte 12 on adjust the sheet's frame width;
	 * characters outside the range advance 0.
	 */
	private static final int charAdvanceOf(byte header[], char c) {
		if (c >= '!' && c <= '\u0153') {
			if (header[10] != 0) {
				return header[12 + c - 33] - header[1] + getOutfitWidth(header[7]);
			}
			return getOutfitWidth(header[7]);
		}
		return 0;
	}

	/**
	 * In range this is the gap set by byte 1. Out of range, such as a space, byte 2 gives the
	 * whole width, and a negative byte 2 means the sheet's frame width.
	 */
	private static final int charLeftOf(byte header[], char c) {
		if (c >= '!' && c <= '\u0153') {
			return header[1] - getOutfitWidth(header[7]);
		}
		if (header[2] < 0) {
			return getOutfitWidth(header[7]);
		}
		return header[2];
	}

	/**
	 * Walks back from the end: '|' adds nothing, and '}' skips itself and the two characters
	 * before it, so a "{x}" tag has no width. Every character except the last adds its kerning.
	 */
	private static final int measureBitmap(int font, Object text, int start, int length) {
		byte header[] = fontData[font];
		if (length == 0) {
			return 0;
		}
		int width = 0;
		String s = null;
		char charArray[] = null;
		if (text instanceof String) {
			s = (String) text;
		} else {
			charArray = (char[]) text;
		}
		for (int i = length - 1; i >= 0; i--) {
			char c;
			if ((c = s != null ? s.charAt(start + i) : charArray[start + i]) != '|') {
				if (c == '}') {
					i -= 2;
				} else {
					width += charAdvanceOf(header, c);
					if (i < length - 1) {
						width += charLeftOf(header, c);
					}
				}
			}
		}
		return width;
	}

	/**
	 * Sheet frame height less the descent in byte 6, used by checkRule as the height of a single
	 * bitmap line.
	 */
	public static final int getFontOverhang(int font) {
		byte header[];
		return getOutfitHeight((header = fontData[font])[7]) - header[6];
	}

	private static final int bitmapHeight(int font) {
		byte header[];
		return getOutfitHeight((header = fontData[font])[7]) + header[3] + header[4];
	}

	private static final int bitmapBaseline(int font) {
		byte header[];
		return getOutfitHeight((header = fontData[font])[7]) + header[3] + fontData[font][5];
	}

	/**
	 * Fixed-width fonts: byte 5 for the first character and byte 6 for each further one.
	 */
	private static final int rangeWidth(int font, int length) {
		byte header[] = fontData[font];
		if (length == 0) {
			return 0;
		}
		return (length - 1) * header[6] + header[5];
	}

	// Debug view: steps through the bitmap fonts and lists the characters each one can draw.
	public static final void loadNextFont() {
		// Past the last font the view closes and the screen is redrawn.
		fontIndex++;
		if (fontIndex >= fontData.length) {
			fontIndex = -1;
			glyphSet = null;
			markRedraw(true);
			return;
		}
		if (fontData[fontIndex][0] != 1) {
			loadNextFont();
			return;
		}
		// Only fonts whose glyph and overlay sheets are both loaded are shown; the others are
		// skipped.
		if (getOutfitImage(fontData[fontIndex][7], 0) != null && getOutfitImage(fontData[fontIndex][9], 0) != null) {
			StringBuffer sb = new StringBuffer();
			for (char c = '!'; c <= '\u0153'; c++) {
				int glyph;
				if ((glyph = bitmapCharIndex(fontIndex, c)) != -1 && glyph != -2) {
					sb.append(c);
				}
			}

			glyphSet = sb.toString();
			return;
		}
		loadNextFont();
	}

	public static final void drawGlyphs(Graphics g, int width, int height) {
		if (glyphSet != null) {
			g.setColor(0x666666);
			fillRect(g, 0, 0, width, height);
			drawTextBox(g, 0, 0, width, height, glyphSet, fontIndex, fontIndex, 6);
		}
	}

	/**
	 * Only fonts 3 and 4 have custom renderers; any other number draws nothing.
	 */
	public final int dispatchCustom(int font, Graphics g, Object text, int start, int length, int x, int y, int anchor) {
		switch (font) {
			case 3:
				return drawCustomFont3(g, text, start, length, x, y, anchor);

			case 4:
				return drawCustomFont4(g, text, start, length, x, y, anchor);

			default:
				return 0;
		}
	}

	public static int noWidth(int font) {
		return 0;
	}

	public static int noHeight(int font) {
		return 0;
	}

	/**
	 * Checks up, down, left, right in that order and returns the first as a direction bit matching
	 * sideFlags.
	 */
	public static final int heldDirection() {
		if (isActionHeld(1)) {
			return 1;
		}
		if (isActionHeld(6)) {
			return 4;
		}
		if (isActionHeld(2)) {
			return 8;
		}
		if (isActionHeld(5)) {
			return 2;
		}
		return 0;
	}

	public static final boolean isKeyHeld(int keyCode) {
		if (keyCode >= 0) {
			if ((heldKeys & 1L << keyCode) > 0L) {
				return true;
			}
			return false;
		}
		if ((heldNegativeKeys & 1L << (-keyCode)) > 0L) {
			return true;
		}
		return false;
	}

	public static final boolean isActionHeld(int action) {
		if ((heldActions & 1L << action) > 0L) {
			return true;
		}
		return false;
	}

	public static final void clearHeldActions() {
		heldActions = 0L;
	}

	public static final void clearHeldKeys() {
		heldKeys = 0L;
		heldNegativeKeys = 0L;
	}

	public static final int getPressTime() {
		return pressTime;
	}

	public static final int getReleaseTime() {
		return releaseTime;
	}

	public static final void clearTimes() {
		pressTime = 0;
		releaseTime = 0;
	}

	/**
	 * Returns minus the press time when the press in lastPress is the latest one and it has been
	 * released or held for less than threshold, otherwise the press time.
	 */
	public static final int signedTime(int lastPress, int threshold) {
		int now = getTime();
		int pressed = getPressTime();
		int released = getReleaseTime();
		if (lastPress == pressed && (pressed < released || now - pressed < threshold)) {
			return -pressed;
		}
		return pressed;
	}

	// Releases that came in the same frame as their press are applied only here, after the frame.
	public static final void applyPending() {
		heldActions &= ~deferredActionReleases;
		deferredActionReleases = 0L;
		heldKeys &= ~deferredKeyReleases;
		deferredKeyReleases = 0L;
		heldNegativeKeys &= ~deferredNegativeKeyReleases;
		deferredNegativeKeyReleases = 0L;
	}

	/**
	 * A code of 0 only stamps the frame. Key bits are set even while paused; after that the
	 * handlers run in order: cheat digits, any pending action, list cursor, soft-key actions for
	 * the game action, and finally the catch-all action 58. The first that handles the key stops
	 * the rest.
	 */
	public static final void onKeyPressed(int keyCode) {
		synchronized (lock) {
			pressFrame = frames;
			if (keyCode == 0) {
				return;
			}
			pressTime = getTime();
			if (keyCode >= 0 && keyCode <= 63) {
				heldKeys |= 1L << keyCode;
				// A press cancels a release still deferred for the same key.
				deferredKeyReleases &= ~(1L << keyCode);
			} else if (keyCode < 0 && keyCode >= -63) {
				heldNegativeKeys |= 1L << (-keyCode);
				deferredNegativeKeyReleases &= ~(1L << (-keyCode));
			}
			if (isPausedState()) {
				return;
			}
			int action;
			if ((action = keyToAction(keyCode)) != 0) {
				heldActions |= 1L << action;
				deferredActionReleases &= ~(1L << action);
			}
			handleCheat(keyCode);
			if (runPendingAction()) {
				return;
			}
			if (checkMenuChange()) {
				return;
			}
			if (action != 0 && handleSpecialKey(action)) {
				return;
			}
			executeAction(58);
		}
	}

	/**
	 * A release in a later frame clears the bit at once; one in the press frame is deferred to
	 * applyPending, so a quick tap is still seen as held for one frame.
	 */
	public static final void onKeyReleased(int keyCode) {
		synchronized (lock) {
			if (keyCode == 0) {
				return;
			}
			releaseTime = getTime();
			if (frames > pressFrame) {
				if (keyCode >= 0 && keyCode <= 63) {
					heldKeys &= ~(1L << keyCode);
				} else if (keyCode < 0 && keyCode >= -63) {
					heldNegativeKeys &= ~(1L << (-keyCode));
				}
			} else if (keyCode >= 0 && keyCode <= 63) {
				deferredKeyReleases |= 1L << keyCode;
			} else if (keyCode < 0 && keyCode >= -63) {
				deferredNegativeKeyReleases |= 1L << (-keyCode);
			}
			int action;
			if ((action = keyToAction(keyCode)) != 0) {
				if (frames > pressFrame) {
					heldActions &= ~(1L << action);
				} else {
					deferredActionReleases |= 1L << action;
				}
			}
		}
	}

	/**
	 * With wrap the index goes around, without it the index stops at the ends: 0 with delta -1 and
	 * count 5 becomes 4 or stays 0. Any move clears held input so one press moves one step.
	 */
	public static final int clampIndex(int value, int max, boolean wrap, int delta) {
		if (delta != 0) {
			value += delta;
			max--;
			if (value < 0) {
				value = wrap ? max : 0;
			}
			if (value > max) {
				value = wrap ? 0 : max;
			}
			clearHeldActions();
			clearHeldKeys();
		}
		return value;
	}

	public static final int cycleIndex(int value, int count, boolean wrap) {
		return clampIndex(value, count, wrap, directionY(heldDirection()));
	}

	/**
	 * Returns MIDP Canvas game action numbers: 1 up, 6 down, 2 left, 5 right, 8 fire, 9 to 12 for
	 * game keys A to D. 49, 51, 55 and 57 are the codes of keys 1, 3, 7 and 9; the negative codes
	 * are device codes, and -6 and -7 give no action.
	 */
	public static final int keyToAction(int keyCode) {
		if (keyCode == 0) {
			return 8;
		}
		if (keyCode == -6) {
			return 0;
		}
		if (keyCode == -7) {
			return 0;
		}
		if (keyCode == 55) {
			return 9;
		}
		if (keyCode == 57) {
			return 10;
		}
		if (keyCode == 49) {
			return 11;
		}
		if (keyCode == 51) {
			return 12;
		}
		if (keyCode == -5) {
			return 8;
		}
		if (keyCode == -1) {
			return 1;
		}
		if (keyCode == -2) {
			return 6;
		}
		if (keyCode == -3) {
			return 2;
		}
		if (keyCode == -4) {
			return 5;
		}
		return 0;
	}

	// '*' starts a code, digits are collected as hex nibbles and '#' submits it.
	private static final void handleCheat(int keyCode) {
		if (keyCode == 42) {
			// Canvas code 42 is '*' and 35 is '#'.
			cheatCode = 0;
			return;
		}
		if (keyCode == 35) {
			GameScreen.applyCheat(cheatCode);
			if (cheatCode == 0x787 && getAppCode() != null) {
				checkStringFit();
			}
			if (cheatCode == 0x368) {
				loadNextFont();
			}
			cheatCode = -1;
			return;
		}
		// Each digit is shifted in as one hex nibble, so keys 1 then 2 give 0x12; digits typed
		// without a leading '*' leave a negative code.
		if (keyCode >= 48 && keyCode <= 57) {
			cheatCode <<= 4;
			cheatCode |= keyCode - 48;
		}
	}

	/**
	 * Record 1 of the named store is read into resourceBuffer for GameScreen to decode. A missing
	 * store makes openRecordStore throw, so the catch resets the state for that key.
	 */
	public static final void loadRecord(String key) {
		RecordStore store = null;
		try {
			if ((store = RecordStore.openRecordStore(key, false)) == null) {
				GameScreen.resetForKey(key);
				return;
			}

			if (store.getNumRecords() == 0) {
				GameScreen.resetForKey(key);
				store.closeRecordStore();
				return;
			}
			store.getRecord(1, resourceBuffer, 0);
			GameScreen.loadStateFromKey(key, resourceBuffer, 0);
			store.closeRecordStore();
		} catch (Exception exception) {
			GameScreen.resetForKey(key);
			try {
				store.closeRecordStore();
			} catch (Exception closeError) {
			}
		}
	}

	/**
	 * Each key keeps one record: the first save adds it, later saves overwrite record 1.
	 */
	public static final void saveRecord(String key) {
		try {
			int size = GameScreen.saveStateToKey(key, resourceBuffer, 0);
			RecordStore store;
			if ((store = RecordStore.openRecordStore(key, true)).getNumRecords() == 0) {
				store.addRecord(resourceBuffer, 0, size);
			} else {
				store.setRecord(1, resourceBuffer, 0, size);
			}
			store.closeRecordStore();
		} catch (Exception exception) {
		}
	}

	/**
	 * Big-endian; the first byte keeps its sign, which makes the result negative when its top bit
	 * is set.
	 */
	public static final int readInt(byte buf[], int off) {
		return buf[off] << 24 | (buf[off + 1] & 0xff) << 16 | (buf[off + 2] & 0xff) << 8 | buf[off + 3] & 0xff;
	}

	/**
	 * Returns the offset after the four bytes, so calls can be nested to write several values in
	 * order.
	 */
	public static final int writeInt(byte buf[], int off, int val) {
		buf[off++] = (byte) (val >> 24);
		buf[off++] = (byte) (val >> 16);
		buf[off++] = (byte) (val >> 8);
		buf[off++] = (byte) val;
		return off;
	}

	/**
	 * Tables are row-major with dbRowSizes columns per row.
	 */
	public static final int dbValue(int tbl, int row, int col) {
		return dbTables[tbl][dbRowSizes[tbl] * row + col];
	}

	public static final int dbRowCount(int tbl) {
		return dbTables[tbl].length / dbRowSizes[tbl];
	}

	/**
	 * Parses "/db" from the shared buffer: a table count, then per table a column count, one byte
	 * width per column, a 2-byte row count and the values, row by row. Table 0 holds screens, 1
	 * action slots, 2 and 3 chains, 4 options, and 5 to 7 resource groups.
	 */
	public static final void loadDatabase() {
		readResourceBytes("/db");
		int pos = 3;
		pos++;
		int cnt = resourceBuffer[3];
		dbTables = new int[cnt][];
		dbRowSizes = new int[cnt];
		for (int ti = 0; ti < cnt; ti++) {
			int cols = resourceBuffer[pos++];
			byte widths[] = new byte[cols];
			for (int i = 0; i < cols; i++) {
				widths[i] = resourceBuffer[pos++];
			}

			int rows = (resourceBuffer[pos++] & 0xff) << 8 | resourceBuffer[pos++] & 0xff;
			int vals[] = new int[rows * cols];
			int idx = 0;
			for (int r = 0; r < rows; r++) {
				for (int c = 0; c < cols; c++) {
					// Big-endian value of the column's width; only the first byte keeps its sign.
					int v = 0;
					for (int b = 0; b < widths[c]; b++) {
						// Bytes 0xFF 0x38 in a 2-byte column give -256 | 0x38 = -200.
						v = (v << 8) | (b > 0 ? resourceBuffer[pos++] & 0xff : resourceBuffer[pos++]);
					}

					vals[idx++] = v;
				}

			}

			dbTables[ti] = vals;
			dbRowSizes[ti] = cols;
		}

	}

	/**
	 * 12 fraction bits: 4096 stands for 1.0.
	 */
	public static final int toPixel(int i) {
		return i >> 12;
	}

	public static final int toFixed(int i) {
		return i << 12;
	}

	/**
	 * The long product avoids overflow: fixedMul(12288, 2048), that is 3.0 times 0.5, gives 6144.
	 */
	public static final int fixedMul(int a, int b) {
		return (int) ((long) a * b >> 12);
	}

	public static final int fixedDiv(int a, int b) {
		return (int) (((long) a << 12) / b);
	}

	/**
	 * Shifting by 12 first keeps the result in 12-bit fixed point: fixedSqrt(16384), that is 4.0,
	 * gives 8192.
	 */
	public static final int fixedSqrt(int i) {
		long rest = (long) i << 12;
		long root = 0L;
		for (long bit = 4398046511104L; bit != 0L; bit >>= 2) {
			long trial = root + bit;
			root >>= 1;
			if (trial <= rest) {
				rest -= trial;
				root += bit;
			}
		}

		return (int) root;
	}

	// Binary search in a table of tangents for the angle in degrees.
	public static final int angleIndex(int ratio) {
		if (angleTable == null) {
			angleTable = new int[]{0, 1144, 2289, 3435, 4583, 5734, 6888, 8047, 9210, 10380, 11556, 12739, 13930, 15130, 16340,
					17560, 18792, 20036, 21294, 22566, 23853, 25157, 26478, 27818, 29179, 30560, 31964, 33392, 34846,
					36327, 37837, 39378, 40951, 42560, 44205, 45889, 47615, 49385, 51202, 53070, 54991, 56970, 59009,
					61113, 63287, 65536};
		}
		// Shifting by 4 moves a 12-bit ratio to the table's scale, where 1.0 is the last entry;
		// the index found is the angle, 0 to 45.
		int target = ratio << 4;
		int low = 0;
		int high = angleTable.length - 1;
		int mid = low + high >> 1;
		int value;
		// The search stops at an entry within 572 of the target, or when low meets high.
		while (abs((value = angleTable[mid]) - target) >= 572) {
			if (value > target) {
				high = mid - 1;
			} else {
				low = mid + 1;
			}
			mid = low + high >> 1;
			if (low >= high) {
				break;
			}
		}

		return mid;
	}

	public static final Image createImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception ex) {
			return null;
		}
	}

	public static final Image createImageFromBytes(byte bytes[], int len) {
		return Image.createImage(bytes, 0, len);
	}

	public static final void drawImageRegion(Graphics g, Image img, int x, int y, int anchor, int transform) {
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}

	/**
	 * Tiles lie row by row in the sheet: a 64-pixel-wide sheet of 16-pixel tiles has 4 per row, so
	 * index 5 is the region at (16, 16). 0x14 is TOP | LEFT.
	 */
	public static final void drawImageTile(Graphics g, int x, int y, int w, int h, Image img, int index, int transform) {
		int iw = max(w, img.getWidth()), perRow = iw / w;
		g.drawRegion(img, index % perRow * w, index / perRow * h, w, h, transform, x, y, 0x14);
	}

	public final void createTimer() {
		timer = new Timer();
	}

	public final void startTimer() {
		tickTask = new UpdateTask();
		// The task first runs after one period, then every frameDelay.
		timer.schedule(tickTask, frameDelay, frameDelay);
	}

	public final void stopTimer() {
		if (tickTask != null) {
			tickTask.cancel();
			tickTask = null;
		}
	}

	public final void cancelTask() {
		if (tickTask != null) {
			tickTask.cancel();
			tickTask = null;
		}
	}

	/**
	 * While paused nothing updates but the screen is still drawn; a pending action queued during
	 * the draw runs right after it.
	 */
	public static void drawGameFrame(Graphics g, int width, int height) {
		if (!isPaused()) {
			tickClock();
			updateScreen();
			applyPending();
		}
		setClip(g, 0, 0, width, height);
		drawScreen(g);
		runPendingAction();
	}

	public final void initCommands() {
		screen.setCommandListener(this);
		blankCommand = new Command("  ", Command.OK, 1);
	}

	public static boolean isPausedState() {
		if (isPaused()) {
			return true;
		}
		return false;
	}

	/**
	 * Rebuilds the soft keys: only Resume while paused, Select and Exit on the language menu,
	 * otherwise labels taken from the menu slots, with the blank key when both are empty.
	 */
	public final void refreshCommands() {
		synchronized (lock) {
			if (leftCommand != null) {
				screen.removeCommand(leftCommand);
			}
			if (rightCommand != null) {
				screen.removeCommand(rightCommand);
			}
			leftCommand = null;
			rightCommand = null;
			if (isPaused()) {
				String resumeText = resumeLabel();
				if (resumeCommand == null) {
					resumeCommand = new Command(resumeText, Command.OK, 1);
				}
				leftCommand = resumeCommand;
				screen.addCommand(leftCommand);
				return;
			}
			if (isLanguageMenu()) {
				String selectText = selectLabel();
				String exitText = exitLabel();
				leftCommand = new Command(selectText, Command.OK, 1);
				screen.addCommand(leftCommand);
				rightCommand = new Command(exitText, Command.BACK, 1);
				screen.addCommand(rightCommand);
				return;
			}
			String leftText;
			if ((leftText = leftLabel()) != null) {
				leftCommand = new Command(leftText, Command.OK, 1);
				screen.addCommand(leftCommand);
			}
			String rightText;
			if ((rightText = rightLabel()) != null) {
				rightCommand = new Command(rightText, Command.BACK, 1);
				screen.addCommand(rightCommand);
			}
			if (leftText == null && rightText == null) {
				leftCommand = blankCommand;
				screen.addCommand(blankCommand);
			}
		}
	}

	/**
	 * Left runs slot 0, or slot 5 when 0 is empty; right runs slot 1, or slot 3. While paused,
	 * only Resume does anything.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		synchronized (lock) {
			if (displayable != screen) {
				return;
			}
			if (isPaused()) {
				if (command == resumeCommand) {
					unpause();
					refreshCommands();
				}
				return;
			}
			if (command == blankCommand) {
				return;
			}
			if (command == leftCommand) {
				if (triggerCommand(0)) {
					return;
				}
				triggerCommand(5);
			} else if (command == rightCommand) {
				if (triggerCommand(1)) {
					return;
				}
				triggerCommand(3);
			}
		}
	}

	/**
	 * The language code also names the string resource file.
	 */
	public static String getAppCode() {
		return currentLanguage;
	}

	public static boolean isLanguageMenu() {
		if (currentMode() == 46) {
			return true;
		}
		return false;
	}

	/**
	 * Rows are as tall as the font plus 2, capped so all fit, and centred on the screen: 5
	 * languages with a 14-pixel font give 16-pixel rows starting at y 32.
	 */
	public static void drawLanguageMenu() {
		Graphics g = graphics;
		setClip(g, 0, 0, 128, 144);
		g.setColor(0xffffff);
		fillRect(g, 0, 0, 128, 144);
		Font font = defaultFont();
		int rowHeight = min(font.getHeight() + 2, 144 / (languageCount == 0 ? 1 : languageCount));
		g.setFont(font);
		int y = 72 - (languageCount * rowHeight >> 1);
		for (int i = 0; i < languageCount; i++) {
			String name = getLanguageName(i);
			if (languageIndex == i) {
				g.setColor(0x444444);
				fillRect(g, 0, y, 128, rowHeight);
				g.setColor(0xffffff);
			} else {
				g.setColor(0x444444);
			}
			g.drawString(name, 64, y + 1, 17);
			y += rowHeight;
		}
	}

	public final void selectCurrent() {
		selectLanguage(languageIndex);
	}

	/**
	 * On the first choice nothing is reloaded. Later changes re-read the offsets and free every
	 * string, so the loader fetches them again in the new language.
	 */
	public static void selectLanguage(int index) {
		boolean firstSelection = currentLanguage == null;
		setLanguageIndex(index);
		if (!firstSelection) {
			loadStringOffsets();
			for (int j = 0; j < strings.length; j++) {
				strings[j] = null;
			}

			System.gc();
		}
	}

	public static String resumeLabel() {
		// The label is picked by the code's position in the fixed list; a code not in it gives
		// index -1, for which splitField returns null.
		return splitField("Resume,Weiter,Seguir,Retour,Riprendi", indexOfLanguage("en,de,es,fr,it", currentLanguage), ',');
	}

	public static String pausedLabel() {
		return splitField("Paused,Pausiert,En pausa,Pause,In pausa", indexOfLanguage("en,de,es,fr,it", currentLanguage), ',');
	}

	public static String exitLabel() {
		return splitField("Exit,Been.,Salir,Quit.,Esci", indexOfLanguage("en,de,es,fr,it", currentLanguage), ',');
	}

	public static String selectLabel() {
		return splitField("Select,W\u00e4hlen,Selec.,S\u00e9lect.,Selez.", indexOfLanguage("en,de,es,fr,it", currentLanguage), ',');
	}

	private static String getLanguageName(int i) {
		return splitField("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano", indexOfLanguage("en,de,es,fr,it", splitField(languageList, i, ',')), ',');
	}

	public final void changeLanguage() {
		int step;
		if ((step = directionY(heldDirection())) != 0) {
			setLanguageIndex(languageIndex + step);
			clearHeldKeys();
			clearHeldActions();
			markRedraw(true);
			refreshCommands();
		}
	}

	/**
	 * Reads the Multi-Language-Options application property and keeps only codes this class has
	 * labels for; without the property all five are offered.
	 */
	private static void initLanguageList() {
		String options;
		if ((options = app.getAppProperty("Multi-Language-Options")) == null) {
			languageList = "en,de,es,fr,it";
			return;
		}
		options = options.trim();
		int count = countFields(options);
		StringBuffer list = new StringBuffer();
		for (int i = 0; i < count; i++) {
			String name = splitField(options, i, ',');
			if (indexOfLanguage("en,de,es,fr,it", name) != -1) {
				if (list.length() != 0) {
					list.append(",");
				}
				list.append(name);
			}
		}

		languageList = list.toString();
	}

	private static int indexOfLanguage(String list, String name) {
		int count = countFields(list);
		for (int i = 0; i < count; i++) {
			String item = splitField(list, i, ',');
			if (item.equals(name)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Counts comma-separated fields: "en,de" gives 2 and an empty string gives 1; a comma at index
	 * 0 is not counted.
	 */
	private static int countFields(String s) {
		int count = 0;
		int comma = -1;
		do {
			if ((comma = s.indexOf(",", comma + 1)) != 0) {
				count++;
			}
		} while (comma != -1);
		return count;
	}

	/**
	 * Returns true when the player must choose: one language is selected at once and returns
	 * false, otherwise the first is highlighted and the language menu is shown.
	 */
	public static boolean initLanguage() {
		initLanguageList();
		languageCount = countFields(languageList);
		languageIndex = -1;
		if (languageCount == 1) {
			setLanguageIndex(0);
			return false;
		}
		if (languageIndex >= 0 && languageIndex < languageCount) {
			setLanguageIndex(languageIndex);
			return false;
		}
		clearLanguage();
		if (languageIndex == -1) {
			setLanguageIndex(0);
		}
		return true;
	}

	private static void clearLanguage() {
		languageIndex = -1;
	}

	/**
	 * Wraps both ways, so stepping up from the first language reaches the last one.
	 */
	public static void setLanguageIndex(int index) {
		if (index < 0) {
			index = languageCount - 1;
		}
		if (index >= languageCount) {
			index = 0;
		}
		languageIndex = index;
		currentLanguage = splitField(languageList, languageIndex, ',');
	}

	public static final void setClip(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	public static final void clipRect(Graphics g, int x, int y, int w, int h) {
		g.clipRect(x, y, w, h);
	}

	public static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	public static final void fillRect(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	public static final void drawVLine(Graphics g, int x, int y1, int y2) {
		g.drawLine(x, y1, x, y2);
	}

	public static final int rgb(int r, int g, int b) {
		return r << 16 | g << 8 | b;
	}

	/**
	 * Column 2 of the screen table: low byte 1 means the screen shows a scroll text, byte 1 is its
	 * slot and byte 2 its text id.
	 */
	public static final ScrollText currentScrollText() {
		int entry;
		if (((entry = dbValue(0, currentMode(), 2)) & 0xff) != 1) {
			return null;
		}
		return menuItems[entry >> 8 & 0xff];
	}

	/**
	 * Text id 0 asks the subclass for text built at run time; other ids map to string 60 + id.
	 */
	public static final ScrollText loadMenuItem() {
		ScrollText item = currentScrollText();
		int textId = dbValue(0, currentMode(), 2) >> 16 & 0xff;
		item.setText(textId == 0 ? app.getScreenText() : text(60 + textId));
		return item;
	}

	/**
	 * Also resets ScrollText's static scroll state, so only one scroll text can be active at a
	 * time.
	 */
	public static final void setMenuItem(ScrollText item, int slot, long bounds, int bodyFont, int headFont, int moreAction) {
		item.bounds = bounds;
		item.maxWidth = unpackWidth(bounds);
		item.maxHeight = unpackHeight(bounds);
		item.bodyFont = bodyFont;
		item.headFont = headFont;
		ScrollText.scrollOffset = 0;
		ScrollText.textOffset = 0;
		ScrollText.hasMoreBelow = true;
		item.moreAction = moreAction;
		ScrollText.clearWidths();
		menuItems[slot] = item;
	}

	/**
	 * Align bit 2 centres the block vertically and 0x20 puts it at the bottom; the shift is worked
	 * out on the first line from the total height.
	 */
	public static final void drawTextBox(Graphics g, int startX, int startY, int maxWidth, int maxHeight, String text, int headFont, int bodyFont, int align) {
		boolean hasUnderscores = hasUnderscore(text);
		int totalHeight = layoutText(maxWidth, maxHeight, text, headFont, bodyFont);
		int pos = 0;
		int font = -1;
		for (int i = 0; i < lineLengths.length; i++) {
			short len;
			if ((len = lineLengths[i]) < 0) {
				return;
			}
			int lineHeight = fontHeight(font = lineFont(font, text, pos, headFont, bodyFont));
			if (i == 0) {
				if ((align & 2) != 0) {
					startY = startY + (maxHeight >> 1) - (totalHeight >> 1) + (lineHeight >> 1);
				} else if ((align & 0x20) != 0) {
					startY = maxHeight - totalHeight + lineHeight;
				}
			}
			drawSegment(g, font, text, pos, len, -1, startX, startY, align, hasUnderscores, maxWidth);
			startY += lineHeight;
			pos += len;
		}
	}

	// Splits the text into lines and returns their total height, or more than the limit if it overflows.
	public static final int layoutText(int maxWidth, int maxHeight, String text, int headFont, int bodyFont) {
		int totalHeight = 0;
		int pos = 0;
		int line = 0;
		int font = -1;
		int length = text.length();
		while (line < lineLengths.length && pos < length && totalHeight < maxHeight) {
			int lineHeight = fontHeight(font = lineFont(font, text, pos, headFont, bodyFont));
			lineLengths[line] = (short) layoutSegment(font, maxWidth, text, pos);
			totalHeight += lineHeight;
			pos += lineLengths[line];
			line++;
		}

		if (line >= lineLengths.length) {
			return maxHeight + 1;
		}
		for (; line < lineLengths.length; line++) {
			lineLengths[line] = -1;
		}

		return totalHeight;
	}

	// Returns how many characters of the text fit on one line starting at the given position.
	public static final int layoutSegment(int font, int maxWidth, String text, int start) {
		int textLength;
		if ((textLength = text.length()) >= 1 && start < textLength) {
			int breakPos = -1;
			boolean lineEnd = false;
			int pos = start;
			int kerning = 0;
			// An 'i' tag in force starts the line indented by 12 pixels.
			setAlign(text, start - 2);
			int width = 'i' == textAlign ? 12 : 0;
			while (!lineEnd && width < maxWidth && pos < textLength) {
				width += kerning;
				char ch = text.charAt(pos);
				kerning = charKerning(font, ch);
				// Tag text has no width: "{t}" moves to the next multiple of 12 (width 20 becomes
				// 24), and the character after '}' is measured in its place.
				if (ch == '{') {
					pos++;
					for (; ch != '}' && pos < textLength; pos++) {
						if ((ch = text.charAt(pos)) == 't') {
							width = (width / 12 + 1) * 12;
						}
					}
					if (pos < textLength) {
						width += kerning;
						ch = text.charAt(pos);
						kerning = charKerning(font, ch);
						width += charAdvance(font, ch);
					}
				} else {
					width += charAdvance(font, ch);
				}
				if (ch != ' ' && ch != '\t') {
					// A hyphen marks a break after itself unless it follows a space or a tag.
					if (pos > 0 && ch == '-' && width < maxWidth) {
						char prev;
						if ((prev = text.charAt(pos - 1)) != ' ' && prev != '}') {
							breakPos = pos;
							if (width > maxLineWidth) {
								maxLineWidth = width;
							}
						}
						pos++;
						continue;
					}
					// '_' marks a break but takes no width unless drawSegment turns it into a
					// final '-'.
					if (ch == '_' && width < maxWidth) {
						breakPos = pos;
						if (width > maxLineWidth) {
							maxLineWidth = width;
						}
						pos++;
						width -= charAdvance(font, ch) + kerning;
						continue;
					}
					// '|' ends the line and is included in its count.
					if (ch == '|') {
						lineEnd = true;
						pos++;
						continue;
					}
					// The character that would push the width past the limit is not counted.
					if (0 < width && width < maxWidth) {
						pos++;
					}
					continue;
				}
				if (pos < textLength - 1) {
					char next;
					// A space before a digit breaks only when the character before it is not a
					// digit, so "1 000" stays together; a space before ':', '?' or '!' never
					// breaks.
					if ((next = text.charAt(pos + 1)) >= '0' && next <= '9') {
						char prev;
						if (pos > 0 && ((prev = text.charAt(pos - 1)) < '0' || prev > '9')) {
							breakPos = pos;
							if (width > maxLineWidth) {
								maxLineWidth = width;
							}
						}
					} else if (next != ':' && next != '?' && next != '!') {
						breakPos = pos;
						if (width > maxLineWidth) {
							maxLineWidth = width;
						}
					}
				} else {
					breakPos = pos;
					if (width > maxLineWidth) {
						maxLineWidth = width;
					}
				}
				pos++;
			}

			// When the line overflowed on a space, the spaces are taken into this line; inside a
			// word it goes back to just after the last break point.
			if (!lineEnd && pos < textLength) {
				char ch = text.charAt(pos);
				if (ch == ' ' || ch == '\t') {
					while (pos < textLength && ((ch = text.charAt(pos)) == ' ' || ch == '\t')) {
						pos++;
					}
				} else if (breakPos > -1) {
					pos = breakPos + 1;
				}
			}

			if (width < maxWidth && width > maxLineWidth) {
				maxLineWidth = width;
			}
			return pos - start;
		}
		return 0;
	}

	/**
	 * Draws count lines from index first; limit, when not negative, caps the characters drawn per
	 * line, and width comes from the current layout box.
	 */
	public static final void drawLines(Graphics g, int x, int y, String text, int start, short lengths[], int limit, int first, int count, int headFont, int bodyFont, int align, boolean hasUnderscores) {
		int pos = start;
		int font = -1;
		for (int i = 0; i < count; i++) {
			short len = lengths[first + i];
			setAlign(text, pos + len - 2);
			font = lineFont(font, text, pos, headFont, bodyFont);
			drawSegment(g, font, text, pos, len, limit, x, y, align, hasUnderscores, unpackWidth(currentLayout()));
			y = y + fontHeight(font);
			pos += len;
		}

	}

	// Chooses the font for a line: lines opened by "{h}" use the heading font.
	public static final int lineFont(int font, String s, int pos, int headFont, int bodyFont) {
		int length = s.length();
		if (font < 0) {
			if (length - pos > 2) {
				char next = s.charAt(pos + 1);
				char after = s.charAt(pos + 2);
				for (int i = pos; i >= 0; i--) {
					char c;
					if ((c = s.charAt(i)) == '{' && next == 'h' && after == '}' && (i == 0 || s.charAt(i - 1) == '|')) {
						return headFont;
					}
					if (c == '|') {
						return bodyFont;
					}
					after = next;
					next = c;
				}
			}
			return bodyFont;
		}
		if (pos > 0 && s.charAt(pos - 1) != '|') {
			return font;
		}
		if (length - pos > 2 && s.charAt(pos) == '{' && s.charAt(pos + 1) == 'h' && s.charAt(pos + 2) == '}') {
			return headFont;
		}
		return bodyFont;
	}

	/**
	 * Returns the index of "{tag}" starting in from..to-3, or -1.
	 */
	public static final int findStringTag(String s, char tag, int from, int to) {
		for (int index = s.indexOf('{', from); index >= from && index < to - 2; index = s.indexOf('{', index + 3)) {
			if (s.charAt(index + 1) == tag && s.charAt(index + 2) == '}') {
				return index;
			}
		}
		return -1;
	}

	public static final boolean hasUnderscore(String s) {
		if (s.indexOf('_') >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Trailing spaces, tabs and '|' are not drawn. Tags are skipped and "{t}" tabs to the next
	 * multiple of 12. A "{r}" tag ends this part and the rest is drawn right-aligned by a
	 * recursive call with anchor 24.
	 */
	private static final void drawSegment(Graphics g, int font, String s, int start, int len, int limit, int x, int y, int align, boolean hasUnderscores, int width) {
		int fullLen = len;
		if (limit >= 0) {
			len = limit;
		}
		char ch;
		for (; len > 0 && ((ch = s.charAt(start + len - 1)) == ' ' || ch == '\t' || ch == '|'); len--) {}
		if (hasUnderscores) {
			// '_' marks a possible break; it is shown as '-' only at the end of a line.
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < len; i++) {
				char c;
				if ((c = s.charAt(start + i)) == '_') {
					if (i == len - 1) {
						buffer.append('-');
					}
				} else {
					buffer.append(c);
				}
			}
			s = buffer.toString();
			start = 0;
			fullLen = len = s.length();
		}
		int end = start + len;
		int tag;
		if ((tag = findStringTag(s, 'r', start, end)) >= start) {
			end = tag + 3;
		}
		if (textAlign != '\0') {
			if (textAlign == 'c') {
				// 'c' forces horizontal centring; 'l' and 'i' force left alignment, and 'i'
				// indents by 12 pixels unless the tag itself lies inside this line.
				align = (align | 1) & ~0xc;
			} else {
				align = (align | 4) & ~9;
				if (textAlign == 'i') {
					int index = s.indexOf("{i}", start);
					boolean tagInside = start < index && index < start + len && s.charAt(index - 1) != '}';
					if (!tagInside) {
						x += 12;
					}
				}
			}
		}
		if ((align & 1) != 0) {
			// Centres within width using the full segment length, plus 2 pixels.
			x = (width - measureText(font, s, start, fullLen) >> 1) + 2;
			align &= ~1;
		} else if ((align & 8) != 0) {
			x += width;
		}
		int pos = start;
		for (int open = s.indexOf('{', pos); open >= 0 && open < end; open = s.indexOf('{', pos)) {
			x += drawText(font, g, s, pos, open - pos, x, y, align);
			if ((pos = s.indexOf('}', pos)) < 0 || pos >= end) {
				pos = end;
				break;
			}
			if (s.charAt(pos - 1) == 't') {
				x = (x / 12 + 1) * 12;
			}
			pos++;
		}
		drawText(font, g, s, pos, end - pos, x, y, align);
		if (end < start + len) {
			drawSegment(g, font, s, end, len + start - end, limit, 0, y, 24, hasUnderscores, width);
		}
	}

	// Finds the nearest {l}, {c} or {i} tag before the given position on the current line.
	private static final void setAlign(String s, int from) {
		for (int i = from; i >= 0; i--) {
			char ch;
			if ((ch = s.charAt(i)) == '|') {
				textAlign = '\0';
				return;
			}
			char tag;
			if (ch == '}' && i > 1 && s.charAt(i - 2) == '{' && ((tag = s.charAt(i - 1)) == 'l' || tag == 'c' || tag == 'i')) {
				textAlign = tag;
				return;
			}
		}
		textAlign = '\0';
	}

	public static ScrollText newScrollText() {
		ScrollText item;
		(item = new ScrollText(0)).pageMode = true;
		return item;
	}

	// Writes a palette PNG (IHDR, PLTE, tRNS, one stored zlib block in IDAT, IEND) and returns its size.
	public static final int encodePng(byte out[], byte pixels[], int width, int height, byte palette[], int transform) {
		// Transform values 1 and 3 are quarter turns, so output width and height are swapped.
		boolean swap = (transform & 3) == 1 || (transform & 3) == 3;
		int w = swap ? height : width;
		int h = swap ? width : height;
		int chunkStart = writeInt(out, writeInt(out, writeInt(out, 0, -1991225785), 218765834), 13);
		int pos = writeInt(out, writeInt(out, writeInt(out, writeInt(out, chunkStart, 1229472850), w), h), 134414336);
		out[pos++] = 0;
		// Each CRC covers the chunk type and data but not the length, so chunkStart is set just
		// after each length is written.
		pos = writeInt(out, writeInt(out, pos, (int) crc32(out, chunkStart, pos - chunkStart)), palette.length);
		chunkStart = pos;
		pos = writeInt(out, pos, 1347179589);
		for (int i = 0; i < palette.length; i++) {
			out[pos++] = palette[i];
		}
		pos = writeInt(out, writeInt(out, pos, (int) crc32(out, chunkStart, pos - chunkStart)), 1);
		chunkStart = pos;
		pos = writeInt(out, pos, 1951551059);
		// A single 0 in the transparency chunk makes palette index 0 fully transparent.
		out[pos++] = 0;
		pos = writeInt(out, pos, (int) crc32(out, chunkStart, pos - chunkStart));
		byte rows[] = identity(pixels);
		// Each row is a filter byte of 0 (no filter) followed by w palette indices; a 16 by 16
		// image gives 272 bytes.
		int dataSize = w * h + h;
		// 11 = 2 zlib header bytes + 5 stored-block header bytes + 4 Adler-32 bytes.
		pos = writeInt(out, pos, 11 + dataSize);
		chunkStart = pos;
		pos = writeInt(out, pos, 1229209940);
		out[pos++] = 120;
		out[pos++] = -38;
		// One stored deflate block marked final; its length and one's complement follow in
		// little-endian order.
		out[pos++] = 1;
		out[pos++] = (byte) dataSize;
		out[pos++] = (byte) (dataSize >>> 8);
		out[pos++] = (byte) (dataSize ^ 0xff);
		out[pos++] = (byte) (dataSize >>> 8 ^ 0xff);
		int dataStart = pos;
		for (int row = 0; row < h; row++) {
			out[pos++] = 0;
			if (swap) {
				// A quarter turn of the pixels: transform 1 turns them clockwise, 3 the other way.
				for (int col = 0; col < w; col++) {
					out[pos++] = rows[(transform & 3) == 1 ? (w - 1 - col) * h + row : col * h + h - 1 - row];
				}
				continue;
			}
			System.arraycopy(rows, row * w, out, pos, w);
			pos += w;
		}
		// The zlib checksum covers the raw rows, filter bytes included.
		pos = writeInt(out, pos, (int) adlerOf(out, dataStart, pos - dataStart));
		pos = writeInt(out, writeInt(out, pos, (int) crc32(out, chunkStart, pos - chunkStart)), 0);
		chunkStart = pos;
		pos = writeInt(out, pos, 1229278788);
		return writeInt(out, pos, (int) crc32(out, chunkStart, pos - chunkStart));
	}

	private static byte[] identity(byte in[]) {
		return in;
	}

	/**
	 * Standard CRC-32 with the reflected 0xedb88320 polynomial; the table is built on first use
	 * and the result is returned unsigned in a long.
	 */
	public static long crc32(byte buf[], int off, int len) {
		int crc = -1;
		if (crcTable == null) {
			crcTable = new int[256];
			for (int n = 0; n < 256; n++) {
				int c = n;
				for (int k = 7; k >= 0; k--) {
					if ((c & 1) != 0) {
						c = 0xedb88320 ^ c >>> 1;
					} else {
						c >>>= 1;
					}
				}
				crcTable[n] = c;
			}
		}

		while (--len >= 0) {
			crc = crcTable[(crc ^ buf[off++]) & 0xff] ^ crc >>> 8;
		}
		return ~crc & 0xffffffffL;
	}

	/**
	 * zlib Adler-32 with running sums in static fields, so calls with reset false continue the
	 * last sum. 5552 is zlib's limit on bytes summed before sumB could overflow, and 65521 is its
	 * modulus.
	 */
	public static long adler32(boolean reset, byte b[], int off, int len) {
		if (reset) {
			adlerSeed = 1;
			sumA = adlerSeed & 0xffff;
			sumB = adlerSeed >>> 16;
		}
		while (len > 0) {
			int chunk = len < 5552 ? len : 5552;
			len -= chunk;
			while (--chunk >= 0) {
				sumA += b[off++] & 0xff;
				sumB += sumA;
			}
			sumA %= 65521;
			sumB %= 65521;
		}

		return (sumB << 16 | sumA) & 0xffffffffL;
	}

	public static long adlerOf(byte buf[], int off, int len) {
		return adler32(true, buf, off, len);
	}

	/**
	 * Fills all five scroll text slots with packed bounds, body font 6, heading font 0 and
	 * more-action 14.
	 */
	public static void initMenuItems() {
		setMenuItem(newScrollText(), 0, 3377961720348740L, 6, 0, 14);
		setMenuItem(newScrollText(), 1, 3378129224073247L, 6, 0, 14);
		setMenuItem(newScrollText(), 2, 3377961720348740L, 6, 0, 14);
		setMenuItem(newScrollText(), 3, 563405225197595L, 6, 0, 14);
		setMenuItem(newScrollText(), 4, 13229779177177115L, 6, 0, 14);
	}

	public final String getScreenText() {
		switch (currentMode()) {
			case 6:
				return getVersionText();

			case 9:
				return getHelpTopicText();

			case 12:
				return getPauseHelpTopicText();

			case 29:
				return getHowToPlayText();

			case 30:
				return getScoreText();

			case 32:
				return getLevelScoreText();

			case 36:
				return getPendingText();

			case 37:
				return getResultsText();

			case 38:
				return getSecondHowToPlayText();

			case 41:
				return getHardUnlockedText();

			case 42:
				return getAllLevelsDoneText();

			case 43:
				return getDemoOverText();

			case 44:
				return getDemoExitText();

			case 45:
				return getLevelIntroText();

			default:
				return null;
		}
	}

	/**
	 * List screens 8 and 11 keep their choice in menuValue and 32 in selectedLevel; other screens
	 * use their per-screen selection.
	 */
	public static final int selectedMenuItem() {
		switch (currentMode()) {
			case 8:
				return menuValue;

			case 11:
				return menuValue;

			case 32:
				return selectedLevel;

			default:
				return getSelectedIndex();
		}
	}

	/**
	 * The menu is refreshed only when the value actually changes.
	 */
	public static final void setMenuValue(int value) {
		int previous = selectedMenuItem();
		switch (currentMode()) {
			case 8:
				menuValue = value;
				break;

			case 11:
				menuValue = value;
				break;

			case 32:
				selectedLevel = value;
				break;

			default:
				setSelectedIndex(value);
				break;
		}
		if (value != previous) {
			refreshMenu();
		}
	}

	public static final int getMenuCount() {
		switch (currentMode()) {
			case 8:
				return GameScreen.helpTopicCount();

			case 11:
				return GameScreen.helpTopicCount();

			case 32:
				return GameScreen.getFirstLockedLevel();

			default:
				return getQueueCount();
		}
	}

	public static final int getMenuItemFlags(int index) {
		switch (currentMode()) {
			case 32:
				return 0;

			default:
				return GameScreen.menuItemState(index);
		}
	}

	public static final String getMenuLabel(int index) {
		switch (currentMode()) {
			case 8:
				return GameScreen.getHelpTopicLabel(index);

			case 11:
				return GameScreen.getHelpTopicLabel(index);

			case 32:
				return GameScreen.getLevelName(index);

			default:
				return getQueuedLabel(index);
		}
	}

	/**
	 * Maps a worker slot to its job: 0 loads resources, 2 runs the watchdog, 1 has none.
	 */
	public final void runTask(int index) {
		switch (index) {
			case 0:
				runLoading();
				return;

			case 1:
				return;

			case 2:
				watchdogLoop();
				break;

			default:
				break;
		}
	}

	/**
	 * The thread finds its own slot; when the slot was replaced while it ran, it leaves the newer
	 * thread's entry alone.
	 */
	public final void run() {
		int index;
		synchronized (threads) {
			if ((index = currentThreadIndex()) == -1) {
				return;
			}
		}
		try {
			runTask(index);
		} catch (Exception ex) {
		}
		synchronized (threads) {
			if (!isThreadStale(index)) {
				clearThread(index);
			}
		}
	}

	public static final boolean isThreadStale(int index) {
		boolean stale;
		synchronized (threads) {
			stale = threads[index] != Thread.currentThread();
		}
		return stale;
	}

	public static final void clearThread(int index) {
		synchronized (threads) {
			threads[index] = null;
		}
	}

	public static final void startThread(int index) {
		startThreadWithPriority(index, 1);
	}

	/**
	 * Storing the new thread before starting it makes any earlier thread in the slot stale, which
	 * stops a watchdog loop.
	 */
	public static final void startThreadWithPriority(int index, int priority) {
		Thread thread;
		(thread = new Thread(app)).setPriority(priority);
		synchronized (threads) {
			threads[index] = thread;
		}
		thread.start();
	}

	private static final int currentThreadIndex() {
		Thread thread = Thread.currentThread();
		for (int i = 0; i < threads.length; i++) {
			if (threads[i] == thread) {
				return i;
			}
		}

		return -1;
	}

	public void destroyApp(boolean unconditional) {
		onDestroy();
	}

	public void startApp() {
		onStart();
	}

	public static void drawSplashFrame() {
		drawSplash();
	}

	/**
	 * Runs on worker slot 0: after a short wait it starts the watchdog and loads fonts, outfits,
	 * menu items, the sound table and string offsets. It then sleeps until 3000 time units have
	 * passed on this screen and fires action 60 under the lock.
	 */
	public final void runLoading() {
		try {
			Thread.sleep(500L);
		} catch (Exception ex) {
		}
		startThread(2);
		loadFonts();
		loadOutfits();
		initMenuItems();
		loadSoundsNow();
		loadStringOffsets();
		// getElapsed is capped by the screen deadline, and waiting stops once less than 100
		// remain.
		for (int remaining = 3000 - getElapsed(); remaining >= 100; remaining = 3000 - getElapsed()) {
			try {
				Thread.sleep(remaining);
			} catch (Exception exception) {
			}
		}
		synchronized (lock) {
			executeAction(60);
		}
	}

	public static void clearSplash() {
		splashImages = null;
	}

	public static final void loadSplash() {
		splashImages = new Image[1];
		splashImages[0] = createImage("/splash.png");
		initScreenFlags();
	}

	/**
	 * Redraws the centred splash on a full repaint or when the shown image changes, and frees the
	 * image before the new one.
	 */
	private static final void drawSplash() {
		int elapsed = getElapsed();
		int index = splashIndex;
		if (elapsed - splashTime > 3000 && index < 0) {
			index++;
		}
		if (isFullRepaint() || index != splashIndex) {
			clearScreen();
			graphics.drawImage(splashImages[index], 64, 72, 3);
			if (splashIndex != index) {
				splashIndex = index;
				splashTime = elapsed;
				if (splashIndex > 0) {
					splashImages[splashIndex - 1] = null;
				}
			}
		}
	}

	private static final void clearScreen() {
		setClip(graphics, 0, 0, 128, 144);
		graphics.setColor(0xffffff);
		fillRect(graphics, 0, 0, 128, 144);
	}

	public void pauseApp() {
		synchronized (lock) {
			pauseGameAuto();
		}
	}

	private static boolean canResume() {
		return true;
	}

	// A long gap between ticks means the device suspended the application, so the game is paused.
	public final void watchdogLoop() {
		while (!isThreadStale(2)) {
			long now = System.currentTimeMillis();
			if (lastTickTime != 0L && now - lastTickTime > 3000L && canResume()) {
				pauseAfterIdle();
				lastTickTime = 0L;
			}
			lastTickTime = now;
			try {
				Thread.sleep(200L);
			} catch (Exception exception) {
			}
		}
	}

	public static final void incrementCounter() {
		synchronized (lock) {
			frames++;
		}
	}

	/**
	 * Returns only after whoever holds the lock has finished its frame or event.
	 */
	public static final void syncFrame() {
		synchronized (lock) {
		}
	}

	public static final void pauseSync() {
		synchronized (lock) {
			pauseGameAuto();
		}
	}

	public static final void unpause() {
		resumeGame(false);
	}

	/**
	 * Update and draw run under the lock, so key and command handlers never see a half-done frame;
	 * the debug overlays are drawn last, on top.
	 */
	public static final void paintFrame(Graphics g, int w, int h) {
		synchronized (lock) {
			drawGameFrame(g, w, h);
			if (isPaused()) {
				drawPauseHud(g);
			}
			drawGlyphs(g, w, h);
			drawMessage(g, w, h);
		}
	}

	private static final void drawPauseHud(Graphics g) {
		// The pause bar is 48 pixels tall at the bottom of the screen.
		int barHeight = max(44, 48);
		g.setColor(0x111111);
		fillRect(g, 0, 144 - barHeight, 128, barHeight);
		g.setColor(0xcccccc);
		drawLine(g, 1, 144 - barHeight + 2, 126, 144 - barHeight + 2);
		g.setFont(defaultFont());
		g.drawString(pausedLabel(), 64, 144 - barHeight + 6, 17);
	}

	public static final boolean isPaused() {
		if (appState == 2) {
			return true;
		}
		return false;
	}

	/**
	 * Only a paused app resumes: the clock, timer and sound restart and a full repaint is
	 * requested. The argument is not used.
	 */
	public static final void resumeGame(boolean flag) {
		clearHeldActions();
		clearHeldKeys();
		if (appState == 2) {
			appState = 1;
			startClockNow();
			app.startTimer();
			resumeSound();
			markRedraw(true);
			screen.repaintFrame();
		}
	}

	/**
	 * Only a running app pauses, and pauseLocked blocks it; the order of stopping sound, clock and
	 * timer mirrors resumeGame.
	 */
	public static final void pauseGameAuto() {
		if (pauseLocked) {
			return;
		}
		if (appState == 1) {
			appState = 2;
			clearHeldActions();
			clearHeldKeys();
			pauseSound();
			markRedraw(true);
			stopClockNow();
			app.stopTimer();
			app.refreshCommands();
			screen.repaintFrame();
		}
	}

	public static void pauseAfterIdle() {
		synchronized (lock) {
			pauseGameAuto();
		}
	}

	/**
	 * On screen 7 the playing sound is left alone.
	 */
	public final void onDestroy() {
		synchronized (lock) {
			pauseClockNow();
			cancelTask();
			if (currentMode() == 7) {
				return;
			}
			stopSound();
		}
	}

	/**
	 * Runs once: appState is set to paused first so that resumeGame goes through its full resume
	 * path.
	 */
	public final void onStart() {
		synchronized (lock) {
			if (appState == 0) {
				appState = 2;
				init((GameScreen) this);
				createTimer();
				loadDatabase();
				initCommands();
				resumeGame(true);
				display.setCurrent(screen);
				loadSplash();
			}
		}
	}

	public static final int getTime() {
		return clock.currentTime;
	}

	/**
	 * Time on the current screen, capped at the screen's duration.
	 */
	public static final int getElapsed() {
		return min(getTime() - screenStart, deadline - screenStart);
	}

	public static final int getRemaining() {
		return deadline - screenStart;
	}

	public static final int currentMode() {
		return currentScreen;
	}

	public static final TimeSource clockSource() {
		return clock;
	}

	/**
	 * Slot 0 is preferred, then slot 5; null when both are empty.
	 */
	public static final String leftLabel() {
		int action;
		if ((action = menuSlots[0]) == -128) {
			action = menuSlots[5];
		}
		if (action == -128) {
			return null;
		}
		return getMenuString(action);
	}

	public static final String rightLabel() {
		int action;
		if ((action = menuSlots[1]) == -128) {
			action = menuSlots[3];
		}
		if (action == -128) {
			return null;
		}
		return getMenuString(action);
	}

	public static final boolean triggerCommand(int slot) {
		int action;
		if ((action = menuSlots[slot]) == -128) {
			return false;
		}
		executeAction(action);
		return true;
	}

	public static final int getQueueCount() {
		return queueCount;
	}

	public static final int getSelectedIndex() {
		return screenSelections[currentScreen];
	}

	public static final void setSelectedIndex(int index) {
		screenSelections[currentScreen] = index;
		markRedraw(false);
	}

	public static final String getQueuedLabel(int index) {
		return getMenuString(queuedActions[index]);
	}

	public static final int getQueuedAction(int index) {
		if (queueCount <= index) {
			return -128;
		}
		return queuedActions[index];
	}

	/**
	 * force is sticky until the next draw, so a later unforced mark can't cancel it.
	 */
	public static final void markRedraw(boolean force) {
		redrawPending = true;
		redrawForce = redrawForce || force;
	}

	/**
	 * Column 1 of the screen table: a non-zero low byte makes the screen redraw every frame.
	 */
	private static final boolean needsRedraw() {
		boolean animated = (dbValue(0, currentScreen, 1) & 0xff) != 0;
		if (!redrawPending && !animated && !isPaused()) {
			return false;
		}
		return true;
	}

	public static final boolean isFullRepaint() {
		if (!wasDirty && !isPaused()) {
			return false;
		}
		return true;
	}

	public static final void startClockNow() {
		clock.start();
	}

	public static final void stopClockNow() {
		clock.stop();
	}

	public static final void pauseClockNow() {
		clock.pause();
	}

	// Moves to another screen; going forward records where to come back to, going back unwinds that.
	private static final void switchScreen(int target, boolean back) {
		int previous = currentScreen;
		if (!back) {
			if (historyStack[target] != 0) {
				int next;
				for (int k = previous; k != target && k != 0; k = next) {
					next = historyStack[k];
					historyStack[k] = 0;
				}
			} else {
				historyStack[target] = previous;
			}
		} else {
			historyStack[previous] = 0;
		}
		// The old screen's leave action runs before currentScreen changes and the new one's enter
		// action after, with menu refreshes held off in between.
		suppressSave = true;
		leaveScreen();
		currentScreen = target;
		enterScreen();
		suppressSave = false;
		app.refreshCommands();
		markRedraw(previous != target);
	}

	private static final boolean tryMenuAction(int slot) {
		if (menuSlots[slot] != -128) {
			triggerCommand(slot);
			clearHeldKeys();
			return true;
		}
		return false;
	}

	/**
	 * Fire runs soft key slot 5; otherwise the negated game action is looked up as an option of
	 * the current screen.
	 */
	public static final boolean handleSpecialKey(int action) {
		if (action == 8 && tryMenuAction(5)) {
			return true;
		}
		if (action == -8 && tryMenuAction(4)) {
			return true;
		}
		if (executeAction(-action)) {
			return true;
		}
		return false;
	}

	public static final void setPendingAction(int action) {
		pendingAction = action;
	}

	public static final boolean runPendingAction() {
		if (pendingAction != -1) {
			return executeAction(pendingAction);
		}
		return false;
	}

	/**
	 * List cursor moves are applied first. A matching scroll text more-action pages the text.
	 * Otherwise the option for this screen and action gives a condition (byte 0), a state action
	 * (byte 1) and a result (upper bits). An action with no option row yields 0, whose result
	 * returns false, and the result is skipped when the state action already switched screens.
	 */
	public static final boolean executeAction(int action) {
		pendingAction = -1;
		if (menuLimit > 0) {
			int previous = menuSelection;
			menuSelection = cycleIndex(menuSelection, menuLimit, true);
			if (menuSelection != previous) {
				markRedraw(false);
				setMenuValue(menuSelection);
			}
		}
		if (activeMenuItem != null && activeMenuItem.getMoreAction() == action) {
			activeMenuItem.update();
			updateMenuItem();
			return true;
		}
		int screenBefore = currentScreen;
		int option;
		if (!conditionMet((option = getOptionValue(action)) & 0xff)) {
			return false;
		}
		runStateAction(option >> 8 & 0xff);
		if (screenBefore == currentScreen) {
			return applyResult(option >> 16);
		}
		return false;
	}

	/**
	 * Runs one state action by id from the tables. The loading cases poll prepareResources each
	 * frame and queue action 59 once it returns true.
	 */
	private static final void runStateAction(int action) {
		switch (action) {
			case 1:
				GameScreen.resetProgress();
				GameScreen.resetLevelScores();
				GameScreen.readCheatProperty();
				GameScreen.readDemoProperty();
				GameScreen.readGameLinkProperties();
				GameScreen.starShifts = new int[21];
				GameScreen.enterGame();
				EffectPool.resetPool();
				GameScreen.backgroundColor = Palette.altColors[0];
				GameScreen.starColor = Palette.colors[0];
				GameScreen.startTime = 0;
				return;

			case 2:
				playSoundNow(0);
				if (GameScreen.startTime == 0) {
					GameScreen.startTime = getTime();
					for (int k = 0; k < 21; k++) {
						GameScreen.starShifts[k] = 6 + randomBelow(3);
					}
				}
				return;

			case 3:
				if (getElapsed() > 1000 && isDemoMode()) {
					silenceAll();
				}
				if (prepareResources(3)) {
					GameScreen.requestedActions = 0;
					setPendingAction(59);
				}
				return;

			case 4:
				if (getElapsed() > 1000 && isDemoMode()) {
					silenceAll();
				}
				if (prepareResources(16)) {
					System.gc();
					GameScreen.requestedActions = 0;
					setPendingAction(59);
				}
				return;

			case 5:
				stopSoundAll();
				return;

			case 6:
				playSoundNow(0);
				return;

			case 7:
				clearSplash();
				return;

			case 8:
				GameScreen.requestedActions = 2;
				if (prepareResources(1)) {
					GameScreen.requestedActions = 0;
					setPendingAction(59);
				}
				return;

			case 9:
				setMusicOn(true);
				return;

			case 10:
				setMusicOn(false);
				return;

			case 11:
				return;

			case 12:
				setMusicOn(!isSoundEnabled());
				markRedraw(true);
				return;

			case 13: {
				int mask = getFlagMask();
				GameScreen.requestedActions = 32;
				if (getElapsed() > 1000 && isDemoMode()) {
					silenceAll();
				}
				if (prepareResources(mask)) {
					GameScreen.requestedActions = 0;
					setPendingAction(59);
				}
				return;
			}

			case 14:
				GameScreen.requestedActions = 1;
				if (getElapsed() > 1000 && isDemoMode()) {
					silenceAll();
				}
				if (prepareResources(3)) {
					GameScreen.requestedActions = 0;
					setPendingAction(59);
				}
				return;

			case 15:
				return;

			// Per-frame game view: the game is started if needed, then the view eases towards the
			// aim point.
			case 16: {
				if (GameScreen.gameState < 2) {
					if (GameScreen.gameState < 1) {
						GameScreen.enterGame();
					}
					GameScreen.startGame();
					GameScreen.gameState = 2;
				}
				clearHeldActions();
				clearHeldKeys();
				GameScreen.resumeClocks();
				GameScreen.gameState = 3;
				int margin = GameScreen.cameraOffset;
				GameScreen.projectToScreen(GameScreen.playerX - margin, GameScreen.playerY - margin);
				int oldX = GameScreen.projX;
				int oldY = GameScreen.projY;
				// 72 is half the screen height.
				GameScreen.playerNearTop = GameScreen.projY - GameScreen.mapOriginY <= 72;
				GameScreen.projectToScreen(GameScreen.aimX, GameScreen.aimY);
				// Ease the view a sixteenth of the way towards the target.
				int x = oldX - (oldX - GameScreen.projX >> 4);
				int y = oldY - (oldY - GameScreen.projY >> 4);
				if (EffectPool.shaking) {
					x += -1 + randomBelow(3);
					y += -1 + randomBelow(3);
				}
				GameScreen.setView(x, y);
				return;
			}

			case 17:
				GameScreen.updateFrame();
				return;

			case 18:
				GameScreen.finishLevel();
				GameScreen.gameState = 4;
				return;

			case 19: {
				int extra;
				switch (GameScreen.currentLevel()) {
					case 3:
					case 9:
					case 16:
						extra = 4194304;
						break;

					case 5:
					case 7:
						extra = 16777216;
						break;

					case 8:
					case 18:
						extra = 2097152;
						break;

					case 13:
					case 14:
					case 15:
						extra = 8388608;
						break;

					default:
						extra = 0;
						break;
				}
				// Certain levels add an extra resource group to the base mask 5.
				int mask = 5 | extra;
				GameScreen.requestedActions = 16;
				if (getElapsed() > 1000 && isDemoMode()) {
					silenceAll();
				}
				if (prepareResources(mask)) {
					GameScreen.requestedActions = 0;
					setPendingAction(59);
				}
				return;
			}

			case 20: {
				int mask = 9 | GameScreen.getLevelFlags();
				if (getElapsed() > 1000 && isDemoMode()) {
					silenceAll();
				}
				if (prepareResources(mask)) {
					GameScreen.requestedActions = 0;
					setPendingAction(59);
				}
				return;
			}

			case 21:
				GameScreen.pauseClocks();
				GameScreen.leaveGame();
				return;

			case 22:
				GameScreen.pauseClocks();
				return;

			case 23:
				GameScreen.pauseClocks();
				GameScreen.leaveGame();
				selectedLevel++;
				return;

			case 24: {
				GameScreen.firstRun = false;
				GameScreen.cheatActive = false;
				if (!GameScreen.demoMode) {
					GameScreen.pointsBeforeBonus = GameScreen.score;
					if (GameScreen.currentLevel() != 9) {
						GameScreen.score += GameScreen.escapeBonus();
						GameScreen.score += GameScreen.accuracyBonus();
						GameScreen.score += GameScreen.comboBonus();
					} else {
						GameScreen.score += GameScreen.livesBonus();
					}
					GameScreen.score = max(GameScreen.score, 0);
					GameScreen.newHighScore = false;
					// Levels are stored six per difficulty, so level 2 on difficulty 1 uses slot
					// 8.
					int slot = GameScreen.currentLevel() + GameScreen.difficulty * 6;
					if (GameScreen.levelScores[slot] < GameScreen.score) {
						GameScreen.levelScores[slot] = GameScreen.score;
						GameScreen.newHighScore = true;
					}
				}
				if (GameScreen.levelFinished && !GameScreen.isLevelLost()) {
					if (GameScreen.currentLevel() < 5) {
						GameScreen.unlockedLevels[GameScreen.currentLevel() + 1 + GameScreen.difficulty * 6] = true;
					} else if (!GameScreen.cheatsUnlocked) {
						GameScreen.cheatsUnlocked = true;
						GameScreen.cheatActive = true;
						// Index 6 is the first level of the second difficulty row.
						GameScreen.unlockedLevels[6] = true;
					}
					if (GameScreen.livesLost == 0) {
						GameScreen.starredLevels[GameScreen.currentLevel() + GameScreen.difficulty * 6] = true;
					}
				}
				return;
			}

			case 25: {
				int mask = 9 | GameScreen.getLevelFlags();
				GameScreen.requestedActions = 1;
				if (getElapsed() > 1000 && isDemoMode()) {
					silenceAll();
				}
				if (prepareResources(mask)) {
					// Forces the progress bar to show full.
					stats[1] = stats[0];
					GameScreen.requestedActions = 0;
					setPendingAction(59);
				}
				return;
			}

			case 26:
				// Selects the last unlocked level before the first locked one.
				for (int k = 0; k < 6; k++) {
					if (!GameScreen.unlockedLevels[k + GameScreen.difficulty * 6]) {
						return;
					}
					selectedLevel = k;
				}
				return;

			case 27: {
				int next;
				if ((next = clampIndex(selectedLevel, GameScreen.firstLockedLevel(), true, GameScreen.isRightHeld(false) ? 1 : GameScreen.isLeftHeld(false) ? -1 : 0)) != selectedLevel) {
					selectedLevel = next;
					clearHeldKeys();
					markRedraw(true);
					refreshMenu();
				}
				return;
			}

			case 28: {
				if (GameScreen.backgroundImage == null) {
					GameScreen.backgroundImage = Image.createImage(155, 155);
					GameScreen.mapGraphics = GameScreen.backgroundImage.getGraphics();
				}
				GameScreen.spareValue = 0;
				// integerSqrt(12012) is 109.
				int root = integerSqrt(12012);
				GameScreen.projectToScreen(0, root * 69632 / 13);
				GameScreen.mapOriginY = GameScreen.projY + 1;
				GameScreen.mapOriginX = GameScreen.projX + 1;
				GameScreen.cameraOffset = dbValue(9, 0, 0) >> 1;
				int columns = GameScreen.mapColumns;
				int rows = GameScreen.mapRows;
				// Isometric map: each step moves 9 pixels on both axes.
				for (int row = 0; row < rows; row++) {
					int py = -GameScreen.mapOriginY * 10 + row * 90;
					int px = GameScreen.isoOffset * 10 - GameScreen.mapOriginX * 10 - row * 90;
					for (int col = 0; col < columns; col++) {
						int x = px / 10;
						int y = py / 10;
						GameScreen.drawTile(GameScreen.mapGraphics, col, row, x, y);
						if (GameScreen.tileMap[row * GameScreen.mapColumns + col] == 76) {
							drawIcon(GameScreen.mapGraphics, 18, x, y);
						}
						px += 90;
						py += 90;
					}
				}
				GameScreen.mapGraphics.setClip(0, 0, 155, 155);
				return;
			}

			case 29: {
				int sound = 4;
				switch (GameScreen.currentLevel()) {
					case 0:
					case 4:
					case 5:
					case 18:
						sound = 8;
						break;

					case 2:
					case 6:
					case 8:
					case 11:
					case 17:
						sound = 6;
						break;

					case 9:
					case 13:
					case 14:
						sound = 2;
						break;

					default:
						break;
				}
				playSoundNow(sound);
				return;
			}

			case 30:
				GameScreen.difficulty = 0;
				return;

			case 31:
				GameScreen.difficulty = 1;
				return;

			case 32:
				stopSoundAll();
				return;

			case 33: {
				int sound = 4;
				switch (GameScreen.currentLevel()) {
					case 0:
					case 4:
					case 5:
					case 18:
						sound = 8;
						break;

					case 2:
					case 6:
					case 8:
					case 11:
					case 17:
						sound = 6;
						break;

					case 9:
					case 13:
					case 14:
						sound = 2;
						break;

					default:
						break;
				}
				playSoundNow(sound);
				clearHeldActions();
				clearHeldKeys();
				return;
			}

			case 34:
				playSoundNow(2);
				return;

			case 35:
				GameScreen.requestedActions = 1;
				if (getElapsed() > 1000 && isDemoMode()) {
					silenceAll();
				}
				if (prepareResources(35)) {
					GameScreen.requestedActions = 0;
					setPendingAction(59);
				}
				return;

			case 36:
				GameScreen.hasPendingText = false;
				return;

			case 37:
				app.selectCurrent();
				return;

			case 38:
				app.changeLanguage();
				return;

			case 39:
				if (prepareResources(65)) {
					GameScreen.requestedActions = 0;
					setPendingAction(59);
				}
				return;

			case 40:
				silenceAll();
				return;

			case 41:
				GameScreen.restartGame();
				break;

			default:
				break;
		}
	}

	/**
	 * 0xff in the screen table means the screen starts no worker thread.
	 */
	private static final void startThreadIfAny(int index) {
		if (index == 0xff) {
			return;
		}
		startThread(index);
	}

	private static final void runSelected() {
		int selected = screenSelections[currentScreen];
		executeAction(queuedActions[selected]);
	}

	// Result codes: 0 none, -3 handled, -2 run the selected entry, -1 exit, -4 back, 49 and up a chain, else a screen.
	private static final boolean applyResult(int result) {
		if (result == 0) {
			return false;
		}
		if (result == -3) {
			return true;
		}
		if (result == -2) {
			runSelected();
		} else if (result == -1) {
			exitGame();
		} else if (result == -4) {
			switchScreen(historyStack[currentScreen], true);
		} else if (result >= 49) {
			runChain(result);
		} else {
			switchScreen(result, false);
		}
		return true;
	}

	/**
	 * Resets the screen and menu before notifying the platform, so no later frame acts on the old
	 * screen.
	 */
	private static final void exitGame() {
		currentScreen = 0;
		resetMenu();
		app.destroyApp(true);
		app.notifyDestroyed();
	}

	/**
	 * Table 2 gives the first row of the chain in table 3; rows are tried in order until one's
	 * condition holds, and only that row's action and result are applied. The chain must end in a
	 * row whose condition always holds.
	 */
	private static final void runChain(int result) {
		int row = dbValue(2, result - 49, 0);
		while (true) {
			int entry;
			if (conditionMet((entry = dbValue(3, row, 0)) & 0xff)) {
				runStateAction(entry >> 8 & 0xff);
				applyResult(entry >>> 16);
				return;
			}
			row++;
		}
	}

	// Bit 7 of the condition inverts it.
	private static final boolean conditionMet(int condition) {
		boolean met = true;
		switch (condition & 0x7f) {
			case 1:
				met = true;
				break;

			case 2:
				met = GameScreen.currentLevel() == 5;
				break;

			case 3:
				met = GameScreen.newHighScore;
				break;

			case 4:
				met = GameScreen.unlockedLevels[selectedLevel + GameScreen.difficulty * 6];
				break;

			case 5:
				met = GameScreen.levelFinished && !GameScreen.isLevelLost();
				break;

			case 6:
				met = GameScreen.cheatsUnlocked;
				break;

			case 7:
				met = GameScreen.cheatActive;
				break;

			case 8:
				met = GameScreen.demoMode;
				break;

			case 9:
				met = initLanguage();
				break;

			case 10:
				met = GameScreen.gameLinkEnabled;
				break;

			default:
				break;
		}
		if (condition > 127) {
			if (!met) {
				return true;
			}
			return false;
		}
		return met;
	}

	/**
	 * lastRenderTime is updated even when nothing is drawn, so the timeout check in updateScreen
	 * still advances. wasDirty keeps this draw's force flag for isFullRepaint until the draw ends.
	 */
	public static final void drawScreen(Graphics g) {
		lastRenderTime = getTime();
		if (!needsRedraw()) {
			return;
		}
		redrawPending = false;
		wasDirty = redrawForce;
		redrawForce = false;
		drawFrame(g);
		switch (currentScreen) {
			case 1:
				fillScreen(GameScreen.backgroundColor);
				break;

			case 2:
				GameScreen.drawMenuScreen(null, false, false);
				break;

			case 3:
				GameScreen.drawMessageScreen(text(11));
				break;

			case 4:
				GameScreen.drawLoadingScreen(null);
				break;

			case 5:
				GameScreen.drawPlainScreen(text(45), true, false);
				break;

			case 6:
				GameScreen.drawScrollScreen(text(45), true, false);
				break;

			case 7:
				drawSplashFrame();
				break;

			case 8:
				GameScreen.drawMenuScreen(text(42), true, false);
				break;

			case 9:
				GameScreen.drawScrollScreen(GameScreen.getHelpTopicTitle(), true, false);
				break;

			case 10:
				GameScreen.drawGameWithScore();
				GameScreen.drawMenuScreen(text(0), false, true);
				break;

			case 11:
				GameScreen.drawMenuScreen(text(42), true, true);
				break;

			case 12:
				GameScreen.drawPausedScreen(GameScreen.getHelpTopicTitle());
				break;

			case 13:
				GameScreen.drawLoadingScreen(text(1));
				break;

			case 14:
				GameScreen.drawMessageScreen(text(79));
				break;

			case 15:
				GameScreen.drawMenuScreen(text(37), true, false);
				break;

			case 16:
				GameScreen.drawScreenBackground(text(37), false, false, false);
				break;

			case 17:
				GameScreen.drawStarLoadingScreen(text(1));
				break;

			case 18:
				GameScreen.drawStarLoadingScreen(text(1));
				break;

			case 19:
				GameScreen.drawStarLoadingScreen(text(5));
				break;

			case 20: {
				String s = GameScreen.levelName(selectedLevel);
				GameScreen.setText(text(2));
				replaceToken(GameScreen.textBuffer, 0, s);
				GameScreen.drawStarLoadingScreen(GameScreen.textBuffer.toString());
				break;
			}

			case 21: {
				String s = GameScreen.levelName(selectedLevel);
				GameScreen.setText(text(3));
				replaceToken(GameScreen.textBuffer, 0, s);
				GameScreen.drawStarLoadingScreen(GameScreen.textBuffer.toString());
				break;
			}

			case 22:
				GameScreen.drawStarLoadingScreen(text(5));
				break;

			case 23:
				GameScreen.drawStarLoadingScreen(text(1));
				break;

			case 24:
				GameScreen.drawMessageScreen(text(12));
				break;

			case 26:
				GameScreen.drawPlainScreen(text(4), true, false);
				break;

			case 27:
				GameScreen.drawPageScreen(text(4), true);
				break;

			case 28:
				GameScreen.drawPageScreen(text(4), true);
				break;

			case 29:
				GameScreen.drawPageScreen(text(4), true);
				break;

			case 30:
				GameScreen.drawPageScreen(text(4), true);
				break;

			case 31:
				GameScreen.drawMenuScreen(text(101), false, false);
				break;

			case 32: {
				GameScreen.drawMenuScreen("", false, false);
				// The selection is recorded here so the next frame can tell when it changes.
				if (GameScreen.needsFullRepaint() || GameScreen.lastSelection != selectedLevel) {
					GameScreen.lastSelection = selectedLevel;
				}
				// Arrows appear only when there is a level above or below the selection.
				int count = GameScreen.firstLockedLevel();
				if (selectedLevel > 0) {
					pushLayout(6755807463276547L);
					GameScreen.drawUpArrow();
					popLayout();
				}
				if (selectedLevel < count - 1) {
					pushLayout(6755970672033795L);
					GameScreen.drawDownArrow();
					popLayout();
				}
				pushLayout(3377948835446820L);
				drawTextBox(graphics, 0, 0, clipWidth, clipHeight, app.getLevelScoreText(), 0, 6, 24);
				popLayout();
				break;
			}

			case 33:
				GameScreen.drawGameWithScore();
				break;

			case 34:
				GameScreen.drawGameTextScreen(null, false);
				break;

			case 35:
				GameScreen.drawGameTextScreen(null, false);
				break;

			case 36:
				GameScreen.drawPausedScreen("");
				break;

			case 37:
				GameScreen.drawScrollScreen(text(GameScreen.levelFinished && !GameScreen.isLevelLost() ? 103 : 104), false, false);
				break;

			case 38:
				GameScreen.setText(text(84));
				replaceToken(GameScreen.textBuffer, 0, String.valueOf(GameScreen.score));
				GameScreen.drawCaptionScreen(text(100), false, GameScreen.textBuffer.toString(), false);
				break;

			case 39:
				GameScreen.drawMenuScreen(text(103), true, false);
				break;

			case 40:
				GameScreen.drawMenuScreen(text(104), true, false);
				break;

			case 41:
				GameScreen.drawScrollScreen("", true, false);
				break;

			case 42:
				GameScreen.drawScrollScreen(text(100), false, false);
				break;

			case 43:
				GameScreen.drawScrollTextOnly();
				break;

			case 44:
				GameScreen.drawScrollTextOnly();
				break;

			case 45:
				GameScreen.drawPausedScreen(null);
				break;

			case 46:
				drawLanguageMenu();
				break;

			case 47:
				GameScreen.drawStarLoadingScreen(text(1));
				break;

			case 48:
				pushLayout(8388752L);
				fillScreen(0x111111);
				graphics.drawImage(GameScreen.advertImage, clipWidth >> 1, clipHeight >> 1, 3);
				popLayout();
				break;

			default:
				break;
		}
		clearGraphics();
		wasDirty = false;
		screenDrawn = true;
	}

	public static final void tickClock() {
		clock.tick();
	}

	/**
	 * Column 0 of the screen table holds the per-frame action in byte 0, the leave action in byte
	 * 1, the enter action in byte 2 and the after-first-draw action in byte 3. Column 1 holds the
	 * worker thread in byte 1 and the duration in the upper 16 bits.
	 */
	public static final void updateScreen() {
		if (lastRenderTime >= deadline) {
			executeAction(57);
		}
		int flags;
		runStateAction((flags = dbValue(0, currentScreen, 0)) & 0xff);
		if (screenDrawn) {
			if (!drawActionDone) {
				drawActionDone = true;
				runStateAction(flags >>> 24);
			}
			if (!threadStarted) {
				threadStarted = true;
				startThreadIfAny(dbValue(0, currentScreen, 1) >> 8 & 0xff);
			}
		}
		if (activeMenuItem != null) {
			activeMenuItem.handleInput();
			updateMenuItem();
		}
	}

	/**
	 * When the scroll text's more-action changes, the select soft keys are replaced by it, or,
	 * when it goes away, the normal menu is rebuilt.
	 */
	private static void updateMenuItem() {
		if (activeMenuItem != null) {
			int cursor = activeMenuItem.getMoreAction();
			if (lastSelect != cursor) {
				removeAction(menuSlots[0]);
				removeAction(menuSlots[5]);
				if (cursor != -128) {
					lastSelect = cursor;
					addAction(cursor);
				} else {
					lastSelect = -128;
					refreshMenu();
				}
				app.refreshCommands();
			}
		}
	}

	/**
	 * The menu is rebuilt only when the offered actions differ from the current ones.
	 */
	public static final void refreshMenu() {
		if (!suppressSave) {
			if (!hasChanges()) {
				return;
			}
			resetMenu();
			refreshActions();
			app.refreshCommands();
		}
	}

	/**
	 * Clears the one-shot flags, runs the enter action and sets up either the scroll text or a
	 * list clamped to its current length, then builds the menu and starts the screen timer.
	 */
	private static final void enterScreen() {
		drawActionDone = false;
		screenDrawn = false;
		threadStarted = false;
		runStateAction(dbValue(0, currentScreen, 0) >> 16 & 0xff);
		int type;
		if ((type = dbValue(0, currentScreen, 2) & 0xff) == 1) {
			activeMenuItem = loadMenuItem();
		} else if (type == 2) {
			menuLimit = getMenuCount();
			menuSelection = selectedMenuItem();
			if (menuSelection >= menuLimit) {
				menuSelection = menuLimit - 1;
				setMenuValue(menuSelection);
			}
		}
		refreshActions();
		startScreenTimer();
	}

	/**
	 * The after-draw action still runs if the screen was left before it was drawn.
	 */
	private static final void leaveScreen() {
		int flags = dbValue(0, currentScreen, 0);
		if (!drawActionDone) {
			runStateAction(flags >>> 24);
			drawActionDone = true;
		}
		runStateAction(flags >> 8 & 0xff);
		if (activeMenuItem != null) {
			ScrollText.text = null;
		}
		activeMenuItem = null;
		menuLimit = 0;
		menuSelection = 0;
		resetMenu();
		clearTimes();
	}

	/**
	 * Option rows are keyed by screen in the low 16 bits and action above them, found by linear
	 * search.
	 */
	private static final int findOption(int action) {
		int key = currentScreen | action << 16;
		int count = dbRowCount(4);
		for (int row = 0; row < count; row++) {
			if (dbValue(4, row, 0) == key) {
				return row;
			}
		}

		return -1;
	}

	private static final int getOptionValue(int action) {
		int row;
		if ((row = findOption(action)) == -1) {
			return 0;
		}
		return dbValue(4, row, 1);
	}

	/**
	 * Fixed per-screen action masks, set before the first switch to screen 25.
	 */
	public static void initScreenFlags() {
		resetMenu();
		screenActionMasks[1] = 0L;
		screenActionMasks[2] = 294485234176L;
		screenActionMasks[3] = 192L;
		screenActionMasks[4] = 0L;
		screenActionMasks[5] = 0L;
		screenActionMasks[6] = 1024L;
		screenActionMasks[7] = 0L;
		screenActionMasks[8] = 1536L;
		screenActionMasks[9] = 1024L;
		screenActionMasks[10] = 1996490240L;
		screenActionMasks[11] = 1536L;
		screenActionMasks[12] = 1024L;
		screenActionMasks[13] = 0L;
		screenActionMasks[14] = 192L;
		screenActionMasks[15] = 12952012288L;
		screenActionMasks[16] = 0L;
		screenActionMasks[17] = 0L;
		screenActionMasks[18] = 0L;
		screenActionMasks[19] = 0L;
		screenActionMasks[20] = 0L;
		screenActionMasks[21] = 0L;
		screenActionMasks[22] = 0L;
		screenActionMasks[23] = 0L;
		screenActionMasks[24] = 192L;
		screenActionMasks[25] = 0L;
		screenActionMasks[26] = 0L;
		screenActionMasks[27] = 17408L;
		screenActionMasks[28] = 1024L;
		screenActionMasks[29] = 8193L;
		screenActionMasks[30] = 8193L;
		screenActionMasks[31] = 13194139534848L;
		screenActionMasks[32] = 1536L;
		screenActionMasks[33] = 131072L;
		screenActionMasks[34] = 192L;
		screenActionMasks[35] = 192L;
		screenActionMasks[36] = 1L;
		screenActionMasks[37] = 4097L;
		screenActionMasks[38] = 1L;
		screenActionMasks[39] = 2748779069952L;
		screenActionMasks[40] = 3298534883840L;
		screenActionMasks[41] = 1L;
		screenActionMasks[42] = 1L;
		screenActionMasks[43] = 36864L;
		screenActionMasks[44] = 4096L;
		screenActionMasks[45] = 1L;
		screenActionMasks[46] = 108086391056891904L;
		screenActionMasks[47] = 0L;
		screenActionMasks[48] = 1024L;
		switchScreen(25, false);
	}

	/**
	 * Adds every action whose mask bit is set and whose condition holds, then clamps the list
	 * selection to the new list length.
	 */
	private static final void refreshActions() {
		int i = 0;
		for (long bits = screenActionMasks[currentScreen]; bits != 0L; bits >>= 1) {
			if (bits % 2L != 0L && conditionMet(getOptionValue(i) & 0xff)) {
				addAction(i);
			}
			i++;
		}
		int selected;
		if ((selected = screenSelections[currentScreen]) > 0 && selected > queueCount - 1) {
			screenSelections[currentScreen] = queueCount - 1;
		}
		lastSelect = -128;
		updateMenuItem();
	}

	public static final void addAction(int action) {
		int slot;
		if ((slot = dbValue(1, action, 0)) == 2) {
			// Slot 2 in table 1 means a list entry, not a soft key.
			queuedActions[queueCount++] = action;
			return;
		}
		menuSlots[slot] = action;
	}

	public static final void removeAction(int action) {
		if (action == -128) {
			return;
		}
		int slot;
		if ((slot = dbValue(1, action, 0)) == 2) {
			for (int k = 0; k < queueCount; k++) {
				if (queuedActions[k] == action) {
					// Shifts the rest of the list down by one.
					System.arraycopy(queuedActions, k + 1, queuedActions, k, queuedActions.length - (k + 1));
					queueCount--;
					return;
				}
			}
			return;
		}
		menuSlots[slot] = -128;
	}

	/**
	 * True as soon as one action's condition no longer matches whether it is offered.
	 */
	private static final boolean hasChanges() {
		int i = 0;
		for (long bits = screenActionMasks[currentScreen]; bits != 0L; bits >>= 1) {
			if (bits % 2L != 0L) {
				if (conditionMet(getOptionValue(i) & 0xff)) {
					if (!isActionAdded(i)) {
						return true;
					}
				} else if (isActionAdded(i)) {
					return true;
				}
			}
			i++;
		}
		return false;
	}

	private static final boolean isActionAdded(int action) {
		int slot;
		if ((slot = dbValue(1, action, 0)) == 2) {
			boolean found = false;
			for (int k = 0; k < queueCount; k++) {
				if (queuedActions[k] == action) {
					found = true;
					break;
				}
			}
			if (found) {
				return true;
			}
			return false;
		}
		if (menuSlots[slot] == action) {
			return true;
		}
		return false;
	}

	/**
	 * The clock is ticked first so screenStart is current; the deadline is set only when the
	 * timeout option's condition holds, and a zero duration means no timeout.
	 */
	private static final void startScreenTimer() {
		clock.tick();
		screenStart = getTime();
		if (conditionMet(getOptionValue(57) & 0xff)) {
			int duration;
			if ((duration = dbValue(0, currentScreen, 1) >>> 16) > 0) {
				deadline = screenStart + duration;
				return;
			}
			deadline = Integer.MAX_VALUE;
		}
	}

	private static final void resetMenu() {
		queueCount = 0;
		for (int i = 0; i < menuSlots.length; i++) {
			menuSlots[i] = -128;
		}
	}

	/**
	 * Only these list screens take up and down keys; true when the selection moved, which stops
	 * the rest of key handling.
	 */
	public static final boolean checkMenuChange() {
		if (getQueueCount() == 0) {
			return false;
		}
		int current;
		int selected = current = getSelectedIndex();
		switch (currentScreen) {
			case 2:
			case 10:
			case 15:
			case 31:
			case 39:
			case 40:
				selected = cycleIndex(getSelectedIndex(), getQueueCount(), true);
				break;

			default:
				break;
		}
		if (selected != current) {
			setSelectedIndex(selected);
			return true;
		}
		return false;
	}

	/**
	 * Box kinds 1 to 4 are drawn by the subclass; other kinds draw nothing.
	 */
	public static final void drawItemIndex(int type, Graphics g, int x, int y, int w, int h, int frame) {
		switch (type) {
			case 1:
				app.drawHighlightBox(g, x, y, w, h, frame);
				return;

			case 2:
				app.drawBarTop(g, x, y, w, h, frame);
				return;

			case 3:
				app.drawBox(g, x, y, w, h, frame);
				return;

			case 4:
				app.drawBarBottom(g, x, y, w, h, frame);
				return;

			default:
				return;
		}
	}

	/**
	 * Like the built-in renderers, both return the width drawn.
	 */
	public abstract int drawCustomFont4(Graphics g, Object chars, int start, int count, int x, int y, int anchor);

	public abstract int drawCustomFont3(Graphics g, Object chars, int start, int count, int x, int y, int anchor);

	/**
	 * These texts reach scroll screens through getScreenText, picked by screen number.
	 */
	public abstract String getLevelIntroText();

	public abstract String getDemoExitText();

	public abstract String getDemoOverText();

	public abstract String getAllLevelsDoneText();

	public abstract String getHardUnlockedText();

	public abstract String getSecondHowToPlayText();

	public abstract String getResultsText();

	public abstract String getPendingText();

	public abstract String getLevelScoreText();

	public abstract String getScoreText();

	public abstract String getHowToPlayText();

	public abstract String getPauseHelpTopicText();

	public abstract String getHelpTopicText();

	public abstract String getVersionText();

}
