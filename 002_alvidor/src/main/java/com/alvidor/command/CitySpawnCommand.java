/*
 * Registers an operator-only command that adds a named, faction-owned city at the caller's
 * position and builds it at once. The handler refuses outside the continents world layout or when
 * a city of that name already exists, ignoring case. Otherwise it appends the city to the
 * persisted site list and hands that list to the site registry. It then runs four world-generation
 * features in a fixed order (platform, buildings, wall, cleanup) over every chunk covering the
 * city radius plus a margin. Before each feature it recomputes the worldgen heightmaps from the
 * current chunk contents.
 */
package com.alvidor.command;

import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.city.CitySitesData;
import com.alvidor.worldgen.faction.WorldFaction;
import com.alvidor.worldgen.feature.CityBuildingsFeature;
import com.alvidor.worldgen.feature.CityCleanupFeature;
import com.alvidor.worldgen.feature.CityPlatformFeature;
import com.alvidor.worldgen.feature.CityWallFeature;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * {@code /city <name> <faction> [size]} — построить город на месте игрока
 * и записать его в {@link CitySitesData}.
 */
public final class CitySpawnCommand {

    private CitySpawnCommand() {
    }

    /**
     * Without a size argument the rank defaults to 90; an explicit size is limited by the argument
     * type to 30..200.
     */
    static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("city")
                .requires(s -> s.m_6761_(2))                  // оп-уровень 2
                .then(Commands.m_82129_("name", StringArgumentType.string())
                        .then(Commands.m_82129_("faction", StringArgumentType.word())
                                .suggests((c, b) -> {
                                    // Suggestions are the enum constant names in lower case; spawn
                                    // upper-cases the typed word again before looking it up.
                                    for (WorldFaction f : WorldFaction.values()) {
                                        b.suggest(f.name().toLowerCase(Locale.ROOT));
                                    }
                                    return b.buildFuture();
                                })
                                .executes(ctx -> spawn(ctx, 90))
                                .then(Commands.m_82129_("size", IntegerArgumentType.integer(30, 200))
                                        .executes(ctx -> spawn(ctx, IntegerArgumentType.getInteger(ctx, "size"))))));
    }

    private static int spawn(CommandContext<CommandSourceStack> ctx, int rank) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        if (!KenshiBiomeComputer.isContinents() || !CitySites.hasNamed(level.m_7328_())) {
            src.m_81352_(Component.m_237113_("Город строится только в мире Kenshi."));
            return 0;
        }
        String name = StringArgumentType.getString(ctx, "name");
        WorldFaction faction;
        // valueOf throws IllegalArgumentException for an unknown name, which becomes the error
        // message and result 0.
        try {
            faction = WorldFaction.valueOf(
                    StringArgumentType.getString(ctx, "faction").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            src.m_81352_(Component.m_237113_("Нет такой фракции."));
            return 0;
        }
        long seed = level.m_7328_();
        CitySitesData data = CitySitesData.get(level);
        // Copies the stored list so the new city can be appended before storing it; the duplicate
        // check below compares names case-insensitively.
        List<CitySites.City> cities = new ArrayList<>(data.cities());
        for (CitySites.City c : cities) {
            if (c.name().equalsIgnoreCase(name)) {
                src.m_81352_(Component.m_237113_("Город «" + name + "» уже есть."));
                return 0;
            }
        }
        BlockPos at = BlockPos.m_274446_(src.m_81371_());
        int radius = CityPlan.settlementRadius(rank, true);
        // The stored height is one below the caller's block position, so the block underfoot; the
        // radius is derived from the rank through settlementRadius.
        cities.add(new CitySites.City(name, at.m_123341_(), at.m_123343_(),
                at.m_123342_() - 1, radius, rank, true, faction));
        // Сохраняем список городов и сразу подхватываем его.
        data.store(seed, cities);
        // Both the store and the adoption happen before any feature runs.
        CitySites.adoptPersisted(seed, cities);

        // Область чанков: радиус города плюс запас в 24 блока.
        int reach = radius + 24;
        // Shifting by 4 turns block coordinates into chunk coordinates and floors negatives, e.g.
        // -1 >> 4 = -1; with x = 100 and reach 84, x0 = 16 >> 4 = 1 and x1 = 184 >> 4 = 11.
        int x0 = (at.m_123341_() - reach) >> 4;
        int z0 = (at.m_123343_() - reach) >> 4;
        int x1 = (at.m_123341_() + reach) >> 4;
        int z1 = (at.m_123343_() + reach) >> 4;
        NoneFeatureConfiguration cfg = NoneFeatureConfiguration.f_67816_;
        List<Feature<NoneFeatureConfiguration>> steps = List.of(
                new CityPlatformFeature(NoneFeatureConfiguration.f_67815_),
                new CityBuildingsFeature(NoneFeatureConfiguration.f_67815_),
                new CityWallFeature(NoneFeatureConfiguration.f_67815_),
                new CityCleanupFeature(NoneFeatureConfiguration.f_67815_));
        ChunkGenerator gen = level.m_7726_().m_8481_();
        // One random source, seeded from the world seed XOR the name's hash, is shared by every
        // step and chunk, so its draws depend on this fixed loop order.
        RandomSource rnd = RandomSource.m_216335_(seed ^ name.hashCode());
        int chunks = 0;
        // Этапы идут по очереди, каждый по всем чанкам области; перед этапом
        // карты высот WG пересчитываются по текущему состоянию чанков.
        EnumSet<Heightmap.Types> wg = EnumSet.of(
                Heightmap.Types.WORLD_SURFACE_WG, Heightmap.Types.OCEAN_FLOOR_WG);
        for (Feature<NoneFeatureConfiguration> step : steps) {
            for (int cx = x0; cx <= x1; cx++) {
                for (int cz = z0; cz <= z1; cz++) {
                    Heightmap.m_64256_(
                            level.m_6325_(cx, cz), wg);
                }
            }
            for (int cx = x0; cx <= x1; cx++) {
                for (int cz = z0; cz <= z1; cz++) {
                    // Each feature gets the chunk's minimum corner at the caller's height as its
                    // origin.
                    BlockPos origin = new BlockPos(cx << 4, at.m_123342_(), cz << 4);
                    step.m_142674_(new FeaturePlaceContext<>(Optional.empty(),
                            level, gen, rnd, origin, cfg));
                    chunks++;
                }
            }
        }
        // chunks counts placements across all steps, so dividing by the step count (four) gives
        // the number of chunks in the area.
        final int n = chunks / steps.size();
        src.m_288197_(() -> Component.m_237113_("Город «" + name + "» ("
                + faction.name().toLowerCase(Locale.ROOT) + ", величина "
                + rank + ") построен: " + n + " чанков."), true);
        // Success returns 1; each refusal above returns 0.
        return 1;
    }
}
