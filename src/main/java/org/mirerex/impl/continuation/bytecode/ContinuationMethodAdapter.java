/*
 * Rewrites a buffered method body so that each reachable call to a suspendable method can suspend
 * the method and later resume it through a ContinuationStack. While visiting, the body is
 * collected as a tree and the suspendable call sites are recorded. In visitEnd, frame analysis
 * drives three instruction lists per call site: spill code placed before the call, suspend code
 * placed after it, and restore code placed in a header at the method start. Suspend code saves
 * live operands and locals with push calls, records the call site's index and returns a default
 * value. The header pops that index, runs the matching restore code in reverse order and jumps
 * back in front of the call. The result is replayed into the target visitor, and a method with no
 * reachable suspendable call is replayed unchanged.
 */
package org.mirerex.impl.continuation.bytecode;

import static org.objectweb.asm.Opcodes.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.mirerex.impl.continuation.ContinuationStack;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.BasicValue;
import org.objectweb.asm.tree.analysis.Frame;
import org.objectweb.asm.tree.analysis.SourceInterpreter;
import org.objectweb.asm.tree.analysis.SourceValue;

/**
 * Extends MethodNode so the whole body is buffered, which lets code be inserted anywhere,
 * including before earlier instructions, before anything reaches the target.
 */
class ContinuationMethodAdapter extends MethodNode {
    /**
     * Internal name used as the owner of every generated ContinuationStack field access and method
     * call.
     */
    private static final String STACK = Type.getInternalName(ContinuationStack.class);

    /**
     * Internal name of the class being rewritten; passed to the analyzers and helpers and used in
     * the failure message.
     */
    private String owner;
    /**
     * Receives the finished method through accept, exactly once at the end of visitEnd.
     */
    private MethodVisitor target;
    /**
     * Local slot that holds the ContinuationStack reference. It is set in visitEnd to the old
     * maxLocals, so it lies above every original local, and the header fills it.
     */
    private int stackVar;
    /**
     * Position in this list is the index pushed on suspend and the tableswitch case on restore, so
     * the list must not change between the loop in visitEnd and linkMethod.
     */
    private List<MethodInsnNode> suspendableMethods = new ArrayList<>();
    /**
     * Per call site, keyed by the node instance: code that pops saved values back; prepended into
     * the header by linkMethod.
     */
    private Map<MethodInsnNode, InsnList> insnsRestoreMap = new HashMap<>();
    /**
     * Per call site: code inserted right after the call that saves state and returns when the
     * stack asks to suspend.
     */
    private Map<MethodInsnNode, InsnList> insnsSuspendMap = new HashMap<>();
    /**
     * Per call site: spill code inserted ahead of the call that copies its stored operands into
     * locals.
     */
    private Map<MethodInsnNode, InsnList> insnsBeforeMap = new HashMap<>();

    ContinuationMethodAdapter(String owner, int access, String name, String desc, String signature, String[] exceptions, MethodVisitor mv) {
        super(Opcodes.ASM9, access, name, desc, signature, exceptions);
        this.owner = owner;
        this.target = mv;
    }

