// Stand-in for the APM agent's class of the same name (the agent is served by no registry).
package com.wily.introscope.agent.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflective access to the monitored application's objects, whose classes need not be public.
 */
public class ReflectionUtils {

    private ReflectionUtils() {
    }

    public static Object invokeMethodOnObject(final Object target, final String methodName, final Class[] parameterTypes, final Object[] arguments) throws Exception {
        final Method method = target.getClass().getMethod(methodName, parameterTypes);
        method.setAccessible(true);
        return method.invoke(target, arguments);
    }

    /**
     * Reads the named field, declared in the class or one of its superclasses.
     */
    public static Object getFieldValueOfObject(final Class clazz, final Object target, final String fieldName) throws Exception {
        for (Class current = clazz; current != null; current = current.getSuperclass()) {
            try {
                final Field field = current.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(target);
            } catch (final NoSuchFieldException ex) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(fieldName);
    }
}
