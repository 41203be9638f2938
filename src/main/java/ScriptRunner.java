import javax.microedition.lcdui.Graphics;

public final class ScriptRunner {
    /**
     * Also the sentinel for slotPos: a position equal to SCRIPT_BUF_SIZE marks a slot that is free
     * or finished. A loaded script must fit in this many bytes or the copy in loadScript throws
     * ArrayIndexOutOfBoundsException.
     */
    static final int SCRIPT_BUF_SIZE = 800;
    public static int[] slotPos = new int[8];
    public static byte[] slotMode = new byte[8];
    public static int[] slotWait = new int[8];
    /**
     * Maps a handle read from the script to the slot started under it, so opcode 3 can stop that
     * slot later. Handles are signed byte operands, so only 0..127 index this array.
     */
    public static byte[] slotLink = new byte[128];
    public static byte[] scriptBytes = new byte[SCRIPT_BUF_SIZE];
    public static int writePos;
    public static boolean skipping;
    public static boolean alternate;

    /**
     * Reallocates only when the arrays are gone. Existing contents are kept, and loadScript clears
     * the slots.
     */
    public static final void reset() {
        if (scriptBytes == null) {
            slotPos = new int[8];
            slotMode = new byte[8];
            slotWait = new int[8];
            slotLink = new byte[128];
            scriptBytes = new byte[SCRIPT_BUF_SIZE];
        }
        alternate = false;
    }

    /**
     * Leaves slotMode and slotWait as they are, because startSlot sets the mode whenever it claims
     * a slot.
     */
    private static void resetSlots() {
        writePos = 0;
        for (int i = 0; i < slotPos.length; i++) {
            slotPos[i] = SCRIPT_BUF_SIZE;
        }
        skipping = false;
    }

    /**
     * The resource holds a 4-byte length followed by that many script bytes. The slots run once
     * before returning, so the script's opening opcodes take effect at once. Returns the offset
     * just past the script.
     */
    public static final int loadScript(int resourcePos) {
        resetSlots();
        int dataLen = GameScreen.readSavedInt(GameMidlet.resourceBuffer, resourcePos);
        int dataPos = resourcePos + 4;
        int savedWritePos = writePos;
        for (int i = 0; i < dataLen; i++) {
            scriptBytes[writePos++] = GameMidlet.resourceBuffer[dataPos + i];
        }
        startSlot(-1, savedWritePos);
        int endPos = dataPos + dataLen;
        runSlots();
        return endPos;
    }

    /**
     * Takes the lowest free slot. When all eight are busy the request is dropped and no link is
     * recorded. parentSlot is a slotLink handle, not a slot index, and -1 means no handle. Mode -1
     * lets the new slot run without waiting.
     */
    public static final void startSlot(int parentSlot, int startPos) {
        int freeSlot = -1;
        for (int i = 0; i < slotPos.length; i++) {
            if (slotPos[i] == SCRIPT_BUF_SIZE) {
                freeSlot = i;
                break;
            }
        }
        if (freeSlot == -1) {
            return;
        }
        if (parentSlot != -1) {
            slotLink[parentSlot] = (byte) freeSlot;
        }
        slotPos[freeSlot] = startPos;
        slotMode[freeSlot] = -1;
    }

    public static final void update() {
        runSlots();
    }

    // Slot wait modes: 0 until a time, 1 on the counter, 2 on the player, 3 while anything is pending.
    public static final void runSlots() {
        for (int slot = 0; slot < slotPos.length; slot++) {
            // A slot keeps executing until it finishes, blocks on its wait mode, or an opcode
            // stops all processing. A blocked slot keeps its position and retries the same wait on
            // the next update.
            while (slotPos[slot] < SCRIPT_BUF_SIZE) {
                if (slotMode[slot] != -1) {
                    byte mode = slotMode[slot];
                    int modeValue = slotWait[slot];
                    boolean shouldBlock;
                    if (skipping) {
                        shouldBlock = false;
                    } else {
                        switch (mode) {
                            case 0:
                                shouldBlock = modeValue > GameScreen.dialogTime();
                                break;
                            case 1:
                                // Blocks while the counter exceeds the operand by more than one,
                                // or while a respawn is in progress. Example: an operand of 2
                                // waits until enemyCount is 3 or less.
                                shouldBlock = (byte) modeValue < GameScreen.enemyCount - 1 || GameScreen.respawning;
                                break;
                            case 2:
                                shouldBlock = GameScreen.playerOffTarget();
                                break;
                            case 3:
                                shouldBlock = GameScreen.monsterCount > 0;
                                break;
                            default:
                                shouldBlock = false;
                                break;
                        }
                    }
                    if (shouldBlock) {
                        break;
                    }
                    slotMode[slot] = -1;
                }
                // Returning here skips every later slot for this call; they run again on the next
                // update, starting from slot 0.
                if (executeStep(slot)) {
                    return;
                }
            }
        }
    }

