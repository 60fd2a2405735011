package ricoh.api.reactnativelocalserver.metadata;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Reads and writes the big-endian fields of a JPEG; a read or skip past the end, as in a JPEG that
 * ends early, is a MetadataException.
 */
class ByteBufferHelper {
    private final ByteBuffer mByteBuffer;

    ByteBufferHelper(ByteBuffer byteBuffer) {
        mByteBuffer = byteBuffer;
    }

    /**
     * Big-endian read widened without sign, so the SOI marker comes out as 0xffd8, not a negative
     * number.
     */
    int getUnsignedShort() throws MetadataException {
        try {
            return mByteBuffer.getShort() & 0xffff;
        } catch (BufferUnderflowException e) {
            throw new MetadataException(e);
        }
    }

    int position() {
        return mByteBuffer.position();
    }

    void position(int newPosition) {
        mByteBuffer.position(newPosition);
    }

    void skip(int length) throws MetadataException {
        // Checking first leaves the position unchanged on failure. It also turns a bad length into
        // MetadataException rather than ByteBuffer's own exception.
        if (length < 0 || length > mByteBuffer.remaining()) {
            throw new MetadataException("Cannot skip " + length + " bytes at " + position());
        }
        mByteBuffer.position(mByteBuffer.position() + length);
    }

    void putShort(short value) {
        mByteBuffer.putShort(value);
    }
}
