package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// ============================================================================
// Screen with input forms and menus for composing and viewing records
// ============================================================================
public final class GameScreen extends Display2 implements ItemListener {
    
    // Layout values for different screen modes
    private static int fullListY;                 // Y of the list field in the full form
    /**
     * The list height rounded up to whole padded lines.
     */
    private static int fullListHeight;            // Height of the list field in the full form
    private static int fullSeparatorY;            // Separator Y in the full form
    private static int thirdFieldY;               // Y of the third input field
    private static int shortSeparatorY;           // Separator Y in the short form
    private static int shortListHeight;           // Height of the list field in the short form
    private static int shortListY;                // Y of the list field in the short form
    private static int firstFieldY;               // Y of the first input field
    /**
     * Set when the class loads, so Display3 layout values must already be in place by the first
     * use of GameScreen.
     */
    private static int contentTop = Display3.contentY + Display3.headerHeight + 5; // Content top Y (after header)
    private static int textTop;                   // Separator Y above the list field
    private static int panelTop;                  // Separator Y below the preview header
    private static int separatorY;                // Separator Y drawn in the form modes
    private static byte pendingType = -1;         // Type written with request 22
    private static int pendingAction = -1;        // Action waiting for a server answer
    
    // Menu item lists
    private static ItemList mainMenu = null;
    private static ItemList confirmMenu = null;
    private static ItemList detailMenu = null;
    private static ItemList sendMenu = null;
    private static ItemList backMenu = null;
    private static ItemList settingsMenu = null;
    private static ItemList extraMenu = null;
    private static ItemList inviteMenu = null;
    private static ItemList resultMenu = null;
    private static ItemList loadingMenu = null;
    
    // Text input widgets
    public static TextInput titleBox = null;
    private static TextInput statusBox = null;
    private static TextInput infoBox = null;
    private static TextInput bottomBox = null;
    
    private static GameScreen instance = null;
    
    /**
     * Set when a server answer arrives for actions 3–5. The form is rebuilt on the next input call
     * instead of inside the network callback.
     */
    private static boolean pendingFlag = false;       // A form must be rebuilt on the next input
    private static int rebuildAction = -1;            // Action used to rebuild that form
    
    private static short[] separatorText = null;      // Separator line of dashes
    
