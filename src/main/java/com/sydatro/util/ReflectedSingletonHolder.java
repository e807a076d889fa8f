package com.sydatro.util;

/**
 * very lightweight factory that reflectively instantiates a class named by a
 * System property (or by a default class name), and records any failure in
 * initialization.
 */
public class ReflectedSingletonHolder<T> {

    private T _instance;
    private Throwable _failure;

    /**
     * The constructor never throws. Every Throwable is stored in _failure, and getInstance then
     * returns null.
     */
    public ReflectedSingletonHolder(String propertyName,
            String defaultClassName, Class<T> baseClass) {

        try {
            String className;
            try {
                className = System.getProperty(propertyName, defaultClassName);
            }
            catch (SecurityException e) {
                // Used when reading system properties is denied.
                className = defaultClassName;
            }
            if (className == null)
                throw new NullPointerException("no value for " + propertyName
                        + " property");
            Class concreteClass = null;
            try {
                concreteClass = ReflectUtil.getClassForName(className);
            }
            catch (ClassNotFoundException e) {
                // Only the last '.' is replaced, so "a.b.Outer.Inner" is retried as
                // "a.b.Outer$Inner". A name with no dot, or only a leading one, is not retried.
                int temp = className.lastIndexOf('.');
                if (temp <= 0)
                    throw e;
                // try again, accepting '$' inner-class indicator as a
                // shorthand
                String altClassName = className.substring(0, temp) + '$'
                        + className.substring(temp + 1);
                try {
                    concreteClass = ReflectUtil
                            .getClassForName(altClassName);
                }
                catch (ClassNotFoundException e2) {
                    // explicitly re-throw the earlier exception
                    throw e;
                }
            }
            // A null baseClass skips the type check.
            if (baseClass != null && !baseClass.isAssignableFrom(concreteClass))
                throw new IllegalArgumentException(
                        "concrete singleton class " + concreteClass.getName()
                                + " is not assignable to base class "
                                + baseClass.getName());

            // Requires an accessible no-arg constructor. Its failure, or the cast, is recorded as
            // the failure.
            _instance = (T)concreteClass.newInstance();
            // If handleSuccess throws, the failure is recorded while _instance stays set.
            handleSuccess(_instance);
        }
        catch (Throwable t) {
            _failure = t;
            handleFailure(t);
        }
    }

    public T getInstance() {
        return _instance;
    }

    public Throwable getFailure() {
        return _failure;
    }

    /**
     * method that can be overriden to provide custom handling after successful
     * initialization -- for example, logging the instance class name.
     */
    protected void handleSuccess(T instance) {
    }

    /**
     * method that can be overriden to provide custom handling after failed
     * initialization -- for example, logging the failure.
     */
    protected void handleFailure(Throwable failure) {
    }

}
