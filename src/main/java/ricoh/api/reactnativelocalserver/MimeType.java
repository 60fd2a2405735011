/*
 * Maps between MIME names, file extensions and a fixed set of content types, with UNKNOWN as the
 * result for every lookup that finds nothing. Name lookups use a map built once at class load, and
 * extension lookups scan the constants in declaration order.
 */
package ricoh.api.reactnativelocalserver;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
enum MimeType {
    JPEG("image/jpeg", Collections.unmodifiableList(Arrays.asList(".jpg", ".jpeg"))),
    PNG("image/png", Collections.singletonList(".png")),
    MP4("video/mp4", Collections.singletonList(".mp4")),

    HTML("text/html", Collections.unmodifiableList(Arrays.asList(".htm", ".html"))),
    CSS("text/css", Collections.singletonList(".css")),
    PLAIN("text/plain", Collections.singletonList(".txt")),

    JAVASCRIPT("application/javascript", Collections.unmodifiableList(Arrays.asList(".js", ".jsx"))),
    JSON("application/json", Collections.singletonList(".json")),

    UNKNOWN("application/octet-stream", Collections.<String>emptyList()),
    ;

    /**
     * Keyed by exact MIME name, so lookups are case-sensitive and "IMAGE/JPEG" gives UNKNOWN.
     */
    private static final Map<String, MimeType> mMimeTypeMap;

    static {
        Map<String, MimeType> map = new HashMap<>();
        map.put(JPEG.mName, JPEG);
        map.put(PNG.mName, PNG);
        map.put(MP4.mName, MP4);
        map.put(HTML.mName, HTML);
        map.put(CSS.mName, CSS);
        map.put(PLAIN.mName, PLAIN);
        map.put(JAVASCRIPT.mName, JAVASCRIPT);
        map.put(JSON.mName, JSON);
        map.put(UNKNOWN.mName, UNKNOWN);

        mMimeTypeMap = Collections.unmodifiableMap(map);
    }

    private final String mName;
    private final List<String> mExtensionList;

    MimeType(String name, List<String> extensionList) {
        mName = name;
        mExtensionList = extensionList;
    }

    /**
     * Drops parameters after the first semicolon, so "text/html; charset=utf-8" looks up
     * "text/html". Whitespace before the semicolon is kept, so "text/html ;x" maps to UNKNOWN.
     */
    static MimeType fromHeader(String header) {
        if (header == null) {
            return UNKNOWN;
        }

        String token;

        int indexOfSemicolon = header.indexOf(';');
        if (indexOfSemicolon == -1) {
            token = header;
        } else {
            token = header.substring(0, indexOfSemicolon);
        }

        MimeType mimeType = mMimeTypeMap.get(token);
        return mimeType != null ? mimeType : UNKNOWN;
    }

    static MimeType fromName(String name) {
        MimeType mimeType = mMimeTypeMap.get(name);
        return mimeType != null ? mimeType : UNKNOWN;
    }

    /**
     * Lowercases the whole path, so "photo.JPG" matches ".jpg" and returns JPEG. The first
     * constant with a matching suffix wins, and UNKNOWN's empty list never matches. A null path
     * throws.
     */
    static MimeType fromPath(String path) {
        String key = path.toLowerCase();
        for (MimeType mimeType : MimeType.values()) {
            for (String extension : mimeType.mExtensionList) {
                if (key.endsWith(extension)) {
                    return mimeType;
                }
            }
        }

        return UNKNOWN;
    }

    String getName() {
        return mName;
    }

    /**
     * Only JPEG and PNG count as images, so MP4 does not.
     */
    boolean isImage() {
        return this == JPEG || this == PNG;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "<MimeType(%s, %s)>", mName, mExtensionList);
    }
}
