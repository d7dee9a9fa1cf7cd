package emds.epi.impl.cluster;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.cluster.ClusterCommand;
import emds.epi.impl.util.ResourceHelper;
import emds.util.LocalizedStringRepository;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Represents a specific connection from a client node to a remote node. The connection is tied to its owning {@link CommunicationNode}.<br>
 * The {@link ClusterConnection} has logical close contract. <br>
 * <p>
 * The following order has to be respected to really close a {@link ClusterConnection}:<br>
 * <ol>
 * <li>The serving of streams is OK or NOK.</li>
 * <li>The logical connection is closed via {@link #close()}</li>
 * <li>The physical connection is closed via {@link #release()}</li>
 * </ol>
 *
 */
public class ClusterConnection
{
   /** Owner instance used for having the relation to the node */
   private CommunicationNode owner;

   /** The output stream might be reused */
   private ObjectOutputStream output;

   /** The input stream might me reused */
   private ObjectInputStream input;

   /** The connected socket */
   private Socket socket;

   /**
    * Ctor
    * @param owner instance that created the connection.
    */
   public ClusterConnection(final CommunicationNode owner)
   {
      super();

      this.owner = owner;
   }

   /**
    * Opens the socket and streams if not already connected.
    * @throws IOException If something goes wrong.
    */
   public void connect() throws IOException
   {
      if (socket == null)
      {
         InetSocketAddress adr = new InetSocketAddress(owner.getNodeInfo().getIp(), owner.getNodeInfo().getPort());
         socket = new Socket();
         socket.connect(adr, 5000);

         socket.setSoTimeout(owner.getTcpTimeout());
         output = new ObjectOutputStream(socket.getOutputStream());
         input = new ObjectInputStream(socket.getInputStream());
      }
   }

   /**
    * @return The NodeId of the remote node that is accesses.
    */
   public String getNodeId()
   {
      return owner.getNodeId();
   }

   /**
    * Send the command to the server and check the acknowledgement.
    * @param command The command that should be sent. This is the first step on the server side.
    * @throws IOException On I/O errors.
    * @throws ClassNotFoundException if the result does not match to the given class.
    * @throws TechnicalException An wrapper for service error.
    */
   public void writeCommand(final ClusterCommand command) throws IOException, ClassNotFoundException, TechnicalException
   {
      output.writeObject(command);
      output.flush();
      output.reset();

      checkAck();
   }

   /**
    * Serve an pending objects from the stream; a failure of the remote node is returned as its
    * {@link ClusterError}
    * @param <T> The template-Type
    * @param resultClass The class used as return type
    * @return The result object
    * @throws IOException On I/O errors.
    * @throws ClassNotFoundException if the result does not match to the given class.
    */
   public <T> T readObject(final Class<T> resultClass) throws IOException, ClassNotFoundException
   {
      String result = input.readUTF();
      while (result.equals("PENDING"))
      {
         result = input.readUTF();
      }

      if (result.equals("ERRWITHEXCEPT"))
      {
         // the command failed on the remote node, which closes the connection
         ClusterError error = (ClusterError) input.readObject();
         release();
         return resultClass.cast(error);
      }

      if (!result.equals("DONE"))
      {
         throw new IOException("Invalid protocoll sequence");
      }

      Object data = input.readObject();
      if (resultClass.isInstance(data))
      {
         output.writeUTF("ACK");
      }
      else
      {
         output.writeUTF("ERR");
      }
      output.flush();
      output.reset();

      return resultClass.cast(data);
   }

   /**
    * Check the result of the last executed command
    * @throws IOException On I/O errors.
    * @throws ClassNotFoundException if the result does not match to the given class.
    * @throws TechnicalException An wrapper for service error.
    */
   private void checkAck() throws IOException, ClassNotFoundException, TechnicalException
   {
      String ack = input.readUTF();
      if (!ack.equalsIgnoreCase("ACK"))
      {
         if (ack.equals("ERRWITHEXCEPT"))
         {
            ClusterError error = (ClusterError) input.readObject();
            throw new TechnicalException(error.getMessage(), true);
         }

         throw new TechnicalException(
               LocalizedStringRepository.get("exception.invalid_communication_state"), true);
      }

   }

   /**
    * Send the command to the server and check the acknowledgement.
    * @param command The command that should be sent. This is the first step on the server side.
    * @throws IOException On I/O errors.
    * @throws ClassNotFoundException if the result does not match to the given class.
    * @throws TechnicalException An wrapper for service error.
    */
   public void sendCommand(final String command) throws IOException, ClassNotFoundException, TechnicalException
   {
      output.writeUTF(command);
      output.flush();
      output.reset();

      checkAck();
   }

   /**
    * Finish the communication IO.
    */
   public void giveBack()
   {
      owner.releaseClusterConnection(this);
   }

   /**
    * Close the logical connection and give it back to the communication node.
    * @throws ClassNotFoundException
    * @throws IOException
    * @throws TechnicalException
    */
   public void close() throws TechnicalException, IOException, ClassNotFoundException
   {
      sendCommand("CLOSE");

      // give back to the communication node
      giveBack();
   }

   /**
    * Finish the communication IO.
    */
   public void softRelease()
   {
      try
      {
         sendCommand("CLOSE");
      }
      catch (Exception e)
      {
         // ignore
      }

      // give back to the communication node
      giveBack();
   }

   /**
    * Close the streams and the socket of this {@link ClusterConnection}
    */
   public void release()
   {
      ResourceHelper.close(input);
      ResourceHelper.close(output);
      ResourceHelper.close(socket);

      input = null;
      output = null;
      socket = null;
   }

}
