// Stands in for the token the EToken5110 driver talks to: one applet holding named entries (a key pair and
// its certificate), answering the driver's proprietary APDUs over T=1. Key entries are named by alias bytes
// (length-prefixed in commands); RSA values are big-endian, GOST values go in little-endian halves.
package stubs.card;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.util.encoders.Hex;

final class ETokenCard extends StandInCard {

    /** Commands (INS << 8 | P1) that need the PIN verified first. */
    private static final Set<Integer> GUARDED = Set.of(0x1120, 0x1123, 0x1223, 0x1227, 0x1420, 0x1423);

    /** One entry: its key pair, the key mechanism byte it was made with, its gzip certificate. */
    private static final class Entry {
        final AsymmetricCipherKeyPair keys;
        final byte mechanism;
        byte[] certificate;

        Entry(AsymmetricCipherKeyPair keys, byte mechanism) {
            this.keys = keys;
            this.mechanism = mechanism;
        }
    }

    /** Entries by the hex of their alias bytes, in the order made. */
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    ETokenCard(String reader, String pin) {
        super(reader, pin);
    }

    @Override
    ResponseAPDU answer(CommandAPDU c) {
        byte[] d = c.getData();
        int command = c.getINS() << 8 | c.getP1();
        if (c.getINS() == 0xA4) return sw(c.getP1() == 0x04 ? 0x9000 : 0x6A86); // the one applet
        if (c.getCLA() != 0x80) return sw(0x6E00);
        if (GUARDED.contains(command) && !verified) return sw(0x6982);
        switch (command) {
            case 0x1520: // token info
                return sw(0x9000);
            case 0x1521: // info record: the serial in bytes 9..16
                return ok(join(new byte[9], serial));
            case 0x1021: // verify PIN
                return sw(verify(d));
            case 0x1020: { // change PIN: old length, new length, old PIN, new PIN
                int status = verify(Arrays.copyOfRange(d, 2, 2 + d[0]));
                if (status == 0x9000) setPin(Arrays.copyOfRange(d, 2 + d[0], 2 + d[0] + d[1]));
                return sw(status);
            }
            case 0x1222: // number of entries
                return ok(new byte[] {(byte) (entries.size() >> 8), (byte) entries.size()});
            case 0x1221: { // alias bytes of entry n, zero-terminated
                int n = (d[0] & 0xFF) << 8 | d[1] & 0xFF;
                List<String> names = new ArrayList<>(entries.keySet());
                return n < names.size() ? ok(Arrays.copyOf(Hex.decode(names.get(n)), names.get(n).length() / 2 + 1))
                        : sw(0x6A83);
            }
            case 0x1120: // make a GOST key pair: mechanism (01: 256 bits, 0C: 512 bits), alias
            case 0x1123: { // make an RSA key pair: bits / 256, 00, mechanism, alias
                int at = command == 0x1120 ? 1 : 3;
                String alias = alias(d, at);
                if (entries.containsKey(alias)) return sw(0x6A89);
                if (command == 0x1123) entries.put(alias, new Entry(rsa((d[0] & 0xFF) * 256), d[2]));
                else if (d[0] == 0x01 || d[0] == 0x0C) entries.put(alias, new Entry(gost(d[0] == 0x0C), d[0]));
                else return sw(0x6A80);
                return sw(0x9000);
            }
            case 0x1223: // delete an entry
                return sw(entries.remove(alias(d, 0)) != null ? 0x9000 : 0x6A82);
            case 0x1226: // format: no entries, the first PIN again
                entries.clear();
                factoryReset();
                return sw(0x9000);
            default:
                return entryCommand(command, d);
        }
    }

    /** Commands on one existing entry. */
    private ResponseAPDU entryCommand(int command, byte[] d) {
        int at = command == 0x1227 ? 2 : 0;
        Entry e = entries.get(alias(d, at));
        if (e == null) return sw(0x6A82);
        byte[] rest = Arrays.copyOfRange(d, at + 2 + d[at + 1], d.length);
        boolean rsa = isRsa(e.keys);
        switch (command) {
            case 0x1224: // is there a key of class 00 (GOST) or 03 (RSA)?
                return sw(rsa == (rest[1] == 0x03) ? 0x9000 : 0x6A82);
            case 0x1122: // the GOST key's mechanism byte
                return rsa ? sw(0x6A82) : ok(new byte[] {e.mechanism});
            case 0x1225: // RSA public key: tag 81, length 0100, modulus
                return rsa ? ok(join(new byte[] {(byte) 0x81, 0x01, 0x00}, publicKey(e.keys))) : sw(0x6A82);
            case 0x1121: // GOST public key, X and Y little-endian
                return rsa ? sw(0x6A82) : ok(halvesReversed(publicKey(e.keys)));
            case 0x1420: { // GOST: sign the hash sent little-endian; s and r little-endian
                byte[] sig = rsa ? null : sign(e.keys, reverse(rest));
                return sig == null ? sw(0x6700) : ok(halvesReversed(sig));
            }
            case 0x1423: { // RSA: 01 00, then the padded block
                byte[] sig = rsa ? sign(e.keys, Arrays.copyOfRange(rest, 2, rest.length)) : null;
                return sig == null ? sw(0x6700) : ok(sig);
            }
            case 0x1227: // store the certificate: its length first
                if (rest.length != ((d[0] & 0xFF) << 8 | d[1] & 0xFF)) return sw(0x6700);
                e.certificate = rest;
                return sw(0x9000);
            case 0x1228: // read the certificate
                return e.certificate == null ? sw(0x6A82) : ok(e.certificate);
            default:
                return sw(0x6D00);
        }
    }

    /** The hex of the alias whose 00, length prefix starts at d[at]. */
    private static String alias(byte[] d, int at) {
        return Hex.toHexString(d, at + 2, d[at + 1] & 0xFF);
    }

    private static byte[] reverse(byte[] b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) r[i] = b[b.length - 1 - i];
        return r;
    }

    private static byte[] halvesReversed(byte[] b) {
        int h = b.length / 2;
        return join(reverse(Arrays.copyOf(b, h)), reverse(Arrays.copyOfRange(b, h, b.length)));
    }
}
