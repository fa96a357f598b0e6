/*
 * Registers debug commands under a raid node that either recall a player's running raid march or
 * start a new one against a named city. Starting a raid first checks that the player has no march
 * and no siege operation. It then finds the city from the active biome source's terrain, places a
 * beacon and chests at the player's position, and builds a squad of spawned soldiers. The
 * soldiers, catapult tiers and turret count go to RaidMarchSim, which runs the march, and the
 * player is set at war with the city's faction. City name suggestions use the same terrain lookup
 * as the command itself.
 */
package com.alvidor.command;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.siege.CatapultTier;
import com.alvidor.entity.siege.RaidMarchSim;
import com.alvidor.entity.siege.SiegeDirector;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.SquadOrder;
import com.alvidor.squad.network.SquadSyncHelper;
import com.alvidor.territory.Territories;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

final class DebugRaidCommands {

    private DebugRaidCommands() {}

    /**
     * Number of chests placed in a ring around the beacon; each chest takes an equal share of the
     * full circle, so 4 gives quarter turns.
     */
    private static final int RETURN_CHESTS = 4;

    /**
     * Offers the named cities for tab completion. With no active biome source it returns an empty
     * suggestion list instead of failing. Otherwise it builds a fresh terrain density function
     * from the source's seed offset and island scale, the same way cmdRaid does, so the suggested
     * names match the ones the command can find.
     */
    private static final SuggestionProvider<CommandSourceStack> CITY_SUGGESTIONS = (ctx, builder) -> {
        ServerLevel level = ctx.getSource().m_81372_();
        KenshiBiomeSource biomeSource = KenshiBiomeSource.getActiveInstance();
        if (biomeSource == null) return builder.buildFuture();
        KenshiTerrainDensityFunction terrainDensity = new KenshiTerrainDensityFunction(
                biomeSource.getSeedOffset(), biomeSource.getIslandScale());
        List<String> names = new ArrayList<>();
        for (CitySites.City c : CitySites.named(level.m_7328_(), terrainDensity)) names.add(c.name());
        return SharedSuggestionProvider.m_82970_(names, builder);
    };

    /**
     * Adds two branches: raid retreat, and raid followed by city, raiders, heavy, medium, light
     * and turrets. Brigadier rejects values outside these ranges before cmdRaid runs, so raiders
     * is 1 to 200, each catapult count is 0 to 20 and turrets is 0 to 10. Only the full chain of
     * arguments can be executed.
     */
    static void register(LiteralArgumentBuilder<CommandSourceStack> debug) {
        debug.then(Commands.m_82127_("raid")
                .then(Commands.m_82127_("retreat")
                        .executes(DebugRaidCommands::cmdRetreat))
                .then(Commands.m_82129_("city", StringArgumentType.string()).suggests(CITY_SUGGESTIONS)
                        .then(Commands.m_82129_("raiders", IntegerArgumentType.integer(1, 200))
                                .then(Commands.m_82129_("heavy", IntegerArgumentType.integer(0, 20))
                                        .then(Commands.m_82129_("medium", IntegerArgumentType.integer(0, 20))
                                                .then(Commands.m_82129_("light", IntegerArgumentType.integer(0, 20))
                                                        .then(Commands.m_82129_("turrets", IntegerArgumentType.integer(0, 10))
                                                                .executes(DebugRaidCommands::cmdRaid))))))));
    }

    /** Recalls the player's active raid march, if there is one. */
    private static int cmdRetreat(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player;
        // If getting the player throws, the command returns 0 with no message.
        try { player = src.m_81375_(); } catch (Exception e) { return 0; }

        boolean any = RaidMarchSim.recall(src.m_81372_(), player.m_20148_());
        // Both outcomes only send a message to the source and return 1, so a player with no raid
        // still gets a successful result.
        src.m_288197_(() -> Component.m_237113_(any
                ? "§6[Рейд]§r отряд отозван, идёт домой."
                : "§eУ тебя сейчас нет активного рейда."), false);
        return 1;
    }

