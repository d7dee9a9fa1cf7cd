// Small working replacement for the outside health-check engine (not available): the loaded checks.
// An execution runs the chosen checks one after the other, each in a thread of its own that may take
// the configured timeout; a check that throws or times out fails. The views observe the list: they
// are told of the execution's start and end, and get the result list after each check.
package de.soffico.health_check.model;

import de.soffico.health_check.interfaces.Check;
import de.soffico.health_check.interfaces.HCView;

import emds.epi.decl.server.health_check.data.CheckData;
import emds.epi.decl.server.health_check.data.Result;
import emds.epi.decl.server.health_check.data.ResultType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@SuppressWarnings("deprecation")
public class CheckList extends Observable {

	private static final ExecutorService runner = Executors.newCachedThreadPool(task -> {
		Thread thread = new Thread(task, "health-check");
		thread.setDaemon(true);
		return thread;
	});

	private final List<Check> checks = new ArrayList<Check>();
	private final List<HCView> views;

	public CheckList(List<HCView> views) {
		this.views = views;
		for (HCView view : views) {
			addObserver(view);
		}
	}

	/**
	 * A stored check is known by its sql id, another by its id.
	 */
	private static boolean same(CheckData a, CheckData b) {
		return a.getSqlID() != 0 ? a.getSqlID() == b.getSqlID() : a.getID().equals(b.getID());
	}

	private Check find(CheckData data) {
		for (Check check : checks) {
			if (same(data, check.getCheckData())) {
				return check;
			}
		}
		return null;
	}

	public synchronized List<CheckData> getCheckDataList() {
		List<CheckData> list = new ArrayList<CheckData>();
		for (Check check : checks) {
			list.add(check.getCheckData());
		}
		return list;
	}

	public synchronized void addOrReplaceCheck(Check check) {
		Check old = find(check.getCheckData());
		if (old == null) {
			checks.add(check);
		} else {
			checks.set(checks.indexOf(old), check);
		}
	}

	public synchronized void deleteCheck(CheckData data) {
		checks.remove(find(data));
	}

	public synchronized void setEnabled(CheckData data, boolean enabled) {
		Check check = find(data);
		if (check != null) {
			check.getCheckData().setEnable(enabled);
		}
	}

	/**
	 * Runs every enabled check.
	 */
	public ResultList execute() {
		return execute(select(null, true));
	}

	/**
	 * Runs the enabled checks of the given list when isFiltered is "true", else every enabled check.
	 */
	public ResultList executeFiteredList(List<CheckData> filteredList, String isFiltered) {
		return execute(select("true".equalsIgnoreCase(isFiltered) ? filteredList : null, true));
	}

	/**
	 * Runs each of the given checks, enabled or not.
	 */
	public ResultList executeRightClick(List<CheckData> chosen) {
		return execute(select(chosen, false));
	}

	private synchronized List<Check> select(List<CheckData> chosen, boolean justEnabled) {
		List<Check> selected = new ArrayList<Check>();
		for (Check check : checks) {
			boolean wanted = chosen == null;
			for (int i = 0; !wanted && i < chosen.size(); i++) {
				wanted = same(chosen.get(i), check.getCheckData());
			}
			if (wanted && (!justEnabled || check.getCheckData().isEnable())) {
				selected.add(check);
			}
		}
		return selected;
	}

	public synchronized ResultList execute(List<Check> list) {
		Configuration config = ProgrammContext.getContext().getConfig();
		ResultList results = new ResultList();
		for (HCView view : views) {
			view.startExecution();
		}
		for (Check check : list) {
			CheckData data = check.getCheckData();
			for (HCView view : views) {
				view.startCheckExecution(data.getID());
			}
			data.setResult(run(check, config));
			results.getResultList().add(data);
			setChanged();
			notifyObservers(results);
		}
		for (HCView view : views) {
			view.endExecution();
		}
		return results;
	}

	private Result run(Check check, Configuration config) {
		Date start = new Date();
		Future<Result> future = runner.submit(() -> check.execute(config.getNumberOfRecords()));
		Exception failure;
		try {
			return future.get(config.getTimeout(), TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			future.cancel(true);
			failure = new TimeoutException("Check " + check.getCheckData().getID() + " timed out after " + config.getTimeout() + " ms");
		} catch (ExecutionException e) {
			failure = e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			failure = e;
		}
		for (HCView view : views) {
			view.handleException(failure, check.getCheckData().getID());
		}
		String message = failure.getMessage() == null ? failure.toString() : failure.getMessage();
		return new Result(ResultType.failure, null, null, message, start, new Date());
	}
}