    // ========================================================================
    // GameScreen Constructor - builds all menus and sub-forms
    // ========================================================================
    private GameScreen() {
        // indices, texts, panel.values and panel.objects are parallel by index. All
        // twelve entries must stay in the same order.
        id = 5;
        indices = new int[]{3, -1, 7, 0, 1, -1, 14, 13, 15, 16, 17, 13};
        texts = new short[][]{BitmapFont.getGlyphRow(15), BitmapFont.getGlyphRow(20), BitmapFont.getGlyphRow(74),
            BitmapFont.getGlyphRow(43), BitmapFont.getGlyphRow(44), BitmapFont.getGlyphRow(45),
            BitmapFont.getGlyphRow(165), BitmapFont.getGlyphRow(166), BitmapFont.getGlyphRow(167),
            BitmapFont.getGlyphRow(168), BitmapFont.getGlyphRow(169), BitmapFont.getGlyphRow(274)};
        
        // A shared 500-line buffer that bottomBox is built on.
        Display2.sharedPages = new short[500][];
        
        // Each createMenu pairs labels with actions by position. The action numbers are the ones
        // onItemEvent handles for lists other than panel.
        mainMenu = Display3.createMenu(new short[][]{
            BitmapFont.getGlyphRow(76), 
            BitmapFont.getGlyphRow(77), 
            BitmapFont.getGlyphRow(75), 
            BitmapFont.getGlyphRow(0),   
            BitmapFont.getGlyphRow(79)   
        }, new int[]{4, 5, 3, 2, 0});
        mainMenu.listener = this;
        
        inviteMenu = Display3.createMenu(new short[][]{BitmapFont.getGlyphRow(79), BitmapFont.getGlyphRow(76),
            BitmapFont.getGlyphRow(0)}, new int[]{0, 18, 2});
        inviteMenu.listener = this;
       
        backMenu = Display3.createMenu(new short[][]{BitmapFont.getGlyphRow(0)}, new int[]{2});
        backMenu.listener = this;
        
        confirmMenu = Display3.createMenu(new short[][]{BitmapFont.getGlyphRow(73), BitmapFont.getGlyphRow(35)},
            new int[]{6, 1});
        confirmMenu.listener = this;
        
        detailMenu = Display3.createMenu(new short[][]{BitmapFont.getGlyphRow(79), BitmapFont.getGlyphRow(0)},
            new int[]{9, 2});
        detailMenu.listener = this;
        
        sendMenu = Display3.createMenu(new short[][]{BitmapFont.getGlyphRow(78), BitmapFont.getGlyphRow(35)},
            new int[]{8, 7});
        sendMenu.listener = this;
        
        resultMenu = Display3.createMenu(new short[][]{BitmapFont.getGlyphRow(73), BitmapFont.getGlyphRow(35)},
            new int[]{14, 15});
        resultMenu.listener = this;
        
        loadingMenu = Display3.createMenu(new short[][]{BitmapFont.getGlyphRow(78), BitmapFont.getGlyphRow(35)},
            new int[]{16, 17});
        loadingMenu.listener = this;
        
        settingsMenu = Display3.createMenu(new short[][]{BitmapFont.getGlyphRow(79), BitmapFont.getGlyphRow(76),
            BitmapFont.getGlyphRow(0)}, new int[]{10, 19, 2});
        settingsMenu.listener = this;
        
        extraMenu = Display3.createMenu(new short[][]{BitmapFont.getGlyphRow(79), BitmapFont.getGlyphRow(170),
            BitmapFont.getGlyphRow(0)}, new int[]{11, 12, 13});
        extraMenu.listener = this;
        
        // ----------------------------------------------------------------
        // Main menu list
        // ----------------------------------------------------------------
        panel = new ItemList(texts, 0);
        
        // Set item actions and their sub-menus
        panel.values = new int[]{
            3, 5, 8, 0, 1, 7, 10, 9, 11, 12, 14, 9
        };
        panel.objects = new ItemList[]{
            detailMenu, sendMenu, backMenu, mainMenu, confirmMenu, backMenu,
            extraMenu, settingsMenu, inviteMenu, backMenu, backMenu, settingsMenu
        };
        
        // Set menu list position
        panel.setPosition(Display3.menuX, Display3.menuY);
        panel.listener = this;
        panel.setHighlight(Display3.menuHighlight);
        
        // ----------------------------------------------------------------
        // Input fields
        // ----------------------------------------------------------------
        int fieldTop = firstFieldY = Display3.contentY + Display3.headerHeight + 10;
        
        int fieldHeight = Display3.inputHeight + 7;

        short[] titleLabel = BitmapFont.getGlyphRow(87);
        short[] statusLabel = BitmapFont.getGlyphRow(88);
        short[] infoLabel = BitmapFont.getGlyphRow(92);

        // Labels are right-aligned to the width of the third label
        int labelWidth = BitmapFont.measureText(infoLabel) + 5;
        
        // marginX is doubled to allow for a margin on each side.
        int inputWidth = Display3.contentWidth - labelWidth - (Display3.marginX << 1);
        int inputPosX = Display3.innerX + labelWidth;
        
        // Field 1
        titleBox = new TextInput(inputPosX, fieldTop, inputWidth, Display3.inputHeight, 100);
        titleBox.hGap = labelWidth - BitmapFont.measureText(titleLabel);
        titleBox.layout(titleLabel, 2);
        
        // Field 2
        // Fields are stacked fieldHeight apart, which is the input height plus 7 px of spacing.
        int secondTop = fieldTop + fieldHeight;
        statusBox = new TextInput(inputPosX, secondTop, inputWidth, Display3.inputHeight, 100);
        statusBox.hGap = labelWidth - BitmapFont.measureText(statusLabel);
        statusBox.layout(statusLabel, 2);
        
        // Field 3
        int thirdTop = secondTop + fieldHeight;
        thirdFieldY = thirdTop;
        infoBox = new TextInput(inputPosX, thirdTop, inputWidth, Display3.inputHeight, 100);
        infoBox.layout(infoLabel, 2);
        
        // Calculate list positioning: height in whole lines, centred in the remaining space
        fullSeparatorY = thirdTop + Display3.inputHeight + 5;
        // The space left below the separator, divided into padded lines plus one more, so the list
        // fills it without partial lines. For example, 100 px free at 12 px per line gives (8 + 1)
        // × 12 = 108.
        fullListHeight = ((Display3.contentY + Display3.contentHeight - fullSeparatorY - Display3.bottomBarHeight
            - Display3.footerHeight) / BitmapFont.paddedHeight + 1) * BitmapFont.paddedHeight;
        // Centres the list between the separator and the content bottom. Since the list can be
        // taller than that space, the offset can be negative.
        fullListY = fullSeparatorY + (Display3.contentY + Display3.contentHeight - fullSeparatorY - fullListHeight >> 1);
        
        // ----------------------------------------------------------------
        // Main content/message area
        // ----------------------------------------------------------------
        bottomBox = new TextInput(Display2.sharedPages, Display2.sharedRenderer, Display3.innerX, fullListY, Display3.innerWidth,
            fullListHeight, 0);
        
        // Calculate alternative positions
        shortSeparatorY = firstFieldY + Display3.inputHeight + 5;
        // The same whole-line sizing as above, measured from the short form's separator.
        shortListHeight = ((Display3.contentY + Display3.contentHeight - shortSeparatorY - Display3.bottomBarHeight
            - Display3.footerHeight) / BitmapFont.paddedHeight + 1) * BitmapFont.paddedHeight;
        shortListY = shortSeparatorY + (Display3.contentY + Display3.contentHeight - shortSeparatorY - shortListHeight >> 1);
        
        // ----------------------------------------------------------------
        // Build separator line of dashes
        // ----------------------------------------------------------------
        separatorText = BitmapFont.joinCodes(new short[][]{
            {-2, -2},
            BitmapFont.fillGlyphs(BitmapFont.encodeChar('-'), -1, Display3.innerWidth),
            {-2}
        });
    }
    
