/*
 * Rewrites the image size that a JPEG states about itself. edit first sets the EXIF width and
 * length through ExifInterface on a temporary copy of the bytes. If the result splits into head,
 * XMP and tail, it also sets the four GPano pixel sizes and joins the three parts again. The
 * setters only store the sizes, which are zero until set, and edit reads them; init sets the
 * temporary directory that every instance shares.
 */
package ricoh.api.reactnativelocalserver.metadata;

import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

import ricoh.api.reactnativelocalserver.IOUtils;

/**
 * Writes a new image size into a JPEG's EXIF and, where it has one, its GPano XMP.
 */
public class MetadataEditor {
    /**
     * Static, so one init call serves every editor. While it is null, File.createTempFile uses the
     * system temporary directory.
     */
    private static File mCacheDir;

    private final byte[] mData;
    private int mImageLength;
    private int mImageWidth;

    public MetadataEditor(byte[] data) {
        mData = data;
    }

    /**
     * ExifInterface edits files, so the JPEG passes through a temporary file in cacheDir.
     */
    public static void init(File cacheDir) {
        mCacheDir = cacheDir;
    }

    public MetadataEditor setImageLength(int imageLength) {
        mImageLength = imageLength;
        return this;
    }

    public MetadataEditor setImageWidth(int imageWidth) {
        mImageWidth = imageWidth;
        return this;
    }

    public byte[] edit() throws MetadataException {
        // The XMP split runs on the bytes that already have the EXIF edit, so the result keeps
        // both edits.
        byte[] data = editExif();

        Xmp.SplitResult splitResult;
        try {
            splitResult = Xmp.splitJpeg(data);
        } catch (MetadataException e) {
            // no XMP to edit
            return data;
        }

        Xmp xmp = new Xmp(splitResult.getXmp());
        // Both the cropped area and the full panorama get the new size, so the picture stays one
        // uncropped area of that size.
        xmp.setCroppedAreaImageWidthPixels(mImageWidth);
        xmp.setFullPanoWidthPixels(mImageWidth);
        xmp.setCroppedAreaImageHeightPixels(mImageLength);
        xmp.setFullPanoHeightPixels(mImageLength);
        byte[] head = splitResult.getHead();
        byte[] xmpBytes = xmp.toByteArray();
        byte[] tail = splitResult.getTail();
        // Joining the parts: with a head of 20 bytes, XMP of 300 and a tail of 5000, the XMP
        // starts at offset 20 and the tail at 320.
        byte[] edited = new byte[head.length + xmpBytes.length + tail.length];
        System.arraycopy(head, 0, edited, 0, head.length);
        System.arraycopy(xmpBytes, 0, edited, head.length, xmpBytes.length);
        System.arraycopy(tail, 0, edited, head.length + xmpBytes.length, tail.length);
        return edited;
    }

    private byte[] editExif() throws MetadataException {
        File file = null;
        try {
            // An IOException from creating or writing the file, from the EXIF save or from the
            // read back becomes a MetadataException. The file is deleted on every path.
            file = File.createTempFile("MetadataEditor", ".jpg", mCacheDir);
            IOUtils.writeByteArrayToFile(mData, file);
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(mImageLength));
            exif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(mImageWidth));
            // saveAttributes rewrites the file itself, so the bytes can only be read back after it
            // returns.
            exif.saveAttributes();
            return IOUtils.readFileToByteArray(file);
        } catch (IOException e) {
            throw new MetadataException(e);
        } finally {
            if (file != null) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
    }
}
