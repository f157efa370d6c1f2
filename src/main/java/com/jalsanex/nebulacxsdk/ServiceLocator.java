/*
 * A process-wide registry mapping names to objects in a static HashMap. getService returns null
 * for an unknown name, and registering a name again replaces the earlier object.
 */
package com.jalsanex.nebulacxsdk;

import java.util.HashMap;
import java.util.Map;

class ServiceLocator {
    private static Map<String, Object> services = new HashMap<>();

    static Object getService(String name) {
        return services.get(name);
    }

    static void registerService(String name, Object service) {
        services.put(name, service);
    }

}