    /**
     * Built on first use and registered with Display2 only once. Later calls return the same
     * object.
     */
    public static GameScreen getInstance() {
        if (instance == null) {
            instance = new GameScreen();
            Display2.register(instance);
        }
        return instance;
    }
    
    // ========================================================================
    // onInit() - Show the menu items whose flags are set
    // ========================================================================
    public final void onInit() {
        // Whether each item is shown comes from isFlagSet for the same index, so the indexes must
        // match indices and texts.
        panel.setShownAt(0, isFlagSet((short)0));
        panel.setShownAt(1, isFlagSet((short)1));
        panel.setShownAt(2, isFlagSet((short)2));
        panel.setShownAt(3, isFlagSet((short)3));
        panel.setShownAt(4, isFlagSet((short)4));
        panel.setShownAt(5, isFlagSet((short)5));
        panel.setShownAt(6, isFlagSet((short)6));
        panel.setShownAt(7, isFlagSet((short)7));
        panel.setShownAt(8, isFlagSet((short)8));
        panel.setShownAt(9, isFlagSet((short)9));
        panel.setShownAt(10, isFlagSet((short)10));  
        panel.setShownAt(11, isFlagSet((short)11));
    }

    public final void onEnter() {
        setState(100, panel, null, BitmapFont.getGlyphRow(19));
        // The shared text renderer lays out without its extra-row clipping while the top-level
        // list is showing.
        Display2.sharedRenderer.clipEnabled = false;
    }

    public final int getId() {
        // Always reports 5, whatever state the screen is in.
        return 5;
    }
    
    // ========================================================================
    // resetLayout() - Reset menu to default state
    // ========================================================================
    private void resetLayout() {
        // Returns to the top-level list and empties every field, so no draft text shows up in the
        // next form.
        setState(100, panel, null, BitmapFont.getGlyphRow(19));
        
        // Clear all input fields
        titleBox.clearContent();
        statusBox.clearContent();
        infoBox.clearContent();
        bottomBox.clearContent();
        
        TextInput.setInactive(true);
    }

    // Removes the ';'-separated entry containing key; the source if key is absent, null if nothing
    // is left
    private static short[] extractSection(String key, short[] source) {
        if (source == null) {
            return null;
        }
        if (key == null) {
            // A null key leaves the source as it is instead of removing anything.
            return source;
        }
        
        short[] result = source;
        String sourceStr = BitmapFont.decodeText(source);
        int markerIndex = sourceStr.indexOf(key);
        if (markerIndex >= 0) {
            String prefix = "";
            String suffix = "";
            int start = markerIndex;
            // Walks back to the ';' before the match, stopping at index 0. A ';' at index 0 is
            // therefore treated the same as no ';' at all.
            while (--start > 0 && sourceStr.charAt(start) != ';') {
            }
            if (start > 0) {
                prefix = sourceStr.substring(0, start);
            }
            // The suffix keeps its leading ';' only after a prefix, so prefix + suffix joins the
            // neighbouring entries with a single separator.
            int suffixStart = sourceStr.indexOf(";", markerIndex + key.length());
            if (suffixStart > 0) {
                suffix = sourceStr.substring(start > 0 ? suffixStart : suffixStart + 1);
            }
            // encodeString gives null for an empty string, when the entry was the only one.
            result = BitmapFont.encodeString(prefix + suffix);
        }
        return result;
    }
    
    /**
     * Opens an empty full form with all four fields linked. It ends in state 1 with confirmMenu.
     */
    public static void showListMenu() {
        statusBox.clearContent();
        infoBox.clearContent();
        bottomBox.clearContent();
        infoBox.setPosY(thirdFieldY);
        bottomBox.setPosY(fullListY);
        bottomBox.setHeight(fullListHeight, false);
        titleBox.show();
        
        TextInput.setInactive(false);
        
        // Link all input fields in chain
        TextInput.link(new TextInput[]{
            titleBox, statusBox, infoBox, bottomBox
        });
        
        separatorY = fullSeparatorY;
        
        // instance is used because this method is static. getInstance must have run first.
        instance.setState(1, null, confirmMenu, BitmapFont.getGlyphRow(44));
    }
    
