/*
 * Computes which local variable slots are live after each instruction of a method. The constructor
 * first runs ASM's Analyzer with a BasicInterpreter only to record every normal and exception
 * control-flow edge into per-instruction successor sets. It then iterates backward liveness over
 * those edges until a full pass changes nothing. getVarsUsedAfterInstruction afterwards reads the
 * live-out set of a single instruction.
 */
package org.mirerex.impl.continuation.bytecode;

import static org.objectweb.asm.Opcodes.*;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.BasicInterpreter;
import org.objectweb.asm.tree.analysis.BasicValue;

/**
 * Backward liveness of the locals, exception edges included. A long or double is reported by its first slot only.
 */
class VarUsageAnalyzer {
    private final MethodNode mn;
    /**
     * Indexed by instruction position in mn.instructions; each set bit is the index of an
     * instruction that can run next.
     */
    private final List<BitSet> successors = new ArrayList<>();
    /**
     * liveIn[i] holds the slots read at or after instruction i before any store overwrites them.
     */
    private final BitSet[] liveIn;

    VarUsageAnalyzer(String owner, MethodNode mn) throws AnalyzerException {
        this.mn = mn;
        int size = mn.instructions.size();
        for (int i = 0; i < size; i++) {
            successors.add(new BitSet());
        }
        // The frames computed by the analysis are discarded; it is run only so the two overrides
        // below capture the edges. Invalid bytecode makes analyze throw AnalyzerException out of
        // the constructor.
        new Analyzer<BasicValue>(new BasicInterpreter()) {
            @Override
            protected void newControlFlowEdge(int insn, int successor) {
                successors.get(insn).set(successor);
            }

            @Override
            protected boolean newControlFlowExceptionEdge(int insn, int successor) {
                successors.get(insn).set(successor);
                // Returning true keeps the exception edge, so a handler's reads keep locals live
                // across the protected range.
                return true;
            }
        }.analyze(owner, mn);

        liveIn = new BitSet[size];
        for (int i = 0; i < size; i++) {
            liveIn[i] = new BitSet();
        }
        boolean changed = true;
        while (changed) {
            changed = false;
            // Walking from the last instruction to the first lets a read propagate backward
            // through straight-line code within a single pass.
            for (int i = size - 1; i >= 0; i--) {
                BitSet live = getLiveOut(i);
                AbstractInsnNode insn = mn.instructions.get(i);
                if (insn instanceof VarInsnNode) {
                    int opcode = insn.getOpcode();
                    // ISTORE through ASTORE are the five store opcodes, so a store kills its slot.
                    // Every other VarInsnNode (the loads and RET) reads its slot and makes it
                    // live.
                    if (opcode >= ISTORE && opcode <= ASTORE) {
                        live.clear(((VarInsnNode) insn).var);
                    } else {
                        live.set(((VarInsnNode) insn).var);
                    }
                } else if (insn instanceof IincInsnNode) {
                    // IINC reads the slot before writing it back, so the slot is live before the
                    // instruction.
                    live.set(((IincInsnNode) insn).var);
                }
                // Replacing liveIn only on a real change is what lets the outer loop end.
                if (!live.equals(liveIn[i])) {
                    liveIn[i] = live;
                    changed = true;
                }
            }
        }
    }

    /**
     * Live-out is the union of liveIn over all successors. An instruction without successors, such
     * as a return or throw, gets an empty set. A new BitSet is built on each call, so callers may
     * modify it.
     */
    private BitSet getLiveOut(int insn) {
        BitSet live = new BitSet();
        successors.get(insn).stream().forEach(successor -> live.or(liveIn[successor]));
        return live;
    }

    /**
     * The slot numbers come back in ascending order. For example, a live-out set of {3, 1} returns
     * [1, 3].
     */
    Set<Integer> getVarsUsedAfterInstruction(AbstractInsnNode insn) {
        Set<Integer> vars = new TreeSet<>();
        getLiveOut(mn.instructions.indexOf(insn)).stream().forEach(vars::add);
        return vars;
    }
}
