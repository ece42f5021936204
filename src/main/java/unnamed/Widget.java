/*
 * Keeps one widget's rectangle, its optional padded bounds and a laid-out text label, and draws
 * them. A static `active` field holds the single widget that gets show, hide, focus and input
 * calls. Bounds fields left at Short.MIN_VALUE count as unset, so the bounds getters fall back to
 * the position and size. `layout` places the label using BitmapFont widths and grows the bounds to
 * fit it. `moveAndPaint` moves the widget, redoes the layout, then draws the frame, the label and
 * the overlay in that order.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Widget {
	// Drawing related	
	private int frame = -1;
	private int focusFrame = -1;
	public int posX, posY, width, height;
	public int padX, padY;
	public int boundsX = Short.MIN_VALUE, boundsY = Short.MIN_VALUE;
	public int boundsW = Short.MIN_VALUE, boundsH = Short.MIN_VALUE;
	public boolean enabled = true;

	// Restricted to only ONE active item at a time currently.
	public static Widget active = null;

	public Widget() {}

	/**
	 * The previous active widget gets onHide before this one becomes active and gets onShow, so at
	 * most one widget is active at any time.
	 */
	public final void show() {
		hideActive();
		active = this;
		onShow();
	}

	public final void moveOwnerNext() {
		if (owner != null) owner.moveNext();
	}

	public final void moveOwnerPrev() {
		if (owner != null) owner.movePrev();
	}
	
	public static void hideActive() {	
		if (active != null) {
			active.onHide();
			active = null;
		}
	}
	
	public static void setActiveFocus(boolean focus) {
		if (active != null) {
			if (focus) active.onFocus();
			else active.onBlur();
		}
	}

	public void onShow() {}
	public void onHide() {}
	public void onFocus() {}
	public void onBlur() {}

	public final boolean isActive() {
		if (this == active) return true;
		else return false;
	}

	public void setPosX(int posX) {
		this.posX = posX;
	}

	public void setPosY(int posY) {
		this.posY = posY;
	}

	public int getPosX() {
		return posX;
	}

	public int getPosY() {
		return posY;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}


	/**
	 * Each call adds twice the pad to the current bounds width rather than to the raw width. With
	 * width 40, setPadX(3) gives 46, and calling it again gives 52.
	 */
	public final void setPadX(int padX) {
		this.padX = padX;
		boundsX = getPosX() - padX;
		boundsW = getBoundsW() + padX * 2;
	}

	public final void setPadY(int padY) {
		this.padY = padY;
		boundsY = getPosY() - padY;
		boundsH = getBoundsH() + padY * 2;
	}

	/**
	 * With boundsX set by setPadX to posX - padX, this returns posX again.
	 */
	public final int getPaddedX() {
		return getBoundsX() + padX;
	}

	public final int getPaddedY() {
		return getBoundsY() + padY;
	}

	public final int getInnerWidth() {
		return getBoundsW() - padX * 2;
	}

	public final int getInnerHeight() {
		return getBoundsH() - padY * 2;
	}

	public final int getBoundsX() {
		if (boundsX != Short.MIN_VALUE) return boundsX;
		else return getPosX();
	}

	public final int getBoundsY() {
		if (boundsY != Short.MIN_VALUE) return boundsY;
		else return getPosY();
	}

	public final int getBoundsW() {
		if (boundsW != Short.MIN_VALUE) return boundsW;
		else return getWidth();
	}

	public final int getBoundsH() {
		if (boundsH != Short.MIN_VALUE) return boundsH;
		else return getHeight();
	}

	public final void setFrames(int frameStyle, int focusStyle) {
		frame = frameStyle;
		focusFrame = focusStyle;
	}

	// Layouting
	public short[] content = null;
	public int contentX, contentY;

	public int hGap = 5;
	public int vGap = 5;
	public int layoutMode;
	public boolean useBounds;

	// Places the content text relative to the widget and grows the bounds to fit it.
	public final void layout(short[] codes, int mode) {
		content = codes;
		layoutMode = mode;

		int labelW = BitmapFont.measureText(content);

		switch (mode) {
			case 0:
				// Content above the widget
				contentX = getPosX();
				contentY = getPosY() - vGap - BitmapFont.currentHeight;
				boundsW = Math.max(getBoundsW(), labelW);
				boundsH = Math.max(vGap + BitmapFont.currentHeight + getHeight() + padY * 2, boundsH);
				break;
			case 2:
				// Content to the left of the widget
				contentX = getPosX() - hGap - labelW;
				contentY = getPosY() + ((getHeight() - BitmapFont.currentHeight) >> 1);
				boundsW = Math.max(hGap + labelW + getWidth() + padX * 2, boundsW);
				boundsH = Math.max(getBoundsH(), BitmapFont.currentHeight);
				 break;
			case 3:
				// Content centred inside the bounds
				boundsW = Math.max(getWidth(), labelW) + padX * 2;
				boundsH = Math.max(getHeight(), BitmapFont.currentHeight) + padY * 2;
				contentX = getBoundsX() + ((boundsW - labelW) >> 1);
				contentY = getBoundsY() + ((boundsH - BitmapFont.currentHeight) >> 1);
				break;
		}

		// Taking the minimum only moves the left and top edges outward, so the bounds come to
		// include the padded label without losing an existing edge.
		boundsX = Math.min(contentX - padX, getBoundsX());
		boundsY = Math.min(contentY - padY, getBoundsY());
	}

	public ItemList owner = null;

	public static boolean dispatchInput() {
		// Input goes to the active widget, which says whether it used it, only while no pop-up list
		// holds focus.
		if (!ItemList.hasFocusedPopup() && active != null && active.handleInput()) {
			return true;
		} else {
			return false;
		}
	}

	public boolean handleInput() {
		return false;
	}

	// Draws the content text in the current font.
	public final void paintContent(Graphics g) {
		if (content != null) {
			BitmapFont.setCurrentFont(Display3.fontId);
			BitmapFont.drawText(g, content, contentX, contentY, 0);
		}
	}

	public void paint(Graphics g) {
		paintContent(g);
		paintOverlay(g);
	}

	/**
	 * The arguments are the new top-left of the bounds. The position moves by the same delta, and
	 * layout runs again for each axis that changed so the label follows.
	 */
	public void moveAndPaint(Graphics g, int boundsX, int boundsY) {
		// Move item bounds
		int dX, dY;
		if ((dX = boundsX - getBoundsX()) != 0) {
			this.boundsX = boundsX;
			setPosX(getPosX() + dX);
			// Recalculate content to new position
			if (content != null)
				layout(content, layoutMode);
		}
		if ((dY = boundsY - getBoundsY()) != 0) {
			this.boundsY = boundsY;
			setPosY(getPosY() + dY);
			// Recalculate content
			if (content != null) 
				layout(content, layoutMode);
		}

		// A value of -1 means no frame. The focus frame wins while this widget is active, and
		// useBounds picks the padded bounds or the raw rectangle.
		if (focusFrame != -1 && isActive()) {
			if (useBounds) Display3.drawFrame(g, getBoundsX(), getBoundsY(), getBoundsW(), getBoundsH(), focusFrame);
			else Display3.drawFrame(g, getPosX(), getPosY(), getWidth(), getHeight(), focusFrame);
		} else if (frame != -1) {			
			if (useBounds) Display3.drawFrame(g, getBoundsX(), getBoundsY(), getBoundsW(), getBoundsH(), frame);
			else Display3.drawFrame(g, getPosX(), getPosY(), getWidth(), getHeight(), frame);
		}

		// The frame is drawn first so the label and the overlay appear on top of it.
		paintContent(g);

		paintOverlay(g);

	}

	public void paintOverlay(Graphics g) {}

}
