/**
 * Runs a fixed pool of 20 visual-effect records plus a small seeded random generator. Active
 * records occupy slots[0..count-1], and removed records are parked just past that range for reuse.
 * Spawn methods go through addSlot, which fills the next free slot; when the pool is full, it
 * overwrites an existing type 2 or 3 record instead. updateAll advances every active record by the
 * milliseconds since its previous call, retiring expired ones and letting types 11 and 4 spawn
 * further effects, and actAll hands each record to its ScriptRunner drawer. resetPool must run
 * before the first spawn, since addSlot reads slots.length.
 */
public final  class EffectPool
{
  public static boolean shaking = false;
  /**
   * Counter that nextRandom increments before hashing, so equal seeds replay the same sequence.
   */
  private static int    seed = 0;
  private static int    count = 0;
  private static EffectPool[] slots = null;
  /**
   * Time of the previous updateAll; it starts at 0, so the first call's elapsed value equals
   * nowMs.
   */
  private static int    lastTime;

  //elapsed time in the upper 16 bits, slot index in bits 8-15, type in the low 8 bits
  private int bits;

  public int x;
  public int y;
  public int interval;
  public int radius;
  public int timer;
  public int speed;
  public int extra;

  private static int rand(int seed)
  {
    seed ^= 0xDEECE66D;
    seed *= -554899859;
    seed += 11;
    // Masking the sign bit keeps the result non-negative, so nextRandom's remainder lies in [0,
    // bound) for a positive bound.
    return (seed & 0x7FFFFFFF);
  }

  //--Random-------------------------------------------------------------
  public static final void setSeed(int s)
  {
    seed = s;
  }

  public static final int nextRandom(int bound)
  {
    seed++;
    return rand(seed) % bound;
  }

  //--Effect Spawning----------------------------------------------------
  public static final void spawnEmbers(int x, int y, int duration, int size)
  {
    addSlot(2, x, y, duration, GameMidlet.randomBelow(99999), 0, 0, size);
  }

  public static final void spawnClouds(int x, int y, int duration, int extra, int scale)
  {
    addSlot(9, x, y, duration, GameMidlet.randomBelow(99999), 0, scale, extra);
  }

  public static final void spawnEmberSource(int x, int y, int lifetime)
  {
    // Converts pixel coordinates to fixed point and stores a quarter of the lifetime as interval,
    // which getDuration uses as this record's lifespan; for example, a lifetime of 20000 gives
    // 5000 ms.
    addSlot(4, GameMidlet.toFixed(x), GameMidlet.toFixed(y), lifetime >> 2, 0, 0, 0, 0);
  }

  public static final void spawnStars(int x, int y, int starCount)
  {
    addSlot(10, x, y, starCount, GameMidlet.randomBelow(99999), 0, 0, 0);
  }

  public static final void spawnBeam()
  {
    addSlot(13, 0, 0, 0, 0, 0, 0, 0);
  }

  public static final void spawnDots(int x, int y, int angle, int dotCount)
  {
    addSlot(18, x, y, angle, dotCount, 0, 0, GameMidlet.randomBelow(9999));
  }

  private EffectPool(int arrayIndex)
  {
    setIndex(arrayIndex);
  }

  private static final void createSlots()
  {
    slots = new EffectPool[20];
    for (int i = 0; i < slots.length; i++)
      slots[i] = new EffectPool(i);
  }

  public static final void resetPool()
  {
    // Slot objects are built once and reused; later calls only empty the pool.
    if (slots == null || slots[0] == null)
      createSlots();
    count = 0;
  }

  public static final void clearAll()
  {
    count = 0;
    shaking = false;
  }

  public static final void updateAll(int nowMs)
  {
    int elapsed = nowMs - lastTime;
    int i = count;
    while (--i >= 0) slots[i].advance(elapsed);

    lastTime = nowMs;
  }

  public static final void actAll()
  {
    int i = count;
    while (--i >= 0) slots[i].act();
  }

  private static int addSlot(int effectType, int x, int y, int interval, int radius, int timer, int speed, int extra)
  {
    if (count >= slots.length)
    {
      // A new type 2 or 3 effect is dropped rather than evicting another replaceable one.
      if (isReplaceableType(effectType))
        return -1;

      int i = count;
      // Scans from the newest record down; the overwritten slot keeps its position, so its index
      // bits stay correct.
      while (--i >= 0)
      {
        if (slots[i].isReplaceable())
        {
          slots[i].init(effectType, x, y, interval, radius, timer, speed, extra);
          return i;
        }
      }
      return -1;
    }

    slots[count].init(effectType, x, y, interval, radius, timer, speed, extra);
    slots[count].setIndex(count);
    count++;
    // Returns the slot used, or -1 above when the effect was dropped.
    return count - 1;
  }

  private final void init(int effectType, int x, int y, int interval, int radius, int timer, int speed, int extra)
  {
    setTime(0);
    setType(effectType);
    this.x = x;
    this.y = y;
    this.interval = interval;
    this.radius = radius;
    this.timer = timer;
    this.speed = speed;
    this.extra = extra;
  }

