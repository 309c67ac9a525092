// Working replacement of Realm Java (the real one needs its bytecode plug-in and native code): the store behind it.
package io.realm;

import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmField;
import io.realm.exceptions.RealmError;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One store per file, shared by the open Realm instances of that file and dropped when the last one closes. A table
 * (named after the model's simple class name, or its @RealmClass name) holds raw rows (maps, as read from the file)
 * until a model class first uses it; from then on it holds the model objects themselves, which are the "managed"
 * objects. The file is a Java-serialized map: "version" and "tables" (per table "pk", "nextId" and "rows"; a row maps
 * field names (or @RealmField names) to values, "@id" to its id, and links to Link(table, id)). Each commit rewrites
 * the whole file.
 */
final class RealmStore {

    private static final Map<String, RealmStore> OPEN = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    static final class Link implements Serializable {
        private static final long serialVersionUID = 1L;
        final String table;
        final long id;

        Link(String table, long id) {
            this.table = table;
            this.id = id;
        }
    }

    static final class Table {
        String pk;
        long nextId = 1;
        Class<?> type;
        List<Object> rows = new ArrayList<>();
        Map<Long, Object> byId = new HashMap<>();
    }

    final File file;
    final ReentrantLock writeLock = new ReentrantLock();
    long version;
    Map<String, Table> tables = new LinkedHashMap<>();
    private int refs;

    private RealmStore(File file) {
        this.file = file;
    }

    static RealmStore acquire(RealmConfiguration configuration) {
        synchronized (OPEN) {
            RealmStore store = OPEN.get(configuration.getPath());
            if (store == null) {
                store = new RealmStore(new File(configuration.getPath()));
                if (store.file.exists()) {
                    store.read();
                } else {
                    store.version = configuration.schemaVersion;
                    store.save();
                }
                OPEN.put(configuration.getPath(), store);
            }
            store.refs++;
            return store;
        }
    }

    static boolean isOpen(String path) {
        synchronized (OPEN) {
            return OPEN.containsKey(path);
        }
    }

    void release() {
        synchronized (OPEN) {
            if (--refs == 0) {
                OPEN.remove(file.getAbsolutePath());
            }
        }
    }

    /**
     * A stored object is the model object itself, so its setters run no such check, while Realm
     * throws IllegalStateException when a managed object's field is set outside a write
     * transaction.
     */
    void checkWrite() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    // ---- file

    @SuppressWarnings("unchecked")
    private void read() {
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            load((Map<String, Object>) in.readObject());
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } catch (Exception e) {
            throw new RealmError("Unable to open a realm at path '" + file + "': " + e);
        }
    }

    void save() {
        File tmp = new File(file.getPath() + ".tmp");
        try {
            try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
                out.writeObject(dump());
            }
            if (!tmp.renameTo(file)) {
                throw new IOException("Cannot write " + file);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private void load(Map<String, Object> root) {
        version = (Long) root.get("version");
        tables = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> e : ((Map<String, Map<String, Object>>) root.get("tables")).entrySet()) {
            Table t = new Table();
            t.pk = (String) e.getValue().get("pk");
            t.nextId = (Long) e.getValue().get("nextId");
            t.rows = (List<Object>) e.getValue().get("rows");
            tables.put(e.getKey(), t);
        }
    }

    private Map<String, Object> dump() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Table> e : tables.entrySet()) {
            Table t = e.getValue();
            ArrayList<Object> rows = new ArrayList<>();
            for (Object o : t.rows) {
                if (t.type == null) {
                    rows.add(o);
                    continue;
                }
                HashMap<String, Object> row = new HashMap<>();
                row.put("@id", ((RealmObject) o).realmId);
                for (Field f : fields(o.getClass())) {
                    row.put(column(f), toRow(read(f, o)));
                }
                rows.add(row);
            }
            HashMap<String, Object> table = new HashMap<>();
            table.put("pk", t.pk);
            table.put("nextId", t.nextId);
            table.put("rows", rows);
            out.put(e.getKey(), table);
        }
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("version", version);
        root.put("tables", out);
        return root;
    }

    private Object toRow(Object value) {
        if (value instanceof RealmObject) {
            return isManaged(value) ? new Link(tableName(value.getClass()), ((RealmObject) value).realmId) : null;
        }
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object e : (List<?>) value) {
                Object v = toRow(e);
                if (v != null) {
                    list.add(v);
                }
            }
            return list;
        }
        return value;
    }

    // ---- transactions and migration

    synchronized void commit() {
        adopt();
        save();
    }

    synchronized void reload() {
        unmanageAll();
        tables = new LinkedHashMap<>();
        if (file.exists()) {
            read();
        }
    }

    void migrate(RealmMigration migration, long newVersion) {
        writeLock.lock();
        try {
            synchronized (this) {
                if (version >= newVersion) {
                    return;
                }
                Map<String, Object> raw = dump();
                unmanageAll();
                load(raw);
                try {
                    migration.migrate(new DynamicRealm(this), version, newVersion);
                } catch (RuntimeException | Error e) {
                    reload();
                    throw e;
                }
                version = newVersion;
                save();
            }
        } finally {
            writeLock.unlock();
        }
    }

    private void unmanageAll() {
        for (Table t : tables.values()) {
            if (t.type != null) {
                for (Object o : t.rows) {
                    ((RealmObject) o).realmStore = null;
                }
            }
        }
    }

    /**
     * Like a managed Realm object, a stored object copies into the store what its setters link to: objects never
     * stored are copied in (or update the stored one with the same primary key), links to deleted objects are cleared.
     */
    private void adopt() {
        IdentityHashMap<Object, Object> done = new IdentityHashMap<>();
        for (Table t : new ArrayList<>(tables.values())) {
            for (int i = 0; t.type != null && i < t.rows.size(); i++) {
                Object o = t.rows.get(i);
                for (Field f : fields(o.getClass())) {
                    Object v = read(f, o);
                    if (v instanceof RealmObject && !isManaged(v)) {
                        write(f, o, ((RealmObject) v).realmStore == this ? null : copyIn(v, true, done));
                    } else if (v instanceof List) {
                        @SuppressWarnings("unchecked")
                        List<Object> list = (List<Object>) v;
                        for (int j = list.size() - 1; j >= 0; j--) {
                            Object e = list.get(j);
                            if (e instanceof RealmObject && !isManaged(e)) {
                                if (((RealmObject) e).realmStore == this) {
                                    list.remove(j);
                                } else {
                                    list.set(j, copyIn(e, true, done));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // ---- tables

    boolean isManaged(Object o) {
        return o instanceof RealmObject && ((RealmObject) o).realmStore == this && !((RealmObject) o).realmDeleted;
    }

    synchronized Table table(Class<?> type) {
        Table t = tables.get(tableName(type));
        if (t == null) {
            t = new Table();
            t.type = type;
            tables.put(tableName(type), t);
        } else if (t.type == null) {
            materialize(t, type);
        }
        return t;
    }

    synchronized List<Object> rows(Class<?> type) {
        return new ArrayList<>(table(type).rows);
    }

    private void materialize(Table t, Class<?> type) {
        List<Object> raw = t.rows;
        t.type = type;
        t.rows = new ArrayList<>();
        for (Object r : raw) {
            Object id = ((Map<?, ?>) r).get("@id");
            RealmObject o = (RealmObject) newInstance(type);
            o.realmStore = this;
            o.realmId = id instanceof Long ? (Long) id : t.nextId++;
            t.rows.add(o);
            t.byId.put(o.realmId, o);
        }
        for (int i = 0; i < raw.size(); i++) {
            Map<?, ?> row = (Map<?, ?>) raw.get(i);
            for (Field f : fields(type)) {
                if (row.containsKey(column(f))) {
                    write(f, t.rows.get(i), fromRow(f, row.get(column(f))));
                }
            }
        }
    }

    private Object fromRow(Field f, Object value) {
        if (value instanceof Link) {
            return table(f.getType()).byId.get(((Link) value).id);
        }
        if (value instanceof List && RealmList.class.isAssignableFrom(f.getType())) {
            Class<?> element = (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
            RealmList<Object> list = new RealmList<>();
            for (Object e : (List<?>) value) {
                Object v = e instanceof Link ? table(element).byId.get(((Link) e).id) : e;
                if (v != null) {
                    list.add(v);
                }
            }
            return list;
        }
        if (value instanceof Number && (f.getType() == int.class || f.getType() == Integer.class)) {
            return ((Number) value).intValue();
        }
        if (value instanceof Number && (f.getType() == long.class || f.getType() == Long.class)) {
            return ((Number) value).longValue();
        }
        return value;
    }

    private RealmObject add(Table t, Object o) {
        RealmObject object = (RealmObject) o;
        object.realmStore = this;
        object.realmId = t.nextId++;
        t.rows.add(object);
        t.byId.put(object.realmId, object);
        return object;
    }

    static Field primaryKey(Class<?> type, Table t) {
        for (Field f : fields(type)) {
            if (f.isAnnotationPresent(PrimaryKey.class)) {
                t.pk = f.getName();
                return f;
            }
        }
        return t.pk == null ? null : field(type, t.pk);
    }

    private static Object find(Table t, Field pk, Object key) {
        for (Object o : t.rows) {
            if (Objects.equals(read(pk, o), key)) {
                return o;
            }
        }
        return null;
    }

    // ---- object operations (the write ones inside a transaction)

    synchronized Object copyToRealm(Object object, boolean update) {
        checkWrite();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        return copyIn(object, update, new IdentityHashMap<>());
    }

    private Object copyIn(Object source, boolean update, IdentityHashMap<Object, Object> done) {
        if (isManaged(source) || done.containsKey(source)) {
            return isManaged(source) ? source : done.get(source);
        }
        Table t = table(source.getClass());
        Field pk = primaryKey(source.getClass(), t);
        Object target = pk == null ? null : find(t, pk, read(pk, source));
        if (target != null && !update) {
            throw new IllegalArgumentException("Primary key value already exists: " + read(pk, source));
        }
        if (target == null) {
            target = add(t, newInstance(source.getClass()));
        }
        done.put(source, target);
        for (Field f : fields(source.getClass())) {
            Object v = read(f, source);
            if (v instanceof RealmObject) {
                v = copyIn(v, update, done);
            } else if (v instanceof RealmList || (v == null && f.getType() == RealmList.class)) {
                // A managed object's list is never null, as in Realm.
                RealmList<Object> list = new RealmList<>();
                for (Object e : v == null ? new RealmList<>() : (List<?>) v) {

                    list.add(e instanceof RealmObject ? copyIn(e, update, done) : e);
                }
                v = list;
            } else {
                v = copyValue(v);
            }
            write(f, target, v);
        }
        return target;
    }

    synchronized Object createObject(Class<?> type, Object primaryKeyValue) {
        checkWrite();
        Table t = table(type);
        Field pk = primaryKey(type, t);
        if (pk == null) {
            throw new IllegalArgumentException("'" + type.getSimpleName() + "' has no primary key defined.");
        }
        if (find(t, pk, primaryKeyValue) != null) {
            throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue);
        }
        Object o = add(t, newInstance(type));
        write(pk, o, primaryKeyValue);
        return o;
    }

    synchronized void delete(RealmObject object) {
        checkWrite();
        if (!isManaged(object)) {
            throw new IllegalStateException("Object is not managed by Realm or was already deleted.");
        }
        Table t = tables.get(tableName(object.getClass()));
        for (Iterator<Object> it = t.rows.iterator(); it.hasNext(); ) {
            if (it.next() == object) {
                it.remove();
                break;
            }
        }
        t.byId.remove(object.realmId);
        // Fields and lists that link to the object still hold it until the next commit clears
        // them, while Realm nulls such links and drops the object from lists at once.
        object.realmDeleted = true;
    }

    synchronized void deleteRows(Table t) {
        checkWrite();
        for (Object o : t.rows) {
            if (t.type != null) {
                ((RealmObject) o).realmDeleted = true;
            }
        }
        t.rows.clear();
        t.byId.clear();
    }

    static Object copyFromRealm(Object source, IdentityHashMap<Object, Object> done) {
        if (source instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object e : (List<?>) source) {
                list.add(copyFromRealm(e, done));
            }
            return list;
        }
        if (!(source instanceof RealmObject)) {
            return copyValue(source);
        }
        if (done.containsKey(source)) {
            return done.get(source);
        }
        Object copy = newInstance(source.getClass());
        done.put(source, copy);
        for (Field f : fields(source.getClass())) {
            write(f, copy, copyFromRealm(read(f, source), done));
        }
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value instanceof byte[] ? ((byte[]) value).clone() : value;
    }

    // ---- reflection and sorting

    static List<Field> fields(Class<?> type) {
        List<Field> list = FIELDS.get(type);
        if (list == null) {
            list = new ArrayList<>();
            for (Class<?> c = type; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    // An @Ignore annotation is not looked at here, while Realm does not store
                    // fields that carry it.
                    if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers()) && !f.isSynthetic()) {
                        f.setAccessible(true);
                        list.add(f);
                    }
                }
            }
            FIELDS.put(type, list);
        }
        return list;
    }

    /** The table of a model: its class's simple name, or the name that @RealmClass gives. */
    static String tableName(Class<?> type) {
        RealmClass named = type.getAnnotation(RealmClass.class);
        return named == null || named.name().isEmpty() ? type.getSimpleName() : named.name();
    }

    /** A field's name in the file's rows: its own, or the name that @RealmField gives (queries use its own). */
    static String column(Field f) {
        RealmField named = f.getAnnotation(RealmField.class);
        return named == null || named.name().isEmpty() ? f.getName() : named.name();
    }

    static Field field(Class<?> type, String name) {
        for (Field f : fields(type)) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in class " + type.getSimpleName());
    }

    static Object read(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A null for a primitive, or a value of another type left by a schema change, keeps the field's default. */
    static void write(Field f, Object o, Object value) {
        try {
            if (value != null || !f.getType().isPrimitive()) {
                f.set(o, value);
            }
        } catch (IllegalAccessException | IllegalArgumentException e) {
            // keeps the default
        }
    }

    private static Object newInstance(Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
    }

    /** Nulls first; strings ignoring case first, then by case. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void sort(List<?> list, String fieldName, Sort sortOrder) {
        Comparator<Object> comparator = (a, b) -> {
            Object x = read(field(a.getClass(), fieldName), a);
            Object y = read(field(b.getClass(), fieldName), b);
            if (x == null || y == null) {
                return x == null ? (y == null ? 0 : -1) : 1;
            }
            if (x instanceof String && ((String) x).compareToIgnoreCase((String) y) != 0) {
                return ((String) x).compareToIgnoreCase((String) y);
            }
            return ((Comparable) x).compareTo(y);
        };
        ((List<Object>) list).sort(sortOrder == Sort.DESCENDING ? comparator.reversed() : comparator);
    }
}
