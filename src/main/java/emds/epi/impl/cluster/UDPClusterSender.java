/*
 * Sends one cluster command to a single host as a single UDP datagram and does not wait for any
 * reply.
 */
package emds.epi.impl.cluster;

import emds.epi.decl.server.cluster.TransientClusterCommand;
import emds.util.LogHelper;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * cluster send handler
 * 
 *
 */
public class UDPClusterSender {

	/**
	 * send the command to the server
	 * 
	 * @param target target server
	 * @param port target port
	 * @param command command
	 */
	public void sendClusterCommand(String target, int port, TransientClusterCommand<?> command) {
	    DatagramSocket aSocket = null;
	    InetAddress aHost = null;
	    byte[] msg = null;
	    try {
	        aHost = InetAddress.getByName(target);
	        aSocket = new DatagramSocket();

	        // Java object serialization turns the command into bytes, so the command and
	        // everything it refers to must be serializable, and the whole result must fit in one
	        // datagram.
	        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            ObjectOutput objectOut = new ObjectOutputStream(byteOut);
            objectOut.writeObject(command);
            objectOut.close();
            msg = byteOut.toByteArray();

            DatagramPacket request = new DatagramPacket(msg, msg.length, aHost, port);
	        aSocket.send(request);
	        aSocket.close();
	      } catch (Exception e) {
	    	  LogHelper.logError("Cluster: UDPClusterSender: ", e);
	      } finally {
	    	  if (aSocket != null) {
	    		  aSocket.close();
	    	  }
	      }
	}
}
