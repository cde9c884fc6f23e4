/*
 * Draws the game's menu screens from table-driven layouts and provides the shared widgets those
 * screens use. A layout is an array of (kind, argument) pairs fetched from the host canvas.
 * paintRows measures it once with a null Graphics and then paints it, either sharing out spare
 * height among flexible items or centering the whole layout. paintItem handles each kind and nests
 * further layouts through kind 30. Nine-patch frames, bevelled boxes, scroll bars and popup row
 * lists are built from sprites and palette colours through GfxUtil. One paged list per menu keeps
 * its scroll and focus state here: after setWindow, handleListKey does nothing until a kind 28
 * item has been painted, and cacheMetrics must run first so the width and row metrics used by the
 * layouts are set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class MenuList
  implements Paintable, Scheduler, Persistent {
  // pixel height of one row in the paged lists
  protected static int rowSpacing = 30;
  /**
   * Canvas that supplies the texts, icons, layouts, household data and key state used by the
   * drawing and input code.
   */
  protected final GameCanvas host;
  protected final int[] argBuffer;
  // icon overrides looked up by negative icon ids below -12
  private final short[] iconSlots = new short[11];
  // layout buffer: [0]=x, [1]=y, [2]=width, [3]=height, [4]=item argument
  private static final int[] scratch = new int[6];
  
  // first visible row index (vertical scroll offset)
  private int scrollTop;
  // total number of items in list
  private int itemCount;
  // pixel height of one list row
  private int listRowHeight;

  // rows that fit on the page, -1 until the list has been painted
  private int visibleCount;

  // currently highlighted row index (-1 when none)
  private int focusIndex;
  /**
   * Ninety percent of the screen width, set by cacheMetrics; prepareMessage wraps its text to this
   * width.
   */
  protected int itemWidth;

  /**
   * Font line height plus 2; row gaps, header bars and icon boxes are sized from it.
   */
  protected int rowHeight;
  /**
   * Font line height cached by cacheMetrics; prepared text and the slot lists size their lines
   * from it.
   */
  protected int lineHeight;

  /**
   * Ninety percent of the screen width, set by cacheMetrics for subclasses' popups.
   */
  protected int popupWidth;
  /**
   * Item width less the scroll bar width; showText wraps to 3 pixels less than this so the text
   * fits beside the bar.
   */
  private int listWidth;
  /**
   * Full canvas width, which frame kind 4 uses to span the screen.
   */
  private int screenWidth;

  /**
   * First prepared text line shown in the scrolling text box; showText resets it to 0 and
   * handleTextKey moves it.
   */
  private int scrollOffset;
  /**
   * Number of text lines the scrolling text box shows, derived from 60 percent of the screen
   * height.
   */
  private int visibleRows;

  protected MenuList(GameCanvas canvas) {
    host = canvas;
    argBuffer = new int[4];
  }

  public abstract void paint(Graphics g);

  public abstract void handleInput(int keys, int action);

  public abstract void tick(int elapsed);

  public abstract void onPause();

  public abstract void onExit();

  public abstract void enter(int mode);

  // paints a layout over the whole screen above the soft key bar
  protected final void paintRegion(Graphics g, int regionId) {
    // The bottom 9 pixels are kept for the soft key bar; background kind 19 and paintRowsWith
    // subtract the same 9.
    paintRows(g, regionId, 0, 0, host.getWidth(), host.getHeight() - 9);
  }

  // paints a layout below a 14 pixel caption
  protected final void paintRegionOffset(Graphics g, int regionId, int unused) {
    // The 14 pixel offset equals the height paintCaption returns, so the layout starts directly
    // under a caption bar.
    paintRows(g, regionId, 0, 14, host.getWidth(), host.getHeight() - 9 - 14);
  }

  // cache the widths and heights used by the layouts
  protected final void cacheMetrics() {
    // Must run before painting, because the layout kinds read these cached values. Example: on a
    // 240x320 canvas with 16 pixel lines, itemWidth is 216, visibleRows is 192 / 16 = 12 and
    // rowHeight is 18.
    GameCanvas canvas = host;
    // cache line height for row sizing
    lineHeight = canvas.getLineHeight();
    // screen/viewport width
    screenWidth = canvas.getWidth();
    // preferred item width (90% of screen)
    itemWidth = (screenWidth * 9) / 10;
    // list width: slightly narrower to leave room for scrollbar
    listWidth = (screenWidth * 9) / 10 - MenuList.getScrollBarWidth();
    // popup dialog width (90% of screen)
    popupWidth = (canvas.getWidth() * 9) / 10;
    // visible row capacity based on 60% screen height and font metrics
    visibleRows = ((canvas.getHeight() * 3) / 5) / canvas.getLineHeight();
    // row height adds small vertical padding around font line height
    rowHeight = canvas.getLineHeight() + 2;
  }
  
  /**
   * Slot n answers icon id -13 - n in getImage, so slot 0 is id -13 and slot 10 is id -23; the id
   * is narrowed to a short.
   */
  public final void setIconSlot(int slot, int iconId) {
    iconSlots[slot] = (short) iconId;
  }

  // measures a layout, then paints it stretched (if it has flexible items) or vertically centered
  public final void paintRows(Graphics g, int layoutId, int x, int startY, int maxWidth, int maxHeight) {
    // Both passes work in the static scratch buffer, and nested layouts of kind 30 reuse that same
    // buffer.
    short[] rows = getLayout(layoutId);
    int[] area = MenuList.scratch;
    // first pass: measure the total height
    area[0] = 0; area[1] = startY; area[2] = maxWidth; area[3] = 0;
    // While measuring, only fixed items report a height; spacers and paged lists report 0, so
    // their room comes from the spare height.
    layoutRows(null, rows, area);
    int totalHeight = area[3];
    // The flex count is the sum of the stretch weights of kinds 22, 28 and 30.
    int flexCount = sumStretch(rows);
    // second pass: give the spare height to flexible items or center, then draw
    area[0] = 0; area[2] = maxWidth;
    // Example: maxHeight 300 and a measured height of 200. With flexible items, the 100 spare
    // pixels are shared among them starting at startY. Without any, the layout starts 50 pixels
    // lower so that it sits centered.
    if (flexCount != 0) {
      area[1] = startY;
      area[3] = maxHeight - totalHeight;
    } else {
      area[1] = startY + ((maxHeight - totalHeight) >> 1);
      area[3] = totalHeight;
    }
    layoutRows(g, rows, area);
  }

  // measures (g == null) or paints a list of (kind, argument) pairs;
  // scratch: [0]=x, [1]=y, [2]=width, [3]=height, [4]=item argument
  private void layoutRows(Graphics g, short[] rows, int[] scratch) {
    // Serves both whole layouts and, through kind 30, nested ones; in the nested case scratch
    // holds the parent's current position and the height share handed to the nested item.
    int startX = scratch[0], startY = scratch[1];
    int maxWidth = scratch[2], spareHeight = scratch[3];
    int totalHeight = 0, totalStretch = 0;
    // Pass 1: measure total row heights and total stretchiness
    for (int i = 0; i < rows.length; i += 2) {
      short kind = rows[i], value = rows[i + 1];
      // The measure pass also advances scratch[0..2] and leaves the previous item's height in
      // scratch[3], which the next item reads as its incoming height.
      scratch[4] = value;
      paintItem(null, kind, scratch);
      int itemHeight = scratch[3];
      totalStretch += getStretch(kind, value);
      totalHeight += itemHeight;
    }
    // Compute adjusted height for drawing
    if (g != null) {
      // With stretch weights, rigid items see the spare plus measured height as the room they
      // have; without weights, paintRows has already set spareHeight to the measured height.
      int adjustedHeight = spareHeight;
      if (totalStretch > 0) adjustedHeight += totalHeight;
      scratch[0] = startX;
      scratch[1] = startY;
      scratch[2] = maxWidth;
      // Pass 2: paint rows
      int height = 0;
      for (int i = 0; i < rows.length; i += 2) {
        short kind = rows[i], value = rows[i + 1];
        scratch[4] = value;
        int stretch = getStretch(kind, value);
        if (stretch != 0) {
          // Example: spare 90 split over weights 1 and 2 gives 30 and 60 pixels; integer division
          // can leave a few pixels unassigned.
          scratch[3] = (spareHeight * stretch) / totalStretch;
          paintItem(g, kind, scratch);
        } else {
          // Rigid items are offered the height left below them, so frames and backgrounds can
          // reach the bottom of the area.
          scratch[3] = adjustedHeight - height;
          paintItem(g, kind, scratch);
        }
        // Each item writes back the height it actually used, which can differ from the height it
        // was offered.
        height += scratch[3];
      }
    }
    // Measuring reports the summed heights; painting reports spare plus measured height, so a
    // parent kind 30 item advances by the full share it handed out.
    if (g == null) {
      scratch[3] = totalHeight;
      return;
    }
    scratch[3] = spareHeight + totalHeight;
  }

  // stretch weight of an item
  private final int getStretch(int kind, int value) {
    // A spacer (kind 22) weighs its argument, a paged list weighs 1, and a nested layout weighs
    // the sum of its own items, found by recursion; every other kind weighs 0.
    int weight = 0;
    if (kind == 22) weight = value;
    else if (kind == 28) weight = 1;
    else if (kind == 30) weight = sumStretch(getLayout(value));
    return weight;
  }

  /**
   * Walks the pairs two entries at a time, so an empty layout weighs 0.
   */
  private final int sumStretch(short[] slots) {
    int total = 0;
    for (int i = 0; i < slots.length; i += 2) {
      total += getStretch(slots[i], slots[i + 1]);
    }
    return total;
  }

  // measures (g == null) or paints one item; scratch: [0]=x, [1]=y, [2]=width, [3]=height,
  // [4]=item argument; on return [0..2] hold the advanced position and [3] the used height
  private void paintItem(Graphics g, int kind, int[] scratch) {
    // Each case reads the incoming box, draws only when g is not null, and then sets the position
    // and width that later items in the same layout use. Containers such as frames and insets move
    // x, y and width inward instead of drawing children themselves.
    GameCanvas canvas = host;
    // scratch buffer layout
    int sx = scratch[0];
    int sy = scratch[1];
    int sw = scratch[2];
    int sh = scratch[3];
    int arg = scratch[4];

    // Kinds that leave the height at 0 take no vertical room.
    int height = 0;
    switch (kind) {
      case 0: // DebugRect
        if (g != null) {
          g.setColor(0x000000);
          g.drawRect(sx, sy, sw, sh);
        }
        break;

      case 1: case 2: case 3: case 4: // Frames, 4 is screen-centered with a patch background
        // 23 is the 18 pixel offset below the title strip plus 5 pixels at the bottom; the content
        // is then inset 5 pixels on each side.
        height = 23;
        if (kind == 4) {
          // Kind 4 ignores the incoming x and width and centers a box as wide as the cached screen
          // width.
          sw = this.screenWidth;
          sx = (host.getWidth() - sw) >> 1;
        }
        if (g != null) {
          paintFrame(g, sx, sy, sw, sh, arg, kind);
        }
        sx += 5; sy += 18; sw -= 10;
        break;

      case 5: // Box
        if (g != null) {
          // Draws four 4 pixel bars in colour 77 around the incoming box; it takes no height and
          // leaves the content position unchanged.
          GfxUtil.setColor(g, 77); g.fillRect(sx, sy, sw, 4);
          g.fillRect(sx, sy + sh - 4, sw, 4);
          g.fillRect(sx, sy + 4, 4, sh - 8);
          g.fillRect(sx + sw - 4, sy + 4, 4, sh - 8);
        }
        break;

      case 6: // Panel
        // The 16 pixels cover an 8 pixel margin above and below the content.
        height = 16;
        if (g != null) {
          paintFrameRect(g, sx, sy, sw, sh);
        }
        sx += 8; sy += 8; sw -= 16;
        break;

      case 7: // InsetPanel
        // The 6 pixels cover a 3 pixel margin above and below the content.
        height = 6;
        if (g != null) {
          paintInset(g, sx, sy, sw, sh);
        }
        sx += 3; sy += 3; sw -= 6;
        break;

      case 9: case 10: case 11: case 12: case 13: case 14: // ImageLabel variants
        if (g != null) {
          Icon icon = getImage(arg);
          if (icon != null) {
            // The anchor values match the MIDP Graphics constants: 20 is TOP|LEFT, 24 is TOP|RIGHT
            // and 17 is TOP|HCENTER. Image labels take no height, so the next item starts at the
            // same y.
            int px = sx, py = sy + 1, anchor = 20;
            if (kind == 10 || kind == 13) {
              px += sw;
              anchor = 24;
            } else if (kind == 11 || kind == 14) {
              px += sw >> 1;
              anchor = 17;
            }
              canvas.drawIcon(icon, 0, px, py, anchor);
          }
        }
        break;

      case 15: // Row gap
        // Moves down by one rowHeight, which is the line height plus 2.
        height = rowHeight;
        sy += rowHeight;
        break;

      case 16: case 17: // Prepared text
        // The argument sets a minimum line count. Example: argument 3 with 1 prepared line and 16
        // pixel lines gives 48. When painting, kind 17 instead fills the height it was offered.
        height = Math.max(arg, canvas.getTextLineCount()) * lineHeight;
        if (g != null) {
          if (kind == 17) {
            height = sh;
          }
            // Anchor 3 matches HCENTER|VCENTER, so the text is centered on the middle of the
            // computed height.
            canvas.drawPreparedText(sx + (sw >> 1), sy + (height >> 1), 3);
        }
        sy += height;
        break;

      case 18: // ColorStripe
        // One pixel line in the palette colour given by the argument, inset 1 pixel on the left
        // and 2 on the right.
        height = 1;
        if (g != null) {
          GfxUtil.setColor(g, arg); g.fillRect(sx + 1, sy, sw - 3, 1);
        }
        sy += 1;
        break;

      case 19: { // Background
        // Fills from the item's y to just above the 9 pixel soft key bar, across the full width,
        // and resets x and width to the whole screen for the items that follow. While measuring it
        // reports the incoming height unchanged; while painting it reports the offered height
        // minus the filled height.
        int screenW = host.getWidth();
        int top = sy + 1;
        int bottom = host.getHeight() - 9 - 1;
        int h = bottom - top;
        if (g != null) {
          // fill background tint and frame border
          GfxUtil.setColor(g, 77);
          g.fillRect(0, sy, screenW, 1);
          GfxUtil.setColor(g, 76);
          g.fillRect(0, top, screenW, h);
          sy = top;
          height = sh - h;
        } else {
          height = sh;
          sy = top;
        }
        sx = 0;
        sw = screenW;
        break;
      }

      case 20: { // Header bar
        if (g != null) {
          // The bar spans the whole canvas width, is 2 pixels taller than a row and starts 2
          // pixels above y. It takes no height, so the following item is drawn over it; sprites
          // 153 and 152 sit 25 pixels apart at the right end.
          int h = rowHeight + 2;
          int w = host.getWidth();
          int topEdge = sy - 2;
          // top border
          GfxUtil.setColor(g, 77);
          g.fillRect(0, topEdge, w, 1);
          // bottom border
          g.fillRect(0, topEdge + h - 1, host.getWidth(), 1);
          // tinted interior
          GfxUtil.setColor(g, 1);
          g.fillRect(0, topEdge + 1, w, h - 2);
          // marks at the right end of the item
          int col1 = sx + sw - 25 + 1;
          int col2 = sx + sw + 1;
          GfxUtil.drawSpriteAt(g, 153, 0, col1, sy);
          GfxUtil.drawSpriteAt(g, 152, 0, col2, sy);
        }
        break;
      }

      case 21: { // Icon
        // The framed box is four fifths of the width and centered: a width of 200 gives a 160
        // pixel box starting 20 pixels in. It is rowHeight plus 8 tall, with the icon centered 2
        // pixels below the box's middle.
        int iconSize = rowHeight + 8;
        if (g != null) {
          int w = (sw << 2) / 5;
          int px = sx + ((sw - w) >> 1);
          paintFrameRect(g, px, sy, w, iconSize);
          canvas.drawIcon(getImage(arg), 0, px + (w >> 1), sy + (iconSize >> 1) + 2, 3);
        }
        height = iconSize;
        sy += height;
        break;
      }

      case 22: // Spacer
        // Only while painting does the spacer take the height it was given, which is its stretch
        // share; while measuring it takes 0.
        if (g != null) {
          height = sh;
          sy += height;
        }
        break;

      case 23: // Control row
        // Kinds 23, 33 and 35 cast to GameScreen and kind 31 to DetailMenu, so layouts using them
        // must only be painted by those subclasses or a ClassCastException follows.
        height = ((GameScreen) this).drawSkillRow(g, sx, sy, sw, arg);
        sy += height;
        break;

      case 24: // Inset on all sides
        // Example with argument 4: x + 4, width - 8, y + 4, and 8 pixels of height reserved for
        // the top and bottom padding.
        sx += arg; sw -= arg << 1; sy += arg; height = arg << 1;
        break;
      case 25: // Horizontal inset
        // Narrows the content without taking any vertical room.
        sx += arg; sw -= arg << 1;
        break;

      case 26: // Vertical padding
        // Shifts the content down by the argument but reserves twice that amount, so an equal gap
        // is left below the following items.
        sy += arg; height = arg << 1;
        break;

      case 27: // VerticalSpace
        height = arg; sy += height;
        break;

      case 28: { // PagedList
        // While measuring, the list takes no height; while painting, it fills the offered height,
        // which is its stretch share.
        if (g != null) {
          int listMode = arg;
          int listX = sx;
          int listY = sy + 2;
          // The frame starts 2 pixels left of x and spans the inner width plus 3, and the scroll
          // bar is drawn to its right.
          int innerWidth = sw - MenuList.getScrollBarWidth();
          int innerHeight = sh - 2 - 1;
          MenuList.paintFrameRect(g, sx - 2, sy, innerWidth + 3, sh);
          // Rows per page uses the row height given to setWindow; a zero row height would divide by
          // zero here.
          int rowsPerPage = innerHeight / listRowHeight;
          int count = itemCount;
          // Recording the page size enables handleListKey, which does nothing while this is -1.
          visibleCount = rowsPerPage;
          // keep the focused row on the page
          if (focusIndex != -1) {
            // Example with 5 rows per page: scrollTop 0 and focus 7 give top 3, so row 7 becomes
            // the last row shown; focus 1 with scrollTop 4 moves top back to 1.
            int sel = focusIndex;
            int top = scrollTop;
            if (sel < top) {
              top = sel;
            } else if (sel >= top + rowsPerPage) {
              top = Math.max(0, sel - rowsPerPage + 1);
            }
            scrollTop = top;
          }
          // The scroll bar's position, page size and total are all counted in rows.
          paintScrollBar(g, sx + innerWidth + 3, sy, sh, scrollTop, rowsPerPage, count, true);
          int savedClipX = g.getClipX();
          int savedClipY = g.getClipY();
          int savedClipW = g.getClipWidth();
          int savedClipH = g.getClipHeight();
          // Rows are clipped to the inner area, so a partly visible last row is cut at the frame;
          // the saved clip is restored once the list has been drawn.
          g.setClip(listX, listY, innerWidth, innerHeight);
          MenuScreen menu = canvas.getMenuScreen();
          GameScreen screen = canvas.getScreen();
          switch (listMode) {
            case 0: {
              menu.paintOverview(g, listX, listY, innerWidth, innerHeight);
              break;
            }
            case 1: {
              menu.paintDetails(g, listX, listY, innerWidth, innerHeight);
              break;
            }
            case 2: 
            case 4: 
            case 8: {
              Npc items = canvas.getHousehold();
              int iconX = listX + 1;
              // Row geometry: a sprite column as wide as sprite 98 is tall, a 1 pixel divider,
              // then text starting 3 pixels after the divider. Icons and text are vertically
              // centered within rowSpacing.
              int iconSize = GfxUtil.getFrameHeight(98, 0);
              int iconOffsetY = (rowSpacing >> 1) - (iconSize >> 1);
              int dividerX = listX + 1 + iconSize + 1;
              int textX = dividerX + 1 + 2;
              int textWidth = listX + innerWidth - textX - 1;
              int halfRow = rowSpacing >> 1;
              GfxUtil.setColor(g, 75);
              g.fillRect(dividerX, listY, 1, innerHeight);
              int y = listY;
              int idx = 0;
              int itemRow = scrollTop;
              // Stops at the bottom of the area or after the last item, and draws rows starting at
              // scrollTop.
              while (y < listY + innerHeight && itemRow < itemCount) {
                int val;
                int icon;
                int frame = 0;
                if (listMode == 2) {
                  // find the item shown on this row
                  int totalItems = canvas.getHousehold().getEventCount();
                  int ownedCount = canvas.getOwnedCount();
                  int primaryCount = canvas.getPrimaryCount();
                  int primarySeen = 0;
                  int otherSeen = 0;
                  int found = -1;
                  for (int k = 0; k < totalItems; k++) {
                    if (!canvas.isOwned(k) && itemRow >= ownedCount) {
                      found = k;
                      break;
                    }
                    if (!canvas.isOwned(k)) {
                      continue;
                    }
                    if (canvas.isPrimary(k)) {
                      if (primarySeen == itemRow) {
                        found = k;
                        break;
                      }
                      primarySeen++;
                    } else {
                      if (otherSeen == itemRow - primaryCount && itemRow >= primaryCount) {
                        found = k;
                        break;
                      }
                      otherSeen++;
                    }
                  }
                  // Owned rows show the item name with frame 1 for primary items and frame 0
                  // otherwise; unowned rows show text 407 with frame 2.
                  icon = 98;
                  if (canvas.isOwned(found)) {
                    val = items.getEventName(found);
                    frame = canvas.isPrimary(found) ? 1 : 0;
                  } else {
                    val = 407;
                    frame = 2;
                  }
                } else if (listMode == 8) {
                  // Mode 8 lists active slots; an empty slot (-1) switches to icon 41.
                  int slot = items.getActiveSlot(itemRow);
                  val = items.getEventName(slot);
                  icon = 120;
                  if (slot == -1) {
                    icon = 41;
                  }
                } else {
                  // Mode 4 lists phase events and shows frame 1 once that phase is completed.
                  val = items.getEventName(items.getPhaseEvent(itemRow));
                  icon = 98;
                  frame = items.isCompletedAt(itemRow) ? 1 : 0;
                }
                // idx counts the rows drawn in this paint, starting at 0. Anchor 6 matches
                // VCENTER|LEFT, so the text is centered on the middle of the row.
                canvas.drawSlotString(idx, val, 0, textWidth, textX, y + halfRow, 6);
                GfxUtil.drawSpriteAt(g, icon, frame, iconX, y + iconOffsetY);
                ++idx;
                y += rowSpacing;
                ++itemRow;
                // A separator is drawn at the bottom edge of each row.
                paintSeparator(g, listX, y, innerWidth);
              }
              break;
            }
            case 3: {
              screen.drawRelationRow(g, listX, listY, innerWidth, innerHeight);
              break;
            }
            case 5: 
            case 6: 
            case 9: {
              screen.drawItemRow(g, listX, listY, innerWidth, innerHeight, listMode);
              break;
            }
            case 7: {
              screen.drawMeterRow(g, listX, listY, innerWidth, innerHeight);
              break;
            }
            default:
              break;
          }
          g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
          height = sh;
          sy += height;
        }
        break;
      }

      case 29: { // Scrolling text
        // The box holds between 5 and visibleRows lines plus 16 pixels of padding. Example: 16
        // pixel lines, 3 prepared lines and visibleRows 12 give 5 * 16 + 16 = 96.
        int boxHeight = canvas.getLineHeight() * Math.max(5, Math.min(canvas.getTextLineCount(), visibleRows)) + 16;
        if (g == null) {
          scratch[3] = boxHeight;
        } else {
          int clientX = scratch[0];
          int clientWidth = scratch[2] - MenuList.getScrollBarWidth();
          int clientY = scratch[1];
          int px = clientX + 8;
          int py = clientY + 8;
          int sbx = clientX + clientWidth;
          MenuList.paintFrameRect(g, clientX, clientY, clientWidth, boxHeight);
          // Draws visibleRows lines starting at scrollOffset, 8 pixels inside the frame.
          canvas.drawPreparedLines(px, py, scrollOffset, visibleRows);
          paintScrollBar(g, sbx, clientY, boxHeight, scrollOffset, visibleRows, canvas.getTextLineCount(), true);
        }
        // While painting, scratch[3] still holds the offered height, so the item reports that
        // height rather than boxHeight.
        height = scratch[3];
        sy += height;
        break;
      }

      case 30: { // Nested layout
        // The nested call reuses scratch and moves its x, y and width; the locals read at entry
        // put them back afterwards, so only the nested height carries on to the next item.
        layoutRows(g, getLayout(arg), scratch);
        height = scratch[3];
        sy += height;
        break;
      }

      case 31: // TitleBar
        // The subclass method returns the height it used, and the content moves down by that
        // amount.
        height = ((MenuScreen) this).paintTitleBar(g, sx, sy, sw);
        sy += height;
        break;
      case 32: case 34: case 37: { // Slot lists
        // Six lines plus 6 pixels: a header line and five rows, with a 3 pixel inset at the top
        // and bottom. Kind 37 keeps this height even when its queue length differs from five.
        int h = 6 + 6 * this.lineHeight;
        if (g != null) {
          Npc items = this.host.getHousehold();
          int entity = 0;
          int maxRows = 5;
          // Kinds 32 and 34 read entity 0 and five rows; kind 37 reads the selected character and
          // as many rows as its queue holds.
          if (kind == 37) {
            entity = ((GameScreen) this).selectedCharacter();
            maxRows = items.getQueueLength(entity);
          }
          MenuList.paintInset(g, sx, sy, sw, h);
          // metrics
          int labelX = sx + 3;
          int labelY = sy + 3;
          int valueX = labelX + 12;
          int columnTop = labelY + this.lineHeight + 2;
          int lineOffset = this.lineHeight - 2;
          int halfWidth = sw >> 1;
          // header label
          int headerPrompt = kind == 32 ? 569 : 470;
          this.host.drawText(headerPrompt, 0, labelX, labelY, 20);
          this.host.createIcon();
          int rowTop = columnTop;
          for (int i = 0; i < maxRows; ++i) {
            Icon number = this.host.createIcon();
            // Each row number icon is built from the value i + 1 and label 29, then drawn at the
            // row's left edge.
            this.host.pushValue(i + 1);
            this.host.pushLabel(29);
            this.host.drawIcon(number, 0, labelX, rowTop, 20);
            int optionValue = items.getQueueValue(entity, i);
            // For kind 37, a queued option that is not ready is shown as empty.
            if (kind == 37 && !items.isReady(entity, optionValue)) {
              optionValue = -1;
            }
            if (optionValue != -1) {
              this.host.drawText(items.getTraitName(optionValue), 0, valueX, rowTop, 20);
            } else {
              // Empty rows get a 1 pixel black line near the bottom of the row, half the item
              // width rounded up.
              GfxUtil.setColor(g, 0);
              g.fillRect(valueX, rowTop + lineOffset, sw - halfWidth, 1);
            }
            rowTop += this.lineHeight;
          }
        }
        height = h;
        sy += height;
        break;
      }

      case 33: // Summary row
        height = ((GameScreen) this).drawEventRow(g, sx, sy, sw);
        sy += height;
        break;

      case 35: // Option row
        height = ((GameScreen) this).drawCostRow(g, sx, sy, sw, arg);
        sy += height;
        break;

      case 36: { // Stat rows
        // The cast happens even while measuring, so kind 36 needs a GameScreen in both passes.
        GameScreen screen = (GameScreen) this;
        if (g != null) {
          Npc household = screen.household;
          int entity = screen.selectedCharacter();
          int rowY = sy;
          // Draws a state row with value 65536 first, then up to two (id, value) pairs from
          // collectOptions; each row is 12 pixels tall, with 3 pixels between rows.
          screen.drawProgressRow(g, sx, rowY, sw, household.getState(entity), 65536, true);
          rowY += 12;
          int[] stats = screen.scratchBuffer;
          household.collectOptions(entity, stats);
          int statId;
          // pairs of (stat id, value), ended by -1
          for (int i = 0; i < 4 && (statId = stats[i]) != -1; i += 2) {
            int value = stats[i + 1];
            rowY += 3;
            screen.drawProgressRow(g, sx, rowY, sw, statId, value, false);
            rowY += 12;
          }
        }
        // 42 = 12 + (3 + 12) * 2, the height with both optional rows, reserved even when fewer
        // rows are present.
        height = 42;
        sy += 42;
        break;
      }

      case 38: // ends without writing the scratch buffer
        return;
      default:
        break;
    }

    // Writing these back lets layoutRows read the used height from scratch[3] and pass the
    // advanced position on to the next item.
    scratch[0] = sx; scratch[1] = sy; scratch[2] = sw; scratch[3] = height;
  }

  // draw frame with a title strip; style 4 adds a patch background
  public final void paintFrame(Graphics g, int x, int y, int w, int h, int iconId, int style) {
    GameCanvas canvas = host;
    if (style == 4) {
      paintPatch(g, x, y, w, h);
    }
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    int headerHeight = GfxUtil.getFrameHeight(113, 0);
    int edgeWidth = GfxUtil.getFrameWidth(113, 0);
    GfxUtil.drawSpriteAt(g, 113, 0, x, y);
    GfxUtil.drawSpriteAt(g, 113, 2, x + w - edgeWidth, y);
    // The title strip uses frames 0, 1 and 2 of sprite 113 as left cap, middle and right cap. The
    // middle frame is drawn once and clipped between the caps, not repeated.
    g.setClip(x + edgeWidth, clipY, w - (edgeWidth << 1), clipHeight);
    GfxUtil.drawSpriteAt(g, 113, 1, x + edgeWidth, y);
    g.setClip(clipX, clipY, clipWidth, clipHeight);
    // Styles other than 4 draw black side and bottom lines below the strip and fill the inside
    // with colour 76; style 4 relies on the patch drawn first.
    if (style != 4) {
      GfxUtil.setColor(g, 0);                          // color index 0 (black)
      g.fillRect(x, y + headerHeight, 1, h - headerHeight);
      g.fillRect(x + w - 1, y + headerHeight, 1, h - headerHeight);
      g.fillRect(x, y + h - 1, w, 1);
      GfxUtil.setColor(g, 76);                         // color index 76 (fill color)
      g.fillRect(x + 1, y + headerHeight, w - 2, (h - headerHeight) - 1);
    }
    if (iconId != -1) {
      // The icon is centered horizontally 5 pixels below the top, using anchor 17.
      canvas.drawIcon(getImage(iconId), 0, x + (w >> 1), y + 5, 17);
    }
    // Style 2 casts to GameScreen, so only that subclass may paint it.
    if (style == 2 && ((GameScreen) this).slideOffset == 0) {
      // Marks from sprites 96 and 97 appear near both top corners only while the subclass's
      // slideOffset is 0.
      int markY = y + 3;
      int col1 = x + 4;
      int col2 = x + w - 4;
      GfxUtil.drawSpriteAt(g, 96, 0, col1, markY);
      GfxUtil.drawSpriteAt(g, 97, 0, col2, markY);
    }
  }

  // draw ninepatch frame (fill region between 4 corners and 4 edges)
  private static void paintNinePatch(Graphics g, int x, int y, int w, int h, int frameId, int fillColor) {
    // Pre-clip state
    int preClipX = g.getClipX();
    int preClipY = g.getClipY();
    int preClipW = g.getClipWidth();
    int preClipH = g.getClipHeight();
    // Sizes of first corner
    int cornerWidth = GfxUtil.getFrameWidth(frameId, 0);
    int cornerHeight = GfxUtil.getFrameHeight(frameId, 0);
    // Absolute positions
    int left = x + cornerWidth;
    int right = x + w - cornerWidth;
    int middleWidth = w - (cornerWidth << 1);
    int top = y + cornerHeight;
    int bottom = y + h - cornerHeight;
    int middleHeight = h - (cornerHeight << 1);
    // --- Corners ---
    GfxUtil.drawSpriteAt(g, frameId, 0, x, y);               // top-left
    GfxUtil.drawSpriteAt(g, frameId, 2, right, y);           // top-right
    GfxUtil.drawSpriteAt(g, frameId, 6, x, bottom);          // bottom-left
    GfxUtil.drawSpriteAt(g, frameId, 4, right, bottom);      // bottom-right
    // --- Left and Right edges ---
    g.setClip(preClipX, top, preClipW, middleHeight);
    GfxUtil.drawSpriteAt(g, frameId, 7, x, top);
    GfxUtil.drawSpriteAt(g, frameId, 3, right, top);
    // --- Top and Bottom edges ---
    g.setClip(left, preClipY, middleWidth, preClipH);
    GfxUtil.drawSpriteAt(g, frameId, 1, left, y);
    GfxUtil.drawSpriteAt(g, frameId, 5, left, bottom);
    // Restore clip
    g.setClip(preClipX, preClipY, preClipW, preClipH);
    // A fill colour of -1 leaves the middle undrawn.
    if (fillColor != -1) {
      GfxUtil.setColor(g, fillColor);
      g.fillRect(left, top, middleWidth, middleHeight);
    }
  }

  // draw 9patch
  private static void paintFrameRect(Graphics g, int x, int y, int w, int h) {
    // A sprite 107 nine-patch filled with colour 1; panels, list frames, icon boxes and text boxes
    // use it.
    MenuList.paintNinePatch(g, x, y, w, h, 107, 0x00000001);
  }

  private static void paintDivider(Graphics g, int x, int height) {
    // The third parameter becomes the nine-patch width, and the patch is always 12 pixels tall at
    // y = 1, drawn with sprite 111 and fill colour 0x51.
    MenuList.paintNinePatch(g, x, 0x00000001, height, 12, 111, 0x00000051);
  }

  public final void paintButton(Graphics g, int x, int y, int w, int h, boolean pressed, int resId) {
    paintStyledButton(g, x, y, w, h, pressed, host.getText(resId));
  }

  public final void paintStyledButton(Graphics g, int x, int y, int w, int h, boolean pressed, Icon icon) {
    // Pressed buttons use sprite 109 enlarged by 1 pixel on every side; unpressed buttons use
    // sprite 110 at the given size. In both cases the label is centered with anchor 3.
    if (pressed) {
      paintNinePatch(g, x - 1, y - 1, w + 2, h + 2, 109, 0x0000005E);
    } else {
      paintNinePatch(g, x, y, w, h, 110, 0x0000005A);
    }
    host.drawIcon(icon, 0, x + (w >> 1), y + (h >> 1), 3);
  }

  private static void paintPatch(Graphics g, int x, int y, int w, int h) {
    // A sprite 108 nine-patch with fill colour 0x4C, used behind captions and behind style 4
    // frames.
    MenuList.paintNinePatch(g, x, y, w, h, 108, 0x0000004C);
  }

  // bevelled box with the given outline color
  private static void paintBorder(Graphics g, int x, int y, int w, int h, int outlineColor) {
    // The outline covers exactly w by h, because drawRect spans width + 1 pixels. A 1 pixel 0x49
    // highlight runs along the inside top and left, and 0x4A fills the rest.
    GfxUtil.setColor(g, outlineColor);
    g.drawRect(x, y, w - 1, h - 1);
    GfxUtil.setColor(g, 0x49);
    g.fillRect(x + 1, y + 1, w - 2, 1);
    g.fillRect(x + 1, y + 2, 1, h - 3);
    GfxUtil.setColor(g, 0x4A);
    g.fillRect(x + 2, y + 2, w - 3, h - 3);
  }

  public static void paintInset(Graphics g, int x, int y, int w, int h) {
    // Inset boxes are outlined in colour 0x4D; panels use colour 0.
    MenuList.paintBorder(g, x, y, w, h, 0x0000004D);
  }

  public static void paintPanel(Graphics g, int x, int y, int w, int h) {
    MenuList.paintBorder(g, x, y, w, h, 0x00000000);
  }

  // draw caption bar
  public final int paintCaption(Graphics g, int x, int width, int textId) {
    GameCanvas canvas = this.host;
    // The patch starts 3 pixels above the top of the screen and is 17 pixels tall, so 14 pixels
    // show, which is the value returned. The divider and the text use the width less 2, so x moves
    // right by 1, and the text is centered at y = 9.
    MenuList.paintPatch(g, x, -3, width, 0x00000011);
    int innerWidth = width - 2;
    x += (width - innerWidth) >> 1;
    MenuList.paintDivider(g, x, innerWidth);
    canvas.drawText(textId, 0, x + (innerWidth >> 1), 9, 3);
    return 0x0000000E;
  }

  // caption bar with a second text box below it
  public final int paintTitledRow(Graphics g, int x, int width, int textId, int subTextId) {
    GameCanvas canvas = this.host;
    // Works like paintCaption, but the patch is 34 pixels tall and a 16 pixel framed box at y = 14
    // holds the second text, centered at y = 23. It returns 31, the visible height of the patch; a
    // subTextId of -1 skips the second text.
    MenuList.paintPatch(g, x, -3, width, 0x00000022);
    int innerWidth = width - 2;
    x += (width - innerWidth) >> 1;
    MenuList.paintDivider(g, x, innerWidth);
    canvas.drawText(textId, 0, x + (innerWidth >> 1), 9, 3);
    MenuList.paintFrameRect(g, x, 14, innerWidth, 16);
    if (subTextId != -1) {
      canvas.drawText(subTextId, 0, x + (innerWidth >> 1), 23, 3);
    }
    return 31;
  }

  private Icon getImage(int resId) {
    GameCanvas canvas = this.host;
    // Ids from -12 upward go straight to host.getText. Lower ids pick icon slot -13 - id, so -15
    // reads slot 2, and only ids -13 to -23 map to the 11 slots. A slot holding 24 means no icon
    // and returns null.
    if (resId >= -12) {
      return canvas.getText(resId);
    }
    short imgId = iconSlots[-13 - resId];
    if (imgId == 24) {
      return null;
    }
    return canvas.getText(imgId);
  }

  private short[] getLayout(int id) {
    // A layout is an array of (kind, argument) pairs provided by the host.
    return this.host.getLayout(id);
  }

  /**
   * Starts the paged list at its first row with the page size unknown (-1), which keeps
   * handleListKey idle until a kind 28 item has been painted. A selectedIdx of -1 chooses scroll
   * mode, with no focused row.
   */
  protected final void setWindow(int itemCount, int listRowHeight, int selectedIdx) {
    this.itemCount = itemCount;
    this.listRowHeight = listRowHeight;
    scrollTop = 0;
    visibleCount = -1;
    focusIndex = selectedIdx;
  }

  protected final boolean handleListKey(int pressed, int action) {
    if (visibleCount != -1) {
      int prevFocusIndex = focusIndex;
      // In scroll mode the anchor is the top row; otherwise it is the focused row.
      int focusAnchor = focusIndex == -1 ? scrollTop : focusIndex;
      // The 0x4100 mask moves one step down and 0x2004 one step up; handleTextKey uses the same
      // two masks.
      if (keyPressed(pressed, action, 0x4100, 0)) {
        ++focusAnchor;
      } else if (keyPressed(pressed, action, 0x2004, 0)) {
        --focusAnchor;
      }
      if (focusIndex == -1) {
        // Example: 12 items with 5 per page clamp scrollTop to 0..7.
        scrollTop = Math.max(0, Math.min(focusAnchor, itemCount - visibleCount));
      } else {
        // Focus is clamped to 0..itemCount - 1; with no items the result is 0.
        focusIndex = Math.max(0, Math.min(focusAnchor, itemCount - 1));
      }
      // Only a focus change returns true. In scroll mode focusIndex stays -1, so scrolling returns
      // false.
      return prevFocusIndex != focusIndex;
    }
    return false;
  }

  public final int getItemCount() { return itemCount; }
  public final int getScrollTop() { return scrollTop; }
  public final int getFocusIndex() { return focusIndex; }

  // draw highlight line
  protected static void paintSeparator(Graphics g, int x, int y, int width) {
    GfxUtil.setColor(g, 75);
    g.fillRect(x, y, width, 1);
  }

  // row background with a rounded top on the first visible row and a rounded bottom at the list end
  protected final void paintBox(Graphics g, int left, int top, int width, int height, int bottomPos, int color, int row) {
    // The first visible row's top line is 1 pixel shorter at each end, and the row reaching
    // bottomPos gets the same on its bottom line, which rounds the corners. Other rows are plain
    // fills starting 1 pixel below top.
    if (row == scrollTop) {
      GfxUtil.setColor(g, color);
      g.fillRect(left + 1, top, width - 2, 1);
      g.fillRect(left, top + 1, width, height - 1);
      return;
    }
    if (top + height >= bottomPos) {
      // Example: top 100, height 30 and bottomPos 120 give h = 20, so the fill covers y 101 to 118
      // and the shortened line sits at 119.
      int h = bottomPos - top;
      GfxUtil.setColor(g, color);
      g.fillRect(left, top + 1, width, h - 1 - 1);
      g.fillRect(left + 1, top + h - 1, width - 2, 1);
      return;
    }
    GfxUtil.setColor(g, color);
    g.fillRect(left, top + 1, width, height - 1);
  }

  // builds the two counter labels and paints layout 3
  protected final void paintHeader(Graphics g, int unused) {
    // Resets the shared row spacing, then builds two texts from pushed labels and values: label
    // 409 with the primary count and label 408 with the owned count, each followed by label 27 and
    // the total event count.
    rowSpacing = 30;
    int totalItems = this.host.getHousehold().getEventCount();
    Icon primaryLabel = this.host.createIcon();
    this.host.pushLabel(409);
    this.host.pushValue(this.host.getPrimaryCount());
    this.host.pushLabel(27);
    this.host.pushValue(totalItems);
    // Binding the texts to ids -9 and -8 and storing those ids in icon slots 1 and 2 makes layout
    // ids -14 and -15 show them. Since -9 and -8 are at or above -12, getImage passes them
    // straight to host.getText.
    this.host.bindIcon(-9, primaryLabel);
    this.setIconSlot(1, -9);
    Icon ownedLabel = this.host.createIcon();
    this.host.pushLabel(408);
    this.host.pushValue(this.host.getOwnedCount());
    this.host.pushLabel(27);
    this.host.pushValue(totalItems);
    this.host.bindIcon(-8, ownedLabel);
    this.setIconSlot(2, -8);
    this.paintRegion(g, 3);
  }

  protected final void resetView() {
    // Sets up scroll mode, with no focus, over all household events, each row rowSpacing pixels
    // tall.
    this.setWindow(this.host.getHousehold().getEventCount(), rowSpacing, -1);
  }

  public final void prepareMessage(int textId, int iconId) {
    // The icon goes into slot 0 (layout id -13), and the text is wrapped to itemWidth for the
    // prepared text kinds.
    this.setIconSlot(0, iconId);
    this.host.prepareText(textId, this.itemWidth);
  }

  public final void paintBottom(Graphics g) {
    this.paintRegion(g, 1);
  }

  public final void showText(int textId, int iconId) {
    this.setIconSlot(0, iconId);
    // Wraps 3 pixels narrower than listWidth so the text fits beside the scroll bar of the
    // scrolling text kind, and restarts scrolling at the first line.
    this.host.prepareText(textId, this.listWidth - 3);
    scrollOffset = 0;
  }

  public final void paintTop(Graphics g) {
    this.paintRegion(g, 2);
  }

  // scrolls the prepared text one line up or down
  public final void handleTextKey(int downMask) {
    // 8196 (0x2004) scrolls up, never below 0. 16640 (0x4100) scrolls down only while lines remain
    // past the visible window; for example, 12 lines with 5 visible rows stop at offset 7. Both
    // checks read the same downMask parameter.
    if (keyPressed(downMask, 0, 8196, 0)) {
        scrollOffset = Math.max(0, scrollOffset - 1);
    }
    if (keyPressed(downMask, 0, 16640, 0)) {
        if (host.getTextLineCount() > scrollOffset + visibleRows) {
            scrollOffset++;
        }
    }
  }

  public final void paintRowsSimple(Graphics g, short[] slots, int flags) {
    // Text-only variant: the row texts come from the layout array itself.
    paintRowsWith(g, slots, flags, null);
  }

  // render a popup list of selectable rows, including highlight and scroll bar;
  // layout: [0]=item count, [1]=title text, [2]=selected index, [3]=first visible index,
  // [4]=max visible rows or -1, [5..]=row texts (used when images is null)
  public final void paintRowsWith(Graphics g, short[] layout, int flags, Icon[] images) {
    // The grid model provides the origin and view extents used by grid-aligned popups.
    Bounds grid = this.host.getGridModel();
    int totalCount = layout[0];
    int firstIndex = layout[3];
    int selectedIndex = layout[2];
    int maxVisible = layout[4];
    // -1 means show every row; a cap smaller than the item count turns on scrolling.
    int rows = (maxVisible != -1) ? Math.min(maxVisible, totalCount) : totalCount;
    // --- Screen dimensions ---
    int totalScreenWidth = this.host.getWidth();
    int totalScreenHeight = this.host.getHeight();
    // --- Flags decoding ---
    int borderThickness = (flags & 1) != 0 ? 4 : 0;
    boolean gridAligned = (flags & 6) != 0;
    boolean leftAligned = (flags & 8) != 0;
    // Aligned popups are half the screen wide; centered ones are 90 percent of it.
    int panelWidth = gridAligned ? (totalScreenWidth >> 1) : (leftAligned ? (totalScreenWidth >> 1) : (totalScreenWidth * 9 / 10));
    int titleHeight = (flags & 0x10) == 0 ? 10 : 0;
    // Example: 4 rows with a title and a border give 10 + 2 + 52 + 1 + 8 = 73 pixels.
    int panelHeight = titleHeight + 2 + rows * 13 + 1 + (borderThickness << 1);
    // --- Horizontal position ---
    int initX = (flags & 2) != 0
        ? grid.getOrigin() + 1
        : ((flags & 4) != 0
            ? (grid.getOrigin() + grid.getViewWidth()) - panelWidth - 1
            : ((flags & 8) != 0
                ? 1
                : (totalScreenWidth - panelWidth) >> 1));
    // --- Vertical position ---
    int panelY = gridAligned
        ? ((grid.getViewTop() + grid.getViewHeight() - panelHeight) >> 1) - ((flags & 2) != 0 ? 13 : 0)
        : ((totalScreenHeight - 9 - panelHeight) >> 1);
    // --- Border ---
    if (borderThickness != 0) {
        int borderStyle = (flags & 0x20) != 0 ? 76 : 61;
        GfxUtil.setColor(g, 77); // color
        g.drawRect(initX, panelY, panelWidth, panelHeight); // outer border
        GfxUtil.setColor(g, borderStyle); // border style
        int t = borderThickness - 1;
        int innerHeight = panelHeight - 1;
        int innerWidth = panelWidth - 1;
        int innerY = panelY + 1;
        int innerX = initX + 1;
        int sideHeight = innerHeight - t - t;
        g.fillRect(innerX, innerY, innerWidth, t);
        g.fillRect(innerX, innerY + innerHeight - t, innerWidth, t);
        g.fillRect(innerX, innerY + t, t, sideHeight);
        g.fillRect(innerX + innerWidth - t, innerY + t, t, sideHeight);
        // The border bands are thickness - 1 pixels wide inside the outline; the panel rectangle
        // then shrinks by the thickness on every side so the content sits inside it.
        initX += borderThickness;
        panelY += borderThickness;
        panelWidth -= borderThickness << 1;
        panelHeight -= borderThickness << 1;
    }
    // Scrolling rows lose 9 pixels of width to make room for the scroll bar; otherwise rows span
    // the panel width less 1.
    boolean scrolls = rows != totalCount;
    int rowX = initX + 1;
    int rowWidth = panelWidth - 2 + (scrolls ? -9 : 1);
    int rowCenterX = rowX + (rowWidth >> 1);
    // --- Fill background ---
    GfxUtil.setColor(g, 76); // color
    g.fillRect(initX, panelY, panelWidth, panelHeight);
    // --- Inner frame ---
    GfxUtil.setColor(g, 77); // color
    g.drawRect(initX, panelY, panelWidth, panelHeight);
    // --- Title bar ---
    if ((flags & 0x10) == 0) {
      g.fillRect(initX, panelY + titleHeight, panelWidth, 1);
      int textX = initX + 1;
      int textY = panelY + 2;
      // The title uses marquee channel 0 and anchor 17, so it is centered at the top of the title
      // strip.
      this.host.drawMarqueeText(0, g, layout[1], 0, textX, textY, panelWidth - 2, 17);
    }
    // --- Scroll bar ---
    if (scrolls) {
      int scrollBarRightPadding = 3;
      int scrollBarStartX = initX + panelWidth - getScrollBarWidth() + scrollBarRightPadding;
      int scrollBarStartY = panelY + titleHeight + 2;
      int scrollBarHeight = panelHeight - titleHeight - 4;
      paintScrollBar(g, scrollBarStartX, scrollBarStartY, scrollBarHeight,
                         firstIndex, rows, totalCount, false);
    }
    // --- Rows loop ---
    int itemRowY = panelY + titleHeight + 2;
    for (int i = 0; i < rows; ++i) {
      int pairedId;
      int rowY = itemRowY;
      int idx = firstIndex + i;
      short textId = -1;
      if (images == null) {
          // Row texts start at layout index 5, so row idx reads layout[idx + 5]; with images
          // given, textId stays -1 and the image path is used.
          textId = layout[idx + 5];
      }
      // highlight row if selected
      if (selectedIndex == idx && textId != 181 && textId != 182) {
        int selY = rowY - 2;
        int selHeight = 13;
        // Popups with flag 0x20 use colour 1, grid popups use colour 77, and the rest get three
        // bands in colours 62, 63 and 64.
        if ((flags & 0x20) != 0) {
          GfxUtil.setColor(g, 1); // highlight color
          g.fillRect(rowX, selY, rowWidth, selHeight);
        } else if (gridAligned) {
          GfxUtil.setColor(g, 77); // color
          g.fillRect(rowX, selY, rowWidth, selHeight);
        } else {
          GfxUtil.setColor(g, 62); // color index 62
          g.fillRect(rowX, selY, rowWidth, 1);
          GfxUtil.setColor(g, 63); // color index 63
          g.fillRect(rowX, selY + 1, rowWidth, 10);
          GfxUtil.setColor(g, 64); // color index 64
          g.fillRect(rowX, selY + selHeight - 2, rowWidth, 1);
        }
      }
      // --- Text paired with a second text, centered together ---
      if ((pairedId = this.host.getPairedString(textId)) != -1) {
        int prefixLen = this.host.getTextWidth(textId, 0) + this.host.getSpacing();
        int prefixX = rowCenterX - ((prefixLen + this.host.getTextWidth(pairedId, 0)) >> 1);
        int numX = prefixX + prefixLen;
        this.host.drawText(textId, 0, prefixX, rowY, 0x14);
        this.host.drawText(pairedId, 0, numX, rowY, 0x14);
        // --- Normal row item ---
      } else if (textId != -1) {
        // The selected row scrolls on marquee channel 1, while the other rows are cut to the row
        // width.
        if (selectedIndex == idx) {
          this.host.drawMarqueeText(1, g, textId, 0, rowX, rowY, rowWidth, 0x11);
        } else {
          this.host.drawStringInWidth(g, textId, rowX, rowY, rowWidth);
        }
        // --- Image instead of text ---
      } else {
          Icon icon = images[idx];
          if (selectedIndex == idx) {
              this.host.drawMarqueeIcon(1, g, icon, 0, rowX, rowY, rowWidth, 0x11);
          } else {
              this.host.drawTruncated(g, icon, 0, rowX, rowY, rowWidth, 0x11);
          }
      }
      itemRowY += 13;
    }
  }

  // vertical scroll bar with arrow caps and a thumb; optionally framed
  private void paintScrollBar(Graphics g, int x, int y, int height, int position, int visible, int total, boolean framed) {
    // x moves 3 pixels right so the arrows sit inside the framed column.
    x += 3;
    int capHeight = GfxUtil.getFrameHeight(125, 0);
    int trackTop = y + capHeight + 1 + 2;
    // The shift binds more loosely than the additions, so the track loses (cap + 3) * 2 pixels:
    // the cap height plus 3 pixels at each end.
    int trackHeight = height - (capHeight + 1 + 2 << 1);
    int upperState;
    int lowerState;
    int thumbFrame;
    int thumbY;
    int thumbHeight;
    // When everything fits, both arrows show frame 0 and a full-length frame 0 thumb is drawn
    // without a track.
    if (visible >= total) {
      upperState = 0;
      lowerState = 0;
      thumbFrame = 0;
      thumbY = trackTop;
      thumbHeight = trackHeight;
    } else {
      // Each arrow switches to frame 1 only when more rows lie in its direction.
      upperState = position > 0 ? 1 : 0;
      lowerState = position + visible < total ? 1 : 0;
      thumbFrame = 2;
      // Example: a 100 pixel track with 5 of 20 rows visible gives a 25 pixel thumb; at position
      // 15, the last one, it sits 75 pixels down, at the end of the track. The thumb is never
      // shorter than 5 pixels.
      thumbHeight = Math.max(5, trackHeight * visible / total);
      thumbY = trackTop + (trackHeight - thumbHeight) * position / (total - visible);
    }
    int upY = y + 2;
    int downY = y + height - 2 - capHeight;
    GfxUtil.drawSpriteAt(g, 125, upperState, x, upY);
    GfxUtil.drawSpriteAt(g, 124, lowerState, x, downY);
    if (thumbFrame == 2) {
      // The track is the same three-part shape drawn in frame 1, full length, underneath the real
      // thumb.
      MenuList.paintScrollThumb(g, x, trackTop, trackHeight, 1);
    }
    MenuList.paintScrollThumb(g, x, thumbY, thumbHeight, thumbFrame);
    // The frame lines in colour 77 run across the top and bottom and down the right side of the
    // column.
    if (framed) {
      GfxUtil.setColor(g, 77);
      int capX = x - 2;
      int frameWidth = GfxUtil.getFrameWidth(128, 0) + 4;
      g.fillRect(capX, y, frameWidth, 1);
      g.fillRect(capX, y + height - 1, frameWidth, 1);
      g.fillRect(capX + frameWidth, y, 1, height);
    }
  }

  /**
   * Sprites 127, 126 and 128 form the top cap, bottom cap and middle. The middle frame is clipped
   * to the space between the caps, and the caller's clip x and width are kept.
   */
  private static void paintScrollThumb(Graphics g, int x, int y, int height, int frame) {
    int topFrameId = 127;
    int botFrameId = 126;
    int midFrameId = 128;
    int topHeight = GfxUtil.getFrameHeight(topFrameId, frame);
    int bottomHeight = GfxUtil.getFrameHeight(botFrameId, frame);
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    // The caps are clipped to the thumb's height, so a short thumb does not draw past its own
    // extent.
    g.setClip(clipX, y, clipWidth, height);
    GfxUtil.drawSpriteAt(g, topFrameId, frame, x, y);
    GfxUtil.drawSpriteAt(g, botFrameId, frame, x, y + height - bottomHeight);
    int midY = y + topHeight;
    g.setClip(clipX, midY, clipWidth, height - (topHeight + bottomHeight));
    GfxUtil.drawSpriteAt(g, midFrameId, frame, x, midY);
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  private static int getScrollBarWidth() {
    // 6 pixels of margin plus the width of the thumb's middle sprite.
    return 6 + GfxUtil.getFrameWidth(128, 0);
  }

  // moves current towards target by (difference * speed) >> shift, at least one step, without overshooting
  protected static int stepTowards(int current, int target, int speed, int shift) {
    // Example with speed 1 and shift 2: from 0 toward 100 the first step is 25; from 98 the step
    // rounds to 0 and becomes 1. A negative difference of -3 shifts to -1 rather than 0, because
    // >> rounds toward negative infinity. A speed above 1 << shift is cut back to land exactly on
    // the target.
    if (current != target) {
      int diff = target - current;
      int step = (diff * speed) >> shift;
      if (step == 0) {
        step = MathUtil.sign(diff);
      } else if ((diff > 0 && current + step > target) || (diff < 0 && current + step < target)) {
        step = diff;
      }
      current += step;
    }
    return current;
  }

  // true if a key in match was pressed or the action is in actionMask; consumes the key state
  public boolean keyPressed(int rising, int action, int match, int actionMask) {
    // Every caller in this class passes an action mask of 0, so for them only the rising key bits
    // count.
    if ((action & actionMask) == 0 && (rising & match) == 0) {
      return false;
    }
    // Matching keys are released and their flags cleared so the same press is not handled twice.
    host.releaseKeys();
    host.clearKeyFlags(match);
    return true;
  }

}