    /**
     * Yields the signed byte value, so operands above 127 come back negative, and advances the
     * slot past it.
     */
    public static final int readByte(int slot) {
        return scriptBytes[slotPos[slot]++];
    }

    // Executes one opcode; returning true stops all script processing for this call.
    private static boolean executeStep(int slot) {
        // Nothing runs during a respawn and the position is not advanced, so the same opcode is
        // retried later.
        if (GameScreen.respawning) {
            return true;
        }
        int opcodePos = slotPos[slot];
        int opcode = readByte(slot);
        // While skipping, every opcode except 16 does nothing, so slots fast-forward to the
        // level-finish opcode. Waits are ignored as well, in runSlots.
        if (skipping && opcode != 16) {
            return false;
        }
        switch (opcode) {
            case 1:
                // Jump offsets are relative to the opcode's own position, not to the byte after
                // its operand. Example: an opcode at 40 with operand -10 continues at 30.
                slotPos[slot] = opcodePos + readByte(slot);
                break;
            case 2:
                {
                    int forkScriptOffset = opcodePos + readByte(slot);
                    startSlot(readByte(slot), forkScriptOffset);
                }
                break;
            case 3:
                // A handle that was never assigned still holds 0 and stops slot 0.
                slotPos[slotLink[readByte(slot)]] = SCRIPT_BUF_SIZE;
                break;
            case 4:
                {
                    // Counted loop whose counter lives in the script bytes themselves. The byte
                    // after the operand is the remaining count and the next byte is its reload
                    // value. While the count is nonzero it is decremented and the slot jumps back.
                    // At zero the count is reloaded, so the loop can run again later, and both
                    // bytes are skipped. Example: a count of 2 runs the body before this opcode
                    // three times.
                    int loopBackOffset = opcodePos + readByte(slot);
                    if (scriptBytes[slotPos[slot]] != 0) {
                        scriptBytes[slotPos[slot]]--;
                        slotPos[slot] = loopBackOffset;
                    } else {
                        scriptBytes[slotPos[slot]] = scriptBytes[slotPos[slot] + 1];
                        slotPos[slot] += 2;
                    }
                }
                break;
            case 5:
                slotPos[slot] = SCRIPT_BUF_SIZE;
                break;
            case 6:
                {
                    int unitType = readByte(slot);
                    int spawnCount = readByte(slot);
                    byte spawnWaypoint = (byte) readByte(slot);
                    byte targetWaypoint = (byte) readByte(slot);
                    byte groupWaypoint = (byte) readByte(slot);
                    byte behavior = (byte) readByte(slot);
                    readByte(slot);
                    // Script behavior codes 4..8 become 5, 6, 7, 8, 4; the others pass through
                    // unchanged.
                    if (behavior == 8) {
                        behavior = 4;
                    } else if (behavior >= 4 && behavior < 8) {
                        behavior++;
                    }
                    // Waypoint operands are offset by 16 before use.
                    deployUnit(unitType, spawnCount, (byte) (16 + spawnWaypoint), (byte) (16 + targetWaypoint), (byte) (16 + groupWaypoint), behavior, true);
                }
                break;
            case 7:
                {
                    int minutes = readByte(slot);
                    int seconds = readByte(slot);
                    slotMode[slot] = 0;
                    // Deadline in dialogTime milliseconds. Example: 1 minute 30 seconds gives now
                    // + 90000.
                    slotWait[slot] = GameScreen.dialogTime() + minutes * 60000 + seconds * 1000;
                }
                break;
            case 8:
                slotMode[slot] = 3;
                break;
            case 9:
                slotMode[slot] = 1;
                readByte(slot);
                slotWait[slot] = readByte(slot);
                break;
            case 11:
                readByte(slot);
                readByte(slot);
                break;
            case 13:
                {
                    int jumpPos = opcodePos + readByte(slot);
                    // The second operand is the jump chance in percent.
                    if (GameMidlet.randomBelow(100) < readByte(slot)) {
                        slotPos[slot] = jumpPos;
                    }
                }
                break;
            case 14:
                // Sets up the player, then holds this slot in mode 2 until the player reaches the
                // target.
                initPlayer();
                GameScreen.setGoalText(readByte(slot));
                slotMode[slot] = 2;
                break;
            case 16:
                GameScreen.finishLevel();
                readByte(slot);
                readByte(slot);
                return true;
            case 17:
                // Message ids start at 70. Id 74 shows nothing, but processing still stops for
                // this update.
                int messageId = 70 + readByte(slot);
                if (messageId != 74) {
                    GameScreen.setPendingText(GameMidlet.text(messageId));
                    int player = GameScreen.playerIndex;
                    // Keeps the player invulnerable for at least 2 seconds from now while the
                    // message is shown, and never shortens a longer period.
                    if (player >= 0 && GameScreen.invulnerableUntil[player] <= GameScreen.dialogTime() + 2000) {
                        GameScreen.invulnerableUntil[player] = GameScreen.dialogTime() + 2000;
                    }
                }
                return true;
            case 20:
                {
                    int minSeconds = readByte(slot);
                    int maxSeconds = readByte(slot);
                    slotMode[slot] = 0;
                    // Random deadline between min and max seconds. Example: 2 and 5 give now +
                    // 2000 + randomBelow(3001). Requires max not below min.
                    slotWait[slot] = GameScreen.dialogTime() + minSeconds * 1000 + GameMidlet.randomBelow((maxSeconds - minSeconds) * 1000 + 1);
                }
                break;
            case 21:
                {
                    int seconds = readByte(slot);
                    int delay = seconds * 1000;
                    // Zero seconds is treated as a 300 ms delay.
                    if (seconds == 0) {
                        delay = 300;
                    }
                    GameScreen.nextEventTime = GameScreen.dialogTime() + delay;
                    if (delay != 0) {
                        slotMode[slot] = 0;
                        slotWait[slot] = GameScreen.nextEventTime;
                    }
                }
                break;
            case 23:
                readByte(slot);
                return true;
            case 27:
                GameScreen.cancelRoute();
                break;
            case 28:
                GameScreen.activatePlayer();
                break;
            case 29:
                GameScreen.routeTo(3 + readByte(slot) - 1);
                break;
            case 30:
                GameScreen.resetWeapon();
                break;
            case 31:
                GameScreen.setHeading((byte) readByte(slot));
                break;
            case 33:
                GameScreen.selectWeapon(readByte(slot), readByte(slot));
                break;
            case 34:
                readByte(slot);
                break;
            case 35:
                readByte(slot);
                readByte(slot);
                break;
            case 36:
                readByte(slot);
                readByte(slot);
                readByte(slot);
                break;
            case 37:
                readByte(slot);
                break;
            case 38:
                readByte(slot);
                break;
            case 39:
                GameScreen.setStage(readByte(slot));
                break;
            case 40:
                readByte(slot);
                readByte(slot);
                break;
            case 41:
                readByte(slot);
                readByte(slot);
                break;
            case 42:
                readByte(slot);
                break;
            default:
                return false;
        }
        return false;
    }

