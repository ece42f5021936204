/*
 * Renders a scrollable grid through an off-screen buffer. The grid is either tiles cut from a
 * sheet image or, in text mode, one line of BitmapFont text per row, and the buffer holds the
 * visible rows plus one spare tile row above and below. setMap sizes the buffer and calls redraw,
 * which paints everything at a tile-aligned position and then replays the leftover pixel offset
 * through scroll. scroll splits a pixel delta into tile-sized and remainder steps for
 * advanceScroll, which moves the shared wrap counters and draws only the row or column that newly
 * comes into view. paint then copies up to four clipped rectangles of the buffer so the wrapped
 * content looks continuous on screen. setMap must run first, since it creates the buffer that
 * redraw, scroll and paint draw into or read.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrolling tile map view.
 * Keeps an off-screen buffer that is updated incrementally
 * as the view scrolls, avoiding a full redraw each frame.
 * The buffer is drawn wrapped around onto the screen.
 *
 * Tile values encode the position on the tile sheet image
 * (column = val % sheetCols, row = val / sheetCols).
 * In text mode each map row is drawn as a line of text instead.
 */
public final class TileMapView {

    // ---------------------------------------------------------------
    // Tile sheet & map data
    // ---------------------------------------------------------------
    private Image tileSheet   = null;
    /**
     * Rows and columns are rewritten in place as they scroll in, so the buffer content is circular
     * and paint has to reassemble it around the wrap point.
     */
    private Image buffer      = null;
    private Graphics bufferGraphics = null;

    private int   tileWidth;      // pixel width of a tile
    private int   tileHeight;     // pixel height of a tile
    private short[][] tileMap   = null;  // tile data [mapRow][mapCol]
    /**
     * Set from setMap's numRows rather than from tileMap.length, and bounds every row loop and
     * edge test.
     */
    private int   mapRows;
    private int   mapCols;

    // ---------------------------------------------------------------
    // View geometry
    // ---------------------------------------------------------------
    private int   originX;
    private int   originY;
    private int   viewWidth;
    /**
     * After setMap this is rounded up to a whole number of rows, so it can be larger than the
     * height that was passed in.
     */
    public  int   viewHeight;

    // ---------------------------------------------------------------
    // Scroll state
    // ---------------------------------------------------------------
    private int   scrollX;    // buffer x offset of the unwrapped part
    private int   scrollY;    // buffer y offset of the unwrapped part

    private int   drawX;      // buffer x offset of the horizontally wrapped part
    private int   drawY;      // buffer y offset of the vertically wrapped part

    private int   bufWidth;   // buffer width = viewWidth
    private int   bufHeight;  // buffer height = viewHeight + 2*tileHeight

    /**
     * Counts a partly visible last row as well: a height of 100 with 16-pixel rows gives 7.
     */
    public  int   visibleRows;  // number of visible tile rows in viewport
    private int   visibleCols;  // number of visible tile cols in viewport
    private int   sheetCols;    // tile sheet columns

    private int   topRow;       // top map row index currently displayed
    private int   leftCol;      // leftmost map col currently displayed

    /**
     * When topSpan or bottomSpan (leftSpan or rightSpan) is 1, advanceScroll takes the source row
     * (column) for that piece of a new column (row) from these values, minus one or plus
     * visibleRows.
     */
    private int   savedTopRow;  // top row at the last buffer wrap
    private int   savedLeftCol; // left col at the last buffer wrap

    // edge flags
    private boolean atLeftEdge;
    private boolean atRightEdge;
    private boolean atTopEdge;
    private boolean atBottomEdge;

    // position of the wrap point inside the buffer
    private int   hRemainder, hPixels;   // horizontal wrap
    /**
     * hPixels and vPixels are the width and height of the wrapped strips that paint draws
     * separately. hRemainder and vRemainder are the screen offset where such a strip begins when
     * positive; 0 marks a wrap growing from the left or top, and -1 marks a rightward or downward
     * wrap that has used up the view.
     */
    private int   vRemainder, vPixels;   // vertical wrap
    private int   hStep;       // horizontal step size per scroll event
    private int   vStep;       // vertical step size per scroll event
    private int   hOffset;     // horizontal sub-tile offset for current scroll
    private int   vOffset;     // vertical sub-tile offset for current scroll
    /**
     * Set when a step wraps the whole buffer; the update at the end of advanceScroll then rebuilds
     * both border columns or rows in full instead of drawing one new one.
     */
    private boolean hWrapPending;
    private boolean vWrapPending;

    // tile columns/rows of the buffer on each side of the wrap point
    private int   leftSpan;
    private int   rightSpan;
    private int   centerCols;
    private int   topSpan;
    private int   bottomSpan;
    private int   centerRows;

    private int   extraW;         // extra width when column doesn't divide evenly
    /**
     * setMap sets extraH to 0 unless clipEnabled; with clipping on, a height of 100 and 16-pixel
     * rows it is 12.
     */
    private int   extraH;         // extra height when row doesn't divide evenly

    public  int   scrollOffsetX;  // current scroll pixel offset X
    /**
     * Pixel position of the view's top-left corner in map coordinates; scroll clamps it to the
     * range 0 to total size minus view size.
     */
    public  int   scrollOffsetY;  // current scroll pixel offset Y

    private int   totalWidth;     // width of the whole map in pixels
    private int   totalHeight;    // mapRows * tileHeight
    private int   clipW;          // viewWidth - extraW
    private int   clipH;          // viewHeight - extraH

    /**
     * -1 means no selection, and redraw then skips the step that keeps the selected row visible.
     */
    private int   selectedRow    = -1;
    /**
     * Screen y of the selected row's top, recorded by redraw while it draws rows; setMap builds
     * its return value from it.
     */
    private int   selectedRowY;

    private boolean  textMode    = false;  // rows are drawn as text lines
    private int   scrollCorrection; // shift that keeps the selected row inside the view

