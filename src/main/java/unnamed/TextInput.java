/*
 * A multitap text field that stores glyph codes in a ShortBuffer. Keys 0 to 9 cycle through rows
 * of characters, and a repeat of the same key within COMMIT_DELAY replaces the character just
 * typed instead of adding one. handleInput is called per frame and reads KeyInput's static state
 * to insert, replace, delete or move the caret. Single-line fields then scroll horizontally
 * through viewX and trailIndex, while paged fields rewrap into pages with BitmapFont.wrapLines and
 * hand them to the TileMapView. paintOverlay draws the text, scrollbar and blinking caret. Key
 * timing, tap state, pending flags, the lock and the native TextBox are static, so every instance
 * shares them.
 */
package unnamed;

import com.privebex.mtclient.core.Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Multitap text input field.
 * Supports character-by-character input via repeated key presses.
 * Renders text wrapped into lines when a page renderer is given,
 * or as a single scrolling line otherwise; handles cursor tracking
 * and scrollbar rendering.
 */
public final class TextInput extends Widget implements CommandListener {
    /**
     * The row is the key code minus Canvas.KEY_NUM0, so row 0 is key 0 and row 1 is key 1, and
     * tapIndex picks the column. The last entry of each row is that key's digit, which mode 3
     * uses. Example: pressing 7 three times quickly inserts 'p', then replaces it with 'q', then
     * 'r'; after '7' the cycle wraps to 'p'.
     */
    private static final char[][] KEY_CHARS = {
            { '0' },
            { '.', ',', '\'', '"', '@', ';', ':', '_', '-', '+', '~', '(', ')', '<', '>', '=', '%', '?', '!', '&', '*', '^', '#', '$', '0', '1' },
            { 'a', 'b', 'c', '2' },
            { 'd', 'e', 'f', '3' },
            { 'g', 'h', 'i', '4' },
            { 'j', 'k', 'l', '5' },
            { 'm', 'n', 'o', '6' },
            { 'p', 'q', 'r', 's', '7' },
            { 't', 'u', 'v', '8' },
            { 'w', 'x', 'y', 'z', '9' }
    };
    /**
     * Indexed by inputMode: 0 capitalises the next letter, 1 is all caps, 2 is lowercase and 3 is
     * digits only.
     */
    public static final String[] MODE_LABELS = { "Abc1", "ABC1", "abc1", "123" };

    /**
     * When false, setMode ignores every call and the secondary key no longer cycles case modes.
     */
    public boolean multitapEnabled;
    private int inputMode;
    private String modeLabel;
    /**
     * Set after a capital is typed in mode 0; a later key press after the delay, or a different
     * key, drops back to mode 2.
     */
    private static boolean pendingLowercase;
    /**
     * Holds the visible codes plus a trailing -3 once text exists; for masked fields it holds
     * asterisks, and plainBuffer holds the real codes.
     */
    private ShortBuffer buffer;
    private ShortBuffer plainBuffer;
    private int x, y;
    public int width, visibleHeight;
    /**
     * The lowest y the caret may reach in paged mode; it is refreshed from the renderer's view
     * height after each rewrap that changes the layout.
     */
    private int maxY;
    /**
     * Window in milliseconds within which pressing the same key again cycles the character instead
     * of inserting a new one.
     */
    private static short COMMIT_DELAY = 1000;
    /**
     * Time of the last character edit, tested against COMMIT_DELAY; it is separate from
     * KeyInput.lastKeyTime, which marks a press still being processed.
     */
    private static long lastKeyTime;
    /**
     * The x at which the single-line text is drawn; it moves left of x as the text scrolls, and
     * trailIndex is the index of the first character scrolled out on the left.
     */
    private int viewX;
    private int trailIndex;
    /**
     * How many pixels of hidden text a left move or delete brings back at the left edge: a quarter
     * of the width.
     */
    private int scrollStep;

    private int cursorX, cursorY;
    /**
     * Index of the character just left of the caret; -1 means the caret sits before all text.
     */
    private int cursorIndex;
    /**
     * savedColumn, savedIndex and savedPage hold the caret's column, index and row from before an
     * edit, so rewrapping can start at that row instead of at the top.
     */
    private int savedColumn;
    private int savedIndex;
    private int savedPage;
    /**
     * Caret row after the last rewrap; a change in it triggers a scrollbar update.
     */
    private int lastPage;
    private TileMapView renderer;
    public int lineCount;
    /**
     * Each entry holds one wrapped row of codes, and lineWidths holds that row's width in pixels,
     * which is used to place the caret at a row's end.
     */
    private short[][] pages;
    private short[] lineWidths;

    /**
     * Keypad row of the last character press; -1 forces the next press to insert rather than
     * cycle.
     */
    private static int lastKeyIndex = -1;
    private static int lastKey = -1; // previous
    private static int tapIndex; // index into the current key's KEY_CHARS row
    private static short pendingChar;

    /**
     * Filled in by wrapLines: [0] is the caret's pixel offset within its row, [1] is the row index
     * and [2] is the column within the row, with -1 meaning before the row's first code.
     */
    private int[] cursorPos;

    /**
     * Zero means no length limit.
     */
    private int maxLength;

    public static long blinkTime;

    public static long lastInputTime;

    public static boolean cursorVisible = true;

    public static boolean inactive = false;

    private TextInput nextField, prevField;

    /**
     * Example: y = 40 gives 40 << 8 = 10240; paintOverlay draws the thumb at scrollPos >> 8.
     */
    private int scrollPos; // 8 fractional bits, scroll position

    private int rate; // 8 fractional bits, increment

    private int thumbSize; // height of the scroll thumb in pixels

    private static long lastScrollTime;

    public boolean numeric;

    private boolean masked;

    /**
     * False while a masked field shows its newest character in clear text, before commitPending
     * swaps it for an asterisk.
     */
    private boolean committed = true;

    public boolean editable;

    public int fontId;

    /**
     * When set, a field that fills to maxLength moves focus on to the next widget by itself.
     */
    public boolean autoCommit;

    public boolean forwardNav;

    public boolean backNav;

