/*
 * Performs HDFS operations for a named user: creating and listing directories, deleting paths,
 * reading, writing and Base64-downloading files, and reading a local text file. Each HDFS method
 * gets a Kerberos UserGroupInformation for userName from UserUtil and runs its filesystem calls
 * inside doAs, so permission checks apply to that user. The anonymous action cannot assign the
 * caller's locals, so results travel out through final builders, lists or buffers created before
 * doAs and read after it returns. Exceptions from getting the user or from the action are passed
 * to NestedExceptionUtil.handleNestedException.
 */
package fire.httpserver;

import com.google.common.io.ByteStreams;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;

public class HdfsUtilKerberos {

	/**
	 * Returns a status message built from the last path component, so "/data/in" gives "in created
	 * successfully", or "in" followed by the exists text when the path is already present; mkdirs
	 * is skipped in that case.
	 */
	public static String createDir(ConfigurationService configurationService, String hdfsPath, String userName) throws Exception {

		final StringBuilder messageBldr = new StringBuilder();
		// Built outside doAs and captured by the action; the run-on-cluster flag comes from the
		// configuration service.
		final Configuration configuration = HadoopConfUtil.createConfiguration(configurationService.app_runOnCluster, configurationService.hadoop_HADOOP_CONF_DIR);

		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, true, userName);
			ugi.doAs(new PrivilegedExceptionAction<Void>() {
				public Void run() throws Exception {

					FileSystem fs = FileSystem.get(configuration);

					Path newFolderPath = new Path(hdfsPath);
					if (fs.exists(newFolderPath)) {
						messageBldr.append(newFolderPath.getName() + "already exist");
						return null;
					}

					fs.mkdirs(newFolderPath);
					messageBldr.append(newFolderPath.getName());
					messageBldr.append(" created successfully");

					return null;
				}
			});

		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}

		return messageBldr.toString();
	}

	/**
	 * Deletes recursively, so a directory is removed with everything under it; a path that does
	 * not exist is a silent no-op.
	 */
	public static void deleteFile(ConfigurationService configurationService, String hdfsPath, String userName) throws Exception {

		final Configuration configuration = HadoopConfUtil.createConfiguration(configurationService.app_runOnCluster, configurationService.hadoop_HADOOP_CONF_DIR);

		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, true, userName);
			ugi.doAs(new PrivilegedExceptionAction<Void>() {
				public Void run() throws Exception {

					FileSystem fs = FileSystem.get(configuration);

					Path newFilePath = new Path(hdfsPath);
					if (!fs.exists(newFilePath)) {
						return null;
					}

					fs.delete(newFilePath, true);

					return null;
				}
			});

		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}
	}

	/**
	 * The list is created before doAs so the action can fill it; if listing fails, the list
	 * returned after the handler holds whatever was added.
	 */
	public static ArrayList<HdfsItem> listEntries(ConfigurationService configurationService, String hdfsPath, String userName) throws Exception {

		final ArrayList<HdfsItem> arrayList = new ArrayList<HdfsItem>();

		final Configuration configuration = HadoopConfUtil.createConfiguration(configurationService.app_runOnCluster, configurationService.hadoop_HADOOP_CONF_DIR);

		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, true, userName);
			ugi.doAs(new PrivilegedExceptionAction<Void>() {
				public Void run() throws Exception {

					FileSystem fs = FileSystem.get(configuration);

					Path path = new Path(hdfsPath);
					FileStatus[] status = fs.listStatus(path);
					HdfsUtilCommon.fillArrayList(status, arrayList);

					return null;
				}
			});

		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}

		return arrayList;
	}

	/**
	 * Same listing as listEntries, but the configuration is always built with run-on-cluster set
	 * to true, and it is built inside doAs.
	 */
	public static Iterable<HdfsItem> listEntriesInHdfsPath(ConfigurationService configurationService, String hdfsPath, String userName) throws Exception {

		final ArrayList<HdfsItem> arrayList = new ArrayList<HdfsItem>();

		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, true, userName);
			ugi.doAs(new PrivilegedExceptionAction<Void>() {
				public Void run() throws Exception {

					Configuration conf = HadoopConfUtil.createConfiguration(true, configurationService.hadoop_HADOOP_CONF_DIR);

					FileSystem fs = FileSystem.get(conf);

					Path path = new Path(hdfsPath);
					FileStatus[] status = fs.listStatus(path);
					HdfsUtilCommon.fillArrayList(status, arrayList);

					return null;
				}
			});

		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}

		return arrayList;
	}

	/**
	 * With actionType "fullContent" the whole file is returned; otherwise one read of at most 5120
	 * bytes is made, and since a single read may return fewer bytes, the result can be shorter
	 * than the file's first 5120 bytes.
	 */
	public static String readFile(ConfigurationService configurationService, String hdfsPath, String userName, String actionType) throws Exception {

		final StringBuffer result = new StringBuffer();

		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, true, userName);
			ugi.doAs(new PrivilegedExceptionAction<Void>() {
				public Void run() throws Exception {

					Configuration conf = HadoopConfUtil.createConfiguration(configurationService.app_runOnCluster, configurationService.hadoop_HADOOP_CONF_DIR);
					FileSystem fs = FileSystem.get(conf);

					Path path = new Path(hdfsPath);
					// A missing file only logs, leaving result empty, so the caller gets "" back.
					if (!fs.exists(path)) {
						System.out.println("File does not exist");
						return null;
					}

					FSDataInputStream in = fs.open(path);

					byte buffer[] = new byte[5120];
					int numBytes = 0;

					// "fullContent" reads the whole file, anything else only the first chunk
					if ("fullContent".equals(actionType)) {
						// Bytes are decoded with the platform default charset, as in the chunked
						// branch.
						result.append(new String(ByteStreams.toByteArray(in)));
					} else {
						if ((numBytes = in.read(buffer)) > 0) {
							result.append(new String(buffer, 0, numBytes));	
						}
					}

					in.close();
					fs.close();

					return null;
				}
			});

			return result.toString();

		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
			// Reached only if the handler returns normally; the caller then sees an empty string.
			return "";
		}
	}

	/**
	 * Refuses to overwrite: an existing path raises an exception before create, so the overwrite
	 * flag on create never replaces a file here.
	 */
	public static void writeFile(ConfigurationService configurationService, String hdfsPath, byte[] bytes, String userName) throws Exception {

		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, true, userName);
			ugi.doAs(new PrivilegedExceptionAction<Void>() {
				public Void run() throws Exception {

					Configuration conf = HadoopConfUtil.createConfiguration(configurationService.app_runOnCluster, configurationService.hadoop_HADOOP_CONF_DIR);
					FileSystem fs = FileSystem.get(conf);

					Path path = new Path(hdfsPath);
					if (fs.exists(path)) {
						System.out.println("File already exists");
						throw new Exception("File already exists with name " + path.getName());
					}

					// Init output stream
					FSDataOutputStream stream = fs.create(path, true);

					// Write the bytes to HDFS
					stream.write(bytes);

					stream.close();
					fs.close();

					return null;
				}
			});

		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}
	}

	/**
	 * Writes text through a BufferedWriter over the HDFS stream, encoding with the platform
	 * default charset.
	 */
	public static void writeFile(ConfigurationService configurationService, String hdfsPath, String contents, String userName) throws Exception {

		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, true, userName);
			ugi.doAs(new PrivilegedExceptionAction<Void>() {
				public Void run() throws Exception {

					Configuration conf = HadoopConfUtil.createConfiguration(configurationService.app_runOnCluster, configurationService.hadoop_HADOOP_CONF_DIR);
					FileSystem fs = FileSystem.get(conf);

					Path path = new Path(hdfsPath);
					if (fs.exists(path)) {
						System.out.println("File already exists");
						throw new Exception("File already exists with name " + path.getName());
					}

					// Init output stream
					BufferedWriter br = new BufferedWriter(new OutputStreamWriter(fs.create(path, true)));

					// Write the contents to HDFS
					br.write(contents);

					// Closing the writer flushes its buffer into the HDFS stream and closes it;
					// without it buffered text would not reach the file.
					br.close();
					fs.close();

					return null;
				}
			});

		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}
	}

	/**
	 * Reads a file from the local disk, not HDFS, joining lines with a trailing space each, so
	 * lines "a" and "b" give "a b ".
	 */
	public static String readLocalFile(String path) {
		String text = "";
		BufferedReader bufferedReader = null;
		try {
			bufferedReader = new BufferedReader(new FileReader(path));
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				text += line + " ";
			}
		} catch (IOException e) {
			// On a read error the text collected so far is returned, which is "" if the file could
			// not be opened.
			e.printStackTrace();
		} finally {
			try {
				if (bufferedReader != null) {
					bufferedReader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return text;
	}

	/**
	 * Creates a file named by a random UUID under hdfsDir, using the caller's configuration
	 * directory with run-on-cluster set to true, and returns its full path, or null if the handler
	 * returns normally after a failure.
	 */
	public static String writeToNewTempFileInDir(ConfigurationService configurationService, String hdfsDir, String contents, final String hadoopConfDir, String userName) throws Exception {

		try {
			final StringBuffer absolutePath = new StringBuffer();

			UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, true, userName);
			ugi.doAs(new PrivilegedExceptionAction<Void>() {
				public Void run() throws Exception {

					Configuration conf = HadoopConfUtil.createConfiguration(true, hadoopConfDir);
					FileSystem fs = FileSystem.get(conf);

					String fileName = UUID.randomUUID().toString();

					String fullPath = hdfsDir + "/" + fileName;
					// The path is recorded before the existence check, so it is returned even when
					// that check ends the action without writing.
					absolutePath.append(fullPath);

					Path path = new Path(fullPath);

					if (fs.exists(path)) {
						System.out.println("File already exists");
						return null;
					}

					// Init output stream
					BufferedWriter br = new BufferedWriter(new OutputStreamWriter(fs.create(path, true)));

					// Write the contents to HDFS
					br.write(contents);

					br.close();
					System.out.println("Written to new file : " + path.toString());

					fs.close();

					return null;
				}
			});

			return absolutePath.toString();

		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}

		return null;
	}

	/**
	 * Returns only the last component of the user's HDFS home directory, for example "etl" for
	 * "/user/etl"; the directory is resolved inside doAs, so it belongs to userName.
	 */
	public static String getUserHomeDir(ConfigurationService configurationService, String hdfsDir, String contents, final String hadoopConfDir, String userName) throws Exception {
		try {
			final StringBuffer homeDirName = new StringBuffer();

			UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, true, userName);
			ugi.doAs(new PrivilegedExceptionAction<Void>() {
				public Void run() throws Exception {

					Configuration conf = HadoopConfUtil.createConfiguration(true, hadoopConfDir);
					FileSystem fs = FileSystem.get(conf);

					String name = fs.getHomeDirectory().getName();
					homeDirName.append(name);
					fs.close();

					return null;
				}
			});
			return homeDirName.toString();

		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}

		return null;
	}

	/**
	 * Returns the whole file as MIME Base64 text; a missing file raises an exception inside the
	 * action, and after handling the method returns "".
	 */
	public static String downloadFile(ConfigurationService configurationService, String hdfsPath, String userName) throws Exception {

		// A one-element list carries the encoded text out of the action, since encodedContent
		// cannot be assigned from inside it.
		final List<String> contents = new ArrayList<String>();
		String encodedContent = "";

		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, true, userName);
			ugi.doAs(new PrivilegedExceptionAction<Void>() {
				public Void run() throws Exception {

					Configuration conf = HadoopConfUtil.createConfiguration(configurationService.app_runOnCluster, configurationService.hadoop_HADOOP_CONF_DIR);
					FileSystem fs = FileSystem.get(conf);

					Path path = new Path(hdfsPath);
					if (!fs.exists(path)) {
						throw new Exception("File does not exist");
					}

					FSDataInputStream in = fs.open(path);

					// Whole file content, Base64 encoded
					byte[] bytes = ByteStreams.toByteArray(in);
					// Base64 turns every 3 input bytes into 4 characters, so 3 bytes become 4
					// characters and 10 bytes become 16 with padding. The MIME encoder also inserts
					// line breaks into long output.
					String content = Base64.getMimeEncoder().encodeToString(bytes);
					contents.add(content);

					in.close();
					fs.close();

					return null;
				}
			});

		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}

		// The list stays empty when the action failed before encoding, which leaves the ""
		// default.
		if(!contents.isEmpty()) {
			encodedContent = contents.get(0);
		}

		return encodedContent;
	}

}