    /**
     * When true, paint intersects each piece with the clipW by clipH window at the origin, and
     * setMap keeps extraH so the padded last row can be scrolled into.
     */
    public boolean clipEnabled   = false;

    /**
     * The size passed to the last buffer rebuild. setMap compares against these rather than
     * viewHeight, because viewHeight is padded.
     */
    private int   cachedW;
    private int   cachedH;

    // scroll into the extra width/height past the last whole tile
    public  int   overflowX;
    /**
     * Zero or negative: the magnitude is how far, up to extraW or extraH, the view has scrolled
     * into the padding while at the right or bottom edge.
     */
    public  int   overflowY;

    // ===============================================================
    // Public API
    // ===============================================================

    /**
     * Configure the map view.
     * @param mapData      2D short array of tile IDs
     * @param originX      x origin of the view on screen
     * @param originY      y origin of the view on screen
     * @param width        viewport width
     * @param height       viewport height
     * @param numRows      number of rows in map
     * @param selectedRow  currently selected row (-1 for none)
     * @param resetScroll  if true, reset scroll to the top
     * @return y position for the selected row's text, or -1 if the size is invalid
     */
    public final int setMap(short[][] mapData, int originX, int originY,
                            int width, int height, int numRows,
                            int selectedRow, boolean resetScroll) {
        // A non-positive size returns -1 before any field changes, so the previous map stays in
        // use.
        if (width <= 0 || height <= 0) return -1;

        // Every setMap call switches to text mode, so rows are drawn with BitmapFont and not from
        // the tile sheet.
        textMode      = true;
        this.selectedRow = selectedRow;

        // The old map reference is dropped before the collector runs, so its arrays can be
        // reclaimed before any new buffer is allocated.
        tileMap = null;
        System.gc();

        setOrigin(originX, originY);
        tileMap = mapData;
        mapRows = numRows;

        // check if we need to rebuild the buffer
        boolean needRebuild = false;
        // The buffer is rebuilt only on first use, when the font's padded height changed, or when
        // the requested size differs from the cached one. Otherwise the existing buffer and topRow
        // are reused.
        if (buffer == null) {
            needRebuild = true;
        } else if (tileHeight != BitmapFont.paddedHeight) {
            needRebuild = true;
        } else if (width != cachedW || height != cachedH) {
            needRebuild = true;
        }

        if (needRebuild) {
            cachedW   = width;
            cachedH   = height;
            tileHeight = BitmapFont.paddedHeight;
            viewWidth  = width;
            viewHeight = height;

            // Rounds the height up to whole rows: height 100 with 16-pixel rows gives 6 rows and 4
            // pixels over, so 7 rows, extraH = 112 - 100 = 12 and viewHeight 112.
            visibleRows = viewHeight / tileHeight;
            extraH = viewHeight - visibleRows * tileHeight;
            if (extraH > 0) {
                visibleRows++;
                extraH = visibleRows * tileHeight - viewHeight;
                viewHeight = viewHeight + extraH;
            }

            if (!clipEnabled) extraH = 0;

            bufWidth  = viewWidth;
            // One spare row above and one below the view: 112 + 2 * 16 = 144 in the example above.
            bufHeight = viewHeight + (tileHeight << 1);

            // The old image and its Graphics are released and collected before the new one is
            // allocated.
            if (buffer != null) {
                buffer = null;
                bufferGraphics = null;
                System.gc();
            }
            buffer = Image.createImage(bufWidth, bufHeight);
            bufferGraphics = buffer.getGraphics();
            bufferGraphics.setClip(0, 0, bufWidth, bufHeight);
            bufferGraphics.setColor(0xFFFFFF);
            // A newly built buffer always starts at the first row.
            topRow = 0;
        }

        // Text mode has no horizontal scrolling, so the column is reset on every call.
        leftCol     = 0;
        totalHeight = mapRows * tileHeight;

        // Without resetScroll the previous top row is kept, and redraw moves it only as far as
        // needed to keep the selected row in view.
        if (resetScroll) {
            scrollCorrection = 0;
            topRow = 0;
        }
        // With a null map the buffer is set up but nothing is drawn, and the returned y comes from
        // the previous selectedRowY.
        if (tileMap != null) {
            redraw();
        }

        // Text y for the selected row: its top, lifted by the correction that scroll applied, plus
        // the font box height, which matches the y that drawRow passes to BitmapFont.drawRun.
        return (selectedRowY - scrollCorrection) + BitmapFont.boxHeight;
    }

