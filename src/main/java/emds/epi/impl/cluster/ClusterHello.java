/*
 * Transient cluster command whose serveMethod returns the constant OK without doing other work,
 * and which asks for an exception when its node is missing.
 */
package emds.epi.impl.cluster;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.cluster.TransientClusterCommand;

public class ClusterHello extends TransientClusterCommand<String>
{
   private static final long serialVersionUID = 1L;

   public static final String SUCCESS_RESULT = "OK";
   
   @Override
   public String serveMethod() throws EpiBaseException
   {
      return SUCCESS_RESULT;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean wantExceptionOnMissingNode()
   {
      return true;
   }
}
