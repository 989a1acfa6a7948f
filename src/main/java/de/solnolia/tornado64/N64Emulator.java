/*
 * Builds a cartridge image, a memory and MMIO model over it, and an R4300i CPU over both, so all
 * three share one ROM and one memory object. Callers reset or HLE-boot the machine, then call
 * runSlice repeatedly to step the CPU in bounded batches. After each slice the class records
 * whether the graphics task start counter moved, so diagnostics can report how long graphics has
 * been idle. Controller input is stored in local fields for the getters and also forwarded to the
 * memory model, which serves it to the game.
 */
package de.solnolia.tornado64;

import java.util.Locale;

/** High-level N64 machine state: ROM + RDRAM/MMIO + CPU. */
public final class N64Emulator {
    /**
     * Fixed output dimensions for callers; nothing in this class reads them.
     */
    public static final int SCREEN_WIDTH = 320;
    public static final int SCREEN_HEIGHT = 240;

    private final N64Rom rom;
    private final N64Memory memory;
    private final R4300iCpu cpu;
    /**
     * Volatile so a pause() from another thread is seen by the loop in runSlice at its next check.
     */
    private volatile boolean running;
    /**
     * One entry per controller button bit, 0 to 15, mirroring what was last sent to memory so
     * button() can answer locally.
     */
    private final boolean[] buttons = new boolean[16];
    /**
     * Always within [-1, 1] after setStick, apart from NaN, which clamp passes through.
     */
    private volatile float stickX, stickY;
    /**
     * -1 means no count has been observed yet; graphicsProgressDiagnostic prints 0 in that case.
     */
    private long lastObservedGfxCount = -1;
    /**
     * CPU instruction count and unsigned PC captured at the slice where the graphics start count
     * last changed.
     */
    private long lastGfxProgressInstruction;
    private long lastGfxProgressPc;
    /**
     * Total wall time spent inside runSlice and the number of slices counted, both used only by
     * profilerDiagnostic.
     */
    private long cpuSliceWallNs;
    private long cpuSliceCalls;

    /**
     * Order matters: memory needs the ROM, and the CPU needs both memory and ROM.
     */
    public N64Emulator(byte[] romData, String sourceName) {
        this.rom = new N64Rom(romData, sourceName);
        this.memory = new N64Memory(rom);
        this.cpu = new R4300iCpu(memory, rom);
    }

    /**
     * Returns the machine and all input and progress mirrors to power-on values, leaving running
     * false until the next runSlice.
     */
    public void reset() {
        running = false;
        stickX = 0; stickY = 0;
        java.util.Arrays.fill(buttons, false);
        memory.reset();
        // Controller presence and the neutral stick are applied after memory.reset() so they land
        // in the freshly reset memory state.
        memory.setControllerPresent(true);
        memory.setControllerStick(0, 0);
        cpu.reset();
        // Restarting the trackers makes the stall age count from zero again.
        lastObservedGfxCount = -1;
        lastGfxProgressInstruction = 0;
        lastGfxProgressPc = 0;
        cpuSliceWallNs = 0;
        cpuSliceCalls = 0;
    }

    /**
     * Steps the CPU until the budget is spent, the CPU halts or hits a milestone pause, or running
     * is cleared, and returns the steps taken. For example, with a budget of 1000 and the CPU
     * halting after its 400th step, the result is 400 and running ends false.
     */
    public int runSlice(int maxInstructions) {
        // A non-positive budget returns at once without touching running, the timers or the slice
        // count.
        if (maxInstructions <= 0) return 0;
        int executed = 0;
        long sliceStartNs = System.nanoTime();
        // Set before the loop so a pause() during the slice stops it at the next iteration.
        running = true;
        while (executed < maxInstructions && !cpu.halted()
                && !cpu.milestonePaused() && running) {
            cpu.step();
            executed++;
        }
        // Only halt or milestone pause clear running; using up the budget leaves it true for the
        // next slice.
        if (cpu.halted() || cpu.milestonePaused()) running = false;
        cpuSliceWallNs += System.nanoTime() - sliceStartNs;
        cpuSliceCalls++;
        // Progress is sampled once per slice, so the recorded instruction count can trail the real
        // graphics start by up to one slice.
        observeGraphicsProgress();
        return executed;
    }

