/*
 * Abstract base for cluster endpoints: a subclass opens a ServerSocket and passes it to
 * acceptConnections, which starts a worker in the shared worker group. Each run of that worker
 * accepts one connection, applies the read timeout and hands the socket to the subclass's
 * handshake. The socket is closed unless the handshake keeps it.
 */
package org.mirerex.impl.cluster;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.mirerex.util.Worker;
import org.mirerex.util.WorkerGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ClusterBase
{
	public static final int DEFAULT_PORT = 11475;

	public static final int BACKLOG = 16;
	public static final int CONNECT_TIMEOUT = 5000;
	public static final int SO_TIMEOUT = 60000; // milliseconds
	public static final int MAX_TIME_LAG = 1000;

	protected static final Logger log = LoggerFactory.getLogger(ClusterBase.class);

	protected WorkerGroup workerGroup = new WorkerGroup("Cluster");

	protected ClusterBase()
	{
	}

	public abstract void start() throws Exception;

	public abstract void stop() throws InterruptedException, IOException;

	protected AcceptWorker acceptWorker;

	protected void acceptConnections(ServerSocket serverSocket)
	{
		acceptWorker = new AcceptWorker(serverSocket);
		acceptWorker.start();
	}

	protected abstract boolean handshake(Socket socket) throws IOException, InterruptedException;

	private class AcceptWorker extends Worker
	{
		private ServerSocket serverSocket;

		private AcceptWorker(ServerSocket serverSocket)
		{
			super(workerGroup);
			this.serverSocket = serverSocket;
		}

		@Override
		public void run() throws InterruptedException
		{
			Socket socket = null;

			try
			{
				socket = serverSocket.accept();
				// Without this timeout, a silent peer could block reads in the handshake for good;
				// after 60000 ms a blocked read throws SocketTimeoutException, which is an
				// IOException.
				socket.setSoTimeout(SO_TIMEOUT);

				// True means handshake has taken ownership of the socket, so it must not be closed
				// below.
				if (handshake(socket)) return;
			}
			catch (IOException e)
			{
				// Closing the server socket makes accept fail; this turns that failure into
				// InterruptedException so the worker stops instead of logging a warning.
				if (serverSocket.isClosed()) throw new InterruptedException();
				log.warn("Error while accepting connection", e);
			}

			if (socket != null) try
			{
				socket.close(); // silently
			}
			catch (IOException e)
			{
			}
		}
	}
}
