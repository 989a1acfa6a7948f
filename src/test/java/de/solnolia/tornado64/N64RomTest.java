/*
 * Checks that N64Rom detects a ROM's byte order from its first header word, keeps the data in
 * big-endian order, reads the internal name and entry point, and leaves the caller's array
 * untouched. It also checks that files with an unknown header or under 0x1000 bytes are refused.
 */
package de.solnolia.tornado64;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;

import org.junit.Test;

public class N64RomTest {
    private static final byte[] Z64 = TestRoms.gameRom("TORNADO TEST");

    @Test
    public void threeByteOrdersGiveTheSameRom() {
        byte[] v64 = Z64.clone();
        byte[] n64 = Z64.clone();
        // Within each 4-byte word, v64 swaps the bytes of each half and n64 reverses the word, so
        // the header bytes 80 37 12 40 become 37 80 40 12 and 40 12 37 80.
        for (int i = 0; i < Z64.length; i += 4) {
            for (int j = 0; j < 4; j++) {
                v64[i + j] = Z64[i + (j ^ 1)];
                n64[i + j] = Z64[i + 3 - j];
            }
        }
        Object[][] cases = {{Z64, N64Rom.ByteOrder.Z64_BIG_ENDIAN}, {v64, N64Rom.ByteOrder.V64_BYTE_SWAPPED},
                {n64, N64Rom.ByteOrder.N64_LITTLE_ENDIAN}};
        for (Object[] c : cases) {
            byte[] raw = (byte[]) c[0];
            byte[] before = raw.clone();
            N64Rom rom = new N64Rom(raw, "x");
            assertEquals(c[1], rom.sourceOrder());
            assertArrayEquals(Z64, rom.copyData());
            assertEquals("TORNADO TEST", rom.internalName());
            assertEquals(0x80000400L, rom.entryPoint());
            assertArrayEquals("the caller's bytes stay as they were", before, raw);
        }
    }

    @Test
    public void badOrShortFilesAreRejected() {
        byte[] bad = Z64.clone();
        // The bytes 12 37 12 40 match none of the three orders, so the error message quotes them
        // in hex.
        bad[0] = 0x12;
        assertEquals("Unbekanntes N64-ROM-Format: 12 37 12 40",
                assertThrows(IllegalArgumentException.class, () -> new N64Rom(bad, "x")).getMessage());
        assertEquals("N64 ROM is too small.", assertThrows(IllegalArgumentException.class,
                () -> new N64Rom(Arrays.copyOf(Z64, 0xFFF), "x")).getMessage());
        // 0x1000 bytes is the smallest accepted size, one byte more than the rejected 0xFFF.
        new N64Rom(Arrays.copyOf(Z64, 0x1000), "x");
    }
}
