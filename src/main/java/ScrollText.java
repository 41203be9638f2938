/*
 * Shows one static, shared text in a viewport that scrolls by line or by page. setText resets all
 * scroll state and calls layoutLines, which measures lines lazily into the lineWidths cache and
 * counts how many fit from scrollOffset. handleInput moves by a line or a page on the held
 * direction, clamps the result and lays out again. drawText passes the resulting window to
 * GameMidlet.drawLines.
 */
import javax.microedition.lcdui.Graphics;

public final  class ScrollText
{
  /**
   * Mode 1 requires each line to end strictly above maxHeight and never increments visibleCount.
   */
  private int   mode;

  public int    maxWidth;
  public int    maxHeight;
  public int    bodyFont;
  public int    headFont;
  public int    moreAction;
  public long   bounds;

  public boolean centered = false;
  public boolean pageMode = false;

  public static String text;
  private static int textLength;
  public static int scrollOffset;        //index of the first visible line, in [0, 99]
  public static int visibleCount;        //how many lines visible in viewport
  public static int textOffset;          //offset into text = sum of lineWidths[0..scrollOffset-1]
  public static short[] lineWidths = new short[100]; //length per line, -1 until measured
  public static int lastTick;            //time of the last scroll step
  public static int firstLine;
  public static int pendingOffset;
  public static int lineStart;
  public static int accumulatedWidth;
  public static boolean hasMoreBelow;
  private static boolean hasMarkup;

  public ScrollText(int mode)
  {
    this.mode = mode;
  }

  public final void draw(Graphics g)
  {
    drawText(g, 0, 0);
  }

  private void drawText(Graphics g, int offX, int offY)
  {
    GameMidlet.pushLayoutOffset(bounds, offX, offY);

    // These are Graphics anchors: HCENTER|TOP is 17 and LEFT|TOP is 20.
    int justify = centered ? 17 : 20;
    GameMidlet.drawLines(g, 0, firstLine + pendingOffset + 1, text, textOffset, lineWidths,
      -1, scrollOffset, visibleCount, headFont, bodyFont, justify, hasMarkup);

    GameMidlet.popLayout();
  }

  public final void update()
  {
    // turnsPages returns true, so update moves scrollOffset forward by one page and lays out
    // again.
    if (!turnsPages())
    {
      for (int i = lineStart; i < scrollOffset + visibleCount - 1; i++)
        accumulatedWidth += lineWidths[i];
      lineStart = scrollOffset + visibleCount - 1;
    }
    else
    {
      boolean clearPending = false;
      if (clearPending && pendingOffset > 0) {
        pendingOffset = 0;
      } else {
        scrollOffset += visibleCount;
      }
      layoutLines();
    }

    lastTick = GameMidlet.getTime();
    GameMidlet.markRedraw(true);
  }

  private static boolean turnsPages()
  {
    return true;
  }

  public static boolean canScrollUp()
  {
    return scrollOffset > 0 || firstLine < -1;
  }

  public final int getMoreAction()
  {
    if (!hasMoreBelow && turnsPages())
      return -128;

    return moreAction;
  }

  public final void setText(String t)
  {
    text = t;
    textLength = t.length();
    hasMarkup = GameMidlet.hasUnderscore(t);
    // Cached widths belong to the previous text, so they are reset to unmeasured.
    clearWidths();
    scrollOffset = 0;
    textOffset = 0;
    hasMoreBelow = true;

    firstLine = -1;
    pendingOffset = 0;
    lineStart = 0;
    accumulatedWidth = 0;
    lastTick = GameMidlet.getTime();

    layoutLines();
  }

