/*
 * A daemon thread wakes every waitTime milliseconds, or when shutdown notifies it, and then
 * processes the record log and checks KPI aging. Shutdown stops the loop, waits up to two seconds
 * for the thread, and then processes the record log once more on the caller's thread.
 */
package emds.epi.impl.kpi;

import emds.util.LogHelper;

public class KpiBackgroundHandler extends Thread {

	private KpiServiceImpl kpiService;
	private long waitTime;
	private volatile boolean running;


	public KpiBackgroundHandler(KpiServiceImpl kpiService, long waitTime) {
		super();
		this.kpiService = kpiService;
		this.waitTime = waitTime;
		this.running = true;
		this.setDaemon(true);
	}

	public String getDescription() {
		return "Handler for kpi background jobs";
	}

	@Override
	public void run() {
		setName(KpiBackgroundHandler.class.getSimpleName());
		while (running) {
			try {
				synchronized (this) {
					wait(this.waitTime);
				}
				// Checked right after waking, so a shutdown notify ends the loop without another
				// processing round.
				if (!running)
					return;
			} catch (InterruptedException e) {
				continue;
			}
			kpiService.processRecordLog();
			kpiService.checkKpiAging();

		}

	}

	public String getIdentifier() {
		return "KpiLogHandler";
	}

	public boolean reExecuteOnError() {
		return false;
	}

	public void shutdown() {
		running = false;
		synchronized (this) {
			notify();
		}

		try {
			join(2000);
			if (this.isAlive()) {
				LogHelper
						.logError("The Tcp-Worker-Thread didn't react to the stop request within 2000 ms ");
			}
		} catch (InterruptedException e) {

		}

		kpiService.processRecordLog();

	}

}
