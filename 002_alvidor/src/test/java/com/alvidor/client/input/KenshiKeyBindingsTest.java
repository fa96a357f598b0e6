package com.alvidor.client.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;

import com.alvidor.TestHost;
import net.minecraft.client.KeyMapping;
import org.junit.jupiter.api.Test;

/** Job 93: every key binding in KenshiKeyBindings is registered once at client start (else it is missing from the controls). */
class KenshiKeyBindingsTest {
    @Test
    void everyBindingIsRegisteredOnce() throws Exception {
        String line = TestHost.client().lines()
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
