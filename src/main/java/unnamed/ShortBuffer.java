package unnamed;

/**
 * Growable short array. Only the first size entries are valid, and data may be longer.
 */
public final class ShortBuffer
{
    public short[] data;
    public int size;
    
    public ShortBuffer() {
        this(8);
    }
    
    public ShortBuffer(final int n) {
        this.data = null;
        this.size = 0;
        if (n < 0) {
            throw new IllegalArgumentException(new StringBuffer().append("capacity ").append(n).toString());
        }
        this.data = new short[n];
        this.size = 0;
    }
    
    /**
     * Wraps the given array without copying it; size is its full length.
     */
    public ShortBuffer(final short[] data) {
        this.data = null;
        this.size = 0;
        this.data = data;
        this.size = data.length;
    }
    
    public final short get(final int n) {
        this.checkIndex(n);
        return this.data[n];
    }
    
    public final void clear() {
        this.size = 0;
    }
    
    /**
     * The tail shifts left by one. The slot past the new end keeps its old value.
     */
    public final short removeAt(final int n) {
        this.checkIndex(n);
        final short n2 = this.data[n];
        final int n3 = this.size - n - 1;
        if (n3 > 0) {
            System.arraycopy(this.data, n + 1, this.data, n, n3);
        }
        --this.size;
        return n2;
    }
    
    public final short set(final int n, final short n2) {
        this.checkIndex(n);
        final short n3 = this.data[n];
        this.data[n] = n2;
        return n3;
    }
    
    public final void add(final short n) {
        this.insert(this.size, n);
    }
    
    public final void insert(final int n, final short n2) {
        this.checkInsertIndex(n);
        this.ensureCapacity(this.size + 1);
        System.arraycopy(this.data, n, this.data, n + 1, this.size - n);
        this.data[n] = n2;
        ++this.size;
    }
    
    /**
     * Bounds are checked only against the backing array, not against size.
     */
    public final short[] copyRange(final int n, final int n2) {
        final short[] array = new short[n2];
        System.arraycopy(this.data, n, array, 0, n2);
        return array;
    }
    
    /**
     * Example: 8 slots needing 9 grow to 13; 0 slots needing 1 grow to 1.
     */
    private void ensureCapacity(final int n) {
        if (n > this.data.length) {
            // grow by half, or straight to the requested size if that is larger
            final int n2 = this.data.length * 3 / 2 + 1;
            final short[] data = this.data;
            System.arraycopy(data, 0, this.data = new short[(n2 < n) ? n : n2], 0, this.size);
        }
    }
    
    /**
     * Shrinks the backing array to exactly size entries.
     */
    public final void trim() {
        if (this.size < this.data.length) {
            final short[] data = this.data;
            System.arraycopy(data, 0, this.data = new short[this.size], 0, this.size);
        }
    }
    
    private final void checkIndex(final int n) {
        if (n < 0 || n >= this.size) {
            throw new IndexOutOfBoundsException(new StringBuffer().append("Should be at least 0 and less than ").append(this.size).append(", found ").append(n).toString());
        }
    }
    
    private final void checkInsertIndex(final int n) {
        if (n < 0 || n > this.size) {
            throw new IndexOutOfBoundsException(new StringBuffer().append("Should be at least 0 and at most ").append(this.size).append(", found ").append(n).toString());
        }
    }
}
