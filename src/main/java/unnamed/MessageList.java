/*
 * Keeps, in static fields, the paged lists the client views and the state of the item being
 * composed. open(listener, mode) points the shared items, position, total, cursor, page size and
 * command fields at one mode's Vector and saved counters, and the paging checks, the request*
 * writers and readPage all work on those shared fields. A request* method sets replacing,
 * restarting, appending or fetchingMore before writing a range. readPage then reads the reply,
 * merges its rows into items according to those flags, clears them and calls syncState to copy
 * position and total back into the mode's own slot. load and save persist several lists in one
 * fixed order, and saveKeys and loadKeys persist the key tables that track pending rows per name,
 * mode and slot.
 */
package unnamed;

import com.privebex.mtclient.core.Midlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * All members are static and the constructor is private, so the class holds a single shared set of
 * list state.
 */
public final class MessageList {

    /**
     * Mode last passed to open, or -1 before any open; readPage, syncState and readImageLabel
     * branch on it. open sets it even for an unknown value before returning null.
     */
    public static int mode = -1;
    /**
     * Absolute 1-based index of items[0] in the full list; writeCursor sends cursor + position,
     * and hasPrevPage treats any value above 1 as rows lying before the loaded page.
     */
    public static short position = 1;
    /**
     * Row count of the whole list behind the open mode; -1 means unknown, which makes hasTotal
     * false and stops paging, as in the modes open sets to -1.
     */
    public static short total = -1;
    /**
     * Index into items of the selected row; readPage, createMessage and the removal methods move
     * it.
     */
    public static int cursor;
    /**
     * Picks the side of the cursor that requestAroundPage asks for and, to match, where readPage
     * starts overwriting rows.
     */
    public static boolean wrapAround = true;
    /**
     * The open mode's own Vector, not a copy, so changes made through items land in that mode's
     * list; save sets it to null.
     */
    public static Vector items = null;
    /**
     * Upper bound on loaded rows: an append drops the oldest row past it, and restart and prepend
     * reads trim to it with setSize.
     */
    private static int maxItems = -1;
    /**
     * Rows asked for by requestReload, requestNextPage and requestPrevPage; readPage compares a
     * reply's row count with it to tell a short page from a full one.
     */
    public static byte pageSize = -1;
    /**
     * Command numbers handed to ServerRequest.send: cmdBase for the start request and paging,
     * cmdAlt for paging with the alt flag and for fetching a full row, cmdDelete for
     * removeIfEmpty. A mode that open gives none of these keeps the values from the previous open.
     */
    private static int cmdBase = -1;
    private static int cmdAlt = -1;
    private static int cmdDelete = -1;
    /**
     * Listener given to open; passed to every ServerRequest.send here and told onReset by
     * readPage.
     */
    private static RequestListener host;

    /**
     * Each position/total pair below stores a mode's paging state while it is closed: open copies
     * the pair into position and total, and syncState copies them back. load and save persist only
     * some of the pairs.
     */
    private static short startPosition = 1;
    private static short startTotal;
    private static Vector startItems = new Vector();
    /**
     * New text items; createMessage type 1 inserts here and writeNewText reads from here.
     */
    private static Vector textItems = new Vector();

    private static short mediaPosition = 1;
    private static short mediaTotal;
    private static Vector mediaItems = new Vector();
    /**
     * Composed media items for createMessage type 7 and writeNewMedia; this list is not part of
     * load or save.
     */
    private static Vector mediaDraftItems = new Vector();

    private static short iconItemPosition = 1;
    private static short iconItemTotal;
    private static short smileItemPosition = 1;
    private static short smileItemTotal;

    /**
     * selectionIndex and selectionRow are stored by setSelection and sent by writeSelection.
     */
    private static short selectionIndex;
    /**
     * selectionRows and selectionTable are parallel arrays filled by readSelectionTable, one row
     * number and one short array per entry.
     */
    public static int[] selectionRows = null;
    public static short[][] selectionTable = null;
    private static short[] selectionRow = null;

    /**
     * Parallel arrays: entry i of panelLabels is built from entry i of panelCodes by
     * readPanelRows.
     */
    private static short[][] panelCodes = null;
    private static short[][] panelLabels = null;

    private static Vector iconItems = new Vector();
    private static Vector smileItems = new Vector();

    private static Vector draftItems = new Vector();
    private static Vector recordItems = new Vector();
    private static short recordPosition = 1;
    private static short recordTotal;
    /**
     * List for mode 13, whose rows are read as media messages.
     */
    public static Vector pendingItems = new Vector();
    /**
     * New replies from createMessage type 17 and writeNewReply; replyList below is the paged list
     * for mode 14.
     */
    public static Vector replyItems = new Vector();

    private static short replyPosition = 1;
    private static short replyTotal;
    private static Vector replyList = new Vector();

    public static short linkPosition = 1;
    public static short linkTotal;
    public static Vector linkItems = new Vector();

    private static short layoutPosition = 1;
    private static short layoutTotal;
    public static Vector layoutItems = new Vector();

    private static short draftPosition = 1;
    private static short draftTotal;
    /**
     * Paged list for mode 21, separate from draftItems, which holds composed drafts.
     */
    public static Vector draftList = new Vector();

    private static short sentPosition = 1;
    private static short sentTotal;
    public static Vector sentItems = new Vector();

    private static short inboxPosition = 1;
    private static short inboxTotal;
    public static Vector inboxItems = new Vector();

    private static short archivePosition = 1;

    private static short archiveTotal;

    public static Vector archiveItems = new Vector();

    /**
     * Starts at 0 until save resets it to 1.
     */
    private static short trashPosition;

    private static short trashTotal;

    public static Vector trashItems = new Vector();

    private static short audioPosition = 1;
    private static short audioTotal;
    public static Vector audioItems = new Vector();

    /**
     * Has no counters: open gives mode 16 total -1, createMessage type 16 inserts here and
     * writeNewLink reads from here.
     */
    public static Vector noticeItems = new Vector();

    private static short historyPosition = 1;
    private static short historyTotal;
    public static Vector historyItems = new Vector();

    public static short iconPosition = 1;
    public static short iconTotal;
    public static Vector iconList = new Vector();

    private static short savedPosition = 1;
    private static short savedTotal;
    public static Vector savedItems = new Vector();

    private static short favoritePosition = 1;
    private static short favoriteTotal;
    public static Vector favoriteItems = new Vector();

    private static short blockPosition = 1;
    private static short blockTotal;
    public static Vector blockItems = new Vector();


    /**
     * The item being composed or acted on; createMessage and selectCurrent set it and clearPending
     * clears it. While it is non-null, createMessage returns it without inserting another.
     */
    public static ItemView currentMessage = null;
    /**
     * When set, createMessage reuses this object instead of making a new ItemView; clearPending
     * nulls it as well.
     */
    public static ItemView pendingMessage = null;
    /**
     * List that the last currentOf call read from, so discardPending knows where to remove the
     * composed item.
     */
    private static Vector activeList = null;
    private static Image banner = null;

    /**
     * Set after items changes in readPage, removeCurrent and removeIfEmpty; this class only ever
     * sets it to true.
     */
    public static boolean dirty;
    /**
     * replacing, restarting and appending select how readPage merges the next reply; each request*
     * method sets at most one of them, and readPage clears the one it acts on.
     */
    public static boolean replacing;
    public static boolean restarting;
    public static boolean appending;
    /**
     * Tells the readers that check it that full details such as body are in the reply, and marks
     * those rows loaded; set by requestAroundPage, requestForwardPage, requestBackwardPage and
     * requestRefresh, and cleared by readPage after each page.
     */
    public static boolean fetchingMore;
    public static short[] folderCodes = null;
    public static short[] mediaListCodes = null;

    public static int confirmedIndex = -1;
    public static int pendingIndex;
    public static int folderIndex;

    public static short[] loadedFolderCodes = null;
    public static int linkIndex;
    /**
     * First absolute index of the last range asked by requestNextPage, requestPrevPage,
     * requestForwardPage or requestBackwardPage; readPage uses it as the new position after a full
     * page.
     */
    private static short rangeStart;

    /**
     * Row keys, each mapped to itself, that consume has moved out of sentKeys; tryRegister skips
     * any key found here or in sentKeys.
     */
    public static Hashtable confirmedKeys = new Hashtable();
    /**
     * Keys registered by tryRegister and not yet consumed; saveKeys writes them as UTF strings.
     */
    public static Hashtable sentKeys = new Hashtable();
    /**
     * Maps a hashKey of (name, mode, slot) to how many of its keys are registered and not yet
     * consumed.
     */
    public static Hashtable countKeys = new Hashtable();
    /**
     * Set of hashKey values, each mapped to itself, marking a (name, mode, slot) whose list
     * checkRecord asks for again; readPage drops the mark after the requested page arrives.
     */
    public static Hashtable updateKeys = new Hashtable();


