package unnamed;

import com.privebex.mtclient.core.Midlet;

public final class MediaItem extends ImageLabelItem
{
    public String label;
    public static MediaItem instance;
    public static String defaultLabel;
    public static long lastShown;
    public int minInterval;
    
    static {
        MediaItem.instance = null;
        MediaItem.defaultLabel = null;
    }
    
    public MediaItem() {
        this.label = null;
        this.icon = Display3.loadIcon("play_pic");
    }
    
    public final String getLabel() {
        return (this.label != null) ? this.label : MediaItem.defaultLabel;
    }
    
    public final boolean isReady() {
        // Always ready without a label. With a label it needs a positive minInterval, and if it is
        // the last shown item, at least that much time since lastShown.
        return this.label == null || (this.minInterval > 0 && (this != MediaItem.instance || Midlet.lastFrameTime - MediaItem.lastShown >= this.minInterval));
    }
    
    /**
     * Null when both title and subtitle are null. A subtitle alone is returned without its heading
     * row.
     */
    public final short[] getContent() {
        short[] content = null;
        final short[] array = { -2 };
        final short[] array2 = { -1 };
        if (this.title != null) {
            content = BitmapFont.joinCodes(new short[][] { BitmapFont.getGlyphRow(264), array2, this.title });
        }
        if (this.subtitle != null) {
            content = ((content != null) ? BitmapFont.joinCodes(new short[][] { content, array, BitmapFont.getGlyphRow(265), array2, this.subtitle }) : this.subtitle);
        }
        return content;
    }
}
