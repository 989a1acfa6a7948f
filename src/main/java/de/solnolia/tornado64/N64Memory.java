/*
 * Emulates the system memory bus: each CPU load or store is turned into a physical address and
 * sent to RDRAM, the 8 KiB SP memory, cartridge ROM, PIF RAM, or a per-device register array.
 * Register writes drive the side effects: SP, PI and SI DMA copies, RSP start and halt, RDP
 * command submission, AI buffer queueing and interrupt acknowledges. The driving loop calls
 * tick(cpuQuanta), which advances the pending PI completion, AI playback, a batched RSP run and
 * the VI line counter, and raises bits in the MI pending word that cpuInterruptPending tests
 * against the MI mask. RspCore and RdpCore share spMem and rdram with the CPU through the
 * package-private rsp* and rdp* accessors, so DMEM (0x000–0xFFF) and IMEM (0x1000–0x1FFF) are the
 * same bytes everywhere. Controller state is written under the object's lock and read during the
 * SI read phase, while volatile counters and last-event strings record diagnostics.
 */
package de.solnolia.tornado64;

import java.util.Arrays;
import java.util.Locale;

/** Memory bus. Addresses may be KSEG0/KSEG1 or physical. */
public final class N64Memory {
    /**
     * 8 MiB of RDRAM; bounds every RDRAM range check and is also the value stored at RDRAM 0x318
     * and 0x3F0 by writeBootConfig.
     */
    public static final int RDRAM_SIZE = 8 * 1024 * 1024;

    /**
     * The six MI_INTR_* bits are used both in miRegs[2] (pending) and miRegs[3] (mask);
     * cpuInterruptPending ANDs the two with 0x3F, which covers exactly these bits.
     */
    public static final int MI_INTR_SP = 0x01;
    public static final int MI_INTR_SI = 0x02;
    public static final int MI_INTR_AI = 0x04;
    public static final int MI_INTR_VI = 0x08;
    public static final int MI_INTR_PI = 0x10;
    public static final int MI_INTR_DP = 0x20;
    /**
     * CPU quanta per VI line in tick: e.g. tick(6000) with nothing left over advances the current
     * line by two.
     */
    private static final long VI_TICKS_PER_LINE = 3000L;
    private static final boolean SILENT_AUDIO_RSP_FAST_PATH = false;

    private final N64Rom cart;
    private final byte[] rom;
    /**
     * Backing store for physical 0x00000000–0x007FFFFF; reset zeroes it, while eeprom4k survives
     * reset.
     */
    private final byte[] rdram = new byte[RDRAM_SIZE];
    /**
     * SP memory: bytes 0x0000–0x0FFF are DMEM and 0x1000–0x1FFF are IMEM, mapped on the bus at
     * physical 0x04000000–0x04001FFF.
     */
    private final byte[] spMem = new byte[8192];
    /**
     * Mapped at physical 0x1FC007C0–0x1FC007FF; bytes 0–62 hold Joybus packets and byte 63 is the
     * control byte touched by preparePifJoybus.
     */
    private final byte[] pifRam = new byte[64];
    /**
     * Indexed by logical button index 0–15; controllerBitForIndex turns each index into its bit of
     * the 16-bit button word.
     */
    private final boolean[] controllerButtons = new boolean[16];
    /**
     * Remaining controller reads for which a freshly pressed button is still reported, even after
     * release; counted down by consumeControllerButtonWord.
     */
    private final byte[] controllerLatchPolls = new byte[16];
    /**
     * Stick deflection held in -1..1 by setControllerStick and scaled to -80..80 when a controller
     * read is answered.
     */
    private volatile float controllerStickX;
    private volatile float controllerStickY;
    private volatile boolean controller1Present = true;
    /**
     * The volatile counters and strings below make each read see the latest write; the ++ updates
     * on them are plain read-modify-write steps.
     */
    private volatile long pifNoResponseCount;
    private volatile long pifControllerReadCount;
    private volatile long pifIdentifyCount;
    private volatile long pifPacketCount;
    private volatile long pifEepromWriteCount;
    private volatile long pifEepromReadCount;
    private volatile long pifEepromIdentifyCount;
    private volatile long pifWritePhaseCount;
    private volatile long pifReadPhaseCount;
    private volatile String lastPifPacket = "none yet";
    private volatile String lastPifEvent = "none yet";
    /**
     * 512-byte save EEPROM served on Joybus channel 4; filled with 0xFF only in the constructor,
     * so saves persist across reset().
     */
    private final byte[] eeprom4k = new byte[512];
    private final RspCore rsp;
    private final RdpCore rdp;
    /**
     * Each register array holds one int per 32-bit register, indexed by (offset from block base) /
     * 4; the address windows in readMmio32 and writeMmio32 match the array lengths, e.g. viRegs
     * has 14 entries for the 0x38-byte window at 0x04400000.
     */
    private final int[] rdramRegs = new int[16];
    private final int[] spRegs = new int[8];
    private final int[] dpRegs = new int[8];
    private final int[] miRegs = new int[4];
    private final int[] viRegs = new int[14];
    private final int[] aiRegs = new int[6];
    private final int[] piRegs = new int[13];
    private final int[] riRegs = new int[8];
    private final int[] siRegs = new int[7];

    private volatile long lastUnknownRead = -1;
    private volatile long lastUnknownWrite = -1;
    private volatile long unknownReads;
    private volatile long unknownWrites;
    private volatile long piDmaCount;
    private volatile long piIrqCount;
    private volatile long viIrqCount;
    private volatile long viFrameCount;
    private volatile long siIrqCount;
    private volatile long spIrqCount;
    private volatile long dpIrqCount;
    private volatile long spDmaCount;
    private volatile long dpSubmitCount;
    private volatile long rspStartCount;
    /**
     * CPU quanta owed to the RSP and not yet run; tick adds to it and subtracts the instruction
     * count that rsp.run reports.
     */
    private long rspTickAccumulator;
    private volatile long rspBatchDispatchCount;
    private long sampledRspCalls;
    private long sampledRspNs;
    private volatile long rspAudioFastPathCount;
    private volatile int lastSpStartPc;
    private volatile int lastDpStart;
    private volatile int lastDpEnd;
    private volatile int lastRdpParsedCommands;
    private volatile long lastGfxUcode;
    private volatile long lastGfxUcodeData;
    private volatile long lastGfxDataPtr;
    private volatile int lastGfxDataSize;
    private volatile String lastGfxTask = "none yet";
    private volatile String lastVideoSource = "none yet";
    private volatile long videoSnapshotCount;
    private volatile long videoRejectCount;
    private volatile String lastVideoReject = "none yet";
    private volatile long viRegisterWriteCount;
    private volatile int lastViRegister = -1;
    private volatile int lastViRegisterValue;
    private volatile long cartDom2ReadCount;
    private volatile long cartDom2WriteCount;
    private volatile long lastCartDom2Address = -1;
    private volatile int lastCartDom2WriteValue;
    /**
     * Up to 32 RDRAM addresses where the CPU wrote a task-type word (1–4); when full, the oldest
     * is shifted out at index 0.
     */
    private final int[] taskCandidateBases = new int[32];
    private int taskCandidateCount;
    private volatile long preparedGfxCandidateCount;
    private volatile long preparedTaskCount;
    private volatile int lastPreparedTaskBase = -1;
    private volatile long lastPreparedTaskSignature;
    private volatile String lastPreparedTask = "none yet";
    private volatile long siDmaCount;
    private volatile int spPc;
    private volatile long rspOtherStartCount;
    private volatile long rspAudioStartCount;
    private volatile long rspGfxStartCount;
    private volatile long rspOtherCompleteCount;
    private volatile long rspAudioCompleteCount;
    private volatile long rspGfxCompleteCount;
    private volatile long spSignalWriteCount;
    private volatile long aiFifoOverflowCount;
    private volatile long aiBytesCompleted;
    private volatile long aiIrqCount;
    private volatile long aiDmaCount;
    /**
     * Two-slot AI DMA queue: aiFifoHead names the slot of the oldest entry and aiFifoCount counts
     * occupied slots, so the tail slot is (head + count) & 1.
     */
    private final int[] aiFifoAddr = new int[2];
    private final int[] aiFifoLen = new int[2];
    private int aiFifoHead;
    private int aiFifoCount;
    /**
     * Quanta left for the buffer now playing; 0 means idle. aiCurrentLength is that buffer's byte
     * count and is what an AI_LEN read returns.
     */
    private long aiCurrentTicks;
    private int aiCurrentLength;
    private volatile int lastAiAddr;
    private volatile int lastAiLen;
    private volatile String lastAiEvent = "none yet";
    /**
     * Quanta not yet converted into VI lines; piCompletionTicks counts down to the PI DMA
     * completion interrupt.
     */
    private long viTickAccumulator;
    private long piCompletionTicks;
    private volatile String lastRspCoreStop = "none yet";
    private volatile String lastDma = "none yet";

    /**
     * AI status bits built by aiStatusValue: FULL when both slots are used, BUSY when anything is
     * queued or playing.
     */
    private static final int AI_STATUS_FULL = 0x80000000;
    private static final int AI_STATUS_BUSY = 0x40000000;
    /**
     * Cartridge domain 2 window: reads return all-ones (0xFF per byte, -1 per word) and writes are
     * only recorded.
     */
    private static final long CART_DOM2_START = 0x05000000L;
    private static final long CART_DOM2_END = 0x06000000L;

    /**
     * The RSP runs only once this many quanta have built up, or when one tick is at least this
     * large; each run call gets at most 4096.
     */
    private static final int RSP_BATCH_QUANTA = 32;

    /** Number of controller polls a short button press stays visible. */
    private static final int INPUT_LATCH_POLLS_ACTION = 3;
    /**
     * Shorter latch used for button indices 0–3 in setControllerButton; all other indices get
     * INPUT_LATCH_POLLS_ACTION.
     */
    private static final int INPUT_LATCH_POLLS_DPAD = 2;

    /**
     * The ROM is copied once here, and the RSP and RDP cores get a back reference before reset()
     * runs, because reset calls their reset methods and then seeds SP memory.
     */
    public N64Memory(N64Rom cart) {
        this.cart = cart;
        this.rom = cart.copyData();
        this.rsp = new RspCore(this);
        this.rdp = new RdpCore(this);
        Arrays.fill(eeprom4k, (byte) 0xFF);
        reset();
    }

    /**
     * Returns the live RDRAM array rather than a copy (compare copyRdram); stores made through it
     * skip observeTaskWrite and every other bus side effect.
     */
    byte[] cpuDirectRdram() {
        return rdram;
    }

