/*
 * Runs one screen as a state machine on Display2.state: a settings root (0), Navigator lists (1,
 * 2, 6, 7), text editors (3, 4, 8, 9, 10) and a main menu (100). onItemEvent turns menu picks into
 * state changes or ServerRequest sends. writeOperation writes each request's payload, and onResult
 * and onResultFlagged pick the next state once the request finishes. onUpdate treats soft key 1 as
 * back in every state and passes other input to the focused widget. All widgets and the saved
 * cursor values are static and shared by the single instance that getInstance returns.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ComposeScreen extends Display2 implements ItemListener {

	/**
	 * Holds the column whose replies onResult case 10 last loaded. It is -1 after a board reload
	 * (case 7), so choosing the same column again skips the request only while the board is
	 * unchanged.
	 */
	private static int pendingSlot = -1;
	/**
	 * onItemEvent cases 2 and 6 capture these: savedCol from getAbsoluteIndex, savedRow from
	 * getCount, savedSlot from getIndex. writeOperation sends savedCol and savedRow, case 11
	 * stores them as record coords, and savedSlot reopens the topic list at that index.
	 */
	private static int savedRow = -1;
	private static int savedCol = -1;
	private static int savedSlot = -1;

	private ComposeScreen() {
		// Matches the value getId returns.
		id = 3;

		// Board preview
		mainPanel = new ItemList();
		mainPanel.wrap = false;
		mainPanel.listener = this;
		mainPanel.setBounds(-1, -1, panelWidth, panelHeight);
		mainPanel.setPadX(Display3.marginX >> 1);
		mainPanel.setPadY(Display3.marginY >> 1);
		mainPanel.setScrollable(true);
		mainPanel.setPosition(0, 0);

		// Start menu
		startMenu = Display3.createMenu(new short[][]{BitmapFont.getGlyphRow(40)}, null);
		startMenu.listener = this;

		// Options menu
		optionsMenu = new ItemList(new short[][]{BitmapFont.newlineSeq}, 1);
		// rebuildList replaces these values with MessageList.selectionRows.
		optionsMenu.values = new int[]{0, 1, 2, 3};
		int optW = 45 * Settings.screenWidth / 100;
		optionsMenu.setBounds(-1, -1, optW, Display3.fieldHeight);
		optionsMenu.layout(BitmapFont.getGlyphRow(6), 2);
		optionsMenu.listener = this;

		slider = new TextInput(0, 0, optW, Display3.fieldHeight, 100);
		slider.layout(BitmapFont.getGlyphRow(4), 2);

		commandBar = new ItemList();
		commandBar.rowSpacing = 0;

		// Label above the board
		Widget spacer = new Widget();
		spacer.vGap = 3;
		spacer.layout(BitmapFont.getGlyphRow(7), 0);

		commandBar.setChildren(new Widget[]{spacer, mainPanel}, 0, 1);
		commandBar.hasDefault = true;
		// Row 0 is the label and cannot be selected, so defaultIndex 1 points focus at the board.
		commandBar.setEnabledAt(0, false);
		commandBar.defaultIndex = 1;
		commandBar.wrap = false;

		rootMenu = new ItemList();
		rootMenu.rowSpacing = Display3.menuSpacing;
		rootMenu.setChildren(new Widget[]{optionsMenu, slider, commandBar}, 0, 1);
		rootMenu.setPosition(-2, -3);
		// The board row (index 2) stays disabled until onResult case 7 fills the board, enables it
		// and selects it.
		rootMenu.setEnabledAt(2, false);

		// Back menu
		backMenu = Display3.createMenu(new short[][]{BitmapFont.getGlyphRow(0)}, new int[]{12});
		backMenu.listener = this;

		// Save menu
		saveMenu = Display3.createMenu(new short[][]{
			BitmapFont.getGlyphRow(24), BitmapFont.getGlyphRow(33), 
			BitmapFont.getGlyphRow(34), BitmapFont.getGlyphRow(48)},
			new int[]{1, 2, 5, 6});
		saveMenu.listener = this;

		// Load menu
		loadMenu = Display3.createMenu(new short[][]{
			BitmapFont.getGlyphRow(24), BitmapFont.getGlyphRow(48)},
			new int[]{13, 6});
		loadMenu.listener = this;

		// Confirm save
		confirmMenu = Display3.createMenu(new short[][]{
			BitmapFont.getGlyphRow(49), BitmapFont.getGlyphRow(35)}, null);
		// These values match cmd cases in onItemEvent: 3 builds a new record and sends request 6,
		// while 10 only builds the record.
		confirmMenu.values = new int[]{3, 10};
		confirmMenu.listener = this;

		// Confirm delete
		deleteMenu = Display3.createMenu(new short[][]{
			BitmapFont.getGlyphRow(49), BitmapFont.getGlyphRow(35)}, null);
		// Same pattern for records of type 12: 4 also sends request 12, while 11 only builds the
		// record.
		deleteMenu.values = new int[]{4, 11};
		deleteMenu.listener = this;

		// Main menu list
		panel = new ItemList(new short[][]{
			BitmapFont.getGlyphRow(40), BitmapFont.getGlyphRow(54),
			BitmapFont.getGlyphRow(59), BitmapFont.getGlyphRow(60)}, 0, 1);
		panel.setPosition(Display3.menuX, Display3.menuY);
		// These match onItemEvent: 7 opens the settings root, 5 the new-entry editor, and 8 and 9
		// the two Navigator lists.
		panel.values = new int[]{7, 5, 8, 9};
		panel.listener = this;
		panel.setHighlight(Display3.menuHighlight);

		// Text inputs for metadata editing
		int margin = Display3.boxY + Display3.boxPaddingY + 10;
		// The two label-and-input rows start 10 pixels inside the box padding, and each following
		// row sits fieldHeight + 7 lower.
		int lineH = Display3.fieldHeight + 7;
		short[] nameLabel = BitmapFont.getGlyphRow(61);
		short[] descLabel = BitmapFont.getGlyphRow(62);
		int labelW = BitmapFont.measureText(nameLabel) + 5;
		int inputW = Display3.boxWidth - labelW - (Display3.boxPaddingX << 1);
		int inputX = Display3.boxContentX + labelW;

		titleField = new TextInput(inputX, margin, inputW, Display3.fieldHeight, 100);
		titleField.layout(nameLabel, 2);

		margin += lineH;

		valueField = new TextInput(inputX, margin, inputW, Display3.fieldHeight, 100);
		// hGap fills the width difference between the two labels, so the description input starts
		// at the same inputX as the title input.
		valueField.hGap = labelW - BitmapFont.measureText(descLabel);
		valueField.layout(descLabel, 2);

		// Description area below the two fields, rounded up to whole lines
		int descY = margin + Display3.fieldHeight + 5;
		separatorY = descY;
		int avail = Display3.boxY + Display3.boxHeight - descY - Display3.bottomBarHeight - Display3.marginY;
		// Rounds the available height down to whole padded lines and adds one more line. For
		// example, 100 pixels at 12 per line gives (8+1)*12 = 108.
		descAreaHeight = (avail / BitmapFont.paddedHeight + 1) * BitmapFont.paddedHeight;
		// Centres the description area between descY and the bottom of the box.
		descAreaY = descY + (Display3.boxY + Display3.boxHeight - descY - descAreaHeight >> 1);
		// This one footer serves both layouts: cases 5 and 6 move it with setPosY and setHeight to
		// the description area or to the full box.
		footer = new TextInput(Display2.sharedPages, Display2.sharedRenderer, Display3.boxContentX, descAreaY, Display3.boxContentWidth, descAreaHeight, 0);

		// Text area filling the whole box
		avail = Display3.boxHeight - Display3.bottomBarHeight - Display3.marginY;
		// Uses the same rounding over the whole box. onItemEvent case 6 and isBusy state 7 use
		// this layout to show the footer alone.
		editAreaHeight = (avail / BitmapFont.paddedHeight + 1) * BitmapFont.paddedHeight;
		editAreaY = Display3.boxY + (Display3.boxHeight - editAreaHeight >> 1);
	}

	public static ComposeScreen getInstance() {
		// Built and registered with Display2 on the first call only, so later calls return the
		// same object.
		if (instance == null) {
			instance = new ComposeScreen();
			Display2.register(instance);
		}
		return instance;
	}

	public final int getId() {
		return 3;
	}

	public final void onEnter() {
		// Without option values the list cannot be built. The message with id 105 leads to
		// onResult case 105, which calls rebuildList.
		if (MessageList.selectionRows == null) {
			ServerRequest.send(this, 105, -1, BitmapFont.getGlyphRow(268));
			return;
		}
		rebuildList();
	}

	private void rebuildList() {
		// Loads the selection table and its values into the options list, lays it out again at 45
		// percent of the screen width, then shows the main menu.
		optionsMenu.setData(MessageList.selectionTable, null, 1, 1);
		optionsMenu.values = MessageList.selectionRows;
		int optW = 45 * Settings.screenWidth / 100;
		optionsMenu.setBounds(-1, -1, optW, Display3.fieldHeight);
		optionsMenu.layout(BitmapFont.getGlyphRow(6), 2);
		setState(100, panel, null, BitmapFont.getGlyphRow(13));
	}

	public final void onUpdate() {
		switch (Display2.state) {
			case 0:
				// pendingConfirm is set by onResult case 7. It is consumed on the next update, so
				// the request runs at most once per load.
				if (pendingConfirm) {
					pendingConfirm = false;
					// Opens the topic list straight away only when the first option is selected,
					// and shows saveMenu item 2 in that case.
					if (optionsMenu.isFirst()) {
						Navigator.open(this, 5, true);
						saveMenu.setShownAt(2, true);
						ServerRequest.send(this, 5, -1, BitmapFont.getGlyphRow(102));
					}
				} else if (KeyInput.softKey1Held) {
					// Back from the root goes to the main menu with key input disabled and reset,
					// and with text inputs made inactive.
					setState(100, panel, null, BitmapFont.getGlyphRow(13));
					KeyInput.setInputEnabled(false);
					KeyInput.resetKeyState();
					TextInput.setInactive(true);
				}
				break;

			case 1:
				if (KeyInput.softKey1Held) {
					setState(0, rootMenu, startMenu, BitmapFont.getGlyphRow(13));
					TextInput.setInactive(false);
				}
				break;

			case 2:
				if (KeyInput.softKey1Held) {
					// Reopens the topic list at savedSlot, so backing out of replies lands on the
					// topic captured in case 2 or 6.
					Navigator.openAt(this, 5, savedSlot);
					setState(1, Navigator.getInstance(), saveMenu, BitmapFont.getGlyphRow(103));
				}
				break;

			case 3:
			case 8:
			case 10:
				if (KeyInput.softKey1Held) {
					// Leave editing; a draft kept through row 35 stays in its local list
					MessageList.clearPending();
					titleField.clearContent();
					valueField.clearContent();
					footer.clearContent();
					TextInput.setInactive(true);

					// isBusy sets state 8 when it opens an entry from list 6. State 10 comes from
					// the main menu and state 3 from the topic list, so each one returns to where
					// it started.
					if (Display2.state == 8) {
						MessageList.dirty = true;
						setState(6, Navigator.getInstance(), backMenu, BitmapFont.getGlyphRow(59));
					} else if (Display2.state == 10) {
						setState(100, panel, null, BitmapFont.getGlyphRow(13));
					} else {
						setState(1, Navigator.getInstance(), saveMenu, BitmapFont.getGlyphRow(103));
					}
				} else {
					// Any other key goes to the focused widget, with the small font current.
					BitmapFont.setCurrentFont(Display3.smallFont);
					Widget.dispatchInput();
				}
				break;

			case 4:
			case 9:
				if (KeyInput.softKey1Held) {
					// Leave editing; a draft kept through row 35 stays in its local list
					MessageList.clearPending();
					footer.clearContent();
					TextInput.setInactive(true);

					if (Display2.state == 9) {
						MessageList.dirty = true;
						// List 7 is shown without a back menu once the Navigator holds no entries.
						setState(7, Navigator.getInstance(), Navigator.getInstance().isEmpty()
								? null : backMenu, BitmapFont.getGlyphRow(60));
					} else if (Navigator.getFeatureArg() == 6) {
						setState(2, Navigator.getInstance(), loadMenu, BitmapFont.getGlyphRow(104));
					} else {
						Navigator.openAt(this, 5, savedSlot);
						setState(1, Navigator.getInstance(), saveMenu, BitmapFont.getGlyphRow(103));
					}
				} else {
					BitmapFont.setCurrentFont(Display3.smallFont);
					Widget.dispatchInput();
				}
				break;

			case 6:
			case 7:
				if (KeyInput.softKey1Held) {
					setState(100, panel, null, BitmapFont.getGlyphRow(13));
				}
				break;

			case 100: {
				// Back from the main menu leaves the screen.
				if (KeyInput.softKey1Held) Display2.exit();
				break;
			}
		}
	}

	public final void onItemChanged(ItemList list, int index) {
	}

	public final void onItemEvent(ItemList source, int index, int cmd, Object arg) {
		if (source == startMenu || source == optionsMenu) {
			// Settings changed from the root screen: store them and show feedback
			MessageList.setSelection(optionsMenu.getCurrentValue(), slider.getContent());
			// onResult case 7 refills the board and enables it. onResultFlagged returns to the
			// root whatever the result.
			ServerRequest.send(this, 7, -1, BitmapFont.getGlyphRow(105));
			return;
		}
		switch (cmd) {
			case 1:
				// Opens the topic list, then requests it. writeOperation case 5 sends the board's
				// current object as the payload.
				Navigator.open(this, 5, true);
				ServerRequest.send(this, 5, -1, BitmapFont.getGlyphRow(102));
				break;
			case 2:
				// The cursor is captured before the request, so writeOperation and later returns can
				// use the position chosen now.
				savedCol = Navigator.getAbsoluteIndex();
				savedRow = Navigator.getCount();
				savedSlot = Navigator.getIndex();
				Navigator.open(this, 6, true);
				// pendingSlot equals savedCol only after onResult case 10 has loaded this column.
				// In that case the view opens directly; otherwise the message triggers the load.
				if (pendingSlot != savedCol) {
					ServerRequest.send(this, 10, -1, BitmapFont.getGlyphRow(106));
				} else {
					setState(2, Navigator.getInstance(), loadMenu, BitmapFont.getGlyphRow(107));
				}
				break;
			case 3:
			case 10: {
				// Fills a new type-11 record with the current date, the title and the footer text.
				// Only cmd 3 sends request 6, and its result clears the fields and leaves the
				// editor.
				ItemView rec = MessageList.createMessage((byte) 11);
				rec.note = BitmapFont.encodeString(Display2.getDateText());
				rec.title = titleField.getContent();
				rec.body = footer.getContent();
				rec.layoutDirty = true;
				if (cmd == 3) {
					ServerRequest.send(this, 6, -1, BitmapFont.getGlyphRow(109));
				}
				break;
			}
			case 4:
			case 11: {
				ItemView rec = MessageList.createMessage((byte) 12);
				// coords are set only when the record has none, so a record that already has
				// coords keeps them.
				if (rec.coords == null) {
					rec.coords = new short[2];
					rec.coords[0] = (short) savedCol;
					rec.coords[1] = (short) savedRow;
				}
				rec.description = (short[]) mainPanel.getCurrentObject();
				rec.note = BitmapFont.encodeString(Display2.getDateText());
				rec.body = footer.getContent();
				rec.layoutDirty = true;
				if (cmd == 4) {
					ServerRequest.send(this, 12, -1, BitmapFont.getGlyphRow(110));
				}
				break;
			}
			case 5:
				TextInput.setInactive(false);
				Navigator.setActive(false);
				TextInput.link(new TextInput[]{titleField, valueField, footer});
				Display2.sharedRenderer.reset();
				footer.setPosY(descAreaY);
				footer.setHeight(descAreaHeight, false);
				// The title is prefilled with glyph row 108, a -1 code and the current date.
				titleField.setContent(BitmapFont.joinCodes(new short[][]{
						BitmapFont.getGlyphRow(108), {-1}, BitmapFont.encodeString(
								Display2.getDateText())}));
				titleField.show();
				// The main menu gives state 10, and any other source gives 3. This decides where
				// back and request 6 return.
				setState(source == panel ? 10 : 3, null, confirmMenu, BitmapFont.getGlyphRow(34));
				break;
			case 6:
				TextInput.setInactive(false);
				// From the topics (saveMenu) the cell is the selected topic. From its replies
				// (loadMenu) the Navigator holds replies, so the topic kept by case 2 stays the cell.
				if (source == saveMenu) {
					savedCol = Navigator.getAbsoluteIndex();
					savedRow = Navigator.getCount();
					savedSlot = Navigator.getIndex();
				}
				Navigator.setActive(false);
				Display2.sharedRenderer.reset();
				// Unlike case 5, the footer fills the whole box and no title row is shown.
				footer.setPosY(editAreaY);
				footer.setHeight(editAreaHeight, false);
				footer.show();
				footer.onFocus();
				setState(4, null, deleteMenu, BitmapFont.getGlyphRow(48));
				break;
			case 7:
				TextInput.setInactive(false);
				setState(0, rootMenu, startMenu, BitmapFont.getGlyphRow(40));
				break;
			case 8:
				// isBusy later sees state 6 and loads the chosen entry into the title editor.
				setState(6, Navigator.getInstance(), backMenu, BitmapFont.getGlyphRow(59));
				Navigator.open(this, 11, true);
				break;
			case 9:
				setState(7, Navigator.getInstance(), backMenu, BitmapFont.getGlyphRow(60));
				// isBusy later sees state 7 and loads the chosen entry's body into the full-box
				// editor.
				Navigator.open(this, 12, true);
				break;
			case 12:
				Navigator.closeAll();
				break;
			case 13:
				ServerRequest.send(this, 10, -1, BitmapFont.getGlyphRow(106));
				break;
			// Any other cmd reopens the topic list. It is fetched again only when the board cursor
			// has moved since onResult case 5 stored lastIndex.
			default:
				Navigator.open(this, 5, true);
				if (mainPanel.index != lastIndex) {
					ServerRequest.send(this, 5, -1, BitmapFont.getGlyphRow(102));
				} else {
					setState(1, Navigator.getInstance(), saveMenu, BitmapFont.getGlyphRow(103));
				}
				break;
		}
	}

	public final boolean isBusy() {
		// In states 6 and 7 this loads MessageList's current record into an editor, moves on to
		// state 8 or 9 and returns true; any other state returns false. Because the state changes,
		// each selection is loaded once.
		switch (Display2.state) {
			case 6: {
				// Load the selected entry for editing
				ItemView rec = MessageList.selectCurrent();
				TextInput.link(new TextInput[]{titleField, valueField, footer});
				footer.setPosY(descAreaY);
				footer.setHeight(descAreaHeight, false);
				titleField.setContent(rec.title);
				footer.setContent(rec.body);
				titleField.show();
				setState(8, null, confirmMenu, BitmapFont.getGlyphRow(34));
				TextInput.setInactive(false);
				return true;
			}
			case 7: {
				// Show existing content
				footer.setPosY(editAreaY);
				footer.setHeight(editAreaHeight, false);
				footer.show();
				footer.onFocus();
				footer.setContent(MessageList.selectCurrent().body);
				setState(9, null, deleteMenu, BitmapFont.getGlyphRow(48));
				TextInput.setInactive(false);
				return true;
			}
			default:
				return false;
		}
	}

	/**
	 * Requests 5 and 8 send the board's current short array. Requests 10 and 11 also send savedCol
	 * and savedRow, and writeShort keeps only their low 16 bits.
	 */
	public final void writeOperation(int slot, DataOutputStream out) throws IOException {
		switch (slot) {
			case 5:
			case 8:
				Display3.writeShortArray(out, (short[]) mainPanel.getCurrentObject());
				break;
			case 10:
			case 11:
				Display3.writeShortArray(out, (short[]) mainPanel.getCurrentObject());
				out.writeShort(savedCol);
				out.writeShort(savedRow);
				break;
		}
	}

	public final void onResult(int operation, int param, short[] data) {
		switch (operation) {
			case 5:
				setState(1, Navigator.getInstance(), saveMenu, BitmapFont.getGlyphRow(103));
				// Remembering the board index lets onItemEvent's default path skip a second fetch
				// for the same cell.
				lastIndex = mainPanel.index;
				saveMenu.setShownAt(2, optionsMenu.isFirst());
				break;
			case 6:
				titleField.clearContent();
				valueField.clearContent();
				footer.clearContent();
				TextInput.setInactive(true);
				// Chooses the next state from the editor state by the same rule as the back path
				// in onUpdate, then shows message row 111.
				if (Display2.state == 8) {
					setState(6, Navigator.getInstance(), backMenu, BitmapFont.getGlyphRow(59));
				} else if (Display2.state == 10) {
					setState(100, panel, null, BitmapFont.getGlyphRow(13));
				} else {
					setState(1, Navigator.getInstance(), saveMenu, BitmapFont.getGlyphRow(103));
				}
				Display3.showMessage(BitmapFont.getGlyphRow(111), (byte) 0, -1);
				break;
			case 7:
				// A new board invalidates the cached cell and reply column, so the next picks
				// fetch again.
				lastIndex = -1;
				pendingSlot = -1;
				mainPanel.setData(MessageList.getPanelLabels(), null, 0, 1);
				mainPanel.setBounds(-1, -1, panelWidth, panelHeight);
				mainPanel.setPadX(Display3.marginX >> 1);
				mainPanel.setPadY(Display3.marginY >> 1);
				mainPanel.objects = MessageList.getPanelCodes();
				rootMenu.select(2);
				rootMenu.setEnabledAt(2, true);
				// onUpdate state 0 reads this flag on the next update.
				pendingConfirm = optionsMenu.isFirst();
				break;
			case 10:
				setState(2, Navigator.getInstance(), loadMenu, BitmapFont.getGlyphRow(107));
				// Recording the column lets onItemEvent case 2 open these replies again without a
				// new request.
				pendingSlot = savedCol;
				break;
			case 12: {
				footer.clearContent();
				TextInput.setInactive(true);
				if (Display2.state == 9) {
					setState(7, Navigator.getInstance(), backMenu, BitmapFont.getGlyphRow(60));
				} else if (Navigator.getFeatureArg() == 6) {
					setState(2, Navigator.getInstance(), loadMenu, BitmapFont.getGlyphRow(104));
				} else {
					Navigator.openAt(this, 5, savedSlot);
					setState(1, Navigator.getInstance(), saveMenu, BitmapFont.getGlyphRow(103));
				}
				Display3.showMessage(BitmapFont.getGlyphRow(112), (byte) 0, -1);
				break;
			}
			case 105:
				rebuildList();
				break;
		}
	}

	public final void onResultFlagged(int operation, int param, short[] data, boolean failed) {
		// Operation 7 returns to the root whatever failed says. Operation 10 reopens the topic
		// list at savedSlot only while still in state 1. The base handler runs last in every case.
		if (operation == 7) {
			Widget.hideActive();
			TextInput.setInactive(false);
			setState(0, rootMenu, startMenu, BitmapFont.getGlyphRow(40));
		} else if (operation == 10 && Display2.state == 1) {
			Navigator.openAt(this, 5, savedSlot);
		}
		super.onResultFlagged(operation, param, data, failed);
	}

	public final void paint(Graphics g) {
		int sw = Settings.screenWidth;
		int sh = Settings.screenHeight;
		g.setClip(0, 0, sw, sh);

		switch (Display2.state) {
			case 0:
				rootMenu.paint(g);
				// The clip is reset again after rootMenu paints, so the soft keys draw against the
				// full screen.
				g.setClip(0, 0, sw, sh);
				if (optionsMenu.isActive()) {
					// The right soft-key label depends on which root child is active.
					Display3.drawSoftKeys(g, 17, 40);
				} else if (slider.isActive()) {
					Display3.drawSoftKeys(g, 17, 0);
				} else if (mainPanel.isActive()) {
					Display3.drawSoftKeys(g, 17, 12);
				} else {
					Display3.drawSoftKeys(g, 17, 40);
				}
				break;

			case 1:
			case 2:
			case 6:
			case 7:
				Navigator.getInstance().paint(g);
				break;

			case 8:
			case 3:
			case 9:
			case 4:
			case 10:
				Display3.drawFrame(g, Display3.boxX, Display3.boxY, Display3.boxWidth, Display3.boxHeight, 0);
				// Only the description layout (states 3, 8, 10) shows the two inputs and the
				// separator. States 4 and 9 show the footer alone.
				if (Display2.state == 3 || Display2.state == 8 || Display2.state == 10) {
					titleField.paint(g);
					valueField.paint(g);
					Display3.drawSeparator(g, Display3.boxContentX, separatorY, Display3.separatorWidth);
				}
				footer.paint(g);
				Display3.drawSoftKeys(g, 17, 0);
				break;

			case 100:
				panel.paint(g);
				Display3.drawSoftKeys(g, 17, 12);
				break;
		}
	}

	// Singleton
	private static ComposeScreen instance = null;

	// Menus
	private static ItemList rootMenu = null;
	private static ItemList startMenu = null;
	private static ItemList optionsMenu = null;
	private static TextInput slider = null;
	private static ItemList commandBar = null;
	private static ItemList mainPanel = null;
	private static ItemList backMenu = null;
	private static ItemList saveMenu = null;
	private static ItemList loadMenu = null;
	private static ItemList confirmMenu = null;
	private static ItemList deleteMenu = null;

	// State
	private static boolean pendingConfirm = false;
	/**
	 * Board index at the last topic-list load; -1 after a board reload.
	 */
	private static int lastIndex = -1;

	// Layout
	private static int panelWidth = 80 * Settings.screenWidth / 100;
	/**
	 * Compact layouts use 25 percent of the screen height, screens wider than 176 use 40 percent
	 * and others 35 percent. A 208-pixel height at 35 percent gives 72.
	 */
	private static int panelHeight = (Display3.compactLayout ? 25 : Settings.screenWidth > 176 ? 40 : 35) * Settings.screenHeight / 100;

	// Text inputs
	private static TextInput titleField = null;
	private static TextInput valueField = null;
	private static TextInput footer = null;
	/**
	 * These geometry values are computed once in the constructor and read when the footer is
	 * repositioned.
	 */
	private static int descAreaY;
	private static int descAreaHeight;
	private static int separatorY;
	private static int editAreaHeight;
	private static int editAreaY;
}
