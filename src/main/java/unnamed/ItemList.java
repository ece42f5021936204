/*
 * Shows a selectable list of items laid out in a grid of rows and columns, with optional wrapped
 * text above it. The items are either text cells with optional icons, or child widgets. setData or
 * setChildren must run first: they allocate the per-item arrays and measure every item, row and
 * column into contentWidth and contentHeight, from which the bounds are taken. At run time,
 * updateFocus routes key input to the statically focused list. There handleInput turns held keys
 * into moveNext, movePrev, moveBy or sequence steps, throttled to one every 250 ms, and
 * updateScroll keeps topRow, visibleRows and scrollOffset around the selection. paintOverlay then
 * draws the visible rows, with listener callbacks reporting moves, edges, focus changes and
 * activations.
 */
package unnamed;

import com.privebex.mtclient.core.Midlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The item arrays (cells, icons, children, shown, selectable, checked, itemWidths, cellWidths,
 * order) are parallel and indexed by item number; the row arrays are indexed by item / columns.
 */
public class ItemList extends Widget {
   /**
    * Set by setData and setChildren: 1 makes a dropdown, 2 a radio list, 3 a checkbox list, and
    * other values a plain list.
    */
   private int itemType = 0;
   public int itemCount;
   /**
    * Loaded only for types 2 and 3; checkWidth is the width of the whole image, of which one half
    * is drawn per item.
    */
   private Image checkImage = null;
   private int checkWidth;
   private int checkHeight;
   /**
    * Horizontal gap between the check image and the item content, added both in the layout width
    * and in paintOverlay.
    */
   private static int checkSpacing = 5;
   /**
    * Text of each item as BitmapFont character codes; a null entry gives an item without text.
    */
   private short[][] cells = null;
   private Image[] icons = null;
   /**
    * Display position of each item, the identity after setData and setChildren; setShownAt
    * rebuilds it for single-column lists, and updateScroll in row mode and the isScrolledTo checks
    * divide it by columns to get a display row.
    */
   private short[] order;
   /**
    * Optional per-item data read at the selected index by getCurrentValue and getCurrentObject, so
    * a non-empty array needs an entry for every selectable index.
    */
   public int[] values = null;
   public Object[] objects = null;
   /**
    * Text width of each item including padding, allocated only when setData received texts;
    * paintOverlay sizes the highlight and checkbox frame from it.
    */
   private short[] cellWidths = null;
   /**
    * Hidden items take no space in paintOverlay and are skipped by moveNext and movePrev; an item
    * with neither text nor image starts hidden after setData.
    */
   private boolean[] shown = null;
   /**
    * Items that are shown but not selectable are drawn but passed over by moveNext and movePrev.
    */
   private boolean[] selectable = null;
   private boolean[] checked = null;
   /**
    * The single checked item of a radio list, so that checking another one can clear it.
    */
   private int radioIndex;
   public int index;
   /**
    * fixedX and fixedY are the resolved pixel position; alignX and alignY keep the raw argument of
    * setPosX and setPosY so that the position can be recomputed after a size change.
    */
   private int fixedX;
   private int fixedY;
   private int alignX;
   private int alignY;
   public static int defaultMaxWidth;
   public int maxWidth;
   public static int defaultGap = 10;
   public int gap;
   /**
    * Wrapped lines of the text drawn above the items, filled by setText; null means no text and no
    * gap.
    */
   public short[][] textLines = null;
   private int lineCount;
   private int textX;
   private int textWidth;
   private int textHeight;
   private static int colorWhite = 16777215;
   private static int highlightFont;
   public static int textPadding;
   /**
    * Time of the last selection move, compared against Midlet.lastFrameTime to repeat held keys
    * every 250 ms; setFocus resets it to 0 so that the first press on a new list acts at once.
    */
   public static long lastActionTime;
   /**
    * The list that receives key input, shared by all lists; previous is where a pop-up returns to,
    * and pending is where updateFocus may switch on a soft key.
    */
   private static ItemList focused = null;
   public static ItemList previous = null;
   private static ItemList pending = null;
   /**
    * Set when the focused list activates an item; consumeActivation reads and clears it.
    */
   private static boolean activationPending;
   /**
    * Per item, one sequence of item indexes for each key direction, followed by as many entries
    * again holding the start position and the step for that direction.
    */
   private short[][][] sequences = null;
   private boolean hasSequences = false;
   private short[] sequence = null;
   private short sequenceStep;
   private int sequenceIndex;
   /**
    * In a dropdown, chooses whether right and left (true) or down and up (false) move the
    * selection.
    */
   private boolean loopable = true;
   public boolean popup = false;
   /**
    * True for types 2 and 3; it makes layout reserve room for the check image and makes activation
    * toggle checked.
    */
   private boolean checkable = false;
   private boolean dropdown = false;
   private int columns;
   private short[] columnWidths = null;
   private short[] rowWidths = null;
   private short[] rowHeights = null;
   private short[] itemWidths = null;
   private int contentWidth;
   private int contentHeight;
   private static int itemSpacing = 5;
   public int colSpacing = 5;
   public static int defaultRowSpacing;
   /**
    * Copied from the static default when the list is constructed, so a later change of
    * defaultRowSpacing affects only new lists.
    */
   public int rowSpacing = ItemList.defaultRowSpacing;
   private boolean centerItems = false;
   public boolean wrap = true;
   /**
    * Set by select so that the next updateScroll, or the next paintOverlay, recomputes scrolling
    * even when every row fits.
    */
   private boolean needsLayout;
   private int rowCount;
   /**
    * First display row drawn; visibleRows is how many rows are drawn from it, extended in
    * paintOverlay for rows whose items are all hidden.
    */
   public int topRow;
   public int visibleRows;
   /**
    * True: scroll by whole rows with a fixed visibleRows. False, set by setScrollable(true) or
    * setBounds: fit rows into the inner height in pixels.
    */
   private boolean rowMode = true;
   /**
    * When true, setShownAt grows and shrinks the bounds with the content, and setPosX and setPosY
    * keep the bounds origin on the computed position.
    */
   public boolean autoSize = false;
   public ItemListener listener = null;
   private Widget[] children = null;
   /**
    * Graphics anchor bits (HCENTER, RIGHT, VCENTER, BOTTOM) that place each child widget inside
    * its cell.
    */
   public int alignFlags;
   public static int imageOffsetY;
   public static ScrollText animator = null;
   /**
    * When positive, item text is cut to this width with an ellipsis, and the selected item's text
    * scrolls through the shared animator instead.
    */
   private int highlightWidth;
   private int lastShown;
   private int firstShown;
   public int shownCount;
   /**
    * Optional per-item numbers drawn after the text as "(n)"; only entries above zero are drawn.
    */
   public int[] counts;
   /**
    * Set by select and cleared when paintOverlay restarts the animator, so the scrolling text
    * restarts once per selection change.
    */
   private static boolean redrawPending;
   /**
    * Pixel shift of the first drawn row, used to center the rows or to show a partly hidden row at
    * the top.
    */
   private int scrollOffset;
   public boolean centerScroll;
   public boolean clampScroll = true;
   /**
    * The display row that is only partly visible, -1 when there is none; selecting it shifts
    * scrollOffset by scrollDirection pixels.
    */
   private int scrollTarget = -1;
   private int scrollDirection;
   /**
    * While true on the focused list, updateFocus does not switch to the pending list.
    */
   public boolean blocksBack;
   /**
    * When hasDefault is set, onShow selects defaultIndex instead of keeping the current index.
    */
   public boolean hasDefault = false;
   public int defaultIndex = 0;
   /**
    * Content width of a dropdown including the arrow room, which paintOverlay uses to place the
    * arrows and text.
    */
   public int menuWidth;

