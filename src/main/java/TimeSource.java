import java.util.Random;

/** A game clock: the root (no parent) counts milliseconds of running time; a child follows its parent. */
public final class TimeSource
{
  private static final Random random = new Random();

  public int currentTime;      //root: running time in ms
  public int now;              //child: its own time in ms
  private final TimeSource parent;
  private boolean paused;
  private long lastSample;     //root: real time of the last tick
  private int lastParent;      //child: parent's time at the last update

  public TimeSource(TimeSource parent)
  {
    this.parent = parent;
    // Only the root starts paused, and its lastSample starts at 0, so start() must run before
    // ticks count. A child counts parent time only from its creation.
    paused = parent == null;
    if (parent != null)
      lastParent = parent.currentTime;
  }

  public static long now()
  {
    return System.currentTimeMillis();
  }

  public static int nextValue()
  {
    // The unsigned shift drops the sign bit, so the result is always 0 to Integer.MAX_VALUE.
    return random.nextInt() >>> 1;
  }

  public final void tick()
  {
    long t = now();
    if (!paused)
      currentTime += (int)(t - lastSample);
    lastSample = t;
  }

  public final void update()
  {
    if (!paused)
      now += parent.currentTime - lastParent;
    lastParent = parent.currentTime;
  }

  public final void start()
  {
    resume();
  }

  public final void stop()
  {
    pause();
  }

  public final void pause()
  {
    // Settles the time so far under the old state before the state switches.
    sync();
    paused = true;
  }

  public final void resume()
  {
    sync();
    paused = false;
  }

  public final void reset()
  {
    sync();
    now = currentTime = 0;
  }

  private void sync()
  {
    if (parent == null)
      tick();
    else
      update();
  }
}
