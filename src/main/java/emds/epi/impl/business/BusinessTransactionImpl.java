package emds.epi.impl.business;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ManagedServiceBase;
import emds.epi.decl.server.business.BusinessTransaction;
import emds.epi.decl.server.business.TransactionState;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.epi.impl.util.ResourceHelper;
import emds.util.LocalizedStringRepository;
import emds.util.SQLStatementRepository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * <p>
 * The BusinessTransactionImpl is responsible for executing business
 * transaction. It checks and creates for instance an entry into the database to
 * prevent multiple execution on the same data.
 * </p>
 * 
 * 
 */
public class BusinessTransactionImpl extends ManagedServiceBase implements BusinessTransaction
{
   /**
    * SQL scripts for {@link BusinessTransaction}
    */
   static final String SQL_DELETE_ALL_ENRIES = SQLStatementRepository
         .get("emds.epi.impl.business.businesstransactionimpl.SQL_DELETE_ALL_ENRIES");
   /**
    * Statements are looked up by key from SQLStatementRepository once, at class load. Their
    * parameter order is fixed by the binds below: delete and select both bind the owner's
    * qualified name first and the transaction identifier second.
    */
   static final String SQL_DELETE_TA_INSTANCE = SQLStatementRepository
         .get("emds.epi.impl.business.businesstransactionimpl.SQL_DELETE_TA_INSTANCE");
   static final String SQL_SELECT_TA_INSTANCE = SQLStatementRepository
         .get("emds.epi.impl.business.businesstransactionimpl.SQL_SELECT_TA_INSTANCE");
   /**
    * Insert binds five parameters in order: scenario id, owner name, transaction identifier,
    * creation timestamp and lock type. onDeploy reuses it to write the lock record.
    */
   static final String SQL_INSERT_TA_INSTANCE = SQLStatementRepository
         .get("emds.epi.impl.business.businesstransactionimpl.SQL_INSERT_TA_INSTANCE");
   /**
    * Lock statement binds the lock record's identifier first and the scenario id second; see
    * lockTransactionRecord.
    */
   static final String SQL_LOCK_TA_INSTANCE = SQLStatementRepository
         .get("emds.epi.impl.business.businesstransactionimpl.SQL_LOCK_TA_INSTANCE");

   /**
    * The LOCK-Type is a setting for db-controlled parallelism.
    */
   static final String LOCK_TYPE_GENERAL = "G";
   static final String LOCK_TYPE_INSTANCE = "I";
   /**
    * Used as both the owner name and the transaction identifier of the lock record, and passed by
    * both check methods as the lock key.
    */
   static final String GENERIC_LOCK = "ORCHESTRA_LOCK";

   /**
    * {@inheritDoc BusinessTransaction#isExisting(Reference, String)}
    */
   /* (non-Javadoc)
    * @see emds.epi.decl.server.business.BusinessTransaction#isExisting(emds.epi.decl.modell.Reference, java.lang.String)
    */
   public boolean isExisting(final Reference<?> owner, final String transactionIdentifier) throws EpiBaseException
   {
      // The connection comes from this context and is left open here; each method closes only its
      // own statements and result sets.
      RuntimeContext runtimeContext = RuntimeContext.obtainContext();

      Connection connection = null;
      PreparedStatement statement = null;
      ResultSet resSet = null;

      try
      {
         connection = runtimeContext.getContextObject("DATABASECONTEXT",
               Connection.class);
         // Takes the scenario's shared lock record before reading, in the same order
         // checkBusinessTransaction uses.
         lockTransactionRecord(connection, GENERIC_LOCK, owner.getProcessScenarioID());

         statement = connection.prepareStatement(SQL_SELECT_TA_INSTANCE);
         statement.setString(1, owner.getQualifiedName().toString());
         statement.setString(2, transactionIdentifier);
         resSet = statement.executeQuery();

         // Any matching row yields true; the row's columns are not read.
         if (!resSet.next())
         {
            return false;
         }

         return true;

      }
      catch (Exception e)
      {
         // Any failure, including one from the lock step or a null owner, is wrapped in a
         // TechnicalException that carries the cause.
         throw new TechnicalException(
               LocalizedStringRepository.get("exception.failed_to_check_business_transaction"),
               e, true);
      }
      finally
      {
         ResourceHelper.close(resSet);
         ResourceHelper.close(statement);
      }
   }

   /**
    * {@inheritDoc BusinessTransaction#checkBusinessTransaction(Reference, String)}
    */
   /* (non-Javadoc)
    * @see emds.epi.decl.server.business.BusinessTransaction#checkBusinessTransaction(emds.epi.decl.modell.Reference, java.lang.String)
    */
   public TransactionState checkBusinessTransaction(final Reference<?> owner, final String transactionIdentifier)
         throws EpiBaseException
   {
      RuntimeContext runtimeContext = RuntimeContext.obtainContext();

      Connection connection = null;
      PreparedStatement statement = null;
      PreparedStatement insertstatement = null;
      ResultSet resSet = null;

      try
      {
         connection = runtimeContext.getContextObject("DATABASECONTEXT",
               Connection.class);
         // The lock is taken before the select, so the check-then-insert below runs after the
         // scenario's lock record has been processed on this connection.
         lockTransactionRecord(connection, GENERIC_LOCK, owner.getProcessScenarioID());

         statement = connection.prepareStatement(SQL_SELECT_TA_INSTANCE);
         statement.setString(1, owner.getQualifiedName().toString());
         statement.setString(2, transactionIdentifier);
         resSet = statement.executeQuery();

         // An existing row means the pair was already registered, so AVAILABLE is returned and
         // nothing is written.
         if (resSet.next())
         {
            return TransactionState.AVAILABLE;
         }
         // No row was found, so one is registered now and CREATED is returned. A second call with
         // the same owner and identifier then finds this row and gets AVAILABLE.
         insertstatement = connection.prepareStatement(SQL_INSERT_TA_INSTANCE);
         insertstatement.setString(1, owner.getProcessScenarioID());
         insertstatement.setString(2, owner.getQualifiedName().toString());
         insertstatement.setString(3, transactionIdentifier);
         // The timestamp is the JVM's wall-clock time, not the database's.
         insertstatement.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
         insertstatement.setString(5, LOCK_TYPE_INSTANCE);
         insertstatement.execute();
         return TransactionState.CREATED;

      }
      catch (Exception e)
      {
         throw new TechnicalException(
               LocalizedStringRepository.get("exception.failed_to_check_business_transaction"),
               e, true);
      }
      finally
      {
         ResourceHelper.close(insertstatement);
         ResourceHelper.close(resSet);
         ResourceHelper.close(statement);
      }
   }

