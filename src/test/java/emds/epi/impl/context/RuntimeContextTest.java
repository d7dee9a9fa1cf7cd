/*
 * Tests RuntimeContext transactions against the test server's database. One helper inserts a
 * counter row inside a context that has a registered TransactionAdapter member, then commits or
 * rolls back. Another helper counts the rows of a category in a separate read context. Together
 * they show whether the work was kept and how the member was driven: commit or rollback followed
 * by close, the member's protocol state, a nested context joining the outer transaction, and a
 * vetoed commit leading to a rollback.
 */
package emds.epi.impl.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;

import emds.epi.impl.TestServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

public class RuntimeContextTest {

    /**
     * Inserts a counter row in a context that it commits or rolls back.
     *
     * @return the member's protocol state after the context's close
     */
    private static int insertCounter(String category, boolean commit, TransactionAdapter member) throws Exception {
        // Inside an open outer context this one joins it, so committing the handle then leaves the
        // member open.
        RuntimeContextHandle handle = RuntimeContext.createContext(false);
        try {
            // The member is registered before the work so that it takes part in the vote and in
            // the commit or rollback.
            RuntimeContext.obtainContext().registerMember(member);
            Connection connection = RuntimeContext.obtainContext().getContextObject(RuntimeContext.DATABASECONTEXT, Connection.class);
            PreparedStatement insert = connection.prepareStatement(
                    "insert into ORC_SEQUENCE_COUNTER(SCO_COUNTER,SCO_CATEGORY) values(?,?)");
            // The counter value is arbitrary; the category keeps each test's rows apart.
            insert.setLong(1, 7);
            insert.setString(2, category);
            insert.execute();
            insert.close();
            if (commit) {
                handle.commit();
            } else {
                handle.rollback();
            }
        } finally {
            // Closing always runs, and the state is read only afterwards, once the member has seen
            // the whole protocol.
            handle.close();
        }
        return member.getProtocollState();
    }

    private static int count(String category) throws Exception {
        // A separate named context, so the count sees only data committed by the other contexts.
        RuntimeContextHandle handle = RuntimeContext.createContext("monitor", true);
        try {
            PreparedStatement select = RuntimeContext.obtainContext().getContextObject(Connection.class)
                    .prepareStatement("select count(*) from ORC_SEQUENCE_COUNTER where SCO_CATEGORY = ?");
            select.setString(1, category);
            ResultSet result = select.executeQuery();
            // count(*) always returns exactly one row.
            result.next();
            int count = result.getInt(1);
            select.close();
            return count;
        } finally {
            handle.close();
        }
    }

    @Test
    public void commitKeepsAndRollbackDropsTheWork() throws Exception {
        // Makes sure the test server is running before any context is created.
        TestServer.get();
        final StringBuilder seen = new StringBuilder();
        // The same member serves both inserts; its protocol state moves from commit to rollback
        // between them.
        TransactionAdapter member = new TransactionAdapter() {
            public void commit() {
                seen.append("commit ");
            }

            public void rollback() {
                seen.append("rollback ");
            }

            public void close() {
                seen.append("close:" + getProtocollState() + " ");
            }
        };
        assertEquals(TransactionAdapter.STATE_COMMITTED, insertCounter("ctx.committed", true, member));
        assertEquals(1, count("ctx.committed"));
        assertEquals(TransactionAdapter.STATE_ROLLED_BACK, insertCounter("ctx.rolledback", false, member));
        assertEquals(0, count("ctx.rolledback"));
        // close runs after commit or rollback and already sees the new state: 1 after the commit
        // and 2 after the rollback.
        assertEquals("commit close:1 rollback close:2 ", seen.toString());
    }

    @Test
    public void aNestedContextJoinsTheOuterTransaction() throws Exception {
        TestServer.get();
        RuntimeContextHandle outer = RuntimeContext.createContext(false);
        TransactionAdapter veto = new TransactionAdapter() {
            public void voteCommit() throws EpiBaseException {
                throw new TechnicalException("veto", false);
            }
        };
        try {
            Connection connection = RuntimeContext.obtainContext().getContextObject(Connection.class);
            // The inner commit requested by the helper does not reach the member, which stays
            // open, and the same connection is shared.
            assertEquals(TransactionAdapter.STATE_OPEN, insertCounter("ctx.nested", true, veto));
            assertSame(connection, RuntimeContext.obtainContext().getContextObject(Connection.class));
            // Committing the outer context asks the member to vote, and its veto surfaces here as
            // the TechnicalException.
            outer.commit();
            fail();
        } catch (TechnicalException expected) {
            assertEquals("veto", expected.getMessage());
        } finally {
            outer.close();
        }
        // The veto rolled back the whole outer transaction, including the nested insert, and left
        // no context active.
        assertEquals(TransactionAdapter.STATE_ROLLED_BACK, veto.getProtocollState());
        assertEquals(0, count("ctx.nested"));
        assertFalse(RuntimeContext.isActive());
    }

    @Test
    public void executeRollsBackAVetoedCommitOnce() throws Exception {
        TestServer.get();
        final StringBuilder seen = new StringBuilder();
        try {
            // execute runs the action in a new context and commits it; the veto must cause exactly
            // one rollback callback before the exception reaches the caller.
            RuntimeContext.execute(() -> RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
                public void voteCommit() throws EpiBaseException {
                    throw new TechnicalException("veto", false);
                }

                public void rollback() {
                    seen.append("rollback ");
                }
            }));
            fail();
        } catch (TechnicalException expected) {
            assertEquals("veto", expected.getMessage());
        }
        assertEquals("rollback ", seen.toString());
    }
}
