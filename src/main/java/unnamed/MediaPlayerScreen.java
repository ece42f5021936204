/*
 * Drives a media browser screen through four states: a top-level list (1), a play prompt over a
 * fetched item list (2), on-screen player controls (3) and a load prompt over a grouped sub-list
 * (4). A selection in state 1 reaches isBusy, which sends request 46 or 16 or reuses held results;
 * onResult then shows the matching prompt, and onItemEvent either starts playback through
 * PlaybackController or fetches the chosen sub-list entry's items. PlaybackController reports
 * player events to playerUpdate, which changes the button sprites that paint draws.
 */
package unnamed;

import com.privebex.mtclient.core.Midlet;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MediaPlayerScreen extends Display2 implements PlayerListener {
    
    /**
     * Created on the first getInstance call; the static helpers pass it as owner of requests and
     * navigation.
     */
    private static MediaPlayerScreen instance = null;
    /**
     * True while the chosen top-level entry is grouped; it decides whether request 46 sends the
     * sub-list codes or savedData, and which prompt onResult records and back returns to.
     */
    private static boolean inGroup;
    /**
     * SaveManager.activeId whose top-level list request 45 last loaded; onEnter fetches again only
     * when they differ.
     */
    public static int loadedId = -1;
    /**
     * Navigator index of the chosen top-level entry; back navigation reopens the list at it.
     */
    private static int currentId = -1;
    /**
     * Navigator index of the chosen sub-list entry.
     */
    private static int currentAltId = -1;
    /**
     * Indices whose fetched results are still held; reselecting a matching index shows the prompt
     * with no new request, and -1 matches no index.
     */
    private static int queuedAltId = -1;
    public static int  queuedId    = -1;
    /**
     * Data of the chosen top-level entry, written into requests 46 and 16.
     */
    public static short[] savedData = null;
    /**
     * Baseline of the button row, five pixels plus one icon above the content area's bottom edge.
     */
    public static int controlsBottom = (Display3.contentY + Display3.contentHeight) - 5 - Display3.iconSize;
    public static int controlsX = Display3.contentX + 6;
    public static int controlsTop = Display3.contentY + 4;
    public static int controlsWidth = Display3.contentWidth - 12;
    /**
     * Video area runs from controlsTop to four pixels above the buttons. Example: contentY 20,
     * contentHeight 200, iconSize 16 give controlsBottom 199, controlsTop 24 and height 199 - 4 -
     * 24 = 171.
     */
    public static int controlsHeight = controlsBottom - 4 - controlsTop;
    /**
     * Buttons are indented 10 pixels on screens wider than 176 pixels and 4 on narrower ones.
     */
    public static int buttonStartX = controlsX + (Settings.screenWidth>176? 10 : 4);
    /**
     * Focused button, 0 to 4: previous, play/stop, rewind, next, mute.
     */
    public static int focusIndex;
    /**
     * pendingPlay makes playSelected start the next or previous item at once; needsPrompt makes
     * the next state-3 update send request 47 for a locked item.
     */
    public static boolean pendingPlay, needsPrompt;
    // sprite column of each control button
    public static short[] buttonIndices = {5, 0, 2, 5, 3};
    /**
     * One-entry prompts: playMenu in state 2 starts playback, loadMenu in state 4 opens the chosen
     * sub-list entry.
     */
    public static ItemList playMenu = null;
    public static ItemList loadMenu = null;
    
    /**
     * Matches the id the constructor stores in super.id; playSelected passes it to setTitle.
     */
    public final int getId() {
        return 7;
    }
    
    /**
     * The first call creates and registers the screen; later calls return that instance.
     */
    public static MediaPlayerScreen getInstance() {
        if (instance == null) {
            Display2.register(instance = new MediaPlayerScreen());
        }
        return instance;
    }

    private MediaPlayerScreen() {
        super.id = 7;
        // Player events from the worker thread arrive at playerUpdate.
        PlaybackController.setListener(this);
        // The video is placed inside the bordered area that paint draws in state 3.
        PlaybackController.setDisplayRect(controlsX, controlsTop, controlsWidth, controlsHeight);
        // Each prompt menu has one entry and routes its selection back to onItemEvent through the
        // listener.
        short[][] labels = {BitmapFont.getGlyphRow(211)};
        int[] values = new int[1];
        playMenu = Display3.createMenu(labels, values);
        playMenu.listener = this;
        labels = new short[][] {BitmapFont.getGlyphRow(254)};
        values = new int[1];
        loadMenu = Display3.createMenu(labels, values);
        loadMenu.listener = this;
    }
    
    public final void onEnter() {
        // With no controller version the screen shows a message and does not open.
        if (PlaybackController.getVersion() == null) {
            Display3.showMessage(BitmapFont.getGlyphRow(251), (byte) 2, -1);
            return;
        }
        Navigator.open(instance, 25, false);
        // The top-level list is fetched only when the active id changed since the last load.
        if (SaveManager.activeId != loadedId) {
            // Clearing the queued ids forces isBusy and onItemEvent to send fresh requests
            // instead of reusing stale results.
            queuedAltId = queuedId = -1;
            Navigator.open(this, 25, false);
            ServerRequest.send(this, 45, -1, BitmapFont.getGlyphRow(200));
            return;
        }
        super.setState(1, Navigator.getInstance(), null, BitmapFont.getGlyphRow(247));
    }

    /**
     * Handles each completed request by op and moves the screen to the state that follows it.
     */
    public final void onResult(int op, int param, short[] data) {
        if (op == 45) {
            MessageList.linkItems.removeAllElements();
            MessageList.iconList.removeAllElements();
            loadedId = SaveManager.activeId;
            super.setState(1, Navigator.getInstance(), null, BitmapFont.getGlyphRow(247));
            return;
        }
        if (op == 46) {
            // A reply arriving while the controls show plays the current item directly instead of
            // showing a prompt.
            if (Display2.state == 3) {
                playSelected();
                return;
            }
            // Recording the index lets isBusy or onItemEvent skip the request when the same entry
            // is chosen again.
            if (inGroup) {
                queuedAltId = currentAltId;
            } else {
                queuedId = currentId;
            }
            super.setState(2, Navigator.getInstance(), playMenu, BitmapFont.getGlyphRow(249));
            return;
        }
        if (op == 47) {
            // Request 47 was for a locked item; it is played only if it now has a URL.
            if (((MediaItem) Navigator.getCurrent()).getUrl() != null) {
                playSelected();
            } else {
                Display3.showMessage(BitmapFont.getGlyphRow(253), (byte) 1, -1);
            }
        } else if (op == 16) {
            queuedId = currentId;
            // The portal's categories share list mode 8, so they are marked to be fetched again.
            MessageList.addKey(SaveManager.currentName, SaveManager.activeSlot, 8);
            super.setState(4, Navigator.getInstance(), loadMenu, BitmapFont.getGlyphRow(53));
        }
    }

    public final void onUpdate() {
        switch (Display2.state) {
        case 1:
            // Soft key 1 leaves the screen from the top-level list.
            if (KeyInput.softKey1Held) {
                Display2.exit();
                Navigator.setActive(false);
            }
            break;
        case 2:
        case 4:
            if (KeyInput.softKey1Held) {
                // Back from the play prompt returns to the sub-list when the item came from a
                // group; otherwise, and from the load prompt, it returns to the top list at the
                // saved index.
                if (Display2.state == 2 && inGroup) {
                    Navigator.openAt(instance, 8, currentAltId);
                    setState(4, Navigator.getInstance(), loadMenu, BitmapFont.getGlyphRow(53));
                    return;
                }
                Navigator.setActive(false);
                Navigator.openAt(instance, 25, currentId);
                setState(1, Navigator.getInstance(), null, BitmapFont.getGlyphRow(247));
            }
            break;
        case 3:
            // The flag is cleared first so the request goes out once per locked item.
            if (needsPrompt) {
                needsPrompt = false;
                ServerRequest.send(instance, 47, -1, BitmapFont.getGlyphRow(248));
                return;
            }
            // Focus wraps over the five buttons, skipping previous with no earlier item and next
            // with no later one. Example: from 4, right wraps to 0, then lands on 1 if canMovePrev
            // is false.
            if (KeyInput.rightHeld) {
                focusIndex++;
                if (focusIndex == buttonIndices.length) {
                    focusIndex = 0;
                    if (!MessageList.canMovePrev()) {
                        focusIndex = 1;
                    }
                } else if (focusIndex == 3 && !MessageList.canMoveNext()) {
                    focusIndex = 4;
                }
            } else if (KeyInput.leftHeld) {
                // Left mirrors this: 1 to 0 with no earlier item jumps to 4; 4 to 3 with no later
                // item goes on to 2.
                focusIndex--;
                if (focusIndex < 0 || (focusIndex == 0 && !MessageList.canMovePrev())) {
                    focusIndex = buttonIndices.length - 1;
                } else if (focusIndex == 3 && !MessageList.canMoveNext()) {
                    focusIndex = 2;
                }
            } else if (KeyInput.fireHeld || KeyInput.softKey2Held) {
                if (focusIndex == 1) {
                    MediaItem item = (MediaItem) Navigator.getCurrent();
                    if (item.isLocked()) {
                        ServerRequest.send(instance, 47, -1, BitmapFont.getGlyphRow(248));
                        return;
                    }
                    // Sprite 0 means stopped, so fire opens the item with -1, no stop time; sprite
                    // 1, set on "started", means playing, so fire stops.
                    if (buttonIndices[focusIndex] == 0) {
                        PlaybackController.open(item.getUrl(), Midlet.canvas, null, -1);
                    } else {
                        PlaybackController.stop();
                    }
                } else if (focusIndex == 2) {
                    PlaybackController.rewind();
                } else if (focusIndex == 4) {
                    PlaybackController.setMute(!PlaybackController.isMuted());
                    // Sprite 4 shows while muted, 3 otherwise.
                    buttonIndices[4] = (short) (PlaybackController.isMuted()? 4 : 3);
                } else if (focusIndex == 3) {
                    // While playing, rewind stops the player and pendingPlay makes playSelected
                    // start the new item right away; when stopped the new item is opened with stop
                    // time 0.
                    if (PlaybackController.isStarted()) {
                        PlaybackController.rewind();
                        pendingPlay = true;
                    }
                    if (Navigator.getInstance().moveNext()) {
                        playSelected();
                    }
                } else if (focusIndex == 0) {
                    if (PlaybackController.isStarted()) {
                        PlaybackController.rewind();
                        pendingPlay = true;
                    }
                    if (Navigator.getInstance().movePrev()) {
                        playSelected();
                    }
                }
            } else if (KeyInput.softKey1Held) {
                // Closing ends the controller's worker thread before returning to the play prompt.
                PlaybackController.close();
                setState(2, Navigator.getInstance(), playMenu, BitmapFont.getGlyphRow(249));
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * Opens the Navigator's current item after a move or a fetch, and titles the screen with it.
     */
    private static void playSelected() {
        MediaItem item = (MediaItem) Navigator.getCurrent();
        Display3.setTitle(instance.getId(), item.title);
        if (item.isLocked()) {
            needsPrompt = true;
            return;
        }
        // Resets the play button sprite and focus, then opens with -1 so the item plays without a
        // stop time.
        if (pendingPlay) {
            pendingPlay = false;
            buttonIndices[1] = 0;
            focusIndex = 1;
            PlaybackController.open(item.getUrl(), Midlet.canvas, null, -1);
            return;
        }
        // Focus on a previous or next button that the new position disables moves to play.
        if ((focusIndex == 0 && !MessageList.canMovePrev()) || (focusIndex == 3 && !MessageList.canMoveNext())) {
            focusIndex = 1;
        }
        // Passing 0 makes the controller apply zero as the stop time; the "stoppedAtTime" event
        // then shows the play sprite without moving focus.
        PlaybackController.open(item.getUrl(), Midlet.canvas, null, 0);
    }
        
    public final void onResultFlagged(int op, int param, short[] data, boolean failed) {
        // For request 45 the screen exits; every op then also passes to the superclass handler.
        if (op == 45) {
            Display2.exit();
        } else if (op == 46
                || op == 16) {
            if (op == 46
                    && Display2.state == 4) {
                Navigator.openAt(instance, 8, currentAltId);
                setState(4, Navigator.getInstance(), loadMenu, BitmapFont.getGlyphRow(53));
            } else {
                // Otherwise the top list is restored only when no items were loaded.
                if (MessageList.items.isEmpty()) {
                    Navigator.setActive(false);
                    Navigator.openAt(this, 25, currentId);
                    setState(1, Navigator.getInstance(), null, BitmapFont.getGlyphRow(247));
                }
            }
        }
        super.onResultFlagged(op, param, data, failed);
    }

    public final void writeOperation(int op, DataOutputStream out) throws IOException {
        if (op == 46) {
            // A grouped entry sends its sub-list entry's codes; a plain one sends its own data.
            Display3.writeShortArray(out, inGroup? MessageList.mediaListCodes : savedData);
        } else if (op == 47) {
            // Request 47 carries the item code followed by a zero short.
            out.writeUTF(((MediaItem) Navigator.getCurrent()).code);
            out.writeShort(0);
        } else if (op == 16) {
            // The grouped entry's data names the sub-list to serve.
            Display3.writeShortArray(out, savedData);
            Display3.writeShortArray(out, (short[]) null);
        }
    }

    /**
     * Handles a selection in the top-level list and returns true; in other states it returns false
     * and does nothing.
     */
    public final boolean isBusy() {
        if (Display2.state == 1) {
            ListItem item = Navigator.getCurrent();
            savedData = item.data;
            currentId = Navigator.getIndex();
            Navigator.setActive(true);
            if (item.grouped) {
                inGroup = true;
                Navigator.open(instance, 8, false);
                if (currentId != queuedId) {
                    MessageList.iconList.removeAllElements();
                    MessageList.mediaListCodes = null;
                    // A new sub-list makes any held sub-list item results stale, so queuedAltId is
                    // cleared too.
                    queuedAltId = -1;
                    ServerRequest.send(instance, 16, 3, BitmapFont.getGlyphRow(138));
                } else {
                    super.setState(4, Navigator.getInstance(), loadMenu, BitmapFont.getGlyphRow(53));
                }
            } else {
                inGroup = false;
                Navigator.open(this, 26, false);
                if (currentId != queuedId) {
                    MessageList.iconList.removeAllElements();
                    ServerRequest.send(instance, 46, -1, BitmapFont.getGlyphRow(200));
                } else {
                    super.setState(2, Navigator.getInstance(), playMenu, BitmapFont.getGlyphRow(249));
                }
            }
            return true;
        }
        return false;
    }

    public final void onItemEvent(ItemList list, int index, int action, Object data) {
        if (list == playMenu) {
            // Playback starts with focus on the play/stop button.
            focusIndex = 1;
            MediaItem item = (MediaItem) Navigator.getCurrent();
            super.setState(3, null, null, item.title);
            if (!item.isLocked()) {
                PlaybackController.open(item.getUrl(), Midlet.canvas, null, 0);
            } else {
                needsPrompt = true;
            }
        } else if (list == loadMenu) {
            currentAltId = Navigator.getIndex();
            // The chosen sub-list entry's codes are kept for writeOperation to send with request
            // 46.
            MessageList.mediaListCodes = ((ImageLabelItem) Navigator.getCurrent()).codes;
            Navigator.open(instance, 26, false);
            if (currentAltId != queuedAltId) {
                ServerRequest.send(instance, 46, -1, BitmapFont.getGlyphRow(200));
                return;
            }
            super.setState(2, Navigator.getInstance(), playMenu, BitmapFont.getGlyphRow(249));
        }
    }

    public final void paint(Graphics g) {
        switch (Display2.state) {
        case 1:
        case 2:
        case 4:
            Navigator.getInstance().paint(g);
            break;
        case 3:
            g.setColor(0xafbed1);
            // The border sits one pixel outside the video area.
            g.drawRect(controlsX - 1, controlsTop - 1, controlsWidth + 1, controlsHeight + 1);
            Image buttons = Display3.loadImage("player_controls");
            int x = buttonStartX;
            for (int i = 0; i < buttonIndices.length; i++) {
                // Source x is sprite column times iconSize; focused buttons use row 0, others row
                // 1. Button 0 reuses sprite 5 with transform value 2. Example: iconSize 16, gap 4
                // put button i at buttonStartX + 20i.
                GameCanvas.drawRegion(g, buttons, buttonIndices[i] * Display3.iconSize,
                        i == focusIndex? 0 : Display3.iconSize,
                        Display3.iconSize, Display3.iconSize,
                        i == 0? 2 : 0, x, controlsBottom,
                        0);
                x += Display3.iconSize + Display3.iconGap;
            }
            break;
        default:
            // Other states draw nothing, soft keys included.
            return;
        }
        Display3.drawSoftKeys(g, 17, 12);
    }

    public final void playerUpdate(Player p, String event, Object eventData) {
        if (event == "started") {
            // Sprite 1 turns the play button into stop.
            buttonIndices[1] = 1;
        } else if (event == "stopped" || event == "endOfMedia"
                || event == "stoppedAtTime") {
            buttonIndices[1] = 0;
            // "stoppedAtTime" keeps focus where it is, so a stop-time halt does not pull focus to
            // play.
            if (event != "stoppedAtTime") {
                focusIndex = 1;
            }
        } else if (event == "error") {
            // The error text becomes a glyph row for the message box.
            Display3.showMessage(BitmapFont.encodeString((String) eventData), (byte) 1, -1);
        }
    }
}
