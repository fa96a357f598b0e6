package com.alvidor.client.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;

import com.alvidor.TestHost;
import net.minecraft.client.KeyMapping;
import org.junit.jupiter.api.Test;

/** Every key binding in KenshiKeyBindings is registered once at client start (else it is missing from the controls),
 *  and a window's key opens it (skills, map, guide, squad wheel); while a window is open
 *  the key goes to it, so another window's key does nothing and its own key closes it. */
class KenshiKeyBindingsTest {
    @Test
    void everyBindingIsRegisteredOnceAndOpensItsWindow() throws Exception {
        String out = TestHost.client("press key.alvidor.skills", "press key.alvidor.map", "press key.alvidor.skills",
                "press key.alvidor.map", "press key.alvidor.map", "press key.alvidor.guide", "press key.alvidor.guide",
                "press key.alvidor.squad_wheel");
        assertEquals(List.of("SkillsScreen", "SkillsScreen", "none", "MapScreen", "none", "GuideScreen", "none", "SquadRadialMenuScreen"),
                out.lines().filter(l -> l.startsWith("screen: ")).map(l -> l.substring(l.lastIndexOf('.') + 1).replace("screen: ", "")).toList(), out);
        String line = out.lines()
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