    /**
     * Three parallel arrays per token set, kind byte, short row and flag byte, filled together by
     * readTokens, readTokensB or readTokensC.
     */
    public static short[][] tokenRows = null;
    public static byte[] tokenKinds = null;
    public static byte[] tokenFlags = null;

    public static short[][] tokenRowsB = null;
    public static byte[] tokenKindsB = null;
    public static byte[] tokenFlagsB = null;

    public static short[][] tokenRowsC = null;
    public static byte[] tokenKindsC = null;
    public static byte[] tokenFlagsC = null;

    /**
     * Set by readAvatar and nulled by save.
     */
    public static short[] avatarData = null;
    public static int bannerOp = -1;
    /**
     * Raised by readMessage or readImageLabel when a pending row's key is still unconfirmed;
     * readPage then calls host.onReset and clears it.
     */
    private static boolean needsRefresh;

    /**
     * Key set by checkRecord; readPage removes it from updateKeys once the next page is read.
     */
    private static Integer pendingKey = null;

    private MessageList() {
    }

    /**
     * Reads a snapshot in the exact order save writes it: each list as a short count followed by
     * its rows, with position and total shorts placed before some lists. The readers append
     * without clearing, so the lists start empty only after save's cleanup. load resets cursor but
     * not items, position or total, so a list becomes visible only after open.
     */
    public static void load(DataInputStream in) throws IOException {
        cursor = 0;
        startPosition = in.readShort();
        startTotal = in.readShort();
        // startItems and textItems are both ItemView lists, but only startItems has counters ahead
        // of it.
        readItemViews(in, startItems);
        readItemViews(in, textItems);
        //
        mediaPosition = in.readShort();
        mediaTotal = in.readShort();
        readItemViews(in, mediaItems);
        readItemViews(in, draftItems);
        readItemViews(in, recordItems);
        // The record counters come after the draft and record lists and before pendingItems, the
        // list open shows with them for mode 13; any change to this order must be made in save
        // too.
        recordPosition = in.readShort();
        recordTotal = in.readShort();
        readItemViews(in, pendingItems);
        readItemViews(in, replyItems);

        replyPosition = in.readShort();
        replyTotal = in.readShort();
        // replyList rows are ImageLabelItems, while replyItems above are ItemViews.
        readImageLabelItems(in, replyList);
        //
        linkPosition = in.readShort();
        linkTotal = in.readShort();
        readImageLabelItems(in, linkItems);
        //
        layoutPosition = in.readShort();
        layoutTotal = in.readShort();
        // layoutItems holds Character records, shared by modes 22 and 23.
        readCharacters(in, layoutItems);
        //
        sentPosition = in.readShort();
        sentTotal = in.readShort();
        readImageLabelItems(in, sentItems);

        audioPosition = in.readShort();
        audioTotal = in.readShort();
        readItemViews(in, audioItems);
        //
        readItemViews(in, noticeItems);
    }

    /**
     * Writes the same sequence load reads, each list through writeItems. The finally block then
     * resets state whether or not a write failed, so after save the lists are empty until they are
     * loaded or fetched again.
     */
    public static void save(DataOutputStream out) throws IOException {

        try {
            out.writeShort(startPosition);
            out.writeShort(startTotal);
            writeItems(out, startItems);
            writeItems(out, textItems);
            //
            out.writeShort(mediaPosition);
            out.writeShort(mediaTotal);
            writeItems(out, mediaItems);
            writeItems(out, draftItems);
            writeItems(out, recordItems);
            out.writeShort(recordPosition);
            out.writeShort(recordTotal);
            writeItems(out, pendingItems);
            writeItems(out, replyItems);
            //
            out.writeShort(replyPosition);
            out.writeShort(replyTotal);
            writeItems(out, replyList);
            //
            out.writeShort(linkPosition);
            out.writeShort(linkTotal);

            //
            writeItems(out, linkItems);
            //
            out.writeShort(layoutPosition);
            out.writeShort(layoutTotal);
            writeItems(out, layoutItems);
            //
            out.writeShort(sentPosition);
            out.writeShort(sentTotal);
            writeItems(out, sentItems);
            //
            out.writeShort(audioPosition);
            out.writeShort(audioTotal);
            writeItems(out, audioItems);
            //
            writeItems(out, noticeItems);
        } finally {
            // With items null, current returns null and getItemArray fails until open points items
            // at a list again.
            items = null;
            avatarData = null;
            //
            historyPosition = 1;
            historyTotal = 0;
            // Lists are emptied in place with removeAllElements, so they stay the same Vector
            // objects that open hands out.
            historyItems.removeAllElements();
            //
            inboxPosition = 1;
            inboxTotal = 0;
            inboxItems.removeAllElements();
            //
            archivePosition = 1;
            archiveTotal = 0;
            archiveItems.removeAllElements();
            //
            trashPosition = 1;
            trashTotal = 0;
            trashItems.removeAllElements();
            //
            startPosition = 1;
            startTotal = 0;
            startItems.removeAllElements();
            //
            textItems.removeAllElements();
            //
            mediaPosition = 1;
            mediaTotal = 0;
            mediaItems.removeAllElements();
            //
            draftItems.removeAllElements();
            recordItems.removeAllElements();
            //
            recordPosition = 1;
            recordTotal = 0;
            pendingItems.removeAllElements();
            replyItems.removeAllElements();
            //
            replyPosition = 1;
            replyTotal = 0;
            replyList.removeAllElements();
            //
            linkPosition = 1;
            linkTotal = 0;
            linkItems.removeAllElements();
            //
            layoutPosition = 1;
            layoutTotal = 0;
            layoutItems.removeAllElements();
            //
            sentPosition = 1;
            sentTotal = 0;
            sentItems.removeAllElements();
            //
            audioPosition = 1;
            audioTotal = 0;
            audioItems.removeAllElements();
            //
            noticeItems.removeAllElements();
            //
            draftPosition = 1;
            draftTotal = 0;
            draftList.removeAllElements();
            //
            favoritePosition = 1;
            favoriteTotal = 0;
            favoriteItems.removeAllElements();
            //
            blockPosition = 1;
            blockTotal = 0;
            blockItems.removeAllElements();
            //
            folderCodes = null;
            mediaListCodes = null;
            confirmedIndex = -1;
            pendingIndex = -1;
            loadedFolderCodes = null;
            linkIndex = -1;
            // maxItems goes back to its -1 start value; open sets it again for every paged mode.
            maxItems = -1;
            selectionRows = null;
            selectionTable = null;

            // Asks for a collection and yields so the dropped rows can be reclaimed before more
            // work runs.
            System.gc();
            Thread.yield();
        }
    }

    /**
     * Format: sentKeys as a short count and one UTF string each; updateKeys as a short count and
     * one int each; countKeys as a short count and, per entry, an int key and a short count.
     * loadKeys reads the same order. The finally block clears confirmedKeys, sentKeys and
     * countKeys even when a write fails, while updateKeys is kept.
     */
    public static void saveKeys(DataOutputStream out) throws IOException {


        try {
            // Sizes go through writeShort, so only the low 16 bits are written; a table above
            // 32767 entries would read back with a wrong count.
            out.writeShort(sentKeys.size());
            Enumeration keys = sentKeys.keys();

            while (keys.hasMoreElements()) out.writeUTF((String) keys.nextElement());

            out.writeShort(updateKeys.size());
            // The write sits in the loop's update clause, so each key is fetched and written as an
            // int in one step and the loop body is empty.
            for (keys = updateKeys.keys(); keys.hasMoreElements(); out.writeInt(((Integer) keys.nextElement()).intValue()))
                ;

            out.writeShort(countKeys.size());

            Integer key;

            // Per entry the body reads the key and writes it as an int, then the update clause
            // writes that key's count as a short, giving the int-then-short pair loadKeys expects.
            for (keys = countKeys.keys(); keys.hasMoreElements(); out.writeShort(((Integer) countKeys.get(key)).intValue())) {

                key = (Integer) keys.nextElement();

                out.writeInt(key.intValue());
            }
        } finally {
            confirmedKeys.clear();
            sentKeys.clear();
            countKeys.clear();

            System.gc();
            Thread.yield();
        }
    }

    /**
     * Mirrors saveKeys. Entries are added to the existing tables without clearing them, so a key
     * already present takes the value just read. Sent and update keys map to themselves; count
     * entries map an int key to its short count widened to an Integer.
     */
    public static void loadKeys(DataInputStream in) throws IOException {
        // A count of 0 or less makes each loop run zero times.
        short count = in.readShort();

        for (int i = 0; i < count; i++) {
            String key = in.readUTF();

            sentKeys.put(key, key);
        }

        count = in.readShort();

        for (int i = 0; i < count; i++) {
            Integer key = new Integer(in.readInt());

            updateKeys.put(key, key);
        }

        count = in.readShort();

        for (int i = 0; i < count; i++) {
            Integer key = new Integer(in.readInt());

            countKeys.put(key, new Integer(in.readShort()));
        }

    }

