/*
 * Base for screens (features). Each subclass supplies enter, update, paint and request-result
 * hooks, and registers under a non-negative id in a static table. enter makes a screen current
 * and, when it is given a parent, saves the shared state index, focused list, pending menu and
 * title so that exit can hand them back. Without a parent, exit falls back to the start screen.
 * readState and writeState persist each registered feature's flag mode and flags by id, and
 * readState then enables or disables the start screen rows to match. onReset turns the indices and
 * texts arrays into count-annotated rows for the panel.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Display2 implements RequestListener, ItemListener
{
    /**
     * The screen whose hooks are live. enter sets it, and exit replaces it with its parent when
     * there is one.
     */
    private static Display2 current;
    /**
     * Shared index that enter copies into the child's savedIndex, and that setState writes back on
     * exit.
     */
    public static int state;
    public ItemList panel;
    public static TileMapView sharedRenderer;
    /**
     * Passed with sharedRenderer to Navigator's detail pane when that pane is first built.
     */
    public static short[][] sharedPages;
    /**
     * Icons that fit down the space between bars. Adding one spacing to the numerator accounts for
     * n icons having only n-1 gaps. Example: bottomY 200, footerHeight 20, barHeight 14, spacing
     * 4, iconSize 36 gives 164 / 40 = 4, and gridWidth becomes 4 * 36 + 3 * 4 = 156.
     */
    public static int gridColumns;
    public static int gridWidth;
    public static int maxItems;
    /**
     * Maps a boxed Short id to its feature. Features with a negative id never get an entry.
     */
    private static Hashtable registry;
    private boolean[] flags;
    /**
     * Zero disables a registered feature; see isEnabled.
     */
    private int flagMode;
    /**
     * Parallel to texts. An entry below zero is skipped by onReset.
     */
    public int[] indices;
    public short[][] texts;
    public short id = -1;
    /**
     * Built by onReset. It holds only rows whose stored count is non-zero, so its indices do not
     * line up with indices or texts.
     */
    public short[][] rowTexts;
    public int rowsWidth;
    public int rowsHeight;
    public int totalCount;
    /**
     * Set only by enter with a non-null parent, and cleared by exit once control has moved back.
     */
    public Display2 parent;
    public ItemList savedFocus;
    public ItemList savedMenu;
    public short[] savedTitle;
    public int savedIndex;
    public static String[] monthNames;
    
    static {
        Display2.current = null;
        Display2.state = -1;
        Display2.sharedRenderer = new TileMapView();
        Display2.sharedPages = null;
        Display2.gridColumns = (Display3.bottomY - Display3.footerHeight - Display3.barHeight - 6 + ItemList.defaultRowSpacing) / (Display3.iconSize + ItemList.defaultRowSpacing);
        Display2.gridWidth = Display2.gridColumns * Display3.iconSize + (Display2.gridColumns - 1) * ItemList.defaultRowSpacing;
        Display2.maxItems = 10;
        Display2.registry = new Hashtable();
        Display2.monthNames = new String[] { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
    }
    
    /**
     * A negative id is silently ignored, and a second feature with an id already present throws
     * instead of replacing the first.
     */
    public static void register(final Display2 feature) {
        if (feature.id < 0) {
            return;
        }
        final Short key = new Short(feature.id);
        if (Display2.registry.containsKey(key)) {
            throw new IllegalArgumentException("Feature ID collision!!!");
        }
        Display2.registry.put(key, feature);
    }
    
    /**
     * Returns null for a non-negative id that was never registered.
     */
    public static Display2 find(final short id) {
        if (id < 0) {
            throw new IllegalArgumentException("Feature ID must be a non negative num!");
        }
        return (Display2)Display2.registry.get(new Short(id));
    }
    
    /**
     * Format is a count, then per entry: id, flag mode, flag count and flags. Each stored id must
     * already be registered, or the lookup yields null here. A disabled feature's home row can't
     * be selected.
     */
    public static void readState(final DataInputStream dataInputStream) throws IOException {
        // The count is read once up front. Each entry is then read in the order writeState wrote
        // it.
        for (short count = dataInputStream.readShort(), entry = 0; entry < count; ++entry) {
            final Display2 feature = find(dataInputStream.readShort());
            final short flagMode = dataInputStream.readShort();
            final boolean[] flags = new boolean[dataInputStream.readShort()];
            for (int i = 0; i < flags.length; ++i) {
                flags[i] = dataInputStream.readBoolean();
            }
            // setFlags also runs the feature's onInit, so each stored feature initialises only
            // after its flags are in place.
            feature.setFlags(flags, flagMode);
        }
        // Each start screen value is used as a feature id. Every value must be registered, because
        // find rejects a negative id and yields null for an unknown one.
        for (int i = 0; i < Display3.startScreen.itemCount; ++i) {
            Display3.startScreen.setEnabledAt(i, find((short)Display3.startScreen.values[i]).isEnabled());
        }
    }
    
    /**
     * Hashtable enumeration order is unspecified, but readState matches entries by id, so the
     * order does not matter. Every registered feature must already have flags set, because
     * flags.length is read here.
     */
    public static void writeState(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeShort(Display2.registry.size());
        final Enumeration<Display2> elements = Display2.registry.elements();
        while (elements.hasMoreElements()) {
            final Display2 feature = elements.nextElement();
            dataOutputStream.writeShort(feature.id);
            dataOutputStream.writeShort(feature.flagMode);
            final int length = feature.flags.length;
            dataOutputStream.writeShort(length);
            for (int i = 0; i < length; ++i) {
                dataOutputStream.writeBoolean(feature.flags[i]);
            }
        }
    }
    
    /**
     * Keeps the caller's array itself, so later changes to that array show through isFlagSet.
     */
    public final void setFlags(final boolean[] flags, final int flagMode) {
        this.flags = flags;
        this.flagMode = flagMode;
        this.onInit();
    }
    
    public void onInit() {
    }
    
    public final boolean isEnabled() {
        // An unregistered feature (negative id) counts as enabled whatever its flag mode.
        return this.id < 0 || this.flagMode != 0;
    }
    
    /**
     * The index must be below the length of the array given to setFlags.
     */
    public final boolean isFlagSet(final short index) {
        return this.flags[index];
    }
    
    public static Display2 current() {
        return Display2.current;
    }
    
    /**
     * The up arrow shows when rows are hidden above, and the down arrow when rows are hidden
     * below. Example: topRow 2, visibleRows 5, itemCount 7 gives the up arrow only.
     */
    public static void drawScrollArrows(final Graphics graphics, final ItemList list) {
        final int x = list.getBoundsX() - Display3.arrowWidth / 2;
        if (list.topRow > 0) {
            Display3.drawArrow(graphics, x, list.getBoundsY() - 3, 36, 0);
        }
        if (list.topRow + list.visibleRows < list.itemCount) {
            Display3.drawArrow(graphics, x, list.getBoundsY() + list.getBoundsH() + 3, 20, 1);
        }
    }
    
    /**
     * With a null parent nothing is saved and any earlier parent link stays. The saving happens
     * before current changes, so it captures the caller's screen.
     */
    public final void enter(final Display2 parent) {
        if (parent != null) {
            this.parent = parent;
            this.savedIndex = Display2.state;
            this.savedTitle = Display3.currentTitle;
            this.savedFocus = ItemList.getFocused();
            this.savedMenu = ItemList.getPending();
        }
        Display2.current = this;
        // current is already this when onEnter runs, so current() inside the hook returns the new
        // screen.
        this.onEnter();
    }
    
    /**
     * With a parent, that parent becomes current again and gets the saved index, lists and title
     * back. Otherwise control returns to the start screen. The key queue is unblocked in both
     * cases.
     */
    public static void exit() {
        final Display2 parent;
        if ((parent = Display2.current.parent) != null) {
            // The values restored to the parent are the ones saved on the screen being left, not
            // on the parent.
            parent.setState(Display2.current.savedIndex, Display2.current.savedFocus, Display2.current.savedMenu, Display2.current.savedTitle);
            // The link is cleared so that a later exit from the parent does not return here.
            Display2.current.parent = null;
            Display2.current = parent;
        }
        else {
            Display3.switchScreen(5, Display3.startScreen, null);
            Display3.navigate(0, 8);
        }
        KeyInput.setQueueBlocked(false);
        KeyInput.releaseCurrentKey();
    }
    
    /**
     * Writes the shared index first, then switches screens and sets the title under this
     * subclass's getId.
     */
    public final void setState(final int state, final ItemList focus, final ItemList menu, final short[] title) {
        Display2.state = state;
        Display3.switchScreen(112, focus, menu);
        Display3.setTitle(this.getId(), title);
    }
    
    public abstract void onEnter();
    
    public abstract void onUpdate();
    
    public abstract void paint(final Graphics graphics);
    
    public abstract int getId();
    
    public void writeOperation(final int operation, final DataOutputStream dataOutputStream) throws IOException {
    }
    
    /**
     * Default handling closes Navigator's detail overlay and shows the message, styled by whether
     * the result failed.
     */
    public void onResultFlagged(final int operation, final int param, final short[] message, final boolean failed) {
        Navigator.setActive(false);
        Display3.showMessage(message, failed ? (byte)2 : (byte)1, -1);
    }
    
    public abstract void onResult(final int operation, final int param, final short[] data);
    
    public final void onData(final int operation, final short[] data) {
        // Only operations 51 to 54 open a dialog; supports accepts the same four. The dialog is
        // tagged -100, the value handleCommand acts on.
        if (operation == 51 || operation == 52 || operation == 53 || operation == 54) {
            Display3.showDialog(this, -100, -1, BitmapFont.getGlyphRow(258), BitmapFont.getGlyphRow(259), operation, data);
        }
    }
    
    public final boolean supports(final int operation) {
        // True only for those four operations, and only while SaveManager.savedFlags is null.
        return (operation == 51 || operation == 52 || operation == 53 || operation == 54) && SaveManager.savedFlags == null;
    }
    
    public static void handleCommand(final int command) {
        if (command == -100) {
            // Staged tags become the saved tags by reference; no copy is made.
            SaveManager.savedTags = SaveManager.stagedTags;
        }
    }
    
    public final void onPush(final short[] message) {
        Display3.showMessage(message, (byte)2, 3);
    }
    
    public static String getDateText() {
        final Calendar instance = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so it indexes monthNames directly, followed by the day of
        // the month and the year.
        return new StringBuffer().append(Display2.monthNames[instance.get(2)]).append(" ").append(instance.get(5)).append(", ").append(instance.get(1)).toString();
    }
    
    public void onItemEvent(final ItemList list, final int index, final int value, final Object item) {
    }
    
    public void onItemChanged(final ItemList list, final int index) {
    }
    
    public void onStartReached(final ItemList list) {
    }
    
    public void onEndReached(final ItemList list) {
    }
    
    public void onFocus(final ItemList list) {
    }
    
    public void onBlur(final ItemList list) {
    }
    
    public boolean isBusy() {
        return false;
    }
    
    public void tick() {
    }
    
    public void onPause() {
    }
    
    /**
     * Nothing is rebuilt without a panel and indices, and earlier results are then left as they
     * were. Otherwise totals reset and every row is rebuilt from the counts stored in
     * MessageList.countKeys.
     */
    public final void onReset() {
        if (this.panel == null || this.indices == null) {
            return;
        }
        this.totalCount = 0;
        this.rowsWidth = 0;
        this.rowsHeight = 0;
        final Vector rows = new Vector();
        int[] counts = null;
        final int margins = Display3.menuGap * 2;
        BitmapFont.setCurrentFont(Display3.font);
        for (int i = 0; i < this.indices.length; ++i) {
            if (this.indices[i] >= 0) {
                // The lookup key combines the current save name, this entry's index and the active
                // slot.
                final Integer key = MessageList.hashKey(SaveManager.currentName, this.indices[i], SaveManager.activeSlot);
                final Integer stored;
                if ((stored = (Integer)MessageList.countKeys.get(key)) != null) {
                    // Allocated on the first found count. If no entry has a stored count,
                    // panel.counts ends up null.
                    if (counts == null) {
                        counts = new int[this.indices.length];
                    }
                    int count;
                    // A stored zero gives no row, and counts[i] stays 0.
                    if ((count = stored) == 0) {
                        continue;
                    }
                    counts[i] = count;
                    // Example: a count of 12 gives the suffix " (12)".
                    final short[] suffix = BitmapFont.encodeString(new StringBuffer().append(" (").append(count).append(")").toString());
                    final int suffixWidth = BitmapFont.measureText(suffix);
                    final int measureFit;
                    final int fitCount;
                    short[] row;
                    // the upper 16 bits of measureFit hold the number of glyphs that fit
                    if ((fitCount = (measureFit = BitmapFont.measureFit(this.texts[i], Display3.maxTextWidth - suffixWidth, true)) >> 16) != this.texts[i].length) {
                        // When only part of the text fits beside the suffix, the row becomes the
                        // fitting glyphs, the 3-code ellipsis and then the suffix. Example: 14
                        // glyphs fit and the suffix is 5 codes, so the row is 22 codes.
                        final short[] truncated = new short[(measureFit >> 16) + 3 + suffix.length];
                        System.arraycopy(this.texts[i], 0, truncated, 0, fitCount);
                        System.arraycopy(BitmapFont.ellipsis, 0, truncated, fitCount, 3);
                        System.arraycopy(suffix, 0, truncated, fitCount + 3, suffix.length);
                        row = truncated;
                    }
                    else {
                        // The whole text fits within the width left after the suffix, so the two
                        // are simply joined.
                        row = BitmapFont.joinCodes(new short[][] { this.texts[i], suffix });
                    }
                    // rowsWidth keeps the widest measured row plus twice menuGap.
                    this.rowsWidth = Math.max(this.rowsWidth, BitmapFont.measureTextWithFont(row, 0, row.length, 0) + margins);
                    this.totalCount += count;
                    rows.addElement(row);
                }
            }
        }
        if (!rows.isEmpty()) {
            this.rowTexts = new short[rows.size()][];
            rows.copyInto(this.rowTexts);
            // The height counts one gap fewer than rows plus both margins. Example: 3 rows,
            // itemHeightPx 16, rowGap 2 and menuGap 4 give 48 + 4 + 8 = 60.
            this.rowsHeight = rows.size() * Display3.itemHeightPx + (rows.size() - 1) * Display3.rowGap + margins;
        }
        else {
            this.rowTexts = null;
        }
        this.panel.counts = counts;
        System.gc();
    }
}