    /**
     * skipNext makes the next character step overwrite the character at the caret;
     * pendingLineBreak and pendingPlus choose a line break or '+' for that overwrite.
     */
    private static boolean skipNext, pendingLineBreak, pendingPlus;

    /**
     * While set, text keys and the fire key open the native TextBox instead of typing by multitap.
     */
    private static boolean locked;

    /**
     * A single TextBox shared by all fields; showEditor rebuilds it only when the needed
     * constraints differ.
     */
    private static TextBox editor = null;

    {
        multitapEnabled = true;
        inputMode = 2;
        modeLabel = "abc1";
        buffer = null;
        plainBuffer = null;
        cursorIndex = -1;
        savedColumn = -1;
        savedIndex = -1;
        renderer = null;
        pages = null;
        lineWidths = null;
        cursorPos = null;
        maxLength = 0;
        editable = true;
        fontId = Display3.defaultFont;
    }

    /**
     * Calls the basic constructor and then attaches the rows and renderer. pageRenderer must be
     * non-null because updateScroll reads it. Paged fields start in mode 0, so the first letter is
     * capitalised.
     */
    public TextInput(short[][] pageLines, TileMapView pageRenderer, int x, int y, int width, int height, int limit) {
        this(x, y, width, height, limit);
        if (pageLines != null) {
            pages = pageLines;
            lineWidths = new short[pages.length];
            // Paged fields keep the caret one box height below the top; clearContent and deleting
            // back to the start restore this same offset.
            cursorY = y + BitmapFont.boxHeight;
        }
        renderer = pageRenderer;
        lineCount = BitmapFont.wrapLines(buffer.data, 0, buffer.size,
                pages, 0, null, lineWidths, this.width, -1, null);
        if (lineCount > 0) {
            BitmapFont.setCurrentFont(fontId);
            renderer.setMap(pages, x, y, this.width, visibleHeight, lineCount, -1, true);
        }
        updateScroll();
        setMode(0);
    }

    public TextInput(int x, int y, int width, int height, int limit) {
        cursorX = x;
        this.x = x;
        cursorY = y;
        this.y = y;
        this.width = width;
        this.visibleHeight = height;
        maxY = y + height;
        maxLength = limit;
        // One extra slot leaves room for the -3 terminator after limit characters.
        buffer = (limit != 0) ? new ShortBuffer(limit + 1) : new ShortBuffer();
        cursorPos = new int[3];
        viewX = this.x;
        // Example: a width of 100 gives a scroll step of 25 pixels.
        scrollStep = this.width >> 2;
    }

    public final void onShow() {
        lastScrollTime = 0;
        // Resetting lastKeyIndex makes the first press after showing insert a new character.
        lastKeyIndex = -1;
        KeyInput.releaseCurrentKey();
    }

    public final void onHide() {
        // Commits a pending masked character so it is not left in clear text after the field is
        // hidden.
        if (masked) {
            commitPending();
        }
        cursorVisible = false;
        lastInputTime = 0;
        blinkTime = 0;
        lastKeyIndex = -1;
    }

    // A form selecting this field (ItemList.select) makes it the active widget that takes the keys.
    public final void onFocus() {
        show();
        setInactive(false);
    }

    public final void onBlur() {
        onHide();
        setInactive(true);
    }

    public static TextInput getCurrent() {
        // active is the widget that currently takes keys; this returns null when that widget is
        // not a TextInput.
        return active instanceof TextInput ? (TextInput) active : null;
    }

    /**
     * Empties both buffers and returns the caret, the horizontal scroll and the renderer to the
     * empty state.
     */
    public final void clearContent() {
        thumbSize = 0;
        buffer.clear();
        if (masked)
            plainBuffer.clear();
        cursorIndex = -1;
        savedIndex = -1;
        // A fresh array with column -1 places the caret before the first code of row 0.
        cursorPos = new int[3];
        cursorPos[2] = -1;
        cursorX = x;
        cursorY = (pages != null) ? y + BitmapFont.boxHeight : y;
        viewX = x;
        trailIndex = 0;
        lastPage = 0;
        savedPage = 0;
        if (renderer != null) {
            renderer.reset();
            renderer.setMap(null, x, y, width, visibleHeight, 0, -1, true);
            lineCount = 0;
        }
    }

    public static void setInactive(boolean flag) {
        inactive = flag;
        if (!flag) {
            KeyInput.setQueueBlocked(false);
            KeyInput.releaseCurrentKey();
            // Restarts the blink timer and flips the caret so the blink restarts from the current
            // frame.
            blinkTime = Midlet.lastFrameTime;
            cursorVisible = !cursorVisible;
        }
    }

    public static boolean isInactive() {
        return inactive;
    }

    public final void setMasked(boolean enable) {
        masked = enable;
        if (enable && plainBuffer == null) {
            plainBuffer = new ShortBuffer();
        }
    }

    public final int getLength() {
        // Excludes the trailing -3 terminator and gives 0 for an empty buffer. Example: "ab" is
        // stored as a, b, -3 with size 3, so the length is 2.
        return Math.max(buffer.size - 1, 0);
    }

    public final void setContent(short[] codes) {
        if (codes != null)
            setContentRange(codes, 0, codes.length);
        else
            clearContent();
    }

    public final void setContentRange(short[] codes, int offset, int length) {
        if (codes == null)
            return;
        // The caret returns to the start, because clearContent sets cursorIndex to -1.
        clearContent();

        if (pages != null) {
            // The rows are wrapped straight from the caller's array, so the range must be valid
            // before the buffer below is rebuilt.
            lineCount = BitmapFont.wrapLines(codes, offset, offset + length, pages, 0, null, lineWidths, width, -1, null);
            BitmapFont.setCurrentFont(fontId);
            renderer.setMap(pages, x, y, width, visibleHeight, lineCount, -1, true);
            updateScroll();
        }

        buffer = null;
        // Drops the old buffer and asks for collection before the new copy is allocated.
        System.gc();
        // Only the given range is kept, as only that range was wrapped into pages.
        codes = new ShortBuffer(codes).copyRange(offset, length);

        // When masked, the visible buffer holds only one asterisk per character and the
        // real codes go to plainBuffer.
        if (masked) {
            plainBuffer = new ShortBuffer(codes);
            buffer = new ShortBuffer();
            for (int i = 0; i < codes.length; i++) {
                buffer.add(BitmapFont.codeAsterisk);
            }
        } else {
            buffer = new ShortBuffer(codes);
        }
        // The terminator goes after the visible codes, so getLength counts only the characters.
        buffer.add((short) -3);
    }

