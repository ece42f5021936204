package unnamed;

import com.privebex.mtclient.core.Midlet;

public final class ContactImporter {
    public TextInput header = null;
    public TextInput labelFirst = null;
    public TextInput labelSecond = null;
    public TextInput labelThird = null;
    public TextInput helpText = null;
    public TextInput facebookItem = null;
    public TextInput myspaceItem = null;
    public TextInput yahooItem = null;
    public TextInput orkutItem = null;
    public TextInput googleItem = null;
    public ItemList rootMenu = null;
    public ItemList contentMenu = null;
    public ItemList spacerMenu = null;
    public ItemList iconRow = null;
    public ItemList softKeys = null;
    public ItemList sourceMenu = null;
    public ItemList listMenu = null;
    public ItemList actionMenu = null;
    public ItemList choiceMenu = null;
    public ItemList webChoiceMenu = null;
    public ItemList sourceOptions = null;
    public ItemList tabMenu = null;
    public ItemList promptMenu = null;
    public ItemList sendMenu = null;
    public static boolean busy = false;
    public int menuWidth;
    public static int rowCount;
    private int maxRows;
    public int menuTop;
    public short[] pageTitle;
    public short[] pageText;
    public int[] pageIds;
    public short[][][] pageTable;
    private Display2 display;
    private static ContactImporter instance = null;
    public static Character emptyRecord;

    public static ContactImporter getInstance() {
        if (instance == null) {
            instance = new ContactImporter();
        }
        return instance;
    }

    public ContactImporter() {
        // The menu takes 80% of the screen width, e.g. 192 px on a 240 px screen.
        menuWidth = 80 * Settings.screenWidth / 100;
        // Wider screens pass 15 to rootMenu.setPosition, others 10.
        maxRows = (Display3.extraWidth + Settings.screenWidth > 176) ? 15 : 10;
        menuTop = 114;
        pageIds = null;
        pageTable = (short[][][]) null;
        display = null;
    }

    private int getSourceIndex() {
        // Before show has built sourceMenu, the saved active id is used.
        return (sourceMenu == null) ? SaveManager.activeId : sourceMenu.getCurrentValue();
    }

    public final boolean isSourceSupported() {
        int src;
        return (src = getSourceIndex()) == 3 || src == 4 || src == 1;
    }

