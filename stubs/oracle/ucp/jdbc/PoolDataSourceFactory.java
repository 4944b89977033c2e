// Stand-in for UCP's pool factory, part of the Oracle stand-in; tests and README runs only (see README).
package oracle.ucp.jdbc;

import java.lang.invoke.MethodHandles;

import oracle.jdbc.pool.OracleDataSource;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Part of the Oracle stand-in in stubs/ (tests and README runs only): shadows UCP's own factory so that the real UCP
 * pool runs over the stand-in {@link OracleDataSource}. UCP takes its Oracle-only path, which needs the real driver's
 * internal classes, for any connection factory class named {@code oracle.jdbc.*}; so the pool given out hands that
 * name on to UCP as {@link StandIn}, the same data source under a name outside {@code oracle.jdbc}. The pool is a
 * subclass of UCP's PoolDataSourceImpl made at run time, as javac refuses one (UCP's createConnectionBuilder() clashes
 * with the one JDBC 4.3 added to DataSource).
 */
public class PoolDataSourceFactory {

    private static final String POOL = "oracle/ucp/jdbc/StandInPoolDataSource";
    private static Class<?> poolClass;

    public static synchronized PoolDataSource getPoolDataSource() {
        try {
            if (poolClass == null) {
                poolClass = MethodHandles.lookup().defineClass(poolClassBytes());
            }
            return (PoolDataSource) poolClass.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String factoryClassName(String name) {
        return OracleDataSource.class.getName().equals(name) ? StandIn.class.getName() : name;
    }

    private static byte[] poolClassBytes() {
        String impl = "oracle/ucp/jdbc/PoolDataSourceImpl";
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(Opcodes.V11, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, POOL, null, impl, null);
        MethodVisitor init = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        init.visitCode();
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, impl, "<init>", "()V", false);
        init.visitInsn(Opcodes.RETURN);
        init.visitMaxs(0, 0);
        init.visitEnd();
        MethodVisitor set = cw.visitMethod(Opcodes.ACC_PUBLIC, "setConnectionFactoryClassName", "(Ljava/lang/String;)V", null,
                new String[]{"java/sql/SQLException"});
        set.visitCode();
        set.visitVarInsn(Opcodes.ALOAD, 0);
        set.visitVarInsn(Opcodes.ALOAD, 1);
        set.visitMethodInsn(Opcodes.INVOKESTATIC, "oracle/ucp/jdbc/PoolDataSourceFactory", "factoryClassName",
                "(Ljava/lang/String;)Ljava/lang/String;", false);
        set.visitMethodInsn(Opcodes.INVOKESPECIAL, impl, "setConnectionFactoryClassName", "(Ljava/lang/String;)V", false);
        set.visitInsn(Opcodes.RETURN);
        set.visitMaxs(0, 0);
        set.visitEnd();
        cw.visitEnd();
        return cw.toByteArray();
    }

    public static class StandIn extends OracleDataSource {
    }
}
