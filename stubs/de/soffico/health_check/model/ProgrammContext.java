// Small working replacement for the outside health-check engine (not available): holds the settings
// of the process, read by each run of the checks.
package de.soffico.health_check.model;

public class ProgrammContext {

	private static final ProgrammContext context = new ProgrammContext();

	private volatile Configuration config;

	public static ProgrammContext getContext() {
		return context;
	}

	public Configuration getConfig() {
		return config;
	}

	public void setConfig(Configuration config) {
		this.config = config;
	}
}
