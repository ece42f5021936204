package unnamed;

import com.privebex.mtclient.core.Midlet;

public final class MediaItem extends ImageLabelItem
{
    public String missingText;
    public String code;
    public static MediaItem pendingItem;
    public static String pendingName;
    public static long pendingTime;
    public int lifetime;
    
    static {
        MediaItem.pendingItem = null;
        MediaItem.pendingName = null;
    }
    
    public MediaItem() {
        this.missingText = null;
        this.icon = Display3.loadImage("play_pic");
    }
    
    public final String getUrl() {
        return this.isLocked() ? null : MediaItem.pendingName;
    }
    
    public final boolean isLocked() {
        // Locked until op 47 has resolved a URL: the shared pendingName holds while this is the
        // pendingItem and less than lifetime has passed since pendingTime. A refused item keeps
        // the reason in missingText instead.
        return this != MediaItem.pendingItem || Midlet.lastFrameTime - MediaItem.pendingTime >= this.lifetime;
    }
    
    /**
     * Null when both title and caption are null. A caption alone is returned without its heading
     * row.
     */
    public final short[] getContent() {
        short[] content = null;
        final short[] lineBreak = { BitmapFont.SC_EOL };
        final short[] space = { BitmapFont.SC_SPACE };
        if (this.title != null) {
            content = BitmapFont.joinCodes(new short[][] { BitmapFont.getGlyphRow(264), space, this.title });
        }
        if (this.caption != null) {
            content = ((content != null) ? BitmapFont.joinCodes(new short[][] { content, lineBreak, BitmapFont.getGlyphRow(265), space, this.caption }) : this.caption);
        }
        return content;
    }
}