    public final short[] getContent() {
        if (masked) {
            // Commits first so plainBuffer also holds the last character typed; an empty field
            // returns null, not an empty array.
            commitPending();
            return (getLength() == 0) ? null : plainBuffer.copyRange(0, getLength());
        }
        return (getLength() == 0) ? null : buffer.copyRange(0, getLength());
    }

    public final int getPosX() {
        return x;
    }

    public final int getPosY() {
        return y;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return visibleHeight;
    }

    public final boolean isPaged() {
        return pages != null;
    }

    public final void setPosX(int newX) {
        int delta = newX - x;
        // The caret, content origin and single-line text origin all move by the same delta so they
        // stay aligned with the field.
        cursorX += delta;
        contentX += delta;
        x = newX;
        if (pages != null)
            renderer.setOrigin(newX, -1);
        else
            viewX += delta;
    }

    public final void setPosY(int newY) {
        int delta = newY - y;
        if (pages != null) {
            renderer.setOrigin(-1, newY);
            // The scrollbar thumb is shifted by the same delta, in 8.8 fixed point.
            scrollPos += delta << 8;
        }
        contentY += delta;
        cursorY += delta;
        y = newY;
    }

    public final void setHeight(int newHeight, boolean fullRepaint) {
        // Heights of zero or less are ignored.
        if (newHeight <= 0)
            return;

        visibleHeight = newHeight;

        if (pages != null) {
            BitmapFont.setCurrentFont(fontId);
            renderer.setMap(getLength() != 0 && fullRepaint ? pages : null, x, y, width, visibleHeight, lineCount, -1, true);
            updateScroll();
        }
    }

    public final void setSize(int newWidth, int newHeight, boolean fullRepaint) {
        int previousWidth = width;
        if (newWidth > 0)
            width = newWidth;
        if (newHeight > 0)
            visibleHeight = newHeight;

        if (pages != null) {
            if (getLength() != 0 && fullRepaint) {
                // Rows are rewrapped only when the width changed, because line breaks depend only
                // on the width.
                if (width != previousWidth)
                    lineCount = BitmapFont.wrapLines(buffer.data, 0, buffer.size, pages, 0, null, lineWidths, width, -1, null);
                BitmapFont.setCurrentFont(fontId);
                renderer.setMap(pages, x, y, width, visibleHeight, lineCount, -1, true);
            } else {
                renderer.setMap(null, x, y, width, visibleHeight, lineCount, -1, true);
            }
            updateScroll();
        }
    }

    /**
     * Sizes the thumb in proportion to the visible rows, with a minimum of 10 pixels, and sets
     * rate to the pixels moved per row. Example: viewHeight 100, 5 visible rows and 20 lines give
     * a thumb of 25 and rate (75 << 8) / 15 = 1280, which is 5 pixels per row. The subtraction
     * binds before the shift.
     */
    private void updateScroll() {
        if (lineCount > renderer.visibleRows) {
            thumbSize = Math.max(renderer.viewHeight * renderer.visibleRows / lineCount, 10);
            rate = (renderer.viewHeight - thumbSize << 8) / (lineCount - renderer.visibleRows);
            scrollPos = (y << 8) + rate * renderer.getTopRow();
        } else {
            scrollPos = y << 8;
            thumbSize = 0;
        }
    }

    /**
     * When masked, the buffer shows asterisks and the real characters live in plainBuffer.
     * This moves the last typed character into plainBuffer, masks it, and shifts the cursor by the
     * width difference. It does nothing in native text mode or when nothing is pending.
     */
    private void commitPending() {
        if (KeyInput.textInputMode || cursorIndex < 0 || committed)
            return;
        short c = buffer.get(cursorIndex);
        // The caret shifts by the width difference between the asterisk and the real glyph.
        // Example: a 6-pixel glyph replaced by a 5-pixel asterisk moves the caret left by 1.
        cursorX += BitmapFont.asteriskWidth - BitmapFont.measureGlyph(c);
        plainBuffer.insert(cursorIndex, c);
        buffer.set(cursorIndex, BitmapFont.codeAsterisk);
        committed = true;
    }

    public final void setMode(int mode) {
        if (!multitapEnabled)
            return;
        inputMode = mode;
        // Throws for modes outside 0 to 3, since the label array has only four entries.
        modeLabel = MODE_LABELS[inputMode];
    }

    private char getKeyChar(int keyIndex) {
        switch (inputMode) {
            case 0: // "Abc1" - capitalize first
            case 1: // "ABC1" - all caps
                // Only the case differs in these modes; mode 0's later switch back to lowercase is
                // handled by refreshMode and pendingLowercase.
                return java.lang.Character.toUpperCase(KEY_CHARS[keyIndex][tapIndex]);
            case 2: // "abc1" - lowercase
                return KEY_CHARS[keyIndex][tapIndex];
            case 3: // "123" - numeric (return last char = the digit)
                // Digit mode ignores tapIndex and always returns the digit at the end of the row.
                return KEY_CHARS[keyIndex][KEY_CHARS[keyIndex].length - 1];
            default:
                return KEY_CHARS[keyIndex][tapIndex];
        }
    }

    public static String getModeLabel() {
        return (getCurrent() != null) ? getCurrent().modeLabel : null;
    }

