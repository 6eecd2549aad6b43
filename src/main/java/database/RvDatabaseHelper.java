/*
 * Manages embedded Derby (jdbc:derby:) connections and JDBC statements for one project, each
 * looked up by a database key string. Statements are registered per database key and statement key
 * as per-thread holders, so each thread calling getStatement gets its own Statement on the key's
 * shared Connection. A statement can only be registered once a connection is present in
 * m_connectionManager for that key. Registering the same statement key again closes every
 * statement the old holder created. Commits go through commitTransaction, which defers to the
 * application's save state when autosave is off. shutdownDatabase closes the statements and
 * connections for one key or for all keys.
 */
package database;

import app.appstate.RvAppState;
import app.project.RvProject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Supplier;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

public class RvDatabaseHelper
{
   public static final int requestMaxItemAllowed = 10000;

   /**
    * Statement key built from arbitrary text at run time; as a record it compares by its key text,
    * so two instances made from the same string find the same registered statement.
    */
   public record StatementKeyRuntime(String key) implements IStatementKey
   {
      public StatementKeyRuntime(@NotNull String key)
      {
         // Rejects a null key at construction, so the failure shows up here rather than later at a
         // map lookup.
         this.key = Objects.requireNonNull(key, "Cannot be null");
      }
   }

   /**
    * Fixed statement keys; SIMPLE is the one tableIsEmpty and the ID-based requests fetch, so it
    * must be registered for a database key before those are used.
    */
   enum StatementKey implements IStatementKey
   {
      SIMPLE,
      GET_TABLE,
      INSERT_USER,
      CREATE_MAXID_ROW,
      UPDATE_MAXID_DE,
      UPDATE_MAXID_DECONSTITUANT,
      UPDATE_MAXID_DEGROUP,
      UPDATE_MAXID_DEITEM,
      UPDATE_MAXID_USER,
      UPDATE_DE
   }

   public enum FieldType
   {
      STRING,
      INT, DATE, TIMESTAMP;
   }

   public static boolean SETTING_SAVE_IN_DATABASE = true;
   /**
    * When false, commitTransaction without force marks the connection as needing a save instead of
    * committing.
    */
   public static boolean SETTING_AUTOSAVE = true;// TODO Refactor !!!
   protected String m_DBName;
   protected String m_DBDirectory;

   public String DBName()
   {
      return this.m_DBName;
   }

   public String DBDirectory()
   {
      return this.m_DBDirectory;
   }

   final public static String framework = "embedded";
   final public static String protocol = "jdbc:derby:";

   /**
    * Maps a database key to its database name; shutdownDatabase treats a key with no name here as
    * meaning every database.
    */
   protected RvConfigurationManager m_dbNameManager = new RvConfigurationManager();

   protected Map<String, Map<IStatementKey, ThreadLocalList<Statement>>> m_statementManager = new HashMap<>();

   @NotNull
   protected Map<String, Connection> m_connectionManager = new HashMap<>();
   /**
    * Database key to the Properties handed to the driver when openConnection(dbKey, ...) opens
    * that database.
    */
   protected RvConfigurationManager m_connectionPropertyManager = new RvConfigurationManager();

   protected RvProject m_project;

   /**
    * Gives each thread its own lazily created value while keeping every value ever created in one
    * list, so the owner can later close them all from any thread.
    */
   public static class ThreadLocalList<T>
   {
      @NotNull
      protected final List<T> m_list = new ArrayList<>();
      @NotNull
      protected final ThreadLocal<T> m_values;

      ThreadLocalList(final Supplier<? extends T> supplier)
      {
         final var toWrap = Objects.requireNonNull(supplier);
         // The initial-value lambda runs once per thread, on its first get(); the value, even a
         // null from a failed supplier, is appended under the list's lock because several threads
         // may add at once.
         this.m_values = ThreadLocal.withInitial(() -> {
            final T value = toWrap.get();
            synchronized (this.m_list)
            {
               this.m_list.add(value);
            }
            return value;
         });
      }

      public T get()
      {
         return this.m_values.get();
      }

      @NotNull
      public List<T> getList()
      {
         // Returns the live list, not a copy; callers iterate it to close every thread's value, so
         // they must skip null entries.
         return this.m_list;
      }
   }