    public final void show(Display2 screen, boolean updateSource) {
        display = screen;
        if (updateSource) {
            if (sourceMenu == null) {
                sourceMenu = new ItemList(new short[][]{BitmapFont.encodeString("facebook"), BitmapFont.encodeString("myspace"), BitmapFont.encodeString("yahoo"), BitmapFont.encodeString("orkut"), BitmapFont.encodeString("google"), BitmapFont.encodeString("plaxo")}, 0);
                sourceMenu.values = new int[]{3, 1, 2, 4, 5, 7};
                sourceMenu.setPosition(Display3.menuX, Display3.menuY);
            }
            sourceMenu.listener = screen;
        }
        if (sourceOptions == null) {
            sourceOptions = Display3.createMenu(new short[][]{BitmapFont.getGlyphRow(211), BitmapFont.getGlyphRow(68), BitmapFont.getGlyphRow(216), BitmapFont.getGlyphRow(217), BitmapFont.getGlyphRow(218), BitmapFont.getGlyphRow(277), BitmapFont.getGlyphRow(307)}, new int[]{101, 106, 114, 115, 118, 119, 120});
        }
        sourceOptions.listener = screen;
        if (header == null) {
            header = new TextInput(0, 0, Display3.formWidth, Display3.inputHeight, 100);
            header.layout(BitmapFont.getGlyphRow(38), 2);
        }
        header.clearContent();
        header.enabled3 = true;
        TextInput.setInactive(false);
        header.setMode(0);
        TextInput.setLocked(true);
        if (listMenu == null) {
            // Space for list rows is what is left after the title, header input, bottom bar and 6
            // px; divided by one row pitch this gives the row count.
            rowCount = ((Display3.viewHeight - Display3.titleHeight) - Display3.inputHeight - ItemList.defaultRowSpacing) - Display3.bottomBarHeight - 6;
            rowCount /= Display3.listRowHeight + ItemList.defaultRowSpacing;
            listMenu = new ItemList();
            listMenu.wrap = false;
            listMenu.setHighlight(menuWidth - 10);
            // n rows have n - 1 gaps between them.
            listMenu.setBounds(-1, -1, menuWidth, (rowCount * Display3.listRowHeight) + ((rowCount - 1) * listMenu.rowSpacing));
        }
        listMenu.listener = screen;
        if (rootMenu == null) {
            rootMenu = new ItemList();
            rootMenu.listener = screen;
            rootMenu.rowSpacing = ItemList.defaultRowSpacing + Display3.blockGap + 3;
            rootMenu.setChildren(new Widget[]{header, listMenu}, 0, 1);
            rootMenu.values = new int[]{100, 101};
            rootMenu.setPosition(maxRows, Display3.viewTop + Display3.titleHeight);
        }
        if (promptMenu == null) {
            promptMenu = new ItemList();
            promptMenu.setText(BitmapFont.getGlyphRow(241));
            promptMenu.setData(new short[][]{BitmapFont.getGlyphRow(236), BitmapFont.getGlyphRow(237)}, null, 0, 1);
            promptMenu.values = new int[]{112, 113};
            promptMenu.maxWidth = Settings.screenWidth >> 1;
            promptMenu.popup = true;
            promptMenu.setPosition(-1, 0);
            promptMenu.hasDefault = true;
        }
        promptMenu.listener = screen;
        if (helpText == null) {
            helpText = new TextInput(0, 0, Display3.viewWidth >> 1, Display3.inputHeight, 100);
            helpText.numeric = true;
            helpText.setPadX(5);
            helpText.layout(BitmapFont.getGlyphRow(308), 2);
        }
        if (sendMenu == null) {
            sendMenu = new ItemList();
            sendMenu.setText(BitmapFont.getGlyphRow(244));
            sendMenu.setChildren(new Widget[]{helpText}, 0, 1);
            sendMenu.maxWidth = Settings.screenWidth >> 1;
            sendMenu.popup = true;
            sendMenu.setPosition(-2, 0);
            sendMenu.hasDefault = true;
        }
        sendMenu.listener = screen;
        if (choiceMenu == null) {
            choiceMenu = new ItemList(new short[][]{BitmapFont.getGlyphRow(238), BitmapFont.getGlyphRow(239)}, 0);
            choiceMenu.values = new int[]{111, 110};
            choiceMenu.rowSpacing = 5;
            choiceMenu.maxWidth = menuTop;
            choiceMenu.popup = true;
            choiceMenu.setPosition(-2, 0);
            choiceMenu.hasDefault = true;
        }
        choiceMenu.listener = screen;
        if (actionMenu == null) {
            actionMenu = Display3.createMenu(new short[][]{BitmapFont.getGlyphRow(213), BitmapFont.getGlyphRow(119), BitmapFont.getGlyphRow(121), BitmapFont.getGlyphRow(122)}, new int[]{102, 103, 105, 104});
        }
        actionMenu.listener = screen;
        if (contentMenu == null) {
            contentMenu = new ItemList();
            contentMenu.rowSpacing = ItemList.defaultRowSpacing + Display3.blockGap + 3;
        }
        contentMenu.listener = screen;
        if (spacerMenu == null) {
            spacerMenu = new ItemList();
            spacerMenu.setHighlight(Display3.panelWidth - 10);
            spacerMenu.setPosition(Display3.panelX, Display3.viewTop + Display3.titleHeight);
        }
        spacerMenu.listener = screen;
        if (webChoiceMenu == null) {
            webChoiceMenu = new ItemList();
            webChoiceMenu.maxWidth = menuTop;
            webChoiceMenu.setText(BitmapFont.getGlyphRow(243));
            webChoiceMenu.setData(new short[][]{BitmapFont.encodeString("Google"), BitmapFont.encodeString("Yahoo"), BitmapFont.encodeString("Hotmail")}, null, 0, 1);
            webChoiceMenu.values = new int[]{109, 108, 121};
            webChoiceMenu.rowSpacing = 5;
            webChoiceMenu.popup = true;
            webChoiceMenu.setPosition(-2, 0);
            webChoiceMenu.hasDefault = true;
        }
        webChoiceMenu.listener = screen;
        TextInput.setInactive(false);
    }

