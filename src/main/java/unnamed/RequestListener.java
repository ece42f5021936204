/*
 * Callbacks that ServerRequest drives: supports lets send hand an operation to onData without
 * networking, writeOperation adds the listener's part of a request, and onResult, onResultFlagged
 * and onPush report outcomes.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public interface RequestListener {
 
public abstract void writeOperation(int operation, DataOutputStream target) throws IOException;
	
	public abstract void onResult(int operation, int param, short[] data);

	public abstract void onResultFlagged(int operation, int param, short[] data, boolean failed);
	
	public abstract void onData(int operation, short[] data);
	
	public abstract boolean supports(int operation);
	
	public abstract void onPush(short[] data);
	
	public abstract void onReset();
}