    /**
     * Returns the group used, or -1 when groups 1..9 are all occupied. Unit type 0 always goes to
     * group 0. The per-level switch substitutes unit types the level uses.
     */
    public static final byte deployUnit(int unitType,
            int spawnCount,
            byte spawnWaypoint,
            byte targetWaypoint,
            byte groupWaypoint,
            byte behavior,
            boolean spawnUnits) {
        switch (GameScreen.currentLevel()) {
            case 1:
                if (unitType == 4) {
                    unitType = 2;
                }
                break;
            case 2:
            case 17:
                if (unitType == 3) {
                    unitType = 1;
                    break;
                }
                if (unitType == 5) {
                    unitType = 4;
                }
                break;
            case 3:
            case 9:
            case 16:
                if (unitType == 2 ||
                        unitType == 4 ||
                        unitType == 5) {
                    unitType = 3;
                }
                break;
            case 4:
                if (unitType == 5) {
                    unitType = 2;
                }
                break;
            case 5:
                if (unitType == 5 || unitType == 1) {
                    unitType = 3;
                } else if (unitType == 2) {
                    unitType = 4;
                }
                break;
            case 6:
                if (unitType == 4) {
                    unitType = 2;
                } else if (unitType == 5) {
                    unitType = 1;
                }
                break;
            case 7:
                if (unitType == 1) {
                    unitType = 3;
                } else if (unitType == 4) {
                    unitType = 2;
                }
                break;
            case 8:
                if (unitType == 4) {
                    unitType = 3;
                } else if (unitType == 2) {
                    unitType = 1;
                }
                break;
            case 10:
                if (unitType == 3 ||
                        unitType == 4 ||
                        unitType == 5) {
                    unitType = 1;
                }
                break;
            case 11:
                if (unitType == 4) {
                    unitType = 5;
                } else if (unitType == 3) {
                    unitType = 1;
                }
                break;
            case 13:
            case 15:
                if (unitType == 2) {
                    unitType = 4;
                } else if (
                        unitType == 3 || unitType == 5) {
                    unitType = 1;
                }
                break;
            case 14:
                if (unitType == 5) {
                    unitType = 2;
                } else if (unitType == 6) {
                    unitType = 8;
                }
                break;
            case 18:
                if (unitType == 3) {
                    unitType = 2;
                }
                break;
        }
        // Thins large groups. Above two units (above one on level 9), every other call removes one
        // unit; on level 9 every call does. More than four removes another. Example: repeated
        // requests for 3 give 3, 2, 3, 2; requests for 5 always give 4.
        if (spawnCount > 2 ||
                spawnCount > 1 && GameScreen.currentLevel() == 9) {
            if (alternate || GameScreen.currentLevel() == 9) {
                spawnCount--;
                alternate = false;
            } else {
                alternate = true;
            }
            if (spawnCount > 4) {
                spawnCount--;
            }
        }
        byte group;
        if (unitType != 0) {
            byte freeGroup = -1;
            for (byte slot = 1; slot < 10; slot++) {
                if (GameScreen.groupSize[slot] == 0) {
                    freeGroup = slot;
                    break;
                }
            }
            group = freeGroup == -1 ? (byte) -1 : freeGroup;
        } else {
            group = 0;
        }
        if (group == -1) {
            return -1;
        }
        GameScreen.selectWaypoint(spawnWaypoint);
        int spawnX = GameScreen.targetX;
        int spawnY = GameScreen.targetY;
        int targetX = -1;
        int targetY = -1;
        if (targetWaypoint != -1) {
            GameScreen.selectWaypoint(targetWaypoint);
            targetX = GameScreen.targetX;
            targetY = GameScreen.targetY;
        }
        GameScreen.groupTargetX[group] = targetX;
        GameScreen.groupTargetY[group] = targetY;
        GameScreen.groupSize[group] = 0;
        GameScreen.groupWaypoint[group] = groupWaypoint;
        GameScreen.setGroupBehavior(group, behavior, -1,
                true);
        if (spawnUnits) {
            // Units are placed on a ring divided into spawnCount + 1 steps. The y offset uses the
            // angle one step ahead of x. Example: three units give angleStep 90.
            int angleStep = 360 / (spawnCount + 1);
            for (int unitIdx = 0; unitIdx < spawnCount; unitIdx++) {
                int sx = spawnX +
                        GameMidlet.sinFixed((unitIdx + 1) * angleStep, 6) *
                                69632 / 13;
                int sy = spawnY +
                        GameMidlet.sinFixed((unitIdx + 2) * angleStep, 6) *
                                69632 / 13;
                int spawnedIdx = GameScreen.spawnActor(unitType, sx, sy, group);
                // Behavior 7 also sets each spawned actor's mode individually.
                if (spawnedIdx != -1 && behavior == 7) {
                    GameScreen.setActorMode(spawnedIdx, (byte) 4, -1, true);
                }
            }
        }
        return group;
    }