    /**
     * Records the current instruction count and PC only when the graphics start count differs from
     * the last value seen.
     */
    private void observeGraphicsProgress() {
        long count = memory.rspGfxStartCount();
        if (count != lastObservedGfxCount) {
            lastObservedGfxCount = count;
            lastGfxProgressInstruction = cpu.instructions();
            lastGfxProgressPc = cpu.pc() & 0xFFFFFFFFL;
        }
    }

    private String graphicsProgressDiagnostic() {
        // Instructions since graphics last progressed; the max with 0 keeps the age from going
        // negative if the CPU counter is below the recorded value.
        long age = Math.max(0, cpu.instructions() - lastGfxProgressInstruction);
        // A stall is suggested only after game entry and 2,000,000 idle instructions. For example,
        // last progress at 5,000,000 and now 7,500,000 gives an age of 2,500,000, so it reports
        // POSSIBLE STALL.
        String status = age >= 2_000_000L && cpu.entryReached() ? "POSSIBLE STALL" : "active";
        return String.format(Locale.ROOT, "%s lastGfx=%d age=%d Instr lastPC=%08X nowPC=%08X",
                status, lastObservedGfxCount >= 0 ? lastObservedGfxCount : 0,
                age, lastGfxProgressPc & 0xFFFFFFFFL, cpu.pc() & 0xFFFFFFFFL);
    }

    /** Read-only diagnostic for the current Dr. Mario runtime hot loop. */
    private String hotLoopDiagnostic() {
        // Applies only when the cart id is "N6" and the PC lies in 0x80002070 to 0x80002084
        // inclusive, reading registers 5, 7 and 3 as source, destination and count.
        long pc = cpu.pc() & 0xFFFFFFFFL;
        if ("N6".equals(rom.cartId()) && pc >= 0x80002070L && pc <= 0x80002084L) {
            long src = cpu.reg(5) & 0xFFFFFFFFL;
            long dst = cpu.reg(7) & 0xFFFFFFFFL;
            long count = cpu.reg(3) & 0xFFFFFFFFL;
            // Subtraction modulo 2^32. For example, a source of 0x80100000 and a destination of
            // 0x80100040 give 64, while a destination below the source wraps to a large value.
            long remaining = (dst - src) & 0xFFFFFFFFL;
            return String.format(Locale.ROOT,
                    "DrMario COPY @%08X a1=%08X a3=%08X v1=%08X unsignedRemaining=%d (0x%08X)",
                    pc, src, dst, count, remaining, remaining);
        }
        return "no known hot loop active";
    }

    /** Copy the cartridge entry segment and start the game at its ROM entry point. */
    public int hleBootToGameEntry() {
        // Skips the IPL3 path: memory is reset first so the program loads into fresh memory, then
        // the CPU is reset and jumped to the entry. Unlike reset(), it leaves the input mirrors
        // and progress trackers unchanged and does not set controller presence. It returns the
        // count reported by the memory load.
        running = false;
        memory.reset();
        int copied = memory.hleLoadProgramToEntry();
        cpu.reset();
        cpu.hleJumpToEntry();
        return copied;
    }

    public void pause() { running = false; }
    /**
     * False as soon as the CPU halts or pauses, even before runSlice clears the flag.
     */
    public boolean isRunning() { return running && !cpu.halted() && !cpu.milestonePaused(); }
    public boolean isHalted() { return cpu.halted(); }
    public N64Rom rom() { return rom; }
    public R4300iCpu cpu() { return cpu; }
    public N64Memory memory() { return memory; }

    /**
     * Values are clamped before being stored and forwarded, so an input of 1.7 becomes 1.0.
     */
    public void setStick(float x, float y) {
        stickX = clamp(x); stickY = clamp(y);
        memory.setControllerStick(stickX, stickY);
    }
    public float stickX() { return stickX; }
    public float stickY() { return stickY; }

