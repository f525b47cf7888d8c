/*
 * Lists, reads, writes, creates, deletes and Base64-encodes files, either on the local disk
 * through java.io or on a Hadoop filesystem. Each cluster operation gets a UserGroupInformation
 * for the given user name and, inside doAs, builds a Configuration with createConfiguration, opens
 * a FileSystem and performs one action. The action hands its result out through a final holder
 * declared outside it, such as a list, StringBuffer or StringBuilder. Most public methods check
 * runOnCluster first and delegate to a local counterpart, but createDir, deleteFile and
 * writeToNewTempFileInDir always take the doAs path. Cluster failures go to
 * NestedExceptionUtil.handleNestedException, and a default value is returned if that call returns
 * normally.
 */
package fire.httpserver;

import com.google.common.io.ByteStreams;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.attribute.FileOwnerAttributeView;
import java.nio.file.attribute.UserPrincipal;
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
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.log4j.Logger;

/**
 * All members are static and no instance state is kept; the logger is used only by
 * downloadFileFromLocal.
 */
public class HdfsUtilNonKerberos {
    private static final Logger logger = Logger.getLogger(HdfsUtilNonKerberos.class);

    /**
     * Builds the Hadoop configuration for every doAs action; when runOnCluster is false the bare
     * default Configuration is returned, so FileSystem.get resolves to whatever default filesystem
     * that configuration names.
     */
    static Configuration createConfiguration(boolean runOnCluster,String hadoopConfDir) {
        Configuration conf = new Configuration();
        if(!runOnCluster){
            return  conf;
        }

        // Binds the hdfs and file URI schemes to their implementation classes directly in the
        // configuration.
        conf.set("fs.hdfs.impl", DistributedFileSystem.class.getName());
        conf.set("fs.file.impl",LocalFileSystem.class.getName());
        // hadoopConfDir is joined with a literal slash, so it should not end in one; core-site is
        // added before hdfs-site, and a later resource overrides non-final properties of an
        // earlier one.
        conf.addResource(new Path(hadoopConfDir+"/core-site.xml"));
        conf.addResource(new Path(hadoopConfDir+"/hdfs-site.xml"));
        return conf;
    }

    /**
     * Returns one item for a readable plain file, the children of a directory, or an empty list
     * when the path cannot be listed; it never throws.
     */
    public static ArrayList<HdfsItem> listEntriesLocal(String path){

        final ArrayList<HdfsItem> arrayList = new ArrayList<>();

        File file = new File(path);

        // A file yields a single-element list, but only if its owner can be read.
        if(file.isFile()){
            try{
                FileOwnerAttributeView ownerAttributeView = Files.getFileAttributeView(file.toPath(), FileOwnerAttributeView.class);
                UserPrincipal owner = ownerAttributeView.getOwner();
                String ownerStr = owner.getName();
                HdfsItem item = new HdfsItem(file.getName(),file.getPath(),file.length(),file.isDirectory(),ownerStr,"",file.lastModified());
                arrayList.add(item);
                return arrayList;
            }catch (Exception e){
                // Ignore error.
            }
        }

        // Reached for a directory, or for a file whose owner lookup failed; listFiles returns null
        // for a file, so that case ends with an empty list.
        File[] files = file.listFiles();

        // listFiles also returns null when the path does not exist or cannot be read.
        if(files == null){
            return  arrayList;
        }

        for (int i =0;i<files.length;i++) {
            File f = files[i];
            // A failure on one entry, such as an unreadable owner, drops only that entry and the
            // loop goes on with the rest.
            try{
                FileOwnerAttributeView ownerAttributeView = Files.getFileAttributeView(f.toPath(), FileOwnerAttributeView.class);
                UserPrincipal owner = ownerAttributeView.getOwner();
                String ownerStr = owner.getName();
                // The group field is left empty because only the owner attribute is read locally.
                HdfsItem item = new HdfsItem(f.getName(),f.getPath(),f.length(),f.isDirectory(),ownerStr,"",f.lastModified());
                arrayList.add(item);
            }catch (Exception e){
                // Ignore error.
            }
        }
        return arrayList;
    }

