/*
 * Checks the instrumenting class loader and the code it produces. One test checks which classes
 * the loader defines itself and which it takes from its parent. Several flows each suspend at a
 * particular kind of point, such as inside a loop, inside a try block, in constructor arguments,
 * under a long on the operand stack, after a merged value, or in a lambda. `run` drives each flow,
 * serializing and reading back the continuation after every step, and each test asserts both the
 * step count (suspensions plus one) and the result. The entity test checks the mixin methods, the
 * `$$Metadata`, `$$Persisted` and `$$Encrypted` companion classes, and the field hooks that
 * consult the attached `EntityState`.
 */
package org.mirerex.impl.continuation;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mirerex.Flow;
import org.mirerex.InstrumentedRunner;
import org.mirerex.SuspendExecution;
import org.mirerex.impl.continuation.bytecode.EntityMetadata;
import org.mirerex.impl.continuation.bytecode.Instrumenter;
import org.mirerex.impl.persistence.EntityMixin;
import org.mirerex.impl.persistence.EntityState;
import org.mirerex.persistence.Encrypted;
import org.mirerex.persistence.Entity;
import org.mirerex.persistence.PersistenceError;
import org.mirerex.util.Suspendables;
import org.objectweb.asm.Type;

/**
 * Each check runs in the copy of this class defined by the instrumenting loader; flows are run step by step through a
 * Continuation that is serialized and read back after every suspension.
 */
@RunWith(InstrumentedRunner.class)
public class InstrumenterTest {
    /**
     * The flow is replaced by a deserialized copy after every step, so results go to this static
     * field in the loader's copy of the class rather than onto the flow.
     */
    static Object result;

    @Test
    public void loaderDefinesProjectClassesAndDelegatesLibraries() throws Throwable {
        ClassLoader cl = Instrumenter.getClassLoader();
        // Repeated calls return the same loader instance.
        assertSame(cl, Instrumenter.getClassLoader());
        assertSame(cl, cl.loadClass(Flow.class.getName()).getClassLoader());
        assertSame(cl, cl.loadClass(Continuation.class.getName()).getClassLoader());
        // The test class itself comes from the instrumenting loader, which is what lets its flows
        // suspend.
        assertSame(cl, cl.loadClass(getClass().getName()).getClassLoader());
        // Libraries such as JUnit and ASM, and `Instrumenter` itself, are delegated, so they are
        // the same classes seen here.
        assertSame(Test.class, cl.loadClass(Test.class.getName()));
        assertSame(Type.class, cl.loadClass(Type.class.getName()));
        assertSame(Instrumenter.class, cl.loadClass(Instrumenter.class.getName()));
        assertNotNull(cl.getResource("META-INF/annotations/" + Entity.class.getName()));
    }

    @Test
    public void localsOfEveryKindSurvive() throws Exception {
        // Two `hold` calls give two suspensions and three steps.
        assertEquals(3, run(new LocalsFlow(), "m"));
        // After resuming, i goes from 7 to 8, l from 2^40 to 1099511627777 and d from 2.5 to 5.0;
        // f and s are untouched.
        assertEquals("8,1099511627777,5.0,1.5,m!", result);
    }

    @Test
    public void loopAndTryCatchResume() throws Exception {
        // Three pauses in the loop and one in `pauseThenFail` give four suspensions, so five
        // steps.
        assertEquals(5, run(new ControlFlow(), "m"));
        // k = 0 appends "0", k = 1 throws and appends "k1", k = 2 appends "2", then the handler
        // appends "h" and "!".
        assertEquals("0k12h!", result);
    }

    @Test
    public void suspensionInConstructorArguments() throws Exception {
        // The two `get` calls run while the uninitialized Box objects are still pending on the
        // stack.
        assertEquals(3, run(new ConstructorFlow(), "m"));
        assertEquals("((m,2),3)", result);
    }

    @Test
    public void longsUnderTheCallAndMergedValuesOnTheStack() throws Exception {
        // The sum is (10 + 1) + (20 + 2) + (30 + 3) = 66 over three suspensions.
        assertEquals(4, run(new LongUnderStackFlow(), "m"));
        assertEquals(66L, result);
        assertEquals(2, run(new MergedConstantFlow(), "m"));
        // "m" has length 1, so cond is true and x = 5, and add(5, 0) gives 5.
        assertEquals(5, result);
    }

    @Test
    public void moreThan127SuspensionPoints() throws Exception {
        // There are 13 rows of 10 `get` calls: 130 suspension points, so 131 steps and n = 130.
        assertEquals(131, run(new ManyPointsFlow(), "m"));
        assertEquals(130, result);
    }

