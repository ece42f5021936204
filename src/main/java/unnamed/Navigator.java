/*
 * A single shared list that shows MessageList's current page of ListItems and reports selection
 * and paging back to MessageList. paint picks one of four modes: help text or a message when
 * empty, a detail overlay built from two read-only TextInput panes, a banner picture view, or the
 * plain list with scroll arrows and a position counter. isBlocked intercepts keys for the active
 * mode before the list sees them. open or openAt must come first, since they set the feature and
 * argument that later MessageList calls and feature callbacks use. Nearly all state is static and
 * is shared between the instance and the static helpers.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Navigator extends ItemList implements ItemListener {
    /**
     * Column for the vertical scroll arrows and the "more" glyph. counterX is the right edge for
     * the counter text.
     */
    private static int arrowX;
    private static int counterX;
    /**
     * True while the detail overlay is shown. setActive(true) also rebuilds its panes.
     */
    private static boolean overlayActive;
    private static int padding;
    private static int panelTop;
    private static int panelLeft;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static int imageIndent;
    private static int topGap;
    private static int imageX;
    private static int imageY;
    private static int bottomGap;
    private static int subY;
    private static int subHeight;
    private static int detailY;
    private static int arrowRightX;
    private static int arrowLeftX;
    /**
     * Row capacity of the top pane's line array.
     */
    private static byte maxRows;
    /**
     * Cap for the top pane: two padded lines on large screens and four otherwise. bufferHeight
     * shrinks below it to fit the current item's text.
     */
    private static final int maxBufferHeight;
    private static int bufferHeight;
    /**
     * Upper overlay pane, holding the item's title and caption beside its image. It is created
     * lazily on first layout.
     */
    private static TextInput topList;
    private static TileMapView topRenderer;
    /**
     * Lower overlay pane holding the item's detail. It is created by the first showBottomList that
     * finds its item loaded.
     */
    private static TextInput bottomList;
    private static Display2 currentFeature;
    private static short[] hintText;
    /**
     * The pane that receives up and down scrolling while the overlay is open.
     */
    private static TextInput focusedList;
    private static int gapX;
    /**
     * When set, loadItems uses the split spacing and passes up to 4 (large screens) or 3 as the
     * last setChildren argument instead of 1.
     */
    private static boolean splitMode;
    private static int splitColSpacing;
    private static int splitRowSpacing;
    private static int listGap;
    /**
     * Forwarded to MessageList.open, consume and checkRecord. It is -1 until a feature opens.
     */
    private static int featureArg;
    private static short[] helpText;
    /**
     * Set when the overlay consumes a pending item. Closing the overlay then runs the feature's
     * onReset once.
     */
    private static boolean resetOnClose;
    private static Navigator instance;
    /**
     * The previous cursor, used to tell whether the selection moved forward.
     */
    private static int lastIndex;
    public static int pictureX;
    public static int pictureY;
    public static int titleY;
    public static short[] pictureText;
    public static int pictureTextWidth;
    /**
     * Set by paint when a banner arrives for another item. isBlocked sends the request on its next
     * call.
     */
    private static boolean bannerRequestPending;
    /**
     * When set, the next paint only runs MessageList.checkRecord and draws nothing.
     */
    private static boolean restoreFlag;
    
    static {
        // The spacing and gap fields that the constructor assigns have no initializers here, so
        // constructing the instance near the end of this block leaves its values in place.
        arrowX = Display3.leftMargin + Display3.rightMargin + Display3.barHeight + 3;
        counterX = Settings.screenWidth - Display3.leftMargin - Display3.rightMargin;
        overlayActive = false;
        padding = 7;
        imageIndent = 10;
        topGap = 5;
        bottomGap = 10;
        maxRows = 100;
        maxBufferHeight = BitmapFont.paddedHeight * (Display3.largeScreen ? 2 : 4);
        bufferHeight = maxBufferHeight;
        topList = null;
        topRenderer = null;
        bottomList = null;
        currentFeature = null;
        hintText = null;
        focusedList = null;
        gapX = 10;
        featureArg = -1;
        helpText = null;
        Navigator.instance = new Navigator();
        Navigator.pictureText = null;
    }
    
    /**
     * Spacing depends on screen size. Wider than 176 px gives columns 20, rows 10 and gap 5.
     * Narrower gives columns 1, gap 3, and rows 3 below 220 px height or 6 otherwise. The list is
     * its own listener, so its events come back to the methods below.
     */
    private Navigator() {
        this.setScrollable(true);
        this.autoSize = true;
        this.listener = this;
        this.centerScroll = true;
        this.wrap = false;
        if (Settings.screenWidth > 176) {
            Navigator.splitColSpacing = 20;
            Navigator.splitRowSpacing = 10;
            Navigator.listGap = 5;
        }
        else {
            Navigator.splitColSpacing = 1;
            Navigator.listGap = 3;
            Navigator.splitRowSpacing = ((Settings.screenHeight < 220) ? 3 : 6);
        }
        Navigator.helpText = BitmapFont.getGlyphRow(203);
    }
    
    public static Navigator getInstance() {
        return Navigator.instance;
    }
    
    /**
     * With the overlay closed, activating an item opens the overlay unless the feature reports
     * busy. With it open, activation leaves the whole feature, and the flag is cleared only after
     * exit has run.
     */
    public final void onItemEvent(final ItemList list, final int index, final int value, final Object item) {
        if (!Navigator.overlayActive) {
            if (Navigator.currentFeature == null || !Navigator.currentFeature.isBusy()) {
                setActive(true);
                return;
            }
        }
        else {
            Display2.exit();
            Navigator.overlayActive = false;
        }
    }
    
    public final void onItemChanged(final ItemList list, final int index) {
        // Keeps MessageList's cursor in step with the selection. The overlay panes are rebuilt for
        // the new item while it is open.
        MessageList.cursor = index;
        if (Navigator.overlayActive) {
            showBottomList();
        }
        // True when the selection moved forward. Example: lastIndex 2 and index 3 give true.
        MessageList.wrapAround = (Navigator.lastIndex < index);
        Navigator.lastIndex = index;
    }
    
    @Override
    public final void onStartReached(final ItemList list) {
        // Page requests carry whether the overlay is open.
        MessageList.sendPrevPage(Navigator.overlayActive);
    }
    
    @Override
    public final void onEndReached(final ItemList list) {
        MessageList.sendNextPage(Navigator.overlayActive);
    }
    
    @Override
    public final void onFocus(final ItemList list) {
    }
    
    @Override
    public final void onBlur(final ItemList list) {
    }
    
    @Override
    public final void onShow() {
        // With the overlay open, the panes are rebuilt and focus returns to the focused pane
        // rather than to the list.
        if (Navigator.overlayActive) {
            showBottomList();
            Navigator.focusedList.show();
            return;
        }
        super.onShow();
    }
    
    /**
     * Returns true when the key was handled here. Overlay keys are checked first, then banner
     * navigation, then the empty-list soft key 2.
     */
    @Override
    public final boolean isBlocked() {
        if (Navigator.overlayActive) {
            // KEY_NUM0 moves focus between the content pane and the detail pane, and swaps the
            // hint text to match.
            if (KeyInput.lastKeyCode == Canvas.KEY_NUM0) {
                KeyInput.lastKeyCode = 0;
                if (TextInput.getCurrent() == Navigator.bottomList) {
                    Navigator.topList.show();
                    Navigator.focusedList = Navigator.topList;
                    Navigator.hintText = BitmapFont.getGlyphRow(2);
                }
                else {
                    Navigator.bottomList.show();
                    Navigator.focusedList = Navigator.bottomList;
                    Navigator.hintText = BitmapFont.getGlyphRow(14);
                }
                return true;
            }
            // Held up and down scroll the focused pane instead of moving the list selection.
            if (KeyInput.upHeld) {
                Navigator.focusedList.scrollUp();
                return true;
            }
            if (KeyInput.downHeld) {
                Navigator.focusedList.scrollDown();
                return true;
            }
            // Soft key 1 closes the overlay, runs any pending reset, and then shows the list
            // again.
            if (KeyInput.softKey1Held) {
                KeyInput.softKey1Held = false;
                Navigator.overlayActive = false;
                if (Navigator.resetOnClose) {
                    Navigator.resetOnClose = false;
                    Navigator.currentFeature.onReset();
                }
                this.show();
                return true;
            }
            // Fire is consumed here while the overlay is open.
            if (KeyInput.fireHeld) {
                return true;
            }
        }
        else if (MessageList.getBanner() != null) {
            // The request deferred by paint is sent here, and it uses up this key check.
            if (Navigator.bannerRequestPending) {
                Navigator.bannerRequestPending = false;
                ServerRequest.send(Navigator.currentFeature, MessageList.bannerOp, -1, BitmapFont.getGlyphRow(142));
                return true;
            }
            // Left or up steps back and right or down steps forward. A banner request goes out
            // only when the selection actually moved.
            if (KeyInput.leftHeld || KeyInput.upHeld) {
                if (this.movePrev()) {
                    ServerRequest.send(Navigator.currentFeature, MessageList.bannerOp, -1, BitmapFont.getGlyphRow(142));
                }
                return true;
            }
            if (KeyInput.rightHeld || KeyInput.downHeld) {
                if (this.moveNext()) {
                    ServerRequest.send(Navigator.currentFeature, MessageList.bannerOp, -1, BitmapFont.getGlyphRow(142));
                }
                return true;
            }
            // Soft key 1 leaves the banner view by clearing the caption and the banner.
            if (KeyInput.softKey1Latched) {
                KeyInput.resetKeyState();
                Navigator.pictureText = null;
                MessageList.clearBanner();
                return true;
            }
        }
        else if (this.isEmpty() && KeyInput.softKey2Held) {
            KeyInput.softKey2Held = false;
            if (MessageList.hasTotal()) {
                MessageList.showStartHint();
            }
            else {
                Display2.exit();
            }
            return true;
        }
        return false;
    }
    
    public static void layoutPicture() {
        setActive(false);
        Navigator.instance.show();
        Navigator.pictureText = ((ImageLabelItem)getCurrent()).title;
        final Image banner;
        if ((banner = MessageList.getBanner()) != null) {
            Navigator.pictureX = Settings.screenWidth - banner.getWidth() >> 1;
            if (Navigator.pictureText != null) {
                Navigator.pictureTextWidth = BitmapFont.measureText(Navigator.pictureText);
                Navigator.titleY = Display3.topY + (Display3.itemHeight >> 2) + (Display3.bottomY - banner.getHeight() - BitmapFont.currentHeight * 2 - 5 >> 1) - 2;
                Navigator.pictureY = Navigator.titleY + 2 + 3 + BitmapFont.currentHeight;
            }
            else {
                Navigator.pictureY = Display3.centerY - (banner.getHeight() + BitmapFont.currentHeight >> 1);
            }
        }
    }
    
    public static void setActive(final boolean overlayActive) {
        Navigator.overlayActive = overlayActive;
        if (Navigator.overlayActive) {
            showBottomList();
        }
    }
    
    /**
     * Places topList beside the item's image, or at imageX when there is none. Returns the taller
     * of the image and the text plus 5. Example: lineCount 3, paddedHeight 12, cap 48 gives 36;
     * with a 40 px image the result is 45.
     */
    private static int layoutTopList() {
        final ListItem listItem = (ListItem)getCurrent();
        int height = 0;
        int width;
        int posX;
        if (listItem.image != null) {
            final int imageWidth = listItem.image.getWidth();
            height = listItem.image.getHeight();
            // With an image, the pane narrows by the image width plus gapX and starts just right
            // of the image.
            width = Display3.textAreaWidth - listItem.image.getWidth() - Navigator.gapX;
            posX = Navigator.imageX + imageWidth + Navigator.gapX;
        }
        else {
            width = Display3.textAreaWidth;
            posX = Navigator.imageX;
        }
        // The pane is created once with the first item's position. Later items only move and
        // resize it.
        if (Navigator.topList == null) {
            Navigator.topRenderer = new TileMapView();
            Navigator.topList = new TextInput(new short[Navigator.maxRows][], Navigator.topRenderer, posX, Navigator.imageY, width, Navigator.bufferHeight, 0);
            Navigator.topList.fontId = Display3.font;
            Navigator.topList.editable = false;
        }
        Navigator.topList.setPosX(posX);
        Navigator.topList.setSize(width, 0, false);
        Navigator.topList.setContent(listItem.getContent());
        Navigator.bufferHeight = Math.min(Navigator.maxBufferHeight, Math.max(Navigator.topList.lineCount, 1) * BitmapFont.paddedHeight);
        Navigator.topList.setHeight(Navigator.bufferHeight, true);
        return Math.max(height, Navigator.bufferHeight) + 5;
    }
    
    /**
     * Does nothing when the list is empty or MessageList.ensureCurrentLoaded fails. The panel
     * geometry depends only on Display3 metrics, so it is computed on the first call only.
     */
    private static void showBottomList() {
        if (!Navigator.instance.isEmpty() && MessageList.ensureCurrentLoaded()) {
            // The banner is dropped because the overlay replaces the picture view.
            MessageList.clearBanner();
            if (Navigator.bottomList == null) {
                // The panel geometry below is fixed once, from the item height, margins and
                // padding.
                Navigator.panelTop = (Display3.itemHeight >> 1) + 5;
                Navigator.panelLeft = Display3.leftMargin + Navigator.padding;
                Navigator.panelY = Display3.topY + Navigator.panelTop;
                Navigator.panelWidth = Display3.contentWidth - (Navigator.padding << 1);
                Navigator.panelHeight = Display3.bottomY - (Navigator.panelTop << 1) - 5;
                Navigator.imageX = Navigator.panelLeft + Navigator.imageIndent;
                Navigator.imageY = Navigator.panelY + Navigator.topGap + 5;
                Navigator.arrowLeftX = Navigator.panelLeft + Display3.barHeight + 3;
                Navigator.arrowRightX = Navigator.panelLeft + Navigator.panelWidth - Display3.barHeight - 3;
                Navigator.detailY = Navigator.imageY + layoutTopList();
                Navigator.subHeight = ((Navigator.panelY + Navigator.panelHeight - Navigator.detailY - Navigator.bottomGap - Display3.sepGap) / BitmapFont.paddedHeight + 1) * BitmapFont.paddedHeight;
                Navigator.subY = Navigator.detailY + (Navigator.panelY + Navigator.panelHeight - Navigator.detailY - Navigator.subHeight >> 1);
                Navigator.bottomList = new TextInput(Display2.sharedPages, Display2.sharedRenderer, Navigator.imageX, Navigator.subY, Display3.textAreaWidth, Navigator.subHeight, 0);
                Navigator.bottomList.editable = false;
            }
            else {
                // Each item's top pane height can differ, so the detail pane's position and height
                // are recomputed on every call.
                Navigator.detailY = Navigator.imageY + layoutTopList();
                Navigator.subHeight = ((Navigator.panelY + Navigator.panelHeight - Navigator.detailY - Navigator.bottomGap - Display3.sepGap) / BitmapFont.paddedHeight + 1) * BitmapFont.paddedHeight;
                Navigator.subY = Navigator.detailY + (Navigator.panelY + Navigator.panelHeight - Navigator.detailY - Navigator.subHeight >> 1);
            }
            Navigator.bottomList.setPosY(Navigator.subY);
            Navigator.bottomList.setHeight(Navigator.subHeight, false);
            Navigator.bottomList.setContent(((ListItem)getCurrent()).getDetail());
            TextInput.setInactive(true);
            Navigator.bottomList.show();
            // Focus starts on the detail pane, with the hint that matches it.
            Navigator.focusedList = Navigator.bottomList;
            Navigator.hintText = BitmapFont.getGlyphRow(14);
            final ListItem listItem;
            // A pending item's payload is consumed only once. resetOnClose makes the later overlay
            // close trigger onReset.
            if ((listItem = (ListItem)getCurrent()).pending) {
                listItem.pending = false;
                Navigator.resetOnClose = true;
                MessageList.consume(listItem.key, Navigator.featureArg);
            }
        }
    }
    
    public static void setSplitMode(final boolean splitMode) {
        Navigator.splitMode = splitMode;
    }
    
    private static void loadItems(final ListItem[] array) {
        // Captured before the new items replace the old ones, so the message text below can react
        // to the change between empty and filled.
        final boolean empty = Navigator.instance.isEmpty();
        Navigator.instance.objects = array;
        if (Navigator.splitMode && array.length != 0) {
            Navigator.instance.colSpacing = Navigator.splitColSpacing;
            Navigator.instance.rowSpacing = Navigator.splitRowSpacing;
            Navigator.instance.setChildren(array, 0, Math.min(Display3.largeScreen ? 4 : 3, array.length));
        }
        else {
            Navigator.instance.rowSpacing = Display3.singleRowSpacing;
            Navigator.instance.setChildren(array, 0, 1);
        }
        if (!Navigator.instance.isEmpty()) {
            // Height leaves room for half an item height at the top, one text line and two list
            // gaps.
            Navigator.instance.setBounds(-1, -1, -1, Display3.bottomY - Display3.itemHeight / 2 - BitmapFont.currentHeight - Navigator.listGap * 2);
            Navigator.instance.setPosition(-2, Display3.topY + Display3.itemHeight / 2 + Navigator.listGap);
            // Re-selects the stored cursor so the position survives a reload.
            Navigator.instance.select(MessageList.cursor);
            if (Navigator.overlayActive) {
                showBottomList();
            }
        }
        else {
            Navigator.instance.boundsW = (Navigator.instance.boundsH = -32768);
        }
        // Back is blocked only when nothing is loaded and no total is known.
        Navigator.instance.blocksBack = (!MessageList.hasTotal() && Navigator.instance.isEmpty());
        // The feature ticks after the new items are in place.
        Navigator.currentFeature.tick();
        // With a total, the list's message text appears when the list becomes or stays empty and
        // is removed when items appear. Without a total, any text is removed, because paint draws
        // the help text instead.
        if (MessageList.hasTotal()) {
            if (empty) {
                if (!Navigator.instance.isEmpty()) {
                    Navigator.instance.setText(null);
                }
                else if (Navigator.instance.textLines == null) {
                    Navigator.instance.setText(BitmapFont.getGlyphRow(23));
                    Navigator.instance.setPosition(-1, -3);
                }
            }
            else if (Navigator.instance.isEmpty()) {
                Navigator.instance.setText(BitmapFont.getGlyphRow(23));
                Navigator.instance.setPosition(-1, -3);
            }
        }
        else if (Navigator.instance.textLines != null) {
            Navigator.instance.setText(null);
        }
    }
    
    private static void reloadItems() {
        loadItems(MessageList.getItemArray());
    }
    
    public static void refreshPending() {
        if (MessageList.hasTotal()) {
            MessageList.showStartHint();
        }
    }
    
    public static void open(final Display2 currentFeature, final int featureArg, final boolean restoreFlag) {
        // The overlay is closed first so that loadItems does not rebuild panes for an old item.
        // restoreFlag is set after loading so the next paint checks the record.
        setActive(false);
        Navigator.currentFeature = currentFeature;
        Navigator.featureArg = featureArg;
        loadItems(MessageList.open(currentFeature, featureArg));
        Navigator.restoreFlag = restoreFlag;
    }
    
    public static void openAt(final Display2 currentFeature, final int featureArg, final int index) {
        setActive(false);
        Navigator.currentFeature = currentFeature;
        Navigator.featureArg = featureArg;
        loadItems(MessageList.open(currentFeature, featureArg));
        // The list's selection and MessageList's cursor are both set to index. The record check is
        // always requested.
        Navigator.instance.select(index);
        Navigator.instance.updateScroll();
        MessageList.cursor = index;
        Navigator.restoreFlag = true;
    }
    
    public static int getFeatureArg() {
        return Navigator.featureArg;
    }
    
    public static ListItem getCurrent() {
        return MessageList.current();
    }
    
    public static int getIndex() {
        return MessageList.cursor;
    }
    
    public static int getAbsoluteIndex() {
        // Example: cursor 2 on a page starting at position 10 gives 12.
        return MessageList.cursor + MessageList.position;
    }
    
    public static int getCount() {
        return MessageList.total;
    }
    
    public static void closeAll() {
        MessageList.removeIfEmpty();
    }
    
    @Override
    public final void paint(final Graphics graphics) {
        // This frame only checks the record and skips drawing.
        if (Navigator.restoreFlag) {
            Navigator.restoreFlag = false;
            MessageList.checkRecord(Navigator.featureArg);
            return;
        }
        // Items are reloaded once per change that MessageList flags as dirty.
        if (MessageList.dirty) {
            MessageList.dirty = false;
            reloadItems();
            if (MessageList.getBanner() != null) {
                // A banner loaded for anything other than the item at absolute index 1 is not
                // drawn yet. bannerRequestPending hands the request to isBlocked.
                if (MessageList.bannerOp != -1 && getAbsoluteIndex() != 1) {
                    Navigator.bannerRequestPending = true;
                    return;
                }
                MessageList.clearBanner();
            }
        }
        // An empty list draws its own message when a total is known, or the centred help text
        // otherwise.
        if (this.isEmpty()) {
            if (MessageList.hasTotal()) {
                super.paint(graphics);
            }
            else {
                BitmapFont.setCurrentFont(Display3.font);
                BitmapFont.drawText(graphics, Navigator.helpText, Display3.centerX, Display3.helpY, 3);
            }
            Display3.drawSoftKeys(graphics, 17, MessageList.hasTotal() ? 79 : 51);
            return;
        }
        // The panes are built by the first showBottomList that finds its item loaded; until that
        // detail arrives the list is drawn.
        if (Navigator.overlayActive && Navigator.bottomList != null) {
            // Overlay drawing order is panel frame, framed item image, side arrows, separator,
            // both panes, then the hint above the bottom bar.
            Display3.drawFrame(graphics, Navigator.panelLeft, Navigator.panelY, Navigator.panelWidth, Navigator.panelHeight, 0);
            BitmapFont.setCurrentFont(Display3.font);
            final Image image;
            if ((image = ((ListItem)getCurrentObject()).image) != null) {
                graphics.drawImage(image, Navigator.imageX, Navigator.imageY, 0);
                Display3.drawFrame(graphics, Navigator.imageX, Navigator.imageY, image.getWidth(), image.getHeight(), 2);
            }
            final int arrowY = Display3.bottomBarY - 4;
            // An arrow shows when there is another item on this page or another page in that
            // direction.
            if (!this.isFirst() || MessageList.canMovePrev()) {
                Display3.drawArrow(graphics, Navigator.arrowLeftX - 3, arrowY, 40, 2);
            }
            if (!this.isLast() || MessageList.canMoveNext()) {
                Display3.drawArrow(graphics, Navigator.arrowRightX + 3, arrowY, 36, 3);
            }
            Display3.drawSeparator(graphics, Navigator.imageX, Navigator.detailY, Display3.separatorStyle);
            Navigator.topList.paint(graphics);
            Navigator.bottomList.paint(graphics);
            BitmapFont.setCurrentFont(Display3.font);
            BitmapFont.drawText(graphics, Navigator.hintText, Settings.screenWidth >> 1, arrowY - 1, 33);
            Display3.drawSoftKeys(graphics, 17, 51);
            return;
        }
        final Image banner;
        if ((banner = MessageList.getBanner()) != null) {
            if (Navigator.pictureText != null) {
                BitmapFont.setCurrentFont(Display3.font);
                // A caption wider than the banner wraps to the banner's width at pictureX.
                // Otherwise it is centred on the screen.
                if (Navigator.pictureTextWidth > banner.getWidth()) {
                    BitmapFont.drawWrapped(graphics, Navigator.pictureText, Navigator.pictureX, Navigator.titleY, banner.getWidth(), 0);
                }
                else {
                    BitmapFont.drawText(graphics, Navigator.pictureText, Display3.centerX, Navigator.titleY, 17);
                }
            }
            graphics.drawImage(banner, Navigator.pictureX, Navigator.pictureY, 0);
            Display3.drawFrame(graphics, Navigator.pictureX, Navigator.pictureY, banner.getWidth(), banner.getHeight(), 2);
            BitmapFont.setCurrentFont(Display3.font);
            if (this.getIndex() > 0 || MessageList.canMovePrev()) {
                Display3.drawArrow(graphics, Navigator.arrowX - 3, Display3.topY + 2 + 3, 24, 0);
            }
            if (this.getIndex() < MessageList.items.size() - 1 || MessageList.canMoveNext()) {
                Display3.drawArrow(graphics, Navigator.arrowX - 3, Display3.bottomBarY - 5, 40, 1);
                final short[] glyphRow = BitmapFont.getGlyphRow(37);
                BitmapFont.drawRun(graphics, glyphRow, 0, glyphRow.length, Navigator.arrowX, Display3.bottomBarY - 3, 36);
            }
        }
        else {
            super.paint(graphics);
            // The clip is reset to the full screen so the arrows and the counter can draw outside
            // the list bounds.
            graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
            BitmapFont.setCurrentFont(Display3.font);
            if (!this.isScrolledToTop() || MessageList.canMovePrev()) {
                Display3.drawArrow(graphics, Navigator.arrowX - 3, Display3.topY + 2 + 3, 24, 0);
            }
            if (!this.isScrolledToBottom() || MessageList.canMoveNext()) {
                Display3.drawArrow(graphics, Navigator.arrowX - 3, Display3.bottomBarY - 5, 40, 1);
                final short[] glyphRow = BitmapFont.getGlyphRow(37);
                BitmapFont.drawRun(graphics, glyphRow, 0, glyphRow.length, Navigator.arrowX, Display3.bottomBarY - 3, 36);
            }
        }
        // With a total, the counter shows cursor plus position out of the total: cursor 2,
        // position 10 and total 50 read "12 of 50". Without one it shows the 1-based cursor out of
        // the items loaded: cursor 2 and 5 items read "3 of 5".
        BitmapFont.drawText(graphics, BitmapFont.encodeString((MessageList.total > 0) ? (new StringBuffer().append(MessageList.cursor + MessageList.position).append(" of ").append(MessageList.total).toString()) : (new StringBuffer().append(MessageList.cursor + 1).append(" of ").append(this.itemCount).toString())), Navigator.counterX, Display3.bottomBarY - 3, 40);
        Display3.drawSoftKeys(graphics, 17, 12);
    }
}