   public RvProject getRelatedProject()
   {
      return this.m_project;
   }

   ///////////////////////////////////////////////////

   public RvDatabaseHelper(RvProject project, String DBName, String DBDirectory)
   {
      this.m_DBName = DBName;
      this.m_DBDirectory = DBDirectory;
      this.m_project = project;
   }

   /**
    * Returns true only when the count query succeeds and counts zero rows; any failure, including
    * no SIMPLE statement for dbKey (the null statement throws inside the try), is logged and
    * yields false. Example: a COUNT(*) of 0 gives true, 12 gives false.
    */
   public boolean tableIsEmpty(String dbKey, String tableName)
   {
      boolean isEmpty = false;
      try
      {
         final Statement s = this.getStatement(dbKey, StatementKey.SIMPLE);
         // The table name is pasted into the SQL text as is, so it must be a plain, valid table
         // identifier.
         s.execute("SELECT COUNT(*) FROM " + tableName);

         final ResultSet rs = s.getResultSet();
         if (rs.next())
         {
            final int count = rs.getInt(1);// index colonnes commence a 1
            if (count == 0)
            {
               isEmpty = true;
            }
            else
            {
               isEmpty = false;
            }
         }
         else
         {
            // classe vide = son champ COUNT est null !
            isEmpty = true;
         }
      } catch (Exception e)
      {
         Rvlog.logger.fatal("Exception (tableIsEmpty) : " + e.getMessage());
      }

      return isEmpty;
   }

   /**
    * Reads column names without running the query, because preparing SELECT * is enough for the
    * driver to report result metadata. Uses the connection registered under this helper's own
    * DBName. If none is registered, the exception is caught and an empty list returned. If a
    * failure happens partway, the names gathered so far are returned.
    */
   public List<String> getColumnNames(String tableName)
   {
      final Connection conn = this.getConnection(DBName());
      final List<String> vNames = new ArrayList<>();

      this.getStatement(DBName(), StatementKey.SIMPLE);
      String query = "SELECT * FROM " + tableName;
      try (final PreparedStatement pstmt = conn.prepareStatement(query))
      {

         // get the number of columns
         final ResultSetMetaData rsmd = pstmt.getMetaData();
         final int numColumns = rsmd.getColumnCount();

         // collect the name of each column
         for (int i = 1; i <= numColumns; i++)
         {
            final String columnName = rsmd.getColumnName(i);
            vNames.add(columnName);
         }
      } catch (Exception e)
      {
         Rvlog.logger.fatal("Exception (getColumnNames) : " + e.getMessage());
         Rvlog.logger.fatal("the query was : " + query);
      }

      return vNames;
   }

   // ==========================================================
   @Nullable
   public boolean createSimpleStatement(String dbKey, StatementKey eStatementKey)
   {
      return this.createSimpleStatementSupplier(dbKey, eStatementKey, true);
   }

   // ==========================================================
   /**
    * We always overwrite already existing "simple" one.
    */
   @Nullable
   public boolean createSimpleStatementSupplier(String dbKey, StatementKey eStatementKey, boolean bWarnDuplicate)
   {
      final Connection conn = this.getConnection(dbKey);
      if (conn == null)
      {
         return false;
      }

      try
      {
         if (conn.isClosed())
         {
            return false;
         }

         final Map<IStatementKey, ThreadLocalList<Statement>> statementsByKey = m_statementManager//
               .computeIfAbsent(dbKey, key -> new HashMap<>());

         final ThreadLocalList<Statement> threadLocal = new ThreadLocalList<>(() -> {
            try
            {
               return conn.createStatement();
            } catch (Exception ex)
            {
               Rvlog.logger.fatal("Exception (createSimpleStatement) : {}", ex.getMessage());
            }
            return null;
         });

         // The new holder is installed before the old statements are closed, so lookups from here
         // on only ever see the new one.
         final ThreadLocalList<Statement> previous = statementsByKey.put(eStatementKey, threadLocal);
         if (previous != null)
         {
            for (Statement statement : previous.getList())
            {
               if (statement != null)
               {
                  statement.close();
               }
            }

            if (bWarnDuplicate)
            {
               Rvlog.logger.warn("createSimpleStatementSupplier has overwritten dbKey={} statementKey={}", dbKey, eStatementKey);
            }
         }

         return true;
      } catch (Exception e)
      {
         Rvlog.logger.fatal("Exception (createSimpleStatementSupplier) : {}", e.getMessage());
         return false;
      }
   }

