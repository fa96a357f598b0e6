// Stand-in for Forge's Event (host class; no registry serves Forge): base of every event, with cancel and result state.
package net.minecraftforge.eventbus.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class Event {

    /** Marks an event class (and its subclasses) as carrying a Result. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface HasResult {
    }

    public enum Result {
        DENY,
        DEFAULT,
        ALLOW
    }

    private static final ClassValue<Boolean> CANCELABLE = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            return annotated(type, Cancelable.class);
        }
    };
    private static final ClassValue<Boolean> HAS_RESULT = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            return annotated(type, HasResult.class);
        }
    };

    private boolean canceled;
    private Result result = Result.DEFAULT;

    public Event() {
    }

    private static boolean annotated(Class<?> type, Class<? extends java.lang.annotation.Annotation> a) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            if (c.isAnnotationPresent(a)) return true;
        }
        return false;
    }

    /** True when this class or a superclass carries {@link Cancelable}. */
    public boolean isCancelable() {
        return CANCELABLE.get(getClass());
    }

    public boolean isCanceled() {
        return canceled;
    }

    /** Only a cancelable event can be cancelled; on any other this throws. */
    public void setCanceled(boolean cancel) {
        if (!isCancelable()) {
            throw new UnsupportedOperationException(
                    "Attempted to call Event#setCanceled() on a non-cancelable event of type: " + getClass().getName());
        }
        canceled = cancel;
    }

    /** True when this class or a superclass carries {@link HasResult}. */
    public boolean hasResult() {
        return HAS_RESULT.get(getClass());
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result value) {
        result = value;
    }
}
