// Stand-in for the Firebase Realtime Database back end: one JSON-like tree kept in memory.
package com.google.firebase.database;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class MemoryStore {

    static final Object LOCK = new Object();
    private static final Map<String, Object> ROOT = new HashMap<>();

    private MemoryStore() {
    }

    static Object read(List<String> path) {
        synchronized (LOCK) {
            return copy(get(ROOT, path));
        }
    }

    static void write(List<String> path, Object tree) {
        synchronized (LOCK) {
            // A root write keeps only a map's top-level entries, so a scalar or null written at
            // the root leaves the tree empty, whereas the real database can hold a plain value at
            // its root.
            if (path.isEmpty()) {
                ROOT.clear();
                if (tree instanceof Map) {
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) tree).entrySet()) {
                        ROOT.put(String.valueOf(e.getKey()), e.getValue());
                    }
                }
                return;
            }
            set(ROOT, path, resolveServerValues(tree));
        }
    }

    static Object get(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    static void set(Map<String, Object> root, List<String> path, Object value) {
        Map<String, Object> node = root;
        for (int i = 0; i < path.size() - 1; i++) {
            Object next = node.get(path.get(i));
            if (!(next instanceof Map)) {
                if (value == null) {
                    return;
                }
                next = new HashMap<String, Object>();
                node.put(path.get(i), next);
            }
            node = (Map<String, Object>) next;
        }
        String last = path.get(path.size() - 1);
        if (value == null) {
            node.remove(last);
        } else {
            node.put(last, value);
        }
    }

    static Object copy(Object tree) {
        if (tree instanceof Map) {
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) tree).entrySet()) {
                out.put(String.valueOf(e.getKey()), copy(e.getValue()));
            }
            return out;
        }
        return tree;
    }

    private static Object resolveServerValues(Object tree) {
        if (tree instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) tree;
            if (map.size() == 1 && "timestamp".equals(map.get(".sv"))) {
                return System.currentTimeMillis();
            }
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                Object v = resolveServerValues(e.getValue());
                if (v != null) {
                    out.put(String.valueOf(e.getKey()), v);
                }
            }
            return out.isEmpty() ? null : out;
        }
        return tree;
    }

    /** A Java value (bean, map, list, primitive) as a tree of maps, lists, strings, numbers, booleans. */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            return (value instanceof Double || value instanceof Float) ? (Object) n.doubleValue() : (Object) n.longValue();
        }
        if (value instanceof Map) {
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object v = toTree(e.getValue());
                if (v != null) {
                    out.put(String.valueOf(e.getKey()), v);
                }
            }
            return out;
        }
        if (value instanceof Collection) {
            Map<String, Object> out = new HashMap<>();
            int i = 0;
            for (Object item : (Collection<?>) value) {
                out.put(String.valueOf(i++), toTree(item));
            }
            return out;
        }
        Map<String, Object> out = new HashMap<>();
        // Beans are read only through public getters; unlike the real SDK, public fields and its
        // Exclude and PropertyName annotations are ignored.
        for (Method m : value.getClass().getMethods()) {
            String name = propertyOfGetter(m);
            if (name != null) {
                try {
                    Object v = toTree(m.invoke(value));
                    if (v != null) {
                        out.put(name, v);
                    }
                } catch (ReflectiveOperationException e) {
                    throw new DatabaseException("Could not read property " + name, e);
                }
            }
        }
        return out;
    }

    /** A tree read back as the given Java type. */
    static Object fromTree(Object tree, Type type) {
        if (tree == null) {
            return null;
        }
        Class<?> raw = rawClass(type);
        if (raw == Object.class) {
            return copy(tree);
        }
        if (raw == String.class) {
            // Any value becomes text, e.g. 42 gives "42"; the real SDK throws DatabaseException
            // for a non-string.
            return String.valueOf(tree);
        }
        if (raw == boolean.class || raw == Boolean.class) {
            return tree;
        }
        if (raw == long.class || raw == Long.class) {
            return ((Number) tree).longValue();
        }
        if (raw == int.class || raw == Integer.class) {
            // Values outside int range are truncated, e.g. 4294967297 becomes 1, where the real
            // SDK throws DatabaseException.
            return ((Number) tree).intValue();
        }
        if (raw == double.class || raw == Double.class) {
            return ((Number) tree).doubleValue();
        }
        if (raw == float.class || raw == Float.class) {
            return ((Number) tree).floatValue();
        }
        Type valueType = Object.class;
        if (type instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            valueType = args[args.length - 1];
        }
        if (Map.class.isAssignableFrom(raw)) {
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) tree).entrySet()) {
                out.put(String.valueOf(e.getKey()), fromTree(e.getValue(), valueType));
            }
            return out;
        }
        if (List.class.isAssignableFrom(raw)) {
            List<Object> out = new ArrayList<>();
            for (Object item : ((Map<?, ?>) tree).values()) {
                out.add(fromTree(item, valueType));
            }
            return out;
        }
        try {
            Object bean = raw.getConstructor().newInstance();
            Map<?, ?> map = (Map<?, ?>) tree;
            for (Method m : raw.getMethods()) {
                // Only setters are used; public fields, which the real SDK also fills, stay at
                // their defaults.
                if (m.getName().length() > 3 && m.getName().startsWith("set") && m.getParameterTypes().length == 1
                        && !Modifier.isStatic(m.getModifiers())) {
                    Object v = map.get(decapitalize(m.getName().substring(3)));
                    if (v != null) {
                        m.invoke(bean, fromTree(v, m.getGenericParameterTypes()[0]));
                    }
                }
            }
            return bean;
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new DatabaseException("Could not convert to " + raw.getName(), e);
        }
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        return Object.class;
    }

    private static String propertyOfGetter(Method m) {
        if (m.getParameterTypes().length != 0 || Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class) {
            return null;
        }
        String n = m.getName();
        if (n.startsWith("get") && n.length() > 3) {
            return decapitalize(n.substring(3));
        }
        if (n.startsWith("is") && n.length() > 2 && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
            return decapitalize(n.substring(2));
        }
        return null;
    }

    private static String decapitalize(String s) {
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }
}
