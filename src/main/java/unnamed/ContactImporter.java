/*
 * Holds the widgets for a contact screen and turns the edit form's inputs into contact records and
 * back. show builds each menu and popup only once and rebinds its listener to the given screen on
 * every call, while buildMenus recreates the eight-field edit form each time it runs. saveRecord
 * and createRecord copy the form inputs into a Character (the one selected in listMenu, or the
 * static newRecord) and flag each changed slot with 2 when it was null or 3 when it had a value;
 * restoreRecord copies record fields back into the inputs. buildPageTable lists the selected
 * record's non-null fields under ids 102 to 106 plus a trailing id 107, and that id steers
 * updateActionMenu, showChoiceMenu, getCurrentPageText and sendSelectedPage. buildMenus must run
 * before the record methods, and buildPageTable before getCurrentPageText.
 */
package unnamed;

import com.privebex.mtclient.core.Midlet;

public final class ContactImporter {
    public TextInput header = null;
    public TextInput labelFirst = null;
    public TextInput labelSecond = null;
    public TextInput labelThird = null;
    public TextInput prefixBox = null;
    public TextInput firstPhoneItem = null;
    public TextInput secondPhoneItem = null;
    public TextInput thirdPhoneItem = null;
    public TextInput firstAddressItem = null;
    public TextInput secondAddressItem = null;
    public ItemList rootMenu = null;
    public ItemList contentMenu = null;
    public ItemList pageMenu = null;
    public ItemList formMenu = null;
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
    /**
     * Number of list rows that fit on screen, computed by show when listMenu is first built.
     */
    public static int rowCount;
    /**
     * Left edge of rootMenu, chosen once in the constructor.
     */
    private int rootMenuX;
    public int choiceMenuWidth;
    public short[] pageTitle;
    /**
     * Text built by sendSelectedPage from the selected page, with the prefix put in front when
     * requested.
     */
    public short[] pageText;
    /**
     * Ids parallel to the rows returned by buildPageTable; null until it runs, which
     * updateActionMenu checks.
     */
    public int[] pageIds;
    /**
     * Five rows of {field value, caption}, in the fixed order firstPhone, secondPhone, thirdPhone,
     * firstAddress, secondAddress; null values stay in place so an id minus 102 indexes it.
     */
    public short[][][] pageTable;
    /**
     * Screen set by show and cleared by hide; used as the listener of softKeys and formMenu and as
     * the target of sendSelectedPage's request.
     */
    private Display2 display;
    private static ContactImporter instance = null;
    /**
     * Record filled by createRecord from the form inputs.
     */
    public static Character newRecord;

    /**
     * Creates the shared instance on the first call and returns the same one afterwards.
     */
    public static ContactImporter getInstance() {
        if (instance == null) {
            instance = new ContactImporter();
        }
        return instance;
    }

    public ContactImporter() {
        // Menu width is 80% of the screen, so a 240-pixel screen gives 192.
        menuWidth = 80 * Settings.screenWidth / 100;
        // Wider layouts get a larger margin: with extraWidth 0 a 240 screen gives 15, a 176 screen
        // gives 10.
        rootMenuX = (Display3.extraWidth + Settings.screenWidth > 176) ? 15 : 10;
        choiceMenuWidth = 114;
        pageIds = null;
        pageTable = null;
        display = null;
    }

    private int getSourceId() {
        // Falls back to SaveManager.activeId until show has built sourceMenu.
        return (sourceMenu == null) ? SaveManager.activeId : sourceMenu.getCurrentValue();
    }

    public final boolean isSourceSupported() {
        int src = getSourceId();
        // Ids 3, 1 and 4 belong to the first, second and fourth entries of the source list.
        return src == 3 || src == 4 || src == 1;
    }

