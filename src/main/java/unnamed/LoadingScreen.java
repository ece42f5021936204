/*
 * Shows a busy indicator while a request runs: start launches one thread that every 500 ms steps a
 * spinner frame and a dot count and asks the midlet to repaint, and paint draws from that state.
 * All state is static, so there is one indicator; setMessage or setImage picks what sits under the
 * spinner, and text wins when both are set. stop clears the flag and the content, and the thread
 * ends after its current sleep.
 */
package unnamed;

import com.privebex.mtclient.core.Midlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen implements Runnable {
	
	private static int frame;
	private static short[] messageData = null;
	private static Image image = null;
	private static int drawX;
	private static int drawY;
	private static int cursorX;
	private static int cursorY;
	private static int dotCount;
	private static int width;
	private static int fitCount;
	private static boolean running;
	private static Thread thread = null;
	
	private LoadingScreen() {
	}
 
 	public final void run() {
 		while(running) {
 			// The frame cycles 0 to 5, matching the six spinner cells; dotCount cycles 0 to 3 for the
 			// dots.
 			if (++frame >= 6) {
 				frame = 0;
 			}
 			if (++dotCount > 3) {
 				dotCount = 0;
 			}
 			Midlet.refresh();
 			try { 
				Thread.sleep(500L);
			} catch (Exception e) {
				//ignore
			}
 			
		}
 	}

 	public static void paint(Graphics graphics) {
 		graphics.setColor(0xffffff);
 		graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
		// Cell c shows sprite column x, which starts at frame and wraps at 6, so each step shifts
		// every cell by one column; with frame 4, cell 5 gets column 4, cell 4 column 5 and cell 3
		// column 0.
		for(int x = frame, c = 6; --c >= 0; ) {
			if (x >= 6) {
				x = 0;
			}
			int cellX = Display3.spinnerXs[c];
			int cellY = Display3.spinnerYs[c];
			
			graphics.setClip(cellX, cellY, Display3.spinnerSize, Display3.spinnerSize);
			graphics.drawImage(Display3.spinnerImage, cellX - x * Display3.spinnerSize, cellY, 0);
			
			x++;
		}
		
		graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
		if (messageData != null) {
			BitmapFont.setCurrentFont(Display3.fontIndex);
			graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
			if (messageData != null) {
				//clear text area before drawing
				graphics.fillRect(drawX, drawY, width, BitmapFont.currentHeight);
				
				int endX = BitmapFont.drawRun(graphics, messageData, 0, fitCount, drawX, drawY, 0);
				
				// Adds dotCount ellipsis characters right where the message ended, so the dots
				// grow from zero to three.
				BitmapFont.drawRun(graphics, BitmapFont.ellipsis, 0, dotCount, endX, drawY, 0);
			}
		} else if (image != null) {
			graphics.drawImage(image, drawX, drawY, 0);
			
			//cursor
			int originX = cursorX;
			
			// Draws dotCount dots spaced two pixels apart after the image.
			for(int c = 0; c < dotCount; c++) {
				graphics.setColor(0x0a4b98);
				graphics.drawLine(originX, cursorY, originX, cursorY);
				originX += 2;
			}
		}
 	}

 	/**
 	 * If an earlier thread is still sleeping out its last cycle, it sees running true again and
 	 * carries on, so no second thread is made.
 	 */
 	public static void start() {
 		if (running) {
 			return;
 		}
 		running = true;
 		
 		//prevent multiple instances from being launched
 		if (thread == null || !thread.isAlive()) {
 			frame = 0;
	 		thread = new Thread(new LoadingScreen());
	 		thread.start();
 		}
 	}

 	public static void stop() {
 		running = false;
 		messageData = null;
 		image = null;
 	}

 	public static void setMessage(short[] message) {
 		messageData = message;
 		//fit to screen; show ellipsis '...'
 		int fit = BitmapFont.measureFit(message, Display3.textWidth - 10 - BitmapFont.ellipsisWidth, false);
 		// The high 16 bits of measureFit's result give how many characters fit.
 		fitCount = fit >> 16;
 		
		width = (BitmapFont.measureRange(message, 0, fitCount) + BitmapFont.charGap) + BitmapFont.ellipsisWidth;
		drawX = Settings.screenWidth - width >> 1;
		drawY = Display3.messageY - (BitmapFont.currentHeight >> 1);
	}
 	
 	public static void setImage(Image image) {
		LoadingScreen.image = image;
		width = image.getWidth();
		drawX = Settings.screenWidth - width >> 1;
		drawY = Settings.screenHeight - image.getHeight() >> 1;
		cursorX = drawX + width + 1;
		// The dots start one pixel right of the image, one row above its bottom row.
		cursorY = drawY + image.getHeight() - 2;
	}
 	
 	public static boolean isRunning() {
 		return running;
 	}
}