   /**
    * gap and maxWidth come from the statics at construction time; the static block sets
    * defaultMaxWidth to a share of the screen width.
    */
   public ItemList() {
      this.gap = defaultGap;
      this.maxWidth = defaultMaxWidth;
   }

   public ItemList(short[][] texts, int type) {
      this();
      this.setData(texts, null, type, 1);
   }

   public ItemList(short[][] texts, int type, int columns) {
      this();
      this.setData(texts, null, type, columns);
   }

   /**
    * Measures each text and image item into the layout arrays and resets selection and scrolling.
    * For example, 5 items in 2 columns give rowCount 5 / 2 + 1 = 3, with the last row holding one
    * item. A dropdown (type 1) lays all items out in one row, but this.columns keeps the passed
    * value and columnWidths has a single entry, so its contentWidth is the widest item plus the
    * arrow room.
    */
   public final void setData(short[][] texts, Image[] images, int type, int columns) {
      this.index = 0;
      this.radioIndex = 0;
      this.cells = texts;
      this.icons = images;
      this.columns = columns;
      this.topRow = 0;
      this.scrollOffset = 0;
      // With no texts the count comes from the images; with neither, itemCount keeps its earlier
      // value.
      if(texts != null) {
         this.itemCount = texts.length;
      } else if(images != null) {
         this.itemCount = images.length;
      }

      this.itemType = type;
      if(type == 2 || type == 3) {
         this.checkable = true;
         this.checked = new boolean[this.itemCount];
         this.checkImage = Display3.loadImage(type == 2?"radiobutton":"checkbox");
         this.checkWidth = this.checkImage.getWidth();
         this.checkHeight = this.checkImage.getHeight();
      } else if(type == 1) {
         this.dropdown = true;
         // a dropdown lays all items out in a single row
         columns = this.itemCount;
      }

      this.contentWidth = 0;
      this.contentHeight = 0;
      // A dropdown keeps one column width so that the widest item sizes the single visible slot.
      this.columnWidths = new short[type != 1?columns:1];
      this.visibleRows = this.rowCount = this.itemCount / columns + (this.itemCount % columns == 0?0:1);
      this.rowWidths = new short[this.rowCount];
      this.rowHeights = new short[this.rowCount];
      this.itemWidths = new short[this.itemCount];
      this.shown = new boolean[this.itemCount];
      this.selectable = new boolean[this.itemCount];
      this.order = new short[this.itemCount];
      if(texts != null) {
         this.cellWidths = new short[this.itemCount];
      }

      int item = 0;

      // The inner loop advances item in its header and col at the end of its body, so each row
      // takes up to columns items and the outer loop ends when the items run out.
      for(int row = 0; item < this.itemCount; ++row) {
         for(int col = 0; col < columns && item < this.itemCount; ++item) {
            int textW = 0;
            int textH = 0;
            if(texts != null && texts[item] != null) {
               if(this.dropdown) {
                  textW = BitmapFont.measureRange(texts[item], 0, texts[item].length);
                  textH = Display3.fieldHeight;
               } else {
                  // Non-dropdown text gets textPadding on both sides, which matches the text
                  // offset and highlight width used in paintOverlay.
                  textW = BitmapFont.measureRange(texts[item], 0, texts[item].length) + textPadding * 2;
                  textH = Math.max(Display3.itemHeight, BitmapFont.currentHeight);
               }

               this.cellWidths[item] = (short)textW;
               this.shown[item] = true;
               this.selectable[item] = true;
            }

            int imageW = 0;
            int imageH = 0;
            if(images != null && images[item] != null) {
               imageW = images[item].getWidth();
               imageH = images[item].getHeight();
               this.shown[item] = true;
            }

            // itemSpacing separates an icon from its text, so it counts only when an item has
            // both.
            int extraW = textW != 0 && imageW != 0?itemSpacing:0;
            int checkH = 0;
            if(this.checkable) {
               // Only one of the two check states is drawn, so half the image width is reserved,
               // plus checkSpacing before the content.
               extraW += checkSpacing + (this.checkWidth >> 1);
               checkH = this.checkHeight;
            }

            int width = textW + imageW + extraW;
            this.itemWidths[item] = (short)width;
            int height = Math.max(textH, Math.max(checkH, imageH));
            if(type != 1) {
               this.columnWidths[col] = (short)Math.max(this.columnWidths[col], width);
            } else {
               this.columnWidths[0] = (short)Math.max(this.columnWidths[0], width);
            }

            // colSpacing follows every cell but the last column; widths 40 and 30 in a two-column
            // row give 40 + 5 + 30 = 75 with the default spacing.
            this.rowWidths[row] += col < columns - 1?width + this.colSpacing:width;
            this.rowHeights[row] = (short)Math.max(this.rowHeights[row], height);
            this.order[item] = (short)item;
            ++col;
         }

         // rowSpacing is added between rows but not after the last, so three rows of 20 with
         // spacing 7 give 20 + 7 + 20 + 7 + 20 = 74.
         this.contentHeight += row < this.rowCount - 1?this.rowHeights[row] + this.rowSpacing:this.rowHeights[row];
      }

      // Sums the column widths from the last to the first with colSpacing after all but column 0;
      // widths 40, 30 and 50 give 50 + 5 + 30 + 5 + 40 = 130.
      int column = this.columnWidths.length;

      while(true) {
         --column;
         if(column < 0) {
            if(type == 1) {
               // The shift binds after the addition, so each side gets arrowWidth + 5; an
               // arrowWidth of 6 adds 22.
               this.contentWidth += (Display3.arrowWidth + 5 << 1);
               this.menuWidth = this.contentWidth;
            }

            // getWidth and getHeight also include the text from setText, so text set earlier is
            // counted in the bounds.
            this.boundsW = this.getWidth();
            this.boundsH = this.getHeight();
            // firstShown and lastShown start as the lowest and highest indexes, 0 and
            // itemCount - 1, matching how setShownAt later fills them.
            this.firstShown = 0;
            this.lastShown = this.itemCount - 1;
            this.shownCount = this.itemCount;
            return;
         }

         this.contentWidth += column > 0?this.columnWidths[column] + this.colSpacing:this.columnWidths[column];
      }
   }

