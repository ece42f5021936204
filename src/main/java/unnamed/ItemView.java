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

	public short[] headerIcons = null;
	public short[] bodyIcons = null;
	public short[] footerIcons = null;
	public short[] priceLines = null;
	public short[] flagsData = null;
	public short[] noteLines = null;
	public short[] extraData = null;
	public short[] tagLines = null;
	public boolean layoutDirty = false;
	public boolean centerText = true;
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
	 * Builds one code run of the filled sections in a fixed order, each as label, line break and
	 * value, with a -2 -2 gap between sections. Empty sections are skipped, and null is passed to
	 * joinCodes for a skipped piece.
	 */
	public final short[] encodeSections() {

		final short[] gapCodes = {-2, -2};
		final short[] lineBreak = {-1};
		short[] composed = null;
		short[] headerPart, bodyPart, footerPart, pricePart, notePart, tagPart, flagPart;

		// composed remembers whether an earlier section exists, so a gap goes in front of the next one
		headerPart = (headerIcons != null ? (composed = BitmapFont.joinCodes(new short[][]{BitmapFont.getGlyphRow(86), lineBreak, headerIcons})) : null);
		bodyPart = (bodyIcons != null ? (composed = BitmapFont.joinCodes(new short[][]{(composed != null ? gapCodes : null), BitmapFont.getGlyphRow(87), lineBreak, bodyIcons})) : null);
		footerPart = (footerIcons != null ? (composed = BitmapFont.joinCodes(new short[][]{(composed != null ? gapCodes : null), BitmapFont.getGlyphRow(88), lineBreak, footerIcons})) : null);
		pricePart = (priceLines != null ? (composed = BitmapFont.joinCodes(new short[][]{(composed != null ? gapCodes : null), BitmapFont.getGlyphRow(92), lineBreak, priceLines})) : null);
		notePart = (noteLines != null ? (composed = BitmapFont.joinCodes(new short[][]{(composed != null ? gapCodes : null), BitmapFont.getGlyphRow(89), lineBreak, noteLines})) : null);
		tagPart = (tagLines != null ? (composed = BitmapFont.joinCodes(new short[][]{(composed != null ? gapCodes : null), BitmapFont.getGlyphRow(91), lineBreak, tagLines})) : null);
		// The flag section does not update composed because it is the last one.
		flagPart = (flagRow != null ? BitmapFont.joinCodes(new short[][]{(composed != null ? gapCodes : null), BitmapFont.getGlyphRow(90), lineBreak, BitmapFont.getGlyphRow(flagSet ? 81 : 80)}) : null);

		return BitmapFont.joinCodes(new short[][]{headerPart, bodyPart, footerPart, pricePart, notePart, tagPart, flagPart});
	}

	public final short[] getFlags() {

		return flagsData;
	}

	/**
	 * The write order must match readSections exactly; the stream holds no section tags.
	 */
	public final void writeSections (DataOutputStream out) throws IOException {

		Display3.writeCodes(out, headerIcons);
		Display3.writeCodes(out, bodyIcons);
		Display3.writeCodes(out, footerIcons);
		Display3.writeCodes(out, priceLines);
		Display3.writeCodes(out, flagsData);
		Display3.writeCodes(out, noteLines);
		Display3.writeCodes(out, extraData);
		Display3.writeCodes(out, tagLines);
	}

	public final void readSections (DataInputStream in) throws IOException {

		headerIcons = Display3.readCodes(in);
		bodyIcons = Display3.readCodes(in);
		footerIcons = Display3.readCodes(in);
		priceLines = Display3.readCodes(in);
		flagsData = Display3.readCodes(in);
		noteLines = Display3.readCodes(in);
		extraData = Display3.readCodes(in);
		tagLines = Display3.readCodes(in);
	}

	public final int getContentWidth() {

		return contentWidth;
	}

	/**
	 * Height is counted once per row, less 4, plus a margin above and below. With an image, icon
	 * and text are centred in the taller of the two; for example a 30 px icon against 20 px of
	 * text in a 40 px row puts the icon at 5 and the text at 10.
	 */
	public final int computeHeight() {

		if (layoutDirty) {
			layoutDirty = false;
			height = 0;
		}
		if (height == 0) {
			if (flagRow != null) height += rowHeight;
			if (headerIcons != null) height += rowHeight;
			if (bodyIcons != null) height += rowHeight;
			if (footerIcons != null) height += rowHeight;
			if (noteLines != null) height += rowHeight;
			if (priceLines != null) height += rowHeight;
			if (tagLines != null) height += rowHeight;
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
	 * Measures the price once so that drawItem only scrolls when the price is wider than the space
	 * left for it.
	 */
	public final void prepareScroll() {

		scrollPending = true;

		if (priceLines != null) {
			scrollThreshold = BitmapFont.measureText(priceLines);
			scroller.mode = 1;
		}
	}

	/**
	 * Draw order differs from encodeSections: the price comes last here so it can scroll. scroller
	 * and scrollPending are static, so only one active row scrolls at a time.
	 */
	public final void drawItem (Graphics gfx, int baseX, int baseY) {

		int contentLeft = baseX + iconInset;
		int frameIndex;

		/// select-rect BLOCK
		if (isActive()) {
			Display3.drawMarker(gfx, baseX, baseY + (height >> 1), 6, 3);
			BitmapFont.setCurrentFont(Display3.activeFont);
			frameIndex = 0;
		}
		else {
			BitmapFont.setCurrentFont(Display3.normalFont);
			frameIndex = 1;
		}
		Display3.drawFrame(gfx, Display3.getImage("item_sel_rect_set"), frameIndex, 2, contentLeft, baseY, selectRectWidth, height, Display3.selRectStyle);

		/// paint CONTENT
		if (image != null) gfx.drawImage(image, baseX + iconX, baseY + iconY, 0);

		drawX = baseX + textX;
		drawRightX = baseX + priceRightEdge;
		int rowY = baseY + textY;

		if (headerIcons != null) rowY = drawSection(gfx, 86, headerIcons, rowY);
		if (bodyIcons != null) rowY = drawSection(gfx, 87, bodyIcons, rowY);
		if (footerIcons != null) rowY = drawSection(gfx, 88, footerIcons, rowY);
		if (noteLines != null) rowY = drawSection(gfx, 89, noteLines, rowY);
		if (flagRow != null) rowY = drawSection(gfx, 90, BitmapFont.getGlyphRow(flagSet ? 81 : 80), rowY);
		if (tagLines != null) rowY = drawSection(gfx, 91, tagLines, rowY);
		if (priceLines != null) {
			int priceX = drawX, maxW;

			// When centerText is false the price label is not drawn and the value starts at the
			// text column.
			if (centerText) priceX = BitmapFont.drawText(gfx, BitmapFont.getGlyphRow(92), drawX, rowY, 0) + BitmapFont.spaceWidth;
			maxW = drawRightX - priceX;
			if (isActive() && maxW < scrollThreshold) {
				// The scroller is started on the first frame only; later frames just paint and
				// advance it.
				if (scrollPending) {
					scrollPending = false;
					scroller.start(priceLines, priceX, rowY, maxW, 0, 0);
				}
				scroller.paint(gfx);
				scroller.tick();
			}
			else BitmapFont.drawWrapped(gfx, priceLines, priceX, rowY, maxW, 0);
		}

		if (flagSet) Display3.drawIcon(gfx, contentLeft + selectRectWidth - Display3.margin, baseY + 6, 24, (Navigator.selectedItem() == this));
	}

	private int drawSection(Graphics gfx, int rowIndex, short[] content, int y) {

		int valueX = BitmapFont.drawText(gfx, BitmapFont.getGlyphRow(rowIndex), drawX, y, 0) + BitmapFont.spaceWidth;
		int maxWidth;

		if (flagSet && rowIndex == 86) {
			// leave room for the pictograms on the right
			maxWidth = drawRightX - valueX - Display3.getImage("mess_pictograms").getWidth() - 3;
		}
		else maxWidth = drawRightX - valueX;

		BitmapFont.drawWrapped(gfx, content, valueX, y, maxWidth, 0);

		// Each section takes one row; a value that wraps does not move the rows below it down.
		return y + rowHeight;
	}
}
