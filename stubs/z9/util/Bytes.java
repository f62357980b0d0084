// Stand-in for the host program's byte helpers.
package z9.util;

public class Bytes {
    /** Two lower-case hex digits a byte, in order. */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