    public static final void initPlayer() {
        // Sets up group 0 for the player without spawning units; the player itself is placed at
        // waypoint 2 below.
        deployUnit(0, 1, (byte) 2, (byte) 2, (byte) 15, (byte) 9, false);
        GameScreen.selectWaypoint(2);
        GameScreen.spawnPlayer(GameScreen.targetX, GameScreen.targetY);
    }

    /**
     * Draws thickness one-pixel lines stacked across the dominant axis. The start is shifted back
     * by half the thickness so the stack is centred. A thickness of zero or less draws nothing.
     */
    private static void drawThickLine(Graphics g,
            int x1,
            int y1,
            int x2,
            int y2,
            int thickness) {
        int offsetX = 0;
        int offsetY = 0;
        if (GameMidlet.abs(x2 - x1) > GameMidlet.abs(y1 - y2)) {
            offsetX = 0;
            offsetY = 1;
            y1 -= thickness >> 1;
            y2 -= thickness >> 1;
        } else {
            x1 -= thickness >> 1;
            x2 -= thickness >> 1;
            offsetX = 1;
            offsetY = 0;
        }
        for (int t = 1; t < thickness + 1; t++) {
            GameMidlet.drawLine(g, x1 + offsetX * t, y1 + offsetY * t, x2 + offsetX *
                            t,
                    y2 + offsetY * t);
        }
    }

    /**
     * Five jittered segments from start to end; the last always ends exactly at the end point. The
     * seed comes from gameTime, so the jitter pattern follows the time.
     */
    public static final void drawTrail(int startX,
            int startY,
            int endX,
            int endY,
            int spawnTime) {
        int viewScale = GameScreen.unitScale;
        Graphics g = GameMidlet.graphics;
        EffectPool.setSeed(GameScreen.gameTime());
        int age = GameScreen.gameTime() - spawnTime;
        int fixedStartX = GameMidlet.toFixed(startX);
        int fixedStartY = GameMidlet.toFixed(startY);
        int fixedEndX = GameMidlet.toFixed(endX);
        int fixedEndY = GameMidlet.toFixed(endY);
        int fixedDeltaX = fixedStartX - fixedEndX;
        int fixedDeltaY = fixedStartY - fixedEndY;
        int waviness = GameMidlet.fixedMul(50000, viewScale);
        int stepX = -fixedDeltaX / 5;
        int stepY = -fixedDeltaY / 5;
        int prevX = fixedStartX;
        int prevY = fixedStartY;
        for (int segment = 0; segment < 5;
             segment++) {
            // Fade is age minus half the age, clamped at 255, which shifts the colour from white
            // toward blue.
            int fade = age -
                    (age >> 1);
            if (fade > 255) {
                fade = 255;
            }
            g.setColor(255 - fade, 255 - fade, 255);
            int prevSegX = prevX;
            int prevSegY = prevY;
            int wave = -waviness + EffectPool.nextRandom(waviness << 1);
            int jitterX = -GameMidlet.fixedMul(
                    stepY >> 6, wave);
            int jitterY = GameMidlet.fixedMul(
                    stepX >> 6, wave);
            fixedStartX += stepX;
            fixedStartY += stepY;
            prevX = fixedStartX + jitterX;
            prevY = fixedStartY + jitterY;
            if (segment == 4) {
                prevX = fixedEndX;
                prevY = fixedEndY;
            }
            // Later segments are drawn thicker. Every segment thins by one unit per 64 of age
            // until it draws nothing.
            int thickness = GameMidlet.fixedMul(
                    GameMidlet.toFixed(segment + 2 - (age >> 6)),
                    viewScale);
            drawThickLine(g, GameMidlet.toPixel(prevSegX), GameMidlet.toPixel(prevSegY),
                    GameMidlet.toPixel(prevX), GameMidlet.toPixel(prevY), GameMidlet.toPixel(thickness));
        }
    }