    /**
     * Returns memories, registers, input state and diagnostics to power-on values, then seeds boot
     * state. The cores are reset before SP memory is filled, and eeprom4k is left alone so saved
     * data persists.
     */
    public void reset() {
        Arrays.fill(rdram, (byte) 0);
        Arrays.fill(spMem, (byte) 0);
        Arrays.fill(pifRam, (byte) 0);
        Arrays.fill(controllerButtons, false);
        Arrays.fill(controllerLatchPolls, (byte) 0);
        controllerStickX = 0f;
        controllerStickY = 0f;
        controller1Present = true;
        pifNoResponseCount = 0;
        pifControllerReadCount = 0;
        pifIdentifyCount = 0;
        pifPacketCount = 0;
        pifEepromWriteCount = 0;
        pifEepromReadCount = 0;
        pifEepromIdentifyCount = 0;
        pifWritePhaseCount = 0;
        pifReadPhaseCount = 0;
        lastPifEvent = "none yet";
        lastPifPacket = "none yet";
        Arrays.fill(rdramRegs, 0);
        Arrays.fill(spRegs, 0);
        Arrays.fill(dpRegs, 0);
        Arrays.fill(miRegs, 0);
        Arrays.fill(viRegs, 0);
        Arrays.fill(aiRegs, 0);
        Arrays.fill(piRegs, 0);
        Arrays.fill(riRegs, 0);
        Arrays.fill(siRegs, 0);
        lastUnknownRead = lastUnknownWrite = -1;
        unknownReads = unknownWrites = 0;
        rspTickAccumulator = 0;
        rspBatchDispatchCount = 0;
        sampledRspCalls = 0;
        sampledRspNs = 0;
        rspAudioFastPathCount = 0;
        piDmaCount = piIrqCount = viIrqCount = siIrqCount = spIrqCount = dpIrqCount = 0;
        viFrameCount = 0;
        spDmaCount = dpSubmitCount = rspStartCount = 0;
        rspOtherStartCount = rspAudioStartCount = rspGfxStartCount = 0;
        rspOtherCompleteCount = rspAudioCompleteCount = rspGfxCompleteCount = 0;
        spSignalWriteCount = aiFifoOverflowCount = aiBytesCompleted = aiIrqCount = aiDmaCount = 0;
        aiFifoCount = aiFifoHead = 0;
        aiCurrentTicks = 0;
        aiCurrentLength = 0;
        lastAiLen = lastAiAddr = 0;
        lastAiEvent = "none yet";
        lastDpEnd = lastDpStart = lastSpStartPc = lastRdpParsedCommands = 0;
        lastGfxDataPtr = lastGfxUcodeData = lastGfxUcode = 0;
        lastGfxDataSize = 0;
        lastGfxTask = "none yet";
        lastVideoSource = "none yet";
        videoSnapshotCount = 0;
        videoRejectCount = 0;
        lastVideoReject = "none yet";
        viRegisterWriteCount = 0;
        lastViRegister = -1;
        lastViRegisterValue = 0;
        cartDom2WriteCount = 0;
        cartDom2ReadCount = 0;
        lastCartDom2Address = -1;
        lastCartDom2WriteValue = 0;
        taskCandidateCount = 0;
        Arrays.fill(taskCandidateBases, -1);
        preparedGfxCandidateCount = 0;
        preparedTaskCount = 0;
        lastPreparedTaskBase = -1;
        lastPreparedTaskSignature = 0;
        lastPreparedTask = "none yet";
        spPc = 0;
        lastRspCoreStop = "none yet";
        viTickAccumulator = 0;
        piCompletionTicks = 0;
        lastDma = "none yet";
        rsp.reset();
        rdp.reset();
        // Copies ROM bytes from 0x40 into the same offsets of DMEM; 4032 = 0x1000 - 0x40, so the
        // copy ends at most at the IMEM boundary. A 0x100-byte ROM copies 0xC0 bytes, and a ROM
        // shorter than 0x41 bytes copies nothing.
        int copy = Math.min(4032, Math.max(0, rom.length - 0x40));
        if (copy > 0) System.arraycopy(rom, 0x40, spMem, 0x40, copy);
        // Small boot stub placed at the start of IMEM.
        int[] imem6105 = {0x3C0DBFC0, 0x8DA807FC, 0x25AD07C0, 0x31080080, 0x5500FFFC, 0x3C0DBFC0, 0x8DA80024, 0x3C0BB000};
        // Stored big-endian word by word from spMem 0x1000, the first IMEM address.
        for (int i = 0; i < imem6105.length; i++) put32(spMem, 0x1000 + i * 4, imem6105[i]);
        int seed = cart.cicSeed();
        // Places the cartridge's cic seed byte in both low bytes of the PIF RAM word at offset
        // 0x24 (physical 0x1FC007E4); a seed of 0x3F gives 0x00003F3F.
        put32(pifRam, 0x24, (seed << 8) | seed);
        // SP status starts with the halt bit set, so tick does not run the RSP until a status
        // write with bit 0 (clear halt) starts it.
        spRegs[4] = 0x1;
        dpRegs[3] = 0;
        miRegs[1] = 0x02020102;
        piRegs[4] = 0;
        piRegs[5] = 0xFF;
        piRegs[6] = 0xFF;
        piRegs[7] = 0x0F;
        piRegs[8] = 0x03;
        riRegs[0] = 0x0E;
        riRegs[1] = 0x40;
    }

    /**
     * Big-endian store that silently drops any write whose four bytes would not fit: in the
     * 8192-byte spMem, offset 8188 is stored but 8189 is skipped because 8192 >= 8192.
     */
    private static void put32(byte[] dst, int off, int v) {
        if (off < 0 || off + 3 >= dst.length) return;
        dst[off] = (byte)(v >>> 24);
        dst[off+1] = (byte)(v >>> 16);
        dst[off+2] = (byte)(v >>> 8);
        dst[off+3] = (byte)v;
    }

    /**
     * Keeps only the low 32 bits, then strips the segment bits from 0x80000000–0xBFFFFFFF:
     * 0xA4040010 becomes 0x04040010 and a sign-extended 0xFFFFFFFF80000400 becomes 0x400. Other
     * addresses pass through unchanged, so anything at or above 0xC0000000 misses every device
     * range.
     */
    private long phys(long address) {
        long a = address & 0xFFFFFFFFL;
        if (a >= 0x80000000L && a <= 0xBFFFFFFFL) return a & 0x1FFFFFFFL;
        return a;
    }

    public boolean isMappedExecutable(long address) {
        return isExecutablePhysical(phys(address));
    }

    /**
     * Masks to 29 bits first, so a KSEG address such as 0xB0000000 tests as 0x10000000; the ROM
     * range grows with rom.length.
     */
    public boolean isPhysicalMapped(long physical) {
        long p = physical & 0x1FFFFFFFL;
        return (p < RDRAM_SIZE)
                || (p >= 0x00800000L && p < 0x03F00000L)
                || (p >= 0x03F00000L && p < 0x04000000L)
                || (p >= 0x04000000L && p < 0x04002000L)
                || (p >= 0x04040000L && p < 0x04900000L)
                || (p >= CART_DOM2_START && p < CART_DOM2_END)
                || (p >= 0x10000000L && p < 0x10000000L + rom.length)
                || (p >= 0x1FC00000L && p < 0x1FC00800L);
    }

    /**
     * Only RDRAM, SP memory and cartridge ROM count as executable; register blocks and PIF memory
     * do not.
     */
    public boolean isExecutablePhysical(long physical) {
        long p = physical & 0x1FFFFFFFL;
        return (p < RDRAM_SIZE)
                || (p >= 0x04000000L && p < 0x04002000L)
                || (p >= 0x10000000L && p < 0x10000000L + rom.length);
    }

    /**
     * Register windows plus the whole PIF area; the bus methods test the PIF RAM sub-range
     * 0x1FC007C0–0x1FC007FF first, so here only the lower PIF part reaches readMmio32 and
     * writeMmio32.
     */
    private boolean inMmio(long p) {
        return (p >= 0x03F00000L && p < 0x04000000L)
                || (p >= 0x04040000L && p < 0x04900000L)
                || (p >= 0x1FC00000L && p < 0x1FC00800L);
    }

    /**
     * A physical address is timing-sensitive exactly when it falls in one of the inMmio windows.
     */
    public boolean isTimingSensitivePhysical(long physical) {
        long p = physical & 0x1FFFFFFFL;
        return inMmio(p);
    }

    /**
     * Ranges are tested in a fixed order: RDRAM, SP memory, domain 2, ROM, PIF RAM, then
     * registers. A register byte comes from its big-endian word: for 0x04400011 the word at
     * 0x04400010 is read and shifted right by (3 - 1) * 8 = 16.
     */
    public int read8(long address) {
        long p = phys(address);
        if (p >= 0 && p < RDRAM_SIZE) return rdram[(int)p] & 0xFF;
        if (p >= 0x04000000L && p < 0x04002000L) return spMem[(int)(p - 0x04000000L)] & 0xFF;
        if (p >= CART_DOM2_START && p < CART_DOM2_END) {
            noteCartDom2Read(p);
            return 0xFF;
        }
        if (p >= 0x10000000L && p < 0x10000000L + rom.length) return rom[(int)(p - 0x10000000L)] & 0xFF;
        if (p >= 0x1FC007C0L && p < 0x1FC00800L) return pifRam[(int)(p - 0x1FC007C0L)] & 0xFF;
        if (inMmio(p)) {
            int w = readMmio32(p & ~3L);
            int shift = (int)((3 - (p & 3)) * 8);
            return (w >>> shift) & 0xFF;
        }
        noteUnknownRead(p);
        return 0;
    }

    /**
     * The fast path covers RDRAM when both bytes fit; otherwise it makes two read8 calls on the
     * untranslated address, so each byte is mapped on its own.
     */
    public int read16(long address) {
        long p = phys(address);
        if (p >= 0 && p < RDRAM_SIZE - 1)
            return ((rdram[(int)p] & 0xFF) << 8) | (rdram[(int)p + 1] & 0xFF);
        return (read8(address) << 8) | read8(address + 1);
    }

    /**
     * Aligned words in a device range are read in one step; a misaligned or unmatched address
     * falls back to four read8 calls, and each of those issues its own readMmio32 on register
     * space.
     */
    public int read32(long address) {
        long p = phys(address);
        if ((p & 3) == 0) {
            if (p >= 0 && p + 3 < RDRAM_SIZE) return rawRead32(rdram, (int)p);
            if (p >= 0x04000000L && p + 3 < 0x04002000L) return rawRead32(spMem, (int)(p - 0x04000000L));
            if (p >= CART_DOM2_START && p + 3 < CART_DOM2_END) {
                noteCartDom2Read(p);
                // -1 is the 32-bit form of four 0xFF bytes, matching read8 in this window.
                return -1;
            }
            if (p >= 0x10000000L && p + 3 < 0x10000000L + rom.length) return rawRead32(rom, (int)(p - 0x10000000L));
            if (p >= 0x1FC007C0L && p + 3 < 0x1FC00800L) return rawRead32(pifRam, (int)(p - 0x1FC007C0L));
            if (inMmio(p)) return readMmio32(p);
        }
        return (read8(address) << 24) | (read8(address + 1) << 16)
                | (read8(address + 2) << 8) | read8(address + 3);
    }

    private static int rawRead32(byte[] buf, int off) {
        return ((buf[off] & 0xFF) << 24) | ((buf[off+1] & 0xFF) << 16)
                | ((buf[off+2] & 0xFF) << 8) | (buf[off+3] & 0xFF);
    }

    /**
     * read32u zero-extends the word; read64 puts the word at the lower address in the high half,
     * so the doubleword is big-endian.
     */
    public long read32u(long address) { return read32(address) & 0xFFFFFFFFL; }
    public long read64(long address) {
        return (read32u(address) << 32) | read32u(address + 4);
    }