    /**
     * Copies items into a new array of the same size, so later changes to items do not show in the
     * returned array; items must be non-null.
     */
    public static ListItem[] getItemArray() {
        ListItem[] array = new ListItem[items.size()];

        items.copyInto(array);

        return array;
    }

    /**
     * For each known mode it loads the saved counters and list into the shared fields, sets page
     * size, row cap and commands, then returns a snapshot of the rows. An unknown mode returns
     * null after mode, host and cursor have already changed. Modes 1, 7, 11, 12, 16 and 17 open
     * with position 1 and total -1, so hasTotal is false and no paging or start request happens;
     * they keep the previous page size, cap and commands.
     */
    public static ListItem[] open(RequestListener listener, int newMode) {
        cursor = 0;
        mode = newMode;
        host = listener;

        switch (newMode) {
            // Modes 0 and 15 use the same commands 4, 3 and 19, but different lists and counters.
            case 0:
                position = startPosition;
                total = startTotal;
                pageSize = 25;
                items = startItems;
                maxItems = 25;
                cmdBase = 4;
                cmdAlt = 3;
                cmdDelete = 19;
                bannerOp = -1;
                break;

            case 1:
                position = 1;
                total = -1;
                items = textItems;
                bannerOp = -1;
                break;

            case 3:
                position = mediaPosition;
                total = mediaTotal;
                pageSize = 25;
                items = mediaItems;
                maxItems = 25;
                cmdBase = 14;
                cmdAlt = 15;
                cmdDelete = 20;
                bannerOp = -1;
                break;

            // Modes 5 and 6 set no cmdDelete, so removeIfEmpty there sends whatever the last mode
            // set.
            case 5:
                position = iconItemPosition;
                total = iconItemTotal;
                pageSize = 25;
                items = iconItems;
                maxItems = 25;
                cmdBase = 5;
                cmdAlt = 8;
                bannerOp = -1;
                break;

            case 6:
                position = smileItemPosition;
                total = smileItemTotal;
                pageSize = 25;
                items = smileItems;
                maxItems = 25;
                cmdBase = 10;
                cmdAlt = 11;
                bannerOp = -1;
                break;

            case 7:
                position = 1;
                total = -1;
                items = mediaDraftItems;
                bannerOp = -1;
                break;

            // From mode 8 on, every paged mode except 13 and 15 sets cmdAlt equal to cmdBase, so
            // the alt flag of sendNextPage and sendPrevPage changes nothing there.
            case 8:
                position = linkPosition;
                total = linkTotal;
                pageSize = 12;
                items = linkItems;
                maxItems = 12;
                cmdAlt = 16;
                cmdBase = 16;
                bannerOp = 18;
                break;

            case 9:
                position = sentPosition;
                total = sentTotal;
                pageSize = 12;
                items = sentItems;
                maxItems = 12;
                cmdAlt = 21;
                cmdBase = 21;
                bannerOp = 18;
                break;

            case 10:
                position = historyPosition;
                total = historyTotal;
                pageSize = 12;
                items = historyItems;
                maxItems = 12;
                cmdAlt = 23;
                cmdBase = 23;
                bannerOp = 18;
                break;

            case 11:
                position = 1;
                total = -1;
                items = draftItems;
                bannerOp = -1;
                break;

            case 12:
                position = 1;
                total = -1;
                items = recordItems;
                bannerOp = -1;
                break;

            // Mode 13 pairs the record counters with pendingItems, not with recordItems, which
            // mode 12 shows.
            case 13:
                position = recordPosition;
                total = recordTotal;
                pageSize = 25;
                items = pendingItems;
                maxItems = 25;
                cmdBase = 24;
                cmdAlt = 25;
                cmdDelete = 26;
                bannerOp = -1;
                break;

            case 14:
                position = replyPosition;
                total = replyTotal;
                pageSize = 12;
                items = replyList;
                maxItems = 12;
                cmdAlt = 28;
                cmdBase = 28;
                bannerOp = 18;
                break;

            case 15:
                position = audioPosition;
                total = audioTotal;
                pageSize = 25;
                items = audioItems;
                maxItems = 25;
                cmdBase = 4;
                cmdAlt = 3;
                cmdDelete = 19;
                bannerOp = -1;
                break;

            case 16:
                position = 1;
                total = -1;
                items = noticeItems;
                bannerOp = -1;
                break;

            case 17:
                position = 1;
                total = -1;
                items = replyItems;
                bannerOp = -1;
                break;

            case 18:
                position = inboxPosition;
                total = inboxTotal;
                pageSize = 12;
                items = inboxItems;
                maxItems = 12;
                cmdAlt = 31;
                cmdBase = 31;
                bannerOp = 33;
                break;

            case 19:
                position = archivePosition;
                total = archiveTotal;
                pageSize = 25;
                items = archiveItems;
                maxItems = 25;
                cmdAlt = 32;
                cmdBase = 32;
                bannerOp = -1;
                break;


            // Mode 20 uses the same commands and bannerOp as mode 18, but the trash list and
            // counters.
            case 20:
                position = trashPosition;
                total = trashTotal;
                pageSize = 12;
                items = trashItems;
                maxItems = 12;
                cmdAlt = 31;
                cmdBase = 31;
                bannerOp = 33;
                break;

            case 21:
                position = draftPosition;
                total = draftTotal;
                pageSize = 12;
                items = draftList;
                maxItems = 12;
                cmdAlt = 37;
                cmdBase = 37;
                bannerOp = 18;
                break;

            case 22:
                position = layoutPosition;
                total = layoutTotal;
                pageSize = 25;
                items = layoutItems;
                maxItems = 25;
                cmdAlt = 41;
                cmdBase = 41;
                bannerOp = -1;
                break;

            // Modes 22 and 23 share layoutItems and the layout counters and differ only in their
            // command number.
            case 23:
                position = layoutPosition;
                total = layoutTotal;
                pageSize = 25;
                items = layoutItems;
                maxItems = 25;
                cmdAlt = 43;
                cmdBase = 43;
                bannerOp = -1;
                break;

            case 25:
                position = savedPosition;
                total = savedTotal;
                pageSize = 25;
                items = savedItems;
                maxItems = 25;
                cmdAlt = 45;
                cmdBase = 45;
                bannerOp = -1;
                break;

            case 26:
                position = iconPosition;
                total = iconTotal;
                pageSize = 12;
                items = iconList;
                maxItems = 12;
                cmdAlt = 46;
                cmdBase = 46;
                bannerOp = -1;
                break;

            case 27:
                position = favoritePosition;
                total = favoriteTotal;
                pageSize = 25;
                items = favoriteItems;
                maxItems = 25;
                cmdAlt = 71;
                cmdBase = 71;
                bannerOp = -1;
                break;

            case 28:
                position = blockPosition;
                total = blockTotal;
                pageSize = 25;
                items = blockItems;
                maxItems = 25;
                cmdAlt = 72;
                cmdBase = 72;
                bannerOp = -1;
                break;

            default:
                return null;
        }

        // Returns a copy of the rows; the shared items field stays the live list.
        return getItemArray();
    }

    /**
     * Returns the row at cursor, or null when no list is open; with an open but empty list,
     * Vector.elementAt throws ArrayIndexOutOfBoundsException.
     */
    public static ListItem current() {
        if (items != null) {
            return (ListItem) items.elementAt(cursor);
        }
        return null;
    }

    /**
     * Reads a short count and that many ItemView records, appending each to list; a count of 0 or
     * less adds nothing.
     */
    private static void readItemViews(DataInputStream in, Vector list) throws IOException {
        short count = in.readShort();

        for (int i = 0; i < count; i++) {
            ItemView item = new ItemView();
            item.read(in);
            list.addElement(item);
        }

    }

    /**
     * Same count-then-records layout, with each row parsed by ImageLabelItem's own read.
     */
    private static void readImageLabelItems(DataInputStream in, Vector list) throws IOException {
        short count = in.readShort();

        for (int i = 0; i < count; i++) {
            ImageLabelItem item = new ImageLabelItem();
            item.read(in);
            list.addElement(item);
        }

    }

    /**
     * Same count-then-records layout, with each Character parsed by its own read method.
     */
    private static void readCharacters(DataInputStream in, Vector list) throws IOException {
        short count = in.readShort();

        for (int i = 0; i < count; i++) {
            Character character = new Character();
            character.read(in);
            list.addElement(character);
        }

    }

