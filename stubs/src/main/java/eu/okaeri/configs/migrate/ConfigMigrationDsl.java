// Small stand-in for okaeri-configs, written for this project (FoxGate).
package eu.okaeri.configs.migrate;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Migration steps on dotted paths ("asn.blocker.known") in the raw file data. Conditions
 * (exists, match) are migrations that change nothing and return their answer.
 */
public class ConfigMigrationDsl {

    /** Moves the value at {@code from} to {@code to}, replacing what was there; false when {@code from} is missing. */
    public static ConfigMigration move(String from, String to) {
        return data -> {
            Map<Object, Object> source = parent(data, from, false);
            if (source == null || !source.containsKey(leaf(from))) {
                return false;
            }
            Object value = source.remove(leaf(from));
            parent(data, to, true).put(leaf(to), value);
            return true;
        };
    }

    public static ConfigMigration when(ConfigMigration condition, ConfigMigration then) {
        return when(condition, then, noop(false));
    }

    public static ConfigMigration when(ConfigMigration condition, ConfigMigration then, ConfigMigration otherwise) {
        return data -> condition.migrate(data) ? then.migrate(data) : otherwise.migrate(data);
    }

    public static ConfigMigration exists(String path) {
        return data -> {
            Map<Object, Object> map = parent(data, path, false);
            return map != null && map.containsKey(leaf(path));
        };
    }

    public static ConfigMigration delete(String path) {
        return data -> {
            Map<Object, Object> map = parent(data, path, false);
            if (map == null || !map.containsKey(leaf(path))) {
                return false;
            }
            map.remove(leaf(path));
            return true;
        };
    }

    /** True when the path holds a plain value (not a section or list) whose text passes the test. */
    public static ConfigMigration match(String path, Predicate<String> test) {
        return data -> {
            Map<Object, Object> map = parent(data, path, false);
            Object value = map == null ? null : map.get(leaf(path));
            return value != null && !(value instanceof Map) && !(value instanceof Collection)
                    && test.test(String.valueOf(value));
        };
    }

    /** Replaces the value at an existing path by the function's result; true when it differs. */
    public static ConfigMigration update(String path, Function<Object, Object> function) {
        return data -> {
            Map<Object, Object> map = parent(data, path, false);
            if (map == null || !map.containsKey(leaf(path))) {
                return false;
            }
            Object old = map.get(leaf(path));
            Object value = function.apply(old);
            map.put(leaf(path), value);
            return !Objects.equals(old, value);
        };
    }

    public static ConfigMigration noop(boolean result) {
        return data -> result;
    }

    // The map holding the path's last key, or null; with create, missing sections are made.
    @SuppressWarnings("unchecked")
    private static Map<Object, Object> parent(Map<String, Object> data, String path, boolean create) {
        String[] keys = path.split("\\.");
        Map<Object, Object> map = (Map<Object, Object>) (Map<?, ?>) data;
        for (int i = 0; i < keys.length - 1; i++) {
            Object next = map.get(keys[i]);
            if (!(next instanceof Map)) {
                if (!create) {
                    return null;
                }
                next = new LinkedHashMap<>();
                map.put(keys[i], next);
            }
            map = (Map<Object, Object>) next;
        }
        return map;
    }

    private static String leaf(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }
}
