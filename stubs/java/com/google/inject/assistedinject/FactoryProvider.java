// Stand-in for Guice 2.0's assisted-inject extension (com.google.inject.assistedinject, not
// served): provides an implementation of a factory interface whose methods call the
// implementation type's @Inject constructor. The constructor's @Assisted parameters are taken
// from the factory method's arguments, in order; the others come from the injector, under their
// binding annotations. The new instance then gets its members injected.
package com.google.inject.assistedinject;

import com.google.inject.BindingAnnotation;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.ProvisionException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;

public class FactoryProvider<F> implements Provider<F> {
    private final Class<F> factoryType;
    private final Class<?> implementationType;
    private final Constructor<?> constructor;
    private Injector injector;

    private FactoryProvider(Class<F> factoryType, Class<?> implementationType, Constructor<?> constructor) {
        this.factoryType = factoryType;
        this.implementationType = implementationType;
        this.constructor = constructor;
    }

    public static <F> Provider<F> newFactory(Class<F> factoryType, Class<?> implementationType) {
        if (!factoryType.isInterface()) {
            throw new IllegalArgumentException(factoryType.getName() + " must be an interface");
        }
        Constructor<?> injectable = null;
        for (Constructor<?> c : implementationType.getDeclaredConstructors()) {
            if (c.isAnnotationPresent(Inject.class)) {
                if (injectable != null) {
                    throw new IllegalArgumentException(implementationType.getName() + " has more than one @Inject constructor");
                }
                injectable = c;
            }
        }
        if (injectable == null) {
            throw new IllegalArgumentException(implementationType.getName() + " has no @Inject constructor");
        }
        int assisted = 0;
        for (Annotation[] annotations : injectable.getParameterAnnotations()) {
            if (findAnnotation(annotations, Assisted.class) != null) {
                assisted++;
            }
        }
        for (Method m : factoryType.getMethods()) {
            if (!m.getReturnType().isAssignableFrom(implementationType)) {
                throw new IllegalArgumentException(m + " does not return a supertype of " + implementationType.getName());
            }
            if (m.getParameterTypes().length != assisted) {
                throw new IllegalArgumentException(m + " takes " + m.getParameterTypes().length
                        + " arguments but " + implementationType.getName() + " has " + assisted + " @Assisted parameters");
            }
        }
        injectable.setAccessible(true);
        return new FactoryProvider<F>(factoryType, implementationType, injectable);
    }

    @Inject
    void setInjector(Injector injector) {
        this.injector = injector;
    }

    /**
     * Each call builds a new proxy in this stub, unlike Guice, which hands out one factory
     * instance per provider.
     */
    public F get() {
        if (injector == null) {
            throw new IllegalStateException("Factory " + factoryType.getName() + " used before injection");
        }
        InvocationHandler handler = new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getDeclaringClass() == Object.class) {
                    String name = method.getName();
                    if (name.equals("equals")) {
                        return proxy == args[0];
                    } else if (name.equals("hashCode")) {
                        return System.identityHashCode(proxy);
                    } else if (name.equals("toString")) {
                        return factoryType.getName() + " for " + implementationType.getName();
                    }
                    return method.invoke(this, args);
                }
                return create(method, args != null ? args : new Object[0]);
            }
        };
        return factoryType.cast(Proxy.newProxyInstance(factoryType.getClassLoader(),
                new Class<?>[] {factoryType}, handler));
    }

    private Object create(Method method, Object[] args) throws Throwable {
        Type[] types = constructor.getGenericParameterTypes();
        Annotation[][] annotations = constructor.getParameterAnnotations();
        // Constructors of inner classes may report fewer annotation rows than parameters.
        int offset = types.length - annotations.length;
        Object[] values = new Object[types.length];
        int nextArg = 0;
        for (int i = 0; i < types.length; i++) {
            Annotation[] paramAnnotations = i >= offset ? annotations[i - offset] : new Annotation[0];
            if (findAnnotation(paramAnnotations, Assisted.class) != null) {
                // In this stub, factory arguments fill the @Assisted parameters by position, and
                // Assisted.value is ignored. Guice instead matches each factory parameter to an
                // @Assisted parameter by its type and that value.
                values[i] = args[nextArg++];
            } else {
                Annotation binding = findBindingAnnotation(paramAnnotations);
                Key<?> key = binding != null ? Key.get(types[i], binding) : Key.get(types[i]);
                values[i] = injector.getInstance(key);
            }
        }
        Object instance;
        try {
            instance = constructor.newInstance(values);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException || cause instanceof Error) {
                throw cause;
            }
            for (Class<?> declared : method.getExceptionTypes()) {
                if (declared.isInstance(cause)) {
                    throw cause;
                }
            }
            throw new ProvisionException("Error constructing " + implementationType.getName(), cause);
        }
        injector.injectMembers(instance);
        return instance;
    }

    private static Annotation findAnnotation(Annotation[] annotations, Class<? extends Annotation> type) {
        for (Annotation a : annotations) {
            if (a.annotationType() == type) {
                return a;
            }
        }
        return null;
    }

    private static Annotation findBindingAnnotation(Annotation[] annotations) {
        for (Annotation a : annotations) {
            if (a.annotationType().isAnnotationPresent(BindingAnnotation.class)) {
                return a;
            }
        }
        return null;
    }
}
