package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Posts one request and reads its reply through an ActionListener.
 */
public final class HttpClient {

	private HttpClient() {
	}

	/**
	 * The listener configures the connection before any I/O, and reads the reply only on status
	 * 200, while the connection is still open. Nothing is thrown: any failure, including a
	 * connection closed by ServerRequest.cancel, returns -1.
	 */
	public static int request(String url, ActionListener l) {
		HttpConnection connection = null;
		DataOutputStream output = null;
		DataInputStream input = null;
		try {
			connection = (HttpConnection) Connector.open(url);
			connection.setRequestMethod(HttpConnection.POST);
			l.configure(connection);
			output = connection.openDataOutputStream();
			l.writeRequest(output);
			output.close();
			output = null;
			int code = connection.getResponseCode();
			if (code == HttpConnection.HTTP_OK) {
				input = connection.openDataInputStream();
				l.handleResponse(input);
			}
			return code;
		} catch (Exception exception) {
			exception.printStackTrace();
			return -1;
		} finally {
			try {
				if (output != null) {
					output.close();
				}
				if (input != null) {
					input.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (IOException exception) {}
		}
	}
}