  // --- timer ---
  private void setTime(int t)
  {
    // Keeps the index and type bits and puts t in the upper 16 bits; getTime's unsigned shift
    // returns values up to 65535 unchanged, e.g. 1500 gives bits 0x05DC0000 plus the low bits.
    bits = (bits & 0xFFFF) | (t << 16);
  }

  public final int getTime()
  {
    return bits >>> 16;
  }

  // --- slot index ---
  private void setIndex(int idx)
  {
    // The index field holds 8 bits, enough for the 20 slots.
    bits = (bits & ~(0xFF << 8)) | (idx << 8);
  }

  private int getIndex()
  {
    return (bits >> 8) & 0xFF;
  }

  // --- type ---
  private void setType(int t)
  {
    bits = (bits & ~0xFF) | t;
  }

  private int getType()
  {
    return bits & 0xFF;
  }

  private boolean isReplaceable()
  {
    return isReplaceableType(getType());
  }

  private static boolean isReplaceableType(int type)
  {
    switch (type)
    {
      case 2:
      case 3:
        return true;
      default:
        return false;
    }
  }

  // the removed slot is moved behind the active ones for reuse
  private void remove()
  {
    // Shifts every later active record down one place, renumbering it, then parks this record at
    // the old last position for addSlot to reuse. For example, with count 5, removing index 1
    // moves slots 2–4 to 1–3, puts the old record at 4, and sets count to 4.
    int idx = getIndex();
    EffectPool old = slots[idx];
    for (; idx < count - 1; idx++)
    {
      slots[idx] = slots[idx + 1];
      slots[idx].setIndex(idx);
    }
    slots[idx] = old;
    slots[idx].setIndex(idx);
    count--;
  }

  private boolean isPersistent()
  {
    // Every type except 11 expires through getDuration; type 11 removes itself after its first
    // advance.
    switch (getType())
    {
      case 11:
        return false;
      default:
        return true;
    }
  }

  // --- duration table ---
  public final int getDuration()
  {
    // Types 2, 3, 9 and 4 live for their interval field; unlisted types default to 1000 ms.
    switch (getType())
    {
      case 1:
        return 1000;
      case 2:
      case 3:
      case 9:
        return interval;
      case 4:
        return interval;
      case 15:
        return 1000;
      case 18:
        return 1000;
      case 5:
        return 800;
      case 10:
        return 500;
      case 16:
        return 3200;
      case 8:
        return 8000;
      case 6:
        return 5000;
      case 17:
        return 1000;
      case 12:
        return 1200;
      case 13:
        return 1500;
      case 14:
        return 10000;
    }
    return 1000;
  }

  // --- timer advance ---
  private void advance(int deltaTime)
  {
    int t = getTime() + deltaTime;
    int type = getType();

    if (isPersistent() && t > getDuration())
      remove();
    setTime(t);

    switch (type)
    {
      case 11:
      {
        // For type 11, interval is the number of ember sources and must be positive, and radius
        // bounds their distance. With interval 8, stepAngle is 45 and the sources sit at 45, 90 …
        // 315 and 0 degrees.
        int stepAngle = 360 / interval;
        int ang = 0;
        for (int i = 0; i < interval; i++)
        {
          ang = (ang + stepAngle) % 360;
          int dist = GameMidlet.randomBelow(radius);
          int rx = x + GameMidlet.cosFixed(ang, dist);
          int ry = y + GameMidlet.sinFixed(ang, dist);
          // Lifetimes fall in 15000–29999 ms, which spawnEmberSource turns into durations of
          // 3750–7499 ms.
          int lifetime = 15000 + GameMidlet.randomBelow(15000);
          spawnEmberSource(rx, ry, lifetime);
        }
        remove();
        break;
      }
      case 4:
      {
        // timer counts advance calls, starting at 0, so the first call already goes negative.
        // After that it fires every 21 calls, emitting embers only while more than half the
        // duration remains; with duration 5000 and t 2000, 3000 remains, which exceeds 2500, so it
        // spawns.
        timer--;
        if (timer < 0)
        {
          int remaining = getDuration() - t;
          if (remaining > getDuration() >> 1)
            spawnEmbers(x, y, 2700, 15);
          timer = 20;
        }
        break;
      }
    }
  }

  // --- act ---
  private void act()
  {
    int type = getType();
    // Types 1, 17, 5 and 3, and any type not listed, draw nothing.
    switch (type)
    {
      case 1:
      case 17:
      case 5:
      case 3:
        break;
      case 12:
        ScriptRunner.drawSparks(this);
        break;
      case 2:
        ScriptRunner.drawEmbers(this);
        break;
      case 18:
        ScriptRunner.drawDots(this);
        break;
      case 9:
        ScriptRunner.drawClouds(this);
        break;
      case 10:
        ScriptRunner.drawStars(this);
        break;
      case 13:
        ScriptRunner.drawBeam(this);
        break;
    }
  }
}
