package DbMAP.utils;

/**
 * Base64 encoding for the Basic authentication headers that sitHttpReader sends: the standard
 * alphabet with '=' padding and no line breaks.
 */
public class Base64Encoder {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
