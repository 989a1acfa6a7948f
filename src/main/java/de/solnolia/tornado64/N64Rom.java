/*
 * Checks and decodes the header of an N64 ROM image. The constructor finds the byte order from the
 * first four bytes, rewrites a copy into big-endian order and rejects any image whose first word
 * is not the expected header value. It then computes a CRC32 over the boot-code area and maps it
 * to a CIC number. All later getters read fields from that normalized copy, and describe() puts
 * them together into a multi-line report.
 */
package de.solnolia.tornado64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.CRC32;

/**
 * Vollständig aus dem N64-ROM abgeleitete Informationen.
 */
public final class N64Rom {
    /**
     * Each constant stands for one order of the four header bytes 80 37 12 40, as checked in
     * detectByteOrder.
     */
    public enum ByteOrder { Z64_BIG_ENDIAN, V64_BYTE_SWAPPED, N64_LITTLE_ENDIAN }

    /**
     * Always in big-endian (Z64) order after construction, and every read helper works on it.
     */
    private final byte[] data;
    private final String sourceName;
    private final ByteOrder sourceOrder;
    private final long bootCodeCrc32;
    /**
     * Zero when the boot-code CRC matches none of the values known to cicFromBootCrc.
     */
    private final int cic;

    public N64Rom(byte[] rawRom, String displayName) {
        // At least 0x1000 bytes are required, so the boot-code range 0x40..0xFFF hashed below is
        // always fully present.
        if (rawRom == null || rawRom.length < 0x1000) {
            throw new IllegalArgumentException("N64 ROM is too small.");
        }
        sourceOrder = detectByteOrder(rawRom);
        // Normalizing first lets the header check and every offset below work the same way for all
        // three input layouts.
        this.data = normalize(rawRom, sourceOrder);
        this.sourceName = displayName == null ? "game.z64" : displayName;
        // The literal is a negative int, and so is read32 when the top byte is 0x80, so both sides
        // compare as the same signed value.
        if (read32(0) != 0x80371240) {
            throw new IllegalArgumentException(String.format(Locale.ROOT,
                    "Invalid N64 ROM header: %08X", read32(0)));
        }
        bootCodeCrc32 = crc32(0x0040, 0x0FC0);
        cic = cicFromBootCrc(bootCodeCrc32);
    }

    public static ByteOrder detectByteOrder(byte[] rom) {
        if (rom == null || rom.length < 4) {
            throw new IllegalArgumentException("ROM ist leer.");
        }
        int a = rom[0] & 0xff;
        int b = rom[1] & 0xff;
        int c = rom[2] & 0xff;
        int d = rom[3] & 0xff;
        if (a == 0x80 && b == 0x37 && c == 0x12 && d == 0x40) {
            return ByteOrder.Z64_BIG_ENDIAN;
        }
        if (a == 0x37 && b == 0x80 && c == 0x40 && d == 0x12) {
            return ByteOrder.V64_BYTE_SWAPPED;
        }
        if (a == 0x40 && b == 0x12 && c == 0x37 && d == 0x80) {
            return ByteOrder.N64_LITTLE_ENDIAN;
        }
        throw new IllegalArgumentException(String.format(Locale.ROOT,
                "Unbekanntes N64-ROM-Format: %02X %02X %02X %02X", a, b, c, d));
    }

    /**
     * Works on a copy so the caller's array is never changed, for example V64 37 80 40 12 becomes
     * 80 37 12 40, and little-endian 40 12 37 80 becomes 80 37 12 40.
     */
    private static byte[] normalize(byte[] rom, ByteOrder order) {
        byte[] out = Arrays.copyOf(rom, rom.length);
        if (order == ByteOrder.V64_BYTE_SWAPPED) {
            // With an odd length the last byte has no partner and stays as it is.
            for (int i = 0; i + 1 < out.length; i += 2) {
                byte tmp = out[i];
                out[i] = out[i + 1];
                out[i + 1] = tmp;
            }
        } else if (order == ByteOrder.N64_LITTLE_ENDIAN) {
            // A trailing group of one to three bytes is left unswapped.
            for (int i = 0; i + 3 < out.length; i += 4) {
                byte b0 = out[i];
                byte b1 = out[i + 1];
                out[i] = out[i + 3];
                out[i + 1] = out[i + 2];
                out[i + 2] = b1;
                out[i + 3] = b0;
            }
        }
        return out;
    }

    private long crc32(int start, int count) {
        CRC32 crc = new CRC32();
        // The count is clamped to the bytes that exist past start, and a negative remainder
        // becomes zero, which leaves the CRC of empty input.
        int safeCount = Math.max(0, Math.min(count, data.length - start));
        if (safeCount > 0) crc.update(data, start, safeCount);
        return crc.getValue() & 0xffffffffL;
    }

    public static int cicFromBootCrc(long crc) {
        // The cast keeps the low 32 bits, so the hex cases above 0x7FFFFFFF, which are negative
        // int literals, still match the unsigned CRC.
        switch ((int) crc) {
            case 0x6170A4A1: return 6101;
            case 0x90BB6CB5: return 6102;
            case 0x0B050EE0: return 6103;
            case 0x98BC2C86: return 6105;
            case 0xACC8580A: return 6106;
            default: return 0;
        }
    }

