package fire.httpserver;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.SecurityUtil;
import org.apache.hadoop.security.UserGroupInformation;

public class UserUtil {
	
	public static UserGroupInformation getUserGroupInfoNonKerberos(String userName) {
		UserGroupInformation ugi = UserGroupInformation.createRemoteUser(userName);
		return ugi;
	}
	
	public static UserGroupInformation getUserGroupInfoKerberos(ConfigurationService configurationService,boolean hdfs, String userName) throws IOException {
		System.setProperty("java.security.krb5.kdc", configurationService.kerberos_KERBEROS_KDC);
		System.setProperty("java.security.krb5.realm",configurationService.kerberos_KERBEROS_REALM);
		
		Configuration configuration = HadoopConfUtil.createConfiguration(true,configurationService.hadoop_HADOOP_CONF_DIR);
		SecurityUtil.setAuthenticationMethod(UserGroupInformation.AuthenticationMethod.KERBEROS, configuration);
		UserGroupInformation.setConfiguration(configuration);
		
		UserGroupInformation ugi = UserGroupInformation.loginUserFromKeytabAndReturnUGI(configurationService.kerberos_principal, configurationService.kerberos_keytab);
		if(hdfs) {
			ugi = UserGroupInformation.createProxyUser(userName, ugi);
		}
		return ugi;
	}
	
}
