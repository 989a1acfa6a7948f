/*
 * Feeds ZIP, 7z and RAR archives built by TestRoms, plain ROM bytes, and files whose content does
 * not match their extension into ArchiveRomLoader.load through an in-memory stream. Each test
 * compares either the returned candidate list (count, display name and exact bytes) or the exact
 * IOException message. The 7z builder writes through a real directory, which the TemporaryFolder
 * rule supplies fresh for each test.
 */
package de.solnolia.tornado64;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArchiveRomLoaderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static final byte[] ROM_A = TestRoms.gameRom("A");
    private static final byte[] ROM_B = TestRoms.gameRom("B");

    private static List<ArchiveRomLoader.RomCandidate> load(byte[] file, String name) throws Exception {
        return ArchiveRomLoader.load(new ByteArrayInputStream(file), name);
    }

    /**
     * Returns the message of the IOException that load must throw; assertThrows fails the test if
     * nothing or another exception type is thrown.
     */
    private static String error(byte[] file, String name) {
        return assertThrows(IOException.class, () -> load(file, name)).getMessage();
    }

    @Test
    public void eachArchiveKindYieldsItsRomsAndSkipsOtherEntries() throws Exception {
        // Every archive holds the same three entries: readme.txt must be skipped, A.z64 sits in a
        // subfolder (with a backslash separator in the RAR) and B.V64 tests an upper-case
        // extension.
        byte[][] archives = {
                TestRoms.zip("readme.txt", new byte[5], "roms/A.z64", ROM_A, "B.V64", ROM_B),
                TestRoms.sevenZ(tmp.getRoot(), "readme.txt", new byte[5], "roms/A.z64", ROM_A, "B.V64", ROM_B),
                TestRoms.rar("readme.txt", new byte[5], "roms\\A.z64", ROM_A, "B.V64", ROM_B)};
        for (byte[] archive : archives) {
            // No extension: the archive is recognized by its first bytes.
            List<ArchiveRomLoader.RomCandidate> roms = load(archive, "download.bin");
            assertEquals(2, roms.size());
            // The folder part is dropped, so "roms/A.z64" comes back as "A.z64"; candidates keep
            // archive order.
            assertEquals("A.z64", roms.get(0).displayName());
            assertArrayEquals(ROM_A, roms.get(0).data);
            assertEquals("B.V64", roms.get(1).displayName());
            assertArrayEquals(ROM_B, roms.get(1).data);
        }
    }

    @Test
    public void plainFileIsTakenWholeUnderAnyName() throws Exception {
        List<ArchiveRomLoader.RomCandidate> roms = load(ROM_A, "game.bin");
        assertEquals(1, roms.size());
        assertEquals("game.bin", roms.get(0).displayName());
        assertArrayEquals(ROM_A, roms.get(0).data);
        // Without a name, the plain ROM is named "game.z64".
        assertEquals("game.z64", load(ROM_A, null).get(0).displayName());
    }

    @Test
    public void archivesWithoutRomsOrUnreadableOnesAreRejected() throws Exception {
        assertEquals("No N64 ROM found in archive.", error(TestRoms.zip("a.txt", new byte[3]), "x.zip"));
        assertEquals("No N64 ROM found in archive.", error(TestRoms.sevenZ(tmp.getRoot(), "a.txt", new byte[3]), "x.7z"));
        assertEquals("No N64 ROM found in archive.", error(TestRoms.rar("a.txt", new byte[3]), "x.rar"));
        // The extension picks the reader, whatever the content.
        assertEquals("Could not read RAR. Password-protected or multi-part RAR archives are not supported yet.",
                error(ROM_A, "game.rar"));
        // A ROM named .zip gets the no-ROM message, not a read error as the .rar case does.
        assertEquals("No N64 ROM found in archive.", error(ROM_A, "game.zip"));
    }

    @Test
    public void sizeAndCountLimits() throws Exception {
        // 65 name/content pairs, one over the limit; four-byte entries show that entries are
        // counted by name.
        Object[] many = new Object[2 * 65];
        for (int i = 0; i < 65; i++) {
            many[2 * i] = "rom" + i + ".z64";
            many[2 * i + 1] = new byte[4];
        }
        assertEquals("Archive contains too many N64 ROMs (maximum 64).", error(TestRoms.zip(many), "x.zip"));
        // copyOf keeps the first 128 slots, i.e. 64 pairs, exactly the limit, which loads.
        assertEquals(64, load(TestRoms.zip(java.util.Arrays.copyOf(many, 128)), "x.zip").size());

        // 64 MiB plus one byte; the copy one byte shorter, exactly 64 MiB, still loads.
        byte[] large = new byte[64 * 1024 * 1024 + 1];
        assertEquals("ROM in ZIP is too large: big.z64", error(TestRoms.zip("big.z64", large), "x.zip"));
        assertEquals("ROM is too large (maximum 64 MB).", error(large, "big.z64"));
        assertEquals(1, load(java.util.Arrays.copyOf(large, large.length - 1), "big.z64").size());
    }
}
