/*
 * Turns a user-selected file into a list of N64 ROM images held in memory. The whole input is read
 * first, up to 128 MB. ZIP, RAR or 7z is then chosen by file extension or, failing that, by
 * leading signature bytes, and every entry whose name ends in .z64, .n64 or .v64 is extracted.
 * Anything else is taken as one ROM. Each ROM is capped at 64 MB, and an archive may yield at most
 * 64 ROMs. Failures surface as IOExceptions whose messages are meant for the user.
 */
package de.solnolia.tornado64;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel;

public final class ArchiveRomLoader {
    /**
     * This per-ROM cap also applies to a plain, non-archive file.
     */
    private static final int MAX_ROM_BYTES = 64 * 1024 * 1024;
    /**
     * This cap covers the whole selected file, which is held in one byte array.
     */
    private static final int MAX_SELECTED_BYTES = 128 * 1024 * 1024;
    private static final int MAX_ROM_COUNT = 64;

    private ArchiveRomLoader() { }

    public static final class RomCandidate {
        public final String name;
        public final byte[] data;

        RomCandidate(String name, byte[] data) {
            // A null or blank name falls back to "game.z64".
            this.name = name == null || name.trim().length() == 0 ? "game.z64" : name;
            this.data = data;
        }

        public String displayName() {
            String normalized = name.replace('\\', '/');
            int slash = normalized.lastIndexOf('/');
            return slash >= 0 ? normalized.substring(slash + 1) : normalized;
        }
    }

    public static List<RomCandidate> load(InputStream input, String fileName) throws Exception {
        if (input == null) throw new IOException("Could not open file.");
        // The file is read in full before detection, because the signature checks and all three
        // archive readers work on this byte array.
        byte[] whole = readLimited(input, MAX_SELECTED_BYTES, "Selected file is too large (maximum 128 MB).");
        String lower = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
        List<RomCandidate> result;

        // The extension is checked before content, so a name ending in ".zip" always goes to the
        // ZIP reader. Signature checks only catch archives named otherwise.
        if (lower.endsWith(".zip") || looksLikeZip(whole)) result = fromZip(whole);
        else if (lower.endsWith(".rar") || looksLikeRar(whole)) result = fromRar(whole);
        else if (lower.endsWith(".7z") || looksLike7z(whole)) result = from7z(whole);
        else {
            // A plain file may be read up to 128 MB but is then held to the 64 MB ROM limit.
            if (whole.length > MAX_ROM_BYTES) throw new IOException("ROM is too large (maximum 64 MB).");
            result = new ArrayList<>();
            result.add(new RomCandidate(fileName, whole));
        }

        // An archive with no matching entries ends here rather than returning an empty list.
        if (result.isEmpty()) throw new IOException("No N64 ROM found in archive.");
        return result;
    }

