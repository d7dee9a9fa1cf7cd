package emds.epi.impl.health_check;

import de.soffico.health_check.interfaces.Check;
import de.soffico.health_check.interfaces.HCView;
import de.soffico.health_check.model.ResultList;

import emds.epi.decl.server.health_check.data.CheckData;
import emds.epi.decl.server.health_check.data.Result;
import emds.epi.decl.server.health_check.data.ResultType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

/**
 * Class which contains the behaviour of the HealthCheck View.
 * For more informations to the Methods, look into the HCView-class too.
 */
public class HcViewFromOrc implements HCView {

	private List<CheckData> resultList;
	private List<String> exceptionList;
	private String language;

	/**
	 * Constructor which sets the given language
	 * 
	 * @param language
	 */
	public HcViewFromOrc(String language) {
		this.language = language;
		this.exceptionList = new ArrayList<String>();
	}

	/**
	 * Method which is unused in this implementation
	 */
	public void addCheck(Check c) {
		// no need to add a check
	}

	/**
	 * Method which is unused in this implementation
	 */
	public void showChecks() {
		// Checks will be shown in the overview, so nothing has to happen here
	}

	/**
	 * Method which shows the given list.
	 */
	public void showResultList(ResultList list) {
		List<CheckData> resList = list.getResultList();
		printResultListElem(resList.get(resList.size() - 1));
	}

	/**
	 * Method which prints the Result string 
	 * 
	 * @param check
	 */
	private void printResultListElem(CheckData check) {
		ResultType res = check.getResult().getResultType();
		StringBuffer buffer = new StringBuffer();
		if (res == ResultType.failure) {
			buffer.append("Failure \nCheck:" + check.getID() + "\nMessage: " + check.getResult().getExceptionMessage() + "\n\n");
		} else {
			printResultListToBuffer(check, buffer);
		}
		check.getResult().setResultString(buffer.toString());
	}

	/**
	 * Method which makes a Resultstring with all informations
	 * 
	 * @param check
	 * @param buffer
	 */
	private void printResultListToBuffer(CheckData check, StringBuffer buffer) {
		Result result = check.getResult();
		ResultType resultType = result.getResultType();
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy HH:mm");
		buffer.append("Executed check: " + "\n" + "ID: " + check.getID() + "\n" + "description: " + ((this.language.equalsIgnoreCase("en")) ? check.getEn_description() : check.getDe_description()) + "\n" + "duration: " + result.getDuration() + " ms\n" + "start: "
				+ sdf.format(result.getStart()) + "\n" + "end: " + sdf.format(result.getEnd()) + "\n" + "result value: " + result.getResultValue() + "\n" + "result: " + resultType.toString() + "\n");
		printOnWarningOrError(resultType, check, buffer);
		buffer.append("\n");
	}

	/**
	 *  Method which makes some changes on the Resultstring, if a Check has not successfully executed
	 * 
	 * @param resultType
	 * @param check
	 * @param buffer
	 */
	private void printOnWarningOrError(ResultType resultType, CheckData check, StringBuffer buffer) {
		if (!resultType.equals(ResultType.success)) {
			buffer.append("solution: " + ((this.language.equalsIgnoreCase("en")) ? check.getEn_solution() : check.getDe_solution()) + "\n" + "causer:\n" + check.getResult().getCauseResult() + "\n");
		}
	}

	/**
	 * Method which handles the exception
	 */
	public void handleException(Exception e, String message) {
		this.exceptionList.add(message + "\n" + Arrays.toString(e.getStackTrace()));
	}

	/**
	 * Method which keeps the result list of the given ResultList and prints its last element.
	 */
	@SuppressWarnings("rawtypes")
	public void update(Observable list, Object o) {
		if (o instanceof ResultList) {
			ResultList resList = (ResultList) o;
			this.resultList = resList.getResultList();
			printResultListElem(this.resultList.get(this.resultList.size() - 1));
		}
	}

	/**
	 * Method which is unused in this implementation
	 */
	public void startCheckLoading() {

	}

	/**
	 * Method which is called, when the HealthCheckExecution starts.
	 * It clears the Resultlist
	 */
	public void startExecution() {
		if (this.resultList != null) {
			this.resultList.clear();
		}
	}

	/**
	 * 
	 * Method which returns a copy of the Resultlist
	 * 
	 * @return resultList
	 */
	public List<CheckData> getResultList() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bos);
			out.writeObject(this.resultList);
			out.flush();
			out.close();
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));

			@SuppressWarnings("unchecked")
			List<CheckData> dataList = (List<CheckData>) in.readObject();
			if (dataList == null) {
				throw new Exception();
			}
			return dataList;
		} catch (Exception e) {
			return new ArrayList<CheckData>();
		}
	}

	/**
	 * Method which returns the ExceptionList
	 * 
	 * @return exceptionList
	 */
	public List<String> getExceptionList() {
		return this.exceptionList;
	}

	/**
	 * Method which has no functionality
	 */
	public void reloadChecks() {
		// UNUSED
	}

	/**
	 * Method which is unused in this implementation
	 */
	@Override
	public void startCheckExecution(String id) {
		// UNUSED
	}

	/**
	 * Method which is unused in this implementation
	 */
	@Override
	public void endExecution() {
		// UNUSED
	}

	/**
	 * Method which is unused in this implementation
	 */
	@Override
	public String getFullString() {
		// UNUSED
		return null;
	}

}