    /**
     * Cartridge ROM has no store case, so ROM addresses end up counted as unknown writes. A byte
     * store to a register reads the whole word (with any read side effect), merges the byte and
     * writes it back, so a byte store to a length register also starts a DMA.
     */
    public void write8(long address, int v) {
        long p = phys(address);
        if (p >= 0 && p < RDRAM_SIZE) {
            rdram[(int)p] = (byte)v;
            return;
        }
        if (p >= 0x04000000L && p < 0x04002000L) {
            spMem[(int)(p - 0x04000000L)] = (byte)v;
            // The RSP keeps a cache of decoded IMEM, so every store to 0x04001000 and above must
            // invalidate it or the core would keep running stale instructions.
            if (p >= 0x04001000L) rsp.invalidateImemCache();
            return;
        }
        if (p >= CART_DOM2_START && p < CART_DOM2_END) {
            noteCartDom2Write(p, v & 0xFF);
            return;
        }
        if (p >= 0x1FC007C0L && p < 0x1FC00800L) {
            pifRam[(int)(p - 0x1FC007C0L)] = (byte)v;
            return;
        }
        if (inMmio(p)) {
            long a = p & ~3L;
            int old = readMmio32(a);
            int shift = (int)((3 - (p & 3)) * 8);
            int mask = 0xFF << shift;
            writeMmio32(a, (old & ~mask) | ((v & 0xFF) << shift));
            return;
        }
        noteUnknownWrite(p);
    }

    /**
     * Always split into two write8 calls, so halfword stores never reach observeTaskWrite.
     */
    public void write16(long address, int v) {
        write8(address, v >>> 8);
        write8(address + 1, v);
    }

    /**
     * Aligned words take the direct paths; misaligned or unmatched addresses are split into four
     * byte stores, most significant byte first.
     */
    public void write32(long address, int v) {
        long p = phys(address);
        if ((p & 3) == 0) {
            if (p >= 0 && p + 3 < RDRAM_SIZE) {
                rawWrite32(p, v);
                // Every aligned RDRAM word store goes through the task observer, which scans up to
                // 32 candidate bases.
                observeTaskWrite((int)p, v);
                return;
            }
            if (p >= 0x04000000L && p + 3 < 0x04002000L) {
                put32(spMem, (int)(p - 0x04000000L), v);
                if (p >= 0x04001000L) rsp.invalidateImemCache();
                return;
            }
            if (p >= CART_DOM2_START && p + 3 < CART_DOM2_END) {
                noteCartDom2Write(p, v);
                return;
            }
            if (p >= 0x1FC007C0L && p + 3 < 0x1FC00800L) {
                put32(pifRam, (int)(p - 0x1FC007C0L), v);
                return;
            }
            if (inMmio(p)) {
                writeMmio32(p, v);
                return;
            }
        }
        write8(address, v >>> 24);
        write8(address + 1, v >>> 16);
        write8(address + 2, v >>> 8);
        write8(address + 3, v);
    }

    /**
     * High word first at the lower address; each half goes through write32, so both halves get
     * RDRAM task observation.
     */
    public void write64(long address, long v) {
        write32(address, (int)(v >>> 32));
        write32(address + 4, (int)v);
    }

    /**
     * Plain RDRAM word store with no task observation, used by writeBootConfig for its fixed
     * addresses.
     */
    private void rawWrite32(long p, int v) {
        put32(rdram, (int)p, v);
    }

    private int readMmio32(long p) {
        if (p >= 0x03F00000L && p < 0x04000000L) {
            // The RDRAM register block repeats every 0x40 bytes across its 1 MiB window:
            // 0x03F80014 uses bits 0x14 and maps to index 5.
            int idx = (int)((p & 0x3F) >>> 2);
            return idx < rdramRegs.length ? rdramRegs[idx] : 0;
        }
        if (p >= 0x04040000L && p < 0x04040020L) {
            int idx = (int)((p - 0x04040000L) >>> 2);
            if (idx == 4) return spStatusValue();
            // Semaphore: a read returns the old value and leaves it set, so the first reader after
            // a release gets 0 and every later reader gets 1 until a write clears it.
            if (idx == 7) { int old = spRegs[7]; spRegs[7] = 1; return old; }
            return spRegs[idx];
        }
        // While halted the latched spPc is returned, since the core's own pc may have moved past
        // the break; while running, the live core pc is returned.
        if (p == 0x04080000L) return rsp.halted() ? spPc : rsp.pc();
        if (p >= 0x04100000L && p < 0x04100020L) {
            return dpRegs[(int)((p - 0x04100000L) >>> 2)];
        }
        if (p >= 0x04300000L && p < 0x04300010L) {
            return miRegs[(int)((p - 0x04300000L) >>> 2)];
        }
        if (p >= 0x04400000L && p < 0x04400038L) {
            return viRegs[(int)((p - 0x04400000L) >>> 2)];
        }
        if (p >= 0x04500000L && p < 0x04500018L) {
            int idx = (int)((p - 0x04500000L) >>> 2);
            // AI_LEN reads give the length of the buffer now playing (0 when idle) rather than the
            // last value written; AI status is rebuilt on each read.
            if (idx == 1) return aiCurrentLength;
            if (idx == 3) return aiStatusValue();
            return aiRegs[idx];
        }
        if (p >= 0x04600000L && p < 0x04600034L) {
            return piRegs[(int)((p - 0x04600000L) >>> 2)];
        }
        if (p >= 0x04700000L && p < 0x04700020L) {
            return riRegs[(int)((p - 0x04700000L) >>> 2)];
        }
        if (p >= 0x04800000L && p < 0x0480001CL) {
            return siRegs[(int)((p - 0x04800000L) >>> 2)];
        }
        // Reads from the PIF area below PIF RAM return 0 without being counted as unknown.
        if (p >= 0x1FC00000L && p < 0x1FC007C0L) return 0;
        noteUnknownRead(p);
        return 0;
    }

    private void writeMmio32(long p, int v) {
        if (p >= 0x03F00000L && p < 0x04000000L) {
            int idx = (int)((p & 0x3F) >>> 2);
            if (idx < rdramRegs.length) rdramRegs[idx] = v;
            return;
        }
        if (p >= 0x04040000L && p < 0x04040020L) {
            int idx = (int)((p - 0x04040000L) >>> 2);
            // Index 2 starts an RDRAM-to-SP copy and index 3 an SP-to-RDRAM copy, using the
            // addresses already held in spRegs[0] and spRegs[1], so those must be written first.
            if (idx == 2) {
                spRegs[idx] = v;
                spDma(v, true);
            } else if (idx == 3) {
                spRegs[idx] = v;
                spDma(v, false);
            } else if (idx == 4) {
                spStatusWrite(v);
            } else if (idx == 7) {
                // Any value written to the semaphore releases it.
                spRegs[7] = 0;
            } else {
                spRegs[idx] = v;
            }
            return;
        }
        if (p == 0x04080000L) {
            // Keeps a word-aligned offset inside the 4 KiB IMEM: writing 0x1234 latches 0x234.
            spPc = v & 0xFFC;
            rspSetPc(spPc);
            return;
        }
        if (p >= 0x04100000L && p < 0x04100020L) {
            int idx = (int)((p - 0x04100000L) >>> 2);
            // A DP_START write also resets the current pointer (dpRegs[2]), so the next DP_END
            // submission parses from this new start.
            if (idx == 0) {
                dpRegs[0] = v & 0x00FFFFF8;
                dpRegs[2] = dpRegs[0];
                lastDpStart = dpRegs[0];
            }
            else if (idx == 1) {
                // A DP_END write submits at once. Parsing resumes from the current pointer when it
                // is nonzero, so START=0x1000 then END=0x1100 leaves current at the last consumed
                // address, and a later END=0x1200 continues from there; status bit 0 makes the RDP
                // read commands from DMEM.
                dpRegs[1] = v & 0x00FFFFF8;
                lastDpEnd = dpRegs[1];
                dpSubmitCount++;
                boolean xbus = (dpRegs[3] & 0x1) != 0;
                int submitStart = dpRegs[2] != 0 ? dpRegs[2] : dpRegs[0];
                lastDpStart = submitStart;
                lastRdpParsedCommands = rdp.submit(submitStart, dpRegs[1], xbus);
                dpRegs[2] = rdp.lastConsumedAddress();
            }
            else if (idx == 3) dpStatusWrite(v);
            else dpRegs[idx] = v;
            return;
        }
        if (p >= 0x04300000L && p < 0x04300010L) {
            int idx = (int)((p - 0x04300000L) >>> 2);
            // Only MI index 0 (init) and index 3 (mask) take writes; writes to indices 1 and 2 are
            // dropped, so the pending bits change only through raise and clear.
            if (idx == 0) {
                miInitWrite(v);
            }
            else if (idx == 3) miMaskWrite(v);
            return;
        }
        if (p >= 0x04400000L && p < 0x04400038L) {
            int idx = (int)((p - 0x04400000L) >>> 2);
            viRegisterWriteCount++;
            lastViRegister = idx;
            lastViRegisterValue = v;
            // Writing the current-line register acknowledges the VI interrupt and leaves the line
            // counter as it is.
            if (idx == 4) clearMiInterrupt(MI_INTR_VI);
            else viRegs[idx] = v;
            return;
        }
        if (p >= 0x04500000L && p < 0x04500018L) {
            int idx = (int)((p - 0x04500000L) >>> 2);
            if (idx == 0) {
                // The address is held until a length write, which queues the pair, so software
                // must write the address before the length.
                aiRegs[0] = v & 0x00FFFFF8;
            } else if (idx == 1) {
                aiRegs[1] = v & 0x0003FFF8;
                queueAiDma(aiRegs[0], aiRegs[1]);
            } else if (idx == 2) {
                // Only the DMA-enable bit is kept; enabling starts a queued buffer right away if
                // nothing is playing.
                aiRegs[2] = v & 0x1;
                if ((aiRegs[2] & 0x1) != 0) startAiIfPossible();
            } else if (idx == 3) {
                clearMiInterrupt(MI_INTR_AI);
                lastAiEvent = "AI IRQ acknowledged";
            } else {
                aiRegs[idx] = v;
            }
            return;
        }
        if (p >= 0x04600000L && p < 0x04600034L) {
            int idx = (int)((p - 0x04600000L) >>> 2);
            // PI status writes are commands: bit 0 clears status and drops any pending completion,
            // and bit 1 clears the interrupt bit (0x8) and the MI PI bit.
            if (idx == 4) {
                if ((v & 0x1) != 0) {
                    piRegs[4] = 0;
                    piCompletionTicks = 0;
                }
                if ((v & 0x2) != 0) {
                    piRegs[4] &= ~0x8;
                    clearMiInterrupt(MI_INTR_PI);
                }
            }
            else {
                // Writing index 3 copies cartridge ROM into RDRAM; writing index 2 does the same
                // address and timing bookkeeping but copies nothing.
                piRegs[idx] = v;
                if (idx == 2) piDma(v, false);
                if (idx == 3) piDma(v, true);
            }
            return;
        }
        if (p >= 0x04700000L && p < 0x04700020L) {
            riRegs[(int)((p - 0x04700000L) >>> 2)] = v;
            return;
        }
        if (p >= 0x04800000L && p < 0x0480001CL) {
            int idx = (int)((p - 0x04800000L) >>> 2);
            siRegs[idx] = v;
            // Index 1 moves PIF RAM into RDRAM (the read phase) and index 4 moves RDRAM into PIF
            // RAM (the write phase); a write to index 6 acknowledges the SI interrupt.
            if (idx == 1) siDma(false);
            if (idx == 4) siDma(true);
            if (idx == 6) {
                siRegs[6] = 0;
                clearMiInterrupt(MI_INTR_SI);
            }
            return;
        }
        // Stores to the PIF area below PIF RAM are dropped without being counted as unknown.
        if (p >= 0x1FC00000L && p < 0x1FC007C0L) return;
        noteUnknownWrite(p);
    }

