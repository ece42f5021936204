/*
 * Turns raw key codes into held flags, a direction number and action flags. enqueueKey fills a
 * ten-slot ring, and each pollKey call moves one code into currentKeyCode and releases the code
 * before it, so queued keys are marked down one at a time. setKeyState checks the configured soft
 * keys and the delete key first, then the keypad digits, then the canvas game actions. setCanvas
 * must therefore run before other codes arrive or getKeyName is used.
 */
package unnamed;

import com.privebex.mtclient.core.Midlet;

import javax.microedition.lcdui.Canvas;

public final class KeyInput {

	public static Canvas canvas = null;

	public static boolean fireHeld = false;
	public static boolean upHeld = false;
	public static boolean downHeld = false;
	public static boolean leftHeld = false;
	public static boolean rightHeld = false;
	public static boolean starHeld = false;
	public static boolean hashHeld = false;
	public static boolean softKey1Held = false;
	public static boolean softKey2Held = false;
	public static boolean softKey3Held = false;
	public static boolean softKey2Latched = false;
	public static boolean softKey1Latched = false;
	public static boolean deleteKeyHeld = false;
	public static boolean keyPending = false;
	public static byte lastDirection = -1;
	public static int lastKeyCode = 0;
	private static final short[][] keyTable = new short[][]{{57, 49, 49}, {49, 57, 57}, {50, 50, 50}};
	public static boolean keyEventSeen = false;
	public static int primaryKeyCode, secondaryKeyCode, tertiaryKeyCode;
	public static boolean primaryKeyHeld = false;
	public static boolean secondaryKeyHeld = false;
	public static boolean tertiaryKeyHeld = false;
	public static long lastKeyTime;
	private static boolean inputEnabled = true;
	public static boolean textInputMode;
	private static int[] keyQueue = new int[10];
	private static int queueWriteIndex;
	private static int queueReadIndex;
	private static int queueCount;
	private static boolean holdActive;
	public static int currentKeyCode;


	private static boolean releaseAllowed;

	public static void enqueueKey (int keyCode) {

		holdActive = true;
		// A full ring, with the write index back on the read index and a nonzero count, drops the
		// new code rather than overwrite unread ones; with ten slots, the eleventh unread code is
		// lost.
		if (queueWriteIndex == queueReadIndex && queueCount != 0) return;
		keyQueue[queueWriteIndex++] = keyCode;
		if (queueWriteIndex == keyQueue.length) queueWriteIndex = 0;
		queueCount++;
	}

	public static void endKeyHold() {

		holdActive = false;
		releaseAllowed = true;
	}

	public static void pollKey() {

		if(queueCount != 0) {
			if(currentKeyCode != 0) setKeyState(currentKeyCode, false);
			currentKeyCode = keyQueue[queueReadIndex++];
			if (queueReadIndex == keyQueue.length) queueReadIndex = 0;
			queueCount--;
			setKeyState(currentKeyCode, true);
		}
		else if(currentKeyCode != 0 && (!holdActive || releaseAllowed)) {
			// With the queue empty, the current key is released only once the hold has ended or
			// release is allowed, so a held key stays down across polls.
			setKeyState(currentKeyCode, false);
			currentKeyCode = 0;
		}
	}

	public static boolean hasQueuedKey() {

		return (queueCount != 0);
	}

