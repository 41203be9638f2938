/**
 * Two parallel five-entry tables of 0xRRGGBB colors, where the same index picks matching entries
 * from the standard and alternate sets.
 */
public final  class Palette
{
  /** Standard palette - 5 colors */
  public static final int[] colors =
  {
    0x00BB0066,
    0x00DD7711,
    0x00007722,
    0x002288AA,
    0x008811BB
  };

  /** Alternate palette - 5 colors */
  public static final int[] altColors =
  {
    0x00EE55AA,
    0x00FFCC44,
    0x0000BB66,
    0x0044DDFF,
    0x00CC55FF
  };
}