    // ========================================================================
    // handleAction() - Build the full form prefilled from the selected record
    // ========================================================================
    private static void handleAction(int action) {
        // The navigator is switched off before the form takes over input.
        Navigator.setActive(false);
        
        // Link all input fields
        TextInput.link(new TextInput[]{
            titleBox, statusBox, infoBox, bottomBox
        });
        
        separatorY = fullSeparatorY;
        
        // Requires the selected record to already have its body. onItemEvent only calls here
        // when body is not null.
        ItemView record = (ItemView) Navigator.getCurrent();
        infoBox.setPosY(thirdFieldY);
        bottomBox.setPosY(fullListY);
        bottomBox.setHeight(fullListHeight, false);
        // The quoted body goes below the dashed separator, so the user's new text starts above the
        // quote.
        bottomBox.setContent(BitmapFont.joinCodes(new short[][]{
                separatorText, record.body
        }));
        bottomBox.show();
        
        TextInput.setInactive(false);
        
        // The state is entered before the fields are filled, so each case below only sets content
        // and leaves the layout alone.
        instance.setState(1, null, confirmMenu, BitmapFont.getGlyphRow(44));
                
        switch (action) {
            case 3:
                // Action 3 fills only the subject, with glyph row 172 in front, and leaves the
                // address fields empty.
                infoBox.setContent(BitmapFont.joinCodes(new short[][]{
                        BitmapFont.getGlyphRow(172),
                        record.title
                }));
                return;
            case 4:
                // Action 4 uses the sender as the recipient and puts glyph row 171 in front of the
                // subject.
                titleBox.setContent(record.label);
                infoBox.setContent(BitmapFont.joinCodes(new short[][]{
                        BitmapFont.getGlyphRow(171),
                        record.title
                }));
                return;
            case 5: {
                // Action 5 first removes the entry containing SaveManager.ownAddress from the recipient
                // and copy lists. A null result means nothing is left of that list.
                short[] head = extractSection(SaveManager.ownAddress, record.description);
                short[] tail = extractSection(SaveManager.ownAddress, record.author);
                
                // The sender goes first. The remaining recipients follow after a ';' when there
                // are any.
                titleBox.setContent(head != null ? BitmapFont.joinCodes(
                        new short[][]{record.label, BitmapFont.encodeString(";"), head}) : record.label);
                // tail is null when the label was the only copy entry, so statusBox is emptied.
                statusBox.setContent(tail);

                infoBox.setContent(BitmapFont.joinCodes(
                        new short[][]{BitmapFont.getGlyphRow(171), record.title}));
                break;
            }
            default:
                break;
        }
    }
    
    // ========================================================================
    // onUpdate() - React to the soft key in the current state
    // ========================================================================
    public final void onUpdate() {
        switch (Display2.state) {
            case 0:
            case 11:
                // Runs the deferred rebuild once and uses up this input, so the soft key is not
                // handled on the same call.
                if (pendingFlag) {
                    pendingFlag = false;
                    handleAction(rebuildAction);
                    return;
                }
                if (KeyInput.softKey1Held) {
                    setState(100, panel, null, BitmapFont.getGlyphRow(19));
                }
                break;
            case 1:
            case 5:
                // The soft key here abandons the form. MessageList's pending work is cancelled
                // before leaving.
                if (KeyInput.softKey1Held) {
                    MessageList.clearPending();
                    // When Account is active, control goes back to Account instead of the
                    // top-level list.
                    if (Account.active) {
                        Account.clear();
                        Account.open();
                        return;
                    }
                    resetLayout();
                    return;
                }
                // Without the soft key, this only resets the font and runs the widget paint check.
                BitmapFont.setCurrentFont(Display3.font);
                Widget.dispatchInput();
                return;
            case 3:
            case 7:
            case 8:
            case 9:
            case 10:
            case 12:
            case 14:
                if (KeyInput.softKey1Held) {
                    Navigator.setSplitMode(false);
                    setState(100, panel, null, BitmapFont.getGlyphRow(19));
                    return;
                }
                break;
            case 4:
            case 6:
            case 13:
            case 15:
            case 16: {
                if (KeyInput.softKey1Held) {
                    MessageList.clearPending();
                    TextInput.setInactive(true);
                    titleBox.clearContent();
                    statusBox.clearContent();
                    infoBox.clearContent();
                    bottomBox.clearContent();
                    // Raised after the fields are cleared so the list rebuilds its entries when it
                    // is shown again.
                    MessageList.dirty = true;
                    int nextState;
                    // Each form state goes back to its list state: 4→7, 6→8, 13→12, 16→11 with
                    // inviteMenu, and 15→14.
                    if (Display2.state == 4) {
                        nextState = 7;
                    } else if (Display2.state == 6) {
                        nextState = 8;
                    } else if (Display2.state == 13) {
                        nextState = 12;
                    } else {
                        if (Display2.state == 16) {
                            setState(11, Navigator.getInstance(), inviteMenu, panel.getCurrentCells());
                            return;
                        }
                        nextState = 14;
                    }
                    setState(nextState, Navigator.getInstance(), backMenu, panel.getCurrentCells());
                    return;
                }
                BitmapFont.setCurrentFont(Display3.font);
                Widget.dispatchInput();
                return;
            }
            case 17:
                if (KeyInput.softKey1Held) {
                    // A saved reply stays in its list but is no longer the one being written.
                    MessageList.clearPending();
                    bottomBox.clearContent();
                    // Leaving state 17 goes back to state 9 with settingsMenu. Only bottomBox is
                    // cleared.
                    setState(9, Navigator.getInstance(), settingsMenu, panel.getCurrentCells());
                    return;
                }
                BitmapFont.setCurrentFont(Display3.font);
                Widget.dispatchInput();
                return;
            case 100:
                if (KeyInput.softKey1Held) {
                    // From the top-level list, the soft key leaves this screen completely.
                    Display2.exit();
                    return;
                }
                break;
            default:
                break;
        }
    }
    