    // ---------------------------------------------------------------
    // Internal full redraw
    // ---------------------------------------------------------------
    private void redraw() {
        // Puts every wrap counter back to the unwrapped state: nothing wrapped, spans of one on
        // each side, and the buffer shifted up one tile so the spare top row lies just outside the
        // view.
        vWrapPending = false;
        hWrapPending = false;
        vOffset      = 0;
        hOffset      = 0;
        vStep        = 1;
        hStep        = 1;
        vPixels      = 0;
        vRemainder   = 0;
        hPixels      = 0;
        hRemainder   = 0;
        atBottomEdge = false;
        atTopEdge    = false;
        atRightEdge  = false;
        atLeftEdge   = false;
        overflowY = overflowX = 0;

        savedLeftCol = leftCol;
        savedTopRow  = topRow;

        scrollX  = textMode ? 0 : -tileWidth;
        scrollY  = -tileHeight;
        drawY    = drawX = 0;
        leftSpan   = rightSpan  = 1;
        centerCols = visibleCols;
        topSpan    = bottomSpan = 1;
        centerRows = visibleRows;
        clipW    = viewWidth - extraW;
        clipH    = viewHeight - extraH;

        // The whole buffer is cleared to white before any row is drawn.
        bufferGraphics.setColor(0xFFFFFF);
        bufferGraphics.setClip(0, 0, bufWidth, bufHeight);
        bufferGraphics.fillRect(0, 0, bufWidth, bufHeight);

        // adjust scroll offsets
        if (textMode) {
            // Keeps the selected row in view. With 7 visible rows, topRow 0 and row 10 selected,
            // topRow becomes 10 - 7 + 1 = 4. Selecting the last row of a map longer than the view
            // also pins that row to the bottom.
            if (selectedRow >= 0 && selectedRow < mapRows) {
                if (selectedRow < topRow) {
                    topRow = selectedRow;
                } else if (selectedRow > topRow + visibleRows - 1
                           || (selectedRow == mapRows - 1 && visibleRows < mapRows)) {
                    topRow = selectedRow - visibleRows + 1;
                }
            }
            scrollOffsetX = leftCol * tileWidth;
            scrollOffsetY = topRow * tileHeight;
        }
        // No empty rows are left below a map longer than the view: with 20 rows and 7 visible,
        // topRow 16 becomes 13. A map that fits starts at row 0.
        if (topRow + visibleRows > mapRows && mapRows > visibleRows) {
            topRow = mapRows - visibleRows;
            scrollOffsetY = topRow * tileHeight;
        } else if (mapRows <= visibleRows) {
            topRow = 0;
            scrollOffsetY = 0;
        }
        // Only the top and left edges are set here; the bottom and right flags are set after the
        // replay scroll, so that scroll's steps are not blocked by them.
        atTopEdge  = topRow == 0;
        atLeftEdge = leftCol == 0;

        // draw visible rows into buffer
        int curRow = Math.min(topRow + visibleRows - 1, mapRows - 1);
        int dy     = Math.min(viewHeight, mapRows * tileHeight);
        while (dy > 0) {
            if (textMode && curRow == selectedRow) {
                // Buffer y dy appears at screen y originY + dy - tileHeight because the buffer is
                // drawn one tile higher. If the row's bottom passes the clip bottom, the excess
                // becomes scrollCorrection: originY 20, clipH 100, dy 112 and 16-pixel rows give y
                // 116, a bottom of 132 and a correction of 12.
                selectedRowY = originY + dy - tileHeight;
                int clipBottom = originY + clipH;
                if (selectedRowY + BitmapFont.paddedHeight > clipBottom) {
                    scrollCorrection = (selectedRowY + BitmapFont.paddedHeight) - clipBottom;
                } else if (selectedRowY <= originY) {
                    scrollCorrection = 0;
                }
            }
            drawRow(leftCol, curRow--, tileWidth, dy, visibleCols);
            dy -= tileHeight;
        }

        // draw edge columns/rows if needed
        int rightDx  = bufWidth - tileWidth;
        int bottomDy = bufHeight - tileHeight;
        int rightCol = leftCol + visibleCols;
        int leftBorderCol = leftCol - 1;
        int botRow   = topRow + visibleRows;
        int topBorderRow = topRow - 1;

        // At the top edge there is no row above to pre-draw. In tile mode that row's two corner
        // tiles are drawn as well.
        if (!atTopEdge) {
            drawRow(leftCol, topBorderRow, tileWidth, bottomDy, visibleCols);
            if (!textMode) {
                short tile = tileMap[topBorderRow][rightCol];
                // clipRect on the same rectangle as setClip leaves the clip at exactly this one
                // tile. The whole sheet is then drawn shifted so the wanted tile lands inside it.
                bufferGraphics.setClip(0, bottomDy, tileWidth, tileHeight);
                bufferGraphics.clipRect(0, bottomDy, tileWidth, tileHeight);
                // With 8 sheet columns and 16x16 tiles, tile 19 is at column 3, row 2, so the
                // sheet is drawn 48 pixels left of and 32 pixels above the slot.
                bufferGraphics.drawImage(tileSheet,
                    -((tile % sheetCols) * tileWidth),
                    bottomDy - (tile / sheetCols) * tileHeight, 0);
                if (!atLeftEdge) {
                    tile = tileMap[topBorderRow][leftBorderCol];
                    bufferGraphics.setClip(rightDx, bottomDy, tileWidth, tileHeight);
                    bufferGraphics.clipRect(rightDx, bottomDy, tileWidth, tileHeight);
                    bufferGraphics.drawImage(tileSheet,
                        rightDx - (tile % sheetCols) * tileWidth,
                        bottomDy - (tile / sheetCols) * tileHeight, 0);
                }
            }
        }
        if (!atLeftEdge) {
            drawColumn(topRow, leftBorderCol, rightDx, tileHeight, visibleRows);
            short tile = tileMap[botRow][leftBorderCol];
            bufferGraphics.setClip(rightDx, 0, tileWidth, tileHeight);
            bufferGraphics.clipRect(rightDx, 0, tileWidth, tileHeight);
            bufferGraphics.drawImage(tileSheet,
                rightDx - (tile % sheetCols) * tileWidth,
                -((tile / sheetCols) * tileHeight), 0);
        }
        drawRow(leftCol, botRow, tileWidth, 0, visibleCols);
        if (!textMode) {
            drawColumn(topRow, rightCol, 0, tileHeight, visibleRows);
            short tile = tileMap[botRow][rightCol];
            bufferGraphics.setClip(0, 0, tileWidth, tileHeight);
            bufferGraphics.clipRect(0, 0, tileWidth, tileHeight);
            bufferGraphics.drawImage(tileSheet,
                -((tile % sheetCols) * tileWidth),
                -((tile / sheetCols) * tileHeight), 0);
        }

        // The buffer was painted at the tile-aligned position topRow, leftCol; the old pixel
        // offset plus any correction, minus that position, is replayed through scroll. An offset
        // of 70 with topRow 4 and 16-pixel rows leaves 6 pixels. In text mode the offset was set
        // to topRow * tileHeight above, so only scrollCorrection is scrolled.
        int oldX = scrollOffsetX;
        int oldY = scrollOffsetY + scrollCorrection;
        scrollOffsetX = leftCol * tileWidth;
        scrollOffsetY = topRow * tileHeight;
        int scrollTargetX = oldX - leftCol * tileWidth;
        int scrollTargetY = oldY - topRow * tileHeight;
        scroll(scrollTargetX, scrollTargetY);

        // The bottom and right flags are set once the remaining rows and columns fit in the view.
        if (mapRows <= visibleRows || topRow + visibleRows >= mapRows) {
            atBottomEdge = true;
        }
        if (mapCols <= visibleCols || leftCol + visibleCols >= mapCols) {
            atRightEdge = true;
        }
    }

