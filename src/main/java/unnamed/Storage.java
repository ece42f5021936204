package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps one record per store, written and read through an ActionListener's stream methods.
 */
public final class Storage {

	private Storage() {
	}

	/**
	 * An empty store gets the record added, which gives it id 1; otherwise recordId is
	 * overwritten. Failures are printed and dropped.
	 */
	public static void save(String store, int recordId, ActionListener l) {
		RecordStore records = null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(bytes);
			l.writeRequest(output);
			output.close();
			byte[] data = bytes.toByteArray();
			records = RecordStore.openRecordStore(store, true);
			if (records.getNumRecords() == 0) {
				records.addRecord(data, 0, data.length);
			} else {
				records.setRecord(recordId, data, 0, data.length);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			close(records);
		}
	}

	/**
	 * Returns true when the record was read into l. A missing store or record (the first run)
	 * returns false, as does a record that l fails to read.
	 */
	public static boolean load(String store, int recordId, ActionListener l) {
		RecordStore records = null;
		try {
			records = RecordStore.openRecordStore(store, false);
			l.handleResponse(new DataInputStream(new ByteArrayInputStream(records.getRecord(recordId))));
			return true;
		} catch (RecordStoreException exception) {
			return false;
		} catch (Exception exception) {
			exception.printStackTrace();
			return false;
		} finally {
			close(records);
		}
	}

	private static void close(RecordStore records) {
		if (records != null) {
			try {
				records.closeRecordStore();
			} catch (RecordStoreException exception) {}
		}
	}
}
