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
    public static short[] currentTitle;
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
    public static int screenWidth;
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

    /**
     * Loads and sets up in the order the callers need: images (the metrics come from their
     * sizes), fonts, texts and char map, the metrics that the other classes' static initialisers
     * read, stored state, the request channel and the features, then the first screen.
     */
    public static void init() {
        for (int i = 0; i < Settings.imageSetNames.length; ++i) {
            if (loadImage(Settings.imageSetNames[i]) == null) {
                return;
            }
        }
        if ((spinnerImage = loadImage("spinner")) == null) {
            return;
        }
        BitmapFont.loadFonts(new String[] { "font.bin" });
        BitmapFont.loadGlyphRows("texts.bin");
        BitmapFont.loadCharMap("charmap.bin");
        initMetrics();
        Storage.load("CLIENT_ID", 1, Installer.getInstance());
        ServerRequest.init();
        MainMenu.getInstance();
        ComposeScreen.getInstance();
        GameScreen.getInstance();
        MediaPlayerScreen.getInstance();
        Account.getInstance();
        short[] ids = { 5, 4, 3, 7, 6 };
        // Each home row shows its feature's title row
        int[] titles = { 19, 134, 13, 247, 38 };
        short[][] labels = new short[ids.length][];
        int[] values = new int[ids.length];
        // Every feature and menu row is on until the server's flags arrive with the login
        boolean[] flags = new boolean[12];
        for (int i = 0; i < flags.length; ++i) {
            flags[i] = true;
        }
        for (int i = 0; i < ids.length; ++i) {
            Display2 feature = Display2.find(ids[i]);
            feature.setFlags(flags, 1);
            labels[i] = BitmapFont.getGlyphRow(titles[i]);
            values[i] = ids[i];
        }
        startScreen = new ItemList(labels, 0);
        startScreen.values = values;
        startScreen.setPosition(menuX, menuY);
        startScreen.setHighlight(menuHighlight);
        exitScreen = new ItemList(new short[][] { BitmapFont.getGlyphRow(17) }, 0);
        exitScreen.setPosition(menuX, menuY);
        exitScreen.setHighlight(menuHighlight);
        SaveManager.load();
        // The restored unread counters go back after the menu rows
        for (int i = 0; i < ids.length; ++i) {
            Display2.find(ids[i]).onReset();
        }
        if (Installer.clientIdSet) {
            switchScreen(5, startScreen, null);
            SaveManager.login();
        } else {
            Installer.initScreens();
            Installer.showScreen(13);
        }
        ready = true;
    }

    private static void initMetrics() {
        int w = Settings.screenWidth;
        int h = Settings.screenHeight;
        screenWidth = w;
        largeScreen = w > 176;
        compactLayout = h == 204 || h == 205 || h == 208;
        titleHeight = loadImage("titleside_grad_set").getHeight();
        bottomBarHeight = loadImage("softbtn_grad").getHeight();
        bottomBarY = h - bottomBarHeight;
        topY = titleHeight;
        bottomY = bottomBarY - topY;
        leftMargin = rightMargin = 4;
        contentX = leftMargin;
        contentY = topY;
        contentWidth = w - leftMargin - rightMargin;
        contentHeight = bottomY;
        centerX = w >> 1;
        centerY = topY + (bottomY >> 1);
        helpY = centerY;
        marginX = marginY = 4;
        margin = 2;
        innerX = contentX + marginX;
        innerWidth = contentWidth - 2 * marginX;
        lineWidth = innerWidth;
        headerHeight = BitmapFont.paddedHeight + 4;
        footerHeight = BitmapFont.paddedHeight + 2;
        Image arrows = loadImage("arrows");
        arrowWidth = arrows.getWidth() / 4;
        arrowHeight = arrows.getHeight();
        barHeight = arrowWidth + 4;
        viewTop = topY;
        viewHeight = bottomY;
        viewWidth = w;
        viewCenterY = viewTop + (viewHeight >> 1);
        formWidth = contentWidth;
        panelPadding = 4;
        panelWidth = contentWidth - 16;
        panelHeight = 4 * BitmapFont.paddedHeight + 2 * panelPadding;
        panelX = w - panelWidth >> 1;
        panelY = centerY - (panelHeight >> 1);
        boxX = contentX;
        boxY = topY + 2;
        boxWidth = contentWidth;
        boxHeight = bottomY - 4;
        boxPaddingX = boxPaddingY = 4;
        boxContentX = boxX + boxPaddingX;
        boxContentWidth = boxWidth - 2 * boxPaddingX;
        textAreaWidth = contentWidth - 34;
        sepGap = 4;
        separatorStyle = textAreaWidth;
        separatorWidth = contentWidth - 4;
        singleRowSpacing = 4;
        inputHeight = fieldHeight = BitmapFont.currentHeight + 4;
        itemHeight = Math.max(loadImage("menu_item_sel_grad_set").getHeight(), inputHeight);
        itemHeightPx = BitmapFont.paddedHeight + 2;
        rowGap = 2;
        menuGap = 4;
        maxTextWidth = contentWidth - 2 * menuGap;
        listRowHeight = BitmapFont.paddedHeight + 4;
        listWidth = contentWidth;
        menuX = contentX + marginX;
        menuY = topY + marginY;
        menuHighlight = innerWidth;
        menuSpacing = 2;
        blockGap = 4;
        markerWidth = 6;
        markerGap = 2;
        iconSize = loadImage("menu_icons").getHeight();
        iconGap = 4;
        spinnerSize = spinnerImage.getHeight();
        spinnerXs = new int[6];
        spinnerYs = new int[6];
        int[] dx = { 0, 14, 14, 0, -14, -14 };
        int[] dy = { -16, -8, 8, 16, 8, -8 };
        for (int i = 0; i < 6; ++i) {
            spinnerXs[i] = centerX + dx[i] - (spinnerSize >> 1);
            spinnerYs[i] = centerY - 10 + dy[i] - (spinnerSize >> 1);
        }
        messageY = centerY + 26;
        textWidth = w;
    }

    /**
     * Keys go to the open message box first, then the focused list or the active text field, then
     * the current screen: the home screen, the exit screen after install, or a feature.
     */
    public static void tick() {
        if (!ready || screen == 10) {
            return;
        }
        if (ServerRequest.busy) {
            if (KeyInput.softKey1Held) {
                KeyInput.resetKeyState();
                ServerRequest.cancel();
            }
            ServerRequest.isTimedOut();
            return;
        }
        if (messageText != null) {
            if (KeyInput.softKey1Held || KeyInput.softKey2Held || KeyInput.fireHeld) {
                boolean ok = !KeyInput.softKey1Held;
                KeyInput.resetKeyState();
                closeMessage(ok);
            }
            return;
        }
        if (screen == 5 && !ItemList.hasFocusedPopup()) {
            if (KeyInput.softKey1Held || exitRequested && (KeyInput.softKey2Held || KeyInput.fireHeld)) {
                KeyInput.resetKeyState();
                Midlet.stopRunning();
                return;
            }
            if (KeyInput.softKey2Held || KeyInput.fireHeld) {
                KeyInput.resetKeyState();
                Display2 feature = Display2.find((short) startScreen.getCurrentValue());
                if (feature.isEnabled()) {
                    enter(feature);
                }
                return;
            }
        }
        if (ItemList.updateFocus() || Widget.dispatchInput()) {
            return;
        }
        if (screen == 112 && Display2.current() != null) {
            Display2.current().onUpdate();
        }
    }

    /**
     * Opens a feature from the home screen: it becomes current, and its onEnter sets its state
     * (and so the feature screen 112) and title.
     */
    public static void enter(Display2 feature) {
        screen = 112;
        ItemList.setFocus(null);
        ItemList.setPending(null);
        feature.enter(null);
    }

    private static void closeMessage(boolean ok) {
        int action = messageAction;
        Display2 owner = dialogOwner;
        messageText = null;
        dialogOwner = null;
        if (owner != null) {
            Display2.handleCommand(ok ? dialogOk : dialogCancel);
            if (ok) {
                ServerRequest.send(owner, dialogOk, action, BitmapFont.getGlyphRow(200));
            }
        } else if (action == 5) {
            Midlet.stopRunning();
        }
    }

    /**
     * Draws the current screen, then its overlays: the pop-up menu, the message box and the
     * loading spinner.
     */
    public static void render(Graphics g) {
        int w = Settings.screenWidth;
        int h = Settings.screenHeight;
        g.setClip(0, 0, w, h);
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);
        if (screen == 10) {
            drawError(g);
            return;
        }
        if (screen == 112 && Display2.current() != null) {
            drawTitle(g, currentTitle);
            Display2.current().paint(g);
        } else {
            if (screen == 5) {
                drawTitle(g, null);
            }
            ItemList focus = ItemList.hasFocusedPopup() ? ItemList.previous : ItemList.getFocused();
            if (focus != null) {
                focus.paint(g);
            }
            drawSoftKeys(g, 17, 12);
        }
        g.setClip(0, 0, w, h);
        if (ItemList.hasFocusedPopup()) {
            ItemList menu = ItemList.getFocused();
            drawFrame(g, menu.getBoundsX() - 2, menu.getBoundsY() - 2, menu.getBoundsW() + 4, menu.getBoundsH() + 4, 0);
            menu.paint(g);
            g.setClip(0, 0, w, h);
        }
        if (messageText != null) {
            drawMessage(g);
        }
        if (LoadingScreen.isRunning()) {
            LoadingScreen.paint(g);
        }
    }

    private static void drawTitle(Graphics g, short[] title) {
        g.setColor(0xd0d8e8);
        g.fillRect(0, 0, Settings.screenWidth, titleHeight);
        if (title != null) {
            BitmapFont.setCurrentFont(font);
            BitmapFont.drawText(g, title, Settings.screenWidth >> 1, titleHeight - BitmapFont.currentHeight >> 1, 17);
        }
    }

    private static void drawMessage(Graphics g) {
        int x = panelX;
        int width = panelWidth;
        BitmapFont.setCurrentFont(font);
        int textWidth = width - 2 * panelPadding;
        int height = 3 * panelPadding + BitmapFont.paddedHeight * 6;
        int y = centerY - (height >> 1);
        drawFrame(g, x, y, width, height, 0);
        Image icons = loadImage("dialog_icons");
        int cell = icons.getHeight();
        GameCanvas.drawRegion(g, icons, messageType * cell, 0, cell, cell, 0, x + panelPadding, y + panelPadding, 20);
        if (dialogTitle != null && dialogOwner != null) {
            BitmapFont.drawText(g, dialogTitle, x + 2 * panelPadding + cell, y + panelPadding, 20);
            y += BitmapFont.paddedHeight;
        }
        g.setClip(x, y, width, height);
        if (messageText != null) {
            BitmapFont.drawWrapped(g, messageText, x + panelPadding, y + panelPadding + cell, textWidth, 20);
        }
        g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
    }

    /**
     * The error can come before the fonts load, so it is drawn with the phone's own font.
     */
    private static void drawError(Graphics g) {
        g.setColor(0);
        javax.microedition.lcdui.Font f = javax.microedition.lcdui.Font.getDefaultFont();
        g.setFont(f);
        String text = Midlet.lastMessage == null ? "" : Midlet.lastMessage;
        int y = 4;
        int start = 0;
        while (start < text.length()) {
            int end = start + 1;
            while (end < text.length() && f.substringWidth(text, start, end + 1 - start) < Settings.screenWidth - 8) {
                ++end;
            }
            g.drawString(text.substring(start, end), 4, y, 20);
            y += f.getHeight();
            start = end;
        }
    }

    /**
     * Re-syncs after a pause, a long frame or a server error block; the screen stays as it is.
     */
    public static void reset() {
        ItemList.lastActionTime = 0L;
        KeyInput.resetKeyState();
    }

    public static void shutdown() {
        ServerRequest.stop();
        if (ServerRequest.busy) {
            ServerRequest.cancel();
        }
        LoadingScreen.stop();
        if (Installer.clientIdSet) {
            SaveManager.save();
        }
    }

    public static void switchScreen(int id, ItemList focus, ItemList menu) {
        screen = id;
        if (id == 10) {
            ready = true;
            return;
        }
        ItemList.setFocus(focus);
        ItemList.setPending(menu);
        // The home screen has no text field: one left active by a feature stops taking keys
        if (id == 5) {
            Widget.hideActive();
        }
    }

    /**
     * Puts the exit list on the cell; the home list keeps its cursor for the feature just left.
     */
    public static void navigate(int cell, int mode) {
        exitScreen.select(cell);
        currentTitle = null;
    }

    // ========================================================================
    // Images
    // ========================================================================

    public static Image loadImage(String name) {
        Image image = (Image) images.get(name);
        if (image == null && (image = Midlet.loadImage(name, true)) != null) {
            images.put(name, image);
        }
        return image;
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
        menu.popup = true;
        // The pop-up opens at the right, above the soft-key bar
        menu.setPosition(Settings.screenWidth - menu.getBoundsW() - 4, bottomBarY - menu.getBoundsH() - 4);
        return menu;
    }

    /**
     * Sets the text the title bar shows over the current feature.
     */
    public static void setTitle(int featureId, short[] title) {
        currentTitle = title;
    }

    // ========================================================================
    // Drawing
    // ========================================================================

    /**
     * Style 0 is a filled panel (overlays, dialogs, menus); 2 to 6 are outlines: 2 normal,
     * 3 focused input, 4 checked row, 5 focused picture, 6 unfocused picture.
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h, int style) {
        if (style == 0) {
            g.setColor(0xf4f4f4);
            g.fillRect(x, y, w, h);
            g.setColor(0x405070);
        } else {
            g.setColor(style == 3 || style == 5 ? 0x2050c0 : style == 4 ? 0x80a0e0 : 0x909090);
        }
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * Stretches one of the set's variants, stacked vertically, over the rectangle: end caps from
     * its left and right thirds and its middle third tiled between them.
     */
    public static void drawFrame(Graphics g, Image set, int variant, int variants, int x, int y, int w, int h, int style) {
        int cellH = set.getHeight() / variants;
        int cap = set.getWidth() / 3;
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        for (int ty = y; ty < y + h; ty += cellH) {
            for (int tx = x + cap; tx < x + w - cap; tx += cap) {
                GameCanvas.drawRegion(g, set, cap, variant * cellH, cap, cellH, 0, tx, ty, 20);
            }
            GameCanvas.drawRegion(g, set, 0, variant * cellH, cap, cellH, 0, x, ty, 20);
            GameCanvas.drawRegion(g, set, set.getWidth() - cap, variant * cellH, cap, cellH, 0, x + w - cap, ty, 20);
        }
        g.setClip(clipX, clipY, clipW, clipH);
        g.setColor(variant == 0 ? 0x2050c0 : 0xc0c0c0);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * Cell dir of the arrows strip: 0 up, 1 down, 2 left, 3 right.
     */
    public static void drawArrow(Graphics g, int x, int y, int anchor, int dir) {
        GameCanvas.drawRegion(g, loadImage("arrows"), dir * arrowWidth, 0, arrowWidth, arrowHeight, 0, x, y, anchor);
    }

    /**
     * The soft-key bar with the glyph rows of the left and right labels (sides swapped when the
     * config says so).
     */
    public static void drawSoftKeys(Graphics g, int leftRow, int rightRow) {
        int w = Settings.screenWidth;
        g.setClip(0, 0, w, Settings.screenHeight);
        g.setColor(0xd0d8e8);
        g.fillRect(0, bottomBarY, w, bottomBarHeight);
        BitmapFont.setCurrentFont(font);
        int y = bottomBarY + (bottomBarHeight - BitmapFont.currentHeight >> 1);
        BitmapFont.drawText(g, BitmapFont.getGlyphRow(Settings.swapSoftBtns ? rightRow : leftRow), 2, y, 20);
        BitmapFont.drawText(g, BitmapFont.getGlyphRow(Settings.swapSoftBtns ? leftRow : rightRow), w - 2, y, 24);
    }

    public static void drawSeparator(Graphics g, int x, int y, int width) {
        g.setColor(0x909090);
        g.drawLine(x, y, x + width - 1, y);
    }

    /**
     * A small triangle pointing right, w wide and 2*h high, centred on cy.
     */
    public static void drawMarker(Graphics g, int x, int cy, int w, int h) {
        g.setColor(0x2050c0);
        g.fillTriangle(x, cy - h, x, cy + h, x + w, cy);
    }

    /**
     * The mess_pictograms flag icon: the selected variant is the top half, the other the bottom.
     */
    public static void drawIcon(Graphics g, int x, int y, int anchor, boolean selected) {
        Image icons = loadImage("mess_pictograms");
        int cell = icons.getHeight() >> 1;
        GameCanvas.drawRegion(g, icons, 0, selected ? 0 : cell, icons.getWidth(), cell, 0, x, y, anchor);
    }

    public static void drawHighlight(Graphics g, int x, int y, int width) {
        g.setColor(0xc8d8f8);
        g.fillRect(x, y, width, itemHeight);
    }

    public static void drawScrollbar(Graphics g, int x, int position, int thumbSize, int y, int viewHeight, boolean active) {
        g.setColor(0xe0e0e0);
        g.fillRect(x, y, 3, viewHeight);
        g.setColor(active ? 0x2050c0 : 0x909090);
        g.fillRect(x, y + position, 3, Math.max(thumbSize, 2));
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