    /**
     * Status writes are command bits applied to a working copy and stored at the end. Clear-halt
     * starts the core only when it was halted, resetting the RSP budget so a new task does not
     * inherit leftover quanta. Set-halt is handled after clear-halt, so writing both leaves the
     * RSP halted.
     */
    private void spStatusWrite(int v) {
        int s = spRegs[4];
        if ((v & 0x00001) != 0) {
            boolean wasHalted = (s & 0x1) != 0;
            s &= ~0x1;
            if (wasHalted) {
                rspStartCount++;
                lastSpStartPc = spPc & 0xFFC;
                rspTickAccumulator = 0;
                rsp.start(lastSpStartPc);
                noteRspTaskStart(rsp.taskType());
                if ("GFX".equals(rsp.taskType())) {
                    lastGfxUcode = rsp.taskUcode();
                    lastGfxUcodeData = rsp.taskUcodeData();
                    lastGfxDataPtr = rsp.taskDataPtr();
                    lastGfxDataSize = rsp.taskDataSize();
                    lastGfxTask = String.format(Locale.ROOT,
                            "GFX START ucode=%08X udata=%08X data=%08X size=%d",
                            lastGfxUcode, lastGfxUcodeData, lastGfxDataPtr, lastGfxDataSize);
                }
            }
        }
        if ((v & 0x00002) != 0) {
            s |= 0x1;
            rspHaltFromCore("SP SET_HALT");
        }
        if ((v & 0x00004) != 0) {
            s &= ~0x2;
        }
        if ((v & 0x00008) != 0) {
            clearMiInterrupt(MI_INTR_SP);
        }
        if ((v & 0x00010) != 0) {
            raiseMiInterrupt(MI_INTR_SP);
            spIrqCount++;
        }
        // Bits 0x20/0x40 clear/set status bit 0x20 and bits 0x80/0x100 clear/set status bit 0x40;
        // rspBreak raises the SP interrupt only while status bit 0x40 is set.
        if ((v & 0x00020) != 0) {
            s &= ~0x20;
        }
        if ((v & 0x00040) != 0) {
            s |= 0x20;
        }
        if ((v & 0x00080) != 0) {
            s &= ~0x40;
        }
        if ((v & 0x00100) != 0) {
            s |= 0x40;
        }
        // Signal n is cleared by write bit 9+2n, set by bit 10+2n, and shown in status bit 7+n:
        // signal 0 uses 0x200, 0x400 and 0x80. Set runs after clear, so writing both leaves the
        // signal set.
        for (int sig = 0; sig < 8; sig++) {
            int clr = 1 << (9 + sig * 2);
            int set = 1 << (10 + sig * 2);
            int bit = 1 << (7 + sig);
            if ((v & clr) != 0) {
                s &= ~bit;
                spSignalWriteCount++;
            }
            if ((v & set) != 0) {
                s |= bit;
                spSignalWriteCount++;
            }
        }
        spRegs[4] = s;
    }

    /**
     * The DMA bits come from live registers: 0x4 mirrors spRegs[6] and 0x8 mirrors spRegs[5].
     * Because spDma clears both before returning, reads made after a DMA see them as 0.
     */
    private int spStatusValue() {
        int s = spRegs[4];
        if (spRegs[6] != 0) s |= 0x00004; else s &= ~0x00004;
        if (spRegs[5] != 0) s |= 0x00008; else s &= ~0x00008;
        return s;
    }

    private void noteRspTaskStart(String type) {
        if ("GFX".equals(type)) rspGfxStartCount++;
        else if ("AUDIO".equals(type)) rspAudioStartCount++;
        else rspOtherStartCount++;
    }

    private void noteRspTaskComplete(String type) {
        if ("GFX".equals(type)) rspGfxCompleteCount++;
        else if ("AUDIO".equals(type)) rspAudioCompleteCount++;
        else rspOtherCompleteCount++;
    }

    /**
     * The head buffer stays counted while it plays, so queueing one more makes the FIFO full. The
     * result is also cached in aiRegs[3].
     */
    private int aiStatusValue() {
        int s = 0;
        if (aiFifoCount > 0 || aiCurrentTicks > 0) s |= AI_STATUS_BUSY;
        if (aiFifoCount >= 2) s |= AI_STATUS_FULL;
        aiRegs[3] = s;
        return s;
    }

    /**
     * The length keeps only 8-byte multiples below 0x40000, and 0 is ignored. A third buffer is
     * dropped and counted as an overflow. Head 1 with one entry puts the new entry in slot (1 + 1)
     * & 1 = 0.
     */
    private void queueAiDma(int dramAddr, int length) {
        int len = length & 0x3FFF8;
        if (len <= 0) {
            lastAiEvent = "AI_LEN=0 ignoriert";
            return;
        }
        if (aiFifoCount >= 2) {
            aiFifoOverflowCount++;
            lastAiEvent = String.format(Locale.ROOT, "AI FIFO voll: %d B @%06X", len, dramAddr & 0xFFFFF8);
            return;
        }
        int slot = (aiFifoHead + aiFifoCount) & 1;
        aiFifoAddr[slot] = dramAddr & 0xFFFFF8;
        aiFifoLen[slot] = len;
        aiFifoCount++;
        aiDmaCount++;
        lastAiAddr = aiFifoAddr[slot];
        lastAiLen = len;
        lastAiEvent = String.format(Locale.ROOT, "AI DMA queued %d B @%06X FIFO=%d",
                len, lastAiAddr, aiFifoCount);
        startAiIfPossible();
    }

    /**
     * Runs only when DMA is enabled, nothing is playing and a buffer is queued. Duration is
     * max(128, len / 4 * scale) with scale = clamp(1 + (dac + 1) / 1500, 1..8): dac 2999 gives
     * scale 3, so 4096 bytes play for 3072 quanta, and dac 0 with 256 bytes gives max(128, 64) =
     * 128.
     */
    private void startAiIfPossible() {
        if ((aiRegs[2] & 0x1) == 0 || aiCurrentTicks > 0 || aiFifoCount <= 0) return;
        int len = aiFifoLen[aiFifoHead];
        aiCurrentLength = len;
        int dac = aiRegs[4] & 0x3FFF;
        long rateScale = Math.max(1L, Math.min(8L, 1L + (long)(dac + 1) / 1500L));
        aiCurrentTicks = Math.max(128L, (len / 4L) * rateScale);
        lastAiEvent = String.format(Locale.ROOT, "AI DMA running %d B @%06X",
                len, aiFifoAddr[aiFifoHead]);
    }

    /**
     * An idle AI retries the start on every tick, so enabling DMA or queueing a buffer takes
     * effect within one tick even without a direct start.
     */
    private void tickAi(long cpuQuanta) {
        if (aiCurrentTicks <= 0) {
            startAiIfPossible();
            return;
        }
        aiCurrentTicks -= cpuQuanta;
        if (aiCurrentTicks <= 0) completeAiDma();
    }

    /**
     * Pops the head entry and raises the AI interrupt on each completion, even while one is
     * already pending, then starts the next queued buffer at once; quanta past zero are discarded.
     */
    private void completeAiDma() {
        if (aiFifoCount <= 0) {
            aiCurrentTicks = 0;
            aiCurrentLength = 0;
            return;
        }
        int addr = aiFifoAddr[aiFifoHead];
        int len = aiFifoLen[aiFifoHead];
        aiBytesCompleted += len;
        lastAiAddr = addr;
        lastAiLen = len;
        aiFifoHead = (aiFifoHead + 1) & 1;
        aiFifoCount--;
        aiCurrentTicks = 0;
        aiCurrentLength = 0;
        aiIrqCount++;
        raiseMiInterrupt(MI_INTR_AI);
        lastAiEvent = String.format(Locale.ROOT, "AI DMA fertig %d B @%06X -> IRQ", len, addr);
        startAiIfPossible();
    }

    /**
     * Three clear/set pairs on status bits 0–2; set runs after clear, so writing 0x03 leaves bit 0
     * set.
     */
    private void dpStatusWrite(int v) {
        int s = dpRegs[3];
        if ((v & 0x01) != 0) s &= ~0x01;
        if ((v & 0x02) != 0) s |= 0x01;
        if ((v & 0x04) != 0) s &= ~0x02;
        if ((v & 0x08) != 0) s |= 0x02;
        if ((v & 0x10) != 0) s &= ~0x04;
        if ((v & 0x20) != 0) s |= 0x04;
        dpRegs[3] = s;
    }

    /**
     * The whole value is stored; bit 0x800 also clears a pending DP interrupt.
     */
    private void miInitWrite(int v) {
        miRegs[0] = v;
        if ((v & 0x800) != 0) clearMiInterrupt(MI_INTR_DP);
    }

    /**
     * Each MI source has a clear bit and a set bit in the write value: writing 0x0AAA sets all six
     * mask bits (mask 0x3F) and 0x0555 clears them, and set wins when both are given.
     */
    private void miMaskWrite(int v) {
        int m = miRegs[3];
        int[] clearBits = {0x0001, 0x0004, 0x0010, 0x0040, 0x0100, 0x0400};
        int[] setBits = {0x0002, 0x0008, 0x0020, 0x0080, 0x0200, 0x0800};
        int[] masks = {MI_INTR_SP, MI_INTR_SI, MI_INTR_AI, MI_INTR_VI, MI_INTR_PI, MI_INTR_DP};
        for (int i = 0; i < masks.length; i++) {
            if ((v & clearBits[i]) != 0) m &= ~masks[i];
            if ((v & setBits[i]) != 0) m |= masks[i];
        }
        miRegs[3] = m;
    }

    /**
     * Length is the low 24 bits plus one (0x000FFF moves 4096 bytes). A cartridge address below
     * 0x10000000 is moved into the ROM window, so 0x00001000 reads ROM offset 0x1000. The count is
     * capped by room in RDRAM and in ROM: 8 MiB of ROM, offset 0x7FF000 and length 0x2000 move
     * 0x1000 bytes.
     */
    private void piDma(int lenReg, boolean cartToRdram) {
        int len = (lenReg & 0x00FFFFFF) + 1;
        int dram = piRegs[0] & 0x00FFFFFF;
        long cartAddr = piRegs[1] & 0x1FFFFFFFL;
        if (cartAddr < 0x10000000L) cartAddr |= 0x10000000L;
        int romOff = (int)(cartAddr - 0x10000000L);
        int n = Math.max(0, Math.min(len, Math.min(rdram.length - dram, rom.length - romOff)));
        piRegs[4] = 0x1;
        if (cartToRdram && n > 0) System.arraycopy(rom, romOff, rdram, dram, n);
        // Both addresses move forward by the bytes actually moved, so a following transfer
        // continues where this one stopped.
        piRegs[0] = (dram + Math.max(0, n)) & 0x00FFFFFF;
        piRegs[1] = (int)((cartAddr + Math.max(0, n)) & 0x1FFFFFFFL);
        piRegs[4] = 0x1;
        // Busy lasts max(16, n / 16) quanta: 4096 bytes complete after 256 quanta, and 100 bytes
        // after 16.
        piCompletionTicks = Math.max(16L, Math.max(1, n) / 16L);
        piDmaCount++;
        lastDma = String.format(Locale.ROOT, "PI %s %d B  ROM:%06X <-> RAM:%06X",
                cartToRdram ? "ROM→RAM" : "RAM→ROM", n,
                Math.max(0, romOff), dram);
    }

