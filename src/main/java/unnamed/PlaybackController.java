/*
 * Runs one worker thread that builds and drives a single MMAPI Player, while static methods post
 * commands to it. open and notifyReady set command (0 builds a new player, 1 starts the existing
 * one) under the monitor of the sole instance and notify; run holds that monitor while executing a
 * command and waits between commands. stopTime is applied once through StopTimeControl before the
 * next start. close ends the loop, after which the worker stops, closes and drops the player.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.StopTimeControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public final class PlaybackController implements Runnable {
    
    /**
     * The only instance, serving both as the worker's Runnable and as the monitor for all
     * commands.
     */
    private static PlaybackController lock = new PlaybackController();
    private static Thread thread = null;
    /**
     * -1 none pending, 0 build a new player, 1 start the existing one.
     */
    private static int command = -1;
    private static Player player = null;
    /**
     * Set by the first open; cleared by close or by an exception in the worker.
     */
    private static boolean running;
    private static String mediaUri = null;
    private static Canvas canvas = null;
    private static String mimeType = null; // content type for resource streams
    private static int displayX, displayY, displayWidth, displayHeight;
    private static PlayerListener listener = null;
    private static boolean muted;
    /**
     * Consumed by applyStopTime, which resets it to Long.MAX_VALUE.
     */
    private static long stopTime;
    
    private PlaybackController() { }
    
    public static String getVersion() {
        return "1.2";
    }
    
    public static void open(String mediaUri, Canvas canvas, String mimeType,
                            int stopTime) {
        synchronized(lock) {
            // The thread starts inside this synchronized block, so it cannot enter run until open
            // has set command and the media fields.
            if (!running) {
                running = true;
                thread = new Thread(lock);
                thread.start();
                command = 0;
            } else if (player != null) {
                try {
                    player.stop();
                    // Reopening the same URI only resumes the existing player; a different URI,
                    // or a player that closed itself on stopping as the host's does, is closed so
                    // the worker builds a new one.
                    if (PlaybackController.mediaUri.equals(mediaUri)
                            && player.getState() != Player.CLOSED) {
                        command = 1;
                    } else {
                        command = 0;
                        player.close();
                    }
                } catch (MediaException me) { }
            } else {
                command = 0;
            }
            // Any negative value means no stop time; every other value, including a positive one,
            // is the stop time itself.
            PlaybackController.stopTime = stopTime < 0? Long.MAX_VALUE : stopTime;
            PlaybackController.mediaUri = mediaUri;
            PlaybackController.mimeType = mimeType;
            PlaybackController.canvas = canvas;
            lock.notify();
        }
    }
    
    /**
     * A negative coordinate or non-positive size keeps the earlier value; sizes still zero make
     * run use full screen.
     */
    public static void setDisplayRect(int x, int y, int width, int height) {
        if (x >= 0) {
            displayX = x;
        }
        if (y >= 0) {
            displayY = y;
        }
        if (width > 0) {
            displayWidth = width;
        }
        if (height > 0) {
            displayHeight = height;
        }
    }
    
    public static void setListener(PlayerListener lis) {
        listener = lis;
    }
    
    /**
     * Stops the player and, when a canvas is set, restarts it with a stop time of zero.
     */
    public static void rewind() {
        if (player != null) {
            try {
                player.stop();
                if (player.getState() == Player.PREFETCHED) {
                    // MMAPI treats a negative media time as zero.
                    player.setMediaTime(-1);
                }
                if (canvas != null) {
                    stopTime = 0;
                    notifyReady();
                }
            } catch (MediaException me) { }
        }
    }
    
    public static void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (MediaException me) { }
        }
    }
    
    /**
     * Only a prefetched player can be restarted, so other states post no command.
     */
    private static void notifyReady() {
        synchronized (lock) {
            if (player != null && (player.getState() == Player.PREFETCHED)) {
                command = 1;
                lock.notify();
            }
        }
    }
    
    /**
     * The woken worker leaves its loop and releases the player.
     */
    public static void close() {
        synchronized(lock) {
            running = false;
            lock.notify();
        }
    }
    
    public static void setMute(boolean muting) {
        VolumeControl vc;
        synchronized(lock) {
            // The flag is kept even with no player, so run mutes a newly built one.
            muted = muting;
            if (player != null && (vc = (VolumeControl)
                    player.getControl("VolumeControl")) != null) {
                vc.setMute(muting);
            }
        }
    }

    public static boolean isMuted() {
        return muted;
    }
    
    public static boolean isStarted() {
        return player != null && (player.getState() == Player.STARTED);
    }
    
    /**
     * Needs a non-null player; without the control the pending stop time stays for a later start.
     */
    private static void applyStopTime() {
        StopTimeControl stc;
        if ((stc = (StopTimeControl)
                player.getControl("StopTimeControl")) != null) {
            stc.setStopTime(stopTime);
            stopTime = Long.MAX_VALUE;
        }
    }

    public void run() {
        VideoControl vc;
        synchronized(this) {
            try {
              while (running) {
                switch (command) {
                case 0:
                    // Only rtsp URIs are streamed directly. An http URI is read through a connection
                    // with the content type it names, since the host's createPlayer(String) gives
                    // no player; anything else is read as a resource with mimeType.
                    if (mediaUri.startsWith("rtsp://")) {
                        player = Manager.createPlayer(mediaUri);
                    } else if (mediaUri.startsWith("http://")) {
                        HttpConnection hc = (HttpConnection) Connector.open(mediaUri);
                        player = Manager.createPlayer(hc.openInputStream(), hc.getType());
                    } else {
                        // local application resource
                        InputStream is = this.getClass().getResourceAsStream(mediaUri);
                        player = Manager.createPlayer(is, mimeType);
                    }
                    if (listener != null) {
                        player.addPlayerListener(listener);
                    }
                    // Realizing first lets the player hand out its VideoControl.
                    player.realize();

                    if (canvas != null) {
                        // set canvas
                        if ((vc = (VideoControl)
                                player.getControl("VideoControl")) != null) {
                            vc.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);
                            vc.setDisplayLocation(displayX, displayY);
                            if (displayWidth == 0 || displayHeight == 0) {
                                vc.setDisplayFullScreen(true);
                            } else {
                                vc.setDisplaySize(displayWidth, displayHeight);
                            }
                            vc.setVisible(true);
                        }
                        // On the build path the stop time is applied only when a canvas was given.
                        applyStopTime();
                    }
                    if (muted) {
                        setMute(muted);
                    }

                    player.start();
                    break;
                case 1:
                    applyStopTime();
                    player.start();
                    break;
                }
                // wait releases the monitor until the next open, notifyReady or close.
                command = -1;
                wait();
              }
            } catch (Exception e) {
                running = false;
                if (listener != null) {
                    listener.playerUpdate(player, "error",
                            "Player Internal Error. The media format maybe unsupported"
                            + " or deprecated by the carrier for Java Midlets.");
                }
            }
            // Cleanup runs once the loop ends, by close or by error, and frees the player for the
            // next open.
            if (player != null) {
                try {
                    player.stop();
                } catch (MediaException me) { }
                player.close();
                player = null;
                thread = null;
                System.gc();
            }
        }
    }
}
