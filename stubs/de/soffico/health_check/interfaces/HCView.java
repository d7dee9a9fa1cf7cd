// Small working replacement for the outside health-check engine (not available): an observer of a
// check list. It is told of the checks loaded and of each execution; update() hands it the result list
// after each check that ran.
package de.soffico.health_check.interfaces;

import java.util.Observer;

@SuppressWarnings("deprecation")
public interface HCView extends Observer {

	void startCheckLoading();

	void addCheck(Check check);

	void showChecks();

	void startExecution();

	void startCheckExecution(String id);

	/**
	 * A check failed to run.
	 */
	void handleException(Exception e, String message);

	void endExecution();

	String getFullString();
}
