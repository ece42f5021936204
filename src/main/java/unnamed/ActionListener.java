package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Callbacks of one HTTP exchange run by HttpClient: configure gets the open connection before any
 * data is written, writeRequest writes the body and handleResponse reads the reply. Storage uses
 * the two stream methods to write and read a record.
 */
public interface ActionListener {

	public abstract void configure(Connection connection) throws Exception;

	public abstract void writeRequest(DataOutputStream output) throws IOException;

	public abstract void handleResponse(DataInputStream input) throws IOException;
}
