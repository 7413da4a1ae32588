package com.obmelia.drmagent.v2.internal.subtitle;

/**
 * Unicode encodings of subtitle files.
 */
public enum Encoding {
    UTF8,
    UTF16_BE,
    UTF16_LE,
    UTF32_BE,
    UTF32_LE;

    /**
     * Detects the encoding from the byte order mark or, without one, from the zero bytes of the first character
     * (subtitle text starts with ASCII: a digit, '{' or '&lt;'). Anything else is taken as UTF-8.
     */
    public static Encoding detect(byte[] data) {
        int b0 = data.length > 0 ? data[0] & 0xFF : -1;
        int b1 = data.length > 1 ? data[1] & 0xFF : -1;
        int b2 = data.length > 2 ? data[2] & 0xFF : -1;
        int b3 = data.length > 3 ? data[3] & 0xFF : -1;

        if (b0 == 0x00 && b1 == 0x00 && (b2 == 0xFE && b3 == 0xFF || b2 == 0x00 && b3 > 0)) {
            return UTF32_BE;
        }
        if ((b0 == 0xFF && b1 == 0xFE || b0 > 0 && b1 == 0x00) && b2 == 0x00 && b3 == 0x00) {
            return UTF32_LE;
        }
        if (b0 == 0xFE && b1 == 0xFF || b0 == 0x00 && b1 > 0) {
            return UTF16_BE;
        }
        if (b0 == 0xFF && b1 == 0xFE || b0 > 0 && b1 == 0x00) {
            return UTF16_LE;
        }
        return UTF8;
    }
}
