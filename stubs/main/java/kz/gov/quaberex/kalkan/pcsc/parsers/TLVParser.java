// Stands in for the bundled crypto library's TLVParser: reads a file's size from the FCP template a SELECT returns.
package kz.gov.quaberex.kalkan.pcsc.parsers;

public class TLVParser {

    private final byte[] data;

    /** data: the SELECT response, FCP template 62 holding one-byte tags and lengths. */
    public TLVParser(byte[] data) {
        this.data = data;
    }

    /** The size in tag 80 (ISO 7816-4 bytes in the file); 0 when there is no FCP or no tag 80. */
    public short getFileLen() {
        if (data == null || data.length < 2 || data[0] != 0x62) return 0;
        for (int i = 2; i + 1 < data.length; i += 2 + (data[i + 1] & 0xFF)) {
            int len = data[i + 1] & 0xFF;
            if (data[i] == (byte) 0x80 && i + 2 + len <= data.length) {
                int size = 0;
                for (int k = 0; k < len; k++) size = size << 8 | data[i + 2 + k] & 0xFF;
                return (short) size;
            }
        }
        return 0;
    }
}
