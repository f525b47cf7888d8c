/*
 * A Hive column's name and type string, sent as JSON.
 */
package fire.httpserver;

public class HiveTableField {

    public String name;
    public String type;

    public HiveTableField(String name, String type) {
        this.name = name;
        this.type = type;
    }

}