    /**
     * Decides whether to switch case mode automatically. In paged mode, lowercase or a reset
     * returns to "Abc1" at the start of the text or right after a period, skipping spaces (-1). In
     * other cases, pendingLowercase makes a later key drop back to lowercase after the first capital.
     */
    private void refreshMode(boolean reset) {
        if (pendingLowercase || KeyInput.textInputMode)
            return;

        if (!isPaged()) {
            if (inputMode == 0)
                pendingLowercase = true;
        } else if (inputMode == 2 || (reset && inputMode == 0)) {
            // With skipNext set, the code at the caret is about to be replaced, so the search
            // starts one code earlier.
            int index = skipNext ? cursorIndex - 1 : cursorIndex;
            while (index >= 0 && buffer.get(index) == BitmapFont.SC_SPACE)
                --index;
            // A period only counts when at least one space separates it from the caret. Example:
            // for "Hi. " the caret is on the space, the walk stops on the period at a different
            // index, and mode 0 is chosen.
            if (index < 0 || (cursorIndex != index && buffer.get(index) == BitmapFont.codePeriod))
                setMode(0);
            else if (reset)
                setMode(2);
        } else if (inputMode == 0 && lastKey != KeyInput.primaryKeyCode) {
            pendingLowercase = true;
        }
    }

    public static void setLocked(boolean flag) {
        locked = flag;
    }

    public static boolean isLocked() {
        return locked;
    }

    private static void showEditor(TextInput input) {
        int constraints;
        // Masked fields use the TextField PASSWORD flag.
        // The TextBox is recreated only when the constraints change.
        if (input.masked)
            constraints = TextField.PASSWORD;
        else if (input.numeric)
            constraints = TextField.PHONENUMBER;
        else
            constraints = input.inputMode == 3 ? TextField.NUMERIC : TextField.ANY;

        if (editor == null || editor.getConstraints() != constraints) {
            editor = new TextBox("", "", 100, constraints);
            editor.addCommand(new Command("Cancel", Command.CANCEL, 1));
            editor.addCommand(new Command("Ok", Command.OK, 1));
        }

        // getContent commits any pending masked character and returns the real codes, so the
        // editor opens with the full plain text.
        String text = BitmapFont.decodeText(input.getContent());
        if (input.maxLength == 0)
            editor.setMaxSize(text != null ? text.length() + 1000 : 1000);
        else
            editor.setMaxSize(input.maxLength);

        editor.setCommandListener(input);
        // The title is the widget's own content field, not the typed text.
        editor.setTitle(BitmapFont.decodeText(input.content));
        // "" rather than null: MicroEmulator's TextBox.setString(null) throws, though MIDP allows it.
        editor.setString(text != null ? text : "");
        // The canvas stays hidden until commandAction switches back to it.
        Display.getDisplay(Midlet.instance).setCurrent(editor);
    }

