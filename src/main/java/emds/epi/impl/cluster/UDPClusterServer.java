/*
 * Single thread that receives cluster commands over UDP on one port and runs each one locally.
 * Another thread stops it with shutdown, which clears the running flag and closes the shared
 * socket.
 */
package emds.epi.impl.cluster;

import emds.epi.decl.server.cluster.TransientClusterCommand;
import emds.util.LogHelper;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * generic cluster server thread single threaded
 * 
 *
 */
public class UDPClusterServer extends Thread {
	/**
	 * port to listen
	 */
	private int port = 0;

	/**
	 * datagram buffer
	 */
	private byte[] datagrammBuffer;

	/**
	 * the socket to receive the data (cached)
	 */
	private volatile DatagramSocket datagrammSocket;

	/**
	 * false once the server is shut down
	 */
	private volatile boolean isRunning = true;

	/**
	 * constructor
	 * 
	 * @param port port to listen
	 */
	public UDPClusterServer(int port) {
		this.port = port;
		// One received datagram fills at most these 4096 bytes, and the socket cuts off any longer
		// datagram.
		datagrammBuffer = new byte[4096];
	}

	/**
	 * shutdown
	 */
	public void shutdown() {
		this.isRunning = false;
		DatagramSocket socket = datagrammSocket;
		if (socket != null) {
			// Closing the socket makes a blocked receive in run throw, so the loop wakes up and
			// finds isRunning false.
			socket.close();
		}
	}

	@Override
	public void run() {
		setName(getClass().getCanonicalName());

		while (isRunning) {
			try {
				if (datagrammSocket == null) {
					datagrammSocket = new DatagramSocket(this.port);
					// shutdown may have run while the socket was still null, so it could not close
					// it; this check closes the new socket instead of leaving it open.
					if (!isRunning) {
						datagrammSocket.close();
						break;
					}
				}
				DatagramPacket request = new DatagramPacket(datagrammBuffer, datagrammBuffer.length);
				this.datagrammSocket.receive(request);

				ByteArrayInputStream bIn = new ByteArrayInputStream(datagrammBuffer, 0, request.getLength());
				ObjectInputStream oIn = new ObjectInputStream(bIn);
				oIn.setObjectInputFilter(CommandServerThread.COMMAND_FILTER);

				TransientClusterCommand<?> command = (TransientClusterCommand<?>) oIn.readObject();

				// execute the command
				command.serveMethod();
			} catch (Exception e) {
				if (datagrammSocket != null) {
					if (!datagrammSocket.isBound()) {
						datagrammSocket.close();
						datagrammSocket = null;
					}
				}
				LogHelper.logError("Cluster: UDPClusterServer: ", e);
			}
		}
	}
}
