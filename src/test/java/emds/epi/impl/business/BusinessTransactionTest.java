/*
 * Checks that a business transaction id is recorded per owner. The first check creates the id and
 * a repeat finds it. An owner of another scenario with the same name and id is separate, and
 * undoing lets the id be created again. All of this runs in a runtime context that is committed
 * and then closed.
 */
package emds.epi.impl.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.business.BusinessTransaction;
import emds.epi.decl.server.business.TransactionState;
import emds.epi.impl.TestServer;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

import org.junit.Test;

public class BusinessTransactionTest {

    private static Reference<ScenarioElement> owner(String scenario, String name) {
        // Only the scenario and the name differ between owners in this test; the type "Channel"
        // and the numeric argument stay fixed.
        return new Reference<ScenarioElement>(scenario, "Channel", -1, name);
    }

    @Test
    public void theSameTransactionRunsOncePerOwner() throws Exception {
        TestServer.get();
        BusinessTransaction transactions = ServiceRegistry.getServiceInstance("BusinessTransaction",
                BusinessTransaction.class);
        RuntimeContextHandle handle = RuntimeContext.createContext(false);
        try {
            Reference<ScenarioElement> orders = owner("scenarioA", "orders");
            assertFalse(transactions.isExisting(orders, "tx1"));
            assertEquals(TransactionState.CREATED, transactions.checkBusinessTransaction(orders, "tx1"));
            assertEquals(TransactionState.AVAILABLE, transactions.checkBusinessTransaction(orders, "tx1"));
            assertTrue(transactions.isExisting(orders, "tx1"));
            // The same name and id under scenarioB count as a different owner, so they are created
            // fresh.
            assertEquals(TransactionState.CREATED, transactions.checkBusinessTransaction(owner("scenarioB", "orders"), "tx1"));
            transactions.undoBusinesTransaction(orders, "tx1");
            assertEquals(TransactionState.CREATED, transactions.checkBusinessTransaction(orders, "tx1"));
            handle.commit();
        } finally {
            // Closing in finally releases the context even when an assertion fails before commit.
            handle.close();
        }
    }
}
