/*
 * Listener thread that accepts connections on the configured address and port and starts one
 * CommandServerThread per accepted socket. The server socket is opened inside the loop, so a
 * failed bind is logged and retried after one second. stopServer clears running and closes the
 * socket, which makes a blocked accept throw and the loop end.
 */
package emds.epi.impl.cluster;

import emds.epi.impl.util.ResourceHelper;
import emds.util.LogHelper;

import java.net.InetAddress;
import java.net.ServerSocket;

public class CommandServer extends Thread {
	private String ip;
	private int port;
	private transient volatile boolean running = true;
	private volatile ServerSocket serverSocket = null;

	/**
	 * @param ip the address of the node (runtime.node.ip) the server listens on
	 */
	public CommandServer(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	@Override
	public void run() {
		setName(getClass().getCanonicalName());
		while (running) {
			try {
				if (serverSocket == null) {
					serverSocket = new ServerSocket(port, 50, InetAddress.getByName(ip));
					// Covers stopServer being called while the socket was still being opened, when
					// it had nothing to close yet.
					if (!running) {
						ResourceHelper.close(serverSocket);
						break;
					}
				}

				CommandServerThread serverThread = new CommandServerThread(serverSocket.accept());
				serverThread.start();

			} catch (Exception e) {
				// After a stop, the exception from the closed socket is expected and is not
				// logged.
				if (running) {
					LogHelper.logError("Error in cluster communication", e);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
						break;
					}
				}
			}
		}
	}

	public void stopServer() {
		running = false;
		ResourceHelper.close(serverSocket);
	}
}
