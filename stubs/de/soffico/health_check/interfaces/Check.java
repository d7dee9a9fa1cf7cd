// Small working replacement for the outside health-check engine (not available): one check, built
// from its definition, that measures its value and compares it with its thresholds.
package de.soffico.health_check.interfaces;

import emds.epi.decl.server.health_check.data.CheckData;
import emds.epi.decl.server.health_check.data.Result;

public interface Check {

	CheckData getCheckData();

	/**
	 * Runs the check once.
	 *
	 * @param records the number of records listed as causer of a warning or error
	 */
	Result execute(int records) throws Exception;
}
