/*
 * Interprets MIPS R4300i machine code one instruction per step() call, holding the integer, CP0
 * and FPU register files, a 32-entry software TLB, delay-slot state and boot and diagnostic flags
 * in instance fields. step() translates and fetches the word at pc, advances pc, nextPc and Count,
 * dispatches on the primary opcode to helper methods, then hands batched hardware quanta to
 * N64Memory and takes a pending interrupt. Data accesses go through dataPhysical, which reads low
 * physical RDRAM straight from a byte array or translates the address and routes it to N64Memory.
 * A failed translation installs exception or halt state and unwinds the instruction by throwing
 * the shared CpuTrap. After the game entry point is reached, a diagnostic or boot-timeout pause
 * occurs, or hleJumpToEntry() runs, step() returns false until resumeFromMilestone() is called.
 */
package de.solnolia.tornado64;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Locale;

/**
 * MIPS R4300i interpreter with CP0/TLB, exceptions, ERET and a practical COP1
 * subset: S/D/W/L conversions, loads/stores, branches, comparisons and
 * MFC1/DMFC1/CFC1/MTC1/DMTC1/CTC1/BC1.
 */
public final class R4300iCpu {
    // Hardware quanta are collected and handed to the memory system in
    // batches of this many CPU steps.
    private static final int HARDWARE_TICK_BATCH_QUANTA = 32;
    /**
     * Bit masks for CP0 Status (register 12) and Cause (register 13): IE, EXL and ERL gate
     * interrupt delivery, IM_MASK selects the eight per-line enables, BEV moves exception vectors
     * to the 0xBFC0xxxx range, FR selects 64-bit FPU register mode, IP2 mirrors the memory
     * system's interrupt line, IP7 is the Count/Compare timer and BD marks an exception taken in a
     * delay slot.
     */
    private static final long STATUS_IE = 1L, STATUS_EXL = 2L, STATUS_ERL = 4L, STATUS_IM_MASK = 0xff00L,
            STATUS_BEV = 1L << 22, STATUS_FR = 1L << 26, CAUSE_IP2 = 1L << 10, CAUSE_IP7 = 1L << 15,
            CAUSE_BD = 1L << 31;
    /**
     * Every TLB index in this class is masked with 31, so it always lands inside these 32 slots.
     */
    private static final int TLB_SIZE = 32;
    /**
     * Exception codes are shifted left by two into Cause bits 2..6 (mask 0x7c); interrupts leave
     * that field at zero.
     */
    private static final int EXC_INT = 0, EXC_MOD = 1, EXC_TLBL = 2, EXC_TLBS = 3;
    // Number of consecutive instructions inside one 256-byte region after
    // which the wait/loop diagnostic records a possible runaway loop.
    private static final int LOOP_REGION_LIMIT = 500_000;
    /**
     * Physical addresses below this bound are served straight from directRdram instead of through
     * the memory system's read calls.
     */
    private static final int DIRECT_RAM_SIZE = N64Memory.RDRAM_SIZE;

  // Execution profiling is sampled instead of timing every instruction.
  // Samples attribute representative wall time to fetch/translation,
  // execution, and device/interrupt work.
  private static final int PERF_SAMPLE_EVERY = 257;
  /**
   * Memory system used for every store, for reads outside direct RDRAM, for interrupt-line queries
   * and for hardware ticks.
   */
  private final N64Memory mem;
  // Direct view of RDRAM so reads from the low physical range skip the
  // generic address router; all other physical addresses go through the router.
  private final byte[] directRdram;
    private final N64Rom rom;
    /**
     * r holds the 32 general registers as 64-bit values, cp0 the coprocessor-0 registers, and fpr
     * the raw bits of the FPU registers, read as single words, doubles or integers depending on
     * the instruction format.
     */
    private final long[] r = new long[32], cp0 = new long[32], fpr = new long[32];
    /**
     * Only entries 0 and 31 are ever read or written; bit 23 of entry 31 is the compare condition
     * tested by BC1, and its low two bits pick the rounding mode for CVT.W and CVT.L.
     */
    private final int[] fcr = new int[32];
    /**
     * pc is the address of the next instruction to execute and nextPc the one after it, which lets
     * a branch redirect nextPc while its delay slot still runs from pc.
     */
    private long lo, hi, pc, nextPc, instructions, fpuInstructions;
    private long exceptionCount, interruptCount, timerInterruptCount, rcpInterruptCount;
    private long waitLoopSpins, idleFastForwardQuanta;
    /**
     * pendingHardwareQuanta counts steps not yet passed to mem.tick; the other two are running
     * totals reported in compactState().
     */
    private long pendingHardwareQuanta, hardwareTickFlushCount, hardwareTickBatchedQuanta;
    private long perfFetchNs, perfExecuteNs, perfDeviceNs, perfSamples;
    private long perfMemoryOpNs, perfOtherOpNs, perfMemSamples, perfOtherSamples;
    /**
     * Remembers the last BEQ-self address so lastWaitLoop is only rebuilt when the spin moves to a
     * different address.
     */
    private long lastRecordedSelfLoopPc = -1L;
    private int perfCountdown = PERF_SAMPLE_EVERY;
    /**
     * unmappedZeroRun counts consecutive zero words fetched from non-executable physical memory;
     * it is reset by any other fetch.
     */
    private int lastInstruction, unmappedZeroRun;
    private int loopRegionSteps;
    /**
     * loopRegion is the 256-byte-aligned address currently being counted by the loop diagnostic,
     * or -1 when no region is tracked.
     */
    private long lastPc, gameEntry, loopRegion = -1L;
    /**
     * delaySlotBranchPc is recorded by the branch that schedules a slot; at the start of the next
     * step it is copied to currentDelayBranchPc, which takeTlbException uses as EPC when the slot
     * faults.
     */
    private long delaySlotBranchPc, currentDelayBranchPc;
    private long tlbMisses, tlbHits;
    /**
     * halted stops stepping until reset or a handoff; milestonePaused stops stepping until
     * resumeFromMilestone(); entryReached marks that the game entry address was hit; hleBoot marks
     * that IPL3 was skipped.
     */
    private boolean halted, entryReached, hleBoot, milestonePaused, delaySlotPending, currentInDelaySlot;
    private String haltReason = "", bootProblem = "", diagnosticStop = "";
    private String lastFpuOp = "none yet", lastFpuMemoryOp = null;
    private int lastFpuMemoryRegister;
    /**
     * Parallel arrays indexed by TLB slot, filled by TLBWI/TLBWR or debugMap4k; tlbDefined
     * excludes empty slots from lookups, probes and the defined-entry count.
     */
    private final long[] tlbPageMask = new long[TLB_SIZE], tlbEntryHi = new long[TLB_SIZE];
    private final long[] tlbEntryLo0 = new long[TLB_SIZE], tlbEntryLo1 = new long[TLB_SIZE];
    private final boolean[] tlbDefined = new boolean[TLB_SIZE];
    private String lastMemoryFault = "", lastException = "none yet", lastInterrupt = "none yet", lastWaitLoop = "none yet";
    private long lastFaultVaddr = -1L, lastFaultPaddr = -1L, entryReachedAt = -1L;
    /**
     * Results of the latest TLB lookup; takeTlbException maps them to a refill or general vector
     * and to an exception code.
     */
    private static final int TLB_OK = 0, TLB_MISS = 1, TLB_INVALID = 2, TLB_MODIFIED = 3;
    private int lastTlbLookupResult = TLB_OK;
    /**
     * Built with stack-trace capture and suppression turned off, so throwing it records nothing
     * and costs little on each TLB exception.
     */
    private static final class CpuTrap extends RuntimeException {
        CpuTrap() { super(null, null, false, false); }
    }
    /**
     * One preallocated instance serves every trap; it carries no state, because the exception
     * details are stored in CP0 and the diagnostic fields before it is thrown.
     */
    private static final CpuTrap CPU_TRAP = new CpuTrap();

    /**
     * gameEntry is masked to 32 bits because step() compares it against pc masked the same way;
     * reset() runs last since it reads the ROM's TV type and seed into registers.
     */
    public R4300iCpu(N64Memory mem, N64Rom rom) { this.mem = mem; this.directRdram = mem.cpuDirectRdram(); this.rom = rom; this.gameEntry = rom.bootEntryPoint() & 0xffff_ffffL; reset(); }

    /**
     * Puts the CPU into its cold-boot state with execution starting at 0xA4000040, a direct-mapped
     * uncached address that translateVirtual maps to physical 0x04000040.
     */
    public void reset() {
        Arrays.fill(r, 0L); Arrays.fill(cp0, 0L); Arrays.fill(fpr, 0L); Arrays.fill(fcr, 0);
        clearTlb(); lo = 0; hi = 0; pc = 0xA400_0040L; nextPc = pc + 4L; instructions = 0;
        halted = false; haltReason = ""; diagnosticStop = ""; lastMemoryFault = ""; lastFaultPaddr = -1L; lastFaultVaddr = -1L; lastInstruction = 0; lastPc = pc; traceCount = 0; tracePos = 0;
        entryReached = false; entryReachedAt = -1L; milestonePaused = false; hleBoot = false; bootProblem = "";
        unmappedZeroRun = 0; fpuInstructions = 0; lastFpuOp = "none yet"; lastFpuMemoryOp = null; lastFpuMemoryRegister = 0;
        loopRegion = -1L; loopRegionSteps = 0; tlbMisses = 0; tlbHits = 0; lastTlbLookupResult = TLB_OK;
        delaySlotPending = false; delaySlotBranchPc = 0; currentInDelaySlot = false; currentDelayBranchPc = 0;
        exceptionCount = 0; lastException = "none yet"; rcpInterruptCount = 0; timerInterruptCount = 0; interruptCount = 0; lastInterrupt = "none yet";
        waitLoopSpins = 0; idleFastForwardQuanta = 0; pendingHardwareQuanta = 0; hardwareTickFlushCount = 0;
        hardwareTickBatchedQuanta = 0; lastWaitLoop = "none yet"; lastRecordedSelfLoopPc = -1L; perfCountdown = PERF_SAMPLE_EVERY;
        perfDeviceNs = 0; perfOtherOpNs = 0; perfMemoryOpNs = 0; perfExecuteNs = 0; perfFetchNs = 0;
        perfOtherSamples = 0; perfMemSamples = 0; perfSamples = 0;
        // Fixed value that CFC1 returns for FCR0.
        fcr[0] = 0x00000b00;
        // Initial CP0 state: Random, Wired, Status, PRId, Config, Count, Compare.
        fcr[31] = 0; cp0[1] = 31; cp0[6] = 0; cp0[12] = 0x3400_0000L;
        cp0[15] = 0x0b00L; cp0[16] = 0x0006_e463L; cp0[9] = 0; cp0[11] = 0;
        // r11 and r29 receive sign-extended 0xA400xxxx addresses, matching how 32-bit values are
        // held in the 64-bit registers everywhere else; r20 and r22 come from the ROM header.
        r[11] = 0xffff_ffff_a400_0040L; r[20] = rom.tvType(); r[22] = rom.cicSeed(); r[29] = 0xffff_ffff_a400_1ff0L;
    }

