// Stands in for the bundled crypto library's MapFileParser: the token's map file naming each key file id.
package kz.gov.quaberex.kalkan.pcsc.parsers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** The map file holds one record per key: id, alias length, alias bytes. */
public class MapFileParser {

    private final byte[] data;
    private final Map<String, Byte> aliases = new LinkedHashMap<>();

    /** data: the map file's content; null or empty for a token without keys. */
    public MapFileParser(byte[] data) {
        this.data = data == null ? new byte[0] : data;
        for (int i = 0; i + 1 < this.data.length; i += 2 + (this.data[i + 1] & 0xFF))
            aliases.put(new String(this.data, i + 2, this.data[i + 1] & 0xFF, StandardCharsets.UTF_8), this.data[i]);
    }

    /** Alias to key file id. */
    public Map<String, Byte> getRevMapFile() {
        return aliases;
    }

    /** The lowest id (from 1) no alias holds: the id the next alias gets. */
    public byte getNewId() {
        int id = 1;
        while (aliases.containsValue((byte) id)) id++;
        return (byte) id;
    }

    /** The map file's size in bytes. */
    public int getSize() {
        return data.length;
    }

    /** The map file's new content with alias added under getNewId(), or removed; this parser stays as read. */
    public byte[] updateData(String alias, boolean remove) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, Byte> e : aliases.entrySet())
            if (!(remove && e.getKey().equals(alias))) record(out, e.getValue(), e.getKey());
        if (!remove) record(out, getNewId(), alias);
        return out.toByteArray();
    }

    private static void record(ByteArrayOutputStream out, byte id, String alias) {
        byte[] name = alias.getBytes(StandardCharsets.UTF_8);
        out.write(id);
        out.write(name.length);
        out.write(name, 0, name.length);
    }
}