  public final void handleInput()
  {
    int pressTime;
    // Returns early while signedTime is negative; otherwise its value becomes lastTick after a
    // successful scroll.
    if ((pressTime = GameMidlet.signedTime(lastTick, 800)) < 0)
      return;

    int key = GameMidlet.heldDirection();
    int savedOffset = scrollOffset;

    if (key == 1)
    {
      if (pageMode)
        scrollBack();
      else
        scrollOffset--;
    }
    else if (key == 4)
    {
      if (pageMode)
        scrollOffset += visibleCount;
      else
        scrollOffset++;
    }

    // Never scrolls above the first line, and cancels a downward move when no text remains below.
    if (scrollOffset < 0)
      scrollOffset = 0;
    else if (scrollOffset > savedOffset && !hasMoreBelow)
      scrollOffset = savedOffset;

    if (scrollOffset != savedOffset)
    {
      layoutLines();
      GameMidlet.markRedraw(true);
      lastTick = pressTime;
    }
  }

  public final void layoutLines()
  {
    int yPos = firstLine + 1;

    visibleCount = 0;
    textOffset = 0;

    // Recomputes textOffset from the widths above the viewport, which assumes each of those lines
    // was measured earlier.
    for (int i = 0; i < scrollOffset; i++)
      textOffset += lineWidths[i];

    int textPos = textOffset;
    int font = -1;

    // Stops at the end of the text, the bottom of the viewport, or the 100-line cache limit.
    while (textPos < textLength && yPos < maxHeight && scrollOffset + visibleCount < lineWidths.length)
    {
      font = GameMidlet.lineFont(font, text, textPos, headFont, bodyFont);
      // Each line is measured once; later layouts reuse the cached width.
      if (lineWidths[scrollOffset + visibleCount] < 0)
        lineWidths[scrollOffset + visibleCount] = (short)GameMidlet.layoutSegment(font, maxWidth, text, textPos);
      yPos += GameMidlet.fontHeight(font);
      boolean fits = mode == 1 ? yPos < maxHeight : yPos <= maxHeight;
      if (fits)
      {
        textPos += lineWidths[scrollOffset + visibleCount];
        if (mode != 1)
          visibleCount++;
      }

      int markerPos;

      // in page mode stop after a line containing a 'p' marker
      if (visibleCount == 0 || (markerPos = GameMidlet.findStringTag(text, 'p', textPos - lineWidths[scrollOffset + visibleCount - 1], textPos))
          < textPos - lineWidths[scrollOffset + visibleCount - 1] || markerPos >= textPos || !pageMode)
      {
        continue;
      }
      break;
    }

    // hasMoreBelow is true only when text remains and the cache still has room for another line.
    if (textPos < textLength && scrollOffset + visibleCount < lineWidths.length)
      setHasMoreBelow(true);
    else
      setHasMoreBelow(false);
  }

  /**
   * Steps back one line at a time from textOffset, adding line heights until the viewport would
   * overflow or the top is reached. It stops at the second 'p' tag it crosses, so the view lands
   * just after the previous page break.
   */
  public final void scrollBack()
  {
    int yPos = 0;
    int textPos = textOffset;
    yPos += GameMidlet.fontHeight(GameMidlet.lineFont(-1, text, textPos, headFont, bodyFont));
    boolean pageBreak = false;

    while (yPos <= maxHeight
        && scrollOffset > 0)
    {
      int prevLen = lineWidths[scrollOffset - 1];
      int prevStart = textPos - prevLen;

      int markerPos = GameMidlet.findStringTag(text, 'p', prevStart, textPos);
      if (markerPos >= prevStart && markerPos < textPos) {
        if (pageBreak) {
          break;
        }
        pageBreak = true;
      }

      scrollOffset--;
      textPos = prevStart;
      yPos += GameMidlet.fontHeight(GameMidlet.lineFont(-1, text, textPos, headFont, bodyFont));
    }
  }

  private static void setHasMoreBelow(boolean w)
  {
    // Refreshes the menu and redraws only when the value actually changes.
    if (w != hasMoreBelow)
    {
      hasMoreBelow = w;
      GameMidlet.refreshMenu();
      GameMidlet.markRedraw(true);
    }
  }

  public static final void clearWidths()
  {
    for (int i = 0; i < lineWidths.length; i++)
      lineWidths[i] = -1;
  }
}