    // ========================================================================
    // onItemEvent() - Handle a chosen menu item
    // ========================================================================
    public final void onItemEvent(ItemList list, int index, int action, Object data) {
        // The top-level list changes state. Every other list sends an action that is handled
        // below.
        if (list == panel) {
            // The state is entered before the switch, so the cases only have to arrange fields or
            // open a navigator.
            setState(action, null, (ItemList) panel.getCurrentObject(), panel.getCurrentCells());
            switch (action) {
                // The list action and the navigator page number differ: 0→0, 3→3, 7→1, 8→7, 9→13,
                // 10→14, 11→15, 12→16, 14→17.
                case 0:
                    Navigator.open(this, 0, true);
                    break;
                case 1:
                    bottomBox.clearContent();
                    infoBox.setPosY(thirdFieldY);
                    bottomBox.setPosY(fullListY);
                    bottomBox.setHeight(fullListHeight, false);
                    titleBox.show();
                    TextInput.setInactive(false);
                    TextInput.link(new TextInput[]{titleBox, statusBox, infoBox, bottomBox});
                    separatorY = fullSeparatorY;
                    return;
                case 3:
                    Navigator.open(this, 3, true);
                    break;
                // Short form: only subject and body, with infoBox moved up to firstFieldY. It is
                // unlinked before relinking, so an old chain to the other fields is cut.
                case 5:
                    bottomBox.clearContent();
                    infoBox.setPosY(firstFieldY);
                    bottomBox.setPosY(shortListY);
                    bottomBox.setHeight(shortListHeight, false);
                    infoBox.show();
                    TextInput.setInactive(false);
                    infoBox.unlink();
                    TextInput.link(new TextInput[]{infoBox, bottomBox});
                    separatorY = shortSeparatorY;
                    return;
                case 7:
                    Navigator.open(this, 1, true);
                    break;
                case 8:
                    Navigator.open(this, 7, true);
                    break;
                case 9:
                    Navigator.open(this, 13, true);
                    break;
                case 10:
                    // Page 14 opens in split mode. Leaving it through onUpdate turns split mode off
                    // again.
                    Navigator.setSplitMode(true);
                    Navigator.open(this, 14, true);
                    break;
                case 11:
                    Navigator.open(this, 15, true);
                    break;
                case 12:
                    Navigator.open(this, 16, true);
                    break;
                case 14:
                    Navigator.open(this, 17, true);
                    break;
                default:
                    break;
            }
            // Not reached for cases 1 and 5, which return with focus left on the form.
            ItemList.setFocus(Navigator.getInstance());
            return;
        }
        // Stays set while a server request is waiting. onResult and onResultFlagged clear it.
        pendingAction = action;
        switch (pendingAction) {
            case 0:
                ServerRequest.send(instance, 4, -1, BitmapFont.getGlyphRow(161));
                return;
            case 1:
            case 6: {
                // Actions 1 and 6 both save a type-1 record from the full form. Only 6 also sends
                // it. 1 clears pendingAction right away because no answer will come.
                ItemView record = MessageList.createMessage((byte) 1);
                record.description = titleBox.getContent();
                record.author = statusBox.getContent();
                record.title = infoBox.getContent();
                record.body = bottomBox.getContent();
                record.note = BitmapFont.encodeString(Display2.getDateText());
                record.layoutDirty = true;
                if (pendingAction == 6) {
                    ServerRequest.send(instance, 2, -1, BitmapFont.getGlyphRow(147));
                    return;
                }
                pendingAction = -1;
                return;
            }
            case 2:
                Navigator.closeAll();
                pendingAction = -1;
                return;
            case 7:
            case 8: {
                // Same as above for type 7 records from the short form. Only action 8 sends.
                ItemView record = MessageList.createMessage((byte) 7);
                record.title = infoBox.getContent();
                record.body = bottomBox.getContent();
                record.note = BitmapFont.encodeString(Display2.getDateText());
                record.layoutDirty = true;
                if (pendingAction == 8) {
                    ServerRequest.send(instance, 13, -1, BitmapFont.getGlyphRow(147));
                    return;
                }
                pendingAction = -1;
                return;
            }
            case 9:
                ServerRequest.send(instance, 14, -1, BitmapFont.getGlyphRow(162));
                return;
            case 10:
                ServerRequest.send(instance, 24, -1, BitmapFont.getGlyphRow(163));
                return;
            case 11:
                ServerRequest.send(this, 28, -1, BitmapFont.getGlyphRow(164));
                return;
            case 12:
                // Actions 12 and 13 both send request 22 and differ only in pendingType, which
                // writeOperation puts into the request.
                pendingType = 3;
                ServerRequest.send(this, 22, -1, BitmapFont.getGlyphRow(150));
                return;
            case 13:
                pendingType = 4;
                ServerRequest.send(this, 22, -1, BitmapFont.getGlyphRow(150));
                return;
            case 14:
            case 15: {
                // Same save pattern for type 16 records. Here action 14 sends and 15 only saves.
                ItemView record = MessageList.createMessage((byte) 16);
                record.title = infoBox.getContent();
                record.body = bottomBox.getContent();
                record.note = BitmapFont.encodeString(Display2.getDateText());
                record.layoutDirty = true;
                if (pendingAction == 14) {
                    ServerRequest.send(instance, 17, -1, BitmapFont.getGlyphRow(147));
                    return;
                }
                pendingAction = -1;
                return;
            }
            case 16:
            case 17: {
                // Read before MessageList.create, so the navigator's selection is captured before
                // the list can change.
                ItemView selected = (ItemView) Navigator.getCurrent();
                int selectedIndex = Navigator.getIndex();
                ItemView record = MessageList.createMessage((byte) 17);
                record.body = bottomBox.getContent();
                record.note = BitmapFont.encodeString(Display2.getDateText());
                record.layoutDirty = true;
                // Only a reply from state 17 copies the key, image, flags and sender of the
                // selected record into the new one.
                if (Display2.state == 17) {
                    record.key = selected.key;
                    record.image = selected.image;
                    record.footer = selected.footer;
                    record.label = selected.label;
                }
                MessageList.cursor = selectedIndex;
                if (pendingAction == 16) {
                    ServerRequest.send(instance, 27, -1, BitmapFont.getGlyphRow(147));
                    return;
                }
                pendingAction = -1;
                return;
            }
            case 18:
                buildInfoLayout(true);
                return;
            case 19: {
                TextInput.setInactive(false);
                // The text area starts 7 px below the selected item's height. It uses the same
                // whole-line list sizing as the forms.
                textTop = contentTop + Navigator.getCurrent().getHeight() + 7;
                int listHeight = ((Display3.contentY + Display3.contentHeight - textTop - Display3.bottomBarHeight
                    - Display3.footerHeight) / BitmapFont.paddedHeight + 1) * BitmapFont.paddedHeight;
                int listY = textTop + (Display3.contentY + Display3.contentHeight - textTop - listHeight >> 1);
                bottomBox.clearContent();
                bottomBox.setPosY(listY);
                bottomBox.setHeight(listHeight, false);
                bottomBox.show();
                bottomBox.unlink();
                setState(17, null, loadingMenu, BitmapFont.getGlyphRow(124));
                return;
            }
            default:
                // Actions 3–5 build the form right away when the body is already loaded. Otherwise
                // request 3 fetches it, and onResult sets the form to be rebuilt on the next
                // input.
                if (((ItemView) Navigator.getCurrent()).body != null) {
                    handleAction(pendingAction);
                    pendingAction = -1;
                    return;
                }
                ServerRequest.send(instance, 3, -1, BitmapFont.getGlyphRow(150));
                return;
        }
    }
    