    /**
     * HLE handoff: skips IPL3 execution, installs the post-boot register
     * state and pauses at the ROM's game entry point.
     */
    public void hleJumpToEntry() {
        Arrays.fill(r, 0L);
        clearTlb();
        cp0[0] = 0;
        cp0[1] = 31;
        cp0[2] = cp0[3] = cp0[4] = cp0[5] = 0;
        cp0[6] = 0; cp0[8] = 0; cp0[9] = 0;
        cp0[10] = 0; cp0[11] = 0; cp0[12] = 0x3400_0000L;
        cp0[13] = 0; cp0[14] = 0; cp0[15] = 0x0b00L; cp0[16] = 0x0006_e463L;
        r[11] = 0xffff_ffff_a400_0040L; // normal IPL1/IPL3 call convention
        // r23 is 6 only when the ROM reports TV type 0; r20 and r22 get the same ROM values that
        // reset() installs.
        r[19] = 0; r[20] = rom.tvType(); r[21] = 0; r[22] = rom.cicSeed(); r[23] = (rom.tvType() == 0) ? 6 : 0; r[29] = 0xffff_ffff_a400_1ff0L;
        halted = false; haltReason = ""; bootProblem = ""; diagnosticStop = ""; lastMemoryFault = "";
        // Pausing here means the first step() after the handoff returns false until
        // resumeFromMilestone() is called; pending hardware quanta are dropped rather than
        // flushed.
        milestonePaused = true; hleBoot = true;  pendingHardwareQuanta = 0;
        // entryReached is set directly so the entry check in step() does not pause a second time,
        // and the loop diagnostic is active from the first game instruction.
        entryReached = true; entryReachedAt = instructions;
        // Delay-slot flags are cleared on the next line so the first entry instruction is not
        // treated as a slot.
        pc = gameEntry; nextPc = (pc + 4L) & 0xffff_ffffL; unmappedZeroRun = 0; loopRegion = -1L; loopRegionSteps = 0;
        delaySlotPending = currentInDelaySlot = false;
    }

    /**
     * Clearing the loop region restarts the 500,000-step loop count from zero after the pause.
     */
    public void resumeFromMilestone() {
        milestonePaused = false; diagnosticStop = ""; loopRegion = -1L; loopRegionSteps = 0;
    }

    /**
     * Has no effect once the entry point was reached or the CPU halted; otherwise it records the
     * reason, using a German default text when reason is null, and pauses stepping.
     */
    public void markBootTimeout(String reason) {
        if (entryReached || halted) return;
        bootProblem = reason != null ? reason : "IPL3 Zeitlimit erreicht";
        milestonePaused = true;
    }

    /**
     * Executes at most one instruction and returns true only while the CPU is neither halted nor
     * paused, so callers can loop on the result.
     */
    public boolean step() {
        if (halted || milestonePaused) return false;
        // The first time pc equals gameEntry, the CPU pauses before executing that instruction;
        // the instruction runs on the first step after resumeFromMilestone().
        if (!entryReached && (pc & 0xffff_ffffL) == gameEntry) { entryReached = true; entryReachedAt = instructions; milestonePaused = true; return false; }

        // A branch executed in the previous step left delaySlotPending set, so this step's
        // instruction is its delay slot; the flag is cleared so only one instruction inherits it.
        currentInDelaySlot = delaySlotPending;
        currentDelayBranchPc = delaySlotBranchPc;
        delaySlotPending = false;

        lastPc = pc;
        // Sampled profiling: every 257th CPU step reads the monotonic
        // clock.  Between samples the interpreter stays on the fast path.
        boolean profile = --perfCountdown == 0;
        if (profile) perfCountdown = PERF_SAMPLE_EVERY;
        long profileStartNs = profile ? System.nanoTime() : 0L;

        // A failed fetch translation either installs a TLB exception, which moves pc to the
        // vector, or records a bus fault and halts.
        long physical = translateVirtual(pc, false, true, "FETCH");
        // After a TLB exception this returns true, so stepping continues at the vector; the failed
        // fetch increments neither instructions nor Count and produces no hardware quantum.
        if (physical < 0 || halted) { currentInDelaySlot = false; return !halted && !milestonePaused; }

        int insn = read32Physical(physical);
        lastInstruction = insn;
        pushTrace(pc, insn);
        long profileAfterFetch = profile ? System.nanoTime() : 0L;

        // executePc keeps the address of the instruction being run, because pc already names the
        // following one when the handlers execute.
        long executePc = pc;
        // Advancing before dispatch is what produces delay slots: a branch at 0x80001000 sees pc
        // 0x80001004, the slot address, and writes its target only into nextPc, so the slot still
        // runs next.
        pc = nextPc;
        nextPc = (pc + 4L) & 0xffff_ffffL;
        instructions++;

        // CP0 Count advances once per instruction; reaching Compare raises IP7.
        cp0[9] = (cp0[9] + 1L) & 0xffff_ffffL;
        // Only an exact match of the 32-bit values raises IP7; timerInterruptCount counts rising
        // edges, not steps with the bit already set.
        if ((cp0[9] & 0xffff_ffffL) == (cp0[11] & 0xffff_ffffL)) {
            if ((cp0[13] & CAUSE_IP7) == 0) timerInterruptCount++;
            cp0[13] |= CAUSE_IP7;
        }
        // Random steps once per executed instruction, whatever the instruction is.
        updateRandomRegister();

        // A zero word is also the NOP encoding, so only a run of 64 consecutive zero fetches from
        // memory the memory system reports as non-executable pauses the CPU.
        if (insn == 0 && !mem.isExecutablePhysical(physical)) {
            if (++unmappedZeroRun >= 64) { pauseDiagnostic("CPU entered a non-executable zero-filled region at " + hex8(executePc)); return false; }
        } else unmappedZeroRun = 0;

        // The loop diagnostic only runs after the entry point, so IPL3 code is never reported.
        if (entryReached) {
            long diagnosticRegion = executePc & 0xffff_ff00L;
            if (diagnosticRegion == loopRegion) loopRegionSteps++; else { loopRegion = diagnosticRegion; loopRegionSteps = 1; }
            // 0x1000ffff has primary opcode 4 (BEQ) with rs = rt = 0 and offset -1: at 0x80001000
            // the target is 0x80001004 - 4, the branch itself, so it spins forever.
            if (insn == 0x1000_ffff) {
                waitLoopSpins++;
                if (lastRecordedSelfLoopPc != executePc) { lastWaitLoop = "BEQ-self @" + hex8(executePc); lastRecordedSelfLoopPc = executePc; }
            } else if (loopRegionSteps == LOOP_REGION_LIMIT) {
                // The equality test records the region once when the count passes the limit,
                // instead of on every later step.
                lastWaitLoop = ">500000 instructions in 256-byte region " + hex8(loopRegion);
            }
        }

        try {
            // Bits 26..31 select the primary opcode; any value without a case halts the CPU
            // through unsupported().
            switch (insn >>> 26) {
                case 0x00 -> special(insn);
                case 0x01 -> regimm(insn);
                case 0x02 -> jump(insn, false);
                case 0x03 -> jump(insn, true);
                // BEQ, BNE, BLEZ and BGTZ compare full 64-bit registers; BLEZ and BGTZ test the
                // signed value in rs.
                case 0x04 -> branch(r[rs(insn)] == r[rt(insn)], simm(insn));
                case 0x05 -> branch(r[rs(insn)] != r[rt(insn)], simm(insn));
                case 0x06 -> branch(r[rs(insn)] <= 0, simm(insn));
                case 0x07 -> branch(r[rs(insn)] > 0, simm(insn));
                // Opcodes 0x08 and 0x09 compute the same thing: the low 32 bits of rs plus the
                // sign-extended immediate, wrapped and then sign-extended to 64 bits.
                case 0x08 -> set(rt(insn), sx32((int) r[rs(insn)] + simm(insn)));
                case 0x09 -> set(rt(insn), sx32((int) r[rs(insn)] + simm(insn)));
                // SLTI compares signed 64-bit values against the sign-extended immediate.
                case 0x0a -> set(rt(insn), r[rs(insn)] < simm(insn) ? 1 : 0);
                // The sign-extended immediate is compared as unsigned: an immediate of 0xffff
                // becomes 0xffffffffffffffff, so every rs except all ones yields 1.
                case 0x0b -> set(rt(insn), Long.compareUnsigned(r[rs(insn)], simm(insn)) < 0 ? 1 : 0);
                // ANDI, ORI and XORI use the zero-extended immediate, so ANDI always clears bits
                // 16..63.
                case 0x0c -> set(rt(insn), r[rs(insn)] & uimm(insn));
                case 0x0d -> set(rt(insn), r[rs(insn)] | uimm(insn));
                case 0x0e -> set(rt(insn), r[rs(insn)] ^ uimm(insn));
                // LUI shifts the immediate into the upper half and sign-extends: immediate 0x8000
                // gives 0xffffffff80000000.
                case 0x0f -> set(rt(insn), sx32((insn & 0xffff) << 16));
                case 0x10 -> cop0(insn);
                case 0x11 -> cop1(insn);
                // The branch-likely variants skip their delay slot when not taken; see
                // branchLikely().
                case 0x14 -> branchLikely(r[rs(insn)] == r[rt(insn)], simm(insn));
                case 0x15 -> branchLikely(r[rs(insn)] != r[rt(insn)], simm(insn));
                case 0x16 -> branchLikely(r[rs(insn)] <= 0, simm(insn));
                case 0x17 -> branchLikely(r[rs(insn)] > 0, simm(insn));
                // DADDI and DADDIU both add in 64 bits with two's-complement wraparound.
                case 0x18 -> set(rt(insn), r[rs(insn)] + simm(insn));
                case 0x19 -> set(rt(insn), r[rs(insn)] + simm(insn));
                case 0x1a -> ldl(insn);
                case 0x1b -> ldr(insn);
                // The (byte) and (short) casts sign-extend: a loaded 0x80 becomes -128, whereas
                // LBU and LHU below store the value unchanged.
                case 0x20 -> set(rt(insn), (byte) load8(addr(insn)));
                case 0x21 -> set(rt(insn), (short) load16(addr(insn)));
                case 0x22 -> lwl(insn);
                case 0x23 -> set(rt(insn), sx32(load32(addr(insn))));
                case 0x24 -> set(rt(insn), load8(addr(insn)));
                case 0x25 -> set(rt(insn), load16(addr(insn)));
                case 0x26 -> lwr(insn);
                case 0x27 -> set(rt(insn), load32u(addr(insn)));
                case 0x28 -> store8(addr(insn), (int) r[rt(insn)]);
                case 0x29 -> store16(addr(insn), (int) r[rt(insn)]);
                case 0x2a -> swl(insn);
                case 0x2b -> store32(addr(insn), (int) r[rt(insn)]);
                case 0x2c -> sdl(insn);
                case 0x2d -> sdr(insn);
                case 0x2e -> swr(insn);
                case 0x2f -> { /* CACHE: no timing-visible emulation required */ }
                // Opcode 0x30 loads a sign-extended word exactly like LW.
                case 0x30 -> set(rt(insn), sx32(load32(addr(insn))));
                // LWC1 replaces only the low 32 bits of the FPU register; LDC1 goes through
                // writeFpr64, so FR decides whether a register pair is used.
                case 0x31 -> { setFprWord(rt(insn), load32(addr(insn))); fpuMem("LWC1", rt(insn)); }
                case 0x34 -> set(rt(insn), load64(addr(insn)));
                case 0x35 -> { writeFpr64(rt(insn), load64(addr(insn))); fpuMem("LDC1", rt(insn)); }
                case 0x37 -> set(rt(insn), load64(addr(insn)));
                // The register is written with 1 only after the store finished without halting; a
                // TLB exception in store32 throws CpuTrap and leaves rt untouched.
                case 0x38 -> { store32(addr(insn), (int) r[rt(insn)]); if (!halted) set(rt(insn), 1L); }
                // SWC1 stores the low 32 bits of the raw register regardless of FR.
                case 0x39 -> { store32(addr(insn), (int) fpr[rt(insn)]); fpuMem("SWC1", rt(insn)); }
                case 0x3c -> { store64(addr(insn), r[rt(insn)]); if (!halted) set(rt(insn), 1L); }
                case 0x3d -> { store64(addr(insn), readFpr64(rt(insn))); fpuMem("SDC1", rt(insn)); }
                // Opcode 0x3f stores 64 bits like 0x3c but leaves rt unchanged.
                case 0x3f -> store64(addr(insn), r[rt(insn)]);
                default -> unsupported(executePc, insn, "opcode " + hex2(insn >>> 26));
            }
        } catch (CpuTrap trap) {
            // Exception vector state was already installed.
        } catch (Throwable error) {
            // Any other throwable from an instruction handler or the memory system halts the CPU
            // with its class and message, so step() returns false instead of propagating it.
            haltReason = "CPU error @" + hex8(executePc) + ": " + error.getClass().getSimpleName() + ": " + error.getMessage();
            halted = true;
        }
        // Cleared after execution so that only exceptions raised during the delay-slot instruction
        // itself get BD and the branch address as EPC.
        currentInDelaySlot = false;

        // Keeps register zero reading as zero after every instruction.
        r[0] = 0;
        long profileAfterExecute = profile ? System.nanoTime() : 0L;

        // Idle detection: a BEQ-self loop with interrupts enabled and no
        // interrupt pending is fast-forwarded in one batch.
        long status = cp0[12] & 0xffff_ffffL;
        // Interrupts count as enabled only with IE set and both EXL and ERL clear, the same test
        // servicePendingInterrupt() applies.
        boolean interruptsEnabled = (status & STATUS_IE) != 0 && (status & (STATUS_EXL | STATUS_ERL)) == 0;
        // lastInstruction is this step's instruction, so idle mode applies only while the BEQ-self
        // spin itself executes with no memory-system interrupt pending.
        boolean idleWait = lastInstruction == 0x1000_ffff && interruptsEnabled && !mem.cpuInterruptPending();
        if (idleWait) {
            // Advance COUNT for the skipped spins and tick the hardware for
            // the whole batch at once.
            flushHardwareTicks();
            // The executed spin already advanced Count by one, so 1 + 511 skipped spins line up
            // with the 512 quanta ticked below.
            int spinsBeforeNearestTimer = 511;
               advanceCountForIdle(spinsBeforeNearestTimer);
               idleFastForwardQuanta += spinsBeforeNearestTimer;
               mem.tick(512L);
               hardwareTickFlushCount++;
               hardwareTickBatchedQuanta += 512L;
        } else {
            // One hardware quantum is produced per CPU instruction, but the
            // calls into the memory system are coalesced; timing-sensitive
            // accesses flush the batch early.
            pendingHardwareQuanta++;
            // Timing-sensitive data accesses and halts flush earlier, so a batch can hold fewer
            // than 32 quanta.
            if (pendingHardwareQuanta >= HARDWARE_TICK_BATCH_QUANTA) flushHardwareTicks();
        }
        // The interrupt line is sampled after the ticks, so an interrupt raised by the hardware
        // during this batch can be taken on the same step.
        refreshExternalInterruptLine();
        if (!halted && !milestonePaused) servicePendingInterrupt();
        // Flushes leftover quanta when stepping stops, so the hardware has seen every executed
        // instruction while the CPU waits.
        if (halted || milestonePaused) flushHardwareTicks();

        // The three intervals split one sampled step into fetch with translation and tracing,
        // instruction execution, and ticks with interrupt handling; Math.max guards against
        // negative differences.
        if (profile) {
            long profileEnd = System.nanoTime();
            long fetchNs = Math.max(0L, profileAfterFetch - profileStartNs);
            long executeNs = Math.max(0L, profileAfterExecute - profileAfterFetch);
            long deviceNs = Math.max(0L, profileEnd - profileAfterExecute);
            perfFetchNs += fetchNs;
            perfExecuteNs += executeNs;
            perfDeviceNs += deviceNs;
            perfSamples++;
            // Opcodes 0x1a, 0x1b, 0x20..0x2e and 0x30..0x3f are counted as loads and stores, so
            // their execute time goes into the LD/ST share of the summary.
            boolean memoryOpcode = (insn >>> 26) == 0x1a || (insn >>> 26) == 0x1b
                    || (insn >>> 26) == 0x20 || (insn >>> 26) == 0x21
                    || (insn >>> 26) == 0x22 || (insn >>> 26) == 0x23
                    || (insn >>> 26) == 0x24 || (insn >>> 26) == 0x25
                    || (insn >>> 26) == 0x26 || (insn >>> 26) == 0x27
                    || (insn >>> 26) == 0x28 || (insn >>> 26) == 0x29
                    || (insn >>> 26) == 0x2a || (insn >>> 26) == 0x2b
                    || (insn >>> 26) == 0x2c || (insn >>> 26) == 0x2d
                    || (insn >>> 26) == 0x2e
                || ((insn >>> 26) >= 0x30 && (insn >>> 26) <= 0x3f && (insn >>> 26) != 0x2f);
            if (memoryOpcode) { perfMemoryOpNs += executeNs; perfMemSamples++; }
            else { perfOtherOpNs += executeNs; perfOtherSamples++; }
        }
        return !halted && !milestonePaused;
    }