    public void setButton(int bitIndex, boolean pressed) {
        // Out-of-range indices are ignored rather than raising an exception.
        if (bitIndex < 0 || bitIndex >= buttons.length) return;
        buttons[bitIndex] = pressed;
        memory.setControllerButton(bitIndex, pressed);
    }

    /**
     * Reports false for any index outside 0 to 15.
     */
    public boolean button(int bitIndex) {
        return bitIndex >= 0 && bitIndex < buttons.length && buttons[bitIndex];
    }

    private static float clamp(float v) { return v < -1f ? -1f : (v > 1f ? 1f : v); }

    /**
     * Returns the first milestone not yet reached, checked in pipeline order. For example, with VI
     * writes above 0, no RSP starts, one prepared task and no graphics candidates or graphics
     * starts, the result is "4/9 RSP TASK".
     */
    private String graphicsStage() {
        if (!cpu.entryReached()) return "1/9 IPL3";
        if (memory.viRegisterWriteCount() == 0) return "2/9 GAME ENTRY";
        if (memory.rspStartCount() == 0 && memory.preparedTaskCount() == 0) return "3/9 VI CONFIGURED";
        if (memory.preparedGfxCandidateCount() == 0 && memory.rspGfxStartCount() == 0) return "4/9 RSP TASK";
        if (memory.rspGfxStartCount() == 0) return "5/9 GFX TASK PREPARED";
        if (memory.dpSubmitCount() == 0) return "6/9 GFX TASK STARTED";
        if (memory.rdp().commandCount() == 0) return "7/9 DISPLAY LIST/RDP SUBMIT";
        if (memory.videoSnapshotCount() == 0) return "8/9 RDP COMMANDS";
        return "9/9 FIRST GRAPHICS PATH";
    }

    /**
     * The checks are ordered by priority: boot first, then the "N6" range, then graphics activity,
     * then EEPROM traffic.
     */
    public String runtimePhase() {
        if (!cpu.entryReached()) return "IPL3 / Boot";
        long pc = cpu.pc() & 0xFFFFFFFFL;
        // A half-open range from 0x80001F90 up to, but not including, 0x80002380; it contains the
        // range that hotLoopDiagnostic checks.
        if ("N6".equals(rom.cartId()) && pc >= 0x80001F90L && pc < 0x80002380L)
            return "Dr. Mario: ROM decompression (gzip/CRC)";
        if (memory.rspGfxStartCount() > 0 || memory.rdp().commandCount() > 0)
            return "Graphics pipeline active";
        if (memory.pifEepromWriteCount() > 0 || memory.pifEepromReadCount() > 0)
            return "Game initialization after EEPROM";
        return "Game code";
    }

    private String profilerDiagnostic() {
        long rspCalls = memory.sampledRspCalls();
        long rdpCalls = memory.rdp().sampledSubmitCalls();
        // Measured slice wall time, converted from nanoseconds to seconds.
        double total = cpuSliceWallNs / 1_000_000_000.0;
        // The factor 64 scales the sampled nanoseconds up to an estimate, matching the 1/64 in the
        // label. For example, 50,000,000 sampled ns gives about 3.2 s.
        double rsp = memory.sampledRspNs() * 64.0 / 1_000_000_000.0;
        double rdp = memory.rdp().sampledSubmitNs() * 64.0 / 1_000_000_000.0;
        // Clamped at zero because the scaled estimates can exceed the measured total.
        double rest = Math.max(0.0, total - rsp - rdp);
        return String.format(Locale.ROOT,
                "PROFILER v0.20 (sample 1/64): CPU-Slices=%.2fs (%d) RSP~%.2fs (%d Samples) RDP~%.2fs (%d Samples) Other CPU/Memory/VI~%.2fs [estimated, not an FPS measurement]",
                total, cpuSliceCalls, rsp, rspCalls, rdp, rdpCalls, rest);
    }

