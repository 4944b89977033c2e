/*
 * Runs a test class's @Test methods as one JUnit suite inside the MireRex environment, using the
 * real connector class of each protocol. run passes a TestBootstrap to the inherited runInMireRex.
 * The only child, ClassRunnerImpl, runs each method through FlowRunnable and then calls
 * completeTest and finalizeTest. A failure outside a single test is reported against the whole
 * suite's description.
 */
package org.mirerex.test;

import org.mirerex.protocol.Connector;
import org.mirerex.protocol.ConnectorInstance;
import org.mirerex.protocol.Protocol;
import org.mirerex.util.WorkerGroup;
import org.junit.internal.AssumptionViolatedException;
import org.junit.internal.runners.model.EachTestNotifier;
import org.junit.runner.Description;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlowTestsIntegrationRunner extends MireRexRunner {
   private static final Logger log = LoggerFactory.getLogger(FlowTestsIntegrationRunner.class);

   public FlowTestsIntegrationRunner(String className) throws InitializationError, ClassNotFoundException {
      // Loads the class with Class.forName and delegates, so a missing class surfaces as
      // ClassNotFoundException.
      this(Class.forName(className));
   }

   public FlowTestsIntegrationRunner(Class<?> testClass) throws InitializationError, ClassNotFoundException {
      super(testClass);
      addChild(new ClassRunnerImpl(testClass));
   }

   @Override
   public void run(RunNotifier notifier) {
      WorkerGroup workerGroup = new WorkerGroup("Test");
      try {
         runInMireRex(notifier, new TestBootstrap());
      } catch (Throwable e) {
         notifier.fireTestFailure(new Failure(getDescription(), e));
      } finally {
         try {
            // Stopping the worker group in finally ends it even when the suite throws, and an
            // interrupt while stopping is reported as a suite failure.
            workerGroup.stop();
         } catch (InterruptedException e) {
            notifier.fireTestFailure(new Failure(getDescription(), e));
         }
      }
   }

   private class ClassRunnerImpl extends BlockJUnit4ClassRunner {
      ClassRunnerImpl(Class<?> klass) throws InitializationError {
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
            eachNotifier.fireTestStarted();
            // The method body runs inside FlowRunnable, which also gets setWaitingJournalRecord.
            // Failures from the body are recorded here, so the outer catch only sees failures from
            // FlowRunnable itself or from completeTest.
            FlowRunnable.run(() -> {
               try {
                  methodBlock(method).evaluate();
               } catch (AssumptionViolatedException e) {
                  eachNotifier.addFailedAssumption(e);
               } catch (Throwable e) {
                  eachNotifier.addFailure(e);
               }
            }, FlowTestsIntegrationRunner.this::setWaitingJournalRecord);
            completeTest();
         } catch (TestTimedOutException e) {
            throw e;
         } catch (Throwable e) {
            eachNotifier.addFailure(e);
         } finally {
            eachNotifier.fireTestFinished();
            finalizeTest();
         }
      }
   }

   private class TestBootstrap extends MireRexRunner.TestBootstrap {
      @Override
      public ConnectorInstance newConnectorInstance(Protocol protocol) throws Exception {
         // Builds the protocol's connector through its public no-argument constructor and wraps it
         // in a TestConnectorInstance; instantiation errors propagate.
         return new TestConnectorInstance<>((Connector) protocol.getConnectorClass().newInstance());
      }
   }
}
