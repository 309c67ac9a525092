// Working replacement of Realm Java (the real one needs its bytecode plug-in and native code): one table during a migration (its rows are maps of field name to value).
package io.realm;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class RealmObjectSchema {

    private final RealmStore.Table table;

    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    RealmObjectSchema(RealmStore.Table table) {
        this.table = table;
    }

    /** Gives each row the field with its default (null, or 0/false/"" when required); a field already there stays. */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        List<FieldAttribute> list = Arrays.asList(attributes);
        Object value = null;
        if (fieldType.isPrimitive() || list.contains(FieldAttribute.REQUIRED)) {
            value = fieldType == Boolean.class || fieldType == boolean.class ? Boolean.FALSE
                    : fieldType == Integer.class || fieldType == int.class ? (Object) 0
                    : fieldType == Long.class || fieldType == long.class ? (Object) 0L
                    : fieldType == String.class ? "" : null;
        }
        for (Object row : table.rows) {
            // A field already on a row is kept here, while Realm throws IllegalArgumentException
            // when the field already exists.
            row(row).putIfAbsent(fieldName, value);
        }
        if (list.contains(FieldAttribute.PRIMARY_KEY)) {
            table.pk = fieldName;
        }
        return this;
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        for (Object row : table.rows) {
            row(row).putIfAbsent(fieldName, null);
        }
        return this;
    }

    public RealmObjectSchema addPrimaryKey(String fieldName) {
        // Neither a missing field nor an existing primary key is checked here, while Realm throws
        // for both.
        table.pk = fieldName;
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        for (Object row : table.rows) {
            function.apply(new DynamicRealmObject(row(row)));
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> row(Object row) {
        return (Map<String, Object>) row;
    }
}
