package Model;

import java.nio.charset.StandardCharsets;

/**
 * Checksum of the I/O board's text protocol, used both for requests and replies.
 */
public class CRC32 {

    /**
     * The JDK's CRC-32 over the string's bytes, cast to int, so it may be negative.
     */
    public static int check(String in){
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(in.getBytes(StandardCharsets.UTF_8));
        return (int) crc.getValue();
    }
}