    /**
     * Swaps the busy bit for the interrupt bit; piIrqCount counts only when the MI PI bit was
     * clear, i.e. rising edges.
     */
    private void completePiDma() {
        piCompletionTicks = 0;
        piRegs[4] = (piRegs[4] & ~0x1) | 0x8;
        if ((miRegs[2] & MI_INTR_PI) == 0) {
            piIrqCount++;
            raiseMiInterrupt(MI_INTR_PI);
        }
    }

    /**
     * Bits 0–11 give row length minus one, bits 12–19 row count minus one, and bits 20–31 a skip
     * added to the RDRAM address after each row. 0x00101007 copies two 8-byte rows: RDRAM D to SP
     * S, then D+9 to S+8. Copying stops early when either memory ends.
     */
    private void spDma(int lenReg, boolean rdramToSp) {
        spRegs[6] = 0x1;
        spRegs[5] = 0x0;
        int len = (lenReg & 0x00000FFF) + 1;
        int count = ((lenReg >>> 12) & 0x000000FF) + 1;
        int skip = (lenReg >>> 20) & 0x00000FFF;
        int sp = spRegs[0] & 0x00001FFF;
        int dram = spRegs[1] & 0x00FFFFFF;
        int spStart = sp;
        int dramStart = dram;
        int copied = 0;
        for (int block = 0; block < count; block++) {
            int n = Math.max(0, Math.min(len, Math.min(spMem.length - sp, rdram.length - dram)));
            if (n <= 0) break;
            if (rdramToSp) System.arraycopy(rdram, dram, spMem, sp, n);
            else System.arraycopy(spMem, sp, rdram, dram, n);
            copied += n;
            sp = (sp + n) & 0x00001FFF;
            dram += n + skip;
        }
        spRegs[0] = sp;
        spRegs[1] = dram & 0x00FFFFFF;
        // The IMEM cache is dropped when the copy starts in IMEM or runs past DMEM into it.
        if (rdramToSp && ((spStart & 0x00001000) != 0 || spStart + copied > 4096)) rsp.invalidateImemCache();
        spDmaCount++;
        spRegs[6] = 0x0;
        // Only RDRAM-to-SP copies are checked for a task header landing in DMEM.
        if (rdramToSp) observeSpTaskDma(spStart, dramStart, copied);
        lastDma = "SP " + (rdramToSp ? "RAM→SP" : "SP→RAM") + " " + copied + " B";
    }

    /**
     * Moves up to 64 bytes at the 8-byte-aligned RDRAM address in SI index 0. On the read phase
     * the Joybus packets are answered first, so RDRAM gets the responses. Status 0x1000 and the MI
     * SI bit are set even when no byte could be moved.
     */
    private void siDma(boolean rdramToPif) {
        int dram = siRegs[0] & 0x00FFFFF8;
        int n = Math.min(64, Math.max(0, rdram.length - dram));
        if (n > 0) {
            if (rdramToPif) {
                System.arraycopy(rdram, dram, pifRam, 0, n);
                preparePifJoybus();
            }
            else {
                executePifJoybus();
                System.arraycopy(pifRam, 0, rdram, dram, n);
            }
        }
        siRegs[6] = 0x00001000;
        siDmaCount++;
        siIrqCount++;
        raiseMiInterrupt(MI_INTR_SI);
        lastDma = "SI " + (rdramToPif ? "RAM→PIF" : "PIF→RAM") + " " + n + " B";
    }

    /**
     * The write phase only clears bit 0 of the control byte and records the first packet; commands
     * are answered later, during the read phase.
     */
    private void preparePifJoybus() {
        pifWritePhaseCount++;
        if ((pifRam[63] & 0x01) != 0) pifRam[63] &= ~0x01;
        lastPifPacket = describePifPacketList();
    }

    /**
     * Parses bytes 0–62 as channels 0–3 (controller ports) and 4 (EEPROM). 0xFE ends the list,
     * 0xFF is padding, and 0x00 or 0xFD skips a channel. Otherwise the byte is the transmit count
     * and the next is the receive count: FF 01 04 01 answers command 0x01 on channel 0 with four
     * bytes right after the command byte, then moves on by 2 + 1 + 4.
     */
    private void executePifJoybus() {
        pifReadPhaseCount++;
        int i = 0;
        int channel = 0;
        while (i < 63 && channel < 5) {
            int marker = pifRam[i] & 0xFF;
            if (marker == 0xFE) break;
            if (marker == 0xFF) { i++; continue; }
            if (marker == 0x00) { channel++; i++; continue; }
            if (marker == 0xFD) { channel++; i++; continue; }
            if ((marker & 0xC0) != 0 || i + 1 >= 63) break;
            int tx = marker & 0x3F;
            int rx = pifRam[i + 1] & 0x3F;
            int cmdOff = i + 2;
            int rxOff = cmdOff + tx;
            // A packet whose command or response would pass byte 62 ends parsing, so the control
            // byte is never overwritten.
            if (tx <= 0 || cmdOff >= 63 || rxOff < 0 || rxOff + rx > 63) break;
            int cmd = pifRam[cmdOff] & 0xFF;
            lastPifPacket = String.format(Locale.ROOT, "ch=%d tx=%d rx=%d cmd=%02X", channel, tx, rx, cmd);

            pifPacketCount++;
            if (channel < 4) {
                if (channel == 0 && controller1Present) {
                    // A clear bit 7 in the receive-count byte marks a reply; setting 0x80 marks
                    // the channel as not answering. That is done for empty ports, commands
                    // 0x02/0x03 and unknown commands.
                    pifRam[i + 1] = (byte)(pifRam[i + 1] & 0x3F);
                    if (cmd == 0x00 || cmd == 0xFF) {
                        if (rx >= 3) {
                            // The three identify bytes are written only when at least three
                            // response bytes were reserved; the count is taken either way.
                            pifRam[rxOff] = 0x05;
                            pifRam[rxOff + 1] = 0x00;
                            pifRam[rxOff + 2] = 0x02;
                        }
                        pifIdentifyCount++;
                        lastPifEvent = String.format(Locale.ROOT,
                                "Port1 IDENTIFY cmd=%02X -> 050002", cmd);
                    }
                    else if (cmd == 0x01) {
                        // Reading the buttons uses up one poll of every active latch, even when
                        // fewer than four response bytes are reserved.
                        int buttons = consumeControllerButtonWord();
                        if (rx >= 4) {
                            pifRam[rxOff] = (byte)(buttons >>> 8);
                            pifRam[rxOff + 1] = (byte)buttons;
                            // The signed -80..80 stick values are stored as bytes, so -80 becomes
                            // 0xB0.
                            pifRam[rxOff + 2] = (byte)controllerStickX8();
                            pifRam[rxOff + 3] = (byte)controllerStickY8();
                        }
                        pifControllerReadCount++;
                        lastPifEvent = String.format(Locale.ROOT,
                                "Port1 READ btn=%04X stick=%d,%d",
                                buttons, controllerStickX8(), controllerStickY8());
                    }
                    else if (cmd == 0x02 || cmd == 0x03) {
                        pifRam[i + 1] = (byte)(0x3F & pifRam[i + 1] | 0x80);
                        pifNoResponseCount++;
                        lastPifEvent = "Port1 controller pak not present";
                    }
                    else {
                        pifRam[i + 1] = (byte)(0x3F & pifRam[i + 1] | 0x80);
                        pifNoResponseCount++;
                        lastPifEvent = String.format(Locale.ROOT,
                                "Port1 unknown cmd=%02X tx=%d rx=%d", cmd, tx, rx);
                    }
                }
                else {
                    pifRam[i + 1] = (byte)(0x3F & pifRam[i + 1] | 0x80);
                    pifNoResponseCount++;
                }
            }
            else {
                // Channel 4 and beyond is answered as the cartridge EEPROM.
                pifRam[i + 1] = (byte)(pifRam[i + 1] & 0x3F);
                if (cmd == 0x00 || cmd == 0xFF) {
                    if (rx >= 3) {
                        pifRam[rxOff] = 0x00;
                        pifRam[rxOff + 1] = (byte)0x80;
                        pifRam[rxOff + 2] = 0x00;
                    }
                    pifEepromIdentifyCount++;
                    lastPifEvent = "Cart EEPROM4K IDENTIFY -> 008000";
                }
                else if (cmd == 0x04 && tx >= 2) {
                    // Block n covers bytes n * 8 to n * 8 + 7; blocks 0–63 fit in 512 bytes and
                    // higher blocks read as 0xFF. Block 0x10 returns bytes 128–135, and any reply
                    // byte past the eighth is set to 0.
                    int block = pifRam[cmdOff + 1] & 0xFF;
                    int addr = block * 8;
                    int dataBytes = Math.min(8, rx);
                    for (int n = 0; n < dataBytes; n++) {
                        pifRam[rxOff + n] = (addr + n < eeprom4k.length)
                                ? eeprom4k[addr + n] : (byte)0xFF;
                    }
                    if (rx > 8) pifRam[rxOff + 8] = 0x00;
                    pifEepromReadCount++;
                    lastPifEvent = String.format(Locale.ROOT,
                            "Cart EEPROM4K READ block=%02X", block);
                }
                else if (cmd == 0x05 && tx >= 10) {
                    // Needs ten sent bytes (command, block, eight data bytes); data aimed beyond
                    // byte 511 is dropped.
                    int block = pifRam[cmdOff + 1] & 0xFF;
                    int addr = block * 8;
                    for (int n = 0; n < 8; n++) {
                        if (addr + n < eeprom4k.length) {
                            eeprom4k[addr + n] = pifRam[cmdOff + 2 + n];
                        }
                    }
                    if (rx >= 1) pifRam[rxOff] = 0x00;
                    pifEepromWriteCount++;
                    lastPifEvent = String.format(Locale.ROOT,
                            "Cart EEPROM4K WRITE block=%02X", block);
                }
                else {
                    pifRam[i + 1] = (byte)(0x3F & pifRam[i + 1] | 0x80);
                    pifNoResponseCount++;
                    lastPifEvent = String.format(Locale.ROOT,
                            "Cart Joybus unknown cmd=%02X tx=%d rx=%d", cmd, tx, rx);
                }
            }
            // Moves past the two count bytes, the sent bytes and the reserved reply bytes; each
            // packet also uses up one channel.
            i += 2 + tx + rx;
            channel++;
        }
    }

    /**
     * Uses the same scan rules as executePifJoybus but describes only the first packet; when the
     * scan ends with no packet, a fixed word is returned.
     */
    private String describePifPacketList() {
        int i = 0;
        int channel = 0;
        while (i < 63 && channel < 5) {
            int marker = pifRam[i] & 0xFF;
            if (marker == 0xFE) return "END";
            if (marker == 0xFF) { i++; continue; }
            if (marker == 0x00 || marker == 0xFD) { channel++; i++; continue; }
            if ((marker & 0xC0) != 0 || i + 1 >= 63) {
                return String.format(Locale.ROOT, "invalid@%02X=%02X", i, marker);
            }
            int tx = marker & 0x3F;
            int rx = pifRam[i + 1] & 0x3F;
            int cmdOff = i + 2;
            if (tx <= 0 || cmdOff >= 63) return "invalid-len";
            int cmd = pifRam[cmdOff] & 0xFF;
            return String.format(Locale.ROOT,
                    "ch=%d tx=%d rx=%d cmd=%02X", channel, tx, rx, cmd);
        }
        return "leer";
    }