    /**
     * Writes the count, then each element's own write; every element must be a ListItem, and what
     * each write produces has to match what load's reader for that list expects.
     */
    private static void writeItems(DataOutputStream out, Vector list) throws IOException {
        out.writeShort(list.size());
        Enumeration elements = list.elements();

        while (elements.hasMoreElements()) {
            ((ListItem) elements.nextElement()).write(out);
        }

    }

    // paging conditions

    private static boolean hasNextOnPage() {
        // With an empty list, size - 1 is -1, so cursor 0 gives false.
        if (cursor < items.size() - 1) {
            return true;
        }
        return false;
    }

    private static boolean hasPrevOnPage() {
        if (cursor > 0) {
            return true;
        }
        return false;
    }

    /**
     * True when the cursor can step down within the page, otherwise when another page exists after
     * it; false only when both fail.
     */
    public static boolean canMoveNext() {

        if (!hasNextOnPage()) {
            if (!hasNextPage()) {
                return false;
            }
        }

        return true;
    }

    /**
     * True when the cursor can step up within the page, otherwise when rows exist before position.
     */
    public static boolean canMovePrev() {

        if (!hasPrevOnPage()) {
            if (!hasPrevPage()) {
                return false;
            }
        }

        return true;
    }

    /**
     * This is true while at least one item lies past the loaded rows. For example, with
     * position 13, 12 rows and total 25, 13+12 = 25 <= 25 gives true. A total of 24 would give
     * false.
     */
    public static boolean hasNextPage() {
        // total > 0 keeps an unknown (-1) or empty (0) list from reporting a next page however
        // small position + size is.
        if (total > 0 && (position + items.size()) <= total) {

            return true;
        }

        return false;
    }

    public static boolean hasPrevPage() {
        // position 1 means items starts at the first row of the whole list.
        if (position > 1) {

            return true;
        }

        return false;
    }

    public static boolean hasTotal() {
        // A negative total, set for the unpaged modes and by requestReload, counts as unknown; 0
        // is a known empty list.
        if (total >= 0) {
            return true;
        }

        return false;
    }

    /**
     * Sends cmdBase with -1 as the third argument and glyph row 200 as the fourth, but only when
     * the total is known, so modes opened with total -1 send nothing. The third argument is 1 for
     * the next page and 2 for the previous page in the two methods below.
     */
    public static void showStartHint() {

        if (hasTotal()) {
            ServerRequest.send(host, cmdBase, -1, BitmapFont.getGlyphRow(200));
        }
    }

    public static void sendNextPage(boolean alt) {


        // Uses cmdAlt when alt is true; nothing is sent when no row lies past the loaded page.
        if (hasNextPage()) {
            ServerRequest.send(host, (alt) ? cmdAlt : cmdBase, 1, BitmapFont.getGlyphRow(198));
        }
    }

    public static void sendPrevPage(boolean alt) {

        // Sent only while position is above 1.
        if (hasPrevPage()) {
            ServerRequest.send(host, (alt) ? cmdAlt : cmdBase, 2, BitmapFont.getGlyphRow(199));
        }
    }

    // Requests the full item when the current one was only partly loaded
    public static boolean ensureCurrentLoaded() {
        // By Java precedence this is (items non-empty and the cursor row loaded) or total unknown,
        // and either returns true without a request. Example: an empty list with total 5 makes
        // both parts false, so cmdAlt is sent and the result is false.
        if ((items != null && !items.isEmpty()) && ((ListItem) items.elementAt(cursor)).loaded || !hasTotal()) {

            return true;
        } else {

            ServerRequest.send(host, cmdAlt, -1, BitmapFont.getGlyphRow(201));
        }

        return false;
    }

    public static void readPage(DataInputStream in) throws IOException {
        // oldTotal keeps the total from before this reply for the shift below.
        short oldTotal = total;
        total = in.readShort();

        if (!restarting) {
            // Position moves by the change in total: position 13 with totals 30 then 32 becomes
            // 15. A restart skips this because it sets position to 1 further down.
            position = (short) (position + (total - oldTotal));
            // The server shifts the asked range the same way, so the new page starts there too.
            rangeStart = (short) (rangeStart + (total - oldTotal));
        }

        // Only mode 6 has a second total ahead of the row count; iconItemPosition shifts by its
        // change, as position did, and iconItemTotal takes the new value.
        switch (mode) {
            case 6:
                short newIconItemTotal = in.readShort();
                iconItemPosition = (short) (iconItemPosition + (newIconItemTotal - iconItemTotal));
                iconItemTotal = newIconItemTotal;
                break;
		}

		// oldSize is the row count before any reply row is merged; appending's position formula
		// needs it.
		short count = in.readShort();
		int oldSize = items.size();
		// For a replace, writing starts at the cursor when wrapAround is set. Otherwise it starts
		// count minus one rows before the cursor. This matches the range that
		// requestAroundPage asked for on each side of the cursor.
		int index = (wrapAround ? cursor : cursor - count + 1);

		for (int i = 0; i < count; ++i) {
			ListItem item =  null;

			// Each mode has its own row layout; a mode without a case reads nothing for the row
			// and stores null.
			switch (mode) {
				case 0:
				case 15:
					item = readMessage(in);
					break;

				case 3:
				case 13:
					item = readMediaMessage(in);
					break;
					
				case 5:
					item = readIcon(in);
					break;
					
				case 6:
					item = readSmile(in);
					break;
					
				case 8:
				case 9:
				case 10:
				case 14:
				case 21:
					item = readImageLabel(in);
					break;

				case 18:
				case 20:
					item = readInboxItem(in);
					break;
				case 19:
					item = readArchiveItem(in);
					break;
				case 22:
				case 23:
					item = readCharacter(in);
					break;
				case 25:
					item = readSavedItem(in);
					break;
				case 26:
					item = readMediaItem(in);
					break;
				case 27:
					item = readFavoriteItem(in);
					break;
				case 28:
					item = readBlockedItem(in);
					break;
			}
			

            // Replace: rows overwrite from index onward and are appended once index passes the
            // end. Example with wrapAround false, cursor 7 and 5 rows: index is 3, so rows 3 to 7
            // are overwritten.
            if (replacing) {
                if (index >= items.size()) {
                    items.addElement(item);
                } else {
                    items.setElementAt(item, index++);
                }
            } else if (appending) {
                // Append: each row goes at the end, and once size passes maxItems the oldest row
                // is dropped, so a full list stays at maxItems.
                items.addElement(item);
                if (items.size() > maxItems) {
                    items.removeElementAt(0);
                }
            } else {
                // Neither replace nor append covers previous pages, backward fetches and restarts:
                // row i goes to index i, keeping the reply's order ahead of the rows already
                // loaded.
                items.insertElementAt(item, i);
            }
        }

        if (replacing) {
            replacing = false;
        } else if (restarting) {

            restarting = false;
            cursor = 0;
            position = 1;
            // A restart inserted the new rows in front of the old ones, so trimming to the
            // smallest of size, maxItems and total cuts old rows off the end. Example: 12 old
            // rows, 12 new, maxItems 12 and total 30 leave the 12 new rows.
            items.setSize(Math.min(items.size(), Math.min(maxItems, total)));


        } else if (appending) {
            appending = false;
            // The cursor lands on the first appended row, since each drop from the front moved the
            // rest forward; 5 rows appended to a full list of 12 put it at 7.
            cursor = items.size() - count;
            // A full page sets position to rangeStart; a short one works it out from the drops.
            // Example: pageSize 12, oldSize 12, position 1 and 5 rows gives 1 + 5 - 12 + 12 = 6,
            // and the 12 kept rows are absolute rows 6 to 17.
            position = (short) ((count < pageSize) ? (position + count) - pageSize + oldSize : rangeStart);


        } else {


            // The cursor sits on the last prepended row, just before the old first row. A full
            // page sets position to rangeStart; a short one steps back by count, so position 6
            // with 5 rows becomes 1. setSize then cuts the tail to maxItems or total, whichever is
            // smaller.
            cursor = count - 1;
            position = (short) ((count < pageSize) ? position - count : rangeStart);
            items.setSize(Math.min(maxItems, total));
        }

        // Cleared after every reply, so each full-detail fetch needs its own request.
        fetchingMore = false;
        // Stores the new position and total in the mode's slot before the host is told to reset.
        syncState();

        // needsRefresh is set by a reader when a pending item's key has not been confirmed yet.
        // It is cleared once the host has been reset for this page.
        if (needsRefresh) host.onReset();
        needsRefresh = false;

        if (pendingKey != null) {

            // The page checkRecord asked for has arrived, so its update mark goes and the record
            // is not asked for again.
            updateKeys.remove(pendingKey);
            pendingKey = null;
        }

        // Navigator's paint runs on another thread, so the page is marked for it only once it is
        // read in full.
        dirty = true;
    }

