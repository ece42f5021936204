/*
 * Full-screen LCDUI canvas that stores its size in Settings at construction, passes key presses
 * and releases to KeyInput, suspends and resumes the Midlet as it is hidden and shown, and draws
 * through Display3.render only while the app is not paused and Display3 is ready.
 */
package unnamed;

import com.privebex.mtclient.core.Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
    public static boolean repaintPending = false;

    public GameCanvas() {
        super();
        this.setFullScreenMode(true);
        Settings.screenWidth = this.getWidth();
        Settings.screenHeight = this.getHeight();
    }

    public final void paint(Graphics graphics) {
        try {
            if (Midlet.paused || !Display3.ready) {
                return;
            }
            Display3.render(graphics);
        } finally {
            repaintPending = false;
        }
    }

    public static void drawRegion(Graphics g, Image image, int xSrc, int ySrc, int width, int height, int transform, int xDest, int yDest, int anchor) {
        g.drawRegion(image, xSrc, ySrc, width, height, transform, xDest, yDest, anchor);
    }

    public final void keyPressed(int keyCode) {
        KeyInput.enqueueKey(keyCode);
    }

    public final void keyReleased(int keyCode) {
        // The key code is not used; any release ends the current hold.
        KeyInput.endKeyHold();
    }

    public final void hideNotify() {
        Midlet.suspend();
    }

    public final void showNotify() {
        Midlet.resume();
    }

    /**
     * Returns false when platformRequest throws, true otherwise.
     */
    public static final boolean openUrl(String url) {
        try {
            Midlet.instance.platformRequest(url);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
