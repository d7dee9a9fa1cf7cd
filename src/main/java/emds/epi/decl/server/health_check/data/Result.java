package emds.epi.decl.server.health_check.data;

import java.io.Serializable;
import java.util.Date;

/**
 * The result of one run of a check: its outcome, the measured value, what caused a warning or
 * error, the message of a failure, and the text the view makes of it.
 */
public class Result implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ResultType resultType;
	private final String resultValue;
	private final String causeResult;
	private final String exceptionMessage;
	private final Date start;
	private final Date end;
	private String resultString;
	private int ex_id;

	public Result(ResultType resultType, String resultValue, String causeResult, String exceptionMessage, Date start, Date end) {
		this.resultType = resultType;
		this.resultValue = resultValue;
		this.causeResult = causeResult;
		this.exceptionMessage = exceptionMessage;
		this.start = start;
		this.end = end;
	}

	public ResultType getResultType() {
		return resultType;
	}

	public String getResultValue() {
		return resultValue;
	}

	public String getCauseResult() {
		return causeResult;
	}

	public String getExceptionMessage() {
		return exceptionMessage;
	}

	public Date getStart() {
		return start;
	}

	public Date getEnd() {
		return end;
	}

	/**
	 * @return the run's duration in milliseconds
	 */
	public long getDuration() {
		return end.getTime() - start.getTime();
	}

	public String getResultString() {
		return resultString;
	}

	public void setResultString(String resultString) {
		this.resultString = resultString;
	}

	/**
	 * The execution the result was stored with.
	 */
	public void setEx_id(int ex_id) {
		this.ex_id = ex_id;
	}
}