    public static final void drawStars(EffectPool effect) {
        int viewScale = GameScreen.unitScale;
        Graphics g = GameMidlet.graphics;
        EffectPool.setSeed(effect.radius);
        // Progress runs from 0 to 1024 over the effect's duration. A zero duration would divide by
        // zero, and the same holds in the other effect drawers.
        int progress = (effect.getTime() << 10) / effect.getDuration();
        int starCount = effect.interval;
        int centerX = GameMidlet.toFixed(effect.x);
        int centerY = GameMidlet.toFixed(effect.y);
        {
            // Tint goes from 100 to 0, so the colour moves from white to (155, 155, 255).
            int tint = 100 * (1024 - progress) >> 10;
            g.setColor(155 + tint, 155 + tint,
                    255);
        }
        int size = GameMidlet.fixedMul(4096, viewScale);
        if (size < 4096) {
            size = 4096;
        }
        // Each star draws from nextRandom in a fixed order. Adding or reordering calls changes
        // every later star.
        for (int s = 0; s < starCount; s++) {
            int velocityX = (-100 + EffectPool.nextRandom(200)) *
                    GameMidlet.clipWidth;
            int velocityY = (-100 + EffectPool.nextRandom(200)) *
                    GameMidlet.clipWidth;
            int endProgress = 512 + EffectPool.nextRandom(512);
            int offsetX = velocityX * progress >> 7;
            int offsetY = velocityY * progress >> 7;
            int centerOffsetX = centerX + offsetX;
            int centerOffsetY = centerY + offsetY;
            // Each star ends at its own point between 512 and 1023 of progress, and its tail
            // shrinks to nothing as it gets there.
            if (progress < endProgress) {
                int p = (progress << 10) / endProgress;
                if (p < 1024) {
                    int invFade = 1024 - p;
                    drawThickLine(g, GameMidlet.toPixel(centerOffsetX),
                            GameMidlet.toPixel(centerOffsetY),
                            GameMidlet.toPixel(centerOffsetX + (offsetX * invFade >>
                                    10)),
                            GameMidlet.toPixel(centerOffsetY + (offsetY * invFade >>
                                    10)),
                            GameMidlet.toPixel(size));
                }
            }
        }
    }

    public static final void drawDots(EffectPool effect) {
        int viewScale = GameScreen.unitScale;
        int size = GameMidlet.toPixel(GameMidlet.fixedMul(4096, viewScale));
        if (size < 1) {
            size = 1;
        }
        Graphics g = GameMidlet.graphics;
        EffectPool.setSeed(effect.extra);
        int progress = (effect.getTime() << 10) / effect.getDuration();
        int dotCount = effect.radius;
        int centerX = GameMidlet.toFixed(effect.x);
        int centerY = GameMidlet.toFixed(effect.y);
        int angleOffset = effect.interval;
        for (int d = 0; d < dotCount; d++) {
            // Dots spread within 35 on either side of angleOffset.
            int angle = -35 + EffectPool.nextRandom(71);
            int radius = EffectPool.nextRandom(GameMidlet.clipWidth -
                    (GameMidlet.clipWidth / 3));
            int dotX = radius * GameMidlet.sinFixed(angleOffset + angle, 256);
            int dotY = radius * GameMidlet.cosFixed(angleOffset + angle, 256);
            int endProgress = 512 + EffectPool.nextRandom(512);
            int offsetX = dotX * progress >> 7;
            int offsetY = dotY * progress >> 7;
            // Gravity grows with progress, so the downward pull below grows with the square of
            // progress.
            int gravity = (progress * -10000) >> 10;
            int centerOffsetX = centerX + offsetX;
            int centerOffsetY = centerY + offsetY -
                    (((progress * gravity) >> 10) * 15);
            if (progress < endProgress) {
                int p = (progress << 10) / endProgress;
                if (p < 1024) {
                    int fade = 1024 - p;
                    g.setColor(205 + (50 * fade >> 10), 205 + (50 * fade >> 10),
                            255);
                    GameMidlet.fillRect(g, GameMidlet.toPixel(centerOffsetX),
                            GameMidlet.toPixel(centerOffsetY), size, size);
                }
            }
        }
    }

