/*
 * Packs and splits asset keys, and Base64-encodes bytes, returning null for null input.
 */
package gaia.ams.v5.utils;

import java.nio.ByteBuffer;
import java.util.Base64;

public class AmsUtils {

    /**
     * ByteBuffer writes big-endian, so a 16-byte id with type 3 gives 20 bytes ending 00 00 00 03.
     */
    public static byte[] combineAccountIdAndType(byte[] accountId, int type) {
        ByteBuffer bb = ByteBuffer.allocate(accountId.length + Integer.BYTES);
        bb.put(accountId);
        bb.putInt(type);
        return bb.array();
    }

    /**
     * Reads a fixed 16-byte id and then an int, so a key shorter than 20 bytes throws.
     */
    public static Object[] extractAccountIdAndType(byte[] combinedKey) {
        ByteBuffer bb = ByteBuffer.wrap(combinedKey);
        byte[] accountId = new byte[AmsConsts.UUID_BYTES];
        bb.get(accountId);
        int type = bb.getInt();
        return new Object[] { accountId, type };
    }

    public static String base64(byte[] data) {
        if (data == null) {
            return null;
        }
        return Base64.getEncoder().encodeToString(data);
    }
}
