/*
 * Stub MasterCallback that prints the name of each callback to standard error and ends the whole
 * JVM with status 0 as soon as master work is requested.
 */
package emds.epi.impl.cluster;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.cluster.MasterCallback;
import emds.util.LocalizedStringRepository;

/**
 * test implementation for a master callback use as {@link MasterCallback}
 * 
 * 
 */
public class TestMasterCallback extends MasterCallback {

	@Override
	public void beforeContextRollback(Exception ex)
			throws EpiBaseException {
		System.err.println("beforeContextRollback");
	}

	@Override
	public void afterContextRollback(Exception ex)
			throws EpiBaseException {
		System.err.println("afterContextRollback");
	}

	@Override
	public void executeMaster() throws EpiBaseException {
		// System.exit stops every thread in the process, so no caller gets the exception on the
		// next line.
		System.err.println("executeMaster");
		System.exit(0);
		throw new TechnicalException(LocalizedStringRepository.get("exception.simple_test"), false);
	}

}
