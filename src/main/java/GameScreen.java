/*
 * Keeps the game's world state in static parallel arrays over twenty entity slots, where slots
 * below ten hold actors (the player and enemies, each in a group) and slots ten to nineteen hold
 * objects such as shots, markers, effects and the message box, then runs, draws and saves it. Each
 * frame updateFrame advances two clocks, runs the script, moves actors and objects, expires timed
 * entities, handles turning and firing, and recentres the view; drawGame then paints entities in
 * drawOrder sequence through a 45-degree projection. Waypoints read from the level resource steer
 * groups, and the player's heading sets both its aim point and its group target. Other methods
 * build menu, help and result text in one shared StringBuffer, draw menus and loading screens, and
 * write or read progress in a byte record.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends GameMidlet
{
  /**
   * Set from the Enable-Cheats property by readCheatProperty; applyCheat does nothing while it is
   * false.
   */
  public static boolean cheatsEnabled;
  
  /**
   * Saved inverted by saveState (0 when set) and read back the same way by loadState.
   */
  public static boolean cheatsUnlocked;
  
  /**
   * 0 or 1; picks the second block of six in the level tables, the second column of escape limits,
   * and the entry in fireDelays and heavyFireDelays.
   */
  public static byte difficulty;
  
  public static boolean cheatActive;
  
  /**
   * Added to every projected x so that points where the rotated difference is negative still land
   * to the right of the map origin; startGame sets it from the map height.
   */
  public static int isoOffset;
  
  public static int worldWidth;
  
  public static int worldHeight;
  
  public static int projX;
  
  public static int projY;
  
  /**
   * Set by startGame from 13 and 17 through the fixed-point helpers; every spawned actor and
   * object size is multiplied by it.
   */
  public static int unitScale;
  
  public static final int baseSpeed;
  
  public static final int speedX2;
  
  public static final int speedX4;
  
  public static final int speedX8;
  
  public static final int speedX12;
  
  public static final int speedX16;
  
  /**
   * Indexed by group behaviour; entries 0 to 4 are zero, so moveActor leaves groups in those
   * behaviours standing.
   */
  public static final int[] moveSpeeds;
  
  /**
   * Milliseconds an actor in mode 2 waits between aimed shots, indexed by difficulty;
   * heavyFireDelays replaces it for actor types 8 and above.
   */
  public static final int[] fireDelays;
  
  public static final int[] heavyFireDelays;
  
  private static int propCount;
  
  public static int enemyCount;
  
  private static int objectCount;
  
  public static int monsterCount;
  
  /**
   * -1 marks a free slot; every loop over slots tests this before reading the other arrays.
   */
  public static byte[] entityType;
  
  /**
   * Box origin; the box spans boxLeft to posX and boxTop to posY, so posX and posY are its far
   * corner, not its centre.
   */
  public static int[] boxLeft;
  
  public static int[] boxTop;
  
  public static int[] posX;
  
  public static int[] posY;
  
  public static int[] boxWidth;
  
  public static int[] boxHeight;
  
  /**
   * Last accepted step per slot, written by moveEntity; checkObjectHits uses half of it to test
   * where a moving object was just before.
   */
  private static int[] lastMoveX;
  
  private static int[] lastMoveY;
  
  /**
   * Milliseconds left before updateEntities ends the entity; Integer.MAX_VALUE means it never
   * expires, and many checks treat that value as meaning alive and active.
   */
  public static int[] lifeTimer;
  
  public static byte[] entityAlive;
  
  public static int playerIndex;
  
  /**
   * Slots in drawing order, packed from the front with -1 filling the tail; drawGame stops at the
   * first -1.
   */
  public static int[] drawOrder;
  
  public static byte[] entityDirection;
  
  /**
   * Dialog time of the last facing change; moveActor and setDirection wait 500 ms after it before
   * steering an actor toward its goal.
   */
  public static int[] entityLastMove;
  
  /**
   * Group number of each actor, used as the index into the group arrays below; -1 after
   * clearEntities.
   */
  public static byte[] actorGroup;
  
  /**
   * Animation step added to frame selection in actorFrame; set to 4 while an actor fires.
   */
  public static byte[] entityState;
  
  /**
   * Actor mode; modes 9 and 12 can only be left through a forced setActorMode, and updatePlayerAi
   * times modes out on dialog time.
   */
  public static byte[] actorMode;
  
  public static int[] modeTarget;
  
  public static byte[] entityHealth;
  
  /**
   * Dialog time until which the actor ignores hits; -1 means no protection.
   */
  public static int[] invulnerableUntil;
  
  public static int[] modeStartTime;
  
  /**
   * Shared destination of a group, indexed by group number; members in mode 0 walk toward it.
   */
  public static int[] groupTargetX;
  
  public static int[] groupTargetY;
  
  /**
   * Number of live actors in each group; moveActor divides by twice this, so larger groups close
   * in more slowly.
   */
  public static int[] groupSize;
  
  /**
   * Waypoint each group heads for; a member within reach of it while the group target already
   * equals it counts as escaped.
   */
  public static byte[] groupWaypoint;
  
  public static byte[] groupBehavior;
  
  public static int[] groupBehaviorTime;
  
  /**
   * Destination of each object, indexed by slot minus 10; -1 means the object does not travel.
   */
  public static int[] objectTargetX;
  
  public static int[] objectTargetY;
  
  /**
   * Per-type payload: score for bonus objects, waypoint for path markers, radius for shockwaves,
   * message type, shot power, or the step counter of the life-lost sequence.
   */
  public static int[] objectParam;
  
  /**
   * For player shots 0 means not yet counted as a hit; hitEntity sets -1 on the first hit. The
   * message object uses it to pick its layout.
   */
  public static int[] objectFlag;
  
  public static int[] objectOwner;
  
  public static int[] objectSpawnTime;
  
  public static int[] objectAngle;
  
  /**
   * Scratch step for the actor being moved; moveActor seeds it and addPush adds separation to it.
   */
  public static int pushX;
  
  public static int pushY;
  
  public static int lastUpdateTime;
  
  /**
   * Slot of the single message object, or -1; removeEntity clears the texts when this slot goes.
   */
  public static int messageObject;
  
  public static String[] messages;
  
  public static int escapedCount;
  
  /**
   * Player position kept even while no player actor exists, so aim and camera still have a centre
   * during respawns.
   */
  public static int playerX;
  
  public static int playerY;
  
  public static boolean firstSpawn;
  
  public static boolean spawnBlink;
  
  public static final int messagePos;
  
  public static int cameraOffset;
  
  public static Image backgroundImage;
  
  public static Graphics mapGraphics;
  
  public static int viewX;
  
  public static int viewY;
  
  public static int mapOriginY;
  
  public static int mapOriginX;
  
  /**
   * Set every other frame from the player's projected height and used to choose the layout for the
   * message box and lives row.
   */
  public static boolean playerNearTop;
  
  /**
   * Output of selectWaypoint; callers copy it before the next call overwrites it.
   */
  public static int targetX;
  
  public static int targetY;
  
  public static int mapColumns;
  
  public static int mapRows;
  
  /**
   * Row-major map of mapColumns by mapRows bytes; levels must fit the fixed length set in the
   * static block.
   */
  public static byte[] tileMap;
  
  public static byte[] waypointMap;
  
  public static int[] waypointX;
  
  public static int[] waypointY;
  
  /**
   * Lags behind heading through the damped follow in updateTurning.
   */
  public static int headingSmooth;
  
  public static int turnSmooth;
  
  public static boolean demoMode;
  
  private static String pendingText;
  
  public static boolean hasPendingText;
  
  /**
   * Shared scratch buffer for every text builder here; a result must be taken with toString before
   * the next builder runs.
   */
  public static StringBuffer textBuffer;
  
  public static int pointsBeforeBonus;
  
  public static int score;
  
  public static int[] levelScores;
  
  public static boolean newHighScore;
  
  public static int fireCooldown;
  
  public static int fireDelay;
  
  public static int currentWeapon;
  
  public static int weaponLevel;
  
  public static int livesLeft;
  
  public static int livesLost;
  
  public static boolean invincible;
  
  public static boolean respawning;
  
  public static int lifeLostTime;
  
  public static int comboCount;
  
  public static int comboHigh;
  
  public static int lastComboTime;
  
  public static final int aimDistance;
  
  public static int aimX;
  
  public static int aimY;
  
  public static int crosshairX;
  
  public static int crosshairY;
  
  public static boolean playerActive;
  
  public static int currentWaypoint;
  
  public static int nextWaypoint;
  
  public static int queuedWaypoint;
  
  /**
   * Player facing in the angle units used by wrapAngle and polarVector; setHeading maps up to 90
   * and right to 0.
   */
  public static int heading;
  
  /**
   * Signed turning rate built up by updateTurning; updateAim only recomputes while it is non-zero
   * or when forced.
   */
  public static int turnSpeed;
  
  /**
   * Slot of the path marker for a pending route, or -1; removeEntity resets it when that slot
   * goes.
   */
  public static int pathEntity;
  
  public static int spareValue;
  
  public static boolean levelFinished;
  
  public static boolean gameOver;
  
  /**
   * Level phase; stages 0 and 1 can be lost by letting too many actors escape.
   */
  public static int stage;
  
  public static int nextEventTime;
  
  public static String statusText;
  
  public static int shotCount;
  
  public static int hitCount;
  
  public static int bestCombo;
  
  /**
   * Drives timers, combos and effects; pausing it freezes every lifeTimer countdown.
   */
  public static TimeSource gameClock;
  
  /**
   * Drives actor modes, facing delays and invulnerability; loseLife pauses it during a respawn.
   */
  public static TimeSource dialogClock;
  
  /**
   * Incremented once per updateFrame; many steps run only on odd or even frames or every sixth,
   * ninth or twelfth frame.
   */
  public static int frameCounter;
  
  public static boolean[] unlockedLevels;
  
  public static boolean[] starredLevels;
  
  public static boolean firstRun;
  
  /**
   * Raised to 1 by enterGame and restartGame and to 2 by startGame and leaveGame; drawing tests it
   * with greater-than comparisons.
   */
  public static int gameState;
  
  public static int backgroundColor;
  
  public static int starColor;
  
  /**
   * Per-star shift that sets how fast each star in drawStars runs through its phases.
   */
  public static int[] starShifts;
  
  public static int startTime;
  
  /**
   * First menu row shown; drawMenu keeps the selection within the three visible rows.
   */
  private static int scrollTop;
  
  public static int lastSelection;
  
  public static String gameLinkName;
  
  public static boolean gameLinkEnabled;
  
  public static Image advertImage;
  
  /**
   * Bit set read and cleared one option at a time by consumeFlag.
   */
  public static int pendingFlags;
  
  public static int requestedActions;
  
  /**
   * Runs resetAll only when key equals the fixed string also used by handleAction for saving and
   * loading; any other key does nothing, and a null key throws because equals is called on it.
   */
  public static void resetForKey(String key) {
    if (key.equals("dahcgd"))
      resetAll(); 
  }
  
  /**
   * Reads progress from data at offset when the key matches and returns the index just past the
   * last byte read; a mismatched key reads nothing and returns 0.
   */
  public static int loadStateFromKey(String key, byte[] data, int offset) {
    if (key.equals("dahcgd"))
      return loadState(data, offset); 
    return 0;
  }
  
  /**
   * Writes progress into data at offset when the key matches and returns the index just past the
   * last byte written; otherwise writes nothing and returns 0.
   */
  public static int saveStateToKey(String key, byte[] data, int offset) {
    if (key.equals("dahcgd"))
      return saveState(data, offset); 
    return 0;
  }
  
  /**
   * Cheats turn on only when the Enable-Cheats property, after trimming, is exactly TRUE; a
   * missing property or lower-case true leaves them off.
   */
  public static final void readCheatProperty() {
    String property = GameMidlet.app.getAppProperty("Enable-Cheats");
    cheatsEnabled = (property != null && 
      "TRUE".equals(property.trim()));
  }
  
  /**
   * Difficulty 0 gives three lives instead of two in startGame; both cheat flags are cleared too.
   */
  public static final void resetFlags() {
    difficulty = 0;
    cheatsUnlocked = false;
    cheatActive = false;
  }
  
  public final String getLevelIntroText() {
    return GameMidlet.text(99);
  }
  
  /**
   * Scales a world value by 13/69632 with integer division, e.g. 69632 gives 13 and 139264 gives
   * 26; small negative values truncate to 0.
   */
  public static final int toTileUnits(int value) {
    return value * 13 / 69632;
  }
  
  // Projects a world position to isometric screen coordinates in projX / projY.
  public static final void projectToScreen(int px, int py) {
    // The four terms are the 45-degree cosine and sine of each coordinate; screen x takes the
    // difference and screen y the sum. Results go to the shared projX and projY, so callers that
    // project twice copy the first pair before the second call, as scaleBlast and updateAim do.
    int pdx = GameMidlet.cosFixed(45, px);
    int pdy = GameMidlet.sinFixed(45, py);
    int pdx2 = GameMidlet.cosFixed(45, py);
    int pdy2 = GameMidlet.sinFixed(45, px);
    projX = toTileUnits(pdx - pdy) + isoOffset;
    projY = toTileUnits(pdx2 + pdy2);
  }
  
  /**
   * Turns a tile index into world units, e.g. tile 3 becomes 208896; toFixedY does the same for
   * rows.
   */
  public static final int toFixedX(int value) {
    return value * 69632;
  }
  
  public static final int toFixedY(int value) {
    return value * 69632;
  }
  
  /**
   * Estimates length as the larger of 2(dx+dy)/3 and the longer axis, e.g. 300 and 400 give 466.
   * When that exceeds the cap it returns length over cap through fixedDiv, so dividing dx and dy
   * by it shrinks the step toward the cap; otherwise it returns the constant 4096.
   */
  public static final int stepDivisor(int deltaX, int deltaY, int frameStepCap) {
    int dx = GameMidlet.abs(deltaX);
    int dy = GameMidlet.abs(deltaY);
    int distance = GameMidlet.max((dx + dy << 1) / 3, GameMidlet.max(dx, dy));
    if (distance > frameStepCap)
      return GameMidlet.fixedDiv(distance, frameStepCap); 
    return 4096;
  }
  
  /**
   * Compares squared lengths through fixedMul so no square root is needed; a point exactly on the
   * radius counts as inside.
   */
  public static final boolean withinRadius(int dx, int dy, int radius) {
    if (GameMidlet.fixedMul(dx, dx) + GameMidlet.fixedMul(dy, dy) <= GameMidlet.fixedMul(radius, radius)) {
      return true;
    }
    return false;
  }
  
  /**
   * Arrays are created only on the first call, detected by entityType still being null, and
   * cleared on every call, so later calls reuse them. Slot arrays have 20 entries; actor arrays
   * have 10 indexed by slot, group arrays 10 indexed by group number, and object arrays 10 indexed
   * by slot minus 10.
   */
  public static final void initEntities() {
    if (entityType == null) {
      posX = new int[20];
      posY = new int[20];
      entityType = new byte[20];
      boxLeft = new int[20];
      boxTop = new int[20];
      boxWidth = new int[20];
      boxHeight = new int[20];
      lifeTimer = new int[20];
      drawOrder = new int[20];
      entityDirection = new byte[10];
      entityLastMove = new int[10];
      entityState = new byte[10];
      actorGroup = new byte[10];
      actorMode = new byte[10];
      modeStartTime = new int[10];
      modeTarget = new int[10];
      entityHealth = new byte[10];
      invulnerableUntil = new int[10];
      lastMoveX = new int[20];
      lastMoveY = new int[20];
      groupTargetY = new int[10];
      groupTargetX = new int[10];
      groupSize = new int[10];
      groupWaypoint = new byte[10];
      groupBehavior = new byte[10];
      groupBehaviorTime = new int[10];
      objectTargetX = new int[10];
      objectTargetY = new int[10];
      objectParam = new int[10];
      objectFlag = new int[10];
      objectSpawnTime = new int[10];
      objectAngle = new int[10];
      objectOwner = new int[10];
      entityAlive = new byte[0];
      messages = new String[5];
    } 
    clearEntities();
  }
  
  public static final void clearEntities() {
    // Type -1 frees every slot and Integer.MAX_VALUE gives each a never-expiring timer, the state
    // spawn methods expect to overwrite.
    for (int i = 0; i < 20; i++) {
      posX[i] = -1;
      posY[i] = -1;
      entityType[i] = -1;
      boxLeft[i] = -1;
      boxTop[i] = -1;
      drawOrder[i] = -1;
      lifeTimer[i] = Integer.MAX_VALUE;
    } 
    for (int i = 0; i < 10; i++) {
      entityState[i] = 0;
      entityDirection[i] = 1;
      actorGroup[i] = -1;
      modeTarget[i] = -1;
      groupSize[i] = 0;
      groupTargetX[i] = -1;
      groupTargetY[i] = -1;
      entityLastMove[i] = 0;
      groupWaypoint[i] = -1;
      groupBehavior[i] = 0;
      invulnerableUntil[i] = -1;
    } 
    // firstSpawn is raised so the next teleport-in after a reset shows the level's opening
    // message.
    clearMessages();
    propCount = 0;
    enemyCount = 0;
    objectCount = 0;
    monsterCount = 0;
    lastUpdateTime = 0;
    playerIndex = -1;
    messageObject = -1;
    escapedCount = 0;
    spawnBlink = false;
    firstSpawn = true;
  }
  
  public static final void spawnPlayer(int px, int py) {
    // A teleport-in object (type 54) with a 1600 ms timer stands in for the player; when it
    // expires updateEntities creates the player there. Only when no object slot is free is the
    // player created at once, and then the dialog clock is resumed here because no later step
    // would do it.
    int teleport = spawnObject(54, 1, px, py, -1, -1, -1, -1, -1);
    playerX = px;
    playerY = py;
    if (teleport != -1) {
      lifeTimer[teleport] = 1600;
      return;
    } 
    spawnActor(0, px, py, (byte)0);
    dialogClock.resume();
  }
  
  public static final void teleportPlayerOut() {
    // Player control stops first. A teleport-out object (type 55) replaces the player, and its
    // 1600 ms expiry posts pending action 64 from updateEntities; with no player or no free object
    // slot, action 64 is posted at once.
    deactivatePlayer();
    if (playerIndex == -1) {
      GameMidlet.setPendingAction(64);
      return;
    } 
    int teleport = spawnObject(55, 1, posX[playerIndex], posY[playerIndex], -1, -1, -1, -1, -1);
    if (teleport != -1) {
      lifeTimer[teleport] = 1600;
      removeEntity(playerIndex);
      return;
    } 
    GameMidlet.setPendingAction(64);
  }
  
  public static final void updateEntities() {
    // Timers count down by game-clock time since the previous call, so a paused game clock freezes
    // expiry.
    int now = gameTime();
    if (playerActive) {
      updatePlayerAi();
      moveActors();
    } 
    for (int i = 0; i < 10; i++) {
      // a removed object frees its slot, so the same index is checked again
      if (entityType[i + 10] != -1 && !moveObject(i))
        i--; 
    } 
    // Blast resizing below runs only on odd frames.
    boolean oddFrame = ((frameCounter & 0x1) == 1);
    for (int i = 0; i < 20; i++) {
      if (entityType[i] != -1) {
        if (lifeTimer[i] != Integer.MAX_VALUE) {
          lifeTimer[i] = lifeTimer[i] - (now - lastUpdateTime);
          if (lifeTimer[i] < 0) {
            byte type = entityType[i];
            boolean terminated = true;
            // Types 0 to 10 are actors: type 7 leaves a shockwave, type 0 vanishes quietly, and
            // the rest burst into clouds plus three sprites jittered by up to 7 pixels each way.
            if (type >= 0 && type <= 10) {
              projectToScreen(posX[i], posY[i]);
              if (type == 7) {
                spawnShockwave(4, posX[i], boxTop[i]);
              } else if (type != 0) {
                EffectPool.spawnClouds(GameMidlet.toFixed(projX), GameMidlet.toFixed(projY), 1000, i, 1024);
                for (int j = 0; j < 3; j++) {
                  int x = -7 + GameMidlet.randomBelow(15);
                  int y = -7 + GameMidlet.randomBelow(15);
                  drawEffectSprite(29, projX + x, projY + y, GameMidlet.randomBelow(5));
                } 
              } 
              removeEntity(i);
            } else if (type == 49) {
              awardBonus(objectParam[i - 10], i);
              removeEntity(i);
            } else if (type == 71) {
              // The life-lost marker decides what follows: game over when no lives remain,
              // otherwise a respawn at the marker.
              if (livesLeft <= 0 && !gameOver) {
                triggerGameOver();
              } else if (!gameOver) {
                spawnPlayer(posX[i], posY[i]);
              } 
              removeEntity(i);
            } else if (type == 54) {
              // The teleport-in ends by creating the player; the first arrival shows message 0
              // except on levels 9 and 16, while later arrivals resume the dialog clock that
              // loseLife paused.
              spawnActor(0, posX[i], posY[i], (byte)0);
              if (firstSpawn) {
                int level = currentLevel();
                if (level != 9 && level != 16)
                  showMessage(0); 
                firstSpawn = false;
              } else {
                dialogClock.resume();
              } 
              removeEntity(i);
            } else if (type == 55) {
              GameMidlet.setPendingAction(64);
              removeEntity(i);
            } else if (type == 50 && objectParam[i - 10] == nextWaypoint) {
              if (playerIndex != -1) {
                byte group = actorGroup[playerIndex];
                selectWaypoint(nextWaypoint);
                groupTargetX[group] = targetX;
                groupTargetY[group] = targetY;
                currentWaypoint = nextWaypoint;
                nextWaypoint = queuedWaypoint;
                queuedWaypoint = -1;
              } 
              lifeTimer[i] = Integer.MAX_VALUE;
              terminated = false;
            } else {
              removeEntity(i);
            } 
            // A slot emptied above skips the per-object checks below.
            if (terminated)
              continue; 
          } 
        } 
        if (i >= 10) {
          int j = i - 10;
          // Blast types 62 to 69 and type 14 test hits every frame, after their move in
          // moveObject.
          if ((entityType[i] >= 62 && entityType[i] <= 69) || entityType[i] == 14) {
            if (oddFrame)
              scaleBlast(i); 
            checkObjectHits(i);
          } 
          if (entityType[i] == 71) {
            // The life-lost marker runs a two-step sequence counted in objectParam: after 500 ms a
            // shockwave at the player's centre, then on the next frame a type 47 object with a 500
            // ms timer and a 250 ms timer on the player, who then ends through the actor branch
            // above.
            int timeStart = objectSpawnTime[j];
            if (objectParam[j] == 0 && now - timeStart > 500) {
              spawnShockwave(2, posX[playerIndex] - (boxWidth[playerIndex] >> 1), posY[playerIndex] - (boxHeight[playerIndex] >> 1));
              objectParam[j]++;
            } else if (objectParam[j] == 1 && now - timeStart > 500 && playerIndex != -1) {
              int index = spawnObject(47, GameMidlet.dbValue(9, 0, 0), posX[playerIndex], posY[playerIndex], -1, -1, -1, 0, -1);
              if (index != -1)
                lifeTimer[index] = 500; 
              lifeTimer[playerIndex] = 250;
              objectParam[j]++;
            } 
          } 
        } 
      } 
    } 
    // Sorting follows all moves so drawing uses this frame's positions; lastUpdateTime is stored
    // last so the next call measures from now.
    sortDrawOrder();
    lastUpdateTime = now;
  }
  
  public static final void updatePlayerAi() {
    // Enemy AI works on dialog time and only while a player exists and the game is not over. Mode
    // timeouts run every sixth frame and group firing every ninth; the slot loop is skipped when
    // neither applies.
    if (playerActive && playerIndex != -1 && !gameOver) {
      int now = dialogTime();
      boolean runAiUpdate = (frameCounter % 9 == 0);
      boolean runActorTick = (frameCounter % 6 == 0);
      if (runAiUpdate || runActorTick)
        for (int i = 0; i < 10; i++) {
          // Only live enemies without an expiry timer have their modes aged.
          if (runActorTick && entityType[i] != -1 && lifeTimer[i] == Integer.MAX_VALUE && i != playerIndex)
            switch (actorMode[i]) {
              case 2:
                break;
              case 4:
                // Mode 4 lasts 500 ms, then the actor returns to mode 0 and its group switches to
                // behaviour 7 unless already there.
                if (now > modeStartTime[i] + 500) {
                  setActorMode(i, (byte)0, -1, false);
                  if (groupBehavior[actorGroup[i]] != 7)
                    setGroupBehavior(actorGroup[i], (byte)7, i, false); 
                } 
                break;
              // Mode 5 lasts 5000 ms.
              case 5:
                if (now > modeStartTime[i] + 5000)
                  setActorMode(i, (byte)0, -1, false); 
                break;
              case 9:
                // Modes 9 and 12 last 12000 and 6000 ms and end in mode 11 with force set, the
                // only way setActorMode lets them go.
                if (now > modeStartTime[i] + 12000)
                  setActorMode(i, (byte)11, -1, true); 
                break;
              case 11:
                // Mode 11 lasts 500 ms.
                if (modeStartTime[i] + 500 < now)
                  setActorMode(i, (byte)0, -1, false); 
                break;
              case 12:
                if (now > modeStartTime[i] + 6000)
                  setActorMode(i, (byte)11, -1, true); 
                break;
              default: {
                // Within 101769 units a behaviour 8 group switches to 10. Within 32137 units the
                // member has reached its group target: when that target already equals the group's
                // waypoint the member escapes, which can end stages 0 and 1 once the escape limit
                // is passed; otherwise the group target advances to the waypoint unless the group
                // is in behaviour 9.
                byte group = actorGroup[i];
                int dx = groupTargetX[group] - posX[i];
                int dy = groupTargetY[group] - posY[i];
                if (groupBehavior[group] == 8 && withinRadius(dx, dy, 101769)) {
                  setGroupBehavior(group, (byte)10, i, false);
                  break;
                } 
                if (withinRadius(dx, dy, 32137)) {
                  selectWaypoint(groupWaypoint[group]);
                  if (groupTargetX[group] == targetX && groupTargetY[group] == targetY) {
                    removeEntity(i);
                    escapedCount++;
                    if (stage <= 1 && escapedCount > escapeLimit()) {
                      triggerGameOver();
                      break;
                    } 
                    showMessage(3);
                    break;
                  } 
                  if (groupBehavior[group] != 9) {
                    groupTargetX[group] = targetX;
                    groupTargetY[group] = targetY;
                  } 
                } 
                break;
              }
            }  
          // The loop index doubles as a group number here.
          if (groupSize[i] > 0) {
            // A group held in behaviour 2 for over 500 ms switches, based on its first member's
            // type, to 7 below type 6 and to 8 otherwise.
            if ((groupBehavior[i] != 5 || groupBehaviorTime[i] + 5000 >= now) && groupBehavior[i] == 2 && groupBehaviorTime[i] + 500 < now) {
              int actor = firstActorOfGroup(i);
              setGroupBehavior(i, (entityType[actor] < 6) ? (byte)7 : (byte)8, actor, false);
            } 
            // Every ninth frame members of a behaviour 10 group fire: those in mode 0 launch a
            // tracking shot through fireAtTarget, which moves them to mode 1; those in mode 2 fire
            // a type 67 shot once their difficulty delay has passed since their last shot.
            if (runAiUpdate && groupBehavior[i] == 10) {
              for (int j = 0; j < 10; j++) {
                if (entityType[j] != -1 && actorGroup[j] == i) {
                  int delay = fireDelays[difficulty];
                  if (entityType[j] >= 8)
                    delay = heavyFireDelays[difficulty]; 
                  if (actorMode[j] == 0) {
                    entityState[j] = 4;
                    fireAtTarget(j, playerIndex);
                  } else if (actorMode[j] == 2 && now > modeStartTime[j] + delay) {
                    entityState[j] = 4;
                    int target = modeTarget[j];
                    if (target != -1)
                      target = playerIndex; 
                    if (target != -1) {
                      // The shot aims aimDistance units along 360 minus the angle to the target; a
                      // type 60 flash lasts 150 ms, and modeStartTime restarts so the delay counts
                      // from this shot.
                      long move = GameMidlet.polarVector(360 - GameMidlet.angleOf(GameMidlet.packVector(posX[target] - posX[j], posY[target] - posY[j])), aimDistance);
                      int fx = posX[j] + GameMidlet.vectorX(move);
                      int fy = posY[j] + GameMidlet.vectorY(move);
                      spawnObject(67, 2 * 69632 / 13, posX[j], posY[j], fx, fy, j, -1, 0);
                      modeStartTime[j] = now;
                      int flash = spawnObject(60, 2 * 69632 / 13, posX[j], posY[j], -1, -1, j, -1, 0);
                      if (flash != -1)
                        lifeTimer[flash] = 150; 
                      setDirection(j, (byte)GameMidlet.directionFrom(boxLeft[target] - boxLeft[j], boxTop[target] - boxTop[j]), false);
                    } 
                  } 
                } 
              } 
            } 
          } 
        }  
    } 
  }
  
  private static final void moveActors() {
    // (frameCounter + i) & 1 lets odd and even slots move on alternate frames, so roughly half the
    // enemies move per frame; only live actors without an expiry timer move.
    for (int i = 0; i < 10; i++) {
      if (entityType[i] != -1 && lifeTimer[i] == Integer.MAX_VALUE && (frameCounter + i & 0x1) == 0)
        moveActor(i); 
    } 
  }
  
  /**
   * Actors outside mode 0 get -1, which leaves moveActor with a zero step so they stand still; in
   * mode 0 the goal is the group's shared target.
   */
  public static final int groupTargetXFor(int i) {
    byte group = actorGroup[i];
    if (actorMode[i] != 0)
      return -1; 
    return groupTargetX[group];
  }
  
  public static final int groupTargetYFor(int i) {
    byte group = actorGroup[i];
    if (actorMode[i] != 0)
      return -1; 
    return groupTargetY[group];
  }
  
  private static final void moveActor(int i) {
    byte group = actorGroup[i];
    byte behavior = groupBehavior[group];
    // A zero speed, as for behaviours 0 to 4, or a missing player means no movement.
    int speed = moveSpeeds[behavior];
    if (speed == 0 || playerIndex == -1)
      return; 
    // The cap is doubled; each actor moves only on every other frame.
    speed <<= 1;
    int fx = posX[i];
    int fy = posY[i];
    int moveX = 0;
    int moveY = 0;
    int goalX = groupTargetXFor(i);
    int goalY = groupTargetYFor(i);
    // With a goal, the actor first steps one direction unit (times 69632) along its facing; once
    // 500 ms have passed since its last turn it instead steps by the offset to the goal divided by
    // twice its group size.
    if (behavior > 4 && goalX != -1 && goalY != -1) {
      int facingX = GameMidlet.directionX(entityDirection[i]) * 13;
      int facingY = GameMidlet.directionY(entityDirection[i]) * 13;
      moveX = facingX * 69632 / 13;
      moveY = facingY * 69632 / 13;
      if (entityLastMove[i] + 500 < dialogTime()) {
        moveX = (goalX - fx) / (groupSize[group] << 1);
        moveY = (goalY - fy) / (groupSize[group] << 1);
      } 
      // The player snaps onto the goal when within one step plus one unit on an axis, so it stops
      // exactly on target; playerOffTarget relies on that exact equality.
      if (i == playerIndex) {
        int tdx = goalX - fx;
        int tdy = goalY - fy;
        if (GameMidlet.abs(tdx) <= GameMidlet.abs(moveX) + 1)
          moveX = tdx; 
        if (GameMidlet.abs(tdy) <= GameMidlet.abs(moveY) + 1)
          moveY = tdy; 
      } 
    } 
    pushX = moveX;
    pushY = moveY;
    // With no step the actor returns to its idle animation, but not while firing (state 4), and
    // only on even frames.
    if (GameMidlet.abs(pushX) <= 0 && GameMidlet.abs(pushY) <= 0) {
      if (entityState[i] != 4 && (GameMidlet.frames & 0x1) == 0)
        entityState[i] = 0; 
      return;
    } 
    // One frame in five, overlaps with other actors are resolved before moving, which can damage
    // the player on contact.
    if (GameMidlet.randomBelow(5) == 0) {
      boolean blocked = resolveCollisions(i, fx, fy);
      int dx = pushX;
      int dy = pushY;
      int scaled = stepDivisor(dx, dy, speed);
      moveEntity(i, GameMidlet.fixedDiv(dx, scaled), GameMidlet.fixedDiv(dy, scaled), true, blocked);
      if (!blocked && entityLastMove[i] + 500 < dialogTime())
        setDirection(i, (byte)GameMidlet.directionFrom(goalX - fx, goalY - fy), false); 
      return;
    } 
    int dx = pushX;
    int dy = pushY;
    int scaled = stepDivisor(dx, dy, speed);
    moveEntity(i, GameMidlet.fixedDiv(dx, scaled), GameMidlet.fixedDiv(dy, scaled), true, false);
    if (entityLastMove[i] + 500 < dialogTime())
      setDirection(i, (byte)GameMidlet.directionFrom(goalX - fx, goalY - fy), false); 
  }
  
  /**
   * Compares centres (far corner minus half size) with half the summed sizes. When the other actor
   * is the player, the player loses 2 health, the mover takes a hit and is pushed away; when the
   * mover is the player, the same damage applies but no push is added.
   */
  private static final boolean resolveCollisions(int index, int fx, int fy) {
    boolean hitWall = false;
    int centerX = fx - (boxWidth[index] >> 1);
    int centerY = fy - (boxHeight[index] >> 1);
    for (int i = 0; i < 10; i++) {
      if (entityType[i] != -1 && i != index) {
        int dx = centerX - (boxLeft[i] + (boxWidth[i] >> 1));
        int dy = centerY - (boxTop[i] + (boxHeight[i] >> 1));
        int overlapW = boxWidth[index] + boxWidth[i] >> 1;
        int overlapH = boxHeight[index] + boxHeight[i] >> 1;
        if (GameMidlet.abs(dx) < overlapW && GameMidlet.abs(dy) < overlapH) {
          if (i < 0) {
            hitWall = true;
          } else if (i == playerIndex) {
            damagePlayer(2);
            damageEntity(index, -1, true);
          } else if (index == playerIndex && i >= 0) {
            damagePlayer(2);
            damageEntity(i, -1, true);
            continue;
          } 
          addPush(dx, dy, overlapW, overlapH);
        } 
      } 
    } 
    return hitWall;
  }
  
  private static final void addPush(int dx, int dy, int overlapW, int overlapH) {
    // The centre offset becomes a unit direction, with the distance clamped to at least 1 so
    // coinciding centres do not divide by zero.
    int dist = GameMidlet.max(GameMidlet.fixedSqrt(GameMidlet.fixedMul(dx, dx) + GameMidlet.fixedMul(dy, dy)), 1);
    int momX = GameMidlet.fixedDiv(dx, dist);
    int momY = GameMidlet.fixedDiv(dy, dist);
    // Both components take the larger magnitude, so the push always runs along a diagonal.
    if (GameMidlet.abs(momX) < GameMidlet.abs(momY)) {
      if (GameMidlet.sign(momX) != GameMidlet.sign(momY)) {
        momX = -momY;
      } else {
        momX = momY;
      } 
    } else if (GameMidlet.sign(momX) != GameMidlet.sign(momY)) {
      momY = -momX;
    } else {
      momY = momX;
    } 
    // Each axis is scaled by how far the offset falls short of the overlap, so deeper overlaps
    // push harder.
    pushX += GameMidlet.fixedMul(momX, GameMidlet.abs(overlapW - dx));
    pushY += GameMidlet.fixedMul(momY, GameMidlet.abs(overlapH - dy));
  }
  
  public static final boolean moveEntity(int i, int stepX, int stepY, boolean animate, boolean face) {
    // A zero step counts as success and changes nothing.
    if (stepX == 0 && stepY == 0)
      return true; 
    int newLeft = boxLeft[i] + stepX;
    int newTop = boxTop[i] + stepY;
    int newX = posX[i] + stepX;
    int newY = posY[i] + stepY;
    // The step is accepted only while the far corner stays non-negative and the origin within
    // worldWidth and worldHeight; otherwise the entity is removed and false returned, which
    // fireBeam uses to stop tracing.
    if (newX >= 0 && newLeft <= worldWidth && newY >= 0 && newTop <= worldHeight) {
      boxLeft[i] = newLeft;
      boxTop[i] = newTop;
      posX[i] = newX;
      posY[i] = newY;
      lastMoveX[i] = stepX;
      lastMoveY[i] = stepY;
      // Player moves update playerX and playerY, drop a path marker that has fixed the route once
      // the target is near, and refresh the aim.
      if (i == playerIndex) {
        playerX = newX;
        playerY = newY;
        byte group = actorGroup[playerIndex];
        if (pathEntity != -1 && lifeTimer[pathEntity] == Integer.MAX_VALUE && 
          withinRadius(groupTargetX[group] - newX, groupTargetY[group] - newY, 69632))
          removeEntity(pathEntity); 
        updateAim(true);
      } 
      // Actor slots cycle their animation through 0 and 1 for the player and type 1, and through 0
      // to 3 for others.
      if (animate && i >= 0 && i < 10) {
        entityState[i] = (byte)(entityState[i] + 1);
        if (((i == playerIndex || entityType[i] == 1) && entityState[i] >= 2) || entityState[i] >= 4)
          entityState[i] = 0; 
        if (face)
          setDirection(i, (byte)GameMidlet.directionFrom(stepX, stepY), false); 
      } 
      return true;
    } 
    removeEntity(i);
    return false;
  }
  
  public static final void setDirection(int i, byte direction, boolean force) {
    // While the player is active its facing comes from updateAim, so only a forced call changes it
    // here. A real change stamps entityLastMove with dialog time.
    if (i == playerIndex && playerActive && !force)
      return; 
    if (direction != entityDirection[i])
      entityLastMove[i] = dialogTime(); 
    if (i == playerIndex)
      updateAim(false); 
    entityDirection[i] = direction;
  }
  
  public static final boolean moveObject(int i) {
    int entity = i + 10;
    // Type 62 beams never travel here, since fireBeam traces them in one go. dx and dy measure
    // from the far corner to the target.
    if (objectTargetX[i] != -1 && entityType[entity] != 62) {
      byte type = entityType[entity];
      int dx = objectTargetX[i] - (boxLeft[entity] + boxWidth[entity]);
      int dy = objectTargetY[i] - (boxTop[entity] + boxHeight[entity]);
      // A blast that has arrived is removed and false returned, which makes updateEntities check
      // the freed slot again.
      if (dx == 0 && dy == 0 && type >= 62 && type <= 69) {
        removeEntity(i + 10);
        return false;
      } 
      // Default cap is speedX8; type 52 moves at four times base, 63, 66 and 68 at sixteen times,
      // and 67 at four times.
      int maxDist = speedX8;
      switch (type) {
        case 52:
          maxDist = speedX2 << 1;
          break;
        case 62:
          maxDist = speedX12;
          break;
        case 63:
        case 66:
        case 68:
          maxDist = speedX16;
          break;
        case 67:
          maxDist = speedX4;
          break;
        default:
          break;
      } 
      int divisor = stepDivisor(dx, dy, maxDist);
      moveEntity(entity, GameMidlet.fixedDiv(dx, divisor), GameMidlet.fixedDiv(dy, divisor), true, false);
    } 
    return true;
  }
  
  public static final int spawnProp(int type, int width, int height, int x, int y) {
    if (propCount == 0)
      return -1; 
    int i = findFreeSlot(0);
    propCount++;
    entityType[i] = (byte)type;
    addToDrawOrder(i);
    lifeTimer[i] = Integer.MAX_VALUE;
    if (placeEntity(i, x, y, width, height)) {
      // entityAlive records whether the prop still stands; destroyProp sets it to 0 and drawEntity
      // then shows the broken frame.
      if (type > 39) {
        entityAlive[i] = 2;
      } else {
        entityAlive[i] = 1;
      } 
      return i;
    } 
    return -1;
  }
  
  /**
   * Health comes from dbValue(9, type, 1) and size from dbValue(9, type, 0) scaled by unitScale.
   * The actor joins and is counted in its group and starts in mode 0. Type 0 becomes the player
   * with 5000 ms of invulnerability. Returns the slot, or -1 when ten actors exist or the position
   * is off the map.
   */
  public static final int spawnActor(int type, int x, int y, byte group) {
    if (enemyCount == 10)
      return -1; 
    int i = findFreeSlot(0);
    entityHealth[i] = (byte)GameMidlet.dbValue(9, type, 1);
    invulnerableUntil[i] = -1;
    entityState[i] = 0;
    actorGroup[i] = group;
    lifeTimer[i] = Integer.MAX_VALUE;
    groupSize[group] = groupSize[group] + 1;
    setActorMode(i, (byte)0, -1, true);
    enemyCount++;
    entityType[i] = (byte)type;
    addToDrawOrder(i);
    if (type == 0) {
      respawning = false;
      playerIndex = i;
      invulnerableUntil[i] = dialogTime() + 5000;
    } 
    int size = GameMidlet.fixedMul(GameMidlet.dbValue(9, type, 0) * 69632 / 13, unitScale);
    if (placeEntity(i, x, y, size, size)) {
      if (type == 0 && playerActive) {
        updateAim(true);
      } else {
        entityDirection[i] = 4;
      } 
      return i;
    } 
    return -1;
  }
  
  /**
   * Linear scan from start; objects pass 10 so they never take an actor slot.
   */
  public static final int findFreeSlot(int start) {
    for (int i = start; i < 20; i++) {
      if (entityType[i] == -1)
        return i; 
    } 
    return -1;
  }
  
  /**
   * Claims the first free slot from 10 up, stores owner, param, flag and spawn time under slot
   * minus 10, and gives the object a square box of size scaled by unitScale. Types other than 49
   * and 50 count toward monsterCount, which updateFrame waits to reach zero before teleporting the
   * player out. Returns the slot or -1 when all ten object slots are taken or the position is off
   * the map.
   */
  public static final int spawnObject(int type, int size, int x, int y, int toX, int toY, int owner, int param, int flag) {
    if (objectCount == 10)
      return -1; 
    int width = GameMidlet.fixedMul(size, unitScale);
    int i = findFreeSlot(10);
    int j = i - 10;
    objectOwner[j] = owner;
    objectParam[j] = param;
    objectFlag[j] = flag;
    objectSpawnTime[j] = gameTime();
    lifeTimer[i] = Integer.MAX_VALUE;
    objectCount++;
    entityType[i] = (byte)type;
    addToDrawOrder(i);
    if (type < 49 || type > 50)
      monsterCount++; 
    if (placeEntity(i, x, y, width, width)) {
      setObjectTarget(j, toX, toY);
      return i;
    } 
    return -1;
  }
  
  public static final void setObjectTarget(int index, int toX, int toY) {
    objectTargetX[index] = toX;
    objectTargetY[index] = toY;
    // A target on both axes sets a travel angle of the vector's angle plus 45; otherwise the angle
    // is -1.
    if (toX != -1 && toY != -1) {
      int angle = GameMidlet.angleOf(GameMidlet.packVector(toX - posX[index + 10], toY - posY[index + 10]));
      objectAngle[index] = angle + 45;
      return;
    } 
    objectAngle[index] = -1;
  }
  
  /**
   * (x, y) is the far corner and the box reaches back by width and height. A rejected position
   * removes the entity, which undoes the counters the spawn call raised.
   */
  public static final boolean placeEntity(int i, int x, int y, int width, int height) {
    if (x >= 0 && x - width <= worldWidth && y >= 0 && y - height <= worldHeight) {
      posX[i] = x;
      posY[i] = y;
      boxLeft[i] = x - width;
      boxTop[i] = y - height;
      boxWidth[i] = width;
      boxHeight[i] = height;
      return true;
    } 
    removeEntity(i);
    return false;
  }
  
  /**
   * Appends at the first -1, keeping the list packed; a full list drops the entry silently.
   */
  private static final void addToDrawOrder(int i) {
    for (int j = 0; j < 20; j++) {
      if (drawOrder[j] == -1) {
        drawOrder[j] = i;
        return;
      } 
    } 
  }
  
  /**
   * Runs on odd frames only. Each listed entity is carried later past following entries whose box
   * starts before its far corner and which lie in front of it, either because its box starts
   * beyond their far corner on an axis or because its centre product x·y is larger; the passed
   * entries each move up one place.
   */
  public static final void sortDrawOrder() {
    if ((frameCounter & 0x1) == 0)
      return; 
    for (int i = 0; i < 20; i++) {
      if (drawOrder[i] != -1) {
        int key = drawOrder[i];
        int kx = posX[key];
        int ky = posY[key];
        int depth = GameMidlet.fixedMul(kx - (boxWidth[key] >> 1), ky - (boxHeight[key] >> 1));
        int slot = i;
        for (int j = i + 1; j < 20 && drawOrder[j] != -1; j++) {
          int index = drawOrder[j];
          if (boxLeft[index] < kx && boxTop[index] < ky && (
            boxLeft[key] > posX[index] || boxTop[key] > posY[index] || depth > GameMidlet.fixedMul(posX[index] - (boxWidth[index] >> 1), posY[index] - (boxHeight[index] >> 1)))) {
            drawOrder[slot] = index;
            slot = j;
          } 
        } 
        drawOrder[slot] = key;
      } 
    } 
  }
  
  public static final void removeEntity(int i) {
    // An actor slot clears playerIndex when needed and lowers enemyCount and its group's size; in
    // stage 1 losing the last member of a behaviour 9 group above group 0 ends the game.
    if (i < 10) {
      if (i == playerIndex)
        playerIndex = -1; 
      enemyCount--;
      if (stage == 1 && actorGroup[i] > 0 && groupBehavior[actorGroup[i]] == 9 && groupSize[actorGroup[i]] == 1)
        triggerGameOver(); 
      if (actorGroup[i] != -1)
        groupSize[actorGroup[i]] = groupSize[actorGroup[i]] - 1; 
    } else {
      // An object slot lowers monsterCount for counted types and drops the message texts if it was
      // the message object.
      byte type = entityType[i];
      if (type < 49 || type > 50)
        monsterCount--; 
      if (i == messageObject) {
        messageObject = -1;
        clearMessages();
      } 
      int j = i - 10;
      // A finished type 67 shot returns its owner to mode 0; a type 68 shot resets the owner's
      // animation and ends its mode 1.
      if (type == 67) {
        int owner = objectOwner[j];
        if (owner != -1 && entityType[owner] != -1)
          setActorMode(owner, (byte)0, -1, false); 
      } else if (type == 68) {
        int owner = objectOwner[j];
        if (owner != -1 && entityType[owner] != -1) {
          entityState[owner] = 0;
          if (actorMode[owner] == 1)
            setActorMode(owner, (byte)0, -1, false); 
        } 
      } else if (type >= 62 && type <= 66 && objectFlag[j] == 0) {
        if (comboCount >= 4) {
          comboHigh = comboCount;
          showComboMessage();
        } 
        comboCount = 0;
      } 
      if (pathEntity == i)
        pathEntity = -1; 
      objectCount--;
    } 
    // The slot is freed, then its drawOrder entry is removed by shifting later entries left, and
    // the tail is forced to -1 to keep the list packed.
    entityType[i] = -1;
    boolean removing = false;
    for (int j = 0; j < 19; j++) {
      if (drawOrder[j] == i)
        removing = true; 
      if (removing)
        drawOrder[j] = drawOrder[j + 1]; 
      if (drawOrder[j] == -1)
        break; 
    } 
    drawOrder[19] = -1;
  }
  
  /**
   * Tests the object against every live actor slot except its owner, with two boxes: the current
   * one and one shifted back by half its last move, so a fast object still meets an actor it
   * stepped past. The first actor hitEntity accepts stops the scan and returns true.
   */
  public static final boolean checkObjectHits(int i) {
    int left = boxLeft[i];
    int top = boxTop[i];
    int right = posX[i];
    int bottom = posY[i];
    int prevLeft = left - (lastMoveX[i] >> 1);
    int prevTop = top - (lastMoveY[i] >> 1);
    int prevOuterX = prevLeft + boxWidth[i];
    int prevOuterY = prevTop + boxHeight[i];
    for (int j = 0; j < 10; j++) {
      if (entityType[j] != -1 && j != i && (
        j < 0 || objectOwner[i - 10] != j) && ((
        right >= boxLeft[j] && posX[j] >= left && bottom >= boxTop[j] && posY[j] >= top) || (
        prevOuterX >= boxLeft[j] && posX[j] >= prevLeft && prevOuterY >= boxTop[j] && posY[j] >= prevTop)) && 
        hitEntity(i, j))
        return true; 
    } 
    return false;
  }
  
  /**
   * Frame is direction plus 13 per animation state, e.g. direction 4 in state 2 gives 30;
   * non-actor slots use 0.
   */
  public static final int actorFrame(int i) {
    if (i < 10 && i >= 0)
      return entityDirection[i] + entityState[i] * 13; 
    return 0;
  }
  
  /**
   * True with no player or when the player is not exactly on its group target.
   */
  public static final boolean playerOffTarget() {
    if (playerIndex == -1)
      return true; 
    byte group = actorGroup[playerIndex];
    if (posX[playerIndex] == groupTargetX[group] && posY[playerIndex] == groupTargetY[group])
      return false; 
    return true;
  }
  
  /**
   * Refuses changes within 3000 ms of entering behaviour 5 and unforced changes while in behaviour
   * 10. Behaviour 7 sends the group to its waypoint and puts idle members (modes 0, 5, 11) into
   * mode 4; behaviour 10 aims the group at playerX and playerY; behaviours up to 4 reset members'
   * animation.
   */
  public static final void setGroupBehavior(int group, byte behavior, int actor, boolean force) {
    if ((groupBehavior[group] == 5 && dialogTime() < groupBehaviorTime[group] + 3000) || (groupBehavior[group] == 10 && 
      !force))
      return; 
    groupBehavior[group] = behavior;
    groupBehaviorTime[group] = dialogTime();
    if (behavior == 7) {
      selectWaypoint(groupWaypoint[group]);
      groupTargetX[group] = targetX;
      groupTargetY[group] = targetY;
      for (int j = 0; j < 10; j++) {
        if (actorGroup[j] == group && (actorMode[j] == 0 || actorMode[j] == 11 || actorMode[j] == 5))
          setActorMode(j, (byte)4, -1, false); 
      } 
    } 
    if (behavior == 10) {
      int target = -1;
      if (actor != -1)
        target = playerIndex; 
      if (target != -1 && target != playerIndex) {
        groupTargetX[group] = boxLeft[target];
        groupTargetY[group] = boxTop[target];
      } else {
        groupTargetX[group] = playerX;
        groupTargetY[group] = playerY;
      } 
    } 
    if (behavior <= 4)
      for (int j = 0; j < 10; j++) {
        if (actorGroup[j] == group)
          entityState[j] = 0; 
      }  
  }
  
  /**
   * Stamps the start with dialog time and records the target. Type 10 actors never return to mode
   * 0, and modes 9 and 12 stay unless force is set. A slot of -1 is ignored.
   */
  public static final void setActorMode(int i, byte mode, int target, boolean force) {
    if (i == -1)
      return; 
    if (entityType[i] == 10 && mode == 0)
      return; 
    if (force || (actorMode[i] != 9 && actorMode[i] != 12)) {
      modeStartTime[i] = dialogTime();
      actorMode[i] = mode;
      modeTarget[i] = target;
    } 
  }
  
  /**
   * Chooses the live non-player actor without an expiry timer whose centre is nearest by
   * |dx|+|dy|, ties going to the lower slot. With maxDistance other than -1 the result is -1 when
   * even the nearest is farther.
   */
  public static final int findNearestActor(int x, int y, int maxDistance) {
    int nearest = -1;
    int dist = Integer.MAX_VALUE;
    for (int j = 0; j < 10; j++) {
      if (entityType[j] != -1 && j != playerIndex && lifeTimer[j] >= Integer.MAX_VALUE) {
        int dx = GameMidlet.abs(x - (posX[j] - (boxWidth[j] >> 1)));
        int dy = GameMidlet.abs(y - (posY[j] - (boxHeight[j] >> 1)));
        if (dx + dy < dist) {
          dist = dx + dy;
          nearest = j;
        } 
      } 
    } 
    if (maxDistance != -1) {
      if (dist <= maxDistance)
        return nearest; 
      return -1;
    } 
    return nearest;
  }
  
  public static final int showMessage(int type) {
    // Only one message object (type 48) exists at a time, placed at messagePos for 2000 ms with a
    // flag from playerNearTop; a repeat request for the message already shown extends its life.
    if (messageObject == -1) {
      clearMessages();
      messageObject = spawnObject(48, 1, messagePos, messagePos, -1, -1, -1, type, playerNearTop ? 0 : 1);
      if (messageObject != -1)
        lifeTimer[messageObject] = 2000; 
    } else if (firstMessageIndex() == type) {
      lifeTimer[messageObject] = 2000;
    } 
    // Texts go into messages[type] and currentMessage shows the lowest non-null index, so lower
    // types take priority.
    switch (type) {
      case 0:
        // Message 0 shows the escape count when the limit is passed in stages 0 and 1, otherwise
        // statusText, and stays 3000 ms.
        if (stage <= 1 && escapedCount > escapeLimit()) {
          setText(GameMidlet.text(78));
          GameMidlet.replaceToken(textBuffer, 0, String.valueOf(escapedCount));
          messages[type] = textBuffer.toString();
        } else {
          messages[type] = statusText;
        } 
        if (messageObject != -1)
          lifeTimer[messageObject] = 3000; 
        break;
      case 1:
        break;
      case 2:
        showComboMessage();
        break;
      case 3:
        setText(GameMidlet.text(78));
        GameMidlet.replaceToken(textBuffer, 0, String.valueOf(escapedCount));
        messages[type] = textBuffer.toString();
        break;
      default:
        messages[type] = GameMidlet.text(77 + type);
        break;
    } 
    return messageObject;
  }
  
  /**
   * Uses the live combo when it is four or more, otherwise comboHigh, the count saved when
   * removeEntity ended the combo.
   */
  public static final void showComboMessage() {
    setText(GameMidlet.text(77));
    GameMidlet.replaceToken(textBuffer, 0, String.valueOf((comboCount >= 4) ? comboCount : comboHigh));
    messages[2] = textBuffer.toString();
  }
  
  /**
   * Lowest slot whose actorGroup equals group, or -1.
   */
  public static final int firstActorOfGroup(int group) {
    int index = -1;
    for (int j = 0; j < 10; j++) {
      if (actorGroup[j] == group) {
        index = j;
        break;
      } 
    } 
    return index;
  }
  
  public static final void clearMessages() {
    for (int i = 0; i < messages.length; i++)
      messages[i] = null; 
  }
  
  public static final int firstMessageIndex() {
    for (int i = 0; i < messages.length; i++) {
      if (messages[i] != null)
        return i; 
    } 
    return -1;
  }
  
  /**
   * Needs at least one message set; with none, firstMessageIndex gives -1 and the array access
   * throws.
   */
  public static final String currentMessage() {
    return messages[firstMessageIndex()];
  }
  
  /**
   * Clamps the desired view centre against a 155-unit square starting at mapOriginX and
   * mapOriginY, with a 6-unit margin on three sides, then stores the top-left of a window reaching
   * 64 left and 72 up; e.g. x equal to mapOriginX gives viewX of mapOriginX plus 6.
   */
  public static final void setView(int x, int y) {
    if (x < mapOriginX + 64 + 6)
      x = mapOriginX + 64 + 6; 
    if (x > mapOriginX + 155 - 64 - 6)
      x = mapOriginX + 155 - 64 - 6; 
    if (y > mapOriginY + 155 - 72 - 6)
      y = mapOriginY + 155 - 72 - 6; 
    if (y < mapOriginY + 72)
      y = mapOriginY + 72; 
    viewX = x - 64;
    viewY = y - 72;
  }
  
  /**
   * Row-major with no bounds check; getTile instead returns 0 outside the map.
   */
  public static final void setTile(int x, int y, byte value) {
    tileMap[y * mapColumns + x] = value;
  }
  
  /**
   * The waypoint number from the level data is stored in the map and indexes the 90-entry
   * coordinate tables, which startGame allocates before loading.
   */
  public static final void setWaypoint(int x, int y, byte index) {
    waypointMap[y * mapColumns + x] = index;
    long vector = GameMidlet.packVector(toFixedX(x), toFixedY(y));
    waypointX[index] = GameMidlet.vectorX(vector);
    waypointY[index] = GameMidlet.vectorY(vector);
  }
  
  public static final byte getTile(int x, int y) {
    if (x >= 0 && x < mapColumns && y >= 0 && y < mapRows)
      return tileMap[y * mapColumns + x]; 
    return 0;
  }
  
  /**
   * Results go to the shared targetX and targetY.
   */
  public static final void selectWaypoint(int waypoint) {
    targetX = waypointX[waypoint];
    targetY = waypointY[waypoint];
  }
  
  /**
   * Sprites are given relative to the map origin, matching how the background image is placed.
   */
  public static final void drawEffectSprite(int frame, int x, int y, int align) {
    GameMidlet.drawSprite(mapGraphics, frame, x - mapOriginX, y - mapOriginY, align);
  }
  
  /**
   * Builds a bitmask of 1 up, 4 down, 8 left and 2 right; up wins over down and left over right
   * when both are held.
   */
  public static int readDirectionKeys(boolean includeDebug) {
    int keys = 0;
    if (isUpHeld(includeDebug)) {
      keys = 0x1;
    } else if (isDownHeld(includeDebug)) {
      keys = 0x4;
    } 
    if (isLeftHeld(includeDebug)) {
      keys |= 0x8;
    } else if (isRightHeld(includeDebug)) {
      keys |= 0x2;
    } 
    return keys;
  }
  
  /**
   * Each direction counts as held through either a game action or a key code, whichever the device
   * reports.
   */
  public static boolean isDownHeld(boolean includeDebug) {
    if (!GameMidlet.isActionHeld(6) && !GameMidlet.isKeyHeld(56))
      return false; 
    return true;
  }
  
  public static boolean isUpHeld(boolean includeDebug) {
    if (!GameMidlet.isActionHeld(1) && !GameMidlet.isKeyHeld(50))
      return false; 
    return true;
  }
  
  public static boolean isLeftHeld(boolean includeDebug) {
    if (!GameMidlet.isActionHeld(2) && !GameMidlet.isKeyHeld(52))
      return false; 
    return true;
  }
  
  public static boolean isRightHeld(boolean includeDebug) {
    if (!GameMidlet.isActionHeld(5) && !GameMidlet.isKeyHeld(54))
      return false; 
    return true;
  }
  
  /**
   * Fire accepts one game action or either of two key codes.
   */
  public static boolean isFireHeld() {
    if (!GameMidlet.isActionHeld(8) && !GameMidlet.isKeyHeld(53) && !GameMidlet.isKeyHeld(55))
      return false; 
    return true;
  }
  
  /**
   * Three topics; labels come from texts 66 onward and bodies from texts 58 onward, offset by the
   * menu value.
   */
  public static int helpTopicCount() {
    return 3;
  }
  
  public static String getHelpTopicLabel(int row) {
    return GameMidlet.text(66 + row);
  }
  
  public final String getHelpTopicText() {
    return GameMidlet.text(58 + GameMidlet.menuValue);
  }
  
  public static final String getHelpTopicTitle() {
    return GameMidlet.text(66 + GameMidlet.menuValue);
  }
  
  public final String getPauseHelpTopicText() {
    return GameMidlet.text(58 + GameMidlet.menuValue);
  }
  
  /**
   * Demo mode requires the trimmed Demo-Mode property to equal TRUE.
   */
  public static final void readDemoProperty() {
    String property = GameMidlet.app.getAppProperty("Demo-Mode");
    demoMode = (property != null && "TRUE".equals(property.trim()));
  }
  
  /**
   * Demo mode always plays level 3 whatever the selection.
   */
  public static final int currentLevel() {
    if (demoMode)
      return 3; 
    return GameMidlet.selectedLevel;
  }
  
  public static final int readSavedInt(byte[] src, int offset) {
    return GameMidlet.readInt(src, offset);
  }
  
  public static final int writeSavedInt(byte[] dest, int offset, int value) {
    return GameMidlet.writeInt(dest, offset, value);
  }
  
  public final int drawCustomFont4(Graphics g, Object chars, int start, int count, int x, int y, int anchor) {
    return drawWavyChars(g, chars, start, count, x, y, anchor, 0);
  }
  
  public final int drawCustomFont3(Graphics g, Object chars, int start, int count, int x, int y, int anchor) {
    return drawWavyChars(g, chars, start, count, x, y, anchor, 0);
  }
  
  public static final int drawWavyChars(Graphics g, Object chars, int start, int count, int x, int y, int anchor, int font) {
    // Each character is raised or lowered by a sine of elapsed time plus its x position, with
    // amplitude a quarter of the font height, so the line ripples. Anchor bit 0x1 centres, 0x8
    // right-aligns with 2 extra pixels, and 0x10 (kept by the 0x32 mask) shifts down a quarter
    // height; the measured width is returned.
    int phase = GameMidlet.getTime() / 3;
    int height = GameMidlet.fontHeight(font);
    int width = GameMidlet.measureText(font, chars, start, count);
    if ((anchor & 0x1) != 0)
      x -= width >> 1; 
    if ((anchor & 0x8) != 0)
      x -= width + 2; 
    int drawAnchor = 0x4 | anchor & 0x32;
    if ((drawAnchor & 0x10) != 0)
      y += height >> 2; 
    for (int i = 0; i < count; i++)
      x += GameMidlet.drawText(font, g, chars, start + i, 1, x, y + GameMidlet.sinFixed(phase + (x * 600 >> 7), height >> 2), drawAnchor); 
    return width;
  }
  
  public static final void setText(String s) {
    // A buffer grown past 100 characters is swapped for a fresh 100-capacity one so a single long
    // text does not keep a large buffer alive.
    if (textBuffer.capacity() > 100)
      textBuffer = new StringBuffer(100); 
    textBuffer.setLength(0);
    if (s != null)
      textBuffer.append(s); 
  }
  
  /**
   * updateFrame posts pending action 65 for this text on its next frame unless the level is
   * finished, then clears hasPendingText.
   */
  public static final void setPendingText(String text) {
    pendingText = text;
    hasPendingText = true;
  }
  
  public final String getPendingText() {
    return pendingText;
  }
  
  public final String getHardUnlockedText() {
    return GameMidlet.text(71);
  }
  
  public static final void resetScore() {
    pointsBeforeBonus = 0;
    score = 0;
  }
  
  public final String getScoreText() {
    setText(GameMidlet.text(84));
    GameMidlet.replaceToken(textBuffer, 0, String.valueOf(score));
    return textBuffer.toString();
  }
  
  public static final void resetLevelScores() {
    // Scores sit in two blocks of six, one per difficulty.
    if (levelScores == null)
      levelScores = new int[12]; 
    for (int i = 0; i < 6; i++) {
      levelScores[i] = 0;
      levelScores[i + 6] = 0;
    } 
  }
  
  /**
   * e.g. index 2 on difficulty 1 reads entry 8.
   */
  public static final int getLevelScore(int index) {
    return levelScores[index + difficulty * 6];
  }
  
  public static final void awardBonus(int value, int origin) {
    addScore(value);
  }
  
  public static final void addScore(int incrementBy) {
    score += incrementBy;
  }
  
  /**
   * Weapon -1 and fireDelay -1 mean updateControls never fires; respawn, invincibility, lives lost
   * and combo state are also cleared for a new game.
   */
  public static final void resetWeapon() {
    currentWeapon = -1;
    weaponLevel = 0;
    fireCooldown = 0;
    fireDelay = -1;
    respawning = false;
    lifeLostTime = -1;
    invincible = false;
    livesLost = 0;
    comboCount = 0;
    comboHigh = 0;
    lastComboTime = -1;
  }
  
  public static final void tickCooldown() {
    if (fireCooldown > 0)
      fireCooldown--; 
  }
  
  /**
   * Starts the cooldown, counts the shot for accuracy, and aims from the player's centre toward a
   * point aimDistance away along aimHeading. Needs a player present. Weapon 0 traces an instant
   * beam with power 30 per weapon level; weapons 1 and 4 launch travelling objects of type 63 and
   * 66 sized from dbValue(11, weapon, 2); weapon 2 fires nothing.
   */
  public static final void fireWeapon() {
    fireCooldown = fireDelay;
    shotCount++;
    int x = posX[playerIndex] - (boxWidth[playerIndex] >> 1);
    int y = posY[playerIndex] - (boxHeight[playerIndex] >> 1);
    int aim = aimHeading();
    switch (currentWeapon) {
      case 0: {
        int shotValue = 30 * weaponLevel;
        long move = GameMidlet.polarVector(aim, aimDistance);
        fireBeam(x, y, x + GameMidlet.vectorX(move), y + GameMidlet.vectorY(move), shotValue, true);
        return;
      }
      case 1:
      case 4: {
        int shotValue = 30 * weaponLevel;
        long move = GameMidlet.polarVector(aim, aimDistance);
        int fx = x + GameMidlet.vectorX(move);
        int fy = y + GameMidlet.vectorY(move);
        spawnObject(62 + currentWeapon, GameMidlet.dbValue(11, currentWeapon, 2) * 69632 / 13, x, y, fx, fy, playerIndex, shotValue, 0);
        break;
      }
      case 2:
        return;
      default:
        break;
    } 
  }
  
  public static final boolean canFire() {
    if (fireCooldown == 0)
      return true; 
    return false;
  }
  
  /**
   * fireDelay is dbValue(11, weapon, 1) minus 1, since the +2 and -3 net to -1; weapon -1 gives -1
   * and disables firing. The beam effect appears only while the player is active.
   */
  public static final void selectWeapon(int action, int level) {
    currentWeapon = action;
    weaponLevel = level;
    if (currentWeapon != -1) {
      fireDelay = GameMidlet.dbValue(11, currentWeapon, 1) + 2 - 3;
    } else {
      fireDelay = -1;
    } 
    if (playerActive)
      EffectPool.spawnBeam(); 
  }
  
  public static final boolean hitEntity(int shot, int target) {
    // A type 68 tracking shot is always used up on contact, and touching the player puts its owner
    // into mode 2, the mode that fires aimed shots.
    byte type = entityType[shot];
    if (type == 68) {
      int owner = objectOwner[shot - 10];
      if (target == playerIndex)
        setActorMode(owner, (byte)2, target, false); 
      removeEntity(shot);
      return true;
    } 
    boolean removeShot = false;
    // Dying targets (finite timer) are passed through. The first hit of a player shot counts
    // toward accuracy once via the flag; weapon data bit 2 deals damage and bit 8 uses up the
    // shot, and beams are always used up. A type 67 shot ignores actors of type 6 and above.
    // Returns whether the shot was removed.
    if (lifeTimer[target] == Integer.MAX_VALUE) {
      int weapon = type - 62;
      if (weapon < 5 && objectFlag[shot - 10] == 0) {
        hitCount++;
        objectFlag[shot - 10] = -1;
      } 
      int flags = GameMidlet.dbValue(11, weapon, 0);
      if (weapon == 0) {
        removeShot = true;
      } else if (weapon == 5 && entityType[target] >= 6) {
        return false;
      } 
      if ((flags & 0x2) == 2)
        damageEntity(target, shot, true); 
      if ((flags & 0x8) == 8)
        removeShot = true; 
    } 
    if (removeShot)
      removeEntity(shot); 
    return removeShot;
  }
  
  /**
   * Launches a type 68 shot from the shooter's box origin toward a point aimDistance along the
   * negated angle to the target, storing the target in objectParam; the shooter enters mode 1
   * until removeEntity returns it to mode 0. Always returns false.
   */
  public static final boolean fireAtTarget(int shooter, int target) {
    if (target != -1) {
      int x = posX[shooter];
      int y = posY[shooter];
      long move = GameMidlet.polarVector(-GameMidlet.angleOf(GameMidlet.packVector(boxLeft[target] - boxLeft[shooter], boxTop[target] - boxTop[shooter])), aimDistance);
      int fx = x + GameMidlet.vectorX(move);
      int fy = y + GameMidlet.vectorY(move);
      int index = spawnObject(68, 3 * 69632 / 13, boxLeft[shooter], boxTop[shooter], fx, fy, shooter, target, -1);
      if (index != -1)
        setActorMode(shooter, (byte)1, -1, false); 
    } 
    return false;
  }
  
  /**
   * Types 62, 63 and 66 resize while a player exists: blastGrowth gives the sine angle and the
   * on-screen distance to the player the amplitude, and the size is that plus 6, at least 7,
   * before scaling. The far corner moves by half the change so the centre stays put; placeEntity
   * may remove a blast that no longer fits.
   */
  public static final void scaleBlast(int index) {
    if ((entityType[index] == 63 || entityType[index] == 66 || entityType[index] == 62) && playerIndex != -1) {
      projectToScreen(posX[playerIndex], posY[playerIndex]);
      int px = projX;
      int py = projY;
      projectToScreen(posX[index], posY[index]);
      int rx = projX;
      int ry = projY;
      int growth = blastGrowth(objectParam[index - 10]);
      int dx = rx - px;
      int dy = ry - py;
      int size = GameMidlet.fixedMul(GameMidlet.max(GameMidlet.abs(GameMidlet.sinFixed(growth, GameMidlet.integerSqrt(dx * dx + dy * dy))) + 6, 7) * 69632 / 13, unitScale);
      placeEntity(index, posX[index] + (size - boxWidth[index] >> 1), posY[index] + (size - boxHeight[index] >> 1), size, size);
    } 
  }
  
  /**
   * A fifth of value but at least 5, e.g. 60 gives 12 and 20 gives 5.
   */
  public static final int blastGrowth(int value) {
    return GameMidlet.max(value / 5, 5);
  }
  
  /**
   * Base points are 50 for a kill with no weapon, otherwise dbValue(11, weapon, 3); they are
   * multiplied by the combo entry for min(comboCount, 10) and divided by 10, so an entry of 15
   * turns 50 into 75.
   */
  public static final int killScore(int weapon) {
    int value = 50;
    if (weapon != -1)
      value = GameMidlet.dbValue(11, weapon, 3); 
    return value * GameMidlet.dbValue(10, GameMidlet.min(comboCount, 10), 0) / 10;
  }
  
  /**
   * The shockwave object carries its radius for drawing and lasts 5000 ms; damage is dealt at
   * once.
   */
  public static final void spawnShockwave(int radius, int x, int y) {
    int index = spawnObject(51, 4, x, y, -1, -1, -1, radius, -1);
    if (index != -1) {
      lifeTimer[index] = 5000;
      damageArea(radius, x, y, false);
    } 
  }
  
  public static final void damageArea(int radius, int x, int y, boolean forceDeath) {
    // The 13s cancel, so range is radius times 69632, e.g. 2 gives 139264.
    int range = radius * 13 * 69632 / 13;
    for (int i = 0; i < 10; i++) {
      if (entityType[i] != -1 && i != playerIndex && withinRadius(x - (posX[i] - (boxWidth[i] >> 1)), y - (posY[i] - (boxHeight[i] >> 1)), range))
        if (i < 0) {
          destroyProp(i);
        } else {
          // forceDeath drops health to 1 first so the single hit kills.
          if (forceDeath && entityHealth[i] > 1)
            entityHealth[i] = 1; 
          damageEntity(i, -1, true);
        }  
    } 
  }
  
  /**
   * Ignored while already respawning, during a screen shake, or when invincible. Otherwise a life
   * is spent, a type 71 marker with 3000 ms runs the death sequence and decides between respawn
   * and game over, and the dialog clock pauses so enemy timers and invulnerability hold until the
   * player returns.
   */
  public static final void loseLife() {
    if (!respawning && !EffectPool.shaking && !invincible) {
      livesLeft--;
      livesLost++;
      int index = spawnObject(71, 0, posX[playerIndex], posY[playerIndex], -1, -1, playerIndex, 0, -1);
      if (index != -1)
        lifeTimer[index] = 3000; 
      respawning = true;
      lifeLostTime = gameTime();
      dialogClock.pause();
    } 
  }
  
  /**
   * A standing prop below type 46 other than 14 emits embers at its projected centre, except type
   * 16, and is marked fallen for drawEntity.
   */
  public static final void destroyProp(int i) {
    if (entityType[i] < 46 && entityAlive[i] != 0 && entityType[i] != 14) {
      int left = boxLeft[i];
      int top = boxTop[i];
      projectToScreen(left - (left - posX[i] >> 1), top - (top - posY[i] >> 1));
      if (entityType[i] != 16)
        EffectPool.spawnEmberSource(projX, projY, 30000); 
      if (entityType[i] != 14)
        entityAlive[i] = 0; 
    } 
  }
  
  /**
   * Needs a player. Hits are ignored until invulnerableUntil passes, with -1 meaning none; health
   * is clamped at 0 and reaching 0 costs a life.
   */
  public static final void damagePlayer(int amount) {
    int index = playerIndex;
    if (invulnerableUntil[index] == -1 || invulnerableUntil[index] < dialogTime()) {
      entityHealth[index] = (byte)(entityHealth[index] - amount);
      entityHealth[index] = (byte)GameMidlet.max(0, entityHealth[index]);
      if (entityHealth[index] == 0)
        loseLife(); 
    } 
  }
  
  /**
   * The player takes 4 from anything except a player shot (types 62 to 66), so its own shots never
   * hurt it; other actors take a hit only while they have no expiry timer, with -1 as the weapon
   * for contact and area damage.
   */
  public static final void damageEntity(int i, int shot, boolean forceKill) {
    if (i == playerIndex) {
      if (entityType[shot] > 66 || entityType[shot] < 62) {
        damagePlayer(4);
        return;
      } 
    } else if (lifeTimer[i] == Integer.MAX_VALUE) {
      hurtActor(i, (shot == -1) ? -1 : (entityType[shot] - 62), forceKill);
    } 
  }
  
  /**
   * Invulnerable actors ignore the hit, and type 7 gains 3000 ms of protection after each one.
   * Survivors get two sprays of dots above the head. A kill advances the combo and scores; with
   * forceKill a type 47 remains object appears for 500 ms and the actor ends 250 ms later through
   * its timer, otherwise it is removed at once.
   */
  public static final void hurtActor(int i, int weapon, boolean forceKill) {
    if (invulnerableUntil[i] > dialogTime())
      return; 
    entityHealth[i] = (byte)(entityHealth[i] - 1);
    if (entityType[i] == 7)
      invulnerableUntil[i] = dialogTime() + 3000; 
    if (entityHealth[i] > 0) {
      projectToScreen(posX[i], posY[i]);
      EffectPool.spawnDots(projX + 3, projY - 19, 120 + GameMidlet.randomBelow(40), 10);
      EffectPool.spawnDots(projX - 3, projY - 19, -120 + GameMidlet.randomBelow(40), 10);
      return;
    } 
    registerKill();
    scoreAt(killScore(weapon), i);
    if (forceKill) {
      int index = spawnObject(47, GameMidlet.dbValue(9, entityType[i], 0), posX[i], posY[i], -1, -1, -1, entityType[i], -1);
      if (index != -1)
        lifeTimer[index] = 500; 
      lifeTimer[i] = 250;
      return;
    } 
    removeEntity(i);
  }
  
  private static final void registerKill() {
    int now;
    // A kill within 2000 ms of the last extends the combo and shows the combo message from the
    // fourth on; a longer gap restarts at 1. bestCombo holds the level's highest.
    if ((now = gameTime()) > lastComboTime + 2000) {
      comboCount = 1;
    } else {
      comboCount++;
      if (comboCount >= 4)
        showMessage(2); 
    } 
    if (comboCount > bestCombo)
      bestCombo = comboCount; 
    lastComboTime = now;
  }
  
  public static final void scoreAt(int value, int origin) {
    scoreAtPosition(value, posX[origin], posY[origin]);
  }
  
  /**
   * Difficulty 1 multiplies points by 1.5 with truncation, e.g. 75 becomes 112; the position is
   * not used here.
   */
  public static final void scoreAtPosition(int value, int x, int y) {
    if (difficulty == 1)
      value = value * 3 >> 1; 
    addScore(value);
  }
  
  public static final void fireBeam(int x0, int y0, int x1, int y1, int power, boolean primary) {
    // A probe beam (type 62) walks from the start toward (x1, y1) in steps capped at speedX8,
    // testing hits after each step, until it arrives, leaves the map or hits something. A primary
    // probe that ends without a hit still has flag 0, so removing it ends the combo.
    int index = spawnObject(62, GameMidlet.dbValue(11, currentWeapon, 2) * 69632 / 13, x0, y0, -1, -1, playerIndex, power, primary ? 0 : -1);
    if (index != -1) {
      int dx = x1 - x0;
      int dy = y1 - y0;
      int divisor = stepDivisor(dx, dy, speedX8);
      int stepX = GameMidlet.fixedDiv(dx, divisor);
      int stepY = GameMidlet.fixedDiv(dy, divisor);
      int totalX = stepX;
      int totalY = stepY;
      boolean stopped = false;
      // trace the beam step by step until it leaves the map or hits something
      while (stepX != 0 || stepY != 0) {
        if (!moveEntity(index, stepX, stepY, true, false)) {
          stopped = true;
          break;
        } 
        if (checkObjectHits(index)) {
          stopped = true;
          break;
        } 
        dx = x1 - posX[index];
        dy = y1 - posY[index];
        divisor = stepDivisor(dx, dy, speedX8);
        stepX = GameMidlet.fixedDiv(dx, divisor);
        stepY = GameMidlet.fixedDiv(dy, divisor);
        totalX += stepX;
        totalY += stepY;
      } 
      if (!stopped)
        removeEntity(index); 
      // A second beam from the start to the reached point shows for 500 ms with stars at its end.
      // With more than 30 power it chains to the nearest actor within 208896 units, losing 30 per
      // link, so power 90 yields two extra links; chained beams are not primary.
      int beam = spawnObject(62, GameMidlet.dbValue(11, currentWeapon, 2) * 69632 / 13, x0, y0, x0 + totalX, y0 + totalY, playerIndex, power, -1);
      projectToScreen(x0 + totalX, y0 + totalY);
      EffectPool.spawnStars(projX, projY, 10);
      if (beam != -1) {
        lifeTimer[beam] = 500;
        int nearest;
        if (power > 30 && (nearest = findNearestActor(x0 + totalX, y0 + totalY, 208896)) != -1) {
          fireBeam(x0 + totalX, y0 + totalY, posX[nearest] - (boxWidth[nearest] >> 1), posY[nearest] - (boxHeight[nearest] >> 1), power - 30, false);
          return;
        } 
      } 
      return;
    } 
  }
  
  /**
   * Heading 0 with no turning; the player is inactive with no pending route, and currentWaypoint 2
   * matches startGame placing the player at waypoint 2.
   */
  public static final void resetAim() {
    heading = 0;
    headingSmooth = heading;
    turnSpeed = 0;
    updateAim(false);
    playerActive = false;
    nextWaypoint = -1;
    queuedWaypoint = -1;
    currentWaypoint = 2;
    pathEntity = -1;
  }
  
  public static final void activatePlayer() {
    playerActive = true;
  }
  
  public static final void deactivatePlayer() {
    playerActive = false;
  }
  
  /**
   * Reversing turn direction zeroes the speed; each frame adds 2 (26/10 truncated) per held key
   * and keeps nine tenths, so holding builds 1, 2, 3 up to a steady 9. The heading moves by at
   * most 17 per frame, and headingSmooth follows heading with the same damping.
   */
  public static final void updateTurning() {
    int turn;
    if ((turn = -GameMidlet.directionX(readDirectionKeys(false))) != 0 && GameMidlet.sign(turnSpeed) == -GameMidlet.sign(turn))
      turnSpeed = 0; 
    turnSpeed += turn * 26 / 10;
    turnSpeed = turnSpeed * 9 / 10;
    heading = GameMidlet.wrapAngle(heading + GameMidlet.min(GameMidlet.abs(turnSpeed), 17) * GameMidlet.sign(turnSpeed));
    int delta;
    if ((delta = heading - headingSmooth) != 0 && GameMidlet.sign(turnSmooth) == -GameMidlet.sign(delta))
      turnSmooth = 0; 
    turnSmooth += delta;
    turnSmooth = turnSmooth * 9 / 10;
    headingSmooth += GameMidlet.min(GameMidlet.abs(turnSmooth), 17) * GameMidlet.sign(turnSmooth);
  }
  
  /**
   * Only while the player is active and not respawning: turning, aim and group target update each
   * frame, and with a weapon a held fire key fires once the cooldown reaches zero.
   */
  public static final void updateControls() {
    if (playerActive && !respawning) {
      updateTurning();
      updateAim(false);
      updateHeadingTarget();
      if (currentWeapon != -1) {
        if (!isFireHeld())
          return; 
        if (canFire())
          fireWeapon(); 
      } 
    } 
  }
  
  /**
   * Recomputes only when forced or turning. The player's facing comes from the aim vector, snapped
   * to one axis when one component is more than three times the other; the crosshair sits one
   * eleventh of the way from the projected player toward the projected aim point.
   */
  public static final void updateAim(boolean force) {
    if (force || turnSpeed != 0) {
      long move = GameMidlet.polarVector(heading, aimDistance);
      aimX = playerX + GameMidlet.vectorX(move);
      aimY = playerY + GameMidlet.vectorY(move);
      int dx = aimX - playerX;
      int dy = aimY - playerY;
      int adx = GameMidlet.abs(dx);
      int ady = GameMidlet.abs(dy);
      if (GameMidlet.abs(adx - ady) > GameMidlet.min(adx, ady) << 1)
        if (adx > ady) {
          dy = 0;
        } else {
          dx = 0;
        }  
      if (playerIndex != -1)
        entityDirection[playerIndex] = (byte)GameMidlet.sideFlags(dx, dy); 
      projectToScreen(playerX, playerY);
      int px = projX;
      int py = projY;
      projectToScreen(aimX, aimY);
      crosshairX = px - (px - projX) / 11;
      crosshairY = py - (py - projY) / 11;
    } 
  }
  
  /**
   * Puts the player's group target 69632 units from the current waypoint on the side opposite the
   * heading.
   */
  public static final void updateGroupHeading() {
    if (playerIndex != -1) {
      long move = GameMidlet.polarVector(GameMidlet.wrapAngle(heading - 180), 69632);
      byte group = actorGroup[playerIndex];
      if (currentWaypoint != -1) {
        selectWaypoint(currentWaypoint);
        int homeX = targetX;
        int homeY = targetY;
        groupTargetX[group] = homeX + GameMidlet.vectorX(move);
        groupTargetY[group] = homeY + GameMidlet.vectorY(move);
      } 
    } 
  }
  
  public static final void updateHeadingTarget() {
    if (turnSpeed != 0)
      updateGroupHeading(); 
  }
  
  /**
   * Adds a random spread of 0 to |turnSpeed| in the turn direction, e.g. turnSpeed -9 gives
   * heading minus 0 to 9, so shots scatter while turning.
   */
  public static final int aimHeading() {
    return heading + GameMidlet.randomBelow(1 + GameMidlet.abs(turnSpeed)) * GameMidlet.sign(turnSpeed);
  }
  
  /**
   * With no current waypoint the request is only queued. Otherwise the old marker goes and a type
   * 50 marker is placed at the target for 1000 ms; its expiry in updateEntities commits the move.
   * If no object slot is free the move is committed here at once. Waypoint -1 only removes the old
   * marker.
   */
  public static final void routeTo(int waypoint) {
    if (currentWaypoint != waypoint && !gameOver) {
      if (currentWaypoint == -1) {
        queuedWaypoint = waypoint;
        return;
      } 
      if (pathEntity != -1)
        removeEntity(pathEntity); 
      if (waypoint != -1) {
        nextWaypoint = waypoint;
        selectWaypoint(waypoint);
        pathEntity = spawnObject(50, 1, targetX, targetY, -1, -1, -1, waypoint, -1);
        if (pathEntity != -1) {
          lifeTimer[pathEntity] = 1000;
          return;
        } 
        if (playerIndex != -1) {
          byte group = actorGroup[playerIndex];
          selectWaypoint(nextWaypoint);
          groupTargetX[group] = targetX;
          groupTargetY[group] = targetY;
          currentWaypoint = nextWaypoint;
          nextWaypoint = queuedWaypoint;
          queuedWaypoint = -1;
        } 
      } 
    } 
  }
  
  /**
   * Drops the queued waypoint when none is current, otherwise the pending one and its marker; the
   * menu refreshes only when a route was pending.
   */
  public static final void cancelRoute() {
    if (nextWaypoint != -1) {
      if (currentWaypoint == -1) {
        queuedWaypoint = -1;
      } else {
        nextWaypoint = -1;
        if (pathEntity != -1)
          removeEntity(pathEntity); 
      } 
      GameMidlet.refreshMenu();
    } 
  }
  
  /**
   * Maps a single direction bit from readDirectionKeys to 90, 0, 270 or 180 and sets turnSpeed to
   * 1 so the unforced updateAim still recomputes; other values keep the heading.
   */
  public static final void setHeading(byte direction) {
    switch (direction) {
      case 1:
        heading = 90;
        turnSpeed = 1;
        break;
      case 2:
        heading = 0;
        turnSpeed = 1;
        break;
      case 4:
        heading = 270;
        turnSpeed = 1;
        break;
      case 8:
        heading = 180;
        turnSpeed = 1;
        break;
      default:
        break;
    } 
    headingSmooth = heading;
    updateAim(false);
  }
  
  public static final void prepareEntities() {
    initEntities();
  }
  
  /**
   * Needs initEntities to have run, since placing props uses the entity arrays.
   */
  public static final void startGame() {
    levelFinished = false;
    gameOver = false;
    if (waypointX == null) {
      waypointX = new int[90];
      waypointY = new int[90];
    } 
    stage = 0;
    shotCount = 0;
    hitCount = 0;
    bestCombo = 0;
    ScriptRunner.reset();
    resetWeapon();
    // The level resource starts with columns and rows; loadTiles reads one byte per tile from
    // offset 2, loadObjects the object list after it, and the script runner the rest.
    GameMidlet.readResourceSlice("/levels", currentLevel(), false);
    mapColumns = GameMidlet.resourceBuffer[0];
    mapRows = GameMidlet.resourceBuffer[1];
    // Each tile spans 69632 world units; isoOffset is 13 times rows divided by the square root of
    // 2, the largest negative projected x.
    worldWidth = 13 * mapColumns * 69632 / 13;
    worldHeight = 13 * mapRows * 69632 / 13;
    isoOffset = GameMidlet.integerSqrt(13 * mapRows * 13 * mapRows >> 1);
    unitScale = GameMidlet.fixedDiv(GameMidlet.toFixed(13), GameMidlet.toFixed(17));
    ScriptRunner.loadScript(loadObjects(loadTiles(2)));
    resetAim();
    resetScore();
    sortDrawOrder();
    livesLeft = (difficulty == 0) ? 3 : 2;
    // Player starts on waypoint 2, which must exist in the level data.
    selectWaypoint(2);
    playerX = targetX;
    playerY = targetY;
    updateAim(true);
  }
  
  /**
   * Clears entities, both tile maps and effects; startGame reloads the level.
   */
  public static final void resetGame() {
    initEntities();
    for (int i = 0; i < tileMap.length; i++) {
      tileMap[i] = 0;
      waypointMap[i] = 0;
    } 
    EffectPool.clearAll();
    statusText = null;
  }
  
  /**
   * Ends play, cancels any route, and shows message 0 with the game-over text.
   */
  public static final void triggerGameOver() {
    gameOver = true;
    cancelRoute();
    deactivatePlayer();
    statusText = GameMidlet.text(86);
    showMessage(0);
  }
  
  /**
   * Marks the player invincible so nothing lost after the end counts, then shows the lost or won
   * text depending on isLevelLost.
   */
  public static final void finishLevel() {
    levelFinished = true;
    invincible = true;
    cancelRoute();
    deactivatePlayer();
    if (isLevelLost()) {
      statusText = GameMidlet.text(86);
    } else {
      statusText = GameMidlet.text(85);
    } 
    showMessage(0);
  }
  
  private static final int loadObjects(int offset) {
    // The count is a signed byte, and each record is three bytes: type, x and y.
    byte count = GameMidlet.resourceBuffer[offset++];
    for (int i = 0; i < count; i++) {
      byte type = GameMidlet.resourceBuffer[offset++];
      // A raw coordinate v becomes (4v·13/17 − 6)·69632/13, e.g. 17 gives 46 and then 246390.
      int x = ((GameMidlet.resourceBuffer[offset++] << 2) * 13 / 17 - 6) * 69632 / 13;
      int y = ((GameMidlet.resourceBuffer[offset++] << 2) * 13 / 17 - 6) * 69632 / 13;
      // Listed types are skipped, a few become props of fixed sizes, and every other type is a
      // waypoint number placed at the nearest tile, rounding up when the remainder exceeds half of
      // 69632.
      switch (type) {
        case 42:
        case 55:
        case 57:
        case 59:
        case 60:
        case 61:
        case 62:
        case 63:
        case 64:
        case 65:
        case 66:
        case 67:
        case 69:
        case 77:
          break;
        case 43:
          spawnProp(70, 13 * 69632 / 13, 13 * 69632 / 13, x, y);
          break;
        case 44:
          spawnProp(22, 7 * 69632 / 13, 7 * 69632 / 13, x, y);
          break;
        case 51:
        case 52:
        case 53:
        case 54:
          spawnProp(24 + (type - 51), 4 * 69632 / 13, 4 * 69632 / 13, x, y);
          break;
        case 56:
          spawnProp(23, 5 * 69632 / 13, 5 * 69632 / 13, x, y);
          break;
        case 70:
          spawnProp(18, 6 * 69632 / 13, 6 * 69632 / 13, x, y);
          break;
        case 71:
          spawnProp(17, 6 * 69632 / 13, 6 * 69632 / 13, x, y);
          break;
        case 72:
          spawnProp(20, 6 * 69632 / 13, 6 * 69632 / 13, x, y);
          break;
        case 73:
          spawnProp(19, 6 * 69632 / 13, 6 * 69632 / 13, x, y);
          break;
        case 74:
          spawnProp(21, 3 * 69632 / 13, 3 * 69632 / 13, x, y);
          break;
        case 78:
          spawnProp(11, 6 * 69632 / 13, 13 * 69632 / 13, x, y);
          break;
        case 79:
          spawnProp(12, 13 * 69632 / 13, 6 * 69632 / 13, x, y);
          break;
        default:
          setWaypoint(x / 69632 + ((x % 69632 > 34816) ? 1 : 0), y / 69632 + ((y % 69632 > 34816) ? 1 : 0), type);
          break;
      } 
    } 
    return offset;
  }
  
  /**
   * Row-major order, one byte per tile; returns the offset after the last tile.
   */
  private static final int loadTiles(int offset) {
    for (int y = 0; y < mapRows; y++) {
      for (int x = 0; x < mapColumns; x++) {
        loadTile(x, y, GameMidlet.resourceBuffer[offset]);
        offset++;
      } 
    } 
    return offset;
  }
  
  private static final void loadTile(int x, int y, byte rawTile) {
    setTile(x, y, rawTile);
  }
  
  /**
   * First locked level among the six of the current difficulty, or 6 when all are open.
   */
  public static final int firstLockedLevel() {
    if (difficulty == 0) {
      for (int i = 0; i < 6; i++) {
        if (!unlockedLevels[i])
          return i; 
      } 
    } else {
      for (int i = 0; i < 6; i++) {
        if (!unlockedLevels[i + 6])
          return i; 
      } 
    } 
    return 6;
  }
  
  public static int getFirstLockedLevel() {
    return firstLockedLevel();
  }
  
  /**
   * Levels are shown 1-based, e.g. row 0 gives 1.
   */
  public static final String levelName(int row) {
    setText(GameMidlet.text(105));
    GameMidlet.replaceToken(textBuffer, 0, String.valueOf(row + 1));
    return textBuffer.toString();
  }
  
  public static String getLevelName(int row) {
    return levelName(row);
  }
  
  /**
   * Token 0 takes the saved score and token 1 text 81 when the level is starred, else blank.
   */
  public final String getLevelScoreText() {
    setText(GameMidlet.text(80));
    GameMidlet.replaceToken(textBuffer, 0, String.valueOf(getLevelScore(GameMidlet.selectedLevel)));
    if (starredLevels[GameMidlet.selectedLevel + difficulty * 6]) {
      GameMidlet.replaceToken(textBuffer, 1, GameMidlet.text(81));
    } else {
      GameMidlet.replaceToken(textBuffer, 1, "");
    } 
    return textBuffer.toString();
  }
  
  public static final void setGoalText(int row) {
    setText(GameMidlet.text(69 + row));
    GameMidlet.replaceToken(textBuffer, 0, String.valueOf(escapeLimit()));
    statusText = textBuffer.toString();
  }
  
  /**
   * Lost when the game is over or no life, respawn or player remains; otherwise only stages 0 and
   * 1 can be lost, by escapes beyond the limit.
   */
  public static final boolean isLevelLost() {
    if (!gameOver && (livesLeft > 0 || respawning || playerIndex != -1)) {
      switch (stage) {
        case 0:
        case 1:
          if (escapeLimit() < escapedCount)
            return true; 
          break;
        default:
          break;
      } 
      return false;
    } 
    return true;
  }
  
  public static final void setStage(int value) {
    stage = value;
  }
  
  /**
   * Column 0 or 1 of the level's entry by difficulty.
   */
  public static final int escapeLimit() {
    return GameMidlet.dbValue(8, currentLevel(), (difficulty == 0) ? 0 : 1);
  }
  
  public final String getResultsText() {
    return buildResultsText();
  }
  
  /**
   * Fills the template in text 82: tokens 20 to 25 hold row labels, level 9 using different labels
   * and only for 24 and 25; token 27 gets text 81 when no life was lost; the rest take counts and
   * bonuses. Accuracy is hits per hundred shots, e.g. 30 of 40 gives 75.
   */
  public static final String buildResultsText() {
    int ratio = 0;
    if (shotCount > 0)
      ratio = hitCount * 100 / shotCount; 
    setText(GameMidlet.text(82));
    GameMidlet.replaceToken(textBuffer, 28, GameMidlet.text(88));
    int level = currentLevel();
    if (level != 9) {
      GameMidlet.replaceToken(textBuffer, 20, GameMidlet.text(89));
      GameMidlet.replaceToken(textBuffer, 21, GameMidlet.text((escapedCount <= 0) ? 91 : 90));
      GameMidlet.replaceToken(textBuffer, 22, GameMidlet.text(92));
      GameMidlet.replaceToken(textBuffer, 23, GameMidlet.text((ratio >= 100) ? 94 : 93));
      GameMidlet.replaceToken(textBuffer, 24, GameMidlet.text(95));
      GameMidlet.replaceToken(textBuffer, 25, GameMidlet.text(96));
    } else {
      GameMidlet.replaceToken(textBuffer, 24, GameMidlet.text(97));
      GameMidlet.replaceToken(textBuffer, 25, GameMidlet.text(98));
    } 
    if (livesLost == 0) {
      GameMidlet.replaceToken(textBuffer, 27, GameMidlet.text(81));
    } else {
      GameMidlet.replaceToken(textBuffer, 27, "");
    } 
    GameMidlet.replaceToken(textBuffer, 12, String.valueOf(pointsBeforeBonus));
    GameMidlet.replaceToken(textBuffer, 0, String.valueOf(escapedCount));
    GameMidlet.replaceToken(textBuffer, 1, String.valueOf(escapeBonus()));
    GameMidlet.replaceToken(textBuffer, 2, String.valueOf(escapeBonus()));
    GameMidlet.replaceToken(textBuffer, 3, String.valueOf(ratio));
    GameMidlet.replaceToken(textBuffer, 4, String.valueOf(accuracyBonus()));
    GameMidlet.replaceToken(textBuffer, 5, String.valueOf(accuracyBonus()));
    GameMidlet.replaceToken(textBuffer, 6, String.valueOf(bestCombo));
    GameMidlet.replaceToken(textBuffer, 7, String.valueOf(comboBonus()));
    GameMidlet.replaceToken(textBuffer, 8, "");
    GameMidlet.replaceToken(textBuffer, 9, "");
    GameMidlet.replaceToken(textBuffer, 10, String.valueOf(livesLeft));
    GameMidlet.replaceToken(textBuffer, 11, String.valueOf(livesBonus()));
    GameMidlet.replaceToken(textBuffer, 26, String.valueOf(score));
    return textBuffer.toString();
  }
  
  /**
   * 500 for no escapes, otherwise -100 each, e.g. 3 escapes gives -300.
   */
  public static final int escapeBonus() {
    if (escapedCount <= 0)
      return 500; 
    return -100 * escapedCount;
  }
  
  /**
   * 3000 for perfect accuracy, otherwise 25 per percent above 40, e.g. 75 gives 875; no shots
   * gives 0.
   */
  public static final int accuracyBonus() {
    if (shotCount == 0)
      return 0; 
    int ratio = hitCount * 100 / shotCount;
    if (ratio >= 100)
      return 3000; 
    return GameMidlet.max(ratio - 40, 0) * 25;
  }
  
  public static final int comboBonus() {
    return bestCombo * 100;
  }
  
  /**
   * e.g. two lives on difficulty 1 give 20000.
   */
  public static final int livesBonus() {
    return livesLeft * ((difficulty == 1) ? 10000 : 5000);
  }
  
  /**
   * The tables hold six levels per difficulty; everything locks but the first level on difficulty
   * 0, and level 0 becomes selected.
   */
  public static final void resetProgress() {
    if (unlockedLevels == null) {
      unlockedLevels = new boolean[12];
      starredLevels = new boolean[12];
    } 
    for (int i = 0; i < 6; i++) {
      unlockedLevels[i] = false;
      unlockedLevels[i + 6] = false;
      starredLevels[i] = false;
      starredLevels[i + 6] = false;
    } 
    unlockedLevels[0] = true;
    firstRun = true;
    GameMidlet.selectedLevel = 0;
  }
  
  /**
   * The dialog clock is left alone while respawning, since loseLife paused it and the next
   * teleport-in resumes it.
   */
  public static final void resumeClocks() {
    gameClock.resume();
    if (!respawning)
      dialogClock.resume(); 
  }
  
  public static final void pauseClocks() {
    gameClock.pause();
    if (!respawning)
      dialogClock.pause(); 
  }
  
  public static final void resetClocks() {
    gameClock.reset();
    if (!respawning)
      dialogClock.reset(); 
  }
  
  public static final void updateFrame() {
    frameCounter++;
    gameClock.update();
    dialogClock.update();
    // Pending text takes the whole frame: action 65 is posted and only the draw order is
    // refreshed.
    if (!levelFinished && hasPendingText) {
      GameMidlet.setPendingAction(65);
      hasPendingText = false;
      sortDrawOrder();
      return;
    } 
    // Once the level has ended and no counted objects remain, the player teleports out; at game
    // over action 64 is also posted directly.
    if (playerIndex != -1 && !respawning && (gameOver || levelFinished) && monsterCount == 0)
      teleportPlayerOut(); 
    if (gameOver && monsterCount == 0)
      GameMidlet.setPendingAction(64); 
    ScriptRunner.update();
    updateEntities();
    updateControls();
    tickCooldown();
    EffectPool.updateAll(gameTime());
    // Every other frame the camera projects the player, shifted by cameraOffset, moves a sixteenth
    // of the way toward the projected aim point, jitters by one during shakes, and lets setView
    // clamp it.
    if ((frameCounter & 0x1) == 0) {
      int offset = cameraOffset;
      projectToScreen(playerX - offset, playerY - offset);
      int left = projX;
      int top = projY;
      playerNearTop = (projY - mapOriginY <= 72);
      projectToScreen(aimX, aimY);
      int viewLeft = left - (left - projX >> 4);
      int viewTop = top - (top - projY >> 4);
      if (EffectPool.shaking) {
        viewLeft += -1 + GameMidlet.randomBelow(3);
        viewTop += -1 + GameMidlet.randomBelow(3);
      } 
      setView(viewLeft, viewTop);
    } 
  }
  
  public final String getHowToPlayText() {
    return GameMidlet.text(61);
  }
  
  public final String getSecondHowToPlayText() {
    return GameMidlet.text(62);
  }
  
  public final String getAllLevelsDoneText() {
    return GameMidlet.text(102);
  }
  
  /**
   * Does nothing unless cheatsEnabled. Codes unlock or star levels on either difficulty or make
   * the player invincible; three act only in screen mode 33, ending the game, skipping the script
   * with the level starred, or posting text 65.
   */
  public static void applyCheat(int code) {
    if (cheatsEnabled) {
      int screen = GameMidlet.currentMode();
      switch (code) {
        case 4369:
          if (screen == 33) {
            triggerGameOver();
            return;
          } 
          break;
        case 13680:
          for (int i = 0; i < 6; i++) {
            unlockedLevels[i] = true;
            if (i < 16)
              starredLevels[i] = true; 
          } 
          starredLevels[5] = false;
          return;
        case 13696:
          for (int i = 0; i < 6; i++)
            unlockedLevels[i] = true; 
          return;
        case 13697:
          cheatsUnlocked = true;
          cheatActive = true;
          unlockedLevels[6] = true;
          for (int i = 0; i < 6; i++)
            unlockedLevels[i + 6] = true; 
          return;
        case 21381:
          if (screen == 33) {
            ScriptRunner.skipping = true;
            starredLevels[GameMidlet.selectedLevel] = true;
            return;
          } 
          break;
        case 21573:
          cheatsUnlocked = true;
          cheatActive = true;
          unlockedLevels[6] = true;
          break;
        case 25463:
          if (screen == 33) {
            setPendingText(GameMidlet.text(65));
            return;
          } 
          break;
        case 26214:
          invincible = true;
          return;
        default:
          break;
      } 
    } 
  }
  
  /**
   * Game time runs timers and effects; dialog time, below, runs enemy modes and invulnerability.
   */
  public static final int gameTime() {
    return gameClock.now;
  }
  
  public static final int dialogTime() {
    return dialogClock.now;
  }
  
  /**
   * Allocates the entity arrays on first entry and marks the game entered.
   */
  public static final void enterGame() {
    prepareEntities();
    gameState = 1;
  }
  
  public static final void leaveGame() {
    resetClocks();
    gameState = 2;
  }
  
  /**
   * From state 3 and above the clocks are reset first.
   */
  public static void restartGame() {
    if (gameState >= 3)
      leaveGame(); 
    resetGame();
    gameState = 1;
  }
  
  public static final void drawCrosshair(int x, int y) {
    y -= 6;
    GameMidlet.drawIcon(GameMidlet.graphics, 34, x, y);
  }
  
  /**
   * Life icons appear 1500 ms after a life is lost, 15 pixels apart and centred across 116, e.g. 3
   * lives start at 35. The last icon stays until 3250 ms, then blinks on even frames until 4250 ms
   * and disappears.
   */
  public static final void drawLives() {
    GameMidlet.pushLayout(!playerNearTop ? 1688905702441010L : 1689245004857394L);
    int now;
    if ((now = gameTime()) > lifeLostTime + 1500) {
      int lives = livesLeft;
      int x = 116 - lives * 15 >> 1;
      for (int i = 0; i < lives; i++) {
        if (i + 1 != lives || now < lifeLostTime + 3250 || ((frameCounter & 0x1) == 0 && now < lifeLostTime + 4250))
          GameMidlet.drawIcon(GameMidlet.graphics, 10, x, GameMidlet.clipHeight >> 1); 
        x += 15;
      } 
    } 
    GameMidlet.popLayout();
  }
  
  public static final void drawMessage() {
    if (messageObject != -1) {
      GameMidlet.pushLayout((objectFlag[messageObject - 10] == 1) ? 1688905702441010L : 1689245004857394L);
      GameMidlet.drawTextBox(GameMidlet.graphics, 0, 0, GameMidlet.clipWidth, GameMidlet.clipHeight, currentMessage(), 0, 0, 3);
      GameMidlet.popLayout();
    } 
  }
  
  /**
   * Three overlapping rectangles form a rounded blob, with an inset of a seventh of the diameter,
   * e.g. 1 for a diameter of 8.
   */
  public static final void drawBlob(int colour, int x, int y, int diameter) {
    int inset = diameter / 7;
    int height = diameter - 1;
    GameMidlet.graphics.setColor(colour);
    GameMidlet.fillRect(GameMidlet.graphics, x + inset, y + inset, diameter - (inset << 1), height - (inset << 1));
    GameMidlet.fillRect(GameMidlet.graphics, x, y + 3 * inset, diameter, height - 6 * inset);
    GameMidlet.fillRect(GameMidlet.graphics, x + 3 * inset, y, diameter - 6 * inset, height);
  }
  
  /**
   * Tiles 18 and 19 draw twice with a one-pixel shift and tile 20 gets an extra offset copy; the
   * frame is the tile value minus 1.
   */
  public static final void drawTile(Graphics g, int x, int y, int gx, int gy) {
    byte tile = getTile(x, y);
    switch (tile) {
      case 18:
        GameMidlet.drawSprite(g, 11, gx, gy, tile - 1);
        GameMidlet.drawSprite(g, 11, gx, gy + 1, tile - 1);
        return;
      case 19:
        GameMidlet.drawSprite(g, 11, gx - 2, gy, tile - 1);
        GameMidlet.drawSprite(g, 11, gx - 1, gy, tile - 1);
        return;
      case 20:
        GameMidlet.drawSprite(g, 11, gx - 1, gy - 1, tile - 1);
        break;
      default:
        break;
    } 
    GameMidlet.drawSprite(g, 11, gx, gy, tile - 1);
  }
  
  /**
   * Projects the far corner and draws by type; types above 67 draw nothing.
   */
  public static final void drawEntity(int i, int type, int lx, int ly, int frame) {
    if (type > 67)
      return; 
    int now = gameTime();
    int dialogNow = dialogTime();
    Graphics g = GameMidlet.graphics;
    projectToScreen(lx, ly);
    int gx = projX;
    int gy = projY;
    switch (type) {
      case 0:
        if (invulnerableUntil[i] < dialogNow)
          spawnBlink = false; 
        // falls through to the shared actor drawing
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 8:
      case 9:
      case 10: {
        // Actors with an expiry timer are hidden. Invulnerable actors blink on alternate pairs of
        // frames, except the player while spawnBlink is set or in game state 4.
        if (type == 8)
          type = 1; 
        if (lifeTimer[i] != Integer.MAX_VALUE)
          return; 
        boolean blinking = false;
        if (invulnerableUntil[i] > dialogNow)
          blinking = true; 
        if (type == 0 && (spawnBlink | gameState == 4))
          blinking = false; 
        int sprite = 19 + type;
        if (type == 9 || type == 10)
          sprite = -1; 
        if (!blinking) {
          GameMidlet.drawSprite(g, sprite, gx, gy, frame);
        } else if ((frameCounter >> 1 & 0x1) == 1) {
          GameMidlet.drawSprite(g, sprite, gx, gy, frame);
        } 
        if (type == 0 && spawnBlink && (invulnerableUntil[i] - 2000 > dialogNow || (now >> 1 & 0x1) == 1))
          GameMidlet.drawSprite(g, -1, gx, gy + 3, (frameCounter >> 1) % 3); 
        // Above the head a status sprite shows group behaviour 2 and modes 4 and up except 12;
        // mode 9 shows it all the time until its last 3500 ms, then blinks.
        gy -= 23;
        if (groupBehavior[actorGroup[i]] == 2)
          GameMidlet.drawSprite(g, 27, gx, gy, 0); 
        byte mode = actorMode[i];
        if (mode >= 4 && mode != 12 && 
          (mode != 9 || dialogNow + 3500 < modeStartTime[i] + 12000 || (now >> 2 & 0x1) == 1)) {
          GameMidlet.drawSprite(g, 27, gx, gy, (mode == 11) ? 0 : (mode - 4));
          return;
        } 
        break;
      }
      case 7: {
        // Type 7 emits embers from both sides every twelfth frame and blinks while protected;
        // state 4 shows only its still frame.
        if (gameState != 4) {
          if (frameCounter % 12 == 0) {
            EffectPool.spawnEmbers(GameMidlet.toFixed(gx + 6), GameMidlet.toFixed(gy - 13 - 6), 2000, 9);
            EffectPool.spawnEmbers(GameMidlet.toFixed(gx - 6), GameMidlet.toFixed(gy - 13 - 6), 2000, 9);
          } 
          if (gameState != 4 && invulnerableUntil[i] >= dialogNow && (frameCounter >> 1 & 0x1) != 1)
            break; 
          byte mode = actorMode[i];
          GameMidlet.drawSprite(g, 26, gx, gy, (mode != 9 && mode != 12) ? (GameMidlet.frames >> 1 & 0x1) : 0);
          if (mode >= 4 && mode != 12 && (mode != 9 || dialogNow + 1500 < modeStartTime[i] + 12000 || (now >> 2 & 0x1) == 1)) {
            gy -= 38;
            GameMidlet.drawSprite(g, 27, gx, gy, (mode == 11) ? 0 : (mode - 4));
            return;
          } 
          break;
        } 
        GameMidlet.drawSprite(g, 26, gx, gy, 0);
        return;
      }
      case 11:
        GameMidlet.drawSprite(g, 33, gx + 2, gy, 0);
        return;
      case 12:
        GameMidlet.drawSprite(g, 33, gx - 4, gy - 1, 1);
        return;
      case 13:
      case 14:
      case 16:
        return;
      case 17:
        // Props pick their intact or broken frame from entityAlive.
        GameMidlet.drawSprite(g, 32, gx, gy, (entityAlive[i] > 0) ? 0 : 2);
        return;
      case 18:
        GameMidlet.drawSprite(g, 32, gx, gy + 3, (entityAlive[i] > 0) ? 3 : 5);
        return;
      case 19:
        GameMidlet.drawSprite(g, 32, gx, gy, (entityAlive[i] > 0) ? 1 : 2);
        return;
      case 20:
        GameMidlet.drawSprite(g, 32, gx, gy, (entityAlive[i] > 0) ? 4 : 5);
        return;
      case 21:
        GameMidlet.drawSprite(g, 31, gx, gy, (entityAlive[i] > 0) ? 0 : 1);
        return;
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
        GameMidlet.drawSprite(g, 12 + type - 22, gx, gy, (entityAlive[i] > 0) ? 0 : 1);
        return;
      case 31:
        GameMidlet.drawSprite(g, -1, gx, gy, (entityAlive[i] > 0) ? 0 : 1);
        return;
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
        GameMidlet.drawSprite(g, -1 + type - 32, gx, gy, (entityAlive[i] > 0) ? 0 : 1);
        return;
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
      case 46:
      case 47:
      case 48:
        return;
      case 49:
        GameMidlet.drawText(5, String.valueOf(objectParam[i - 10]), gx, gy - 6, 3);
        return;
      case 50: {
        // A new path marker drops from 144 pixels above its spot during the first 500 ms of its
        // 1000 ms timer, e.g. 750 ms left gives 72; after that it bobs by 0 to 3 pixels.
        int lift = GameMidlet.max(0, lifeTimer[i] - 500) * 144 / 500;
        if (lifeTimer[i] < 500 || lifeTimer[i] == Integer.MAX_VALUE)
          lift = frameCounter >> 1 & 0x3; 
        GameMidlet.drawSprite(g, 30, gx, gy - lift, (lift <= 1) ? 1 : 0);
        return;
      }
      case 51: {
        // The shockwave burst plays for 300 ms per unit of strength.
        int start = objectSpawnTime[i - 10];
        int elapsed = now - start;
        int strength = objectParam[i - 10];
        if (elapsed < 300 * strength) {
          ScriptRunner.drawBurst(gx, gy, strength << 3, now - start, 300 * strength, start);
          return;
        } 
        break;
      }
      case 52:
        GameMidlet.drawText(5, String.valueOf(objectParam[i - 10]), gx, gy, 3);
        return;
      case 54:
      case 57:
        drawTeleport(gx, gy, lifeTimer[i], false);
        return;
      case 55:
      case 56:
      case 58:
        drawTeleport(gx, gy, lifeTimer[i], true);
        return;
      case 60:
      case 61:
        return;
      default:
        drawObject(i, type, lx, ly, gx, gy);
        break;
    } 
  }
  
  /**
   * Turns the 1600 ms timer into a 0 to 1024 scale; departures invert it so the arrival animation
   * plays backwards.
   */
  public static final void drawTeleport(int x, int y, int timer, boolean invert) {
    if (invert)
      timer = 1600 - timer; 
    int now = gameTime();
    Graphics g = GameMidlet.graphics;
    int expandPc = (timer << 10) / 1600;
    if (y != 0) {
      int beamWidth;
      if (expandPc > 768) {
        beamWidth = 0 * (1024 - expandPc) >> 10;
      } else {
        beamWidth = 0;
      } 
      if (expandPc < 256)
        beamWidth = beamWidth * expandPc >> 8; 
      g.setColor(13434879);
      GameMidlet.fillRect(g, x - (beamWidth >> 1), 0, beamWidth, y);
      int band = y >> 3;
      if (expandPc > 512) {
        int bandY = (y - band << 1) * (1024 - expandPc) >> 10;
        g.setColor(16777215);
        GameMidlet.fillRect(g, x - (beamWidth >> 1), bandY, beamWidth, band);
      } 
      g.setColor(2293759);
      GameMidlet.drawVLine(g, x - (beamWidth >> 1), 0, y);
      GameMidlet.drawVLine(g, x + (beamWidth >> 1), 0, y);
      EffectPool.setSeed(now);
      if (expandPc > 256) {
        g.setColor(16777215);
        for (int sparkle = 0; sparkle < 30; sparkle++)
          GameMidlet.fillRect(g, x + (-beamWidth + EffectPool.nextRandom((beamWidth << 1) + 1)), EffectPool.nextRandom(y), 1, 1); 
      } 
    } 
    // In the first half of the scale a ring grows over the first eighth, holds its third-of-screen
    // size, and shrinks back to nothing between a quarter and a half.
    if (expandPc < 512) {
      g.setColor(2293759);
      int radius = 0;
      if (expandPc < 128) {
        radius = GameMidlet.clipWidth / 3 * expandPc >> 7;
      } else if (expandPc < 512 && expandPc > 256) {
        radius = GameMidlet.clipWidth / 3 * (256 - (expandPc - 256)) >> 8;
      } else if (expandPc < 256) {
        radius = GameMidlet.clipWidth / 3;
      } 
      g.fillArc(x - (radius >> 1), y - radius + (radius >> 2), radius, radius, 0, 360);
      if (expandPc < 512)
        GameMidlet.drawIcon(g, 28, x, y - 10); 
    } 
  }
  
  /**
   * Beams draw a trail from the object to its target, weapons 1 and 4 a target shape sized from
   * the box, and other types a small square.
   */
  public static final void drawObject(int i, int type, int lx, int ly, int gx, int gy) {
    int j = i - 10;
    int weapon = type - 62;
    gy -= 6;
    Graphics g = GameMidlet.graphics;
    switch (weapon) {
      case 0: {
        projectToScreen(posX[i], posY[i]);
        int sx = projX;
        int sy = projY;
        projectToScreen(objectTargetX[j], objectTargetY[j]);
        ScriptRunner.drawTrail(sx, sy, projX, projY, objectSpawnTime[j]);
        return;
      }
      case 1:
      case 4:
        if (playerIndex != -1) {
          projectToScreen(lx, ly);
          ScriptRunner.drawTarget(projX, projY - toTileUnits(boxHeight[i] >> 1), (weapon == 4), toTileUnits(boxWidth[i]));
          return;
        } 
        break;
      default:
        g.setColor(16768256);
        GameMidlet.fillRect(g, gx - 3, gy - 3, 3, 3);
        break;
    } 
  }
  
  /**
   * The map image goes down first, then the graphics translate by the view so entities in
   * drawOrder, the crosshair and effects use map coordinates. After translating back, lives show
   * while respawning and the message box shows unless respawning before game over or during a
   * shake.
   */
  public static final void drawGame() {
    GameMidlet.pushLayout(8388752L);
    if (gameState >= 2) {
      GameMidlet.graphics.drawImage(backgroundImage, mapOriginX - viewX, mapOriginY - viewY, 20);
      GameMidlet.graphics.translate(-viewX, -viewY);
      int index;
      for (int i = 0; i < 20 && (index = drawOrder[i]) != -1; i++)
        drawEntity(index, entityType[index], posX[index], posY[index], actorFrame(index)); 
      if (playerActive && playerIndex != -1)
        if (currentWeapon == -1) {
          GameMidlet.graphics.setColor(6684774);
          GameMidlet.drawLine(GameMidlet.graphics, crosshairX - 3, crosshairY, crosshairX + 3, crosshairY);
          GameMidlet.drawLine(GameMidlet.graphics, crosshairX, crosshairY - 3, crosshairX, crosshairY + 3);
        } else {
          drawCrosshair(crosshairX, crosshairY);
        }  
      EffectPool.actAll();
      GameMidlet.graphics.translate(viewX, viewY);
    } 
    if (respawning)
      drawLives(); 
    if ((!respawning || gameOver) && !EffectPool.shaking)
      drawMessage(); 
    GameMidlet.popLayout();
  }
  
  /**
   * Each row is 2 pixels narrower and 1 pixel further in, filling a downward-pointing triangle.
   */
  public static final void drawDownArrow() {
    Graphics g;
    (g = GameMidlet.graphics).setColor(15658734);
    int j = 0;
    for (int i = GameMidlet.clipWidth - 1; i >= 0; i -= 2) {
      GameMidlet.drawLine(g, j, j, j + i, j);
      j++;
    } 
  }
  
  /**
   * Same triangle mirrored up from the bottom edge.
   */
  public static final void drawUpArrow() {
    Graphics g;
    (g = GameMidlet.graphics).setColor(15658734);
    int j = 0;
    for (int i = GameMidlet.clipWidth - 1; i >= 0; i -= 2) {
      GameMidlet.drawLine(g, j, GameMidlet.clipHeight - j - 1, j + i, GameMidlet.clipHeight - j - 1);
      j++;
    } 
  }
  
  public final void drawHighlightBox(Graphics g, int x, int y, int width, int height, int opts) {
    drawFramedBox(16772761, g, x, y, width, height, opts);
  }
  
  public final void drawBox(Graphics g, int x, int y, int width, int height, int opts) {
    drawFramedBox(15658734, g, x, y, width, height, opts);
  }
  
  public final void drawBarTop(Graphics g, int x, int y, int width, int height, int opts) {
    drawBar(g, x, y, width, height - 2, opts);
  }
  
  public final void drawBarBottom(Graphics g, int x, int y, int width, int height, int opts) {
    drawBar(g, x, y, width, height - 2, opts);
  }
  
  /**
   * Fills the bottom fifth of the area, in the highlight colour when opts is 1.
   */
  private static void drawBar(Graphics g, int x, int y, int width, int height, int opts) {
    int segmentHeight = height / 5;
    for (int i = 1; i > 0; i--) {
      g.setColor((1 == opts) ? 16737792 : 15658734);
      GameMidlet.fillRect(g, x, y + (height - segmentHeight), width - 1, segmentHeight);
    } 
  }
  
  /**
   * The dark outline sits one pixel lower than the coloured one so it shows as a shadow; non-zero
   * opts also fills the interior.
   */
  private static void drawFramedBox(int bgColor, Graphics g, int x, int y, int width, int height, int opts) {
    g.setColor(1118481);
    g.drawRect(x, y + 1, width - 1, height - 1);
    if (opts != 0)
      GameMidlet.fillRect(g, x + 2, y + 3, width - 4, height - 5); 
    g.setColor(bgColor);
    g.drawRect(x, y, width - 1, height - 2);
    if (opts != 0)
      GameMidlet.fillRect(g, x + 2, y + 2, width - 4, height - 5); 
  }
  
  public static final boolean needsFullRepaint() {
    return GameMidlet.isFullRepaint();
  }
  
  /**
   * Stars are spaced along x with growing gaps and drift with time. Each cycles through 20 phases,
   * growing from a dot to a large cross and back and staying hidden in phases 14 to 19. At phase
   * 19 a star picks a new shift of 6 to 8 so stars fall out of step.
   */
  public static final void drawStars() {
    if (startTime != 0) {
      int time = 5000 + GameMidlet.getElapsed();
      GameMidlet.pushLayout(8388752L);
      int star = 0;
      for (int offset = 6; offset < GameMidlet.clipWidth << 1; offset += 12 + (star + 1)) {
        int originX = (offset + GameMidlet.sinFixed(time >> 1, GameMidlet.clipWidth / 3) / 100) % GameMidlet.clipWidth;
        int wobble = GameMidlet.sinFixed((time >> 2) + (offset * 600 >> 7), 6);
        int originY = (time >> 1) / (((star & 0x1) == 1) ? (star * 6) : (23 - star)) % (GameMidlet.clipHeight << 1);
        int phase = ((time >> starShifts[star]) + star) % 20;
        int x = originX + 6 + wobble;
        int y = originY - 6;
        Graphics g;
        (g = GameMidlet.graphics).setColor(starColor);
        switch (phase) {
          case 0:
          case 1:
          case 11:
          case 12:
          case 13:
            GameMidlet.fillRect(g, x, y, 1, 1);
            break;
          case 2:
          case 10:
            GameMidlet.drawLine(g, x - 1, y, x + 1, y);
            GameMidlet.drawLine(g, x, y - 1, x, y + 1);
            break;
          case 3:
          case 9:
            GameMidlet.drawLine(g, x - 2, y, x + 2, y);
            GameMidlet.drawLine(g, x, y - 2, x, y + 2);
            break;
          case 4:
          case 8:
            GameMidlet.drawLine(g, x - 4, y, x + 4, y);
            GameMidlet.drawLine(g, x, y - 4, x, y + 4);
            GameMidlet.fillRect(g, x - 1, y - 1, 3, 3);
            break;
          case 5:
          case 7:
            GameMidlet.fillRect(g, x - 6, y, 12, 1);
            GameMidlet.fillRect(g, x, y - 6, 1, 12);
            GameMidlet.fillRect(g, x - 1, y - 2, 3, 5);
            GameMidlet.fillRect(g, x - 2, y - 1, 5, 3);
            break;
          case 6:
            GameMidlet.fillRect(g, x - 8, y, 16, 1);
            GameMidlet.fillRect(g, x, y - 8, 1, 16);
            GameMidlet.fillRect(g, x - 1, y - 4, 3, 9);
            GameMidlet.fillRect(g, x - 4, y - 1, 9, 3);
            GameMidlet.fillRect(g, x - 2, y - 2, 5, 5);
            break;
          default:
            break;
        } 
        if (phase == 19)
          starShifts[star] = 6 + GameMidlet.randomBelow(3); 
        star++;
      } 
      GameMidlet.popLayout();
    } 
  }
  
  /**
   * Arrows appear only where more text lies below or above.
   */
  public static final void drawScrollText(boolean withArrows) {
    ScrollText scrollText;
    if ((scrollText = GameMidlet.currentScrollText()) == null)
      return; 
    GameMidlet.pushLayout(3377961720348740L);
    scrollText.draw(GameMidlet.graphics);
    GameMidlet.popLayout();
    if (withArrows) {
      GameMidlet.pushLayout(6755970672033795L);
      if (ScrollText.hasMoreBelow)
        drawDownArrow(); 
      GameMidlet.popLayout();
      GameMidlet.pushLayout(6755631369617411L);
      if (ScrollText.canScrollUp())
        drawUpArrow(); 
      GameMidlet.popLayout();
    } 
  }
  
  public static final void drawScrollPage() {
    ScrollText scrollText = GameMidlet.currentScrollText();
    if (0 != 0) {
      GameMidlet.pushLayout(3377961720348740L);
      scrollText.draw(GameMidlet.graphics);
    } else {
      // Draws the text without arrows, then adds both arrows with their own layouts.
      drawScrollText(false);
      GameMidlet.pushLayout(6755970672033795L);
      if (ScrollText.hasMoreBelow)
        drawDownArrow(); 
      GameMidlet.popLayout();
      GameMidlet.pushLayout(6755631369617411L);
      if (ScrollText.canScrollUp())
        drawUpArrow(); 
    } 
    GameMidlet.popLayout();
  }
  
  /**
   * Uses its own buffer rather than textBuffer; a missing MIDlet-Version falls back to a fixed
   * phrase.
   */
  public final String getVersionText() {
    String version = GameMidlet.app.getAppProperty("MIDlet-Version");
    if (version == null)
      version = "Not available"; 
    StringBuffer buffer = new StringBuffer(GameMidlet.text(65));
    GameMidlet.replaceToken(buffer, 0, version);
    return buffer.toString();
  }
  
  /**
   * Items whose queued action is 26 report the volume with bit 0x10000000 set, the same top-nibble
   * value drawMenuItem tests for its icon branch.
   */
  public static int menuItemState(int item) {
    if (GameMidlet.getQueuedAction(item) == 26)
      return 0x10000000 | GameMidlet.getVolume(); 
    return 0;
  }
  
  /**
   * Shows three rows at a time; scrollTop follows the selection and never runs past the end, e.g.
   * 5 items with selection 4 give scrollTop 2.
   */
  public static final void drawMenu(boolean inGame) {
    int total = GameMidlet.getMenuCount();
    int sel = GameMidlet.selectedMenuItem();
    GameMidlet.pushLayout(420915183647L);
    if (sel < scrollTop)
      scrollTop = sel; 
    if (sel >= scrollTop + 3)
      scrollTop = sel - 3 + 1; 
    if (scrollTop + 3 > total)
      scrollTop = GameMidlet.max(0, total - 3); 
    int shown = GameMidlet.min(3, total);
    for (int i = 0; i < shown; i++)
      drawMenuItem(inGame, i + scrollTop, i); 
    GameMidlet.popLayout();
    if (scrollTop > 0) {
      GameMidlet.pushLayout(6755807463276547L);
      drawUpArrow();
      GameMidlet.popLayout();
    } 
    if (scrollTop < GameMidlet.getMenuCount() - 3) {
      GameMidlet.pushLayout(6755970672033795L);
      drawDownArrow();
      GameMidlet.popLayout();
    } 
  }
  
  /**
   * Rows are 9 pixels apart, with 4 extra below the selection. Token 0 becomes an on or off word
   * by music volume, mode 32 appends an asterisk to starred levels, and the label equal to text 48
   * is shown as gameLinkName. Returns the label width.
   */
  private static final int drawMenuItem(boolean inGame, int item, int row) {
    boolean selected = (item == GameMidlet.selectedMenuItem());
    int rowY = row * 9;
    if (GameMidlet.selectedMenuItem() < item)
      rowY += 4; 
    int font = selected ? 3 : 6;
    setText(GameMidlet.getMenuLabel(item));
    GameMidlet.replaceToken(textBuffer, 0, GameMidlet.text((GameMidlet.getMusicVolume() != 0) ? 106 : 107));
    if (GameMidlet.currentMode() == 32 && starredLevels[item + difficulty * 6])
      textBuffer.append(" *"); 
    String label;
    if ((label = textBuffer.toString()).equals(GameMidlet.text(48)))
      label = gameLinkName; 
    int width = GameMidlet.measureText(font, label);
    GameMidlet.pushLayoutOffset(selected ? 3378120634138637L : 3378120634138633L, 0, rowY);
    int itemFlags;
    if (((itemFlags = GameMidlet.getMenuItemFlags(item)) & 0xF0000000) == 536870912) {
      GameMidlet.drawText(font, label, 0, GameMidlet.clipHeight >> 1, 6);
      width += 2;
    } else if ((itemFlags & 0xF0000000) == 268435456) {
      int iconFrame = selected ? 7 : 6;
      int iconX = 0 - ((GameMidlet.getOutfitWidth(iconFrame) >> 1) + 8);
      GameMidlet.drawSprite(GameMidlet.graphics, iconFrame, iconX, (GameMidlet.clipHeight - GameMidlet.getOutfitHeight(iconFrame) >> 1) + 1, itemFlags & 0x1);
      GameMidlet.drawText(font, label, iconX + (GameMidlet.getOutfitWidth(iconFrame) + 4), GameMidlet.clipHeight >> 1, 6);
    } else {
      GameMidlet.drawText(font, label, 0, GameMidlet.clipHeight >> 1, 6);
    } 
    GameMidlet.popLayout();
    // The selected row gets a wave of blobs from just past its label up to x 128, plus two at the
    // left.
    if (selected) {
      GameMidlet.pushLayoutOffset(420915183629L, 0, rowY);
      int fontHeight = GameMidlet.fontHeight(0);
      int screenX = 12 + width + fontHeight / 3;
      int blobCount = 1 + (128 - screenX) / 9;
      int phase = GameMidlet.getTime() / 3;
      for (int j = 0; j < blobCount; j++) {
        int screenY = 5 + GameMidlet.sinFixed(phase + (screenX * 600 >> 7), fontHeight / 6);
        drawBlob(starColor, screenX, screenY, 8);
        screenX += 9;
      } 
      int leftX = 2;
      for (int j = 0; j < 2; j++) {
        int screenY = 5 + GameMidlet.sinFixed(phase + (leftX * 600 >> 7), fontHeight / 6);
        drawBlob(starColor, leftX, screenY, 8);
        leftX -= 9;
      } 
      GameMidlet.popLayout();
    } 
    return width;
  }
  
  /**
   * Without a title the whole area shows outfit 0 scaled; level select uses a different font pair.
   */
  public static final void drawTitle(String title, boolean boldBody, boolean levelSelect) {
    Graphics g = GameMidlet.graphics;
    GameMidlet.pushLayout((title == null) ? 4503767137452087L : 3377746971983890L);
    if (title == null) {
      GameMidlet.drawOutfitScaled(g, 0, 0, 0, GameMidlet.clipWidth, GameMidlet.clipHeight, 0);
    } else if (!levelSelect) {
      GameMidlet.drawTextBox(g, 0, 0, GameMidlet.clipWidth, GameMidlet.clipHeight, title, 3, 3, 24);
    } else {
      GameMidlet.drawTextBox(g, 0, 0, GameMidlet.clipWidth, GameMidlet.clipHeight, title, 6, boldBody ? 0 : 6, 24);
    } 
    GameMidlet.popLayout();
  }
  
  public static final void drawScore() {
    GameMidlet.pushLayout(8388619L);
    GameMidlet.pushLayout(18014407103479815L);
    GameMidlet.drawText(5, String.valueOf(score), 10);
    GameMidlet.popLayout();
    GameMidlet.popLayout();
  }
  
  public static final void drawCaption(String title, boolean lowerBox) {
    GameMidlet.pushLayout(lowerBox ? 3378129224073247L : 3377961720348740L);
    GameMidlet.drawTextBox(GameMidlet.graphics, 0, 0, GameMidlet.clipWidth, GameMidlet.clipHeight, title, 0, 6, 17);
    GameMidlet.popLayout();
  }
  
  public static final void drawTextPage(boolean hideArrows, boolean backgroundOnly) {
    GameMidlet.pushLayout(390850412593L);
    GameMidlet.fillScreen(10027161);
    GameMidlet.popLayout();
    if (!backgroundOnly) {
      ScrollText scrollText = GameMidlet.currentScrollText();
      scrollText.draw(GameMidlet.graphics);
      if (!hideArrows) {
        GameMidlet.pushLayout(6755807463276547L);
        if (ScrollText.canScrollUp())
          drawUpArrow(); 
        GameMidlet.popLayout();
        GameMidlet.pushLayout(6755970672033795L);
        if (ScrollText.hasMoreBelow)
          drawDownArrow(); 
        GameMidlet.popLayout();
      } 
    } 
  }
  
  /**
   * Width is clipWidth·(done+2)/(total+2), e.g. 3 of 8 on 120 pixels gives 60, so the bar shows a
   * sliver before any step; a total of 0 draws no bar.
   */
  public static final void drawProgress(String title) {
    GameMidlet.pushLayout(528289366034L);
    GameMidlet.drawText(6, title, 3);
    GameMidlet.popLayout();
    GameMidlet.pushLayout(3378081979432973L);
    int done = GameMidlet.stats[1];
    int total;
    if ((total = GameMidlet.stats[0]) != 0) {
      int barWidth = GameMidlet.clipWidth * (done + 2) / (total + 2);
      GameMidlet.graphics.setColor(Palette.colors[0]);
      GameMidlet.fillRect(GameMidlet.graphics, 0, 0, barWidth, GameMidlet.clipHeight >> 1);
    } 
    GameMidlet.popLayout();
  }
  
  public static final void drawTopBar(String text) {
    GameMidlet.pushLayout(8388619L);
    GameMidlet.fillScreen(1118549);
    if (text != null && text.length() > 0) {
      GameMidlet.pushLayout(844424938127369L);
      GameMidlet.drawText(0, text, 3);
      GameMidlet.popLayout();
    } 
    GameMidlet.popLayout();
  }
  
  /**
   * Redraws only on a full repaint or a changed selection, remembered in lastSelection.
   */
  public static final void drawMenuScreen(String title, boolean boldBody, boolean overGame) {
    if (needsFullRepaint() || lastSelection != GameMidlet.selectedMenuItem()) {
      drawScreenBackground(title, boldBody, overGame, false);
      lastSelection = GameMidlet.selectedMenuItem();
      drawMenu(overGame);
    } 
  }
  
  /**
   * Over the game it draws the game, score and top bar, then fills the layout area unless
   * keepGameVisible; otherwise it draws the backdrop, stars, title, and in demo mode on screen 2 a
   * banner.
   */
  public static final void drawScreenBackground(String title, boolean boldBody, boolean overGame, boolean keepGameVisible) {
    if (overGame) {
      drawGameWithScore();
      drawTopBar(title);
      if (!keepGameVisible) {
        GameMidlet.pushLayout(390850412593L);
        GameMidlet.fillScreen(backgroundColor);
        GameMidlet.popLayout();
        return;
      } 
    } else {
      GameMidlet.fillScreen(backgroundColor);
      drawStars();
      drawTitle(title, boldBody, (GameMidlet.currentMode() == 32));
      if (demoMode && GameMidlet.currentMode() == 2) {
        String demoText = GameMidlet.text(108);
        GameMidlet.pushLayout(8388619L);
        GameMidlet.fillScreen(1118549);
        GameMidlet.drawText(6, demoText, 17);
        GameMidlet.popLayout();
      } 
    } 
  }
  
  public static final void drawPlainScreen(String title, boolean boldBody, boolean overGame) {
    if (needsFullRepaint())
      drawScreenBackground(title, boldBody, overGame, false); 
  }
  
  public static final void drawScrollScreen(String title, boolean boldBody, boolean overGame) {
    if (needsFullRepaint()) {
      drawScreenBackground(title, boldBody, overGame, false);
      drawScrollText(true);
    } 
  }
  
  public static final void drawPageScreen(String title, boolean boldBody) {
    if (needsFullRepaint())
      drawScreenBackground(title, boldBody, false, false); 
    drawScrollPage();
  }
  
  public static final void drawCaptionScreen(String title, boolean boldBody, String caption, boolean overGame) {
    if (needsFullRepaint())
      drawScreenBackground(title, boldBody, overGame, false); 
    drawCaption(caption, false);
  }
  
  /**
   * Background only on full repaint; the bar redraws every time.
   */
  public static final void drawLoadingScreen(String title) {
    if (needsFullRepaint())
      GameMidlet.fillScreen(backgroundColor); 
    drawProgress(title);
  }
  
  public static final void drawStarLoadingScreen(String title) {
    if (needsFullRepaint()) {
      GameMidlet.fillScreen(backgroundColor);
      drawStars();
    } 
    drawProgress(title);
  }
  
  public static final void drawGameWithScore() {
    drawGame();
    drawScore();
  }
  
  /**
   * Game, score and bar repaint only when needed; the text page redraws every call.
   */
  public static final void drawPausedScreen(String title) {
    if (needsFullRepaint()) {
      drawGame();
      drawScore();
      drawTopBar(title);
    } 
    drawTextPage(false, false);
  }
  
  /**
   * A caption replaces the text page when given.
   */
  public static void drawGameTextScreen(String caption, boolean hideArrows) {
    if (GameMidlet.isFullRepaint()) {
      drawGameWithScore();
      drawTopBar("");
    } 
    if (caption != null) {
      drawCaption(caption, true);
      return;
    } 
    drawTextPage(hideArrows, false);
  }
  
  public static final void drawMessageScreen(String title) {
    if (needsFullRepaint()) {
      GameMidlet.fillScreen(backgroundColor);
      GameMidlet.pushLayout(8388752L);
      GameMidlet.drawTextBox(GameMidlet.graphics, 0, 0, GameMidlet.clipWidth, GameMidlet.clipHeight, title, 0, 0, 3);
      GameMidlet.popLayout();
    } 
  }
  
  /**
   * Requires GameLinkEnabled to equal TRUE without trimming; the label comes from GameLinkName-
   * plus the language code, unescaped, and is kept unchanged when missing.
   */
  public static final void readGameLinkProperties() {
    String enabled = GameMidlet.app.getAppProperty("GameLinkEnabled");
    if (enabled != null && "TRUE".equals(enabled)) {
      gameLinkEnabled = true;
      String language = GameMidlet.getAppCode();
      String name = GameMidlet.app.getAppProperty("GameLinkName-" + language);
      if (name != null)
        gameLinkName = GameMidlet.unescapeUnicode(name); 
      return;
    } 
    gameLinkEnabled = false;
  }
  
  /**
   * With bit 0x40 it asks to load the advert when none is held; without it it asks to release one
   * that is held; otherwise 0. handleAction runs both requests.
   */
  public static final int advertAction(int buttons) {
    if ((buttons & 0x40) != 0) {
      if (!hasAdvert())
        return 16777216; 
    } else if (hasAdvert()) {
      return 33554432;
    } 
    return 0;
  }
  
  public static boolean hasAdvert() {
    if (advertImage != null)
      return true; 
    return false;
  }
  
  public static void loadAdvertisement() {
    int offset = GameMidlet.readResourceBytes("/advertisement.png");
    advertImage = GameMidlet.createImageFromBytes(GameMidlet.resourceBuffer, offset);
  }
  
  public static void releaseAdvertisement() {
    advertImage = null;
  }
  
  /**
   * 1 saves, 2 loads, 16 enters if needed and starts the level, 32 resets all progress and saves,
   * and the two advert codes load or release the image.
   */
  public final void handleAction(int flags) {
    switch (flags) {
      case 1:
        GameMidlet.saveRecord("dahcgd");
        return;
      case 2:
        GameMidlet.loadRecord("dahcgd");
        return;
      case 16:
        if (gameState < 1)
          enterGame(); 
        startGame();
        gameState = 2;
        return;
      case 32:
        resetAll();
        GameMidlet.saveRecord("dahcgd");
        return;
      case 16777216:
        loadAdvertisement();
        return;
      case 33554432:
        releaseAdvertisement();
        break;
      default:
        break;
    } 
  }
  
  /**
   * Clears the bits and counts one more step in stats[1], which drawProgress shows; returns
   * whether any were set.
   */
  public static boolean consumeFlag(int option) {
    boolean set;
    if (set = ((pendingFlags & option) != 0)) {
      pendingFlags &= ~option;
      GameMidlet.stats[1] = GameMidlet.stats[1] + 1;
    } 
    return set;
  }
  
  /**
   * Restores unlocks, scores, difficulty and cheat flags to their first-run state.
   */
  public static final void resetAll() {
    resetProgress();
    readCheatProperty();
    resetProgress();
    resetLevelScores();
    resetFlags();
  }
  
  /**
   * Layout: music volume; six groups of four flag bytes (unlocked and starred per difficulty);
   * firstRun; six pairs of 4-byte scores; six repeats of a cheat byte (0 when unlocked) and
   * difficulty. That is 1 + 24 + 1 + 48 + 12 = 86 bytes; returns the index after them.
   */
  public static final int saveState(byte[] record, int index) {
    record[index++] = (byte)GameMidlet.getMusicVolume();
    for (int i = 0; i < 6; i++) {
      record[index++] = (byte)(unlockedLevels[i] ? 1 : 0);
      record[index++] = (byte)(unlockedLevels[i + 6] ? 1 : 0);
      record[index++] = (byte)(starredLevels[i] ? 1 : 0);
      record[index++] = (byte)(starredLevels[i + 6] ? 1 : 0);
    } 
    record[index++] = (byte)(firstRun ? 1 : 0);
    for (int i = 0; i < 6; i++)
      index = writeSavedInt(record, writeSavedInt(record, index, levelScores[i]), levelScores[i + 6]); 
    for (int i = 0; i < 6; i++) {
      record[index++] = cheatsUnlocked ? (byte)0 : (byte)1;
      record[index++] = difficulty;
    } 
    return index;
  }
  
  /**
   * Reads the layout saveState writes, in the same order, into tables that must already exist; the
   * repeated cheat and difficulty pairs leave the last pair's values.
   */
  public static final int loadState(byte[] record, int index) {
    GameMidlet.setLevel(record[index++]);
    for (int i = 0; i < 6; i++) {
      unlockedLevels[i] = (record[index++] == 1);
      unlockedLevels[i + 6] = (record[index++] == 1);
      starredLevels[i] = (record[index++] == 1);
      starredLevels[i + 6] = (record[index++] == 1);
    } 
    firstRun = (record[index++] == 1);
    for (int i = 0; i < 6; i++) {
      levelScores[i] = readSavedInt(record, index);
      index += 4;
      levelScores[i + 6] = readSavedInt(record, index);
      index += 4;
    } 
    for (int i = 0; i < 6; i++) {
      cheatsUnlocked = (record[index++] == 0);
      difficulty = record[index++];
    } 
    return index;
  }
  
  /**
   * Levels 3, 9 and 16 share one flag, as do 2 and 17 and 13 and 15; level 12 and unlisted levels
   * give 0.
   */
  public static final int getLevelFlags() {
    switch (currentLevel()) {
      case 0:
        return 128;
      case 1:
        return 256;
      case 2:
        return 2048;
      case 3:
        return 512;
      case 4:
        return 8192;
      case 5:
        return 524288;
      case 6:
        return 4096;
      case 7:
        return 16384;
      case 8:
        return 32768;
      case 9:
        return 512;
      case 10:
        return 131072;
      case 11:
        return 262144;
      case 13:
        return 65536;
      case 14:
        return 1048576;
      case 15:
        return 65536;
      case 16:
        return 512;
      case 17:
        return 2048;
      case 18:
        return 1024;
      default:
        return 0;
    } 
  }
  
  /**
   * Joins texts 9, 10, 108 and 109 with the markers the text box reads.
   */
  public final String getDemoOverText() {
    setText("{h}{c}");
    textBuffer.append(GameMidlet.text(9));
    textBuffer.append("|{h}{c}");
    textBuffer.append(GameMidlet.text(10));
    textBuffer.append("||{c}");
    textBuffer.append(GameMidlet.text(108));
    textBuffer.append("|{c}");
    textBuffer.append(GameMidlet.text(109));
    return textBuffer.toString();
  }
  
  /**
   * Same frame as getDemoOverText with texts 111 and 110 in the lower lines.
   */
  public final String getDemoExitText() {
    setText("{h}{c}");
    textBuffer.append(GameMidlet.text(9));
    textBuffer.append("|{h}{c}");
    textBuffer.append(GameMidlet.text(10));
    textBuffer.append("||{c}");
    textBuffer.append(GameMidlet.text(111));
    textBuffer.append("|{c}");
    textBuffer.append(GameMidlet.text(110));
    return textBuffer.toString();
  }
  
  /**
   * Redraws the scroll text over a plain background and marks the screen for redraw.
   */
  public static final void drawScrollTextOnly() {
    GameMidlet.fillScreen(backgroundColor);
    GameMidlet.currentScrollText().draw(GameMidlet.graphics);
    GameMidlet.markRedraw(true);
  }
  
  static {
    // baseSpeed scales 69632 by 66 and divides by 1000 through the fixed-point helpers; the other
    // speeds are multiples of it.
    baseSpeed = GameMidlet.fixedDiv(GameMidlet.fixedMul(13 * 69632 / 13, GameMidlet.toFixed(66)), GameMidlet.toFixed(1000));
    speedX2 = GameMidlet.fixedMul(baseSpeed, GameMidlet.toFixed(2));
    speedX4 = GameMidlet.fixedMul(baseSpeed, GameMidlet.toFixed(4));
    speedX8 = GameMidlet.fixedMul(baseSpeed, GameMidlet.toFixed(8));
    speedX12 = GameMidlet.fixedMul(baseSpeed, GameMidlet.toFixed(12));
    speedX16 = GameMidlet.fixedMul(baseSpeed, GameMidlet.toFixed(16));
    // By behaviour: 0 to 4 still, 5, 6 and 8 at three quarters of base, 7 and 10 at base, and 9 at
    // five thirds.
    moveSpeeds = new int[] { 0, 0, 0, 0, 0, 
        GameMidlet.fixedDiv(GameMidlet.fixedMul(baseSpeed, GameMidlet.toFixed(3)), GameMidlet.toFixed(4)), 
        GameMidlet.fixedDiv(GameMidlet.fixedMul(baseSpeed, GameMidlet.toFixed(3)), GameMidlet.toFixed(4)), 
        GameMidlet.fixedDiv(GameMidlet.fixedMul(baseSpeed, GameMidlet.toFixed(3)), GameMidlet.toFixed(3)), 
        GameMidlet.fixedDiv(GameMidlet.fixedMul(baseSpeed, GameMidlet.toFixed(3)), GameMidlet.toFixed(4)), 
        GameMidlet.fixedDiv(GameMidlet.fixedMul(baseSpeed, GameMidlet.toFixed(5)), GameMidlet.toFixed(3)), 
        GameMidlet.fixedDiv(GameMidlet.fixedMul(baseSpeed, GameMidlet.toFixed(3)), GameMidlet.toFixed(3)) };
    fireDelays = new int[] { 3300, 2700 };
    heavyFireDelays = new int[] { 2400, 2000 };
    spawnBlink = false;
    messagePos = 110 * 69632 / 13;
    cameraOffset = -1;
    backgroundImage = null;
    mapGraphics = null;
    // Levels must have columns times rows no larger than these maps.
    tileMap = new byte[289];
    waypointMap = new byte[289];
    textBuffer = new StringBuffer(100);
    // The larger of the two values, 432, times 69632/13.
    aimDistance = GameMidlet.max(384, 432) * 69632 / 13;
    gameClock = new TimeSource(GameMidlet.clockSource());
    dialogClock = new TimeSource(GameMidlet.clockSource());
    frameCounter = 0;
  }
}
