/*
 * Serves Hive metadata, sample rows and DDL execution to the HTTP layer. Map-based overloads read
 * "db", "table" or "ddl", log to stdout, call the typed overload and serialize with
 * HttpSerialization. Typed overloads call the Kerberos JDBC helper, passing the whole
 * configuration, or the non-Kerberos helper, passing the driver class and JDBC URL. Database,
 * table and field listing and DDL return placeholders when app_runOnCluster is false. Schema and
 * row lookups have no such check and always go to JDBC.
 */
package fire.httpserver;

import fire.workflowengine.FireSchema;

import java.util.ArrayList;
import java.util.HashMap;

public class FireServerUtilHive {
    
    private static void logInfo(String message) {
        System.out.println(message);
    }


    public static String hive_listAllDatabases(String userName, ConfigurationService configurationService,HashMap<String, String> parameters) throws Exception {
        logInfo("hive_listAllDatabases METHOD PROCESSING... : userName : " + userName);
        ArrayList<HiveDatabase> arr = hive_listAllDatabases(userName,configurationService);
        String result = HttpSerialization.tojson_arraylist_hivedatabase(arr);
        return result;
    }
    
    public static ArrayList<HiveDatabase> hive_listAllDatabases(String userName,ConfigurationService configurationService) throws Exception {
        
        // Off cluster, no JDBC call is made and an empty list is returned.
        if ( ! configurationService.app_runOnCluster ) {
            return dummyHiveDatabases();
        }

        if (configurationService.kerberos_enabled) {
            return HiveUtilUsingJDBCKerberos.listAllDatabases(configurationService,userName);
        } else {
            return HiveUtilUsingJDBCNonKerberos.listAllDatabases(configurationService.hive_JDBC_DRIVER,configurationService.hive_JDBC_DB_URL,userName);
        }
    }
    
    private static ArrayList<HiveDatabase> dummyHiveDatabases() {
        ArrayList<HiveDatabase> arrayList = new ArrayList<>();
        return arrayList;
    }


    public static String hive_listAllTables(String userName, ConfigurationService configurationService,HashMap<String, String> parameters) throws Exception {
        
        // db is null when the request has no "db" key; the off-cluster path then substitutes
        // "default".
        String db = parameters.get("db");
        
        logInfo("hive_listAllTables METHOD PROCESSING... : userName : " + userName + " : db = " + db);
        ArrayList<HiveTable> arr = hive_listAllTables(userName,db,configurationService);
        String result = HttpSerialization.tojson_arraylist_hivetable(arr);
        return result;
    }

    public static String hive_getTableFields(String userName, ConfigurationService configurationService,HashMap<String, String> parameters) throws Exception {
        
        String db = parameters.get("db");
        String table = parameters.get("table");
        

        logInfo("hive_getTableFields METHOD PROCESSING... : userName : " + userName + " : db = " + db);
        ArrayList<HiveTableField> arr = hive_getTableFields(userName, db, table,configurationService);
        String result = HttpSerialization.tojson_arraylist_hivetablefield(arr);
        return result;
    }
    
    public static ArrayList<HiveTableField> hive_getTableFields(String userName, String db, String table,ConfigurationService configurationService) throws Exception {
            
        // Off cluster, an empty field list is returned without touching JDBC.
        if ( ! configurationService.app_runOnCluster ) {
            ArrayList<HiveTableField> fields = new ArrayList<>();
            return fields;
        }
        
        if (configurationService.kerberos_enabled) {
            ArrayList<HiveTableField> fields = HiveUtilUsingJDBCKerberos.getTableFields(configurationService,db,table,userName);
            return fields;
        } else {
            ArrayList<HiveTableField> fields = HiveUtilUsingJDBCNonKerberos.getTableFields(configurationService.hive_JDBC_DRIVER,configurationService.hive_JDBC_DB_URL,userName,db,table);
            return fields;
        }
    }

    public static String hive_getTableSchema(String userName, ConfigurationService configurationService,HashMap<String, String> parameters) throws Exception {
        
        String db = parameters.get("db");
        String table = parameters.get("table");

        logInfo("hive_getTableSchema METHOD PROCESSING... : userName : " + userName + " : db = " + db);
        FireSchema fireSchema = hive_getTableSchema(userName,db,table,configurationService);
        String result = HttpSerialization.tojson(fireSchema);
        return result;
    }

