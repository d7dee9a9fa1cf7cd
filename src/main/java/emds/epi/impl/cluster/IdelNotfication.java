/*
 * A single daemon thread writes PENDING once a second to every stream registered as pending; a
 * failed write drops that stream. Both collections are guarded by this object's monitor.
 * pendingConnections is filled by CommandServerThread, and activeConnections is the snapshot
 * written in the current round.
 */
package emds.epi.impl.cluster;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Periodically writes a notification into connections with pending commands to detect connection failures of clients.
 */
public class IdelNotfication extends Thread {
	private Set<ObjectOutputStream> pendingConnections = new HashSet<ObjectOutputStream>();
	private List<ObjectOutputStream> activeConnections = new ArrayList<ObjectOutputStream>();

	private static volatile IdelNotfication instance = null;

	/**
	 * Double-checked creation on the volatile field: the thread is started before it is published,
	 * so getInstance creates and starts at most one notifier.
	 */
	public static IdelNotfication getInstance() {
		if (instance != null) {
			return instance;
		}

		synchronized (IdelNotfication.class) {
			if (instance == null) {
				IdelNotfication created = new IdelNotfication();
				created.setDaemon(true);
				created.start();
				instance = created;
			}
		}

		return instance;
	}
	
	public void registerPendingConnection(ObjectOutputStream oOut) {
		synchronized (this) {
			pendingConnections.add(oOut);			
		}
	}
	
	public void removePendingConnection(ObjectOutputStream oOut) {
		synchronized (this) {
			pendingConnections.remove(oOut);			
		}
		
		// Polls every 100 ms and ignores interrupts. The wait ends once this stream's write in the
		// current round has finished, so the caller's later writes never mix with PENDING.
		while(true) {
			synchronized (this) {
				if (!activeConnections.contains(oOut)) {
					return;
				}
			}
			
			try {                                         
				Thread.sleep(100);
			} catch (InterruptedException ex) {}
		}
	}
	
	private void writePendingInfo(ObjectOutputStream oOut) {
		try {
			oOut.writeUTF("PENDING");
			oOut.flush();
			oOut.reset();
		} catch (IOException e) {
			synchronized (this) {
				pendingConnections.remove(oOut);		
			}
		}
	}
	
	@Override
	public void run() {
		while (true) {
			try {                                         
				Thread.sleep(1000);
			} catch (InterruptedException ex) {}
			
			int pendingSize = 0;
			
			synchronized (this) {
				activeConnections.clear();
				// Writes happen outside the lock on this copy; a stream registered during a round
				// waits for the next round.
				activeConnections.addAll(pendingConnections);
				pendingSize = activeConnections.size();
			}
			
			while (pendingSize > 0) {
				ObjectOutputStream oOut = null;
				
				synchronized (this) {
					oOut = activeConnections.get(0);
				}
								
				writePendingInfo(oOut);
				
				synchronized (this) {
					// An entry leaves the snapshot only after its write has finished, which is
					// what removePendingConnection waits for. With streams A and B, A is written
					// and removed, then B.
					activeConnections.remove(0);
					pendingSize = activeConnections.size();
				}
			}
		}
	}

}
