/*
 * Holds MD5 hashing state: the four chaining words, a running count and a 64-byte block buffer.
 * The copy constructor duplicates all three so two digests can continue independently.
 */
package unnamed;

public final class Md5State
{
    public int[] state;
    public long count;
    public byte[] buffer;
    
    public Md5State() {
        this.buffer = new byte[64];
        this.count = 0L;
        // standard MD5 initial chaining values
        this.state = new int[4];
        this.state[0] = 1732584193;
        this.state[1] = -271733879;
        this.state[2] = -1732584194;
        this.state[3] = 271733878;
    }
    
    /**
     * The block buffer and chaining words are copied element by element, so the new state shares
     * no arrays with the source.
     */
    public Md5State(final Md5State md5State) {
        this();
        for (int i = 0; i < this.buffer.length; ++i) {
            this.buffer[i] = md5State.buffer[i];
        }
        for (int j = 0; j < this.state.length; ++j) {
            this.state[j] = md5State.state[j];
        }
        this.count = md5State.count;
    }
}
