/*
 * Calls methods on classes looked up by name at run time, with every class and method name taken
 * from EncodedStrings through decode. invokeStatic runs a static method on one value with an int
 * flag, createObject turns an encoded input into an object through a factory class, and check
 * builds a checker, initializes it with a key, feeds it converted data and returns what its result
 * method yields for a second input. Failures surface as AssertionError, except that invokeStatic
 * throws RuntimeException when the cause matches a class named in EncodedStrings.
 */
package it.ixnenex.tdownloader.reflection;

import it.ixnenex.EncodedStrings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionHelper {

    /** Invokes a static method, looked up by encoded names, with the value and an int flag. */
    public static Object invokeStatic(Object value, Object flags) {
        try {
            // The parameter types are the exact runtime class of value and the primitive int, so
            // the target must declare those types; a null value fails on getClass and goes through
            // rethrowFailure.
            return MethodLookup.find(
                    ClassResolver.resolve(EncodedStrings.decode(EncodedStrings.INVOKE_CLASS.getData())),
                    EncodedStrings.decode(EncodedStrings.INVOKE_METHOD.getData()),
                    value.getClass(),
                    ClassResolver.resolve(EncodedStrings.decode(EncodedStrings.INT_TYPE.getData())))
                    .invoke(null, value, flags);
        } catch (Exception e) {
            rethrowFailure(e);
            // Never reached, since rethrowFailure always throws; Java still needs the catch block
            // to end in a throw because that call returns void.
            throw null;
        }
    }

    /** Unwraps the cause and rethrows as RuntimeException if it matches the given class, else as AssertionError. */
    private static void rethrow(Exception e, Object className) {
        // An exception thrown inside the invoked method arrives wrapped, so its cause is what gets
        // matched.
        if (e instanceof InvocationTargetException) {
            Throwable cause = e.getCause();
            if (cause != null && cause instanceof Exception) {
                e = (Exception) cause;
            }
        }
        boolean isInstance = false;
        try {
            // If the named class cannot be resolved, isInstance stays false and the exception
            // becomes an AssertionError.
            isInstance = ClassResolver.resolve(className).isInstance(e);
        } catch (Exception ignored) {
        }
        if (isInstance) {
            throw new RuntimeException(e);
        }
        throw new AssertionError(e);
    }

    private static void rethrowFailure(Exception e) {
        rethrow(e, EncodedStrings.decode(EncodedStrings.RETHROW_CLASS.getData()));
        throw null;
    }

    public static Object createObject(Object encoded) {
        // The input first goes through invokeStatic with flag 0; that result is the constructor
        // argument of the wrapper below.
        Object data = invokeStatic(encoded, 0);
        try {
            Class<?> factoryClass = ClassResolver.resolve(EncodedStrings.decode(EncodedStrings.FACTORY_CLASS.getData()));
            // The factory comes from a static method on factoryClass, and the same class's create
            // method is then called on that instance.
            Object factory = MethodLookup.find(factoryClass,
                    EncodedStrings.decode(EncodedStrings.FACTORY_METHOD.getData()),
                    ClassResolver.resolve(EncodedStrings.decode(EncodedStrings.TEXT_CLASS.getData())))
                    .invoke(null, EncodedStrings.decode(EncodedStrings.FACTORY_ARGUMENT.getData()));
            Object wrapper = ClassResolver.resolve(EncodedStrings.decode(EncodedStrings.WRAPPER_CLASS.getData()))
                    .getConstructor(ClassResolver.resolve(EncodedStrings.decode(EncodedStrings.DATA_CLASS.getData())))
                    .newInstance(data);
            return MethodLookup.find(factoryClass,
                    EncodedStrings.decode(EncodedStrings.CREATE_METHOD.getData()),
                    ClassResolver.resolve(EncodedStrings.decode(EncodedStrings.WRAPPER_TYPE.getData())))
                    .invoke(factory, wrapper);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static Object convert(Object value) {
        try {
            // Calls a public no-argument method, found on the text class, on value itself.
            return MethodLookup.find(
                    ClassResolver.resolve(EncodedStrings.decode(EncodedStrings.TEXT_CLASS.getData())),
                    EncodedStrings.decode(EncodedStrings.CONVERT_METHOD.getData()))
                    .invoke(value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static Class<?> textClass() {
        try {
            return ClassResolver.resolve(EncodedStrings.decode(EncodedStrings.TEXT_CLASS.getData()));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static Object check(Object key, Object data, Object encodedCheck) {
        try {
            Class<?> checkerClass = ClassResolver.resolve(EncodedStrings.decode(EncodedStrings.CHECKER_CLASS.getData()));
            Class<?> argumentClass = textClass();
            Class<?> dataClass = ClassResolver.resolve(EncodedStrings.decode(EncodedStrings.DATA_CLASS.getData()));
            Method factoryMethod = MethodLookup.find(checkerClass,
                    EncodedStrings.decode(EncodedStrings.FACTORY_METHOD.getData()), argumentClass);
            Method initMethod = MethodLookup.find(checkerClass,
                    EncodedStrings.decode(EncodedStrings.INIT_METHOD.getData()),
                    ClassResolver.resolve(EncodedStrings.decode(EncodedStrings.INIT_TYPE.getData())));
            Method feedMethod = MethodLookup.find(checkerClass,
                    EncodedStrings.decode(EncodedStrings.FEED_METHOD.getData()), dataClass);
            Method resultMethod = MethodLookup.find(checkerClass,
                    EncodedStrings.decode(EncodedStrings.RESULT_METHOD.getData()), dataClass);
            // The calls must run in this order: the checker is created, initialized with key,
            // given the converted data, and only then asked for a result.
            Object checker = factoryMethod.invoke(null, EncodedStrings.decode(EncodedStrings.CHECKER_ARGUMENT.getData()));
            initMethod.invoke(checker, key);
            feedMethod.invoke(checker, convert(data));
            // The expected input also goes through invokeStatic with flag 0 before it is passed
            // in.
            return resultMethod.invoke(checker, invokeStatic(encodedCheck, 0));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static class ClassResolver {

        /** Resolves a class by name; the int type name maps to the primitive int. */
        private static Class<?> resolve(Object name) throws ClassNotFoundException {
            String type = (String) name;
            // Class.forName cannot load primitive types, so the int name is mapped by hand.
            if (type.equals(EncodedStrings.decode(EncodedStrings.INT_TYPE.getData()))) {
                return int.class;
            }
            return Class.forName(type);
        }
    }

    private static class MethodLookup {

        public static Method find(Class<?> type, Object name, Class<?>... params) throws ClassNotFoundException,
                NoSuchMethodException {
            // getMethod finds only public methods, inherited ones included, whose parameter types
            // match exactly.
            return type.getMethod((String) name, params);
        }
    }

}
