package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The contacts screen (feature 6), which shows the ContactImporter forms. While active is set,
 * the messaging screen returns here instead of to its own top-level list.
 */
public final class Account extends Display2 {

	public static boolean requestPending = false;
	public static boolean responsePending = false;
	public static boolean importPending = false;
	public static boolean dialing = false;
	public static boolean dialSucceeded = false;
	public static boolean active = false;
	/**
	 * Its token goes with operation 43, the imported contacts.
	 */
	public static final Profile profile = new Profile();
	private static Account instance = null;

	private Account() {
		id = 6;
	}

	/**
	 * The first call also registers the screen with Display2.
	 */
	public static Account getInstance() {
		if (instance == null) {
			instance = new Account();
			Display2.register(instance);
		}
		return instance;
	}

	public static void clear() {
		active = false;
	}

	public static void open() {
		Display3.enter(getInstance());
	}

	public final int getId() {
		return 6;
	}

	/**
	 * show sets the listeners that buildMenus hands on, so it runs first.
	 */
	public final void onEnter() {
		ContactImporter importer = ContactImporter.getInstance();
		importer.show(this, true);
		importer.buildMenus();
		setState(0, importer.rootMenu, importer.sourceOptions, null);
	}

	public final void onUpdate() {
		if (KeyInput.verticalHeld) {
			ContactImporter.getInstance().hide(this);
			Display2.exit();
		}
	}

	public final void paint(Graphics g) {
		ContactImporter.getInstance().rootMenu.paint(g);
		Display3.drawFooter(g, 17, 12);
	}

	public final void onResult(int operation, int param, short[] data) {
	}

	/**
	 * Operation 51 sends the page text that ContactImporter.sendSelectedPage has chosen.
	 */
	public final void writeOperation(int operation, DataOutputStream output) throws IOException {
		if (operation == 51) {
			Display3.writeShortArray(output, ContactImporter.getInstance().pageText);
		}
	}

	public static final class Profile {
		public short[] token = null;
	}
}