    // ========================================================================
    // isBusy() - Rebuild the form of a state from the current record
    // ========================================================================
    public final boolean isBusy() {
        // Re-enters the form for the current MessageList record from its list state: 7→4, 8→6,
        // 12→13, 14→15. It returns false for any other state.
        switch (Display2.state) {
            case 7: {
                infoBox.setPosY(thirdFieldY);
                bottomBox.setPosY(fullListY);
                bottomBox.setHeight(fullListHeight, false);
                titleBox.show();
                TextInput.setInactive(false);
                TextInput.link(new TextInput[]{titleBox, statusBox, infoBox, bottomBox});
                separatorY = fullSeparatorY;
                ItemView record = MessageList.selectCurrent();
                titleBox.setContent(record.description);
                statusBox.setContent(record.author);
                infoBox.setContent(record.title);
                bottomBox.setContent(record.body);
                setState(4, null, confirmMenu, panel.getCurrentCells());
                return true;
            }
            case 8: {
                infoBox.setPosY(firstFieldY);
                bottomBox.setPosY(shortListY);
                bottomBox.setHeight(shortListHeight, false);
                infoBox.show();
                TextInput.setInactive(false);
                infoBox.unlink();
                TextInput.link(new TextInput[]{infoBox, bottomBox});
                separatorY = shortSeparatorY;
                ItemView record = MessageList.selectCurrent();
                infoBox.setContent(record.title);
                bottomBox.setContent(record.body);
                setState(6, null, sendMenu, panel.getCurrentCells());
                return true;
            }
            case 12:
                buildInfoLayout(false);
                return true;
            case 14: {
                ItemView record = MessageList.selectCurrent();
                TextInput.setInactive(false);
                // The header row is as tall as the record image or one text line, whichever is
                // taller. The text area starts 7 px below it.
                textTop = contentTop + (record.image != null ? Math.max(record.image.getHeight(), BitmapFont.currentHeight)
                    : BitmapFont.currentHeight) + 7;
                int listHeight = ((Display3.contentY + Display3.contentHeight - textTop - Display3.bottomBarHeight
                    - Display3.footerHeight) / BitmapFont.paddedHeight + 1) * BitmapFont.paddedHeight;
                int listY = textTop + (Display3.contentY + Display3.contentHeight - textTop - listHeight >> 1);
                bottomBox.setPosY(listY);
                bottomBox.setHeight(listHeight, false);
                bottomBox.setContent(record.body);
                bottomBox.show();
                bottomBox.unlink();
                setState(15, null, loadingMenu, BitmapFont.getGlyphRow(124));
                return true;
            }
            default:
                return false;
        }
    }
    
