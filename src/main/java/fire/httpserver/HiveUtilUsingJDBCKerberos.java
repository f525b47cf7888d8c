package fire.httpserver;

import fire.workflowengine.FireSchema;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.util.ArrayList;

import javax.security.auth.Subject;

import org.apache.hadoop.security.UserGroupInformation;
import org.apache.log4j.Logger;

/**
 * The Hive calls of HiveUtilUsingJDBCNonKerberos, over a connection opened as the Kerberos user
 * of the configuration.
 */
public class HiveUtilUsingJDBCKerberos {

    private static Logger log = Logger.getLogger(HiveUtilUsingJDBCKerberos.class);

    // the Subject of the Kerberos login
    private static Subject getSubject(ConfigurationService configurationService, String user) throws Exception {
        UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, false, user);
        return ugi.doAs(new PrivilegedExceptionAction<Subject>() {
            public Subject run() throws Exception {
                return Subject.getSubject(AccessController.getContext());
            }
        });
    }

    private static Connection getConnection(ConfigurationService configurationService, String db, String user) throws Exception {
        // the connection reads only the driver and the URL, so a copy carries the URL with the db
        ConfigurationService withDb = new ConfigurationService();
        withDb.hive_JDBC_DRIVER = configurationService.hive_JDBC_DRIVER;
        withDb.hive_JDBC_DB_URL = HiveUtilUsingJDBCNonKerberos.addDBtoJDBCURL(configurationService.hive_JDBC_DB_URL, db);
        return HIVEConnectionUtil.getConnectionKerberos(getSubject(configurationService, user), withDb, user, "");
    }

    public static ArrayList<HiveTable> listAllTables(ConfigurationService configurationService, String db, String user) {
        if (db == null || db.length() == 0) {
            db = "default";
        }
        ArrayList<HiveTable> arrayList = new ArrayList<HiveTable>();
        Connection conn = null;
        try {
            conn = getConnection(configurationService, db, user);
            java.sql.Statement stmt = conn.createStatement();

            java.sql.ResultSet rs = stmt.executeQuery("SHOW TABLES");
            java.sql.ResultSetMetaData metaData = rs.getMetaData();
            while (rs.next()) {
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    arrayList.add(new HiveTable(db, rs.getString(i)));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return arrayList;
    }

    // no db is added to the URL here, as in the non-Kerberos call
    public static ArrayList<HiveDatabase> listAllDatabases(ConfigurationService configurationService, String user) throws Exception {
        ArrayList<HiveDatabase> arrayList = new ArrayList<HiveDatabase>();
        Connection conn = null;
        try {
            conn = HIVEConnectionUtil.getConnectionKerberos(getSubject(configurationService, user), configurationService, user, "");
            java.sql.Statement stmt = conn.createStatement();

            java.sql.ResultSet rs = stmt.executeQuery("SHOW DATABASES");
            java.sql.ResultSetMetaData metaData = rs.getMetaData();
            while (rs.next()) {
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    arrayList.add(new HiveDatabase(rs.getString(i)));
                }
            }
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return arrayList;
    }

    public static ArrayList<HiveTableField> getTableFields(ConfigurationService configurationService, String db, String table, String user) {
        if (db == null || db.length() == 0) {
            db = "default";
        }
        ArrayList<HiveTableField> fields = new ArrayList<HiveTableField>();
        Connection conn = null;
        try {
            conn = getConnection(configurationService, db, user);
            java.sql.Statement stmt = conn.createStatement();
            java.sql.ResultSet rs = stmt.executeQuery("SELECT * FROM  " + HiveUtilUsingJDBCNonKerberos.quoteTableName(table));
            java.sql.ResultSetMetaData rsmd = rs.getMetaData();
            int columnsNumber = rsmd.getColumnCount();
            for (int i = 1; i <= columnsNumber; i++) {
                String colName = HiveUtilUsingJDBCNonKerberos.stripTableNameFromField(rsmd.getColumnName(i));
                fields.add(new HiveTableField(colName, rsmd.getColumnTypeName(i)));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return fields;
    }

    public static FireSchema getTableSchema(ConfigurationService configurationService, String db, String table, String user) {
        if (db == null || db.length() == 0) {
            db = "default";
        }
        Connection conn = null;
        try {
            conn = getConnection(configurationService, db, user);
            java.sql.Statement stmt = conn.createStatement();
            java.sql.ResultSet rs = stmt.executeQuery("SELECT * FROM  " + HiveUtilUsingJDBCNonKerberos.quoteTableName(table));
            java.sql.ResultSetMetaData rsmd = rs.getMetaData();
            int columnsNumber = rsmd.getColumnCount();
            FireSchema fireSchema = new FireSchema();
            ArrayList<String> colNames = new ArrayList<>();
            ArrayList<FireSchema.Type> colTypes = new ArrayList<>();
            ArrayList<FireSchema.MLType> mlTypes = new ArrayList<>();
            for (int i = 1; i <= columnsNumber; i++) {
                colNames.add(HiveUtilUsingJDBCNonKerberos.stripTableNameFromField(rsmd.getColumnName(i)));
                colTypes.add(FireSchema.getType(rsmd.getColumnTypeName(i)));
                mlTypes.add(FireSchema.MLType.NUMERIC);
            }
            fireSchema.colNames = colNames.toArray(new String[colNames.size()]);
            fireSchema.colTypes = colTypes.toArray(new FireSchema.Type[colTypes.size()]);
            fireSchema.colMLTypes = mlTypes.toArray(new FireSchema.MLType[mlTypes.size()]);
            fireSchema.setColMLTypes();
            return fireSchema;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return new FireSchema();
    }

    public static String[][] getTableRows(ConfigurationService configurationService, String db, String table, int numRows, String user) throws Exception {
        log.info("In getTableRows");
        if (db == null || db.length() == 0) {
            db = "default";
        }
        Connection conn = null;
        try {
            conn = getConnection(configurationService, db, user);
            java.sql.PreparedStatement stmt = conn.prepareStatement("SELECT * FROM " + HiveUtilUsingJDBCNonKerberos.quoteTableName(table) + " LIMIT ?");
            stmt.setInt(1, numRows);
            java.sql.ResultSet rs = stmt.executeQuery();
            int columnCount = rs.getMetaData().getColumnCount();
            ArrayList<String[]> result = new ArrayList<String[]>();
            while (rs.next()) {
                String[] arr = new String[columnCount];
                for (int i = 1; i <= columnCount; i++) {
                    Object tempObject = rs.getObject(i);
                    if (tempObject != null) {
                        arr[i - 1] = tempObject.toString();
                    }
                }
                result.add(arr);
            }
            return result.toArray(new String[result.size()][]);
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                log.info(ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    public static String executeDDL(ConfigurationService configurationService, String ddl, String user) {
        Connection conn = null;
        try {
            conn = getConnection(configurationService, "default", user);
            java.sql.Statement stmt = conn.createStatement();
            stmt.execute(ddl);
            return "SUCCESSFULLY EXECUTED : " + ddl;
        } catch (Exception ex) {
            ex.printStackTrace();
            return "ERROR EXECUTING : " + ddl + " : " + ex.getMessage();
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

}
