package de.solnolia.tornado64;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** RDP texture paths, fed through the DPC registers as game code feeds them. */
public class RdpCoreTest {
    private static final int RED = 0xF801, GREEN = 0x07C1;
    // SetColorImage: RGBA16, 64 pixels wide, at 0x3000.
    private static final int[] COLOR_IMAGE = {0x3F10_003F, 0x3000};
    // TextureRectangle (0,0)-(1,0) from tile 0, one texel per pixel.
    private static final int[] TEX_RECT = {0x2400_4000, 0, 0, 0x0400_0400};

    private final N64Memory mem = new N64Memory(new N64Rom(TestRoms.gameRom("RDP"), "rdp.z64"));

    @Test
    public void colourIndexedTextureUsesItsPaletteBank() {
        for (int i = 0; i < 16; i++) mem.write16(0x5000L + i * 2L, i == 3 ? RED : GREEN);
        mem.write16(0x4000L, 0x3300);
        run(COLOR_IMAGE,
                // The 16-entry palette goes to bank 1 (TMEM word 0x110) through tile 7.
                new int[] {0x3D10_0000, 0x5000}, new int[] {0x3500_0110, 0x0700_0000},
                new int[] {0x3000_0000, 0x0703_C000},
                // A CI4 texture whose first texels are index 3, drawn with palette 1.
                new int[] {0x3D00_0003, 0x4000}, new int[] {0x3540_0200, 0x0010_0000},
                new int[] {0x3400_0000, 0x0000_4000}, TEX_RECT);
        assertEquals(RED, mem.read16(0x3000L));
        assertEquals(RED, mem.read16(0x3002L));
    }

    @Test
    public void rgba32LoadBlockSamplesItsOwnColours() {
        mem.write32(0x4000L, 0xFF00_00FF);
        mem.write32(0x4004L, 0x00FF_00FF);
        run(COLOR_IMAGE, new int[] {0x3D18_0001, 0x4000}, new int[] {0x3518_0200, 0},
                new int[] {0x3300_0000, 0x0000_1800}, new int[] {0x3200_0000, 0x0000_4000}, TEX_RECT);
        assertEquals(RED, mem.read16(0x3000L));
        assertEquals(GREEN, mem.read16(0x3002L));
    }

    private void run(int[]... commands) {
        int a = 0x1000;
        for (int[] command : commands) {
            for (int word : command) { mem.write32(a, word); a += 4; }
        }
        mem.write32(0xA410_0000L, 0x1000);
        mem.write32(0xA410_0004L, a);
    }
}
