/*
 * Interprets a 32-bit instruction stream held in a 1024-word instruction memory, using 32 scalar
 * registers, 32 eight-lane 16-bit vector registers, a 48-bit accumulator per lane and three flag
 * words, with all data, control-register and status traffic going through N64Memory. start() sets
 * the PC, loads the instruction cache if it is marked invalid and reads a task descriptor from
 * data memory. run() and step() then fetch from the cached copy and advance the pc/nextPc pair so
 * that branch targets take effect one instruction late. Each opcode goes to a scalar, COP0,
 * COP2-transfer, vector-compute or vector load/store helper. Execution stops on BREAK, an
 * unsupported encoding, completeTaskFast or forceHalt, and counters plus last-instruction names
 * are kept for inspection.
 */
package de.solnolia.tornado64;

import java.util.Locale;

public final class RspCore
{

  /**
   * Every data-memory byte, halfword and word access, every COP0 register access and every break
   * or halt notification goes through this object.
   */
  private final N64Memory mem;
  /**
   * Copy of the whole instruction memory as 1024 words, indexed by byte address >>> 2. step()
   * fetches only from here, so it runs stale code until invalidateImemCache() clears
   * imemCacheValid and the next start() or step() reloads it.
   */
  private final int[] imemCache = new int[1024];
  /**
   * Register 0 stays zero: set() ignores writes to it, and step() clears it again after every
   * instruction.
   */
  private final int[] gprs = new int[32];
  /**
   * Each register is also addressed as 16 bytes by getVByte/setVByte: lane n holds bytes 2n (high
   * half) and 2n+1 (low half).
   */
  private final short[][] vregs = new short[32][8];
  /**
   * Each entry holds a sign-extended 48-bit value; every write passes through clip48, so bits
   * 63..48 always copy bit 47.
   */
  private final long[] acc = new long[8];
  /**
   * vco holds a per-lane carry/borrow byte in bits 7..0 and a second byte in bits 15..8; vcc holds
   * compare or clip results in the same two-byte layout; vce is one byte. CTC2 masks them to 16,
   * 16 and 8 bits.
   */
  private int vce, vcc, vco;
  /**
   * divOut keeps the upper 16 bits of the last reciprocal result for VRCPH/VRSQH to return. divIn
   * keeps the high input half that those instructions store for the next VRCPL/VRSQL.
   */
  private int divOut, divIn;
  /**
   * Set only by dividerHigh and cleared by every dividerReciprocal, so a high input half is used
   * by at most one following L-variant reciprocal.
   */
  private boolean divDp;
  // PC and nextPC implement the branch-delay slot model (nextPC usually = pc+4).
  private int pc, nextPc;
  /**
   * halted starts true, so step() does nothing until start(). broke is set only by BREAK and
   * completeTaskFast, not by unsupported encodings or forceHalt.
   */
  private boolean halted = true, broke;
  /**
   * These counters only grow; only reset() sets them back to zero.
   */
  private long breakCount, vectorInstructions, instructions, imemCacheReloadCount;
  private String lastVector = "none yet", lastScalar = "none yet", stopReason = "none yet";
  /**
   * lastPc and lastInsn are captured at fetch, before dispatch, so unsupported() can report the
   * instruction that failed.
   */
  private int lastPc, lastInsn, taskTypeId;
  private String taskType = "unknown";
  /**
   * Unsigned 32-bit descriptor words, widened into long by masking with 0xFFFFFFFF in
   * detectTask().
   */
  private long taskUcode, taskUcodeData, taskDataPtr;
  private int taskDataSize;
  private boolean imemCacheValid;
  private long taskCompleteCount, taskStartCount;

  /**
   * Construction ends in the reset state: halted, all registers zero and the cache invalid, so the
   * first start() loads instruction memory.
   */
  RspCore(N64Memory mem)
  {
    this.mem = mem;
    reset();
  }

  /**
   * Clears registers, accumulator, flags, divider state, counters and task fields. The cache array
   * keeps its old words but is marked invalid, so they are never executed before a reload.
   */
  public void reset()
  {
    for (int i = 0; i < 32; i++)
    {
      gprs[i] = 0;
      for (int e = 0; e < 8; e++) vregs[i][e] = 0;
    }
    for (int i = 0; i < 8; i++) acc[i] = 0;
    vce = vcc = vco = 0;
    divOut = divIn = 0;
    divDp = false;
    nextPc = 0;
    pc = 0;
    halted = true;
    broke = false;
    breakCount = 0;
    vectorInstructions = 0;
    instructions = 0;
    lastVector = "none yet";
    lastScalar = "none yet";
    stopReason = "none yet";
    lastPc = 0;
    lastInsn = 0;
    taskType = "unknown";
    taskTypeId = 0;
    taskUcode = taskUcodeData = taskDataPtr = 0;
    taskDataSize = 0;
    taskCompleteCount = taskStartCount = 0;
    imemCacheValid = false;
    imemCacheReloadCount = 0;
  }

  /**
   * Marks the cache stale without reading memory; the reload happens lazily at the next start() or
   * step(), so repeated calls cost nothing extra.
   */
  void invalidateImemCache()
  {
    imemCacheValid = false;
  }

  /**
   * Reads byte offsets 0, 4, ..., 0xFFC into slots 0..1023 and counts each full reload.
   */
  private void reloadImemCache()
  {
    for (int n = 0; n < imemCache.length; n++)
    {
      imemCache[n] = mem.rspReadImem32(n << 2);
    }
    imemCacheValid = true;
    imemCacheReloadCount++;
  }

  /**
   * The start address is forced word-aligned inside the 4 KB space, e.g. 0x1003 becomes 0x000, and
   * nextPc wraps from 0xFFC to 0x000. detectTask() reads data memory here, so the task descriptor
   * must already be in place when start() is called.
   */
  public void start(int startPc)
  {
    pc = startPc & 0xFFC;
    nextPc = (pc + 4) & 0xFFC;
    halted = false;
    broke = false;
    stopReason = "running";
    if (!imemCacheValid) reloadImemCache();
    taskStartCount++;
    detectTask();
  }

  /**
   * Returns how many instructions actually ran. This is less than budget when the core halts part
   * way, and 0 when budget is not positive or the core is already halted.
   */
  public int run(int budget)
  {
    int performed = 0;
    while (performed < budget && !halted)
    {
      step();
      performed++;
    }
    return performed;
  }