    public void setControllerPresent(boolean present) {
        this.controller1Present = present;
    }

    public boolean controllerPresent() {
        return controller1Present;
    }

    /**
     * Only a press edge arms the latch, using 2 polls for indices 0–3 and 3 otherwise and never
     * shortening a longer count. Release keeps the latch, so a tap between two polls is still
     * reported.
     */
    public synchronized void setControllerButton(int bitIndex, boolean down) {
        if (bitIndex < 0 || bitIndex >= controllerButtons.length) return;
        boolean wasDown = controllerButtons[bitIndex];
        controllerButtons[bitIndex] = down;
        if (down && !wasDown) {
            int polls = (bitIndex >= 0 && bitIndex <= 3)
                    ? INPUT_LATCH_POLLS_DPAD : INPUT_LATCH_POLLS_ACTION;
            if ((controllerLatchPolls[bitIndex] & 0xFF) < polls) {
                controllerLatchPolls[bitIndex] = (byte)polls;
            }
        }
    }

    /**
     * Inputs beyond the unit range are clamped, so later scaling never sees values above 1.
     */
    public void setControllerStick(float x, float y) {
        controllerStickX = clampUnit(x);
        controllerStickY = clampUnit(y);
    }

    private static float clampUnit(float v) {
        return v < -1f ? -1f : (v > 1f ? 1f : v);
    }

    /**
     * Scales to ±80 with rounding: 0.5 gives 40 and -0.26 gives round(-20.8) = -21.
     */
    private static int axisToN64(float v) {
        int n = Math.round(clampUnit(v) * 80f);
        return n < -80 ? -80 : (n > 80 ? 80 : n);
    }

    public int controllerStickX8() {
        return axisToN64(controllerStickX);
    }

    public int controllerStickY8() {
        // The Y input is negated before scaling, so y = 1 reports -80.
        return axisToN64(-controllerStickY);
    }

    /**
     * Maps logical indices 0–13 to bits of the 16-bit button word (index 4 is 0x8000); indices 14
     * and 15 map to 0 and never appear.
     */
    private static int controllerBitForIndex(int bitIndex) {
        switch (bitIndex) {
            case 0: return 1 << 11;
            case 1: return 1 << 10;
            case 2: return 1 << 9;
            case 3: return 1 << 8;
            case 4: return 1 << 15;
            case 5: return 1 << 14;
            case 6: return 1 << 12;
            case 7: return 1 << 13;
            case 8: return 1 << 5;
            case 9: return 1 << 4;
            case 10: return 1 << 3;
            case 11: return 1 << 2;
            case 12: return 1 << 1;
            case 13: return 1 << 0;
            default: return 0;
        }
    }

    /**
     * The Locked suffix means the caller must already hold this object's monitor, as the
     * synchronized public and consume methods do.
     */
    private int physicalControllerButtonWordLocked() {
        int b = 0;
        for (int i = 0; i < controllerButtons.length; i++) {
            if (controllerButtons[i]) b |= controllerBitForIndex(i);
        }
        return b;
    }

    private int controllerLatchedWordLocked() {
        int b = 0;
        for (int i = 0; i < controllerLatchPolls.length; i++) {
            if ((controllerLatchPolls[i] & 0xFF) > 0) b |= controllerBitForIndex(i);
        }
        return b;
    }

    /**
     * Read-only view: physical buttons OR active latches, without using up a poll.
     */
    public synchronized int controllerButtonWord() {
        return physicalControllerButtonWordLocked() | controllerLatchedWordLocked();
    }

    /**
     * Each call reports latched buttons and counts every latch down by one: index 4 pressed and
     * released before any poll shows 0x8000 on the next three reads, then drops. It runs on the
     * emulation path via executePifJoybus and takes the same lock as setControllerButton.
     */
    private synchronized int consumeControllerButtonWord() {
        int b = physicalControllerButtonWordLocked();
        for (int i = 0; i < controllerLatchPolls.length; i++) {
            int left = controllerLatchPolls[i] & 0xFF;
            if (left > 0) {
                b |= controllerBitForIndex(i);
                controllerLatchPolls[i] = (byte)(left - 1);
            }
        }
        return b;
    }

    public synchronized int controllerLatchedWord() {
        return controllerLatchedWordLocked();
    }

    /**
     * Total nanoseconds spent in the sampled RSP runs; divide by sampledRspCalls for the mean cost
     * per run.
     */
    public long sampledRspNs() { return sampledRspNs; }

    public long sampledRspCalls() { return sampledRspCalls; }

    /**
     * Work runs in a fixed order each call: PI completion, AI, the RSP batch, then VI lines. Zero
     * or negative quanta change nothing.
     */
    public void tick(long cpuQuanta) {
        if (cpuQuanta <= 0) return;
        if (piCompletionTicks > 0) {
            piCompletionTicks -= cpuQuanta;
            if (piCompletionTicks <= 0) completePiDma();
        }
        tickAi(cpuQuanta);

        if (!rsp.halted()) {
            rspTickAccumulator += cpuQuanta;
            // A budget of min(4096, owed quanta) is run. Every 64th dispatch (count & 63 == 63) is
            // timed. Owed quanta drop by the count rsp.run reports, and go to zero once the core
            // halts.
            if (rspTickAccumulator >= RSP_BATCH_QUANTA || cpuQuanta >= RSP_BATCH_QUANTA) {
                int budget = (int)Math.min(4096,
                        rspTickAccumulator);
                if (budget > 0) {
                    boolean sampleRsp = (rspBatchDispatchCount & 63) == 63;
                    long rspBeginNs = sampleRsp ? System.nanoTime() : 0L;
                    int ran = rsp.run(budget);
                    if (sampleRsp) {
                        sampledRspNs += System.nanoTime() - rspBeginNs;
                        sampledRspCalls++;
                    }
                    rspBatchDispatchCount++;
                    rspTickAccumulator -= ran;
                    if (rsp.halted()) rspTickAccumulator = 0;
                }
            }
        }
        else {
            rspTickAccumulator = 0;
        }

        // The line counter runs only while the line-count or interrupt-line register is nonzero. A
        // zero line count means 524. Lines go 0..total, so total 525 wraps from 525 to 0 and
        // counts a frame. The interrupt is raised when the new line equals the interrupt line and
        // the VI bit is not already pending.
        if ((viRegs[6] & 0x3FF) != 0 || (viRegs[3] & 0x3FF) != 0) {
            viTickAccumulator += cpuQuanta;
            while (viTickAccumulator >= VI_TICKS_PER_LINE) {
                viTickAccumulator -= VI_TICKS_PER_LINE;
                int total = viRegs[6] & 0x3FF;
                if (total <= 0) total = 524;
                int line = (viRegs[4] & 0x3FF) + 1;
                if (line > total) {
                    line = 0;
                    viFrameCount++;
                }
                viRegs[4] = (viRegs[4] & ~0x3FF) | line;
                int intrLine = viRegs[3] & 0x3FF;
                if (line == intrLine && (miRegs[2] & MI_INTR_VI) == 0) {
                    viIrqCount++;
                    raiseMiInterrupt(MI_INTR_VI);
                }
            }
        }
    }

    /**
     * Raises the DP interrupt and counts it only when the bit is not already pending.
     */
    void rdpFullSync() {
        if ((miRegs[2] & MI_INTR_DP) == 0) {
            dpIrqCount++;
            raiseMiInterrupt(MI_INTR_DP);
        }
    }

    private void raiseMiInterrupt(int bit) {
        miRegs[2] |= bit;
    }

    private void clearMiInterrupt(int mask) {
        miRegs[2] &= ~mask;
    }

    /**
     * True when a source is both pending and enabled in the MI mask.
     */
    public boolean cpuInterruptPending() {
        return (miRegs[2] & miRegs[3] & 0x3F) != 0;
    }

    /**
     * With the DMEM source selected, addresses wrap within 4 KiB; otherwise the low 24 bits index
     * RDRAM, and a word that does not fit reads as 0.
     */
    int rdpRead32(int address, boolean xbus) {
        if (xbus) return rspReadDmem32(address & 0xFFF);
        int p = address & 0x00FFFFFF;
        if (p >= 0 && p + 3 < rdram.length) return rawRead32(rdram, p);
        return 0;
    }

    /**
     * Stores that would run past RDRAM are dropped; the address keeps its low 24 bits.
     */
    void rdpWrite16(int address, int v) {
        int p = address & 0x00FFFFFF;
        if (p >= 0 && p + 1 < rdram.length) {
            rdram[p] = (byte)(v >>> 8);
            rdram[p + 1] = (byte)v;
        }
    }

    void rdpWrite32(int address, int v) {
        int p = address & 0x00FFFFFF;
        if (p >= 0 && p + 3 < rdram.length) put32(rdram, p, v);
    }

