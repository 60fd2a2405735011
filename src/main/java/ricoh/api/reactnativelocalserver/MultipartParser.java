/*
 * Pulls successive part bodies out of a multipart byte stream. nextPart skips to the next hyphen,
 * checks the boundary text, reads header lines up to an empty one, then reads exactly
 * Content-Length bytes and requires CRLF CRLF after them. Header lines are found by marking the
 * buffered stream, reading ahead and resetting, which is why the input is wrapped for mark and
 * reset.
 */
package ricoh.api.reactnativelocalserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class MultipartParser {
    private static final Pattern RE_CONTENT_LENGTH = Pattern.compile("content-length:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern RE_MULTIPART_HEADER = Pattern.compile("[a-z-]+:\\s*", Pattern.CASE_INSENSITIVE);
    private static final byte[] CRLF_CRLF = new byte[]{
            (byte) 0x0D,
            (byte) 0x0A,
            (byte) 0x0D,
            (byte) 0x0A,
    };

    private final BufferedInputStream mInputStream;
    /**
     * Scratch buffer for read, one per thread, so callers on different threads never share it.
     */
    private final ThreadLocal<byte[]> mBuffer = new ThreadLocal<byte[]>() {
        @Override
        protected byte[] initialValue() {
            return new byte[8192];
        }
    };

    /**
     * Stops one byte short of the end so the caller can read bytes[i + 1] without going out of
     * range.
     */
    private static int indexOfCR(byte[] bytes) {
        for (int i = 0; i < bytes.length - 1; i++) {
            if (bytes[i] == (byte) 0x0d) return i;
        }
        return -1;
    }

    MultipartParser(InputStream inputStream) {
        mInputStream = new BufferedInputStream(inputStream);
    }

    private void moveToHyphen() throws IOException {
        do {
            int byteValue = mInputStream.read();
            if (byteValue == -1) {
                throw new EOFException();
            }

            // Search hyphen
            if (byteValue == '-') {
                return;
            }
        } while (true);
    }

    /**
     * Returns the text before the first CRLF within the next limit bytes and leaves the stream
     * just past that CRLF. It returns null if that window holds no CRLF, so a line may be at most
     * limit - 2 characters long.
     */
    private String nextLine(int limit) throws IOException {
        mInputStream.mark(limit);
        byte[] bytes = read(limit);

        int i = indexOfCR(bytes);
        if (i == -1 || bytes[i + 1] != (byte) 0x0a) {
            return null;
        }

        mInputStream.reset();
        if (mInputStream.skip(i + 2) != i + 2) {
            throw new IOException("InputStream#skip failed");
        }
        return new String(bytes, 0, i);
    }

    /**
     * Returns fewer than length bytes only when the stream ends first, and callers compare lengths
     * to detect that.
     */
    private byte[] read(int length) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = mBuffer.get();

        while (length > 0) {
            int byteRead = mInputStream.read(buffer, 0, Math.min(buffer.length, length));
            if (byteRead == -1) {
                break;
            }

            byteArrayOutputStream.write(buffer, 0, byteRead);
            length -= byteRead;
        }

        return byteArrayOutputStream.toByteArray();
    }

    /**
     * @return The content of this part, or {@code null} if the part is malformed.
     * @throws IOException If an I/O error occurs or the stream ends too early.
     */
    byte[] nextPart() throws IOException {
        // Expected layout:
        //   boundary line ("---osclivepreview---")
        //   header lines, including Content-Length
        //   empty line
        //   <Binary Data>
        //   CRLF CRLF

        moveToHyphen();
        // moveToHyphen has already consumed one hyphen, so the remaining 19 characters plus CRLF
        // exactly fill the 21-byte window.
        if (!"--osclivepreview---".equals(nextLine(21))) {
            return null;
        }

        int contentLength = -1;

        do {
            // A header line longer than 62 characters gives null and drops the part.
            String line = nextLine(64);
            if (line == null) {
                return null;
            }

            if (line.equals("")) {
                // end of headers
                break;
            }

            // Each header line must start with a name of letters and hyphens followed by a colon.
            if (!RE_MULTIPART_HEADER.matcher(line).lookingAt()) {
                return null;
            }

            Matcher matcher = RE_CONTENT_LENGTH.matcher(line);
            // matches requires the whole line to be the Content-Length header. A value too large
            // for an int fails parsing and drops the part.
            if (matcher.matches()) {
                try {
                    contentLength = Integer.parseInt(matcher.group(1));
                } catch (NumberFormatException ignored) {
                    return null;
                }
            }
        } while (true);

        if (contentLength == -1) {
            return null;
        }

        byte[] body = read(contentLength);
        if (body.length < contentLength) {
            throw new EOFException();
        }

        byte[] buffer = read(4);
        if (buffer.length < 4) {
            throw new EOFException();
        }
        if (Arrays.equals(CRLF_CRLF, buffer)) {
            return body;
        }
        return null;
    }
}