   /**
    * Lays out child widgets from their own bounds instead of measuring text. Every child starts
    * shown and selectable and gets this list as owner, and the selection starts on the first
    * enabled child, or on 0 when none is enabled. Unlike setData, a dropdown here gets one column
    * width per item and no arrow room.
    */
   public final void setChildren(Widget[] widgets, int type, int columns) {
      this.children = widgets;
      this.radioIndex = 0;
      this.index = 0;
      this.itemCount = widgets.length;
      this.columns = columns;
      this.topRow = 0;
      this.scrollOffset = 0;
      this.itemType = type;
      if(type == 2 || type == 3) {
         this.checkable = true;
         this.checked = new boolean[this.itemCount];
         this.checkImage = Display3.loadImage(type == 2?"radiobutton":"checkbox");
         this.checkWidth = this.checkImage.getWidth();
         this.checkHeight = this.checkImage.getHeight();
      } else if(type == 1) {
         this.dropdown = true;
         columns = this.itemCount;
      }

      this.contentWidth = 0;
      this.columnWidths = new short[columns];
      this.visibleRows = this.rowCount = this.itemCount / columns + (this.itemCount % columns == 0?0:1);
      this.rowWidths = new short[this.rowCount];
      this.rowHeights = new short[this.rowCount];
      this.itemWidths = new short[this.itemCount];
      this.shown = new boolean[this.itemCount];
      this.selectable = new boolean[this.itemCount];
      this.order = new short[this.itemCount];
      boolean foundEnabled = false;
      this.contentHeight = 0;
      this.contentWidth = 0;
      int item = 0;

      for(int row = 0; item < this.itemCount; ++row) {
         for(int col = 0; col < columns && item < this.itemCount; ++item) {
            this.shown[item] = true;
            this.selectable[item] = true;
            widgets[item].owner = this;
            // start on the first enabled child
            if(!foundEnabled && widgets[item].enabled) {
               foundEnabled = true;
               this.index = item;
            }

            int checkH = 0;
            if(this.checkable) {
               checkH = this.checkHeight;
            }

            int width = widgets[item].getBoundsW();
            this.itemWidths[item] = (short)width;
            int height = Math.max(checkH, widgets[item].getBoundsH());
            this.columnWidths[col] = (short)Math.max(this.columnWidths[col], width);
            this.rowWidths[row] += col < columns - 1?width + this.colSpacing:width;
            this.rowHeights[row] = (short)Math.max(this.rowHeights[row], height);
            this.order[item] = (short)item;
            ++col;
         }

         this.contentHeight += row < this.rowCount - 1?this.rowHeights[row] + this.rowSpacing:this.rowHeights[row];
      }

      int column = this.columnWidths.length;

      while(true) {
         --column;
         if(column < 0) {
            this.boundsW = this.getWidth();
            this.boundsH = this.getHeight();
            this.firstShown = 0;
            this.lastShown = this.itemCount - 1;
            this.shownCount = this.itemCount;
            return;
         }

         this.contentWidth += column > 0?this.columnWidths[column] + this.colSpacing:this.columnWidths[column];
      }
   }

   /**
    * The animator is static, so all lists share one instance and its settings; it is created on
    * first use only.
    */
   public final void setHighlight(int width) {
      this.highlightWidth = width;
      if(animator == null) {
         animator = new ScrollText();
         animator.mode = 1;
         animator.delay = 300;
      }

   }

   /**
    * Switching to pixel fitting makes updateScroll use getInnerHeight, which needs the bounds to
    * be set.
    */
   public final void setScrollable(boolean scrollable) {
      this.rowMode = !scrollable;
   }

   /**
    * Only row mode keeps this value; pixel mode recomputes visibleRows in updateScroll.
    */
   public final void setVisibleRows(int rows) {
      this.visibleRows = rows;
      this.scrollOffset = 0;
   }

   public final void setSequences(short[][][] sequences) {
      this.hasSequences = true;
      this.sequences = sequences;
   }

   /**
    * Wraps the text to maxWidth into at most 10 lines, the size of the array. Its height is (lines
    * - 1) * paddedHeight + currentHeight; for example, 3 lines with paddedHeight 14 and
    * currentHeight 12 give 40. The position is recomputed because a centered text depends on
    * textWidth, but boundsW and boundsH are left as they were.
    */
   public final void setText(short[] text) {
      if(text != null) {
         this.textLines = new short[10][];
         short[] widthOut = new short[1];
         this.lineCount = BitmapFont.wrapLines(text, 0, text.length, this.textLines, 0, widthOut, null, this.maxWidth, -1, null);
         this.textWidth = widthOut[0];
         this.textHeight = (this.lineCount - 1) * BitmapFont.paddedHeight + BitmapFont.currentHeight;
      } else {
         this.textLines = null;
         this.textHeight = 0;
         this.textWidth = 0;
      }

      this.setPosition(this.alignX, this.alignY);
   }

   public final int getPosX() {
      // alignX -1 centers the bounds on the screen; for a bounds width of 100 on a 240 wide screen
      // this gives 70.
      return this.alignX == -1?Settings.screenWidth - this.getBoundsW() >> 1:this.fixedX;
   }

   public final int getPosY() {
      return this.alignY == -3?Settings.screenHeight - this.getBoundsH() >> 1:this.fixedY;
   }

   public final int getWidth() {
      return Math.max(this.textWidth, this.contentWidth);
   }

   public final int getHeight() {
      // For example, contentHeight 60, textHeight 40 and gap 10 give 110; an empty list drops the
      // gap, since only the text is drawn.
      return this.contentHeight + (this.textLines != null?this.textHeight + (!this.isEmpty()?this.gap:0):0);
   }

   public final void setEnabledAt(int item, boolean value) {
      this.selectable[item] = value;
   }