    /**
     * Field decoding is done once for all SPECIAL functions, selected by the low six bits.
     */
    private void special(int insn) {
        int rs = rs(insn), rt = rt(insn), rd = rd(insn), sa = sa(insn);
        switch (insn & 0x3f) {
            // 32-bit shifts work on the low word and sign-extend the result, so SLL by 1 of
            // 0x40000000 gives 0xffffffff80000000.
            case 0x00 -> set(rd, sx32((int) r[rt] << sa));
            // The unsigned shift runs on the 32-bit value, then sign-extends: SRL by 0 of
            // 0x80000000 yields 0xffffffff80000000, while SRL by 1 yields 0x40000000.
            case 0x02 -> set(rd, sx32((int) (r[rt] & 0xffff_ffffL) >>> sa));
            case 0x03 -> set(rd, sx32((int) r[rt] >> sa));
            case 0x04 -> set(rd, sx32((int) r[rt] << ((int) r[rs] & 31)));
            case 0x06 -> set(rd, sx32((int) (r[rt] & 0xffff_ffffL) >>> ((int) r[rs] & 31)));
            case 0x07 -> set(rd, sx32((int) r[rt] >> ((int) r[rs] & 31)));
            // JR schedules the delay slot before setting nextPc, so the slot at pc still runs
            // first; the target is truncated to 32 bits.
            case 0x08 -> { scheduleDelaySlot(); nextPc = r[rs] & 0xffff_ffffL; }
            // JALR links the address after the delay slot (pc + 4) into rd, or into r31 when rd is
            // zero.
            case 0x09 -> { set(rd != 0 ? rd : 31, sx32((int) (pc + 4L))); scheduleDelaySlot(); nextPc = r[rs] & 0xffff_ffffL; }
            // MOVZ copies rs into rd only when rt is zero; MOVN only when it is non-zero.
            case 0x0a -> { if (r[rt] == 0) set(rd, r[rs]); }
            case 0x0b -> { if (r[rt] != 0) set(rd, r[rs]); }
            // SYSCALL and BREAK halt the CPU through unsupported() instead of raising an
            // exception.
            case 0x0c -> unsupported(lastPc, insn, "SYSCALL");
            case 0x0d -> unsupported(lastPc, insn, "BREAK");
            case 0x0f -> { /* SYNC */ }
            case 0x10 -> set(rd, hi);
            case 0x11 -> hi = r[rs];
            case 0x12 -> set(rd, lo);
            case 0x13 -> lo = r[rs];
            case 0x14 -> set(rd, r[rt] << ((int) r[rs] & 63));
            case 0x16 -> set(rd, r[rt] >>> ((int) r[rs] & 63));
            case 0x17 -> set(rd, r[rt] >> ((int) r[rs] & 63));
            // MULT forms the full 64-bit product of the low words and splits it into sign-extended
            // halves: -2 * 3 = -6 gives lo 0xfffffffffffffffa and hi -1.
            case 0x18 -> { long p = (long) (int) r[rs] * (int) r[rt]; lo = sx32((int) p); hi = sx32((int) (p >> 32)); }
            case 0x19 -> { long p = (r[rs] & 0xffff_ffffL) * (r[rt] & 0xffff_ffffL); lo = sx32((int) p); hi = sx32((int) (p >>> 32)); }
            // DIV stores the quotient in lo and the remainder in hi; with a zero divisor lo
            // becomes 1 for a negative dividend or all ones otherwise, and hi receives the
            // dividend.
            case 0x1a -> { int a = (int) r[rs], b = (int) r[rt]; if (b != 0) { lo = sx32(a / b); hi = sx32(a % b); } else { lo = a < 0 ? 1 : 0xffff_ffff_ffff_ffffL; hi = sx32(a); } }
            case 0x1b -> { long a = r[rs] & 0xffff_ffffL, b = r[rt] & 0xffff_ffffL; if (b != 0) { lo = sx32((int) (a / b)); hi = sx32((int) (a % b)); } else { lo = 0xffff_ffffL; hi = sx32((int) a); } }
            // DMULT and DMULTU need the 128-bit product: longValue() gives its low 64 bits for lo,
            // and shifting right by 64 gives hi.
            case 0x1c -> { var p = BigInteger.valueOf(r[rs]).multiply(BigInteger.valueOf(r[rt])); lo = p.longValue(); hi = p.shiftRight(64).longValue(); }
            case 0x1d -> { var p = unsignedBig(r[rs]).multiply(unsignedBig(r[rt])); lo = p.longValue(); hi = p.shiftRight(64).longValue(); }
            case 0x1e -> { long a = r[rs], b = r[rt]; if (b != 0) { lo = a / b; hi = a % b; } else { lo = a < 0 ? 1 : 0xffff_ffff_ffff_ffffL; hi = a; } }
            // DDIVU works on unsigned BigIntegers; with a zero divisor lo is all ones and hi keeps
            // rs.
            case 0x1f -> { BigInteger a = unsignedBig(r[rs]), b = unsignedBig(r[rt]); if (b.signum() != 0) { lo = a.divide(b).longValue(); hi = a.remainder(b).longValue(); } else { lo = -1L; hi = r[rs]; } }
            case 0x20 -> set(rd, sx32((int) r[rs] + (int) r[rt]));
            case 0x21 -> set(rd, sx32((int) r[rs] + (int) r[rt]));
            case 0x22 -> set(rd, sx32((int) r[rs] - (int) r[rt]));
            case 0x23 -> set(rd, sx32((int) r[rs] - (int) r[rt]));
            case 0x24 -> set(rd, r[rs] & r[rt]);
            case 0x25 -> set(rd, r[rs] | r[rt]);
            case 0x26 -> set(rd, r[rs] ^ r[rt]);
            case 0x27 -> set(rd, ~(r[rs] | r[rt]));
            case 0x2a -> set(rd, r[rs] < r[rt] ? 1 : 0);
            case 0x2b -> set(rd, Long.compareUnsigned(r[rs], r[rt]) < 0 ? 1 : 0);
            case 0x2c -> set(rd, r[rs] + r[rt]);
            case 0x2d -> set(rd, r[rs] + r[rt]);
            case 0x2e -> set(rd, r[rs] - r[rt]);
            case 0x2f -> set(rd, r[rs] - r[rt]);
            case 0x38 -> set(rd, r[rt] << sa);
            case 0x3a -> set(rd, r[rt] >>> sa);
            case 0x3b -> set(rd, r[rt] >> sa);
            // The ...32 variants shift by sa + 32, reaching shift counts 32..63 that the 5-bit sa
            // field cannot encode.
            case 0x3c -> set(rd, r[rt] << (sa + 32));
            case 0x3e -> set(rd, r[rt] >>> (sa + 32));
            case 0x3f -> set(rd, r[rt] >> (sa + 32));
            default -> unsupported(lastPc, insn, "SPECIAL funct " + hex2(insn & 0x3f));
        }
    }

