/*
 * Runs a class's flow tests against scripted participants that stand in for the outside systems of
 * the code under test. Participants come from @Participant annotations, and each one talks through
 * a TestConnector. The opposite end of that connector is given to MireRex as its connector for the
 * protocol, so messages cross between the two through translate methods. Tests are either @Test
 * methods with a matching script resource or bare .test resources under a @Prefix. Every test
 * queues its TestScript on a shared executor that consumes participant messages, then waits for
 * the script to complete. The static executor, reader and current testScript are shared by both
 * inner runners.
 */
package org.mirerex.test;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.mirerex.proto.HttpClientConnectorProtocol;
import org.mirerex.proto.HttpServerConnectorProtocol;
import org.mirerex.protocol.Connector;
import org.mirerex.protocol.ConnectorInstance;
import org.mirerex.protocol.Correlation;
import org.mirerex.protocol.Protocol;
import org.mirerex.protocol.http.client.HttpClientProtocol;
import org.mirerex.protocol.http.server.HttpServerProtocol;
import org.mirerex.util.BatchQueue;
import org.mirerex.util.Config;
import org.mirerex.util.SystemTime;
import org.mirerex.util.WorkerGroup;
import org.junit.Test;
import org.junit.internal.AssumptionViolatedException;
import org.junit.internal.runners.model.EachTestNotifier;
import org.junit.runner.Description;
import org.junit.runner.Runner;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.reflections.Reflections;
import org.reflections.scanners.ResourcesScanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlowTestsRunner extends MireRexRunner {
   private static final Logger log = LoggerFactory.getLogger(FlowTestsRunner.class);
   /**
    * A regex fragment with an escaped dot, appended to each filter to find resources and anchored
    * with $ to strip the suffix from display names.
    */
   private static final String TEST_SUFFIX = "\\.test";

   private static TestScriptExecutor executor;
   private static TestScriptReader reader;
   /**
    * The script of the test now running, replaced by each test and read by newAssertionError and
    * TestBootstrap.
    */
   private static TestScript testScript;
   private Map<String, Participant> participants = new HashMap<>();
   /**
    * Keyed by protocol class, so a later participant with the same protocol overwrites the earlier
    * connector instance.
    */
   private Map<Class<? extends Protocol>, ConnectorInstance> connectorInstances = new HashMap<>();

   public FlowTestsRunner(String className) throws InitializationError, ClassNotFoundException {
      super(Class.forName(className));
      initRunners();
   }

   private void initRunners() throws InitializationError {
      Class<?> testClass = getTestClass().getJavaClass();
      // A class runner is added only when the class has at least one @Test method, so a class of
      // script files alone has none.
      if (!getTestClass().getAnnotatedMethods(Test.class).isEmpty()) {
         addChild(new ClassRunnerImpl(testClass));
      }
      FlowTests.Prefix prefixAnnotation = testClass.getAnnotation(FlowTests.Prefix.class);
      if (prefixAnnotation != null) {
         String prefix = prefixAnnotation.value();
         Reflections reflections = new Reflections(prefix, new ResourcesScanner());
         FlowTests.Filter[] filterAnnotations = testClass.getAnnotationsByType(FlowTests.Filter.class);
         // Make .* default
         String[] filters = filterAnnotations.length > 0 ?
               Stream.of(filterAnnotations).map(FlowTests.Filter::value).toArray(String[]::new) :
               new String[]{".*"};
         for (String f : filters) {
            // A filter "login.*" becomes the pattern "login.*\.test".
            String filterRegexp = f + TEST_SUFFIX;
            // The TreeSet sorts the resource names so scripts run in lexical order. Each filter
            // gets its own set, so a resource matched by two filters is added as two children.
            Set<String> resources = new TreeSet<>(reflections.getResources(Pattern.compile(filterRegexp)));
            for (String r : resources) {
               addChild(new FileRunnerImpl(testClass, r));
            }
         }
      }
   }

   @Override
   public void run(RunNotifier notifier) {
      WorkerGroup workerGroup = new WorkerGroup("Test");
      try {
         FlowTests.Participant[] participantAnnotations =
               getTestClass().getJavaClass().getAnnotationsByType(FlowTests.Participant.class);

         for (FlowTests.Participant participantAnnotation : participantAnnotations) {
            Class<? extends Protocol> protocolClass = participantAnnotation.protocol();
            Class<? extends Participant> participantClass = participantAnnotation.clazz();

            // Protocol.class is taken as the unset value, so every participant must name a real
            // protocol.
            if (protocolClass == Protocol.class) {
               throw new IllegalArgumentException("Protocol must be specified for @Participant");
            }

            Participant participant = newParticipant(protocolClass, participantClass, connectorInstances);
            checkAndAddParticipant(participantAnnotation, participant);
         }
         // The reader receives the participants map, filled just above, so it must be built after
         // all participants exist.
         reader = new TestScriptReader(participants);

         executor = new TestScriptExecutor(workerGroup, true);
         BatchQueue<Message> incomingMessageQueue = executor.getIncomingMessageQueue();
         // Participants are started on the executor's incoming queue before the executor starts
         // and before any test runs, so their messages reach the scripts.
         participants.values().forEach(p -> p.start(workerGroup, incomingMessageQueue));
         executor.start();

         runInMireRex(notifier, new TestBootstrap());

         executor.stop();
         participants.values().forEach(Participant::stop);
      } catch (Throwable e) {
         notifier.fireTestFailure(new Failure(getDescription(), e));
      } finally {
         try {
            workerGroup.stop();
         } catch (InterruptedException e) {
            notifier.fireTestFailure(new Failure(getDescription(), e));
         }
      }
   }

   private void checkAndAddParticipant(FlowTests.Participant participantAnnotation, Participant participant) {
      // The new participant is stored before the check, and a duplicate name aborts the whole run
      // through run's catch.
      if (participants.put(participantAnnotation.name(), participant) != null) {
         throw new IllegalArgumentException(String.format("Duplicate participant \"%s\" in test class found",
               participantAnnotation.name()));
      }
   }

   @SuppressWarnings("unchecked")
   private Participant newParticipant(Class<? extends Protocol> protocolClass,
                                      Class<? extends Participant> participantClass,
                                      Map<Class<? extends Protocol>, ConnectorInstance> connectorInstances)
         throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
      ParticipantImpl participant;
      // An explicit class must have a public no-argument constructor and must be a
      // ParticipantImpl, or the cast fails.
      if (participantClass != Participant.class) {
         Constructor constructor = participantClass.getConstructor();
         participant = (ParticipantImpl) constructor.newInstance();
      } else if (HttpClientProtocol.class.isAssignableFrom(protocolClass)) {
         participant = Participants.httpServer(new TestHttpServerConnector());
      } else if (HttpServerProtocol.class.isAssignableFrom(protocolClass)) {
         participant = Participants.httpClient(new TestHttpClientConnector());
      } else {
         throw new IllegalArgumentException("Unsupported protocol: " + protocolClass.getName());
      }

      // The participant keeps one end of its TestConnector. The other end is registered for the
      // protocol and handed to MireRex by TestBootstrap.
      TestConnector connector = (TestConnector) participant.getConnector();
      TestConnectorInstance connectorInstance = new TestConnectorInstance<>(connector.getOppositeConnector());
      connectorInstances.put(protocolClass, connectorInstance);
      return participant;
   }

   @Override
   protected AssertionError newAssertionError(String message) {
      // Delegates to the current script, so assertion errors are built by whichever test is
      // running.
      return testScript.newAssertionError(message);
   }

   private class FileRunnerImpl extends Runner {
      private Description description;
      private String resourceName;

      public FileRunnerImpl(Class<?> testClass, String resourceName) {
         this.resourceName = resourceName;
         // The display name drops a trailing ".test", so "flows/login.test" is shown as
         // "flows/login".
         this.description = Description.createTestDescription(testClass, resourceName.replaceAll(TEST_SUFFIX + "$", ""));
      }

      @Override
      public Description getDescription() {
         return description;
      }

      @Override
      public void run(RunNotifier notifier) {
         log.info("Running {}", resourceName);
         notifier.fireTestStarted(description);
         try {
            TestScriptDef testScriptDef = reader.readTestScriptDef(resourceName);
            testScript = new TestScript(testScriptDef);
            FlowTestsRunner.executor.getTestScriptQueue().putNow(testScript);
            // The script is queued for the executor, and this thread blocks until the executor
            // completes it.
            testScript.waitForComplete();
            completeTest();
         } catch (TestTimedOutException e) {
            // On timeout the executor is told to close the script, so it does not stay open into
            // the next test.
            FlowTestsRunner.executor.completeTimedOut(testScript);
            notifier.fireTestFailure(new Failure(description, e));
         } catch (Throwable e) {
            notifier.fireTestFailure(new Failure(description, e));
         } finally {
            notifier.fireTestFinished(description);
            finalizeTest();
         }
      }
   }

   private class ClassRunnerImpl extends BlockJUnit4ClassRunner {
      public ClassRunnerImpl(Class<?> klass) throws InitializationError {
         super(klass);
      }

      // @BeforeClass and @AfterClass already run around the whole suite
      @Override
      protected Statement classBlock(RunNotifier notifier) {
         return childrenInvoker(notifier);
      }

      @Override
      protected void runChild(FrameworkMethod method, RunNotifier notifier) {
         Description description = describeChild(method);
         EachTestNotifier eachNotifier = new EachTestNotifier(notifier, description);
         try {
            // The resource is named after the class and method, so method foo of
            // org.example.MyTests reads "org/example/MyTests.foo.test".
            String resourceName = getTestClass().getName().replaceAll("\\.", "/") +
                  "." + method.getName() + ".test";
            TestScriptDef testScriptDef = reader.readTestScriptDef(resourceName);
            testScript = new TestScript(testScriptDef);
            // The script is queued before the method body runs, so the executor can already match
            // messages the body triggers.
            FlowTestsRunner.executor.getTestScriptQueue().putNow(testScript);

            eachNotifier.fireTestStarted();
            FlowRunnable.run(() -> {
               try {
                  methodBlock(method).evaluate();
               } catch (AssumptionViolatedException e) {
                  eachNotifier.addFailedAssumption(e);
               } catch (Throwable e) {
                  eachNotifier.addFailure(e);
               }
            }, FlowTestsRunner.this::setWaitingJournalRecord);
            // Completion waits on the script as well as the method body, so scripted exchanges
            // still pending after the body returns are part of the test.
            testScript.waitForComplete();
            completeTest();
         } catch (TestTimedOutException e) {
            // Unlike the integration runner, a timeout here is closed on the executor and recorded
            // as a failure instead of rethrown.
            FlowTestsRunner.executor.completeTimedOut(testScript);
            eachNotifier.addFailure(e);
         } catch (Throwable e) {
            eachNotifier.addFailure(e);
         } finally {
            eachNotifier.fireTestFinished();
            finalizeTest();
         }
      }
   }

   /**
    * Lifecycle methods do nothing, and canStopOutgoing always returns false. The stored callback
    * is the channel through which subclasses deliver incoming messages.
    */
   public static abstract class BaseConnector<I, O> implements Connector<I, O> {
      protected Callback<I> callback;

      @SuppressWarnings("unchecked")
      @Override
      public void start(WorkerGroup workerGroup, Supplier<Correlation> correlationSupplier) {
      }

      @Override
      public void stopIncoming() {
      }

      @Override
      public boolean canStopOutgoing() {
         return false;
      }

      @Override
      public void stop() {
      }

      @Override
      public void setCallback(Callback<I> callback) {
         this.callback = callback;
      }

      @Override
      public void setConfig(Config conf) {
      }
   }

   public static <S, R>  void sendToOpposite(Connector.MessageContext<S>[] messages,
                                             int count,
                                             Connector.Callback<R> oppositeConnectorCallback,
                                             java.util.function.Function<S, R> translateFn) {
      // Only the first count entries are translated. Each keeps its correlation and expiry, and
      // only the payload passes through translateFn.
      Connector.MessageContext<R>[] translated = Connector.MessageContext.newArray(count);
      for (int i = 0; i < count; i++) {
         Connector.MessageContext<S> m = messages[i];
         translated[i] = new Connector.MessageContext<>(translateFn.apply(m.getMessage()),
               m.getCorrelation(), m.getExpiresAt());
      }
      try {
         oppositeConnectorCallback.receive(translated, count);
      } catch (InterruptedException e) {
         // On interrupt the flag is restored and the batch is not delivered.
         Thread.currentThread().interrupt();
      }
   }

   public static abstract class TestConnector<I, O, TI, TO> extends BaseConnector<I, O> {
      /**
       * Each TestConnector owns one opposite end, which carries the mirrored types: it receives TO
       * and sends TI.
       */
      private OppositeConnector oppositeConnector = new OppositeConnector();

      public OppositeConnector getOppositeConnector() {
         return oppositeConnector;
      }

      @Override
      public void send(MessageContext<O>[] messages, int count) {
         // Outgoing O messages become TO and arrive at the opposite end's callback.
         sendToOpposite(messages, count, oppositeConnector.callback,
               this::translateOutgoing);
      }

      public abstract I translateIncoming(TI message);

      public abstract TO translateOutgoing(O message);

      private class OppositeConnector extends BaseConnector<TO, TI> {
         @Override
         public void send(MessageContext<TI>[] messages, int count) {
            sendToOpposite(messages, count, TestConnector.this.callback,
                  TestConnector.this::translateIncoming);
         }
      }
   }

   /**
    * Both ends use the same types, and messages cross unchanged in either direction.
    */
   public static class SimpleTestConnector<I, O> extends TestConnector<I, O, I, O> {
      @Override
      public I translateIncoming(I message) {
         return message;
      }

      @Override
      public O translateOutgoing(O message) {
         return message;
      }
   }

   private static class TestHttpServerConnector extends TestConnector<HttpServerConnectorProtocol.Request,
         HttpServerConnectorProtocol.Response, HttpClientConnectorProtocol.Request,
         HttpClientConnectorProtocol.Response> {

      @Override
      public HttpServerConnectorProtocol.Request translateIncoming(HttpClientConnectorProtocol.Request m) {
         // A client request becomes a server request stamped with the current time and the fixed
         // remote address "localhost"; only the data is copied.
         return HttpServerConnectorProtocol.Request.newBuilder()
               .setTimestamp(SystemTime.getMilliseconds())
               .setRemoteAddress("localhost")
               .setData(m.getData())
               .build();
      }

      @Override
      public HttpClientConnectorProtocol.Response translateOutgoing(HttpServerConnectorProtocol.Response m) {
         // Only the response data is copied back to the client side.
         return HttpClientConnectorProtocol.Response.newBuilder()
               .setData(m.getData())
               .build();
      }
   }

   /**
    * Mirror of TestHttpServerConnector: this side speaks the client protocol and the opposite end
    * speaks the server protocol.
    */
   private static class TestHttpClientConnector extends TestConnector<HttpClientConnectorProtocol.Response,
         HttpClientConnectorProtocol.Request, HttpServerConnectorProtocol.Response, HttpServerConnectorProtocol.Request> {
      @Override
      public HttpClientConnectorProtocol.Response translateIncoming(HttpServerConnectorProtocol.Response m) {
         return HttpClientConnectorProtocol.Response.newBuilder()
               .setData(m.getData())
               .build();
      }

      @Override
      public HttpServerConnectorProtocol.Request translateOutgoing(HttpClientConnectorProtocol.Request m) {
         return HttpServerConnectorProtocol.Request.newBuilder()
               .setTimestamp(SystemTime.getMilliseconds())
               .setRemoteAddress("localhost")
               .setData(m.getData())
               .build();
      }
   }

   private class TestBootstrap extends MireRexRunner.TestBootstrap {
      @Override
      public ConnectorInstance newConnectorInstance(Protocol protocol) throws Exception {
         // The lookup uses the exact runtime class of the protocol, so a protocol class never
         // named by a participant finds nothing.
         ConnectorInstance result = connectorInstances.get(protocol.getClass());
         if (result == null) {
            IllegalArgumentException error =
                  new IllegalArgumentException("Unexpected protocol used: " + protocol.getClass());
            if (testScript != null) {
               // The running script is completed before throwing, so the thread waiting on it is
               // released.
               testScript.complete(true);
            }
            log.error("Test failed", error);
            throw error;
         }
         return result;
      }
   }
}