   /**
    * Shows or hides one item and keeps shownCount, contentHeight, the bounds when autoSize is set,
    * and the position in step. A call with the current value does nothing.
    */
   public final void setShownAt(int item, boolean value) {
      if(this.shown[item] != value) {
         if(value) {
            ++this.shownCount;
         } else {
            --this.shownCount;
         }

         this.shown[item] = value;
         int row = item / this.columns;
         int rowStart = row * this.columns;
         int rowEnd = Math.min(this.itemCount, rowStart + this.columns);
         int shownInRow = 0;

         for(int i = rowStart; i < rowEnd; ++i) {
            if(this.shown[i]) {
               ++shownInRow;
            }
         }

         // a row appears or disappears as a whole
         if(value && shownInRow == 1) {
            this.contentHeight += this.rowHeights[row] + this.rowSpacing;
            if(this.autoSize) {
               this.boundsH += this.rowHeights[row] + this.rowSpacing;
            }
         } else if(shownInRow == 0) {
            this.contentHeight -= this.rowHeights[row] + this.rowSpacing;
            if(this.autoSize) {
               this.boundsH -= this.rowHeights[row] + this.rowSpacing;
            }
         }

         // The width and order bookkeeping below runs only for single-column lists, where row and
         // item indexes are the same, so shown[r] can be read as a row flag.
         if(this.columns == 1) {
            if(!value) {
               // The width is recomputed only when the hidden row was the widest one; row widths
               // 80, 120 and 90 with the 120 row hidden give a contentWidth of 90.
               if(this.rowWidths[row] == this.contentWidth) {
                  int widest = 0;

                  for(int r = this.rowCount - 1; r >= 0; --r) {
                     if(this.shown[r]) {
                        widest = Math.max(widest, this.rowWidths[r]);
                     }
                  }

                  if(this.autoSize) {
                     this.boundsW -= this.contentWidth - widest;
                  }

                  this.contentWidth = widest;
               }
            } else if(this.rowWidths[row] > this.contentWidth) {
               if(this.autoSize) {
                  this.boundsW += this.rowWidths[row] - this.contentWidth;
               }

               this.contentWidth = this.rowWidths[row];
            }

            // Rebuilds order so that the shown items get positions 0 through shownCount-1 from
            // top to bottom. After this loop lastShown holds the highest shown index and
            // firstShown the lowest, which isScrolledToTop and isScrolledToBottom rely on, and
            // the lowest shown item becomes selected.
            this.lastShown = -1;
            short position = (short)this.shownCount;

            for(int r = this.rowCount - 1; r >= 0; --r) {
               if(this.shown[r]) {
                  if(this.lastShown < 0) {
                     this.lastShown = r;
                  }

                  this.firstShown = r;
                  this.order[r] = --position;
               }
            }

            this.select(this.firstShown);
         }

         // Recomputed because a centered position depends on the changed size.
         this.setPosition(this.alignX, this.alignY);
      }
   }

   /**
    * Returns the text of the selected item, or null when the list has no texts.
    */
   public final short[] getCurrentCells() {
      if(this.cells != null && this.cells.length > 0) {
         return this.cells[this.index];
      } else {
         return null;
      }
   }

   /**
    * Returns -1 when values is null or empty.
    */
   public final int getCurrentValue() {
      if(this.values != null && this.values.length > 0) {
         return this.values[this.index];
      } else {
         return -1;
      }
   }

   public final Object getCurrentObject() {
      if(this.objects != null && this.objects.length > 0) {
         return this.objects[this.index];
      } else {
         return null;
      }
   }

   /**
    * Out-of-range indexes wrap around: -1 selects the last item and itemCount selects item 0,
    * which is what lets moveNext and movePrev go past the ends. It also marks the list for
    * relayout and for an animator restart, and focuses the child widget of a shown item.
    */
   public final void select(int item) {
      this.index = item;
      this.needsLayout = true;
      redrawPending = true;
      if(this.index < 0) {
         this.index = this.itemCount - 1;
      } else if(this.index >= this.itemCount) {
         this.index = 0;
      }

      if(!this.isEmpty() && this.children != null && this.shown[this.index]) {
         this.children[this.index].onFocus();
      }

   }

   public final boolean isFirst() {
      return this.index == 0;
   }

   public final boolean isLast() {
      return this.index == this.itemCount - 1;
   }

   /**
    * Compares display rows through order, so it stays correct after setShownAt has renumbered the
    * shown items.
    */
   public final boolean isScrolledToTop() {
      return this.topRow == this.order[this.firstShown] / this.columns;
   }

   /**
    * True when the row of the last shown item is inside the window; topRow 2 with 3 visible rows
    * covers display rows 2 to 4.
    */
   public final boolean isScrolledToBottom() {
      return this.topRow + this.visibleRows > this.order[this.lastShown] / this.columns;
   }

   public final boolean isFocused() {
      return focused == this;
   }

   /**
    * Lists of type 0 and 1 have no checked array and report every item as unchecked.
    */
   public final boolean isChecked(int item) {
      if(this.checked == null) {
         return false;
      } else {
         return this.checked[item];
      }
   }

   public final boolean isEmpty() {
      return this.itemCount == 0;
   }

   /**
    * Steps forward through select until it reaches an item that is both shown and selectable. With
    * wrap on (and not a dropdown) it goes round past the end; otherwise it stops at the last item.
    * For example, from index 1 with item 2 hidden it stops on item 3. The listener gets
    * onItemChanged when the selection moved to a selectable item, and onEndReached otherwise.
    */
   public final boolean moveNext() {
      int oldIndex = this.index;

      while(!this.dropdown && this.wrap || !this.isLast()) {
         this.select((short)(this.index + 1));
         if(this.shown[this.index] && this.selectable[this.index]) {
            break;
         }
      }

      this.updateScroll();
      boolean changed = oldIndex != this.index && this.selectable[this.index];
      if(this.listener != null) {
         if(changed) {
            this.listener.onItemChanged(this, this.index);
         } else {
            this.listener.onEndReached(this);
         }
      }

      if(changed) {
         lastActionTime = Midlet.lastFrameTime;
      }

      return changed;
   }

   /**
    * Mirrors moveNext backwards; at the first item, without wrap, the listener gets
    * onStartReached.
    */
   public final boolean movePrev() {
      int oldIndex = this.index;

      while(!this.dropdown && this.wrap || !this.isFirst()) {
         this.select((short)(this.index - 1));
         if(this.shown[this.index] && this.selectable[this.index]) {
            break;
         }
      }

      this.updateScroll();
      boolean changed = oldIndex != this.index && this.selectable[this.index];
      if(this.listener != null) {
         if(changed) {
            this.listener.onItemChanged(this, this.index);
         } else {
            this.listener.onStartReached(this);
         }
      }

      if(changed) {
         lastActionTime = Midlet.lastFrameTime;
      }

      return changed;
   }

