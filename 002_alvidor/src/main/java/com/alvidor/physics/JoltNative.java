/*
 * Loads the Jolt native library at most once and reports whether physics can be used. available()
 * runs load() on its first call and caches the result, so a failed attempt is not retried. load()
 * picks a bundled resource path and a versioned file name for the platform, extracts the file
 * through NativeLibs.extract, loads it by absolute path, and then initialise() sets Jolt up. Any
 * failure along the way is logged as a warning and becomes false.
 */
package com.alvidor.physics;

import com.github.stephengold.joltjni.Jolt;
import com.github.stephengold.joltjni.JoltPhysicsObject;
import com.github.stephengold.joltjni.NativeLibraryLoader;
import com.alvidor.AlviDor;
import com.alvidor.util.NativeLibs;

import java.nio.file.Path;

/**
 * Лоадер нативной библиотеки Jolt: извлекает .dll/.so из jar через {@link NativeLibs#extract},
 * загружает её по абсолютному пути и инициализирует Jolt. Поддерживаются windows-x64 и linux-x64;
 * на других платформах или при ошибке {@link #available()} отдаёт {@code false}.
 */
public final class JoltNative {
    /**
     * Part of the extracted file name, so each library version is written to its own file.
     */
    private static final String VERSION = "6.1.1";
    /**
     * Set before load() runs, so a load that throws or fails is never attempted again; both flags
     * are guarded by the class lock of available().
     */
    private static boolean attempted;
    private static boolean available;

    private JoltNative() {}

    /**
     * Synchronized so two first callers cannot load and initialise Jolt twice; later calls only
     * return the cached flag.
     */
    public static synchronized boolean available() {
        if (!attempted) {
            attempted = true;
            available = load();
        }
        return available;
    }

    private static boolean load() {
        String platform = NativeLibs.platform();
        String resource;
        String fileName;
        // Only these two platform strings have a bundled library; any other platform is logged and
        // reported as unavailable.
        if ("windows-x64".equals(platform)) {
            resource = "windows/x86-64/com/github/stephengold/joltjni.dll";
            fileName = "joltjni-" + VERSION + ".dll";
        } else if ("linux-x64".equals(platform)) {
            resource = "linux/x86-64/com/github/stephengold/libjoltjni.so";
            fileName = "libjoltjni-" + VERSION + ".so";
        } else {
            AlviDor.LOGGER.warn(
                    "[physics] нет натива Jolt для {}/{}: рэгдолла не будет",
                    System.getProperty("os.name"), System.getProperty("os.arch"));
            return false;
        }
        try {
            // The Jolt class loader is used, so the resource is searched where the Jolt classes
            // come from; a null result means the resource is absent.
            Path library = NativeLibs.extract(resource, fileName, Jolt.class.getClassLoader());
            if (library == null) {
                AlviDor.LOGGER.warn(
                        "[physics] натива {} нет на classpath", resource);
                return false;
            }
            if (!NativeLibraryLoader.loadLibrary(library.toAbsolutePath().toString())) {
                AlviDor.LOGGER.warn(
                        "[physics] натив Jolt {} не загрузился: рэгдолла не будет", library);
                return false;
            }
        } catch (Exception | LinkageError e) {
            // LinkageError is caught as well, since a native library that cannot link throws an
            // error rather than an exception.
            AlviDor.LOGGER.warn(
                    "[physics] натив Jolt не загрузился: рэгдолла не будет", e);
            return false;
        }
        // Initialisation has its own try, so a load failure and an initialisation failure produce
        // different warnings.
        try {
            return initialise();
        } catch (RuntimeException | LinkageError e) {
            AlviDor.LOGGER.warn(
                    "[physics] Jolt не инициализировался: рэгдолла не будет", e);
            return false;
        }
    }

    private static boolean initialise() {
        // Order matters: the cleaner, allocator and callbacks are installed before the factory is
        // created, and types are registered only after the factory exists.
        JoltPhysicsObject.startCleaner();
        Jolt.registerDefaultAllocator();
        Jolt.installDefaultAssertCallback();
        Jolt.installDefaultTraceCallback();
        // A false result stops here, before registerTypes, and Jolt is reported as unavailable.
        if (!Jolt.newFactory()) {
            AlviDor.LOGGER.warn(
                    "[physics] фабрика Jolt не запустилась: рэгдолла не будет");
            return false;
        }
        Jolt.registerTypes();
        AlviDor.LOGGER.info("[physics] Jolt {} готов ({})",
                Jolt.versionString(),
                Jolt.isDoublePrecision() ? "Dp" : "Sp");
        return true;
    }
}
