// Stands in for the token the Kaztoken driver talks to: an ISO 7816 file system (an application directory,
// the map file 1010, a certificate file 00xx per key xx) and GOST R 34.10-2012 key pairs by index.
// The driver sends some commands with their data hidden (empty); the card answers those from its current
// selection state: an empty path selects the object of the key last named by a command (its certificate
// file, else the key), or the directory when no key is named; an empty CREATE makes the file the last
// DELETE named, or the directory when it is missing; an empty security environment uses the named key.
// Keys are GOST because nothing the card can see at generation names another algorithm.
package stubs.card;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;

final class KaztokenCard extends StandInCard {

    private static final int CAPACITY = 32 * 1024;
    private static final int NONE = -1, KEY = -2, DIRECTORY = -3;

    private final Map<Integer, byte[]> files = new HashMap<>();
    private final Map<Integer, AsymmetricCipherKeyPair> keys = new HashMap<>();
    private boolean directory;
    /** Session state: the key last named, the FID the last DELETE named, the selected object. */
    private int key, named, selected;

    KaztokenCard(String reader, String pin) {
        super(reader, pin);
    }

    @Override
    void open() {
        super.open();
        key = named = selected = NONE;
    }

    @Override
    ResponseAPDU answer(CommandAPDU c) {
        byte[] d = c.getData();
        int ins = c.getINS(), p2 = c.getP2();
        if ((c.getCLA() & 0x10) != 0) return sw(0x6884); // no command chaining
        boolean guarded = ins == 0xE0 || ins == 0xE4 || ins == 0xD6 || ins == 0x2A || ins == 0x24
                || ins == 0x46 && c.getP1() == 0x00;
        if (guarded && !verified) return sw(0x6982);
        switch (ins) {
            case 0xCA: // GET DATA: 0181 the serial after a 4-byte header, 018A the free bytes
                if (p2 == 0x81) return ok(join(new byte[] {0x01, (byte) 0x81, 0x00, (byte) serial.length}, serial));
                int free = CAPACITY - files.values().stream().mapToInt(f -> f.length).sum();
                return p2 == 0x8A ? ok(new byte[] {(byte) (free >> 24), (byte) (free >> 16), (byte) (free >> 8), (byte) free})
                        : sw(0x6A88);
            case 0x40: // reset: the PIN state and the selection drop
                verified = false;
                selected = named = NONE;
                return sw(0x9000);
            case 0x20: // VERIFY, or with no data the PIN status
                return sw(d.length == 0 ? pinStatus() : verify(d));
            case 0x24: // CHANGE REFERENCE DATA: 80 02 00 n A5 n, then the new PIN
                setPin(Arrays.copyOfRange(d, 6, 6 + d[5]));
                return sw(0x9000);
            case 0x84: { // GET CHALLENGE
                byte[] r = new byte[c.getNe()];
                RANDOM.nextBytes(r);
                return ok(r);
            }
            case 0xA4:
                return c.getP1() == 0x08 ? selectHidden() : select(fid(d));
            case 0xE4:
                return delete(d);
            case 0xE0:
                return create();
            case 0xB0:
                return read(c.getP1() << 8 | p2, c.getNe());
            case 0xD6:
                return update(c.getP1() << 8 | p2, d);
            case 0x46: { // 00: generate key p2; 81: read its public key, X || Y
                if (c.getP1() == 0x00) keys.put(p2, gost(false));
                else if (!keys.containsKey(p2)) return sw(0x6A88);
                key = p2;
                return c.getP1() == 0x00 ? sw(0x9000) : ok(publicKey(keys.get(p2)));
            }
            case 0x22: // MANAGE SECURITY ENVIRONMENT
                return sw(keys.containsKey(key) ? 0x9000 : 0x6A88);
            case 0x2A: { // PERFORM SECURITY OPERATION: sign the hash with the named key, s || r
                AsymmetricCipherKeyPair k = keys.get(key);
                byte[] sig = k == null ? null : sign(k, d);
                return sig == null ? sw(k == null ? 0x6A88 : 0x6700) : ok(sig);
            }
            default:
                return sw(0x6D00);
        }
    }

    private ResponseAPDU selectHidden() {
        if (keys.containsKey(key)) {
            selected = files.containsKey(key) ? key : KEY;
            return fcp(selected == KEY ? 0 : files.get(key).length);
        }
        if (!directory) return sw(0x6A82);
        selected = DIRECTORY;
        return fcp(0);
    }

    private ResponseAPDU select(int fid) {
        if (!directory || !files.containsKey(fid)) return sw(0x6A82);
        selected = fid;
        return fcp(files.get(fid).length);
    }

    /** With a FID: that file (a certificate file also names its key); without: the selected object. */
    private ResponseAPDU delete(byte[] d) {
        if (d.length == 2) {
            named = fid(d);
            if (named < 0x100) key = named;
            return sw(files.remove(named) != null ? 0x9000 : 0x6A82);
        }
        if (selected >= 0) files.remove(selected);
        else if (selected == KEY) keys.remove(key);
        else return sw(0x6985);
        if (selected == KEY) key = NONE;
        selected = NONE;
        return sw(0x9000);
    }

    private ResponseAPDU create() {
        if (named != NONE) {
            if (files.containsKey(named)) return sw(0x6A89);
            files.put(named, new byte[0]);
            selected = named;
            named = NONE;
            return sw(0x9000);
        }
        if (directory) return sw(0x6A89);
        directory = true;
        selected = DIRECTORY;
        return sw(0x9000);
    }

    private ResponseAPDU read(int offset, int length) {
        if (selected < 0) return sw(0x6986);
        byte[] f = files.get(selected);
        if (offset > f.length) return sw(0x6B00);
        return ok(Arrays.copyOfRange(f, offset, Math.min(f.length, offset + length)));
    }

    private ResponseAPDU update(int offset, byte[] d) {
        if (selected < 0) return sw(0x6986);
        byte[] f = files.get(selected);
        f = Arrays.copyOf(f, Math.max(f.length, offset + d.length));
        System.arraycopy(d, 0, f, offset, d.length);
        files.put(selected, f);
        return sw(0x9000);
    }

    private static int fid(byte[] d) {
        return (d[0] & 0xFF) << 8 | d[1] & 0xFF;
    }

    /** FCP template holding the file size (tag 80). */
    private static ResponseAPDU fcp(int size) {
        return ok(new byte[] {0x62, 0x04, (byte) 0x80, 0x02, (byte) (size >> 8), (byte) size});
    }
}
