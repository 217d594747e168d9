// Stand-in for Forge's net.minecraftforge.fml.common.eventhandler.EventBus (1.12.2): calls @SubscribeEvent methods whose parameter matches the posted event.
package net.minecraftforge.fml.common.eventhandler;

import java.lang.reflect.*;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBus {
    private static final class Listener {
        final Object target; final Method method; final Class<?> raw; final Type param;
        Listener(Object target, Method method) {
            this.target = target; this.method = method;
            this.raw = method.getParameterTypes()[0];
            this.param = method.getGenericParameterTypes()[0];
        }
        boolean accepts(Event event) {
            if (!raw.isInstance(event)) return false;
            if (!(param instanceof ParameterizedType) || !(event instanceof GenericEvent)) return true;
            Type arg = ((ParameterizedType) param).getActualTypeArguments()[0];
            return arg instanceof WildcardType || arg.equals(((GenericEvent<?>) event).getGenericType());
        }
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /** A Class registers its static handlers, any other object its instance handlers. */
    public void register(Object target) {
        boolean isClass = target instanceof Class;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!m.isAnnotationPresent(SubscribeEvent.class) || Modifier.isStatic(m.getModifiers()) != isClass) continue;
                if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0]))
                    throw new IllegalArgumentException("Bad @SubscribeEvent method " + m);
                m.setAccessible(true);
                listeners.add(new Listener(isClass ? null : target, m));
            }
        }
    }

    /** Returns whether the event ended up canceled; a canceled event reaches no further handlers. */
    public boolean post(Event event) {
        // Listeners run in registration order, and the loop stops at the first cancel; Forge's bus
        // sorts them by EventPriority and still calls handlers marked receiveCanceled.
        for (Listener l : listeners) {
            if (event.isCanceled()) break;
            if (!l.accepts(event)) continue;
            try { l.method.invoke(l.target, event); }
            catch (IllegalAccessException e) { throw new RuntimeException(e); }
            catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                if (cause instanceof Error) throw (Error) cause;
                throw new RuntimeException(cause);
            }
        }
        return event.isCanceled();
    }
}
