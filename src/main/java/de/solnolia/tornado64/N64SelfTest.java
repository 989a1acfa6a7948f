/*
 * Runs a fixed set of emulator checks and returns a plain-text report. Each check builds its own
 * synthetic ROM image, memory and, where needed, CPU or emulator. It drives them through register
 * writes, ticks or single instruction steps, then compares counters, registers and memory against
 * hand-computed values. The checks share no state, so their order only affects the report layout.
 * Small static helpers build a header-tagged 12 KiB ROM and encode MIPS, COP0/COP1 and RSP
 * instruction words big-endian into it. A failed check records the thrown message and the run goes
 * on; the last line reports passed over total.
 */
package de.solnolia.tornado64;

/** Emulator-interne Selbsttests für CPU, RCP, Speicher und HLE-Boot. */
public final class N64SelfTest {
    /**
     * Holds only static members, so the private constructor keeps the class from being
     * instantiated.
     */
    private N64SelfTest() {}

    /**
     * Runs every check in sequence and returns the report. Each block bumps total before its try
     * and bumps ok only after its last assertion. The catch-all Throwable handler therefore counts
     * any exception or Error as a failure, and later checks still run. A throwable with no message
     * shows up as the text null, because StringBuilder.append prints a null String that way.
     */
    public static String run() {
        StringBuilder s = new StringBuilder("Tornado64 v0.20 Self-Test\n\n");
        // ok counts passed checks and total counts attempted ones; the closing line prints them as
        // ok/total.
        int ok = 0, total = 0;
        total++; try {
            // An 8 KiB image whose first four bytes are 0x80 0x37 0x12 0x40, the header pattern
            // N64Rom is expected to classify as big-endian source order; every other byte stays
            // zero.
            byte[] raw = new byte[8192]; raw[0]=(byte)0x80; raw[1]=0x37; raw[2]=0x12; raw[3]=0x40;
            N64Rom r = new N64Rom(raw, "test.z64"); if(r.sourceOrder()!=N64Rom.ByteOrder.Z64_BIG_ENDIAN) throw new IllegalStateException("ROM format"); ok++; s.append("✓ Z64 Header/Byteorder\n");
        } catch(Throwable t){s.append("✗ ROM: ").append(t.getMessage()).append('\n');}
        total++; try {
            // Pins three boot-code CRC values to their CIC numbers; if any lookup returns a
            // different number, the whole block fails.
            if(N64Rom.cicFromBootCrc(0x90BB6CB5L)!=6102 || N64Rom.cicFromBootCrc(0x98BC2C86L)!=6105 || N64Rom.cicFromBootCrc(0xACC8580AL)!=6106) throw new IllegalStateException("CIC table"); ok++; s.append("✓ CIC IPL3 CRC detection\n");
        } catch(Throwable t){s.append("✗ CIC: ").append(t.getMessage()).append('\n');}
        total++; try {
            // bootEntryForCic maps a header entry to the address where the game really starts. For
            // CIC 6103 the expected result is 0x80100400 - 0x100000 = 0x80000400, and for 6106 it
            // is 0x80267000 - 0x200000 = 0x80067000. A 6102 entry of 0x80000400 must come back
            // unchanged.
            long smash=N64Rom.bootEntryForCic(0x80100400L,6103), fzero=N64Rom.bootEntryForCic(0x80267000L,6106), normal=N64Rom.bootEntryForCic(0x80000400L,6102);
            if(smash!=0x80000400L||fzero!=0x80067000L||normal!=0x80000400L) throw new IllegalStateException("CIC entry correction"); ok++; s.append("✓ CIC-6103/6106 Header-Entry -> effective game entry\n");
        } catch(Throwable t){s.append("✗ CIC Entry: ").append(t.getMessage()).append('\n');}
        total++; try {
            // Runs the programRom code. LUI t0,0x1234 and ORI t0,t0,0x5678 give 0x12345678, ADDIU
            // t1,zero,7 gives 7, and ADDU t2,t0,t1 gives 0x1234567F. The BREAK after them is not
            // reached within four steps.
            byte[] raw=programRom(); N64Rom rom=new N64Rom(raw,"cpu-test.z64"); N64Memory mem=new N64Memory(rom); R4300iCpu cpu=new R4300iCpu(mem,rom);
            // step returns false once the CPU halts, and haltReason then becomes the failure
            // message.
            for(int i=0;i<4;i++) if(!cpu.step()) throw new IllegalStateException(cpu.haltReason());
            // Registers hold 64-bit values, so the 32-bit results are masked before comparing; the
            // mask also drops any sign extension from LUI.
            if((cpu.reg(8)&0xffff_ffffL)!=0x1234_5678L) throw new IllegalStateException("t0 incorrect"); if(cpu.reg(9)!=7L) throw new IllegalStateException("t1 incorrect"); if((cpu.reg(10)&0xffff_ffffL)!=0x1234_567FL) throw new IllegalStateException("t2 incorrect"); ok++; s.append("✓ R4300i LUI/ORI/ADDIU/ADDU\n");
        } catch(Throwable t){s.append("✗ CPU: ").append(t.getMessage()).append('\n');}
        total++; try {
            // Places 0x11223344 at ROM offset 0x1000 so the transfer has a known source word.
            byte[] raw=programRom(); put32(raw,0x1000,0x1122_3344); N64Rom rom=new N64Rom(raw,"dma-test.z64"); N64Memory mem=new N64Memory(rom);
            // Sets PI DRAM address 0x400 and cartridge address 0x10001000, which is 0x1000 past
            // the cartridge ROM base. The write length is 3, which the PI treats as length minus
            // one, so four bytes move. Writing the length register starts the copy, and the result
            // is read back through KSEG0 at once, without any tick.
            mem.write32(0xA4600000L,0x400); mem.write32(0xA4600004L,0x1000_1000); mem.write32(0xA460000CL,3);
            if(mem.read32(0x8000_0400L)!=0x1122_3344) throw new IllegalStateException("PI DMA copy"); ok++; s.append("✓ PI DMA ROM→RDRAM\n");
        } catch(Throwable t){s.append("✗ PI DMA: ").append(t.getMessage()).append('\n');}
        total++; try {
            byte[] raw=programRom(); put32(raw,0x1000,0x5566_7788); N64Rom rom=new N64Rom(raw,"pi-irq-test.z64"); N64Memory mem=new N64Memory(rom);
            // The same four-byte transfer, followed by 16 ticks so that its completion can latch
            // the PI interrupt.
            mem.write32(0xA4600000L,0x400); mem.write32(0xA4600004L,0x1000_1000); mem.write32(0xA460000CL,3); mem.tick(16);
            // Bit 0x10 of MI pending is the PI source, and exactly one PI interrupt must have been
            // counted.
            if((mem.miPending()&0x10)==0 || mem.piIrqCount()!=1) throw new IllegalStateException("PI IRQ latch");
            // Writing 0x200 to the MI mask register enables the PI source; only after this may the
            // CPU interrupt line read as pending.
            mem.write32(0xA430000CL,0x200); if(!mem.cpuInterruptPending()) throw new IllegalStateException("MI mask/IP2 line");
            // Writing 2 to PI status acknowledges the interrupt, which must clear both the MI
            // pending bit and the CPU line.
            mem.write32(0xA4600010L,2); if(mem.cpuInterruptPending()||(mem.miPending()&0x10)!=0) throw new IllegalStateException("PI IRQ acknowledge");
            ok++; s.append("✓ PI DMA Completion -> MI PI IRQ + Acknowledge\n");
        } catch(Throwable t){s.append("✗ PI IRQ: ").append(t.getMessage()).append('\n');}

        total++; try {
            // No CPU is built here, because only memory-mapped registers and ticks are used.
            byte[] raw=blankProgram(); N64Memory mem=new N64Memory(new N64Rom(raw,"vi-irq-test.z64"));
            // Sets the VI interrupt line to 2 and vertical sync to 0x20c lines, and writes MI mask
            // 0x80 to enable the VI source. After 6000 ticks exactly one retrace interrupt must
            // have been counted.
            mem.write32(0xA440000CL,2); mem.write32(0xA4400018L,0x20c); mem.write32(0xA430000CL,0x80); mem.tick(6000);
            if((mem.miPending()&0x8)==0 || mem.viIrqCount()!=1 || !mem.cpuInterruptPending()) throw new IllegalStateException("VI retrace IRQ");
            // A write to the VI current-line register acknowledges the retrace interrupt and must
            // clear MI pending bit 0x8.
            mem.write32(0xA4400010L,0); if((mem.miPending()&0x8)!=0) throw new IllegalStateException("VI ack");
            ok++; s.append("✓ VI Scanline-Timing -> MI VI IRQ + Acknowledge\n");
        } catch(Throwable t){s.append("✗ VI IRQ: ").append(t.getMessage()).append('\n');}
        total++; try {
            // LUI/ORI build Status 0x34008001, which sets IE (bit 0) and IM7 (0x8000), and MTC0
            // writes it. ADDIU t1,zero,8 and MTC0 then set Compare to 8, and three NOPs follow.
            // The check expects Count to reach 8 within these eight steps.
            byte[] raw=blankProgram(); put32(raw,0x40,iop(15,0,8,0x3400)); put32(raw,0x44,iop(13,8,8,0x8001)); put32(raw,0x48,cop0Xfer(4,8,12)); put32(raw,0x4c,iop(9,0,9,8)); put32(raw,0x50,cop0Xfer(4,9,11)); put32(raw,0x54,0); put32(raw,0x58,0); put32(raw,0x5c,0);
            N64Rom rom=new N64Rom(raw,"timer-irq-test.z64"); R4300iCpu cpu=new R4300iCpu(new N64Memory(rom),rom);
            for(int i=0;i<8;i++) if(!cpu.step()) throw new IllegalStateException(cpu.haltReason());
            // Success means one interrupt, counted as a timer interrupt, with the PC at the
            // general exception vector 0x80000180 and Status.EXL (0x2) set by exception entry.
            if(cpu.interruptCount()!=1||cpu.timerInterruptCount()!=1||cpu.pc()!=0x8000_0180L||(cpu.cp0(12)&0x2L)==0) throw new IllegalStateException("CP0 Count/Compare Interrupt"); ok++; s.append("✓ CP0 Count/Compare -> Timer IP7 Interrupt Exception\n");
        } catch(Throwable t){s.append("✗ Timer IRQ: ").append(t.getMessage()).append('\n');}

        // MI-Pending wird in Cause.IP2 gespiegelt, über Status.IM2 maskierbar,
        // und landet als RCP-Interrupt im R4300i.
        total++; try {
            // Status 0x34000401 sets IE and IM2 (0x400), so of the IM bits only the RCP line is
            // unmasked; the fourth word is a NOP.
            byte[] raw=blankProgram(); put32(raw,0x40,iop(15,0,8,0x3400)); put32(raw,0x44,iop(13,8,8,0x401)); put32(raw,0x48,cop0Xfer(4,8,12)); put32(raw,0x4c,0);
            // The PI interrupt is raised and MI-masked before the CPU exists, so the line is
            // already asserted when the MTC0 enables IM2.
            N64Rom rom=new N64Rom(raw,"rcp-irq-test.z64"); N64Memory mem=new N64Memory(rom); mem.write32(0xA4600000L,0x400); mem.write32(0xA4600004L,0x1000_1000); mem.write32(0xA460000CL,3); mem.tick(16);
            mem.write32(0xA430000CL,0x200); R4300iCpu cpu=new R4300iCpu(mem,rom);
            // Three steps cover LUI, ORI and MTC0, so the exception must be taken by the end of
            // the third step.
            for(int i=0;i<3;i++) if(!cpu.step()) throw new IllegalStateException(cpu.haltReason());
            if(cpu.interruptCount()!=1||cpu.rcpInterruptCount()!=1||cpu.pc()!=0x8000_0180L) throw new IllegalStateException("MI -> Cause.IP2 Interrupt"); ok++; s.append("✓ MI PI Pending/Mask -> VR4300 IP2 Interrupt Exception\n");
        } catch(Throwable t){s.append("✗ RCP IRQ: ").append(t.getMessage()).append('\n');}

        // Eine Idle-Schleife (BEQ auf sich selbst) wartet auf den VI-IRQ;
        // idleFastForwardQuanta belegt, dass die Schleife übersprungen wurde.
        total++; try {
            // Same IM2 Status setup as the RCP check.
            byte[] raw=blankProgram(); put32(raw,0x40,iop(15,0,8,0x3400)); put32(raw,0x44,iop(13,8,8,0x401)); put32(raw,0x48,cop0Xfer(4,8,12));
            // BEQ zero,zero,-1 branches to the delay-slot address minus four, which is the branch
            // itself; a NOP fills the delay slot.
            put32(raw,0x4c,iop(4,0,0,0xffff)); put32(raw,0x50,0);
            N64Rom rom=new N64Rom(raw,"wait-vi-irq-test.z64"); N64Memory mem=new N64Memory(rom); mem.write32(0xA440000CL,1); mem.write32(0xA4400018L,0x20c); mem.write32(0xA430000CL,0x80);
            R4300iCpu cpu=new R4300iCpu(mem,rom);
            // Stops at the first interrupt; the 4000-step bound keeps a wakeup that never comes
            // from spinning forever.
            for(int i=0;i<4000 && cpu.interruptCount()==0;i++) if(!cpu.step()) throw new IllegalStateException(cpu.haltReason());
            // All four must be nonzero: an interrupt happened, it came from the RCP line, the VI
            // raised it, and at least one idle quantum was skipped.
            if(cpu.interruptCount()==0||cpu.rcpInterruptCount()==0||mem.viIrqCount()==0||cpu.idleFastForwardQuanta()==0) throw new IllegalStateException("Wait loop/Idle-FF was not awakened by VI IRQ"); ok++; s.append("✓ CPU-Idle-Self-Loop Fast-Forward + VI IRQ Wakeup\n");
        } catch(Throwable t){s.append("✗ Wait/VI IRQ: ").append(t.getMessage()).append('\n');}
        total++; try {
            // 31 Quanten laufen, 32. löst den genau einen Hardware-Flush aus.
            byte[] raw=blankProgram(); N64Rom rom=new N64Rom(raw,"hw-batch-test.z64"); N64Memory mem=new N64Memory(rom); R4300iCpu cpu=new R4300iCpu(mem,rom);
            // The blank image executes zero words, which decode as NOP, so every step is one plain
            // quantum.
            for(int i=0;i<31;i++) if(!cpu.step()) throw new IllegalStateException(cpu.haltReason());
            // Before the boundary, all 31 quanta must still be queued and none flushed to the
            // hardware.
            if(cpu.hardwareTickFlushCount()!=0||cpu.pendingHardwareQuanta()!=31) throw new IllegalStateException("HW tick flushed before batch boundary");
            if(!cpu.step()) throw new IllegalStateException(cpu.haltReason()); // 32. Quantum
            // After the boundary the queue must be empty, with one flush that carried all 32
            // quanta to match a batch size of 32.
            if(cpu.hardwareTickFlushCount()!=1||cpu.pendingHardwareQuanta()!=0||cpu.hardwareTickBatchedQuanta()!=32||cpu.hardwareTickBatchSize()!=32) throw new IllegalStateException("32Q HW tick batching incorrect"); ok++; s.append("✓ CPU/RCP 32Q Hardware-Tick-Batching\n");
        } catch(Throwable t){s.append("✗ HW Batch: ").append(t.getMessage()).append('\n');}
        total++; try {
            // bootJumpRom reaches the entry with real code: LUI/ORI build 0x80000400 and JR t0
            // lands on the header entry, so no HLE step is involved.
            byte[] raw=bootJumpRom(); N64Rom rom=new N64Rom(raw,"entry-test.z64"); N64Memory mem=new N64Memory(rom); R4300iCpu cpu=new R4300iCpu(mem,rom);
            // Stops early once the milestone pauses the CPU; five steps cover LUI, ORI, JR, the
            // delay slot and the fetch at the entry.
            for(int i=0;i<5&&!cpu.milestonePaused();i++) cpu.step();
            // The entry must be reached and the CPU paused at the milestone, and hleBoot must be
            // false because real code made the jump.
            if(!cpu.entryReached()||!cpu.milestonePaused()||cpu.hleBoot()) throw new IllegalStateException("real IPL3 entry marker"); ok++; s.append("✓ Real IPL3 game-entry milestone\n");
        } catch(Throwable t){s.append("✗ IPL3 Entry: ").append(t.getMessage()).append('\n');}
        total++; try {
            // Header offset 8 holds entry 0x80000400, and ROM offset 0x1000 holds LUI t0,0x1234 as
            // recognizable game code.
            byte[] raw=programRom(); put32(raw,0x08,0x8000_0400); put32(raw,0x1000,0x3c08_1234); N64Emulator e=new N64Emulator(raw,"hle-test.z64");
            // hleBootToGameEntry returns the number of bytes copied, and zero or less fails. The
            // CPU must already sit at the entry with the milestone reached.
            int copied=e.hleBootToGameEntry(); if(copied<=0 || !e.cpu().entryReached() || e.cpu().pc()!=0x8000_0400L) throw new IllegalStateException("Entry-Handoff");
            // The word at the entry must equal the ROM word from offset 0x1000, which shows that
            // the boot copy starts at that offset.
            if(e.memory().read32(0x8000_0400L)!=0x3c08_1234) throw new IllegalStateException("Entry code missing"); ok++; s.append("✓ HLE IPL3 handoff to game entry\n");
        } catch(Throwable t){s.append("✗ HLE Boot: ").append(t.getMessage()).append('\n');}
        total++; try {
            // CFC1 v0,$31 liest FCR31; der Wert muss 0 sein und die CPU darf
            // dabei nicht anhalten.
            byte[] raw=blankProgram(); put32(raw,0x40,0x4442_f800);
            // The single step must succeed and must leave the CPU running.
            N64Rom rom=new N64Rom(raw,"cfc1-test.z64"); R4300iCpu cpu=new R4300iCpu(new N64Memory(rom),rom);
            if(!cpu.step()||cpu.halted()) throw new IllegalStateException(cpu.haltReason());
            // lastFpuOp holds the mnemonic of the last COP1 operation. It must start with CFC1, so
            // the read really went through the FPU control path.
            if(cpu.reg(2)!=0||!cpu.lastFpuOp().startsWith("CFC1")) throw new IllegalStateException("CFC1/FCR31"); ok++; s.append("✓ COP1 CFC1/FCR31 (SM64 Halt 4442F800)\n");
        } catch(Throwable t){s.append("✗ CFC1: ").append(t.getMessage()).append('\n');}
        total++; try {
            // 1.5f + 2.25f muss bit-exakt 0x40700000 liefern, ohne dass die CPU anhält.
            byte[] raw=blankProgram();
            // LUI t0,0x3fc0 yields 0x3FC00000, the IEEE-754 single 1.5, and MTC1 moves it into f0.
            put32(raw,0x40,iop(15,0,8,0x3fc0)); put32(raw,0x44,cop1Xfer(4,8,0));
            // 0x40100000 is the single 2.25, and MTC1 moves it into f1.
            put32(raw,0x48,iop(15,0,9,0x4010)); put32(raw,0x4c,cop1Xfer(4,9,1));
            // ADD.S f2,f0,f1 (fmt 0x10, function 0) is followed by MFC1 t2,f2, which brings the
            // sum 3.75 = 0x40700000 back to a GPR.
            put32(raw,0x50,cop1Fmt(0x10,1,0,2,0)); put32(raw,0x54,cop1Xfer(0,10,2));
            N64Rom rom=new N64Rom(raw,"fpu-add-test.z64"); R4300iCpu cpu=new R4300iCpu(new N64Memory(rom),rom);
            for(int i=0;i<6;i++) if(!cpu.step()) throw new IllegalStateException(cpu.haltReason());
            if((cpu.reg(10)&0xffff_ffffL)!=0x4070_0000L) throw new IllegalStateException("ADD.S result"); ok++; s.append("✓ COP1 MTC1/MFC1 + ADD.S\n");
        } catch(Throwable t){s.append("✗ FPU ADD: ").append(t.getMessage()).append('\n');}
        total++; try {
            byte[] raw=blankProgram();
            // Same operands as in the add check: f0 = 1.5 and f1 = 2.25.
            put32(raw,0x40,iop(15,0,8,0x3fc0)); put32(raw,0x44,cop1Xfer(4,8,0));
            put32(raw,0x48,iop(15,0,9,0x4010)); put32(raw,0x4c,cop1Xfer(4,9,1));
            // With fs = f0 and ft = f1 the comparison is 1.5 < 2.25, which is true.
            put32(raw,0x50,cop1Fmt(0x10,1,0,0,0x3c)); // C.LT.S
            N64Rom rom=new N64Rom(raw,"fpu-cmp-test.z64"); R4300iCpu cpu=new R4300iCpu(new N64Memory(rom),rom);
            for(int i=0;i<5;i++) if(!cpu.step()) throw new IllegalStateException(cpu.haltReason());
            // Bit 23 (0x00800000) of FCR31 is the condition bit that the true comparison must set.
            if((cpu.fcr(31)&0x0080_0000)==0) throw new IllegalStateException("Condition bit missing"); ok++; s.append("✓ COP1 comparison + FCR31 Condition\n");
        } catch(Throwable t){s.append("✗ FPU CMP: ").append(t.getMessage()).append('\n');}
        total++; try {
            // LWC1/SWC1 dürfen 0x40490FDB nicht verfälschen.
            byte[] raw=blankProgram(); put32(raw,0x40,iop(15,0,8,0x8000)); put32(raw,0x44,iop(49,8,0,0x600)); put32(raw,0x48,iop(57,8,0,0x604));
            // The test value goes into RDRAM before the CPU runs. LUI t0,0x8000 sets the KSEG0
            // base, LWC1 reads 0x80000600 into f0, and SWC1 writes f0 to 0x80000604.
            N64Rom rom=new N64Rom(raw,"fpu-mem-test.z64"); N64Memory mem=new N64Memory(rom); mem.write32(0x8000_0600L,0x40490fdb);
            R4300iCpu cpu=new R4300iCpu(mem,rom); for(int i=0;i<3;i++) if(!cpu.step()) throw new IllegalStateException(cpu.haltReason());
            // Comparing the raw word checks that the value moves as bits and is never converted as
            // a number.
            if(mem.read32(0x8000_0604L)!=0x4049_0fdb) throw new IllegalStateException("LWC1/SWC1 data"); ok++; s.append("✓ COP1 LWC1/SWC1 memory path\n");
        } catch(Throwable t){s.append("✗ FPU Memory: ").append(t.getMessage()).append('\n');}
        total++; try {
            // FR=0: Doubles liegen als Wortpaar in geraden/ungeraden Registern.
            byte[] raw=blankProgram();
            // LUI t0,0x2000 gives Status 0x20000000, which enables CU1 and leaves the FR bit
            // (0x04000000) clear to select paired registers.
            put32(raw,0x40,iop(15,0,8,0x2000)); put32(raw,0x44,cop0Xfer(4,8,12));
            // With t1 = 0x80000000, LDC1 loads the double at 0x80000600 into f2/f3 and the one at
            // 0x80000608 into f0/f1.
            put32(raw,0x48,iop(15,0,9,0x8000)); put32(raw,0x4c,iop(53,9,2,0x600)); put32(raw,0x50,iop(53,9,0,0x608));
            put32(raw,0x54,cop1Fmt(0x11,2,2,2,0)); // ADD.D F2,F2,F2
            put32(raw,0x58,cop1Fmt(0x11,0,2,0,0x3c)); // C.LT.D F2,F0
            put32(raw,0x5c,iop(61,9,2,0x610));
            N64Rom rom=new N64Rom(raw,"fpu-fr0-pair-test.z64"); N64Memory mem=new N64Memory(rom);
            // 0x3FD0000000000000 is 0.25 and 0x3FE0000000000000 is 0.5; each is stored high word
            // first, big-endian.
            mem.write32(0x8000_0600L,0x3fd0_0000); mem.write32(0x8000_0604L,0);
            mem.write32(0x8000_0608L,0x3fe0_0000); mem.write32(0x8000_060cL,0);
            R4300iCpu cpu=new R4300iCpu(mem,rom);
            // Eight steps cover LUI, MTC0, LUI, both LDC1, ADD.D, C.LT.D and SDC1.
            for(int i=0;i<8;i++) if(!cpu.step()) throw new IllegalStateException(cpu.haltReason());
            // Rebuilds the stored 64-bit result from the high word at 0x610 and the low word at
            // 0x614, masking each to avoid sign extension.
            long hi=(mem.read32(0x8000_0610L)&0xffff_ffffL)<<32; long out=hi|(mem.read32(0x8000_0614L)&0xffff_ffffL);
            // 0.25 + 0.25 = 0.5, so the stored double must be 0x3FE0000000000000.
            if(out!=0x3fe0_0000_0000_0000L) throw new IllegalStateException("FR=0 ADD.D/SDC1 pair incorrect: "+Long.toHexString(out));
            // C.LT.D compares f2 (0.5) with f0 (0.5); 0.5 < 0.5 is false, so the condition bit
            // must stay clear.
            if((cpu.fcr(31)&0x0080_0000)!=0) throw new IllegalStateException("FR=0 C.LT.D condition incorrect");
            // In the paired layout, the low word of the sum (0) sits in f2 and the high word
            // (0x3FE00000) sits in f3.
            if((cpu.fprRaw(2)&0xffff_ffffL)!=0 || (cpu.fprRaw(3)&0xffff_ffffL)!=0x3fe0_0000L) throw new IllegalStateException("FR=0 even/odd word layout incorrect"); ok++; s.append("✓ COP1 FR=0 even/odd double pairs (Dr.-Mario _frexpf)\n");
        } catch(Throwable t){s.append("✗ FPU FR=0: ").append(t.getMessage()).append('\n');}
        total++; try {
            byte[] raw=blankProgram(); N64Rom rom=new N64Rom(raw,"tlb-test.z64"); N64Memory mem=new N64Memory(rom); R4300iCpu cpu=new R4300iCpu(mem,rom);
            // debugMap4k installs entry 0, which maps the virtual 4 KiB pair at 0x2000 to physical
            // 0x4000. The odd page follows the even one, so 0x3000 must translate to 0x5000. The
            // word planted at physical 0x4000 is then read through the translated address.
            mem.write32(0x4000L,0xcafe_babe); cpu.debugMap4k(0,0x2000,0x4000,true);
            long pa0=cpu.debugTranslate(0x2000,false), pa1=cpu.debugTranslate(0x3000,false);
            if(pa0!=0x4000||pa1!=0x5000) throw new IllegalStateException("4K pair translation"); if(mem.read32(pa0)!=0xcafe_babe) throw new IllegalStateException("TLB data path"); ok++; s.append("✓ TLB 4K KUSEG→RDRAM translation\n");
        } catch(Throwable t){s.append("✗ TLB: ").append(t.getMessage()).append('\n');}
        total++; try {
            // EntryHi is set to 0x2000. EntryLo0 = 0x107 is, in the standard EntryLo layout, PFN 4
            // (physical 0x4000) with the dirty, valid and global bits. EntryLo1 = 0x147 is PFN 5
            // (0x5000) with the same bits. PageMask 0 selects 4 KiB pages, and Index is 0.
            byte[] raw=blankProgram(); put32(raw,0x40,iop(9,0,8,0x2000)); put32(raw,0x44,cop0Xfer(4,8,10)); put32(raw,0x48,iop(9,0,9,0x0107)); put32(raw,0x4c,cop0Xfer(4,9,2));
            // 0x42000002 is TLBWI, which writes the staged entry at Index 0.
            put32(raw,0x50,iop(9,0,10,0x0147)); put32(raw,0x54,cop0Xfer(4,10,3)); put32(raw,0x58,cop0Xfer(4,0,5)); put32(raw,0x5c,cop0Xfer(4,0,0)); put32(raw,0x60,0x42000002);
            // t3 = 0x2000, then LW t4,0(t3) goes through the new mapping.
            put32(raw,0x64,iop(9,0,11,0x2000)); put32(raw,0x68,iop(35,11,12,0));
            N64Rom rom=new N64Rom(raw,"tlbwi-test.z64"); N64Memory mem=new N64Memory(rom); mem.write32(0x4000L,0x1357_9bdf);
            // Eleven steps cover every instruction from offset 0x40 to 0x68.
            R4300iCpu cpu=new R4300iCpu(mem,rom); for(int i=0;i<11;i++) if(!cpu.step()) throw new IllegalStateException(cpu.haltReason());
            // t4 must hold the word planted at physical 0x4000, and exactly one TLB entry must be
            // defined.
            if((cpu.reg(12)&0xffff_ffffL)!=0x1357_9bdfL||cpu.tlbDefinedCount()!=1) throw new IllegalStateException("TLBWI/LW path"); ok++; s.append("✓ COP0 TLBWI + KUSEG Load\n");
        } catch(Throwable t){s.append("✗ TLBWI: ").append(t.getMessage()).append('\n');}
        total++; try {
            // ADDIU t0,zero,0x2000 then LW t1,0(t0) with an empty TLB, so the load misses; ADDIU
            // t2,zero,7 marks the code after the return.
            byte[] raw=blankProgram(); put32(raw,0x40,iop(9,0,8,0x2000)); put32(raw,0x44,iop(35,8,9,0)); put32(raw,0x48,iop(9,0,10,7));
            // The handler goes into RDRAM at physical 0, where the refill vector 0x80000000
            // points. It runs MFC0 k0,EPC, ADDIU k0,k0,4, MTC0 k0,EPC and ERET (0x42000018), so
            // execution resumes past the faulting load.
            N64Rom rom=new N64Rom(raw,"tlb-refill-test.z64"); N64Memory mem=new N64Memory(rom); int v=0; mem.write32(v,cop0Xfer(0,26,14)); v+=4; mem.write32(v,iop(9,26,26,4)); v+=4; mem.write32(v,cop0Xfer(4,26,14)); v+=4; mem.write32(v,0x42000018);
            R4300iCpu cpu=new R4300iCpu(mem,rom); for(int i=0;i<2;i++) if(!cpu.step()) throw new IllegalStateException(cpu.haltReason());
            // After two steps the miss must have vectored to 0x80000000 with BadVAddr 0x2000,
            // ExcCode 2 (load miss) in Cause bits 6..2, and EXL set. EPC must be 0xA4000044, which
            // shows that code at ROM offset 0x44 runs at 0xA4000044.
            if(cpu.pc()!=0x8000_0000L||cpu.cp0(8)!=0x2000||(((int)cpu.cp0(13)>>>2)&0x1f)!=2||(cpu.cp0(12)&2)==0||cpu.cp0(14)!=0xa400_0044L) throw new IllegalStateException("TLB Refill CP0/Vector");
            // Four steps run the handler up to and including ERET.
            for(int i=0;i<4;i++) if(!cpu.step()) throw new IllegalStateException(cpu.haltReason());
            // ERET must land on EPC + 4 = 0xA4000048 with EXL cleared, and one more step must run
            // the ADDIU so that t2 becomes 7.
            if(cpu.pc()!=0xa400_0048L||(cpu.cp0(12)&2)!=0) throw new IllegalStateException("ERET return/EXL"); if(!cpu.step()||cpu.reg(10)!=7) throw new IllegalStateException("Code after ERET"); ok++; s.append("✓ TLB Refill Exception + EPC/EXL + ERET\n");
        } catch(Throwable t){s.append("✗ TLB Refill/ERET: ").append(t.getMessage()).append('\n');}
        total++; try {
            // BEQ zero,zero,1 is always taken to 0x48, and its delay slot LW t1,0x2000(zero)
            // misses the empty TLB.
            byte[] raw=blankProgram(); put32(raw,0x40,iop(4,0,0,1)); put32(raw,0x44,iop(35,0,9,0x2000));
            N64Rom rom=new N64Rom(raw,"tlb-delay-test.z64"); R4300iCpu cpu=new R4300iCpu(new N64Memory(rom),rom);
            if(!cpu.step()) throw new IllegalStateException(cpu.haltReason()); if(!cpu.step()) throw new IllegalStateException(cpu.haltReason());
            // A fault in a delay slot must set Cause.BD (bit 31) and point EPC at the branch,
            // 0xA4000040, not at the load at 0xA4000044, so the branch runs again after the
            // return.
            if(cpu.pc()!=0x80000000L||cpu.cp0(14)!=0xa400_0040L||(cpu.cp0(13)&0x8000_0000L)==0) throw new IllegalStateException("BD/EPC on delay-slot miss"); ok++; s.append("✓ TLB exception in branch delay slot (Cause.BD/EPC)\n");
        } catch(Throwable t){s.append("✗ TLB Delay-Slot: ").append(t.getMessage()).append('\n');}
        total++; try {
            // Same TLBWI sequence as before, but EntryLo values 0x105 and 0x145 keep the dirty and
            // global bits and clear the valid bit.
            byte[] raw=blankProgram(); put32(raw,0x40,iop(9,0,8,0x2000)); put32(raw,0x44,cop0Xfer(4,8,10)); put32(raw,0x48,iop(9,0,9,0x0105)); put32(raw,0x4c,cop0Xfer(4,9,2));
            put32(raw,0x50,iop(9,0,10,0x0145)); put32(raw,0x54,cop0Xfer(4,10,3)); put32(raw,0x58,cop0Xfer(4,0,5)); put32(raw,0x5c,cop0Xfer(4,0,0)); put32(raw,0x60,0x42000002);
            // LW t3,0(t0) then hits an entry that exists but is invalid.
            put32(raw,0x64,iop(35,8,11,0));
            N64Rom rom=new N64Rom(raw,"tlb-invalid-test.z64"); R4300iCpu cpu=new R4300iCpu(new N64Memory(rom),rom);
            // Ten steps cover the nine setup words and the load.
            for(int i=0;i<10;i++) if(!cpu.step()) throw new IllegalStateException(cpu.haltReason());
            // An invalid entry goes to the general vector 0x80000180, not the refill vector, with
            // ExcCode 2 and BadVAddr 0x2000.
            if(cpu.pc()!=0x80000180L||(((int)cpu.cp0(13)>>>2)&0x1f)!=2||cpu.cp0(8)!=0x2000) throw new IllegalStateException("TLB Invalid Vector/Cause"); ok++; s.append("✓ TLB Invalid Exception -> General Vector\n");
        } catch(Throwable t){s.append("✗ TLB Invalid: ").append(t.getMessage()).append('\n');}
        total++; try {
            byte[] raw=blankProgram(); put32(raw,0x40,iop(9,0,8,0x2000)); put32(raw,0x44,iop(43,8,0,0));
            // The mapping matches the translation check, but with the last argument false; SW
            // zero,0(t0) to 0x2000 must therefore raise the modified exception.
            N64Rom rom=new N64Rom(raw,"tlb-mod-test.z64"); R4300iCpu cpu=new R4300iCpu(new N64Memory(rom),rom); cpu.debugMap4k(0,0x2000,0x4000,false);
            if(!cpu.step()) throw new IllegalStateException(cpu.haltReason()); if(!cpu.step()) throw new IllegalStateException(cpu.haltReason());
            // ExcCode 1 is the TLB-modified code, and it too uses the general vector 0x80000180.
            if(cpu.pc()!=0x80000180L||(((int)cpu.cp0(13)>>>2)&0x1f)!=1||cpu.cp0(8)!=0x2000) throw new IllegalStateException("TLB Modified Vector/Cause"); ok++; s.append("✓ TLB Modified Exception -> General Vector\n");
        } catch(Throwable t){s.append("✗ TLB Modified: ").append(t.getMessage()).append('\n');}
        total++; try {
            byte[] raw=blankProgram(); put32(raw,0x40,iop(9,0,8,0x2000)); put32(raw,0x44,iop(35,8,9,0));
            // 0xdeadbeef at physical 0x4000 is the value the retried load must return.
            N64Rom rom=new N64Rom(raw,"tlb-refill-handler-test.z64"); N64Memory mem=new N64Memory(rom); mem.write32(0x4000L,0xdead_beef); int v=0;
            // The handler at physical 0 builds the same valid entry as the TLBWI check in k0, runs
            // TLBWI at offset 0x20 and ERET at 0x24. EPC stays unchanged, so the faulting load
            // runs again.
            mem.write32(v,iop(9,0,26,0x2000)); v+=4; mem.write32(v,cop0Xfer(4,26,10)); v+=4; mem.write32(v,iop(9,0,26,0x0107)); v+=4; mem.write32(v,cop0Xfer(4,26,2)); v+=4; mem.write32(v,iop(9,0,26,0x0147)); v+=4; mem.write32(v,cop0Xfer(4,26,3)); v+=4; mem.write32(v,cop0Xfer(4,0,5)); v+=4; mem.write32(v,cop0Xfer(4,0,0)); v+=4; mem.write32(v,0x42000002); mem.write32(v+4,0x42000018);
            // Stops as soon as t1 shows the value, with 24 steps as the ceiling.
            R4300iCpu cpu=new R4300iCpu(mem,rom); for(int i=0;i<24&&(cpu.reg(9)&0xffff_ffffL)!=0xdead_beefL;i++) if(!cpu.step()) throw new IllegalStateException(cpu.haltReason());
            // Exactly one exception shows that the retry hit the new entry and did not fault
            // again.
            if((cpu.reg(9)&0xffff_ffffL)!=0xdead_beefL||cpu.tlbDefinedCount()!=1||cpu.exceptionCount()!=1) throw new IllegalStateException("Refill handler did not successfully retry fault"); ok++; s.append("✓ TLB refill handler TLBWI + ERET + fault retry\n");
        } catch(Throwable t){s.append("✗ TLB Refill Handler: ").append(t.getMessage()).append('\n');}
        total++; try {
            // A separate N64Rom over the same bytes supplies the expected TV type and CIC seed.
            byte[] raw=blankProgram(); N64Rom rom=new N64Rom(raw,"boot-state-test.z64"); N64Emulator e=new N64Emulator(raw,"boot-state-test.z64"); e.hleBootToGameEntry();
            // After the HLE boot, PRId (CP0 15) must be 0xB00, reg 20 the TV type, reg 22 the CIC
            // seed, and reg 29 must read 0xA4001FF0 in its low 32 bits.
            if(e.cpu().cp0(15)!=0xb00||e.cpu().reg(20)!=rom.tvType()||e.cpu().reg(22)!=rom.cicSeed()||(e.cpu().reg(29)&0xffff_ffffL)!=0xa400_1ff0L) throw new IllegalStateException("HLE register state");
            // Physical 0x318 must hold 0x800000, i.e. 8 MiB.
            if(e.memory().read32(0x318L)!=0x0080_0000) throw new IllegalStateException("osMemSize"); ok++; s.append("✓ HLE Boot-configuration + CPU/CP0 state\n");
        } catch(Throwable t){s.append("✗ HLE State: ").append(t.getMessage()).append('\n');}
        total++; try {
            byte[] raw=blankProgram(); N64Memory mem=new N64Memory(new N64Rom(raw,"rsp-scalar-test.z64"));
            // DMEM word 0xFC0 = 1 makes the task count as GFX, as the type check below expects.
            // IMEM gets ADDIU t0,zero,5 and ADDIU t1,zero,7.
            mem.debugWriteSpDmem32(0xfc0,1); mem.debugWriteSpImem32(0,iop(9,0,8,5)); mem.debugWriteSpImem32(4,iop(9,0,9,7));
            // ADDU t2,t0,t1 (SPECIAL function 0x21) and SW t2,0x100(zero) into DMEM are followed
            // by word 13, the BREAK that ends the task.
            mem.debugWriteSpImem32(8,rspSpecial(8,9,10,0,0x21)); mem.debugWriteSpImem32(12,iop(43,0,10,0x100)); mem.debugWriteSpImem32(16,13);
            // Within 32 ticks all five instructions must run, 5 + 7 = 12 must land in DMEM, and
            // exactly one task must complete.
            mem.debugStartRsp(0); mem.tick(32); if(mem.debugReadSpDmem32(0x100)!=12||mem.rspInstructionCount()!=5||mem.rspTaskCompleteCount()!=1||!"GFX".equals(mem.rspTaskType())) throw new IllegalStateException("RSP Scalar/Task/Break"); ok++; s.append("✓ RSP Scalar-Interpreter + GFX Task + BREAK\n");
        } catch(Throwable t){s.append("✗ RSP Scalar: ").append(t.getMessage()).append('\n');}
        total++; try {
            byte[] raw=blankProgram(); N64Memory mem=new N64Memory(new N64Rom(raw,"rsp-dpc-test.z64"));
            // RDRAM 0x100 receives one 8-byte command whose top byte 0x29 is the full-sync opcode
            // counted by syncFullCount.
            mem.debugWriteSpDmem32(0xfc0,1); mem.write32(0x100L,0x2900_0000); mem.write32(0x104L,0);
            // The RSP writes 0x100 to its COP0 register 8 and 0x108 to register 9, the command
            // start and end, which submits the 8 bytes between them.
            mem.debugWriteSpImem32(0,iop(9,0,8,0x100)); mem.debugWriteSpImem32(4,rspCop0(4,8,8)); mem.debugWriteSpImem32(8,iop(9,0,8,0x108)); mem.debugWriteSpImem32(12,rspCop0(4,8,9)); mem.debugWriteSpImem32(16,13);
            mem.debugStartRsp(0); mem.tick(32);
            // Expected result: one submission spanning 0x100..0x108, one DP interrupt and one full
            // sync.
            if(mem.dpSubmitCount()!=1||mem.lastDpStart()!=0x100||mem.lastDpEnd()!=0x108||mem.dpIrqCount()!=1||mem.rdp().syncFullCount()!=1) throw new IllegalStateException("RSP→DPC FullSync/DP IRQ"); ok++; s.append("✓ RSP COP0 → RDP FullSync → DP IRQ\n");
        } catch(Throwable t){s.append("✗ RSP DPC: ").append(t.getMessage()).append('\n');}
        total++; try {
            byte[] raw=blankProgram(); N64Memory mem=new N64Memory(new N64Rom(raw,"rsp-vector-test.z64"));
            // ADDIU t0,zero,1 followed by MTC2 into v1 element 0, so lane 0 of v1 holds 1.
            mem.debugWriteSpImem32(0,iop(9,0,8,0x0001)); mem.debugWriteSpImem32(4,rspCop2Xfer(4,8,1,0));
            // rspVector(0,1,1,2,0x10) is VADD v2,v1,v1, so lane 0 becomes 1 + 1 = 2. MFC2 copies
            // it to t1, SW stores it at DMEM 0x100, and BREAK follows.
            mem.debugWriteSpImem32(8,rspVector(0,1,1,2,0x10)); mem.debugWriteSpImem32(12,rspCop2Xfer(0,9,2,0)); mem.debugWriteSpImem32(16,iop(43,0,9,0x100)); mem.debugWriteSpImem32(20,13);
            mem.debugStartRsp(0); mem.tick(32);
            // Exactly one vector instruction must be counted, which implies the MTC2/MFC2
            // transfers do not count toward it.
            if(mem.debugReadSpDmem32(0x100)!=2||mem.rsp().vectorLane(2,0)!=2||mem.rspVectorInstructionCount()!=1) throw new IllegalStateException("RSP COP2/VADD"); ok++; s.append("✓ RSP COP2 Transfer + VADD vector path\n");
        } catch(Throwable t){s.append("✗ RSP Vector: ").append(t.getMessage()).append('\n');}

        // LPV C9223016: lädt acht Bytes aus DMEM $1B0-$1B7 in die Lanes 0-7
        // von V2, jedes Byte um 8 Bit nach links geschoben. Mit 01..08 ist
        // Lane i genau (i+1)<<8.
        total++; try {
            byte[] raw=blankProgram(); N64Memory mem=new N64Memory(new N64Rom(raw,"rsp-lpv-sm64-test.z64"));
            // Big-endian words place bytes 01..08 at DMEM 0x1B0..0x1B7.
            mem.debugWriteSpDmem32(0x1b0,0x0102_0304); mem.debugWriteSpDmem32(0x1b4,0x0506_0708);
            // ADDIU sets register 9 to 0x100, the base from which the load reaches 0x1B0; word 13
            // ends the task.
            mem.debugWriteSpImem32(0,iop(9,0,9,0x100)); mem.debugWriteSpImem32(4,0xc922_3016); mem.debugWriteSpImem32(8,13);
            mem.debugStartRsp(0); mem.tick(32);
            // Each lane is masked to 16 bits: lane 0 must be 0x0100 and lane 7 must be 0x0800.
            for(int lane=0;lane<8;lane++){ int expect=(lane+1)<<8; if((mem.rsp().vectorLane(2,lane)&0xffff)!=expect) throw new IllegalStateException("LPV lane "+lane+" expected "+expect+" got "+(mem.rsp().vectorLane(2,lane)&0xffff)); }
            // lastVector names the most recent vector operation, and the task must also have
            // completed once.
            if(!"LPV".equals(mem.rsp().lastVector())||mem.rspTaskCompleteCount()!=1) throw new IllegalStateException("LPV/task completion"); ok++; s.append("✓ RSP LPV C9223016 (Dr.-Mario-GFX-Blocker)\n");
        } catch(Throwable t){s.append("✗ RSP LPV: ").append(t.getMessage()).append('\n');}

        // Divider-Paar VRCPH/VRCPL nach V29, danach VRSQ nach V30.
        total++; try {
            byte[] raw=blankProgram(); N64Memory mem=new N64Memory(new N64Rom(raw,"rsp-divider-drmario-test.z64"));
            // ADDIU t0,zero,1 and MTC2 into v2 element 6 stage a 1 before the raw word 0x4B624772
            // runs.
            mem.debugWriteSpImem32(0,iop(9,0,8,0x0001)); mem.debugWriteSpImem32(4,rspCop2Xfer(4,8,2,6)); mem.debugWriteSpImem32(8,0x4b62_4772);
            // Element 6 of v2 is then rewritten with 0 before VRCPL (function 0x31) writes v29.
            // Per the failure text the pair works on 0x00010000, and lane 0 must saturate to
            // 0x7FFF.
            mem.debugWriteSpImem32(12,iop(9,0,8,0x0000)); mem.debugWriteSpImem32(16,rspCop2Xfer(4,8,2,6)); mem.debugWriteSpImem32(20,rspVector(11,2,0,29,0x31));
            // v3 element 0 gets 1, then VRSQ (function 0x34) writes v30; lane 1 must read 0xC000
            // and the divider output 0x7FFF.
            mem.debugWriteSpImem32(24,iop(9,0,8,0x0001)); mem.debugWriteSpImem32(28,rspCop2Xfer(4,8,3,0)); mem.debugWriteSpImem32(32,rspVector(8,3,1,30,0x34)); mem.debugWriteSpImem32(36,13);
            // 64 ticks leave room for the ten instructions.
            mem.debugStartRsp(0); mem.tick(64);
            // After VRSQ no double-precision step may remain pending, and the task must have
            // completed once with VRSQ as the last vector op.
            if((mem.rsp().vectorLane(29,0)&0xffff)!=0x7fff) throw new IllegalStateException("VRCPL 0x00010000 result"); if((mem.rsp().vectorLane(30,1)&0xffff)!=0xc000||mem.rsp().dividerOutput()!=0x7fff) throw new IllegalStateException("VRSQ result/divider out"); if(mem.rsp().dividerDoublePrecisionPending()||mem.rspTaskCompleteCount()!=1||!"VRSQ".equals(mem.rsp().lastVector())) throw new IllegalStateException("Divider state/task completion"); ok++; s.append("✓ RSP VRCPH/VRCPL + VRSQ Divider (Dr.-Mario 4B624772)\n");
        } catch(Throwable t){s.append("✗ RSP Divider: ").append(t.getMessage()).append('\n');}

        // VCH 4AF8C765, danach liest CFC2 die VCC-Flags.
        total++; try {
            byte[] raw=blankProgram(); N64Memory mem=new N64Memory(new N64Rom(raw,"rsp-vch-drmario-test.z64"));
            // With task type 1 and untouched vector registers, VCH runs first. CFC2 (sub-op 2)
            // then reads control register 1 into t0, and SW stores it at DMEM 0x100 before BREAK.
            mem.debugWriteSpDmem32(0xfc0,1); mem.debugWriteSpImem32(0,0x4af8_c765); mem.debugWriteSpImem32(4,rspCop2Xfer(2,8,1,0)); mem.debugWriteSpImem32(8,iop(43,0,8,0x100)); mem.debugWriteSpImem32(12,13); mem.debugStartRsp(0); mem.tick(32);
            // The VCC word stored by the task must be 0xFF00.
            if(!"VCH".equals(mem.rsp().lastVector())||mem.debugReadSpDmem32(0x100)!=0xff00||mem.rspTaskCompleteCount()!=1) throw new IllegalStateException("VCH/VCC flags or task completion"); ok++; s.append("✓ RSP VCH 4AF8C765 + VCC Flags (Dr.-Mario @648)\n");
        } catch(Throwable t){s.append("✗ RSP VCH: ").append(t.getMessage()).append('\n');}
        total++; try {
            byte[] raw=blankProgram(); N64Memory mem=new N64Memory(new N64Rom(raw,"ai-fifo-test.z64"));
            // AI control 1 enables DMA; two address/length pairs, 0x1000 and 0x2000 with 0x400
            // bytes each, fill the two-entry FIFO.
            mem.write32(0xa4500008L,1); mem.write32(0xa4500000L,0x1000); mem.write32(0xa4500004L,0x400); mem.write32(0xa4500000L,0x2000); mem.write32(0xa4500004L,0x400);
            // With both entries queued, the AI must report busy and full and count two DMAs.
            if(!mem.aiBusy()||!mem.aiFull()||mem.aiDmaCount()!=2||mem.aiFifoCount()!=2) throw new IllegalStateException("AI FIFO enqueue/status");
            // Within 256 ticks the first 0x400-byte buffer must finish, giving one AI interrupt,
            // MI pending bit 0x4 and one entry left. Writing AI status then clears the pending
            // bit.
            mem.tick(256); if(mem.aiIrqCount()!=1||(mem.miPending()&0x4)==0||mem.aiFifoCount()!=1) throw new IllegalStateException("AI first DMA/IRQ"); mem.write32(0xa450000cL,0); if((mem.miPending()&0x4)!=0) throw new IllegalStateException("AI IRQ acknowledge");
            // Another 256 ticks drain the second entry: 2 × 0x400 = 0x800 bytes completed, FIFO
            // empty and not busy.
            mem.tick(256); if(mem.aiIrqCount()!=2||mem.aiBytesCompleted()!=0x800||mem.aiFifoCount()!=0||mem.aiBusy()) throw new IllegalStateException("AI second DMA/FIFO drain"); ok++; s.append("✓ AI two-entry DMA FIFO + BUSY/FULL + AI IRQ\n");
        } catch(Throwable t){s.append("✗ AI FIFO/IRQ: ").append(t.getMessage()).append('\n');}
        total++; try {
            byte[] raw=blankProgram(); N64Memory mem=new N64Memory(new N64Rom(raw,"rsp-task-counter-test.z64"));
            // Task type 2 at DMEM 0xFC0 marks an AUDIO task, and IMEM holds only BREAK, so the
            // task ends at its first instruction.
            mem.debugWriteSpDmem32(0xfc0,2); mem.debugWriteSpImem32(0,13); mem.debugStartRsp(0); mem.tick(32);
            // The AUDIO start and completion counters must move while the GFX start counter stays
            // at zero.
            if(mem.rspAudioStartCount()!=1||mem.rspAudioCompleteCount()!=1||mem.rspGfxStartCount()!=0||mem.rspTaskCompleteCount()!=1) throw new IllegalStateException("AUDIO task counters"); ok++; s.append("✓ RSP task scheduler counters AUDIO/GFX separately\n");
        } catch(Throwable t){s.append("✗ RSP task counters: ").append(t.getMessage()).append('\n');}
        total++; try {
            byte[] raw=blankProgram(); N64Memory mem=new N64Memory(new N64Rom(raw,"rdp-fill-vi-test.z64"));
            // VI control 2 selects 16-bit pixels, with origin 0x2000 and width 64.
            mem.write32(0xa4400000L,2); mem.write32(0xa4400004L,0x2000); mem.write32(0xa4400008L,0x40);
            // The command list at physical 0x1000 starts with SetColorImage (opcode 0x3F) at
            // 0x2000, 16-bit, width 0x3F + 1 = 64. SetFillColor (0x37) follows with 0xF801 twice,
            // which in RGBA5551 is red 31, green 0, blue 0, alpha 1.
            mem.write32(0x8000_1000L,0x3f10_003f); mem.write32(0x8000_1004L,0x2000); mem.write32(0x8000_1008L,0x3700_0000); mem.write32(0x8000_100cL,0xf801_f801);
            // FillRectangle (0x36) and a full sync (0x29) complete four 8-byte commands.
            mem.write32(0x8000_1010L,0x3600_c00c); mem.write32(0x8000_1014L,0); mem.write32(0x8000_1018L,0x2900_0000); mem.write32(0x8000_101cL,0);
            // DPC start 0x1000 and end 0x1020 (4 × 8 bytes); writing END runs the list with no
            // tick.
            mem.write32(0xa4100000L,0x1000); mem.write32(0xa4100004L,0x1020);
            // copyVideoFrameArgb fills a 64×4 buffer and returns width << 16 | height, here
            // 0x00400004.
            int[] pixels=new int[256]; int wh=mem.copyVideoFrameArgb(pixels,64,4);
            // The first pixel's red byte must be at least 0xE0, which the 5-bit red value 31
            // reaches once scaled to 8 bits.
            if(wh!=0x0040_0004||mem.rdp().fillRectCount()!=1||mem.rdp().colorImageCount()!=1||(pixels[0]&0xff0000)<0xe0_0000||mem.dpIrqCount()!=1) throw new IllegalStateException("RDP Fill/VI Framebuffer"); ok++; s.append("✓ RDP SetColorImage/FillRectangle -> VI RGBA16 Framebuffer\n");
        } catch(Throwable t){s.append("✗ RDP/VI graphics: ").append(t.getMessage()).append('\n');}
        total++; try {
            byte[] raw=blankProgram(); N64Memory mem=new N64Memory(new N64Rom(raw,"rdp-length-test.z64"));
            // Opcode 0x0E is a triangle with shade and texture coefficients: 32 edge bytes plus 64
            // shade bytes plus 64 texture bytes make 160 = 0xA0. The full sync must therefore be
            // read at exactly 0x10A0, and the zero bytes in between must not be parsed as
            // commands.
            mem.write32(0x1000L,0x0e00_0000); mem.write32(0x10a0L,0x2900_0000); mem.write32(0x10a4L,0);
            mem.write32(0xa4100000L,0x1000); mem.write32(0xa4100004L,0x10a8);
            // Exactly two commands, one triangle and one sync, with no unknown opcode; a wrong
            // length would desynchronize the parser and show up as extra or unknown commands.
            if(mem.rdp().commandCount()!=2||mem.rdp().triangleCount()!=1||mem.rdp().syncFullCount()!=1||mem.rdp().opCount(0x0e)!=1||mem.rdp().opCount(0x29)!=1||mem.rdp().unknownCount()!=0) throw new IllegalStateException("RDP Command-Length Synchronisation"); ok++; s.append("✓ RDP variable command lengths keep Triangle/SyncFull synchronized\n");
        } catch(Throwable t){s.append("✗ RDP Command-Length: ").append(t.getMessage()).append('\n');}
        total++; try {
            byte[] raw=blankProgram(); N64Memory mem=new N64Memory(new N64Rom(raw,"rdp-texture-rect-test.z64"));
            // VI shows a 16-bit image 64 pixels wide at 0x3000.
            mem.write32(0xa4400000L,2); mem.write32(0xa4400004L,0x3000); mem.write32(0xa4400008L,0x40);
            // A 2×2 RGBA5551 texture at 0x4000: row 0 is red and green, row 1 is blue and white.
            mem.write16(0x4000L,0xf801); mem.write16(0x4002L,0x07c1); mem.write16(0x4004L,0x003f); mem.write16(0x4006L,0xffff);
            int a=0x1000;
            // SetColorImage targets 0x3000 with width 64.
            mem.write32(a,0x3f10_003f); mem.write32(a+4,0x3000); a+=8;
            // SetTextureImage (0x3D) at 0x4000, 16-bit, width 1 + 1 = 2 texels.
            mem.write32(a,0x3d10_0001); mem.write32(a+4,0x4000); a+=8;
            // SetTile (0x35) for 16-bit texels with a line of (0x200 >> 9) = 1, i.e. 8 bytes per
            // row.
            mem.write32(a,0x3510_0200); mem.write32(a+4,0); a+=8;
            // LoadTile (0x34) for tile 0 up to S = T = 1.0 (0x004 in 10.2 fixed point), so 2×2
            // texels are loaded.
            mem.write32(a,0x3400_0000); mem.write32(a+4,0x4004); a+=8;
            // SetTileSize (0x32) with the same bounds.
            mem.write32(a,0x3200_0000); mem.write32(a+4,0x4004); a+=8;
            // TextureRectangle (0x24) takes 16 bytes: corners 1.0,1.0 and 0,0, S = T = 0, and DsDx
            // = DtDy = 0x400, which is 1.0 in 5.10 fixed point.
            mem.write32(a,0x2400_4004); mem.write32(a+4,0); mem.write32(a+8,0); mem.write32(a+12,0x0400_0400); a+=16;
            mem.write32(a,0x2900_0000); mem.write32(a+4,0); a+=8;
            // Processes from 0x1000 up to the running offset a, covering all seven commands.
            mem.write32(0xa4100000L,0x1000); mem.write32(0xa4100004L,a);
            int[] pixels=new int[256]; int wh=mem.copyVideoFrameArgb(pixels,64,4);
            // Pixel 0 must be red and pixel 1 green. Each row is 64 × 2 = 0x80 bytes, so the
            // halfword at 0x3080 is pixel (0,1), whose blue bits 0x3E must come from texel (0,1).
            boolean p0=(pixels[0]&0xff0000)>0xe0_0000, p1=(pixels[1]&0xff00)>0xe000, p64=(mem.read16(0x3080L)&0x3e)==0x3e;
            // At least 8 TMEM bytes must be loaded, the four 16-bit texels, along with one
            // rectangle and one LoadTile.
            if(wh!=0x0040_0004||!p0||!p1||!p64||mem.rdp().texRectCount()!=1||mem.rdp().loadTileCount()!=1||mem.rdp().tmemBytesLoaded()<8||mem.rdp().opCount(0x24)!=1) throw new IllegalStateException("TMEM/TextureRectangle pixel path"); ok++; s.append("✓ RDP TIMG/Tile/LoadTile/TMEM/TextureRectangle -> RGBA16 Pixel\n");
        } catch(Throwable t){s.append("✗ RDP TextureRect: ").append(t.getMessage()).append('\n');}
        total++; try {
            byte[] raw=blankProgram(); N64Memory mem=new N64Memory(new N64Rom(raw,"rdp-copy-texrect-test.z64"));
            mem.write32(0xa4400000L,2); mem.write32(0xa4400004L,0x3000); mem.write32(0xa4400008L,0x40);
            // An 8-texel row: red, green, white, white, blue, white, white, white.
            int[] c={0xf801,0x07c1,0xffff,0xffff,0x003f,0xffff,0xffff,0xffff};
            for(int i=0;i<c.length;i++) mem.write16(0x4000L+i*2L,c[i]);
            int a=0x1000;
            mem.write32(a,0x3f10_003f); mem.write32(a+4,0x3000); a+=8;
            // Texture width 7 + 1 = 8.
            mem.write32(a,0x3d10_0007); mem.write32(a+4,0x4000); a+=8;
            mem.write32(a,0x3510_0200); mem.write32(a+4,0); a+=8;
            // LoadTile up to S = 0x1C000 >> 12 = 0x1C, which is 7.0 in 10.2, and T = 0, i.e. one
            // row of 8 texels.
            mem.write32(a,0x3400_0000); mem.write32(a+4,0x1_c000); a+=8;
            mem.write32(a,0x3200_0000); mem.write32(a+4,0x1_c000); a+=8;
            // SetOtherModes (0x2F) with cycle-type field 2, the COPY cycle.
            mem.write32(a,0x2f20_0000); mem.write32(a+4,0); a+=8;
            // DsDx 0x1000 is 4.0 in 5.10 fixed point; COPY mode divides it by 4, giving a step of
            // one texel per pixel.
            mem.write32(a,0x2400_4000); mem.write32(a+4,0); mem.write32(a+8,0); mem.write32(a+12,0x1000_0400); a+=16;
            mem.write32(a,0x2900_0000); mem.write32(a+4,0); a+=8;
            mem.write32(0xa4100000L,0x1000); mem.write32(0xa4100004L,a);
            // Reads the raw framebuffer halfwords of pixels 0 and 1.
            int p0=mem.read16(0x3000L), p1=mem.read16(0x3002L);
            // With one texel per pixel, pixel 1 samples texel 1 (green). Taking 4.0 literally
            // would land on texel 4 (blue) and fail the green check.
            if((p0&0xf800)<0xe800||(p1&0x7c0)<0x700||mem.rdp().texRectCount()!=1) throw new IllegalStateException("COPY TexRect dsdx/4 semantics"); ok++; s.append("✓ RDP TextureRectangle COPY cycle normalizes the horizontal 4x gradient\n");
        } catch(Throwable t){s.append("✗ RDP COPY TextureRect: ").append(t.getMessage()).append('\n');}
        total++; try {
            byte[] raw=blankProgram(); N64Memory mem=new N64Memory(new N64Rom(raw,"rdp-loadtile-stride-test.z64"));
            mem.write32(0xa4400000L,2); mem.write32(0xa4400004L,0x3000); mem.write32(0xa4400008L,0x40);
            mem.write16(0x4000L,0xf801); mem.write16(0x4002L,0x07c1); mem.write16(0x4004L,0x003f); mem.write16(0x4006L,0xffff);
            int a=0x1000;
            mem.write32(a,0x3f10_003f); mem.write32(a+4,0x3000); a+=8;
            mem.write32(a,0x3d10_0001); mem.write32(a+4,0x4000); a+=8;
            // The line is now 0x400 >> 9 = 2, so each TMEM row spans 16 bytes instead of 8.
            mem.write32(a,0x3510_0400); mem.write32(a+4,0); a+=8;
            // LoadTile loads the same 2×2 texels as before.
            mem.write32(a,0x3400_0000); mem.write32(a+4,0x4004); a+=8;
            // SetTileSize uses S = 0xC004 >> 12 = 0xC, i.e. 3.0, wider than the loaded area.
            mem.write32(a,0x3200_0000); mem.write32(a+4,0xc004); a+=8;
            mem.write32(a,0x2400_4004); mem.write32(a+4,0); mem.write32(a+8,0); mem.write32(a+12,0x0400_0400); a+=16;
            mem.write32(a,0x2900_0000); mem.write32(a+4,0); a+=8;
            mem.write32(0xa4100000L,0x1000); mem.write32(0xa4100004L,a);
            // Row 1 must still come out blue at 0x3080, so the second texel row must be stored at
            // its stride-adjusted odd-row TMEM position and read back from there.
            int row1Raw=mem.read16(0x3080L);
            // At least four texels must have been loaded.
            if((row1Raw&0x3e)!=0x3e||mem.rdp().loadTileTexelCount()<4) throw new IllegalStateException("LoadTile line-stride/odd-row TMEM"); ok++; s.append("✓ RDP LoadTile tile.line + Odd-Row-TMEM-Swap\n");
        } catch(Throwable t){s.append("✗ RDP LoadTile Stride: ").append(t.getMessage()).append('\n');}
        total++; try {
            byte[] raw=blankProgram(); N64Memory mem=new N64Memory(new N64Rom(raw,"rdp-triangle-visible-test.z64"));
            mem.write32(0xa4400000L,2); mem.write32(0xa4400004L,0x3000); mem.write32(0xa4400008L,0x40);
            int a=0x1000;
            mem.write32(a,0x3f10_003f); mem.write32(a+4,0x3000); a+=8;
            // SetPrimColor (0x3A) with 0xFF0000FF, opaque red.
            mem.write32(a,0x3a00_0000); mem.write32(a+4,0xff00_00ff); a+=8;
            // A 32-byte edge-only triangle (opcode 0x08) follows, given as raw coefficient words.
            mem.write32(a,0x0800_0010); mem.write32(a+4,0x0008_0000); mem.write32(a+8,0); mem.write32(a+12,0x0002_0000);
            mem.write32(a+16,0x0002_0000); mem.write32(a+20,0x8000); mem.write32(a+24,0x0002_0000); mem.write32(a+28,0xffff_0000); a+=32;
            mem.write32(a,0x2900_0000); mem.write32(a+4,0); a+=8;
            mem.write32(0xa4100000L,0x1000); mem.write32(0xa4100004L,a);
            // This frame is 64×8, so the return value must be 0x00400008.
            int[] pixels=new int[512]; int wh=mem.copyVideoFrameArgb(pixels,64,8);
            // Looks for any pixel whose red byte is above 0xD0 while its green-blue halfword is
            // below 0x3030.
            boolean red=false; for(int px:pixels){ if((px&0xff0000)>0xd0_0000&&(px&0xffff)<0x3030){red=true;break;} }
            // trianglePixels must be nonzero too, so the red pixels must come from the rasterizer.
            if(wh!=0x0040_0008||!red||mem.rdp().triangleCount()!=1||mem.rdp().trianglePixels()==0) throw new IllegalStateException("Triangle produced no visible pixels"); ok++; s.append("✓ RDP edge triangle -> visible RGBA16 pixels\n");
        } catch(Throwable t){s.append("✗ RDP Triangle: ").append(t.getMessage()).append('\n');}
        total++; try {
            byte[] raw=blankProgram(); N64Memory mem=new N64Memory(new N64Rom(raw,"rdp-triangle-perspective-texture-test.z64"));
            mem.write32(0xa4400000L,2); mem.write32(0xa4400004L,0x3000); mem.write32(0xa4400008L,0x40);
            mem.write16(0x4000L,0xf801); mem.write16(0x4002L,0x07c1); mem.write16(0x4004L,0x003f); mem.write16(0x4006L,0xffff);
            int a=0x1000;
            mem.write32(a,0x3f10_003f); mem.write32(a+4,0x3000); a+=8;
            // Texture width 3 + 1 = 4: red, green, blue, white.
            mem.write32(a,0x3d10_0003); mem.write32(a+4,0x4000); a+=8;
            mem.write32(a,0x3510_0200); mem.write32(a+4,0x20); a+=8;
            // LoadTile up to S = 0xC000 >> 12 = 0xC, i.e. 3.0, with T = 0, which loads the four
            // texels as one row.
            mem.write32(a,0x3400_0000); mem.write32(a+4,0xc000); a+=8;
            mem.write32(a,0x3200_0000); mem.write32(a+4,0xc000); a+=8;
            // SetOtherModes with 0x00080000 in the high word, bit 51 of the 64-bit command, which
            // enables perspective texturing.
            mem.write32(a,0x2f08_0000); mem.write32(a+4,0); a+=8;
            // Opcode 0x0A is a triangle with texture coefficients only, so the 32 edge bytes are
            // followed by 64 texture bytes.
            mem.write32(a,0x0a00_0010); mem.write32(a+4,0x0008_0000); mem.write32(a+8,0); mem.write32(a+12,0x0002_0000);
            mem.write32(a+16,0x0002_0000); mem.write32(a+20,0x8000); mem.write32(a+24,0x0002_0000); mem.write32(a+28,0xffff_0000); a+=32;
            // The texture block holds integer S = 0x0010, T = 0 and W = 0x4000, and every other
            // coefficient is zero, so S, T and W stay constant across the triangle.
            mem.write32(a+0,0x0010_0000); mem.write32(a+4,0x4000_0000); for(int i=2;i<16;i++) mem.write32(a+i*4,0); a+=64;
            mem.write32(a,0x2900_0000); mem.write32(a+4,0); a+=8;
            mem.write32(0xa4100000L,0x1000); mem.write32(0xa4100004L,a);
            int[] pixels=new int[512]; mem.copyVideoFrameArgb(pixels,64,8);
            // Looks for a green pixel (green above 180, red and blue below 80), the colour of
            // texel 1.
            boolean green=false; for(int px:pixels){ int r=(px>>>16)&0xff, g=(px>>>8)&0xff, b=px&0xff; if(g>180&&r<80&&b<80){green=true;break;} }
            // perspectiveSampleCount must be nonzero, so the W division was actually used.
            if(!green||mem.rdp().perspectiveSampleCount()==0||mem.rdp().triangleCount()!=1) throw new IllegalStateException("Triangle S/T/W perspective path did not produce texel 1"); ok++; s.append("✓ RDP Triangle S/T scaling + W perspective division -> correct texel\n");
        } catch(Throwable t){s.append("✗ RDP Triangle Texture/Perspective: ").append(t.getMessage()).append('\n');}
        total++; try {
            byte[] raw=blankProgram(); N64Memory mem=new N64Memory(new N64Rom(raw,"dpc-current-stream-test.z64"));
            int a=0x1000;
            // SetColorImage, a red SetFillColor and a FillRectangle make up the first chunk.
            mem.write32(a,0x3f10_003f); mem.write32(a+4,0x3000); a+=8;
            mem.write32(a,0x3700_0000); mem.write32(a+4,0xf801_f801); a+=8;
            mem.write32(a,0x3600_4004); mem.write32(a+4,0); a+=8;
            mem.write32(0xa4100000L,0x1000); mem.write32(0xa4100004L,a);
            // After the first END write, three commands must be processed and one rectangle drawn.
            if(mem.rdp().commandCount()!=3||mem.rdp().fillRectCount()!=1) throw new IllegalStateException("first chunk");
            // Appends a full sync after the old end and moves END by 8. START is not rewritten, so
            // processing must resume from CURRENT.
            mem.write32(a,0x2900_0000); mem.write32(a+4,0); a+=8; mem.write32(0xa4100004L,a);
            // Four commands in total and still one rectangle; a replay from START would give seven
            // commands and two rectangles.
            if(mem.rdp().commandCount()!=4||mem.rdp().fillRectCount()!=1||mem.rdp().syncFullCount()!=1) throw new IllegalStateException("DPC CURRENT replays old commands"); ok++; s.append("✓ DPC CURRENT processes incremental END chunks without replay\n");
        } catch(Throwable t){s.append("✗ DPC CURRENT: ").append(t.getMessage()).append('\n');}
        total++; try {
            byte[] raw=blankProgram(); N64Memory mem=new N64Memory(new N64Rom(raw,"cart-domain2-test.z64"));
            // Physical 0x05000508 lies in cartridge domain 2 and must be mapped.
            if(!mem.isPhysicalMapped(0x0500_0508L)) throw new IllegalStateException("Domain2 not mapped");
            // A read through KSEG1 must return all ones (-1) as the open-bus value and count one
            // domain-2 read.
            if(mem.read32(0xa500_0508L)!=-1||mem.cartDom2ReadCount()!=1) throw new IllegalStateException("Open-Bus Read");
            // The write only needs to be counted.
            mem.write32(0xa500_0508L,0x1234_5678); if(mem.cartDom2WriteCount()!=1) throw new IllegalStateException("Domain2 Write"); ok++; s.append("✓ Cartridge Domain2 0x05000000 Open-Bus instead of CPU HALT\n");
        } catch(Throwable t){s.append("✗ Cart Domain2: ").append(t.getMessage()).append('\n');}
        total++; try {
            byte[] raw=blankProgram(); N64Memory mem=new N64Memory(new N64Rom(raw,"vi-guard-test.z64"));
            // VI origin 0x280, width 0x140 = 320.
            mem.write32(0xa4400000L,2); mem.write32(0xa4400004L,0x280); mem.write32(0xa4400008L,0x140);
            // 76800 = 320 × 240 pixels.
            int[] px=new int[76800];
            // A return of 0 means no frame was shown, and the reject counter must record the
            // refusal.
            if(mem.copyVideoFrameArgb(px,320,240)!=0||mem.videoRejectCount()==0) throw new IllegalStateException("Low-origin VI was displayed"); ok++; s.append("✓ VI plausibility filter rejects 0x000280 pixel noise\n");
        } catch(Throwable t){s.append("✗ VI Guard: ").append(t.getMessage()).append('\n');}
        total++; try {
            byte[] raw=blankProgram(); N64Memory mem=new N64Memory(new N64Rom(raw,"vi-cimg-sync-test.z64"));
            int a=0x1000;
            // SetColorImage at 0x3000 with width 0x13F + 1 = 320, then a red fill colour and a
            // FillRectangle.
            mem.write32(a,0x3f10_013f); mem.write32(a+4,0x3000); a+=8;
            mem.write32(a,0x3700_0000); mem.write32(a+4,0xf801_f801); a+=8;
            mem.write32(a,0x3600_0000); mem.write32(a+4,0); a+=8;
            mem.write32(0xa4100000L,0x1000); mem.write32(0xa4100004L,a);
            // VI origin 0x3280 = 0x3000 + 0x280, and 0x280 = 640 = 320 × 2 bytes, so the origin
            // lies one scanline into the colour image.
            mem.write32(0xa4400000L,2); mem.write32(0xa4400004L,0x3280); mem.write32(0xa4400008L,0x140);
            int[] px=new int[76800]; int wh=mem.copyVideoFrameArgb(px,320,240);
            // lastVideoSource must name the sync path and the colour-image base 0x3000, which
            // shows the origin was traced back by one line to the RDP image.
            if(wh==0||!mem.lastVideoSource().contains("VI-CIMG-SYNC")||!mem.lastVideoSource().contains("@003000")) throw new IllegalStateException("VI origin + scanline not synchronized to CIMG: "+mem.lastVideoSource()); ok++; s.append("✓ VI/CIMG Scanline-Origin + Triple-Buffer-Sync\n");
        } catch(Throwable t){s.append("✗ VI/CIMG Sync: ").append(t.getMessage()).append('\n');}
        total++; try {
            byte[] raw=blankProgram(); N64Memory mem=new N64Memory(new N64Rom(raw,"pif-controller-test.z64"));
            // PIF command block in RDRAM; the SI DRAM address written below is this KSEG0
            // address's physical 0x1000.
            long buf=0x8000_1000L;
            for(int i=0;i<64;i++) mem.write8(buf+i,0);
            // Port 0 command: send 1 byte, receive 3, command 0 (identify). The reply fills bytes
            // 3..5, 0xFE ends the list, and 1 in the last byte tells the PIF to run the commands.
            mem.write8(buf+0,1); mem.write8(buf+1,3); mem.write8(buf+2,0); mem.write8(buf+6,0xfe); mem.write8(buf+63,1);
            // SI DRAM address 0x1000 first, then the 64-byte write into PIF RAM at 0x1FC007C0,
            // then the 64-byte read back into RDRAM.
            mem.write32(0xa4800000L,0x1000); mem.write32(0xa4800010L,0x1fc0_07c0); mem.write32(0xa4800004L,0x1fc0_07c0);
            // Identify must answer 05 00 02.
            if(mem.read8(buf+3)!=5||mem.read8(buf+4)!=0||mem.read8(buf+5)!=2) throw new IllegalStateException("Controller Identify 050002");
            // Presses button indices 4 and 6 and sets the stick to x 0.5, y −0.25.
            mem.setControllerButton(4,true); mem.setControllerButton(6,true); mem.setControllerStick(0.5f,-0.25f);
            for(int i=0;i<64;i++) mem.write8(buf+i,0);
            // Command 1 (read state): send 1 byte and receive 4 at bytes 3..6, with the end marker
            // at byte 7.
            mem.write8(buf+0,1); mem.write8(buf+1,4); mem.write8(buf+2,1); mem.write8(buf+7,0xfe); mem.write8(buf+63,1);
            mem.write32(0xa4800000L,0x1000); mem.write32(0xa4800010L,0x1fc0_07c0); mem.write32(0xa4800004L,0x1fc0_07c0);
            // Bytes 3..4 form the button word, and bytes 5..6 are read as signed stick axes.
            int buttons=(mem.read8(buf+3)<<8)|mem.read8(buf+4); int sx=(byte)mem.read8(buf+5), sy=(byte)mem.read8(buf+6);
            // Button 4 maps to 0x8000 and button 6 to 0x1000, together 0x9000. The stick values
            // imply x = 0.5 × 80 = 40 and y = −0.25 × −80 = 20, with the y axis inverted.
            if(buttons!=0x9000||sx!=40||sy!=20||mem.pifControllerReadCount()==0) throw new IllegalStateException("Controller Read buttons/stick"); ok++; s.append("✓ PIF/Joybus Controller Port 1 Identify + buttons + analog stick\n");
        } catch(Throwable t){s.append("✗ PIF Controller: ").append(t.getMessage()).append('\n');}
        total++; try {
            byte[] raw=blankProgram(); N64Memory mem=new N64Memory(new N64Rom(raw,"pif-input-latch-test.z64"));
            long buf=0x8000_1080L;
            // Press and release before any poll, so only the rising edge can be seen.
            mem.setControllerButton(4,true); mem.setControllerButton(4,false);
            if((mem.controllerLatchedWord()&0x8000)==0) throw new IllegalStateException("A rising edge not latched");
            // Four identical read polls through the PIF buffer at physical 0x1080.
            for(int pass=0;pass<4;pass++){
                for(int i=0;i<64;i++) mem.write8(buf+i,0);
                mem.write8(buf+0,1); mem.write8(buf+1,4); mem.write8(buf+2,1); mem.write8(buf+7,0xfe); mem.write8(buf+63,1);
                mem.write32(0xa4800000L,0x1080); mem.write32(0xa4800010L,0x1fc0_07c0); mem.write32(0xa4800004L,0x1fc0_07c0);
                int buttons=(mem.read8(buf+3)<<8)|mem.read8(buf+4);
                // The first three polls must still report A (0x8000).
                if(pass<3&&buttons!=0x8000) throw new IllegalStateException("extended A tap missing at poll "+pass+": "+Integer.toHexString(buttons));
                // The fourth poll must see no buttons, so the latch lasts exactly three polls.
                if(pass==3&&buttons!=0) throw new IllegalStateException("A-Tap longer than 3 Polls: "+Integer.toHexString(buttons));
            }
            ok++; s.append("✓ Joybus input latch: short A tap remains visible for 3 controller polls\n");
        } catch(Throwable t){s.append("✗ Input-Latch: ").append(t.getMessage()).append('\n');}
        total++; try {
            byte[] raw=blankProgram(); N64Memory mem=new N64Memory(new N64Rom(raw,"pif-phase-test.z64"));
            long buf=0x8000_1100L;
            for(int i=0;i<64;i++) mem.write8(buf+i,0);
            // An identify request whose reply bytes are preset to 0x66 as a marker of whether any
            // reply was written.
            mem.write8(buf+0,1); mem.write8(buf+1,3); mem.write8(buf+2,0); mem.write8(buf+3,0x66); mem.write8(buf+4,0x66); mem.write8(buf+5,0x66); mem.write8(buf+6,0xfe); mem.write8(buf+63,1);
            // Only the write DMA is issued at this point.
            mem.write32(0xa4800000L,0x1100); mem.write32(0xa4800010L,0x1fc0_07c0);
            // No identify may run during the write phase.
            if(mem.pifIdentifyCount()!=0) throw new IllegalStateException("Joybus executed too early");
            // 0xBFC007FF is the last byte of PIF RAM (0x1FC007C0 + 63), and the write phase must
            // clear bit 0 of that control byte.
            if((mem.read8(0xbfc0_07ffL)&1)!=0) throw new IllegalStateException("PIF cmd bit0 not consumed");
            // The reply byte in PIF RAM must still hold the 0x66 marker.
            if(mem.read8(0xbfc0_07c3L)!=0x66) throw new IllegalStateException("response was already generated during write DMA");
            // The read DMA triggers the Joybus pass and copies the reply out.
            mem.write32(0xa4800004L,0x1fc0_07c0);
            if(mem.read8(buf+3)!=5||mem.read8(buf+4)!=0||mem.read8(buf+5)!=2||mem.pifIdentifyCount()!=1) throw new IllegalStateException("read-DMA Joybus response");
            // Exactly one write phase and one read phase must be counted.
            if(mem.pifWritePhaseCount()!=1||mem.pifReadPhaseCount()!=1) throw new IllegalStateException("PIF phase counters"); ok++; s.append("✓ PIF two-phase sequence: write=parse, read=Joybus response\n");
        } catch(Throwable t){s.append("✗ PIF phases: ").append(t.getMessage()).append('\n');}
        total++; try {
            byte[] raw=blankProgram(); N64Memory mem=new N64Memory(new N64Rom(raw,"pif-eeprom-test.z64"));
            long buf=0x8000_1200L;
            for(int i=0;i<64;i++) mem.write8(buf+i,0);
            // Four zero bytes skip channels 0..3, so the command at byte 4 goes to channel 4, the
            // cartridge. It sends 1 byte, receives 3, and is command 0 (identify), with the reply
            // at bytes 7..9 and the end marker at byte 10.
            mem.write8(buf+0,0); mem.write8(buf+1,0); mem.write8(buf+2,0); mem.write8(buf+3,0); mem.write8(buf+4,1); mem.write8(buf+5,3); mem.write8(buf+6,0); mem.write8(buf+10,0xfe); mem.write8(buf+63,1);
            mem.write32(0xa4800000L,0x1200); mem.write32(0xa4800010L,0x1fc0_07c0); mem.write32(0xa4800004L,0x1fc0_07c0);
            // EEPROM identify must answer 00 80 00.
            if(mem.read8(buf+7)!=0||mem.read8(buf+8)!=0x80||mem.read8(buf+9)!=0) throw new IllegalStateException("EEPROM Identify 008000");
            for(int i=0;i<64;i++) mem.write8(buf+i,0);
            // Write request: send 10 bytes (command 5, block 2 and 8 data bytes at 8..15) and
            // receive 1 status byte at 16.
            mem.write8(buf+0,0); mem.write8(buf+1,0); mem.write8(buf+2,0); mem.write8(buf+3,0); mem.write8(buf+4,10); mem.write8(buf+5,1); mem.write8(buf+6,5); mem.write8(buf+7,2);
            int[] pat={0x11,0x22,0x33,0x44,0x55,0x66,0x77,0x88};
            for(int n=0;n<8;n++) mem.write8(buf+8+n,pat[n]);
            // The end marker goes right after the status byte.
            mem.write8(buf+17,0xfe); mem.write8(buf+63,1);
            mem.write32(0xa4800000L,0x1200); mem.write32(0xa4800010L,0x1fc0_07c0); mem.write32(0xa4800004L,0x1fc0_07c0);
            for(int i=0;i<64;i++) mem.write8(buf+i,0);
            // Read request: send 2 bytes (command 4, block 2), receive 8 at bytes 8..15, end
            // marker at byte 16.
            mem.write8(buf+0,0); mem.write8(buf+1,0); mem.write8(buf+2,0); mem.write8(buf+3,0); mem.write8(buf+4,2); mem.write8(buf+5,8); mem.write8(buf+6,4); mem.write8(buf+7,2); mem.write8(buf+16,0xfe); mem.write8(buf+63,1);
            mem.write32(0xa4800000L,0x1200); mem.write32(0xa4800010L,0x1fc0_07c0); mem.write32(0xa4800004L,0x1fc0_07c0);
            // The read must return exactly the block written before.
            for(int n=0;n<8;n++) if(mem.read8(buf+8+n)!=pat[n]) throw new IllegalStateException("EEPROM block data");
            if(mem.pifEepromIdentifyCount()==0||mem.pifEepromReadCount()==0||mem.pifEepromWriteCount()==0) throw new IllegalStateException("EEPROM counters"); ok++; s.append("✓ PIF cartridge channel EEPROM4K identify + read + write\n");
        } catch(Throwable t){s.append("✗ PIF EEPROM: ").append(t.getMessage()).append('\n');}
        total++; try {
            // AUDIO-Tasks laufen im Interpreter, ohne Fast-Path oder HLE-Completion.
            byte[] raw=blankProgram(); N64Memory mem=new N64Memory(new N64Rom(raw,"rsp-audio-interpreter-test.z64"));
            // No tick runs after the start, so the AUDIO task must not complete inside
            // debugStartRsp itself, and the RSP must still be running.
            mem.debugWriteSpDmem32(0xfc0,2); mem.debugStartRsp(0); if(mem.rspAudioStartCount()!=1||mem.rspAudioFastPathCount()!=0||mem.rsp().halted()) throw new IllegalStateException("AUDIO unexpectedly completed via HLE"); ok++; s.append("✓ RSP AUDIO stays in interpreter; silent-audio HLE is disabled\n");
        } catch(Throwable t){s.append("✗ RSP audio interpreter: ").append(t.getMessage()).append('\n');}
        total++; try {
            byte[] raw=blankProgram(); N64Memory mem=new N64Memory(new N64Rom(raw,"rdp-fragment-test.z64")); RdpCore rdp=mem.rdp(); int s0=0x1000;
            // A TextureRectangle whose opcode byte 0xE4 has extra high bits; its low six bits are
            // 0x24, and the full packet is 16 bytes.
            mem.write32(s0+0,0xe401_0010); mem.write32(s0+4,0); mem.write32(s0+8,0); mem.write32(s0+12,0);
            // END covers only the first 8 bytes of the packet.
            mem.write32(0xa4100000L,s0); mem.write32(0xa4100004L,s0+8);
            // No rectangle may be drawn yet, CURRENT (0xA4100008) must still point at the packet
            // start, and the wait must be counted.
            if(rdp.texRectCount()!=0||mem.read32(0xa4100008L)!=s0||rdp.partialPacketWaitCount()==0) throw new IllegalStateException("partial packet consumed incorrectly/CURRENT advanced");
            // Extending END to 16 bytes must complete the packet and move CURRENT to its end.
            mem.write32(0xa4100004L,s0+16); if(rdp.texRectCount()!=1||mem.read32(0xa4100008L)!=s0+16) throw new IllegalStateException("TexRect not fully consumed after END extension"); ok++; s.append("✓ DPC partial packet remains at CURRENT until TexRect is complete\n");
        } catch(Throwable t){s.append("✗ DPC Fragment: ").append(t.getMessage()).append('\n');}
        total++; try {
            byte[] raw=blankProgram(); N64Memory mem=new N64Memory(new N64Rom(raw,"ostask-observer-test.z64"));
            long b=0x8000_3000L;
            // An OSTask-shaped block at 0x80003000: type 1 at offset 0, nonzero words at 16, 24
            // and 48, and 1024 at 52. These CPU-side writes alone must make the observer report a
            // GFX candidate.
            mem.write32(b+0,1); mem.write32(b+16,0x0010_0000); mem.write32(b+24,0x0011_0000); mem.write32(b+48,0x0012_0000); mem.write32(b+52,1024);
            if(mem.preparedGfxCandidateCount()==0||!mem.lastPreparedTask().contains("GFX")) throw new IllegalStateException("GFX OSTask not detected"); ok++; s.append("✓ CPU-built OSTask Observer detects prepared GFX task\n");
        } catch(Throwable t){s.append("✗ OSTask Observer: ").append(t.getMessage()).append('\n');}
        total++; try {
            // LUI/ORI build t0 = 0xA0001800, a KSEG1 address, and t1 = 0xABCD1234.
            byte[] raw=blankProgram(); put32(raw,0x40,iop(15,0,8,0xa000)); put32(raw,0x44,iop(13,8,8,0x1800));
            put32(raw,0x48,iop(15,0,9,0xabcd)); put32(raw,0x4c,iop(13,9,9,0x1234));
            // SW t1 and LW t2 at offset 0, then SH t2 at offset 4 stores the low half 0x1234.
            put32(raw,0x50,iop(43,8,9,0)); put32(raw,0x54,iop(35,8,10,0)); put32(raw,0x58,iop(41,8,10,4));
            // LHU t3 reads the halfword back, SB t3 at offset 6 stores the low byte 0x34, and LBU
            // t4 reads that byte.
            put32(raw,0x5c,iop(37,8,11,4)); put32(raw,0x60,iop(40,8,11,6)); put32(raw,0x64,iop(36,8,12,6));
            N64Rom rom=new N64Rom(raw,"ram-fast-path-test.z64"); N64Memory mem=new N64Memory(rom); R4300iCpu cpu=new R4300iCpu(mem,rom);
            for(int i=0;i<10;i++) if(!cpu.step()) throw new IllegalStateException(cpu.haltReason());
            // Reads go through KSEG0 0x80001800 and KSEG1 0xA0001804, so both windows must reach
            // the same RDRAM; t3 and t4 must be zero-extended.
            if(mem.read32(0x8000_1800L)!=0xabcd_1234 || mem.read16(0xA000_1804L)!=0x1234 || mem.read8(0x8000_1806L)!=0x34 || (cpu.reg(10)&0xffffffffL)!=0xabcd_1234L || cpu.reg(11)!=0x1234 || cpu.reg(12)!=0x34) throw new IllegalStateException("direct RDRAM/KSEG alias and LD/ST values"); ok++; s.append("✓ CPU direct RDRAM KSEG1/KSEG0 LW/SW/LHU/SH/LBU/SB\n");
        } catch(Throwable t){s.append("✗ CPU RAM Fast-Path: ").append(t.getMessage()).append('\n');}

        // JR mit Delay Slot springt in RDRAM (KSEG0); der Instruction-Fetch
        // muss den dort abgelegten Code ausführen.
        total++; try {
            // LUI/ORI put 0x80001400 in t0, JR t0 (0x01000008) jumps there, and a NOP fills the
            // delay slot.
            byte[] raw=blankProgram(); put32(raw,0x40,iop(15,0,8,0x8000)); put32(raw,0x44,iop(13,8,8,0x1400)); put32(raw,0x48,0x01000008); put32(raw,0x4c,0);
            // ADDIU t1,zero,0x7A35 is planted in RDRAM before the CPU starts.
            N64Rom rom=new N64Rom(raw,"rdram-exec-fast-test.z64"); N64Memory mem=new N64Memory(rom); mem.write32(0x8000_1400L,iop(9,0,9,0x7a35));
            // Five steps cover LUI, ORI, JR, the delay slot and then the RDRAM instruction.
            R4300iCpu cpu=new R4300iCpu(mem,rom); for(int i=0;i<5;i++) if(!cpu.step()) throw new IllegalStateException(cpu.haltReason());
            if(cpu.reg(9)!=0x7a35) throw new IllegalStateException("RAM instruction fetch missing"); ok++; s.append("✓ R4300i fetch via executed RDRAM code + JR delay slot\n");
        } catch(Throwable t){s.append("✗ RAM fetch: ").append(t.getMessage()).append('\n');}
        total++; try {
            N64Memory mem=new N64Memory(new N64Rom(blankProgram(),"ram-edge-test.z64"));
            // Writes a halfword at the odd address 0x80007FFF. Big-endian order puts 0xBE at
            // 0x7FFF and 0xEF at 0x8000, and the uncached read at 0xA0007FFF must see the same
            // value.
            mem.write16(0x8000_7fffL,0xbeef); if(mem.read16(0xA000_7fffL)!=0xbeef||mem.read8(0x8000_7fffL)!=0xbe||mem.read8(0x8000_8000L)!=0xef) throw new IllegalStateException("16-bit unaligned byte ordering");
            // 0x807FFFFF is the last byte of 8 MiB RDRAM; its high byte 0x12 must land there, and
            // the byte past the end is not examined.
            mem.write16(0x807f_ffffL,0x1234); if(mem.read8(0x807f_ffffL)!=0x12) throw new IllegalStateException("RAM end address write16"); ok++; s.append("✓ RDRAM 16-bit unaligned + RAM boundary\n");
        } catch(Throwable t){s.append("✗ RAM boundary: ").append(t.getMessage()).append('\n');}
        total++; try {
            // 48 words of 1, one every 256 bytes from 0x80020000, each looking like a task-type
            // word.
            N64Memory mem=new N64Memory(new N64Rom(blankProgram(),"ostask-window-test.z64")); for(int n=0;n<48;n++) mem.write32(0x8002_0000L+n*256L,1);
            // The real task starts at 0x80040008, eight bytes past a 16-byte boundary.
            long b=0x8004_0008L; mem.write32(b+0,1); mem.write32(b+16,0x0010_0000); mem.write32(b+24,0x0011_0000); mem.write32(b+48,0x0012_0000); mem.write32(b+52,1024);
            if(mem.preparedGfxCandidateCount()==0||!mem.lastPreparedTask().contains("GFX")) throw new IllegalStateException("OSTask window filter lost write"); ok++; s.append("✓ OSTask observer survives candidate eviction and unaligned bases\n");
        } catch(Throwable t){s.append("✗ OSTask buckets: ").append(t.getMessage()).append('\n');}
        // Appends the tally ok/total as the report's last line.
        s.append("\nResult: ").append(ok).append('/').append(total).append(" passed."); return s.toString();
    }
    /**
     * Jumps to the header entry with LUI t0,0x8000, ORI t0,t0,0x0400, JR t0 and a delay-slot NOP.
     */
    private static byte[] bootJumpRom(){byte[] b=blankProgram();
        // Offset 0x1000 holds a zero word, which decodes as NOP.
        put32(b,0x40,0x3c08_8000); put32(b,0x44,0x3508_0400); put32(b,0x48,0x0100_0008); put32(b,0x4c,0); put32(b,0x1000,0x0000_0000); return b;}
    /**
     * LUI, ORI, ADDIU and ADDU at offsets 0x40..0x4C, followed by BREAK (0x0D) at 0x50.
     */
    private static byte[] programRom(){byte[] b=blankProgram(); put32(b,0x40,0x3c08_1234); put32(b,0x44,0x3508_5678); put32(b,0x48,0x2409_0007); put32(b,0x4c,0x0109_5021); put32(b,0x50,0x0d); return b;}
    /**
     * A 12 KiB zeroed image with the big-endian header bytes and entry 0x80000400 at offset 8;
     * zero words decode as NOP, so unprogrammed code just runs on.
     */
    private static byte[] blankProgram(){byte[] b=new byte[0x3000]; b[0]=(byte)0x80; b[1]=0x37; b[2]=0x12; b[3]=0x40; put32(b,8,0x8000_0400); return b;}
    /**
     * Builds a MIPS I-type word: opcode in bits 31..26, rs in 25..21, rt in 20..16. The immediate
     * is masked to 16 bits, so a negative offset such as 0xffff works, but op must fit in 6 bits
     * and rs and rt in 5.
     */
    private static int iop(int op,int rs,int rt,int imm){return (op<<26)|(rs<<21)|(rt<<16)|(imm&0xffff);}
    /**
     * COP0 move, opcode 16 (0x40000000): rs 4 encodes MTC0 and 0 encodes MFC0, rt is the GPR and
     * rd the CP0 register.
     */
    private static int cop0Xfer(int rs,int rt,int rd){return (rs<<21)|0x4000_0000|(rt<<16)|(rd<<11);}
    /**
     * COP1 move, opcode 17 (0x44000000): rs 4 is MTC1 and 0 is MFC1, with fs as the FPU register.
     */
    private static int cop1Xfer(int rs,int rt,int fs){return (rs<<21)|0x4400_0000|(rt<<16)|(fs<<11);}
    /**
     * COP1 arithmetic: fmt 0x10 for single or 0x11 for double, then ft, fs, fd and a six-bit
     * function (0 for add, 0x3C for the less-than compare).
     */
    private static int cop1Fmt(int fmt,int ft,int fs,int fd,int fn){return (fmt<<21)|0x4400_0000|(ft<<16)|(fs<<11)|(fd<<6)|(fn&0x3f);}
    /**
     * SPECIAL R-type word with opcode 0, where function 0x21 is ADDU.
     */
    private static int rspSpecial(int rs,int rt,int rd,int sa,int fn){return (rs<<21)|(rt<<16)|(rd<<11)|(sa<<6)|(fn&0x3f);}
    /**
     * RSP COP0 move with the same layout as cop0Xfer; sub 4 writes an RSP control register.
     */
    private static int rspCop0(int sub,int rt,int rd){return (sub<<21)|0x4000_0000|(rt<<16)|(rd<<11);}
    /**
     * RSP COP2 transfer, opcode 18 (0x48000000): sub 4 is MTC2, 0 is MFC2 and 2 is CFC2. The
     * element, masked to four bits, goes into bits 10..7.
     */
    private static int rspCop2Xfer(int sub,int rt,int vd,int e){return (sub<<21)|0x4800_0000|(rt<<16)|(vd<<11)|((e&0xf)<<7);}
    /**
     * RSP vector computation: 0x10 shifted by 21 sets bit 25 to mark it. The four-bit element sits
     * in bits 24..21, followed by vt, vs, vd and a six-bit function.
     */
    private static int rspVector(int e,int vt,int vs,int vd,int fn){return (((e&0xf)|0x10)<<21)|0x4800_0000|(vt<<16)|(vs<<11)|(vd<<6)|(fn&0x3f);}
    /**
     * Stores v big-endian at o..o+3. An offset within the last three bytes or past the end throws
     * ArrayIndexOutOfBoundsException, which the calling check reports as a failure.
     */
    private static void put32(byte[]b,int o,int v){b[o]=(byte)(v>>>24); b[o+1]=(byte)(v>>>16); b[o+2]=(byte)(v>>>8); b[o+3]=(byte)v;}
}
