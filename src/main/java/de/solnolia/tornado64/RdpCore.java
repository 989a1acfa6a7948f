/*
 * Decodes RDP command packets from RDRAM or XBUS and rasterizes them in software into the current
 * color image. submit walks a command range, sizes each packet from its header with commandBytes,
 * copies its words into packetWords and passes them to execute. Most opcodes only update render
 * state: colors, scissor, modes, the texture and color image descriptors, and the eight tile
 * descriptors. The loads (loadBlock, loadTile, loadTlut) fill the private tmem and tlut arrays
 * through a tile descriptor, and the draws (fillRectangle, textureRectangle, renderTriangle) read
 * them back through sampleTile and write pixels into memory. Each command acts on whatever state
 * earlier commands left, and a draw without a valid color image is skipped; counters and
 * last-command strings are exposed through getters for diagnostics.
 */
package de.solnolia.tornado64;

import java.util.Arrays;
import java.util.Locale;

/**
 * Pure software RDP command decoder and rasterizer.
 *
 * <p>It keeps its own TMEM/TLUT and tile state, and draws fill rectangles, texture rectangles
 * and triangles (flat, shaded and textured) into the current color image in RDRAM.</p>
 */
public final class RdpCore {
    /**
     * Size of the texture memory; byte offsets into tmem are masked with 0xFFF so they stay inside
     * it.
     */
    private static final int TMEM_BYTES = 4096;
    /**
     * Sampling mask: timing and most formatted diagnostic strings are recorded once every 64 calls
     * or commands, when the counter's low six bits are zero.
     */
    private static final int PERF_SAMPLE_MASK = 63;

    /**
     * Backing memory for command fetches, texture and palette reads, and framebuffer writes.
     */
    private final N64Memory mem;

    /**
     * 16-bit texels are stored big-endian here, while 32-bit texels are split: red and green in
     * the lower 2 KB, blue and alpha at the same index in the upper 2 KB.
     */
    private final byte[] tmem = new byte[TMEM_BYTES];
    /**
     * Raw 16-bit RGBA5551 palette entries, filled by loadTlut and read by the CI decoders; a 4-bit
     * index uses the tile palette as its upper four bits.
     */
    private final int[] tlut = new int[256];
    /**
     * Eight tile descriptors, selected by the 3-bit tile field of the commands.
     */
    private final Tile[] tiles = new Tile[8];
    /**
     * Per-opcode counts indexed by the 6-bit opcode, read by histogramText and opCount.
     */
    private final long[] opCounts = new long[64];
    /**
     * Sized for the longest packet (176 bytes, 44 words) so no array is allocated per command.
     */
    private final int[] packetWords = new int[44];
    /**
     * Reused for every triangle; their contents are only meaningful while that triangle is being
     * rendered.
     */
    private final AttrColor shadeScratch = new AttrColor();
    private final AttrTex textureScratch = new AttrTex();

    private long submitCount;
    private long sampledSubmitCalls;
    private long sampledSubmitNs;
    private long commandCount;
    private long knownCount;
    private long unknownCount;
    private long unrenderedCount;
    private long triangleCount;
    private long trianglePixels;
    private long drawnPixelCount;
    private long perspectiveSampleCount;
    private long tmemTexelFetchCount;
    private long transparentTextureSkipCount;
    private long triangleAlphaCompareSkipCount;
    private long loadTileTexelCount;
    private long fillRectCount;
    private long texRectCount;
    /**
     * Counts how often submit stopped at a packet whose bytes were not all in range yet.
     */
    private long partialPacketWaitCount;
    /**
     * Address of the first byte not yet executed; when a packet is incomplete it points at that
     * packet's header.
     */
    private int lastConsumedAddress;
    /**
     * True for every 64th command; handlers check it before building most formatted lastCommand
     * and lastTexture strings.
     */
    private boolean diagnosticSample;

    private long colorImageCount;
    private long textureImageCount;
    private long setTileCount;
    private long setTileSizeCount;
    private long loadBlockCount;
    private long loadTileCount;
    private long loadTlutCount;
    private long textureLoadCount;
    private long tmemBytesLoaded;
    private long syncFullCount;

    /**
     * Color image from SetColorImage: size 2 means 16-bit and size 3 means 32-bit pixels (see
     * bytesPerPixel); width is in pixels and is at least 1 once set.
     */
    private int colorImageFormat;
    private int colorImageSize;
    private int colorImageWidth;
    private int colorImageAddress;
    private int depthImageAddress;
    /**
     * Texture image from SetTextureImage, the source that loadBlock, loadTile and loadTlut read
     * from.
     */
    private int textureImageFormat;
    private int textureImageSize;
    private int textureImageWidth;
    private int textureImageAddress;
    private int fogColor;
    private int blendColor;
    private int envColor;
    private int primColor;
    /**
     * Raw 32-bit color words: fillColor is written unchanged by fillRectangle, primColor and
     * envColor feed the flat triangle color, and blendColor's low byte is the alpha-compare
     * threshold.
     */
    private int fillColor;
    private int scissorX0;
    private int scissorY0;
    /**
     * Inclusive scissor bounds in whole pixels; the 1023 default leaves a 1024 by 1024 area open
     * until SetScissor arrives.
     */
    private int scissorX1 = 1023;
    private int scissorY1 = 1023;
    /**
     * Both mode words keep the first word's low 24 bits above the full second word; the bits of
     * otherModes read here are 0 and 1 (alpha compare), 51 (perspective) and 52-53 (cycle type).
     */
    private long combineMode;
    private long otherModes;
    /**
     * Diagnostic strings keep a placeholder until the matching event happens.
     */
    private String lastCommand = "none yet";
    private String lastSubmit = "none yet";
    private String lastTexture = "none yet";
    private String lastPartialPacket = "none yet";
    // Ring buffer of the most recent color images, used to map a VI origin back to
    // the start of the framebuffer it belongs to.
    private final int[] cimgHistoryAddress = new int[16];
    private final int[] cimgHistoryWidth = new int[16];
    private final int[] cimgHistorySize = new int[16];
    /**
     * cimgHistoryCount saturates at 16, while cimgHistoryPos keeps counting and is masked with
     * length minus one, which needs the ring length to stay a power of two.
     */
    private int cimgHistoryCount;
    private int cimgHistoryPos;

