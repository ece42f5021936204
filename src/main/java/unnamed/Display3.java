package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.privebex.mtclient.core.Midlet;

/**
 * Screen manager and skin: start-up, key dispatch and rendering of the current screen, message
 * boxes and menus, layout metrics, drawing helpers and the stream helpers every reader and writer
 * shares. Short arrays are a short count then the shorts (a count of zero or less reads as null);
 * byte blobs are an int count then the bytes.
 */
public final class Display3 {

    public static boolean ready = false;
    public static int screen = -1;
    public static ItemList startScreen;
    public static ItemList exitScreen;
    public static boolean exitRequested = false;
    public static short[] defaultColors;
    public static int titleId = -1;
    public static Object resetBuffer;
    public static short sentPosition = 1;
    public static short sentTotal = 0;
    public static short resumeKeyA;
    public static short resumeKeyB;
    private static Hashtable images = new Hashtable();

    // Message box and dialog
    private static short[] messageText;
    private static byte messageType;
    private static int messageAction = -1;
    private static Display2 dialogOwner;
    private static int dialogOk, dialogCancel;
    private static short[] dialogTitle;

    // Fonts (slots of BitmapFont)
    public static int font, normalFont, activeFont, smallFont, defaultFont, fontIndex, fontId;

    // Screen and frame areas
    public static int screenWidth, screenHeight;
    public static boolean largeScreen, compactLayout;
    public static int extraWidth;
    public static int topY, bottomY, bottomBarY, bottomBarHeight, titleHeight;
    public static int centerX, centerY, helpY;
    public static int leftMargin, rightMargin, topMargin;
    public static int contentX, contentY, contentWidth, contentHeight;
    public static int headerHeight, footerHeight, barHeight;
    public static int innerX, innerWidth, lineWidth;
    public static int viewTop, viewHeight, viewWidth, viewCenterY;
    public static int formWidth;
    public static int panelX, panelY, panelWidth, panelHeight, panelPadding;
    public static int boxX, boxY, boxWidth, boxHeight, boxPaddingX, boxPaddingY, boxContentX, boxContentWidth;
    public static int marginX, marginY, margin;
    public static int textAreaWidth, sepGap, separatorStyle, separatorWidth, singleRowSpacing;
    public static int itemHeight, itemHeightPx, rowGap, menuGap, maxTextWidth;
    public static int listRowHeight, listWidth, inputHeight, fieldHeight;
    public static int menuX, menuY, menuHighlight, menuSpacing, blockGap;
    public static int inputStyle, inputColor;
    public static int markerWidth, markerGap, selRectStyle;
    public static int arrowWidth, arrowHeight, iconSize, iconGap;

    // Loading spinner
    public static int[] spinnerXs, spinnerYs;
    public static int spinnerSize;
    public static Image spinnerImage;
    public static int messageY, textWidth;

    // ========================================================================
    // Life cycle
    // ========================================================================

    public static void init() {
    }

    public static void tick() {
    }

    public static void render(Graphics g) {
    }

    public static void reset() {
    }

    public static void shutdown() {
    }

    public static void switchScreen(int id, ItemList focus, ItemList menu) {
        screen = id;
        if (id == 10) {
            ready = true;
        }
        ItemList.setFocus(focus);
        ItemList.setPending(menu);
    }

    public static void showScreen(int id, ItemList focus, ItemList menu) {
        switchScreen(id, focus, menu);
    }

    public static void setScreen(int id, ItemList focus, ItemList menu) {
        switchScreen(id, focus, menu);
    }

    public static void sendEvent(int id, ItemList focus, ItemList menu) {
        switchScreen(id, focus, menu);
    }

    public static void navigate(int cell, int mode) {
    }

    public static void setState(int cell, int mode) {
        navigate(cell, mode);
    }

    // ========================================================================
    // Images
    // ========================================================================

    public static Image getImage(String name) {
        return loadImage(name);
    }

    public static Image loadImage(String name) {
        Image image = (Image) images.get(name);
        if (image == null && (image = Midlet.loadImage(name, true)) != null) {
            images.put(name, image);
        }
        return image;
    }

    public static Image loadIcon(String name) {
        return loadImage(name);
    }

    // ========================================================================
    // Messages, dialogs and menus
    // ========================================================================

    public static void showMessage(short[] text, byte type, int action) {
        messageText = text;
        messageType = type;
        messageAction = action;
        dialogOwner = null;
    }