    /**
     * There is no cluster check here, so this always attempts a JDBC lookup, even when running
     * locally.
     */
    public static FireSchema hive_getTableSchema(String userName, String db, String table,ConfigurationService configurationService) throws Exception {
        
        FireSchema fireSchema = null;
        if (configurationService.kerberos_enabled ) {
            fireSchema = HiveUtilUsingJDBCKerberos.getTableSchema(configurationService,db,table,userName);
        } else {
            fireSchema = HiveUtilUsingJDBCNonKerberos.getTableSchema(configurationService.hive_JDBC_DRIVER,configurationService.hive_JDBC_DB_URL,
                                                               userName,db,table);
        }
        return fireSchema;
        
    }
    
    public static String hive_getTableRows(String userName, ConfigurationService configurationService,HashMap<String, String> parameters) throws Exception {
        
        String db = parameters.get("db");
        String table = parameters.get("table");

        logInfo("hive_getTableRows METHOD PROCESSING... : userName : " + userName + " : db = " + db);
        String[][] arr = hive_getTableRows(userName,db,table,configurationService);
        String result = HttpSerialization.tojson(arr);
        return result;
    }
    
    public static String hive_executeDDL(String userName, ConfigurationService configurationService,HashMap<String, String> parameters) throws Exception {
        
        String ddl = parameters.get("ddl");

        logInfo("hive_executeDDL METHOD PROCESSING... : userName : " + userName + " : ddl = " + ddl);
        String result = hive_executeDDL(userName,ddl,configurationService);
        return result;
    }
    
    /**
     * Off cluster, this returns an explanatory message string instead of throwing, so callers
     * receive it like any other result.
     */
    public static String hive_executeDDL(String userName, String ddl,ConfigurationService configurationService) throws Exception {
        if ( ! configurationService.app_runOnCluster ) {
            return "Fire is not connected to a Hadoop Cluster. So cannot run HIVE commands";
        }
        if (configurationService.kerberos_enabled ) {
            return HiveUtilUsingJDBCKerberos.executeDDL(configurationService,ddl,userName);
        } else {
            return HiveUtilUsingJDBCNonKerberos.executeDDL(configurationService.hive_JDBC_DRIVER,configurationService.hive_JDBC_DB_URL,userName,ddl);
        }
    }

    
    /**
     * The row count is fixed at 5. The two helpers take it in different argument positions: after
     * table for Kerberos, and last for non-Kerberos.
     */
    public static String[][] hive_getTableRows(String userName, String db, String table,ConfigurationService configurationService) throws Exception {
        
        String[][] rows = null;
        if (configurationService.kerberos_enabled ) {
            rows = HiveUtilUsingJDBCKerberos.getTableRows(configurationService,db,table,5,userName);
        } else {
            rows = HiveUtilUsingJDBCNonKerberos.getTableRows(configurationService.hive_JDBC_DRIVER,configurationService.hive_JDBC_DB_URL,userName,db,table,5);
        }
        return rows;
    }


    public static ArrayList<HiveTable> hive_listAllTables(String userName, String db,ConfigurationService configurationService) throws Exception {

        if ( ! configurationService.app_runOnCluster ) {
            return dummyHiveTables(db);
        }

        // The condition is negated relative to the other methods, but the mapping is the same:
        // non-Kerberos uses the driver and URL, and Kerberos uses the full configuration.
        if (! configurationService.kerberos_enabled) {
            
            return HiveUtilUsingJDBCNonKerberos.listAllTables(configurationService.hive_JDBC_DRIVER,configurationService.hive_JDBC_DB_URL,userName,db);
            
        } else {
            return HiveUtilUsingJDBCKerberos.listAllTables(configurationService,db,userName);
        }
    }

    /**
     * This is the off-cluster placeholder. It always returns two tables, sample_07 and sample_08,
     * in the given database. A null or empty db becomes "default", so "" yields
     * ("default","sample_07") and ("default","sample_08").
     */
    private static ArrayList<HiveTable> dummyHiveTables(String db) {
        
        if ( db == null || db.length() == 0 ) {
            db = "default";
        }
        ArrayList<HiveTable> arrayList = new ArrayList<>();
        arrayList.add(new HiveTable(db,"sample_07"));
        arrayList.add(new HiveTable(db,"sample_08"));
        return arrayList;
    }    
}
