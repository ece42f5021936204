/*
 * Paints one list entry: up to three text rows, each drawn after a label glyph row, beside an
 * optional image and above a separator. getPreferredHeight works out and caches the height and,
 * when there is an image, the icon and text offsets. paint reads those offsets and calls
 * getPreferredHeight itself for the separator position.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Character extends ListItem {
	
	/**
	 * Returns the inherited label array itself; getDetail does the same with author.
	 */
	public final short[] getContent() { return label; }
	public final short[] getDetail() { return author; }

	public short[] topRow = null;
	public short[] bottomRow = null;
	public short topRowFrame = 1;
	public short[] leftPanel = null;
	public short rightFrame = 1;
	public short[] statusRow = null;
	public short[] hintRow = null;
	public short[][] addressIds = null;
	public short[] addressFlags = null;
	public short addressCount = 0;
	public short[] addressTypes = null;
	public short[][] addresses = null;
	public short[][] phoneIds = null;
	public short[] phoneFlags = null;
	public short phoneCount = 0;
	public short[] phoneTypes = null;
	public short[][] phones = null;
	public short[][] gridD = null;
	public short[] rowC = null;
	public short rowCount = 0;
	public short[] rowD = null;
	public short[][] gridE = null;
	public short[][] gridF = null;
	public short[][] gridG = null;
	public short[] rowE = null;
	public short rowLength = 0;
	public short[][] gridH = null;
	public short[][] gridI = null;
	public short[][] gridJ = null;
	public short[] rowF = null;
	public short rowG = 0;
	public short[] rowH = null;
	public short[][] gridK = null;
	public short[][] gridL = null;
	public short[] rowI = null;
	public short rowJ = 0;
	public short[][] gridM = null;
	public short[][] gridN = null;
	public short[] rowK = null;
	public short rowL = 0;
	public short[][] gridO = null;
	public short[] firstPhone = null;
	public short[] secondPhone = null;
	public short[] thirdPhone = null;
	public short[] firstAddress = null;
	public short[] secondAddress = null;
	
	// Layout
	private int itemHeight = BitmapFont.currentHeight + 4;
	/**
	 * This is 95 percent of the list width, rounded down by integer division; a list width of 170
	 * gives 161.
	 */
	private int maxWidth = 95 * Display3.listWidth / 100;
	private int iconGap = 7;
	/**
	 * getPreferredHeight writes iconY, textX and textY as offsets from the item's origin, and
	 * paint writes the clip bounds in screen coordinates. iconX is never assigned in this class,
	 * so the icon sits at the item's left edge.
	 */
	private int iconX, iconY, textX, textY, clipLeft, clipRight;
	/**
	 * Holds the x where row text starts. paint resets it and drawRow moves it past each label
	 * before the row text is drawn.
	 */
	public int drawX = 0;
	
	public final int getPreferredWidth() {
		return maxWidth;
	}
	
	public final int getPreferredHeight() {
		// Zero means not yet computed. Once set, the height is returned as is, so rows assigned
		// later do not change it unless height is set back to 0.
		if (height == 0) {
			if (topRow != null) {
				height += itemHeight;
			}
			if (statusRow != null) {
				height += itemHeight;
			}
			if (hintRow != null) {
				height += itemHeight;
			}
			// textH keeps the summed row height, so the image case can centre the text block
			// inside a taller item.
			int textH = height;
			
			if (image != null) {
				// With three rows of 14 pixels, textH is 42. A 30-pixel image needs 33, so height
				// stays 42, iconY is (42-30)>>1 = 6 and textY is 0. Shift binds looser than minus,
				// so each offset halves the whole difference.
				height = Math.max(image.getHeight() + 3, textH);
				iconY = height - image.getHeight() >> 1;
				// Text starts iconGap pixels to the right of the icon's right edge.
				textX = iconX + image.getWidth() + iconGap;
				textY = height - textH >> 1;
			} else {
				// Without an image, textX and textY keep their default 0, so text starts at the
				// item's top-left corner.
				height = textH;
			}
		}
		return height;
	}
	
	public final void paint(Graphics g, int x, int y) {
		// The current font is static BitmapFont state, so it stays the small font after paint
		// returns.
		BitmapFont.setCurrentFont(Display3.smallFont);
		
		if (image != null) {
			g.drawImage(image, x + iconX, y + iconY, 0);
		}
		
		// Text is clipped between the text column and a right edge one separator width from the
		// item's x.
		clipLeft = x + textX;
		clipRight = x + Display3.separatorWidth;
		int rowY = y + textY;
		// This is reset on each paint so the last paint's value does not carry over. Every tag
		// passed below is non-negative, so drawRow replaces it before any row text is drawn.
		drawX = textX;
		
		if (topRow != null) {
			// Each call returns the y just below its row, so rows stack at itemHeight steps.
			rowY = drawRow(g, 276, topRow, rowY);
		}
		if (statusRow != null) {
			rowY = drawRow(g, 220, statusRow, rowY);
		}
		if (hintRow != null) {
			// The returned y is not needed because this is the last row.
			drawRow(g, 221, hintRow, rowY);
		}
		
		// Calling getPreferredHeight here also fills the cached height if paint runs before layout.
		Display3.drawSeparator(g, x, y + getPreferredHeight(), Display3.separatorWidth);
	}
	
	/**
	 * Draws a row: if tag >= 0, draws the tag's label first and moves the
	 * text column past it; always draws the row.
	 * Returns y + itemHeight.
	 */
	private int drawRow(Graphics g, int tag, short[] row, int y) {
		// A negative tag skips the label, and the row text starts at the drawX left by the
		// previous row.
		if (tag >= 0) {
			// The label is drawn at the left clip edge. The value drawWrapped returns, plus one
			// space width, becomes the x where the row text starts.
			drawX = BitmapFont.drawWrapped(g, BitmapFont.getGlyphRow(tag), clipLeft, y, clipRight - clipLeft, 0) + BitmapFont.spaceWidth;
		}
		BitmapFont.drawWrapped(g, row, drawX, y, clipRight - drawX, 0);
		// Advances by the fixed itemHeight however many lines drawWrapped used, which matches the
		// per-row amount summed in getPreferredHeight.
		return y + itemHeight;
	}

	// Empty stubs
	public final void writeData(DataOutputStream out) throws IOException {
	}

	public final void readData(DataInputStream in) throws IOException {
	}
}