    /**
     * Lists a directory's statuses on the cluster as the given user; with runOnCluster false it
     * uses listEntriesLocal, so the Hadoop user and config directory are ignored.
     */
    public static ArrayList<HdfsItem> listEntries(final String hdfsPath,final boolean runOnCluster,String userName, final String hadoopConfDir) throws Exception {
        System.out.println("listEntries : " + hdfsPath + " " + hadoopConfDir);
        if(!runOnCluster){
            return listEntriesLocal(hdfsPath);
        }
        final ArrayList<HdfsItem> arrayList = new ArrayList<>();
        try {
            // Every cluster method runs its filesystem calls inside doAs, so permissions are
            // checked for this user rather than for the server process.
            UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
            ugi.doAs(new PrivilegedExceptionAction<Void>() {
                @Override
                public Void run() throws Exception {
                    Configuration configuration = createConfiguration(runOnCluster, hadoopConfDir);
                    FileSystem fs = FileSystem.get(configuration);
                    Path path = new Path(hdfsPath);
                    FileStatus[] status = fs.listStatus(path);
                    // The status array is handed to HdfsUtilCommon together with the outer list,
                    // which the action fills because it cannot reassign a captured variable.
                    HdfsUtilCommon.fillArrayList(status, arrayList);
                    return null;
                }
            });
        } catch (Exception ex) {
            // If the handler returns normally, the list is returned with whatever it held when the
            // failure happened.
            NestedExceptionUtil.handleNestedException(ex);
        }
        return arrayList;
    }

    /**
     * actionType "fullContent" returns the whole file; any other value, including null, returns
     * only what the first read yields, at most 5120 bytes.
     */
    public static String readFile(final String hdfsPath,final boolean runOnCluster,String userName, final String hadoopConfDir,final String actionType) throws Exception {
        if(!runOnCluster){
            return readFileLocal(hdfsPath,actionType);
        }
        try {
            final StringBuffer result = new StringBuffer();
            UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
            ugi.doAs(new PrivilegedExceptionAction<Void>() {

                @Override
                public Void run() throws Exception {
                    Configuration conf = createConfiguration(runOnCluster, hadoopConfDir);
                    FileSystem fs = FileSystem.get(conf);
                    Path path = new Path(hdfsPath);
                    // A missing path ends the action early with result still empty, so the method
                    // returns "" rather than failing.
                    if (!fs.exists(path)) {
                        System.out.println("File does not exist");
                        return null;
                    }
                    FSDataInputStream in = fs.open(path);

                    int numBytes = 0;
                    // The buffer size caps the preview; a 12000-byte file in preview mode yields
                    // at most its first 5120 bytes, and a single read may return fewer.
                    byte[] buffer = new byte[5120];
                    // Either the whole file or only the first chunk
                    if("fullContent".equals(actionType)){
                        // Bytes are decoded with the platform default charset.
                        result.append(new String(ByteStreams.toByteArray(in)));
                    }
                    else{
                        // An empty file makes read return -1, so nothing is appended and "" is
                        // returned.
                        if ((numBytes = in.read(buffer)) > 0) {
                            result.append(new String(buffer, 0, numBytes));
                        }
                    }

                    in.close();
                    fs.close();
                    return null;
                }
            });
            // Returned only after doAs completes, which is when the action has filled the buffer.
            return result.toString();
        } catch (Exception ex) {
            NestedExceptionUtil.handleNestedException(ex);
        }
        return "";
    }

