package com.alvidor.util;

import com.alvidor.AlviDor;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.zip.CRC32;

import javax.annotation.Nullable;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Достаёт из jar'а нативную библиотеку в папку, которую JVM сможет открыть как файл.
 */
public final class NativeLibs {
    private NativeLibs() {
    }

    /** Имя платформы ({@code windows-x64} или {@code linux-x64}) или {@code null}, если она не поддерживается. */
    @Nullable
    public static String platform() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        // JVMs report x64 as either "amd64" or "x86_64".
        boolean x64 = arch.contains("amd64") || arch.contains("x86_64");
        // Any other architecture, such as ARM, gives null whatever the OS.
        if (!x64) return null; // только x64
        if (os.contains("win")) return "windows-x64";
        if (os.contains("linux")) return "linux-x64";
        return null;
    }

    /**
     * Куда складываем: {@code -Dalvidor.nativesDir} или {@code alvidor/natives} в папке игры.
     */
    public static Path dir() {
        String own = System.getProperty("alvidor.nativesDir");
        // A relative path in the property resolves against the working directory, not the game
        // directory.
        return own != null ? Path.of(own) : FMLPaths.GAMEDIR.get().resolve("alvidor").resolve("natives");
    }

    /**
     * Разворачивает ресурс {@code resource} из загрузчиков классов в {@link #dir}.
     *
     * @param fileName имя файла; {@code null} — имя берётся из ресурса с контрольной суммой содержимого.
     * @return полный путь к распакованному файлу или {@code null}, если ресурса нет или запись не удалась.
     */
    @Nullable
    public static Path extract(String resource, @Nullable String fileName, ClassLoader... loaders) {
        try {
            Path dir = dir();
            Files.createDirectories(dir);
            if (fileName != null) {
                Path lib = dir.resolve(fileName);
                // Уже распакован — берём как есть.
                if (Files.exists(lib)) return lib;
                try (InputStream in = open(resource, loaders)) {
                    if (in == null) return null;
                    // REPLACE_EXISTING also covers a file created between the exists check and
                    // this move. A partial copy stays in the .tmp file.
                    Path tmp = dir.resolve(fileName + ".tmp");
                    Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
                    Files.move(tmp, lib, StandardCopyOption.REPLACE_EXISTING);
                }
                return lib;
            }
            // Без имени — имя с CRC32 содержимого.
            byte[] bytes;
            try (InputStream in = open(resource, loaders)) {
                if (in == null) return null;
                // The whole resource is read into memory, because the CRC must be known before the
                // file name is.
                bytes = in.readAllBytes();
            }
            var crc = new CRC32();
            crc.update(bytes);
            String base = resource.substring(resource.lastIndexOf('/') + 1);
            int dot = base.lastIndexOf('.');
            // For example, "natives/foo.dll" with CRC 0x1a2b becomes "foo-1a2b.dll", and "foo"
            // with no dot becomes "foo-1a2b". The hex has no leading zeros.
            String name = (dot < 0 ? base : base.substring(0, dot)) + "-" + Long.toHexString(crc.getValue())
                    + (dot < 0 ? "" : base.substring(dot));
            Path lib = dir.resolve(name);
            // Since the CRC is in the name, a matching size is taken as a matching file, and it is
            // reused without rewriting.
            if (Files.exists(lib) && Files.size(lib) == bytes.length) return lib;
            Path tmp = dir.resolve(name + ".tmp");
            // A partial write stays in the .tmp file. The final name appears only through the
            // move, after the write has finished.
            Files.write(tmp, bytes);
            Files.move(tmp, lib, StandardCopyOption.REPLACE_EXISTING);
            return lib;
        } catch (Exception e) {
            // Every failure, including I/O and security errors, is logged and turned into null
            // rather than thrown.
            AlviDor.LOGGER.warn("[natives] не достал {}: {}", resource, e.toString());
            return null;
        }
    }

    @Nullable
    private static InputStream open(String name, ClassLoader... loaders) {
        // Сначала переданные загрузчики, затем свой, контекстный и системный.
        ClassLoader[] all = new ClassLoader[loaders.length + 3];
        System.arraycopy(loaders, 0, all, 0, loaders.length);
        // getClassLoader can return null, so null entries are skipped in the loop below.
        all[loaders.length] = NativeLibs.class.getClassLoader();
        all[loaders.length + 1] = Thread.currentThread().getContextClassLoader();
        all[loaders.length + 2] = ClassLoader.getSystemClassLoader();
        for (ClassLoader loader : all) {
            // The first loader that finds the resource wins. The caller owns and closes the
            // returned stream.
            InputStream in = loader == null ? null : loader.getResourceAsStream(name);
            if (in != null) return in;
        }
        return null;
    }
}
