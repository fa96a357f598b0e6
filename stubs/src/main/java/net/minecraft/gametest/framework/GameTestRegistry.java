// Stand-in for Minecraft's GameTestRegistry (host class; no registry serves Minecraft): the game tests registered, as Forge registers a @GameTestHolder class's.
package net.minecraft.gametest.framework;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

public class GameTestRegistry {
    private static final List<TestFunction> TEST_FUNCTIONS = new ArrayList<>();
    private static final java.util.Set<String> TEST_CLASS_NAMES = new java.util.HashSet<>();

    /**
     * register: each {@code @GameTest} method of the class becomes a test named {@code <class>.<method>} (in lower case), on
     * the template its annotation names, in the holder's namespace (Forge's {@code @GameTestHolder}), prefixed by the class
     * name unless {@code @PrefixGameTestTemplate(false)}; each {@code @GameTestGenerator} method adds the tests it returns.
     * A class is registered once.
     */
    public static void register(Class<?> holder) {
        if (!TEST_CLASS_NAMES.add(holder.getName())) return;
        net.minecraftforge.gametest.GameTestHolder namespace = holder.getAnnotation(net.minecraftforge.gametest.GameTestHolder.class);
        net.minecraftforge.gametest.PrefixGameTestTemplate prefix = holder.getAnnotation(net.minecraftforge.gametest.PrefixGameTestTemplate.class);
        String className = holder.getSimpleName().toLowerCase(Locale.ROOT);
        for (Method method : holder.getDeclaredMethods()) {
            GameTest test = method.getAnnotation(GameTest.class);
            if (test != null) {
                String name = className + "." + method.getName().toLowerCase(Locale.ROOT);
                String template = !test.m_177046_().isEmpty() ? test.m_177046_() : test.template();
                template = template.isEmpty() ? name : (prefix == null || prefix.value() ? className + "." : "") + template.toLowerCase(Locale.ROOT);
                String ns = namespace == null || namespace.value().isEmpty() ? "minecraft" : namespace.value();
                String batch = !test.m_177043_().equals("defaultBatch") ? test.m_177043_() : test.batch();
                int timeout = test.m_177042_() != 100 ? test.m_177042_() : test.timeoutTicks();
                TEST_FUNCTIONS.add(new TestFunction(batch, name, ns + ":" + template, timeout, test.setupTicks(), test.required(), helper -> invoke(method, helper)));
            }
            if (method.isAnnotationPresent(GameTestGenerator.class)) {
                for (Object f : (Collection<?>) invoke(method, null)) TEST_FUNCTIONS.add((TestFunction) f);
            }
        }
    }

    /** The tests registered, in the order registered. */
    public static Collection<TestFunction> getAllTestFunctions() { return new ArrayList<>(TEST_FUNCTIONS); }

    /** The test of that name. */
    public static Optional<TestFunction> findTestFunction(String name) {
        return TEST_FUNCTIONS.stream().filter(f -> f.m_128075_().equals(name)).findFirst();
    }

    /** Runs the static method (with the helper, or with no argument); what it throws is thrown on. */
    private static Object invoke(Method method, GameTestHelper helper) {
        try {
            method.setAccessible(true);
            return helper == null ? method.invoke(null) : method.invoke(null, helper);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error r) throw r;
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
