package com.alvidor.client.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;

import host.Main;
import net.minecraft.client.KeyMapping;
import org.junit.jupiter.api.Test;

/** Job 93: every key binding in KenshiKeyBindings is registered once at client start (else it is missing from the controls). */
class KenshiKeyBindingsTest {
    @Test
    void everyBindingIsRegisteredOnce() throws Exception {
        System.setProperty("alvidor.dist", "client");
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        Main host = new Main(new PrintStream(buf, true, StandardCharsets.UTF_8), true);
        host.load();
        host.clientSetup();
        String line = buf.toString(StandardCharsets.UTF_8).lines()
                .filter(l -> l.startsWith("key mappings: ")).findFirst().orElseThrow();
        List<String> registered = List.of(line.substring("key mappings: ".length()).split(" "));
        for (Field f : KenshiKeyBindings.class.getFields()) {
            if (f.getType() != KeyMapping.class) continue;
            String name = ((KeyMapping) f.get(null)).m_90860_();
            assertTrue(registered.contains(name), f.getName() + " (" + name + ") is not registered");
        }
        assertEquals(new HashSet<>(registered).size(), registered.size(), "a binding is registered twice: " + registered);
    }
}
