/*
 * Opens JDBC connections to Hive, either as a given JAAS Subject for Kerberos or directly with
 * user and password. Both paths load the driver class by name before calling
 * DriverManager.getConnection, and the caller owns and must close the returned connection.
 */
package fire.httpserver;

import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.security.auth.Subject;

public class HIVEConnectionUtil {
    
    /**
     * Runs the connect inside Subject.doAs so it is made with the subject's credentials.
     * Subject.doAs wraps checked exceptions in PrivilegedActionException, which goes to
     * NestedExceptionUtil.handleNestedException. If that handler returns without throwing, the
     * method returns null.
     */
    public static Connection getConnectionKerberos(Subject signedOnUserSubject,final ConfigurationService configurationService,final String USER, final String PASS) throws Exception {
        
        try {
            Connection conn = (Connection) Subject.doAs(signedOnUserSubject,
    
                    new PrivilegedExceptionAction<Object>() {
                        @Override
                        public Object run() throws Exception {
                            Connection con = null;
                            try {
                                Class.forName(configurationService.hive_JDBC_DRIVER);
                                con = DriverManager.getConnection(configurationService.hive_JDBC_DB_URL, USER, PASS);
                            } catch (SQLException e) {
                                e.printStackTrace();
                                throw e;
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                                throw e;
                            }
                            return con;
                        }
                    });
            return conn;
        } catch (Exception ex ) {
            NestedExceptionUtil.handleNestedException(ex);
        }
        return null;
        
    }
    
    /**
     * Loading the class lets the driver register itself with DriverManager. Both
     * ClassNotFoundException and SQLException propagate unchanged to the caller.
     */
    public static Connection getConnectionNonKerberos(String JDBC_DRIVER,String JDBC_DB_URL,String user,String password) throws Exception {
        
        Connection con = null;
        Class.forName(JDBC_DRIVER);
        con = DriverManager.getConnection(JDBC_DB_URL,user,password );
        
        return con;
        
    }

}
