/*
 * Rewrites an @Entity class node in place, and builds its companion classes from the entity's
 * class file. instrument numbers the id field 0 and the property fields from 1, then adds a static
 * EntityState hook before each instance read or write of them outside constructors. It also adds
 * EntityMixin, a "$" field holding the EntityState, a no-arg constructor when none exists, and
 * accessors for the state, its loaded and fresh flags and the primary key. Because EntityMixin is
 * added, isUninstrumentedEntity is false afterwards. generateCompanion lists the properties in the
 * same declaration order that gives the hook indexes.
 */
package org.mirerex.impl.continuation.bytecode;

import static org.objectweb.asm.Opcodes.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Turns an @Entity class into an EntityMixin with field access hooks, and generates its
 * $$Metadata, $$Persisted and $$Encrypted companions
 */
class EntityInstrumenter {
    private static final String ENTITY = "Lorg/mirerex/persistence/Entity;";
    private static final String ENCRYPTED = "Lorg/mirerex/persistence/Encrypted;";
    private static final String ENTITY_MIXIN = "org/mirerex/impl/persistence/EntityMixin";
    private static final String ENTITY_STATE = "org/mirerex/impl/persistence/EntityState";
    private static final String ENTITY_STATE_DESC = "L" + ENTITY_STATE + ";";
    private static final String HOOK_DESC = "(L" + ENTITY_MIXIN + ";IZ)V";
    private static final String OBJECT = "java/lang/Object";
    private static final String METADATA = "$$Metadata";
    private static final String PERSISTED = "$$Persisted";
    private static final String ENCRYPTED_SUFFIX = "$$Encrypted";

    private EntityInstrumenter() {
    }

    static boolean isUninstrumentedEntity(ClassNode cn) {
        return isEntity(cn) && !cn.interfaces.contains(ENTITY_MIXIN);
    }

