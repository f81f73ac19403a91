package printer.model;

/**
 * RingBuffer is a circular byte buffer with parameterised size
 */
public class RingBuffer {
    private final Object lock = new Object();
    int writeIndex = 0;
    int size;
    byte[] data;

    public RingBuffer(int size) {
        this.size = size;
        data = new byte[this.size];
    }

    /**
     * Write one byte to the buffer
     * Note this method is synchronized
     *
     * @param b the byte to write
     */
    public void writeByte(byte b) {
        synchronized (lock) {
            storeByte(b);
        }
    }

    /**
     * Write one byte to buffer
     *
     * @param b the byte to write
     */
    public void storeByte(byte b) {
        // Not synchronized, so concurrent writers should use writeByte. Oldest bytes are
        // overwritten after wrapping, and a size of 0 throws here.
        data[writeIndex++] = b;
        // With size 4, writeIndex runs 0, 1, 2, 3, 0.
        if (writeIndex > size - 1)
            writeIndex = 0;
    }
}