    /**
     * The three Account pending flags are cleared only when the screen being left is an Account.
     */
    public final void hide(Display2 screen) {
        display = null;
        if (screen instanceof Account) {
            Account.requestPending = false;
            Account.responsePending = false;
            Account.importPending = false;
        }
    }

    public final short[] getCurrentPageText() {
        // The trailing entry (id 107) has no field, so no page text.
        if (spacerMenu.getCurrentValue() == 107) return null;
        return pageTable[spacerMenu.getCurrentValue() - 102][0];
    }

    public final short[][] buildPageTable(Character userRecord) {
        Object leadText = null;
        Object separator = null;
        int i = 0;
        short[] sep = new short[]{-1};
        // Each row pairs a field of the record (index 0) with its caption (index 1); the row
        // position j later becomes the page id 102 + j, so the row order must match the ids
        // handled in updateActionMenu.
        pageTable = new short[][][]{
            {userRecord.facebook, BitmapFont.joinCodes(new short[][]{BitmapFont.getGlyphRow(51), sep, BitmapFont.getGlyphRow(224), sep})},
            {userRecord.myspace, BitmapFont.joinCodes(new short[][]{BitmapFont.getGlyphRow(225), sep})},
            {userRecord.yahoo, BitmapFont.joinCodes(new short[][]{BitmapFont.getGlyphRow(229), sep, BitmapFont.getGlyphRow(224), sep})},
            {userRecord.orkut, BitmapFont.joinCodes(new short[][]{BitmapFont.getGlyphRow(227), sep})},
            {userRecord.google, BitmapFont.joinCodes(new short[][]{BitmapFont.getGlyphRow(228), sep})}
        };
        for (int j = 0; j < pageTable.length; j++) {
            if (pageTable[j][0] != null) {
                i++;
            }
        }
        // One extra slot past the non-null rows holds the trailing entry added after the loop, so
        // the result is never empty even when every field is null.
        short[][] result = new short[i + 1][];
        int[] idx = new int[i + 1];
        int k = 0;
        for (int j = 0; j < pageTable.length; j++) {
            if (pageTable[j][0] != null) {
                // Ids skip null rows, so ids stay tied to the table row rather than to the list
                // position; with rows 0 and 2 present, idx is {102, 104, 107}.
                idx[k] = 102 + j;
                result[k] = BitmapFont.joinCodes(new short[][]{pageTable[j][1], pageTable[j][0]});
                k++;
            }
        }
        result[i] = BitmapFont.sliceCodes(null, 210, 0, 8);
        // The last entry always carries id 107, which updateSelection and updateActionMenu treat
        // separately from the field pages.
        idx[idx.length - 1] = 107;
        pageIds = idx;
        return result;
    }

    public final void hideSpinner() {
        ItemList.setFocus(promptMenu);
    }

    public final void sendSelectedPage() {
        pageText = getCurrentPageText();
        // Value 113 is the second prompt choice; only then is the helpText content put in front of
        // the page text before it is sent.
        if (promptMenu.getCurrentValue() == 113) prependHeader();
        ServerRequest.send(display, 51, -1, BitmapFont.getGlyphRow(148));
    }

    public final void dialPhone(String number) {
        // Same rule as sendSelectedPage: choice 113 prefixes the number with the helpText content.
        if (promptMenu.getCurrentValue() == 113) {
            number = BitmapFont.decodeText(helpText.getContent()) + number;
        }
        Account.dialing = true;
        // The app is suspended around platformRequest so it is not running while the platform
        // handles the tel: request; resume always follows, even when openUrl reports failure.
        Midlet.suspend();
        Account.dialSucceeded = GameCanvas.openUrl("tel:" + number);
        Midlet.resume();
    }

