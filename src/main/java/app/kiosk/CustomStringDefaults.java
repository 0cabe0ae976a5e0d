/*
 * Holds a shared key-to-default string map, filled once at class load.
 */
package app.kiosk;

import java.util.HashMap;
import java.util.Map;

public final class CustomStringDefaults {
    public static final Map<String, String> defaults = new HashMap<String, String>() {{
        put("defaultCustomString", "defaultCustomString");
    }};
}
