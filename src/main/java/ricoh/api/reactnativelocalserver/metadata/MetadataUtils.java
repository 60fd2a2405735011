/*
 * Works on JPEG marker segments. copyApp1 first checks that both inputs start with SOI, then walks
 * the original's segments up to SOS. It builds a new JPEG from the resized SOI, then the
 * original's APP1 segments, then the rest of the resized bytes.
 */
package ricoh.api.reactnativelocalserver.metadata;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class MetadataUtils {
    static final int SOI = 0xffd8;
    static final int SOS = 0xffda;
    static final int APP1 = 0xffe1;

    private MetadataUtils() {
    }

    private static ByteBufferHelper requireJpeg(byte[] bytes) throws MetadataException {
        ByteBufferHelper byteBuffer = new ByteBufferHelper(ByteBuffer.wrap(bytes));
        int marker = byteBuffer.getUnsignedShort();
        if (marker != SOI) {
            throw new MetadataException("Invalid marker: " + marker);
        }
        return byteBuffer;
    }

    /**
     * Returns the resized JPEG with the original's APP1 segments (EXIF and XMP) right after its SOI
     * marker.
     */
    public static byte[] copyApp1(byte[] original, byte[] resized) throws MetadataException {
        requireJpeg(resized);
        ByteBufferHelper byteBuffer = requireJpeg(original);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write(resized, 0, 2);
        while (true) {
            int marker = byteBuffer.getUnsignedShort();
            // The segments end where the scan data starts.
            if (marker == SOS) {
                break;
            }
            // A marker must lie in 0xff01 to 0xfffe. Anything else, such as a walk that is out of
            // step with the segments, stops with an error.
            if (marker <= 0xff00 || marker == 0xffff) {
                throw new MetadataException("Invalid marker: " + marker);
            }
            int position = byteBuffer.position() - 2;
            // The length counts its own two bytes but not the marker's. So a length of 100 skips
            // 98 more bytes and copies 102 bytes starting at the marker.
            int length = byteBuffer.getUnsignedShort();
            byteBuffer.skip(length - 2);
            if (marker == APP1) {
                outputStream.write(original, position, length + 2);
            }
        }
        // Everything after the resized SOI follows, including the resized JPEG's own segments.
        outputStream.write(resized, 2, resized.length - 2);
        return outputStream.toByteArray();
    }
}
