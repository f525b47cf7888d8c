/*
 * Turns reply objects into JSON with Gson and parses request JSON into a configuration or a
 * schema. A new Gson is built for each call, and each typed list method is a plain toJson of its
 * list.
 */
package fire.httpserver;

import com.google.gson.Gson;

import fire.workflowengine.FireSchema;

import java.util.ArrayList;

public class HttpSerialization {

    /**
     * Serializes an object's fields by reflection.
     */
    public static String tojson(Object object) {
        return new Gson().toJson(object);
    }

    public static String tojson_arraylist_fireschema(ArrayList<FireSchema> arrayList) {
        return new Gson().toJson(arrayList);
    }

    public static String tojson_arraylist_string(ArrayList<String> arrayList) {
        return new Gson().toJson(arrayList);
    }

    public static String tojson_arraylist_hdfsitem(ArrayList<HdfsItem> arrayList) {
        return new Gson().toJson(arrayList);
    }

    public static String tojson_arraylist_hivedatabase(ArrayList<HiveDatabase> arrayList) {
        return new Gson().toJson(arrayList);
    }

    public static String tojson_arraylist_hivetable(ArrayList<HiveTable> arrayList) {
        return new Gson().toJson(arrayList);
    }

    public static String tojson_arraylist_hivetablefield(ArrayList<HiveTableField> arrayList) {
        return new Gson().toJson(arrayList);
    }

    // a request without a configuration gets the defaults
    public static ConfigurationService fromjson_configurationservice(String json) {
        // Both null and "" give a default ConfigurationService, which runs locally.
        if (json == null || json.length() == 0) {
            return new ConfigurationService();
        }
        // Gson builds the object through ConfigurationService's no-argument constructor, so fields
        // absent from the JSON keep their initial values.
        return new Gson().fromJson(json, ConfigurationService.class);
    }

    // null or empty JSON gives null: no current schema
    public static FireSchema fromjson_fireschema(String json) {
        return new Gson().fromJson(json, FireSchema.class);
    }

}
