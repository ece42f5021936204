/*
 * Runs one server operation at a time and polls for alerts. send stores the listener, operation
 * and parameter in static fields and starts a worker on the single instance; run passes that
 * instance to HttpClient.request, whose configure, writeRequest and handleResponse callbacks build
 * the request from those fields and parse the reply, and run then reports to the listener and
 * clears busy. A nested HeartbeatTask on a Timer posts to alertUrl and skips its turn while busy
 * is set. A reply with result 12 parks the current request, and a later operation 30 restores it.
 */
package unnamed;

import com.privebex.mtclient.core.Midlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;

public final class ServerRequest implements ActionListener, Runnable {

	/**
	 * Set by send and cleared in run's finally or by cancel; while it is true, send drops new
	 * requests and the heartbeat skips its turn.
	 */
	public static boolean busy = false;
	private static long startTime;
	public static boolean success;
	/**
	 * 0 means success; codes 12 to 15 are handled inside handleResponse and get no callback from
	 * run; a negative code marks onResultFlagged as failed.
	 */
	private static short resultCode;
	public static short[] responseData = null;
	/**
	 * The text given to the listener: defaultData at send, the server's array once a header is
	 * read, or glyph row 204 or 206 as set by isTimedOut or cancel.
	 */
	public static short[] pendingData = null;
	public static short[] defaultData = null;
	public static String operationUrl = "http://demo.example/mtproxy/operationstub";
	public static String alertUrl = "http://demo.example/mtproxy/alertstub";
	
	private static short[] localeData = null;
	private static RequestListener listener = null;
	/**
	 * These three hold the request parked by result 12 until an operation 30 reply restores it, or
	 * until any other operation is sent.
	 */
	private static RequestListener savedListener = null;
	private static int operation;
	private static int savedOperation = -1;
	private static int param;
	private static int savedParam = -1;
	
	private static Thread worker = null;
	private static ServerRequest instance = null;
	private static Timer timer = null;
	private static HttpConnection connection = null;
	private static HeartbeatTask heartbeat = null;
	
	private ServerRequest() {
	}
	
	/**
	 * The two parameters are set only when both are non-null; init passes empty strings, which the
	 * heartbeat writes while sendFull is false. With a task already there and start true, nothing
	 * new is scheduled. A repeating task first fires after 2000 ms and then every 600000 ms.
	 */
	public static void start(String operationParam, String alertParam, boolean start) {
		if (operationParam != null && alertParam != null) {
			HeartbeatTask.setOperationParam(operationParam);
			HeartbeatTask.setAlertParam(alertParam);
		}
		// A one-shot check (start false) always builds a new task, on the timer already there when
		// there is one, so no timer is left behind uncancelled.
		if (heartbeat == null || !start) {
			if (timer == null) timer = new Timer();
			heartbeat = new HeartbeatTask();
			//check for notifications every 10 minutes
			if (start) {
				timer.schedule(heartbeat, 2000L, 600000L);
			} else {
				timer.schedule(heartbeat, 2000L);
			}
		}
	}
	
	/**
	 * cancelConnection cancels through getTimer, so it has to run before timer is nulled.
	 */
	public static void stop() {
		if (heartbeat != null) {
			HeartbeatTask.cancelConnection();
			timer = null;
			heartbeat = null;
			System.gc();
		}
	}
	
	/**
	 * Must run before send, which starts its worker on instance. The JAD properties, when present,
	 * replace the default URLs.
	 */
	public static void init() {
		instance = new ServerRequest();
		defaultData = BitmapFont.getGlyphRow(205);
		
		String proxyAlertUrl = Midlet.readProperty("MTAlertSrv-URL");
		String proxyOperationUrl = Midlet.readProperty("MTProxy2-Stub-URL");
		
		if (proxyAlertUrl != null) {
			alertUrl = proxyAlertUrl;
		}
		if (proxyOperationUrl != null) {
			operationUrl = proxyOperationUrl;
		}
		
		localeData = BitmapFont.encodeString(Midlet.readProperty("Locale"));
		
		if (SaveManager.heartbeatEnabled) {
			start("", "", SaveManager.isAlertEnabled());
		}
	}
	
