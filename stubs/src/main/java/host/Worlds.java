// Host example (stands in for the dedicated server's world loading, which no registry serves): the overworld built from a
// world preset (a dedicated server's level type), and a level for each dimension the mods' data declares.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

/**
 * Reads world data (presets, biomes, dimensions) from the {@code data} folders on the class path. A generator's biome
 * source is read by the codec registered under its {@code type} in the biome source registry, with the biomes the
 * data ships (vanilla's own {@code minecraft:} biomes are the game's: they are always there).
 */
public final class Worlds {
    private Worlds() {}

    // The biome registry: one holder per biome id, made when first asked for.
    private static final Map<ResourceKey<Biome>, Optional<Holder.Reference<Biome>>> BIOMES = new HashMap<>();
    private static final HolderGetter<Biome> BIOME_GETTER = new HolderGetter<>() {
        @Override public Optional<Holder.Reference<Biome>> m_254902_(ResourceKey<Biome> key) {
            synchronized (BIOMES) { return BIOMES.computeIfAbsent(key, Worlds::biome); }
        }
    };

    /** The server's registry access (a level's m_9598_): the biome registry answers from the biomes above. */
    public static final net.minecraft.core.RegistryAccess REGISTRIES = new net.minecraft.core.RegistryAccess() {
        @Override
        @SuppressWarnings("unchecked")
        public <E> net.minecraft.core.Registry<E> m_175515_(ResourceKey<? extends net.minecraft.core.Registry<? extends E>> key) {
            if (!key.equals(Registries.f_256952_)) return null;
            return (net.minecraft.core.Registry<E>) new net.minecraft.core.Registry<Biome>() {
                @Override public Optional<Holder.Reference<Biome>> m_203636_(ResourceKey<Biome> k) { return BIOME_GETTER.m_254902_(k); }
            };
        }
    };

    /** The overworld of the world preset {@code presetId} (e.g. {@code alvidor:kenshi}). */
    static ServerLevel overworld(MinecraftServer server, String presetId) {
        JsonObject preset = data(new ResourceLocation(presetId), "worldgen/world_preset");
        if (preset == null) throw new IllegalArgumentException("no world preset " + presetId + " on the class path");
        JsonObject dimension = preset.getAsJsonObject("dimensions").getAsJsonObject("minecraft:overworld");
        return new ServerLevel(server, Level.f_46428_, generator(dimension.getAsJsonObject("generator")));
    }

    /** A level for each dimension in the data ({@code data/<namespace>/dimension/<name>.json}). */
    static List<ServerLevel> dimensions(MinecraftServer server) {
        List<ServerLevel> levels = new ArrayList<>();
        for (ResourceLocation file : DataPacks.dataFiles().keySet()) {
            String path = file.m_135815_();
            if (!path.startsWith("dimension/") || !path.endsWith(".json") || path.indexOf('/', "dimension/".length()) >= 0) continue;
            ResourceLocation id = new ResourceLocation(file.m_135827_(), path.substring("dimension/".length(), path.length() - ".json".length()));
            JsonObject dimension = data(id, "dimension");
            levels.add(new ServerLevel(server, ResourceKey.m_135785_(Registries.f_256858_, id), generator(dimension.getAsJsonObject("generator"))));
        }
        return levels;
    }

    /** A generator: a noise generator reads its biome source by the codec registered under the source's type. */
    private static ChunkGenerator generator(JsonObject generator) {
        if (!generator.get("type").getAsString().equals("minecraft:noise")) return new ChunkGenerator();
        JsonObject source = generator.getAsJsonObject("biome_source");
        ResourceLocation type = new ResourceLocation(source.get("type").getAsString());
        Codec<? extends BiomeSource> codec = BuiltInRegistries.f_256737_.m_7745_(type);
        if (codec == null) throw new IllegalArgumentException("no biome source registered under " + type);
        return new NoiseBasedChunkGenerator(codec.read(source, registry -> registry == Registries.f_256952_ ? BIOME_GETTER : null));
    }

    /** The biome under the key: one the data ships, read for its climate, or vanilla's own. */
    private static Optional<Holder.Reference<Biome>> biome(ResourceKey<Biome> key) {
        ResourceLocation id = key.m_135782_();
        JsonObject json = data(id, "worldgen/biome");
        if (json == null && !id.m_135827_().equals("minecraft")) return Optional.empty();
        Biome.ClimateSettings climate = json == null ? new Biome.ClimateSettings()
                : new Biome.ClimateSettings(json.get("has_precipitation").getAsBoolean(), json.get("temperature").getAsFloat(), json.get("downfall").getAsFloat());
        return Optional.of(new Holder.Reference<>(key, new Biome(climate)));
    }

    /** The JSON file {@code data/<namespace>/<folder>/<path>.json} on the class path, or null. */
    private static JsonObject data(ResourceLocation id, String folder) {
        String path = "/data/" + id.m_135827_() + "/" + folder + "/" + id.m_135815_() + ".json";
        try (InputStream in = Worlds.class.getResourceAsStream(path)) {
            return in == null ? null : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
