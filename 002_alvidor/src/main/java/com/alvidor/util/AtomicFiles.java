package com.alvidor.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Запись файла через временный файл рядом и атомарное перемещение: при сбое
 * посреди записи на диске остаётся старый файл.
 */
public final class AtomicFiles {

    private AtomicFiles() {}

    /** Записать текст (UTF-8) в {@code target}, заменив старый файл целиком. */
    public static void writeString(Path target, String text) throws IOException {
        Path dir = target.toAbsolutePath().getParent();
        // The folder may not exist yet on a first save.
        if (dir != null) Files.createDirectories(dir);
        // The temporary file sits in the target's directory, so the move stays on one file
        // system and can be atomic.
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            Files.writeString(tmp, text, StandardCharsets.UTF_8);
            try {
                Files.move(tmp, target,
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // This fallback replaces the file without the atomic guarantee.
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // Left over only when the write or the move failed.
            Files.deleteIfExists(tmp);
        }
    }
}
