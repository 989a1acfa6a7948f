package de.solnolia.tornado64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;

/** Builds the ROMs and archives that the tests open: no commercial ROM is used. */
final class TestRoms {
    private TestRoms() { }

    /**
     * Boot code at 0x40, as IPL3 would: copies 0x80 bytes of game code from cartridge 0x1000 to
     * 0x80000400, then jumps there.
     */
    static final int[] COPY_AND_JUMP = {
            0x3c08b000, 0x35081000,             // t0 = 0xB0001000
            0x3c098000, 0x35290400,             // t1 = 0x80000400
            0x250a0080,                         // t2 = t0 + 0x80
            0x8d0b0000, 0xad2b0000,             // loop: lw t3,0(t0); sw t3,0(t1)
            0x25080004, 0x25290004,             // t0 += 4; t1 += 4
            0x150afffb, 0,                      // bne t0,t2,loop; nop
            0x3c0c8000, 0x358c0400,             // t4 = 0x80000400
            0x01800008, 0};                     // jr t4; nop

    /** Boot code whose first word is an unassigned opcode: the CPU halts at once. */
    static final int[] HALT = {0xec000000};

    /** Boot code that spins on itself and never reaches the game entry. */
    static final int[] SPIN = {0x1000ffff, 0};

    /**
     * Game code at 0x80000400: VI set to a 320-wide RGBA16 framebuffer at 0x00100000, which it
     * fills with red (0xF801), then spins.
     */
    static final int[] RED_FRAME = {
            0x3c08a440,                         // t0 = VI base 0xA4400000
            0x34090002, 0xad090000,             // VI_STATUS = 2 (RGBA16)
            0x3c090010, 0xad090004,             // VI_ORIGIN = 0x00100000
            0x34090140, 0xad090008,             // VI_WIDTH = 320
            0x3c0aa010,                         // t2 = 0xA0100000
            0x3c0bf801, 0x356bf801,             // t3 = 0xF801F801
            0x3c0c0002, 0x358c5800,             // t4 = 320 * 240 * 2
            0x014c6021,                         // t4 += t2
            0xad4b0000, 0x254a0004,             // fill: sw t3,0(t2); t2 += 4
            0x154cfffd, 0,                      // bne t2,t4,fill; nop
            0x1000ffff, 0};                     // spin: b spin; nop

    static byte[] rom(String internalName, int[] boot, int[] game) {
        byte[] b = new byte[0x3000];
        put32(b, 0x00, 0x80371240);
        put32(b, 0x08, 0x80000400);
        byte[] name = internalName.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(name, 0, b, 0x20, Math.min(20, name.length));
        b[0x3C] = 'T';
        b[0x3D] = 'N';
        b[0x3E] = 'E';
        for (int i = 0; i < boot.length; i++) put32(b, 0x40 + 4 * i, boot[i]);
        for (int i = 0; i < game.length; i++) put32(b, 0x1000 + 4 * i, game[i]);
        return b;
    }

    static byte[] gameRom(String internalName) { return rom(internalName, COPY_AND_JUMP, RED_FRAME); }

    static void put32(byte[] b, int o, int v) {
        b[o] = (byte) (v >>> 24);
        b[o + 1] = (byte) (v >>> 16);
        b[o + 2] = (byte) (v >>> 8);
        b[o + 3] = (byte) v;
    }

    /** Entries alternate name, content. */
    static byte[] zip(Object... entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write((byte[]) entries[i + 1]);
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    static byte[] sevenZ(File dir, Object... entries) throws IOException {
        File file = File.createTempFile("rom", ".7z", dir);
        try (SevenZOutputFile out = new SevenZOutputFile(file)) {
            for (int i = 0; i < entries.length; i += 2) {
                byte[] data = (byte[]) entries[i + 1];
                SevenZArchiveEntry entry = new SevenZArchiveEntry();
                entry.setName((String) entries[i]);
                entry.setSize(data.length);
                out.putArchiveEntry(entry);
                out.write(data);
                out.closeArchiveEntry();
            }
        }
        return Files.readAllBytes(file.toPath());
    }

    /** A RAR 1.5-4.x archive with stored (uncompressed) files, written byte by byte. */
    static byte[] rar(Object... entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00});
        rarBlock(out, 0x73, 0x0000, new byte[6], new byte[0]);
        for (int i = 0; i < entries.length; i += 2) {
            byte[] name = ((String) entries[i]).getBytes(StandardCharsets.US_ASCII);
            byte[] data = (byte[]) entries[i + 1];
            CRC32 crc = new CRC32();
            crc.update(data);
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            le32(head, data.length);                 // packed size
            le32(head, data.length);                 // unpacked size
            head.write(2);                           // host OS: Windows
            le32(head, (int) crc.getValue());
            le32(head, 0x00210000);                  // DOS time: 1980-01-01
            head.write(20);                          // version needed: 2.0
            head.write(0x30);                        // method: store
            head.write(name.length);
            head.write(0);
            le32(head, 0x20);                        // attributes: archive
            head.writeBytes(name);
            rarBlock(out, 0x74, 0x8000, head.toByteArray(), data);
        }
        rarBlock(out, 0x7b, 0x4000, new byte[0], new byte[0]);
        return out.toByteArray();
    }

    private static void rarBlock(ByteArrayOutputStream out, int type, int flags, byte[] body, byte[] data) {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        head.write(type);
        head.write(flags);
        head.write(flags >>> 8);
        int size = 7 + body.length;
        head.write(size);
        head.write(size >>> 8);
        head.writeBytes(body);
        byte[] h = head.toByteArray();
        CRC32 crc = new CRC32();
        crc.update(h);
        int c = (int) crc.getValue();
        out.write(c);
        out.write(c >>> 8);
        out.writeBytes(h);
        out.writeBytes(data);
    }

    private static void le32(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >>> 8);
        out.write(v >>> 16);
        out.write(v >>> 24);
    }
}