    /**
     * Tiles are built once here and afterwards reset in place, so reset never allocates.
     */
    RdpCore(N64Memory mem) {
        this.mem = mem;
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = new Tile();
        }
        reset();
    }

    /**
     * Returns every counter, descriptor, mode, TMEM, TLUT and history slot to its start value and
     * the scissor to 0..1023; the memory object itself is untouched.
     */
    public void reset() {
        commandCount = knownCount = unknownCount = unrenderedCount = 0;
        submitCount = 0;
        sampledSubmitCalls = sampledSubmitNs = 0;
        diagnosticSample = false;
        colorImageCount = textureImageCount = setTileCount = setTileSizeCount = 0;
        loadBlockCount = loadTileCount = loadTlutCount = textureLoadCount = tmemBytesLoaded = 0;
        syncFullCount = 0;
        drawnPixelCount = 0;
        triangleCount = 0; trianglePixels = 0; loadTileTexelCount = 0; tmemTexelFetchCount = 0; perspectiveSampleCount = 0; transparentTextureSkipCount = 0; triangleAlphaCompareSkipCount = 0; fillRectCount = 0; texRectCount = 0;
        partialPacketWaitCount = 0; lastConsumedAddress = 0; lastPartialPacket = "none yet";
        colorImageAddress = depthImageAddress = textureImageAddress = 0;
        colorImageFormat = colorImageSize = colorImageWidth = 0;
        textureImageFormat = textureImageSize = textureImageWidth = 0;
        fogColor = blendColor = envColor = primColor = fillColor = 0;
        scissorX0 = scissorY0 = 0; scissorX1 = scissorY1 = 1023;
        combineMode = otherModes = 0;
        lastCommand = lastSubmit = lastTexture = "none yet";
        Arrays.fill(tmem, (byte) 0);
        Arrays.fill(tlut, 0);
        Arrays.fill(opCounts, 0);
        Arrays.fill(cimgHistoryAddress, 0);
        Arrays.fill(cimgHistoryWidth, 0);
        Arrays.fill(cimgHistorySize, 0);
        cimgHistoryCount = 0;
        cimgHistoryPos = 0;
        for (Tile t : tiles) t.reset();
    }

    /**
     * Consume an aligned RDRAM (or XBUS) command range.
     *
     * <p>Each packet's words are copied into a reusable buffer before it is
     * executed. A packet that is not yet complete stops parsing.</p>
     */
    int submit(int start, int end, boolean xbus) {
        submitCount++;
        // Every 64th submit is timed, so sampledSubmitNs divided by sampledSubmitCalls gives the
        // mean time of a sampled call.
        boolean timeSample = (submitCount & PERF_SAMPLE_MASK) == 0;
        long beginNs = timeSample ? System.nanoTime() : 0L;
        // Addresses keep 24 bits and are aligned down to 8 bytes; XBUS keeps only the 4 KB window,
        // e.g. start 0x001234 becomes 0x1230 and then 0x230.
        int cur = start & 0x00FF_FFF8;
        int stop = end & 0x00FF_FFF8;
        if (xbus) {
            cur &= 0x0000_0FF8;
            stop &= 0x0000_0FF8;
        }
        lastConsumedAddress = cur;
        // An empty or backward range parses nothing and returns 0, but still counts toward the
        // timing sample.
        if (stop <= cur) {
            if ((submitCount & PERF_SAMPLE_MASK) == 0)
                lastSubmit = String.format(Locale.ROOT, "empty START=%06X END=%06X%s", start & 0xFF_FFFF, end & 0xFF_FFFF, xbus ? " XBUS" : "");
            if (timeSample) {
                sampledSubmitNs += System.nanoTime() - beginNs;
                sampledSubmitCalls++;
            }
            return 0;
        }

        int parsed = 0;
        // The guard caps one submit at 131072 packets; every pass that does not break advances cur
        // by at least 8 bytes.
        for (int guard = 0; cur < stop && guard < 131072; guard++) {
            int available = stop - cur;
            // Fewer than 8 bytes means not even the header pair is present; parsing stops with
            // lastConsumedAddress still at this packet.
            if (available < 8) {
                partialPacketWaitCount++;
                lastPartialPacket = String.format(Locale.ROOT,
                        "Header waiting @%06X have=%d need=8", cur, available);
                break;
            }

            int first = mem.rdpRead32(cur, xbus);
            // The opcode is the 6 bits below the top two bits of the first word; commandBytes
            // gives the full length, e.g. op 0x0E needs 160 bytes, 40 words.
            int op = (first >>> 24) & 0x3F;
            int bytes = commandBytes(op);

            // A packet that runs past stop is not executed; its header is read again on a later
            // submit that covers it.
            if (available < bytes) {
                partialPacketWaitCount++;
                lastPartialPacket = String.format(Locale.ROOT,
                        "op=%02X(%s) waiting @%06X have=%d need=%d",
                        op, opName(op), cur, available, bytes);
                lastCommand = "DPC partial packet: " + lastPartialPacket;
                break;
            }

            int words = bytes >>> 2;
            int[] cmd = packetWords;
            cmd[0] = first;
            // The rest of the packet is read in 4-byte steps; commandBytes never asks for more
            // than the buffer's 44 words.
            for (int i = 1; i < words; i++) cmd[i] = mem.rdpRead32(cur + (i << 2), xbus);

            opCounts[op]++;
            // Set before execute so the handler knows whether this command is sampled; the first
            // command after reset is sampled because commandCount is still zero.
            diagnosticSample = (commandCount & PERF_SAMPLE_MASK) == 0;
            execute(op, cmd, words);
            commandCount++;
            parsed++;
            cur += bytes;
            lastConsumedAddress = cur;
        }
        if ((submitCount & PERF_SAMPLE_MASK) == 0)
            lastSubmit = String.format(Locale.ROOT, "%d Cmd START=%06X END=%06X CUR=%06X%s",
                    parsed, start & 0xFF_FFFF, end & 0xFF_FFFF, lastConsumedAddress & 0xFF_FFFF, xbus ? " XBUS" : "");
        if (timeSample) {
            sampledSubmitNs += System.nanoTime() - beginNs;
            sampledSubmitCalls++;
        }
        return parsed;
    }

    /**
     * Dispatches one packet by opcode; w0..w3 read as zero past the packet length, and triangles
     * get the whole buffer with its word count.
     */
    private void execute(int op, int[] cmd, int words) {
        int w0 = words > 0 ? cmd[0] : 0;
        int w1 = words > 1 ? cmd[1] : 0;
        int w2 = words > 2 ? cmd[2] : 0;
        int w3 = words > 3 ? cmd[3] : 0;

        switch (op) {
            case 0x00 /* NoOp */ -> {
                knownCount++;
                lastCommand = "NoOp";
            }
            // Triangle opcodes: bit 2 adds a shade block and bit 1 a texture block, which
            // renderTriangle decodes; bit 0 only changes the packet length.
            case 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F /* Triangles */ -> {
                knownCount++;
                triangleCount++;
                renderTriangle(cmd, op, words);
            }
            case 0x24 /* TexRect */, 0x25 /* TexRectFlip */ -> {
                knownCount++;
                textureRectangle(w0, w1, w2, w3, op == 0x25);
                texRectCount++;
            }
            case 0x26 /* SyncLoad */ -> { knownCount++; lastCommand = "SyncLoad"; }
            case 0x27 /* SyncPipe */ -> { knownCount++; lastCommand = "SyncPipe"; }
            case 0x28 /* SyncTile */ -> { knownCount++; lastCommand = "SyncTile"; }
            // SyncFull is the only sync that calls into memory; the other syncs just count.
            case 0x29 /* SyncFull */ -> { knownCount++; syncFullCount++; lastCommand = "SyncFull"; mem.rdpFullSync(); }
            // Recognized but not acted on, so these count as both known and unrendered.
            case 0x2A /* SetKeyGB */ -> knownState("SetKeyGB");
            case 0x2B /* SetKeyR */ -> knownState("SetKeyR");
            case 0x2C /* SetConvert */ -> knownState("SetConvert");
            case 0x2D /* SetScissor */ -> {
                knownCount++;
                // Scissor fields are 10.2 fixed point; keep whole pixels.
                scissorX0 = ((w0 >>> 12) & 0xFFF) >>> 2;
                scissorY0 = (w0 & 0xFFF) >>> 2;
                scissorX1 = ((w1 >>> 12) & 0xFFF) >>> 2;
                scissorY1 = (w1 & 0xFFF) >>> 2;
                // Reversed bounds are swapped so the draw loops' max/min clipping still gives a
                // non-empty range.
                normalizeScissor();
                if (diagnosticSample)
                    lastCommand = String.format(Locale.ROOT, "SetScissor %d,%d-%d,%d",
                            scissorX0, scissorY0, scissorX1, scissorY1);
            }
            case 0x2E /* SetPrimDepth */ -> knownState("SetPrimDepth");
            case 0x2F /* SetOtherModes */ -> {
                knownCount++;
                // The int is masked with 0xFFFFFFFFL so a set top bit in w1 does not sign-extend
                // over the upper half.
                otherModes = ((long) (w0 & 0x00FF_FFFF) << 32) | (w1 & 0xFFFF_FFFFL);
                if (diagnosticSample)
                    lastCommand = String.format(Locale.ROOT, "SetOtherModes %014X", otherModes);
            }
            case 0x30 /* LoadTLUT */ -> { knownCount++; loadTlut(w0, w1); loadTlutCount++; textureLoadCount++; }
            case 0x32 /* SetTileSize */ -> { knownCount++; setTileSize(w0, w1); setTileSizeCount++; }
            case 0x33 /* LoadBlock */ -> { knownCount++; loadBlock(w0, w1); loadBlockCount++; textureLoadCount++; }
            case 0x34 /* LoadTile */ -> { knownCount++; loadTile(w0, w1); loadTileCount++; textureLoadCount++; }
            case 0x35 /* SetTile */ -> { knownCount++; setTile(w0, w1); setTileCount++; }
            case 0x36 /* FillRectangle */ -> { knownCount++; fillRectangle(w0, w1); fillRectCount++; }
            case 0x37 /* SetFillColor */ -> {
                knownCount++; fillColor = w1;
                if (diagnosticSample)
                    lastCommand = String.format(Locale.ROOT, "SetFillColor %08X", fillColor);
            }
            case 0x38 /* SetFogColor */ -> {
                knownCount++; fogColor = w1;
                if (diagnosticSample)
                    lastCommand = String.format(Locale.ROOT, "SetFogColor %08X", fogColor);
            }
            case 0x39 /* SetBlendColor */ -> {
                knownCount++; blendColor = w1;
                if (diagnosticSample)
                    lastCommand = String.format(Locale.ROOT, "SetBlendColor %08X", blendColor);
            }
            case 0x3A /* SetPrimColor */ -> {
                knownCount++; primColor = w1;
                if (diagnosticSample)
                    lastCommand = String.format(Locale.ROOT, "SetPrimColor %08X", primColor);
            }
            case 0x3B /* SetEnvColor */ -> {
                knownCount++; envColor = w1;
                if (diagnosticSample)
                    lastCommand = String.format(Locale.ROOT, "SetEnvColor %08X", envColor);
            }
            case 0x3C /* SetCombineMode */ -> {
                knownCount++;
                combineMode = ((long) (w0 & 0x00FF_FFFF) << 32) | (w1 & 0xFFFF_FFFFL);
                if (diagnosticSample)
                    lastCommand = String.format(Locale.ROOT, "SetCombine %014X", combineMode);
            }
            // Format sits in bits 21-23, size in 19-20 and width minus one in the low 12 bits,
            // with a 24-bit address in w1; a width field of 319 gives 320.
            case 0x3D /* SetTextureImage */ -> {
                knownCount++;
                textureImageFormat = (w0 >>> 21) & 0x7;
                textureImageSize = (w0 >>> 19) & 0x3;
                textureImageWidth = (w0 & 0x0FFF) + 1;
                textureImageAddress = w1 & 0x00FF_FFFF;
                textureImageCount++;
                if (diagnosticSample)
                    lastTexture = String.format(Locale.ROOT, "TIMG addr=%06X w=%d fmt=%d size=%d",
                            textureImageAddress, textureImageWidth, textureImageFormat, textureImageSize);
                if (diagnosticSample) lastCommand = "SetTextureImage " + lastTexture;
            }
            case 0x3E /* SetDepthImage */ -> {
                knownCount++;
                depthImageAddress = w1 & 0x00FF_FFFF;
                if (diagnosticSample)
                    lastCommand = String.format(Locale.ROOT, "SetDepthImage addr=%06X", depthImageAddress);
            }
            case 0x3F /* SetColorImage */ -> {
                knownCount++;
                colorImageFormat = (w0 >>> 21) & 0x7;
                colorImageSize = (w0 >>> 19) & 0x3;
                colorImageWidth = (w0 & 0x0FFF) + 1;
                colorImageAddress = w1 & 0x00FF_FFFF;
                colorImageCount++;
                // Recorded on every SetColorImage, sampled or not, so colorImageBaseForVi sees all
                // recent images.
                rememberColorImage(colorImageAddress, colorImageWidth, colorImageSize);
                if (diagnosticSample)
                    lastCommand = String.format(Locale.ROOT, "SetColorImage addr=%06X w=%d fmt=%d size=%d",
                            colorImageAddress, colorImageWidth, colorImageFormat, colorImageSize);
            }
            // Unlisted opcodes are counted and skipped; commandBytes gives them 8 bytes, so
            // parsing continues with the next pair.
            default -> {
                unknownCount++;
                if (diagnosticSample)
                    lastCommand = String.format(Locale.ROOT, "unknown RDP op=%02X", op);
            }
        }
    }

    /**
     * Unlike the sampled handlers, this label is written on every call.
     */
    private void knownState(String name) {
        knownCount++;
        unrenderedCount++;
        lastCommand = name + " (state recognized)";
    }

    /**
     * Writes the next ring slot and overwrites the oldest once 16 are stored; the 17th call, with
     * pos 16, lands in slot 0.
     */
    private void rememberColorImage(int address, int width, int size) {
        int slot = cimgHistoryPos++ & (cimgHistoryAddress.length - 1);
        cimgHistoryAddress[slot] = address & 0x00FF_FFFF;
        cimgHistoryWidth[slot] = width;
        cimgHistorySize[slot] = size;
        if (cimgHistoryCount < cimgHistoryAddress.length) cimgHistoryCount++;
    }

    /**
     * Pick the start of the most recent color image with the VI's width and pixel
     * size whose start lies at most four whole rows before the VI origin.
     */
    int colorImageBaseForVi(int viOrigin, int viWidth, int viSize) {
        // Only 16- and 32-bit sizes have a stride; other sizes, or a width of zero or less, return
        // -1 straight away.
        int bpp = bytesPerPixel(viSize);
        if (bpp == 0 || viWidth <= 0) return -1;
        int stride = viWidth * bpp;
        if (stride <= 0) return -1;
        int maxBias = stride * 4;
        // Walks newest first (age 0 is slot pos minus 1). With width 320 and size 2, stride is 640
        // and maxBias 2560: an origin 1280 bytes past a matching base (two rows) returns that
        // base, while 1000 bytes past is rejected as not a whole row.
        for (int age = 0; age < cimgHistoryCount; age++) {
            int slot = (cimgHistoryPos - 1 - age) & (cimgHistoryAddress.length - 1);
            if (cimgHistoryWidth[slot] != viWidth || cimgHistorySize[slot] != viSize) continue;
            int base = cimgHistoryAddress[slot];
            int delta = viOrigin - base;
            if (delta < 0 || delta > maxBias || delta % stride != 0) continue;
            return base;
        }
        // -1 tells the caller no remembered color image matched.
        return -1;
    }

    /**
     * E.g. X0 200 and X1 100 become 100..200; each axis is swapped on its own.
     */
    private void normalizeScissor() {
        if (scissorX1 < scissorX0) { int t = scissorX0; scissorX0 = scissorX1; scissorX1 = t; }
        if (scissorY1 < scissorY0) { int t = scissorY0; scissorY0 = scissorY1; scissorY1 = t; }
    }

    /**
     * Decodes SetTile into the chosen descriptor: TMEM base and line stride in 64-bit words (9
     * bits each), palette, and per-axis clamp/mirror mode, mask and shift; the bounds from
     * SetTileSize or LoadTile are left as they are.
     */
    private void setTile(int w0, int w1) {
        int tileNo = (w1 >>> 24) & 0x7;
        Tile t = tiles[tileNo];
        t.format = (w0 >>> 21) & 0x7;
        t.size = (w0 >>> 19) & 0x3;
        t.line = (w0 >>> 9) & 0x1FF;
        t.tmem = w0 & 0x1FF;
        t.palette = (w1 >>> 20) & 0xF;
        t.cmt = (w1 >>> 18) & 0x3;
        t.maskt = (w1 >>> 14) & 0xF;
        t.shiftt = (w1 >>> 10) & 0xF;
        t.cms = (w1 >>> 8) & 0x3;
        t.masks = (w1 >>> 4) & 0xF;
        t.shifts = w1 & 0xF;
        if (diagnosticSample)
            lastCommand = String.format(Locale.ROOT, "SetTile #%d fmt=%d size=%d line=%d tmem=%03X pal=%d",
                    tileNo, t.format, t.size, t.line, t.tmem, t.palette);
    }

    /**
     * Stores the 10.2 bounds unchanged; width() and height() drop the fraction, so sl 0 and sh
     * 0x7C give a width of 32.
     */
    private void setTileSize(int w0, int w1) {
        int tileNo = (w1 >>> 24) & 0x7;
        Tile t = tiles[tileNo];
        t.sl = (w0 >>> 12) & 0xFFF;
        t.tl = w0 & 0xFFF;
        t.sh = (w1 >>> 12) & 0xFFF;
        t.th = w1 & 0xFFF;
        if (diagnosticSample)
            lastCommand = String.format(Locale.ROOT, "SetTileSize #%d %dx%d (%03X,%03X-%03X,%03X)",
                    tileNo, t.width(), t.height(), t.sl, t.tl, t.sh, t.th);
    }

    /**
     * LoadBlock transfers a linear run into TMEM. DXT is a 1.11 fixed-point
     * per-word row counter; on odd rows the two 32-bit halves of each 64-bit
     * TMEM word are swapped. DXT 0 is copied linearly. 32-bit textures go to the split
     * red/green and blue/alpha halves that writeTmem32 and sampleTile use.
     */
    private void loadBlock(int w0, int w1) {
        int tileNo = (w1 >>> 24) & 0x7;
        Tile t = tiles[tileNo];
        int sl = (w0 >>> 12) & 0xFFF;
        int tl = w0 & 0xFFF;
        int lrs = (w1 >>> 12) & 0xFFF;
        int dxt = w1 & 0xFFF;
        // lrs is the index of the last texel, so 2047 loads 2048 texels; the count does not depend
        // on sl.
        int texels = Math.max(0, lrs + 1);
        int bits = bitsPerTexel(textureImageSize);
        // Rounded up to whole bytes and capped at 4096, e.g. 2048 texels at 16 bits fill TMEM
        // exactly.
        int bytes = bits <= 0 ? 0 : (int) Math.min(TMEM_BYTES, ((long) texels * bits + 7) >>> 3);
        // The start texel uses the integer parts of sl and tl against the image width; a width of
        // zero is treated as one.
        int srcTexel = (tl >>> 2) * Math.max(1, textureImageWidth) + (sl >>> 2);
        int src = textureImageAddress + (int) (((long) srcTexel * bits) >>> 3);
        // The tile's TMEM base is in 64-bit words, so it is multiplied by 8 for a byte offset.
        int dst = (t.tmem & 0x1FF) * 8;
        // 32-bit texels go to the split copier with a texel count (bytes / 4); other sizes copy
        // bytes, straight through when dxt is 0.
        int copied = textureImageSize == 3 ? copyLoadBlock32ToTmem(src, t.tmem & 0x1FF, bytes >>> 2, dxt)
                : dxt == 0 ? copyToTmem(src, dst, bytes)
                : copyLoadBlockToTmem(src, dst, bytes, dxt);
        tmemBytesLoaded += copied;
        if (diagnosticSample)
            lastTexture = String.format(Locale.ROOT,
                    "LoadBlock tile=%d texels=%d bytes=%d TIMG=%06X -> TMEM=%03X dxt=%03X%s",
                    tileNo, texels, copied, textureImageAddress, dst, dxt,
                    dxt == 0 ? "" : " DXT-SWAP");
        if (diagnosticSample) lastCommand = lastTexture;
    }

    /**
     * Clips the copy to the end of RDRAM and of TMEM and returns the clipped length. Each byte's
     * 64-bit word index times dxt, shifted right 11, is its row; odd rows flip bit 2 of the
     * in-word offset. With dxt 0x100 the row is word / 8, so words 8..15 form row 1 and source
     * byte 64 lands at dst + 68.
     */
    private int copyLoadBlockToTmem(int src, int dst, int bytes, int dxt) {
        if (bytes <= 0 || src < 0 || src >= N64Memory.RDRAM_SIZE || dst < 0 || dst >= TMEM_BYTES) return 0;
        int n = Math.min(bytes, N64Memory.RDRAM_SIZE - src);
        n = Math.min(n, TMEM_BYTES - dst);
        for (int i = 0; i < n; i++) {
            int word = i >>> 3;
            int row = (int) (((long) word * (dxt & 0xFFF)) >>> 11);
            int inWord = i & 7;
            if ((row & 1) != 0) inWord ^= 4;
            int out = dst + (word << 3) + inWord;
            if (out >= 0 && out < TMEM_BYTES) tmem[out] = (byte) mem.read8(src + i);
        }
        return n;
    }

    /**
     * Copies whole 4-byte texels while the texel lies inside RDRAM and returns the bytes written,
     * always a multiple of 4; with dxt 0 every row is even and nothing is swapped.
     */
    private int copyLoadBlock32ToTmem(int src, int tmemWord, int texels, int dxt) {
        int copied = 0;
        for (int i = 0; i < texels && src >= 0 && src + i * 4 + 3 < N64Memory.RDRAM_SIZE; i++) {
            // Same half index and odd-row XOR as writeTmem32; the DXT row counts 64-bit source
            // words, which hold two texels each.
            int half = (tmemWord << 2) + i;
            if ((((long) (i >>> 1) * (dxt & 0xFFF) >>> 11) & 1) != 0) half ^= 0x2;
            // Half indexes wrap at 1024, the 16-bit slots in each 2 KB half; half 5 puts red and
            // green at bytes 10-11 and blue and alpha at 0x80A-0x80B.
            half &= 0x3FF;
            int rg = (half << 1) & 0x7FF;
            int ba = ((half | 0x400) << 1) & 0xFFF;
            int p = src + i * 4;
            tmem[rg] = (byte) mem.read8(p);
            tmem[rg + 1] = (byte) mem.read8(p + 1);
            tmem[ba] = (byte) mem.read8(p + 2);
            tmem[ba + 1] = (byte) mem.read8(p + 3);
            copied += 4;
        }
        return copied;
    }

    /**
     * LoadTile copies a rectangle of the texture image texel by texel into the
     * tile's TMEM line layout.
     */
    private void loadTile(int w0, int w1) {
        int tileNo = (w1 >>> 24) & 0x7;
        Tile t = tiles[tileNo];
        int sl = (w0 >>> 12) & 0xFFF;
        int tl = w0 & 0xFFF;
        int sh = (w1 >>> 12) & 0xFFF;
        int th = w1 & 0xFFF;
        // The loaded rectangle also becomes the tile's coordinate bounds.
        t.sl = sl; t.tl = tl; t.sh = sh; t.th = th;
        // Integer bounds are inclusive: sl 0 and sh 0x3C give columns 0..15, a width of 16.
        int x0 = sl >>> 2, y0 = tl >>> 2;
        int x1 = sh >>> 2, y1 = th >>> 2;
        int w = Math.max(0, x1 - x0 + 1);
        int h = Math.max(0, y1 - y0 + 1);
        int copied = 0;
        long texels = 0;
        // Nothing is copied without a texture image width, and only texels that were actually
        // written are counted.
        if (textureImageWidth > 0 && w > 0 && h > 0) {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int n = loadOneTileTexel(t, x, y, x0 + x, y0 + y);
                    if (n > 0) { copied += n; texels++; }
                }
            }
        }
        loadTileTexelCount += texels;
        tmemBytesLoaded += copied;
        if (diagnosticSample)
            lastTexture = String.format(Locale.ROOT,
                    "LoadTile tile=%d %dx%d texels=%d bytes=%d TIMG=%06X -> TMEM=%03X line=%d",
                    tileNo, w, h, texels, copied, textureImageAddress, (t.tmem & 0x1FF) * 8, t.line);
        if (diagnosticSample) lastCommand = lastTexture;
    }

    /**
     * Copies one texel from row srcY, column srcX of the texture image to (dstS, dstT) in the tile
     * layout and returns the bytes written (1 for 4- and 8-bit texels, 0 when out of range). The
     * source is addressed in bits so 4-bit texels work: at address 0x1000, texel 3 is bit 0x8000 +
     * 12, byte 0x1001, low nibble.
     */
    private int loadOneTileTexel(Tile t, int dstS, int dstT, int srcX, int srcY) {
        if (srcX < 0 || srcY < 0 || textureImageWidth <= 0) return 0;
        int srcBits = bitsPerTexel(textureImageSize);
        if (srcBits <= 0) return 0;
        long srcTexel = (long) srcY * textureImageWidth + srcX;
        long srcBit = (long) textureImageAddress * 8 + srcBits * srcTexel;
        // The bit address is bounded before each case narrows it to an int byte address.
        if (srcBit < 0 || srcBit >= 67108864L) return 0;
        switch (textureImageSize) {
            case 0 -> {
                int p = (int) (srcBit >>> 3);
                if (p < 0 || p >= N64Memory.RDRAM_SIZE) return 0;
                int b = mem.read8(p);
                // The even texel of a pair is the high nibble, matching writeTmem4 and sampleTile.
                int nib = (srcBit & 4) == 0 ? b >>> 4 : b & 0xF;
                writeTmem4(t, dstS, dstT, nib);
                return 1;
            }
            case 1 -> {
                int p = (int) (srcBit >>> 3);
                if (p < 0 || p >= N64Memory.RDRAM_SIZE) return 0;
                writeTmem8(t, dstS, dstT, mem.read8(p));
                return 1;
            }
            case 2 -> {
                int p = (int) (srcBit >>> 3);
                if (p < 0 || p + 1 >= N64Memory.RDRAM_SIZE) return 0;
                // 16-bit texels are read big-endian.
                writeTmem16(t, dstS, dstT, (mem.read8(p) << 8) | mem.read8(p + 1));
                return 2;
            }
            case 3 -> {
                int p = (int) (srcBit >>> 3);
                if (p < 0 || p + 3 >= N64Memory.RDRAM_SIZE) return 0;
                int rgba = (mem.read8(p) << 24) | (mem.read8(p + 1) << 16)
                        | (mem.read8(p + 2) << 8) | mem.read8(p + 3);
                writeTmem32(t, dstS, dstT, rgba);
                return 4;
            }
            default -> { return 0; }
        }
    }

    private int tmemRowBaseBytes(Tile t, int row) {
        // Row arithmetic wraps within the 512 64-bit TMEM words before it is
        // converted to a byte offset.
        return (((t.tmem & 0x1FF) + (t.line & 0x1FF) * row) & 0x1FF) << 3;
    }

    /**
     * Odd rows flip bit 2, trading the two 32-bit halves of each 64-bit word as the DXT LoadBlock
     * path does; the result is masked to 4 KB.
     */
    private int oddRowSwapByte(int address, int row) {
        if ((row & 1) != 0) address ^= 4;
        return address & 0xFFF;
    }

    /**
     * Even s fills the high nibble and odd s the low one, keeping the other nibble of the byte.
     */
    private void writeTmem4(Tile t, int s, int row, int value) {
        int p = oddRowSwapByte(tmemRowBaseBytes(t, row) + (s >> 1), row);
        int old = tmem[p] & 0xFF;
        if ((s & 1) == 0) old = (old & 0x0F) | ((value & 0x0F) << 4);
        else old = (old & 0xF0) | (value & 0x0F);
        tmem[p] = (byte) old;
    }

    private void writeTmem8(Tile t, int s, int row, int value) {
        int p = oddRowSwapByte(tmemRowBaseBytes(t, row) + s, row);
        tmem[p] = (byte) value;
    }

    /**
     * Stored big-endian, with the second byte wrapped inside TMEM.
     */
    private void writeTmem16(Tile t, int s, int row, int value) {
        int p = oddRowSwapByte(tmemRowBaseBytes(t, row) + (s << 1), row);
        tmem[p] = (byte) (value >>> 8);
        tmem[(p + 1) & 0xFFF] = (byte) value;
    }


    private void writeTmem32(Tile t, int s, int row, int rgba) {
        int half = ((t.tmem & 0x1FF) + (t.line & 0x1FF) * row << 2) + s;
        if ((row & 1) != 0) half ^= 0x2;
        half &= 0x3FF;
        int rg = (half << 1) & 0x7FF;
        int ba = ((half | 0x400) << 1) & 0xFFF;
        tmem[rg] = (byte) (rgba >>> 24);
        tmem[rg + 1] = (byte) (rgba >>> 16);
        tmem[ba] = (byte) (rgba >>> 8);
        tmem[ba + 1] = (byte) rgba;
    }

    private void loadTlut(int w0, int w1) {
        int tileNo = (w1 >>> 24) & 0x7;
        Tile t = tiles[tileNo];
        int sl = (w0 >>> 12) & 0xFFF;
        int sh = (w1 >>> 12) & 0xFFF;
        // The entry range comes from the integer parts of sl and sh, inclusive: sl 0 and sh 0x3FC
        // give entries 0..255.
        int first = sl >>> 2;
        int count = Math.max(0, (sh >>> 2) - first + 1);
        // The palette slot comes from the tile's TMEM word above 256, at one entry per word (the
        // hardware stores each entry four times), clamped to 0..255. For example tmem 0x110
        // starts at entry 16, palette bank 1. Entries go into tlut, not into tmem bytes.
        int paletteBase = Math.max(0, Math.min(255, (t.tmem & 0x1FF) - 256));
        int copied = 0;
        // Stops at the end of tlut or of RDRAM; each entry is two big-endian bytes taken from the
        // texture image, starting at entry first.
        for (int i = 0; i < count && paletteBase + i < tlut.length; i++) {
            int src = textureImageAddress + ((first + i) * 2);
            if (src < 0 || src + 1 >= N64Memory.RDRAM_SIZE) break;
            tlut[paletteBase + i] = (mem.read8(src) << 8) | mem.read8(src + 1);
            copied += 2;
        }
        tmemBytesLoaded += copied;
        if (diagnosticSample)
            lastTexture = String.format(Locale.ROOT,
                    "LoadTLUT tile=%d entries=%d base=%d bytes=%d", tileNo, count, paletteBase, copied);
        if (diagnosticSample) lastCommand = lastTexture;
    }

    /**
     * Plain byte copy clipped to the end of TMEM and of RDRAM; returns the bytes actually copied,
     * or 0 when either start is out of range.
     */
    private int copyToTmem(int src, int dst, int bytes) {
        if (bytes <= 0 || dst < 0 || dst >= TMEM_BYTES) return 0;
        int n = Math.min(bytes, TMEM_BYTES - dst);
        if (src < 0 || src >= N64Memory.RDRAM_SIZE) return 0;
        n = Math.min(n, N64Memory.RDRAM_SIZE - src);
        for (int i = 0; i < n; i++) tmem[dst + i] = (byte) mem.read8(src + i);
        return n;
    }

    /**
     * Draws the inclusive screen rectangle (lower-right corner in w0, upper-left in w1, fractions
     * dropped), clipped to the scissor. Derivatives are scaled so that derivative times pixels,
     * shifted right 5, is in s10.5 units: dsdx 1024 at dx 3 adds 96, exactly 3 texels. Texels with
     * zero alpha are skipped and the rest are written without blending.
     */
    private void textureRectangle(int w0, int w1, int w2, int w3, boolean flip) {
        int tileNo = (w1 >>> 24) & 0x7;
        Tile t = tiles[tileNo];
        int ulxRaw = (w1 >>> 12) & 0xFFF;
        int ulyRaw = w1 & 0xFFF;
        int lrxRaw = (w0 >>> 12) & 0xFFF;
        int lryRaw = w0 & 0xFFF;
        int x0 = ulxRaw >>> 2;
        int y0 = ulyRaw >>> 2;
        int x1 = lrxRaw >>> 2;
        int y1 = lryRaw >>> 2;
        if (x1 < x0 || y1 < y0) { lastCommand = "TextureRectangle invalid coordinates"; return; }
        // Signed s10.5 start coordinates and per-pixel derivatives.
        int s0 = (short) (w2 >>> 16);
        int t0 = (short) w2;
        int dsdx = (short) (w3 >>> 16);
        int dtdy = (short) w3;
        // Cycle type is bits 52-53 of otherModes; value 2 quarters the derivative that steps along
        // screen x, which is dtdy when flip swaps the axes.
        int cycleType = (int) ((otherModes >>> 52) & 0x3);
        if (cycleType == 2) {
            if (flip) dtdy = copyCycleDerivative(dtdy);
            else dsdx = copyCycleDerivative(dsdx);
        }
        // Scissor values are never negative, so these loops never start left of or above pixel 0;
        // writeColorPixel checks the image width.
        int drawX0 = Math.max(scissorX0, x0);
        int drawY0 = Math.max(scissorY0, y0);
        int drawX1 = Math.min(scissorX1, x1);
        int drawY1 = Math.min(scissorY1, y1);
        long drawn = 0;
        for (int y = drawY0; y <= drawY1; y++) {
            for (int x = drawX0; x <= drawX1; x++) {
                int dx = x - x0;
                int dy = y - y0;
                // With flip, s steps along y and t along x, transposing the texture on screen.
                int sf = flip ? s0 + (int) ((long) dsdx * dy >> 5)
                        : s0 + (int) ((long) dsdx * dx >> 5);
                int tf = flip ? t0 + (int) ((long) dtdy * dx >> 5)
                        : t0 + (int) ((long) dtdy * dy >> 5);
                int argb = sampleTile(t, sf, tf);
                if ((argb >>> 24) != 0) {
                    writeColorPixel(x, y, argb);
                    drawn++;
                    drawnPixelCount++;
                }
            }
        }
        if (diagnosticSample)
            lastCommand = String.format(Locale.ROOT, "%s tile=%d %d,%d-%d,%d pixels=%d",
                    flip ? "TextureRectangleFlip" : "TextureRectangle", tileNo, x0, y0, x1, y1, drawn);
    }

    /**
     * Java division truncates toward zero, so -6 gives -1, not -2.
     */
    private static int copyCycleDerivative(int d) {
        // Copy-cycle rectangles use a quarter of the given derivative.
        return d / 4;
    }

    /**
     * Returns one texel as ARGB; formats a decoder does not handle give 0, which every caller
     * skips as transparent. Example: s 0x140 (10.0) with shift 0 and tile sl 8 (texel 2) reads
     * column 8, before masking and clamping.
     */
    private int sampleTile(Tile t, int sFixed5, int tFixed5) {
        // Apply the tile shift to the s10.5 coordinate first, then subtract the
        // tile origin, and only then mask/mirror/clamp the address.
        int sCoord = shiftFixed5(sFixed5, t.shifts);
        int tCoord = shiftFixed5(tFixed5, t.shiftt);
        int s = (sCoord >> 5) - (t.sl >>> 2);
        int tt = (tCoord >> 5) - (t.tl >>> 2);
        int width = Math.max(1, t.width());
        int height = Math.max(1, t.height());
        s = addressCoord(s, width, t.masks, t.cms);
        tt = addressCoord(tt, height, t.maskt, t.cmt);
        if (s < 0 || tt < 0) return 0;
        tmemTexelFetchCount++;
        switch (t.size) {
            // Even s reads the high nibble, as written by writeTmem4.
            case 0 -> {
                int p = oddRowSwapByte(tmemRowBaseBytes(t, tt) + (s >> 1), tt);
                int b = tmem[p] & 0xFF;
                int v = (s & 1) == 0 ? b >>> 4 : b & 0xF;
                return decode4(t.format, v, t.palette);
            }
            case 1 -> {
                int p = oddRowSwapByte(tmemRowBaseBytes(t, tt) + s, tt);
                return decode8(t.format, tmem[p] & 0xFF, t.palette);
            }
            case 2 -> {
                int p = oddRowSwapByte(tmemRowBaseBytes(t, tt) + (s << 1), tt);
                int v = ((tmem[p] & 0xFF) << 8) | (tmem[(p + 1) & 0xFFF] & 0xFF);
                return decode16(t.format, v);
            }
            // Uses the same half index and odd-row swap as writeTmem32, so 32-bit texels from
            // either load path come back as ARGB.
            case 3 -> {
                int half = ((t.tmem & 0x1FF) + (t.line & 0x1FF) * tt << 2) + s;
                if ((tt & 1) != 0) half ^= 0x2;
                half &= 0x3FF;
                int rg = (half << 1) & 0x7FF;
                int ba = ((half | 0x400) << 1) & 0xFFF;
                int r = tmem[rg] & 0xFF;
                int g = tmem[rg + 1] & 0xFF;
                int b = tmem[ba] & 0xFF;
                int a = tmem[ba + 1] & 0xFF;
                return (a << 24) | (r << 16) | (g << 8) | b;
            }
            default -> { return 0; }
        }
    }

    /**
     * Shift 1..10 divides by 2 to that power with an arithmetic shift; 11..15 multiply by 2 to the
     * power (16 - shift), so 15 doubles and 11 multiplies by 32.
     */
    private static int shiftFixed5(int coord, int shift) {
        int i = shift & 0xF;
        if (i == 0) return coord;
        if (i <= 10) return coord >> i;
        return coord << (16 - i);
    }

    /**
     * Format 0 copies the 4-bit value into all four channels (v*17 maps 15 to 255); 2 looks up the
     * palette with the tile palette as the upper nibble; 3 uses three intensity bits and one alpha
     * bit, so 0xF gives 255 and alpha 255; 4 is opaque intensity.
     */
    private int decode4(int fmt, int v, int palette) {
        switch (fmt) {
            case 0 -> { int c = v * 17; return (c << 24) | (c << 16) | (c << 8) | c; }
            case 2 -> { return rgba5551ToArgb(tlut[((palette & 0xF) << 4) | (v & 0xF)]); }
            case 3 -> { int i = (v >>> 1) & 7; int c = i * 255 / 7; int a = (v & 1) != 0 ? 255 : 0; return (a << 24) | (c << 16) | (c << 8) | c; }
            case 4 -> { int c = v * 17; return 0xFF000000 | (c << 16) | (c << 8) | c; }
            default -> { return 0; }
        }
    }

    /**
     * Formats 0 and 4 copy v into the channels (4 forces opaque); 2 indexes all 256 tlut entries
     * without the palette; 3 splits into 4-bit intensity and alpha, each times 17, so 0xF8 gives
     * intensity 255 and alpha 136.
     */
    private int decode8(int fmt, int v, int palette) {
        switch (fmt) {
            case 0 -> { return (v << 24) | (v << 16) | (v << 8) | v; }
            case 2 -> { return rgba5551ToArgb(tlut[v & 0xFF]); }
            case 3 -> { int i = (v >>> 4) & 0xF; int a = v & 0xF; int c = i * 17; int aa = a * 17; return (aa << 24) | (c << 16) | (c << 8) | c; }
            case 4 -> { return 0xFF000000 | (v << 16) | (v << 8) | v; }
            default -> { return 0; }
        }
    }

    /**
     * Formats 0 and 2 both decode the raw value as RGBA5551, with no palette lookup.
     */
    private int decode16(int fmt, int v) {
        switch (fmt) {
            case 0, 2 -> { return rgba5551ToArgb(v); }
            // IA16: intensity 8 bits, alpha 8 bits.
            case 3 -> { int i = (v >>> 8) & 0xFF; int a = v & 0xFF; return (a << 24) | (i << 16) | (i << 8) | i; }
            default -> { return 0; }
        }
    }

    /**
     * Scales each 5-bit channel by 255/31 with truncation (31 gives 255, 16 gives 131) and turns
     * the alpha bit into 0 or 255.
     */
    private static int rgba5551ToArgb(int c) {
        int r = (c >>> 11) & 0x1F;
        int g = (c >>> 6) & 0x1F;
        int b = (c >>> 1) & 0x1F;
        int a = (c & 1) != 0 ? 255 : 0;
        return (a << 24) | ((r * 255 / 31) << 16) | ((g * 255 / 31) << 8) | (b * 255 / 31);
    }

    /**
     * Same mapping as shiftFixed5.
     */
    private static int shiftCoord(int c, int shift) {
        int i = shift & 0xF;
        if (i == 0) return c;
        if (i <= 10) return c >> i;
        return c << (16 - i);
    }

    /**
     * Applies mask, mirror and clamp in that order. A mask m in 1..15 wraps to 0..2^m-1, reversed
     * on odd periods when cm bit 0 is set; then, with mask nonzero and no clamp bit, c wraps by
     * size, otherwise it is pinned to 0..size-1, so mask 0 always clamps. Example: c -3, mask 4,
     * mirror gives 13, odd period, so 2.
     */
    private static int addressCoord(int c, int size, int mask, int cm) {
        boolean mirror = (cm & 1) != 0;
        boolean clamp = (cm & 2) != 0;
        if (mask > 0 && mask < 16) {
            int period = 1 << mask;
            int m = c & (period - 1);
            if (mirror && ((c >> mask) & 1) != 0) m = period - 1 - m;
            c = m;
        }
        if (!clamp && mask != 0) {
            if (size > 0 && c >= size) c = c % size;
        } else {
            if (c < 0) c = 0;
            if (c >= size) c = size - 1;
        }
        return c;
    }

    /**
     * Walks whole pixel rows between yh and yl, each sampled at its centre, with one span end on
     * the xh edge and the other on xm above ym or xl from ym down. Spans are clipped to the
     * scissor and the image width. Per pixel it evaluates the shade and texture planes from the xh
     * crossing, optionally divides by w, and skips pixels with zero alpha or failing the alpha
     * compare.
     */
    private void renderTriangle(int[] e, int op, int words) {
        // Needs the 8 edge words and a usable color image; otherwise the triangle counts as
        // unrendered.
        if (e == null || words < 8 || !validColorImage()) {
            unrenderedCount++;
            if (diagnosticSample)
                lastCommand = String.format(Locale.ROOT, "Triangle op=%02X missing CIMG/edge data", op);
            return;
        }

        // Edge Y values are in quarter-pixel units, edge X values and slopes
        // in 16.16 fixed point.
        boolean left = (e[0] & 0x00800000) != 0;
        int tileNo = (e[0] >>> 16) & 0x7;
        // Y fields are signed 14-bit values, so yh 0x3FFC becomes -4, one pixel above row 0; X
        // values and slopes are sign-extended from 28 and 30 bits.
        int yl = signExtend(e[0] & 0x3FFF, 14);
        int ym = signExtend((e[1] >>> 16) & 0x3FFF, 14);
        int yh = signExtend(e[1] & 0x3FFF, 14);
        int xl = signExtend(e[2] & 0x0FFFFFFF, 28);
        int dxldy = signExtend(e[3] & 0x3FFFFFFF, 30);
        int xh = signExtend(e[4] & 0x0FFFFFFF, 28);
        int dxhdy = signExtend(e[5] & 0x3FFFFFFF, 30);
        int xm = signExtend(e[6] & 0x0FFFFFFF, 28);
        int dxmdy = signExtend(e[7] & 0x3FFFFFFF, 30);
        boolean shade = (op & 0x04) != 0;
        boolean texture = (op & 0x02) != 0;
        // Attribute blocks follow the 8 edge words, shade first (16 words) when present, then
        // texture, so a shaded textured triangle has its texture block at word 24.
        int attrWord = 8;
        int shadeWord = attrWord;
        if (shade) attrWord += 16;
        int texWord = attrWord;
        // A block is decoded only when the packet really holds all 16 of its words; otherwise that
        // attribute is left off.
        AttrColor sc = shade && words >= shadeWord + 16 ? decodeShade(e, shadeWord, shadeScratch) : null;
        AttrTex tc = texture && words >= texWord + 16 ? decodeTexture(e, texWord, textureScratch) : null;
        Tile tile = tiles[tileNo];
        // Each scanline is sampled at its centre (y * 4 + 2); attributes are
        // evaluated per pixel relative to the major edge.
        int yStart = Math.max(scissorY0, floorDiv4(yh));
        // yl is exclusive: yh 8 and yl 20 give rows 2..4, whose centres 10, 14 and 18 all lie
        // below 20.
        int yEnd = Math.min(scissorY1, ceilDiv4(yl) - 1);
        if (yEnd < yStart || yStart > 1023 || yEnd < 0) {
            if (diagnosticSample)
                lastCommand = String.format(Locale.ROOT, "Triangle op=%02X outside scissor", op);
            return;
        }
        // Rows are then held to 0..1023, the same range as the default scissor.
        if (yStart < 0) yStart = 0;
        if (yEnd > 1023) yEnd = 1023;
        // yh rounded down to a whole pixel is the reference row for edge and attribute stepping;
        // slopes are per whole row, so a centre 2 quarter-units in adds half a slope.
        int yBase = yh & ~0x3;
        long pixels = 0;
        long safety = 0;
        // Caps the work at 2,097,152 pixels per triangle, checked per row and per pixel.
        for (int y = yStart; y <= yEnd && safety < 2_097_152; y++) {
            int ySub = (y << 2) + 2;
            // Rows whose centre falls outside [yh, yl) are skipped, which trims the rounded row
            // range.
            if (ySub < yh || ySub >= yl) continue;
            long xmScan = (long) xh + ((long) (ySub - yBase) * dxhdy >> 2);
            // Above ym the minor edge is xm stepped from the reference row; from ym down it is xl
            // stepped from ym.
            long xlScan = ySub < ym
                    ? (long) xm + ((long) (ySub - yBase) * dxmdy >> 2)
                    : (long) xl + ((long) (ySub - ym) * dxldy >> 2);
            // Both ends take the integer part of their 16.16 position, and the span runs inclusive
            // from the smaller to the larger, so either edge order fills the same pixels.
            int curXm = fixed16Floor(xmScan);
            int curXl = fixed16Floor(xlScan);
            int edgeLo = Math.min(curXm, curXl);
            int edgeHi = Math.max(curXm, curXl);
            int xStart = Math.max(edgeLo, scissorX0);
            int xEnd   = Math.min(edgeHi, scissorX1);
            if (xStart < 0) xStart = 0;
            // The span is also cut to the color image width, so writes never wrap into the next
            // row.
            if (xEnd >= colorImageWidth) xEnd = colorImageWidth - 1;
            if (xEnd < xStart) continue;
            // dyPix counts whole rows from the reference row and dxPix pixels from the xh edge,
            // the steps the de and dx slopes are applied to.
            int dyPix = (ySub - yBase) >> 2;
            for (int x = xStart; x <= xEnd; x++) {
                if (safety++ >= 2_097_152) break;
                int dxPix = x - curXm;
                int argb = sc != null ? shadeAt(sc, dxPix, dyPix)
                        : fallbackPrimitiveArgb();
                if (tc != null) {
                    // Texture planes are 16.16; the upper half read as a signed short is the s10.5
                    // coordinate, or the divisor w.
                    long ss = tc.s + (long) tc.dsde * dyPix + (long) tc.dsdx * dxPix;
                    long tt = tc.t + (long) tc.dtde * dyPix + (long) tc.dtdx * dxPix;
                    long ww = tc.w + (long) tc.dwde * dyPix + (long) tc.dwdx * dxPix;
                    // Use the signed upper 16 bits of each accumulator as s10.5
                    // coordinates and the perspective divisor.
                    int s5 = (short) (ss >> 16);
                    int t5 = (short) (tt >> 16);
                    int w16 = (short) (ww >> 16);
                    if (perspectiveTextureEnabled()) {
                        s5 = perspectiveDivide10_5(s5, w16);
                        t5 = perspectiveDivide10_5(t5, w16);
                        perspectiveSampleCount++;
                    }
                    int texArgb = sampleTile(tile, s5, t5);
                    // A fully transparent texel drops the pixel before any shading or alpha test.
                    if ((texArgb >>> 24) == 0) { transparentTextureSkipCount++; continue; }
                    // With shade the texel is multiplied by the shade color; without shade the
                    // texel is used as it is.
                    argb = sc != null ? modulateArgb(texArgb, argb)
                            : texArgb;
                } else argb = forceVisibleAlpha(argb);
                if ((argb >>> 24) == 0) continue;
                // Alpha compare runs after modulation, so shade alpha can push a texel below the
                // threshold.
                if (triangleAlphaRejected(argb)) {
                    triangleAlphaCompareSkipCount++;
                    continue;
                }
                writeColorPixel(x, y, argb);
                pixels++;
                drawnPixelCount++;
            }
        }
        trianglePixels += pixels;
        if (pixels == 0) unrenderedCount++;
        if (diagnosticSample)
            lastCommand = String.format(Locale.ROOT, "Triangle op=%02X tile=%d shade=%d tex=%d y=%d..%d pixels=%d",
                    op, tileNo, shade ? 1 : 0, texture ? 1 : 0, yStart, yEnd, pixels);
    }

    /**
     * Each 32-bit value takes its integer part from the high or low half of words b..b+3 or
     * b+8..b+11 and its fraction from the same half four words later; red's integer is the high
     * half of word b, its fraction the high half of word b+4.
     */
    private static AttrColor decodeShade(int[] e, int b, AttrColor c) {
        c.r = joinHiLo(e[b], true, e[b + 4], true);
        c.g = joinHiLo(e[b], false, e[b + 4], false);
        c.b = joinHiLo(e[b + 1], true, e[b + 5], true);
        c.a = joinHiLo(e[b + 1], false, e[b + 5], false);
        c.drdx = joinHiLo(e[b + 2], true, e[b + 6], true);
        c.dgdx = joinHiLo(e[b + 2], false, e[b + 6], false);
        c.dbdx = joinHiLo(e[b + 3], true, e[b + 7], true);
        c.dadx = joinHiLo(e[b + 3], false, e[b + 7], false);
        c.drde = joinHiLo(e[b + 8], true, e[b + 12], true);
        c.dgde = joinHiLo(e[b + 8], false, e[b + 12], false);
        c.dbde = joinHiLo(e[b + 9], true, e[b + 13], true);
        c.dade = joinHiLo(e[b + 9], false, e[b + 13], false);
        return c;
    }

    /**
     * Same layout as decodeShade, with s, t and w in place of red, green and blue, plus the y
     * slopes from words b+10/b+11 and b+14/b+15.
     */
    private static AttrTex decodeTexture(int[] e, int b, AttrTex t) {
        t.s = joinHiLo(e[b], true, e[b + 4], true);
        t.t = joinHiLo(e[b], false, e[b + 4], false);
        t.w = joinHiLo(e[b + 1], true, e[b + 5], true);
        t.dsdx = joinHiLo(e[b + 2], true, e[b + 6], true);
        t.dtdx = joinHiLo(e[b + 2], false, e[b + 6], false);
        t.dwdx = joinHiLo(e[b + 3], true, e[b + 7], true);
        t.dsde = joinHiLo(e[b + 8], true, e[b + 12], true);
        t.dtde = joinHiLo(e[b + 8], false, e[b + 12], false);
        t.dwde = joinHiLo(e[b + 9], true, e[b + 13], true);
        t.dsdy = joinHiLo(e[b + 10], true, e[b + 14], true);
        t.dtdy = joinHiLo(e[b + 10], false, e[b + 14], false);
        t.dwdy = joinHiLo(e[b + 11], true, e[b + 15], true);
        return t;
    }

    /**
     * Integer 0x0003 and fraction 0x8000 give 0x00038000, which is 3.5 in 16.16.
     */
    private static int joinHiLo(int a, boolean aHigh, int b, boolean bHigh) {
        int hi = aHigh ? (a >>> 16) & 0xFFFF : a & 0xFFFF;
        int lo = bHigh ? (b >>> 16) & 0xFFFF : b & 0xFFFF;
        return (hi << 16) | lo;
    }

    /**
     * Each channel is start + de*dy + dx*dx in 64 bits, then its integer part clamped to 0..255;
     * red 100.0 with drdx -10.0 at dx 12 gives -20, clamped to 0.
     */
    private static int shadeAt(AttrColor c, int dx, int dy) {
        long r = c.r + (long) c.drde * dy + (long) c.drdx * dx;
        long g = c.g + (long) c.dgde * dy + (long) c.dgdx * dx;
        long b = c.b + (long) c.dbde * dy + (long) c.dbdx * dx;
        long a = c.a + (long) c.dade * dy + (long) c.dadx * dx;
        int rr = clamp255((int) (r >> 16));
        int gg = clamp255((int) (g >> 16));
        int bb = clamp255((int) (b >> 16));
        int aa = clamp255((int) (a >> 16));
        // Zero alpha with a visible colour is treated as opaque.
        if (aa == 0 && (rr | gg | bb) != 0) aa = 255;
        return (aa << 24) | (rr << 16) | (gg << 8) | bb;
    }

    /**
     * Active only with otherModes bit 0; bit 1 picks a fixed threshold of 128, otherwise
     * blendColor's low byte, so with 0x40 an alpha of 0x3F is rejected and 0x40 passes.
     */
    private boolean triangleAlphaRejected(int argb) {
        if ((otherModes & 1L) == 0) return false;
        int alpha = (argb >>> 24) & 0xFF;
        int threshold = (otherModes & 2L) != 0 ? 128 : (blendColor & 0xFF);
        return alpha < threshold;
    }

    private boolean perspectiveTextureEnabled() { return ((otherModes >>> 51) & 1L) != 0; }

    /**
     * Computes coord * 32768 / w, clamped to -0x10000..0xFFFF: coord 0x200 and w 0x4000 give
     * 0x400. A zero or negative w returns one end of that range, chosen by the sign of coord.
     */
    private static int perspectiveDivide10_5(int coord, int w) {
        if (w == 0) return coord < 0 ? -0x10000 : 0xFFFF;
        if (w < 0) return coord >= 0 ? -0x10000 : 0xFFFF;
        long v = ((long) coord << 15) / w;
        if (v < -0x10000) v = -0x10000;
        if (v > 0xFFFF) v = 0xFFFF;
        return (int) v;
    }
    /**
     * Flat color for unshaded triangles: primColor if nonzero, else envColor, else all ones
     * (opaque white). The source is RGBA with alpha in the low byte, reordered to ARGB, and zero
     * alpha becomes 255.
     */
    private int fallbackPrimitiveArgb() {
        int rgba = primColor != 0 ? primColor : envColor != 0 ? envColor : ~0;
        int r = (rgba >>> 24) & 0xFF;
        int g = (rgba >>> 16) & 0xFF;
        int b = (rgba >>> 8) & 0xFF;
        int a = rgba & 0xFF;
        if (a == 0) a = 255;
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Multiplies channel by channel, dividing by 255 with truncation; texel red 200 and shade red
     * 128 give 100.
     */
    private static int modulateArgb(int tex, int shade) {
        int ta = (tex >>> 24) & 0xFF, tr = (tex >>> 16) & 0xFF, tg = (tex >>> 8) & 0xFF, tb = tex & 0xFF;
        int sa = (shade >>> 24) & 0xFF, sr = (shade >>> 16) & 0xFF, sg = (shade >>> 8) & 0xFF, sb = shade & 0xFF;
        int a = ta * sa / 255, r = tr * sr / 255, g = tg * sg / 255, b = tb * sb / 255;
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static int forceVisibleAlpha(int argb) { return (argb >>> 24) == 0 ? (0xFF000000 | argb) : argb; }

    private static int clamp255(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }
    private static int fixed16Floor(long v) { return (int) (v >> 16); }
    /**
     * floorDiv rounds toward negative infinity, so floorDiv4(-1) is -1 and ceilDiv4(-1) is 0.
     */
    private static int floorDiv4(int v) { return Math.floorDiv(v, 4); }
    private static int ceilDiv4(int v) { return Math.floorDiv(v + 3, 4); }
    /**
     * Moves the field's top bit up to bit 31 and shifts back arithmetically, so the 14-bit value
     * 0x2000 becomes -8192.
     */
    private static int signExtend(int v, int bits) {
        int shift = 32 - bits;
        return (v << shift) >> shift;
    }

    /**
     * Fills an inclusive rectangle with fillColor written raw, the low 16 bits for a 16-bit image
     * and the whole word for a 32-bit one, with no conversion or alpha. Corners are ordered with
     * min/max, then clipped to the scissor, the image width and the rows that fit in RDRAM.
     */
    private void fillRectangle(int w0, int w1) {
        if (!validColorImage()) { lastCommand = "FillRectangle missing valid ColorImage"; return; }
        int ax = ((w0 >>> 12) & 0xFFF) >>> 2;
        int ay = (w0 & 0xFFF) >>> 2;
        int bx = ((w1 >>> 12) & 0xFFF) >>> 2;
        int by = (w1 & 0xFFF) >>> 2;
        int x0 = Math.max(scissorX0, Math.min(ax, bx));
        int y0 = Math.max(scissorY0, Math.min(ay, by));
        int x1 = Math.min(scissorX1, Math.max(ax, bx));
        int y1 = Math.min(scissorY1, Math.max(ay, by));
        // A rectangle wholly outside the scissor or past the image width leaves x1 < x0 or
        // y1 < y0, and nothing is drawn.
        x0 = Math.max(0, x0);
        x1 = Math.min(colorImageWidth - 1, x1);
        y0 = Math.max(0, y0);
        int bpp = bytesPerPixel(colorImageSize);
        // Only 16- and 32-bit color images are filled.
        if (bpp == 0) { lastCommand = "FillRectangle: 4/8-bit CIMG not supported yet"; return; }
        // Rows that fit between the image start and the end of RDRAM; a width of 320 at 2 bytes
        // gives one row per 640 bytes left.
        int maxRows = Math.max(0, (N64Memory.RDRAM_SIZE - colorImageAddress) / Math.max(1, colorImageWidth * bpp));
        if (maxRows <= 0) return;
        y1 = Math.min(y1, maxRows - 1);
        for (int y = y0; y <= y1; y++) {
            int row = colorImageAddress + colorImageWidth * y * bpp;
            for (int x = x0; x <= x1; x++) {
                int p = row + x * bpp;
                if (colorImageSize == 2) mem.rdpWrite16(p, fillColor & 0xFFFF);
                else if (colorImageSize == 3) mem.rdpWrite32(p, fillColor);
                drawnPixelCount++;
            }
        }
        if (diagnosticSample)
            lastCommand = String.format(Locale.ROOT, "FillRectangle %d,%d-%d,%d -> %06X",
                    x0, y0, x1, y1, colorImageAddress);
    }

    /**
     * Checked before every draw; width is stored plus one, so zero only occurs when no
     * SetColorImage has arrived since reset.
     */
    private boolean validColorImage() {
        return colorImageWidth > 0 && colorImageAddress >= 0 && colorImageAddress < N64Memory.RDRAM_SIZE;
    }

    /**
     * Checks x against the width and the whole pixel against RDRAM; y has no other upper limit. A
     * 16-bit image gets RGBA5551 with c*31/255 (255 gives 31, 128 gives 15); a 32-bit one gets
     * RGBA8888 with alpha in the low byte.
     */
    private void writeColorPixel(int x, int y, int argb) {
        if (!validColorImage() || x < 0 || x >= colorImageWidth || y < 0) return;
        int bpp = bytesPerPixel(colorImageSize);
        if (bpp == 0) return;
        long pLong = (long) colorImageAddress + (((long) y * colorImageWidth + x) * bpp);
        if (pLong < 0 || pLong + bpp > N64Memory.RDRAM_SIZE) return;
        int p = (int) pLong;
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >>> 16) & 0xFF;
        int g = (argb >>> 8) & 0xFF;
        int b = argb & 0xFF;
        if (colorImageSize == 2) {
            // RGBA5551: the single alpha bit is set when alpha is at least 128.
            int c = ((r * 31 / 255) << 11) | ((g * 31 / 255) << 6)
                    | ((b * 31 / 255) << 1) | (a < 128 ? 0 : 1);
            mem.rdpWrite16(p, c);
        }
        else mem.rdpWrite32(p, (r << 24) | (g << 16) | (b << 8) | a);
    }

    /**
     * Triangles start at 32 bytes of edge data, plus 16 for bit 0, 64 for texture (bit 1) and 64
     * for shade (bit 2), e.g. 0x0F is 176; texture rectangles take 16 and every other opcode 8.
     */
    private static int commandBytes(int op) {
        return switch (op) {
            case 0x08 -> 32;
            case 0x09 -> 48;
            case 0x0A -> 96;
            case 0x0B -> 112;
            case 0x0C -> 96;
            case 0x0D -> 112;
            case 0x0E -> 160;
            case 0x0F -> 176;
            case 0x24, 0x25 -> 16;
            default -> 8;
        };
    }

    /**
     * Size codes 0..3 map to 4, 8, 16 and 32 bits; any other value also maps to 32.
     */
    static int bitsPerTexel(int size) {
        return size == 0 ? 4 : size == 1 ? 8 : size == 2 ? 16 : 32;
    }

    /**
     * Returns 0 for 4- and 8-bit sizes, which the draw paths treat as unsupported.
     */
    static int bytesPerPixel(int size) {
        return size == 2 ? 2 : size == 3 ? 4 : 0;
    }

    /**
     * Short labels for the histogram and the partial-packet message; unlisted opcodes show as a
     * question mark.
     */
    private static String opName(int op) {
        return switch (op) {
            case 0x00 -> "NoOp";
            case 0x08 -> "Tri";
            case 0x09 -> "TriZ";
            case 0x0A -> "TriTex";
            case 0x0B -> "TriTexZ";
            case 0x0C -> "TriShade";
            case 0x0D -> "TriShadeZ";
            case 0x0E -> "TriShadeTex";
            case 0x0F -> "TriShadeTexZ";
            case 0x24 -> "TexRect";
            case 0x25 -> "TexRectFlip";
            case 0x26 -> "LoadSync";
            case 0x27 -> "PipeSync";
            case 0x28 -> "TileSync";
            case 0x29 -> "FullSync";
            case 0x2A -> "KeyGB";
            case 0x2B -> "KeyR";
            case 0x2C -> "Convert";
            case 0x2D -> "Scissor";
            case 0x2E -> "PrimDepth";
            case 0x2F -> "OtherMode";
            case 0x30 -> "LoadTLUT";
            case 0x32 -> "TileSize";
            case 0x33 -> "LoadBlock";
            case 0x34 -> "LoadTile";
            case 0x35 -> "SetTile";
            case 0x36 -> "FillRect";
            case 0x37 -> "FillColor";
            case 0x38 -> "FogColor";
            case 0x39 -> "BlendColor";
            case 0x3A -> "PrimColor";
            case 0x3B -> "EnvColor";
            case 0x3C -> "Combine";
            case 0x3D -> "TIMG";
            case 0x3E -> "ZIMG";
            case 0x3F -> "CIMG";
            default -> "?";
        };
    }

    /**
     * Lists each opcode seen since reset as hex(label)=count, space-separated, e.g.
     * 36(FillRect)=12, or the word empty when nothing was counted.
     */
    public String histogramText() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < opCounts.length; i++) {
            long n = opCounts[i];
            if (n == 0) continue;
            if (s.length() > 0) s.append(' ');
            s.append(String.format(Locale.ROOT, "%02X", i)).append('(').append(opName(i)).append(")=").append(n);
        }
        return s.length() == 0 ? "empty" : s.toString();
    }

    /**
     * Opcodes outside 0..63 report 0 instead of failing.
     */
    public long opCount(int op) { return op >= 0 && op < opCounts.length ? opCounts[op] : 0; }
    public long submitCount() { return submitCount; }
    public long sampledSubmitNs() { return sampledSubmitNs; }
    public long sampledSubmitCalls() { return sampledSubmitCalls; }
    public long commandCount() { return commandCount; }
    public long knownCount() { return knownCount; }
    public long unknownCount() { return unknownCount; }
    public long unrenderedCount() { return unrenderedCount; }
    public long triangleCount() { return triangleCount; }

    public long trianglePixels() { return trianglePixels; }
    public long drawnPixelCount() { return drawnPixelCount; }
    public long perspectiveSampleCount() { return perspectiveSampleCount; }
    public long tmemTexelFetchCount() { return tmemTexelFetchCount; }
    public long transparentTextureSkipCount() { return transparentTextureSkipCount; }
    public long triangleAlphaCompareSkipCount() { return triangleAlphaCompareSkipCount; }
    public long loadTileTexelCount() { return loadTileTexelCount; }
    public long fillRectCount() { return fillRectCount; }
    public long texRectCount() { return texRectCount; }
    public long partialPacketWaitCount() { return partialPacketWaitCount; }
    public int lastConsumedAddress() { return lastConsumedAddress; }
    public String lastPartialPacket() { return lastPartialPacket; }
    public long colorImageCount() { return colorImageCount; }
    public long textureImageCount() { return textureImageCount; }
    public long setTileCount() { return setTileCount; }
    public long setTileSizeCount() { return setTileSizeCount; }
    public long loadBlockCount() { return loadBlockCount; }
    public long loadTileCount() { return loadTileCount; }
    public long loadTlutCount() { return loadTlutCount; }
    public long textureLoadCount() { return textureLoadCount; }
    public long tmemBytesLoaded() { return tmemBytesLoaded; }
    public long syncFullCount() { return syncFullCount; }
    public int colorImageFormat() { return colorImageFormat; }
    public int colorImageSize() { return colorImageSize; }
    public int colorImageWidth() { return colorImageWidth; }
    public int colorImageAddress() { return colorImageAddress; }
    public int depthImageAddress() { return depthImageAddress; }
    public int textureImageFormat() { return textureImageFormat; }
    public int textureImageSize() { return textureImageSize; }
    public int textureImageWidth() { return textureImageWidth; }
    public int textureImageAddress() { return textureImageAddress; }
    public int fillColor() { return fillColor; }
    public long otherModes() { return otherModes; }
    public String lastTexture() { return lastTexture; }
    public String lastCommand() { return lastCommand; }
    public String lastSubmit() { return lastSubmit; }

    /**
     * One tile descriptor: format and size, TMEM base and line stride in 64-bit words, palette,
     * per-axis clamp/mirror mode, mask and shift, and 10.2 bounds.
     */
    private static final class Tile {
        int format;
        int size;
        int line;
        int tmem;
        int palette;
        int cmt;
        int cms;
        int maskt;
        int masks;
        int shiftt;
        int shifts;
        int sl;
        int tl;
        int sh;
        int th;

        void reset() {
            format = size = line = tmem = palette = 0;
            cmt = cms = maskt = masks = shiftt = shifts = 0;
            sl = tl = sh = th = 0;
        }

        int width() {
            int a = sl >>> 2;
            int b = sh >>> 2;
            int w = b - a + 1;
            if (w <= 0 || w > 2048) {
                int bpp = bytesPerPixel(size);
                if (bpp <= 0 || line <= 0) return 1;
                w = Math.max(1, (line * 8) / bpp);
            }
            return w;
        }

        /**
         * Bounds outside 1..2048 give 1; unlike width there is no stride fallback.
         */
        int height() {
            int a = tl >>> 2;
            int b = th >>> 2;
            int h = b - a + 1;
            return h <= 0 || h > 2048 ? 1 : h;
        }
    }

    /**
     * 16.16 start values with slopes per pixel along x (dx) and per row along the edge (de).
     */
    private static final class AttrColor {
        int r, g, b, a, drdx, dgdx, dbdx, dadx, drde, dgde, dbde, dade;
    }

    /**
     * s, t and w in 16.16 with their x, edge and y slopes, as decodeTexture fills them.
     */
    private static final class AttrTex {
        int s, t, w, dsdx, dtdx, dwdx, dsde, dtde, dwde, dsdy, dtdy, dwdy;
    }
}