    // Stores position and total back into the slot of the current mode
    private static void syncState() {

        // Modes with total -1 (1, 7, 11, 12, 16 and 17) have no slot here and store nothing. Mode
        // 6 writes the smile counters, while readPage shifted the icon counters for that mode.
        switch (mode) {
            case 0:
                startPosition = position;
                startTotal = total;

                break;
            case 3:
                mediaPosition = position;
                mediaTotal = total;

                break;
            case 5:
                iconItemPosition = position;
                iconItemTotal = total;
                break;
            case 6:
                smileItemPosition = position;
                smileItemTotal = total;

                break;
            case 8:
                linkPosition = position;
                linkTotal = total;

                break;
            case 9:
                sentPosition = position;
                sentTotal = total;

                break;
            case 10:
                historyPosition = position;
                historyTotal = total;

                break;
            case 13:
                recordPosition = position;
                recordTotal = total;

                break;
            case 14:
                replyPosition = position;
                replyTotal = total;

                break;
            case 15:
                audioPosition = position;
                audioTotal = total;

                break;
            case 18:
                inboxPosition = position;
                inboxTotal = total;

                break;
            case 19:
                archivePosition = position;
                archiveTotal = total;

                break;
            case 20:
                trashPosition = position;
                trashTotal = total;

                break;
            case 21:
                draftPosition = position;
                draftTotal = total;

                break;
            case 22:
            // Modes 22 and 23 share the layout slot, so paging in one moves the other.
            case 23:
                layoutPosition = position;
                layoutTotal = total;

                break;
            case 25:
                savedPosition = position;
                savedTotal = total;

                break;
            case 26:
                iconPosition = position;
                iconTotal = total;

                break;
            case 27:
                favoritePosition = position;
                favoriteTotal = total;

                break;
            case 28:
                blockPosition = position;
                blockTotal = total;

                break;
        }

    }

    /**
     * Joins name, mode and slot as text and takes String.hashCode of the result. The digits run
     * together, so with name "a" both mode 1 with slot 23 and mode 12 with slot 3 become "a123"
     * and share a key. A null name is appended as the text "null".
     */
    public static Integer hashKey(String name, int mode, int slot) {
        return new Integer(((new StringBuffer()).append(name).append(mode).append(slot)).toString().hashCode());
    }

    /**
     * By precedence the test is (list empty and total known) or the record is marked in
     * updateKeys. Either way it keeps the key so readPage can drop the mark, and asks for the
     * start page, which showStartHint sends only when the total is known.
     */
    public static void checkRecord(int mode) {
        Integer key = hashKey(SaveManager.currentName, mode, SaveManager.activeSlot);

        if (items.isEmpty() && hasTotal() || updateKeys.containsKey(key)) {
            pendingKey = key;
            showStartHint();
        }
    }

    /**
     * The two ints are joined as mode, then slot. A caller has to pass them in the order that
     * matches checkRecord's key (name, mode, slot), or the mark will never be found.
     */
    public static void addKey(String name, int slot, int mode) {
        Integer key = hashKey(name, mode, slot);

        // The containsKey check leaves an existing mark in place; putting it again would store an
        // equal Integer.
        if (!updateKeys.containsKey(key)) updateKeys.put(key, key);

    }

    /**
     * Counts down the registrations for the current name, mode and slot and moves key from
     * sentKeys to confirmedKeys. Example: a stored count of 2 becomes 1, and a count of 1 reaches
     * 0 and the entry is removed. With no count entry it returns early, and the key stays in
     * sentKeys.
     */
    public static void consume(String key, int mode) {
        Integer countKey = hashKey(SaveManager.currentName, mode, SaveManager.activeSlot);
        Integer count = (Integer) countKeys.get(countKey);

        if (count == null) {
            return;
        }

        int remaining = count.intValue();

        if (--remaining > 0) {
            countKeys.put(countKey, new Integer(remaining));
        } else {
            countKeys.remove(countKey);
        }

        sentKeys.remove(key);
        confirmedKeys.put(key, key);

    }

    /**
     * This registers a key only once. A key that is already sent or confirmed returns false and
     * leaves the counts alone. It returns true the first time, and adds one to the count for (name,
     * mode, slot).
     */
    public static boolean tryRegister(String key, String name, int mode, int slot) {

        if (!confirmedKeys.containsKey(key) && !sentKeys.containsKey(key)) {

            sentKeys.put(key, key);

            Integer countKey = hashKey(name, mode, slot);

            // A missing count starts at 0, so the next put stores 1.
            if (!countKeys.containsKey(countKey))
                countKeys.put(countKey, new Integer(0));

            countKeys.put(countKey, new Integer(((Integer) countKeys.get(countKey)).intValue() + 1));

            return true;
        }

        return false;
    }

    /**
     * Field order must match the row layout for modes 0 and 15: image bytes, eight short arrays
     * plus body on full fetches, then a UTF key and a pending flag.
     */
    private static ItemView readMessage(DataInputStream in) throws IOException {

        ItemView view = new ItemView();
        // readBytes gives null when the row has no image, and only non-null bytes are decoded.
        view.imageData = Display3.readBytes(in);
        if (view.imageData != null) {
            view.image = Image.createImage(view.imageData, 0, view.imageData.length);
        }

        view.label = Display3.readShortArray(in);
        view.caption = Display3.readShortArray(in);
        view.author = Display3.readShortArray(in);
        view.description = Display3.readShortArray(in);
        view.title = Display3.readShortArray(in);

        if (fetchingMore) {
            view.body = Display3.readShortArray(in); // only sent with full item details
        }

        view.status = Display3.readShortArray(in);
        view.note = Display3.readShortArray(in);
        view.footer = Display3.readShortArray(in);
        // loaded records whether body was part of this read; ensureCurrentLoaded checks it.
        view.loaded = fetchingMore;
        view.key = in.readUTF();
        view.pending = in.readBoolean();

        // A pending row is registered once; while its key is unconfirmed the row returns still
        // pending and needsRefresh is raised for readPage. A confirmed key clears pending.
        if (view.pending) {

            tryRegister(view.key, SaveManager.currentName, mode, SaveManager.activeSlot);
            if (!confirmedKeys.containsKey(view.key)) {
                needsRefresh = true;

                return view;
            }

            view.pending = false;
        } else if (fetchingMore) {
            view.pending = !confirmedKeys.containsKey(view.key) && sentKeys.containsKey(view.key);

        }

        return view;
    }

    /**
     * Mode 5 rows: title and status, then body only on full fetches.
     */
    private static ItemView readIcon(DataInputStream in) throws IOException {
        ItemView view = new ItemView();
        view.title = Display3.readShortArray(in);
        view.status = Display3.readShortArray(in);
        if (fetchingMore) {
            view.body = Display3.readShortArray(in);
        }

        view.loaded = fetchingMore;

        return view;
    }

    /**
     * Mode 6 rows put the optional body between caption and status, unlike the icon rows.
     */
    private static ItemView readSmile(DataInputStream in) throws IOException {
        ItemView view = new ItemView();
        view.caption = Display3.readShortArray(in);
        if (fetchingMore) view.body = Display3.readShortArray(in);
        view.status = Display3.readShortArray(in);
        view.loaded = fetchingMore;

        return view;
    }

    /**
     * Mode 19 rows always carry body, so they count as loaded whatever fetchingMore says.
     */
    private static ItemView readArchiveItem(DataInputStream in) throws IOException {
        ItemView view = new ItemView();
        view.image = Display3.readImage(in);
        view.caption = Display3.readShortArray(in);
        view.status = Display3.readShortArray(in);
        view.body = Display3.readShortArray(in);
        view.loaded = true;

        return view;
    }

    /**
     * Modes 3 and 13: label comes before the image bytes here, the reverse of readMessage.
     */
    private static ItemView readMediaMessage(DataInputStream in) throws IOException {
        ItemView item = new ItemView();
        item.label = Display3.readShortArray(in);
        item.imageData = Display3.readBytes(in);
        if (item.imageData != null) {
            item.image = Image.createImage(item.imageData, 0, item.imageData.length);
        }
        item.caption = Display3.readShortArray(in);
        item.title = Display3.readShortArray(in);
        item.status = Display3.readShortArray(in);

        if (fetchingMore) {
            item.body = Display3.readShortArray(in);

        }

        item.loaded = fetchingMore;

        return item;
    }

    public static void readAvatar(DataInputStream in) throws IOException {
        avatarData = Display3.readShortArray(in);
    }

