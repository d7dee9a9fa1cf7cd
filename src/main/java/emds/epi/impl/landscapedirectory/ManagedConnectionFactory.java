package emds.epi.impl.landscapedirectory;

import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.ConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeCleanup;
import emds.epi.decl.server.landscape.TransactionFactory;

/**
 * Manages a pair of {@link ConnectionFactory} objects - one for use 
 * inside a transaction, the other for other cases
 */
public class ManagedConnectionFactory {
	
	/** {@link Reference} to the landscape-object which owns the connections opened with this connection factory */
	private Reference<?> owner;
	
	/** Connection factory for use outside a transaction */
	private ConnectionFactory nonXAFactory;
	
	/** Connection factory for use within a transaction */ 
	private ConnectionFactory xaFactory;

	/**
	 * xaFactory may be null; getConnectionFactory then always returns nonXAFactory.
	 */
	public ManagedConnectionFactory(
		Reference<?> owner,
		ConnectionFactory nonXAFactory,
		ConnectionFactory xaFactory)
	{
		super();
		this.nonXAFactory = nonXAFactory;
		this.xaFactory = xaFactory;
		this.owner = owner;
	}

	/**
	 * @see #owner
	 */
	public Reference<?> getOwner() {
		return owner;
	}

	public ConnectionFactory getNonXAFactory() {
		return nonXAFactory;
	}

	public ConnectionFactory getXaFactory() {
		return xaFactory;
	}
	
	/**
	 * Either returns the XA-Factory or the non-XA-Factory depending on the current transaction state
	 * of the calling thread. If a transaction is active, the XA-Factory is returned, if no XA-Factory 
	 * is available by the underlying landscape-object, the non-XA-Factory is returned (no other choice).
	 */
	public ConnectionFactory getConnectionFactory() {
		// The registry is asked on every call, so the choice follows the transaction that is
		// active at that moment.
		TransactionFactory transactionFactory =
			ServiceRegistry.getServiceInstance("TransactionFactory", TransactionFactory.class);
		if ((transactionFactory.getActiveTransaction() != null) && (xaFactory != null)) {
			return xaFactory;
		}
		return nonXAFactory;
	}
	
	/**
	 * Returns true, if one of the factories is a {@link LandscapeCleanup}.
	 */
	public boolean needsDelayedRelease() {
		// instanceof is false for null, so a missing factory never asks for delayed release.
		if (xaFactory instanceof LandscapeCleanup) {
			return true;
		}
		if (nonXAFactory instanceof LandscapeCleanup) {
			return true;
		}
		return false;
	}

	
}
