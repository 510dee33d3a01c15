/*
 * Tells whether a JSON array holds a string, comparing each element's string form in turn.
 */
package jallemex.netpower.no.jallemex.util;

import org.json.JSONArray;

public class JsonUtils {

    public static boolean arrayIncludes(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (array.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }
}
