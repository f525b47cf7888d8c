/*
 * Exposes HDFS listing, reading, downloading, uploading, directory creation, deletion and
 * temp-file writing to the HTTP layer. Each operation has two static overloads. One takes the
 * request parameter map, reads its keys, logs to stdout and calls the typed overload. The typed
 * overload calls HdfsUtilKerberos when configurationService.kerberos_enabled is set, and otherwise
 * calls HdfsUtilNonKerberos with the cluster flag and Hadoop conf dir. No state is kept between
 * calls.
 */
package fire.httpserver;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;

public class FireServerUtilHdfs {

    /**
     * Reads the "path" key (null if absent), then serializes the resulting HdfsItem list to a JSON
     * string with HttpSerialization.
     */
    public static String hdfs_listEntries(String userName,ConfigurationService configurationService,HashMap<String,String> parameters) throws Exception {
        
        String path = parameters.get("path");
        
        logInfo("hdfs_listEntries METHOD PROCESSING... : userName : " + userName + " : path = " + path );
         
        ArrayList<HdfsItem> arr = hdfs_listEntries(userName,configurationService,path);
        String result = HttpSerialization.tojson_arraylist_hdfsitem(arr);
        return result;
    }
    
    public static String hdfs_openFile(String userName,ConfigurationService configurationService,HashMap<String,String> parameters) throws Exception {
        
        String path = parameters.get("path");
        // Defaults to "partialContent" when the request has no "action" key; any value that is
        // present is passed through unchanged.
        String actionType = "partialContent" ;
                 
        if ( parameters.get("action") != null ) {
            actionType = parameters.get("action");
        }
        
        logInfo("hdfs_openFile METHOD PROCESSING... : userName : " + userName + " : path = " + path );
        return hdfs_openFile(userName,configurationService,path,actionType);
    }
    
    public static String hdfs_uploadFile(String userName,ConfigurationService configurationService,HashMap<String,String> parameters) throws Exception {
        
        String path = parameters.get("path");
        String contents = parameters.get("contents");
        
        logInfo("hdfs_uploadFile METHOD PROCESSING... : userName : " + userName + " : path = " + path );
        
        String result = "";
        // This is the only map-based wrapper that catches failures: it returns "error :" plus the
        // exception message instead of throwing. Success returns the empty string from the typed
        // overload.
        try {
            result = hdfs_uploadFile(userName,configurationService,path,contents);
        } catch (Exception ex) {
            result = "error :" + ex.getMessage();
        }
        return result;
    }

    public static String hdfsDownloadFile(String userName,ConfigurationService configurationService,HashMap<String,String> parameters) throws Exception {
        
        String path = parameters.get("path");
        
        logInfo("hdfsDownloadFile METHOD PROCESSING... : userName : " + userName + " : path = " + path );
        return hdfsDownloadFile(userName,configurationService,path);
    }
    
    public static String hdfs_createDir(String userName,ConfigurationService configurationService,HashMap<String,String> parameters) throws Exception {
        
        String path = parameters.get("path");
        // The "mod" key may be absent, in which case null is passed on.
        String mod = parameters.get("mod");
        
        logInfo("hdfs_createDir METHOD PROCESSING... : userName : " + userName + " : path = " + path );
        String result = hdfs_createDir(userName,configurationService,path,mod);
        return result;
    }
    
    public static String hdfs_deleteFile(String userName,ConfigurationService configurationService,HashMap<String,String> parameters) throws Exception {
        
        String path = parameters.get("path");
        
        logInfo("hdfs_deleteFile METHOD PROCESSING... : userName : " + userName + " : path = " + path );
        
        String result = hdfs_deleteFile(userName,configurationService,path);
        return result;
    }

    public static String hdfs_writeToNewFileInDir(String userName,ConfigurationService configurationService,HashMap<String,String> parameters) throws Exception {
        
        // This operation reads the "hdfsDir" key rather than "path".
        String hdfsDir = parameters.get("hdfsDir");
        String contents = parameters.get("contents");
        
        logInfo("hdfs_createDir METHOD PROCESSING... : userName : " + userName + " : path = " + hdfsDir );
        String result = hdfs_writeToNewFileInDir(userName,configurationService,hdfsDir,contents);
        return result;
    }
    