    /**
     * Reads a layout of sections, each headed by a short: a non-zero frame short is followed by
     * its arrays, and a count short by that many entries. Every entry starts with a flag short,
     * and a zero flag means nothing else follows for it, leaving that slot null or 0. A count of 0
     * leaves the section's arrays null. writeCharacter writes the same order.
     */
    private static Character readCharacter(DataInputStream in) throws IOException {
        Character character = new Character();
        character.label = Display3.readShortArray(in);
        character.author = Display3.readShortArray(in);
        character.image = Display3.readImage(in);
        character.topRowFrame = in.readShort();
        if (character.topRowFrame != 0) {
            character.topRow = Display3.readShortArray(in);
            character.bottomRow = Display3.readShortArray(in);
        }

        character.rightFrame = in.readShort();
        if (character.rightFrame != 0) {
            character.leftPanel = Display3.readShortArray(in);
            character.statusRow = Display3.readShortArray(in);
            character.hintRow = Display3.readShortArray(in);
        }

        character.addressCount = in.readShort();
        int i;
        if (character.addressCount != 0) {
            character.addressTypes = new short[character.addressCount];
            character.addresses = new short[character.addressCount][];
            character.addressIds = new short[character.addressCount][];
            character.addressFlags = new short[character.addressCount];

            for (i = 0; i < character.addressCount; ++i) {
                character.addressFlags[i] = in.readShort();
                if (character.addressFlags[i] != 0) {
                    character.addressIds[i] = Display3.readShortArray(in);
                    character.addressTypes[i] = in.readShort();
                    character.addresses[i] = Display3.readShortArray(in);
                    // Address 0 goes to firstAddress; each later present address overwrites
                    // secondAddress, so it ends as the last one present.
                    if (i == 0) {
                        character.firstAddress = character.addresses[i];
                    } else {
                        character.secondAddress = character.addresses[i];
                    }
                }
            }
        }

        character.phoneCount = in.readShort();
        if (character.phoneCount != 0) {
            character.phoneTypes = new short[character.phoneCount];
            character.phones = new short[character.phoneCount][];
            character.phoneIds = new short[character.phoneCount][];
            character.phoneFlags = new short[character.phoneCount];

            for (i = 0; i < character.phoneCount; ++i) {
                character.phoneFlags[i] = in.readShort();
                if (character.phoneFlags[i] != 0) {
                    character.phoneIds[i] = Display3.readShortArray(in);
                    character.phoneTypes[i] = in.readShort();
                    character.phones[i] = Display3.readShortArray(in);
                    // Phone 0 goes to secondPhone and phone 1 to thirdPhone; any later present
                    // phone overwrites firstPhone, so it ends as the last one.
                    if (i == 0) {
                        character.secondPhone = character.phones[i];
                    } else if (i == 1) {
                        character.thirdPhone = character.phones[i];
                    } else {
                        character.firstPhone = character.phones[i];
                    }
                }
            }
        }

        character.rowCount = in.readShort();
        if (character.rowCount != 0) {
            character.rowD = new short[character.rowCount];
            character.gridE = new short[character.rowCount][];
            character.gridD = new short[character.rowCount][];
            character.rowC = new short[character.rowCount];

            // Per entry: flag, array, short, array.
            for (i = 0; i < character.rowCount; ++i) {
                character.rowC[i] = in.readShort();
                if (character.rowC[i] != 0) {
                    character.gridD[i] = Display3.readShortArray(in);
                    character.rowD[i] = in.readShort();
                    character.gridE[i] = Display3.readShortArray(in);
                }
            }
        }

        character.rowG = in.readShort();
        if (character.rowG != 0) {
            character.rowH = new short[character.rowG];
            character.gridK = new short[character.rowG][];
            character.gridJ = new short[character.rowG][];
            character.gridI = new short[character.rowG][];
            character.rowF = new short[character.rowG];

            // Per entry: flag, three arrays, then a short, a different order from the section
            // above.
            for (i = 0; i < character.rowG; ++i) {
                character.rowF[i] = in.readShort();
                if (character.rowF[i] != 0) {
                    character.gridI[i] = Display3.readShortArray(in);
                    character.gridJ[i] = Display3.readShortArray(in);
                    character.gridK[i] = Display3.readShortArray(in);
                    character.rowH[i] = in.readShort();
                }
            }
        }

        character.rowLength = in.readShort();
        if (character.rowLength != 0) {
            character.gridG = new short[character.rowLength][];
            character.gridH = new short[character.rowLength][];
            character.gridF = new short[character.rowLength][];
            character.rowE = new short[character.rowLength];

            for (i = 0; i < character.rowLength; ++i) {
                character.rowE[i] = in.readShort();
                if (character.rowE[i] != 0) {
                    character.gridF[i] = Display3.readShortArray(in);
                    character.gridG[i] = Display3.readShortArray(in);
                    character.gridH[i] = Display3.readShortArray(in);
                }
            }
        }

        character.rowJ = in.readShort();
        if (character.rowJ != 0) {
            character.gridM = new short[character.rowJ][];
            character.gridL = new short[character.rowJ][];
            character.rowI = new short[character.rowJ];

            for (i = 0; i < character.rowJ; ++i) {
                character.rowI[i] = in.readShort();
                if (character.rowI[i] != 0) {
                    character.gridL[i] = Display3.readShortArray(in);
                    character.gridM[i] = Display3.readShortArray(in);
                }
            }
        }

        character.rowL = in.readShort();
        if (character.rowL != 0) {
            character.gridO = new short[character.rowL][];
            character.gridN = new short[character.rowL][];
            character.rowK = new short[character.rowL];

            for (i = 0; i < character.rowL; ++i) {
                character.rowK[i] = in.readShort();
                if (character.rowK[i] != 0) {
                    character.gridN[i] = Display3.readShortArray(in);
                    character.gridO[i] = Display3.readShortArray(in);
                }
            }
        }

        return character;
    }

    /**
     * Writes a Character in readCharacter's order. Loops run on the stored counts, so a count of 0
     * never touches the null arrays, and an entry with a zero flag writes only its flag.
     */
    public static void writeCharacter(DataOutputStream out, Character character) throws IOException {
        Display3.writeShortArray(out, character.label);
        Display3.writeShortArray(out, character.author);
        // An int 0 is written at the point where readCharacter reads the image; the image itself
        // is not written.
        out.writeInt(0);
        out.writeShort(character.topRowFrame);
        int i;
        if (character.topRowFrame != 0) {
            Display3.writeShortArray(out, character.topRow);
            Display3.writeShortArray(out, character.bottomRow);
        }

        out.writeShort(character.rightFrame);
        if (character.rightFrame != 0) {
            Display3.writeShortArray(out, character.leftPanel);
            Display3.writeShortArray(out, character.statusRow);
            Display3.writeShortArray(out, character.hintRow);
        }

        out.writeShort(character.addressCount);

        for (i = 0; i < character.addressCount; ++i) {
            out.writeShort(character.addressFlags[i]);
            if (character.addressFlags[i] != 0) {
                Display3.writeShortArray(out, character.addressIds[i]);
                out.writeShort(character.addressTypes[i]);
                Display3.writeShortArray(out, character.addresses[i]);
            }
        }

        out.writeShort(character.phoneCount);

        for (i = 0; i < character.phoneCount; ++i) {
            out.writeShort(character.phoneFlags[i]);
            if (character.phoneFlags[i] != 0) {
                Display3.writeShortArray(out, character.phoneIds[i]);
                out.writeShort(character.phoneTypes[i]);
                Display3.writeShortArray(out, character.phones[i]);
            }
        }

        out.writeShort(character.rowCount);

        for (i = 0; i < character.rowCount; ++i) {
            out.writeShort(character.rowC[i]);
            if (character.rowC[i] != 0) {
                Display3.writeShortArray(out, character.gridD[i]);
                out.writeShort(character.rowD[i]);
                Display3.writeShortArray(out, character.gridE[i]);
            }
        }

        out.writeShort(character.rowG);

        for (i = 0; i < character.rowG; ++i) {
            out.writeShort(character.rowF[i]);
            if (character.rowF[i] != 0) {
                Display3.writeShortArray(out, character.gridI[i]);
                Display3.writeShortArray(out, character.gridJ[i]);
                Display3.writeShortArray(out, character.gridK[i]);
                out.writeShort(character.rowH[i]);
            }
        }

        out.writeShort(character.rowLength);

        for (i = 0; i < character.rowLength; ++i) {
            out.writeShort(character.rowE[i]);
            if (character.rowE[i] != 0) {
                Display3.writeShortArray(out, character.gridF[i]);
                Display3.writeShortArray(out, character.gridG[i]);
                Display3.writeShortArray(out, character.gridH[i]);
            }
        }

        out.writeShort(character.rowJ);

        for (i = 0; i < character.rowJ; ++i) {
            out.writeShort(character.rowI[i]);
            if (character.rowI[i] != 0) {
                Display3.writeShortArray(out, character.gridL[i]);
                Display3.writeShortArray(out, character.gridM[i]);
            }
        }

        out.writeShort(character.rowL);

        for (i = 0; i < character.rowL; ++i) {
            out.writeShort(character.rowK[i]);
            if (character.rowK[i] != 0) {
                Display3.writeShortArray(out, character.gridN[i]);
                Display3.writeShortArray(out, character.gridO[i]);
            }
        }

    }