  /** Executes one instruction. */
  public boolean step()
  {
    // A halted core neither fetches nor counts, and returns false at once.
    if (halted) return false;

    // The current instruction lives at the delayed PC, and its delay slot is at nextPC.
    int execPc = pc & 0xFFC;
    if (!imemCacheValid) reloadImemCache();
    // The cache is checked again here because invalidateImemCache() may be called between steps,
    // not only before start().
    int instr = imemCache[execPc >>> 2];
    lastPc = execPc;
    lastInsn = instr;

    // Advancing before dispatch lets branch and jump helpers overwrite only nextPc, so the
    // delay-slot instruction at the new pc runs next and the target after it. Example: a taken BEQ
    // at 0x100 with offset 3 sees pc=0x104 and sets nextPc=0x104+12=0x110, so 0x104 runs, then
    // 0x110.
    pc = nextPc;
    nextPc = (pc + 4) & 0xFFC;

    instructions++;
    // Dispatch on the top six bits; any value without a case reaches unsupported() and halts.
    switch ((instr >>> 26) & 0x3F)
    {
      case 0x00 -> special(instr);
      case 0x01 -> regimm(instr);
      case 0x02 -> jump(instr, false);
      case 0x03 -> jump(instr, true);
      case 0x04 -> branch(gprs[rs(instr)] == gprs[rt(instr)], simm(instr));
      case 0x05 -> branch(gprs[rs(instr)] != gprs[rt(instr)], simm(instr));
      // BLEZ and BGTZ compare the register as a signed 32-bit value against zero; rt is not read.
      case 0x06 -> branch(gprs[rs(instr)] <= 0, simm(instr));
      case 0x07 -> branch(gprs[rs(instr)] > 0, simm(instr));
      // ADDI and ADDIU compute the same result: the sum wraps in 32 bits and nothing traps.
      case 0x08 ->
      {
        set(rt(instr), gprs[rs(instr)] + simm(instr));
        lastScalar = "ADDI";
      }
      case 0x09 ->
      {
        set(rt(instr), gprs[rs(instr)] + simm(instr));
        lastScalar = "ADDIU";
      }
      case 0x0A ->
      {
        set(rt(instr), gprs[rs(instr)] < simm(instr) ? 1 : 0);
        lastScalar = "SLTI";
      }
      // The immediate is sign-extended first and then compared as unsigned, so 0xFFFF becomes
      // 0xFFFFFFFF and almost every value is below it.
      case 0x0B ->
      {
        set(rt(instr), Integer.compareUnsigned(gprs[rs(instr)], simm(instr)) < 0 ? 1 : 0);
        lastScalar = "SLTIU";
      }
      // The logical immediates are zero-extended by the 0xFFFF mask, unlike the arithmetic ones
      // above.
      case 0x0C ->
      {
        set(rt(instr), (instr & 0xFFFF) & gprs[rs(instr)]);
        lastScalar = "ANDI";
      }
      case 0x0D ->
      {
        set(rt(instr), (instr & 0xFFFF) | gprs[rs(instr)]);
        lastScalar = "ORI";
      }
      case 0x0E ->
      {
        set(rt(instr), (instr & 0xFFFF) ^ gprs[rs(instr)]);
        lastScalar = "XORI";
      }
      case 0x0F ->
      {
        set(rt(instr), (instr & 0xFFFF) << 16);
        lastScalar = "LUI";
      }
      case 0x10 -> cop0(instr);
      case 0x12 -> cop2(instr);
      // addr() wraps the effective address to 12 bits. The byte and short casts sign-extend LB and
      // LH, while LBU and LHU store the read value unchanged.
      case 0x20 ->
      {
        set(rt(instr), (byte) mem.rspReadDmem8(addr(instr)));
        lastScalar = "LB";
      }
      case 0x21 ->
      {
        set(rt(instr), (short) mem.rspReadDmem16(addr(instr)));
        lastScalar = "LH";
      }
      case 0x23 ->
      {
        set(rt(instr), mem.rspReadDmem32(addr(instr)));
        lastScalar = "LW";
      }
      case 0x24 ->
      {
        set(rt(instr), mem.rspReadDmem8(addr(instr)));
        lastScalar = "LBU";
      }
      case 0x25 ->
      {
        set(rt(instr), mem.rspReadDmem16(addr(instr)));
        lastScalar = "LHU";
      }
      // Stores use the same 12-bit address wrap and pass the full 32-bit register value to the
      // memory writer.
      case 0x28 ->
      {
        mem.rspWriteDmem8(addr(instr), gprs[rt(instr)]);
        lastScalar = "SB";
      }
      case 0x29 ->
      {
        mem.rspWriteDmem16(addr(instr), gprs[rt(instr)]);
        lastScalar = "SH";
      }
      case 0x2B ->
      {
        mem.rspWriteDmem32(addr(instr), gprs[rt(instr)]);
        lastScalar = "SW";
      }
      case 0x32 -> vectorLoad(instr);
      case 0x3A -> vectorStore(instr);
      // Only the opcode is reported; unsupported() adds the PC and the full instruction word.
      default -> unsupported("Opcode " + hex2((instr >>> 26) & 0x3F));
    }

    gprs[0] = 0; // $zero is hard-wired even after the branch-delay-slot instruction.
    // The return value lets callers stop stepping as soon as this instruction halted the core.
    return !halted;
  }

  private void special(int i)
  {
    // Standard R-type fields: rs, rt, rd, the 5-bit shift amount and the 6-bit function code.
    int s = rs(i), t = rt(i), d = (i >>> 11) & 31, a = (i >>> 6) & 31, fn = i & 63;
    switch (fn)
    {
      case 0x00 ->
      {
        set(d, gprs[t] << a);
        lastScalar = "SLL";
      }
      case 0x02 ->
      {
        set(d, gprs[t] >>> a);
        lastScalar = "SRL";
      }
      case 0x03 ->
      {
        set(d, gprs[t] >> a);
        lastScalar = "SRA";
      }
      // Variable shifts use only the low 5 bits of rs, so a shift of 33 acts as a shift of 1.
      case 0x04 ->
      {
        set(d, gprs[t] << (gprs[s] & 31));
        lastScalar = "SLLV";
      }
      case 0x06 ->
      {
        set(d, gprs[t] >>> (gprs[s] & 31));
        lastScalar = "SRLV";
      }
      case 0x07 ->
      {
        set(d, gprs[t] >> (gprs[s] & 31));
        lastScalar = "SRAV";
      }
      case 0x08 ->
      {
        // Only nextPc changes, so the delay-slot instruction still runs before the jump takes
        // effect.
        nextPc = gprs[s] & 0xFFC;
        lastScalar = "JR";
      }
      // pc already holds the delay-slot address, so the link value is the address after the delay
      // slot; a JALR at 0x200 stores 0x208. An rd of 0 links into register 31. The link is written
      // before rs is read, so when rd equals rs the jump goes to the new link value.
      case 0x09 ->
      {
        set(d != 0 ? d : 31, (pc + 4) & 0xFFC);
        nextPc = gprs[s] & 0xFFC;
        lastScalar = "JALR";
      }
      case 0x0D -> doBreak();
      // ADD and ADDU, and SUB and SUBU below, compute the same wrapped 32-bit result without any
      // overflow check.
      case 0x20, 0x21 ->
      {
        set(d, gprs[s] + gprs[t]);
        lastScalar = fn == 0x20 ? "ADD" : "ADDU";
      }
      case 0x22, 0x23 ->
      {
        set(d, gprs[s] - gprs[t]);
        lastScalar = fn == 0x22 ? "SUB" : "SUBU";
      }
      case 0x24 ->
      {
        set(d, gprs[s] & gprs[t]);
        lastScalar = "AND";
      }
      case 0x25 ->
      {
        set(d, gprs[s] | gprs[t]);
        lastScalar = "OR";
      }
      case 0x26 ->
      {
        set(d, gprs[s] ^ gprs[t]);
        lastScalar = "XOR";
      }
      case 0x27 ->
      {
        set(d, ~(gprs[s] | gprs[t]));
        lastScalar = "NOR";
      }
      // SLT compares as signed and SLTU as unsigned, e.g. -1 < 1 is true for SLT but false for
      // SLTU.
      case 0x2A ->
      {
        set(d, gprs[s] < gprs[t] ? 1 : 0);
        lastScalar = "SLT";
      }
      case 0x2B ->
      {
        set(d, Integer.compareUnsigned(gprs[s], gprs[t]) < 0 ? 1 : 0);
        lastScalar = "SLTU";
      }
      default -> unsupported("SPECIAL fn=" + hex2(fn));
    }
  }

  /**
   * Handles the branches chosen by the rt field. The branch() call at the end sets lastScalar to
   * BRANCH, replacing the names set here.
   */
  private void regimm(int i)
  {
    int rt = rt(i);
    boolean take;
    switch (rt)
    {
      case 0 ->
      {
        take = gprs[rs(i)] < 0;
        lastScalar = "BLTZ";
      }
      case 1 ->
      {
        take = gprs[rs(i)] >= 0;
        lastScalar = "BGEZ";
      }
      case 0x10 ->
      {
        set(31, (pc + 4) & 0xFFC);
        take = gprs[rs(i)] < 0;
        lastScalar = "BLTZAL";
      }
      case 0x11 ->
      {
        set(31, (pc + 4) & 0xFFC);
        take = gprs[rs(i)] >= 0;
        lastScalar = "BGEZAL";
      }
      // Returns early so that branch() is not called with an undecided condition.
      default -> { unsupported("REGIMM rt=" + hex2(rt)); return; }
    }
    // Branch offsets are relative to the delay-slot address (pc already advanced by 4 here).
    branch(take, simm(i));
  }

  /**
   * The 26-bit target index is shifted left 2 and cut to 12 bits, so anything above 4 KB is
   * dropped: an index of 0x401 gives 0x1004 and then 0x004.
   */
  private void jump(int i, boolean link)
  {
    if (link) set(31, (pc + 4) & 0xFFC);
    nextPc = ((i & 0x03FFFFFF) << 2) & 0xFFC;
    lastScalar = link ? "JAL" : "J";
  }