    public final void updateSelection() {
        ItemList.setFocus(choiceMenu);
        int val;
        // Id 107 is the trailing entry from buildPageTable, for which the second choice is turned
        // off.
        if ((val = spacerMenu.getCurrentValue()) == 107) {
            choiceMenu.setShownAt(1, false);
        } else {
            choiceMenu.setShownAt(1, true);
        }
        choiceMenu.setText(BitmapFont.getGlyphRow(243));
    }

    public final void resetNavigation() {
        ItemList.setFocus(sendMenu);
        TextInput.setInactive(false);
        KeyInput.setInputEnabled(false);
        helpText.clearContent();
        sendMenu.blocksBack = true;
    }

    public final void prependHeader() {
        short[] prefix = helpText.getContent();
        pageText = BitmapFont.joinCodes(new short[][]{prefix, pageText});
    }

    public final void updateSoftKeys() {
        // The list actions apply only when the header input is not active and the list has rows.
        boolean hasContent = !((Widget) header).isActive() && !listMenu.isEmpty();
        // Sources 1, 3 and 4 count as supported; the flag here is its negation.
        boolean checked = !isSourceSupported();
        sourceOptions.setShownAt(0, hasContent);
        sourceOptions.setShownAt(1, !hasContent);
        sourceOptions.setShownAt(2, checked);
        sourceOptions.setShownAt(3, hasContent && checked);
        sourceOptions.setShownAt(4, hasContent && checked);
        sourceOptions.setShownAt(5, !((Widget) header).isActive());
    }

    public final void updateActionMenu() {
        int action = spacerMenu.getCurrentValue();
        boolean supported = isSourceSupported();
        // Before buildPageTable has run there are no pages, so only the second action can be
        // offered, and only for a supported source.
        if (pageIds == null) {
            actionMenu.setShownAt(0, false);
            actionMenu.setShownAt(1, supported);
            actionMenu.setShownAt(2, false);
            actionMenu.setShownAt(3, false);
            return;
        }
        switch (action) {
            case 102:
            case 103:
            case 104:
                actionMenu.setShownAt(0, false);
                actionMenu.setShownAt(1, false);
                actionMenu.setShownAt(2, true);
                actionMenu.setShownAt(3, true);
                return;
            case 105:
            case 106:
                actionMenu.setShownAt(0, true);
                actionMenu.setShownAt(1, supported);
                actionMenu.setShownAt(2, false);
                actionMenu.setShownAt(3, false);
                return;
            // Case 107 sets its flags and then falls into default, which only returns.
            case 107:
                actionMenu.setShownAt(0, false);
                actionMenu.setShownAt(1, supported);
                actionMenu.setShownAt(2, true);
                actionMenu.setShownAt(3, true);
            default:
                return;
        }
    }

    public final Character getCurrentRecord() {
        Character u1;
        // Both branches of the conditional yield the same element; a null element is returned as
        // is.
        return (u1 = (Character) MessageList.layoutItems.elementAt(listMenu.index)) == null ? u1 : u1;
    }

