/*
 * Each public method wraps the matching HiveUtilUsingJDBCNonKerberos call, given the
 * configuration's Hive JDBC driver and URL, in an action that the private doAs runs. doAs logs in
 * through UserUtil, reads out the Subject that the login carries, and runs the action under
 * Subject.doAs with it. A failure reaches the caller as the action's own exception, unwrapped by
 * NestedExceptionUtil.
 */
package fire.httpserver;

import fire.workflowengine.FireSchema;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;

import javax.security.auth.Subject;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * The Hive calls of HiveUtilUsingJDBCNonKerberos, each run as the Kerberos user of the
 * configuration.
 */
public class HiveUtilUsingJDBCKerberos {

    // Runs the call inside the Subject of the Kerberos login, as HIVEConnectionUtil does.
    private static <T> T doAs(ConfigurationService configurationService, String user, PrivilegedExceptionAction<T> call) throws Exception {
        UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, false, user);
        // ugi.doAs is used only to capture the login's Subject from the access control context;
        // the Hive work itself runs under the Subject.doAs below.
        Subject subject = ugi.doAs(new PrivilegedExceptionAction<Subject>() {
            public Subject run() throws Exception {
                return Subject.getSubject(AccessController.getContext());
            }
        });
        try {
            // Subject.doAs wraps a checked exception from the action in PrivilegedActionException,
            // and a runtime exception passes through as it is.
            return Subject.doAs(subject, call);
        } catch (Exception ex) {
            // handleNestedException throws on each of its paths, rethrowing the innermost cause
            // once the PrivilegedActionException and UndeclaredThrowableException wrappers are
            // peeled off.
            NestedExceptionUtil.handleNestedException(ex);
        }
        return null;
    }

    /**
     * The parameters are final so that the anonymous action can capture them; user serves both as
     * the Kerberos login user and as the JDBC user.
     */
    public static ArrayList<HiveTable> listAllTables(final ConfigurationService configurationService, final String db, final String user) throws Exception {
        return doAs(configurationService, user, new PrivilegedExceptionAction<ArrayList<HiveTable>>() {
            public ArrayList<HiveTable> run() {
                return HiveUtilUsingJDBCNonKerberos.listAllTables(configurationService.hive_JDBC_DRIVER, configurationService.hive_JDBC_DB_URL, user, db);
            }
        });
    }

    public static ArrayList<HiveDatabase> listAllDatabases(final ConfigurationService configurationService, final String user) throws Exception {
        return doAs(configurationService, user, new PrivilegedExceptionAction<ArrayList<HiveDatabase>>() {
            public ArrayList<HiveDatabase> run() throws Exception {
                return HiveUtilUsingJDBCNonKerberos.listAllDatabases(configurationService.hive_JDBC_DRIVER, configurationService.hive_JDBC_DB_URL, user);
            }
        });
    }

    /**
     * Returns each column of db.table as a name and type pair.
     */
    public static ArrayList<HiveTableField> getTableFields(final ConfigurationService configurationService, final String db, final String table, final String user) throws Exception {
        return doAs(configurationService, user, new PrivilegedExceptionAction<ArrayList<HiveTableField>>() {
            public ArrayList<HiveTableField> run() {
                return HiveUtilUsingJDBCNonKerberos.getTableFields(configurationService.hive_JDBC_DRIVER, configurationService.hive_JDBC_DB_URL, user, db, table);
            }
        });
    }

    public static FireSchema getTableSchema(final ConfigurationService configurationService, final String db, final String table, final String user) throws Exception {
        return doAs(configurationService, user, new PrivilegedExceptionAction<FireSchema>() {
            public FireSchema run() {
                return HiveUtilUsingJDBCNonKerberos.getTableSchema(configurationService.hive_JDBC_DRIVER, configurationService.hive_JDBC_DB_URL, user, db, table);
            }
        });
    }

    /**
     * numRows is handed to the JDBC call as the row limit; the rows come back as strings.
     */
    public static String[][] getTableRows(final ConfigurationService configurationService, final String db, final String table, final int numRows, final String user) throws Exception {
        return doAs(configurationService, user, new PrivilegedExceptionAction<String[][]>() {
            public String[][] run() throws Exception {
                return HiveUtilUsingJDBCNonKerberos.getTableRows(configurationService.hive_JDBC_DRIVER, configurationService.hive_JDBC_DB_URL, user, db, table, numRows);
            }
        });
    }

    /**
     * The DDL text is passed through unchanged; the returned string is whatever the JDBC helper
     * reports.
     */
    public static String executeDDL(final ConfigurationService configurationService, final String ddl, final String user) throws Exception {
        return doAs(configurationService, user, new PrivilegedExceptionAction<String>() {
            public String run() {
                return HiveUtilUsingJDBCNonKerberos.executeDDL(configurationService.hive_JDBC_DRIVER, configurationService.hive_JDBC_DB_URL, user, ddl);
            }
        });
    }
}