    /**
     * VI registers are used when their format (2 or 3), width (64–1024) and origin (0x1000 up to
     * the end of RDRAM) look sane; the origin may be replaced by the RDP color-image base that
     * matches it. Otherwise the RDP color image is used if it passes its own checks. It scales to
     * at most maxWidth x maxHeight by nearest sampling and returns (width << 16) | height, or 0
     * when nothing is copied.
     */
    public int copyVideoFrameArgb(int[] out, int maxWidth, int maxHeight) {
        if (out == null || maxWidth <= 0 || maxHeight <= 0) return 0;
        int type = viRegs[0] & 0x3;
        int srcWidth = viRegs[2] & 0xFFF;
        int origin = viRegs[1] & 0x00FFFFFF;
        String source = "VI";
        boolean viPlausible = (type == 2 || type == 3)
                && srcWidth >= 64 && srcWidth <= 1024
                && origin >= 0x1000 && origin < rdram.length;
        int rdpSize = rdp.colorImageSize();
        int rdpWidth = rdp.colorImageWidth();
        int rdpOrigin = rdp.colorImageAddress();
        boolean rdpPlausible = (rdpSize == 2 || rdpSize == 3)
                && rdpWidth >= 16 && rdpWidth <= 2048
                && rdpOrigin >= 0x1000 && rdpOrigin < rdram.length;
        if (viPlausible) {
            int syncedBase = rdp.colorImageBaseForVi(origin, srcWidth, type);
            if (syncedBase >= 0) {
                origin = syncedBase;
                source = "VI-CIMG-SYNC";
            }
        }
        if (!viPlausible) {
            if (!rdpPlausible) {
                videoRejectCount++;
                lastVideoReject = String.format(Locale.ROOT,
                        "VI rejected: status=%08X origin=%06X width=%d xscale=%08X yscale=%08X",
                        viRegs[0], viRegs[1] & 0x00FFFFFF, viRegs[2] & 0xFFF,
                        viRegs[12], viRegs[13]);
                lastVideoSource = "no plausible framebuffer";
                return 0;
            }
            type = rdpSize;
            srcWidth = rdpWidth;
            origin = rdpOrigin;
            source = "RDP-CIMG";
        }
        // Format 2 uses 2 bytes per pixel and any other format 4.
        int bpp = type == 2 ? 2 : 4;
        if (origin < 0 || origin + bpp > rdram.length) return 0;
        int possibleRows = (rdram.length - origin) / Math.max(1, srcWidth * bpp);
        if (possibleRows <= 0) return 0;
        int visibleHeight = 240;
        int vStart = viRegs[10];
        int vs = (vStart >>> 16) & 0x3FF;
        int ve = vStart & 0x3FF;
        // Visible height is half the gap between the two 10-bit fields of viRegs[10]: 0x002501FF
        // gives (511 - 37) / 2 = 237. Values outside 32–576 keep 240, and the result is capped by
        // the rows left in RDRAM.
        int fromVi = Math.abs(ve - vs) / 2;
        if (fromVi >= 32 && fromVi <= 576) visibleHeight = fromVi;
        int srcHeight = Math.max(1, Math.min(possibleRows, visibleHeight));
        int outW = Math.max(1, Math.min(maxWidth, srcWidth));
        int outH = Math.max(1, Math.min(maxHeight, srcHeight));
        // out must hold outW * outH pixels; a smaller array returns 0 with nothing written.
        if ((long)outW * outH > out.length) return 0;
        for (int y = 0; y < outH; y++) {
            // Nearest sampling: 240 source rows into 120 output rows reads every second row.
            // Output width never exceeds the source width, so the image is only shrunk.
            int sy = (int)((long)y * srcHeight / outH);
            int row = origin + sy * srcWidth * bpp;
            for (int x = 0; x < outW; x++) {
                int sx = (int)((long)x * srcWidth / outW);
                int pos = row + sx * bpp;
                int argb;
                if (type == 2) {
                    // 16-bit pixels hold 5-bit red, green and blue in bits 15–11, 10–6 and 5–1;
                    // bit 0 is ignored. Each channel is stretched by * 255 / 31, so 31 maps to 255
                    // and 16 to 131.
                    int color = ((rdram[pos] & 0xFF) << 8) | (rdram[pos + 1] & 0xFF);
                    int red = (color >>> 11) & 0x1F;
                    int green = (color >>> 6) & 0x1F;
                    int blue = (color >>> 1) & 0x1F;
                    argb = (0xFF << 24)
                            | ((red * 255 / 31) << 16)
                            | ((green * 255 / 31) << 8)
                            | (blue * 255 / 31);
                } else {
                    int red = rdram[pos] & 0xFF;
                    int green = rdram[pos + 1] & 0xFF;
                    int blue = rdram[pos + 2] & 0xFF;
                    int alpha = rdram[pos + 3] & 0xFF;
                    // A zero alpha byte is shown as opaque so framebuffers that leave alpha clear
                    // stay visible.
                    if (alpha == 0) alpha = 0xFF;
                    argb = (alpha << 24) | (red << 16) | (green << 8) | blue;
                }
                out[y * outW + x] = argb;
            }
        }
        videoSnapshotCount++;
        lastVideoSource = String.format(Locale.ROOT,
                "%s %dx%d %s @%06X", source, srcWidth, srcHeight,
                type == 2 ? "RGBA16" : "RGBA32", origin);
        return (outW << 16) | (outH & 0xFFFF);
    }

    /**
     * Copies up to 1 MiB of ROM from offset 0x1000 to the physical boot entry address (0x80000400
     * maps to RDRAM 0x400), then writes the boot words. Returns the bytes copied, or 0 when the
     * entry is outside RDRAM.
     */
    public int hleLoadProgramToEntry() {
        int dest = (int)(cart.bootEntryPoint() & 0x1FFFFFFFL);
        if (dest < 0 || dest >= rdram.length) return 0;
        int src = 0x00001000;
        int n = Math.min(0x00100000, Math.min(Math.max(0, rom.length - src), rdram.length - dest));
        if (n > 0) System.arraycopy(rom, src, rdram, dest, n);
        writeBootConfig();
        lastDma = String.format(Locale.ROOT,
                "HLE IPL3 ROM:001000 → RAM:%06X  %d B", dest, n);
        return n;
    }

    /**
     * Stores fixed words at RDRAM 0x300–0x318 and 0x3F0 and zeroes 0x31C–0x35B. 0x310 holds 6103
     * or 6105 unchanged, 6104 for 6106 and 0 for anything else; 0x314 holds 6 only when tvType()
     * is 0.
     */
    public void writeBootConfig() {
        rawWrite32(0x00000300L, cart.tvType());
        rawWrite32(0x00000304L, 0);
        rawWrite32(0x00000308L, 0xB0000000);
        rawWrite32(0x0000030CL, 0);
        int bootCic = cart.cic();
        int osCic = bootCic == 6103 ? 6103 : bootCic == 6105 ? 6105
                : bootCic == 6106 ? 6104 : 0;
        rawWrite32(0x00000310L, osCic);
        rawWrite32(0x00000314L, cart.tvType() == 0 ? 6 : 0);
        rawWrite32(0x00000318L, RDRAM_SIZE);
        Arrays.fill(rdram, 0x0000031C, 0x0000035C, (byte)0);
        rawWrite32(0x000003F0L, RDRAM_SIZE);
    }

    private void noteCartDom2Read(long physical) {
        cartDom2ReadCount++;
        lastCartDom2Address = physical & 0x1FFFFFFFL;
    }

    private void noteCartDom2Write(long physical, int value) {
        cartDom2WriteCount++;
        lastCartDom2Address = physical & 0x1FFFFFFFL;
        lastCartDom2WriteValue = value;
    }

    /**
     * Unknown task types get a numbered label such as TYPE-7 instead of a name.
     */
    private static String taskName(int type) {
        switch (type) {
            case 1: return "GFX";
            case 2: return "AUDIO";
            case 3: return "VIDEO";
            case 4: return "JPEG";
            default: return "TYPE-" + type;
        }
    }

    /**
     * An 8-byte-aligned word value 1–4 with 64 bytes of room after it adds its address as a
     * candidate (no duplicates; when full, the oldest goes). Any aligned word store inside the
     * first 0x40 bytes of a candidate then inspects that task again, so a header filled in piece
     * by piece is recorded once it has content.
     */
    private void observeTaskWrite(int p, int value) {
        if (value >= 1 && value <= 4 && (p & 7) == 0 && p + 63 < rdram.length) {
            boolean found = false;
            for (int i = 0; i < taskCandidateCount; i++) {
                if (taskCandidateBases[i] == p) { found = true; break; }
            }
            if (!found) {
                if (taskCandidateCount < taskCandidateBases.length) {
                    taskCandidateBases[taskCandidateCount++] = p;
                } else {
                    System.arraycopy(taskCandidateBases, 1, taskCandidateBases, 0, taskCandidateBases.length - 1);
                    taskCandidateBases[taskCandidateBases.length - 1] = p;
                }
            }
        }

        for (int i = 0; i < taskCandidateCount; i++) {
            int base = taskCandidateBases[i];
            if (p >= base && p < base + 0x40) inspectPreparedTask(base, "CPU");
        }
    }

    /**
     * Runs only when the copied SP range covers DMEM 0x0FC0 through 0x0FFF. The source RDRAM
     * address of the header is dramStart plus the lead-in: spStart 0xF80 with dramStart 0x200000
     * gives 0x200040.
     */
    private void observeSpTaskDma(int spStart, int dramStart, int copied) {
        if (copied <= 0) return;
        int end = spStart + copied;
        if (spStart > 0x0FC0 || end < 0x1000) return;
        int overlap = Math.max(0, 0x0FC0 - spStart);
        inspectDmemTask(dramStart + overlap);
    }

    /**
     * Reads the header at DMEM 0x0FC0 with the same field offsets that inspectPreparedTask uses
     * from an RDRAM base: type +0, ucode +0x10, ucode data +0x18, data +0x30, size +0x34.
     */
    private void inspectDmemTask(int sourceRdram) {
        int type = rspReadDmem32(0x0FC0);
        if (type < 1 || type > 4) return;
        long ucode = rspReadDmem32(0x0FD0) & 0xFFFFFFFFL;
        long udata = rspReadDmem32(0x0FD8) & 0xFFFFFFFFL;
        long data = rspReadDmem32(0x0FF0) & 0xFFFFFFFFL;
        int size = rspReadDmem32(0x0FF4);
        recordPreparedTask(sourceRdram, type, ucode, udata, data, size, "SP-DMA");
    }

    private void inspectPreparedTask(int base, String source) {
        if (base < 0 || base + 0x3F >= rdram.length) return;
        int type = rawRead32(rdram, base);
        if (type < 1 || type > 4) return;
        long ucode = rawRead32(rdram, base + 0x10) & 0xFFFFFFFFL;
        long udata = rawRead32(rdram, base + 0x18) & 0xFFFFFFFFL;
        long data = rawRead32(rdram, base + 0x30) & 0xFFFFFFFFL;
        int size = rawRead32(rdram, base + 0x34);
        // A header whose four main fields are all still zero is skipped until some are written.
        if (ucode == 0 && udata == 0 && data == 0 && size == 0) return;
        recordPreparedTask(base, type, ucode, udata, data, size, source);
    }

    private void recordPreparedTask(int base, int type, long ucode,
                                    long udata, long data, int size, String source) {
        // Folds base, type, the low 24 bits of ucode and data, and the low 16 bits of size into
        // one long by shifts and XOR.
        long sig = ((long)(base & 0x00FFFFFF) << 40)
                ^ ((long)type << 36)
                ^ ((ucode & 0x00FFFFFFL) << 12)
                ^ (data & 0x00FFFFFFL)
                ^ (long)(size & 0xFFFF);
        // The task is compared only with the one recorded just before it, so an identical repeat
        // is skipped while a task seen earlier is recorded again.
        if (base == lastPreparedTaskBase && sig == lastPreparedTaskSignature) return;

        lastPreparedTaskBase = base;
        lastPreparedTaskSignature = sig;
        preparedTaskCount++;
        if (type == 1) preparedGfxCandidateCount++;
        lastPreparedTask = String.format(Locale.ROOT,
                "%s %s @%06X ucode=%08X udata=%08X data=%08X size=%d",
                source, taskName(type), base & 0x00FFFFFF, ucode, udata, data, size);
    }

    /**
     * Only the most recent unknown address is kept; the counters show how many unknown accesses
     * there were.
     */
    private void noteUnknownRead(long p) {
        lastUnknownRead = p;
        unknownReads++;
    }

    private void noteUnknownWrite(long p) {
        lastUnknownWrite = p;
        unknownWrites++;
    }

