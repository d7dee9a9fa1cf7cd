/*
 * Wraps an outbound channel to record invocation metrics, passing every other call straight to the
 * wrapped channel. The metrics manager is obtained in init, so init must run before serveMethod.
 * serveMethod reports a start, then either success or an error, around the inner call.
 */
package emds.epi.impl.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.server.communicationengine.ChannelInstance;
import emds.epi.decl.server.communicationengine.DecoratedChannelInstance;
import emds.epi.decl.server.communicationengine.OutboundChannel;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.impl.adapter.comon.KpiChannelFactory;
import emds.epi.impl.adapter.comon.KpiChannelManager;

import java.util.Map;

import javax.xml.namespace.QName;

public class KpiOutboundChannel implements OutboundChannel,
		DecoratedChannelInstance {

	/**
	 * Wrapped channel, also exposed through getInnerChannelInsatnce.
	 */
	private OutboundChannel inner = null;
	/**
	 * Stays null until init has run.
	 */
	private KpiChannelManager kpiManager = null;

	public KpiOutboundChannel(OutboundChannel inner) {
		this.inner = inner;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * emds.epi.decl.server.communicationengine.DecoratedChannelInstance
	 * #getInnerChannelInsatnce()
	 */
	public ChannelInstance getInnerChannelInsatnce() {
		return this.inner;
	}

	public void setName(QName channelName) {
		this.inner.setName(channelName);
	}

	public QName getName() {
		return this.inner.getName();
	}

	/**
	 * The inner channel is initialised first; if that throws, no manager is obtained.
	 */
	public void init(Channel init) throws EpiBaseException {
		this.inner.init(init);
		this.kpiManager = KpiChannelFactory.getOrInit(init);
	}

	public void start() throws EpiBaseException {
		this.inner.start();
	}

	public void stop() throws EpiBaseException {
		this.inner.stop();
	}

	public void reConfigure(Channel init) throws EpiBaseException {
		this.inner.reConfigure(init);
	}

	public void resetAdapterState() {
		this.inner.resetAdapterState();
	}

	public AdapterState getState() {
		return this.inner.getState();
	}

	public Map<String, Object> serveMethod(Map<String, Object> props,
			boolean optimizeForMassData) throws EpiBaseException {
		Map<String, Object> result = null;
		// Set only after both the inner call and onInvocationOk succeed. Example: if the inner
		// call throws, start and error are recorded and the exception propagates. If
		// onInvocationOk itself throws, an error is also recorded.
		boolean wasSuccessfull = false;
		try {
			this.kpiManager.onInvocationStart();
			result = this.inner.serveMethod(props, optimizeForMassData);
			this.kpiManager.onInvocationOk();
			wasSuccessfull = true;
			return result;
		} finally {
			if (!wasSuccessfull) {
				this.kpiManager.onInvocationErr();
			}
		}
	}

	public boolean supportsGlobalTransaction() {
		return this.inner.supportsGlobalTransaction();
	}
}
