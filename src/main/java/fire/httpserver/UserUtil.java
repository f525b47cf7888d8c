/*
 * Builds Hadoop user identities and runs work under them. The non-Kerberos path creates a remote
 * user from the name alone. The Kerberos path sets the KDC and realm system properties and the
 * global UserGroupInformation configuration, logs in from the configured keytab, and can wrap the
 * login in a proxy user. runAsUser chooses between these from the configuration.
 */
package fire.httpserver;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.SecurityUtil;
import org.apache.hadoop.security.UserGroupInformation;

public class UserUtil {
	
	/**
	 * The user carries no credentials; Hadoop sees only the name.
	 */
	public static UserGroupInformation getUserGroupInfoNonKerberos(String userName) {
		UserGroupInformation ugi = UserGroupInformation.createRemoteUser(userName);
		return ugi;
	}
	
	/**
	 * The system properties and UserGroupInformation.setConfiguration are process-wide, so each
	 * call resets them for every thread, and both must be in place before the keytab login. With
	 * hdfs true the login is wrapped in a proxy user for userName here; SparkContextGateway passes
	 * false and builds the proxy itself.
	 */
	public static UserGroupInformation getUserGroupInfoKerberos(ConfigurationService configurationService,boolean hdfs, String userName) throws IOException {
		System.setProperty("java.security.krb5.kdc", configurationService.kerberos_KERBEROS_KDC);
		System.setProperty("java.security.krb5.realm",configurationService.kerberos_KERBEROS_REALM);
		
		Configuration configuration = HadoopConfUtil.createConfiguration(true,configurationService.hadoop_HADOOP_CONF_DIR);
		SecurityUtil.setAuthenticationMethod(UserGroupInformation.AuthenticationMethod.KERBEROS, configuration);
		UserGroupInformation.setConfiguration(configuration);
		
		// Logs in the configured principal from the keytab and returns that identity as its own
		// UserGroupInformation.
		UserGroupInformation ugi = UserGroupInformation.loginUserFromKeytabAndReturnUGI(configurationService.kerberos_principal, configurationService.kerberos_keytab);
		if(hdfs) {
			ugi = UserGroupInformation.createProxyUser(userName, ugi);
		}
		return ugi;
	}
	
	// Runs the call as the request's user: directly when not on a cluster, else in that user's doAs
	// (behind the Kerberos login when Kerberos is on), rethrowing what the call threw.
	public static <T> T runAsUser(ConfigurationService configurationService, String userName, PrivilegedExceptionAction<T> call) throws Exception {
		if (!configurationService.app_runOnCluster) {
			return call.run();
		}
		try {
			UserGroupInformation ugi = configurationService.kerberos_enabled
					? getUserGroupInfoKerberos(configurationService, true, userName) : getUserGroupInfoNonKerberos(userName);
			return ugi.doAs(call);
		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}
		// Reached only when handleNestedException returns instead of throwing; the caller then
		// gets null.
		return null;
	}
}
