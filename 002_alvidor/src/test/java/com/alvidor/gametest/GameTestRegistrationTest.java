/*
 * Checks the game-test classes and the test-name filter directly by reflection, without starting a
 * host. One test scans the compiled package for holder classes and checks the shape of each
 * annotated test and generator. The other calls the mixin's private filter on a hand-made
 * callback, first with the alvidor.onlyTests property set and then with it cleared. It puts the
 * property back afterwards.
 */
package com.alvidor.gametest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.mixin.test.GameTestOnlyMixin;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestGenerator;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraftforge.gametest.GameTestHolder;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Game tests: the built game-test classes are found as Forge finds them, by their
 * {@code @GameTestHolder("alvidor")} annotation, and each test or generator has the shape the
 * registry calls; the {@code alvidor.onlyTests} filter of GameTestOnlyMixin keeps only the named
 * tests. The tests themselves run through the host's test command (GameTestCommandTest).
 */
class GameTestRegistrationTest {

    /** The classes in the build output's gametest package, found by scanning it as Forge does. */
    private static List<Class<?>> gameTestPackage() throws IOException, URISyntaxException, ClassNotFoundException {
        // The package folder is found from a known class's own .class file, so the scan follows
        // the build output wherever it lies; it expects that output to be a plain directory.
        Path dir = Path.of(GroundSnapGameTest.class.getResource("GroundSnapGameTest.class").toURI()).getParent();
        List<Class<?>> out = new ArrayList<>();
        try (Stream<Path> s = Files.walk(dir)) {
            // Casting the stream's iterator method to Iterable lets a for-each run inside the
            // try-with-resources, so Class.forName's checked exception can propagate, which a
            // lambda could not do.
            for (Path p : (Iterable<Path>) s.filter(f -> f.toString().endsWith(".class"))::iterator) {
                // A file a/B.class under the folder becomes a.B, so classes in subfolders keep
                // their subpackage in the name.
                String name = dir.relativize(p).toString().replace(java.io.File.separatorChar, '.').replaceAll("\\.class$", "");
                // Nested and anonymous classes ($ in the name) are skipped; only top-level classes
                // are checked.
                if (name.contains("$")) continue;
                // Passing false loads the class without running its static initialisers.
                out.add(Class.forName("com.alvidor.gametest." + name, false, GameTestRegistrationTest.class.getClassLoader()));
            }
        }
        return out;
    }

    @Test
    void holdersRegisterTheirTests() throws Exception {
        int holders = 0, tests = 0;
        for (Class<?> c : gameTestPackage()) {
            GameTestHolder holder = c.getAnnotation(GameTestHolder.class);
            // Classes without the holder annotation are neither checked nor counted.
            if (holder == null) continue;
            holders++;
            assertEquals("alvidor", holder.value(), c.getSimpleName());
            for (Method m : c.getDeclaredMethods()) {
                GameTest t = m.getAnnotation(GameTest.class);
                if (t != null) {
                    tests++;
                    String where = c.getSimpleName() + "." + m.getName();
                    // A test must be public, static, void and take exactly one GameTestHelper.
                    assertTrue(Modifier.isPublic(m.getModifiers()) && Modifier.isStatic(m.getModifiers()), where);
                    assertEquals(void.class, m.getReturnType(), where);
                    assertEquals(List.of(GameTestHelper.class), List.of(m.getParameterTypes()), where);
                    // A test must name its structure through at least one of its two annotation
                    // values.
                    assertFalse(t.m_177046_().isEmpty() && t.template().isEmpty(), where + " has no structure");
                }
                if (m.isAnnotationPresent(GameTestGenerator.class)) {
                    String where = c.getSimpleName() + "." + m.getName();
                    // A generator must be static, take no arguments and return a collection.
                    assertTrue(Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 0, where);
                    assertTrue(Collection.class.isAssignableFrom(m.getReturnType()), where);
                }
            }
        }
        // Guards against a vacuous pass when the scan finds no classes or no tests.
        assertTrue(holders > 0 && tests > 0, "no game tests found");
    }

    @Test
    @SuppressWarnings("unchecked")
    void onlyTestsKeepsTheNamedOnes() throws Exception {
        // The mixin's handler is private and static, so it is looked up by name and invoked with a
        // null receiver.
        Method filter = GameTestOnlyMixin.class.getDeclaredMethod("alvidor$onlyTests", CallbackInfoReturnable.class);
        filter.setAccessible(true);
        List<TestFunction> all = List.of(
                new TestFunction("defaultBatch", "groundsnapgametest.simgroundstaysundertheroof", "alvidor:gametest_platform", 40, 0L, true, h -> {}),
                new TestFunction("defaultBatch", "choppedcrowngametest.crownfalls", "alvidor:gametest_platform", 40, 0L, true, h -> {}));
        String old = System.getProperty("alvidor.onlyTests");
        try {
            // With "GroundSnap, nothing", the first entry must match the lowercase name
            // groundsnapgametest.simgroundstaysundertheroof and "nothing" matches no name. The
            // expected result is therefore only the first function.
            System.setProperty("alvidor.onlyTests", "GroundSnap, nothing");
            // The filter reads this callback's return value and replaces it, so the callback
            // starts out holding every function.
            CallbackInfoReturnable<Collection<TestFunction>> cir = new CallbackInfoReturnable<>("getAllTestFunctions", true, all);
            filter.invoke(null, cir);
            assertEquals(List.of(all.get(0)), List.copyOf(cir.getReturnValue()));

            System.clearProperty("alvidor.onlyTests");
            // A fresh callback is made because the first one's return value was already replaced
            // by the filtered list.
            cir = new CallbackInfoReturnable<>("getAllTestFunctions", true, all);
            filter.invoke(null, cir);
            assertEquals(all, cir.getReturnValue());
        } finally {
            // System.setProperty rejects a null value, so a property that was absent before is
            // cleared instead.
            if (old == null) System.clearProperty("alvidor.onlyTests");
            else System.setProperty("alvidor.onlyTests", old);
        }
    }
}