   /**
    * Lock the record which is used as shared lock.
    * @param connection The connection to the database
    * @param transactionIdentifier the identifier of the lock record
    * @param transactionType the process scenario id
    * @throws SQLException For SQL-Errors.
    */
   private void lockTransactionRecord(final Connection connection, final String transactionIdentifier,
         final String transactionType) throws SQLException
   {
      PreparedStatement statement = null;
      try
      {
         // Parameter 1 is the lock record identifier, which both callers pass as GENERIC_LOCK, and
         // parameter 2 is the scenario id. The statement is run with execute and any result is
         // ignored.
         statement = connection.prepareStatement(SQL_LOCK_TA_INSTANCE);
         statement.setString(1, transactionIdentifier);
         statement.setString(2, transactionType);
         statement.execute();
      }
      finally
      {
         ResourceHelper.close(statement);
      }
   }

   /**
    * {@inheritDoc BusinessTransaction#undoBusinesTransaction(Reference, String)}
    */
   /* (non-Javadoc)
    * @see emds.epi.decl.server.business.BusinessTransaction#undoBusinesTransaction(emds.epi.decl.modell.Reference, java.lang.String)
    */
   public void undoBusinesTransaction(final Reference<?> owner, final String transactionIdentifier)
         throws EpiBaseException
   {
      RuntimeContext runtimeContext = RuntimeContext.obtainContext();

      Connection connection = null;
      PreparedStatement statement = null;

      try
      {
         connection = runtimeContext.getContextObject("DATABASECONTEXT",
               Connection.class);

         // Binds the same two keys as the select. Unlike the check methods, this method does not
         // take the lock record first.
         statement = connection.prepareStatement(SQL_DELETE_TA_INSTANCE);
         statement.setString(1, owner.getQualifiedName().toString());
         statement.setString(2, transactionIdentifier);
         statement.execute();

      }
      catch (Exception e)
      {
         // Failures are reported with the same message key as the check methods.
         throw new TechnicalException(
               LocalizedStringRepository.get("exception.failed_to_check_business_transaction"),
               e, true);
      }
      finally
      {
         ResourceHelper.close(statement);
      }
   }

   /**
    * {@inheritDoc}
    */
   /* (non-Javadoc)
    * @see emds.epi.decl.server.baseservices.BaseService#releaseService()
    */
   public void releaseService()
   {
   }

   /**
    * {@inheritDoc}
    */
   /* (non-Javadoc)
    * @see emds.epi.decl.server.baseservices.ManagedServiceBase#loadConfiguration(emds.epi.decl.server.baseservices.ConfigurationElement)
    */
   public void loadConfiguration(final ConfigurationElement configurationElement) throws Exception
   {
   }

   /**
    * {@inheritDoc}
    */
   /* (non-Javadoc)
    * @see emds.epi.decl.server.baseservices.ManagedServiceBase#onUnDeploy()
    */
   @Override
   public void onUnDeploy(String ProcessScenarioID, DeploymentManager deploymentManager) throws EpiBaseException
   {
      RuntimeContext runtimeContext = RuntimeContext.obtainContext();

      Connection connection = null;
      PreparedStatement statement = null;

      try
      {
         connection = runtimeContext.getContextObject("DATABASECONTEXT",
               Connection.class);

         statement = connection.prepareStatement(SQL_DELETE_ALL_ENRIES);
         statement.setString(1, ProcessScenarioID);
         statement.execute();

      }
      catch (Exception e)
      {
         // Any failure, including one while getting the connection, ends the method quietly with
         // no exception raised.
         return;
      }
      finally
      {
         ResourceHelper.close(statement);
      }

   }

   /* (non-Javadoc)
    * @see emds.epi.decl.server.baseservices.ManagedServiceBase#onDeploy()
    */
   public void onDeploy(ProcessScenario processscenario, DeploymentManager deploymentManager) throws EpiBaseException
   {
      RuntimeContext runtimeContext = RuntimeContext.obtainContext();

      Connection connection = null;

      PreparedStatement insertstatement = null;

      try
      {
         connection = runtimeContext.getContextObject("DATABASECONTEXT",
               Connection.class);

         insertstatement = connection.prepareStatement(SQL_INSERT_TA_INSTANCE);
         // Creates the scenario's lock record. Owner name and identifier are both GENERIC_LOCK and
         // the type is G, matching what lockTransactionRecord binds.
         insertstatement.setString(1, processscenario.getUnqiueID());
         insertstatement.setString(2, GENERIC_LOCK);
         insertstatement.setString(3, GENERIC_LOCK);
         insertstatement.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
         insertstatement.setString(5, LOCK_TYPE_GENERAL);
         insertstatement.execute();
         return;

      }
      catch (Exception e)
      {
         // Any failure is ignored and deploy goes on.
         return;
      }
      finally
      {
         ResourceHelper.close(insertstatement);
      }

   }

}