    /**
     * Reinterprets the 64-bit pattern as unsigned: -1 clears bit 63 to Long.MAX_VALUE, then sets
     * it again as value bit 63, giving 2^64 - 1.
     */
    private static BigInteger unsignedBig(long v) { var b = BigInteger.valueOf(v & Long.MAX_VALUE); return v < 0 ? b.setBit(63) : b; }

    /**
     * The rt field selects the REGIMM branch kind, and the register tested is rs read as a signed
     * 64-bit value.
     */
    private void regimm(int insn) {
        int rt = rt(insn); long v = r[rs(insn)]; int off = simm(insn);
        switch (rt) {
            case 0x00 -> branch(v < 0, off);
            case 0x01 -> branch(v >= 0, off);
            case 0x02 -> branchLikely(v < 0, off);
            case 0x03 -> branchLikely(v >= 0, off);
            // The link is written before the condition is evaluated, but v was already read, so
            // linking into r31 does not change the tested value.
            case 0x10 -> { set(31, sx32((int) (pc + 4L))); branch(v < 0, off); }
            case 0x11 -> { set(31, sx32((int) (pc + 4L))); branch(v >= 0, off); }
            case 0x12 -> { set(31, sx32((int) (pc + 4L))); branchLikely(v < 0, off); }
            case 0x13 -> { set(31, sx32((int) (pc + 4L))); branchLikely(v >= 0, off); }
            default -> unsupported(lastPc, insn, "REGIMM rt " + hex2(rt));
        }
    }

    /**
     * rs picks MFC0/DMFC0/MTC0/DMTC0 or the CO group; in the CO group the low six bits pick TLBR,
     * TLBWI (index from Index), TLBWR (index from Random), TLBP or ERET.
     */
    private void cop0(int insn) {
        int sub = rs(insn), rt = rt(insn), rd = rd(insn);
        switch (sub) {
            // MFC0 sign-extends the low 32 bits of the CP0 register; DMFC0 copies all 64.
            case 0x00 -> set(rt, sx32((int) cp0[rd]));
            case 0x01 -> set(rt, cp0[rd]);
            case 0x04 -> writeCp0(rd, sx32((int) r[rt]));
            case 0x05 -> writeCp0(rd, r[rt]);
            case 0x10 -> {
                int co = insn & 0x3f;
                if (co == 0x01) tlbr();
                else if (co == 0x02) tlbWrite((int) cp0[0] & 31);
                else if (co == 0x06) tlbWrite((int) cp0[1] & 31);
                else if (co == 0x08) tlbp();
                else if (co == 0x18) eret();
                else unsupported(lastPc, insn, "COP0 CO funct " + hex2(co));
            }
            default -> unsupported(lastPc, insn, "COP0 rs " + hex2(sub));
        }
    }

    // Only the two software interrupt bits of Cause (register 13) are
    // writable by MTC0; a write to Compare acknowledges the timer interrupt.
    private void writeCp0(int r, long v) {
        // r is the CP0 register number here and shadows the field; writes to Cause keep every bit
        // except 8 and 9.
        int idx = r & 31;
        if (idx == 13) cp0[13] = (cp0[13] & ~0x300L) | (v & 0x300L);
        else {
            cp0[idx] = v;
            normalizeCp0Write(idx);
            if (idx == 11) cp0[13] &= ~CAUSE_IP7; // COMPARE write ACKs timer
        }
    }

    /**
     * Masks each written register to the bits this core keeps, so Index keeps its probe-fail bit
     * 31 and a 6-bit value, and EntryLo keeps 30 bits.
     */
    private void normalizeCp0Write(int idx) {
        if (idx == 0) cp0[0] &= 0x8000_003fL;
        else if (idx == 1) cp0[1] &= 0x3fL;
        else if (idx == 2 || idx == 3) cp0[idx] &= 0x3fff_ffffL;
        else if (idx == 5) cp0[5] &= 0x01ff_e000L;
        else if (idx == 6) { cp0[6] &= 0x3fL; if (cp0[6] > 31) cp0[6] = 31; cp0[1] = 31; }
        else if (idx == 9 || idx == 11 || idx == 13 || idx == 14) cp0[idx] &= 0xffff_ffffL;
        else if (idx == 10) cp0[10] &= 0xffff_ffffL;
    }

    // A compact software TLB.  Virtual regions 0x80000000-0xBfffffff remain
    // direct-mapped by the core, while all other addresses pass through this
    // translation layer.
    private void clearTlb() { for (int i = 0; i < TLB_SIZE; i++) { tlbPageMask[i] = tlbEntryHi[i] = tlbEntryLo0[i] = tlbEntryLo1[i] = 0; tlbDefined[i] = false; } }

    /**
     * Copies PageMask, EntryHi and both EntryLo registers into the slot and marks it defined; the
     * masks match those in normalizeCp0Write.
     */
    private void tlbWrite(int index) {
        index &= 31;
        tlbPageMask[index] = cp0[5] & 0x01ff_e000L;
        tlbEntryHi[index] = cp0[10] & 0xffff_ffffL;
        tlbEntryLo0[index] = cp0[2] & 0x3fff_ffffL;
        tlbEntryLo1[index] = cp0[3] & 0x3fff_ffffL;
        tlbDefined[index] = true;
    }

    /**
     * Reading an undefined slot zeroes PageMask, EntryHi and both EntryLo registers instead of
     * leaving stale values.
     */
    private void tlbr() {
        int index = (int) cp0[0] & 31;
        if (!tlbDefined[index]) { cp0[5] = cp0[10] = cp0[2] = cp0[3] = 0; return; }
        cp0[5] = tlbPageMask[index]; cp0[10] = tlbEntryHi[index];
        cp0[2] = tlbEntryLo0[index]; cp0[3] = tlbEntryLo1[index];
    }

    /**
     * TLBP first sets Index bit 31 as the failure marker and replaces it with the slot number on
     * the first defined entry matching VPN2 and either the global bit or the ASID.
     */
    private void tlbp() {
        long want = cp0[10] & 0xffff_ffffL; int asid = (int) want & 0xff;
        cp0[0] = 0x80000000L;
        for (int i = 0; i < TLB_SIZE; i++) {
            if (!tlbDefined[i]) continue;
            long pm = tlbPageMask[i] & 0x01ff_e000L;
            // With page mask 0 the mask is 0xffffe000, so bits 13..31 (VPN2) are compared; larger
            // page masks clear more low bits from the comparison.
            long mask = ~(pm | 0x1fffL) & 0xffff_ffffL;
            // An entry is global only when both halves have bit 0 set, and then the ASID is
            // ignored.
            boolean global = ((tlbEntryLo0[i] & 1) != 0) && ((tlbEntryLo1[i] & 1) != 0);
            if ((want & mask) == (tlbEntryHi[i] & mask) && (global || ((int) tlbEntryHi[i] & 0xff) == asid)) { cp0[0] = i; return; }
        }
    }

    /** Hands all batched hardware quanta to the memory system. */
    public void flushHardwareTicks() {
        if (pendingHardwareQuanta <= 0) return;
        long quanta = pendingHardwareQuanta;
        // The counter is zeroed before mem.tick, so a tick that throws does not deliver the same
        // quanta twice.
        pendingHardwareQuanta = 0;
        mem.tick(quanta);
        hardwareTickFlushCount++;
        hardwareTickBatchedQuanta += quanta;
    }

    /**
     * Advances COUNT by the number of skipped idle spins and raises the timer
     * interrupt when COMPARE lies within the skipped range.
     */
    private void advanceCountForIdle(int maxSpins) {
        if (maxSpins <= 0) return;
        long before = cp0[9] & 0xffff_ffffL;
        long compare = cp0[11] & 0xffff_ffffL;
        // Distance is measured modulo 2^32 so a wrapped Compare still works: Count 100, Compare
        // 300 and 511 spins give distance 200, so IP7 is raised and Count becomes 611.
        long distance = (compare - before) & 0xffff_ffffL;
        cp0[9] = (before + maxSpins) & 0xffff_ffffL;
        if (distance != 0 && distance <= maxSpins) {
            if ((cp0[13] & CAUSE_IP7) == 0) timerInterruptCount++;
            cp0[13] |= CAUSE_IP7;
        }
    }

