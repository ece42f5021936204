/*
 * Draws one animated image at its position minus an anchor. advanceFrame steps a sequence of frame
 * indices, wraps to 0 and reports the wrap. draw handles four layouts: separate images, sheet
 * parts with offsets, equal-width strips on one sheet, or explicit sheet rectangles.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

	private Image[] frames = null;
	private Image sheet = null;
	public short frameWidth, frameHeight;
	public short[][] frameRects = null;
	public short[][] frameSheetRects = null;
	public byte[][][] frameParts = null;
	private byte frameCount;
	public byte currentIndex;
	public byte[] sequence = null;
	private short anchorX, anchorY;
	public short positionX, positionY;
	public byte transform;


	private void resetState() {

		frameWidth = frameHeight = 0;
		frameCount = currentIndex = transform = 0;
		anchorX = anchorY = positionX = positionY = 0;
	}

	private Sprite () {

	}

	public Sprite (Image[] frames) {

		resetState();
		this.frames = frames;
		frameCount = (byte)frames.length;

		byte[] seq = new byte[frameCount];
		// The default sequence plays every frame once, in order, from 0 to frameCount - 1.
		for ( byte i = 0; i < frameCount; ++i ) seq[i] = i;
		setSequence(seq);
		// The size comes from the first frame, so an empty array fails here.
		frameWidth = (short)frames[0].getWidth();
		frameHeight = (short)frames[0].getHeight();
	}

	public final void setAnchor (short x, short y) {

		anchorX = x;
		anchorY = y;
		// transform 2 is drawn mirrored
		if ( transform == 2 && frameSheetRects == null )
		{
			// Mirroring flips the anchor across the frame width: with width 20 and anchor x 5, it
			// becomes 15. Sheets with parts are mirrored part by part in draw instead.
			if ( sheet != null ) anchorX = (short)(frameWidth - anchorX);
			else anchorX = (short)(frames[sequence[currentIndex]].getWidth() - anchorX);
		}
	}

	public final void setPosition (short x, short y) {

		positionX = x;
		positionY = y;
	}

	private void setSequence (byte[] seq) {

		if ( seq == null )
		{
			byte[] defaultSeq = new byte[frameCount];
			for ( byte i = 0; i < frameCount; ++i ) defaultSeq[i] = i;
			sequence = defaultSeq;
		}
		else sequence = seq;
		currentIndex = 0;
	}

	public final boolean advanceFrame() {

		++currentIndex;
		if ( currentIndex >= sequence.length )
		{
			currentIndex = 0;
			return true;
		}
		return false;
	}

	public final int getDrawX() {

		return positionX - anchorX;
	}

	public final int getDrawY() {

		return positionY - anchorY;
	}

	public final void draw (Graphics g) {

		final short drawX = (short)(positionX - anchorX);
		final short drawY = (short)(positionY - anchorY);

		if(sheet == null) {
			final Image frame = frames[sequence[currentIndex]];
			GameCanvas.drawRegion(g, frame, 0, 0, frame.getWidth(), frame.getHeight(), transform, drawX, drawY, 0);
		}
		else if(frameSheetRects != null) {
			final byte[][] parts = frameParts[sequence[currentIndex]];
			// The loop stops at length - 1, so the last part entry is not drawn.
			for ( int p = 0, partCount = parts.length - 1; p < partCount; p++ )
			{
				short[] src = frameSheetRects[parts[p][0]];
				// For transform 2 each part is reflected about positionX: its left edge is 2 *
				// positionX - (drawX + offset) - width. With positionX 50, drawX 40, offset 4 and
				// width 10, the part lands at x 46.
				if( transform != 2 ) GameCanvas.drawRegion(g, sheet, src[0], src[1], src[2], src[3], transform, drawX + parts[p][1], drawY + parts[p][2], 0);
				else GameCanvas.drawRegion(g, sheet, src[0], src[1], src[2], src[3], transform, (positionX << 1) - (drawX + parts[p][1]) - src[2], drawY + parts[p][2], 0);
			}
		}
		else if(frameRects == null) {
			final int idx = sequence[currentIndex];
			GameCanvas.drawRegion(g, sheet, idx * frameWidth, 0, frameWidth, frameHeight, transform, drawX, drawY, 0);
		}
		else {
			final short[] src = frameRects[sequence[currentIndex]];
			final int fx = src[0];
			final int fy = src[1];
			final int fw = src[2];
			final int fh = src[3];

			GameCanvas.drawRegion(g, sheet, fx, fy, fw, fh, transform, drawX, drawY, 0);
		}
	}
}
