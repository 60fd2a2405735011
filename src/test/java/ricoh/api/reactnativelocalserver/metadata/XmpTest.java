/*
 * Tests Xmp on hand-built minimal JPEGs. An Xmp with pose and panorama fields becomes an APP1
 * segment, and splitJpeg cuts a JPEG into the bytes before that segment, the segment itself and
 * the rest. Parsing the segment gives back an equal Xmp. splitJpeg and MetadataUtils.copyApp1 must
 * throw MetadataException when XMP is missing, a segment is cut short, or the bytes are not a
 * JPEG.
 */
package ricoh.api.reactnativelocalserver.metadata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class XmpTest {
    private static final byte[] SOI = {(byte) 0xff, (byte) 0xd8};
    /**
     * Each segment is a marker, then a big-endian length that counts its own two bytes: APP0's
     * length 4 covers 0, 4, 'J' and 'F', and EXIF's 8 is 2 plus "Exif" and two zeros.
     */
    private static final byte[] APP0 = {(byte) 0xff, (byte) 0xe0, 0, 4, 'J', 'F'};
    private static final byte[] EXIF = {(byte) 0xff, (byte) 0xe1, 0, 8, 'E', 'x', 'i', 'f', 0, 0};
    /**
     * Start of scan with length 2 (no header bytes), then three scan bytes and the end marker FF
     * D9; splitJpeg must return all of it as the tail.
     */
    private static final byte[] SCAN = {(byte) 0xff, (byte) 0xda, 0, 2, 1, 2, 3, (byte) 0xff, (byte) 0xd9};

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    @Test
    public void xmpSurvivesToByteArrayAndSplitJpeg() throws Exception {
        Xmp xmp = new Xmp();
        xmp.setProjectionType("equirectangular");
        xmp.setPoseRollDegrees(1.5);
        xmp.setPosePitchDegrees(-2.0);
        xmp.setFullPanoWidthPixels(5376);
        xmp.setFullPanoHeightPixels(2688);
        xmp.setCroppedAreaImageWidthPixels(5376);
        xmp.setCroppedAreaImageHeightPixels(2688);
        byte[] segment = xmp.toByteArray();

        Xmp.SplitResult split = Xmp.splitJpeg(join(SOI, APP0, EXIF, segment, SCAN));

        assertArrayEquals(join(SOI, APP0, EXIF), split.getHead());
        assertArrayEquals(segment, split.getXmp());
        assertArrayEquals(SCAN, split.getTail());
        assertEquals(xmp, new Xmp(split.getXmp()));
    }

    @Test
    public void splitJpegFailsWithoutXmpOrOnAJpegCutShort() {
        // Only APP0 and an Exif APP1 come before the scan, so there is no XMP segment to find.
        assertThrows(MetadataException.class, () -> Xmp.splitJpeg(join(SOI, APP0, EXIF, SCAN)));
        // Length 0x0100 is 256, but nothing follows the length bytes, so the segment runs past the
        // end.
        assertThrows(MetadataException.class, () -> Xmp.splitJpeg(join(SOI, APP0, new byte[] {(byte) 0xff, (byte) 0xe1, 1, 0})));
        // A lone FF after SOI is a marker with no second byte.
        assertThrows(MetadataException.class, () -> Xmp.splitJpeg(join(SOI, new byte[] {(byte) 0xff})));
    }

    @Test
    public void copyApp1RefusesBytesThatAreNotAJpeg() {
        byte[] jpeg = join(SOI, EXIF, SCAN);
        // The first argument lacks the FF D8 start, and the second is a single byte; each must be
        // refused.
        assertThrows(MetadataException.class, () -> MetadataUtils.copyApp1(new byte[] {1, 2, 3}, jpeg));
        assertThrows(MetadataException.class, () -> MetadataUtils.copyApp1(jpeg, new byte[] {(byte) 0xff}));
    }
}
