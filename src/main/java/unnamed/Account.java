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
	 * show sets the listeners that buildMenus hands on, so it runs first. Without a source picked yet
	 * (sourceMenu is built by choice 119) the address book is loaded on the next update.
	 */
	public final void onEnter() {
		ContactImporter importer = ContactImporter.getInstance();
		importer.show(this, false);
		importer.buildMenus();
		setState(0, importer.rootMenu, importer.sourceOptions, null);
		importPending = true;
	}

	/**
	 * A list load or a consented operation 51 is sent here, because onResult runs while the request
	 * that asked for it is still busy.
	 */
	public final void onUpdate() {
		ContactImporter importer = ContactImporter.getInstance();
		if (requestPending) {
			requestPending = false;
			importer.sendSelectedPage();
		} else if (importPending) {
			importPending = false;
			// Sources 1, 3 and 4 are imported (mode 23, op 43, the header text as token); any other
			// source is the address book (mode 22, op 41).
			int mode = importer.isSourceSupported() ? 23 : 22;
			profile.token = importer.header.getContent();
			MessageList.open(this, mode);
			ServerRequest.send(this, mode == 23 ? 43 : 41, -1, BitmapFont.getGlyphRow(200));
		} else if (KeyInput.softKey2Held && ItemList.getFocused() == importer.sendMenu) {
			// The prefix box takes no latched soft key (showSendMenu), so its confirm comes here.
			ItemList.setFocus(ItemList.previous);
			onItemEvent(importer.sendMenu, 0, -1, null);
		} else if (KeyInput.softKey1Held && Display2.state != 0) {
			setState(0, importer.rootMenu, importer.sourceOptions, null);
		} else if (KeyInput.softKey1Held) {
			importer.hide(this);
			Display2.exit();
		}
	}

	/**
	 * The list of the current state, also while one of its pop-up menus has the focus.
	 */
	public final void paint(Graphics g) {
		(ItemList.hasFocusedPopup() ? ItemList.previous : ItemList.getFocused()).paint(g);
		Display3.drawSoftKeys(g, 17, 12);
	}

	/**
	 * The pop-up menus show only the entries that fit the selection.
	 */
	public final void onFocus(ItemList list) {
		if (list == ContactImporter.getInstance().actionMenu) {
			ContactImporter.getInstance().updateActionMenu();
		} else if (list == ContactImporter.getInstance().sourceOptions) {
			ContactImporter.getInstance().updateSourceOptions();
		}
	}

	/**
	 * showSendMenu turns the soft-key latch off while the prefix box is open.
	 */
	public final void onBlur(ItemList list) {
		if (list == ContactImporter.getInstance().sendMenu) {
			KeyInput.setInputEnabled(true);
		}
	}

	/**
	 * States: 0 the contact list, 1 a contact's fields, 2 the new-contact form, 3 the edit form, 4
	 * the sources. 118 deletes the selected contact (operation 145). A contact (or 101) opens its
	 * fields, a field opens the actions; 102, 104 and 105 ask for a prefix first (112 none, 113
	 * typed in sendMenu), then 105 dials and the others send the field with operation 51. 103 writes
	 * to the field (the trailing entry 107 has none to address); 104 and 105 on 107 open choiceMenu.
	 */
	public final void onItemEvent(ItemList list, int index, int value, Object data) {
		ContactImporter importer = ContactImporter.getInstance();
		if (list == importer.sourceMenu) {
			setState(0, importer.rootMenu, importer.sourceOptions, null);
			importPending = true;
		} else if (list == importer.pageMenu) {
			ItemList.setFocus(importer.actionMenu);
		} else if (list == importer.listMenu || value == 101) {
			importer.pageMenu.setData(importer.buildPageTable(importer.getCurrentRecord()), null, 0, 1);
			importer.pageMenu.values = importer.pageIds;
			setState(1, importer.pageMenu, importer.actionMenu, importer.getCurrentRecord().topRow);
		} else if (value == 106) {
			importPending = true;
		} else if (value == 114 || value == 115) {
			importer.clearInputs();
			if (value == 115) importer.restoreRecord();
			importer.softKeys.setShownAt(0, value == 114);
			importer.softKeys.setShownAt(1, value == 115);
			setState(value - 112, importer.formMenu, importer.softKeys, BitmapFont.getGlyphRow(value + 102));
		} else if (value == 116) {
			importer.createRecord();
			ServerRequest.send(this, 42, -1, BitmapFont.getGlyphRow(200));
		} else if (value == 117) {
			importer.saveRecord();
			ServerRequest.send(this, 144, -1, BitmapFont.getGlyphRow(200));
		} else if (value == 118) {
			ServerRequest.send(this, 145, -1, BitmapFont.getGlyphRow(200));
		} else if (value == 119) {
			importer.show(this, true);
			setState(4, importer.sourceMenu, null, BitmapFont.getGlyphRow(277));
		} else if (value == 103) {
			// The messaging screen's full form to the field; sending or leaving it comes back here.
			active = true;
			Display3.enter(GameScreen.getInstance());
			GameScreen.showListMenu();
			GameScreen.titleBox.setContent(importer.getCurrentPageText());
		} else if ((value == 104 || value == 105) && importer.pageMenu.getCurrentValue() == 107) {
			importer.showChoiceMenu();
		} else if (value == 102 || value == 104 || value == 105) {
			importer.showPromptMenu();
		} else if (value == 113) {
			importer.showSendMenu();
		} else if ((value == 112 || list == importer.sendMenu) && importer.actionMenu.getCurrentValue() == 105) {
			importer.dialPhone(BitmapFont.decodeText(importer.getCurrentPageText()));
		} else if (value == 112 || list == importer.sendMenu) {
			importer.sendSelectedPage();
		}
	}

	/**
	 * Operation 1 is the login, which is sent with this screen as its listener.
	 */
	public final void onResult(int operation, int param, short[] data) {
		ContactImporter importer = ContactImporter.getInstance();
		switch (operation) {
			case 41:
			case 43:
				importer.listMenu.setData(ContactImporter.collectPageNames(), null, 0, 1);
				break;
			case 42:
			case 144:
			case 145:
				setState(0, importer.rootMenu, importer.sourceOptions, null);
				importPending = true;
				break;
			case -100:
				// Consent given: the operation it was asked for (param) goes out on the next update.
				requestPending = true;
				break;
		}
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