	private static void setKeyState (int code, boolean pressed) {

		if (code == 0) return;
		if (pressed) {
			lastKeyTime = Midlet.lastFrameTime;
			keyEventSeen = true;
			lastKeyCode = code;
			keyPending = true;
		}
		else {
			lastKeyTime = 0;
			ItemList.lastActionTime = 0;
			lastDirection = -1;
		}
		// A configured soft or delete key code is matched before the keypad switch, so if it
		// equals a digit code, that digit's flags and direction are never set.
		if (code == Settings.softKey1 || code == Settings.softKey11) {
			softKey1Held = softKey1Latched = pressed;
			return;
		}
		if (code == Settings.softKey2 || code == Settings.softKey22) {
			softKey2Held = pressed;
			// softKey2Latched follows the key only while input is enabled; otherwise it keeps its
			// last value.
			if (inputEnabled) softKey2Latched = pressed;
			return;
		}
		if (code == Settings.softKey3) {
			softKey3Held = pressed;
			return;
		}
		if (code == Settings.deleteKey) {
			deleteKeyHeld = pressed;
			return;
		}
		switch (code) {
			case Canvas.KEY_STAR:
				starHeld = pressed;
				setActionState(code, pressed);
				return;
			case Canvas.KEY_POUND:
				hashHeld = pressed;
				setActionState(code, pressed);
				return;
			case Canvas.KEY_NUM0:
				setActionState(code, pressed);
				return;
			// Direction numbers: 0 up, 1 down, 2 left, 3 right, 4 to 7 for the keys 1, 3, 7 and 9,
			// and 8 for key 5.
			case Canvas.KEY_NUM2:
				upHeld = pressed;
				if (pressed) lastDirection = 0;
				return;
			case Canvas.KEY_NUM4:
				leftHeld = pressed;
				if (pressed) lastDirection = 2;
				return;
			case Canvas.KEY_NUM6:
				rightHeld = pressed;
				if (pressed) lastDirection = 3;
				return;
			case Canvas.KEY_NUM8:
				downHeld = pressed;
				if (pressed) lastDirection = 1;
				return;
			case Canvas.KEY_NUM7:
				if (pressed) lastDirection = 6;
				return;
			case Canvas.KEY_NUM1:
				if (pressed) lastDirection = 4;
				return;
			case Canvas.KEY_NUM9:
				if (pressed) lastDirection = 7;
				return;
			case Canvas.KEY_NUM3:
				if (pressed) lastDirection = 5;
				return;
			case Canvas.KEY_NUM5:
				if (pressed) lastDirection = 8;
				return;
		}
		switch (canvas.getGameAction(code)) {
			case Canvas.UP:
				upHeld = pressed;
				if (pressed) lastDirection = 0;
				return;
			case Canvas.DOWN:
				downHeld = pressed;
				if (pressed) lastDirection = 1;
				return;
			case Canvas.LEFT:
				leftHeld = pressed;
				if (pressed) lastDirection = 2;
				return;
			case Canvas.RIGHT:
				rightHeld = pressed;
				if (pressed) lastDirection = 3;
				return;
			case Canvas.FIRE:
				fireHeld = pressed;
				return;
		}

	}

	private static void setActionState(int code, boolean held) {

		// The else lets a code that matches both primary and secondary set only primaryKeyHeld;
		// the tertiary check is separate, so one code can set two flags.
		if(code == primaryKeyCode) primaryKeyHeld = held;
		else if(code == secondaryKeyCode) secondaryKeyHeld = held;
		if(code == tertiaryKeyCode)	tertiaryKeyHeld = held;
	}

	public static void setInputEnabled (boolean enabled) {

		inputEnabled = enabled;
	}

	public static String getKeyName (int code) {

		return canvas.getKeyName(code);
	}

	public static boolean isDigitKey (int code) {

		if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) return true;
		return false;
	}

	public static boolean isTextKey (int code) {

		if (textInputMode) {
			if (BitmapFont.inCharRange(code) || code == Settings.enterKey) return true;
			return false;
		}

		return isDigitKey(code);
	}

	public static void setCanvas (Canvas newCanvas) {

		canvas = newCanvas;
	}

	public static void setQueueBlocked (boolean blocked) {

		// Blocking only holds back the release of the current key in pollKey; codes still enter
		// and leave the queue.
		releaseAllowed = !blocked;
	}

	public static void releaseCurrentKey() {

		if(currentKeyCode != 0) {
			setKeyState(currentKeyCode, false);
			// Unlike the release in pollKey, this also clears keyPending and leaves currentKeyCode
			// set, so a later pollKey may release the same code again.
			keyPending = false;
		}
	}

	public static void resetKeyState() {

		fireHeld = upHeld = downHeld = leftHeld = rightHeld = starHeld = hashHeld = primaryKeyHeld = false;
		softKey1Held = softKey2Held = softKey3Held = softKey2Latched = softKey1Latched = false;
		deleteKeyHeld = keyPending = false;
		lastDirection = -1;
		lastKeyCode = 0;
		queueCount = 0;
		// Moving the write index onto the read index empties the ring without clearing its slots.
		queueWriteIndex = queueReadIndex;
	}
}