  private void branch(boolean take, int imm)
  {
    // The offset is counted in words from the delay-slot address and wraps inside 4 KB; pc 0x004
    // with offset -2 gives -4 & 0xFFC = 0xFFC. A branch that is not taken leaves the sequential
    // nextPc from step().
    if (take) nextPc = (pc + (imm << 2)) & 0xFFC;
    lastScalar = "BRANCH";
  }

  /**
   * Sub-op 0 moves from a COP0 register and 4 moves to one. What each register number means is
   * left to the memory object.
   */
  private void cop0(int i)
  {
    int op = (i >>> 21) & 31, rt = rt(i), rd = (i >>> 11) & 31;
    if (op == 0)
    {
      set(rt, mem.rspReadCop0(rd));
      lastScalar = "MFC0";
    }
    else if (op == 4)
    {
      mem.rspWriteCop0(rd, gprs[rt]);
      lastScalar = "MTC0";
    }
    else unsupported("COP0 sub=" + hex2(op));
  }

  private void cop2(int i)
  {
    int op = (i >>> 21) & 31, rt = rt(i), rd = (i >>> 11) & 31, e = (i >>> 7) & 15;
    // Bit 25 of the instruction, seen as bit 4 of the rs field, marks a vector compute operation;
    // otherwise the rs field picks a register transfer.
    if ((op & 0x10) != 0)
    {
      vectorOp(i);
      return;
    }
    switch (op)
    {
      case 0x00 ->
      {
        // The byte index wraps at 16, so e=15 takes byte 15 as the high half and byte 0 as the low
        // half; the short cast then sign-extends the pair.
        int raw = (getVByte(rd, e) << 8) | getVByte(rd, (e + 1) & 15);  // earlier byte -> bits 15:8
        set(rt, (short) raw);
        lastScalar = "MFC2";
      }
      case 0x02 ->
      {
        set(rt, rd == 0 ? vco : (rd == 1 ? vcc : vce));
        lastScalar = "CFC2";
      }
      case 0x04 ->
      {
        setVByte(rd, e, (gprs[rt] >>> 8) & 0xFF);        // high byte -> earlier element
        setVByte(rd, (e + 1) & 15, gprs[rt] & 0xFF);     // low byte -> next element
        lastScalar = "MTC2";
      }
      case 0x06 ->
      {
        if (rd == 0) vco = gprs[rt] & 0xFFFF;
        else if (rd == 1) vcc = gprs[rt] & 0xFFFF;
        else vce = gprs[rt] & 0xFF;
        lastScalar = "CTC2";
      }
      default -> unsupported("COP2 transfer sub=" + hex2(op));
    }
  }

