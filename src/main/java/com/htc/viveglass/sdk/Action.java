/*
 * Describes a method call by name, parameter types and return type, filled either through the
 * constructors or from a reflected Method. getParametersClass turns the stored list back into the
 * array form that reflective lookups take, and returns null when no parameter types were given.
 */
package com.htc.viveglass.sdk;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

class Action {

    static String TAG = "Action";

    String method;

    List<Class<?>> parameterClasses;

    Object[] parameters;

    Class returnType;

    Action(String method, List<Class<?>> parameterClasses, Class returnType) {
        this.method = method;
        this.parameterClasses = parameterClasses;
        this.returnType = returnType;
    }

    Action(String method) {
        this.method = method;
        this.parameterClasses = null;
        this.returnType = null;
    }

    Action(String method, List<Class<?>> parameterClasses) {
        this.method = method;
        this.parameterClasses = parameterClasses;
        this.returnType = null;
    }

    Action(String method, Class returnType) {
        this.method = method;
        this.parameterClasses = null;
        this.returnType = returnType;
    }

    /**
     * Copies name, parameter types and return type from the reflected Method, wrapping the
     * getParameterTypes array with Arrays.asList.
     */
    Action(Method method) {
        Log.i(TAG, "Action(" + method.getName() + ")");
        this.method = method.getName();
        this.parameterClasses = Arrays.asList(method.getParameterTypes());
        this.returnType = method.getReturnType();
    }

    String getMethod() {
        return method;
    }

    Class<?>[] getParametersClass() {
        // null when built without parameter types; an empty list gives a zero-length array
        // instead.
        return (parameterClasses != null) ? parameterClasses.toArray(new Class[0]) : null;
    }
}
