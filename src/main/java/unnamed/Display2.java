package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base for features. Features with a non-negative id are kept in a static registry. One is current
 * at a time, and a feature entered from another returns to it on exit.
 */
public abstract class Display2 implements RequestListener, ItemListener
{
    private static Display2 current;
    public static int state;
    public ItemList panel;
    public static TileMapView sharedTable;
    public static short[][] iconTable;
    public static int gridColumns;
    public static int gridWidth;
    public static int maxItems;
    private static Hashtable registry;
    private boolean[] flags;
    private int flagMode;
    public int[] indices;
    public short[][] texts;
    public short id = -1;
    public short[][] rowTexts;
    public int height;
    public int width;
    public int totalCount;
    public Display2 parent;
    public ItemList savedA;
    public ItemList savedB;
    public short[] savedC;
    public int savedIndex;
    public static String[] monthNames;
    
    static {
        Display2.current = null;
        Display2.state = -1;
        Display2.sharedTable = new TileMapView();
        Display2.iconTable = (short[][])null;
        // Counts icon cells that fit in the available height. Example: 200 px, spacing 4, icon 40
        // gives 204/44 = 4 columns, and gridWidth 4*40+3*4 = 172.
        Display2.gridColumns = (Display3.bottomY - Display3.footerHeight - Display3.barHeight - 6 + ItemList.defaultRowSpacing) / (Display3.iconSize + ItemList.defaultRowSpacing);
        Display2.gridWidth = Display2.gridColumns * Display3.iconSize + (Display2.gridColumns - 1) * ItemList.defaultRowSpacing;
        Display2.maxItems = 10;
        Display2.registry = new Hashtable();
        Display2.monthNames = new String[] { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
    }
    
    /**
     * Negative ids are not registered. A repeated id throws.
     */
    public static void register(final Display2 display2) {
        if (display2.id < 0) {
            return;
        }
        final Short n = new Short(display2.id);
        if (Display2.registry.containsKey(n)) {
            throw new IllegalArgumentException("Feature ID collision!!!");
        }
        Display2.registry.put(n, display2);
    }
    
    public static Display2 find(final short n) {
        if (n < 0) {
            throw new IllegalArgumentException("Feature ID must be a non negative num!");
        }
        return (Display2)Display2.registry.get(new Short(n));
    }
    
    /**
     * Format is a count, then per entry: id, flag mode, flag count and flags. Each stored id must
     * already be registered, or the lookup yields null here. A disabled feature's home row can't
     * be selected.
     */
    public static void readState(final DataInputStream dataInputStream) throws IOException {
        for (short n = dataInputStream.readShort(), n2 = 0; n2 < n; ++n2) {
            final Display2 value = find(dataInputStream.readShort());
            final short n3 = dataInputStream.readShort();
            final boolean[] array = new boolean[dataInputStream.readShort()];
            for (int i = 0; i < array.length; ++i) {
                array[i] = dataInputStream.readBoolean();
            }
            value.setFlags(array, n3);
        }
        for (int i = 0; i < Display3.startScreen.itemCount; ++i) {
            Display3.startScreen.setEnabledAt(i, find((short)Display3.startScreen.values[i]).isEnabled());
        }
    }
    
    /**
     * Mirrors readState. Every registered feature must have had setFlags called, since flags is
     * read unconditionally.
     */
    public static void writeState(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeShort(Display2.registry.size());
        final Enumeration<Display2> elements = Display2.registry.elements();
        while (elements.hasMoreElements()) {
            final Display2 display2;
            dataOutputStream.writeShort((display2 = elements.nextElement()).id);
            dataOutputStream.writeShort(display2.flagMode);
            final int length = display2.flags.length;
            dataOutputStream.writeShort(length);
            for (int i = 0; i < length; ++i) {
                dataOutputStream.writeBoolean(display2.flags[i]);
            }
        }
    }
    
    public final void setFlags(final boolean[] flags, final int flagMode) {
        this.flags = flags;
        this.flagMode = flagMode;
        this.onInit();
    }
    
    public void onInit() {
    }
    
    /**
     * Unregistered features are always enabled. Registered ones need a non-zero flag mode.
     */
    public final boolean isEnabled() {
        return this.id < 0 || this.flagMode != 0;
    }
    
    public final boolean isFlagSet(final short n) {
        return this.flags[n] != false;
    }
    
    public static Display2 current() {
        return Display2.current;
    }
    
    public static void drawScrollArrows(final Graphics graphics, final ItemList list) {
        final int n = list.getBoundsX() - Display3.arrowWidth / 2;
        if (list.topRow > 0) {
            Display3.drawArrow(graphics, n, list.getBoundsY() - 3, 36, 0);
        }
        if (list.topRow + list.visibleRows < list.itemCount) {
            Display3.drawArrow(graphics, n, list.getBoundsY() + list.getBoundsH() + 3, 20, 1);
        }
    }
    
    /**
     * State to restore is saved only when a parent is given. Without one, current is simply
     * replaced.
     */
    public final void enter(final Display2 parent) {
        if (parent != null) {
            this.parent = parent;
            this.savedIndex = Display2.state;
            this.savedC = Display3.defaultColors;
            this.savedA = ItemList.getFocused();
            this.savedB = ItemList.getPending();
        }
        Display2.current = this;
        this.onEnter();
    }
    
    /**
     * With a parent, that parent becomes current again and gets the saved index, lists and colours
     * back. Otherwise control returns to the start screen. The key queue is unblocked in both
     * cases.
     */
    public static void exit() {
        final Display2 parent;
        if ((parent = Display2.current.parent) != null) {
            parent.setState(Display2.current.savedIndex, Display2.current.savedA, Display2.current.savedB, Display2.current.savedC);
            Display2.current.parent = null;
            Display2.current = parent;
        }
        else {
            Display3.setScreen(5, Display3.startScreen, null);
            Display3.navigate(0, 8);
        }
        KeyInput.setQueueBlocked(false);
        KeyInput.releaseCurrentKey();
    }
    
    public final void setState(final int state, final ItemList list, final ItemList list2, final short[] array) {
        Display2.state = state;
        Display3.sendEvent(112, list, list2);
        Display3.sendCommand(this.getId(), array);
    }
    
    public abstract void onEnter();
    
    public abstract void onUpdate();
    
    public abstract void paint(final Graphics p0);
    
    public abstract int getId();
    
    public void writeOperation(final int n, final DataOutputStream dataOutputStream) throws IOException {
    }
    
    public void onResultFlagged(final int n, final int n2, final short[] array, final boolean b) {
        Navigator.setActive(false);
        Display3.sendData(array, b ? (byte)2 : (byte)1, -1);
    }
    
    public abstract void onResult(final int p0, final int p1, final short[] p2);
    
    public final void onData(final int n, final short[] array) {
        if (n == 51 || n == 52 || n == 53 || n == 54) {
            Display3.showDialog(this, -100, -1, BitmapFont.getGlyphRow(258), BitmapFont.getGlyphRow(259), n, array);
        }
    }
    
    public final boolean supports(final int n) {
        return (n == 51 || n == 52 || n == 53 || n == 54) && SaveManager.savedFlags == null;
    }
    
    public static void handleCommand(final int n) {
        if (n == -100) {
            SaveManager.savedTags = SaveManager.tempA;
        }
    }
    
    public final void onPush(final short[] array) {
        Display3.sendData(array, (byte)2, 3);
    }
    
    public static String getDateText() {
        final Calendar instance = Calendar.getInstance();
        // Calendar fields 2, 5 and 1 are MONTH, DAY_OF_MONTH and YEAR. MONTH is 0-based, so it
        // indexes monthNames directly.
        return new StringBuffer().append(Display2.monthNames[instance.get(2)]).append(" ").append(instance.get(5)).append(", ").append(instance.get(1)).toString();
    }
    
    public void onItemEvent(final ItemList list, final int n, final int n2, final Object o) {
    }
    
    public void onItemChanged(final ItemList list, final int n) {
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
     * Rebuilds rowTexts with a count suffix for each index whose stored count is non-zero. Zero
     * counts are skipped, and counts stays null if no key is found.
     */
    public final void onReset() {
        if (this.panel == null || this.indices == null) {
            return;
        }
        this.totalCount = 0;
        this.height = 0;
        this.width = 0;
        final Vector vector = new Vector();
        int[] counts = null;
        final int n = Display3.menuGap * 2;
        BitmapFont.setCurrentFont(Display3.font);
        for (int i = 0; i < this.indices.length; ++i) {
            if (this.indices[i] >= 0) {
                final Integer n2 = MessageList.hashKey(SaveManager.currentName, this.indices[i], SaveManager.activeSlot);
                final Integer value;
                if ((value = (Integer)MessageList.countKeys.get(n2)) != null) {
                    if (counts == null) {
                        counts = new int[this.indices.length];
                    }
                    int int1;
                    if ((int1 = value) == 0) {
                        continue;
                    }
                    counts[i] = int1;
                    final short[] encodeString = BitmapFont.encodeString(new StringBuffer().append(" (").append(int1).append(")").toString());
                    final int measureText = BitmapFont.measureText(encodeString);
                    final int measureFit;
                    final int n3;
                    short[] array;
                    // the upper 16 bits of measureFit hold the number of glyphs that fit
                    if ((n3 = (measureFit = BitmapFont.measureFit(this.texts[i], Display3.maxTextWidth - measureText, true)) >> 16) != this.texts[i].length) {
                        // Fitting glyphs, three ellipsis codes, then the suffix. 10 glyphs with "
                        // (7)" give 17 codes.
                        final short[] truncated = new short[(measureFit >> 16) + 3 + encodeString.length];
                        System.arraycopy(this.texts[i], 0, truncated, 0, n3);
                        System.arraycopy(BitmapFont.ellipsis, 0, truncated, n3, 3);
                        System.arraycopy(encodeString, 0, truncated, n3 + 3, encodeString.length);
                        array = truncated;
                    }
                    else {
                        array = BitmapFont.joinCodes(new short[][] { this.texts[i], encodeString });
                    }
                    // height keeps the widest measured row plus twice menuGap.
                    this.height = Math.max(this.height, BitmapFont.measureTextWithFont(array, 0, array.length, 0) + n);
                    this.totalCount += int1;
                    vector.addElement(array);
                }
            }
        }
        if (!vector.isEmpty()) {
            this.rowTexts = new short[vector.size()][];
            final Vector<short[]> vector2 = vector;
            vector2.copyInto(this.rowTexts);
            // Example: 3 rows of 20 px, rowGap 2, menuGap 4 give 60+4+8 = 72.
            this.width = vector2.size() * Display3.itemHeightPx + (vector2.size() - 1) * Display3.rowGap + n;
        }
        else {
            this.rowTexts = (short[][])null;
        }
        this.panel.counts = counts;
        System.gc();
    }
}