  /**
   * The element field e picks, through vt(), which lane of vt feeds each lane n. The instruction
   * is counted before decoding, so unsupported function codes are counted too.
   */
  private void vectorOp(int ins)
  {
    int e = (ins >>> 21) & 15, vt = (ins >>> 16) & 31, vs = (ins >>> 11) & 31, vd = (ins >>> 6) & 31, fn = ins & 63;
    vectorInstructions++;
    switch (fn)
    {
      // ---- Multiplies ----
      case 0x00 ->
      {
        for (int n = 0; n < 8; n++)
        {
          // The signed product is doubled and 0x8000 added for rounding. Example 0x4000*0x4000:
          // 0x10000000*2+0x8000=0x20008000, and bits 31..16 give 0x2000. Only -32768*-32768
          // overflows the 16-bit result (0x80008000>>16=0x8000), which sat16 clamps to 0x7FFF.
          long p = (long) vregs[vs][n] * vt(vt, e, n) * 2L + 0x8000L;
          acc[n] = clip48(p);
          vregs[vd][n] = (short) sat16((int) (p >> 16));
        }
        lastVector = "VMULF";
      }
      case 0x01 ->
      {
        for (int n = 0; n < 8; n++)
        {
          long p = (long) vregs[vs][n] * vt(vt, e, n) * 2L + 0x8000L;
          acc[n] = clip48(p);
          long mid = p >> 16;
          // Same product as VMULF, but a negative product writes 0 and one above 0x7FFF
          // (-32768*-32768) saturates to 0xFFFF, as in VMACU.
          vregs[vd][n] = (short) (mid < 0 ? 0 : (mid > 0x7FFF ? 0xFFFF : (int) mid));
        }
        lastVector = "VMULU";
      }
      case 0x04 ->
      {
        for (int n = 0; n < 8; n++)
        {
          // Both operands are taken as unsigned and only bits 31..16 of their product are kept, so
          // the accumulator holds a value below 0x10000.
          long p = (u16(vregs[vs][n]) * u16(vt(vt, e, n))) >>> 16;
          acc[n] = clip48(p);
          vregs[vd][n] = (short) p; // VMUDL writes the signed low accumulator lane to the vector
        }
        lastVector = "VMUDL";
      }
      case 0x05 ->
      {
        for (int n = 0; n < 8; n++)
        {
          // VMUDM raw value is written directly to the accumulator without a shift.
          long p = (long) vregs[vs][n] * u16(vt(vt, e, n));
          acc[n] = clip48(p);
          vregs[vd][n] = (short) (p >> 16); // VMUDM stores the signed high accumulator lane
        }
        lastVector = "VMUDM";
      }
      case 0x06 ->
      {
        for (int n = 0; n < 8; n++)
        {
          // VMUDN writes the low accumulator lane, while ACC still receives the raw product.
          long p = u16(vregs[vs][n]) * vt(vt, e, n);
          acc[n] = clip48(p);
          vregs[vd][n] = (short) p;
        }
        lastVector = "VMUDN";
      }
      case 0x07 ->
      {
        for (int n = 0; n < 8; n++)
        {
          // VMUDH shifts the product into the upper accumulator lanes and stores the saturated middle lane.
          long p = (long) vregs[vs][n] * vt(vt, e, n) << 16;
          acc[n] = clip48(p);
          vregs[vd][n] = (short) sat16((int) (p >> 16));
        }
        lastVector = "VMUDH";
      }
      case 0x08 ->
      {
        for (int n = 0; n < 8; n++)
        {
          // Each iteration adds the doubled signed product to the lane's existing accumulator, so
          // earlier multiplies chain through acc; clip48 wraps any carry beyond 48 bits.
          acc[n] = clip48(acc[n] + (long) vregs[vs][n] * vt(vt, e, n) * 2L);
          vregs[vd][n] = (short) sat16((int) (acc[n] >> 16));
        }
        lastVector = "VMACF";
      }
      case 0x09 ->
      {
        for (int n = 0; n < 8; n++)
        {
          acc[n] = clip48(acc[n] + (long) vregs[vs][n] * vt(vt, e, n) * 2L);
          long mid = acc[n] >> 16;
          // A negative middle slice stores 0, and one above 0x7FFF stores 0xFFFF (the short -1);
          // the values in between are stored unchanged.
          vregs[vd][n] = (short) (mid < 0 ? 0 : (mid > 0x7FFF ? 0xFFFF : (int) mid));
        }
        lastVector = "VMACU";
      }
      case 0x0C ->
      {
        for (int n = 0; n < 8; n++)
        {
          // Adds the high half of the unsigned product, as VMUDL forms it, and stores the low 16
          // bits of the running accumulator.
          acc[n] = clip48(acc[n] + ((u16(vregs[vs][n]) * u16(vt(vt, e, n))) >>> 16));
          vregs[vd][n] = (short) acc[n];
        }
        lastVector = "VMADL";
      }
      case 0x0D ->
      {
        for (int n = 0; n < 8; n++)
        {
          // VMADM adds the unshifted product to ACC and stores its high lane.
          acc[n] = clip48(acc[n] + (long) vregs[vs][n] * u16(vt(vt, e, n)));
          vregs[vd][n] = (short) (acc[n] >> 16);
        }
        lastVector = "VMADM";
      }
      case 0x0E ->
      {
        for (int n = 0; n < 8; n++)
        {
          // VMADN accumulates the full product while writing its low lane.
          acc[n] = clip48(acc[n] + u16(vregs[vs][n]) * vt(vt, e, n));
          vregs[vd][n] = (short) acc[n];
        }
        lastVector = "VMADN";
      }
      case 0x0F ->
      {
        for (int n = 0; n < 8; n++)
        {
          // VMADH accumulates the shifted product and stores the saturated middle lane.
          acc[n] = clip48(acc[n] + ((long) vregs[vs][n] * vt(vt, e, n) << 16));
          vregs[vd][n] = (short) sat16((int) (acc[n] >> 16));
        }
        lastVector = "VMADH";
      }
      // ---- Arithmetic / compare ----
      case 0x10 ->
      {
        // The carry-in bits are copied first because vco is cleared after the loop. The int sum
        // cannot overflow (at most 32767+32767+1), and acc receives it unsaturated: 0x7FFF+1
        // stores 0x7FFF in vd but leaves 0x8000 in the low accumulator bits.
        int old = vco;
        for (int n = 0; n < 8; n++)
        {
          int x = vregs[vs][n] + vt(vt, e, n) + ((old >>> n) & 1);
          acc[n] = clip48(x);
          vregs[vd][n] = (short) sat16(x);
        }
        vco = 0;
        lastVector = "VADD";
      }
      case 0x11 ->
      {
        int old = vco;
        for (int n = 0; n < 8; n++)
        {
          // Mirrors VADD: each lane's vco bit is subtracted as a borrow, the difference saturates
          // into vd, and vco is cleared.
          int x = vregs[vs][n] - vt(vt, e, n) - ((old >>> n) & 1);
          acc[n] = clip48(x);
          vregs[vd][n] = (short) sat16(x);
        }
        vco = 0;
        lastVector = "VSUB";
      }
      case 0x13 ->
      {
        for (int n = 0; n < 8; n++)
        {
          short s = vregs[vs][n];
          short t = vt(vt, e, n);
          // The sign of vs picks -t, t or 0. The short cast wraps -(-32768) back to -32768. The
          // accumulator is not written.
          vregs[vd][n] = s < 0 ? (short) (-t) : (s > 0 ? t : 0);
        }
        lastVector = "VABS";
      }
      case 0x14 ->
      {
        // Unsigned 16-bit add: the result wraps and the carry goes to bit n of vco, whose high
        // byte becomes 0. Example: 0xFFFF+0x0001 stores 0x0000 and sets that lane's carry bit.
        int carry = 0;
        for (int n = 0; n < 8; n++)
        {
          int a = (int) u16(vregs[vs][n]);
          int b = (int) u16(vt(vt, e, n));
          int x = a + b;
          vregs[vd][n] = (short) x;
          if (x > 0xFFFF) carry |= (1 << n);
          acc[n] = clip48(x);
        }
        vco = carry;
        lastVector = "VADDC";
      }
      case 0x15 ->
      {
        // The low vco byte gets an unsigned borrow bit per lane and the high byte a not-equal bit.
        // Example a=1, b=2: x=-1 stores 0xFFFF and sets both bits; a=b sets neither.
        int lo = 0, hi = 0;
        for (int n = 0; n < 8; n++)
        {
          int a = (int) u16(vregs[vs][n]);
          int b = (int) u16(vt(vt, e, n));
          int x = a - b;
          vregs[vd][n] = (short) x;
          if (a < b) lo |= (1 << n);
          if (x != 0) hi |= (1 << n);
          acc[n] = clip48(x);
        }
        vco = (hi << 8) | lo;
        lastVector = "VSUBC";
      }
      case 0x1D ->
      {
        // VSAW stores an accumulator slice selected by the element field: 8 gives the high
        // lane, 9 gives the middle lane, and every other value gives the low lane.
        for (int n = 0; n < 8; n++)
        {
          int value = switch (e)
          {
            case 8 -> (int) (acc[n] >> 32);
            case 9 -> (int) (acc[n] >> 16);
            default -> (int) acc[n];
          };
          vregs[vd][n] = (short) value;
        }
        lastVector = "VSAW";
      }
      case 0x20 ->
      {
        // compare() writes vcc and the selected values; the mode number picks the relation.
        compare(vd, vs, vt, e, 0);
        lastVector = "VLT";
      }
      case 0x21 ->
      {
        compare(vd, vs, vt, e, 1);
        lastVector = "VEQ";
      }
      case 0x22 ->
      {
        compare(vd, vs, vt, e, 2);
        lastVector = "VNE";
      }
      case 0x23 ->
      {
        compare(vd, vs, vt, e, 3);
        lastVector = "VGE";
      }
      case 0x24 ->
      {
        vectorClipLow(vd, vs, vt, e);
        lastVector = "VCL";
      }
      case 0x25 ->
      {
        vectorClipHigh(vd, vs, vt, e);
        lastVector = "VCH";
      }
      case 0x26 ->
      {
        vectorClipReverse(vd, vs, vt, e);
        lastVector = "VCR";
      }
      case 0x27 ->
      {
        // VMRG writes each result into the low accumulator lane, leaving the upper bits of ACC.
        for (int n = 0; n < 8; n++)
        {
          // A set vcc bit selects the vs lane, a clear one the vt lane; only the low byte of vcc
          // is used.
          short output = ((vcc >>> n) & 1) != 0 ? vregs[vs][n] : vt(vt, e, n);
          vregs[vd][n] = output;
          setAccLowLane(n, output);
        }
        vco = 0;
        lastVector = "VMRG";
      }
      case 0x28 ->
      {
        // The bitwise operations change only vd; the accumulator and the flags stay as they were.
        for (int n = 0; n < 8; n++) vregs[vd][n] = (short) (vregs[vs][n] & vt(vt, e, n));
        lastVector = "VAND";
      }
      case 0x29 ->
      {
        for (int n = 0; n < 8; n++) vregs[vd][n] = (short) ~(vregs[vs][n] & vt(vt, e, n));
        lastVector = "VNAND";
      }
      case 0x2A ->
      {
        for (int n = 0; n < 8; n++) vregs[vd][n] = (short) (vregs[vs][n] | vt(vt, e, n));
        lastVector = "VOR";
      }
      case 0x2B ->
      {
        for (int n = 0; n < 8; n++) vregs[vd][n] = (short) ~(vregs[vs][n] | vt(vt, e, n));
        lastVector = "VNOR";
      }
      case 0x2C ->
      {
        for (int n = 0; n < 8; n++) vregs[vd][n] = (short) (vregs[vs][n] ^ vt(vt, e, n));
        lastVector = "VXOR";
      }
      case 0x2D ->
      {
        for (int n = 0; n < 8; n++) vregs[vd][n] = (short) ~(vregs[vs][n] ^ vt(vt, e, n));
        lastVector = "VNXOR";
      }
      // ---- Divider operations ----
      case 0x30 ->
      {
        // For every divider operation the low 3 bits of the vs field choose the destination lane,
        // and vt with e chooses the single input lane.
        dividerReciprocal(vd, vs & 7, vt, e, false, false);
        lastVector = "VRCP";
      }
      case 0x31 ->
      {
        dividerReciprocal(vd, vs & 7, vt, e, true, false);
        lastVector = "VRCPL";
      }
      case 0x32 ->
      {
        dividerHigh(vd, vs & 7, vt, e);
        lastVector = "VRCPH";
      }
      case 0x33 ->
      {
        // VMOV first loads the selected vector into the low ACC lanes, then writes the selected lane.
        setAccLowFromSelectedVector(vt, e);
        int destinationLane = vs & 7;
        vregs[vd][destinationLane] = vt(vt, e, destinationLane);
        lastVector = "VMOV";
      }
      case 0x34 ->
      {
        dividerReciprocal(vd, vs & 7, vt, e, false, true);
        lastVector = "VRSQ";
      }
      case 0x35 ->
      {
        dividerReciprocal(vd, vs & 7, vt, e, true, true);
        lastVector = "VRSQL";
      }
      case 0x36 ->
      {
        dividerHigh(vd, vs & 7, vt, e);
        lastVector = "VRSQH";
      }
      // Only the name is recorded; registers, accumulator and flags are untouched.
      case 0x37 -> lastVector = "VNOP";
      // Halts the core; the element field is added to the message to help tell encodings apart.
      default -> unsupported("Vector fn=" + hex2(fn) + " e=" + e);
    }
  }