    private static int cmdRaid(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player;
        try { player = src.m_81375_(); } catch (Exception e) { return 0; }

        ServerLevel level = src.m_81372_();
        // One raid or one operation per player at a time.
        if (RaidMarchSim.findMarch(level, player.m_20148_()) != null
                || SiegeDirector.operationOf(level, player.m_20148_()) != null) {
            src.m_81352_(Component.m_237113_("§cУ тебя уже есть активный рейд — сначала закончи его."));
            return 0;
        }

        String cityName = StringArgumentType.getString(ctx, "city");
        int raiders = IntegerArgumentType.getInteger(ctx, "raiders");
        int heavy = IntegerArgumentType.getInteger(ctx, "heavy");
        int medium = IntegerArgumentType.getInteger(ctx, "medium");
        int light = IntegerArgumentType.getInteger(ctx, "light");
        int turrets = IntegerArgumentType.getInteger(ctx, "turrets");

        // The player's block position becomes the raid's home: the beacon, chests, spawn point and
        // march origin all come from it.
        BlockPos origin = player.m_20183_();
        KenshiBiomeSource biomeSource = KenshiBiomeSource.getActiveInstance();
        if (biomeSource == null) {
            src.m_81352_(Component.m_237113_("§cМир ещё не готов (нет активного BiomeSource)."));
            return 0;
        }
        KenshiTerrainDensityFunction terrainDensity = new KenshiTerrainDensityFunction(
                biomeSource.getSeedOffset(), biomeSource.getIslandScale());
        // The city lookup ignores case and takes the first name that matches; nothing is placed or
        // spawned until a city is found.
        CitySites.City target = null;
        for (CitySites.City c : CitySites.named(level.m_7328_(), terrainDensity)) {
            if (c.name().equalsIgnoreCase(cityName)) { target = c; break; }
        }
        if (target == null) {
            src.m_81352_(Component.m_237113_("§cГород '" + cityName + "' не найден."));
            return 0;
        }
        // Place and activate a city beacon at the player's position as the raid's home base.
        level.m_7731_(origin, KenshiBlocks.CITY_BEACON.get().m_49966_(), 3);
        Territories.BeaconResult beaconRes =
                Territories.tryActivateBeacon(level, player.m_20148_(), origin);

        // Put chests on the surface around the beacon where there is air.
        for (int i = 0; i < RETURN_CHESTS; i++) {
            // With 4 chests the angles are 0, π/2, π and 3π/2, which give offsets (3,0), (0,3),
            // (-3,0) and (0,-3) after rounding; the tiny cosine at π/2 rounds to 0.
            double angle = Math.PI * 2 * i / RETURN_CHESTS;
            int x = origin.m_123341_() + (int)Math.round(Math.cos(angle) * 3);
            int z = origin.m_123343_() + (int)Math.round(Math.sin(angle) * 3);
            // Only x and z matter for this lookup, since the heightmap returns the surface
            // position of that column. A chest goes there only if that block is air, so occupied
            // spots are skipped and fewer than four chests may appear.
            BlockPos p = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
            if (level.m_8055_(p).m_60795_()) {
                level.m_7731_(p, Blocks.f_50087_.m_49966_(), 3);
            }
        }
        // The march target uses the city's flat height as its Y, and the city's radius is passed
        // on with it.
        BlockPos center = new BlockPos(target.cx(), target.flatY(), target.cz());
        int radius = target.radius();

        // Tiers are listed heavy first, then medium, then light. For example, heavy 2, medium 0
        // and light 1 give HEAVY, HEAVY, LIGHT, and the list size is the gun count reported at the
        // end.
        List<CatapultTier> tiers = new ArrayList<>();
        for (int i = 0; i < heavy; i++) tiers.add(CatapultTier.HEAVY);
        for (int i = 0; i < medium; i++) tiers.add(CatapultTier.MEDIUM);
        for (int i = 0; i < light; i++) tiers.add(CatapultTier.LIGHT);

        // Create a city squad for the raiders and spawn them around the player.
        PlayerSquadData playerSquads = PlayerSquadData.get(level);
        // A random id keeps each raid squad separate from earlier squads with the same city name.
        Squad squad = new Squad(UUID.randomUUID(), "Raid: " + target.name());
        squad.setCategory(Squad.Category.CITY);
        squad.setCityRole(Squad.CityRole.GUARD);
        squad.getOrder().setAttackMode(SquadOrder.AttackMode.ENEMIES);
        // The squad is registered with the player before any troop exists; members are added to
        // its list in the loop below.
        playerSquads.addSquad(player.m_20148_(), squad);

        java.util.Random rng = new java.util.Random();
        List<KenshiMobBase> troops = new ArrayList<>();
        for (int i = 0; i < raiders; i++) {
            KenshiMobBase mob = MobTypes.createForFactionRole(
                    level, FactionId.PLAYER, BehaviorRole.SOLDIER, rng);
            // A failed creation is skipped, so the squad can end up smaller than the raiders
            // argument.
            if (mob == null) continue;
            // Offsets from -2 to 2 on x and z spread troops over a 5 by 5 square at the player's
            // Y. Each troop is centred on its block and given a random facing.
            BlockPos p = origin.m_7918_(rng.nextInt(5) - 2, 0, rng.nextInt(5) - 2);
            mob.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5,
                    rng.nextFloat() * 360f, 0f);
            MobTypes.name(mob, rng, null);
            mob.setFactionId(FactionId.PLAYER);
            MobTypes.equipSiegeSoldier(mob, rng);
            mob.m_21530_();
            level.m_7967_(mob);
            // Owner, squad id and squad membership are set after the mob is added to the level,
            // and the same id links mob and squad both ways.
            mob.setOwnerUUID(player.m_20148_());
            mob.setSquadId(squad.getId());
            squad.getMembers().add(mob.m_20148_());
            troops.add(mob);
        }
        playerSquads.m_77762_();
        // With no troops the command fails before the march starts or war is declared.
        if (troops.isEmpty()) {
            src.m_81352_(Component.m_237113_("§cНе удалось создать отряд."));
            return 0;
        }
        // Syncing happens only once at least one troop exists.
        SquadSyncHelper.syncToPlayer(player);

        // Start the march toward the target city with the catapults and turrets.
        RaidMarchSim.startOutbound(level, player.m_20148_(), target.name(), troops,
                origin, center, radius, tiers, turrets, squad.getId());
        // Raiding a city declares war on its faction.
        FactionManager.get(level).declareRaidWar(player.m_20148_(), target.faction().toFactionId());
        // The note stays empty when the beacon activated; otherwise it shows the result value.
        String beaconNote = (beaconRes == Territories.BeaconResult.OK) ? "" :
                " §c(маяк не активировался: " + beaconRes + ")";
        // Copied into locals so the message lambda captures the values as they are now.
        int troopCount = troops.size();
        String targetName = target.name();
        src.m_288197_(() -> Component.m_237113_("§6[Рейд]§r отряд (§e" + troopCount +
                "§r бойцов, §e" + tiers.size() + "§r орудий, §e" + turrets +
                "§r турелей) выступил на §e" + targetName + "§r." + beaconNote), false);
        return 1;
    }
}