    public static void showNotice(short[] text) {
        showMessage(text, (byte) 0, -1);
    }

    public static void showNotice(short[] text, byte type, int action) {
        showMessage(text, type, action);
    }

    public static void sendData(short[] text, byte type, int action) {
        showMessage(text, type, action);
    }

    public static void showDialog(Display2 owner, int okCommand, int cancelCommand, short[] title, short[] body, int op, short[] data) {
        showMessage(body, (byte) 2, op);
        dialogOwner = owner;
        dialogOk = okCommand;
        dialogCancel = cancelCommand;
        dialogTitle = title;
    }

    public static ItemList createMenu(short[][] labels, int[] values) {
        ItemList menu = new ItemList(labels, 0);
        menu.values = values;
        menu.active2 = true;
        return menu;
    }

    public static void sendCommand(int featureId, short[] title) {
        titleId = featureId;
        defaultColors = title;
    }

    // ========================================================================
    // Drawing
    // ========================================================================

    public static void drawFrame(Graphics g, int x, int y, int w, int h, int style) {
    }

    public static void drawFrame(Graphics g, Image set, int variant, int variants, int x, int y, int w, int h, int style) {
    }

    public static void drawArrow(Graphics g, int x, int y, int anchor, int dir) {
    }

    public static void drawSoftKeys(Graphics g, int leftRow, int rightRow) {
    }

    public static void drawSoftkeys(Graphics g, int leftRow, int rightRow) {
        drawSoftKeys(g, leftRow, rightRow);
    }

    public static void drawFooter(Graphics g, int leftRow, int rightRow) {
        drawSoftKeys(g, leftRow, rightRow);
    }

    public static void drawSeparator(Graphics g, int x, int y, int width) {
    }

    public static void drawPanel(Graphics g, int x, int y, int w, int h, int style) {
        drawFrame(g, x, y, w, h, style);
    }

    public static void fillPanel(Graphics g, int x, int y, int w, int h, int style) {
        drawFrame(g, x, y, w, h, style);
    }

    public static void drawMarker(Graphics g, int x, int cy, int w, int h) {
    }

    public static void drawIcon(Graphics g, int x, int y, int anchor, boolean selected) {
    }

    public static void drawHighlight(Graphics g, int x, int y, int width) {
    }

    public static void drawScrollbar(Graphics g, int x, int position, int thumbSize, int y, int viewHeight, boolean active) {
    }

    // ========================================================================
    // Streams
    // ========================================================================

    public static void writeShortArray(DataOutputStream out, short[] codes) throws IOException {
        if (codes == null) {
            out.writeShort(0);
            return;
        }
        out.writeShort(codes.length);
        for (int i = 0; i < codes.length; ++i) {
            out.writeShort(codes[i]);
        }
    }

    public static short[] readShortArray(DataInputStream in) throws IOException {
        int n = in.readShort();
        if (n <= 0) {
            return null;
        }
        short[] codes = new short[n];
        for (int i = 0; i < n; ++i) {
            codes[i] = in.readShort();
        }
        return codes;
    }

    public static void writeShorts(DataOutputStream out, short[] codes) throws IOException {
        writeShortArray(out, codes);
    }

    public static void writeCodes(DataOutputStream out, short[] codes) throws IOException {
        writeShortArray(out, codes);
    }

    public static short[] readShorts(DataInputStream in) throws IOException {
        return readShortArray(in);
    }

    public static short[] readCodes(DataInputStream in) throws IOException {
        return readShortArray(in);
    }

    public static byte[] readBytes(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n <= 0) {
            return null;
        }
        byte[] data = new byte[n];
        in.readFully(data);
        return data;
    }

    public static Image readImage(DataInputStream in) throws IOException {
        byte[] data = readBytes(in);
        return data == null ? null : Image.createImage(data, 0, data.length);
    }

    public static void writeValue(DataOutputStream out, String value) throws IOException {
        out.writeUTF(value == null ? "" : value);
    }

    public static byte[] readChecksum(DataInputStream in) throws IOException {
        byte[] sum = new byte[16];
        in.readFully(sum);
        return sum;
    }

    public static void verify(short[] data, byte[] sum) {
    }

    // ========================================================================
    // Requests
    // ========================================================================

    public static void beginRequest() {
    }

    public static void handleError(int optionType, DataInputStream in) throws IOException {
        showMessage(readShortArray(in), (byte) 1, -1);
    }
}