  /**
   * The input is the 16-bit lane, sign-extended, or for an L variant after VRCPH/VRSQH it is
   * divIn<<16 joined with that lane. sign is 0 or -1. XOR with it and, except for -32768,
   * subtracting it gives the magnitude: -5 becomes 4, then 5. Zero gives 0x7FFFFFFF and -32768
   * gives 0xFFFF0000. Otherwise the magnitude is normalised and bits 30..22 form a 9-bit index:
   * for 5, 29 leading zeros, 5<<29=0xA0000000, index 0x80. The table entry with an implied 0x10000
   * is shifted by 31-29=2 (halved for square roots) and the sign is applied again.
   */
  private void dividerReciprocal(int destination, int destinationLane, int source, int element,
                                 boolean lowPart, boolean reciprocalSquareRoot)
  {
    int rawInput = vregs[source][element & 7] & 0xFFFF;
    int input = lowPart && divDp ? (divIn << 16) | rawInput : (short) rawInput;
    int sign = input >> 31;
    int data = input ^ sign;
    if (input > -32768) data -= sign;
    int result;
    if (data == 0)
    {
      result = 0x7FFFFFFF;
    }
    else if (input == -32768)
    {
      result = 0xFFFF0000;
    }
    else
    {
      int leadingZeros = Integer.numberOfLeadingZeros(data);
      int index = (int) (((((long) data & 0xFFFFFFFFL) << leadingZeros) & 0x7FC00000L) >>> 22);
      // For square roots bit 0 of the index is replaced by the parity of the leading-zero count,
      // so odd and even exponents read different entries.
      int table = reciprocalSquareRoot ? INVERSE_SQUARE_ROOTS[(index & 0x1FE) | (leadingZeros & 1)] : RECIPROCALS[index];
      result = (0x10000 | table) << 14;
      int shift = 31 - leadingZeros;
      if (reciprocalSquareRoot) shift >>>= 1;
      result = (result >>> shift) ^ sign;
    }
    // After this, divOut holds the result's upper half for a following VRCPH/VRSQH, and the low
    // accumulator lanes hold the broadcast source, as VMOV also does.
    divDp = false;
    divOut = (short) (result >> 16);
    setAccLowFromSelectedVector(source, element);
    vregs[destination][destinationLane] = (short) result;
  }

  /**
   * Returns the divOut left by the previous reciprocal and records the input lane as the high half
   * for the next VRCPL/VRSQL. The order matters: VRCP, then VRCPH reads that VRCP's upper result;
   * VRCPH, then VRCPL divides a 32-bit input.
   */
  private void dividerHigh(int destination, int destinationLane, int source, int element)
  {
    setAccLowFromSelectedVector(source, element);
    divDp = true;
    divIn = vregs[source][element & 7];
    vregs[destination][destinationLane] = (short) divOut;
  }

  /**
   * Replaces bits 15..0 of every accumulator lane with the element-selected vt lane as unsigned,
   * keeping bits 47..16.
   */
  private void setAccLowFromSelectedVector(int source, int element)
  {
    for (int n = 0; n < 8; n++)
    {
      long high = acc[n] & ~0xFFFFL;
      acc[n] = clip48(high | u16(vt(source, element, n)));
    }
  }

  /**
   * Entry i is ((2^34/(i+512))+1)>>>8, keeping its low 16 bits. For i=0 the formula gives
   * 2^25+1>>>8=0x20000, whose low 16 bits are 0, while the table holds 0xFFFF there. The 512
   * entries match the 9-bit index built in dividerReciprocal.
   */
  private static int[] buildReciprocalTable()
  {
    int[] table = new int[512];
    table[0] = 0xFFFF;
    for (int i = 1; i < 512; i++)
    {
      long value = ((1L << 34) / (i + 512L) + 1) >>> 8;
      table[i] = (int) (value & 0xFFFF);
    }
    return table;
  }

  /**
   * Odd indices halve the input first. Each entry is half the integer square root of
   * (2^44-1)/input, keeping 16 bits. The two loops correct any rounding in Math.sqrt, so root is
   * exactly the floor. Example i=0: (2^44-1)/512=2^35-1, root 185363, halved 92681, stored 0x6A09.
   */
  private static int[] buildInverseSquareRootTable()
  {
    int[] table = new int[512];
    for (int i = 0; i < 512; i++)
    {
      long input = (i + 512L) >>> ((i & 1) != 0 ? 1 : 0);
      long divisor = ((1L << 44) - 1) / input;
      long root = (long) Math.sqrt(divisor);
      while ((root + 1) * (root + 1) <= divisor) root++;
      while (root * root > divisor) root--;
      table[i] = (int) ((root >>> 1) & 0xFFFF);
    }
    return table;
  }

  /**
   * Each lane is clipped against vt and every flag word is rebuilt from nothing. When the signs
   * differ, a sum of 0 or less stores -vc, vco low is set, and vce is set when the sum is -1. When
   * the signs match, gr-vc of 0 or more stores vc. Example gr=5, vc=3: same sign, difference 2,
   * stores 3 and sets the vcc high bit. Example gr=-5, vc=3: sum -2, stores -3 and sets the vcc
   * low bit. VCL reads the flags this leaves.
   */
  private void vectorClipHigh(int destination, int source, int target, int element)
  {
    int newVccLow = 0;
    int newVccHigh = 0;
    int newVcoLow = 0;
    int newVcoHigh = 0;
    int newVce = 0;
    for (int lane = 0; lane < 8; lane++)
    {
      int gr = vregs[source][lane];
      int vc = vt(target, element, lane);
      short output;
      if (((gr ^ vc) & 0x8000) != 0)
      {
        short sum16 = (short) (gr + vc);
        boolean lower = sum16 <= 0;
        boolean vcLess = vc < 0;
        boolean remainderNotInverse = sum16 != 0 && (gr & 0xFFFF) != ((vc & 0xFFFF) ^ 0xFFFF);
        boolean ce = sum16 == -1;
        if (lower) newVccLow |= 1 << lane;
        if (vcLess) newVccHigh |= 1 << lane;
        newVcoLow |= 1 << lane;
        if (remainderNotInverse) newVcoHigh |= 1 << lane;
        if (ce) newVce |= 1 << lane;
        output = lower ? (short) -vc : (short) gr;
      }
      else
      {
        short diff16 = (short) (gr - vc);
        boolean greaterOrEqual = diff16 >= 0;
        boolean vcLess = vc < 0;
        boolean remainderNotZero = diff16 != 0 && (gr & 0xFFFF) != ((vc & 0xFFFF) ^ 0xFFFF);
        if (vcLess) newVccLow |= 1 << lane;
        if (greaterOrEqual) newVccHigh |= 1 << lane;
        if (remainderNotZero) newVcoHigh |= 1 << lane;
        output = greaterOrEqual ? (short) vc : (short) gr;
      }
      vregs[destination][lane] = output;
      setAccLowLane(lane, output);
    }
    vcc = (newVccHigh << 8) | newVccLow;
    vco = (newVcoHigh << 8) | newVcoLow;
    vce = newVce;
  }

  /**
   * Reads the vco, vcc and vce left by a preceding VCH. Lanes with both vco bits set reuse the
   * stored vcc bits. Other lanes compute new vcc bits: vco low alone recomputes the low bit, and
   * neither vco bit recomputes the high bit. Bits not recomputed carry over, and vco and vce are
   * cleared at the end.
   */
  private void vectorClipLow(int destination, int source, int target, int element)
  {
    int inputVco = vco;
    int priorVcc = vcc;
    int priorVce = vce;
    int newVccLow = priorVcc & 0xFF;
    int newVccHigh = (priorVcc >>> 8) & 0xFF;
    for (int lane = 0; lane < 8; lane++)
    {
      int gr = vregs[source][lane];
      int vc = vt(target, element, lane);
      int grU = gr & 0xFFFF;
      int vcU = vc & 0xFFFF;
      boolean vcoLow = ((inputVco >>> lane) & 1) != 0;
      boolean vcoHigh = ((inputVco >>> (lane + 8)) & 1) != 0;
      boolean vccLow = ((newVccLow >>> lane) & 1) != 0;
      boolean vccHigh = ((newVccHigh >>> lane) & 1) != 0;
      boolean ce = ((priorVce >>> lane) & 1) != 0;
      short output;
      if (vcoLow)
      {
        if (vcoHigh)
        {
          output = vccLow ? (short) -vc : (short) gr;
        }
        else
        {
          int sum32 = grU + vcU;
          int sum16 = sum32 & 0xFFFF;
          boolean carry = sum32 > 0xFFFF;
          boolean carryIn = ce;
          // With vce set, the target is chosen when the 16-bit sum is zero or there was no carry;
          // without it, only when the sum is zero and there was no carry. Example grU=0xFFFF,
          // vcU=1: sum 0 with carry, so gr is kept unless vce is set.
          boolean selectTarget = carryIn ? (sum16 == 0 || !carry) : (sum16 == 0 && !carry);
          if (selectTarget) newVccLow |= 1 << lane;
          else newVccLow &= ~(1 << lane);
          output = selectTarget ? (short) -vc : (short) gr;
        }
      }
      else
      {
        if (vcoHigh)
        {
          output = vccHigh ? (short) vc : (short) gr;
        }
        else
        {
          // Both operands are unsigned here, so this is an unsigned gr >= vc test that sets or
          // clears the vcc high bit.
          boolean selectTarget = grU - vcU >= 0;
          int bit = 1 << lane;
          if (selectTarget) newVccHigh |= bit;
          else newVccHigh &= ~bit;
          output = selectTarget ? (short) vc : (short) gr;
        }
      }
      vregs[destination][lane] = output;
      setAccLowLane(lane, output);
    }
    vcc = (newVccLow & 0xFF) | ((newVccHigh & 0xFF) << 8);
    vco = 0;
    vce = 0;
  }