   // -------------------------------------------
   @Nullable
   public Connection getConnection(String dbKey)
   {
      return this.m_connectionManager.get(dbKey);
   }

   // -------------------------------------------
   @Nullable
   public Statement getStatement(String dbKey, IStatementKey eStatementKey)
   {
      final Map<IStatementKey, ThreadLocalList<Statement>> statementsByKey = this.m_statementManager.get(dbKey);
      if (statementsByKey == null)
      {
         return null;
      }

      final ThreadLocalList<Statement> local = statementsByKey.get(eStatementKey);
      if (local == null)
      {
         return null;
      }

      return local.get();
   }

   // -------------------------------------------
   public boolean createPreparedStatement(String dbKey, IStatementKey eStatementKey, String genericStatement)
   {
      final Connection conn = this.getConnection(dbKey);
      if (conn == null)
      {
         return false;
      }

      final Map<IStatementKey, ThreadLocalList<Statement>> statementsByKey = this.m_statementManager.computeIfAbsent(dbKey, s -> new HashMap<>());

      final Supplier<Statement> supplier = () -> {
         try
         {
            return conn.prepareStatement(genericStatement);
         } catch (Exception ex)
         {
            Rvlog.logger.fatal("Exception (createPreparedStatement) : {}", ex.getMessage());
         }
         return null;
      };
      final ThreadLocalList<Statement> local = new ThreadLocalList<>(supplier);
      final ThreadLocalList<Statement> previous = statementsByKey.put(eStatementKey, local);
      if (previous != null)
      {
         Rvlog.logger.warn("createSimpleStatement has overwritten dbKey={} statementKey={} genericStatement={}", dbKey, eStatementKey);
         try
         {
            for (Statement statement : previous.getList())
            {
               if (statement != null)
               {
                  statement.close();
               }
            }
         } catch (SQLException e)
         {
            Rvlog.logger.error("closing the previous statements failed : {}", e.getMessage());
            e.printStackTrace();
         }
      }

      return true;
   }

   // ------------------------------
   public void commitAllTransactions()
   {
      for (Connection conn : this.m_connectionManager.values())
      {
         commitTransaction(conn);
      }
   }

   // ------------------------------
   public static boolean commitTransaction(Connection conn)
   {
      return commitTransaction(conn, false);
   }

   /**
    * Returns false for a null or closed connection, or when isClosed or commit throws. Without
    * force and with SETTING_AUTOSAVE off, it hands the connection to RvAppState.pushNeedSave and
    * returns true without committing. With force=true it attempts the commit whatever that setting
    * is.
    */
   public static boolean commitTransaction(Connection conn, boolean force)
   {

      if (conn == null)
      {
         return false;
      }

      boolean bConnectionIsClosed = false;
      try
      {
         bConnectionIsClosed = conn.isClosed();
      } catch (Exception e)
      {
         Rvlog.logger.error("Exception (commitTransaction) : " + Rvlog.toString(e));
         return false;
      }
      if (bConnectionIsClosed)
      {
         Rvlog.logger.error("Exception (commitTransaction) : connection is closed !");
         return false;
      }

      if (!force)
      {
         if (SETTING_AUTOSAVE == false)
         {
            RvAppState.pushNeedSave(conn);
            return true;
         }
      }

      try
      {
         conn.commit();
         return true;
      } catch (Exception e)
      {
         Rvlog.logger.error("Exception (commitTransaction) : " + Rvlog.toString(e));
         return false;
      }

   }

