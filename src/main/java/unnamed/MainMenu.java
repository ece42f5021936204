/*
 * Runs a menu screen whose states are the first panel (100), two Navigator folder lists (0 and 4),
 * a link list (1), a list with the right-hand menu (2) and a text box (3), whose content goes out
 * with op 34. onUpdate treats the first soft key as back, onItemEvent opens lists or sends server
 * requests for menu picks, writeOperation fills each request, and onResult moves on once the reply
 * arrives. MessageList's static fields carry the chosen folder, link and item indices between
 * these steps.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class MainMenu extends Display2 implements ItemListener {

	private static TextInput textBox = null;
	private static boolean confirmedInFirstFolder;
	private static ItemList menuLeftList = null;
	private static ItemList menuRightList = null;
	private static ItemList menuExtraList = null;
	private static MainMenu instance = null;

	private MainMenu() {

		id = 4;
		texts = new short[][]{BitmapFont.getGlyphRow(177), BitmapFont.getGlyphRow(178)};
		indices = new int[]{20, 18};
		panel = new ItemList(texts, 0);
		panel.listener = this;
		panel.setPosition(Display3.menuX, Display3.menuY);
		panel.setHighlight(Display3.menuHighlight);
		// Each menu row carries an action code handled in onItemEvent's second switch: the left
		// menu 0, 1, 20 and 24, the right menu 20, 23 and 22, and the extra menu 21.
		menuLeftList = Display3.createMenu(new short[][]{BitmapFont.getGlyphRow(179), BitmapFont.getGlyphRow(33), BitmapFont.getGlyphRow(48), BitmapFont.getGlyphRow(310)}, new int[]{0, 1, 20, 24});
		menuLeftList.listener = this;
		menuRightList = Display3.createMenu(new short[][]{BitmapFont.getGlyphRow(48), BitmapFont.getGlyphRow(131), BitmapFont.getGlyphRow(24)}, new int[]{20, 23, 22});
		menuRightList.listener = this;
		menuExtraList = Display3.createMenu(new short[][]{BitmapFont.getGlyphRow(78)}, new int[]{21});
		menuExtraList.listener = this;
		textBox = new TextInput(Display2.sharedPages, Display2.sharedRenderer, Display3.panelX + Display3.panelPadding, 0, Display3.panelWidth - (Display3.panelPadding << 1), 0, 0);
	}

	public static MainMenu getInstance() {

		if(MainMenu.instance == null) {
			MainMenu.instance = new MainMenu();
			Display2.register(MainMenu.instance);
		}
		return instance;
	}

	public final int getId() {

		return 4;
	}

	public final void onEnter() {

		Navigator.setActive(true);
		setState(100, panel, null, BitmapFont.getGlyphRow(134));
	}

	public final void onInit() {

		panel.setShownAt(0, isFlagSet((short) 0));
		panel.setShownAt(1, isFlagSet((short) 1));
	}

	public static void close() {

		Navigator.setActive(false);
		Display2.exit();
	}

	public final void onUpdate() {

		// Back moves from states 0 and 1 to the panel, and from 2 to the folder list it came from
		// at folderIndex. From 3 it goes to the list named by Navigator's feature arg, from 4 to
		// the link list at linkIndex, and from the panel it closes the screen.
		switch (Display2.state) {
			case 0:
			case 1:
				if (KeyInput.softKey1Held) {
					setState(100, panel, null, BitmapFont.getGlyphRow(134));
					break;
				}
				break;
			case 2:
				if (KeyInput.softKey1Held) {
					Navigator.setActive(true);
					if (panel.isFirst()) {
						setState(0, Navigator.getInstance(), menuLeftList, BitmapFont.getGlyphRow(177));
						Navigator.openAt(this, 20, MessageList.folderIndex);
					}
					else {
						setState(4, Navigator.getInstance(), menuLeftList, BitmapFont.getGlyphRow(134));
						Navigator.openAt(this, 18, MessageList.folderIndex);
					}
				}
				break;
			case 3:
				if (KeyInput.softKey1Held) {
					if (Navigator.getFeatureArg() == 18) setState(4, Navigator.getInstance(), menuLeftList, BitmapFont.getGlyphRow(134));
					else if (Navigator.getFeatureArg() == 20) setState(0, Navigator.getInstance(), menuLeftList, BitmapFont.getGlyphRow(177));
					else setState(2, Navigator.getInstance(), menuRightList, BitmapFont.getGlyphRow(135));
				}
				else {
					BitmapFont.setCurrentFont(Display3.normalFont);
					Widget.dispatchInput();
				}
				break;
			case 4:
				if (KeyInput.softKey1Held) {
					setState(1, Navigator.getInstance(), null, BitmapFont.getGlyphRow(53));
					Navigator.openAt(this, 8, MessageList.linkIndex);
				}
				break;
			case 100:
				if (KeyInput.softKey1Held) close();
				break;
		}
	}

	public final void onItemEvent(ItemList list, int index, int action, Object data) {

		if (list == panel) {
			switch (index) {
				case 0:
					Navigator.open(this, 20, true);
					// The left menu is left out when the folder list is empty, so its actions are
					// not offered on an empty list.
					setState(0, Navigator.getInstance(), Navigator.getInstance().isEmpty() ? null : menuLeftList, BitmapFont.getGlyphRow(177));
					break;
				case 1:
					Navigator.open(this, 8, true);
					setState(1, Navigator.getInstance(), null, BitmapFont.getGlyphRow(53));
					break;
			}
		}
		else {
			switch (action) {
				case 0:
					ServerRequest.send(this, 33, -1, BitmapFont.getGlyphRow(142));
					break;
				case 1:
					Navigator.setActive(false);
					MessageList.folderIndex = Navigator.getIndex();
					// A confirm request is sent again when the panel row differs from the one at
					// the last confirm (the XOR) or another item is chosen; otherwise state 2 is
					// entered at once. Example: confirmed in the first folder at index 5, now in
					// the second folder at index 5: true XOR false is true, so it asks again.
					if (confirmedInFirstFolder ^ panel.isFirst() || MessageList.confirmedIndex != Navigator.getAbsoluteIndex()) {
						MessageList.confirmedIndex = -1;
						MessageList.pendingIndex = Navigator.getAbsoluteIndex();
						Navigator.open(this, 19, true);
						ServerRequest.send(MainMenu.instance, 32, -1, BitmapFont.getGlyphRow(153));
					}
					else {
						Navigator.open(this, 19, true);
						setState(2, Navigator.getInstance(), menuRightList, BitmapFont.getGlyphRow(135));
					}
					break;
				case 20:
					TextInput.setInactive(false);
					// The height is rounded to whole text lines: the free panel height divided by
					// the padded line height, plus one line. With 100 free pixels and lines of 15,
					// that gives (6 + 1) * 15 = 105.
					int boxHeight = ((Display3.panelHeight - Display3.titleHeight - Display3.panelPadding) / BitmapFont.paddedHeight + 1) * BitmapFont.paddedHeight;
					// The shift binds after the subtraction, so this centres the box by halving
					// panelHeight - boxHeight.
					final int boxTopY = Display3.panelY + (Display3.panelHeight - boxHeight >> 1);
					textBox.clearContent();
					textBox.setPosY(boxTopY);
					textBox.setHeight(boxHeight, false);
					textBox.show();
					textBox.unlink();
					setState(3, null, menuExtraList, BitmapFont.getGlyphRow(144));
					break;
				case 21:
					ServerRequest.send(this, 34, -1, BitmapFont.getGlyphRow(145));
					break;
				case 22:
					ServerRequest.send(MainMenu.instance, 32, -1, BitmapFont.getGlyphRow(153));
					break;
				case 23:
					ServerRequest.send(MainMenu.instance, 35, -1, BitmapFont.getGlyphRow(154));
					break;
				case 24:
					Navigator.setActive(true);
					break;
			}
		}
	}

	public final boolean isBusy() {

		switch (Display2.state) {
			case 1:
				// In state 1 the chosen link's codes become the folder to open. Op 31 loads it
				// only when it is not the same array as the one already loaded; otherwise state 4
				// is entered at once.
				MessageList.folderCodes = ((ImageLabelItem) Navigator.getCurrent()).codes;
				MessageList.linkIndex = Navigator.getIndex();
				Navigator.open(this, 18, true);
				if (MessageList.folderCodes != MessageList.loadedFolderCodes)
					ServerRequest.send(MainMenu.instance, 31, -1, BitmapFont.getGlyphRow(152));
				else setState(4, Navigator.getInstance(), menuLeftList, BitmapFont.getGlyphRow(134));
				return true;
			case 4:
				ServerRequest.send(this, MessageList.bannerOp, -1, BitmapFont.getGlyphRow(142));
				return true;
		}
		return false;
	}

	public final void writeOperation (int opCode, DataOutputStream out) throws IOException {

		// Every op from 31 to 35 starts with the folder codes, or null while the first panel row
		// is active.
		switch (opCode) {
			case 31:
				Display3.writeShortArray(out, (panel.isFirst() ? null : MessageList.folderCodes));
				break;
			case 32:
				Display3.writeShortArray(out, (panel.isFirst() ? null : MessageList.folderCodes));
				out.writeShort(MessageList.pendingIndex);
				break;
			case 33:
				Display3.writeShortArray(out, (panel.isFirst() ? null : MessageList.folderCodes));
				out.writeShort(Navigator.getAbsoluteIndex());
				out.writeShort(Navigator.getCount());
				break;
			case 34:
				Display3.writeShortArray(out, (panel.isFirst() ? null : MessageList.folderCodes));
				// In folder 19 the pending index is sent instead of the selected id.
				out.writeShort(Navigator.getFeatureArg() != 19 ? Navigator.getAbsoluteIndex() : MessageList.pendingIndex);
				Display3.writeShortArray(out, textBox.getContent());
				break;
			case 35:
				Display3.writeShortArray(out, (panel.isFirst() ? null : MessageList.folderCodes));
				out.writeShort(MessageList.pendingIndex);
				out.writeShort(Navigator.getAbsoluteIndex());
				break;
			case 16:
				// The categories take over list mode 8 from the media sets, which then load again.
				MediaPlayerScreen.queuedId = -1;
				Display3.writeShortArray(out, (short[]) null);
				Display3.writeShortArray(out, (short[]) null);
				break;
			case 18:
				// Op 18 sends the codes of the focused Navigator item, so that item must be an
				// ImageLabelItem or the cast fails.
				Display3.writeShortArray(out, ((ImageLabelItem) Navigator.getCurrent()).codes);
				out.writeShort(Navigator.getCount());
				break;
		}
	}

	public final void onResult(int opCode, int param, short[] data) {

		switch (opCode) {
			case 31:
				// A reply in state 0 stays in that list; from any other state the codes just
				// requested are marked as loaded, so isBusy skips loading that folder again.
				if (Display2.state != 0) {
					MessageList.loadedFolderCodes = MessageList.folderCodes;
					setState(4, Navigator.getInstance(), menuLeftList, BitmapFont.getGlyphRow(134));
				}
				else setState(0, Navigator.getInstance(), menuLeftList, BitmapFont.getGlyphRow(177));
				MessageList.confirmedIndex = -1;
				break;
			case 32:
				MessageList.confirmedIndex = MessageList.pendingIndex;
				setState(2, Navigator.getInstance(), menuRightList, BitmapFont.getGlyphRow(135));
				// Storing the active panel row lets action 1 in onItemEvent tell whether a new
				// confirm is needed.
				confirmedInFirstFolder = panel.isFirst();
				break;
			case 34:
				if (Navigator.getFeatureArg() == 18) setState(4, Navigator.getInstance(), menuLeftList, BitmapFont.getGlyphRow(134));
				else if (Navigator.getFeatureArg() == 20) setState(0, Navigator.getInstance(), menuLeftList, BitmapFont.getGlyphRow(177));
				else setState(2, Navigator.getInstance(), menuRightList, BitmapFont.getGlyphRow(135));
				textBox.clearContent();
				Display3.showMessage(BitmapFont.getGlyphRow(158), (byte) 0, -1);
				break;
			case 35:
				MessageList.removeCurrent();
				Display3.showMessage(BitmapFont.getGlyphRow(159), (byte) 0, -1);
				break;
			case 33:
				Navigator.layoutPicture();
				break;
			case 18:
				Navigator.layoutPicture();
				break;
		}
	}

	public final void onResultFlagged(int opCode, int param, short[] data, boolean failed) {

		switch (opCode) {
			case 31:
				// After op 31 the link list reopens at linkIndex unless the first panel row is
				// active; after op 32, when state 2 was not reached, the folder list reopens at
				// folderIndex.
				if (!panel.isFirst())
					Navigator.openAt(this, 8, MessageList.linkIndex);
				break;
			case 32:
				if (Display2.state != 2) {
					Navigator.setActive(true);
					Navigator.openAt(this, panel.isFirst() ? 20 : 18, MessageList.folderIndex);
				}
				break;
		}
		// The base handler runs after the screen's own handling for every op code.
		super.onResultFlagged(opCode, param, data, failed);
	}

	public final void paint (Graphics g) {

		// States 0, 1, 2 and 4 draw only the Navigator list; the panel and text box states also
		// draw their own soft key labels.
		switch (Display2.state) {
			case 0:
			case 1:
			case 2:
			case 4:
				Navigator.getInstance().paint(g);
				break;
			case 100:
				panel.paint(g);
				Display3.drawSoftKeys(g, 17, 12);
				break;
			case 3:
				Display3.drawFrame(g, Display3.panelX, Display3.panelY, Display3.panelWidth, Display3.panelHeight, 0);
				textBox.paint(g);
				Display3.drawSoftKeys(g, 17, 0);
				break;
		}
	}
}
