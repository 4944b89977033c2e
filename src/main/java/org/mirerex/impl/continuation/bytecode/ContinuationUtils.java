/*
 * Answers the questions bytecode instrumentation asks about other classes by reading their class
 * files without code and caching every answer in concurrent maps. isSuspendable resolves a call
 * target through findMethod and looks for SuspendExecution in its throws clause. isInterface,
 * getSuperName and isAssignableFrom walk the same cached declarations and back the SimpleVerifier
 * from newVerifier. getPushMethod and getPopMethod name ContinuationStack methods, and
 * fixBreakableConstructors rewrites object creations using ASM's SourceInterpreter analysis.
 */
package org.mirerex.impl.continuation.bytecode;

import static org.objectweb.asm.Opcodes.*;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.Frame;
import org.objectweb.asm.tree.analysis.SimpleVerifier;
import org.objectweb.asm.tree.analysis.SourceInterpreter;
import org.objectweb.asm.tree.analysis.SourceValue;

/**
 * Class hierarchy questions answered from class files read as resources (classes are never loaded here)
 */
class ContinuationUtils {
    private static final String SUSPEND_EXECUTION = "org/mirerex/SuspendExecution";
    private static final String OBJECT = "java/lang/Object";
    /**
     * These are Object methods that an interface may redeclare abstractly and still count as
     * functional, for example equals(Object).
     */
    private static final Set<String> OBJECT_METHODS = Set.of("equals(Ljava/lang/Object;)Z", "hashCode()I", "toString()Ljava/lang/String;");
    private static final Set<String> ARRAY_SUPERS = Set.of(OBJECT, "java/lang/Cloneable", "java/io/Serializable");
    private static final ClassLoader resources = ContinuationUtils.class.getClassLoader();
    /**
     * Optional.empty caches a missing class file, because a null from computeIfAbsent would store
     * nothing and the read would be repeated on every lookup.
     */
    private static final Map<String, Optional<ClassNode>> classes = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> suspendables = new ConcurrentHashMap<>();

    private ContinuationUtils() {
    }