    private static List<RomCandidate> fromZip(byte[] data) throws IOException {
        List<RomCandidate> result = new ArrayList<>();
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(data))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                if (!entry.isDirectory() && isN64(entry.getName())) {
                    checkCount(result);
                    // getSize is -1 when the local header lacks a size, and then only readLimited
                    // enforces the cap.
                    if (entry.getSize() > MAX_ROM_BYTES)
                        throw new IOException("ROM in ZIP is too large: " + entry.getName());
                    // zin signals end of stream at the end of the current entry, so only that
                    // entry is read.
                    result.add(new RomCandidate(entry.getName(),
                            readLimited(zin, MAX_ROM_BYTES, "ROM in ZIP is too large: " + entry.getName())));
                }
                zin.closeEntry();
            }
        } catch (IOException e) {
            // A failure before any ROM was read, other than a size error, is reported as an
            // unreadable or password-protected ZIP. Size errors and later failures keep their own
            // message.
            if (result.isEmpty() && e.getMessage() != null && !e.getMessage().contains("too large"))
                throw new IOException("Could not read ZIP. Password-protected ZIP archives are not supported yet.", e);
            throw e;
        }
        return result;
    }

    private static List<RomCandidate> fromRar(byte[] data) throws Exception {
        List<RomCandidate> result = new ArrayList<>();
        try (Archive archive = new Archive(new ByteArrayInputStream(data))) {
            FileHeader header;
            while ((header = archive.nextFileHeader()) != null) {
                if (header.isDirectory() || !isN64(header.getFileName())) continue;
                checkCount(result);
                // The declared size is checked first, and LimitedOutputStream still enforces the
                // cap during extraction.
                long size = header.getFullUnpackSize();
                if (size > MAX_ROM_BYTES)
                    throw new IOException("ROM in RAR is too large: " + header.getFileName());
                if (header.isEncrypted())
                    throw new IOException("Password-protected RAR archives are not supported yet.");
                LimitedOutputStream output = new LimitedOutputStream(MAX_ROM_BYTES,
                        "ROM in RAR is too large: " + header.getFileName());
                archive.extractFile(header, output);
                result.add(new RomCandidate(header.getFileName(), output.toByteArray()));
            }
        } catch (SizeLimitRuntimeException e) {
            throw new IOException(e.getMessage(), e);
        } catch (IOException e) {
            // This catch must precede the general one, so the size and password messages thrown
            // above pass through unchanged.
            throw e;
        } catch (Exception e) {
            throw new IOException("Could not read RAR. Password-protected or multi-part RAR archives are not supported yet.", e);
        }
        return result;
    }

    private static List<RomCandidate> from7z(byte[] data) throws IOException {
        List<RomCandidate> result = new ArrayList<>();
        SeekableInMemoryByteChannel channel = new SeekableInMemoryByteChannel(data);
        try (SevenZFile sevenZ = SevenZFile.builder().setSeekableByteChannel(channel)
                .setMaxMemoryLimitKiB(128 * 1024).get()) {
            for (SevenZArchiveEntry entry : sevenZ.getEntries()) {
                if (entry.isDirectory() || !isN64(entry.getName())) continue;
                checkCount(result);
                long size = entry.getSize();
                if (size > MAX_ROM_BYTES)
                    throw new IOException("ROM in 7Z is too large: " + entry.getName());
                try (InputStream input = sevenZ.getInputStream(entry)) {
                    result.add(new RomCandidate(entry.getName(),
                            readLimited(input, MAX_ROM_BYTES, "ROM in 7Z is too large: " + entry.getName())));
                }
            }
        } catch (IOException e) {
            // Password problems are recognised only by the words "password" or "Password" in the
            // library's message.
            if (e.getMessage() != null && (e.getMessage().contains("password") || e.getMessage().contains("Password")))
                throw new IOException("Password-protected 7Z archives are not supported yet.", e);
            throw e;
        } finally {
            // Errors while closing are swallowed so they cannot replace the result or an exception
            // already thrown.
            try { channel.close(); } catch (Exception ignored) { }
        }
        return result;
    }

    private static boolean isN64(String name) {
        if (name == null) return false;
        String lower = name.toLowerCase(Locale.ROOT);
        // Only the name is checked, not the content.
        return lower.endsWith(".z64") || lower.endsWith(".n64") || lower.endsWith(".v64");
    }

    private static void checkCount(List<RomCandidate> result) throws IOException {
        // This is called before each add, so 64 ROMs are accepted and a 65th raises the error.
        if (result.size() >= MAX_ROM_COUNT)
            throw new IOException("Archive contains too many N64 ROMs (maximum " + MAX_ROM_COUNT + ").");
    }

    private static byte[] readLimited(InputStream input, int max, String tooLarge) throws IOException {
        // The initial buffer is at most 256 KiB and grows as data arrives.
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(max, 256 * 1024));
        byte[] buf = new byte[16 * 1024];
        int total = 0;
        int read;
        while ((read = input.read(buf)) != -1) {
            total += read;
            // The total is checked before writing, so no more than max bytes are ever kept. With
            // max at most 128 MB, total cannot overflow an int.
            if (total > max) throw new IOException(tooLarge);
            output.write(buf, 0, read);
        }
        return output.toByteArray();
    }

    // Archive detection by magic bytes, used when the file name has no matching extension.
    private static boolean looksLikeZip(byte[] d) {
        return d.length >= 4 && d[0]=='P' && d[1]=='K' && (
                (d[2]==3&&d[3]==4)||(d[2]==5&&d[3]==6)||(d[2]==7&&d[3]==8));
    }

    private static boolean looksLikeRar(byte[] d) {
        return d.length>=7 && d[0]=='R' && d[1]=='a' && d[2]=='r' && d[3]=='!' &&
                ((d[4]&0xff)==0x1a) && ((d[5]&0xff)==0x07);
    }

    private static boolean looksLike7z(byte[] d) {
        return d.length>=6 && (d[0]&0xff)==0x37 && (d[1]&0xff)==0x7a && (d[2]&0xff)==0xbc &&
                (d[3]&0xff)==0xaf && (d[4]&0xff)==0x27 && (d[5]&0xff)==0x1c;
    }

    /**
     * count is ByteArrayOutputStream's protected byte count. Both write forms check it so no path
     * bypasses the limit.
     */
    private static final class LimitedOutputStream extends ByteArrayOutputStream {
        private final int max;
        private final String error;

        LimitedOutputStream(int max, String error) {
            super(Math.min(max, 256 * 1024));
            this.max = max;
            this.error = error;
        }

        @Override public synchronized void write(int b) {
            if (count + 1 > max) throw new SizeLimitRuntimeException(error);
            super.write(b);
        }

        @Override public synchronized void write(byte[] b, int off, int len) {
            // Example: with count at max - 10 and len 16, this throws and nothing from the chunk
            // is written.
            if (count + len > max) throw new SizeLimitRuntimeException(error);
            super.write(b, off, len);
        }
    }

    /**
     * The error is unchecked because ByteArrayOutputStream's write methods declare no IOException.
     * fromRar catches it and rethrows it as an IOException.
     */
    private static final class SizeLimitRuntimeException extends RuntimeException {
        SizeLimitRuntimeException(String message) { super(message); }
    }
}