    /**
     * Writes raw bytes to a new cluster file, or to a new local file when runOnCluster is false.
     */
    public static void writeFile(final String hdfsPath,final byte[] bytes,final boolean runOnCluster,String userName, final String hadoopConfDir) throws Exception {
        if(!runOnCluster){
            writeFileLocal(hdfsPath,bytes);
            return;
        }

        try {
            UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);

            ugi.doAs(new PrivilegedExceptionAction<Void>() {

                @Override
                public Void run() throws Exception {
                    Configuration conf = createConfiguration(runOnCluster, hadoopConfDir);
                    FileSystem fs = FileSystem.get(conf);

                    Path path = new Path(hdfsPath);
                    // An existing path throws inside the action, so an existing file is never
                    // overwritten even though create is called with overwrite true.
                    if (fs.exists(path)) {
                        System.out.println("File already exists");
                        throw new Exception("File already exists with name " + path.getName());
                    }
                    FSDataOutputStream stream = fs.create(path, true);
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
     * Same flow as the byte overload, but the text is encoded by the OutputStreamWriter with the
     * platform default charset.
     */
    public static void writeFile(final String hdfsPath,final String contents,final boolean runOnCluster,String userName, final String hadoopConfDir) throws Exception {
        if(!runOnCluster){
            writeFileLocal(hdfsPath,contents);
            return;
        }

        try {
            UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
            ugi.doAs(new PrivilegedExceptionAction<Void>() {
                @Override
                public Void run() throws Exception {
                    Configuration conf = createConfiguration(runOnCluster, hadoopConfDir);
                    FileSystem fs = FileSystem.get(conf);

                    Path path = new Path(hdfsPath);
                    if (fs.exists(path)) {
                        System.out.println("File already exists");
                        // This message omits the file name, unlike the byte overload.
                        throw new Exception("File already exists " );
                    }
                    BufferedWriter br=new BufferedWriter(new OutputStreamWriter(fs.create(path,true)));
                    br.write(contents);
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
     * Throws if the path exists; otherwise FileOutputStream creates the file, and a missing parent
     * directory makes it throw.
     */
    public static void writeFileLocal(String path,byte[] bytes) throws Exception{

        DataOutputStream dataOutputStream = null;

        try{
            File file = new File(path);
            if(file.exists()){
                throw new Exception("File already exist with name " + file.getName());
            }

            dataOutputStream = new DataOutputStream(new FileOutputStream(path));
            dataOutputStream.write(bytes);

        }
        finally {
            // Closing in finally releases the stream even when write fails; when the existence
            // check throws, the stream is still null and nothing is closed.
            if(dataOutputStream != null){
                dataOutputStream.close();
            }

        }
    }

    /**
     * Mirrors the byte overload, so a local text write and a cluster text write both produce
     * default-charset bytes.
     */
    public static void writeFileLocal(String path,String contents) throws Exception{

        DataOutputStream dataOutputStream = null;

        try{
            File file = new File(path);
            if(file.exists()){
                throw new Exception("File already exist with name " + file.getName());
            }

            dataOutputStream = new DataOutputStream(new FileOutputStream(path));
            // the characters' bytes in the default charset, as the cluster write's OutputStreamWriter
            dataOutputStream.write(contents.getBytes());

        }
        finally {
            if(dataOutputStream != null){
                dataOutputStream.close();
            }

        }
    }

    /**
     * Same fullContent versus first-chunk rule as readFile, applied to a local path.
     */
    public static String readFileLocal(String path,String actionType){
        String text ="";

        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(new FileInputStream(path));
            int numBytes = 0;
            byte[] buffer = new byte[5120];
            String result = "";
            // Either the whole file, decoded at once, or only the first chunk.
            if ("fullContent".equals(actionType))
                return new String(ByteStreams.toByteArray(dataInputStream));
            // Only one read is made, so a preview holds at most 5120 bytes, and an empty file
            // returns "".
            if((numBytes = dataInputStream.read(buffer)) > 0) {
                result=new String(buffer, 0, numBytes);
                return result;
            }

        } catch (IOException e) {
            // Any IOException, including a missing file, is printed and swallowed, and the method
            // falls through to return "".
            e.printStackTrace();
        }
        finally {
            try {
                if(dataInputStream != null){
                    dataInputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return text;
    }

    /**
     * Reads the whole local file and returns it as MIME Base64, with lines of at most 76
     * characters separated by CRLF.
     */
    public static String downloadFileFromLocal(String path) throws IOException {
        String content = "";
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(new FileInputStream(path));
            byte[] bytesArray = ByteStreams.toByteArray(dataInputStream);
            // Each 3 input bytes become 4 characters, so a 57-byte file gives one 76-character
            // line and a 58-byte file starts a second line.
            content = Base64.getMimeEncoder().encodeToString(bytesArray);
        } catch (IOException e) {
            logger.error("Error while reading file for download " +e.getMessage());
            // Read failures are logged and rethrown, unlike readFileLocal, which swallows them.
            throw e;
        } finally {
            try {
                if (dataInputStream != null){
                    dataInputStream.close();
                }
            } catch (IOException e) {
                // A failure while closing is only logged, so content already encoded is still
                // returned.
                logger.error("Error download File " + e.getMessage());
            }
        }
        return content;
    }

    /**
     * Returns a status message instead of throwing when the folder exists; with runOnCluster false
     * it still runs through doAs on the default configuration.
     */
    public static String createDir(final String hdfsPath,final boolean runOnCluster,final String userName, final String hadoopConfDir) throws Exception {
        System.out.println("createDir : " + hdfsPath + " " + hadoopConfDir);
        final StringBuilder messageBldr = new StringBuilder();
        try {
            UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
            ugi.doAs(new PrivilegedExceptionAction<Void>() {
                @Override
                public Void run() throws Exception {
                    Configuration conf = createConfiguration(runOnCluster, hadoopConfDir);
                    FileSystem fs = FileSystem.get(conf);
                    Path newFolderPath = new Path(hdfsPath);
                    // For "a/b" that already exists the message is "b already exist", since
                    // getName gives only the last path element.
                    if (fs.exists(newFolderPath)) {
                        messageBldr.append(newFolderPath.getName());
                        messageBldr.append(" already exist");
                        return null;
                    }
                    // mkdirs also creates any missing parent directories.
                    fs.mkdirs(newFolderPath);
                    messageBldr.append("Created successfully");
                    return null;
                }
            });
        } catch (Exception ex) {
            NestedExceptionUtil.handleNestedException(ex);
        }
        // Empty if the handler returns normally after a failure, since no message was appended.
        return messageBldr.toString();
    }

    /**
     * Deletes a path as the given user; a path that does not exist is silently a no-op.
     */
    public static void deleteFile(final String hdfsPath,final boolean runOnCluster, String userName, final String hadoopConfDir) throws Exception {
        System.out.println("createDir : " + hdfsPath + " " + hadoopConfDir);
        try {
            UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
            ugi.doAs(new PrivilegedExceptionAction<Void>() {
                @Override
                public Void run() throws Exception {
                    Configuration conf = createConfiguration(runOnCluster, hadoopConfDir);
                    FileSystem fs = FileSystem.get(conf);
                    Path newFilePath = new Path(hdfsPath);
                    if (!fs.exists(newFilePath)) {
                        return null;
                    }
                    // The recursive flag means a directory is removed with all of its contents.
                    fs.delete(newFilePath,true);
                    return null;
                }
            });
        } catch (Exception ex) {
            NestedExceptionUtil.handleNestedException(ex);
        }
    }

    /**
     * Writes the text to a randomly named file under hdfsDir and returns that file's path.
     */
    public static String writeToNewTempFileInDir(final String hdfsDir, final String contents, String userName, final String hadoopConfDir) throws Exception {
        System.out.println("writeToNewTempFileInDir : " + hdfsDir + " " + hadoopConfDir);
        try {
            final StringBuffer absolutePath = new StringBuffer();
            UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
            ugi.doAs(new PrivilegedExceptionAction<Void>() {
                @Override
                public Void run() throws Exception {
                    // Always builds the cluster configuration, since this method takes no
                    // runOnCluster argument.
                    Configuration conf = createConfiguration(true, hadoopConfDir);
                    FileSystem fs = FileSystem.get(conf);

                    // A random UUID name makes collisions with existing files very unlikely; for
                    // hdfsDir "tmp" the path is "tmp/" followed by the UUID.
                    String fileName = UUID.randomUUID().toString();
                    String fullPath = hdfsDir + "/" + fileName;
                    Path path = new Path(fullPath);
                    // The path is recorded before the existence check, so it is returned even when
                    // the action stops early without writing.
                    absolutePath.append(fullPath);
                    if (fs.exists(path)){
                        System.out.println("File already exists");
                        return null;
                    }
                    BufferedWriter br=new BufferedWriter(new OutputStreamWriter(fs.create(path,true)));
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
        // Reached only when the handler returns normally after a failure, and the caller then gets
        // null.
        return null;
    }

    /**
     * Returns the file as MIME Base64, read locally when runOnCluster is false and as the given
     * user on the cluster otherwise.
     */
    public static String downloadFile(final String hdfsPath, final boolean runOnCluster, String userName, final String hadoopConfDir) throws Exception {
        // A list serves as the result holder because the anonymous action can only capture
        // effectively final variables.
        final List<String> contents = new ArrayList<String>();

        if (!runOnCluster) {
            return downloadFileFromLocal(hdfsPath);
        }

        try {
            UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
            ugi.doAs(new PrivilegedExceptionAction<Void>() {
                @Override
                public Void run() throws Exception {
                    Configuration conf = createConfiguration(runOnCluster, hadoopConfDir);
                    FileSystem fs = FileSystem.get(conf);
                    Path path = new Path(hdfsPath);
                    if (!fs.exists(path)) {
                        // Unlike readFile, a missing path here is an error passed to the exception
                        // handler, not an empty result.
                        throw new Exception("File does not exist");
                    }
                    FSDataInputStream in = fs.open(path);
                    byte[] bytes = ByteStreams.toByteArray(in);
                    String content = Base64.getMimeEncoder().encodeToString(bytes);
                    contents.add(content);
                    in.close();
                    fs.close();
                    return null;
                }
            });
            String encodedContent = "";
            // The list holds at most one entry; it stays empty only if the action ends without
            // adding one, and then "" is returned.
            if (!contents.isEmpty()) {
                encodedContent = contents.get(0);
            }
            return encodedContent;
        } catch (Exception ex) {
            NestedExceptionUtil.handleNestedException(ex);
        }
        return "";
    }
}
