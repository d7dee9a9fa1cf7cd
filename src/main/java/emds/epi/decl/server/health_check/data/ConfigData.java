package emds.epi.decl.server.health_check.data;

import java.io.Serializable;

/**
 * The settings of the health checks: records listed as causer, language, timeout of a check (ms).
 */
public class ConfigData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int numberOfRecords;
	private final String language;
	private final int timeout;

	public ConfigData(int numberOfRecords, String language, int timeout) {
		this.numberOfRecords = numberOfRecords;
		this.language = language;
		this.timeout = timeout;
	}

	public int getNumberOfRecords() {
		return numberOfRecords;
	}

	public String getLanguage() {
		return language;
	}

	public int getTimeout() {
		return timeout;
	}
}