    public final boolean handleInput() {
        // Keys 2 and 8 set a direction too; a field that is typing takes them as text keys (below),
        // so only the other keys move from it to its neighbour.
        boolean typing = !inactive && editable && !locked && isActive() && KeyInput.isTextKey(KeyInput.lastKeyCode);
        // Paged fields that are locked or not editable first try to scroll by one row and report
        // the key as used. Otherwise a field whose caret is on row 0 passes focus to its neighbour
        // and then carries on with the checks below.
        if (KeyInput.lastDirection == 0 && !typing) { // up
            if (editable && !locked || !isPaged() || !scrollUp()) {
                if (cursorPos[1] == 0 && prevField != null)
                    prevField.show();
            } else {
                return true;
            }
        } else if (KeyInput.lastDirection == 1 && !typing) { // down
            if (editable && !locked || !isPaged() || !scrollDown()) {
                if (cursorPos[1] == 0 && nextField != null)
                    nextField.show();
            } else {
                return true;
            }
        }

        if (inactive || !editable || !isActive())
            return false;

        if (locked) {
            // A locked field takes no multitap input; fire or a text key releases the key and
            // opens the native editor instead.
            if (KeyInput.fireHeld || KeyInput.isTextKey(KeyInput.currentKeyCode)) {
                KeyInput.releaseCurrentKey();
                showEditor(this);
                return true;
            }
            return false;
        }

        // KeyInput.lastKeyTime is non-zero while a press waits to be handled, and clearing it
        // below makes a long press act only once.
        if (KeyInput.lastKeyTime != 0) { // a key press is pending

            // A hold longer than 1.5 s counts as a long press. It toggles digit mode, turns a held
            // primary key into a line break, or gives '+' on numeric fields. skipNext makes the next
            // character step overwrite the current character instead of inserting.
            if (System.currentTimeMillis() - KeyInput.lastKeyTime > 1500L) { // long press
                skipNext = true;
                KeyInput.lastKeyTime = 0;

                // On numeric fields only the tertiary key has a long-press action, which gives
                // '+'; any other long press is dropped and the queue is unblocked.
                if (numeric) {
                    if (!(pendingPlus = KeyInput.tertiaryKeyHeld)) {
                        skipNext = false;
                        KeyInput.setQueueBlocked(false);
                        KeyInput.releaseCurrentKey();
                        return true;
                    }
                } else {
                    // Long presses are ignored when a native keyboard delivers the text.
                    if (KeyInput.textInputMode) {
                        skipNext = false;
                        return true;
                    }

                    // Example: holding 5 first inserts 'j'; after 1.5 s digit mode turns on, and
                    // skipNext makes the char-input branch replace 'j' with '5'. Holding 5 again
                    // turns digit mode off, sets tapIndex to 0 and puts 'j' back.
                    if (KeyInput.isDigitKey(KeyInput.lastKeyCode) || KeyInput.secondaryKeyHeld) { // toggle mode
                        if (inputMode != 3) { // digit mode on
                            pendingLowercase = false;
                            setMode(3);
                        } else { // digit mode off
                            tapIndex = 0;
                            setMode(2);
                            refreshMode(false);
                            if (!KeyInput.secondaryKeyHeld) {
                                pendingLowercase = true;
                                lastKeyTime = System.currentTimeMillis();
                            }
                        }
                        // Toggling with the secondary key has no character to overwrite, so it
                        // ends here and clears the key.
                        if (KeyInput.secondaryKeyHeld) {
                            skipNext = false;
                            KeyInput.lastKeyCode = 0;
                            return true;
                        }
                    } else if (KeyInput.primaryKeyHeld && pages != null) {
                        // The primary key's short press typed a space; this flag makes the
                        // overwrite below turn that space into a line break.
                        pendingLineBreak = true;
                    } else {
                        skipNext = false;
                        return false;
                    }
                }
            } else { // short press
                // Each key event is handled once, and the queue stays blocked until the press is
                // finished.
                if (!KeyInput.keyEventSeen)
                    return true; // no new key events
                KeyInput.keyEventSeen = false; // consume key events
                KeyInput.setQueueBlocked(true);

                // A short secondary press in multitap mode is not typed; the idle branch below
                // cycles modes when no press is pending.
                if (!KeyInput.textInputMode && KeyInput.secondaryKeyHeld && !numeric)
                    return true;
            }

            boolean timedOut = (System.currentTimeMillis() - lastKeyTime > COMMIT_DELAY);

            if (pendingLowercase && (timedOut || KeyInput.lastKeyCode != lastKey)) {
                setMode(2);
                pendingLowercase = false;
            }

            lastInputTime = Midlet.lastFrameTime;
            cursorVisible = true;
            lastKey = KeyInput.lastKeyCode;

            boolean hashOrStar = numeric && (KeyInput.hashHeld || KeyInput.starHeld);

            if (!KeyInput.isTextKey(KeyInput.lastKeyCode) && !KeyInput.primaryKeyHeld && !pendingLineBreak && !hashOrStar) {
                // The delete key (deleteKeyHeld) deletes the character before the cursor here;
                // lastDirection is tested below for movement.
                if (KeyInput.deleteKeyHeld) { // delete the character at the cursor
                    // Nothing lies left of the caret, so there is nothing to delete.
                    if (cursorIndex < 0)
                        return false;
                    // The caret's position is saved before the edit so rewrapping can start near
                    // it.
                    savedPage = cursorPos[1];
                    savedColumn = cursorPos[2];
                    savedIndex = cursorIndex;

                    // When the caret reaches the left edge of text scrolled left, hidden glyphs
                    // are brought back until at least scrollStep pixels return. Example: with a
                    // step of 25 and 6-pixel glyphs, five glyphs (30 pixels) come back if that
                    // many are hidden.
                    if (pages == null) {
                        cursorX -= BitmapFont.measureGlyph(buffer.get(cursorIndex));
                        if (cursorX <= x && viewX < x) {
                            int shift = 0;
                            while (shift < scrollStep && trailIndex > 0)
                                shift += BitmapFont.measureGlyph(buffer.get(--trailIndex));
                            cursorX = x + shift;
                            viewX += shift;
                        }
                    }

                    buffer.removeAt(cursorIndex);
                    // A character not yet committed was never copied to plainBuffer, so only the
                    // visible buffer drops it, and nothing is left to commit.
                    if (masked && (committed || KeyInput.textInputMode) && cursorIndex < plainBuffer.size) {
                        plainBuffer.removeAt(cursorIndex);
                    }
                    // The deleted code was the pending one or was already mirrored, so nothing
                    // remains to commit.
                    committed = true;

                    --cursorIndex;
                    lastKeyIndex = -1;

                    if (pages != null) {
                        // Rewrapping starts one row before the caret's row, because a deletion can
                        // pull a word back onto the row above. The start index steps back from the
                        // saved row start by that earlier row's length, one code less when the
                        // code at bufIdx is neither a space nor a line break.
                        int startPage = Math.max(0, savedPage - 1);
                        int startIndex = 0;
                        if (startPage > 0) {
                            int bufIdx = cursorIndex - savedColumn;
                            int lineStart = savedColumn >= 0
                                    && buffer.get(bufIdx) != BitmapFont.SC_SPACE
                                    && buffer.get(bufIdx) != BitmapFont.SC_EOL
                                    ? bufIdx - pages[startPage].length + 1
                                    : bufIdx - pages[startPage].length;
                            startIndex = lineStart;
                        }

                        int prevLineCount = lineCount;
                        lineCount = startPage + BitmapFont.wrapLines(buffer.data, startIndex, buffer.size,
                                pages, startPage, null, lineWidths, width, cursorIndex, cursorPos);
                        BitmapFont.setCurrentFont(fontId);
                        cursorY = renderer.setMap(pages, x, y, width, visibleHeight, lineCount,
                                cursorPos[1], false);

                        // Deleting the first character sends the caret back to the field's origin.
                        if (cursorIndex < 0) {
                            cursorX = x;
                            cursorY = y + BitmapFont.boxHeight;
                            cursorPos[2] = -1;
                            cursorPos[1] = 0;
                        } else {
                            cursorX = x + cursorPos[0];
                        }

                        // The scrollbar is recomputed only when the row count or the caret's row
                        // changed.
                        if (prevLineCount != lineCount || cursorPos[1] != savedPage) {
                            lastPage = cursorPos[1];
                            updateScroll();
                            maxY = y + renderer.viewHeight;
                        }
                    }
                    // Capitalisation is checked again because the deletion may have exposed a
                    // period.
                    refreshMode(true);
                    return true;
                } else { // cursor movement
                    if (KeyInput.lastDirection == 3) { // right
                        // Moves only while a character exists to the right of the caret.
                        if (cursorIndex < getLength() - 1) {
                            lastKeyIndex = -1;

                            // The masked character is committed before the caret leaves it, so it
                            // turns into an asterisk.
                            if (masked)
                                commitPending();

                            cursorIndex++;

                            if (pages != null) {
                                cursorPos[2]++;
                                // Moving past a row's last column sets the column to -1 on the
                                // next row.
                                if (cursorPos[2] >= pages[cursorPos[1]].length && cursorIndex <= getLength() - 1) { // advance line
                                    cursorX = x;
                                    cursorPos[1]++;
                                    cursorPos[2] = -1;

                                    // If the code crossed is a normal character, it already sits
                                    // on the next row, so the index steps back to leave the caret
                                    // before it. A line-break code stays crossed, and a space is
                                    // kept or stepped back over depending on the run of spaces
                                    // that starts the next row.
                                    boolean spaceFound = (buffer.get(cursorIndex) == BitmapFont.SC_SPACE);
                                    if (spaceFound && cursorIndex != getLength() - 1 || buffer.get(cursorIndex) == BitmapFont.SC_EOL) {
                                        if (spaceFound) {
                                            int col = 0;
                                            while (col < pages[cursorPos[1]].length && pages[cursorPos[1]][col] == BitmapFont.SC_SPACE)
                                                col++;
                                            int checkIdx = cursorIndex + col;
                                            if (checkIdx >= getLength() || buffer.get(checkIdx) != BitmapFont.SC_SPACE) {
                                                cursorIndex--;
                                            }
                                        }
                                    } else if (!spaceFound) {
                                        cursorIndex--;
                                    }

                                    // The caret moves down one row while room remains, and the
                                    // view scrolls just enough when the row after would pass maxY.
                                    // At the bottom the view scrolls a full row and the thumb
                                    // moves by rate.
                                    if (cursorY < maxY - BitmapFont.paddedHeight) {
                                        cursorY += BitmapFont.paddedHeight;
                                        int nextY = cursorY + BitmapFont.paddedHeight;
                                        if (nextY > maxY) {
                                            int overflow = nextY - maxY;
                                            renderer.scroll(0, overflow - BitmapFont.boxHeight);
                                            cursorY = maxY - BitmapFont.paddedHeight + BitmapFont.boxHeight;
                                        }
                                    } else {
                                        renderer.scroll(0, BitmapFont.paddedHeight);
                                        if (lineCount > renderer.visibleRows)
                                            scrollPos += rate;
                                    }
                                } else { // advance on line
                                    cursorX += BitmapFont.measureGlyph(buffer.get(cursorIndex));
                                }
                            } else {
                                cursorX += BitmapFont.measureGlyph(buffer.get(cursorIndex));
                                // When the caret passes the right edge, leading glyphs are dropped
                                // from view one at a time until it fits again.
                                while (cursorX - x - width > 0) {
                                    int glyphW = BitmapFont.measureGlyph(buffer.get(trailIndex++));
                                    viewX -= glyphW;
                                    cursorX -= glyphW;
                                }
                            }
                            refreshMode(true);
                        } else if (forwardNav) { // at the end of the text
                            // At the end of the text, a right move hands focus to the next widget
                            // when forwardNav is set.
                            moveOwnerNext();
                        }
                        return true;
                    } else if (KeyInput.lastDirection == 2) { // left
                        if (cursorIndex >= 0) {
                            lastKeyIndex = -1;

                            if (masked)
                                commitPending();

                            if (pages != null) {
                                // The old column is compared, so only a caret at column -1 (a row
                                // start) moves up to the previous row.
                                if (cursorPos[2]-- < 0 && cursorIndex >= 0) {
                                    cursorPos[1]--;
                                    cursorPos[2] = pages[cursorPos[1]].length - 1;

                                    // This mirrors the right move: a line-break code, or a space
                                    // that the trailing spaces of the previous row don't account
                                    // for, is stepped back over as well.
                                    boolean spaceFound = (buffer.get(cursorIndex) == BitmapFont.SC_SPACE);
                                    if (spaceFound) {
                                        int col = pages[cursorPos[1]].length - 1;
                                        while (col > 0 && pages[cursorPos[1]][col] == BitmapFont.SC_SPACE)
                                            col--;
                                        int checkIdx = cursorIndex - (pages[cursorPos[1]].length - 1 - col);
                                        if (checkIdx < 0 || buffer.get(checkIdx) == BitmapFont.SC_SPACE) {
                                            cursorIndex--;
                                        }
                                    } else if (buffer.get(cursorIndex) == BitmapFont.SC_EOL) {
                                        cursorIndex--;
                                    }

                                    // The caret is placed at the end of the previous row using
                                    // that row's measured width.
                                    cursorX = x + lineWidths[cursorPos[1]];
                                    cursorY -= BitmapFont.paddedHeight;

                                    // Crossing the top edge scrolls the view up and pins the caret
                                    // to the top row.
                                    if (cursorY <= y) {
                                        int topOverflow = cursorY - y;
                                        renderer.scroll(0, topOverflow - BitmapFont.boxHeight);
                                        cursorY = y + BitmapFont.boxHeight;
                                        if (lineCount > renderer.visibleRows)
                                            scrollPos -= rate;
                                    }
                                } else {
                                    cursorX -= BitmapFont.measureGlyph(buffer.get(cursorIndex--));
                                }
                            } else {
                                cursorX -= BitmapFont.measureGlyph(buffer.get(cursorIndex--));
                                if (cursorX <= x && viewX < x) {
                                    int shift = 0;
                                    while (shift < scrollStep && trailIndex > 0)
                                        shift += BitmapFont.measureGlyph(buffer.get(--trailIndex));
                                    cursorX = x + shift;
                                    viewX += shift;
                                }
                            }
                            refreshMode(true);
                        } else if (backNav) { // at the start of the text
                            // At the start of the text, a left move hands focus to the previous
                            // widget when backNav is set.
                            moveOwnerPrev();
                        }
                        return true;
                    } else if (KeyInput.lastDirection == 0) { // cursor up from component
                        if (locked && scrollUp())
                            return false;

                        if (cursorPos[1] == 0 && prevField != null)
                            prevField.show();
                    } else if (KeyInput.lastDirection == 1) { // cursor down from component
                        if (locked && scrollDown())
                            return false;

                        if (cursorPos[1] == 0 && nextField != null)
                            nextField.show();
                    }
                }
                return false;
            } else { // char input
                // Key 0 maps to row 0 of KEY_CHARS and key 9 to row 9.
                int keyIndex = KeyInput.lastKeyCode - Canvas.KEY_NUM0;

                // A press replaces the character under the cursor instead of inserting a new one
                // when it follows a long press, a pending line break, or a repeat of the same key
                // before COMMIT_DELAY ends. Mode 3 and single-character rows always insert,
                // because cycling would change nothing.
                if (!(KeyInput.textInputMode && !skipNext)
                        && (skipNext || pendingLineBreak
                        || !KeyInput.primaryKeyHeld && keyIndex == lastKeyIndex && !timedOut
                        && inputMode != 3 && KEY_CHARS[keyIndex].length != 1)) { // same key again, replace character
                    // A long press keeps tapIndex, so the overwrite uses the held key's own column
                    // or digit.
                    if (skipNext) {
                        skipNext = false;
                    } else {
                        tapIndex++;
                        if (tapIndex >= KEY_CHARS[keyIndex].length)
                            tapIndex = 0;
                    }

                    // The old glyph's width is measured before the overwrite so the single-line
                    // caret moves by the difference.
                    int prevGlyphW = BitmapFont.measureGlyph(buffer.get(cursorIndex));

                    if (pendingLineBreak) {
                        pendingLineBreak = false;
                        pendingChar = BitmapFont.SC_EOL;
                    } else if (pendingPlus) {
                        pendingPlus = false;
                        pendingChar = BitmapFont.encodeChar('+');
                    } else {
                        pendingChar = BitmapFont.encodeChar(getKeyChar(keyIndex));
                    }

                    buffer.set(cursorIndex, pendingChar);

                    if (pages == null) {
                        cursorX += BitmapFont.measureGlyph(pendingChar) - prevGlyphW;
                        while (cursorX - x - width > 0) {
                            int glyphW = BitmapFont.measureGlyph(buffer.get(trailIndex++));
                            viewX -= glyphW;
                            cursorX -= glyphW;
                        }
                    }
                } else { // new character, advance cursor
                    // A full field swallows the press without changing anything.
                    if (maxLength != 0 && getLength() >= maxLength)
                        return true;

                    tapIndex = 0;

                    if (hashOrStar) {
                        // Numeric fields type '*' or '#' straight from those keys.
                        pendingChar = KeyInput.starHeld ? BitmapFont.codeAsterisk : BitmapFont.encodeChar('#');
                    } else if (KeyInput.textInputMode) {
                        // Enter gives a line break only in paged fields; single-line fields leave
                        // the key unhandled.
                        if (KeyInput.lastKeyCode == Settings.enterKey) {
                            if (!isPaged())
                                return false;
                            pendingChar = BitmapFont.SC_EOL;
                        } else {
                            if (inputMode == 3 && !KeyInput.isDigitKey(KeyInput.lastKeyCode)) {
                                // In digit mode a non-digit key is looked up by its key name, and
                                // keys without a glyph are ignored.
                                short decoded = BitmapFont.lookupCode(KeyInput.getKeyName(KeyInput.lastKeyCode));
                                if (decoded == BitmapFont.SC_ERROR)
                                    return false;
                                pendingChar = decoded;
                            } else {
                                pendingChar = BitmapFont.getCharCode(KeyInput.lastKeyCode);
                            }

                            if (masked) {
                                // Native masked input stores the real code at once and shows only
                                // an asterisk.
                                plainBuffer.insert(cursorIndex + 1, pendingChar);
                                pendingChar = BitmapFont.codeAsterisk;
                            }
                        }
                    } else {
                        // The primary key types a space, which a long press can later turn into a
                        // line break.
                        pendingChar = BitmapFont.encodeChar(KeyInput.primaryKeyHeld ? ' ' : getKeyChar(keyIndex));
                    }

                    // The caret's position is saved so the rewrap below starts at its row.
                    savedPage = cursorPos[1];
                    lastPage = cursorPos[1];
                    savedColumn = cursorPos[2];
                    savedIndex = cursorIndex;

                    // Any earlier pending character is masked before the new one becomes pending.
                    if (masked)
                        commitPending();

                    committed = false;
                    cursorIndex++;

                    // Appending writes over the terminator slot and adds a new terminator.
                    // Example: [a, b, -3] with the caret at 1 becomes [a, b, c, -3]. An empty
                    // buffer gets the code added first.
                    if (cursorIndex >= getLength()) {
                        if (buffer.size == 0)
                            buffer.add(pendingChar);
                        else
                            buffer.set(cursorIndex, pendingChar);
                        buffer.add((short) -3);
                    } else {
                        buffer.insert(cursorIndex, pendingChar);
                    }
                    // A capital typed in mode 0 arms pendingLowercase here.
                    refreshMode(false);

                    if (pages == null) {
                        cursorX += BitmapFont.measureGlyph(buffer.get(cursorIndex));
                        while (cursorX - x - width > 0) {
                            int glyphW = BitmapFont.measureGlyph(buffer.get(trailIndex++));
                            viewX -= glyphW;
                            cursorX -= glyphW;
                        }
                    }
                }

                // Recording the key row and time lets the next press of the same key within
                // COMMIT_DELAY cycle the character.
                lastKeyTime = Midlet.lastFrameTime;
                lastKeyIndex = keyIndex;

                // Rewrapping starts at the first character of the line that held the cursor before
                // the edit (savedIndex - savedColumn), so unchanged earlier pages are not rewrapped.
                // The page count is that start page plus the number of pages wrapLines returns.
                if (pages != null) {
                    int prevLineCount = lineCount;
                    lineCount = savedPage + BitmapFont.wrapLines(buffer.data, savedIndex - savedColumn,
                            buffer.size, pages, savedPage, null, lineWidths, width, cursorIndex, cursorPos);
                    cursorX = x + cursorPos[0];
                    BitmapFont.setCurrentFont(fontId);
                    cursorY = renderer.setMap(pages, x, y, width, visibleHeight, lineCount, cursorPos[1], false);

                    // The scrollbar and maxY are refreshed only when the caret's row or the row
                    // count changed.
                    if (cursorPos[1] != lastPage || prevLineCount != lineCount) {
                        lastPage = cursorPos[1];
                        updateScroll();
                        maxY = y + renderer.viewHeight;
                    }
                }

                return true;
            }
        }

        {
            // This runs when no press is pending, for time-based actions.
            boolean timedOut = (System.currentTimeMillis() - lastKeyTime > COMMIT_DELAY);

            // Focus moves on once the field is full, the caret is at the end and the last key was
            // a text key. Digit mode moves at once; other modes wait for the delay, so the last
            // character can still cycle.
            if (autoCommit && getLength() == maxLength
                    && cursorIndex == getLength() - 1 && KeyInput.isTextKey(lastKey)
                    && (timedOut || inputMode == 3)) {
                moveOwnerNext();
                // Clearing lastKey stops the move from repeating on the next frame.
                lastKey = 0;
            }

            if (!KeyInput.textInputMode) {
                if (pendingLowercase && (timedOut || KeyInput.lastKeyCode != lastKey)) {
                    setMode(2);
                    pendingLowercase = false;
                }

                // The secondary key cycles case modes 0 to 2 and wraps to 0. In digit mode it is
                // instead replayed as a long press through handleInput, which switches digit mode
                // off.
                if (multitapEnabled && KeyInput.lastKeyCode == KeyInput.secondaryKeyCode) {
                    if (inputMode != 3) {
                        // The key code is cleared so the secondary press is handled only once. The
                        // modes advance 0, 1, 2 and then wrap to 0.
                        KeyInput.lastKeyCode = 0;
                        inputMode++;
                        if (inputMode > 2)
                            setMode(0);
                        else
                            setMode(inputMode);
                        return true;
                    }
                    // KeyInput is set up as a fresh press with secondaryKeyHeld cleared,
                    // handleInput runs once more, and then the key is cleared.
                    KeyInput.lastKeyTime = System.currentTimeMillis();
                    KeyInput.secondaryKeyHeld = false;
                    KeyInput.keyEventSeen = true;
                    handleInput();
                    KeyInput.lastKeyCode = 0;
                    KeyInput.lastKeyTime = 0;
                }

                // A masked character shown in clear text becomes an asterisk once COMMIT_DELAY
                // passes without another press.
                if (masked && !committed && System.currentTimeMillis() - lastKeyTime > COMMIT_DELAY) {
                    commitPending();
                }
            }

            // Text keys are reported as handled so the form does not use them.
            return KeyInput.isTextKey(KeyInput.lastKeyCode);
        }
    }