	/**
	 * A call while busy is dropped, not queued. When the listener supports the operation, onData
	 * handles it locally and no thread starts. Otherwise the shared fields are reset before the
	 * worker starts, and startTime feeds isTimedOut.
	 */
	public static void send(RequestListener l, int op, int p, short[] message) {
		if (!busy) {
			if (l != null && l.supports(op)) {
				l.onData(op, message);
			} else {
				Display3.resetBuffer = null;
				busy = true;
				success = false;
				resultCode = 0;
				// The list flags of a request that got no page back don't carry into this one.
				MessageList.replacing = MessageList.restarting = MessageList.appending = MessageList.fetchingMore = false;
				pendingData = defaultData;
				listener = l;
				operation = op;
				param = p;
				LoadingScreen.setMessage(message);
				
				worker = new Thread(instance);
				startTime = System.currentTimeMillis();
				worker.start();
			}	
		}
	}
	
	public final void configure(Connection conn) throws Exception {
		connection = (HttpConnection)conn;
		if (operation == 999) {
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		}
	}

	/**
	 * Reads the reply header in a fixed order: a state array, the option type, the result code and
	 * the listener's text. A null state array keeps what is stored; the new-format operations keep
	 * it in savedFlags.
	 */
	private static short readResponse(DataInputStream input) throws IOException {
		short[] data = Display3.readShortArray(input);
		short optionType;

		if (data != null) {
			if (usesNewFormat()) {
				SaveManager.savedFlags = data;
			} else {
				SaveManager.setCurrentData(data);
			}
		}
		optionType = input.readShort();
		resultCode = input.readShort();
		pendingData = Display3.readShortArray(input);
		return optionType;
	}
	
	public final void handleResponse(DataInputStream input) throws IOException {
		if (operation == 999) {
			success = Installer.readForm(connection);
			return;
		}
		short optionType = readResponse(input);
		
		// At -2 or below an error block follows; after handleError a second header replaces
		// resultCode and pendingData, and dispatch goes on with that code.
		if (optionType <= -2) {
			Display3.handleError(optionType, input);
			readResponse(input);
			Display3.reset();
		}
		
		if (resultCode == 0) {
			// Operation 30 carries the reply for the request parked by result 12, so it is parsed,
			// and later reported by run, as that request.
			if (operation == 30) {
				operation = savedOperation;
				listener = savedListener;
				param = savedParam;
			}
			switch(operation) {
				case 1:
					SaveManager.loadMenus(input);
					break;
				case 2: case 6: case 12: case 13: case 17: case 27:
					MessageList.discardPending();
					break;
				case 3: case 4: case 5: case 8: case 10: case 11: case 14: case 15: case 16: case 21: case 23: case 24: case 25: case 28: case 31: case 32: case 37: case 41: case 43: case 45: case 46: case 71: case 72:
					MessageList.readPage(input);
					break;
				case 7:
					MessageList.readPanelRows(input);
					break;
				case 70:
					MessageList.readTokensB(input);
					break;
				case 18: case 33:
					MessageList.readBanner(input);
					break;
				case 19: case 20: case 26:
					MessageList.removeCurrent();
					break;
				case 44:
					MessageList.readTokens(input);
					break;
				case 47:
					MessageList.readMediaDetails(input);
					break;
				case 55:
					SaveManager.savedSummary = Display3.readShortArray(input);
					break;
				case 74:
					MessageList.readTokensC(input);
					break;
				case 76:
					MessageList.readAvatar(input);
					break;
				case 105:
					MessageList.readSelectionTable(input);
					break;
			}
			success = true;
		} else if (resultCode == 12) {
			responseData = Display3.readShortArray(input);
			Display3.verify(Display3.readShortArray(input), Display3.readChecksum(input));
			savedListener = listener;
			savedOperation = operation;
			savedParam = param;
		} else if (resultCode == 13) {
			BitmapFont.decodeText(Display3.readShortArray(input));
			Display3.showNotice(Display3.readShortArray(input));
		} else if (resultCode == 14) {
			RequestListener l = listener;
			int op = operation;
			// The checksum is consumed and onData gets null, the same entry send uses for locally
			// handled operations.
			Display3.readChecksum(input);
			l.onData(op, null);
		} else if (resultCode == 15) {
			listener.onPush(pendingData);
		}
	}
	
