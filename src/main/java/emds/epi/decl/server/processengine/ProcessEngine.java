package emds.epi.decl.server.processengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;

import java.util.Set;

import javax.xml.namespace.QName;

/**
 * The process engine ("ProcessEngine"): runs the process models of the deployed scenarios.
 */
public interface ProcessEngine extends Service {

    /**
     * @return the deployed model of that qualified name, null when there is none
     */
    ProcessModell getProcessModell(QName name) throws EpiBaseException;

    /**
     * @return the recipients of the queued work items that come from or go to channels
     */
    Set<String> getWorkitemsForAdapterOperstions();

    /**
     * Takes an event that an inbound channel received.
     */
    void processExternalEvent(FiredEvent event) throws EpiBaseException;
}