    public final void saveRecord() {
        Character u1 = getCurrentRecord();
        // The old field values are kept so each new value can be compared with its old one below.
        short[] topRowOld = u1.topRow;
        short[] statusRowOld = u1.statusRow;
        short[] hintRowOld = u1.hintRow;
        short[] facebookOld = u1.facebook;
        short[] myspaceOld = u1.myspace;
        short[] yahooOld = u1.yahoo;
        short[] orkutOld = u1.orkut;
        short[] googleOld = u1.google;
        u1.facebook = facebookItem.getContent();
        u1.myspace = myspaceItem.getContent();
        u1.yahoo = yahooItem.getContent();
        u1.orkut = orkutItem.getContent();
        u1.google = googleItem.getContent();
        u1.topRow = labelFirst.getContent();
        u1.statusRow = labelSecond.getContent();
        u1.hintRow = labelThird.getContent();
        if (!BitmapFont.equalCodes(u1.topRow, topRowOld)) {
            // Frame codes: 0 means unchanged, 2 means a value was set where there was none, 3
            // means an existing value was changed.
            u1.topRowFrame = (short) (topRowOld != null ? 3 : 2);
        } else {
            u1.topRowFrame = 0;
        }
        if (!BitmapFont.equalCodes(u1.statusRow, statusRowOld) || !BitmapFont.equalCodes(u1.hintRow, hintRowOld)) {
            // The right frame covers both status and hint; it counts as new only when both were
            // null before.
            u1.rightFrame = (short) ((statusRowOld == null && hintRowOld == null) ? 2 : 3);
        } else {
            u1.rightFrame = 0;
        }
        u1.gridC = new short[3][];
        u1.rowA = new short[3];
        // i ends as the highest changed slot, so rowIndex is one past it, or 0 when nothing
        // changed; slot order is myspace, yahoo, facebook.
        int i = -1;
        if (!BitmapFont.equalCodes(u1.myspace, myspaceOld)) {
            u1.rowA[0] = (short) (myspaceOld != null ? 3 : 2);
            u1.gridC[0] = u1.myspace;
            i = 0;
        }
        if (!BitmapFont.equalCodes(u1.yahoo, yahooOld)) {
            u1.rowA[1] = (short) (yahooOld != null ? 3 : 2);
            u1.gridC[1] = u1.yahoo;
            i = 1;
        }
        if (!BitmapFont.equalCodes(u1.facebook, facebookOld)) {
            u1.rowA[2] = (short) (facebookOld != null ? 3 : 2);
            u1.gridC[2] = u1.facebook;
            i = 2;
        }
        u1.rowIndex = (short) (i + 1);
        // rowB and gridB only grow, to at least rowIndex entries; old entries are copied over and
        // new slots are left at 0 or null.
        if (u1.rowB == null || u1.rowIndex > u1.rowB.length) {
            short[] newB = new short[u1.rowIndex];
            short[][] newC = new short[u1.rowIndex][];
            if (u1.rowB != null) {
                for (int j = 0; j < u1.rowB.length; j++) {
                    newB[j] = u1.rowB[j];
                    newC[j] = u1.gridB[j];
                }
            }
            u1.rowB = newB;
            u1.gridB = newC;
        }
        // Same scheme for the two tile slots, orkut then google, kept in tileRow, gridA and
        // tileIndex.
        u1.tileRow = new short[2];
        u1.gridA = new short[2][];
        i = -1;
        if (!BitmapFont.equalCodes(u1.orkut, orkutOld)) {
            u1.tileRow[0] = (short) (orkutOld != null ? 3 : 2);
            u1.gridA[0] = u1.orkut;
            i = 0;
        }
        if (!BitmapFont.equalCodes(u1.google, googleOld)) {
            u1.tileRow[1] = (short) (googleOld != null ? 3 : 2);
            u1.gridA[1] = u1.google;
            i = 1;
        }
        u1.tileIndex = (short) (i + 1);
        // Like rowB above, cursorRow and tileGrid are only ever grown, never shrunk.
        if (u1.cursorRow == null || u1.tileIndex > u1.cursorRow.length) {
            short[] newTileRow = new short[u1.tileIndex];
            short[][] newTileGrid = new short[u1.tileIndex][];
            if (u1.cursorRow != null) {
                for (int j = 0; j < u1.cursorRow.length; j++) {
                    newTileRow[j] = u1.cursorRow[j];
                    newTileGrid[j] = u1.tileGrid[j];
                }
            }
            u1.cursorRow = newTileRow;
            u1.tileGrid = newTileGrid;
        }
    }

