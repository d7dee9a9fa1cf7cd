// Small working replacement for the outside health-check engine (not available): what every check
// does: measure a value, compare it with the error and warning thresholds by the check's operator, and
// on a warning or error list what caused it.
package de.soffico.health_check.model;

import de.soffico.health_check.interfaces.Check;

import emds.epi.decl.server.health_check.data.CheckData;
import emds.epi.decl.server.health_check.data.Operator;
import emds.epi.decl.server.health_check.data.Result;
import emds.epi.decl.server.health_check.data.ResultType;
import emds.epi.decl.server.health_check.data.ThresholdType;

import java.util.Date;

abstract class CheckBase implements Check {

	private final CheckData data;

	CheckBase(CheckData data) {
		this.data = data;
	}

	@Override
	public CheckData getCheckData() {
		return data;
	}

	/**
	 * @param percent true for the percentage of all rows, files or bytes
	 */
	abstract double measure(boolean percent) throws Exception;

	/**
	 * @return at most the given number of the rows or files that the value counts, one a line
	 */
	abstract String causes(int records) throws Exception;

	/**
	 * @return a fault beside the thresholds, which makes the result an error, or null
	 */
	String fault() {
		return null;
	}

	@Override
	public Result execute(int records) throws Exception {
		Date start = new Date();
		double value = measure(data.getThreshold() == ThresholdType.percent);
		String fault = fault();
		ResultType type = fault != null || crossed(value, data.getErrorThreshold()) ? ResultType.error
				: crossed(value, data.getWarningThreshold()) ? ResultType.warning : ResultType.success;
		String causes = null;
		if (type != ResultType.success) {
			causes = (fault == null ? "" : fault + "\n") + causes(records);
		}
		String text = value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
		return new Result(type, text, causes, null, start, new Date());
	}

	private boolean crossed(double value, String threshold) {
		if (threshold == null || threshold.trim().length() == 0) {
			return false;
		}
		double limit = Double.parseDouble(threshold.trim());
		return data.getOperator() == Operator.greater ? value > limit : value < limit;
	}
}
