/*
 * Runs PKCS11 encryption in a separate Java child process and passes request batches to it over
 * the child's stdin and stdout as length-delimited protobuf messages. Two workers share one
 * process reference, guarded by processLock. TakeWorker takes requests from the callback, writes
 * them, and blocks until it has read exactly as many responses. Supervisor polls every second and
 * destroys the child once a batch has been outstanding longer than responseTimeout. Both get the
 * process through getProcess, which starts it lazily while the worker group is active; after a
 * child dies it drops it and waits restartDelay, so the next call starts a fresh one. init must
 * run before start, because the workers read the config it stores.
 */
package org.mirerex.crypto.pkcs11;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.mirerex.crypto.CryptoProvider;
import org.mirerex.proto.CryptoProtocol.Request;
import org.mirerex.proto.CryptoProtocol.Response;
import org.mirerex.util.SystemTime;
import org.mirerex.util.UnexpectedException;
import org.mirerex.util.Worker;
import org.mirerex.util.WorkerGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Pkcs11CryptoProvider implements CryptoProvider{
	/**
	 * Milliseconds to pause after a failed start or a dead child before another attempt; the
	 * restartDelay config key overrides it.
	 */
	private int restartDelay = 1000;
	/**
	 * Milliseconds a written batch may wait for its responses before Supervisor destroys the
	 * child; default 30000, config key responseTimeout.
	 */
	private int responseTimeout = 30*1000;
	
	private WorkerGroup workerGroup;
	private Callback callback;
	
	private volatile Process process;
	private ReentrantLock processLock = new ReentrantLock();
	private Map<String, String> config;
	private int providerIndex;
	private volatile boolean needDestroy = false;
	/**
	 * Time the current batch was written to the child, or null while no batch is outstanding;
	 * Supervisor uses only this to detect a hung child.
	 */
	private volatile Long processingSince;

	private static final Logger log = LoggerFactory.getLogger(Pkcs11CryptoProvider.class);
	
	@Override
	public void init(Map<String, String> config, int providerIndex){
		this.config = config;
		this.providerIndex = providerIndex;
		
		restartDelay = getIntProperty(config, "restartDelay", restartDelay);
		responseTimeout = getIntProperty(config, "responseTimeout", responseTimeout);
	}
	
	@Override
	public void start(WorkerGroup workerGroup, Callback callback){
		this.workerGroup = workerGroup;
		this.callback = callback;

		// Both workers use this provider's single process field, so at most one child runs at a
		// time.
		new TakeWorker().start();
		new Supervisor().start();
	}

	/**
	 * A missing key keeps the default, while a non-numeric value such as "1s" fails at once with
	 * an IllegalArgumentException that names the key.
	 */
	private int getIntProperty(Map<String, String> config, String name, int defaultValue){
		try{
			String value = config.get(name);
			return value == null ? defaultValue : Integer.parseInt(value);
		} catch(NumberFormatException e){
			throw new IllegalArgumentException("Invalid config parameter '" + name + "'", e);
		}
	}
	
	private class TakeWorker extends ProcessWorker{
		@Override
		public void run(Process p) throws IOException, InterruptedException{
			Request[] requests = callback.takeRequests();
			// Nothing was taken, so this pass leaves processingSince untouched and Supervisor has
			// nothing to time.
			if(requests.length == 0){
				return;
			}
			
			OutputStream out = p.getOutputStream();
			for(Request request: requests){
				log.trace("Send to process\n{}", request);
				request.writeDelimitedTo(out);
			}
			out.flush();
			
			// Stamped only after the flush, so the timeout measures the wait for the child's
			// answers and not the time spent writing.
			processingSince = SystemTime.getMilliseconds();
			
			InputStream is = p.getInputStream();
			Response[] responses = new Response[requests.length];
			// The child writes one response per request in request order, so reading
			// requests.length messages consumes one whole batch: with 3 requests, 3 responses are
			// read before they are delivered.
			for(int i=0; i<responses.length; i++){
				Response response = Response.parseDelimitedFrom(is);
				if(response == null){
					// A null parse means the child closed stdout in the middle of a batch; the
					// EOFException goes through the IOException path, which destroys the process.
					throw new EOFException();
				} else{
					responses[i] = response;
				}
				log.trace("Received from process\n{}", responses[i]);
			}
			callback.putResponses(responses, responses.length);
			
			// If an exception escapes above, the stamp stays set until startProcess clears it for
			// the next child.
			processingSince = null;
		}
	}
	
	private class Supervisor extends ProcessWorker{
		@Override
		public void run(Process p) throws InterruptedException{
			// The one-second wait doubles as the polling interval; if the child has already
			// exited, getProcess handles the restart on the next pass.
			if(p.waitFor(1000, TimeUnit.MILLISECONDS)){
				return;
			}
			// Copied to a local because TakeWorker may null the field between the null check and
			// the subtraction. With the default timeout, a batch stamped at 10000 ms is killed
			// once the clock passes 40000 ms.
			Long processingSince = Pkcs11CryptoProvider.this.processingSince;
			if(processingSince != null && SystemTime.getMilliseconds() - processingSince > responseTimeout){
				log.error("Response timeout exceeded for PKCS11 process");
				destroyProcess();
			}
		}
	}

	private abstract class ProcessWorker extends Worker{
		public ProcessWorker(){
			super(workerGroup);
		}
		
		@Override
		public final void run() throws Exception{
			Process p = getProcess();
			// Null means the group is not active, a start just failed or the child just died, so
			// this pass does nothing.
			if(p != null){
				try{
					run(p);
				} catch(IOException e){
					log.error("Error while interacting with PKCS11 process", e);
					destroyProcess();
				}
			}
		}
		
		@Override
		protected void onStop(){
			destroyProcess();
		}
		
		protected abstract void run(Process p) throws IOException, InterruptedException;

		private void startProcess() throws InterruptedException{
			log.info("Starting PKCS11 process");
			
			// The child runs the same Java runtime and classpath, with Pkcs11Process as its main
			// class and its own logback configuration file.
			File javaExecutable = new File(new File(System.getProperty("java.home")), "bin" + File.separator + "java");
			ProcessBuilder builder = new ProcessBuilder(javaExecutable.getAbsolutePath(), "-classpath", System.getProperty("java.class.path"), "-Dlogback.configurationFile=logback-pkcs11.xml", Pkcs11Process.class.getName());
			Map<String, String> environment = builder.environment();
			// Config keys become the child's environment: "env.PATH" sets PATH as given, and any
			// other key, for example "slot", becomes PKCS11_SLOT, which Pkcs11Process reads in
			// initialize.
			for(Map.Entry<String, String> entry: config.entrySet()){
				String key = entry.getKey();
				if(key.startsWith("env.")){
					environment.put(key.substring(4), entry.getValue());
				} else{
					environment.put("PKCS11_" + key.toUpperCase(), entry.getValue());
				}
			}
			environment.put("PROVIDER_INDEX", Integer.toString(providerIndex));
			try{
				process = builder.start();
				log.info("PKCS11 process started");
			} catch(IOException e){
				log.error("Unable to start PKCS11 process", e);
				Thread.sleep(restartDelay);
			}
			
			// A fresh child has no outstanding batch, so a stamp left over from the previous child
			// must not trigger Supervisor.
			processingSince = null;
		}

		private Process getProcess() throws IOException, InterruptedException{
			ReentrantLock lock = processLock;
			lock.lock();
			try{
				if(process == null){
					if(workerGroup.getStatus() == WorkerGroup.Status.ACTIVE){
						startProcess();
					}
				} else if(!process.isAlive()){
					log.warn("PKCS11 process terminated");
					process = null;					
					Thread.sleep(restartDelay);
				}
				return process;
			} finally{
				lock.unlock();
			}
		}
		
		protected void destroyProcess(){
			needDestroy = true;
			ReentrantLock lock = processLock;
			lock.lock();
			try{
				if(process != null && needDestroy){
					log.info("Stopping PKCS11 process");
					// Closing stdin makes the child's next parse hit end of input so it can exit
					// on its own; after one second it is killed forcibly and waited for.
					process.getOutputStream().close();
					process.waitFor(1000, TimeUnit.MILLISECONDS);
					process.destroyForcibly();
					process.waitFor();
					log.info("PKCS11 process stopped");
				}
				// Cleared even when nothing was stopped, so the next getProcess starts a new
				// child.
				process = null;
				needDestroy = false;
			} catch(IOException e){
				throw new UnexpectedException(e);
			} catch(InterruptedException e){
				Thread.currentThread().interrupt();
				throw new UnexpectedException(e);
			} finally{
				lock.unlock();
			}
		}
	}
}