    public final void createRecord() {
        emptyRecord = new Character();
        emptyRecord.facebook = facebookItem.getContent();
        emptyRecord.myspace = myspaceItem.getContent();
        emptyRecord.yahoo = yahooItem.getContent();
        emptyRecord.orkut = orkutItem.getContent();
        emptyRecord.google = googleItem.getContent();
        emptyRecord.topRow = labelFirst.getContent();
        emptyRecord.statusRow = labelSecond.getContent();
        emptyRecord.hintRow = labelThird.getContent();
        // A new record has no old values, so each frame is either 2 for a set value or 0.
        emptyRecord.topRowFrame = (short) ((emptyRecord.topRow != null) ? 2 : 0);
        emptyRecord.rightFrame = (short) ((emptyRecord.statusRow == null && emptyRecord.hintRow == null) ? 0 : 2);
        emptyRecord.rowB = new short[3];
        emptyRecord.gridC = new short[3][];
        emptyRecord.rowA = new short[3];
        emptyRecord.gridB = new short[3][];
        // As in saveRecord, rowIndex is one past the highest non-null slot; rowB gives each slot a
        // fixed code of 0, 2 or 1.
        int i = -1;
        if (emptyRecord.myspace != null) {
            emptyRecord.rowA[0] = 2;
            emptyRecord.gridC[0] = emptyRecord.myspace;
            i = 0;
            emptyRecord.rowB[0] = 0;
        }
        if (emptyRecord.yahoo != null) {
            emptyRecord.rowA[1] = 2;
            emptyRecord.gridC[1] = emptyRecord.yahoo;
            i = 1;
            emptyRecord.rowB[1] = 2;
        }
        if (emptyRecord.facebook != null) {
            emptyRecord.rowA[2] = 2;
            emptyRecord.gridC[2] = emptyRecord.facebook;
            i = 2;
            emptyRecord.rowB[2] = 1;
        }
        emptyRecord.rowIndex = (short) (i + 1);
        emptyRecord.tileRow = new short[2];
        emptyRecord.gridA = new short[2][];
        emptyRecord.cursorRow = new short[2];
        emptyRecord.tileGrid = new short[2][];
        // tileIndex follows the same rule over orkut and google.
        i = -1;
        if (emptyRecord.orkut != null) {
            emptyRecord.tileRow[0] = 2;
            emptyRecord.gridA[0] = emptyRecord.orkut;
            i = 0;
        }
        if (emptyRecord.google != null) {
            emptyRecord.tileRow[1] = 2;
            emptyRecord.gridA[1] = emptyRecord.google;
            i = 1;
        }
        emptyRecord.tileIndex = (short) (i + 1);
    }

    public final void releaseIcons() {
        facebookItem.clearContent();
        myspaceItem.clearContent();
        yahooItem.clearContent();
        orkutItem.clearContent();
        googleItem.clearContent();
        labelFirst.clearContent();
        labelSecond.clearContent();
        labelThird.clearContent();
    }

    public final void restoreRecord() {
        Character u1 = getCurrentRecord();
        labelFirst.setContent(u1.topRow);
        labelSecond.setContent(u1.statusRow);
        labelThird.setContent(u1.hintRow);
        facebookItem.setContent(u1.facebook);
        myspaceItem.setContent(u1.myspace);
        yahooItem.setContent(u1.yahoo);
        orkutItem.setContent(u1.orkut);
        googleItem.setContent(u1.google);
    }

    public static short[][] collectPageNames() {
        int size;
        short[][] result = (short[][]) null;
        // Returns null, not an empty array, when there are no layout items; an entry with no
        // topRow shows glyph row 223 instead.
        if ((size = MessageList.layoutItems.size()) > 0) {
            result = new short[size][];
            for (int k = 0; k < size; k++) {
                short[] name = ((Character) MessageList.layoutItems.elementAt(k)).topRow;
                result[k] = name;
                if (name == null) {
                    result[k] = BitmapFont.getGlyphRow(223);
                }
            }
        }
        return result;
    }