    /** CPU-internal sampled distribution for performance reports and tuning. */
    public String cpuPerformanceSummary() {
        long total = perfFetchNs + perfExecuteNs + perfDeviceNs;
        // Returns a placeholder until two samples exist and some time was recorded, which also
        // keeps the divisions below from dividing by zero.
        if (total == 0 || perfSamples < 2) return "CPU detail: not enough samples yet";
        double fetch = perfFetchNs * 100.0 / total;
        double execute = perfExecuteNs * 100.0 / total;
        double device = perfDeviceNs * 100.0 / total;
        // The LD/ST share is measured against execute time only: fetch 200, execute 600 and device
        // 200 ns give 20/60/20 percent, and 150 ns of memory opcodes gives a 25 percent LD/ST
        // share.
        double memShare = perfExecuteNs == 0 ? 0.0 : perfMemoryOpNs * 100.0 / perfExecuteNs;
        return String.format(Locale.ROOT,
                "CPU-DETAIL (1/%d, %d Samples): FETCH/TLB/Trace~%.1f%% EXEC(including data RAM)~%.1f%% DEVICE/IRQ~%.1f%% | EXEC by opcode: LD/ST~%.1f%% (%d Samples), OTHER~%.1f%% (%d Samples) [per-step samples, not exact total wall times]",
                PERF_SAMPLE_EVERY, perfSamples, fetch, execute, device,
                memShare, perfMemSamples, 100.0 - memShare, perfOtherSamples);
    }

    /**
     * Random counts down once per step and wraps from Wired back to 31: with Wired 2 it runs 31,
     * 30, ..., 2, 31; with Wired 0 it wraps after 0.
     */
    private void updateRandomRegister() {
        int wired = Math.min(31, (int) cp0[6] & 0x3f);
        int value = 0x1f & (int) cp0[1]; if (--value < wired) value = 0x1f; cp0[1] = value;
    }

    /** Mirrors the MI/RCP interrupt line into Cause bit IP2. */
    private void refreshExternalInterruptLine() {
        if (mem.cpuInterruptPending()) cp0[13] |= CAUSE_IP2;
        else cp0[13] &= ~CAUSE_IP2;
    }

    private void servicePendingInterrupt() {
        // Interrupts are only taken at an instruction boundary outside a
        // pending delay slot, with IE set, EXL/ERL clear and the line unmasked.
        if (delaySlotPending) return;
        long st = cp0[12] & 0xffff_ffffL;
        long cause = cp0[13] & 0xffff_ffffL;
        if ((st & STATUS_IE) == 0 || (st & (STATUS_EXL | STATUS_ERL)) != 0) return;
        // Only lines that are both pending in Cause and enabled in Status bits 8..15 qualify.
        long eligible = st & cause & STATUS_IM_MASK;
        if (eligible == 0) return;
        takeInterruptException(eligible);
    }

    /**
     * Clears the exception code (0 means interrupt) and BD; EPC receives pc, which step() already
     * advanced, so ERET resumes at the instruction that would have run next.
     */
    private void takeInterruptException(long eligible) {
        long cause = cp0[13] & 0xffff_ffffL;
        cause &= ~0x7cL;
        cause &= ~CAUSE_BD;
        cp0[13] = cause;
        cp0[14] = pc & 0xffff_ffffL;
        cp0[12] |= STATUS_EXL;
        boolean bev = (cp0[12] & STATUS_BEV) != 0;
        // With BEV set the handler runs from the 0xBFC0xxxx range, otherwise from 0x80000180, the
        // same choice takeTlbException uses for non-refill exceptions.
        long vector = bev ? 0xbfc0_0380L : 0x8000_0180L;
        interruptCount++; exceptionCount++;
        boolean timer = (eligible & CAUSE_IP7) != 0;
        boolean rcp = (eligible & CAUSE_IP2) != 0;
        if (rcp) rcpInterruptCount++;
        // Pending lines other than IP2 and IP7, such as the software bits written through Cause,
        // are labelled SW.
        String source = timer && rcp ? "TIMER+RCP" : timer ? "TIMER" : rcp ? "RCP/MI" : "SW";
        lastInterrupt = source + " -> " + hex8(vector) + " EPC=" + hex8(cp0[14]);
        lastException = "INTERRUPT " + lastInterrupt;
        pc = vector; nextPc = (vector + 4) & 0xffff_ffffL;
        delaySlotPending = false; currentInDelaySlot = false;
        // The loop diagnostic restarts so handler code is not counted toward the interrupted
        // region.
        loopRegion = -1L; loopRegionSteps = 0;
    }

    /**
     * The rs field is the format or move kind; 0x10, 0x11, 0x14 and 0x15 are the S, D, W and L
     * arithmetic formats.
     */
    private void cop1(int insn) {
        int format = rs(insn), rt = rt(insn), fs = rd(insn);
        switch (format) {
            case 0x00 -> { set(rt, sx32((int) fpr[fs])); noteFpu("MFC1 f" + fs); }
            case 0x01 -> { set(rt, readFpr64(fs)); noteFpu("DMFC1 f" + fs); }
            // Only FCR0 and FCR31 can be read, and only FCR31 written; other control registers
            // halt through unsupported().
            case 0x02 -> { if (fs == 0 || fs == 31) { set(rt, sx32(fcr[fs])); noteFpu("CFC1 fcr" + fs); } else unsupported(lastPc, insn, "CFC1 reserved FCR" + fs); }
            case 0x04 -> { setFprWord(fs, (int) r[rt]); noteFpu("MTC1 f" + fs); }
            case 0x05 -> { writeFpr64(fs, r[rt]); noteFpu("DMTC1 f" + fs); }
            case 0x06 -> { if (fs != 31) unsupported(lastPc, insn, "CTC1 reserved FCR" + fs); else { fcr[31] = (int) r[rt]; noteFpu("CTC1 fcr31=" + hex8(fcr[31])); } }
            case 0x08 -> cop1Branch(insn);
            case 0x10, 0x11, 0x14, 0x15 -> cop1Format(insn, format);
            default -> unsupported(lastPc, insn, "COP1 fmt " + hex2(format));
        }
    }

    /**
     * Bit 16 of the instruction picks branch-on-true versus branch-on-false, and bit 17 the likely
     * form that skips the slot when not taken.
     */
    private void cop1Branch(int insn) {
        int variant = rt(insn) & 3, cc = fcr[31] & (1 << 23);
        boolean condition = cc != 0, take = (variant & 1) != 0 ? condition : !condition, likely = (variant & 2) != 0;
        // Only condition code 0 (FCR31 bit 23) is implemented.
        if ((rt(insn) & 0x1c) != 0) { unsupported(lastPc, insn, "COP1 BC1 cc>0"); return; }
        int offset = simm(insn); if (likely) branchLikely(take, offset); else branch(take, offset);
        noteFpu((likely ? "BC1L" : "BC1") + (condition ? " cond=1" : " cond=0"));
    }

    private void cop1Format(int insn, int fmt) {
        int ft = rt(insn), fs = rd(insn), fd = sa(insn), funct = insn & 0x3f;
        // Compare functions 0x30..0x3f set or clear FCR31 bit 23; the operands are widened to
        // double, so NaN detection works for every format.
        if (funct >= 0x30) { // C.cond.fmt
            double a = fpAsDouble(fmt, fs), b = fpAsDouble(fmt, ft);
            boolean unordered = Double.isNaN(a) || Double.isNaN(b), eq = !unordered && a == b, lt = !unordered && a < b;
            int cond = funct & 7;
            // The low three condition bits select unordered, equal and less-than: C.LT (funct
            // 0x3c, cond 4) tests only a < b, C.LE (0x3e, cond 6) accepts equal or less, and bit 3
            // of the condition is not consulted.
            boolean result = ((cond & 1) != 0 && unordered) || ((cond & 2) != 0 && eq) || ((cond & 4) != 0 && lt);
            if (result) fcr[31] |= (1 << 23); else fcr[31] &= ~(1 << 23);
            noteFpu("C.COND fmt=" + fmt + " -> " + (result ? 1 : 0));
            return;
        }
        switch (funct) {
            case 0x00 -> fpBinary(fmt, fd, fs, ft, 0, "ADD");
            case 0x01 -> fpBinary(fmt, fd, fs, ft, 1, "SUB");
            case 0x02 -> fpBinary(fmt, fd, fs, ft, 2, "MUL");
            case 0x03 -> fpBinary(fmt, fd, fs, ft, 3, "DIV");
            case 0x04 -> fpUnary(fmt, fd, fs, 0, "SQRT");
            case 0x05 -> fpUnary(fmt, fd, fs, 1, "ABS");
            // MOV copies raw bits without numeric conversion, so NaN payloads survive unchanged.
            case 0x06 -> { if (fmt == 0x10) setFprWord(fd, (int) fpr[fs]); else if (fmt == 0x11) writeFpr64(fd, readFpr64(fs)); else { unsupported(lastPc, insn, "MOV requires S/D"); return; } noteFpu("MOV." + fmtName(fmt)); }
            case 0x07 -> fpUnary(fmt, fd, fs, 2, "NEG");
            case 0x08 -> fpToInteger(fmt, fd, fs, true, 0, "ROUND.L");
            case 0x09 -> fpToInteger(fmt, fd, fs, true, 1, "TRUNC.L");
            case 0x0a -> fpToInteger(fmt, fd, fs, true, 2, "CEIL.L");
            case 0x0b -> fpToInteger(fmt, fd, fs, true, 3, "FLOOR.L");
            case 0x0c -> fpToInteger(fmt, fd, fs, false, 0, "ROUND.W");
            case 0x0d -> fpToInteger(fmt, fd, fs, false, 1, "TRUNC.W");
            case 0x0e -> fpToInteger(fmt, fd, fs, false, 2, "CEIL.W");
            case 0x0f -> fpToInteger(fmt, fd, fs, false, 3, "FLOOR.W");
            case 0x20 -> fpConvert(fmt, fd, fs, 0x10);
            case 0x21 -> fpConvert(fmt, fd, fs, 0x11);
            // CVT.W and CVT.L round by the mode in FCR31 bits 0..1, using the same mode numbers as
            // roundValue.
            case 0x24 -> fpToInteger(fmt, fd, fs, false, fcr[31] & 3, "CVT.W");
            case 0x25 -> fpToInteger(fmt, fd, fs, true, fcr[31] & 3, "CVT.L");
            default -> unsupported(lastPc, insn, "COP1 " + fmtName(fmt) + " funct " + hex2(funct));
        }
    }

    /**
     * Single precision works on the low 32 bits of each register, double precision on readFpr64
     * values; operation 0..3 selects add, subtract, multiply or divide, and raw-bit conversion
     * keeps NaN bit patterns.
     */
    private void fpBinary(int fmt, int fd, int fs, int ft, int operation, String name) {
        if (fmt == 0x10) {
            float a = Float.intBitsToFloat((int) fpr[fs]), b = Float.intBitsToFloat((int) fpr[ft]);
            float v = operation == 0 ? a + b : operation == 1 ? a - b : operation == 2 ? a * b : a / b;
            setFprWord(fd, Float.floatToRawIntBits(v));
        } else if (fmt == 0x11) {
            double a = Double.longBitsToDouble(readFpr64(fs)), b = Double.longBitsToDouble(readFpr64(ft));
            double v = operation == 0 ? a + b : operation == 1 ? a - b : operation == 2 ? a * b : a / b;
            writeFpr64(fd, Double.doubleToRawLongBits(v));
        } else { unsupported(lastPc, lastInstruction, name + " requires S/D"); return; }
        noteFpu(name + "." + fmtName(fmt));
    }