    /**
     * Builds the node here instead of delegating so the instance added to instructions is the same
     * one recorded, since indexOf and the maps later look it up by that instance. Constructor
     * calls are never recorded.
     */
    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        MethodInsnNode methodInsnNode = new MethodInsnNode(opcode, owner, name, desc, itf);
        if (ContinuationUtils.isSuspendable(owner, name, desc) && !"<init>".equals(name)) {
            // suspendable - constructors not supported
            suspendableMethods.add(methodInsnNode);
        }
        instructions.add(methodInsnNode);
    }

    @Override
    public void visitEnd() {
        if (suspendableMethods.isEmpty()) {
            // not suspendable
            accept(target);
            return;
        }

        // allocate new variable that will contain the stack
        stackVar = maxLocals;
        // Incrementing first means spill slots later start at maxLocals, just past stackVar. With
        // 3 original locals, stackVar is 3 and spills start at slot 4.
        maxLocals++;

        try {
            // Runs before the analyzers, so the frames describe the body as this call leaves it.
            ContinuationUtils.fixBreakableConstructors(owner, this, maxLocals, suspendableMethods);

            VarUsageAnalyzer varUsageAnalyzer = new VarUsageAnalyzer(owner, this);

            // Source frames tell which instructions produced each value, used to spot constants
            // and local-0 loads. Basic frames from the verifier give the types that choose
            // push/pop methods and casts. Frame i describes the state before instruction i.
            Analyzer<SourceValue> sourceAnalyzer = new Analyzer<>(new SourceInterpreter());
            Analyzer<BasicValue> basicAnalyzer = new Analyzer<>(ContinuationUtils.newVerifier());

            sourceAnalyzer.analyze(owner, this);
            basicAnalyzer.analyze(owner, this);

            Frame<SourceValue>[] sourceFrames = sourceAnalyzer.getFrames();
            Frame<BasicValue>[] basicFrames = basicAnalyzer.getFrames();

            // unreachable call sites are left as they are
            suspendableMethods.removeIf(m -> basicFrames[instructions.indexOf(m)] == null);
            // Removing entries before the loop keeps indices 0..n-1 dense, matching the
            // tableswitch built in linkMethod.
            if (suspendableMethods.isEmpty()) {
                accept(target);
                return;
            }

            // Value pushed with pushInt on suspend and read back by the header's popInt to pick
            // the restore block.
            int methodIndex = 0;
            for (; methodIndex < suspendableMethods.size(); methodIndex++) {
                MethodInsnNode methodInsnNode = suspendableMethods.get(methodIndex);
                // Nothing is inserted until linkMethod, so positions in the list still match the
                // frame arrays throughout this loop.
                int insn = instructions.indexOf(methodInsnNode);
                InsnList insnsRestore = new InsnList();
                InsnList insnsSuspend = new InsnList();
                InsnList insnsBefore = new InsnList();

                // frames before and after the suspendable method invocation
                Frame<BasicValue> basicFrame = basicFrames[insn];
                Frame<SourceValue> sourceFrame = sourceFrames[insn];
                // State after the call returns, with its result, if any, on top of the operand
                // stack.
                Frame<BasicValue> nextBasicFrame = basicFrames[insn + 1];
                Frame<SourceValue> nextSourceFrame = sourceFrames[insn + 1];

                // store all operands visible in lambdas or method inv (receiver and params) on the stack before the method invocation
                // and create instructions to load them onto the stack
                SortedMap<Integer, Integer> stackOperandsToStore = getStackOperandsToStore(methodInsnNode, maxLocals, basicFrame, sourceFrame);
                storeStack(insnsBefore, stackOperandsToStore, maxLocals, basicFrame);

                // End of the suspend block; both tests jump here, so ordinary execution continues
                // with the call's result still on the stack.
                LabelNode labelNode = new LabelNode(new Label());

                insnsSuspend.add(new VarInsnNode(ALOAD, stackVar));
                insnsSuspend.add(new JumpInsnNode(IFNULL, labelNode));                               // if(stack == null) goto labelNode
                insnsSuspend.add(new VarInsnNode(ALOAD, stackVar));
                insnsSuspend.add(new FieldInsnNode(GETFIELD, STACK, "suspend", "Z"));
                insnsSuspend.add(new JumpInsnNode(IFEQ, labelNode));                                 // if(stack.suspend == false) goto labelNode

                // method call returns a value - pop it from the stack
                Type returnType = Type.getReturnType(methodInsnNode.desc);
                int returnCount = returnType == Type.VOID_TYPE ? 0 : 1;
                if (returnCount != 0) {
                    // POP2 for long and double, which take two operand stack slots.
                    insnsSuspend.add(new InsnNode(returnType.getSize() == 1 ? POP : POP2));
                }

                // 1) invocation stack operands
                processInvocationStackOperands(methodInsnNode, insnsRestore, insnsSuspend, basicFrame, stackOperandsToStore);

                // 2) next stack operands
                processNextStackOperands(insnsRestore, insnsSuspend, returnCount, nextSourceFrame, nextBasicFrame);

                // 3) variables used after this invocation
                processNextVariables(insnsRestore, insnsSuspend, varUsageAnalyzer.getVarsUsedAfterInstruction(methodInsnNode), nextBasicFrame);

                // method will return with a default result
                insnsSuspend.add(new VarInsnNode(ALOAD, stackVar));
                insnsSuspend.add(new IntInsnNode(SIPUSH, methodIndex));
                insnsSuspend.add(new MethodInsnNode(INVOKEVIRTUAL, STACK, "pushInt", "(I)V", false));
                // Default of the enclosing method's own return type. For a long method this is
                // LCONST_0 then LRETURN; for void nothing is pushed and getOpcode(IRETURN) gives
                // RETURN.
                Type methodReturnType = Type.getReturnType(desc);
                pushDefault(methodReturnType, insnsSuspend::add);
                insnsSuspend.add(new InsnNode(methodReturnType.getOpcode(IRETURN)));

                // continue normally
                insnsSuspend.add(labelNode);

                insnsRestoreMap.put(methodInsnNode, insnsRestore);
                insnsSuspendMap.put(methodInsnNode, insnsSuspend);
                insnsBeforeMap.put(methodInsnNode, insnsBefore);
            }

            // Insertion happens only after every call site is prepared, because inserting shifts
            // instruction positions that the frame lookups depend on.
            linkMethod();
        } catch (AnalyzerException e) {
            // Analysis failures surface as an unchecked exception naming the method.
            throw new IllegalStateException("Cannot instrument " + owner + "." + name + desc, e);
        }

        accept(target);
    }

    /**
     * Resulting layout: startLabel, header with tableswitch, one restore block per call site,
     * originalStart, then the body where each call has its spill code and a jump label before it
     * and its suspend block after it, then endLabel.
     */
    private void linkMethod() {
        // prepend a header that fetches the stack and, when restoring, jumps through a table switch
        // to the restore code of the suspended invocation, which then jumps back in front of that invocation

        LabelNode[] restoreLabels = new LabelNode[suspendableMethods.size()];
        // restoreLabels[i] is the target of tableswitch case i, which is call site i.
        for (int i = 0; i < suspendableMethods.size(); i++) {
            restoreLabels[i] = new LabelNode(new Label());
        }

        InsnList header = new InsnList();
        LabelNode originalStart = new LabelNode(new Label());

        header.add(new MethodInsnNode(INVOKESTATIC, STACK, "get", "()L" + STACK + ";", false));
        // DUP lets the same reference be stored in stackVar and tested for null.
        header.add(new InsnNode(Opcodes.DUP));
        header.add(new VarInsnNode(Opcodes.ASTORE, stackVar));
        header.add(new JumpInsnNode(IFNULL, originalStart));                                     // if there is no continuation - just execute the method
        header.add(new VarInsnNode(Opcodes.ALOAD, stackVar));
        header.add(new FieldInsnNode(Opcodes.GETFIELD, STACK, "restore", "Z"));
        header.add(new JumpInsnNode(Opcodes.IFEQ, originalStart));                               // if a continuation exists but is not meant to restore
        header.add(new VarInsnNode(Opcodes.ALOAD, stackVar));
        // The index is the last value the suspend code pushed, so it is the first one popped.
        header.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, STACK, "popInt", "()I", false));
        // Cases cover 0..size-1; any other index falls to originalStart and runs the method from
        // the beginning.
        header.add(new TableSwitchInsnNode(0, suspendableMethods.size() - 1, originalStart, restoreLabels));

        for (int i = 0; i < suspendableMethods.size(); i++) {
            MethodInsnNode suspendableMethod = suspendableMethods.get(i);

            // The label inserted next goes between this spill code and the call, so a restore jump
            // skips the spill code, since restore has already rebuilt the operands and spill
            // locals.
            instructions.insertBefore(suspendableMethod, insnsBeforeMap.get(suspendableMethod));

            InsnList insnsRestore = insnsRestoreMap.get(suspendableMethod);

            LabelNode labelNode = new LabelNode(new Label());

            // Ends each restore block so it cannot fall into the next block or into originalStart.
            insnsRestore.add(new JumpInsnNode(GOTO, labelNode));
            instructions.insertBefore(suspendableMethod, labelNode);

            header.add(restoreLabels[i]);
            header.add(insnsRestore);

            InsnList insnsSuspend = insnsSuspendMap.get(suspendableMethod);

            // insert places the suspend code directly after the call.
            instructions.insert(suspendableMethod, insnsSuspend);
        }

        instructions.insert(originalStart);
        // Inserting originalStart first and then the header leaves the header ahead of it at the
        // method start.
        instructions.insert(header);

        // insert labels
        LabelNode startLabel = new LabelNode(new Label());
        LabelNode endLabel = new LabelNode(new Label());

        instructions.insert(startLabel);
        instructions.add(endLabel);
    }

    /**
     * Handles the receiver and arguments the call consumes. Suspend reloads the stored ones from
     * their spill locals, because the call has already removed them from the stack. Restore pops
     * each one back, keeps a copy in the same local for a later suspension and leaves the value on
     * the stack. Operands that were not stored are replaced by 0 or null.
     */
    private void processInvocationStackOperands(MethodInsnNode methodInsnNode, InsnList insnsRestore, InsnList insnsSuspend, Frame<BasicValue> basicFrame, Map<Integer, Integer> stackIndicesToStore) {
        // restore stack
        int stackSize = basicFrame.getStackSize();
        // Index of the receiver, or of the first argument for INVOKESTATIC. With stack size 5 and
        // two arguments, an invokevirtual gives 2: receiver at 2, arguments at 3 and 4.
        int first = stackSize - Type.getArgumentTypes(methodInsnNode.desc).length - (methodInsnNode.getOpcode() == INVOKESTATIC ? 0 : 1);
        for (int i = stackSize - 1; i >= first; i--) {
            BasicValue basicValue = basicFrame.getStack(i);
            Type type = basicValue.getType();

            // find which locals hold this stack operand, null if it's not held anywhere
            Integer local = stackIndicesToStore.get(i);
            if (local != null) {
                insnsSuspend.add(new VarInsnNode(ALOAD, stackVar));
                insnsSuspend.add(new VarInsnNode(type.getOpcode(ILOAD), local));
                insnsSuspend.add(newPushMethodInsnNode(basicValue));                                     // stack.push...(i)

                // Each insert prepends, so the executed order is ALOAD stackVar, pop, CHECKCAST,
                // DUP or DUP2, then the store into the local.
                insnsRestore.insert(new VarInsnNode(type.getOpcode(ISTORE), local));  // i = stack.pop
                if (type.getSize() > 1) {
                    insnsRestore.insert(new InsnNode(DUP2));
                } else {
                    insnsRestore.insert(new InsnNode(DUP));
                }
                if (basicValue.isReference()) {
                    insnsRestore.insert(new TypeInsnNode(CHECKCAST, type.getInternalName()));
                }
                insnsRestore.insert(newPopMethodInsnNode(basicValue));
                insnsRestore.insert(new VarInsnNode(ALOAD, stackVar)); // stack.pop
            } else {
                // operand was not stored - push default to operand stack
                pushDefault(type, insnsRestore::insert);
            }
        }
    }

    /**
     * Saves each local that VarUsageAnalyzer reports as used after the call, using its type in the
     * frame after the call, and builds the matching prepended restore code.
     */
    private void processNextVariables(InsnList insnsRestore, InsnList insnsSuspend, Set<Integer> varsUsedAfterInstruction, Frame<BasicValue> basicFrame) {
        // restore / store next variables
        for (int var : varsUsedAfterInstruction) {
            BasicValue basicValue = basicFrame.getLocal(var);
            Type type = basicValue.getType();

            // A local whose verified type is the null type is only rewritten as null on restore;
            // nothing is pushed for it on suspend.
            if(basicValue.isReference() && "null".equals(type.getInternalName())) {
                // null instruction

                // store back
                insnsRestore.insert(new VarInsnNode(type.getOpcode(ISTORE), var));
                insnsRestore.insert(new InsnNode(ACONST_NULL));
                continue;
            }

            // The stack reference is loaded under the value so the push call receives the stack as
            // its receiver.
            insnsSuspend.add(new VarInsnNode(ALOAD, stackVar));
            insnsSuspend.add(new VarInsnNode(type.getOpcode(ILOAD), var));
            insnsSuspend.add(newPushMethodInsnNode(basicValue));                                       // stack.push...(var)


            insnsRestore.insert(new VarInsnNode(type.getOpcode(ISTORE), var));         // var = stack.pop
            if (basicValue.isReference()) {
                insnsRestore.insert(new TypeInsnNode(CHECKCAST, type.getInternalName()));
            }
            insnsRestore.insert(newPopMethodInsnNode(basicValue));
            insnsRestore.insert(new VarInsnNode(ALOAD, stackVar)); // stack.pop
        }
    }

    /**
     * Saves the values lying beneath the call's result. The loop starts below the top when
     * returnCount is 1. For an after-call stack of 3 with a result, it visits indices 1 and 0, top
     * down, and prepending makes restore rebuild them bottom up.
     */
    private void processNextStackOperands(InsnList insnsRestore, InsnList insnsSuspend, int returnCount, Frame<SourceValue> sourceFrame, Frame<BasicValue> basicFrame) {
        // restore stack
        for (int i = sourceFrame.getStackSize() - 1 - returnCount; i >= 0; i--) {
            SourceValue sourceValue = sourceFrame.getStack(i);
            BasicValue basicValue = basicFrame.getStack(i);
            Type type = basicValue.getType();

            // Only a value with a single producing instruction can be re-created. A value merged
            // from several paths yields opcode -1 and is saved.
            AbstractInsnNode insnNode = sourceValue.insns.size() == 1 ? sourceValue.insns.iterator().next() : null;
            int opcode = insnNode == null ? -1 : insnNode.getOpcode();
            // ACONST_NULL through LDC are the constant-pushing opcodes; restore re-executes a copy
            // instead of saving the value. clone(null) is enough because these nodes hold no
            // labels.
            if (opcode >= Opcodes.ACONST_NULL && opcode <= Opcodes.LDC) {
                // constant instruction
                insnsRestore.insert(insnNode.clone(null));
                insnsSuspend.add(new InsnNode(type.getSize() == 1 ? POP : POP2));
            } else if (!isStatic() && insnNode instanceof VarInsnNode && ((VarInsnNode) insnNode).var == 0) {
                // local variable ALOAD 0
                insnsRestore.insert(new VarInsnNode(Opcodes.ALOAD, 0));
                insnsSuspend.add(new InsnNode(POP));
            } else {
                if (basicValue.isReference()) {
                    insnsRestore.insert(new TypeInsnNode(CHECKCAST, type.getInternalName()));
                }
                insnsRestore.insert(newPopMethodInsnNode(basicValue));

                insnsRestore.insert(new VarInsnNode(ALOAD, stackVar)); // stack.pop

                insnsSuspend.add(new VarInsnNode(ALOAD, stackVar));
                // Puts the stack reference under the value. For [long, stack], DUP_X2 gives
                // [stack, long, stack] and POP leaves [stack, long]. For a one-slot value, SWAP
                // turns [value, stack] into [stack, value].
                if (type.getSize() > 1) {
                    insnsSuspend.add(new InsnNode(DUP_X2));
                    insnsSuspend.add(new InsnNode(POP));
                } else {
                    insnsSuspend.add(new InsnNode(SWAP));
                }

                insnsSuspend.add(newPushMethodInsnNode(basicValue));                                 // stack.push(i)
            }
        }
    }

    /**
     * Maps operand-stack index to the local slot that keeps a copy across the call, sorted by
     * index. For stack [x, recv, a, b] with two object arguments to a functional interface call,
     * it gives {1: M, 2: M+2, 3: M+1}, where M is maxLocals.
     */
    private SortedMap<Integer, Integer> getStackOperandsToStore(MethodInsnNode methodInsnNode, int maxLocals, Frame<BasicValue> basicFrame, Frame<SourceValue> sourceFrame) {
        if (methodInsnNode.getOpcode() == INVOKESTATIC) {
            // no receiver - no stack operands needed
            return Collections.emptyNavigableMap();
        }

        TreeMap<Integer, Integer> result = new TreeMap<>();
        int argumentCount = Type.getArgumentTypes(methodInsnNode.desc).length;

        // receiver as first operand
        int calleeIndex = sourceFrame.getStackSize() - argumentCount - 1;
        // The receiver always gets the first slot, maxLocals.
        result.put(calleeIndex, maxLocals);

        // every object operand is available in a closure
        if (ContinuationUtils.isFunctionalInterface(methodInsnNode)) {
            int nextIndex = maxLocals + 1;
            for (int i = 1; i <= argumentCount; i++) {
                BasicValue operand = basicFrame.getStack(basicFrame.getStackSize() - i);
                Type type = operand.getType();

                // Only sort OBJECT counts, so array arguments are not kept. Slots are given from
                // the top argument downward.
                if (type.getSort() == Type.OBJECT) {
                    result.put(sourceFrame.getStackSize() - i, nextIndex);
                    nextIndex += type.getSize();
                }
            }
        }

        return result;
    }

    /**
     * Pops the operands from the first stored index up to the top into locals, then reloads them
     * in the same order. The stack is left as before, but stored operands now also sit in their
     * assigned slots.
     */
    private void storeStack(InsnList insnsBefore, SortedMap<Integer, Integer> stackOperandsToStore, int maxLocals, Frame<BasicValue> basicFrame) {
        if (stackOperandsToStore.isEmpty()) {
            return;
        }

        // count required variables
        int slot = maxLocals;
        for (int i : stackOperandsToStore.keySet()) {
            slot += basicFrame.getStack(i).getType().getSize();
        }

        // store operands on variables
        int first = stackOperandsToStore.firstKey();
        int stackSize = basicFrame.getStackSize();
        // Top down, because each store removes the top value. In the example, b goes to M+1, a to
        // M+3 and recv to M.
        for (int i = stackSize - 1; i >= first; i--) {
            BasicValue operand = basicFrame.getStack(i);
            Type type = operand.getType();
            Integer stored = stackOperandsToStore.get(i);
            if (stored != null) {
                insnsBefore.add(new VarInsnNode(type.getOpcode(ISTORE), stored));
            } else {
                insnsBefore.add(new VarInsnNode(type.getOpcode(ISTORE), slot));
                slot += type.getSize();
            }
        }
        for (int i = first; i < stackSize; i++) {
            BasicValue operand = basicFrame.getStack(i);
            Type type = operand.getType();
            Integer stored = stackOperandsToStore.get(i);
            if (stored != null) {
                insnsBefore.add(new VarInsnNode(type.getOpcode(ILOAD), stored));
            } else {
                // Decrementing mirrors the increments above, so on the bottom-up reload a reads
                // M+3 and b reads M+1.
                slot -= type.getSize();
                insnsBefore.add(new VarInsnNode(type.getOpcode(ILOAD), slot));
            }
        }
    }

    /**
     * popObject returns Object, so callers add a CHECKCAST. Primitive pops use ContinuationUtils'
     * method name with a descriptor such as ()J for long.
     */
    private MethodInsnNode newPopMethodInsnNode(BasicValue basicValue) {
        Type type = basicValue.getType();

        if (basicValue.isReference()) {
            return new MethodInsnNode(INVOKEVIRTUAL, STACK, "popObject", "()Ljava/lang/Object;", false);
        } else {
            return new MethodInsnNode(INVOKEVIRTUAL, STACK, ContinuationUtils.getPopMethod(type), "()" + type.getDescriptor(), false);
        }
    }

    /**
     * The generated call expects the stack reference already beneath the value being pushed.
     */
    private MethodInsnNode newPushMethodInsnNode(BasicValue basicValue) {
        Type type = basicValue.getType();

        if (basicValue.isReference()) {
            return new MethodInsnNode(INVOKEVIRTUAL, STACK, "pushObject", "(Ljava/lang/Object;)V", false);
        } else {
            return new MethodInsnNode(INVOKEVIRTUAL, STACK, ContinuationUtils.getPushMethod(type), "(" + type.getDescriptor() + ")V", false);
        }
    }

    /**
     * Decides whether local 0 may be reloaded rather than saved when rebuilding the operand stack.
     */
    private boolean isStatic() {
        return (access & ACC_STATIC) != 0;
    }

    /**
     * The consumer lets the same defaults be appended to a list or prepended to it. Boolean, byte,
     * short and char take ICONST_0 because the JVM holds them as int on the operand stack.
     */
    private void pushDefault(Type type, Consumer<AbstractInsnNode> consumer) {
        switch(type.getSort()) {
            case Type.VOID:
                break;
            case Type.LONG:
                consumer.accept(new InsnNode(LCONST_0));
                break;
            case Type.FLOAT:
                consumer.accept(new InsnNode(FCONST_0));
                break;
            case Type.DOUBLE:
                consumer.accept(new InsnNode(DCONST_0));
                break;
            case Type.ARRAY:
            case Type.OBJECT:
                consumer.accept(new InsnNode(ACONST_NULL));
                break;
            case Type.BOOLEAN:
            case Type.BYTE:
            case Type.SHORT:
            case Type.CHAR:
            case Type.INT:
            default:
                consumer.accept(new InsnNode(ICONST_0));
                break;
        }
    }
}
