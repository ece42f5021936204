package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connection;

/**
 * Session and account state: the user's name and slot, and the tokens the server hands out. It
 * is kept in the record store between runs, together with the message lists, their keys and the
 * feature flags.
 */
public final class SaveManager implements ActionListener {

	/**
	 * The account name that keys the unread counts and the lists the heartbeat marks; empty while
	 * the client has no account name of its own, as the heartbeat sends it.
	 */
	public static String currentName = "";
	public static String currentInfo = null;
	public static int activeSlot = 0;
	public static int activeId = 0;
	/**
	 * The user's own address, which reply-all leaves out.
	 */
	public static String ownAddress = null;
	/**
	 * When set, ServerRequest.init starts the alert heartbeat; isAlertEnabled makes it periodic.
	 */
	public static boolean heartbeatEnabled = true;
	private static boolean alertEnabled = true;
	/**
	 * Consent token of the new-format operations (-100, 51 to 54); null until consent is given.
	 */
	public static short[] savedFlags = null;
	public static short[] savedTags = null;
	public static short[] initialTags = null;
	/**
	 * Tags staged until the consent dialog is confirmed.
	 */
	public static short[] stagedTags = null;
	/**
	 * Session token of the old-format operations, sent back with every request.
	 */
	private static short[] data = null;
	private static short[] records = null;
	private static short[] extras = null;
	public static int pendingId = 0;
	public static short[] savedSummary = null;
	public static Hashtable knownIds = new Hashtable();

	private static final SaveManager instance = new SaveManager();

	private SaveManager() {
	}

	public static boolean isAlertEnabled() {
		return alertEnabled;
	}

	public static void setCurrentData(short[] token) {
		data = token;
	}

	public static short[] currentData() {
		return data;
	}

	public static short[] currentRecords() {
		return records;
	}

	public static short[] currentExtras() {
		return extras;
	}

	/**
	 * Operation 1 answers with the feature flags, in the layout Display2.readState reads, then the
	 * user's own address.
	 */
	public static void loadMenus(DataInputStream input) throws IOException {
		Display2.readState(input);
		ownAddress = readValue(input);
	}

	/**
	 * The heartbeat reply lists the lists that have news: a count, then per entry the account
	 * name, slot and mode. Each one is marked for reload.
	 */
	public static void loadResults(DataInputStream input) throws IOException {
		for (short n = input.readShort(), i = 0; i < n; ++i) {
			String name = input.readUTF();
			short slot = input.readShort();
			MessageList.addKey(name, slot, input.readShort());
		}
	}

	/**
	 * Asks the server for the session and the feature flags (operation 1).
	 */
	public static void login() {
		ServerRequest.send(Account.getInstance(), 1, -1, BitmapFont.getGlyphRow(200));
	}

	public static void load() {
		Storage.load("STATE", 1, instance);
	}

	public static void save() {
		Storage.save("STATE", 1, instance);
	}

	public final void configure(Connection connection) throws Exception {
	}

	/**
	 * Writes the session fields, then the message lists, their keys and the feature flags.
	 * MessageList.save empties the lists, so this runs only at shutdown.
	 */
	public final void writeRequest(DataOutputStream output) throws IOException {
		Display3.writeValue(output, currentName);
		output.writeShort(activeSlot);
		output.writeInt(activeId);
		Display3.writeValue(output, ownAddress);
		Display3.writeShortArray(output, data);
		Display3.writeShortArray(output, savedFlags);
		Display3.writeShortArray(output, savedTags);
		MessageList.save(output);
		MessageList.saveKeys(output);
		Display2.writeState(output);
	}

	/**
	 * Reads what writeRequest writes. An empty address reads back as null. The features must be
	 * registered first, for Display2.readState.
	 */
	public final void handleResponse(DataInputStream input) throws IOException {
		currentName = input.readUTF();
		activeSlot = input.readShort();
		activeId = input.readInt();
		ownAddress = readValue(input);
		data = Display3.readShortArray(input);
		savedFlags = Display3.readShortArray(input);
		savedTags = Display3.readShortArray(input);
		MessageList.load(input);
		MessageList.loadKeys(input);
		Display2.readState(input);
	}

	private static String readValue(DataInputStream input) throws IOException {
		String value = input.readUTF();
		return value.length() == 0 ? null : value;
	}
}
