/*
 * Answers synchronous channel calls: serveMethod checks the started flag and the order parameter
 * under the instance lock and counts the call, then builds the reply map outside the lock. init
 * and reConfigure do nothing, so the channel's configuration has no effect on replies.
 */
package sample.channel;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.server.communicationengine.OutboundChannel;
import emds.epi.decl.server.communicationengine.data.AdapterDetailList;
import emds.epi.decl.server.communicationengine.data.AdapterState;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * Adapter of the channel type REPLY: answers a call with "order" by "reply" = "accepted (order)";
 * a call without an order, or while stopped, fails. Its deployment hooks are logged (logger
 * sample.channel).
 */
public class ReplyOutboundChannel implements OutboundChannel {

	private static final Logger logger = Logger.getLogger("sample.channel");

	private QName name;
	/**
	 * Volatile because start and stop set it without locking.
	 */
	private volatile boolean started;
	/**
	 * calls and lastError are guarded by the instance lock.
	 */
	private long calls;
	private String lastError;

	public static void onDeploy(Channel channel) {
		logger.info("onDeploy " + channel.getReference());
	}

	public static void onUnDeploy(Channel channel) {
		logger.info("onUnDeploy " + channel.getReference());
	}

	public static void onReDeploy(Channel channel) {
		logger.info("onReDeploy " + channel.getReference());
	}

	public void init(Channel channel) {
	}

	public void reConfigure(Channel channel) {
	}

	public void setName(QName name) {
		this.name = name;
	}

	public QName getName() {
		return name;
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}

	public synchronized void resetAdapterState() {
		calls = 0;
		lastError = null;
	}

	public synchronized AdapterState getState() {
		AdapterDetailList details = new AdapterDetailList();
		details.addAdapterDetail("Calls", "Answered", calls);
		AdapterState state = new AdapterState();
		state.setDetailInfo(details.getData());
		state.setLastError(lastError);
		return state;
	}

	public Map<String, Object> serveMethod(Map<String, Object> parameters, boolean optimizeForMassData) throws EpiBaseException {
		synchronized (this) {
			// A null order fails like a missing one. The stopped case is checked first, so a
			// stopped channel reports being stopped even when there is no order; a started channel
			// given an empty map records "no order".
			if (!started || parameters.get("order") == null) {
				lastError = started ? "no order" : "the channel " + name + " is stopped";
				throw new TechnicalException(lastError, false);
			}
			// Only calls that passed both checks are counted, before the reply is built.
			calls++;
		}
		Map<String, Object> result = new HashMap<String, Object>();
		// Plain string concatenation, so an order of 7 gives "accepted 7".
		result.put("reply", "accepted " + parameters.get("order"));
		return result;
	}

	public boolean supportsGlobalTransaction() {
		return false;
	}
}
