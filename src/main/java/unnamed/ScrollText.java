/*
 * Draws one line of glyph codes inside a clip and scrolls it by direction pixels per tick. start
 * sets the anchor-adjusted origin and clip, then measures the text; tick waits delay ms after
 * start or a reset, first widens the clip by one pixel on each side until it matches the line
 * width, then moves the text. In mode 0 a second copy follows after gapSize pixels so the text
 * loops; in mode 1 the scroll stops at the end and, delay ms later, jumps back to the start.
 * paintOverlay draws the visible glyph run of each copy inside the clip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollText extends Widget {
    public int mode = 0;
    public int delay = 1000;
    private long lastTime;
    private int end;
    private int scrollOffset;
    private int firstIndex;
    private int visibleCount;
    private int secondX = -1;
    private int secondIndex;
    private short[] segments = null;
    private int clipStart;
    private int clipY;
    private int clipWidth;
    private int lineWidth;
    private int segmentsTotal;
    private int direction = -1;
    private int gapSize = 10;
    private int accumWidth;
    private int totalWidth;
    private int lastIndex;
    private int originX;
    private boolean paused;

    /**
     * clipW outside 1 to lineWidth-1 falls back to the full line width; the flags are Graphics
     * anchor bits.
     */
    private void setBounds(int x, int y, int width, int clipW, int flags) {
        this.clipY = y;
        this.lineWidth = width;
        this.clipWidth = (clipW > 0 && clipW < this.lineWidth) ? clipW : this.lineWidth;
        if ((flags & Graphics.RIGHT) != 0) {
            this.originX = x - this.lineWidth;
        } else if ((flags & Graphics.HCENTER) != 0) {
            this.originX = x - (this.lineWidth >> 1);
        } else {
            this.originX = x;
        }
        if ((flags & Graphics.BOTTOM) != 0) {
            this.posY = this.clipY = y - BitmapFont.currentHeight;
        } else if ((flags & Graphics.VCENTER) != 0) {
            this.posY = this.clipY = y - (BitmapFont.currentHeight >> 1);
        } else {
            this.posY = this.clipY = y;
        }
        // The clip is centered in the line: originX 10, lineWidth 100, clipWidth 60 give clipStart
        // 30.
        this.clipStart = this.originX + (this.lineWidth - this.clipWidth >> 1);
    }

    private void setSegments(short[] segs) {
        this.segments = segs;
        this.segmentsTotal = BitmapFont.measureText(segs);
        this.scrollOffset = this.originX;
        this.end = this.scrollOffset + this.segmentsTotal;
        this.firstIndex = 0;
        this.secondIndex = 0;
        this.lastIndex = 0;
        this.accumWidth = 0;
        // Counts how many glyphs fill the line width; a text narrower than lineWidth is
        // counted to its last glyph.
        while (this.accumWidth < this.lineWidth && this.lastIndex < segs.length) {
            this.accumWidth += BitmapFont.measureGlyph(segs[this.lastIndex++]);
        }
        // Kept so tick can restore accumWidth when it resets after a pause.
        this.totalWidth = this.accumWidth;
        this.visibleCount = this.lastIndex;
        this.secondX = -1;
        this.lastTime = System.currentTimeMillis();
    }

    public final void start(short[] segs, int x, int y, int lineWidth, int clipWidth, int flags) {
        this.setBounds(x, y, lineWidth, clipWidth, flags);
        this.setSegments(segs);
    }

    public final int getWidth() {
        return this.lineWidth;
    }

    public final int getHeight() {
        return BitmapFont.currentHeight;
    }

    public final void tick() {
        if (System.currentTimeMillis() - this.lastTime < this.delay) {
            return;
        }
        // Reset after the mode 1 pause: back to the start and wait another delay.
        if (this.paused) {
            this.paused = false;
            this.scrollOffset = this.originX;
            this.visibleCount = this.lastIndex;
            this.firstIndex = 0;
            this.secondX = -1;
            this.secondIndex = 0;
            this.end = this.scrollOffset + this.segmentsTotal;
            this.lastTime = System.currentTimeMillis();
            this.accumWidth = this.totalWidth;
            return;
        }
        // While the clip is narrower than the line, clipStart moves left by direction but never
        // past originX, and no text moves.
        if (this.clipWidth < this.lineWidth) {
            this.clipWidth = Math.min(this.lineWidth, this.clipWidth + Math.abs(this.direction << 1));
            this.scrollOffset = this.clipStart = Math.max(this.clipStart + this.direction, this.originX);
            return;
        }
        this.scrollOffset += this.direction;
        this.end += this.direction;
        // accumWidth shrinks as the text moves left, letting glyphs be added on the right as room
        // opens.
        this.accumWidth += this.direction;
        if (this.secondX >= 0) {
            // a second copy of the text follows the first one
            this.secondX += this.direction;
            // Glyphs that have scrolled fully left of clipStart are skipped, with scrollOffset
            // advanced past each so drawing starts at the first visible glyph.
            int gapToClip = this.clipStart - this.scrollOffset;
            int width = BitmapFont.measureGlyph(this.segments[this.firstIndex]);
            while (width < gapToClip && this.firstIndex < this.segments.length - 1) {
                this.scrollOffset += BitmapFont.measureGlyph(this.segments[this.firstIndex]);
                width += BitmapFont.measureGlyph(this.segments[++this.firstIndex]);
            }
            this.visibleCount = this.segments.length - this.firstIndex;
            if (this.secondX < this.clipStart + this.clipWidth) {
                int idx;
                for (idx = this.secondIndex - 1; this.accumWidth < this.lineWidth && idx < this.segments.length - 1; this.accumWidth += BitmapFont.measureGlyph(this.segments[++idx])) {}
                this.secondIndex = idx + 1;
                // When the copy reaches clipStart it becomes the main text and the copy state is
                // cleared.
                if (this.secondX <= this.clipStart) {
                    this.scrollOffset = this.secondX;
                    this.visibleCount = this.lastIndex + 1;
                    this.firstIndex = 0;
                    this.secondX = -1;
                    this.secondIndex = 0;
                }
            }
        } else {
            int lastVisible = this.firstIndex + this.visibleCount - 1;
            int gapToClip = this.clipStart - this.scrollOffset;
            int width = BitmapFont.measureGlyph(this.segments[this.firstIndex]);
            while (width < gapToClip && this.firstIndex < this.segments.length - 1) {
                this.scrollOffset += BitmapFont.measureGlyph(this.segments[this.firstIndex]);
                width += BitmapFont.measureGlyph(this.segments[++this.firstIndex]);
            }
            while (this.accumWidth < this.lineWidth && lastVisible < this.segments.length - 1) {
                this.accumWidth += BitmapFont.measureGlyph(this.segments[++lastVisible]);
            }
            this.visibleCount = lastVisible - this.firstIndex + 1;
            // The text's right end is now inside the clip.
            if (this.end <= this.clipStart + this.clipWidth) {
                if (this.mode == 0) {
                    // The copy starts gapSize pixels after the text's end, and end moves to the
                    // copy's end.
                    this.end = (this.secondX = this.end + this.gapSize) + this.segmentsTotal;
                    this.secondIndex = 1;
                } else if (this.mode == 1) {
                    this.paused = true;
                    this.lastTime = System.currentTimeMillis();
                }
            }
        }
    }

    public final void paintOverlay(Graphics graphics) {
        graphics.setClip(this.clipStart, this.clipY, this.clipWidth, BitmapFont.paddedHeight);
        BitmapFont.drawRun(graphics, this.segments, this.firstIndex, this.visibleCount, this.scrollOffset, this.clipY, 0);
        // secondIndex is 0 while no copy exists.
        BitmapFont.drawRun(graphics, this.segments, 0, this.secondIndex, this.secondX, this.clipY, 0);
    }
}