    /**
     * Set the origin position of the view on screen.
     * Negative values are ignored.
     */
    public final void setOrigin(int x, int y) {
        // A negative value keeps the current coordinate, so one axis can be changed on its own.
        if (x >= 0) originX = x;
        if (y >= 0) originY = y;
    }

    /** Reset scroll position and clear buffer to white */
    public final void reset() {
        // Returns without effect until setMap has created the buffer.
        if (bufferGraphics == null) return;
        scrollOffsetY = scrollOffsetX = 0;
        savedLeftCol  = savedTopRow = 0;
        leftCol       = topRow = 0;
        bufferGraphics.setColor(0xFFFFFF);
        bufferGraphics.setClip(0, 0, bufWidth, bufHeight);
        bufferGraphics.fillRect(0, 0, bufWidth, bufHeight);
    }

    // ---------------------------------------------------------------
    // Internal drawing helpers
    // ---------------------------------------------------------------

    /** Draw a horizontal strip of tiles into the buffer */
    private void drawRow(int startCol, int mapRow, int dx, int dy, int count) {
        // The band is cleared across the full width, then the row's shorts go to BitmapFont as one
        // run at y dy + boxHeight. startCol, dx and count are not used, and a null row stays
        // blank.
        if (textMode) {
            bufferGraphics.setColor(0xFFFFFF);
            bufferGraphics.setClip(0, dy, bufWidth, tileHeight);
            bufferGraphics.clipRect(0, dy, bufWidth, tileHeight);
            bufferGraphics.fillRect(0, dy, bufWidth, tileHeight);
            short[] rowData;
            if ((rowData = tileMap[mapRow]) != null) {
                BitmapFont.drawRun(bufferGraphics, rowData, 0, rowData.length, 0, dy + BitmapFont.boxHeight, 0);
            }
        } else {
            // Draws count tiles left to right from startCol, each clipped to its own slot and cut
            // from the sheet as in redraw.
            for (int i = count - 1; i >= 0; i--) {
                short tile = tileMap[mapRow][startCol++];
                bufferGraphics.setClip(dx, dy, tileWidth, tileHeight);
                bufferGraphics.clipRect(dx, dy, tileWidth, tileHeight);
                bufferGraphics.drawImage(tileSheet,
                    dx - (tile % sheetCols) * tileWidth,
                    dy - (tile / sheetCols) * tileHeight, 0);
                dx += tileWidth;
            }
        }
    }

    /** Draw a vertical strip of tiles into the buffer */
    private void drawColumn(int startRow, int mapCol, int dx, int dy, int count) {
        // Uses the same per-tile clip and sheet shift as drawRow, going down count rows from
        // startRow at a fixed x.
        for (int i = count - 1; i >= 0; i--) {
            short tile = tileMap[startRow++][mapCol];
            bufferGraphics.setClip(dx, dy, tileWidth, tileHeight);
            bufferGraphics.clipRect(dx, dy, tileWidth, tileHeight);
            bufferGraphics.drawImage(tileSheet,
                dx - (tile % sheetCols) * tileWidth,
                dy - (tile / sheetCols) * tileHeight, 0);
            dy += tileHeight;
        }
    }