    /**
     * Returns whatever response string the chosen helper produces.
     */
    public static String hdfs_createDir(String userName,ConfigurationService configurationService,String path,String mod) throws Exception {
        String response = "";
        if ( configurationService.kerberos_enabled ) {
            response = HdfsUtilKerberos.createDir(configurationService,path,userName);
        } else {
            response = HdfsUtilNonKerberos.createDir(path,configurationService.app_runOnCluster,userName,configurationService.hadoop_HADOOP_CONF_DIR);
        }
        return response;
    }
    
    public static String hdfs_uploadFile(String userName,ConfigurationService configurationService,String path,String contents) throws Exception {
        // Contents must be Base64. The MIME decoder skips line separators and other characters
        // outside the Base64 alphabet, and throws IllegalArgumentException on malformed padding.
        byte[] bytes = Base64.getMimeDecoder().decode(contents);
        
        if ( configurationService.kerberos_enabled ) {
            HdfsUtilKerberos.writeFile(configurationService,path,bytes,userName);
        } else {
            HdfsUtilNonKerberos.writeFile(path,bytes,configurationService.app_runOnCluster,userName,configurationService.hadoop_HADOOP_CONF_DIR);
        }
        // An empty string signals success; failures surface as exceptions from decoding or the
        // helper.
        return "";
    }
    
    /**
     * Returns the empty string on success; helper exceptions propagate to the caller.
     */
    public static String hdfs_deleteFile(String userName,ConfigurationService configurationService,String path) throws Exception {
        if ( configurationService.kerberos_enabled ) {
            HdfsUtilKerberos.deleteFile(configurationService,path,userName);
        } else {
            HdfsUtilNonKerberos.deleteFile(path,configurationService.app_runOnCluster,userName,configurationService.hadoop_HADOOP_CONF_DIR);
        }
        return "";
        
    }

    /**
     * Contents are passed as plain text, not Base64-decoded as in upload. The result is the
     * absolute path of the new file created by the helper.
     */
    public static String hdfs_writeToNewFileInDir(String userName,ConfigurationService configurationService,String hdfsDir,String contents) throws Exception {
        
        if ( configurationService.kerberos_enabled ) {
            String absolutePath = HdfsUtilKerberos.writeToNewTempFileInDir(configurationService,hdfsDir,contents,configurationService.hadoop_HADOOP_CONF_DIR,userName);
            return absolutePath;
        } else {
            String absolutePath = HdfsUtilNonKerberos.writeToNewTempFileInDir(hdfsDir,contents,userName,configurationService.hadoop_HADOOP_CONF_DIR);
            return absolutePath;
        }
    }


    
    /**
     * actionType is forwarded unchanged, so the helper decides how much of the file is read.
     */
    public static String hdfs_openFile(String userName,ConfigurationService configurationService,String path,String actionType) throws Exception {
        if ( configurationService.kerberos_enabled ) {
            return HdfsUtilKerberos.readFile(configurationService,path,userName,actionType);
        } else {
            return HdfsUtilNonKerberos.readFile(path,configurationService.app_runOnCluster,userName,configurationService.hadoop_HADOOP_CONF_DIR,actionType);
        }
    }
    
    public static String hdfsDownloadFile(String userName,ConfigurationService configurationService,String path) throws Exception {
        if ( configurationService.kerberos_enabled ) {
            return HdfsUtilKerberos.downloadFile(configurationService,path,userName);
        } else {
            return HdfsUtilNonKerberos.downloadFile(path,configurationService.app_runOnCluster,userName,configurationService.hadoop_HADOOP_CONF_DIR);
        }
    }
    
    /**
     * Both branches return HdfsItem lists, so the JSON shape does not depend on Kerberos.
     */
    public static ArrayList<HdfsItem> hdfs_listEntries(String userName,ConfigurationService configurationService,String path) throws Exception {
        if ( configurationService.kerberos_enabled ) {
            return HdfsUtilKerberos.listEntries(configurationService,path,userName);
        } else {
            return HdfsUtilNonKerberos.listEntries(path,configurationService.app_runOnCluster,userName,configurationService.hadoop_HADOOP_CONF_DIR);
        }
        
    }
    
    /**
     * Writes to standard output rather than a logger.
     */
    private static void logInfo(String message) {
        System.out.println(message);
    }
}