    public static final void drawBeam(EffectPool effect) {
        Graphics g = GameMidlet.graphics;
        EffectPool.setSeed(12349);
        int progress = (effect.getTime() << 10) / effect.getDuration();
        // Inverted, so progress counts down. The beam shows only while it is above 512, the first
        // half of the effect.
        progress = 1024 - progress;
        int beamCenterX = 0;
        int beamHeight = 0;
        if (GameScreen.playerIndex != -1) {
            GameScreen.projectToScreen(GameScreen.posX[GameScreen.playerIndex],
                    GameScreen.posY[GameScreen.playerIndex]);
            beamCenterX = GameScreen.projX;
            beamHeight = GameScreen.projY - 6;
        }
        // No beam is drawn without a player, or when the projected height works out to exactly 0.
        if (beamHeight != 0) {
            if (progress > 512) {
                // Phase falls from 1024 to 0 over that half. The width grows from 0 to 5 while
                // phase is above 768 and shrinks back to 0 below 256.
                int phase = progress -
                        (1024 >> 1);
                phase = phase << 1;
                int beamWidth;
                if (phase > 768) {
                    beamWidth = (1024 - phase) * 20 >> 10;
                } else {
                    beamWidth = 5;
                }
                if (phase < 256) {
                    beamWidth = beamWidth * phase >> 8;
                }
                g.setColor(13434879);
                GameMidlet.fillRect(g, beamCenterX - (beamWidth >> 1), 0,
                        beamWidth, beamHeight);
                int topH = beamHeight >> 3;
                if (phase > 512) {
                    // The white block slides from the top toward the bottom while phase falls from
                    // 1024 to 512.
                    int fadeY = (beamHeight - topH) << 1;
                    fadeY = fadeY * (1024 - phase) >> 10;
                    g.setColor(16777215);
                    GameMidlet.fillRect(g, beamCenterX - (beamWidth >> 1), fadeY,
                            beamWidth, topH);
                }
                g.setColor(2293759);
                GameMidlet.drawVLine(g, beamCenterX - (beamWidth >> 1), 0,
                        beamHeight);
                GameMidlet.drawVLine(g, beamCenterX + (beamWidth >> 1), 0,
                        beamHeight);
                if (phase > 256) {
                    g.setColor(16777215);
                    for (int sp = 0; sp < 30; sp++) {
                        GameMidlet.fillRect(g,
                                beamCenterX + (-beamWidth + GameMidlet.randomBelow((beamWidth << 1) + 1)),
                                GameMidlet.randomBelow(beamHeight),
                                1, 1);
                    }
                }
            }
        }
    }

    /**
     * Plus-shaped mark. The arm half-width is about 0.7 of size. Example: size 10 gives halfWidth
     * 7, a centre bar 14 by 20 and side pieces 3 wide. A size of 1 or less draws a square of twice
     * the size instead.
     */
    private static void drawCross(Graphics g,
            int centerX,
            int centerY,
            int size) {
        int halfWidth = (size * 180) >> 8;
        if (size > 1) {
            GameMidlet.fillRect(g, centerX - halfWidth, centerY - size, halfWidth << 1,
                    size << 1);
            GameMidlet.fillRect(g, centerX - size, centerY - halfWidth, size - halfWidth,
                    halfWidth << 1);
            GameMidlet.fillRect(g, centerX + halfWidth, centerY - halfWidth,
                    size - halfWidth, halfWidth << 1);
        } else {
            GameMidlet.fillRect(g, centerX, centerY, size << 1, size << 1);
        }
    }