  /**
   * Like VCH, but with differing signs the output is the one's complement ~vc, chosen when gr+vc+1
   * is 0 or less. Example gr=-4, vc=3: -4+3+1=0, so ~3=-4 is stored. vce is not set; vco and vce
   * are cleared.
   */
  private void vectorClipReverse(int destination, int source, int target, int element)
  {
    int newVccLow = 0;
    int newVccHigh = 0;
    for (int lane = 0; lane < 8; lane++)
    {
      int gr = vregs[source][lane];
      int vc = vt(target, element, lane);
      short output;
      if (((gr ^ vc) & 0x8000) != 0)
      {
        boolean vcNegative = vc < 0;
        boolean remainderLessOrEqual = gr + vc + 1 <= 0;
        boolean selectTarget = remainderLessOrEqual;
        if (vcNegative) newVccHigh |= 1 << lane;
        if (selectTarget) newVccLow |= 1 << lane;
        output = selectTarget ? (short) ~vc : (short) gr;
      }
      else
      {
        boolean vcNegative = vc < 0;
        boolean remainderValid = gr - vc >= 0;
        boolean selectTarget = remainderValid;
        if (vcNegative) newVccLow |= 1 << lane;
        if (selectTarget) newVccHigh |= 1 << lane;
        output = selectTarget ? (short) vc : (short) gr;
      }
      vregs[destination][lane] = output;
      setAccLowLane(lane, output);
    }
    vcc = (newVccHigh << 8) | newVccLow;
    vco = 0;
    vce = 0;
  }

  /**
   * Replaces only bits 15..0 of the lane, keeping the upper 32 of the 48 bits.
   */
  private void setAccLowLane(int lane, short value)
  {
    acc[lane] = clip48((acc[lane] & ~0xFFFFL) | (value & 0xFFFFL));
  }

  /**
   * Modes are 0 less-than, 1 equal, 2 not-equal, and anything else greater-or-equal, all signed. A
   * true lane stores a and sets vcc bit n, otherwise b is stored. vcc is replaced by this byte;
   * vco and vce stay. Example VLT a=2, b=5: bit set, stores 2.
   */
  private void compare(int d, int s, int t, int e, int mode)
  {
    int cc = 0;
    for (int n = 0; n < 8; n++)
    {
      short a = vregs[s][n], b = vt(t, e, n);
      boolean take = switch (mode)
      {
        case 0 -> a < b;
        case 1 -> a == b;
        case 2 -> a != b;
        default -> a >= b;
      };
      if (take) cc |= 1 << n;
      vregs[d][n] = take ? a : b;
    }
    vcc = cc;
  }

  private void vectorLoad(int ins)
  {
    int base = rs(ins), vt = rt(ins), sub = (ins >>> 11) & 31, e = (ins >>> 7) & 15;
    // The 7-bit offset is signed and then scaled by each access's size, so a field of 0x7F is -1,
    // or -16 for the 16-byte forms.
    int off = sign7(ins & 127);
    switch (sub)
    {
      case 0 ->
      {
        loadBytes(vt, e, gprs[base] + off, 1);
        lastVector = "LBV";
      }
      case 1 ->
      {
        // The count stops at byte 15 of the register, so LSV with e=15 loads one byte and LLV with
        // e=13 loads three.
        loadBytes(vt, e, gprs[base] + (off << 1), Math.min(2, 16 - e));
        lastVector = "LSV";
      }
      case 2 ->
      {
        loadBytes(vt, e, gprs[base] + (off << 2), Math.min(4, 16 - e));
        lastVector = "LLV";
      }
      case 3 ->
      {
        loadBytes(vt, e, gprs[base] + (off << 3), Math.min(8, 16 - e));
        lastVector = "LDV";
      }
      case 4 -> // LQV: clamp to the rest of the vector and of the aligned 16-byte row
      {
        int addr = gprs[base] + (off << 4);
        // Example addr=0x13, e=0: 16-3=13 bytes load into bytes 0..12.
        int count = Math.min(16 - e, 16 - (addr & 15));
        loadBytes(vt, e, addr, count);
        lastVector = "LQV";
      }
      case 5 -> // LRV (right portion of a misaligned 128-bit vector)
      {
        int addr = gprs[base] + (off << 4);
        // Loads the bytes from the aligned row start up to addr into the register tail. Example
        // addr=0x104, e=0: start=12, so bytes 0x100..0x103 go to bytes 12..15. When e exceeds
        // addr&15, start is above 15 and nothing loads.
        int start = 16 - ((addr & 15) - e);
        int a = addr & ~15;
        for (int b = start; b < 16; b++) setVByte(vt, b & 15, mem.rspReadDmem8(a++));
        lastVector = "LRV";
      }
      case 6 -> // LPV
      {
        int addr = gprs[base] + (off << 3);
        // Reads inside the 8-aligned 16-byte window, with the index wrapping by &15; each byte
        // becomes the upper 8 bits of a lane.
        int index = (addr & 7) - e;
        int dmem = addr & ~7;
        for (int lane = 0; lane < 8; lane++)
        {
          int raw = mem.rspReadDmem8(dmem + (((index + lane) & 15)));
          vregs[vt][lane] = (short) (raw << 8);
        }
        lastVector = "LPV";
      }
      case 7 -> // LUV
      {
        int addr = gprs[base] + (off << 3);
        int index = (addr & 7) - e;
        int dmem = addr & ~7;
        for (int lane = 0; lane < 8; lane++)
        {
          int raw = mem.rspReadDmem8(dmem + (((index + lane) & 15)));
          // Shifting by 7 puts each byte in bits 14..7, which leaves bit 15 clear for byte values
          // 0..255.
          vregs[vt][lane] = (short) (raw << 7);
        }
        lastVector = "LUV";
      }
      case 8 -> // LHV
      {
        int addr = gprs[base] + (off << 4);
        int index = (addr & 7) - e;
        int dmem = addr & ~7;
        for (int lane = 0; lane < 8; lane++)
        {
          // Reads every second byte of the wrapping 16-byte window, one per lane, into bits 14..7.
          int raw = mem.rspReadDmem8(dmem + (((index + (lane << 1)) & 15)));
          vregs[vt][lane] = (short) (raw << 7);
        }
        lastVector = "LHV";
      }
      case 9 ->
      {
        int addr = gprs[base] + (off << 4);
        int index = (addr & 7) - e;
        int dmem = addr & ~7;
        // l collects eight lanes from bytes four apart, lanes 0..3 from window index+0 onward and
        // 4..7 from index+8 onward. Only register bytes e up to at most 15 receive them.
        short[] l = new short[8];
        for (int i = 0; i < 4; i++)
        {
          l[i] = (short) (mem.rspReadDmem8(dmem + ((index + (i << 2)) & 15)) << 7);
          l[i + 4] = (short) (mem.rspReadDmem8(dmem + ((index + 8 + (i << 2)) & 15)) << 7);
        }
        int to = Math.min(e + 8, 16);
        for (int b = e; b < to; b++)
        {
          int hw = (b & 15) >>> 1;
          int v = (l[hw] & 0xFFFF);
          setVByte(vt, b, ((b & 1) == 0) ? (v >>> 8) : v);
        }
        lastVector = "LFV";
      }
      case 10 -> // LWV
      {
        int addr = gprs[base] + (off << 4);
        // Runs 2e times, from byte 16-e, with the byte index wrapping; the memory address grows by
        // 4 each time. Example e=2: bytes 14, 15, 0, 1 come from addr, +4, +8, +12. With e=0
        // nothing is loaded.
        for (int b = 16 - e; b < 16 + e; b++)
        {
          setVByte(vt, b & 15, mem.rspReadDmem8(addr));
          addr += 4;
        }
        lastVector = "LWV";
      }
      case 11 -> // LTV
      {
        // Transposes: the group is vt rounded down to a multiple of 8, and register vStart+te
        // receives lane i. te starts at e/2 and rotates mod 8. The source walks a 16-byte window
        // that wraps back to dmemBase.
        int addr = gprs[base] + (off << 4);
        int dmemBase = addr & ~7;
        int dmem = dmemBase + ((addr & 8) + e & 15);
        int vStart = vt & ~7;
        int te = e >>> 1;
        for (int i = 0; i < 8; i++)
        {
          int vtx = vStart + te;
          setVByte(vtx, i << 1, mem.rspReadDmem8(dmem++));
          if (dmem == dmemBase + 16) dmem = dmemBase;
          setVByte(vtx, (i << 1) + 1, mem.rspReadDmem8(dmem++));
          if (dmem == dmemBase + 16) dmem = dmemBase;
          te = (te + 1) & 7;
        }
        lastVector = "LTV";
      }
      default ->
      {
        unsupported("Vector load sub=" + sub);
        return;
      }
    }
    // Counted only after a recognised sub-op, because the default case returns first.
    vectorInstructions++;
  }

