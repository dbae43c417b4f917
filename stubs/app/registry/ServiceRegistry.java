// Stand-in for a library registry that looks services up by class key.
package app.registry;

import app.reflect.ClassKey;

import java.util.HashMap;

public class ServiceRegistry {
    public final HashMap<ClassKey, RegisteredService> services = new HashMap<>();

    public RegisteredService resolve(ClassKey key) {
        return services.get(key);
    }
}
