package com.privebex.mtclient.core;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Settings;
import unnamed.GameCanvas;
import unnamed.KeyInput;
import unnamed.Display3;

// ============================================================================
// Main MIDlet class
// ============================================================================
public class Midlet extends MIDlet implements Runnable {
    
    /**
     * Set once when the class loads, so it marks when the program started, not when any later
     * frame or screen began.
     */
    public static long startTime = System.currentTimeMillis();
    public static volatile boolean running = true;
    public static volatile boolean paused = false;
    private static Thread thread = null;
    public static GameCanvas canvas = null;
    public static long lastFrameTime;                 // start time of the current frame
    public static Midlet instance = null;
    public static String resourceDir = "/";
    /**
     * Grows with every PNG that loads and is never reduced here, so it is a running total rather
     * than the memory in use now.
     */
    public static long imageBytes = 0L;               // estimated memory used by loaded PNG images
    public static String lastMessage = null;
    
    /**
     * The game thread starts here, before startApp runs. paused starts false, so the loop begins
     * ticking right away.
     */
    public Midlet() {
        // Must come first: readProperty and every static helper that reads instance would fail
        // while it is still null.
        instance = this;
        String resDir = readProperty("RES-DIR");
        if (resDir != null) {
            resourceDir = resDir;
        }
        
        // The canvas and KeyInput must be ready before the thread starts, because run() polls keys
        // and repaints the canvas.
        canvas = new GameCanvas();
        KeyInput.setCanvas(canvas);
        thread = new Thread(this);
        thread.start();
    }
    
    /**
     * Needs the constructor to have run. Until then instance is null and this call throws.
     */
    public static String readProperty(String key) {
        return instance.getAppProperty(key);
    }
    
    /**
     * The canvas is made current before resuming, so the first frame after a resume already has a
     * visible target.
     */
    public void startApp() throws MIDletStateChangeException {
        showCanvas();
        resume();
    }
    
    /**
     * Only stops the loop's work. The thread keeps running and sleeps in 500 ms steps until
     * resume.
     */
    public void pauseApp() {
        suspend();
        notifyPaused();
    }
    
    /**
     * Does nothing unless paused, so repeated startApp calls don't reset key state or Display3
     * again.
     */
    public static void resume() {
        if (paused) {
            paused = false;
            
            // Key state is cleared on both pause and resume, so a key held across a pause doesn't
            // carry over as pressed.
            KeyInput.resetKeyState();
            Display3.reset();
        }
    }
    
    /**
     * Does nothing if already paused, so calling it twice is harmless.
     */
    public static void suspend() {
        if (!paused) {
            paused = true;
            KeyInput.resetKeyState();
        }
    }
    
    public void destroyApp(boolean unconditional) {
        // Also stops the game loop when the system ends the program; the loop then ends without
        // calling this a second time.
        thread = null;
        running = false;
        Display3.shutdown();
        notifyDestroyed();
    }
    
