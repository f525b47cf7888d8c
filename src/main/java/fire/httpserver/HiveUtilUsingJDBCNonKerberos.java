/*
 * Reads Hive metadata and data over JDBC with a user name and an empty password, and runs DDL
 * statements. Every public query method follows the same path: it defaults the database to
 * "default", rewrites the URL with addDBtoJDBCURL, opens a connection through HIVEConnectionUtil,
 * runs one statement, copies the results into plain objects and closes the connection in a finally
 * block. Table names are backtick-quoted by quoteTableName before they are put into SQL. Column
 * names coming back from Hive are reduced to their bare names by stripTableNameFromField. The
 * methods differ in failure handling: some wrap errors in RuntimeException, some rethrow them, and
 * executeDDL returns them as text.
 */
package fire.httpserver;

import fire.workflowengine.FireSchema;

import java.sql.Connection;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class HiveUtilUsingJDBCNonKerberos {

    private static Logger log = Logger.getLogger(HiveUtilUsingJDBCNonKerberos.class);

    /**
     * Each column of each SHOW TABLES row becomes one HiveTable tagged with the requested
     * database, so the list order follows the result set. Any failure is printed and rethrown as
     * an unchecked RuntimeException.
     */
    public static ArrayList<HiveTable> listAllTables(String jdbcDriver, String jdbcDbUrl, String user, String db)  {
        if(db == null || db.length() == 0) {
            db = "default";
        }
        jdbcDbUrl = addDBtoJDBCURL(jdbcDbUrl, db);
        ArrayList<HiveTable> arrayList = new ArrayList<HiveTable>();
        Connection conn = null;
        try {
            // The empty string is passed as the password for this non-Kerberos connection.
            conn  = HIVEConnectionUtil.getConnectionNonKerberos(jdbcDriver,jdbcDbUrl, user, "");
            java.sql.Statement stmt = conn.createStatement();

            java.sql.ResultSet rs = stmt.executeQuery("SHOW TABLES");
            java.sql.ResultSetMetaData metaData = rs.getMetaData();
            while (rs.next()) {
                for(int i = 1; i <= metaData.getColumnCount(); i++) {
                    arrayList.add(new HiveTable(db, rs.getString(i)));
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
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

    /**
     * The URL is used as given, with no database appended, because SHOW DATABASES does not depend
     * on the current database. Exceptions reach the caller unwrapped.
     */
    public static ArrayList<HiveDatabase> listAllDatabases(String jdbcDriver, String jdbcDbUrl, String user)
        throws Exception {
        ArrayList<HiveDatabase> arrayList = new ArrayList<HiveDatabase>();
        Connection conn = null;
        try {
            conn  = HIVEConnectionUtil.getConnectionNonKerberos(jdbcDriver,jdbcDbUrl, user, "");
            java.sql.Statement stmt = conn.createStatement();

            java.sql.ResultSet rs =  stmt.executeQuery("SHOW DATABASES");
            java.sql.ResultSetMetaData metaData = rs.getMetaData();
            while (rs.next()) {
                for(int i = 1; i <= metaData.getColumnCount(); i++) {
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

    /**
     * Puts the database as the URL path segment, before any ';' session parameters. For example, a
     * URL ending in ":10000" with db "sales" gives ":10000/sales". A URL ending in
     * ":10000/;auth=noSasl" splits at the first ';', and because part1 already ends in '/' it
     * gives ":10000/sales;auth=noSasl". A null or empty db becomes "default".
     */
    public static String addDBtoJDBCURL(String jdbcURL, String db) {
        if(db == null || db.length() == 0) {
            db = "default";
        }
        if(!jdbcURL.contains(";")) {
            return jdbcURL.endsWith("/") ? jdbcURL + db : jdbcURL + "/" + db;

        }
        int idx = jdbcURL.indexOf(";");
        // A ';' in the very first position leaves no host part to attach a path to, so the URL is
        // returned unchanged.
        if(idx == 0) {
            return jdbcURL;
        }
        String part1 = jdbcURL.substring(0, idx);
        String part2 = jdbcURL.substring(idx);
        if(part1.endsWith("/")) {
            String result = part1 + db + part2;
            return result;
        } else {
            String result = part1 + "/" + db + part2;
            return result;
        }

    }

    /**
     * Only the result-set metadata is read, never the rows, to list each column's name and Hive
     * type name in declared order.
     */
    public static ArrayList<HiveTableField> getTableFields(String jdbcDriver, String jdbcDbUrl, String user, String db, String table) {
        if(db == null || db.length() == 0) {
            db = "default";
        }
        ArrayList<HiveTableField> fields = new ArrayList<HiveTableField>();
        jdbcDbUrl = addDBtoJDBCURL(jdbcDbUrl, db);
        Connection conn = null;
        try {
            conn  = HIVEConnectionUtil.getConnectionNonKerberos(jdbcDriver,jdbcDbUrl, user, "");
            java.sql.Statement stmt = conn.createStatement();
            // Two spaces after FROM are harmless in SQL. The table name goes through
            // quoteTableName so that dots separate qualifiers and backticks in names cannot end
            // the identifier.
            java.sql.ResultSet rs = stmt.executeQuery("SELECT * FROM  " + quoteTableName(table));
            java.sql.ResultSetMetaData rsmd = rs.getMetaData();
            int columnsNumber = rsmd.getColumnCount();
            for (int i = 1; i <= columnsNumber; i++) {
                String colName = rsmd.getColumnName(i);
                // Hive returns columns in the format table_name.column_name
                // so just strip the table name
                colName = stripTableNameFromField(colName);
                HiveTableField field = new HiveTableField(colName, rsmd.getColumnTypeName(i));
                fields.add(field);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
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

    /**
     * Drops everything up to and including the first dot: "t.c" gives "c" and "db.t.c" gives
     * "t.c". When there is no dot, indexOf returns -1, so substring(0) returns the name unchanged.
     */
    public static String stripTableNameFromField(String field) {
        return field.substring(field.indexOf('.')+1);
    }

    /**
     * Splits on dots and wraps each part in backticks, doubling any backtick inside a part:
     * "db.my`t" gives "`db`.`my``t`". The -1 limit keeps empty trailing parts, so "a." gives
     * "`a`.``" instead of silently dropping the empty name.
     */
    public static String quoteTableName(String table) {
        String[] parts = table.split("\\.", -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append('`').append(parts[i].replace("`", "``")).append('`');
        }
        return sb.toString();
    }

    /**
     * Demonstrates stripTableNameFromField: it logs "field".
     */
    public static void main(String[] args) {
        String input = "table.field";
        input = stripTableNameFromField(input);
        log.info(input);
    }

    /**
     * Builds a FireSchema from the query metadata alone, as three parallel arrays of the same
     * length. The arrays are indexed by column position and hold the stripped column name, the
     * type mapped by FireSchema.getType, and an ML type.
     */
    public static FireSchema getTableSchema(String jdbcDriver, String jdbcDbUrl, String user, String db, String table) {
        if(db == null || db.length() == 0) {
            db = "default";
        }
        jdbcDbUrl = addDBtoJDBCURL(jdbcDbUrl, db);
        Connection conn = null;
        try {
            conn  = HIVEConnectionUtil.getConnectionNonKerberos(jdbcDriver,jdbcDbUrl, user, "");
            java.sql.Statement stmt = conn.createStatement();
            java.sql.ResultSet rs = stmt.executeQuery("SELECT * FROM  " + quoteTableName(table));
            java.sql.ResultSetMetaData rsmd = rs.getMetaData();
            int columnsNumber = rsmd.getColumnCount();
            FireSchema fireSchema = new FireSchema();
            ArrayList<String> colNames = new ArrayList<>();
            ArrayList<FireSchema.Type> colTypes = new ArrayList<>();
            ArrayList<FireSchema.MLType> mlTypes = new ArrayList<>();
            for (int i = 1; i <= columnsNumber; i++) {
                String colName = rsmd.getColumnName(i);
                // Hive returns columns in the format table_name.column_name
                // so just strip the table name
                colName = stripTableNameFromField(colName);
                System.out.println("Column Name :: " + colName);
                colNames.add(colName);
                String colType = rsmd.getColumnTypeName(i);
                System.out.println("Column Type :: " + colType);
                colTypes.add(FireSchema.getType(colType));
                // Every column starts as NUMERIC before setColMLTypes runs on the finished schema.
                mlTypes.add(FireSchema.MLType.NUMERIC);
            }
            fireSchema.colNames = colNames.toArray(new String[colNames.size()]);
            fireSchema.colTypes = colTypes.toArray(new FireSchema.Type[colTypes.size()]);
            fireSchema.colMLTypes = mlTypes.toArray(new FireSchema.MLType[mlTypes.size()]);
            // Called only after all three arrays are assigned, so it sees the complete schema.
            fireSchema.setColMLTypes();
            return fireSchema;
        } catch(Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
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

    /**
     * Returns at most numRows rows as strings, with SQL NULLs kept as null entries. The row count
     * is appended directly after LIMIT. Unlike the other readers, exceptions propagate unwrapped
     * to the caller.
     */
    public static String[][] getTableRows(String jdbcDriver, String jdbcDbUrl, String user, String db, String table, int numRows) throws Exception {
        log.info("In getTableRows");
        if(db == null || db.length() == 0) {
            db = "default";
        }
        jdbcDbUrl = addDBtoJDBCURL(jdbcDbUrl, db);
        Connection conn = null;
        try {
            conn  = HIVEConnectionUtil.getConnectionNonKerberos(jdbcDriver,jdbcDbUrl, user, "");
            java.sql.Statement stmt = conn.createStatement();
            java.sql.ResultSet rs = stmt.executeQuery("SELECT * FROM " + quoteTableName(table) + " LIMIT " + numRows);
            java.sql.ResultSetMetaData rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();
            log.info("Number of columns : " + columnCount);
            ArrayList<String[]> result = new ArrayList<String[]>();
            Object value = null;
            while (rs.next()) {
                String[] arr = new String[columnCount];
                for(int i = 1; i <= columnCount;i++) {
                    arr[i-1] = null;
                    value = rs.getObject(i);
                    if(value != null) {
                        arr[i-1] = value.toString();
                    }
                }
                result.add(arr);
            }
            // The rows are gathered in a list first because the final count is unknown until the
            // result set ends. With zero rows the result is an empty outer array, and each inner
            // array is replaced by the collected row rather than filled in.
            String[][] finalresult = new String[result.size()][columnCount];
            for(int i = 0; i < result.size(); i++) {
                finalresult[i] = result.get(i);
            }
            return finalresult;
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

    /**
     * The statement always runs against the "default" database, so DDL meant for another database
     * must qualify its names. The method never throws for a failed statement. Callers tell the
     * outcome from the returned text, which begins with either "SUCCESSFULLY EXECUTED" or "ERROR
     * EXECUTING" followed by the driver's message.
     */
    public static String executeDDL(String jdbcDriver, String jdbcDbUrl, String user, String ddl) {
        String db = "default";

        jdbcDbUrl = addDBtoJDBCURL(jdbcDbUrl, db);
        Connection conn = null;
        try {
            conn  = HIVEConnectionUtil.getConnectionNonKerberos(jdbcDriver,jdbcDbUrl, user, "");
            java.sql.Statement stmt = conn.createStatement();
            stmt.execute(ddl);
            return "SUCCESSFULLY EXECUTED : " + ddl;
        } catch(Exception ex) {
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
