package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A list row showing up to seven labelled sections, one row each; the height is cached and rebuilt
 * when layoutDirty is set.
 */
public final class ItemView extends ListItem {

	public short[] description = null;
	public short[] title = null;
	public short[] body = null;
	public short[] note = null;
	public short[] status = null;
	public short[] footer = null;
	public short[] flagRow = null;
	public short[] coords = null;
	public boolean highlighted = false;
	public String tag = null;
	public boolean layoutDirty = false;
	public boolean showTitleLabel = true;
	private static int rowHeight = BitmapFont.currentHeight + 4;
	private static int contentWidth = Display3.screenWidth * 95 / 100;
	private static int iconGap = 7;
	private static int priceRightEdge = contentWidth - Display3.margin;
	private static int iconInset = Display3.markerWidth + Display3.markerGap;
	private static int selectRectWidth = contentWidth - iconInset;
	private int iconX, iconY, textX, textY;
	private static int drawX, drawRightX;
	private static ScrollText scroller = new ScrollText();
	private static boolean scrollPending = true;
	private static int scrollThreshold;


	/**
	 * Builds one code run of the filled sections in a fixed order, each as label, space and
	 * value, with a blank line between sections. Empty sections are skipped, and null is passed to
	 * joinCodes for a skipped piece.
	 */
	public final short[] getContent() {

		final short[] blankLine = {BitmapFont.SC_EOL, BitmapFont.SC_EOL};
		final short[] space = {BitmapFont.SC_SPACE};
		short[] composed = null;
		short[] labelPart, descriptionPart, authorPart, titlePart, notePart, statusPart, flagPart;

		// composed remembers whether an earlier section exists, so a blank line goes in front of the next one
		labelPart = (label != null ? (composed = BitmapFont.joinCodes(new short[][]{BitmapFont.getGlyphRow(86), space, label})) : null);
		descriptionPart = (description != null ? (composed = BitmapFont.joinCodes(new short[][]{(composed != null ? blankLine : null), BitmapFont.getGlyphRow(87), space, description})) : null);
		authorPart = (author != null ? (composed = BitmapFont.joinCodes(new short[][]{(composed != null ? blankLine : null), BitmapFont.getGlyphRow(88), space, author})) : null);
		titlePart = (title != null ? (composed = BitmapFont.joinCodes(new short[][]{(composed != null ? blankLine : null), BitmapFont.getGlyphRow(92), space, title})) : null);
		notePart = (note != null ? (composed = BitmapFont.joinCodes(new short[][]{(composed != null ? blankLine : null), BitmapFont.getGlyphRow(89), space, note})) : null);
		statusPart = (status != null ? (composed = BitmapFont.joinCodes(new short[][]{(composed != null ? blankLine : null), BitmapFont.getGlyphRow(91), space, status})) : null);
		// The flag section does not update composed because it is the last one.
		flagPart = (flagRow != null ? BitmapFont.joinCodes(new short[][]{(composed != null ? blankLine : null), BitmapFont.getGlyphRow(90), space, BitmapFont.getGlyphRow(grouped ? 81 : 80)}) : null);

		return BitmapFont.joinCodes(new short[][]{labelPart, descriptionPart, authorPart, titlePart, notePart, statusPart, flagPart});
	}

	public final short[] getDetail() {

		return body;
	}

	/**
	 * The write order must match readData exactly; the stream holds no section tags.
	 */
	public final void writeData (DataOutputStream out) throws IOException {

		Display3.writeShortArray(out, label);
		Display3.writeShortArray(out, description);
		Display3.writeShortArray(out, author);
		Display3.writeShortArray(out, title);
		Display3.writeShortArray(out, body);
		Display3.writeShortArray(out, note);
		Display3.writeShortArray(out, caption);
		Display3.writeShortArray(out, status);
	}

	public final void readData (DataInputStream in) throws IOException {

		label = Display3.readShortArray(in);
		description = Display3.readShortArray(in);
		author = Display3.readShortArray(in);
		title = Display3.readShortArray(in);
		body = Display3.readShortArray(in);
		note = Display3.readShortArray(in);
		caption = Display3.readShortArray(in);
		status = Display3.readShortArray(in);
	}

	public final int getPreferredWidth() {

		return contentWidth;
	}

