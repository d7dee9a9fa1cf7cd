package emds.util.process;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs a method for each element of a list on several threads.
 */
public class ParallelIteration {

	private static final Logger logger = Logger.getLogger("emds.runtime");

	/**
	 * Runs the method for the elements in list order on at most parallelism threads, until the
	 * elements are done or the method wants to abort, and waits for the threads to end.
	 *
	 * @return the elements whose run failed
	 */
	public static <T> List<T> executionInParallel(int parallelism, final List<T> elements, final ExecutorMethod<T> method) {
		final List<T> failed = Collections.synchronizedList(new ArrayList<T>());
		final AtomicInteger next = new AtomicInteger();
		Runnable worker = new Runnable() {
			public void run() {
				int position;
				while (!method.wantAbort() && (position = next.getAndIncrement()) < elements.size()) {
					T element = elements.get(position);
					try {
						method.execute(element, position);
					} catch (Exception e) {
						logger.log(Level.WARNING, "Parallel execution failed for " + element, e);
						failed.add(element);
					}
				}
			}
		};
		List<Thread> threads = new ArrayList<Thread>();
		for (int i = 0; i < Math.min(parallelism, elements.size()); i++) {
			Thread thread = new Thread(worker, "parallel-" + i);
			thread.start();
			threads.add(thread);
		}
		for (Thread thread : threads) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		return new ArrayList<T>(failed);
	}
}