    public final boolean scrollUp() {
        // Returns false when there is nothing to scroll, so the caller can move focus instead.
        if (pages == null || lineCount <= renderer.visibleRows
                || renderer.isAtTop()) {
            return false;
        }
        // Scrolling is limited to one row per 150 ms; calls inside that window still return true
        // and keep the queue blocked, so a held key moves slowly.
        if (Midlet.lastFrameTime - lastScrollTime < 150L) {
            KeyInput.setQueueBlocked(true);
            return true;
        }
        lastScrollTime = Midlet.lastFrameTime;
        BitmapFont.setCurrentFont(fontId);
        renderer.scroll(0, -BitmapFont.paddedHeight);
        scrollPos -= rate;
        KeyInput.setQueueBlocked(true);
        return true;
    }

    public final boolean scrollDown() {
        // Mirrors scrollUp: one row down per 150 ms, with the thumb advanced by rate.
        if (pages == null || lineCount <= renderer.visibleRows
                || renderer.isAtBottom()) {
            return false;
        }
        if (Midlet.lastFrameTime - lastScrollTime < 150L) {
            KeyInput.setQueueBlocked(true);
            return true;
        }
        lastScrollTime = Midlet.lastFrameTime;
        BitmapFont.setCurrentFont(fontId);
        renderer.scroll(0, BitmapFont.paddedHeight);
        scrollPos += rate;
        KeyInput.setQueueBlocked(true);
        return true;
    }

