package com.lorlabex.sdk.Utils;

import java.lang.reflect.Method;

/**
 * Calls methods of classes that may be absent at build time, such as Play services' advertising
 * id client.
 */
public class ReflectionUtils {

    public static Object invokeStaticMethod(String className, String methodName, Class[] types, Object... args) throws Exception {
        Class<?> targetClass = Class.forName(className);
        // getMethod finds public methods only, inherited ones included; types must equal the
        // declared parameter types exactly.
        Method method = targetClass.getMethod(methodName, types);
        // An exception thrown by the method itself arrives wrapped in InvocationTargetException.
        return method.invoke(null, args);
    }

    public static Object invokeInstanceMethod(Object target, String methodName, Class[] types, Object... args) throws Exception {
        Method method = target.getClass().getMethod(methodName, types);
        return method.invoke(target, args);
    }
}