    public static final void drawSparks(EffectPool effect) {
        Graphics g = GameMidlet.graphics;
        int sparkCount = effect.timer;
        if (sparkCount < 1) {
            sparkCount = 1;
        }
        EffectPool.setSeed(effect.speed);
        int progress = (effect.getTime() << 10) / effect.getDuration();
        // Sparks show only in the second half of the effect; progress is then stretched back to
        // 0..1024.
        if (progress > 512) {
            progress -= (1024 >> 1);
            progress = progress << 1;
            int targetX = effect.interval;
            int targetY = effect.radius;
            // Positions use 8 fractional bits. Sparks lie along the line from (x, y) toward
            // (interval, radius).
            int startX = effect.x << 8;
            int startY = effect.y << 8;
            targetX = targetX << 8;
            targetY = targetY << 8;
            int deltaX = startX - targetX;
            int deltaY = startY - targetY;
            int stepX = deltaX / sparkCount;
            int stepY = deltaY / sparkCount;
            for (int s = 0; s < sparkCount; s++) {
                int sparkIndex = EffectPool.nextRandom(sparkCount);
                int sparkX = startX - sparkIndex * stepX;
                int sparkY = startY - sparkIndex * stepY;
                int randX = -2000 + EffectPool.nextRandom(4001);
                int randY = -2000 + EffectPool.nextRandom(4001);
                int gravity = 40 + s;
                // Example: at full progress, spark 0 drops 40*1024*1024 >> 15 = 1280, which is 5
                // pixels.
                gravity = gravity * progress * progress;
                gravity = gravity >> 15;
                randY += gravity;
                int colorFade = (progress * 30) >> 10;
                g.setColor(255 - colorFade, 255 - (colorFade << 1),
                        200 - (colorFade * 3));
                GameMidlet.fillRect(g, (sparkX + randX) >> 8, (sparkY + randY) >> 8,
                        1 + ((EffectPool.nextRandom(4) * (1024 - progress)) >> 10),
                        1 + ((EffectPool.nextRandom(4) * (1024 - progress)) >> 10));
            }
        }
    }

    public static final void drawTarget(int targetX,
            int targetY,
            boolean forEnemy,
            int size) {
        Graphics g = GameMidlet.graphics;
        // Requires a valid playerIndex; an index of -1 would throw.
        GameScreen.projectToScreen(GameScreen.posX[GameScreen.playerIndex],
                GameScreen.posY[GameScreen.playerIndex]);
        int distX = targetX - GameScreen.projX;
        int distY = targetY - GameScreen.projY;
        // Nothing is drawn within 6 pixels (horizontal plus vertical distance) of the player.
        if (GameMidlet.abs(distX) +
                GameMidlet.abs(distY) < 6) {
            return;
        }
        g.setColor(forEnemy ? 8926173 : 16742144);
        drawCross(g, targetX, targetY, size - 2);
        g.setColor(forEnemy ? 4456550 : 16777164);
        drawCross(g, targetX, targetY, size - 4);
    }

    public static final void drawBurst(int centerX,
            int centerY,
            int scale,
            int time,
            int totalTime,
            int seed) {
        Graphics g = GameMidlet.graphics;
        EffectPool.setSeed(seed);
        // Drawing is relative to the centre until the matching translate back at the end.
        g.translate(centerX, centerY);
        int quarterTime = totalTime >> 2;
        // The flash arcs appear only in the first quarter of the effect.
        if (time < quarterTime) {
            g.setColor(16777164);
            int size = GameMidlet.sinFixed((90 * time) / quarterTime,
                    GameMidlet.min(GameMidlet.clipWidth, GameMidlet.clipHeight));
            int disperse = (130 * time) / quarterTime;
            disperse = (50 + disperse);
            disperse = GameMidlet.sinFixed(disperse, (13 * scale) / 13);
            for (int arc = 0; arc < 2; arc++) {
                g.fillArc(-size, -size, (size <<
                                1), (size << 1), (25 + EffectPool.nextRandom(40)) + (arc * 50) -
                                (disperse >> 1),
                        disperse);
            }
        }
        // The angle argument sweeps from 60 to 180 over the effect.
        int baseSize = 60 + ((120 * time) / totalTime);
        baseSize = GameMidlet.sinFixed(baseSize, scale);
        g.setColor(16777215);
        g.fillArc(-baseSize - 1, -baseSize - 1,
                (baseSize << 1),
                (baseSize << 1), 0, 360);
        g.translate(-centerX, -centerY);
    }