   /**
    * Moves by whole rows in a multi-column grid without checking shown or selectable. With 3
    * columns and 8 items: going down from 4 gives 7; from 5 the target 8 is past the end, so the
    * last item 7 is chosen; from 7, on the last row, wrap gives 7 % 3 = 1. Going up from 1 with
    * wrap gives min(7, 1 + 2 * 3) = 7.
    */
   private boolean moveBy(int rows) {
      int oldIndex = this.index;
      int target = this.index + rows * this.columns;
      if(rows > 0) {
         if(target >= this.itemCount) {
            if(this.index / this.columns == this.rowCount - 1) {
               if(this.wrap) {
                  this.index %= this.columns;
               } else if(this.listener != null) {
                  this.listener.onEndReached(this);
               }
            } else {
               this.index = this.itemCount - 1;
            }
         } else {
            this.index = target;
         }
      } else if(target < 0) {
         if(this.wrap) {
            this.index = Math.min(this.itemCount - 1, this.index + (this.rowCount - 1) * this.columns);
         } else if(this.listener != null) {
            this.listener.onStartReached(this);
         }
      } else {
         this.index = target;
      }

      boolean changed = oldIndex != this.index;
      // Scrolling runs before select, so the needsLayout flag set by select makes the next paint
      // run updateScroll again.
      this.updateScroll();
      if(changed) {
         this.select(this.index);
         lastActionTime = Midlet.lastFrameTime;
         if(this.listener != null) {
            this.listener.onItemChanged(this, this.index);
         }
      }

      return changed;
   }

   /**
    * Keeps the selected row inside the drawn window. Row mode only moves topRow, for example
    * topRow 0 with 4 visible rows and the selection on display row 5 gives topRow 2. Pixel mode
    * refits visibleRows from the row heights against getInnerHeight and may leave one row partly
    * visible through scrollOffset. Dropdowns show a single item and need no scrolling.
    */
   public final void updateScroll() {
      if(this.itemType == 1) {
         return;
      }

      if(this.rowMode) {
         if(this.visibleRows < this.rowCount || this.needsLayout) {
            int row = this.order[this.index] / this.columns;
            if(row < this.topRow) {
               this.topRow = row;
            } else if(row >= this.topRow + this.visibleRows) {
               this.topRow = row - this.visibleRows + 1;
            }
         }
      } else if(this.getInnerHeight() < this.contentHeight || this.needsLayout) {
         int height = 0;
         int fittedHeight = 0;
         int fittedRows = 0;
         int row = this.index / this.columns;
         if(row == this.scrollTarget) {
            // a partly visible row was selected: shift by the hidden part
            this.scrollOffset += this.scrollDirection;
            this.scrollTarget = this.scrollDirection < 0?this.topRow:this.topRow + this.visibleRows - 1;
            this.scrollDirection = -this.scrollDirection;
         } else if(row >= this.topRow && this.topRow >= 0) {
            if(row >= this.topRow + this.visibleRows) {
               // Counts back from the selected row while the rows fit. With inner height 100, rows
               // of 40 and spacing 5, starting at row 6: 40 fits, 85 fits, 130 does not, so topRow
               // becomes 5 with 2 rows and height ends at 130.
               for(; row >= 0 && (height += this.rowHeights[row]) < this.getInnerHeight(); height += this.rowSpacing) {
                  --row;
                  ++fittedRows;
                  fittedHeight = height;
               }

               this.topRow = row + 1;
               this.visibleRows = Math.max(fittedRows, 1);
               if(this.centerScroll) {
                  this.scrollOffset = this.getInnerHeight() - fittedHeight >> 1;
               } else {
                  int overflow;
                  // In that example the overflow is 100 - 130 = -30, so row 4 is drawn as a third
                  // row shifted up by 30 pixels, leaving its lower 10 pixels visible; selecting
                  // row 4 later shifts it fully into view.
                  if(this.clampScroll && (overflow = this.getInnerHeight() - height) < 0) {
                     ++this.visibleRows;
                     this.scrollTarget = row;
                     this.topRow = row;
                     this.scrollDirection = -overflow;
                     this.scrollOffset = overflow;
                  }
               }
            }
         } else {
            // Reached when the selection is above the window or when setBounds set topRow to -1:
            // the selected row becomes the top and the rows below it are counted while they fit.
            this.topRow = row;

            for(; row < this.rowCount && (height += this.rowHeights[row]) < this.getInnerHeight(); height += this.rowSpacing) {
               ++row;
               ++fittedRows;
               fittedHeight = height;
            }

            this.visibleRows = Math.max(fittedRows, 1);
            // Centering splits the unused height, for example (100 - 65) / 2 = 17 pixels above the
            // rows.
            if(this.centerScroll) {
               this.scrollOffset = this.getInnerHeight() - fittedHeight >> 1;
            } else {
               int overflow;
               if(this.clampScroll && (overflow = this.getInnerHeight() - height) < 0) {
                  ++this.visibleRows;
                  this.scrollTarget = row;
                  this.scrollDirection = overflow;
                  this.scrollOffset = 0;
               }
            }
         }
      }

      this.needsLayout = false;
   }

   public final void setPosition(int x, int y) {
      this.setPosX(x);
      this.setPosY(y);
   }

   // Widget's setPosX/setPosY, so a list nested in another one moves with its row (moveAndPaint).
   public final void setPosX(int x) {
      // -2 centers the whole block by its bounds width. -1 leaves fixedX at -1, but then getPosX
      // centers the bounds, textX centers the text, and paintOverlay centers each row by its own
      // width.
      this.alignX = x;
      if(x == -2) {
         this.fixedX = Settings.screenWidth - this.getBoundsW() >> 1;
      } else {
         this.fixedX = x;
      }

      this.textX = x == -1?Settings.screenWidth - this.textWidth >> 1:this.fixedX;
      // A value of Short.MIN_VALUE means boundsX has not been set yet, so it follows the computed position;
      // with autoSize it always follows.
      if(this.boundsX == Short.MIN_VALUE || this.autoSize) {
         this.boundsX = this.fixedX;
      }

   }