   // ----------------------------------------------------
   public boolean shutdownDatabase(String dbKey)
   {

      boolean bShutdownOk = true;

      // framework is the constant embedded, so this branch is always taken.
      if (RvDatabaseHelper.framework.equals("embedded"))
      {
         try
         {
            boolean bAllDBsAreConcerned = true;
            if (dbKey != null)
            {
               String dbName = (String) this.m_dbNameManager.getConfigurationItem(dbKey);
               if (!RvUtil.isNullOrEmpty(dbName))
               {
                  bAllDBsAreConcerned = false;
               }
            }

            if (bAllDBsAreConcerned)
            {
               for (Map<IStatementKey, ThreadLocalList<Statement>> statementsByKey : this.m_statementManager.values())
               {
                  for (ThreadLocalList<Statement> local : statementsByKey.values())
                  {
                     // The try wraps each holder, so a failing close is logged at debug and the
                     // loop moves on, and one bad statement does not stop the connections below
                     // from being closed.
                     try
                     {
                        if (local != null)
                        {
                           for (Statement s : local.getList())
                           {
                              if (s != null)
                              {
                                 s.close();
                              }
                           }

                        }
                     } catch (SQLException e)
                     {
                        Rvlog.logger.debug(Rvlog.toString(e));
                     }
                  }
               }
               for (Connection conn : this.m_connectionManager.values())
               {
                  closeConnection(conn);
               }
               this.m_connectionManager.clear();

               return bShutdownOk;
            }

            // Here a failing close is not caught per statement: it jumps to the outer catch and
            // skips closing the connection below.
            Map<IStatementKey, ThreadLocalList<Statement>> statementsByKey = m_statementManager.get(dbKey);
            if (statementsByKey != null)
            {
               for (ThreadLocalList<Statement> list : statementsByKey.values())
               {
                  for (Statement s : list.getList())
                  {
                     if (s != null)
                     {
                        s.close();
                     }
                  }
               }
            }

            Connection conn = getConnection(dbKey);
            if (conn != null)
            {
               closeConnection(conn);
               this.m_connectionManager.remove(dbKey);
            }

         } catch (SQLException se)
         {
            String dbInfo = this.m_DBDirectory != null ? this.m_DBDirectory : "";
            dbInfo += "->" + (this.m_DBName != null ? this.m_DBName : "");
            // Error code 50000 with SQLState XJ015 is what Derby reports for a successful
            // system-wide shutdown, so it is logged at debug and not counted as a failure.
            if ((se.getErrorCode() == 50000) && ("XJ015".equals(se.getSQLState())))
            {
               // arret normal !
               Rvlog.logger.debug("DATABASE : " + dbInfo);
               Rvlog.logger.debug("Derby shut down normally");
            }
            else
            {
               Rvlog.logger.fatal("DATABASE : " + dbInfo);
               Rvlog.logger.fatal("SQLException (shutdownDatabase) : " + Rvlog.toString(se));
               bShutdownOk = false;
            }
         } catch (Exception e)
         {
            Rvlog.logger.error(Rvlog.toString(e));
         }
      }

      return bShutdownOk;
   }

   /**
    * Tries to close, then reports whether the connection is confirmed closed; a close failure is
    * only logged, and an error from isClosed yields false.
    */
   public static boolean closeConnection(@NotNull Connection con)
   {
      try
      {
         con.close();
      } catch (Exception e)
      {
         Rvlog.logger.fatal("Exception (closeConnection) : {}", e.getMessage());
      }

      try
      {
         if (con.isClosed() == false)
         {
            return false;
         }
         else
         {
            return true;
         }
      } catch (Exception e)
      {
         Rvlog.logger.debug(Rvlog.toString(e));
         return false;
      }
   }

   /**
    * Looks up the database name and connection Properties configured for dbKey and opens that
    * database with the Derby protocol; the returned connection is not added to m_connectionManager
    * here.
    */
   public Connection openConnection(String dbKey, boolean bAutoCommit)
   {

      String dbName = (String) this.m_dbNameManager.getConfigurationItem(dbKey);
      Properties props = (Properties) this.m_connectionPropertyManager.getConfigurationItem(dbKey);
      return openConnection(protocol, dbName, props, bAutoCommit);
   }

