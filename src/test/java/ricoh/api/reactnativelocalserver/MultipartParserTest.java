/*
 * Checks MultipartParser on live preview framing, where each part opens with a
 * ---osclivepreview--- line, then headers and a blank line, then a body of Content-Length bytes.
 */
package ricoh.api.reactnativelocalserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class MultipartParserTest {
    /**
     * ISO-8859-1 maps each char to one byte, so the parser reads exactly the characters written
     * here.
     */
    private static MultipartParser parser(String stream) {
        return new MultipartParser(new ByteArrayInputStream(stream.getBytes(StandardCharsets.ISO_8859_1)));
    }

    @Test
    public void aMalformedPartIsNullAndTheNextPartIsRead() throws Exception {
        MultipartParser parser = parser(
                "---osclivepreview---\r\nContent-Type: image/jpeg\r\n\r\nno length\r\n\r\n"
                        + "---osclivepreview---\r\nContent-Type: image/jpeg\r\nContent-Length: 4\r\n\r\nJPEG\r\n\r\n");
        // The first part has no Content-Length, so nextPart gives null for it, yet it must leave
        // the stream at the next boundary.
        assertNull(parser.nextPart());
        assertArrayEquals("JPEG".getBytes(StandardCharsets.US_ASCII), parser.nextPart());
    }

    @Test
    public void aStreamThatEndsMidPartIsEof() {
        MultipartParser parser = parser("---osclivepreview---\r\nContent-Length: 10\r\n\r\nJPE");
        assertThrows(EOFException.class, parser::nextPart);
    }
}