   /**
    * -3 centers the list vertically by its bounds height; any other value is a plain y.
    */
   public final void setPosY(int y) {
      this.alignY = y;
      if(this.alignY == -3) {
         this.fixedY = Settings.screenHeight - this.getBoundsH() >> 1;
      } else {
         this.fixedY = y;
      }

      if(this.boundsY == Short.MIN_VALUE || this.autoSize) {
         this.boundsY = this.fixedY;
      }

   }

   /**
    * Fixing the bounds switches to pixel fitting. Negative or zero arguments keep the current
    * value. A new height sets topRow to -1, so updateScroll refits the window downward from the
    * selected row.
    */
   public final void setBounds(int x, int y, int width, int height) {
      this.rowMode = false;
      if(x >= 0) {
         this.boundsX = x;
      }

      if(y >= 0) {
         this.boundsY = y;
      }

      if(width > 0) {
         this.boundsW = width;
      }

      if(height > 0) {
         this.boundsH = height;
         if(!this.dropdown && !this.isEmpty()) {
            this.topRow = -1;
            this.needsLayout = true;
            this.updateScroll();
         }
      }

   }

   /**
    * Switches key input to another list or to none. Keys are unblocked and released first so that
    * a held key does not carry over. The old list gets onBlur before the new one gets onFocus.
    * Resetting lastActionTime to 0 lets the first key on the new list act at once.
    */
   public static void setFocus(ItemList list) {
      KeyInput.setQueueBlocked(false);
      KeyInput.releaseCurrentKey();
      // previous is replaced unless both the old and the new list are pop-ups, so leaving a pop-up
      // sub-list can come back to the list it was opened from.
      if(focused == null || !focused.popup || list == null || !list.popup) {
         previous = focused;
      }

      if(focused != null && focused.listener != null) {
         focused.listener.onBlur(focused);
      }

      focused = list;
      activationPending = false;
      lastActionTime = 0L;
      if(focused != null) {
         if(focused.listener != null) {
            focused.listener.onFocus(focused);
         }

         if(!focused.isEmpty()) {
            focused.onShow();
         }
      }

   }

   /**
    * In a radio list, checking an item clears the one checked before; unchecking an item leaves
    * radioIndex as it was. Lists of type 0 and 1 have no checked array to write.
    */
   public final void setChecked(int item, boolean value) {
      if(this.itemType == 2 && value) {
         this.checked[this.radioIndex] = false;
         this.checked[item] = true;
         this.radioIndex = item;
         return;
      }

      this.checked[item] = value;
   }

   public static ItemList getFocused() {
      return focused;
   }

   public static ItemList getPending() {
      return pending;
   }

   public static void setPending(ItemList list) {
      pending = list;
   }