    // ========================================================================
    // tick() - Enable pending menu items depending on the navigator
    // ========================================================================
    public final void tick() {
        ItemList pendingMenu = ItemList.getPending();

        // Items that change records are disabled when the navigator list is empty.
        boolean enabled = !Navigator.getInstance().isEmpty();
        
        // Show or hide items based on current menu
        if (pendingMenu == mainMenu) {
            mainMenu.setShownAt(0, enabled);
            mainMenu.setShownAt(1, enabled);
            mainMenu.setShownAt(2, enabled);
            mainMenu.setShownAt(3, enabled);
            return;
        }
        if (pendingMenu == detailMenu) {
            pendingMenu.setShownAt(1, enabled);
            return;
        }
        // These three menus share the rule that items 1 and 2 follow the empty check, while item
        // 0 is always left as it is.
        if (pendingMenu == settingsMenu || pendingMenu == extraMenu || pendingMenu == inviteMenu) {
            pendingMenu.setShownAt(1, enabled);
            pendingMenu.setShownAt(2, enabled);
        }
    }
    
    // ========================================================================
    // buildInfoLayout() - Build preview panel with a subject field and list
    // ========================================================================
    private static void buildInfoLayout(boolean fresh) {
        ItemView record = (ItemView) Navigator.getCurrent();
        ItemView saved;
        short[] bodyText;
        short[] subjectText;
        int nextState;

        if (fresh) {
            // New record based on the selected one
            saved = MessageList.pendingMessage = new ItemView();
            bodyText = BitmapFont.joinCodes(new short[][]{
                    separatorText, record.body
            });
            saved.label = record.label;
            saved.key = record.key;
            saved.image = record.image;
            saved.footer = record.footer;
            subjectText = BitmapFont.joinCodes(new short[][]{
                    BitmapFont.getGlyphRow(171),
                    record.title
            });
            nextState = 16;
        } else {
            saved = MessageList.selectCurrent();
            subjectText = saved.title;
            bodyText = saved.body;
            nextState = 13;
        }
        
        int y;
        // panelTop is the separator under the header. The subject field sits 7 px below it, and
        // the text area 5 px below the subject.
        panelTop = y = contentTop + (saved.image != null ? Math.max(saved.image.getHeight(), BitmapFont.currentHeight)
            : BitmapFont.currentHeight) + 7;
        y += 7;
        infoBox.setPosY(y);
        
        textTop = y + Display3.inputHeight + 5;
        int listHeight = ((Display3.contentY + Display3.contentHeight - textTop - Display3.bottomBarHeight
            - Display3.footerHeight) / BitmapFont.paddedHeight + 1) * BitmapFont.paddedHeight;
        int listY = textTop + (Display3.contentY + Display3.contentHeight - textTop - listHeight >> 1);
        bottomBox.setPosY(listY);
        bottomBox.setHeight(listHeight, false);
        bottomBox.setContent(bodyText);

        infoBox.setContent(subjectText);
        infoBox.show();
        
        TextInput.setInactive(false);
        
        // Link subject and list fields
        infoBox.unlink();
        TextInput.link(new TextInput[]{
            infoBox, bottomBox
        });
        instance.setState(nextState, null, resultMenu, BitmapFont.getGlyphRow(143));
    }
    
    // ========================================================================
    // writeOperation() - Write request data
    // ========================================================================
    public final void writeOperation(int state, DataOutputStream dos) throws IOException {
        switch (state) {
            case 22:
                // pendingType is a byte but is written as a 2-byte short, so -1 goes out as
                // 0xFFFF.
                dos.writeShort(pendingType);
                dos.writeShort(Navigator.getAbsoluteIndex());
                dos.writeShort(Navigator.getCount());
                // Uses the record selected in the navigator, so the selection must not change
                // while request 22 is being built.
                Display3.writeValue(dos, Navigator.getCurrent().key);
                break;
            default:
                break;
        }
    }
    