    /**
     * Like the other readers, this one leaves the image null when the row has no image bytes.
     * The boolean that follows author is read and then dropped. Only modes 9 and 14 also
     * carry a key and a pending flag.
     */
    private static ImageLabelItem readImageLabel(DataInputStream in) throws IOException {
        ImageLabelItem item = new ImageLabelItem();
        item.imageData = Display3.readBytes(in);
        if (item.imageData != null) {
            item.image = Image.createImage(item.imageData, 0, item.imageData.length);
        }
        item.codes = Display3.readShortArray(in);
        item.caption = Display3.readShortArray(in);
        item.title = Display3.readShortArray(in);
        item.author = Display3.readShortArray(in);
        in.readBoolean();
        item.loaded = true;

        if (mode == 9 || mode == 14) {
            item.key = in.readUTF();
            item.pending = in.readBoolean();

            // As in readMessage, a pending row stays pending and raises needsRefresh until its key
            // is confirmed.
            if (item.pending) {
                tryRegister(item.key, SaveManager.currentName, mode, SaveManager.activeSlot);
                if (!confirmedKeys.containsKey(item.key)) {
                    needsRefresh = true;
                    return item;
                }
                item.pending = false;
            } else if (fetchingMore) {
                item.pending = !confirmedKeys.containsKey(item.key) && sentKeys.containsKey(item.key);
            }
        }

        return item;
    }

    /**
     * Modes 18 and 20: caption, author, title, then the image; the row always counts as loaded.
     */
    private static ImageLabelItem readInboxItem(DataInputStream in) throws IOException {
        ImageLabelItem item = new ImageLabelItem();
        item.caption = Display3.readShortArray(in);
        item.author = Display3.readShortArray(in);
        item.title = Display3.readShortArray(in);
        item.image = Display3.readImage(in);
        item.loaded = true;

        return item;
    }

    /**
     * Mode 26 rows, whose code is a UTF string and not a short array.
     */
    private static MediaItem readMediaItem(DataInputStream in) throws IOException {
        MediaItem media = new MediaItem();
        media.image = Display3.readImage(in);
        media.code = in.readUTF();

        media.caption = Display3.readShortArray(in);
        media.title = Display3.readShortArray(in);
        media.description = Display3.readShortArray(in);
        media.loaded = true;

        return media;
    }

    /**
     * Updates the selected media item. A positive lifetime records a pending name, the item and the
     * frame time, and then returns. Otherwise the reply carries a text string instead.
     */
    public static void readMediaDetails(DataInputStream in) throws IOException {
        // The row at cursor must be a MediaItem, as in mode 26; another mode's row type makes this
        // cast throw ClassCastException.
        MediaItem item = (MediaItem) items.elementAt(cursor);
        item.lifetime = in.readInt();

        if (item.lifetime > 0) {
            MediaItem.pendingName = in.readUTF();
            MediaItem.pendingItem = item;
            // The frame time stamps when the pending name was set.
            MediaItem.pendingTime = Midlet.lastFrameTime;

            return;
        }

        item.missingText = in.readUTF();
    }

    /**
     * Mode 25: image, title, data and a grouped flag; highlighted starts false.
     */
    private static ItemView readSavedItem(DataInputStream in) throws IOException {
        ItemView item = new ItemView();
        item.image = Display3.readImage(in);
        item.title = Display3.readShortArray(in);
        item.data = Display3.readShortArray(in);
        item.grouped = in.readBoolean();
        item.loaded = true;
        item.highlighted = false;

        return item;
    }

    /**
     * Mode 27 order: label, body, a UTF tag, image, title, caption, status; setting loaded midway
     * does not change the read order.
     */
    private static ItemView readFavoriteItem(DataInputStream in) throws IOException {
        ItemView item = new ItemView();
        item.label = Display3.readShortArray(in);
        item.body = Display3.readShortArray(in);
        item.tag = in.readUTF();
        item.image = Display3.readImage(in);
        item.loaded = true;
        item.title = Display3.readShortArray(in);
        item.caption = Display3.readShortArray(in);
        item.status = Display3.readShortArray(in);

        return item;
    }

    /**
     * Mode 28: label, body, caption, image, then status.
     */
    private static ItemView readBlockedItem(DataInputStream in) throws IOException {
        ItemView item = new ItemView();
        item.label = Display3.readShortArray(in);
        item.body = Display3.readShortArray(in);
        item.caption = Display3.readShortArray(in);
        item.image = Display3.readImage(in);
        item.loaded = true;
        item.status = Display3.readShortArray(in);

        return item;
    }

    /**
     * Replaces both arrays with new ones of the read size; each entry is a short row number,
     * widened into the int array, followed by its short array.
     */
    public static void readSelectionTable(DataInputStream in) throws IOException {
        int size = in.readShort();
        selectionRows = new int[size];
        selectionTable = new short[size][];

        for (int index = 0; index < size; ++index) {
            selectionRows[index] = in.readShort();
            selectionTable[index] = Display3.readShortArray(in);
        }

    }

    public static void readPanelRows(DataInputStream in) throws IOException {

        short itemCount = in.readShort();
        // The glyph row is fetched once, and the same array is joined into every label.
        short[] codes = BitmapFont.getGlyphRow(202);

        panelCodes = new short[itemCount][];
        panelLabels = new short[itemCount][];

        for (int index = 0; index < itemCount; ++index) {
            panelCodes[index] = Display3.readShortArray(in);
            // Each label is the matching code row followed by a fixed glyph row.
            panelLabels[index] = BitmapFont.joinCodes(new short[][]{panelCodes[index], codes});
        }

    }

    /**
     * Replaces the three arrays; per token: kind byte, short array, flag byte.
     */
    public static void readTokens(DataInputStream in) throws IOException {
        short count = in.readShort();
        tokenRows = new short[count][];
        tokenKinds = new byte[count];
        tokenFlags = new byte[count];

        for (int i = 0; i < count; i++) {
            tokenKinds[i] = in.readByte();
            tokenRows[i] = Display3.readShortArray(in);
            tokenFlags[i] = in.readByte();
        }
    }

    public static void readTokensB(DataInputStream in) throws IOException {
        short count = in.readShort();
        tokenRowsB = new short[count][];
        tokenKindsB = new byte[count];
        tokenFlagsB = new byte[count];

        for (int i = 0; i < count; i++) {
            tokenKindsB[i] = in.readByte();
            tokenRowsB[i] = Display3.readShortArray(in);
            tokenFlagsB[i] = in.readByte();
        }
    }

    /**
     * Same per-token layout as readTokens plus a trailing boolean per token.
     */
    public static void readTokensC(DataInputStream in) throws IOException {
        short tokenCount = in.readShort();
        tokenRowsC = new short[tokenCount][];
        tokenKindsC = new byte[tokenCount];
        tokenFlagsC = new byte[tokenCount];
        for (int i = 0; i < tokenCount; i++) {

            tokenKindsC[i] = in.readByte();
            tokenRowsC[i] = Display3.readShortArray(in);
            tokenFlagsC[i] = in.readByte();

            // When true, the token's flag byte, boxed as an Integer, is added to
            // SaveManager.knownIds mapped to itself.
            if (in.readBoolean()) {
                Integer flag = new Integer(tokenFlagsC[i]);
                SaveManager.knownIds.put(flag, flag);
            }

        }
    }

    /**
     * Returns the stored array itself, so changes made by a caller show up here.
     */
    public static short[][] getPanelCodes() {
        return panelCodes;
    }

    public static short[][] getPanelLabels() {
        return panelLabels;
    }

    /**
     * Makes or reuses the item being composed and puts it at the front of the list for msgType,
     * the same lists open uses for modes 1, 7, 11, 12, 16 and 17. When currentMessage is already
     * set it is returned unchanged and nothing is inserted, so repeated calls add no duplicates.
     */
    public static ItemView createMessage(byte msgType) {
        if (currentMessage == null) {
            currentMessage = pendingMessage != null ? pendingMessage : new ItemView();


            Vector list = null;


            switch (msgType) {
                case 1:
                    list = textItems;
                    break;
                case 7:
                    list = mediaDraftItems;
                    break;
                case 11:
                    list = draftItems;
                    break;
                case 12:
                    list = recordItems;
                    break;
                case 16:
                    list = noticeItems;
                    break;
                case 17:
                    list = replyItems;
                    break;
                default:
                    // An unknown type throws IllegalArgumentException with the type in the
                    // message.
                    throw new IllegalArgumentException((new StringBuffer()).append("Unknown New Mess Format: ").append(msgType).toString());
            }

            list.insertElementAt(currentMessage, 0);

            // cursor 0 points at the new front row, so current returns it when that list is open.
            cursor = 0;
        }
        return currentMessage;
    }