    public static final void drawEmbers(EffectPool effect) {
        int viewScale = GameScreen.unitScale;
        Graphics g = GameMidlet.graphics;
        EffectPool.setSeed(effect.radius);
        int progress = (effect.getTime() << 10) / effect.getDuration();
        int maxRadius = effect.extra;
        int centerX = effect.x;
        int centerY = effect.y;
        // A single lift value is shared by both ember particles.
        int lift = -(1000 + EffectPool.nextRandom(3000));
        {
            int basePx = centerX + 0;
            int basePy = centerY;
            for (int p = 0; p < 2;
                 p++) {
                int speed = 5000 + EffectPool.nextRandom(40000);
                int endProgress = 400 + EffectPool.nextRandom(624);
                int vx = ((speed * 0) >> 10) * progress >> 10;
                int vy = ((speed * lift) >> 10) *
                        progress >> 10;
                int w = -800 + EffectPool.nextRandom(1600);
                int ox = (-vy >> 10) * w;
                int oy = (vx >> 10) * w;
                int px = basePx + vx + ox;
                int py = basePy + vy + oy;
                if (progress < endProgress) {
                    int norm = (progress << 10) / endProgress;
                    if (norm < 1024) {
                        // The radius grows to about half the maximum and then shrinks back.
                        // Example: with maxRadius 20, norm 512 gives 10, which is folded to 9.
                        int radius = (maxRadius * norm) >>
                                10;
                        if (radius > (maxRadius >> 1) - 1) {
                            radius = maxRadius - 1 - radius;
                        }
                        int phase = 0;
                        // One colour per quarter of the particle's life, from pale yellow to dark
                        // red.
                        phase = (norm << 2) >> 10;
                        int colorInt = 0;
                        switch (phase) {
                            case 0:
                                colorInt = GameMidlet.rgb(255, 255, 153);
                                break;
                            case 1:
                                colorInt = GameMidlet.rgb(250, 121, 17);
                                break;
                            case 2:
                                colorInt = GameMidlet.rgb(204, 51, 0);
                                break;
                            case 3:
                                colorInt = GameMidlet.rgb(146, 35, 0);
                                break;
                        }
                        g.setColor(colorInt);
                        drawCross(g, GameMidlet.toPixel(px), GameMidlet.toPixel(py),
                                GameMidlet.toPixel(
                                        GameMidlet.fixedMul(GameMidlet.toFixed(radius),
                                                viewScale)));
                    }
                }
            }
        }
        {
            int smokeRadius = effect.extra;
            int smokeX = effect.x;
            int smokeY = effect.y;
            {
                int basePx = smokeX + 0;
                int basePy = smokeY - 15000;
                for (int p = 0; p < 3; p++) {
                    int speed = 10000 + EffectPool.nextRandom(80000);
                    int endProgress = 512 + EffectPool.nextRandom(512);
                    int vx = ((speed * 0) >> 10) * progress >> 10;
                    int vy = ((speed * -3000) >> 10) * progress >>
                            10;
                    int w = -512 + EffectPool.nextRandom(1024);
                    int ox = (-vy >> 10) * w;
                    int oy = (vx >> 10) * w;
                    int px = basePx + vx + ox;
                    int py = basePy + vy + oy;
                    if (progress < endProgress) {
                        int norm = (progress << 10) / endProgress;
                        if (norm < 1024) {
                            int radius = (smokeRadius * norm) >>
                                    10;
                            if (radius > (smokeRadius >> 1) - 1) {
                                radius = smokeRadius - 1 - radius;
                            }
                            int phase = 0;
                            // Phase is 1 in the first half of the life and 0 in the second, so
                            // smoke turns from brown to grey.
                            phase = (1024 - norm) << 1;
                            phase = phase >> 10;
                            int colorInt = 0;
                            switch (phase) {
                                case 0:
                                    colorInt = GameMidlet.rgb(51, 51, 51);
                                    break;
                                case 1:
                                    colorInt = GameMidlet.rgb(100, 76, 40);
                                    break;
                            }
                            g.setColor(colorInt);
                            drawCross(g, GameMidlet.toPixel(px), GameMidlet.toPixel(py),
                                    GameMidlet.toPixel(
                                            GameMidlet.fixedMul(GameMidlet.toFixed(radius),
                                                    viewScale)));
                        }
                    }
                }
            }
        }
    }

    public static final void drawClouds(EffectPool effect) {
        Graphics g = GameMidlet.graphics;
        EffectPool.setSeed(effect.radius);
        int progress = (effect.getTime() << 10) / effect.getDuration();
        int scale = effect.speed;
        // Size and count scale with speed over 1024. Example: a speed of 1024 gives spread 13 and
        // 10 particles.
        int spread = (13 * scale >> 10);
        int count = (10 * scale >>
                10);
        int centerX = effect.x;
        int centerY = effect.y;
        {
            int basePx = centerX + 0;
            int basePy = centerY;
            for (int p = 0; p < count; p++) {
                int particleSpeed = 10000 +
                        EffectPool.nextRandom(80000 * scale >> 10);
                int endProgress = 512 + EffectPool.nextRandom(512);
                int vx = ((particleSpeed * 0) >> 10) * progress >> 10;
                int vy = ((particleSpeed * -3000) >> 10) * progress >>
                        10;
                int w = -512 + EffectPool.nextRandom(1024);
                int ox = (-vy >> 10) * w;
                int oy = (vx >> 10) * w;
                int px = basePx + vx + ox;
                int py = basePy + vy + oy;
                if (progress < endProgress) {
                    int norm = (progress << 10) / endProgress;
                    if (norm < 1024) {
                        int radius = (spread * norm) >> 10;
                        if (radius > (spread >> 1) - 1) {
                            radius = spread - 1 - radius;
                        }
                        int phase = 0;
                        phase = ((1024 - norm) << 1) >> 10;
                        int cloudColorInt = 0;
                        switch (phase) {
                            case 0:
                                cloudColorInt = GameMidlet.rgb(120, 131, 181);
                                break;
                            case 1:
                                cloudColorInt = GameMidlet.rgb(170, 190, 240);
                                break;
                        }
                        g.setColor(cloudColorInt);
                        drawCross(g, GameMidlet.toPixel(px), GameMidlet.toPixel(py), radius);
                    }
                }
            }
        }
    }
}
