package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.server.communicationengine.data.AdapterState;

import javax.xml.namespace.QName;

/**
 * An instance of a channel's adapter class, which has a public no-argument constructor. It may
 * have the public static hooks onDeploy, onUnDeploy and onReDeploy taking the Channel.
 */
public interface ChannelInstance {

	void setName(QName channelName);

	QName getName();

	void init(Channel channel) throws EpiBaseException;

	void start() throws EpiBaseException;

	void stop() throws EpiBaseException;

	void reConfigure(Channel channel) throws EpiBaseException;

	void resetAdapterState();

	/**
	 * @return the instance's details and last error
	 */
	AdapterState getState();
}
