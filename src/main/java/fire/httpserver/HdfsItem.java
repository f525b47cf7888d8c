/*
 * Holds one HDFS directory entry as a value object, built either from a Hadoop FileStatus or from
 * explicit fields. Paths built from a FileStatus have their filesystem prefix removed by
 * getPathWithoutHDFS. Fields are private with getters only, so an item does not change after
 * construction.
 */
package fire.httpserver;

import org.apache.hadoop.fs.FileStatus;

public class HdfsItem {
    
    public static void main(String[] args) {
        System.out.println(getPathWithoutHDFS("hdfs://namenode.example:8020/user/centos/ReadMe.txt"));
    }

    public static String getPathWithoutHDFS(String path) {
        if ( path.startsWith("hdfs://")) {
            
            String rest = path.substring(7);
            int idx = rest.indexOf('/');
            rest = rest.substring(idx);
            return rest;
        }
        if ( path.startsWith("maprfs://")) {
            System.out.println(path);
            return path.substring(9);
        }
        return path;
    }
    
    /**
     * The name is the last path component. Length, owner, group and modification time
     * (milliseconds since the epoch) are copied from the status.
     */
    public HdfsItem(FileStatus fileStatus) {
        this.name = fileStatus.getPath().getName();
        this.path = fileStatus.getPath().toString();
        
        // strip the hdfs:// or maprfs:// scheme
        this.path = getPathWithoutHDFS(this.path);
        this.length = fileStatus.getLen();
        this.isDirectory = fileStatus.isDirectory();
        this.owner = fileStatus.getOwner();
        this.group = fileStatus.getGroup();
        this.lastModified = fileStatus.getModificationTime();
    }
    /**
     * The path is stored exactly as given, with no prefix stripping.
     */
    public HdfsItem(String name,String path,long length,boolean isDirectory,String owner,String group,long lastModified) {
        this.name = name;
        this.path = path;
        this.length = length;
        this.isDirectory = isDirectory;
        this.owner = owner;
        this.group = group;
        this.lastModified = lastModified;
    }
    
    private String name;
    private String path;
    private long length;
    private boolean isDirectory;
    private String owner;
    private String group;
    private long lastModified;
    
    
    
    /**
     * @return the name
     */
    public String getName() {
        return name;
    }
    /**
     * @return the path
     */
    public String getPath() {
        return path;
    }
    /**
     * @return the length
     */
    public long getLength() {
        return length;
    }
    /**
     * @return the isDirectory
     */
    public boolean isDirectory() {
        return isDirectory;
    }

    
    
    /**
     * @return the owner
     */
    public String getOwner() {
        return owner;
    }
    /**
     * @return the group
     */
    public String getGroup() {
        return group;
    }
    /**
     * @return the lastModified
     */
    public long getLastModified() {
        return lastModified;
    }
    

}
