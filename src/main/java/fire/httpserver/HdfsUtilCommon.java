/*
 * Appends one HdfsItem per FileStatus to the given list in array order, keeping any entries
 * already there.
 */
package fire.httpserver;

import java.util.ArrayList;

import org.apache.hadoop.fs.FileStatus;

public class HdfsUtilCommon {
    
    public static void fillArrayList(FileStatus[] status,ArrayList<HdfsItem> arrayList) {
        for (int i=0;i<status.length;i++){
            arrayList.add(new HdfsItem(status[i]));
        }
    }

}
