// Small stand-in for okaeri-configs, written for this project (FoxGate).
package eu.okaeri.configs;

import eu.okaeri.configs.annotation.Comment;
import eu.okaeri.configs.annotation.Comments;
import eu.okaeri.configs.annotation.CustomKey;
import eu.okaeri.configs.annotation.Header;
import eu.okaeri.configs.annotation.ReadOnly;
import eu.okaeri.configs.annotation.TargetType;
import eu.okaeri.configs.configurer.Configurer;
import eu.okaeri.configs.migrate.ConfigMigration;
import eu.okaeri.configs.migrate.builtin.NamedMigration;
import eu.okaeri.configs.serdes.commons.SerdesCommons;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * A config file bound to the fields of a subclass. Keys are the field names (or @CustomKey);
 * static and instance fields are read and written alike (not static final, transient or
 * synthetic ones). A field whose type extends OkaeriConfig is a nested section. Keys of the file
 * that no field declares are kept when the file is written, unless removeOrphans(true).
 */
public abstract class OkaeriConfig {
    private Configurer configurer;
    private Path bindFile;
    private Logger logger;
    private boolean errorComments;
    private boolean removeOrphans;
    // The keys this section was last read from; the source of the orphans written back.
    private Map<?, ?> raw = Map.of();

    public void configure(Consumer<Options> options) {
        options.accept(new Options());
    }

    /** The options set inside {@code configure(...)}. */
    public final class Options {
        /** The serdes packs are accepted; the conversions the configs need are built in. */
        public void configurer(Configurer configurer, SerdesCommons... packs) {
            // The serdes packs are dropped here and only the configurer is kept; okaeri-configs
            // registers each pack on the configurer so that the pack's types can be read and
            // written.
            OkaeriConfig.this.configurer = configurer;
        }

        public void bindFile(Path file) {
            OkaeriConfig.this.bindFile = file;
        }

        /** Where applied migrations are reported. */
        public void logger(Logger logger) {
            OkaeriConfig.this.logger = logger;
        }

        /** Adds the key's comment to the message of a value that cannot be read. */
        public void errorComments(boolean errorComments) {
            OkaeriConfig.this.errorComments = errorComments;
        }

        public void removeOrphans(boolean removeOrphans) {
            OkaeriConfig.this.removeOrphans = removeOrphans;
        }
    }

    public Path getBindFile() {
        return bindFile;
    }

    /** Writes the file from the current values only when it does not exist yet. */
    public synchronized void saveDefaults() {
        if (!Files.exists(file())) {
            save();
        }
    }

    /** Reads the file into the fields; with update, writes it back so keys missing from it appear. */
    public synchronized void load(boolean update) {
        readSection(this, readFile(), "");
        if (update) {
            save();
        }
    }

    public synchronized void save() {
        Map<List<String>, List<String>> comments = new HashMap<>();
        Map<String, Object> data = writeSection(this, List.of(), comments);
        Header header = getClass().getAnnotation(Header.class);
        String text = configurer().write(data, header == null ? List.of() : Arrays.asList(header.value()), comments);
        try {
            Path parent = file().toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.writeString(file(), text, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + file() + ": " + e, e);
        }
    }

    /**
     * Applies the migrations to the raw file data. When any of them reports a change, the fields
     * are read again from the migrated data and the file is saved.
     */
    public synchronized void migrate(ConfigMigration... migrations) {
        Map<String, Object> data = Files.exists(file()) ? readFile() : writeSection(this, List.of(), null);
        boolean changed = false;
        for (int i = 0; i < migrations.length; i++) {
            Object before = writeValue(data, null, null);
            if (migrations[i].migrate(data)) {
                changed = true;
                if (logger != null && !before.equals(writeValue(data, null, null))) {
                    String name = migrations[i] instanceof NamedMigration ? migrations[i].toString() : "migration " + (i + 1);
                    logger.info("[" + file().getFileName() + "] Applied: " + name);
                }
            }
        }
        if (changed) {
            readSection(this, data, "");
            save();
        }
    }

    // ---- reading ----