    /**
     * Each widget is created on the first call only; the listener lines after each block run every
     * time so the most recent screen receives the events.
     */
    public final void show(Display2 screen, boolean updateSource) {
        display = screen;
        if (updateSource) {
            if (sourceMenu == null) {
                sourceMenu = new ItemList(new short[][]{BitmapFont.encodeString("facebook"), BitmapFont.encodeString("myspace"), BitmapFont.encodeString("yahoo"), BitmapFont.encodeString("orkut"), BitmapFont.encodeString("google"), BitmapFont.encodeString("plaxo")}, 0);
                // Values line up with the labels above, so the ids are not in label order.
                sourceMenu.values = new int[]{3, 1, 2, 4, 5, 7};
                sourceMenu.setPosition(Display3.menuX, Display3.menuY);
            }
            sourceMenu.listener = screen;
        }
        if (sourceOptions == null) {
            // Rows 0 to 6 carry ids 101, 106, 114, 115, 118, 119, 120; updateSourceOptions toggles
            // rows by index, not by id.
            sourceOptions = Display3.createMenu(new short[][]{BitmapFont.getGlyphRow(211), BitmapFont.getGlyphRow(68), BitmapFont.getGlyphRow(216), BitmapFont.getGlyphRow(217), BitmapFont.getGlyphRow(218), BitmapFont.getGlyphRow(277), BitmapFont.getGlyphRow(307)}, new int[]{101, 106, 114, 115, 118, 119, 120});
        }
        sourceOptions.listener = screen;
        if (header == null) {
            header = new TextInput(0, 0, Display3.formWidth, Display3.inputHeight, 100);
            header.layout(BitmapFont.getGlyphRow(38), 2);
        }
        // The header is cleared and made editable on every show, so earlier search text does not
        // survive.
        header.clearContent();
        header.editable = true;
        TextInput.setInactive(false);
        header.setMode(0);
        TextInput.setLocked(true);
        if (listMenu == null) {
            // Height left under the title, header input, one spacing, the bottom bar and a 6-pixel
            // margin, divided by the row pitch below; e.g. 300-20-20-2-20-6 = 232, and 232 /
            // (16+2) gives 12 rows.
            rowCount = ((Display3.viewHeight - Display3.titleHeight) - Display3.inputHeight - ItemList.defaultRowSpacing) - Display3.bottomBarHeight - 6;
            rowCount /= Display3.listRowHeight + ItemList.defaultRowSpacing;
            listMenu = new ItemList();
            listMenu.wrap = false;
            listMenu.setHighlight(menuWidth - 10);
            // Height covers the rows plus the gaps between them: 12 rows of 16 with spacing 2 give
            // 192 + 22 = 214.
            listMenu.setBounds(-1, -1, menuWidth, (rowCount * Display3.listRowHeight) + ((rowCount - 1) * listMenu.rowSpacing));
        }
        listMenu.listener = screen;
        if (rootMenu == null) {
            rootMenu = new ItemList();
            rootMenu.listener = screen;
            rootMenu.rowSpacing = ItemList.defaultRowSpacing + Display3.blockGap + 3;
            // rootMenu stacks the header above listMenu, reported as ids 100 and 101.
            rootMenu.setChildren(new Widget[]{header, listMenu}, 0, 1);
            rootMenu.values = new int[]{100, 101};
            rootMenu.setPosition(rootMenuX, Display3.viewTop + Display3.titleHeight);
        }
        if (promptMenu == null) {
            promptMenu = new ItemList();
            promptMenu.setText(BitmapFont.getGlyphRow(241));
            // Two choices with ids 112 and 113; 113 makes sendSelectedPage and dialPhone put the
            // prefixBox content first.
            promptMenu.setData(new short[][]{BitmapFont.getGlyphRow(236), BitmapFont.getGlyphRow(237)}, null, 0, 1);
            promptMenu.values = new int[]{112, 113};
            promptMenu.maxWidth = Settings.screenWidth >> 1;
            promptMenu.popup = true;
            promptMenu.setPosition(-1, 0);
            promptMenu.hasDefault = true;
        }
        promptMenu.listener = screen;
        if (prefixBox == null) {
            // Numeric input, half the view wide, that holds the prefix typed in the send popup.
            prefixBox = new TextInput(0, 0, Display3.viewWidth >> 1, Display3.inputHeight, 100);
            prefixBox.numeric = true;
            prefixBox.setPadX(5);
            prefixBox.layout(BitmapFont.getGlyphRow(308), 2);
        }
        if (sendMenu == null) {
            sendMenu = new ItemList();
            sendMenu.setText(BitmapFont.getGlyphRow(244));
            sendMenu.setChildren(new Widget[]{prefixBox}, 0, 1);
            sendMenu.maxWidth = Settings.screenWidth >> 1;
            sendMenu.popup = true;
            sendMenu.setPosition(-2, 0);
            sendMenu.hasDefault = true;
        }
        sendMenu.listener = screen;
        if (choiceMenu == null) {
            choiceMenu = new ItemList(new short[][]{BitmapFont.getGlyphRow(238), BitmapFont.getGlyphRow(239)}, 0);
            // Row 1 (id 110) is hidden by showChoiceMenu while the trailing page 107 is selected.
            choiceMenu.values = new int[]{111, 110};
            choiceMenu.rowSpacing = 5;
            choiceMenu.maxWidth = choiceMenuWidth;
            choiceMenu.popup = true;
            choiceMenu.setPosition(-2, 0);
            choiceMenu.hasDefault = true;
        }
        choiceMenu.listener = screen;
        if (actionMenu == null) {
            // Rows 0 to 3 carry ids 102, 103, 105, 104; updateActionMenu switches them by row
            // index.
            actionMenu = Display3.createMenu(new short[][]{BitmapFont.getGlyphRow(213), BitmapFont.getGlyphRow(119), BitmapFont.getGlyphRow(121), BitmapFont.getGlyphRow(122)}, new int[]{102, 103, 105, 104});
        }
        actionMenu.listener = screen;
        if (contentMenu == null) {
            contentMenu = new ItemList();
            contentMenu.rowSpacing = ItemList.defaultRowSpacing + Display3.blockGap + 3;
        }
        contentMenu.listener = screen;
        if (pageMenu == null) {
            pageMenu = new ItemList();
            pageMenu.setHighlight(Display3.panelWidth - 10);
            pageMenu.setPosition(Display3.panelX, Display3.viewTop + Display3.titleHeight);
        }
        pageMenu.listener = screen;
        if (webChoiceMenu == null) {
            webChoiceMenu = new ItemList();
            webChoiceMenu.maxWidth = choiceMenuWidth;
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
     * Clears the stored screen; for an Account screen it also resets its three pending flags.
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
        if (pageMenu.getCurrentValue() == 107) return null;
        // Maps the page id back to its pageTable row, e.g. id 104 gives row 2, the thirdPhone
        // value; pageTable must already be built.
        return pageTable[pageMenu.getCurrentValue() - 102][0];
    }

    /**
     * Returns one label per non-null field, caption then value, followed by a trailing entry, and
     * stores the matching ids in pageIds.
     */
    public final short[][] buildPageTable(Character userRecord) {
        int i = 0;
        // A single -1 code placed between caption parts and before the value.
        short[] sep = new short[]{-1};
        pageTable = new short[][][]{
            {userRecord.firstPhone, BitmapFont.joinCodes(new short[][]{BitmapFont.getGlyphRow(51), sep, BitmapFont.getGlyphRow(224), sep})},
            {userRecord.secondPhone, BitmapFont.joinCodes(new short[][]{BitmapFont.getGlyphRow(225), sep})},
            {userRecord.thirdPhone, BitmapFont.joinCodes(new short[][]{BitmapFont.getGlyphRow(229), sep, BitmapFont.getGlyphRow(224), sep})},
            {userRecord.firstAddress, BitmapFont.joinCodes(new short[][]{BitmapFont.getGlyphRow(227), sep})},
            {userRecord.secondAddress, BitmapFont.joinCodes(new short[][]{BitmapFont.getGlyphRow(228), sep})}
        };
        // First pass counts the non-null fields so the result can be sized exactly.
        for (int j = 0; j < pageTable.length; j++) {
            if (pageTable[j][0] != null) {
                i++;
            }
        }
        // One slot more than the field count for the trailing entry; with only secondPhone and
        // firstAddress set, i is 2 and pageIds becomes {103, 105, 107}.
        short[][] result = new short[i + 1][];
        int[] idx = new int[i + 1];
        int k = 0;
        for (int j = 0; j < pageTable.length; j++) {
            if (pageTable[j][0] != null) {
                // The id keeps the row's original position, so skipped null rows leave gaps in the
                // ids.
                idx[k] = 102 + j;
                result[k] = BitmapFont.joinCodes(new short[][]{pageTable[j][1], pageTable[j][0]});
                k++;
            }
        }
        result[i] = BitmapFont.sliceCodes(null, 210, 0, 8);
        // The last entry always carries id 107, which showChoiceMenu and updateActionMenu treat
        // separately from the field pages.
        idx[idx.length - 1] = 107;
        pageIds = idx;
        return result;
    }

    public final void showPromptMenu() {
        ItemList.setFocus(promptMenu);
    }

    public final void sendSelectedPage() {
        // Null when the trailing page 107 is selected.
        pageText = getCurrentPageText();
        // Value 113 is the second prompt choice; only then is the prefixBox content put in front of
        // the page text before it is sent.
        if (promptMenu.getCurrentValue() == 113) prependPrefix();
        // The request goes to the screen stored by show.
        ServerRequest.send(display, 51, -1, BitmapFont.getGlyphRow(148));
    }

    public final void dialPhone(String number) {
        // Same rule as sendSelectedPage: choice 113 prefixes the number with the prefixBox content.
        if (promptMenu.getCurrentValue() == 113) {
            number = BitmapFont.decodeText(prefixBox.getContent()) + number;
        }
        // The canvas is suspended around the platform call and resumed after it; dialSucceeded is
        // false when openUrl caught an exception.
        Account.dialing = true;
        Midlet.suspend();
        Account.dialSucceeded = GameCanvas.openUrl("tel:" + number);
        Midlet.resume();
    }

    public final void showChoiceMenu() {
        ItemList.setFocus(choiceMenu);
        // The second choice is offered only for field pages, not for the trailing entry.
        if (pageMenu.getCurrentValue() == 107) {
            choiceMenu.setShownAt(1, false);
        } else {
            choiceMenu.setShownAt(1, true);
        }
        choiceMenu.setText(BitmapFont.getGlyphRow(243));
    }

    public final void showSendMenu() {
        ItemList.setFocus(sendMenu);
        TextInput.setInactive(false);
        KeyInput.setInputEnabled(false);
        // The prefix box is emptied on every opening, so an earlier prefix is not reused.
        prefixBox.clearContent();
        sendMenu.blocksBack = true;
    }

    public final void prependPrefix() {
        short[] prefix = prefixBox.getContent();
        // pageText must be set first; sendSelectedPage does this right before calling here.
        pageText = BitmapFont.joinCodes(new short[][]{prefix, pageText});
    }

    public final void updateSourceOptions() {
        // hasContent needs the header not active and at least one list item.
        boolean hasContent = !header.isActive() && !listMenu.isEmpty();
        boolean unsupported = !isSourceSupported();
        // Rows 0 and 1 are exclusive; row 2 shows only for unsupported sources, rows 3 and 4 need
        // both content and an unsupported source, row 5 follows the header alone, and row 6 is
        // never toggled here.
        sourceOptions.setShownAt(0, hasContent);
        sourceOptions.setShownAt(1, !hasContent);
        sourceOptions.setShownAt(2, unsupported);
        sourceOptions.setShownAt(3, hasContent && unsupported);
        sourceOptions.setShownAt(4, hasContent && unsupported);
        sourceOptions.setShownAt(5, !header.isActive());
    }

    public final void updateActionMenu() {
        int action = pageMenu.getCurrentValue();
        boolean supported = isSourceSupported();
        // Before buildPageTable has run only row 1 can show, and only for a supported source.
        if (pageIds == null) {
            actionMenu.setShownAt(0, false);
            actionMenu.setShownAt(1, supported);
            actionMenu.setShownAt(2, false);
            actionMenu.setShownAt(3, false);
            return;
        }
        switch (action) {
            // Phone pages (ids 102 to 104) show rows 2 and 3.
            case 102:
            case 103:
            case 104:
                actionMenu.setShownAt(0, false);
                actionMenu.setShownAt(1, false);
                actionMenu.setShownAt(2, true);
                actionMenu.setShownAt(3, true);
                return;
            // Address pages (ids 105, 106) show row 0, and row 1 for a supported source.
            case 105:
            case 106:
                actionMenu.setShownAt(0, true);
                actionMenu.setShownAt(1, supported);
                actionMenu.setShownAt(2, false);
                actionMenu.setShownAt(3, false);
                return;
            // The trailing entry shows rows 2 and 3, and row 1 for a supported source; any other
            // id leaves the rows as they were.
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
        // Assumes listMenu rows appear in the same order as MessageList.layoutItems.
        return (Character) MessageList.layoutItems.elementAt(listMenu.index);
    }

    public final void saveRecord() {
        Character record = getCurrentRecord();
        // Old values are kept so each field can be compared after the inputs overwrite it.
        short[] topRowOld = record.topRow;
        short[] statusRowOld = record.statusRow;
        short[] hintRowOld = record.hintRow;
        short[] firstPhoneOld = record.firstPhone;
        short[] secondPhoneOld = record.secondPhone;
        short[] thirdPhoneOld = record.thirdPhone;
        short[] firstAddressOld = record.firstAddress;
        short[] secondAddressOld = record.secondAddress;
        record.firstPhone = firstPhoneItem.getContent();
        record.secondPhone = secondPhoneItem.getContent();
        record.thirdPhone = thirdPhoneItem.getContent();
        record.firstAddress = firstAddressItem.getContent();
        record.secondAddress = secondAddressItem.getContent();
        record.topRow = labelFirst.getContent();
        record.statusRow = labelSecond.getContent();
        record.hintRow = labelThird.getContent();
        // topRowFrame is 0 when unchanged, 2 when a value appears where there was none, 3 when an
        // existing value changed, including being cleared.
        if (!BitmapFont.equalCodes(record.topRow, topRowOld)) {
            record.topRowFrame = (short) (topRowOld != null ? 3 : 2);
        } else {
            record.topRowFrame = 0;
        }
        // statusRow and hintRow share one flag, which is 2 only when both were null before.
        if (!BitmapFont.equalCodes(record.statusRow, statusRowOld) || !BitmapFont.equalCodes(record.hintRow, hintRowOld)) {
            record.rightFrame = (short) ((statusRowOld == null && hintRowOld == null) ? 2 : 3);
        } else {
            record.rightFrame = 0;
        }
        // Fresh arrays on every save, so only changes made by this save are flagged.
        record.phones = new short[3][];
        record.phoneFlags = new short[3];
        // i ends as the highest changed slot, so phoneCount is one past it, or 0 when nothing
        // changed; slot order is secondPhone, thirdPhone, firstPhone.
        int i = -1;
        if (!BitmapFont.equalCodes(record.secondPhone, secondPhoneOld)) {
            record.phoneFlags[0] = (short) (secondPhoneOld != null ? 3 : 2);
            record.phones[0] = record.secondPhone;
            i = 0;
        }
        if (!BitmapFont.equalCodes(record.thirdPhone, thirdPhoneOld)) {
            record.phoneFlags[1] = (short) (thirdPhoneOld != null ? 3 : 2);
            record.phones[1] = record.thirdPhone;
            i = 1;
        }
        if (!BitmapFont.equalCodes(record.firstPhone, firstPhoneOld)) {
            record.phoneFlags[2] = (short) (firstPhoneOld != null ? 3 : 2);
            record.phones[2] = record.firstPhone;
            i = 2;
        }
        // E.g. only thirdPhone changed: i is 1, phoneCount 2, and phones[0] stays null.
        record.phoneCount = (short) (i + 1);
        // phoneTypes and phoneIds only grow, to at least phoneCount entries; old entries are copied over and
        // new slots are left at 0 or null.
        if (record.phoneTypes == null || record.phoneCount > record.phoneTypes.length) {
            short[] newPhoneTypes = new short[record.phoneCount];
            short[][] newPhoneIds = new short[record.phoneCount][];
            if (record.phoneTypes != null) {
                for (int j = 0; j < record.phoneTypes.length; j++) {
                    newPhoneTypes[j] = record.phoneTypes[j];
                    newPhoneIds[j] = record.phoneIds[j];
                }
            }
            record.phoneTypes = newPhoneTypes;
            record.phoneIds = newPhoneIds;
        }
        // Same scheme for the two address slots, firstAddress then secondAddress, kept in addressFlags, addresses and
        // addressCount.
        record.addressFlags = new short[2];
        record.addresses = new short[2][];
        i = -1;
        if (!BitmapFont.equalCodes(record.firstAddress, firstAddressOld)) {
            record.addressFlags[0] = (short) (firstAddressOld != null ? 3 : 2);
            record.addresses[0] = record.firstAddress;
            i = 0;
        }
        if (!BitmapFont.equalCodes(record.secondAddress, secondAddressOld)) {
            record.addressFlags[1] = (short) (secondAddressOld != null ? 3 : 2);
            record.addresses[1] = record.secondAddress;
            i = 1;
        }
        // E.g. only firstAddress changed: addressCount is 1; only secondAddress changed: 2.
        record.addressCount = (short) (i + 1);
        // Like phoneTypes above, addressTypes and addressIds are only ever grown, never shrunk.
        if (record.addressTypes == null || record.addressCount > record.addressTypes.length) {
            short[] newAddressTypes = new short[record.addressCount];
            short[][] newAddressIds = new short[record.addressCount][];
            if (record.addressTypes != null) {
                for (int j = 0; j < record.addressTypes.length; j++) {
                    newAddressTypes[j] = record.addressTypes[j];
                    newAddressIds[j] = record.addressIds[j];
                }
            }
            record.addressTypes = newAddressTypes;
            record.addressIds = newAddressIds;
        }
    }

    public final void createRecord() {
        // Every non-null input becomes a slot flagged 2, since nothing existed before.
        newRecord = new Character();
        newRecord.firstPhone = firstPhoneItem.getContent();
        newRecord.secondPhone = secondPhoneItem.getContent();
        newRecord.thirdPhone = thirdPhoneItem.getContent();
        newRecord.firstAddress = firstAddressItem.getContent();
        newRecord.secondAddress = secondAddressItem.getContent();
        newRecord.topRow = labelFirst.getContent();
        newRecord.statusRow = labelSecond.getContent();
        newRecord.hintRow = labelThird.getContent();
        // topRowFrame is 2 when the first label has content, else 0.
        newRecord.topRowFrame = (short) ((newRecord.topRow != null) ? 2 : 0);
        // rightFrame is 2 when either of the other two labels has content.
        newRecord.rightFrame = (short) ((newRecord.statusRow == null && newRecord.hintRow == null) ? 0 : 2);
        newRecord.phoneTypes = new short[3];
        newRecord.phones = new short[3][];
        newRecord.phoneFlags = new short[3];
        newRecord.phoneIds = new short[3][];
        // As in saveRecord, phoneCount is one past the highest non-null slot; phoneTypes gives each slot a
        // fixed code of 0, 2 or 1.
        int i = -1;
        if (newRecord.secondPhone != null) {
            newRecord.phoneFlags[0] = 2;
            newRecord.phones[0] = newRecord.secondPhone;
            i = 0;
            newRecord.phoneTypes[0] = 0;
        }
        if (newRecord.thirdPhone != null) {
            newRecord.phoneFlags[1] = 2;
            newRecord.phones[1] = newRecord.thirdPhone;
            i = 1;
            newRecord.phoneTypes[1] = 2;
        }
        if (newRecord.firstPhone != null) {
            newRecord.phoneFlags[2] = 2;
            newRecord.phones[2] = newRecord.firstPhone;
            i = 2;
            newRecord.phoneTypes[2] = 1;
        }
        newRecord.phoneCount = (short) (i + 1);
        newRecord.addressFlags = new short[2];
        newRecord.addresses = new short[2][];
        // Address types stay 0 for both slots.
        newRecord.addressTypes = new short[2];
        newRecord.addressIds = new short[2][];
        // addressCount follows the same rule over firstAddress and secondAddress.
        i = -1;
        if (newRecord.firstAddress != null) {
            newRecord.addressFlags[0] = 2;
            newRecord.addresses[0] = newRecord.firstAddress;
            i = 0;
        }
        if (newRecord.secondAddress != null) {
            newRecord.addressFlags[1] = 2;
            newRecord.addresses[1] = newRecord.secondAddress;
            i = 1;
        }
        newRecord.addressCount = (short) (i + 1);
    }

    /**
     * The inputs exist only after buildMenus, so it must have run first.
     */
    public final void clearInputs() {
        firstPhoneItem.clearContent();
        secondPhoneItem.clearContent();
        thirdPhoneItem.clearContent();
        firstAddressItem.clearContent();
        secondAddressItem.clearContent();
        labelFirst.clearContent();
        labelSecond.clearContent();
        labelThird.clearContent();
    }

    /**
     * Reverse of the copy in saveRecord; the change flags are left untouched.
     */
    public final void restoreRecord() {
        Character record = getCurrentRecord();
        labelFirst.setContent(record.topRow);
        labelSecond.setContent(record.statusRow);
        labelThird.setContent(record.hintRow);
        firstPhoneItem.setContent(record.firstPhone);
        secondPhoneItem.setContent(record.secondPhone);
        thirdPhoneItem.setContent(record.thirdPhone);
        firstAddressItem.setContent(record.firstAddress);
        secondAddressItem.setContent(record.secondAddress);
    }

    /**
     * Returns the topRow of each record in MessageList.layoutItems, using glyph row 223 for
     * records without one, or null when the list is empty.
     */
    public static short[][] collectPageNames() {
        int size = MessageList.layoutItems.size();
        short[][] result = null;
        if (size > 0) {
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

    /**
     * Builds fresh inputs on every call, discarding typed content; softKeys and formMenu take the
     * screen stored by show, so show must run first.
     */
    public final void buildMenus() {
        short[] firstPhoneCaption = BitmapFont.joinCodes(new short[][]{BitmapFont.getGlyphRow(51), new short[]{-1}, BitmapFont.getGlyphRow(224)});
        short[] secondPhoneCaption = BitmapFont.getGlyphRow(225);
        short[] thirdPhoneCaption = BitmapFont.joinCodes(new short[][]{BitmapFont.getGlyphRow(229), new short[]{-1}, BitmapFont.getGlyphRow(224)});
        short[] firstAddressCaption = BitmapFont.getGlyphRow(227);
        short[] secondAddressCaption = BitmapFont.getGlyphRow(228);
        short[] firstCaption = BitmapFont.getGlyphRow(276);
        short[] secondCaption = BitmapFont.getGlyphRow(220);
        short[] thirdCaption = BitmapFont.getGlyphRow(221);
        // Widths are ordered as the three labels, then the three phones and two addresses,
        // matching the hGap lines below.
        int[] widths = new int[8];
        widths[0] = BitmapFont.measureText(firstCaption);
        widths[1] = BitmapFont.measureText(secondCaption);
        widths[2] = BitmapFont.measureText(thirdCaption);
        widths[3] = BitmapFont.measureText(firstPhoneCaption);
        widths[4] = BitmapFont.measureText(secondPhoneCaption);
        widths[5] = BitmapFont.measureText(thirdPhoneCaption);
        widths[6] = BitmapFont.measureText(firstAddressCaption);
        widths[7] = BitmapFont.measureText(secondAddressCaption);
        int widthMax = 0;
        int k = 0;
        while (k < widths.length) {
            widthMax = Math.max(widthMax, widths[k]);
            k++;
        }
        // Fields share one width: a form 200 wide with a widest caption of 50 leaves 200 - 18 - 50
        // = 132.
        int fieldWidth = Display3.formWidth - 18 - widthMax;
        // each input is shifted so that all labels end at the same column
        labelFirst = new TextInput(-1, -1, fieldWidth, Display3.inputHeight, 100);
        // Here hGap holds the label's offset; for a caption 20 wide with a widest caption of 50 it
        // is 50 - 20 + 5 = 35.
        labelFirst.hGap = widthMax - widths[0] + 5;
        labelFirst.layout(firstCaption, 2);
        labelSecond = new TextInput(-1, -1, fieldWidth, Display3.inputHeight, 100);
        labelSecond.hGap = widthMax - widths[1] + 5;
        labelSecond.layout(secondCaption, 2);
        labelThird = new TextInput(-1, -1, fieldWidth, Display3.inputHeight, 100);
        labelThird.hGap = widthMax - widths[2] + 5;
        labelThird.layout(thirdCaption, 2);
        firstPhoneItem = new TextInput(-1, -1, fieldWidth, Display3.inputHeight, 100);
        firstPhoneItem.hGap = widthMax - widths[3] + 5;
        firstPhoneItem.layout(firstPhoneCaption, 2);
        // Only the three phone inputs are numeric.
        firstPhoneItem.numeric = true;
        secondPhoneItem = new TextInput(-1, -1, fieldWidth, Display3.inputHeight, 100);
        secondPhoneItem.hGap = widthMax - widths[4] + 5;
        secondPhoneItem.layout(secondPhoneCaption, 2);
        secondPhoneItem.numeric = true;
        thirdPhoneItem = new TextInput(-1, -1, fieldWidth, Display3.inputHeight, 100);
        thirdPhoneItem.hGap = widthMax - widths[5] + 5;
        thirdPhoneItem.layout(thirdPhoneCaption, 2);
        thirdPhoneItem.numeric = true;
        firstAddressItem = new TextInput(-1, -1, fieldWidth, Display3.inputHeight, 100);
        firstAddressItem.hGap = widthMax - widths[6] + 5;
        firstAddressItem.layout(firstAddressCaption, 2);
        secondAddressItem = new TextInput(-1, -1, fieldWidth, Display3.inputHeight, 100);
        secondAddressItem.hGap = widthMax - widths[7] + 5;
        secondAddressItem.layout(secondAddressCaption, 2);
        // Two soft keys reported as ids 116 and 117.
        softKeys = Display3.createMenu(new short[][]{BitmapFont.sliceCodes(null, 216, 0, 3), BitmapFont.sliceCodes(null, 217, 0, 4)}, new int[]{116, 117});
        softKeys.listener = this.display;
        formMenu = new ItemList();
        if (Settings.screenWidth > 300) {
            formMenu.rowSpacing = 6;
        }
        formMenu.setChildren(new Widget[]{labelFirst, labelSecond, labelThird, firstPhoneItem, secondPhoneItem, thirdPhoneItem, this.firstAddressItem, secondAddressItem}, 0, 1);
        formMenu.wrap = false;
        // (blockGap+3) is doubled before subtracting; with viewHeight 300, blockGap 2, inputHeight
        // 20 and spacing 4 this gives (300-10)/24 - 1 = 11 rows.
        int maxRows = ((Display3.viewHeight - (Display3.blockGap + 3 << 1)) / (Display3.inputHeight + formMenu.rowSpacing)) - 1;
        // Only when the eight inputs don't fit is the form cut to maxRows and made to show that
        // many rows at a time.
        if (maxRows < formMenu.itemCount) {
            formMenu.setBounds(-1, -1, -1, (maxRows * Display3.inputHeight) + ((maxRows - 1) * formMenu.rowSpacing));
            formMenu.clampScroll = false;
            formMenu.setScrollable(false);
            formMenu.setVisibleRows(maxRows);
        }
        // Centers the form vertically on viewCenterY using its final height.
        formMenu.setPosition(-2, Display3.viewCenterY - (formMenu.getBoundsH() >> 1));
        formMenu.listener = this.display;
        formMenu.hasDefault = true;
    }
}