	/**
	 * Height is counted once per row, less 4, plus a margin above and below. With an image, icon
	 * and text are centred in the taller of the two; for example a 30 px icon against 20 px of
	 * text in a 40 px row puts the icon at 5 and the text at 10.
	 */
	public final int getPreferredHeight() {

		if (layoutDirty) {
			layoutDirty = false;
			height = 0;
		}
		if (height == 0) {
			if (flagRow != null) height += rowHeight;
			if (label != null) height += rowHeight;
			if (description != null) height += rowHeight;
			if (author != null) height += rowHeight;
			if (note != null) height += rowHeight;
			if (title != null) height += rowHeight;
			if (status != null) height += rowHeight;
			int textHeight = height - 4;
			int padding = Display3.margin << 1;
			int contentLeft = iconInset + Display3.margin;
			if (image != null) {
				height = padding + Math.max(image.getHeight(), textHeight);
				iconX = contentLeft;
				// Shift binds below minus, so this is (height - imageHeight) / 2.
				iconY = height - image.getHeight() >> 1;
				textX = iconX + image.getWidth() + iconGap;
				textY = height - textHeight >> 1;
			}
			else {
				height = padding + textHeight;
				textX = contentLeft;
				textY = Display3.margin;
			}
		}

		return height;
	}

	/**
	 * Measures the price once, when ItemList moves to this row, so that paint only scrolls when the
	 * price is wider than the space left for it.
	 */
	public final void onFocus() {

		super.onFocus();
		scrollPending = true;

		if (title != null) {
			scrollThreshold = BitmapFont.measureText(title);
			scroller.mode = 1;
		}
	}

	/**
	 * Draw order differs from getContent: the price comes last here so it can scroll. scroller
	 * and scrollPending are static, so only one active row scrolls at a time.
	 */
	public final void paint (Graphics gfx, int baseX, int baseY) {

		int contentLeft = baseX + iconInset;
		int frameIndex;

		/// select-rect BLOCK
		if (isFocused()) {
			Display3.drawMarker(gfx, baseX, baseY + (height >> 1), 6, 3);
			BitmapFont.setCurrentFont(Display3.activeFont);
			frameIndex = 0;
		}
		else {
			BitmapFont.setCurrentFont(Display3.normalFont);
			frameIndex = 1;
		}
		Display3.drawFrame(gfx, Display3.loadImage("item_sel_rect_set"), frameIndex, 2, contentLeft, baseY, selectRectWidth, height, Display3.selRectStyle);

		/// paint CONTENT
		if (image != null) gfx.drawImage(image, baseX + iconX, baseY + iconY, 0);

		drawX = baseX + textX;
		drawRightX = baseX + priceRightEdge;
		int rowY = baseY + textY;

		if (label != null) rowY = drawSection(gfx, 86, label, rowY);
		if (description != null) rowY = drawSection(gfx, 87, description, rowY);
		if (author != null) rowY = drawSection(gfx, 88, author, rowY);
		if (note != null) rowY = drawSection(gfx, 89, note, rowY);
		if (flagRow != null) rowY = drawSection(gfx, 90, BitmapFont.getGlyphRow(grouped ? 81 : 80), rowY);
		if (status != null) rowY = drawSection(gfx, 91, status, rowY);
		if (title != null) {
			int priceX = drawX, maxW;

			// When showTitleLabel is false the price label is not drawn and the value starts at the
			// text column.
			if (showTitleLabel) priceX = BitmapFont.drawText(gfx, BitmapFont.getGlyphRow(92), drawX, rowY, 0) + BitmapFont.spaceWidth;
			maxW = drawRightX - priceX;
			if (isFocused() && maxW < scrollThreshold) {
				// The scroller is started on the first frame only; later frames just paint and
				// advance it.
				if (scrollPending) {
					scrollPending = false;
					scroller.start(title, priceX, rowY, maxW, 0, 0);
				}
				scroller.paint(gfx);
				scroller.tick();
			}
			else BitmapFont.drawWrapped(gfx, title, priceX, rowY, maxW, 0);
		}

		if (grouped) Display3.drawIcon(gfx, contentLeft + selectRectWidth - Display3.margin, baseY + 6, Graphics.TOP | Graphics.RIGHT, (Navigator.getCurrent() == this));
	}

	private int drawSection(Graphics gfx, int rowIndex, short[] content, int y) {

		int valueX = BitmapFont.drawText(gfx, BitmapFont.getGlyphRow(rowIndex), drawX, y, 0) + BitmapFont.spaceWidth;
		int maxWidth;

		if (grouped && rowIndex == 86) {
			// leave room for the pictograms on the right
			maxWidth = drawRightX - valueX - Display3.loadImage("mess_pictograms").getWidth() - 3;
		}
		else maxWidth = drawRightX - valueX;

		BitmapFont.drawWrapped(gfx, content, valueX, y, maxWidth, 0);

		// Each section takes one row; a value that wraps does not move the rows below it down.
		return y + rowHeight;
	}
}
