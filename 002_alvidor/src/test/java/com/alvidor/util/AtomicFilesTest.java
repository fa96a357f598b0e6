package com.alvidor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Graphics settings: graphics.json is written through AtomicFiles; a first save creates
 *  the folder, a second replaces the file whole, and no temporary file is left beside it. */
class AtomicFilesTest {

    @Test
    void replacesTheFileWhole(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("alvidor").resolve("graphics.json");
        AtomicFiles.writeString(file, "{\"enabled\": true, \"sunShadows\": true}");
        assertEquals("{\"enabled\": true, \"sunShadows\": true}", Files.readString(file));

        AtomicFiles.writeString(file, "{}");
        assertEquals("{}", Files.readString(file));
        assertFalse(Files.exists(file.resolveSibling("graphics.json.tmp")));
    }
}