  private void vectorStore(int ins)
  {
    int base = rs(ins), vt = rt(ins), sub = (ins >>> 11) & 31, e = (ins >>> 7) & 15;
    int off = sign7(ins & 127);
    switch (sub)
    {
      case 0 ->
      {
        storeBytes(vt, e, gprs[base] + off, 1);
        lastVector = "SBV";
      }
      case 1 ->
      {
        storeBytes(vt, e, gprs[base] + (off << 1), 2);
        lastVector = "SSV";
      }
      case 2 ->
      {
        storeBytes(vt, e, gprs[base] + (off << 2), 4);
        lastVector = "SLV";
      }
      case 3 ->
      {
        storeBytes(vt, e, gprs[base] + (off << 3), 8);
        lastVector = "SDV";
      }
      case 4 ->
      {
        int addr = gprs[base] + (off << 4);
        // Runs to the end of the aligned 16-byte row with no limit from e; register bytes past 15
        // wrap to 0. Example addr=0x13: 13 bytes.
        int count = 16 - (addr & 15);
        storeBytes(vt, e, addr, count);
        lastVector = "SQV";
      }
      case 5 -> // SRV
      {
        int addr = gprs[base] + (off << 4);
        // Writes addr&15 bytes, starting at the aligned row address, so an aligned addr stores
        // nothing. Example addr=0x104, e=0: register bytes 12..15 go to 0x100..0x103.
        int byteCount = addr & 15;
        int start = 16 - (addr & 15);
        int a = addr & ~15;
        for (int b = e; b < e + byteCount; b++) mem.rspWriteDmem8(a++, getVByte(vt, (b + start) & 15));
        lastVector = "SRV";
      }
      case 6 -> // SPV
      {
        int addr = gprs[base] + (off << 3);
        for (int b = e; b < e + 8; b++)
        {
          int source = b & 15;
          // For source index below 8 the lane's high byte is stored; from 8 on, bits 14..7 of the
          // lane, the form LUV loads.
          int value = source < 8 ? getVByte(vt, (source & 7) << 1) : ((vregs[vt][source & 7] & 0xFFFF) >>> 7);
          mem.rspWriteDmem8(addr++, value);
        }
        lastVector = "SPV";
      }
      case 7 -> // SUV
      {
        int addr = gprs[base] + (off << 3);
        for (int b = e; b < e + 8; b++)
        {
          int source = b & 15;
          // The two halves are swapped compared with SPV: source index below 8 stores bits 14..7,
          // and 8 or more stores the high byte.
          int value = source < 8 ? ((vregs[vt][source & 7] & 0xFFFF) >>> 7) : getVByte(vt, (source & 7) << 1);
          mem.rspWriteDmem8(addr++, value);
        }
        lastVector = "SUV";
      }
      case 8 -> // SHV
      {
        int addr = gprs[base] + (off << 4);
        int index = addr & 7;
        int dmem = addr & ~7;
        for (int lane = 0; lane < 8; lane++)
        {
          int byteIndex = e + (lane << 1);
          int hi = getVByte(vt, byteIndex & 15);
          int lo = getVByte(vt, (byteIndex + 1) & 15);
          // Takes bits 14..7 of the 16-bit pair starting at byteIndex and writes one byte every
          // second address in the wrapping window, the reverse of LHV.
          int extracted = ((hi << 1) | (lo >>> 7)) & 0xFF;
          mem.rspWriteDmem8(dmem + (((index + (lane << 1)) & 15)), extracted);
        }
        lastVector = "SHV";
      }
      case 9 ->       // SFV
      {
        int addr = gprs[base] + (off << 4);
        int index = addr & 7;
        int dmem = addr & ~7;
        // Only the element values listed choose a lane order. Any other e gives null, and zeros
        // are written to the four positions.
        int[] lanes = switch (e)
        {
          case 0, 15 -> new int[]{0, 1, 2, 3};
          case 1 -> new int[]{6, 7, 4, 5};
          case 4 -> new int[]{1, 2, 3, 0};
          case 5 -> new int[]{7, 4, 5, 6};
          case 8 -> new int[]{4, 5, 6, 7};
          case 11 -> new int[]{3, 0, 1, 2};
          case 12 -> new int[]{5, 6, 7, 4};
          default -> null;
        };
        for (int i = 0; i < 4; i++)
        {
          int value = 0;
          if (lanes != null)
          {
            value = (vregs[vt][lanes[i]] & 0xFFFF) >>> 7;
          }
          mem.rspWriteDmem8(dmem + (((index + (i << 2)) & 15)), value);
        }
        lastVector = "SFV";
      }
      case 10 -> // SWV
      {
        int addr = gprs[base] + (off << 4);
        int index = (addr & 7);
        int dmem = addr & ~7;
        // Stores all 16 register bytes starting at byte e and wrapping, into the 8-aligned 16-byte
        // window starting at its index.
        for (int b = e; b < 16 + e; b++)
        {
          mem.rspWriteDmem8(dmem + ((index++ & 15)), getVByte(vt, b & 15));
        }
        lastVector = "SWV";
      }
      case 11 -> // STV
      {
        int addr = gprs[base] + (off << 4);
        int vStart = vt & ~7;
        // The reverse of LTV: register vStart+k gives two bytes taken from byte 16-(e&~1)+2k,
        // wrapped. With e=0, register k stores its lane k. The destination index rotates inside
        // the 8-aligned 16-byte window.
        int de = 16 - (e & ~1);
        int dmem = (addr & 7) - (e & ~1);
        int dmemBase = addr & ~7;
        for (int i = vStart; i < vStart + 8; i++)
        {
          mem.rspWriteDmem8(dmemBase + (dmem++ & 15), getVByte(i, de++ & 15));
          mem.rspWriteDmem8(dmemBase + (dmem++ & 15), getVByte(i, de++ & 15));
        }
        lastVector = "STV";
      }
      default ->
      {
        unsupported("Vector store sub=" + sub);
        return;
      }
    }
    vectorInstructions++;
  }

  /**
   * Only the register byte index wraps mod 16; the memory address goes up by one per byte and is
   * passed on unmasked.
   */
  private void loadBytes(int vr, int e, int addr, int n)
  {
    for (int i = 0; i < n; i++) setVByte(vr, (e + i) & 15, mem.rspReadDmem8(addr + i));
  }

