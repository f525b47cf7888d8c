/*
 * Holds a Hive database name, sent as JSON in replies.
 */
package fire.httpserver;

public class HiveDatabase {

    public String name;

    public HiveDatabase(String name) {
        this.name = name;
    }

}
