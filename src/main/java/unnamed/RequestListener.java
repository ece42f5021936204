package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Callbacks for requests sent through ServerRequest; the result callbacks run on the worker
 * thread.
 */
public interface RequestListener {
 
public abstract void writeOperation(int kind, DataOutputStream target) throws IOException;
	
	public abstract void onResult(int kind, int param, short[] data);

	public abstract void onResultFlagged(int kind, int param, short[] data, boolean negativeResult);
	
	/**
	 * Called instead of a network request when supports returns true.
	 */
	public abstract void onData(int kind, short[] data);
	
	public abstract boolean supports(int kind);
	
	public abstract void onPush(short[] data);
	
	public abstract void onReset();
}