	/**
	 * Header order: version string, operation, state array, locale, screen width, tags, then the
	 * two sent counters, the listener's part and the operation-specific body. For -100 the new
	 * layout goes out as operation 1 with initialTags.
	 */
	public final void writeRequest(DataOutputStream output) throws IOException {
		if (operation == 999) {
			Installer.writeForm(output);
			return;
		}
		output.writeUTF(Midlet.readProperty("MIDlet-Version"));

		if (usesNewFormat()) {
			output.writeShort(operation == -100? 1 : operation);
			Display3.writeShortArray(output, SaveManager.savedFlags);
			Display3.writeShortArray(output, localeData);
			output.writeShort(Settings.screenWidth);
			Display3.writeShortArray(output, operation == -100? SaveManager.initialTags : SaveManager.savedTags);
		} else {		
			output.writeShort(operation);
			Display3.writeShortArray(output, SaveManager.currentData());
			Display3.writeShortArray(output, localeData);
			output.writeShort(Settings.screenWidth);
			Display3.writeShortArray(output, SaveManager.currentRecords());
		}
		
		output.writeShort(Display3.sentPosition);
		output.writeShort(Display3.sentTotal);
		
		// Sending any operation other than 30 drops the parked request.
		if (savedListener != null && operation != 30) {
			savedListener = null;
			savedOperation = -1;
			savedParam = -1;
		}
		listener.writeOperation(operation, output);
		
		// Operation 1 falls through, so it also writes the client id, like 55 and 56.
		switch(operation) {
			case 1:
				output.writeShort(1);
				output.writeShort(SaveManager.pendingId);
				Display3.writeShortArray(output, SaveManager.currentExtras());
				//falling-through intentional;
			case 55: case 56:
				Display3.writeShortArray(output, BitmapFont.encodeString(Installer.clientId));
				break;
			case 2:
				MessageList.writeNewText(output);
				break;
			case 3: case 11: case 15: case 25:
				// param 1 pages forward, 2 backward, and any other value around the current
				// position.
				switch(param) {
					case 1:
						MessageList.requestForwardPage(output);
						break;
					case 2:
						MessageList.requestBackwardPage(output);
						break;
					default:
						MessageList.requestAroundPage(output);
						break;
				}
				break;
			case 4: case 5: case 10: case 14: case 16: case 21: case 23: case 24: case 28: case 31: case 32: case 37: case 41: case 45: case 46: case 71: case 72:
				switch(param) {
					case 1:
						MessageList.requestNextPage(output);
						break;
					case 2:
						MessageList.requestPrevPage(output);
						break;
					default:
						MessageList.requestReload(output);
						break;
				}
				break;
			case 6:
				MessageList.writeNewDraft(output);
				break;
			case 7:
				MessageList.writeSelection(output);
				break;
			case 8:
				MessageList.requestRefresh(output);
				break;
			case 12:
				MessageList.writeNewRecord(output);
				break;
			case 13:
				MessageList.writeNewMedia(output);
				break;
			case 17:
				MessageList.writeNewLink(output);
				break;
			case 18: case 33:
				output.writeShort(Display3.resumeKeyA);
				output.writeShort(Display3.resumeKeyB);
				break;
			case 19: case 20: case 26:
				MessageList.writeCursor(output);
				break;
			case 27:
				MessageList.writeNewReply(output);
				break;
			case 42: case 144:
				ContactImporter importer = ContactImporter.getInstance();
				Character record = null;
								
				if (operation == 42) {
					record = ContactImporter.newRecord;
				} else {
					record = importer.getCurrentRecord();
				}
				
				MessageList.writeCharacter(output, record);
				break;
			case 43:
				MessageList.requestReload(output);
				Display3.writeShortArray(output, Account.profile.token);
				break;
			case 145:
				importer = ContactImporter.getInstance();
				//write the contact's server id, which readCharacter keeps in label
				Display3.writeShortArray(output, importer.getCurrentRecord().label);
				break;
		}
	}
	