    public final void buildMenus() {
        short[] t1 = BitmapFont.joinCodes(new short[][]{BitmapFont.getGlyphRow(51), new short[]{-1}, BitmapFont.getGlyphRow(224)});
        short[] t2 = BitmapFont.getGlyphRow(225);
        short[] t3 = BitmapFont.joinCodes(new short[][]{BitmapFont.getGlyphRow(229), new short[]{-1}, BitmapFont.getGlyphRow(224)});
        short[] t4 = BitmapFont.getGlyphRow(227);
        short[] t5 = BitmapFont.getGlyphRow(228);
        short[] t6 = BitmapFont.getGlyphRow(276);
        short[] t7 = BitmapFont.getGlyphRow(220);
        short[] t8 = BitmapFont.getGlyphRow(221);
        int[] widths = new int[8];
        widths[0] = BitmapFont.measureText(t6);
        widths[1] = BitmapFont.measureText(t7);
        widths[2] = BitmapFont.measureText(t8);
        widths[3] = BitmapFont.measureText(t1);
        widths[4] = BitmapFont.measureText(t2);
        widths[5] = BitmapFont.measureText(t3);
        widths[6] = BitmapFont.measureText(t4);
        widths[7] = BitmapFont.measureText(t5);
        // Use the widest caption so every input field gets the same width.
        int widthMax = 0;
        int k = 0;
        while (k < widths.length) {
            widthMax = Math.max(widthMax, widths[k]);
            k++;
        }
        int fieldWidth = Display3.formWidth - 18 - widthMax;
        // each input is shifted so that all labels end at the same column
        labelFirst = new TextInput(-1, -1, fieldWidth, Display3.inputHeight, 100);
        // Here hGap holds the label's offset; for a caption 20 wide with a widest caption of 50 it
        // is 50 - 20 + 5 = 35.
        labelFirst.hGap = widthMax - widths[0] + 5;
        labelFirst.layout(t6, 2);
        labelSecond = new TextInput(-1, -1, fieldWidth, Display3.inputHeight, 100);
        labelSecond.hGap = widthMax - widths[1] + 5;
        labelSecond.layout(t7, 2);
        labelThird = new TextInput(-1, -1, fieldWidth, Display3.inputHeight, 100);
        labelThird.hGap = widthMax - widths[2] + 5;
        labelThird.layout(t8, 2);
        facebookItem = new TextInput(-1, -1, fieldWidth, Display3.inputHeight, 100);
        facebookItem.hGap = widthMax - widths[3] + 5;
        facebookItem.layout(t1, 2);
        facebookItem.numeric = true;
        myspaceItem = new TextInput(-1, -1, fieldWidth, Display3.inputHeight, 100);
        myspaceItem.hGap = widthMax - widths[4] + 5;
        myspaceItem.layout(t2, 2);
        myspaceItem.numeric = true;
        yahooItem = new TextInput(-1, -1, fieldWidth, Display3.inputHeight, 100);
        yahooItem.hGap = widthMax - widths[5] + 5;
        yahooItem.layout(t3, 2);
        yahooItem.numeric = true;
        orkutItem = new TextInput(-1, -1, fieldWidth, Display3.inputHeight, 100);
        orkutItem.hGap = widthMax - widths[6] + 5;
        orkutItem.layout(t4, 2);
        googleItem = new TextInput(-1, -1, fieldWidth, Display3.inputHeight, 100);
        googleItem.hGap = widthMax - widths[7] + 5;
        googleItem.layout(t5, 2);
        softKeys = Display3.createMenu(new short[][]{BitmapFont.sliceCodes(null, 216, 0, 3), BitmapFont.sliceCodes(null, 217, 0, 4)}, new int[]{116, 117});
        // display is null until show has run, so buildMenus called before show leaves these
        // listeners unset.
        softKeys.listener = this.display;
        iconRow = new ItemList();
        if (Settings.screenWidth > 300) {
            iconRow.rowSpacing = 6;
        }
        iconRow.setChildren(new Widget[]{labelFirst, labelSecond, labelThird, facebookItem, myspaceItem, yahooItem, this.orkutItem, googleItem}, 0, 1);
        iconRow.wrap = false;
        int maxRows;
        // Rows that fit after top and bottom gaps, minus one; when the eight inputs do not all
        // fit, the list is clipped to that many rows and scrolls.
        if ((maxRows = ((Display3.viewHeight - (Display3.blockGap + 3 << 1)) / (Display3.inputHeight + iconRow.rowSpacing)) - 1) < iconRow.itemCount) {
            iconRow.setBounds(-1, -1, -1, (maxRows * Display3.inputHeight) + ((maxRows - 1) * iconRow.rowSpacing));
            iconRow.clampScroll = false;
            iconRow.setScrollable(false);
            iconRow.setVisibleRows(maxRows);
        }
        // Centred vertically on the view using the height after any clipping.
        iconRow.setPosition(-2, Display3.viewCenterY - (iconRow.getBoundsH() >> 1));
        iconRow.listener = this.display;
        iconRow.hasDefault = true;
    }
}