    /**
     * A full copy, unlike cpuDirectRdram, so the caller can change or keep it without touching
     * emulated memory.
     */
    public byte[] copyRdram() { return Arrays.copyOf(rdram, rdram.length); }
    public long lastUnknownRead() { return lastUnknownRead; }
    public long lastUnknownWrite() { return lastUnknownWrite; }
    public long unknownReads() { return unknownReads; }
    public long unknownWrites() { return unknownWrites; }
    public long piDmaCount() { return piDmaCount; }
    public long spDmaCount() { return spDmaCount; }
    public long siDmaCount() { return siDmaCount; }
    public long pifPacketCount() { return pifPacketCount; }
    public long pifIdentifyCount() { return pifIdentifyCount; }
    public long pifControllerReadCount() { return pifControllerReadCount; }
    public long pifNoResponseCount() { return pifNoResponseCount; }
    public long pifEepromIdentifyCount() { return pifEepromIdentifyCount; }
    public long pifEepromReadCount() { return pifEepromReadCount; }
    public long pifEepromWriteCount() { return pifEepromWriteCount; }
    public long pifWritePhaseCount() { return pifWritePhaseCount; }
    public long pifReadPhaseCount() { return pifReadPhaseCount; }
    public String lastPifPacket() { return lastPifPacket; }
    public String lastPifEvent() { return lastPifEvent; }
    public long piIrqCount() { return piIrqCount; }
    public long viIrqCount() { return viIrqCount; }
    public long siIrqCount() { return siIrqCount; }
    public long spIrqCount() { return spIrqCount; }
    public long dpIrqCount() { return dpIrqCount; }
    public long viFrameCount() { return viFrameCount; }
    /**
     * MI, VI and SP accessors mask their registers to the bits the bus itself uses: six interrupt
     * bits and a 10-bit line number.
     */
    public int miPending() { return miRegs[2] & 0x3F; }
    public int miMask() { return miRegs[3] & 0x3F; }
    public int viCurrent() { return viRegs[4] & 0x3FF; }
    public int viIntr() { return viRegs[3] & 0x3FF; }
    public long rspStartCount() { return rspStartCount; }
    public int lastSpStartPc() { return lastSpStartPc; }
    public long dpSubmitCount() { return dpSubmitCount; }
    public int lastDpStart() { return lastDpStart; }
    public int lastDpEnd() { return lastDpEnd; }
    public String lastDma() { return lastDma; }
    public RdpCore rdp() { return rdp; }
    public int lastRdpParsedCommands() { return lastRdpParsedCommands; }
    public String lastGfxTask() { return lastGfxTask; }
    public long lastGfxUcode() { return lastGfxUcode; }
    public long lastGfxUcodeData() { return lastGfxUcodeData; }
    public long lastGfxDataPtr() { return lastGfxDataPtr; }
    public int lastGfxDataSize() { return lastGfxDataSize; }
    public String lastVideoSource() { return lastVideoSource; }
    public long videoSnapshotCount() { return videoSnapshotCount; }
    public long videoRejectCount() { return videoRejectCount; }
    public String lastVideoReject() { return lastVideoReject; }
    public long viRegisterWriteCount() { return viRegisterWriteCount; }
    public int viStatusRaw() { return viRegs[0]; }
    public int viOriginRaw() { return viRegs[1] & 0x00FFFFFF; }
    public int viWidthRaw() { return viRegs[2] & 0xFFF; }
    public int viXScaleRaw() { return viRegs[12]; }
    public int viYScaleRaw() { return viRegs[13]; }
    public int viHStartRaw() { return viRegs[9]; }
    public int viVStartRaw() { return viRegs[10]; }
    public int lastViRegister() { return lastViRegister; }
    public int lastViRegisterValue() { return lastViRegisterValue; }
    public long cartDom2ReadCount() { return cartDom2ReadCount; }
    public long cartDom2WriteCount() { return cartDom2WriteCount; }
    public long lastCartDom2Address() { return lastCartDom2Address; }
    public int lastCartDom2WriteValue() { return lastCartDom2WriteValue; }
    public long preparedTaskCount() { return preparedTaskCount; }
    public long preparedGfxCandidateCount() { return preparedGfxCandidateCount; }
    public String lastPreparedTask() { return lastPreparedTask; }
    public long aiDmaCount() { return aiDmaCount; }
    public long aiIrqCount() { return aiIrqCount; }
    public long aiBytesCompleted() { return aiBytesCompleted; }
    public long aiFifoOverflowCount() { return aiFifoOverflowCount; }
    public int aiFifoCount() { return aiFifoCount; }
    /**
     * aiBusy and aiFull rebuild AI status, which also rewrites the cached aiRegs[3].
     */
    public boolean aiBusy() { return (aiStatusValue() & AI_STATUS_BUSY) != 0; }
    public boolean aiFull() { return (aiStatusValue() & AI_STATUS_FULL) != 0; }
    public int lastAiAddr() { return lastAiAddr; }
    public int lastAiLen() { return lastAiLen; }
    public String lastAiEvent() { return lastAiEvent; }
    public long rspGfxStartCount() { return rspGfxStartCount; }
    public long rspAudioStartCount() { return rspAudioStartCount; }
    public long rspOtherStartCount() { return rspOtherStartCount; }
    public long rspGfxCompleteCount() { return rspGfxCompleteCount; }
    public long rspAudioCompleteCount() { return rspAudioCompleteCount; }
    public long rspAudioFastPathCount() { return rspAudioFastPathCount; }
    public long rspBatchDispatchCount() { return rspBatchDispatchCount; }
    public long rspOtherCompleteCount() { return rspOtherCompleteCount; }
    public long spSignalWriteCount() { return spSignalWriteCount; }
    /**
     * Gives the eight SP signal bits from status bits 7–14, signal 0 in bit 0.
     */
    public int spSignals() { return (spStatusValue() >>> 7) & 0xFF; }

    /**
     * Checks are made in priority order and the first match wins, so a running RSP hides pending
     * AI or MI activity.
     */
    public String schedulerHint() {
        if (!rsp.halted()) return "RSP running";
        if (aiBusy()) return "RSP HALT; AI DMA/FIFO active";
        int deliverable = miPending() & miMask();
        if (deliverable != 0) return String.format(Locale.ROOT,
                "RSP HALT; MI IRQ %02X pending", deliverable);
        if ("AUDIO".equals(rsp.taskType()) && rspAudioCompleteCount > 0L
                && rspGfxStartCount == 0L) {
            return "AUDIO completed; waiting for next RSP/GFX task";
        }
        if (rspStartCount == 0L) return "no RSP task started yet";
        return "RSP HALT; scheduler waiting for new task";
    }

    /**
     * The pc is kept word-aligned within 4 KiB and offset into IMEM: pc 0x1004 reads IMEM offset
     * 0x004.
     */
    int rspReadImem32(int pc) {
        return rawRead32(spMem, (pc & 0xFFC) + 0x1000);
    }

    /**
     * DMEM addresses wrap at 4 KiB, and the wider reads need no alignment: a word at 0xFFE takes
     * bytes 0xFFE, 0xFFF, 0x000 and 0x001.
     */
    int rspReadDmem8(int addr) { return spMem[addr & 0xFFF] & 0xFF; }

    int rspReadDmem16(int addr) { return (rspReadDmem8(addr) << 8) | rspReadDmem8(addr + 1); }

    int rspReadDmem32(int addr) {
        return (rspReadDmem8(addr) << 24)
                | (rspReadDmem8(addr + 1) << 16)
                | (rspReadDmem8(addr + 2) << 8)
                | rspReadDmem8(addr + 3);
    }

    /**
     * DMEM stores wrap at 4 KiB byte by byte, like the reads.
     */
    void rspWriteDmem8(int addr, int v) { spMem[addr & 0xFFF] = (byte)v; }

    void rspWriteDmem16(int addr, int v) {
        rspWriteDmem8(addr, v >>> 8);
        rspWriteDmem8(addr + 1, v);
    }

    void rspWriteDmem32(int addr, int v) {
        rspWriteDmem8(addr, v >>> 24);
        rspWriteDmem8(addr + 1, v >>> 16);
        rspWriteDmem8(addr + 2, v >>> 8);
        rspWriteDmem8(addr + 3, v);
    }

    /**
     * COP0 registers 0–7 map to the SP registers, with the same status and semaphore behaviour as
     * a CPU read; 8–15 return the DP registers as stored.
     */
    int rspReadCop0(int rd) {
        int i = rd & 15;
        if (i < 8) {
            if (i == 4) return spStatusValue();
            if (i == 7) { int old = spRegs[7]; spRegs[7] = 1; return old; }
            return spRegs[i];
        }
        return dpRegs[i - 8];
    }

    /**
     * SP registers follow the CPU write rules; DP writes go through writeMmio32, so a DP_END write
     * from the RSP submits commands to the RDP just as a CPU write does.
     */
    void rspWriteCop0(int rd, int v) {
        int i = rd & 15;
        if (i < 8) {
            if (i == 2) {
                spRegs[2] = v;
                spDma(v, true);
            }
            else if (i == 3) {
                spRegs[3] = v;
                spDma(v, false);
            }
            else if (i == 4) spStatusWrite(v);
            else if (i == 7) spRegs[7] = 0;
            else spRegs[i] = v;
        }
        else {
            int idx = i - 8;
            long p = 0x04100000L + ((long)idx << 2);
            writeMmio32(p, v);
        }
    }

    /**
     * Only latches the halt pc; the running core is not redirected.
     */
    void rspSetPc(int v) {
        spPc = v & 0xFFC;
    }

    /**
     * Sets both halt and broke, records the task type as completed, and raises the SP interrupt
     * only while status bit 0x40 is set; spIrqCount grows only on a rising edge.
     */
    void rspBreak() {
        spPc = rsp.pc() & 0xFFC;
        spRegs[4] |= 0x3;
        noteRspTaskComplete(rsp.taskType());
        lastRspCoreStop = "BREAK";
        if ((spRegs[4] & 0x40) != 0) {
            if ((miRegs[2] & MI_INTR_SP) == 0) spIrqCount++;
            raiseMiInterrupt(MI_INTR_SP);
        }
    }

    /**
     * Marks status halted and stops the core; a null reason is recorded as the default text.
     */
    void rspHaltFromCore(String reason) {
        spRegs[4] |= 0x1;
        lastRspCoreStop = reason == null ? "RSP HALT" : reason;
        rsp.forceHalt(lastRspCoreStop);
    }

    /**
     * Writes straight into IMEM without invalidating the RSP instruction cache, unlike bus stores
     * to IMEM.
     */
    void debugWriteSpImem32(int pc, int value) {
        put32(spMem, 0x1000 + (pc & 0xFFC), value);
    }

    void debugWriteSpDmem32(int addr, int value) {
        // Plain DMEM helpers with the same 4 KiB wrap as the RSP accessors.
        rspWriteDmem32(addr, value);
    }

    int debugReadSpDmem32(int addr) {
        return rspReadDmem32(addr);
    }

    /**
     * Forces the halt bit first so the clear-halt write counts as a fresh start and the core
     * begins at the given pc.
     */
    void debugStartRsp(int pc) {
        spPc = pc & 0xFFC;
        spRegs[4] |= 0x1;
        spStatusWrite(0x00001);
    }

    /**
     * These accessors only pass through the RSP core's own state, with no extra logic here.
     */
    public RspCore rsp() { return rsp; }
    public long rspInstructionCount() { return rsp.instructions(); }
    public long rspVectorInstructionCount() { return rsp.vectorInstructions(); }
    public long rspTaskCompleteCount() { return rsp.taskCompleteCount(); }
    public String rspTaskType() { return rsp.taskType(); }
    public long rspTaskUcode() { return rsp.taskUcode(); }
    public long rspTaskDataPtr() { return rsp.taskDataPtr(); }
    public int rspTaskDataSize() { return rsp.taskDataSize(); }
    public String rspLastScalar() { return rsp.lastScalar(); }
    public String rspLastVector() { return rsp.lastVector(); }
    public String rspStopReason() { return rsp.stopReason(); }
    public int rspPc() { return rsp.pc(); }
    public int rspLastInsn() { return rsp.lastInsn(); }
    public String lastRspCoreStop() { return lastRspCoreStop; }
}
