// Small working replacement for the outside health-check engine (not available): the settings a run
// of the checks reads. This replacement uses the number of records listed as causer and the timeout
// of a check; the clean-up settings and the language are taken but not used.
package de.soffico.health_check.model;

public class Configuration {

	private final int numberOfRecords;
	private final int timeout;

	/**
	 * @param timeout the time a check may run, in milliseconds
	 */
	public Configuration(int processCleanup, String processLimit, int messageCleanup, String messageLimit, int numberOfRecords,
			String language, int systemCleanup, int timeout) {
		this.numberOfRecords = numberOfRecords;
		this.timeout = timeout;
	}

	public int getNumberOfRecords() {
		return numberOfRecords;
	}

	public int getTimeout() {
		return timeout;
	}
}