    /**
     * Scroll the buffer by the given pixel deltas.
     * Incrementally updates the buffer with new tile rows/columns
     * as they scroll into view.
     */
    public final void scroll(int dx, int dy) {
        // Positive dx moves the view right and positive dy moves it down. Each axis is split into
        // whole-tile steps plus a remainder: dx 37 with 16-pixel tiles gives two steps of 16 and
        // then one of 5, each passed to advanceScroll through hStep.
        int loopCount = 0;
        int edgeFlags = 0;
        int remainder = 0;

        // horizontal scroll
        if (dx != 0 && !textMode) {
            if (dx > 0) {
                // scrolling right
                if (atRightEdge) {
                    // At the right edge only the padding extraW can still be scrolled; overflowX
                    // records it, capped at -extraW.
                    if (extraW > 0 && -overflowX < extraW && mapCols > visibleCols) {
                        overflowX -= dx;
                        if (-overflowX > extraW) {
                            overflowX = -extraW;
                        }
                    }
                } else {
                    edgeFlags = 0x08;
                    loopCount = dx / tileWidth;
                    remainder = dx - loopCount * tileWidth;
                    scrollOffsetX += dx;
                    if (scrollOffsetX + viewWidth > totalWidth) {
                        scrollOffsetX = totalWidth - viewWidth;
                    }
                }
            } else if (dx < 0 && !atLeftEdge) {
                // scrolling left
                if (overflowX != 0) {
                    // Scrolling back left first uses up the overflow: overflowX -6 and dx -10 give
                    // dx -4 and overflowX 0.
                    if (dx < overflowX) {
                        dx += -overflowX;
                        overflowX = 0;
                    } else {
                        overflowX -= dx;
                    }
                }
                edgeFlags = 0x04;
                loopCount = -dx / tileWidth;
                remainder = -dx - loopCount * tileWidth;
                scrollOffsetX += dx;
                if (scrollOffsetX < 0) {
                    scrollOffsetX = 0;
                }
            }
            // The loop stops as soon as advanceScroll sets the edge in the direction of travel,
            // and the rest of the whole-tile steps are dropped.
            if (loopCount > 0) {
                hStep = tileWidth;
                while (loopCount-- > 0
                       && !(dx > 0 && atRightEdge)
                       && !(dx < 0 && atLeftEdge)) {
                    advanceScroll(edgeFlags);
                }
            }
            if (remainder > 0) {
                hStep = remainder;
                advanceScroll(edgeFlags);
            }
        }

        // vertical scroll
        if (dy != 0) {
            loopCount = 0;
            edgeFlags = 0;
            remainder = 0;
            if (dy > 0) {
                // Moving down sets scrollCorrection to extraH; moving up clears it.
                scrollCorrection = extraH;
                if (atBottomEdge) {
                    // at the bottom only the extra height is left to scroll
                    if (extraH > 0 && -overflowY < extraH && mapRows >= visibleRows) {
                        int scrollAdjust = dy;
                        overflowY -= dy;
                        if (-overflowY > extraH) {
                            scrollAdjust = (dy < extraH) ? tileHeight - extraH : extraH;
                            overflowY = -extraH;
                        }
                        vRemainder -= scrollAdjust;
                        vPixels    += scrollAdjust;
                        drawY      -= scrollAdjust;
                        scrollY    -= scrollAdjust;
                    }
                    return;
                }
                edgeFlags = 0x20;
                loopCount = dy / tileHeight;
                remainder = dy - loopCount * tileHeight;
                scrollOffsetY += dy;
                if (scrollOffsetY + viewHeight > totalHeight) {
                    scrollOffsetY = totalHeight - viewHeight;
                }
            } else if (dy < 0 && !atTopEdge) {
                // scrolling up
                scrollCorrection = 0;
                // If dy stays within the overflow (overflowY -12, dy -5), the counters shift back
                // by 5, overflowY becomes -7 and the method returns. A larger dy first shifts the
                // counters back by extraH and continues with the rest: dy -20 continues as -8.
                if (overflowY != 0) {
                    if (dy >= overflowY) {
                        int scrollAdjust = dy;
                        vRemainder -= scrollAdjust;
                        vPixels    += scrollAdjust;
                        drawY      -= scrollAdjust;
                        scrollY    -= scrollAdjust;
                        overflowY  += -dy;
                        return;
                    }
                    int scrollAdjust = extraH;
                    dy += -overflowY;
                    overflowY = 0;
                    vRemainder += scrollAdjust;
                    vPixels    -= scrollAdjust;
                    drawY      += scrollAdjust;
                    scrollY    += scrollAdjust;
                }
                edgeFlags = 0x10;
                loopCount = -dy / tileHeight;
                remainder = -dy - loopCount * tileHeight;
                scrollOffsetY += dy;
                if (scrollOffsetY < 0) {
                    scrollOffsetY = 0;
                }
            }
            if (loopCount > 0) {
                vStep = tileHeight;
                while (loopCount-- > 0
                       && !(dy > 0 && atBottomEdge)
                       && !(dy < 0 && atTopEdge)) {
                    advanceScroll(edgeFlags);
                }
            }
            if (remainder > 0) {
                vStep = remainder;
                advanceScroll(edgeFlags);
            }
        }
    }