    public int read8(int offset) {
        // Offsets outside the image read as 0, so read16 and read32 near the end pad with zero
        // bytes instead of throwing.
        if (offset < 0 || offset >= data.length) return 0;
        return data[offset] & 0xff;
    }

    public int read16(int offset) {
        return (read8(offset) << 8) | read8(offset + 1);
    }

    public int read32(int offset) {
        return (read8(offset) << 24)
                | (read8(offset + 1) << 16)
                | (read8(offset + 2) << 8)
                | read8(offset + 3);
    }

    public long read32u(int offset) {
        return read32(offset) & 0xffffffffL;
    }

    public byte[] copyData() { return Arrays.copyOf(data, data.length); }
    public int size() { return data.length; }
    public ByteOrder sourceOrder() { return sourceOrder; }
    public String sourceName() { return sourceName; }

    public long entryPoint() { return read32u(0x08); }

    /**
     * Entry-Adresse, die Tornado64 real startet. Für CIC 6103 wird sie um 0x00100000,
     * für CIC 6106 um 0x00200000 gegenüber dem Header-Eintrag verschoben.
     */
    public static long bootEntryForCic(long headerEntry, int cicValue) {
        // The arithmetic wraps within 32 bits, for example header 0x80000400 with CIC 6103 gives
        // 0x7FF00400, and 0x00000400 with CIC 6106 gives 0xFFE00400.
        long out = headerEntry & 0xffffffffL;
        if (cicValue == 6103) out = (out - 0x00100000L) & 0xffffffffL;
        if (cicValue == 6106) out = (out - 0x00200000L) & 0xffffffffL;
        return out;
    }

    public long bootEntryPoint() {
        return bootEntryForCic(entryPoint(), cic);
    }
    public long crc1() { return read32u(0x10); }
    public long crc2() { return read32u(0x14); }
    public long bootCodeCrc32() { return bootCodeCrc32; }
    public int cic() { return cic; }

    /**
     * An unknown CIC (0) falls back to the same seed as 6102, which matches the fallback text in
     * cicText.
     */
    public int cicSeed() {
        switch (cic) {
            case 6101: return 0x3F;
            case 6102: return 0x3F;
            case 6103: return 0x78;
            case 6105: return 0x91;
            case 6106: return 0x85;
            default: return 0x3F;
        }
    }

    /** TV type from the country code: 0 = PAL, 1 = NTSC, 2 = MPAL. */
    public int tvType() {
        switch (countryCode()) {
            case 0x50: // P Europe
            case 0x55: // U Australia
            case 0x44: // D Germany
            case 0x46: // F France
            case 0x49: // I Italy
            case 0x53: // S Spain
            case 0x58: // X
            case 0x59: // Y
                return 0; // PAL
            case 0x42: // B MPAL
                return 2;
            default:
                return 1; // NTSC
        }
    }

    public String internalName() {
        // Takes the 20 bytes at 0x20..0x33, turns NUL padding into spaces and trims them.
        byte[] name = Arrays.copyOfRange(data, 0x20, Math.min(0x34, data.length));
        return new String(name, StandardCharsets.US_ASCII).replace('\0', ' ').trim();
    }

    public String cartId() {
        if (data.length <= 0x3D) return "??";
        return new String(new byte[] { data[0x3C], data[0x3D] }, StandardCharsets.US_ASCII);
    }

    public int countryCode() { return read8(0x3E); }
    public int version() { return read8(0x3F); }

    public String regionText() {
        switch (countryCode()) {
            case 0x44: return "Germany";
            case 0x45: return "USA";
            case 0x46: return "France";
            case 0x49: return "Italy";
            case 0x4A: return "Japan";
            case 0x50: return "Europe";
            case 0x53: return "Spain";
            case 0x55: return "Australia";
            case 0x42: return "Brazil (MPAL)";
            default: return String.format(Locale.ROOT, "0x%02X", countryCode());
        }
    }

    public String cicText() {
        // A CIC of 0 means the boot-code CRC was not recognized.
        if (cic == 0) return "unknown (fallback 6102)";
        return "NUS-CIC-" + cic;
    }

    /**
     * The size uses binary megabytes, so 8388608 bytes prints as 8.00 MB.
     */
    public String describe() {
        return "N64-ROM: " + internalName() +
                "\nFile: " + sourceName +
                "\nSize: " + String.format(Locale.ROOT, "%.2f MB", size() / 1048576.0) +
                "\nFormat: " + sourceOrder +
                "\nEntry: " + String.format(Locale.ROOT, "%08X", entryPoint()) +
                (bootEntryPoint() != entryPoint() ? "   Boot-Entry: " + String.format(Locale.ROOT, "%08X", bootEntryPoint()) : "") +
                "\nCRC1/CRC2: " + String.format(Locale.ROOT, "%08X / %08X", crc1(), crc2()) +
                "\nIPL3 CRC32: " + String.format(Locale.ROOT, "%08X", bootCodeCrc32) +
                "\nCIC: " + cicText() +
                "   Seed: " + String.format(Locale.ROOT, "%02X", cicSeed()) +
                "\nRegion: " + regionText() +
                "   TV: " + (tvType() == 0 ? "PAL" : tvType() == 2 ? "MPAL" : "NTSC") +
                "   Cart-ID: " + cartId();
    }
}