    public String diagnostics() {
        StringBuilder sb = new StringBuilder();
        // Refreshed here so the GFX Progress line reflects the current count even between slices.
        observeGraphicsProgress();
        sb.append(rom.describe())
          .append("\n\nIndependent N64 core v0.20")
          .append("\nR4300i: Interpreter + IPL3 + COP1/FPU + TLB + IRQ")
          .append("\nRDRAM: 8 MB")
          .append("\nBoot-MMIO: RDRAM/SP/DP/MI/VI/AI/PI/RI/SI")
          .append("\nDMA: PI/SP/SI synchronous + PI/SI IRQ")
          .append("\nController/PIF: Joybus Port 1 + Identify/Read + Touch/Android-Gamepad")
          .append("\nCOP1/FPU: S/D/W/L + FCR31 + Branches + Status.FR even/odd Pairing")
          .append("\nTLB: 32 entries + exceptions + ERET")
          .append("\nCP0/IRQ: Count/Compare + MI→IP2 + Timer IP7")
          .append("\nVI: first scanline/VBlank tick + VI IRQ")
          .append("\nRSP: Scalar-Interpreter + COP0/COP2 + Vector-ALU/Load/Store + 32Q-Batching + Audio-RSP (HLE off)")
          .append("\nSP: DMEM/IMEM, PC, Semaphore, DMA, SIG0-7, BREAK/SP IRQ")
          .append("\nRDP: DPC partial-packet retention + CIMG/TMEM/TLUT + TextureRect + Triangle S/T/W-Perspektive + LoadTile stride")
          .append("\nVI: VI_ORIGIN/CIMG-synchronized RDRAM framebuffer -> Android-Surface (RGBA16/32)")
          .append("\nAI: two-entry DMA FIFO + BUSY/FULL + timed AI IRQ; audio output still silent")
          .append("\n\nGraphics Stage: ").append(graphicsStage())
          .append("\nCPU Phase: ").append(runtimePhase())
          .append("\n").append(profilerDiagnostic())
          .append("\n").append(cpu.cpuPerformanceSummary())
          .append("\n").append(cpu.compactState())
          .append("\nDMA counts: PI=").append(memory.piDmaCount())
          .append(" SP=").append(memory.spDmaCount())
          .append(" SI=").append(memory.siDmaCount())
          .append("\nLast DMA: ").append(memory.lastDma())
          .append("\nPIF Controller: Port1=").append(memory.controllerPresent() ? "connected" : "disconnected")
          .append(" Identify=").append(memory.pifIdentifyCount())
          .append(" Reads=").append(memory.pifControllerReadCount())
          .append(" Packets=").append(memory.pifPacketCount())
          .append(" NoResp=").append(memory.pifNoResponseCount())
          .append(" EEPROM4K[id=").append(memory.pifEepromIdentifyCount())
          .append(" r=").append(memory.pifEepromReadCount())
          .append(" w=").append(memory.pifEepromWriteCount()).append("]")
          .append(" Phases[W=").append(memory.pifWritePhaseCount())
          .append(" R=").append(memory.pifReadPhaseCount()).append("]")
          .append(" btn=").append(String.format(Locale.ROOT, "%04X", memory.controllerButtonWord()))
          .append(" latch=").append(String.format(Locale.ROOT, "%04X", memory.controllerLatchedWord()))
          .append(" stick=").append(memory.controllerStickX8()).append(',').append(memory.controllerStickY8())
          .append("\nPIF packet: ").append(memory.lastPifPacket())
          .append("\nPIF last: ").append(memory.lastPifEvent())
          .append("\nMI: pending=").append(String.format(Locale.ROOT, "%02X", memory.miPending()))
          .append(" mask=").append(String.format(Locale.ROOT, "%02X", memory.miMask()))
          .append("  IRQ sources PI=").append(memory.piIrqCount())
          .append(" VI=").append(memory.viIrqCount())
          .append(" AI=").append(memory.aiIrqCount())
          .append(" SI=").append(memory.siIrqCount())
          .append(" SP=").append(memory.spIrqCount())
          .append(" DP=").append(memory.dpIrqCount())
          .append("\nVI: current=").append(memory.viCurrent())
          .append(" intr=").append(memory.viIntr())
          .append(" frames=").append(memory.viFrameCount())
          .append("\nAI: DMA=").append(memory.aiDmaCount())
          .append(" IRQ=").append(memory.aiIrqCount())
          .append(" FIFO=").append(memory.aiFifoCount())
          .append(" Busy=").append(memory.aiBusy() ? 1 : 0)
          .append(" Full=").append(memory.aiFull() ? 1 : 0)
          .append(" Bytes=").append(memory.aiBytesCompleted())
          .append("\nAI last: ").append(memory.lastAiEvent())
          .append("  addr=").append(String.format(Locale.ROOT, "%06X", memory.lastAiAddr()))
          .append(" len=").append(memory.lastAiLen())
          .append(" overflow=").append(memory.aiFifoOverflowCount())
          .append("\nRSP: Starts=").append(memory.rspStartCount())
          .append(" Instr=").append(memory.rspInstructionCount())
          .append(" Vector=").append(memory.rspVectorInstructionCount())
          .append(" Complete=").append(memory.rspTaskCompleteCount())
          .append(" Batch=").append(memory.rspBatchDispatchCount())
          .append(" PC=").append(String.format(Locale.ROOT, "%03X", memory.rspPc()))
          .append("\nTasks Start: AUDIO=").append(memory.rspAudioStartCount())
          .append(" GFX=").append(memory.rspGfxStartCount())
          .append(" Other=").append(memory.rspOtherStartCount())
          .append(" AudioFast=").append(memory.rspAudioFastPathCount())
          .append("\nTasks Done: AUDIO=").append(memory.rspAudioCompleteCount())
          .append(" GFX=").append(memory.rspGfxCompleteCount())
          .append(" Other=").append(memory.rspOtherCompleteCount())
          .append("\nSP Signals=").append(String.format(Locale.ROOT, "%02X", memory.spSignals()))
          .append(" writes=").append(memory.spSignalWriteCount())
          .append("\nScheduler: ").append(memory.schedulerHint())
          .append("\nGFX Progress: ").append(graphicsProgressDiagnostic())
          .append("\nCPU Hotloop: ").append(hotLoopDiagnostic())
          .append("\nPrepared OSTask: total=").append(memory.preparedTaskCount())
          .append(" GFX=").append(memory.preparedGfxCandidateCount())
          .append(" | ").append(memory.lastPreparedTask())
          .append("\nRSP Task: ").append(memory.rspTaskType())
          .append(" ucode=").append(String.format(Locale.ROOT, "%08X", memory.rspTaskUcode()))
          .append(" data=").append(String.format(Locale.ROOT, "%08X", memory.rspTaskDataPtr()))
          .append(" size=").append(memory.rspTaskDataSize())
          .append("\nRSP last ops: ").append(memory.rspLastScalar()).append(" / ").append(memory.rspLastVector())
          .append("\nRSP Stop: ").append(memory.rspStopReason()).append("  Instr=").append(String.format(Locale.ROOT, "%08X", memory.rspLastInsn()))
          .append("\nSP IRQ=").append(memory.spIrqCount())
          .append(" DP IRQ=").append(memory.dpIrqCount())
          .append("\nRDP-Submits: ").append(memory.dpSubmitCount())
          .append("  START=").append(String.format(Locale.ROOT, "%08X", memory.lastDpStart()))
          .append(" END=").append(String.format(Locale.ROOT, "%08X", memory.lastDpEnd()))
          .append("\nGFX last: ").append(memory.lastGfxTask())
          .append("\nRDP: Cmd=").append(memory.rdp().commandCount())
          .append(" Known=").append(memory.rdp().knownCount())
          .append(" Unknown=").append(memory.rdp().unknownCount())
          .append(" Unrendered=").append(memory.rdp().unrenderedCount())
          .append(" ParsedLast=").append(memory.lastRdpParsedCommands())
          .append(" PartialWaits=").append(memory.rdp().partialPacketWaitCount())
          .append(" Current=").append(String.format(Locale.ROOT, "%06X", memory.rdp().lastConsumedAddress()))
          .append("\nRDP partial packet: ").append(memory.rdp().lastPartialPacket())
          .append("\nRDP Draw: FillRect=").append(memory.rdp().fillRectCount())
          .append(" TexRect=").append(memory.rdp().texRectCount())
          .append(" Triangles=").append(memory.rdp().triangleCount())
          .append(" TriPixels=").append(memory.rdp().trianglePixels())
          .append(" Drawn=").append(memory.rdp().drawnPixelCount())
          .append(" CIMG=").append(memory.rdp().colorImageCount())
          .append(" SyncFull=").append(memory.rdp().syncFullCount())
          .append("\nTexture: TIMG=").append(memory.rdp().textureImageCount())
          .append(" SetTile=").append(memory.rdp().setTileCount())
          .append(" TileSize=").append(memory.rdp().setTileSizeCount())
          .append(" LoadBlock=").append(memory.rdp().loadBlockCount())
          .append(" LoadTile=").append(memory.rdp().loadTileCount())
          .append(" TLUT=").append(memory.rdp().loadTlutCount())
          .append(" TMEMbytes=").append(memory.rdp().tmemBytesLoaded())
          .append(" Fetch=").append(memory.rdp().tmemTexelFetchCount())
          .append(" LoadTileTexels=").append(memory.rdp().loadTileTexelCount())
          .append(" PerspSamples=").append(memory.rdp().perspectiveSampleCount())
          .append(" AlphaSkip=").append(memory.rdp().transparentTextureSkipCount())
          .append(" AlphaCmpSkip=").append(memory.rdp().triangleAlphaCompareSkipCount())
          .append(" RSP-IMEMreload=").append(memory.rsp().imemCacheReloadCount())
          .append("\nRDP Ops: ").append(memory.rdp().histogramText())
          .append("\nRDP last: ").append(memory.rdp().lastCommand())
          .append(" | ").append(memory.rdp().lastSubmit())
          .append("\nTexture last: ").append(memory.rdp().lastTexture())
          .append("\nColorImage: addr=").append(String.format(Locale.ROOT, "%06X", memory.rdp().colorImageAddress()))
          .append(" width=").append(memory.rdp().colorImageWidth())
          .append(" size=").append(memory.rdp().colorImageSize())
          .append(" depth=").append(String.format(Locale.ROOT, "%06X", memory.rdp().depthImageAddress()))
          .append("\nVI raw: status=").append(String.format(Locale.ROOT, "%08X", memory.viStatusRaw()))
          .append(" origin=").append(String.format(Locale.ROOT, "%06X", memory.viOriginRaw()))
          .append(" width=").append(memory.viWidthRaw())
          .append(" X=").append(String.format(Locale.ROOT, "%08X", memory.viXScaleRaw()))
          .append(" Y=").append(String.format(Locale.ROOT, "%08X", memory.viYScaleRaw()))
          .append(" writes=").append(memory.viRegisterWriteCount())
          .append("\nVideo: ").append(memory.lastVideoSource())
          .append(" snapshots=").append(memory.videoSnapshotCount())
          .append(" rejected=").append(memory.videoRejectCount())
          .append(" | ").append(memory.lastVideoReject())
          .append("\nCart D2 05xxxxxx: reads=").append(memory.cartDom2ReadCount())
          .append(" writes=").append(memory.cartDom2WriteCount())
          .append(" last=").append(memory.lastCartDom2Address() < 0 ? "-" : String.format(Locale.ROOT, "%08X", memory.lastCartDom2Address()));
        // Negative values mean no unknown access has been recorded, so each line is appended only
        // when its address is 0 or more.
        long ur = memory.lastUnknownRead();
        long uw = memory.lastUnknownWrite();
        if (ur >= 0) sb.append("\nUnknown MMIO read: ").append(String.format(Locale.ROOT, "%08X", ur)).append("  (#").append(memory.unknownReads()).append(')');
        if (uw >= 0) sb.append("\nUnknown MMIO write: ").append(String.format(Locale.ROOT, "%08X", uw)).append("  (#").append(memory.unknownWrites()).append(')');
        // Appends the CPU's 18 most recent trace entries as the final section.
        sb.append("\n\nRecent CPU trace:\n").append(cpu.traceText(18));
        return sb.toString();
    }
}