   public static boolean hasFocusedPopup() {
      if(focused != null && focused.popup) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns whether an activation was pending and clears it. On a pop-up, setFocus(previous) does
    * the clearing, since setFocus resets activationPending.
    */
   public static boolean consumeActivation() {
      boolean wasPending = activationPending;
      // A pending activation on a pop-up list hands focus back to the previous list.
      if(activationPending && focused.popup) {
         setFocus(previous);
         Widget.setActiveFocus(true);
      } else {
         activationPending = false;
      }

      return wasPending;
   }

   /**
    * Advances along the loaded sequence and wraps at both ends; for a sequence of length 4,
    * position 3 with step 1 goes to 0. The index is set directly rather than through select, so
    * shown and selectable are not checked and no relayout is requested.
    */
   private boolean advanceSequence() {
      int oldIndex = this.index;
      lastActionTime = Midlet.lastFrameTime;
      this.sequenceIndex += this.sequenceStep;
      if(this.sequenceIndex >= this.sequence.length) {
         this.sequenceIndex = 0;
      } else if(this.sequenceIndex < 0) {
         this.sequenceIndex = this.sequence.length - 1;
      }

      this.index = this.sequence[this.sequenceIndex];
      boolean changed = this.index != oldIndex;
      if(this.listener != null) {
         if(changed) {
            this.listener.onItemChanged(this, this.index);
         } else if(this.sequenceStep < 0) {
            this.listener.onStartReached(this);
         } else {
            this.listener.onEndReached(this);
         }
      }

      return changed;
   }

   /**
    * Per-frame entry point for list input; it returns whether the input was used.
    */
   public static boolean updateFocus() {
      // Focus moves to the pending list only while soft key 2 or soft key 3 is held, the
      // focused list is not a pop-up, and no focused list blocks the switch.
      if(focused != null && focused.popup || pending == null || pending == focused || !KeyInput.softKey2Held && !KeyInput.softKey3Held) {
         if(focused != null) {
            return focused.handleInput();
         }
      } else if(focused == null || !focused.blocksBack) {
         // The soft key and fire flags are cleared so that the same press does not act again on
         // the newly focused list.
         KeyInput.softKey3Held = false;
         KeyInput.fireHeld = false;
         Widget.setActiveFocus(false);
         setFocus(pending);
         return true;
      }

      return false;
   }

   /**
    * Subclasses may return true to swallow all input, in which case handleInput reports it as
    * handled without acting.
    */
   public boolean isBlocked() {
      return false;
   }

   /**
    * Checks run in a fixed order: the blocked hook, an empty list, the selected child widget, and
    * then the activation keys. Movement is handled only when neither fire nor a latched soft key 2
    * is pressed.
    */
   public final boolean handleInput() {
      if(this.isBlocked()) {
         return true;
      } else if(this.isEmpty()) {
         return false;
      } else if(this.children != null && this.children[this.index].handleInput()) {
         // Fire or a latched soft key 2 activates the current item; any other key input moves
         // the selection, repeating every 250 ms while the key is held.
         return true;
      } else if(!KeyInput.softKey2Latched && !KeyInput.fireHeld) {
         // A pop-up list gives up focus on soft key 1 or soft key 3 and returns to the
         // previous list.
         if(this.popup && (KeyInput.softKey1Latched || KeyInput.softKey3Held)) {
            KeyInput.setQueueBlocked(false);
            KeyInput.releaseCurrentKey();
            Widget.setActiveFocus(true);
            setFocus(previous);
            return true;
         }

         if(this.hasSequences) {
            // A new key event loads the current item's sequence for that direction and steps once
            // at once; while the key stays held, further steps follow the loaded sequence every
            // 250 ms.
            if(KeyInput.lastDirection >= 0) {
               KeyInput.setQueueBlocked(true);
               if(KeyInput.keyEventSeen) {
                  KeyInput.keyEventSeen = false;
                  // the second half of each entry holds start index and step per direction
                  int half = this.sequences[this.index].length >> 1;
                  this.sequence = this.sequences[this.index][KeyInput.lastDirection];
                  this.sequenceIndex = this.sequences[this.index][half + KeyInput.lastDirection][0];
                  this.sequenceStep = this.sequences[this.index][half + KeyInput.lastDirection][1];
                  return this.advanceSequence();
               }

               if(Midlet.lastFrameTime - lastActionTime > 250L) {
                  return this.advanceSequence();
               }
            }
         } else if(!this.dropdown && (KeyInput.downHeld || KeyInput.rightHeld) || KeyInput.rightHeld && this.loopable || KeyInput.downHeld && !this.loopable) {
            KeyInput.setQueueBlocked(true);
            if(Midlet.lastFrameTime - lastActionTime > 250L) {
               // In a grid, down moves a whole row and right moves one item.
               if(this.columns > 1 && KeyInput.downHeld) {
                  return this.moveBy(1);
               }

               return this.moveNext();
            }
         } else if(!this.dropdown && (KeyInput.upHeld || KeyInput.leftHeld) || KeyInput.leftHeld && this.loopable || KeyInput.upHeld && !this.loopable) {
            KeyInput.setQueueBlocked(true);
            if(Midlet.lastFrameTime - lastActionTime > 250L) {
               if(this.columns > 1 && KeyInput.upHeld) {
                  return this.moveBy(-1);
               }

               return this.movePrev();
            }
         }

         return false;
      } else {
         // Activation toggles a checkbox or moves the radio choice before the listener is told, so
         // the listener sees the new check state.
         activationPending = true;
         if(this.checkable) {
            if(this.itemType == 2) {
               this.checked[this.radioIndex] = false;
               this.checked[this.index] = true;
               this.radioIndex = this.index;
            } else {
               this.checked[this.index] = !this.checked[this.index];
            }
         }

         if(this.listener != null) {
            // On a pop-up this returns focus to the previous list before onItemEvent runs.
            consumeActivation();
            this.listener.onItemEvent(this, this.index, this.getCurrentValue(), this.getCurrentObject());
         }

         KeyInput.setQueueBlocked(false);
         KeyInput.releaseCurrentKey();
         return true;
      }
   }

   /**
    * Reselecting the current item re-runs select, which refocuses the child widget and marks the
    * list for relayout.
    */
   public void onShow() {
      if(!this.isEmpty()) {
         this.select(this.hasDefault?this.defaultIndex:this.index);
      }

   }

   // A list nested in another one becomes the active widget when its row is selected, as a text
   // field does, so it shows its highlight and the field it left is no longer active.
   public final void onFocus() {
      this.show();
   }

   /**
    * Only the count and the item sources are dropped, so isEmpty becomes true and paintOverlay
    * draws only the text; the other arrays keep their sizes until the next setData or setChildren.
    */
   public final void clear() {
      this.itemCount = 0;
      this.cells = null;
      this.children = null;
   }

   /**
    * Draws the wrapped text, then either the dropdown's single item or the visible rows starting
    * at topRow. In pixel mode, y starts shifted by scrollOffset.
    */
   public final void paintOverlay(Graphics g) {
      int left = this.fixedX;
      int y = this.fixedY + this.scrollOffset;
      if(this.textLines != null) {
         BitmapFont.setCurrentFont(Display3.normalFont);

         for(int line = 0; line < this.lineCount; ++line) {
            BitmapFont.drawText(g, this.textLines[line], this.textX, y, 0);
            y += BitmapFont.paddedHeight;
         }

         y += this.gap;
      }

      if(this.isEmpty()) {
         return;
      }

      // A dropdown draws only the selected item between two arrows and hides an arrow at the
      // matching end. The frame style is 3 while the list is focused or active and 2 otherwise.
      if(this.dropdown) {
         short[] text = this.getCurrentCells();
         BitmapFont.setCurrentFont(Display3.normalFont);
         int posX = this.getPosX();
         // Same arrow room as in setData; an arrowWidth of 6 gives 22, split as 11 on each side of
         // the text.
         int arrowSpace = Display3.arrowWidth + 5 << 1;
         int width = Math.min(this.menuWidth + arrowSpace, this.getWidth());
         int rightArrowX = posX + width + 1;
         int innerX = posX + (arrowSpace >> 1);
         int innerWidth = width - arrowSpace + 1;
         BitmapFont.drawWrapped(g, text, innerX, y, innerWidth, 0);
         int arrowY = this.boundsY + (Display3.fieldHeight - Display3.arrowHeight >> 1);
         if(!this.isFirst()) {
            Display3.drawArrow(g, posX, arrowY, Graphics.TOP | Graphics.LEFT, 2);
         }

         if(!this.isLast()) {
            Display3.drawArrow(g, rightArrowX, arrowY, Graphics.TOP | Graphics.RIGHT, 3);
         }

         Display3.drawFrame(g, innerX - 1, this.boundsY, innerWidth + 2, this.boundsH, !this.isFocused() && !this.isActive()?2:3);
         return;
      }

      if(this.needsLayout) {
         this.updateScroll();
      }

      int endRow = this.topRow + this.visibleRows;
      int item = this.topRow * this.columns;
      int row = this.topRow;

      while(item < this.itemCount && row < endRow) {
         boolean centered = this.alignX == -1;
         int cellX = centered?Settings.screenWidth - this.rowWidths[row] >> 1:left;
         int shownInRow = 0;

         for(int col = 0; col < this.columns && item < this.itemCount; ++col, ++item) {
            if(this.shown[item]) {
               // In pixel mode each shown item is drawn under the inner-area clip, reapplied for
               // every item, so a partly visible row is cut at the edge.
               if(!this.rowMode) {
                  g.setClip(this.getPaddedX(), this.getPaddedY(), this.getInnerWidth(), this.getInnerHeight());
               }

               // The selected item is drawn highlighted only while this list is focused or active.
               boolean highlighted = item == this.index && (focused == this || this.isActive());
               int drawX = this.centerItems?cellX + (this.columnWidths[col] - this.itemWidths[item] >> 1):cellX;
               if(this.checkable) {
                  int clipX = g.getClipX();
                  int clipY = g.getClipY();
                  int clipWidth = g.getClipWidth();
                  int clipHeight = g.getClipHeight();
                  // the image holds the checked state on the left half and the unchecked one on the right
                  int halfWidth = this.checkWidth >> 1;
                  int checkY = y + (this.rowHeights[row] - this.checkHeight >> 1);
                  // clipRect intersects with the current clip, so only one half of the image
                  // shows. A checked item draws the image at drawX; an unchecked one shifts it
                  // left by half its width so that the right half falls in the clip.
                  g.clipRect(drawX, checkY, halfWidth, this.checkHeight);
                  if(this.checked[item]) {
                     g.drawImage(this.checkImage, drawX, checkY, 0);
                  } else {
                     g.drawImage(this.checkImage, drawX - halfWidth, checkY, 0);
                  }

                  drawX += halfWidth + checkSpacing;
                  g.setClip(clipX, clipY, clipWidth, clipHeight);
               }

               if(this.children != null) {
                  int childX;
                  // Children are placed by alignFlags inside their column width and row height
                  // rather than by centerItems.
                  if((this.alignFlags & Graphics.HCENTER) != 0) {
                     childX = cellX + (this.columnWidths[col] - this.itemWidths[item] >> 1);
                  } else if((this.alignFlags & Graphics.RIGHT) != 0) {
                     childX = cellX + this.columnWidths[col] - this.itemWidths[item];
                  } else {
                     childX = cellX;
                  }

                  int childY;
                  if((this.alignFlags & Graphics.VCENTER) != 0) {
                     childY = y + (this.rowHeights[row] - this.children[item].getHeight() >> 1);
                  } else if((this.alignFlags & Graphics.BOTTOM) != 0) {
                     childY = y + this.rowHeights[row] - this.children[item].getHeight();
                  } else {
                     childY = y;
                  }

                  this.children[item].moveAndPaint(g, childX, childY);
               } else {
                  Image icon;
                  if(this.icons != null && (icon = this.icons[item]) != null) {
                     // The icon is centered in the row, offset by imageOffsetY, and framed with
                     // style 5 when highlighted and 2 otherwise.
                     int iconY = y + (this.rowHeights[row] - icon.getHeight() >> 1) + imageOffsetY;
                     g.drawImage(icon, drawX, iconY, 0);
                     int frameStyle = highlighted?5:2;
                     Display3.drawFrame(g, drawX, iconY, icon.getWidth(), icon.getHeight(), frameStyle);
                     drawX += icon.getWidth() + itemSpacing;
                  }

                  if(this.cells != null && this.cells[item] != null) {
                     short[] countText = null;
                     int countWidth = 0;
                     // The count is measured in the normal font because it is always drawn in that
                     // font, whatever font the item uses.
                     if(this.counts != null && item < this.counts.length && this.counts[item] > 0) {
                        BitmapFont.setCurrentFont(Display3.normalFont);
                        countWidth = BitmapFont.measureText(countText = BitmapFont.encodeString("(" + this.counts[item] + ")"));
                     }

                     // high 16 bits: characters that fit, low 16 bits: their width
                     int fit = 0;
                     if(this.highlightWidth > 0) {
                        // The 6 pixels matches the gap left before the count text at its drawing
                        // position.
                        fit = BitmapFont.measureFit(this.cells[item], this.highlightWidth - countWidth - 6, true);
                     }

                     int textY = y + (this.rowHeights[row] - BitmapFont.currentHeight >> 1);
                     // A plain list draws a highlight bar and switches to highlightFont; a
                     // checkbox or radio list draws a frame around the text instead.
                     if(highlighted) {
                        if(!this.checkable) {
                           g.setColor(colorWhite);
                           if(this.highlightWidth > 0) {
                              Display3.drawHighlight(g, drawX, y, (fit & 0xffff) + textPadding * 2);
                           } else {
                              Display3.drawHighlight(g, drawX, y, this.cellWidths[item]);
                           }

                           BitmapFont.setCurrentFont(highlightFont);
                        } else {
                           Display3.drawFrame(g, drawX - 1, textY - 2, this.cellWidths[item] + 2, BitmapFont.currentHeight + 4, 4);
                           BitmapFont.setCurrentFont(Display3.normalFont);
                        }
                     } else {
                        BitmapFont.setCurrentFont(Display3.normalFont);
                     }

                     int textEnd;
                     // The text is cut only when fewer characters fit than it has. The selected
                     // item scrolls through the animator, and the others draw the fitting
                     // characters followed by a 3-character ellipsis.
                     if(this.highlightWidth > 0 && fit >> 16 != this.cells[item].length) {
                        if(highlighted) {
                           if(redrawPending) {
                              redrawPending = false;
                              animator.start(this.cells[item], drawX + textPadding, textY, fit & 0xffff, fit & 0xffff, 0);
                           }

                           int clipX = g.getClipX();
                           int clipY = g.getClipY();
                           int clipWidth = g.getClipWidth();
                           int clipHeight = g.getClipHeight();
                           animator.paint(g);
                           g.setClip(clipX, clipY, clipWidth, clipHeight);
                           animator.tick();
                           // The animator does not report where it ended, so the end is taken as
                           // the fitted width plus padding and the ellipsis width, where the count
                           // text then starts.
                           textEnd = drawX + (fit & 0xffff) + textPadding + BitmapFont.ellipsisWidth;
                        } else {
                           int runEnd = BitmapFont.drawRun(g, this.cells[item], 0, fit >> 16, drawX + textPadding, textY, 0);
                           textEnd = BitmapFont.drawRun(g, BitmapFont.ellipsis, 0, 3, runEnd, textY, 0);
                        }
                     } else {
                        textEnd = BitmapFont.drawText(g, this.cells[item], drawX + textPadding, textY, 0);
                     }

                     if(countText != null) {
                        BitmapFont.setCurrentFont(Display3.normalFont);
                        BitmapFont.drawText(g, countText, textEnd + 6, textY, 0);
                     }
                  }
               }

               // Centered rows advance by each item's own width, matching rowWidths; other rows
               // advance by the column width so that columns line up.
               cellX += (centered?this.itemWidths[item]:this.columnWidths[col]) + this.colSpacing;
               ++shownInRow;
            }
         }

         // y is advanced only when the row had at least one shown item, so rows whose items are
         // all hidden take no vertical space and do not count towards the visible rows; the loop
         // then goes on until enough shown rows have been drawn or the items run out.
         if(shownInRow != 0) {
            y += this.rowHeights[row++] + this.rowSpacing;
         } else {
            ++row;
            ++endRow;
         }
      }

   }

   static {
      // Screen-relative defaults: on a 240 pixel wide screen, defaultMaxWidth is 168 and
      // defaultRowSpacing is 240 * 3 / 100 = 7.
      defaultMaxWidth = Settings.screenWidth * 70 / 100;
      highlightFont = Display3.activeFont;
      textPadding = 3;
      defaultRowSpacing = 3 * Settings.screenWidth / 100;
   }
}
