/*
 * Wraps a stream so that at most a set number of bytes can be read through it. Each read counts
 * the remaining budget down in mSize, and once the budget is spent or the wrapped stream ends,
 * every later read returns -1 without touching the wrapped stream.
 */
package ricoh.api.reactnativelocalserver;

import java.io.IOException;
import java.io.InputStream;

class BoundedInputStream extends InputStream {

    private final InputStream mInputStream;
    /**
     * Remaining bytes allowed. A size of zero or less at construction makes the very first read
     * return -1.
     */
    private long mSize;

    BoundedInputStream(final InputStream inputStream, final long size) {
        mInputStream = inputStream;
        mSize = size;
    }

    @Override
    public int read() throws IOException {
        if (mSize <= 0) {
            return -1;
        }

        --mSize;
        final int result = mInputStream.read();
        if (result == -1) {
            mSize = 0;
            return -1;
        }
        return result;
    }

    @Override
    public int read(final byte[] b, final int off, final int len)
            throws IOException {
        if (mSize <= 0) {
            return -1;
        }

        // At most the budget is asked of the wrapped stream, so no byte past the bound is taken.
        final int result = mInputStream.read(b, off, (int) Math.min(len, mSize));
        if (result == -1) {
            mSize = 0;
            return -1;
        }
        mSize -= result;
        return result;
    }
}