    // ========================================================================
    // MIDlet Main Thread - Game Loop
    // ========================================================================
    public void run() {
        
        // Settings load on the game thread before Display3.init, since the display setup may read
        // values from Settings.
        Settings.loadConfig();
        Display3.init();
        try {
            while (true) {
                // Once stopRunning clears this flag, the next pass calls destroyApp and the thread
                // ends. There is no way back from that.
                if (running) {
                    if (paused) {
                        // Paused - sleep 500ms
                        try {
                            Thread.sleep(500L);
                        } catch (Exception e) {
                        }
                        continue;
                    }
                    
                    // Taken before input and painting, so the frame time below covers the whole
                    // frame's work.
                    lastFrameTime = System.currentTimeMillis();
                    
                    // Process all queued key events
                    do {
                        // A frame always handles at least one poll and tick, then keeps going
                        // while keys are queued. A burst of keys is all handled before the next
                        // paint.
                        KeyInput.pollKey();
                        
                        Display3.tick();
                    } while (KeyInput.hasQueuedKey());
                    
                    // Refresh display
                    refresh();
                    
                    // Calculate frame time
                    long frameTime = System.currentTimeMillis() - lastFrameTime;
                    
                    // Reset the display after a frame longer than 3 seconds, when enabled
                    if (Settings.testJvmFreeze && frameTime > 3000L) {
                        // Only runs when Settings.testJvmFreeze is on. For example, a 3500 ms
                        // frame resets Display3 once that frame ends.
                        Display3.reset();
                    }
                    
                    // Aim for 30ms per frame, sleeping at least 10ms
                    try {
                        // Sleeps 30 ms minus the frame's work, but never less than 10 ms. A 12 ms
                        // frame sleeps 18 ms. A 25 ms or 40 ms frame sleeps 10 ms.
                        Thread.sleep(Math.max(30L - frameTime, 10L));
                    } catch (InterruptedException e) {
                    }
                } else {
                    if (thread != null) destroyApp(false);
                    return;
                }
            }
        } catch (Exception e) {
            // Any exception that escapes the loop ends the game thread after printing, and
            // destroyApp is not called on that path.
            e.printStackTrace();
        }
    }
    
    /**
     * Only sets the flag. The shutdown itself happens on the game thread at the top of its next
     * pass.
     */
    public static void stopRunning() {
        running = false;
    }
    
    public static void refresh() {
        // The flag is raised before repaint() so that a paint finishing quickly can't be missed by
        // the wait below.
        GameCanvas.repaintPending = true;
        canvas.repaint();
        // With manualRepaintWait on, the caller spins until repaintPending is cleared. If nothing
        // ever clears it, this never returns.
        if (Settings.manualRepaintWait) {
            // Wait until the canvas has painted
            while (GameCanvas.repaintPending) {
                Thread.yield();
            }
        } else {
            canvas.serviceRepaints();
        }
    }
    
    public static void showCanvas() {
        // Setting the current canvas again makes the host hide it after showing it, which would
        // pause the loop once more.
        if (Display.getDisplay(instance).getCurrent() != canvas) {
            Display.getDisplay(instance).setCurrent(canvas);
        }
    }
    
    // ========================================================================
    // Resource Loading
    // ========================================================================
    public static Image loadImage(String name, boolean required) {
        // Stays null when both formats fail, or when the PNG fails and the JPG fallback is turned
        // off.
        Image img = null;
        
        try {
            // Try PNG first
            System.gc();
            // The name is given without an extension and is joined to resourceDir, for example "/"
            // + "logo" + ".png".
            img = Image.createImage(resourceDir + name + ".png");
            // Track memory: width * height * 2 bytes
            imageBytes += img.getWidth() * img.getHeight() * 2;
        } catch (Exception e) {
            // PNG failed, try JPG
            try {
                // Skip the JPG fallback when the setting is on
                if (!Settings.fatalOnJpgLoad) {
                    // JPG loads are not added to imageBytes. Only PNGs count toward the estimate.
                    img = Image.createImage(resourceDir + name + ".jpg");
                }
            } catch (Exception ex) {
                // Both failed - img remains null
            }
        }
        
        // If required and not loaded, show an error
        if (img == null && required) {
            // Only for required images. Optional ones return null quietly, and the caller has to
            // handle null either way.
            showError("Not loaded: " + name);
        }
        
        return img;
    }
    
    public static InputStream openResource(String name) {
        return instance.getClass().getResourceAsStream(name);
    }
    
    public static Display getDisplay() {
        return Display.getDisplay(instance);
    }
    
    /**
     * Prints the message, keeps it in lastMessage, switches to screen 10, then repaints right away
     * so the error shows without waiting for the loop.
     */
    public static void showError(String message) {
        System.out.println(message);
        
        lastMessage = message;
        
        Display3.switchScreen(10, null, null);
        refresh();
    }
}
