/*
 * A Hive table named by database and table, sent as JSON.
 */
package fire.httpserver;

public class HiveTable {

    public String db;
    public String name;

    public HiveTable(String db, String name) {
        this.db = db;
        this.name = name;
    }

}
