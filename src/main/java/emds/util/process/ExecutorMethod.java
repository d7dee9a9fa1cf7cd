package emds.util.process;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * The work done for each element of a parallel iteration.
 */
public interface ExecutorMethod<T> {

	/**
	 * @param position the element's index in the list
	 */
	void execute(T element, int position) throws EpiBaseException;

	/**
	 * @return true to start no further element
	 */
	boolean wantAbort();
}