    /**
     * ABS and NEG only clear or flip the sign bit of the raw pattern, while SQRT for singles goes
     * through double and rounds back to float.
     */
    private void fpUnary(int fmt, int fd, int fs, int operation, String name) {
        if (fmt == 0x10) {
            int value = (int) fpr[fs];
            if (operation == 1) setFprWord(fd, value & 0x7fff_ffff); else if (operation == 2) setFprWord(fd, value ^ 0x8000_0000); else setFprWord(fd, Float.floatToRawIntBits((float) Math.sqrt(Float.intBitsToFloat(value))));
        } else if (fmt == 0x11) {
            long value = readFpr64(fs);
            if (operation == 1) writeFpr64(fd, value & Long.MAX_VALUE); else if (operation == 2) writeFpr64(fd, value ^ Long.MIN_VALUE); else writeFpr64(fd, Double.doubleToRawLongBits(Math.sqrt(Double.longBitsToDouble(value))));
        } else { unsupported(lastPc, lastInstruction, name + " requires S/D"); return; }
        noteFpu(name + "." + fmtName(fmt));
    }

    /**
     * A halt raised inside fpAsDouble for an unknown source format stops before anything is
     * written.
     */
    private void fpConvert(int srcFmt, int fd, int fs, int dstFmt) {
        double value = fpAsDouble(srcFmt, fs); if (halted) return;
        if (dstFmt == 0x10) setFprWord(fd, Float.floatToRawIntBits((float) value));
        else writeFpr64(fd, Double.doubleToRawLongBits(value));
        noteFpu("CVT." + fmtName(dstFmt) + "." + fmtName(srcFmt));
    }

    /**
     * Only S and D sources are accepted; the value is rounded, then saturated into a 64-bit or
     * 32-bit integer and stored as raw integer bits.
     */
    private void fpToInteger(int srcFmt, int fd, int fs, boolean dword, int rounding, String name) {
        if (srcFmt != 0x10 && srcFmt != 0x11) { unsupported(lastPc, lastInstruction, name + " source requires S/D"); return; }
        double value = fpAsDouble(srcFmt, fs), rounded = roundValue(value, rounding);
        if (dword) writeFpr64(fd, saturatingLong(rounded)); else setFprWord(fd, saturatingInt(rounded));
        noteFpu(name + "." + fmtName(srcFmt));
    }

    /**
     * W and L registers hold integers, so their bits are read as signed int or long and widened;
     * an L value beyond 2^53 can lose precision in the conversion.
     */
    private double fpAsDouble(int fmt, int reg) {
        return switch (fmt) {
            case 0x10 -> Float.intBitsToFloat((int) fpr[reg]);
            case 0x11 -> Double.longBitsToDouble(readFpr64(reg));
            case 0x14 -> (int) fpr[reg];
            case 0x15 -> (double) readFpr64(reg);
            default -> { unsupported(lastPc, lastInstruction, "COP1 numeric fmt " + hex2(fmt)); yield Double.NaN; }
        };
    }

    /**
     * Modes: 0 rounds to nearest with ties to even (2.5 gives 2.0), 1 truncates toward zero (-2.7
     * gives -2.0), 2 rounds up and 3 rounds down; NaN and infinities pass through.
     */
    private static double roundValue(double v, int rounding) {
        if (Double.isNaN(v) || Double.isInfinite(v)) return v;
        return switch (rounding & 3) {
            case 1 -> v < 0 ? Math.ceil(v) : Math.floor(v);
            case 2 -> Math.ceil(v);
            case 3 -> Math.floor(v);
            default -> Math.rint(v);
        };
    }

