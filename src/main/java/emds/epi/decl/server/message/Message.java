package emds.epi.decl.server.message;

import java.io.Serializable;

/**
 * A message held by the message store.
 */
public interface Message extends Serializable {

    String getMessageID();
}