    /**
     * @return declarations (no code) of the class, or null if there is no class file for it
     */
    static ClassNode readClass(String internalName) {
        return classes.computeIfAbsent(internalName, name -> {
            try (InputStream in = resources.getResourceAsStream(name + ".class")) {
                if (in == null) {
                    return Optional.empty();
                }
                ClassNode cn = new ClassNode();
                // Code, debug data and frames are skipped, so cached MethodNodes keep declarations
                // but have empty instruction lists.
                new ClassReader(in).accept(cn, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                return Optional.of(cn);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read class " + name, e);
            }
        }).orElse(null);
    }

    static boolean isSuspendable(String owner, String name, String desc) {
        // Array types and JDK packages are never suspendable, and their class files are never read
        // for this question.
        if (owner.startsWith("[") || owner.startsWith("java/") || owner.startsWith("javax/") || owner.startsWith("jdk/")) {
            return false;
        }
        // The cache key joins owner, name and descriptor, for example "a/B.run()V"; a method that
        // cannot be resolved caches false.
        return suspendables.computeIfAbsent(owner + '.' + name + desc, key -> {
            MethodNode method = findMethod(owner, name, desc);
            // Only the first declaration that findMethod reaches decides, so an override whose
            // throws clause lacks SuspendExecution hides a superclass declaration that has it.
            return method != null && method.exceptions.contains(SUSPEND_EXECUTION);
        });
    }

    // resolves the method as the JVM does: the class and its superclasses first, then the super-interfaces
    private static MethodNode findMethod(String owner, String name, String desc) {
        ClassNode cn = readClass(owner);
        if (cn == null) {
            return null;
        }
        for (MethodNode method : cn.methods) {
            if (method.name.equals(name) && method.desc.equals(desc)) {
                return method;
            }
        }
        // The superclass chain is searched completely first; interfaces are tried in declaration
        // order only when it has no match, and the first hit wins.
        MethodNode method = cn.superName == null ? null : findMethod(cn.superName, name, desc);
        for (int i = 0; method == null && i < cn.interfaces.size(); i++) {
            method = findMethod(cn.interfaces.get(i), name, desc);
        }
        return method;
    }

    static boolean isFunctionalInterface(MethodInsnNode m) {
        // Only call sites flagged as interface calls, whose owner reads as an interface, can
        // qualify.
        ClassNode cn = m.itf ? readClass(m.owner) : null;
        if (cn == null || (cn.access & ACC_INTERFACE) == 0) {
            return false;
        }
        Set<String> abstractMethods = new HashSet<>();
        Set<String> defaultMethods = new HashSet<>();
        collectInterfaceMethods(cn, abstractMethods, defaultMethods);
        // A default anywhere in the hierarchy cancels an abstract method with the same signature.
        // For example, abstract run()V plus equals(Object) leaves {run()V}, so a call to run()V
        // answers true.
        abstractMethods.removeAll(defaultMethods);
        abstractMethods.removeAll(OBJECT_METHODS);
        return abstractMethods.size() == 1 && abstractMethods.contains(m.name + m.desc);
    }

    private static void collectInterfaceMethods(ClassNode cn, Set<String> abstractMethods, Set<String> defaultMethods) {
        for (MethodNode method : cn.methods) {
            if ((method.access & ACC_STATIC) == 0) {
                ((method.access & ACC_ABSTRACT) != 0 ? abstractMethods : defaultMethods).add(method.name + method.desc);
            }
        }
        for (String itf : cn.interfaces) {
            ClassNode superInterface = readClass(itf);
            if (superInterface != null) {
                collectInterfaceMethods(superInterface, abstractMethods, defaultMethods);
            }
        }
    }

    /**
     * Only int, long, float and double have a kind; for example LONG gives "pushLong". Boolean,
     * byte, char, short and reference types throw.
     */
    static String getPushMethod(Type t) {
        return "push" + getKind(t);
    }

    static String getPopMethod(Type t) {
        return "pop" + getKind(t);
    }

    private static String getKind(Type t) {
        switch (t.getSort()) {
            case Type.INT:
                return "Int";
            case Type.LONG:
                return "Long";
            case Type.FLOAT:
                return "Float";
            case Type.DOUBLE:
                return "Double";
            default:
                throw new IllegalArgumentException("No stack method for " + t);
        }
    }

    /**
     * Rewrites every NEW T; DUP; args; INVOKESPECIAL T.&lt;init&gt; whose args contain a suspendable call, so that the
     * uninitialized references are created only after the args are evaluated and spilled into locals.
     */
    static void fixBreakableConstructors(String owner, MethodNode mn, int firstFreeLocal, List<MethodInsnNode> suspendableCalls) throws AnalyzerException {
        Set<MethodInsnNode> calls = Collections.newSetFromMap(new IdentityHashMap<>());
        calls.addAll(suspendableCalls);
        boolean changed = true;
        // Each rewrite shifts instruction indexes and stack sources, so the method is analysed
        // again after every change until a full pass rewrites nothing.
        while (changed) {
            changed = false;
            Frame<SourceValue>[] frames = new Analyzer<>(new SourceInterpreter()).analyze(owner, mn);
            for (int i = 0; i < frames.length; i++) {
                AbstractInsnNode insn = mn.instructions.get(i);
                if (frames[i] == null || insn.getOpcode() != INVOKESPECIAL || !"<init>".equals(((MethodInsnNode) insn).name)) {
                    continue;
                }
                MethodInsnNode init = (MethodInsnNode) insn;
                Type[] args = Type.getArgumentTypes(init.desc);
                // ASM frames hold one value per argument, even for long and double. For new T(a,
                // b) on an empty stack the frame is [NEW's ref, DUP's copy, a, b], so index 4 - 2
                // - 1 = 1, the DUP's copy.
                int receiver = frames[i].getStackSize() - args.length - 1;
                AbstractInsnNode dup = getSingleSource(frames[i], receiver);
                if (dup == null || dup.getOpcode() != DUP) {
                    continue;
                }
                Frame<SourceValue> dupFrame = frames[mn.instructions.indexOf(dup)];
                // The DUP's input is the top of the stack just before it, and it must come from a
                // single NEW. Otherwise, or when no listed call lies between the DUP and the
                // constructor call, the creation is left alone.
                AbstractInsnNode newInsn = getSingleSource(dupFrame, dupFrame.getStackSize() - 1);
                if (newInsn == null || newInsn.getOpcode() != NEW || !containsCall(dup, init, calls)) {
                    continue;
                }
                InsnList replacement = new InsnList();
                // Locals are laid out from firstFreeLocal by argument size: (J, I) at 5 gives 5
                // and 7 and ends at 8. Every rewrite can reuse this range because its stores and
                // loads are contiguous.
                int local = firstFreeLocal;
                int[] locals = new int[args.length];
                for (int a = 0; a < args.length; a++) {
                    locals[a] = local;
                    local += args[a].getSize();
                }
                // The stores run from the last argument first, since it sits on top of the stack;
                // getOpcode(ISTORE) picks the typed store, such as LSTORE or ASTORE.
                for (int a = args.length - 1; a >= 0; a--) {
                    replacement.add(new VarInsnNode(args[a].getOpcode(ISTORE), locals[a]));
                }
                replacement.add(new TypeInsnNode(NEW, ((TypeInsnNode) newInsn).desc));
                replacement.add(new InsnNode(DUP));
                for (int a = 0; a < args.length; a++) {
                    replacement.add(new VarInsnNode(args[a].getOpcode(ILOAD), locals[a]));
                }
                // With the original NEW and DUP removed, the argument code runs with two fewer
                // stack entries beneath it.
                mn.instructions.insertBefore(init, replacement);
                mn.instructions.remove(newInsn);
                mn.instructions.remove(dup);
                mn.maxLocals = Math.max(mn.maxLocals, local);
                changed = true;
                break;
            }
        }
    }

    private static AbstractInsnNode getSingleSource(Frame<SourceValue> frame, int index) {
        Set<AbstractInsnNode> insns = frame.getStack(index).insns;
        // A slot fed by more than one instruction, as where branches merge, gives null and blocks
        // the rewrite.
        return insns.size() == 1 ? insns.iterator().next() : null;
    }

    private static boolean containsCall(AbstractInsnNode from, AbstractInsnNode to, Set<MethodInsnNode> calls) {
        for (AbstractInsnNode insn = from; insn != to; insn = insn.getNext()) {
            if (calls.contains(insn)) {
                return true;
            }
        }
        return false;
    }

    static boolean isInterface(String internalName) {
        ClassNode cn = readClass(internalName);
        return cn != null && (cn.access & ACC_INTERFACE) != 0;
    }

    static String getSuperName(String internalName) {
        ClassNode cn = readClass(internalName);
        // A missing class file is assumed to extend Object, and Object itself has no superclass.
        return cn != null ? cn.superName : OBJECT.equals(internalName) ? null : OBJECT;
    }

    /**
     * @return true if type2 is type1 or one of its subclasses or implementations
     */
    static boolean isAssignableFrom(String type1, String type2) {
        // Every type fits Object; otherwise type2's superclass and interfaces are searched
        // recursively, and a missing class file ends that branch with false.
        if (type1.equals(type2) || OBJECT.equals(type1)) {
            return true;
        }
        ClassNode cn = readClass(type2);
        if (cn == null) {
            return false;
        }
        if (cn.superName != null && isAssignableFrom(type1, cn.superName)) {
            return true;
        }
        for (String itf : cn.interfaces) {
            if (isAssignableFrom(type1, itf)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A verifier that answers its hierarchy questions from class files, instead of loading classes
     */
    static SimpleVerifier newVerifier() {
        return new SimpleVerifier(ASM9, null, null, null, false) {
            @Override
            protected boolean isInterface(Type type) {
                return type.getSort() == Type.OBJECT && ContinuationUtils.isInterface(type.getInternalName());
            }

            @Override
            protected Type getSuperClass(Type type) {
                // Arrays extend Object; any other type takes its superclass from getSuperName.
                String superName = type.getSort() == Type.ARRAY ? OBJECT : getSuperName(type.getInternalName());
                return superName == null ? null : Type.getObjectType(superName);
            }

            @Override
            protected boolean isAssignableFrom(Type type1, Type type2) {
                // "null" is the internal name ASM's verifiers give the type of the null constant,
                // which fits any target.
                if (type1.equals(type2) || "null".equals(type2.getInternalName())) {
                    return true;
                }
                if (type1.getSort() == Type.ARRAY) {
                    // An array target accepts only arrays with at least as many dimensions. With
                    // equal dimensions the element types are compared; with more dimensions in the
                    // source, the target's element type must be in ARRAY_SUPERS. So Object[]
                    // accepts String[][], but String[] does not.
                    if (type2.getSort() != Type.ARRAY || type1.getDimensions() > type2.getDimensions()) {
                        return false;
                    }
                    return type1.getDimensions() == type2.getDimensions()
                            ? isAssignableFrom(type1.getElementType(), type2.getElementType())
                            : ARRAY_SUPERS.contains(type1.getElementType().getInternalName());
                }
                if (type1.getSort() != Type.OBJECT || type2.getSort() < Type.ARRAY) {
                    return false;
                }
                if (type2.getSort() == Type.ARRAY) {
                    return ARRAY_SUPERS.contains(type1.getInternalName());
                }
                // as SimpleVerifier does, an interface accepts any reference
                return isInterface(type1) || ContinuationUtils.isAssignableFrom(type1.getInternalName(), type2.getInternalName());
            }
        };
    }
}