    private static boolean isEntity(ClassNode cn) {
        if (cn == null || cn.visibleAnnotations == null) {
            return false;
        }
        for (AnnotationNode annotation : cn.visibleAnnotations) {
            if (ENTITY.equals(annotation.desc)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isEncrypted(FieldNode field) {
        if (field.visibleAnnotations != null) {
            for (AnnotationNode annotation : field.visibleAnnotations) {
                if (ENCRYPTED.equals(annotation.desc)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isRelation(FieldNode field) {
        Type type = Type.getType(field.desc);
        // A relation is a reference field whose type implements EntityMixin or whose class file
        // carries @Entity; array and primitive fields never are.
        return type.getSort() == Type.OBJECT && (ContinuationUtils.isAssignableFrom(ENTITY_MIXIN, type.getInternalName())
                || isEntity(ContinuationUtils.readClass(type.getInternalName())));
    }

    // persistent fields in declaration order, the primary key excluded
    private static List<FieldNode> getPropertyFields(ClassNode cn) {
        List<FieldNode> fields = new ArrayList<>();
        for (FieldNode field : cn.fields) {
            // "$" is excluded so that the state field added by instrument is never taken as a
            // property.
            if ((field.access & (ACC_STATIC | ACC_TRANSIENT | ACC_SYNTHETIC)) == 0 && !"id".equals(field.name) && !"$".equals(field.name)) {
                fields.add(field);
            }
        }
        return fields;
    }

    private static FieldNode getIdField(ClassNode cn) {
        for (FieldNode field : cn.fields) {
            if ("id".equals(field.name) && (field.access & ACC_STATIC) == 0) {
                return field;
            }
        }
        // Only fields declared by this class are searched, and the first instance field named id
        // wins.
        throw new IllegalStateException("@Entity " + cn.name + " has no id field");
    }

    static void instrument(ClassNode cn) {
        FieldNode id = getIdField(cn);
        List<FieldNode> fields = getPropertyFields(cn);
        Map<String, Integer> indexes = new HashMap<>();
        Map<String, Boolean> encrypted = new HashMap<>();
        // For example, fields id, name and an @Encrypted secret get indexes 0, 1 and 2, with
        // encrypted false, false and true.
        indexes.put(id.name, 0);
        encrypted.put(id.name, false);
        for (int i = 0; i < fields.size(); i++) {
            indexes.put(fields.get(i).name, i + 1);
            encrypted.put(fields.get(i).name, isEncrypted(fields.get(i)));
        }

        boolean hasNoArgConstructor = false;
        for (MethodNode method : cn.methods) {
            hasNoArgConstructor |= "<init>".equals(method.name) && "()V".equals(method.desc);
            // Constructor bodies get no hooks, so field accesses inside them never reach
            // EntityState.
            if ("<init>".equals(method.name)) {
                continue;
            }
            boolean hooked = false;
            for (AbstractInsnNode insn : method.instructions.toArray()) {
                // Only instance accesses with this class as owner, to the id or a property field,
                // are hooked; other names have no index.
                if (!(insn instanceof FieldInsnNode) || !cn.name.equals(((FieldInsnNode) insn).owner)
                        || !indexes.containsKey(((FieldInsnNode) insn).name) || insn.getOpcode() == GETSTATIC || insn.getOpcode() == PUTSTATIC) {
                    continue;
                }
                FieldInsnNode fieldInsn = (FieldInsnNode) insn;
                InsnList hook = new InsnList();
                // For a read, [obj] becomes [obj, obj]; the hook consumes the copy together with
                // the index and flag, leaving [obj] for GETFIELD.
                if (insn.getOpcode() == GETFIELD) {
                    hook.add(new InsnNode(DUP));
                } else if (Type.getType(fieldInsn.desc).getSize() == 1) {
                    // For a one-slot write, [obj, v] goes through DUP2 and POP to [obj, v, obj],
                    // so the hook sees the entity and PUTFIELD still finds [obj, v].
                    hook.add(new InsnNode(DUP2));
                    hook.add(new InsnNode(POP));
                } else {
                    // For a long or double, [obj, vv] becomes [vv, obj, vv] after DUP2_X1, [vv,
                    // obj] after POP2, and [obj, vv, obj] after DUP_X2.
                    hook.add(new InsnNode(DUP2_X1));
                    hook.add(new InsnNode(POP2));
                    hook.add(new InsnNode(DUP_X2));
                }
                hook.add(new LdcInsnNode(indexes.get(fieldInsn.name)));
                hook.add(new InsnNode(encrypted.get(fieldInsn.name) ? ICONST_1 : ICONST_0));
                hook.add(new MethodInsnNode(INVOKESTATIC, ENTITY_STATE,
                        insn.getOpcode() == GETFIELD ? "beforeGetField" : "beforePutField", HOOK_DESC, false));
                method.instructions.insertBefore(insn, hook);
                hooked = true;
            }
            if (hooked) {
                // The deepest hook, the two-slot write, rises three slots above its starting [obj,
                // vv] once the index and flag are pushed, so four covers every case.
                method.maxStack += 4;
            }
        }

        cn.interfaces.add(ENTITY_MIXIN);
        cn.visitField(ACC_PRIVATE, "$", ENTITY_STATE_DESC, null, null);
        if (!hasNoArgConstructor) {
            MethodVisitor mv = cn.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
            mv.visitVarInsn(ALOAD, 0);
            // The superclass must have a no-arg constructor for this generated one to link.
            mv.visitMethodInsn(INVOKESPECIAL, cn.superName, "<init>", "()V", false);
            mv.visitInsn(RETURN);
            mv.visitMaxs(1, 1);
        }
        addStateFlagMethods(cn, "loaded", "$setLoaded", "$isLoaded");
        addStateFlagMethods(cn, "fresh", "$setFresh", "$isFresh");

        MethodVisitor mv = cn.visitMethod(ACC_PUBLIC, "$setState", "(" + ENTITY_STATE_DESC + ")V", null, null);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitFieldInsn(PUTFIELD, cn.name, "$", ENTITY_STATE_DESC);
        mv.visitInsn(RETURN);
        mv.visitMaxs(2, 2);

        mv = cn.visitMethod(ACC_PUBLIC, "$getState", "()" + ENTITY_STATE_DESC, null, null);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, cn.name, "$", ENTITY_STATE_DESC);
        mv.visitInsn(ARETURN);
        mv.visitMaxs(1, 1);

        Type idType = Type.getType(id.desc);
        // Long and int ids are boxed and unboxed through their wrappers, and reference ids pass
        // through unchanged; other primitives and array ids are rejected.
        String wrapper = idType.getSort() == Type.LONG ? "java/lang/Long" : idType.getSort() == Type.INT ? "java/lang/Integer" : null;
        if (wrapper == null && idType.getSort() != Type.OBJECT) {
            throw new IllegalStateException("Unsupported primary key type " + id.desc + " in " + cn.name);
        }
        mv = cn.visitMethod(ACC_PUBLIC, "$getPrimaryKey", "()Ljava/lang/Object;", null, null);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, cn.name, id.name, id.desc);
        if (wrapper != null) {
            mv.visitMethodInsn(INVOKESTATIC, wrapper, "valueOf", "(" + id.desc + ")L" + wrapper + ";", false);
        }
        mv.visitInsn(ARETURN);
        mv.visitMaxs(2, 1);

        mv = cn.visitMethod(ACC_PUBLIC, "$setPrimaryKey", "(Ljava/lang/Object;)V", null, null);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ALOAD, 1);
        // For a long id this emits CHECKCAST java/lang/Long and then longValue(), since LONG's
        // class name is "long"; an argument of another type throws ClassCastException.
        mv.visitTypeInsn(CHECKCAST, wrapper != null ? wrapper : idType.getInternalName());
        if (wrapper != null) {
            mv.visitMethodInsn(INVOKEVIRTUAL, wrapper, idType.getClassName() + "Value", "()" + id.desc, false);
        }
        mv.visitFieldInsn(PUTFIELD, cn.name, id.name, id.desc);
        mv.visitInsn(RETURN);
        // A long or double id occupies two stack slots above the entity reference, hence a stack
        // of 3.
        mv.visitMaxs(3, 2);
    }

    // setter sets the flag (and fresh along with loaded), getter is true when the entity is not managed
    private static void addStateFlagMethods(ClassNode cn, String flag, String setter, String getter) {
        MethodVisitor mv = cn.visitMethod(ACC_PUBLIC, setter, "(Z)V", null, null);
        // For example, $setLoaded(false) stores false into both loaded and fresh, while $setFresh
        // writes fresh alone.
        for (String field : "loaded".equals(flag) ? new String[]{"loaded", "fresh"} : new String[]{flag}) {
            mv.visitVarInsn(ALOAD, 0);
            mv.visitFieldInsn(GETFIELD, cn.name, "$", ENTITY_STATE_DESC);
            mv.visitVarInsn(ILOAD, 1);
            mv.visitFieldInsn(PUTFIELD, ENTITY_STATE, field, "Z");
        }
        mv.visitInsn(RETURN);
        mv.visitMaxs(2, 2);

        mv = cn.visitMethod(ACC_PUBLIC, getter, "()Z", null, null);
        Label unmanaged = new Label();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, cn.name, "$", ENTITY_STATE_DESC);
        // Reading "$" again after the null test needs only one stack slot and no extra local.
        mv.visitJumpInsn(IFNULL, unmanaged);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, cn.name, "$", ENTITY_STATE_DESC);
        mv.visitFieldInsn(GETFIELD, ENTITY_STATE, flag, "Z");
        mv.visitInsn(IRETURN);
        mv.visitLabel(unmanaged);
        mv.visitInsn(ICONST_1);
        mv.visitInsn(IRETURN);
        mv.visitMaxs(1, 1);
    }

    /**
     * @return the binary name of the entity whose companion this class would be, or null
     */
    static String getCompanionEntity(String name) {
        // For example, "a/Order$$Metadata" gives "a/Order"; the prefix is cut as given, whether
        // its separators are slashes or dots.
        for (String suffix : new String[]{METADATA, PERSISTED, ENCRYPTED_SUFFIX}) {
            if (name.endsWith(suffix)) {
                return name.substring(0, name.length() - suffix.length());
            }
        }
        return null;
    }

    /**
     * @return the class file of the companion with this internal name, or null if it is not the companion of an @Entity
     */
    static byte[] generateCompanion(String internalName) {
        String entityName = getCompanionEntity(internalName);
        ClassNode entity = entityName == null ? null : ContinuationUtils.readClass(entityName);
        // A name whose prefix has no class file or no @Entity annotation yields null.
        if (!isEntity(entity)) {
            return null;
        }
        List<FieldNode> fields = getPropertyFields(entity);
        List<FieldNode> encryptedFields = new ArrayList<>();
        for (FieldNode field : fields) {
            if (isEncrypted(field)) {
                encryptedFields.add(field);
            }
        }
        // COMPUTE_MAXS makes ASM derive stack and local sizes from the instructions, overriding
        // every visitMaxs(0, 0) below.
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        if (internalName.endsWith(METADATA)) {
            // Companions take the entity's class file version.
            visitClass(cw, entity.version, internalName, "org/mirerex/impl/continuation/bytecode/EntityMetadata");
            addFieldMapMethod(cw, "getPropertyFields", fields);
            addFieldMapMethod(cw, "getEncryptedPropertyFields", encryptedFields);
        } else if (internalName.endsWith(PERSISTED)) {
            visitClass(cw, entity.version, internalName);
            for (FieldNode field : fields) {
                // Relation fields are stored as Object and other properties keep their declared
                // type; the id field gets no slot here.
                cw.visitField(ACC_PUBLIC, field.name, isRelation(field) ? "L" + OBJECT + ";" : field.desc, null, null).visitEnd();
            }
        } else {
            // An entity without any @Encrypted property has no $$Encrypted companion.
            if (encryptedFields.isEmpty()) {
                return null;
            }
            visitClass(cw, entity.version, internalName, "java/io/Serializable", ENTITY_STATE + "$Encrypted");
            for (FieldNode field : encryptedFields) {
                cw.visitField(ACC_PUBLIC, field.name, "[B", null, null).visitEnd();
            }
            // $decrypted starts false, and markDecrypted is the only generated code that sets it.
            cw.visitField(ACC_PUBLIC, "$decrypted", "Z", null, null).visitEnd();
            MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "isDecrypted", "()Z", null, null);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitFieldInsn(GETFIELD, internalName, "$decrypted", "Z");
            mv.visitInsn(IRETURN);
            mv.visitMaxs(0, 0);
            mv = cw.visitMethod(ACC_PUBLIC, "markDecrypted", "()V", null, null);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitInsn(ICONST_1);
            mv.visitFieldInsn(PUTFIELD, internalName, "$decrypted", "Z");
            mv.visitInsn(RETURN);
            mv.visitMaxs(0, 0);
        }
        cw.visitEnd();
        return cw.toByteArray();
    }

    // a public class with a public no-arg constructor
    private static void visitClass(ClassVisitor cv, int version, String internalName, String... interfaces) {
        cv.visit(version, ACC_PUBLIC | ACC_SUPER, internalName, null, OBJECT, interfaces);
        MethodVisitor mv = cv.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESPECIAL, OBJECT, "<init>", "()V", false);
        mv.visitInsn(RETURN);
        mv.visitMaxs(0, 0);
    }

    // returns a new LinkedHashMap of field name to field descriptor
    private static void addFieldMapMethod(ClassVisitor cv, String name, List<FieldNode> fields) {
        MethodVisitor mv = cv.visitMethod(ACC_PUBLIC, name, "()Ljava/util/Map;", null, null);
        mv.visitTypeInsn(NEW, "java/util/LinkedHashMap");
        mv.visitInsn(DUP);
        mv.visitMethodInsn(INVOKESPECIAL, "java/util/LinkedHashMap", "<init>", "()V", false);
        // Local 1 is free because the generated method is an instance method without parameters.
        mv.visitVarInsn(ASTORE, 1);
        for (FieldNode field : fields) {
            mv.visitVarInsn(ALOAD, 1);
            // For example, a property int count adds put("count", "I"), and put's return value is
            // popped.
            mv.visitLdcInsn(field.name);
            mv.visitLdcInsn(field.desc);
            mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Map", "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", true);
            mv.visitInsn(POP);
        }
        mv.visitVarInsn(ALOAD, 1);
        mv.visitInsn(ARETURN);
        mv.visitMaxs(0, 0);
    }
}
