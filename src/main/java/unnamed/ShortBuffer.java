/*
 * Growable list of shorts. Only the first size entries of data are live, and size never exceeds
 * data.length. Reads, writes and removals are checked against size rather than capacity. Inserting
 * shifts the tail right and removing shifts it left. Growth adds about half the capacity, and trim
 * drops any spare room.
 */
package unnamed;

public final class ShortBuffer
{
    public short[] data;
    public int size;
    
    public ShortBuffer() {
        // Default capacity is 8.
        this(8);
    }
    
    public ShortBuffer(final int capacity) {
        this.data = null;
        this.size = 0;
        if (capacity < 0) {
            throw new IllegalArgumentException(new StringBuffer().append("capacity ").append(capacity).toString());
        }
        this.data = new short[capacity];
        this.size = 0;
    }
    
    /**
     * Wraps the given array without copying, with every element live. Later changes go through to
     * the caller's array until the buffer grows.
     */
    public ShortBuffer(final short[] data) {
        this.data = null;
        this.size = 0;
        this.data = data;
        this.size = data.length;
    }
    
    public final short get(final int index) {
        this.checkIndex(index);
        return this.data[index];
    }
    
    public final void clear() {
        this.size = 0;
    }
    
    /**
     * Shifts the tail left one place. The slot past the new size keeps its old value but is no
     * longer reachable through get.
     */
    public final short removeAt(final int index) {
        this.checkIndex(index);
        final short removed = this.data[index];
        final int tailLength = this.size - index - 1;
        if (tailLength > 0) {
            System.arraycopy(this.data, index + 1, this.data, index, tailLength);
        }
        --this.size;
        return removed;
    }
    
    public final short set(final int index, final short value) {
        this.checkIndex(index);
        final short previous = this.data[index];
        this.data[index] = value;
        return previous;
    }
    
    public final void add(final short value) {
        this.insert(this.size, value);
    }
    
    /**
     * index may equal size, which appends. Example: inserting at 1 into [5, 7] moves 7 right and
     * gives [5, x, 7].
     */
    public final void insert(final int index, final short value) {
        this.checkInsertIndex(index);
        this.ensureCapacity(this.size + 1);
        System.arraycopy(this.data, index, this.data, index + 1, this.size - index);
        this.data[index] = value;
        ++this.size;
    }
    
    /**
     * The range is checked only against the array's length, not against size, so it can return
     * stale entries beyond size.
     */
    public final short[] copyRange(final int offset, final int length) {
        final short[] array = new short[length];
        System.arraycopy(this.data, offset, array, 0, length);
        return array;
    }
    
    private void ensureCapacity(final int minCapacity) {
        if (minCapacity > this.data.length) {
            // grow by half, or straight to the requested size if that is larger
            final int grown = this.data.length * 3 / 2 + 1;
            final short[] oldData = this.data;
            System.arraycopy(oldData, 0, this.data = new short[(grown < minCapacity) ? minCapacity : grown], 0, this.size);
        }
    }
    
    /**
     * Shrinks the array to exactly size entries. An empty buffer ends with a zero-length array.
     */
    public final void trim() {
        if (this.size < this.data.length) {
            final short[] oldData = this.data;
            System.arraycopy(oldData, 0, this.data = new short[this.size], 0, this.size);
        }
    }
    
    private final void checkIndex(final int index) {
        if (index < 0 || index >= this.size) {
            throw new IndexOutOfBoundsException(new StringBuffer().append("Should be at least 0 and less than ").append(this.size).append(", found ").append(index).toString());
        }
    }
    
    private final void checkInsertIndex(final int index) {
        if (index < 0 || index > this.size) {
            throw new IndexOutOfBoundsException(new StringBuffer().append("Should be at least 0 and at most ").append(this.size).append(", found ").append(index).toString());
        }
    }
}