    /**
     * Makes the row at cursor the current message, or null when no list is open.
     */
    public static ItemView selectCurrent() {
        return currentMessage = (ItemView) current();
    }

    /**
     * Both are cleared, so the next createMessage builds a new ItemView.
     */
    public static void clearPending() {
        pendingMessage = currentMessage = null;
    }

    /**
     * Uses the cursor row when list is the open one, otherwise row 0, where createMessage inserted
     * the new item; it remembers list for discardPending.
     */
    private static ItemView currentOf(Vector list) {
        activeList = list;
        return (ItemView) list.elementAt(((items == list) ? cursor : 0));
    }

    // Writings

    public static void writeNewText(DataOutputStream out) throws IOException {
        ItemView item = currentOf(textItems);
        // A short 1 comes first here, as in writeNewMedia, writeNewLink and writeNewReply;
        // writeNewDraft and writeNewRecord start straight with data.
        out.writeShort(1);
        Display3.writeShortArray(out, item.description);
        Display3.writeShortArray(out, item.author);
        Display3.writeShortArray(out, item.title);
        Display3.writeShortArray(out, item.body);
    }

    public static void writeNewMedia(DataOutputStream out) throws IOException {
        ItemView item = currentOf(mediaDraftItems);
        out.writeShort(1);
        Display3.writeShortArray(out, item.title);
        Display3.writeShortArray(out, item.body);

    }

    public static void writeNewLink(DataOutputStream out) throws IOException {
        ItemView item = currentOf(noticeItems);
        out.writeShort(1);
        Display3.writeShortArray(out, item.label);
        Display3.writeShortArray(out, item.title);
        Display3.writeShortArray(out, item.body);

    }

    public static void writeNewDraft(DataOutputStream out) throws IOException {
        ItemView item = currentOf(draftItems);
        Display3.writeShortArray(out, item.title);
        Display3.writeShortArray(out, item.body);
        Display3.writeShortArray(out, BitmapFont.encodeString("test"));
    }

    public static void writeNewRecord(DataOutputStream out) throws IOException {
        ItemView item = currentOf(recordItems);
        Display3.writeShortArray(out, item.description);
        // coords must hold at least two values; both go out as shorts.
        out.writeShort(item.coords[0]);
        out.writeShort(item.coords[1]);
        Display3.writeShortArray(out, item.body);
    }

    public static void writeNewReply(DataOutputStream out) throws IOException {
        ItemView item = currentOf(replyItems);
        out.writeShort(1);
        Display3.writeShortArray(out, item.label);
        Display3.writeShortArray(out, item.body);

    }

    /**
     * When the composed item came from the open list, removeIfEmpty handles it, which may ask for
     * a delete instead of removing locally; otherwise row 0 of activeList, where createMessage
     * inserted it, is removed. activeList comes from the last currentOf call.
     */
    public static void discardPending() {
        if (activeList == items) {
            removeIfEmpty();
        } else {
            activeList.removeElementAt(0);
        }

        clearPending();
    }

    /**
     * Starts over with position 1 and total -1 and asks for rows 1 to pageSize, for example 1 to
     * 25 in mode 0. writeRange sends total first, so -1 goes out; readPage inserts the reply ahead
     * of the old rows and trims them.
     */
    public static void requestReload(DataOutputStream out) throws IOException {
        restarting = true;
        position = 1;
        total = -1;
        writeRange(out, 1, pageSize);
    }

    /**
     * appending makes readPage add the rows at the end. Example: position 1, 12 rows, pageSize 12
     * and total 30 give rangeStart 13 and ask for 13 to 24; the min with total keeps the start
     * from passing the last row.
     */
    public static void requestNextPage(DataOutputStream out) throws IOException {
        appending = true;
        rangeStart = (short) Math.min(total, position + Math.min(items.size(), pageSize));

        writeRange(out, rangeStart, (rangeStart + pageSize) - 1);
    }

    /**
     * No merge flag is set, so readPage puts the rows in front. Example: position 13 with pageSize
     * 12 asks for 1 to 12; position 6 gives max(1, -6) = 1 and asks for 1 to 5.
     */
    public static void requestPrevPage(DataOutputStream out) throws IOException {
        rangeStart = (short) Math.max(1, position - pageSize);

        writeRange(out, rangeStart, position - 1);
    }

    /**
     * Asks with full details for up to five rows that include the cursor, forward when wrapAround
     * is set and backward otherwise. Example: position 1 and cursor 3 give cursorIndex 4; forward
     * the end is min(9, 26) - 1 = 8, range 4 to 8; backward it is max(0, 1) = 1, range 1 to 4,
     * which readPage writes into rows 0 to 3 from index 3 - 4 + 1.
     */
    public static void requestAroundPage(DataOutputStream out) throws IOException {
        fetchingMore = true;
        replacing = true;
        short cursorIndex = (short) (position + cursor); // absolute index of the cursor

        short otherEnd;

        otherEnd = (short) (wrapAround ? Math.min(cursorIndex + 5, position + 25) - 1 : Math.max(cursorIndex - 5 + 1, position));

        // The smaller index is always sent as the start.
        if (otherEnd <= cursorIndex) {
            writeRange(out, otherEnd, cursorIndex);
        } else {
            writeRange(out, cursorIndex, otherEnd);
        }
    }

    /**
     * Asks for five rows after the cursor with full details, which readPage appends. Example:
     * position 1 and cursor 10 ask for 12 to 16; the min with total holds the start at the last
     * row.
     */
    public static void requestForwardPage(DataOutputStream out) throws IOException {
        fetchingMore = true;
        appending = true;
        rangeStart = (short) Math.min(total, position + cursor + 1);

        writeRange(out, rangeStart, (rangeStart + 5) - 1);
    }

    /**
     * Asks with full details for rows before the page; no merge flag is set, so readPage prepends
     * them. Example: position 13 and cursor 0 give max(1, 8) = 8 and ask for 8 to 12.
     */
    public static void requestBackwardPage(DataOutputStream out) throws IOException {
        fetchingMore = true;
        rangeStart = (short) Math.max(1, (position + Math.max(cursor, 0)) - 5);

        writeRange(out, rangeStart, position - 1);
    }

    /**
     * Every range request shares this layout: current total, start, end, each as a short, so
     * values outside the short range lose their high bits.
     */
    private static void writeRange(DataOutputStream out, int rangeStart, int rangeEnd) throws IOException {

        out.writeShort(total);
        out.writeShort(rangeStart);
        out.writeShort(rangeEnd);
    }

    /**
     * Stores the pair that writeSelection sends later; index is cut to a short.
     */
    public static void setSelection(int index, short[] code) {
        selectionIndex = (short) index;
        selectionRow = code;
    }

    public static void writeSelection(DataOutputStream out) throws IOException {

        out.writeShort(selectionIndex);
        Display3.writeShortArray(out, selectionRow);
    }

    /**
     * Asks again for the cursor row with full details, and readPage's replace path writes the
     * reply over it. It sends total and the absolute cursor index, as writeCursor does.
     */
    public static void requestRefresh(DataOutputStream out) throws IOException {
        fetchingMore = true;
        replacing = true;

        out.writeShort(total);
        out.writeShort(position + cursor);
    }

    public static void readBanner(DataInputStream in) throws IOException {
        banner = Display3.readImage(in);
    }

    public static Image getBanner() {
        return banner;
    }

    /**
     * Drops the image and asks for a collection.
     */
    public static void clearBanner() {
        banner = null;

        System.gc();
    }

    /**
     * Same two shorts as requestRefresh, without setting any merge flag.
     */
    public static void writeCursor(DataOutputStream out) throws IOException {
        out.writeShort(total);
        out.writeShort(cursor + position);
    }

    /**
     * Removes the cursor row locally, lowers total by one and stores the counters. Example: with 3
     * rows and cursor 2 the row goes, size is 2 and cursor steps to 1. Removing the only row
     * leaves cursor at -1.
     */
    public static void removeCurrent() {
        total--;
        items.removeElementAt(cursor);
        if (cursor >= items.size()) {
            cursor--;
        }

        syncState();
        dirty = true;

        System.gc();
    }

    /**
     * With a positive total it only sends cmdDelete and leaves the rows alone; with total 0 or
     * unknown it removes the cursor row locally, stepping the cursor back if that was the last
     * row, without changing total.
     */
    public static void removeIfEmpty() {
        if (total > 0) {
            ServerRequest.send(host, cmdDelete, -1, BitmapFont.getGlyphRow(197));
        } else {
            if (!items.isEmpty()) {

                items.removeElementAt(cursor);
                if (cursor >= items.size()) {
                    cursor--;
                }

                dirty = true;
                System.gc();
            }
        }
    }
}