    @Test
    public void lambdasThroughFunctionalInterfacesAndHandInstrumentedCallees() throws Exception {
        // Three suspensions: one for "mx" and one for each of "a" and "b" passed by `forEach`.
        assertEquals(4, run(new LambdaFlow(), "m"));
        assertEquals("mxab", result);
    }

    @Test
    public void entityIsInstrumentedWithCompanions() throws Exception {
        // a local class stays out of the class index, so engines started outside this loader do not map it
        @Entity
        class Item implements Serializable {
            private long id;
            private String name;
            @Encrypted
            private String secret;
            private Item parent;
            private double amount;
            private transient int scratch;

            public Item(long id, String name) {
                this.id = id;
                this.name = name;
            }

            public long getId() {
                return id;
            }

            public void setId(long id) {
                this.id = id;
            }

            public String getName() {
                return name;
            }

            public String getSecret() {
                return secret;
            }

            public double getAmount() {
                return amount;
            }

            public void setAmount(double amount) {
                this.amount = amount;
            }
        }

        Item item = new Item(5, "a");
        EntityMixin mixin = (EntityMixin) item;
        // The primary key is read from the id field.
        assertEquals(5L, mixin.$getPrimaryKey());
        mixin.$setPrimaryKey(7L);
        assertEquals(7L, item.getId());
        // Before any state is attached, a new entity reports itself loaded and fresh.
        assertTrue(mixin.$isLoaded() && mixin.$isFresh());

        String name = Item.class.getName();
        EntityMetadata metadata = (EntityMetadata) Class.forName(name + "$$Metadata").getDeclaredConstructor().newInstance();
        // Property fields leave out the primary key id and the transient scratch field and keep
        // declaration order.
        assertEquals(Arrays.asList("name", "secret", "parent", "amount"), new ArrayList<>(metadata.getPropertyFields().keySet()));
        // Types are given as JVM descriptors, "D" being double.
        assertEquals("D", metadata.getPropertyFields().get("amount"));
        assertEquals(Arrays.asList("secret"), new ArrayList<>(metadata.getEncryptedPropertyFields().keySet()));
        Class<?> persisted = Class.forName(name + "$$Persisted");
        assertEquals(String.class, persisted.getField("secret").getType());
        // A reference to another entity is held as Object in the persisted form, while a String
        // stays a String.
        assertEquals(Object.class, persisted.getField("parent").getType());
        EntityState.Encrypted encrypted = (EntityState.Encrypted) Class.forName(name + "$$Encrypted").getDeclaredConstructor().newInstance();
        // The encrypted companion holds the ciphertext of secret as bytes.
        assertEquals(byte[].class, encrypted.getClass().getField("secret").getType());
        assertTrue(encrypted instanceof Serializable);
        encrypted.markDecrypted();
        assertTrue(encrypted.isDecrypted());

        // the field hooks: index 0 for id, 1.. in metadata order, with the encrypted flag
        EntityState state = new EntityState(null, mixin);
        // Once a state is attached, getters and setters go through it.
        mixin.$setState(state);
        // The id stays readable even though the state is not loaded.
        assertEquals(7L, item.getId());
        assertEquals("Relation not loaded. Use EntityManager.load() to explicitly load relation",
                assertThrows(PersistenceError.class, item::getName).getMessage());
        mixin.$setLoaded(true);
        assertTrue(state.loaded && state.fresh && mixin.$isLoaded());
        assertEquals("a", item.getName());
        // Bit 2 is secret (name is 1), so its getter throws while the field is marked encrypted.
        state.encryptedFieldsMask.set(2);
        assertThrows(PersistenceError.class, item::getSecret);
        assertEquals("Primary key is immutable", assertThrows(PersistenceError.class, () -> item.setId(8)).getMessage());
        item.setAmount(1.5);
        // Once the state is marked removed, setters throw and the stored value stays 1.5.
        state.removed = true;
        assertThrows(PersistenceError.class, () -> item.setAmount(2.5));
        assertEquals(1.5, item.getAmount(), 0);
    }