    /**
     * Advance scroll by one step in the given direction.
     * Handles edge detection, wrapping, and buffer updates.
     */
    private void advanceScroll(int edgeFlags) {
        // Flag 0x04 means left, 0x08 right, 0x10 up and 0x20 down. The step sign is the buffer's
        // movement, opposite to the view's: moving the view right gives stepX = -hStep. A step
        // away from an edge clears the opposite edge flag.
        int stepX = 0;
        int stepY = 0;

        // horizontal step direction
        if ((edgeFlags & 0x04) != 0 && !atLeftEdge) {
            if (atRightEdge) atRightEdge = false;
            stepX = hStep;
        } else if ((edgeFlags & 0x08) != 0 && !atRightEdge) {
            if (atLeftEdge) atLeftEdge = false;
            stepX = -hStep;
        }

        // vertical step direction
        if ((edgeFlags & 0x10) != 0 && !atTopEdge) {
            if (atBottomEdge) atBottomEdge = false;
            stepY = vStep;
        } else if ((edgeFlags & 0x20) != 0 && !atBottomEdge) {
            if (atTopEdge) atTopEdge = false;
            stepY = -vStep;
        }

        // A nonzero colBufX is the buffer x where a new column goes, and colSrc is its map column;
        // both stay 0 when no column is due.
        int colBufX = 0;
        int colSrc  = 0;

        if (stepX != 0) {
            scrollX += stepX;
            hOffset += stepX;

            // Moving the view left: hOffset collects the pixels moved since the last column
            // change. Once it exceeds a tile, leftCol drops and the excess is carried, so hOffset
            // 20 with 16-pixel tiles leaves 4.
            if (stepX > 0) {
                // moving towards the left edge of the map
                if (hPixels == 0) {
                    hRemainder = 0;
                }
                if (hRemainder == 0) {
                    hPixels += hStep;
                    if (hOffset > tileWidth) {
                        leftCol--;
                        if (leftCol != 0) {
                            int carry = hOffset - tileWidth;
                            // When the wrapped strip grows past the view plus one tile, the whole
                            // buffer has been cycled. The strip restarts at the carry, the spans
                            // reset, and hWrapPending makes the update below rebuild both border
                            // columns.
                            if (hPixels > viewWidth + tileWidth) {
                                // wrapped past the buffer
                                hPixels = carry;
                                scrollX = -tileWidth + hPixels;
                                hWrapPending = true;
                                savedLeftCol = leftCol;
                                leftSpan     = 1;
                                centerCols   = visibleCols;
                            } else {
                                // Otherwise the column left of leftCol goes into the next slot
                                // inward from the right end of the buffer.
                                leftSpan++;
                                centerCols--;
                                colSrc  = leftCol - 1;
                                colBufX = bufWidth - leftSpan * tileWidth;
                            }
                            hOffset = carry;
                        } else {
                            // At column 0 the view is pinned to the left edge, with leftCol held
                            // at 1 and the offset set to one full tile.
                            atLeftEdge = true;
                            leftCol     = 1;
                            hPixels     = leftSpan * tileWidth;
                            scrollX     = hPixels - tileWidth;
                            hOffset     = tileWidth;
                        }
                    }
                    // Places the wrapped copy of the buffer one buffer width after scrollX.
                    drawX = scrollX - bufWidth + tileWidth;
                } else {
                    // partial column scroll
                    if (leftCol == 0 && hOffset >= 0) {
                        atLeftEdge  = true;
                        hPixels     = 0;
                        scrollX     = -tileWidth;
                        hOffset     = 0;
                    } else {
                        if (hOffset > 0) {
                            if (rightSpan > 1) {
                                rightSpan--;
                                centerCols++;
                                colBufX = rightSpan * tileWidth;
                                colSrc  = --leftCol;
                            }
                            hOffset -= tileWidth;
                        }
                        hPixels -= hStep;
                        if (hPixels < 0) {
                            hRemainder = 0;
                            hPixels    = -hPixels;
                            hOffset    = hPixels;
                            drawX      = scrollX - bufWidth + tileWidth;
                        } else {
                            if (hPixels < viewWidth) {
                                if (hRemainder < 0) {
                                    hRemainder = viewWidth - hPixels;
                                } else {
                                    hRemainder += hStep;
                                }
                            }
                            drawX += hStep;
                        }
                    }
                }
            } else {
                // moving towards the right edge of the map
                if (hPixels == 0) {
                    hRemainder = viewWidth;
                    drawX      = hRemainder;
                }
                // With hRemainder 0 a leftward wrap is being undone; when hOffset goes negative, a
                // column is taken back from leftSpan and leftCol advances.
                if (hRemainder == 0) {
                    if (hOffset < 0) {
                        if (leftSpan > 1) {
                            colBufX = bufWidth - leftSpan * tileWidth;
                            leftSpan--;
                            centerCols++;
                            colSrc = leftCol + visibleCols;
                            leftCol++;
                        }
                        hOffset += tileWidth;
                    }
                    hPixels -= hStep;
                    if (hPixels < 0) {
                        hPixels = -hPixels;
                        hRemainder = viewWidth - hPixels;
                        drawX  = hRemainder;
                        hOffset= -hPixels;
                    } else {
                        drawX -= hStep;
                    }
                } else {
                    if (hRemainder > 0) {
                        // hRemainder counts down the screen x where the wrapped strip begins. At 0
                        // or below it becomes the -1 marker, so the hRemainder == 0 branch kept
                        // for leftward wraps is not entered.
                        hRemainder -= hStep;
                        if (hRemainder <= 0) {
                            hRemainder = -1;
                        }
                    }
                    hPixels += hStep;
                    drawX   -= hStep;

                    // With 16-pixel steps hOffset reaches -16 after one step and -32 after the
                    // next; at that point leftCol advances and -16 is carried, so each later step
                    // brings in one column.
                    if (hOffset < -tileWidth) {
                        leftCol++;
                        if (leftCol + visibleCols < mapCols) {
                            int carry = hOffset + tileWidth;
                            if (hPixels > viewWidth + tileWidth) {
                                hPixels = -carry;
                                hRemainder = viewWidth - hPixels;
                                scrollX   = (-tileWidth) - hPixels;
                                drawX     = hRemainder;
                                hWrapPending  = true;
                                savedLeftCol  = leftCol;
                                rightSpan     = 1;
                                centerCols    = visibleCols;
                            } else {
                                colBufX = rightSpan * tileWidth;
                                colSrc  = leftCol + visibleCols;
                                rightSpan++;
                                centerCols--;
                            }
                            hOffset = carry;
                        } else {
                            // Past the last column, leftCol steps back, atRightEdge is set, and
                            // the counters are rebuilt from rightSpan.
                            atRightEdge = true;
                            leftCol--;
                            drawX      = centerCols * tileWidth - tileWidth;
                            hPixels    = rightSpan * tileWidth;
                            scrollX   =  -hPixels - tileWidth;
                            hRemainder = viewWidth - hPixels;
                            hOffset    = -tileWidth;
                        }
                    }
                }
            }
        }

        // vertical step
        int rowBufY  = 0;
        int rowSrc   = 0;

        if (stepY != 0) {
            scrollY += stepY;
            vOffset += stepY;

            if (stepY > 0) {
                // moving towards the top of the map
                if (vPixels == 0) vRemainder = 0;
                if (vRemainder == 0) {
                    vPixels += vStep;
                    if (vOffset > tileHeight) {
                        topRow--;
                        // At row 0 the view is pinned to the top, with topRow held at 1; getTopRow
                        // reports 0 in this state.
                        if (topRow <= 0) {
                            atTopEdge    = true;
                            topRow       = 1;
                            vPixels      = topSpan * tileHeight;
                            scrollY      = vPixels - tileHeight;
                            vOffset      = tileHeight;
                        } else {
                            int carry = vOffset - tileHeight;
                            // A full vertical cycle of the buffer: the strip restarts at the carry
                            // and vWrapPending rebuilds both border rows.
                            if (vPixels > viewHeight + tileHeight) {
                                vPixels = carry;
                                scrollY = -tileHeight + vPixels;
                                vWrapPending  = true;
                                savedTopRow   = topRow;
                                topSpan       = 1;
                                centerRows    = visibleRows;
                            } else {
                                // Otherwise the row above topRow goes into the next slot upward
                                // from the bottom of the buffer.
                                topSpan++;
                                centerRows--;
                                rowBufY = bufHeight - topSpan * tileHeight;
                                rowSrc  = topRow - 1;
                            }
                            vOffset = carry;
                        }
                    }
                    drawY = scrollY - bufHeight + tileHeight;
                } else {
                    // Undoing a downward wrap; once vOffset turns positive, a row is taken back
                    // from bottomSpan and topRow moves up.
                    if (vOffset > 0) {
                        if (bottomSpan > 1) {
                            bottomSpan--;
                            centerRows++;
                            rowBufY = bottomSpan * tileHeight;
                            rowSrc  = --topRow;
                        }
                        vOffset -= tileHeight;
                    }
                    vPixels -= vStep;
                    int pixelsBefore = vPixels;
                    if (vPixels < 0) {
                        vRemainder = 0;
                        vPixels    = -vPixels;
                        vOffset    = vPixels;
                        drawY      = scrollY - bufHeight + tileHeight;
                    } else {
                        if (vPixels < viewHeight) {
                            if (vRemainder < 0) {
                                vRemainder = viewHeight - vPixels;
                            } else {
                                vRemainder += vStep;
                            }
                        }
                        drawY += vStep;
                    }
                    // pixelsBefore keeps vPixels from before the sign flip. Row 0 combined with a wrap
                    // that has closed means the view is fully at the top.
                    if (topRow == 0 && pixelsBefore <= 0) {
                        atTopEdge    = true;
                        vPixels      = 0;
                        scrollY      = -tileHeight;
                        vOffset      = 0;
                    }
                }
            } else {
                // moving towards the bottom of the map
                if (vPixels == 0) {
                    vRemainder = viewHeight;
                    drawY      = vRemainder;
                }
                if (vRemainder == 0) {
                    // Undoing an upward wrap: a row is taken back from topSpan and topRow
                    // advances.
                    if (vOffset < 0) {
                        if (topSpan > 1) {
                            rowBufY = bufHeight - topSpan * tileHeight;
                            rowSrc  = topRow + visibleRows;
                            topRow++;
                            topSpan--;
                            centerRows++;
                        }
                        vOffset += tileHeight;
                    }
                    vPixels -= vStep;
                    if (vPixels < 0) {
                        vPixels    = -vPixels;
                        vRemainder = viewHeight - vPixels;
                        drawY      = vRemainder;
                        vOffset    = -vPixels;
                    } else {
                        drawY -= vStep;
                    }
                } else {
                    // Counts down where the wrapped strip begins, with -1 marking a strip that has
                    // used up the view height.
                    if (vRemainder > 0) {
                        vRemainder -= vStep;
                        if (vRemainder <= 0) {
                            vRemainder = -1;
                        }
                    }
                    vPixels += vStep;
                    drawY   -= vStep;

                    if (vOffset < -tileHeight) {
                        topRow++;
                        if (topRow + visibleRows < mapRows) {
                            int carry = vOffset + tileHeight;
                            // A full cycle of the buffer going down: both border rows are rebuilt
                            // through vWrapPending.
                            if (vPixels > viewHeight + tileHeight) {
                                vPixels    = -carry;
                                vRemainder = viewHeight - vPixels;
                                scrollY    = (-tileHeight) - vPixels;
                                drawY      = vRemainder;
                                vWrapPending  = true;
                                savedTopRow   = topRow;
                                bottomSpan    = 1;
                                centerRows    = visibleRows;
                            } else {
                                // Otherwise the row below the view, topRow + visibleRows, goes
                                // into the next slot down from the top of the buffer.
                                rowBufY = bottomSpan * tileHeight;
                                rowSrc  = topRow + visibleRows;
                                bottomSpan++;
                                centerRows--;
                            }
                            vOffset = carry;
                        } else {
                            // Past the last row: topRow steps back, atBottomEdge is set and the
                            // counters are rebuilt from bottomSpan.
                            topRow--;
                            atBottomEdge = true;
                            drawY      = centerRows * tileHeight - tileHeight;
                            vPixels    = bottomSpan * tileHeight;
                            scrollY    = -vPixels - tileHeight;
                            int rest = viewHeight - vPixels;
                            if (rest != 0) {
                                vRemainder = rest;
                            }
                            vOffset    = -tileHeight;
                            if (extraH > 0) {
                                // With padding present, the recursive scroll now sees atBottomEdge
                                // and takes the overflow path, moving into the extra height by one
                                // step.
                                scroll(0, vStep);
                            }
                        }
                    }
                }
            }
        }

        // ---- update buffer ----

        // horizontal step: update the uncovered columns
        if (colBufX != 0 || hWrapPending) {
            // A new column is drawn in three pieces that match the vertical split: topSpan rows
            // into the bottom of the buffer, centerRows starting bottomSpan tiles down, and
            // bottomSpan rows from y 0.
            int bottomY = bufHeight - topSpan * tileHeight;
            int topY    = bottomSpan * tileHeight;

            int baseRow = 0;
            if (!atTopEdge && topSpan != 0) {
                baseRow = topRow - 1;
            }

            // Source rows for the two outer pieces; a span of only one tile takes its row from
            // savedTopRow.
            int spanLow  = (topSpan > 1) ? baseRow : (savedTopRow - 1);
            int spanHigh = (bottomSpan > 1)
                   ? (topRow + visibleRows - bottomSpan + 1)
                   : (savedTopRow + visibleRows);
            baseRow += topSpan;

            // After a full horizontal wrap both border columns are rebuilt, skipping any side that
            // lies at a map edge.
            if (hWrapPending) {
                hWrapPending = false;

                if (!atLeftEdge) {
                    int borderX = bufWidth - tileWidth;
                    int col = leftCol - 1;
                    drawColumn(baseRow, col,  borderX, topY, centerRows);
                    drawColumn(spanLow, col,  borderX, bottomY, topSpan);
                    drawColumn(spanHigh, col, borderX, 0, bottomSpan);
                }
                if (!atRightEdge) {
                    int col = leftCol + visibleCols;
                    drawColumn(baseRow, col, 0, topY, centerRows);
                    drawColumn(spanLow, col, 0, bottomY, topSpan);
                    drawColumn(spanHigh, col, 0, 0, bottomSpan);
                }
            } else {
                drawColumn(spanLow,  colSrc, colBufX, bottomY, topSpan);
                drawColumn(baseRow,  colSrc, colBufX, topY, centerRows);
                drawColumn(spanHigh, colSrc, colBufX, 0, bottomSpan);
            }
        }

        // vertical step: update the uncovered rows
        if (rowBufY != 0 || vWrapPending) {
            // Mirrors the column update with the horizontal spans: leftSpan pieces at rightX,
            // rightSpan pieces at x 0, and centerCols starting at leftX.
            int rightX = bufWidth - leftSpan * tileWidth;
            int leftX  = rightSpan * tileWidth;

            int colBase = 0;
            if (!atLeftEdge && leftSpan != 0) {
                colBase = leftCol - 1;
            }

            int shortSideIdx = (leftSpan > 1) ? colBase : (savedLeftCol - 1);
            int tallSideIdx  = (rightSpan > 1)
                   ? (leftCol + visibleCols - rightSpan + 1)
                   : (savedLeftCol + visibleCols);
            colBase += leftSpan;

            if (vWrapPending) {
                vWrapPending = false;

                if (!atTopEdge) {
                    int srcRow       = topRow - 1;
                    int borderY      = bufHeight - tileHeight;
                    drawRow(colBase,     srcRow, leftX,    borderY, centerCols);
                    drawRow(tallSideIdx, srcRow, 0,        borderY, rightSpan);
                    drawRow(shortSideIdx,srcRow, rightX,   borderY, leftSpan);
                }
                if (!atBottomEdge) {
                    int srcRow = topRow + visibleRows;
                    drawRow(colBase,      srcRow, leftX, 0, centerCols);
                    drawRow(shortSideIdx, srcRow, rightX, 0, leftSpan);
                    drawRow(tallSideIdx,  srcRow, 0, 0, rightSpan);
                }
            } else {
                // In text mode drawRow repaints the whole width whatever the column arguments, so
                // only the centre call is made.
                if (!textMode) {
                    drawRow(shortSideIdx, rowSrc, rightX, rowBufY, leftSpan);
                    drawRow(tallSideIdx,  rowSrc, 0, rowBufY, rightSpan);
                }
                drawRow(colBase, rowSrc, leftX, rowBufY, centerCols);
            }
        }
    }