    public final void paintOverlay(Graphics g) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        if (pages != null) {
            renderer.paint(g);
            // The thumb position is the whole-pixel part of the fixed-point scrollPos.
            Display3.drawScrollbar(g, x + width, scrollPos >> 8, thumbSize, y, renderer.viewHeight, isActive());
        } else {
            Display3.drawFrame(g, x - 1, y, width + 2, BitmapFont.currentHeight, isActive() ? 3 : 2);
            BitmapFont.setCurrentFont(Display3.defaultFont);
            // The run is drawn from viewX, so glyphs scrolled off the left edge fall outside this
            // clip.
            g.clipRect(x, y, width, visibleHeight);
            BitmapFont.drawRun(g, buffer.data, 0, buffer.size, viewX, y, 0);
        }

        // The caller's clip is restored so the caret and later drawing are not limited to the
        // field.
        g.setClip(cx, cy, cw, ch);

        if (!locked && isActive() && !inactive && editable) {
            // The caret blinks every 500 ms, but only after 1 s without input, so it stays solid
            // while the user types.
            if (Midlet.lastFrameTime - blinkTime > 500L
                    && Midlet.lastFrameTime - lastInputTime > 1000L) {
                blinkTime = Midlet.lastFrameTime;
                cursorVisible = !cursorVisible;
            }
            // While a press is pending the caret is drawn even during the off half of a blink.
            if (cursorVisible || KeyInput.lastKeyTime != 0) {
                g.setColor(0);
                g.fillRect(cursorX, cursorY, 1, BitmapFont.currentHeight);
            }
        }
    }

    /**
     * Links neighbours in array order for up and down navigation; the two ends keep their outer
     * links, and arrays shorter than two change nothing.
     */
    public static void link(TextInput[] fields) {
        for (int i = 0; i < fields.length - 1; i++) {
            fields[i].nextField = fields[i + 1];
            fields[i + 1].prevField = fields[i];
        }
    }

    /**
     * Joins the two neighbours to each other, then detaches this field from both.
     */
    public final void unlink() {
        if (nextField != null)
            nextField.prevField = prevField;
        if (prevField != null)
            prevField.nextField = nextField;
        prevField = null;
        nextField = null;
    }

    public final void commandAction(Command cmd, Displayable disp) {
        // The canvas comes back for both commands, and only OK replaces the content, which leaves
        // the caret at the start.
        Display.getDisplay(Midlet.instance).setCurrent(Midlet.canvas);
        TextBox box = (TextBox) disp;
        if (cmd.getCommandType() == Command.OK) {
            setContent(BitmapFont.encodeString(box.getString()));
        }
        // The shared editor's text is cleared so the next field does not see it.
        box.setString("");
    }
}