    private Map<String, Object> readFile() {
        try {
            return configurer().load(Files.readString(file(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + file() + ": " + e, e);
        }
    }

    private void readSection(OkaeriConfig section, Map<?, ?> data, String path) {
        for (Field field : fields(section.getClass())) {
            String key = key(field);
            if (!data.containsKey(key) || field.isAnnotationPresent(ReadOnly.class)) {
                continue;
            }
            TargetType target = field.getAnnotation(TargetType.class);
            Object value = readValue(section, data.get(key), field.getGenericType(), target == null ? null : target.value(),
                    field, path.isEmpty() ? key : path + "." + key);
            try {
                field.set(section, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Cannot set " + field, e);
            }
        }
        section.raw = data;
    }

    @SuppressWarnings("unchecked")
    // owner: the section holding the field, the enclosing instance of non-static inner section classes.
    private Object readValue(OkaeriConfig owner, Object value, Type type, Class<?> target, Field field, String path) {
        Class<?> cls = rawClass(type);
        if (value == null) {
            if (cls.isPrimitive()) {
                throw cannotRead(value, cls, field, path);
            }
            return null;
        }
        if (cls == Object.class) {
            return value;
        }
        if (OkaeriConfig.class.isAssignableFrom(cls)) {
            if (!(value instanceof Map)) {
                throw cannotRead(value, cls, field, path);
            }
            OkaeriConfig section = (OkaeriConfig) instantiate(cls, owner);
            readSection(section, (Map<?, ?>) value, path);
            return section;
        }
        if (Collection.class.isAssignableFrom(cls)) {
            if (!(value instanceof Collection)) {
                throw cannotRead(value, cls, field, path);
            }
            Class<?> fallback = Set.class.isAssignableFrom(cls) ? LinkedHashSet.class : ArrayList.class;
            Collection<Object> out = (Collection<Object>) instantiate(concrete(target, cls, fallback), null);
            int i = 0;
            for (Object element : (Collection<?>) value) {
                out.add(readValue(owner, element, typeArgument(type, 0), null, field, path + "[" + i++ + "]"));
            }
            return out;
        }
        if (Map.class.isAssignableFrom(cls)) {
            if (!(value instanceof Map)) {
                throw cannotRead(value, cls, field, path);
            }
            Map<Object, Object> out = (Map<Object, Object>) instantiate(concrete(target, cls, LinkedHashMap.class), null);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                String entryPath = path + "." + entry.getKey();
                out.put(readValue(owner, entry.getKey(), typeArgument(type, 0), null, field, entryPath),
                        readValue(owner, entry.getValue(), typeArgument(type, 1), null, field, entryPath));
            }
            return out;
        }
        return readScalar(value, cls, field, path);
    }

    /**
     * There is no enum case below, so an enum field is written (as text by writeValue) but cannot
     * be read back unless the value is already that enum; it ends in cannotRead in this stub,
     * unlike okaeri-configs, which reads enums by their constant name.
     */
    private Object readScalar(Object value, Class<?> cls, Field field, String path) {
        Class<?> type = MethodType.methodType(cls).wrap().returnType();
        if (type.isInstance(value)) {
            return value;
        }
        if (!(value instanceof Map) && !(value instanceof Collection)) {
            String text = String.valueOf(value).trim();
            try {
                if (type == String.class) {
                    return String.valueOf(value);
                }
                if (type == Boolean.class && (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false"))) {
                    return Boolean.valueOf(text);
                }
                if (type == Character.class && text.length() == 1) {
                    return text.charAt(0);
                }
                if (Number.class.isAssignableFrom(type) && !(value instanceof Boolean)) {
                    if (type == Double.class) {
                        return Double.valueOf(text);
                    }
                    if (type == Float.class) {
                        return Float.valueOf(text);
                    }
                    BigDecimal number = new BigDecimal(text);
                    if (type == Integer.class) {
                        return number.intValueExact();
                    }
                    if (type == Long.class) {
                        return number.longValueExact();
                    }
                    if (type == Short.class) {
                        return number.shortValueExact();
                    }
                    if (type == Byte.class) {
                        return number.byteValueExact();
                    }
                    if (type == BigInteger.class) {
                        return number.toBigIntegerExact();
                    }
                    if (type == BigDecimal.class) {
                        return number;
                    }
                }
            } catch (NumberFormatException | ArithmeticException e) {
                // reported below
            }
        }
        throw cannotRead(value, cls, field, path);
    }

    private IllegalArgumentException cannotRead(Object value, Class<?> cls, Field field, String path) {
        String found = value == null ? "nothing"
                : value instanceof Map ? "a section"
                : value instanceof Collection ? "a list"
                : value.getClass().getSimpleName() + " '" + value + "'";
        String message = "Cannot load '" + path + "' from " + file().getFileName() + ": expected "
                + (OkaeriConfig.class.isAssignableFrom(cls) ? "a section" : cls.getSimpleName()) + " but found " + found;
        if (errorComments) {
            List<String> lines = new ArrayList<>();
            for (String line : comment(field)) {
                if (!line.isBlank()) {
                    lines.add(line.trim());
                }
            }
            if (!lines.isEmpty()) {
                message += " (about this key: " + String.join(" ", lines) + ")";
            }
        }
        return new IllegalArgumentException(message);
    }

    // ---- writing ----

    // comments (and path) are null for sections inside lists and maps: those get no comments.
    private Map<String, Object> writeSection(OkaeriConfig section, List<String> path, Map<List<String>, List<String>> comments) {
        Map<String, Object> out = new LinkedHashMap<>();
        Set<String> declared = new HashSet<>();
        for (Field field : fields(section.getClass())) {
            String key = key(field);
            declared.add(key);
            List<String> keyPath = null;
            if (comments != null) {
                keyPath = new ArrayList<>(path);
                keyPath.add(key);
            }
            try {
                out.put(key, writeValue(field.get(section), keyPath, comments));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Cannot read " + field, e);
            }
            List<String> lines = comment(field);
            if (comments != null && !lines.isEmpty()) {
                comments.put(keyPath, lines);
            }
        }
        if (!removeOrphans) {
            for (Map.Entry<?, ?> entry : section.raw.entrySet()) {
                String key = String.valueOf(entry.getKey());
                if (!declared.contains(key)) {
                    out.put(key, writeValue(entry.getValue(), null, null));
                }
            }
        }
        return out;
    }

    private Object writeValue(Object value, List<String> path, Map<List<String>, List<String>> comments) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Number) {
            return value;
        }
        if (value instanceof Character || value instanceof Enum) {
            return value.toString();
        }
        if (value instanceof OkaeriConfig) {
            return writeSection((OkaeriConfig) value, path, comments);
        }
        if (value instanceof Collection) {
            List<Object> out = new ArrayList<>();
            for (Object element : (Collection<?>) value) {
                out.add(writeValue(element, null, null));
            }
            return out;
        }
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.put(String.valueOf(entry.getKey()), writeValue(entry.getValue(), null, null));
            }
            return out;
        }
        throw new IllegalArgumentException("Cannot save " + (path == null ? "a value" : "'" + String.join(".", path) + "'")
                + " to " + file().getFileName() + ": unsupported type " + value.getClass().getName());
    }

    // ---- helpers ----

    private Path file() {
        if (bindFile == null) {
            throw new IllegalStateException(getClass().getSimpleName() + " has no file: call bindFile(...) in configure");
        }
        return bindFile;
    }

    private Configurer configurer() {
        if (configurer == null) {
            throw new IllegalStateException(getClass().getSimpleName() + " has no configurer: call configurer(...) in configure");
        }
        return configurer;
    }

    // Declared fields of the class and of its superclasses below OkaeriConfig, superclasses first.
    private static List<Field> fields(Class<?> type) {
        List<Field> out = new ArrayList<>();
        for (Class<?> c = type; c != null && c != OkaeriConfig.class && c != Object.class; c = c.getSuperclass()) {
            List<Field> own = new ArrayList<>();
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (field.isSynthetic() || Modifier.isTransient(mod) || (Modifier.isStatic(mod) && Modifier.isFinal(mod))) {
                    continue;
                }
                field.setAccessible(true);
                own.add(field);
            }
            out.addAll(0, own);
        }
        return out;
    }

    private static String key(Field field) {
        CustomKey custom = field.getAnnotation(CustomKey.class);
        return custom == null ? field.getName() : custom.value();
    }

    private static List<String> comment(Field field) {
        List<String> lines = new ArrayList<>();
        Comments many = field.getAnnotation(Comments.class);
        if (many != null) {
            for (Comment one : many.value()) {
                lines.addAll(Arrays.asList(one.value()));
            }
        }
        Comment one = field.getAnnotation(Comment.class);
        if (one != null) {
            lines.addAll(Arrays.asList(one.value()));
        }
        return lines;
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return rawClass(((ParameterizedType) type).getRawType());
        }
        if (type instanceof WildcardType) {
            return rawClass(((WildcardType) type).getUpperBounds()[0]);
        }
        if (type instanceof TypeVariable) {
            return rawClass(((TypeVariable<?>) type).getBounds()[0]);
        }
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[index] : Object.class;
    }

    // The @TargetType class, else the field's own class, else the fallback, whichever can be built first.
    private static Class<?> concrete(Class<?> target, Class<?> declared, Class<?> fallback) {
        for (Class<?> c : new Class<?>[] {target, declared}) {
            if (c != null && !c.isInterface() && !Modifier.isAbstract(c.getModifiers())) {
                return c;
            }
        }
        return fallback;
    }

    // Through the no-arg constructor; a non-static inner class gets the outer instance.
    static <T> T instantiate(Class<T> type, Object outer) {
        try {
            if (type.isMemberClass() && !Modifier.isStatic(type.getModifiers()) && type.getEnclosingClass().isInstance(outer)) {
                Constructor<T> constructor = type.getDeclaredConstructor(type.getEnclosingClass());
                constructor.setAccessible(true);
                return constructor.newInstance(outer);
            }
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Cannot create " + type.getName() + ": " + e.getCause(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName() + ": it needs a constructor without arguments", e);
        }
    }
}