    // runs the flow to its end and returns the number of steps
    static int run(Flow<String> flow, String message) throws Exception {
        // Cleared so that a result left by an earlier flow cannot satisfy the next assertion.
        result = null;
        Continuation continuation = new Continuation(flow, message);
        int steps = 0;
        do {
            // Runs from the last suspension point to the next one, or to the end of the flow.
            continuation.execute(null);
            steps++;
            // Serializing and reading back after every step makes each resume run on a copy, so
            // any frame or flow state that is not serializable fails here.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(continuation);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                continuation = (Continuation) in.readObject();
            }
        } while (!continuation.isCompleted() && steps < 1000);
        return steps;
    }

    static void pause() throws SuspendExecution {
        Continuation.suspend();
    }

    static int get(int value) throws SuspendExecution {
        // The argument has to survive the suspension in order to be returned afterwards.
        pause();
        return value;
    }

    static void pauseThenFail() throws SuspendExecution {
        pause();
        // The exception is thrown after the resume, so it must travel through the restored frames
        // to the caller's handler.
        throw new IllegalStateException("!");
    }

    static long value(int v) {
        // Widens the int so that a long value is made from the result of a suspending call.
        return v;
    }

    static int add(int a, int b) {
        return a + b;
    }

    public abstract static class PausingFlow extends Flow<String> {
        /**
         * A suspension reached through a static method inherited from an abstract superclass.
         */
        static void hold() throws SuspendExecution {
            pause();
        }
    }

    public static class LocalsFlow extends PausingFlow {
        @Override
        public void process(String message) throws SuspendExecution {
            int i = 7;
            long l = 1L << 40;
            double d = 2.5;
            float f = 1.5f;
            String s = message + "!";
            hold();
            i++;
            l++;
            d *= 2;
            hold();
            result = i + "," + l + "," + d + "," + f + "," + s;
        }
    }

    public static class ControlFlow extends Flow<String> {
        @Override
        public void process(String message) throws SuspendExecution {
            StringBuilder sb = new StringBuilder();
            for (int k = 0; k < 3; k++) {
                try {
                    pause();
                    if (k == 1) {
                        throw new IllegalStateException("k" + k);
                    }
                    sb.append(k);
                } catch (IllegalStateException e) {
                    sb.append(e.getMessage());
                }
            }
            // This local is used only in the catch handler, so it must be restored for that path
            // too.
            String onlyInHandler = "h";
            try {
                pauseThenFail();
            } catch (IllegalStateException e) {
                sb.append(onlyInHandler).append(e.getMessage());
            }
            result = sb.toString();
        }
    }

    /**
     * Serializable because the inner Box is already built and on the stack when the outer
     * arguments suspend.
     */
    public static class Box implements Serializable {
        private final Object inner;
        private final int n;

        Box(Object inner, int n) {
            this.inner = inner;
            this.n = n;
        }

        @Override
        public String toString() {
            return "(" + inner + "," + n + ")";
        }
    }

    public static class ConstructorFlow extends Flow<String> {
        @Override
        public void process(String message) throws SuspendExecution {
            // The message and the pending Box allocations are on the stack when each `get`
            // suspends.
            result = new Box(new Box(message, get(2)), get(3)).toString();
        }
    }

    public static class LongUnderStackFlow extends Flow<String> {
        @Override
        public void process(String message) throws SuspendExecution {
            long total = 0;
            for (int i = 1; i <= 3; i++) {
                // i * 10L, a long taking two stack slots, sits under the suspending call.
                total += i * 10L + value(get(i));
            }
            result = total;
        }
    }

    public static class MergedConstantFlow extends Flow<String> {
        @Override
        public void process(String message) throws SuspendExecution {
            int x = message.length() + 4;
            boolean cond = message.length() == 1;
            // The ternary merges two different values into one stack slot before `get` suspends.
            result = add(cond ? x : 1, get(0));
        }
    }

    public static class ManyPointsFlow extends Flow<String> {
        @Override
        public void process(String message) throws SuspendExecution {
            int n = 0;
            n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1);
            n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1);
            n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1);
            n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1);
            n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1);
            n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1);
            n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1);
            n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1);
            n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1);
            n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1);
            n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1);
            n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1);
            n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1); n += get(1);
            result = n;
        }
    }

    public static class LambdaFlow extends Flow<String> {
        /**
         * Kept on the flow, which is serialized with the continuation, so the text gathered so far
         * survives each step.
         */
        private String seen = "";

        @Override
        public void process(String message) throws SuspendExecution {
            // The lambda body itself suspends, through a functional interface that declares
            // SuspendExecution.
            Suspendables.ConsumerEx<String, RuntimeException> consumer = e -> {
                pause();
                seen += e;
            };
            consumer.accept(message + "x");
            Suspendables.forEach(Arrays.asList("a", "b"), consumer);
            result = seen;
        }
    }
}
