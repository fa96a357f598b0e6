/*
 * Starts a client host and reads the lines it printed. It checks that every entity type under
 * alvidor is named on the renderer line and that both bolt model layers are on the layer line. It
 * also checks that each weather and combat particle has a provider. The helper listed turns one
 * prefixed output line into a list of space-separated ids.
 */
package com.alvidor.event;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alvidor.TestHost;
import com.alvidor.client.model.CrossbowBoltModel;
import com.alvidor.client.model.HarpoonBoltModel;
import com.alvidor.combat.swing.CombatParticles;
import com.alvidor.weather.KenshiWeather;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import org.junit.jupiter.api.Test;

/** The client registers a renderer for every mod entity type, the model layers its layers bake, and the weather and spark particle providers. */
class EntityRenderersTest {
    @Test
    void everyEntityTypeHasARendererAndItsParticlesAProvider() throws Exception {
        String out = TestHost.client();
        List<String> renderers = listed(out, "entity renderers: ");
        // Counting the mod's types keeps the test from passing with nothing checked, which would
        // happen if the registry held no alvidor ids and the loop asserted nothing.
        int types = 0;
        for (ResourceLocation id : ForgeRegistries.ENTITY_TYPES.getKeys()) {
            // Ids whose m_135827_ is not alvidor are skipped and not counted.
            if (!id.m_135827_().equals("alvidor")) continue;
            types++;
            assertTrue(renderers.contains(id.toString()), id + " has no renderer");
        }
        assertTrue(types > 0, "no entity types registered");
        // onAddLayers bakes these two for the stuck-projectile layer.
        List<String> layers = listed(out, "layer definitions: ");
        assertTrue(layers.contains(HarpoonBoltModel.LAYER.toString()) && layers.contains(CrossbowBoltModel.LAYER.toString()), layers.toString());
        List<String> particles = listed(out, "particle providers: ");
        for (RegistryObject<?> p : KenshiWeather.PARTICLES.getEntries()) assertTrue(particles.contains(p.getId().toString()), p.getId() + " has no provider");
        for (RegistryObject<?> p : CombatParticles.PARTICLES.getEntries()) assertTrue(particles.contains(p.getId().toString()), p.getId() + " has no provider");
    }

    private static List<String> listed(String out, String prefix) {
        // Takes the first line that starts with the prefix and splits the rest on single spaces,
        // so "layer definitions: a:x b:y" gives [a:x, b:y]. If no such line was printed,
        // orElseThrow fails the test.
        return List.of(out.lines().filter(l -> l.startsWith(prefix)).findFirst().orElseThrow().substring(prefix.length()).split(" "));
    }
}
