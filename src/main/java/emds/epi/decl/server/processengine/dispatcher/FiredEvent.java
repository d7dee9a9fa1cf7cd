/*
 * Serializable event from an inbound channel. Sender, node, response flag, quality of service and
 * payload are fixed at construction. Only the user info changes afterwards, through setUserInfo.
 */
package emds.epi.decl.server.processengine.dispatcher;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.server.security.UserInfo;

import java.io.Serializable;

/**
 * An event an inbound channel received: its sender (the channel's qualified name), the node that
 * received it and its content.
 */
public class FiredEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String sender;

	private final String nodeID;

	private final boolean wantResponse;

	private final QualityOfService qualityOfService;

	private final Serializable payload;

	/**
	 * The only mutable field: it is null until setUserInfo is called, because the constructor does
	 * not take it.
	 */
	private UserInfo userInfo;

	public FiredEvent(String sender, String nodeID, boolean wantResponse, QualityOfService qualityOfService,
			Serializable payload) {
		this.sender = sender;
		this.nodeID = nodeID;
		this.wantResponse = wantResponse;
		this.qualityOfService = qualityOfService;
		this.payload = payload;
	}

	public String getSender() {
		return sender;
	}

	public String getNodeID() {
		return nodeID;
	}

	/**
	 * True when the channel expects an answer to this event.
	 */
	public boolean wantResponse() {
		return wantResponse;
	}

	public QualityOfService getQualityOfService() {
		return qualityOfService;
	}

	public Serializable getPayload() {
		return payload;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}
}
