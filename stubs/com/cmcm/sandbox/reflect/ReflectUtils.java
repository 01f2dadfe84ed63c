/*
 * Stand-in for the sandbox library's reflection helper (com.cmcm.sandbox.reflect): plain Java
 * reflection, written from its one caller.
 */
package com.cmcm.sandbox.reflect;

import java.lang.reflect.Method;

public class ReflectUtils {

    /**
     * Calls the method of that name and argument count, found on the target's class or a
     * superclass, public or not.
     */
    public static Object invokeMethod(Object target, String name, Object... args) throws Exception {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + name);
    }
}