  private void storeBytes(int vr, int e, int addr, int n)
  {
    for (int i = 0; i < n; i++) mem.rspWriteDmem8(addr + i, getVByte(vr, (e + i) & 15));
  }

  /**
   * Counts the break as a completed task and sets every halt field before mem.rspBreak() is
   * called.
   */
  private void doBreak()
  {
    breakCount++;
    taskCompleteCount++;
    broke = true;
    halted = true;
    stopReason = "BREAK / task completed";
    lastScalar = "BREAK";
    mem.rspBreak();
  }

  /**
   * Does nothing if the core is already halted, so a second call neither counts again nor notifies
   * memory again. A null or empty reason gets a default message.
   */
  void completeTaskFast(String reason)
  {
    if (halted) return;
    breakCount++;
    taskCompleteCount++;
    broke = true;
    halted = true;
    stopReason = (reason == null || reason.isEmpty()) ? "HLE task completed" : reason;
    lastScalar = "HLE-COMPLETE";
    mem.rspBreak();
  }

  private void unsupported(String message)
  {
    halted = true;
    stopReason = message + " @" + hex3(lastPc) + " Instr=" + hex8(lastInsn);
    mem.rspHaltFromCore(stopReason);
  }

  /**
   * Reads the task type and three descriptor words from fixed data-memory offsets. Types 1 to 4
   * get names and others read "TYPE-n". The address-like words are masked to unsigned; the size
   * stays a signed int.
   */
  private void detectTask()
  {
    taskTypeId = mem.rspReadDmem32(0x0FC0);
    taskType = switch (taskTypeId)
    {
      case 1 -> "GFX";
      case 2 -> "AUDIO";
      case 3 -> "VIDEO";
      case 4 -> "JPEG";
      default -> "TYPE-" + taskTypeId;
    };
    taskUcode = mem.rspReadDmem32(0x0FD0) & 0xFFFFFFFFL;
    taskUcodeData = mem.rspReadDmem32(0x0FD8) & 0xFFFFFFFFL;
    taskDataPtr = mem.rspReadDmem32(0x0FF0) & 0xFFFFFFFFL;
    taskDataSize = mem.rspReadDmem32(0x0FF4);
  }

  /**
   * The row for e in ELEM gives, for each lane, the source lane. e=0 or 1 keeps lanes as they are,
   * e=2 gives 0,0,2,2,..., and e=8..15 broadcast lane e-8.
   */
  private short vt(int vt, int e, int lane) { return vregs[vt][ELEM[(e & 15) * 8 + lane]]; }

  /**
   * An even byte index returns the high 8 bits of its lane and an odd index the low 8 bits;
   * indices wrap mod 16.
   */
  private int getVByte(int vr, int byteIndex)
  {
    int lane = (byteIndex & 15) >>> 1;
    int v = vregs[vr][lane] & 0xFFFF;
    return ((byteIndex & 1) == 0) ? (v >>> 8) : (v & 0xFF);
  }

  /**
   * Writes one byte of a lane and keeps the other byte.
   */
  private void setVByte(int vr, int byteIndex, int value)
  {
    int lane = (byteIndex & 15) >>> 1;
    int v = vregs[vr][lane] & 0xFFFF;
    if ((byteIndex & 1) == 0)
    {
      v = (v & 0x00FF) | ((value & 0xFF) << 8);
    }
    else
    {
      v = (v & 0xFF00) | (value & 0xFF);
    }
    vregs[vr][lane] = (short) v;
  }

  /**
   * Sign-extends from bit 47: 0x800000000000 becomes negative, and bits above 47 are dropped.
   */
  private static long clip48(long value) { return (value << 16) >> 16; }
  /**
   * Clamps to -32768..32767; the caller casts the result to short.
   */
  private static int sat16(int value) { return value > 0x7FFF ? 0x7FFF : (value < -0x8000 ? -0x8000 : value); }
  private static long u16(short value) { return value & 0xFFFFL; }
  /**
   * Sign-extends a 7-bit field: 0x40..0x7F become -64..-1.
   */
  private static int sign7(int value) { value &= 0x7F; return (value & 0x40) != 0 ? value - 0x80 : value; }
  /**
   * Wraps the scalar effective address to 12 bits, so 0xFFF+2 gives 0x001.
   */
  private int addr(int ins) { return (gprs[rs(ins)] + simm(ins)) & 0x0FFF; }
  /**
   * Writes to register 0 are dropped, which keeps it at zero within an instruction.
   */
  private void set(int r, int value) { if (r != 0) gprs[r] = value; }
  private static int rs(int i) { return (i >>> 21) & 31; }
  private static int rt(int i) { return (i >>> 16) & 31; }
  /**
   * Sign-extends the low 16 bits of the instruction.
   */
  private static int simm(int i) { return (short) i; }
  private static String hex2(int v) { return String.format(Locale.ROOT, "%02X", v & 0xFF); }
  private static String hex3(int v) { return String.format(Locale.ROOT, "%03X", v & 0xFFF); }
  private static String hex8(int v) { return String.format(Locale.ROOT, "%08X", v); }

  /**
   * 512 entries each, matching the 9-bit index in dividerReciprocal.
   */
  private static final int[] RECIPROCALS = buildReciprocalTable();
  private static final int[] INVERSE_SQUARE_ROOTS = buildInverseSquareRootTable();

  /** Source lane for each element specifier, eight lanes per specifier. */
  private static final int[] ELEM = {
    0, 1, 2, 3, 4, 5, 6, 7,
    0, 1, 2, 3, 4, 5, 6, 7,
    0, 0, 2, 2, 4, 4, 6, 6,
    1, 1, 3, 3, 5, 5, 7, 7,
    0, 0, 0, 0, 4, 4, 4, 4,
    1, 1, 1, 1, 5, 5, 5, 5,
    2, 2, 2, 2, 6, 6, 6, 6,
    3, 3, 3, 3, 7, 7, 7, 7,
    0, 0, 0, 0, 0, 0, 0, 0,
    1, 1, 1, 1, 1, 1, 1, 1,
    2, 2, 2, 2, 2, 2, 2, 2,
    3, 3, 3, 3, 3, 3, 3, 3,
    4, 4, 4, 4, 4, 4, 4, 4,
    5, 5, 5, 5, 5, 5, 5, 5,
    6, 6, 6, 6, 6, 6, 6, 6,
    7, 7, 7, 7, 7, 7, 7, 7
  };

  /**
   * Read-only views for inspection. pc() is masked to 12 bits; reg() and vectorLane() mask their
   * indices, so they never go out of bounds.
   */
  public boolean halted() { return halted; }
  public boolean broke() { return broke; }
  public long instructions() { return instructions; }
  public long vectorInstructions() { return vectorInstructions; }
  public long imemCacheReloadCount() { return imemCacheReloadCount; }
  public long breakCount() { return breakCount; }
  public int pc() { return pc & 0xFFC; }
  public int lastInsn() { return lastInsn; }
  public int lastPc() { return lastPc; }
  public String lastScalar() { return lastScalar; }
  public String lastVector() { return lastVector; }
  public String stopReason() { return stopReason; }
  public String taskType() { return taskType; }
  public int taskTypeId() { return taskTypeId; }
  public long taskUcode() { return taskUcode; }
  public long taskUcodeData() { return taskUcodeData; }
  public long taskDataPtr() { return taskDataPtr; }
  public int taskDataSize() { return taskDataSize; }
  public long taskStartCount() { return taskStartCount; }
  public long taskCompleteCount() { return taskCompleteCount; }
  public int reg(int n) { return gprs[n & 31]; }
  public short vectorLane(int vr, int lane) { return vregs[vr & 31][lane & 7]; }

  /** The current division-unit state. */
  public int dividerInput() { return (short) divIn; }
  /**
   * Returns divOut as a sign-extended 16-bit value, the value the next VRCPH or VRSQH would store.
   */
  public int dividerOutput() { return (short) divOut; }
  public boolean dividerDoublePrecisionPending() { return divDp; }

  /**
   * Stops execution without setting broke, counting a completion or notifying memory. A null or
   * empty reason keeps the previous stopReason.
   */
  void forceHalt(String reason)
  {
    halted = true;
    if (reason != null && !reason.isEmpty())
    {
      stopReason = reason;
    }
  }
}