    /** @return index of topmost visible row, 0 if at top edge */
    public final int getTopRow() {
        // At the top edge advanceScroll holds topRow at 1, so 0 is reported instead.
        return atTopEdge ? 0 : topRow;
    }

    /** @return true if fully at top of map */
    public final boolean isAtTop() {
        // Based on the pixel offset, so a partial scroll into the first row counts as not at the
        // top.
        return scrollOffsetY == 0;
    }

    /** @return true if fully at bottom of map */
    public final boolean isAtBottom() {
        // For example, with totalHeight 320 and viewHeight 112 this is true once scrollOffsetY
        // reaches 208.
        return scrollOffsetY + viewHeight >= totalHeight;
    }

    /** Paint the current scroll state from the buffer to the graphics */
    public final void paint(Graphics g) {
        // Up to four rectangles make up the screen image: the horizontally wrapped strip, the
        // vertically wrapped strip, their corner, and the unwrapped part. Each sets its clip,
        // optionally intersects the clip window, and draws the whole buffer at an offset.
        int ox = originX;
        int oy = originY;

        // part wrapped horizontally
        if (hPixels > 0) {
            // The horizontally wrapped strip sits at x hRemainder when that is positive, otherwise
            // at the left of the view, and is drawn above or below depending on where the vertical
            // wrap lies.
            boolean hasVPartial = vRemainder > 0;
            g.setClip(hRemainder > 0 ? ox + hRemainder : ox,
                      hasVPartial ? oy : oy + vPixels,
                      hPixels < viewWidth ? hPixels : viewWidth,
                      viewHeight - vPixels);
            if (clipEnabled) {
                g.clipRect(originX, originY, clipW, clipH);
            }
            g.drawImage(buffer,
                ox + drawX,
                (hasVPartial ? -vPixels : vPixels) + oy - tileHeight, 0);
        }

        // part wrapped vertically
        if (vPixels > 0) {
            // The vertically wrapped strip sits at y vRemainder when that is positive, otherwise
            // at the top, and is never taller than the view.
            int dstX = (hRemainder > 0) ? ox : ox + hPixels;
            int dstY = (vRemainder > 0) ? oy + vRemainder : oy;
            int dstH = (vPixels < viewHeight) ? vPixels : viewHeight;
            g.setClip(dstX, dstY, viewWidth - hPixels, dstH);
            if (clipEnabled) {
                g.clipRect(originX, originY, clipW, clipH);
            }
            g.drawImage(buffer,
                ox + ((hRemainder > 0) ? -hPixels : hPixels) - tileWidth,
                drawY + oy, 0);
        }

        // part wrapped both ways
        if (hPixels > 0 && hPixels > 0) {
            // The corner where both wraps meet is drawn with the wrapped copy offsets drawX and
            // drawY.
            g.setClip(hRemainder > 0 ? ox + hRemainder : ox,
                      vRemainder > 0 ? oy + vRemainder : oy,
                      hPixels < viewWidth ? hPixels : viewWidth,
                      vPixels < viewHeight ? vPixels : viewHeight);
            if (clipEnabled) {
                g.clipRect(originX, originY, clipW, clipH);
            }
            g.drawImage(buffer, ox + drawX, drawY + oy, 0);
        }

        // unwrapped part
        if (hPixels < viewWidth && vPixels < viewHeight) {
            // With no scroll, hPixels and vPixels are 0, so the clip covers the whole view and in
            // tile mode the buffer is drawn at (ox - tileWidth, oy - tileHeight), which keeps the
            // spare row and column off screen.
            g.setClip(hRemainder == 0 ? ox + hPixels : ox,
                      vRemainder == 0 ? oy + vPixels : oy,
                      viewWidth - hPixels, viewHeight - vPixels);
            if (clipEnabled) {
                g.clipRect(originX, originY, clipW, clipH);
            }
            g.drawImage(buffer, ox + scrollX, scrollY + oy, 0);
        }
    }
}
