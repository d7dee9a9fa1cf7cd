package emds.epi.decl.server.processengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.Service;

import javax.xml.namespace.QName;

/**
 * The process engine ("ProcessEngine"): runs the process models of the deployed scenarios.
 */
public interface ProcessEngine extends Service {

    /**
     * @return the deployed model of that qualified name, null when there is none
     */
    ProcessModell getProcessModell(QName name) throws EpiBaseException;
}