    /**
     * NaN maps to 0 and out-of-range values clamp, so 3.0e10 becomes Integer.MAX_VALUE instead of
     * wrapping.
     */
    private static int saturatingInt(double v) {
        if (Double.isNaN(v)) return 0;
        if (v >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        if (v <= Integer.MIN_VALUE) return Integer.MIN_VALUE;
        return (int) v;
    }

    private static long saturatingLong(double v) {
        if (Double.isNaN(v)) return 0L;
        if (v >= Long.MAX_VALUE) return Long.MAX_VALUE;
        if (v <= Long.MIN_VALUE) return Long.MIN_VALUE;
        return (long) v;
    }

    /**
     * Replaces only the low 32 bits and keeps the upper half of the 64-bit slot.
     */
    private void setFprWord(int n, int value) { fpr[n & 31] = (fpr[n & 31] & 0xffff_ffff_0000_0000L) | (value & 0xffff_ffffL); }
    private boolean fpr64Mode() { return (cp0[12] & STATUS_FR) != 0; }
    /**
     * With FR clear a double lives in an even/odd pair: reading f3 takes the low word from f2 and
     * the high word from f3, both from the low 32 bits of each slot.
     */
    private long readFpr64(int n) {
        n &= 31;
        if (fpr64Mode()) return fpr[n];
        int even = n & ~1;
        return (fpr[even] & 0xffff_ffffL) | ((fpr[even + 1] & 0xffff_ffffL) << 32);
    }
    /**
     * Writes mirror readFpr64: with FR clear the low word goes to the even register and the high
     * word to the odd one, leaving each slot's upper half as it was.
     */
    private void writeFpr64(int n, long value) {
        n &= 31;
        if (fpr64Mode()) fpr[n] = value; else { int even = n & ~1; setFprWord(even, (int) value); setFprWord(even + 1, (int) (value >>> 32)); }
    }

    /**
     * Both count one FPU instruction; noteFpu clears the memory-op record so lastFpuOp() reports
     * the newer non-memory operation.
     */
    private void fpuMem(String op, int reg) { fpuInstructions++; lastFpuMemoryOp = op; lastFpuMemoryRegister = reg; }
    private void noteFpu(String op) { fpuInstructions++; lastFpuMemoryOp = null; lastFpuOp = op; }
    private static String fmtName(int fmt) { return switch (fmt) { case 0x10 -> "S"; case 0x11 -> "D"; case 0x14 -> "W"; case 0x15 -> "L"; default -> "?"; }; }

    /**
     * The target keeps the top four bits of pc, the delay-slot address, and replaces the rest with
     * the 26-bit index times 4; JAL links pc + 4, the address after the slot.
     */
    private void jump(int insn, boolean link) {
        if (link) set(31, sx32((int) (pc + 4L)));
        long target = (pc & 0xf000_0000L) | (((insn & 0x03ff_ffffL) << 2));
        scheduleDelaySlot(); nextPc = target & 0xffff_ffffL;
    }

    /**
     * The slot is scheduled whether or not the branch is taken; the target is relative to the slot
     * address, as in step()'s example.
     */
    private void branch(boolean take, int off) { scheduleDelaySlot(); if (take) nextPc = (pc + ((long) off << 2)) & 0xffff_ffffL; }
    /**
     * A not-taken likely branch skips its slot by advancing pc past it and cancelling the pending
     * flag, so the slot instruction never executes.
     */
    private void branchLikely(boolean take, int off) { if (take) { scheduleDelaySlot(); nextPc = (pc + ((long) off << 2)) & 0xffff_ffffL; } else { pc = nextPc; nextPc = (pc + 4) & 0xffff_ffffL; delaySlotPending = false; } }
    /**
     * lastPc is the branch's own address, which becomes EPC if its delay slot raises a TLB
     * exception.
     */
    private void scheduleDelaySlot() { delaySlotPending = true; delaySlotBranchPc = lastPc & 0xffff_ffffL; }
    private void eret() {
        // ERET returns to ErrorEPC when ERL is set, otherwise to EPC, and
        // drops any pending delay-slot state.
        long st = cp0[12]; long target;
        if ((st & STATUS_ERL) != 0) { target = cp0[30] & 0xffff_ffffL; cp0[12] = st & ~STATUS_ERL; }
        else { target = cp0[14] & 0xffff_ffffL; cp0[12] = st & ~STATUS_EXL; }
        // ERET jumps without a delay slot: execution continues directly at the return address on
        // the next step.
        pc = target; nextPc = (target + 4) & 0xffff_ffffL; delaySlotPending = false; currentInDelaySlot = false;
    }

    // N64 MIPS III unaligned loads/stores.
    private void lwl(int insn) { long a = addr(insn), b = a & ~3L; int old = (int) r[rt(insn)], w = load32(b); int n = (int) (a & 3); int v = switch (n) { case 0 -> w; case 1 -> (w << 8) | (old & 0xff); case 2 -> (w << 16) | (old & 0xffff); default -> (w << 24) | (old & 0x00ff_ffff); }; set(rt(insn), sx32(v)); }
    /**
     * LWR fills the bottom of the register from the start of the aligned word up to the address:
     * at offset 0 only the top byte of the loaded word replaces the old low byte; offset 3 loads
     * the whole word.
     */
    private void lwr(int insn) { long a = addr(insn), b = a & ~3L; int old = (int) r[rt(insn)], w = load32(b); int n = (int) (a & 3); int v = switch (n) { case 0 -> (old & 0xffff_ff00) | (w >>> 24); case 1 -> (old & 0xffff_0000) | (w >>> 16); case 2 -> (old & 0xff00_0000) | (w >>> 8); default -> w; }; set(rt(insn), sx32(v)); }
    /**
     * SWL stores the register's high bytes from the address to the end of the word: at offset 2,
     * bits 24..31 go to b+2 and bits 16..23 to b+3.
     */
    private void swl(int insn) { long a = addr(insn), b = a & ~3L; int n = (int) (a & 3); int v = (int) r[rt(insn)]; for (int i = n, k = 0; i <= 3; i++, k++) store8(b + i, v >>> (24 - 8 * k)); }
    /**
     * SWR stores the register's low bytes from the word start up to the address: at offset 1, bits
     * 8..15 go to b and bits 0..7 to b+1.
     */
    private void swr(int insn) { long a = addr(insn), b = a & ~3L; int n = (int) (a & 3); int v = (int) r[rt(insn)]; for (int i = 0, k = 3 - n; i <= n; i++, k++) store8(b + i, v >>> (24 - 8 * k)); }
    /**
     * LDL and LDR apply the same byte placement to doublewords with byte loads, keeping register
     * bytes not covered by the access.
     */
    private void ldl(int insn) { long a = addr(insn), b = a & ~7L; long old = r[rt(insn)], v = old; int n = (int) (a & 7); for (int i = n, k = 0; i <= 7; i++, k++) v = setByte64(v, 56 - 8 * k, load8(b + i)); set(rt(insn), v); }
    private void ldr(int insn) { long a = addr(insn), b = a & ~7L; long old = r[rt(insn)], v = old; int n = (int) (a & 7); for (int i = 0, k = 7 - n; i <= n; i++, k++) v = setByte64(v, 56 - 8 * k, load8(b + i)); set(rt(insn), v); }
    private void sdl(int insn) { long a = addr(insn), b = a & ~7L; long v = r[rt(insn)]; int n = (int) (a & 7); for (int i = n, k = 0; i <= 7; i++, k++) store8(b + i, (int) (v >>> (56 - 8 * k))); }
    private void sdr(int insn) { long a = addr(insn), b = a & ~7L; long v = r[rt(insn)]; int n = (int) (a & 7); for (int i = 0, k = 7 - n; i <= n; i++, k++) store8(b + i, (int) (v >>> (56 - 8 * k))); }
    /**
     * Replaces the byte at the given bit shift: shift 56 replaces the most significant byte.
     */
    private static long setByte64(long value, int shift, int b) { long m = 0xffL << shift; return (value & ~m) | (((long) (b & 0xff)) << shift); }

    /** Returns a normalized physical address or -1 after raising an exception or fault. */
    private long translateVirtual(long virtualAddress, boolean store, boolean fetch, String access) {
        long a = virtualAddress & 0xffff_ffffL;
        long physical;
        // Direct-mapped cached/uncached segments bypass the TLB.
        if (a >= 0x8000_0000L && a <= 0xbfff_ffffL) {
            // Addresses 0x80000000..0xBFFFFFFF lose their top three bits: 0xA4000040 becomes
            // 0x04000040.
            physical = a & 0x1fff_ffffL;
            lastTlbLookupResult = TLB_OK;
            // Direct-segment RDRAM returns without asking the memory system whether it is mapped;
            // every other physical address is checked below.
            if (physical < DIRECT_RAM_SIZE) return physical;
        } else {
            physical = tlbTranslate(a, store);
            if (physical < 0) {
                tlbMisses++;
                takeTlbException(a, store, fetch, lastTlbLookupResult, access);
                return -1L;
            }
            tlbHits++;
        }
        // A bus fault halts the CPU instead of raising a MIPS exception.
        if (!mem.isPhysicalMapped(physical)) { memoryAccessFault("Unmapped physical bus", a, physical, access); return -1L; }
        return physical;
    }

    /** Returns the TLB-translated physical address, otherwise -1 with the lookup result recorded. */
    private long tlbTranslate(long a, boolean store) {
        int asid = (int) cp0[10] & 0xff;
        lastTlbLookupResult = TLB_MISS;
        for (int i = 0; i < TLB_SIZE; i++) {
            if (!tlbDefined[i]) continue;
            long pageMask = tlbPageMask[i] & 0x01ff_e000L;
            long mask = ~(pageMask | 0x1fffL) & 0xffff_ffffL;
            boolean global = ((tlbEntryLo0[i] & 1) != 0) && ((tlbEntryLo1[i] & 1) != 0);
            if ((a & mask) != (tlbEntryHi[i] & mask) || (!global && ((int) tlbEntryHi[i] & 0xff) != asid)) continue;

            // With page mask 0, block is 0x2000 and each half covers 0x1000 bytes, so address bit
            // 12 picks EntryLo1; debugMap4k(0, 0x00400000, 0x00100000, false) maps 0x00401234
            // through the odd entry to 0x00101234.
            long block = (pageMask | 0x1fffL) + 1L;
            long pageSize = block >>> 1;
            boolean odd = (a & pageSize) != 0;
            long entry = odd ? tlbEntryLo1[i] : tlbEntryLo0[i];
            // Bit 1 is valid and bit 2 dirty: an invalid half fails any access, and a store to a
            // clean page fails with TLB_MODIFIED, as a store to 0x00401234 in the example does.
            if ((entry & 2) == 0) { lastTlbLookupResult = TLB_INVALID; return -1L; }
            if (store && (entry & 4) == 0) { lastTlbLookupResult = TLB_MODIFIED; return -1L; }

            // Bits 6..25 hold the page frame number; masking by page size keeps the frame aligned
            // for large pages.
            long pfn = (entry >>> 6) & 0x000f_ffffL;
            long pageBase = (pfn << 12) & ~(pageSize - 1L);
            lastTlbLookupResult = TLB_OK;
            return (pageBase | (a & (pageSize - 1L))) & 0x1fff_ffffL;
        }
        return -1L;
    }

    /**
     * Installs MIPS exception state for a failed TLB lookup and redirects pc to the vector; the
     * caller then aborts the instruction.
     */
    private void takeTlbException(long vaddr, boolean store, boolean fetch, int lookupResult, String access) {
        long a = vaddr & 0xffff_ffffL;
        boolean exlAlreadySet = (cp0[12] & STATUS_EXL) != 0;
        // A clean-page store gives code 1; misses and invalid entries give 3 for stores and 2 for
        // loads and fetches.
        int code = lookupResult == TLB_MODIFIED ? EXC_MOD : (store ? EXC_TLBS : EXC_TLBL);

        cp0[8] = a;
        // EntryHi keeps its ASID and takes the faulting VPN2, so a handler can refill with TLBWR
        // without computing it.
        cp0[10] = (cp0[10] & 0xff) | (a & 0xffff_e000L);
        // Context receives VPN2 shifted to bits 4..22: 0x00401234 >>> 9 is 0x2009, masked to
        // 0x2000, which is VPN2 0x200 times 16.
        cp0[4] = (cp0[4] & ~0x007f_ffffL) | ((a >>> 9) & 0x007f_fff0L);
        long region = ((a >>> 30) & 3L);
        // XContext takes address bits 30..31 as the region at bits 31..32 and the same VPN2 value
        // at bits 4..30.
        cp0[20] = (cp0[20] & ~0x1_ffff_ffffL) | (region << 31) | ((a >>> 9) & 0x7fff_fff0L);

        long causeValue = (cp0[13] & ~0x7cL) | ((long) code << 2);
        // A nested exception with EXL already set keeps the existing EPC and BD, so the outer
        // handler's return address survives.
        if (!exlAlreadySet) {
            if (currentInDelaySlot) {
                causeValue |= CAUSE_BD;
                cp0[14] = currentDelayBranchPc & 0xffff_ffffL;
           } else {
                causeValue &= ~CAUSE_BD;
                cp0[14] = lastPc & 0xffff_ffffL;
            }
        }
        cp0[13] = causeValue & 0xffff_ffffL;
        cp0[12] |= STATUS_EXL;

        // Only a first-level miss uses the refill vector; nested misses and invalid or modified
        // entries use the general vector.
        boolean refill = lookupResult == TLB_MISS && !exlAlreadySet;
        boolean bev = (cp0[12] & STATUS_BEV) != 0;
        long vector = refill ? (bev ? 0xbfc0_0200L : 0x8000_0000L)
                : (bev ? 0xbfc0_0380L : 0x8000_0180L);

        lastFaultVaddr = a; lastFaultPaddr = -1L; exceptionCount++;
        String kind = lookupResult == TLB_MISS ? "TLB REFILL" : lookupResult == TLB_INVALID ? "TLB INVALID" : lookupResult == TLB_MODIFIED ? "TLB MODIFIED" : "TLB";
        lastException = kind + " " + (store ? "STORE" : fetch ? "FETCH" : "LOAD") + " VA=" + hex8(a) + " -> " + hex8(vector)
                + (currentInDelaySlot ? " BD EPC=" + hex8(cp0[14]) : " EPC=" + hex8(cp0[14]));
        lastMemoryFault = lastException;
        // The CPU keeps running at the vector, so step() returns true after a TLB exception.
        haltReason = ""; halted = false;
        pc = vector; nextPc = (vector + 4L) & 0xffff_ffffL; delaySlotPending = false; currentInDelaySlot = false;
    }

    /**
     * Records the failing addresses and a message with the base register and offset of
     * lastInstruction, then halts; the fields are omitted for fetches, where lastInstruction is
     * the previous instruction.
     */
    private void memoryAccessFault(String message, long vaddr, long paddr, String access) {
        lastFaultVaddr = vaddr & 0xffff_ffffL; lastFaultPaddr = paddr;
        int base = rs(lastInstruction), off = simm(lastInstruction);
        StringBuilder s = new StringBuilder();
        s.append(message).append(" | ").append(access).append(" VA=").append(hex8(vaddr));
        if (paddr >= 0) s.append(" PA=").append(hex8(paddr));
        s.append(" PC=").append(hex8(lastPc));
        if (!"FETCH".equals(access)) s.append(" Instr=").append(hex8(lastInstruction)).append(" base=r").append(base).append('=').append(hex8(r[base])).append(" off=").append(off);
        lastMemoryFault = s.toString();
        haltReason = "Address translation halted: " + lastMemoryFault; halted = true;
    }

    /**
     * Uses the same pause flag as the entry milestone, so resumeFromMilestone() continues
     * execution and also clears the message.
     */
    private void pauseDiagnostic(String message) {
        diagnosticStop = message != null ? message : "Diagnosepause";
        milestonePaused = true;
    }

    /**
     * Translates an address or throws the shared trap after a TLB exception
     * or bus fault has been raised, aborting the current instruction.
     */
    private long requireTranslation(long vaddr, boolean store, boolean fetch, String access) {
        long physical = translateVirtual(vaddr, store, fetch, access);
        // Throwing unwinds the current instruction handler before any register write, so a
        // faulting load leaves its destination unchanged.
        if (physical < 0) throw CPU_TRAP;
        return physical;
    }

    /** Data accesses to timing-sensitive addresses flush batched hardware ticks first. */
    private long dataPhysical(long vaddr, boolean store, String access) {
        long a = vaddr & 0xffff_ffffL;
        if (a >= 0x8000_0000L && a <= 0xbfff_ffffL) {
            long physical = a & 0x1fff_ffffL;
            // Direct RDRAM skips translation and the timing flush, and does not count toward TLB
            // hits.
            if (physical < DIRECT_RAM_SIZE) { lastTlbLookupResult = TLB_OK; return physical; }
        }
        long physical = requireTranslation(vaddr, store, false, access);
        if (mem.isTimingSensitivePhysical(physical)) flushHardwareTicks();
        return physical;
    }

    private int read32Physical(long physical) {
        // Four bytes must fit inside the array: any physical address from DIRECT_RAM_SIZE - 3
        // upward goes to the memory system; bytes combine big-endian, first byte highest.
        if (physical < 0 || physical >= DIRECT_RAM_SIZE - 3) return mem.read32(physical);
        int o = (int) physical;
        return ((directRdram[o] & 0xff) << 24) | ((directRdram[o + 1] & 0xff) << 16)
                | ((directRdram[o + 2] & 0xff) << 8) | (directRdram[o + 3] & 0xff);
    }

    /**
     * RDRAM bytes come from the array, other addresses from the memory system; both return the
     * value zero-extended to 0..255.
     */
    private int load8(long a) { long p = dataPhysical(a, false, "READ8"); return p < DIRECT_RAM_SIZE ? (directRdram[(int) p] & 0xff) : mem.read8(p); }
    private int load16(long a) { long p = dataPhysical(a, false, "READ16"); if (p < DIRECT_RAM_SIZE - 1) { int o = (int) p; return ((directRdram[o] & 0xff) << 8) | (directRdram[o + 1] & 0xff); } return mem.read16(p); }
    private int load32(long a) { return read32Physical(dataPhysical(a, false, "READ32")); }
    private long load32u(long a) { return load32(a) & 0xffff_ffffL; }
    /**
     * Both halves are translated before either is read, so a fault on the second address raises
     * its exception with nothing read; the first word becomes the high half.
     */
    private long load64(long a) {
        long hiPhysical = dataPhysical(a, false, "READ64");
        long loPhysical = dataPhysical((a + 4) & 0xffff_ffffL, false, "READ64");
        return ((read32Physical(hiPhysical) & 0xffff_ffffL) << 32) | (read32Physical(loPhysical) & 0xffff_ffffL);
    }
    /**
     * Stores always go through the memory system even for RDRAM, so it sees every write.
     */
    private void store8(long a, int v) { mem.write8(dataPhysical(a, true, "WRITE8"), v); }
    private void store16(long a, int v) { mem.write16(dataPhysical(a, true, "WRITE16"), v); }
    private void store32(long a, int v) { mem.write32(dataPhysical(a, true, "WRITE32"), v); }
    /**
     * Both addresses are translated before writing, so a fault on the second half leaves memory
     * unchanged.
     */
    private void store64(long a, long v) {
        long hiPhysical = dataPhysical(a, true, "WRITE64");
        long loPhysical = dataPhysical((a + 4) & 0xffff_ffffL, true, "WRITE64");
        mem.write32(hiPhysical, (int) (v >>> 32));
        mem.write32(loPhysical, (int) v);
    }

    /**
     * Test support: installs a global 4 KiB page pair directly into the TLB,
     * mapping the even page to paddr and the odd page to the following frame.
     */
    void debugMap4k(int index, long vaddr, long paddr, boolean dirty) {
        index &= 31;
        long vpn2 = vaddr & 0xffff_e000L;
        long evenPhysical = paddr & 0xffff_f000L;
        tlbPageMask[index] = 0;
        tlbEntryHi[index] = vpn2;
        // valid + global, dirty on request
        long dirtyBit = dirty ? 4L : 0L;
        // The frame number goes into bits 6..25, with valid (2), optional dirty (4) and global (1)
        // set; 0x00100000 gives frame 0x100 for the even page and 0x101 for the odd one.
        tlbEntryLo0[index] = (((evenPhysical >>> 12) & 0xf_ffffL) << 6) | 2L | dirtyBit | 1L;
        tlbEntryLo1[index] = ((((evenPhysical + 4096L) >>> 12) & 0xf_ffffL) << 6) | 2L | dirtyBit | 1L;
        tlbDefined[index] = true;
    }

    /**
     * Runs the TLB lookup without raising exceptions or counting hits and misses; -1 means no
     * translation, with the reason left in lastTlbLookupResult.
     */
    long debugTranslate(long vaddr, boolean store) { return tlbTranslate(vaddr & 0xffff_ffffL, store); }

    /**
     * The base register plus the sign-extended offset, truncated to 32 bits: base 0x80001000 with
     * offset -4 gives 0x80000ffc.
     */
    private long addr(int insn) { return (r[rs(insn)] + simm(insn)) & 0xffff_ffffL; }
    private static int rs(int insn) { return (insn >>> 21) & 31; }
    private static int rt(int insn) { return (insn >>> 16) & 31; }
    private static int rd(int insn) { return (insn >>> 11) & 31; }
    private static int sa(int insn) { return (insn >>> 6) & 31; }
    /**
     * The (short) cast sign-extends the 16-bit immediate, so 0xffff becomes -1.
     */
    private static int simm(int insn) { return (short) (insn & 0xffff); }
    private static long uimm(int insn) { return insn & 0xffffL; }
    /**
     * Writes to register 0 are discarded, keeping it zero for reads within the same instruction.
     */
    private void set(int r, long v) { if (r != 0) this.r[r] = v; }
    /**
     * Widening an int to long sign-extends: 0x80000000 becomes 0xffffffff80000000.
     */
    private static long sx32(int v) { return v; }
    /**
     * Halts without throwing, so the remaining code of step() still runs and step() then returns
     * false.
     */
    private void unsupported(long at, int insn, String text) { halted = true; haltReason = "Not implemented: " + text + " @" + hex8(at) + "  Instr=" + hex8(insn); }

    // Ring buffer of the most recently executed instructions for the
    // diagnostic snapshot.
    private static final int TRACE_SIZE = 96;
    /**
     * Parallel arrays of fetched addresses and instruction words; tracePos is the next slot to
     * overwrite and traceCount stops at 96.
     */
    private final long[] tracePc = new long[TRACE_SIZE];
    private final int[] traceInsn = new int[TRACE_SIZE];
    private int tracePos, traceCount;
    private void pushTrace(long p, int insn) { tracePc[tracePos] = p & 0xffff_ffffL; traceInsn[tracePos] = insn; if (++tracePos == TRACE_SIZE) tracePos = 0; if (traceCount < TRACE_SIZE) traceCount++; }
    /**
     * Returns the most recent entries oldest first, three per line: with tracePos 5 and 8
     * requested, start is (5 - 8 + 96) % 96 = 93, so slots 93..95 then 0..4 are printed.
     */
    public String traceText(int requested) {
        int count = Math.min(Math.max(1, requested), traceCount);
        StringBuilder s = new StringBuilder();
        int start = (tracePos - count + TRACE_SIZE) % TRACE_SIZE;
        for (int i = 0; i < count; i++) {
            int p = (start + i) % TRACE_SIZE;
            s.append(hex8(tracePc[p])).append(':').append(hex8(traceInsn[p]));
            if (i + 1 < count) s.append((i % 3 == 2) ? '\n' : ' ');
       }
        return s.toString();
    }

    /**
     * Masks to 32 bits so sign-extended addresses print as eight hex digits.
     */
    private static String hex8(long v) { return String.format(Locale.ROOT, "%08X", v & 0xffff_ffffL); }
    private static String hex2(int v) { return String.format(Locale.ROOT, "%02X", v & 0xff); }

    public long instructions() { return instructions; }
    public long pc() { return pc; }
    public boolean halted() { return halted; }
    public String haltReason() { return haltReason; }
    public int lastInstruction() { return lastInstruction; }
    public long lastPc() { return lastPc; }
    public long reg(int n) { return r[n & 31]; }
    public long cp0(int n) { return cp0[n & 31]; }
    public long fprRaw(int n) { return fpr[n & 31]; }
    public int fcr(int n) { return fcr[n & 31]; }
    public long fpuInstructions() { return fpuInstructions; }
    public boolean fpr64ModeEnabled() { return fpr64Mode(); }
    /**
     * The most recent FPU load or store wins while no non-memory FPU operation has followed it.
     */
    public String lastFpuOp() { return lastFpuMemoryOp != null ? (lastFpuMemoryOp + " f" + lastFpuMemoryRegister) : lastFpuOp; }
    public boolean entryReached() { return entryReached; }
    public long entryReachedAt() { return entryReachedAt; }
    public boolean milestonePaused() { return milestonePaused; }
    public boolean hleBoot() { return hleBoot; }
    public String bootProblem() { return bootProblem; }
    /**
     * Null-safe; an empty string means no problem is recorded.
     */
    public boolean hasBootProblem() { return bootProblem != null && !bootProblem.isEmpty(); }
    public boolean hasDiagnosticStop() { return diagnosticStop != null && !diagnosticStop.isEmpty(); }
    public String diagnosticStop() { return diagnosticStop; }
    public String lastMemoryFault() { return lastMemoryFault; }
    public long tlbHits() { return tlbHits; }
    public long tlbMisses() { return tlbMisses; }
    public int tlbDefinedCount() { int n = 0; for (boolean d : tlbDefined) if (d) n++; return n; }
    public long exceptionCount() { return exceptionCount; }
    public String lastException() { return lastException; }
    public long interruptCount() { return interruptCount; }
    public long timerInterruptCount() { return timerInterruptCount; }
    public long rcpInterruptCount() { return rcpInterruptCount; }
    public String lastInterrupt() { return lastInterrupt; }
    public long waitLoopSpins() { return waitLoopSpins; }
    public long idleFastForwardQuanta() { return idleFastForwardQuanta; }
    /** Hardware quanta batched but not yet handed to the memory system. */
    public long pendingHardwareQuanta() { return pendingHardwareQuanta; }
    public long hardwareTickFlushCount() { return hardwareTickFlushCount; }
    public long hardwareTickBatchedQuanta() { return hardwareTickBatchedQuanta; }
    public int hardwareTickBatchSize() { return HARDWARE_TICK_BATCH_QUANTA; }
    public String lastWaitLoop() { return lastWaitLoop; }

    /**
     * Builds a multi-line status report; optional lines appear only when entry was reached, a boot
     * problem, diagnostic stop, wait loop or fault was recorded, or the CPU halted.
     */
    public String compactState() {
        StringBuilder s = new StringBuilder();
        s.append("PC=").append(hex8(pc)).append("  Instr=").append(hex8(lastInstruction)).append("  Count=").append(instructions);
        if (entryReached) s.append("\nBOOT ABGESCHLOSSEN • Game Entry @").append(hex8(gameEntry)).append(hleBoot ? " (HLE-Handoff)" : " (echtes IPL3)");
        if (hasBootProblem()) s.append("\nBOOT-STOP: ").append(bootProblem);
        if (hasDiagnosticStop()) s.append("\nDIAG-STOP: ").append(diagnosticStop);
        s.append("\nFPU: ").append(fpuInstructions).append(" ops, FR=").append(fpr64Mode() ? 1 : 0).append(", last: ").append(lastFpuOp());
        s.append("\nCP0: Count=").append(hex8(cp0[9])).append(" Compare=").append(hex8(cp0[11]))
                .append(" Status=").append(hex8(cp0[12])).append(" Cause=").append(hex8(cp0[13]));
        s.append("\nIRQs: CPU=").append(interruptCount).append(" TimerMatches=").append(timerInterruptCount)
                .append(" RCP-delivered=").append(rcpInterruptCount).append("  last: ").append(lastInterrupt);
        s.append("\nTLB: ").append(tlbDefinedCount()).append(" entries, Hits=").append(tlbHits).append(" Misses=").append(tlbMisses);
        s.append("\nExceptions: ").append(exceptionCount).append(", last: ").append(lastException);
        // The wait-loop line appears once any BEQ-self spin ran or a loop message replaced the
        // initial text.
        if (waitLoopSpins > 0 || !"none yet".equals(lastWaitLoop))
            s.append("\nWait/Loop: ").append(lastWaitLoop).append("  self-spins=").append(waitLoopSpins)
                    .append(" idle-FF=").append(idleFastForwardQuanta);
        s.append("\nPerf: HW-TickBatch=").append(HARDWARE_TICK_BATCH_QUANTA)
                .append(" flushes=").append(hardwareTickFlushCount)
                .append(" quanta=").append(hardwareTickBatchedQuanta)
                .append(" pending=").append(pendingHardwareQuanta);
        if (lastMemoryFault != null && !lastMemoryFault.isEmpty()) s.append("\nLetzte Adress-/Exception-Diagnose: ").append(lastMemoryFault);
        if (halted) s.append("\n").append(haltReason);
        return s.toString();
    }
}
