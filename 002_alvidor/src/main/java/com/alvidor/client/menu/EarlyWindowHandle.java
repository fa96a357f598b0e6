/*
 * Wraps an object found by reflection and closes it at most once by calling its public no-argument
 * close() reflectively. inside() walks the class chain of a given object, stopping at Object or at
 * either of the two named vanilla overlay classes. It reads each non-static, non-primitive field
 * and returns the one value that is a closeable candidate, or null with a warning when there are
 * none or several. of() maps null to the shared NONE handle, whose close() does nothing.
 */
package com.alvidor.client.menu;

import com.alvidor.AlviDor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Controls the early loading window.
 */
public final class EarlyWindowHandle {

	public static final EarlyWindowHandle NONE = new EarlyWindowHandle(null);

	private final Object window;
	/**
	 * Per-handle flag, so closing one handle never affects another wrapping the same window.
	 */
	private boolean closed;

	private EarlyWindowHandle(Object window) {
		this.window = window;
	}

	public static EarlyWindowHandle of(Object window) {
		return window == null ? NONE : new EarlyWindowHandle(window);
	}

	/**
	 * Finds the early-window handle held by the given overlay.
	 * Only values with a public no-arg {@code close()} are accepted, and there
	 * must be exactly one such value inside that overlay.
	 */
	public static Object inside(Object under) {
		if (under == null) return null;
		Object found = null;
		// Stopping at the vanilla overlay classes means only fields declared by their subclasses
		// are examined; for a subclass of LoadingOverlay, only that subclass's own fields are
		// read.
		for (Class<?> c = under.getClass();
			 c != null && c != Object.class && !isVanillaOverlay(c); c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
				Object v = read(f, under);
				if (!closeable(v)) continue;
				// A second candidate makes the choice ambiguous, so null is returned rather than
				// either value.
				if (found != null) {
					AlviDor.LOGGER.warn(
							"[Loading] {} держит больше одного закрываемого объекта - не угадываем, какой из них раннее окно",
							under.getClass().getName());
					return null;
				}
				found = v;
			}
		}
		if (found == null) {
			AlviDor.LOGGER.warn(
					"[Loading] на {} не нашлось окна раннего дисплея", under.getClass().getName());
		}
		return found;
	}

	public void close() {
		if (closed || window == null) return;
		// Set before the reflective call, so a close() that throws is not retried on later calls.
		closed = true;
		try {
			Method close = window.getClass().getMethod("close");
			close.invoke(window);
		} catch (Throwable t) {
			AlviDor.LOGGER.warn(
					"[Loading] не удалось закрыть окно раннего дисплея ({})",
					window.getClass().getName(), t);
		}
	}

	private static boolean isVanillaOverlay(Class<?> c) {
		return "net.minecraft.client.gui.screens.LoadingOverlay".equals(c.getName())
				|| "net.minecraft.client.gui.screens.Overlay".equals(c.getName());
	}

	private static Object read(Field f, Object under) {
		try {
			// Any failure here, such as module access rules refusing setAccessible, reads as null,
			// which closeable() rejects, so the field is skipped.
			f.setAccessible(true);
			return f.get(under);
		} catch (Throwable ignored) {
			return null;
		}
	}

	private static boolean closeable(Object value) {
		if (value == null) return false;
		String name = value.getClass().getName();
		// Values of JDK and game classes are never taken as the window, even when they have a
		// public close().
		if (name.startsWith("java.") || name.startsWith("jdk.") || name.startsWith("net.minecraft.")) return false;
		try {
			Method close = value.getClass().getMethod("close");
			return Modifier.isPublic(close.getModifiers()) && close.getParameterCount() == 0;
		} catch (Throwable ignored) {
			return false;
		}
	}
}
