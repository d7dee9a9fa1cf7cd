package emds.epi.decl.server.health_check.data;

/**
 * A check of a file or folder: the count ("count") or size in bytes ("size") of the files that
 * match the pattern, and whether the path can be written.
 */
public class FileCheckData extends CheckData {

	private static final long serialVersionUID = 1L;

	private final String path;
	private final String checkParameter;
	private final boolean writeAble;
	private final String executionType;

	/**
	 * @param checkParameter the pattern (glob) of the files of a folder, empty for all
	 * @param writeAble true when the path must be writable
	 * @param executionType "count" or "size"
	 */
	public FileCheckData(String id, String de_description, String en_description, Operator operator, ThresholdType threshold,
			String warningThreshold, String errorThreshold, String en_solution, String de_solution, String path, String checkParameter,
			boolean writeAble, String executionType) {
		super(id, CheckType.FileCheck, de_description, en_description, operator, threshold, warningThreshold, errorThreshold,
				en_solution, de_solution, null);
		this.path = path;
		this.checkParameter = checkParameter;
		this.writeAble = writeAble;
		this.executionType = executionType;
	}

	public String getPath() {
		return path;
	}

	public String getCheckParameter() {
		return checkParameter;
	}

	public boolean isWriteAble() {
		return writeAble;
	}

	public String getExecutionType() {
		return executionType;
	}
}