	/**
	 * True once more than 300000 ms (five minutes) have passed since send; it then sets glyph row
	 * 204 as the text and closes the worker's connection.
	 */
	public static boolean isTimedOut() {
		if (System.currentTimeMillis() - startTime > 300000L) {
			pendingData = BitmapFont.getGlyphRow(204);
			
			if (connection != null) {
				try {
					connection.close();
				} catch (IOException exception) {}
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Sets glyph row 206 as the text, closes the connection and waits on join until run's finally
	 * has run, so busy is false when this returns.
	 */
	public static void cancel() {
		pendingData = BitmapFont.getGlyphRow(206);
		
		if (connection != null) {
			try {
				connection.close();
			} catch(IOException exception) {}
		}
		
		try {
			worker.join();
		} catch (InterruptedException exception) {}
		
		busy = false;
	}

	private static boolean usesNewFormat() {
		if (operation == -100 || operation == 51 || operation == 52 || operation == 53 || operation == 54) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * onResult fires only for HTTP 200 with success set; result codes 12 to 15 get no callback,
	 * and anything else goes to onResultFlagged, so HTTP 500 with result 0 is reported as not
	 * failed. An exception skips both callbacks, while finally always stops the loading screen and
	 * clears busy.
	 */
	public final void run() {
		try {
			LoadingScreen.start();
			Display3.beginRequest();
			int resp = HttpClient.request(operation == 999? Installer.getBootstrapUrl() : operationUrl, this);
			
			if (resp == 200 && success) {
				listener.onResult(operation, param, pendingData);
			} else if (resultCode != 12 && resultCode != 13 && resultCode != 14 && resultCode != 15){
				listener.onResultFlagged(operation, param, pendingData, resultCode < 0);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			KeyInput.resetKeyState();
			
			LoadingScreen.stop();
			
			connection = null;
			worker = null;
			busy = false;
			
			System.gc();
		}
	}
	
	public static Timer getTimer() {
		return timer;
	}
	
	/**
	 * Its fields are static, so they carry over when start replaces the task.
	 */
	private static final class HeartbeatTask extends TimerTask implements ActionListener {
	
		/**
		 * Set from each reply; when true, the next heartbeat sends name and info instead of the
		 * two parameters.
		 */
		private static boolean sendFull;
		private static HttpConnection connection = null;
		private static String operationParam = "";
		private static String alertParam = "";
		
		private HeartbeatTask() {
		}
		
		public final void configure(Connection conn) throws Exception {
			connection = (HttpConnection)conn;
		}

		/**
		 * Clearing the parameters after a reply makes them go out only once.
		 */
		public final void handleResponse(DataInputStream input) throws IOException {
			SaveManager.loadResults(input);
			sendFull = input.readBoolean();
			
			if (operationParam.length() != 0) {
				operationParam = "";
				alertParam = "";
			}
		}

		public final void writeRequest(DataOutputStream output) throws IOException {
			output.writeUTF(Midlet.readProperty("MIDlet-Version"));
			output.writeUTF(Installer.clientId);
			output.writeShort(SaveManager.activeSlot);
			
			// The name and info stay null until an account is known; they go as "", as
			// SaveManager stores them.
			if (sendFull) {
				Display3.writeValue(output, SaveManager.currentName);
				Display3.writeValue(output, SaveManager.currentInfo);
			} else {
				output.writeUTF(operationParam);
				output.writeUTF(alertParam);
			}
		}

		/**
		 * Skipped while a foreground request is busy or before a client id is set.
		 */
		public final void run() {
			if (!busy && Installer.clientIdSet) {
				HttpClient.request(alertUrl, this);
			}
		}
		
		public static void cancelConnection() {
			if (connection != null) {
				try {
					connection.close();
				} catch (IOException e) {
					//ignore
				}
				
				connection = null;
			}
			// The timer is cancelled even if no heartbeat has connected yet.
			getTimer().cancel();
			System.gc();
		}
		
		public static String setOperationParam(String param) {
			operationParam = param;
			return param;
		}
		
		public static String setAlertParam(String param) {
			alertParam = param;
			return param;
		}

	}
}
