/*
 * Draws per-category sequence numbers from the ORC_SEQUENCE_COUNTER table through JDBC.
 * getExternalNextNumber and getCurrentValue work on a connection the caller supplies and leave
 * committing to that caller. getLongIdentifier and getCurrentLongIdentifier borrow the "identity"
 * connection from the database service, call those two methods, commit or roll back, and release
 * the connection. getStringIdentifier builds on getLongIdentifier and pads the number to eighteen
 * digits behind an optional prefix.
 */
package emds.epi.impl.identityservice;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.identityservice.ExtNumberStrategy;
import emds.epi.impl.util.ResourceHelper;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;

/**
 * Implements external sequence counter.
 *
 */
public class NumberStrategyImpl implements ExtNumberStrategy {

    /**
     * The increment is done inside the UPDATE statement rather than as a read followed by a write
     * in Java, so this class needs no lock of its own to combine the two.
     */
    static final String SQL_INCR_VAL = "update ORC_SEQUENCE_COUNTER set SCO_COUNTER = SCO_COUNTER + 1 where SCO_CATEGORY = ?";
    static final String SQL_GET_VAL = "select SCO_COUNTER from ORC_SEQUENCE_COUNTER where SCO_CATEGORY = ?";
    static final String SQL_CREATE_CATEGORY = "insert into ORC_SEQUENCE_COUNTER(SCO_COUNTER,SCO_CATEGORY) values(?,?)";
    final DecimalFormat highValue = new DecimalFormat("000000000000000000");

    @Override
    public String getStrategyName() {
        return "EXT_SEQUENCE";
    }

    @Override
    public boolean isGlobalUnique() {
        return true;
    }

    @Override
    public long getExternalNextNumber(Connection connection, String numberCategory) throws EpiBaseException {
        PreparedStatement incrementStmt = null;
        PreparedStatement selectStmt = null;
        PreparedStatement createCategory = null;
        ResultSet resSet = null;
        try {
            incrementStmt = connection.prepareStatement(SQL_INCR_VAL);
            incrementStmt.setString(1, numberCategory);
            // An update count other than 1 is taken to mean the category row is missing. The row
            // is then inserted with 0 and not incremented, so a new category's first number is 0
            // and the next call returns 1.
            if (incrementStmt.executeUpdate() != 1) {
                // entry does not exist yet
                createCategory = connection.prepareStatement(SQL_CREATE_CATEGORY);
                // create the entry with value 0
                createCategory.setInt(1, 0);
                createCategory.setString(2, numberCategory);
                if (createCategory.executeUpdate() != 1) {
                    // entry couldn't be created
                    throw new TechnicalException(LocalizedStringRepository
                            .get("exception.no_entry_for_number_category_{0}_configured", numberCategory), false);
                }
            }
            // The value is read back on the same connection after the increment, so the query sees
            // this transaction's own update before commit.
            selectStmt = connection.prepareStatement(SQL_GET_VAL);
            selectStmt.setString(1, numberCategory);
            resSet = selectStmt.executeQuery();
            if (!resSet.next()) {
                // no entry present
                throw new TechnicalException(LocalizedStringRepository
                        .get("exception.no_entry_for_number_category_{0}_configured", numberCategory), false);
            }
            return resSet.getLong(1);
        } catch (SQLException e) {
            throw new TechnicalException(LocalizedStringRepository
                    .get("exception.failed_to_compute_next_sequence_value_{0}", numberCategory), e, true);
        } finally {
            // Each handle is passed to close whichever branch ran, so statements that were never
            // prepared reach it as null.
            ResourceHelper.close(resSet);
            ResourceHelper.close(selectStmt);
            ResourceHelper.close(incrementStmt);
            ResourceHelper.close(createCategory);
        }
    }

    @Override
    public long getLongIdentifier(String numberCategory) throws EpiBaseException {
        RuntimeDatabaseService runtimeDatabaseService = ServiceRegistry.getServiceInstance("DatabaseService", RuntimeDatabaseService.class);
        // The connection is obtained outside the try, so a failure here propagates directly and
        // skips the rollback and release below.
        Connection connection = runtimeDatabaseService.getConnection("identity");
        try {
            long result = getExternalNextNumber(connection, numberCategory);
            // The commit ends the transaction holding the incremented or newly inserted row, and
            // it comes only after the value has been read.
            connection.commit();
            return result;
        } catch (Exception e) {
            try {
                // Any failure, including the exceptions thrown for a missing row, undoes the
                // partial update or insert before the error is passed on.
                connection.rollback();
            } catch (SQLException e1) {
                LogHelper.logError("Failed to rollback transaction", e1);
            }
            // EpiBaseException subtypes are rethrown unchanged; anything else, such as a runtime
            // exception, is wrapped in a TechnicalException.
            if (e instanceof EpiBaseException) {
                throw (EpiBaseException) e;
            } else {
                throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_generate_next_number"), e, true);
            }
        } finally {
            // Released after the commit or the rollback whenever a connection was obtained.
            if (connection != null) {
                runtimeDatabaseService.releaseConnection(connection);
            }
        }
    }

    @Override
    public String getStringIdentifier(String category, String prefix) throws EpiBaseException {
        long value = getLongIdentifier(category);

        String ident = null;
        // The shared DecimalFormat is not thread-safe, so formatting runs under its lock, while
        // the database work above runs outside that lock.
        synchronized (highValue) {
            ident = highValue.format(value);
        }
        if (prefix == null) {
            return ident;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(prefix);
        builder.append(ident);
        return builder.toString();
    }

    @Override
    public long getCurrentValue(Connection connection, String numberCategory) throws EpiBaseException {
        PreparedStatement selectStmt = null;
        ResultSet resSet = null;
        try {
            selectStmt = connection.prepareStatement(SQL_GET_VAL);
            selectStmt.setString(1, numberCategory);
            resSet = selectStmt.executeQuery();
            if (!resSet.next()) {
                // Unlike getExternalNextNumber, this method does not create a missing category; it
                // just reports 0, so reading a current value does not write to the table.
                return 0;
            }
            return resSet.getLong(1);
        } catch (SQLException e) {
            throw new TechnicalException(LocalizedStringRepository
                    .get("exception.failed_to_compute_next_sequence_value_{0}", numberCategory), e, true);
        } finally {
            ResourceHelper.close(resSet);
            ResourceHelper.close(selectStmt);
        }
    }

    @Override
    public long getCurrentLongIdentifier(String numberCategory) throws EpiBaseException {
        RuntimeDatabaseService runtimeDatabaseService = ServiceRegistry.getServiceInstance("DatabaseService", RuntimeDatabaseService.class);
        Connection connection = runtimeDatabaseService.getConnection("identity");
        try {
            long result = getCurrentValue(connection, numberCategory);
            // The read-only work follows the same commit, rollback and release pattern as
            // getLongIdentifier.
            connection.commit();
            return result;
        } catch (Exception e) {
            try {
                connection.rollback();
            } catch (SQLException e1) {
                LogHelper.logError("Failed to rollback transaction", e1);
            }
            if (e instanceof EpiBaseException) {
                throw (EpiBaseException) e;
            } else {
                throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_generate_next_number"), e, true);
            }
        } finally {
            if (connection != null) {
                runtimeDatabaseService.releaseConnection(connection);
            }
        }
    }
}
