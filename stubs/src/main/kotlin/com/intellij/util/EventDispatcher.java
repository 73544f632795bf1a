// Stand-in for the platform's EventDispatcher (com.intellij.util.EventDispatcher): the core jar's
// copy keeps createMulticaster package-private, so this fuller copy comes first on the class path.
// It keeps the jar's members and makes createMulticaster(Class, getter) public: a proxy that hands
// each call to every listener the getter returns at that moment.
package com.intellij.util;

import com.intellij.openapi.diagnostic.Logger;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

public final class EventDispatcher<T extends EventListener> {
  private static final Logger LOG = Logger.getInstance(EventDispatcher.class);
  private final List<T> listeners = new CopyOnWriteArrayList<>();
  private final T multicaster;

  private EventDispatcher(Class<T> listenerClass, Map<String, Object> methodReturnValues) {
    multicaster = createMulticaster(listenerClass, methodReturnValues, () -> listeners);
  }

  public static <T extends EventListener> EventDispatcher<T> create(Class<T> listenerClass) {
    return new EventDispatcher<>(listenerClass, null);
  }

  public static <T> T createMulticaster(Class<T> listenerClass, Supplier<? extends Iterable<T>> listeners) {
    return createMulticaster(listenerClass, null, listeners);
  }

  /** A call of a method that returns a value answers the value [methodReturnValues] names for it, or null. */
  @SuppressWarnings("unchecked")
  static <T> T createMulticaster(Class<T> listenerClass, Map<String, Object> methodReturnValues, Supplier<? extends Iterable<T>> listeners) {
    return (T)Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class[]{listenerClass}, (proxy, method, args) -> {
      if (method.getDeclaringClass() == Object.class) return handleObjectMethod(proxy, args, method.getName());
      if (method.getReturnType() == void.class) {
        dispatchVoidMethod(listeners.get(), method, args);
        return null;
      }
      return methodReturnValues == null ? null : methodReturnValues.get(method.getName());
    });
  }

  public static Object handleObjectMethod(Object proxy, Object[] args, String methodName) {
    switch (methodName) {
      case "toString": return "Multicaster";
      case "hashCode": return System.identityHashCode(proxy);
      case "equals": return proxy == args[0];
      default: throw new IllegalArgumentException("Unexpected method " + methodName);
    }
  }

  public T getMulticaster() {
    return multicaster;
  }

  /** Each listener hears the call even where one before it fails; the failures are logged. */
  private static <T> void dispatchVoidMethod(Iterable<? extends T> listeners, Method method, Object[] args) {
    List<Throwable> exceptions = null;
    for (T listener : listeners) {
      try {
        method.invoke(listener, args);
      } catch (Throwable e) {
        exceptions = handleException(e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e, exceptions);
      }
    }
    if (exceptions != null) for (Throwable e : exceptions) LOG.warn(e);
  }

  public static List<Throwable> handleException(Throwable e, List<Throwable> exceptions) {
    List<Throwable> list = exceptions == null ? new ArrayList<>() : exceptions;
    list.add(e);
    return list;
  }

  public void addListener(T listener) {
    listeners.add(listener);
  }

  public void removeListener(T listener) {
    listeners.remove(listener);
  }
}
