/*
 * Serves one inbound cluster connection over object streams, reading ClusterCommand objects in a
 * loop and having each impersonate its user. Transient commands then go through a text handshake:
 * the server writes ACK and runs serveMethod while IdelNotfication may write PENDING. It then
 * writes DONE with the result, reads one string and expects CLOSE. Failures are answered with
 * ERRWITHEXCEPT and a ClusterError, and the streams and socket are closed in every case.
 */
package emds.epi.impl.cluster;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.cluster.ClusterCommand;
import emds.epi.decl.server.cluster.TransientClusterCommand;
import emds.epi.impl.util.ResourceHelper;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Socket;

public class CommandServerThread extends Thread {

	/**
	 * The commands of the cluster are made of the server's own classes and those of the Java
	 * platform; a stream naming any other class is refused before that class is built.
	 */
	static final ObjectInputFilter COMMAND_FILTER = ObjectInputFilter.Config.createFilter("emds.**;java.**;!*");

	private Socket inboundSocket;
	int counter;

	public CommandServerThread(Socket inboundSocket) {
		this.inboundSocket = inboundSocket;
		setDaemon(true);
	}

	@Override
	public void run() {
		setName("CommandServerThread " + inboundSocket);

		ObjectOutputStream oOut = null;
		ObjectInputStream oIn = null;

		try {
			// The output stream is created first because the ObjectInputStream constructor blocks
			// until it reads the peer's stream header. If both sides opened their input first,
			// each would wait forever.
			oOut = new ObjectOutputStream(inboundSocket.getOutputStream());
			oIn = new ObjectInputStream(inboundSocket.getInputStream());
			oIn.setObjectInputFilter(COMMAND_FILTER);

			while (true) {
				ClusterCommand command = null;
				// Get the object from the inbound stream
				try {
					command = (ClusterCommand) oIn.readObject();
				} catch (EOFException e) {
					// End of stream between commands means the client closed the connection; the
					// finally block still closes everything.
					return;
				}

				// Impersonate user
				command.impersonateUser();

				// Other commands are read and impersonated but get no reply before the next read.
				if (command instanceof TransientClusterCommand<?>) {
					oOut.writeUTF("ACK");
					oOut.flush();
					// reset clears the stream's record of objects already written, so later writes
					// send fresh copies.
					oOut.reset();
					serverTransientCommand((TransientClusterCommand<?>) command, oIn, oOut);
				}
			}
		} catch (EpiBaseException e) {
			try {
				oOut.writeUTF("ERRWITHEXCEPT");
				oOut.writeObject(new ClusterError(e.getMessage()));
				oOut.flush();
				oOut.reset();
			} catch (IOException e1) {
				return;
			}
		} catch (Throwable e) {
			try {
				oOut.writeUTF("ERRWITHEXCEPT");
				oOut.writeObject(new ClusterError("Hard error occured." + e.getMessage()));
				oOut.flush();
				oOut.reset();
			} catch (IOException e1) {
			}

			LogHelper.logError("Cluster: CommandServer: ", e);
		} finally {
			ResourceHelper.close(oOut);
			ResourceHelper.close(oIn);
			ResourceHelper.close(inboundSocket);
		}
	}

	private void serverTransientCommand(TransientClusterCommand<?> command, ObjectInputStream oIn,
			ObjectOutputStream oOut) throws Exception {
		Serializable result = null;

		// The stream is registered only while serveMethod runs. Removal waits until the notifier
		// is no longer writing to this stream, so DONE never interleaves with PENDING.
		IdelNotfication.getInstance().registerPendingConnection(oOut);
		try {
			result = command.serveMethod();
		} finally {
			IdelNotfication.getInstance().removePendingConnection(oOut);
		}

		oOut.writeUTF("DONE");
		oOut.writeObject(result);
		oOut.flush();
		oOut.reset();

		// The content of this string is not checked.
		oIn.readUTF();
		waitForCommand("CLOSE", oIn, oOut);
	}

	private String waitForCommand(String command, ObjectInputStream oIn, ObjectOutputStream oOut)
			throws IOException, TechnicalException {
		return waitForCommands(new String[] { command }, oIn, oOut);
	}

	/**
	 * Matches case-insensitively and acknowledges a match with ACK. Anything else is answered with
	 * ERR and a TechnicalException, which run's handlers answer with ERRWITHEXCEPT.
	 */
	private String waitForCommands(String[] commands, ObjectInputStream oIn, ObjectOutputStream oOut) throws IOException,
			TechnicalException {
		String message = oIn.readUTF();
		for (String command : commands) {
			if (message.equalsIgnoreCase(command)) {
				oOut.writeUTF("ACK");
				oOut.flush();
				oOut.reset();
				return command;
			}
		}

		oOut.writeUTF("ERR");
		oOut.flush();
		oOut.reset();
		throw new TechnicalException(LocalizedStringRepository.get("exception.invalid_protocol_sequence"), false);
	}
}