    // ========================================================================
    // onResult() - Handle server response
    // ========================================================================
    public final void onResult(int operation, int param, short[] data) {
        
        // Chooses what to do from pendingAction, not operation. The same answer is handled
        // differently depending on the action that started it.
        switch (pendingAction) {
            case 3:
            case 4:
            case 5:
                // Rebuild the form on the next input
                pendingFlag = true;
                rebuildAction = pendingAction;
                break;
            
            case 6:
            case 8:
            case 14:
            case 16:
                // State 1 is a fresh form, so after sending it goes back to Account or the
                // top-level list instead of a navigator page.
                if (Display2.state == 1) {
                    if (Account.active) {
                        Account.clear();
                        Account.open();
                    } else {
                        resetLayout();
                    }
                    Display3.showMessage(BitmapFont.getGlyphRow(173), (byte)0, -1);
                    break;
                }
                if (Display2.state == 5) {
                    resetLayout();
                    Display3.showMessage(BitmapFont.getGlyphRow(174), (byte)0, -1);
                    break;
                }
                // Sent forms are cleared before their list state is re-entered, so old text
                // doesn't show up in the next form.
                titleBox.clearContent();
                statusBox.clearContent();
                infoBox.clearContent();
                bottomBox.clearContent();

                if (Display2.state == 4) {
                    // With an empty list, the list state is entered with no soft menu.
                    setState(7, Navigator.getInstance(),
                            Navigator.getInstance().isEmpty() ? null : backMenu,
                            panel.getCurrentCells());
                    Display3.showMessage(BitmapFont.getGlyphRow(173), (byte)0, -1);
                    break;
                }
                if (Display2.state == 6) {
                    setState(8, Navigator.getInstance(),
                            Navigator.getInstance().isEmpty() ? null : backMenu,
                            panel.getCurrentCells());
                    Display3.showMessage(BitmapFont.getGlyphRow(174), (byte)0, -1);
                    break;
                }
                if (Display2.state == 13) {
                    setState(12, Navigator.getInstance(),
                            Navigator.getInstance().isEmpty() ? null : backMenu,
                            panel.getCurrentCells());
                    Display3.showMessage(BitmapFont.getGlyphRow(155), (byte)0, -1);
                    break;
                }
                if (Display2.state == 16) {
                    setState(11, Navigator.getInstance(), inviteMenu, panel.getCurrentCells());
                    Display3.showMessage(BitmapFont.getGlyphRow(175), (byte)0, -1);
                    break;
                }
                if (Display2.state == 17) {
                    setState(9, Navigator.getInstance(), settingsMenu, panel.getCurrentCells());
                    Display3.showMessage(BitmapFont.getGlyphRow(176), (byte)0, -1);
                    break;
                }
                setState(14, Navigator.getInstance(),
                        Navigator.getInstance().isEmpty() ? null : backMenu,
                        panel.getCurrentCells());
                Display3.showMessage(BitmapFont.getGlyphRow(176), (byte)0, -1);
                break;
            
            case 12:
            case 13:
                // Actions 12 and 13 drop the current record and show the server's text as it was
                // received.
                MessageList.removeCurrent();
                Display3.showMessage(data, (byte)0, -1);
                break;
            default:
                break;
        }
        
        // Always cleared, including for actions this switch ignores, so a late answer can't
        // trigger the same step twice.
        pendingAction = -1;
    }

    public final void onResultFlagged(int operation, int param, short[] data, boolean failed) {
        super.onResultFlagged(operation, param, data, failed);
        pendingAction = -1;
    }
    
    // ========================================================================
    // paint() - Main GameScreen paint method
    // ========================================================================
    public final void paint(Graphics g) {

        // The clip is reset to the full screen first, because a widget painted earlier may have
        // narrowed it.
        g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
        
        switch (Display2.state) {
            case 0:
            case 3:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 14:
                // Navigator screens paint themselves
                Navigator.getInstance().paint(g);
                return;
            case 1:
            case 4:
            case 5:
            case 6:
                // Clear menu area
                Display3.drawFrame(g, Display3.contentX, Display3.contentY, Display3.contentWidth, Display3.contentHeight, 0);
                
                // Draw input fields
                if (Display2.state != 5 && Display2.state != 6) {
                    titleBox.paint(g);
                    statusBox.paint(g);
                }
                
                infoBox.paint(g);
                
                // Draw separator
                Display3.drawSeparator(g, Display3.innerX, separatorY, Display3.lineWidth);
                
                bottomBox.paint(g);
                
                Display3.drawSoftKeys(g, 17, 0);
                return;
            
            case 13:
            case 15:
            case 16:
            case 17: {
                Display3.drawFrame(g,
                        Display3.contentX, Display3.contentY, Display3.contentWidth, Display3.contentHeight, 0);
                
                ItemView preview;

                // The preview source depends on the state: 16 is the new reply draft, 17 is the
                // navigator's selection, and the rest use the current message.
                if (Display2.state == 16) {
                    preview = MessageList.pendingMessage;
                } else if (Display2.state == 17) {
                    preview = (ItemView) Navigator.getCurrent();
                } else {
                    preview = MessageList.currentMessage;
                }
                BitmapFont.setCurrentFont(Display3.font);

                // Label vertically centred on the header row
                int labelEndX = BitmapFont.drawText(g, BitmapFont.getGlyphRow(87), Display3.innerX,
                        contentTop + ((preview.image != null ? Math.max(preview.image.getHeight(), BitmapFont.currentHeight)
                            : BitmapFont.currentHeight) - BitmapFont.currentHeight >> 1), 0) + 5;

                ListItem.drawLabel(g, preview.image,
                        preview.label,
                        labelEndX,
                        contentTop);

                // States 15 and 17 have no subject field, so they draw only the text separator.
                if (Display2.state != 15 && Display2.state != 17) {
                    infoBox.paint(g);
                    Display3.drawSeparator(g, Display3.innerX, panelTop, Display3.lineWidth);
                }
                Display3.drawSeparator(g, Display3.innerX, textTop, Display3.lineWidth);
                
                bottomBox.paint(g);
                Display3.drawSoftKeys(g, 17, 0);
                break;
            }
            
            case 100:
                // State 100 paints whichever ItemList is currently active.
                ItemList.getFocused().paint(g);
                Display3.drawSoftKeys(g, 17, 12);
                return;
            default:
                break;
        }

    }
}