   /**
    * Opens protocol plus dbName, appending ;create=true when the probe says the database is
    * missing; e.g. dbName sample, not found, gives jdbc:derby:sample;create=true. Returns null if
    * the driver fails to connect, after logging each message in the SQLException chain.
    */
   public static Connection openConnection(String protocol, String dbName, Properties props, boolean bAutoCommit)
   {

      boolean bExists = databaseExists(protocol, dbName, props);
      String connexionStr = protocol + dbName;
      if (!bExists)
      {
         connexionStr += ";create=true";
      }

      Connection conn = null;
      try
      {
         conn = getConnection(connexionStr, props);
         conn.setAutoCommit(bAutoCommit);
      } catch (SQLException e)
      {
         SQLException e1 = e;
         while (e1 != null)
         {
            Rvlog.logger.fatal("SQLException (openConnection) : " + e1.getMessage());
            e1 = e1.getNextException();
         }

         printSQLException_OLD(e1);
      } catch (Exception e)
      {
         Rvlog.logger.error(Rvlog.toString(e));
      }

      return conn;
   }

   private static Connection getConnection(String connexionStr, Properties props) throws SQLException
   {
      return DriverManager.getConnection(connexionStr, props);
   }

   /**
    * Check if db exists
    */
   private static boolean databaseExists(String protocol, String dbName, Properties props)
   {
      boolean bExists = true;
      Connection conn = null;
      try
      {
         conn = getConnection(protocol + dbName + ";ifexists=true", props);
      } catch (Exception e)
      {
         bExists = false;
      }

      try
      {
         if (conn != null)
         {
            conn.close();
            conn = null;
         }
      } catch (Exception sqle)
      {
         Rvlog.logger.fatal("Exception (databaseExists) : " + sqle.getMessage());
      }

      return bExists;
   }

   // ----------------------------------------------------
   public static int executeSimpleIdBasedRequest(RvDatabaseHelper databaseHelper, String dbKey, @NotNull String actionStr, List<Integer> ids)
   {
      if (RvUtil.isNullOrEmpty(ids))
      {
         return 0;
      }

      final List<String> strIds = new ArrayList<>();
      for (int id : ids)
      {
         strIds.add(String.valueOf(id));
      }

      return executeSimpleStringIdBasedRequest(databaseHelper, dbKey, actionStr, strIds);
   }

   /**
    * Runs actionStr plus an ID filter through the SIMPLE statement and returns the executeUpdate
    * row count, or 0 on any failure, including no SIMPLE statement for dbKey. Example: DELETE FROM
    * T with IDs [4] gives DELETE FROM T WHERE ID = 4, and with [4, 9] gives DELETE FROM T WHERE ID
    * IN (4,9).
    */
   public static int executeSimpleStringIdBasedRequest(RvDatabaseHelper databaseHelper, String dbKey, @NotNull String actionStr, List<String> strIds)
   {
      if (RvUtil.isNullOrEmpty(strIds))
      {
         return 0;
      }

      int nbRecordsDeleted = 0;

      String requestAsStr = null;

      if (strIds.size() == 1)
      {
         requestAsStr = actionStr + " WHERE ID = " + strIds.get(0);
      }
      else
      {
         // The IDs are joined into the SQL text unquoted, so each string must already be a valid
         // SQL literal for the ID column.
         requestAsStr = actionStr + " WHERE ID IN (" + String.join(",", strIds) + ")";
      }
      try
      {

         Statement s = databaseHelper.getStatement(dbKey, StatementKey.SIMPLE);
         nbRecordsDeleted = s.executeUpdate(requestAsStr);
      } catch (Exception e)
      {
         Rvlog.logger.fatal("Exception : " + e.getMessage() + "\nQuery : " + requestAsStr);
      }

      return nbRecordsDeleted;
   }

   // =======================================
   public static void printSQLException_OLD(SQLException e)
   {

      // Unwind the chain of exceptions, and
      // print information found.
      while (e != null)
      {
         Rvlog.logger.error("\n----- SQLException -----");
         Rvlog.logger.error("  SQL State:  " + e.getSQLState());
         Rvlog.logger.error("  Error Code: " + e.getErrorCode());
         Rvlog.logger.error("  Message:    " + e.getMessage());
         e = e.getNextException();
      }
   }

   /**
    * Common type for the enum and the runtime statement keys, so both can index the per-database
    * statement maps; lookups rely on each implementation's equals and hashCode.
    */
   interface IStatementKey
   {
      public String toString();
   }
}
