/*
 * Builds the Brigadier subtrees for the spawn and give commands and implements the handler behind
 * each leaf. Every handler reads the source's level and position, creates entities through
 * MobTypes or KenshiEntities, sets them up and then adds them to the level, replying with a
 * coloured chat message and returning 1 on success or 0 on a rejected call. The player-squad
 * handlers also record the new members in a Squad, store it in PlayerSquadData and then sync that
 * data to the player. No state is shared between calls except the constant name pools; each
 * handler makes its own Random.
 */
package com.alvidor.command;

import com.alvidor.entity.CavalryEntity;
import com.alvidor.entity.DialogTestNpc;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.KenshiNames;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.patrol.PatrolComposition;
import com.alvidor.factions.FactionId;
import com.alvidor.item.KenshiItems;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.SquadOrder;
import com.alvidor.squad.network.SquadSyncHelper;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.WorldScale;
import com.alvidor.worldgen.faction.FactionTerritory;
import com.alvidor.worldgen.faction.WorldFaction;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Spawn subcommands for {@code /alvidor}: {@code spawn <type> [count]}
 * (high-level convenience), {@code spawn mob <type>} (explicit),
 * {@code spawn squad [size]} (player's named squad), {@code spawn squad cavalry}
 * (mounted player squad), {@code spawn squad rename <name>}, {@code spawn dialog}
 * (test NPC), {@code spawn trader}, {@code spawn recruit} (random recruitable NPC),
 * {@code spawn enemy squad} (forming raid party) and {@code spawn enemy patrol [faction]}.
 *
 * <p>Package-private; the builders are wired into the command tree by the caller.
 */
final class SpawnCommands {
    /**
     * Only static builders and handlers live here, so the class is never instantiated.
     */
    private SpawnCommands() {}

    /** Pool of names for player-squads. */
    private static final String[] SQUAD_NAMES = {
            "Steel Fist", "Desert Storm", "Red Sand", "Night Blades",
            "Grey Wolves", "Iron Wall", "Dust Spirits", "Blood Path",
            "Shards", "Ash Spears", "Bone Hunters", "Shadows of War"
    };

    /** Pool of names for enemy squads. */
    private static final String[] ENEMY_SQUAD_NAMES_POOL = {
            "Desert Marauders", "Red Squad", "Steel Glory",
            "Grey Blades", "Scavengers", "Rock Hunters"
    };

    /** Cavalry squad names. */
    private static final String[] CAVALRY_SQUAD_NAMES = {
            "Steel Cavalry", "Desert Riders", "Swift Blade",
            "Red Spears", "Fast Wind", "Raiders"
    };

    /**
     * Shared argument node for spawn commands: {@code <type> [count]}.
     */
    static ArgumentBuilder<CommandSourceStack, ?> typeArg() {
        // Both the type node and the count node execute cmdSpawnMob, which is what makes count
        // optional: the handler tells the two apart by whether the count lookup throws. Brigadier
        // rejects counts outside 1..200 before the handler runs, so the spawn loop never runs zero
        // or thousands of times. A fresh builder is returned per call because node() attaches it
        // in two places.
        return Commands.m_82129_("type", StringArgumentType.word())
                .suggests(MobTypes.SUGGESTIONS)
                .executes(SpawnCommands::cmdSpawnMob)
                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 200))
                        .executes(SpawnCommands::cmdSpawnMob));
    }

    /**
     * Builds the complete {@code spawn} subtree (type aliases plus all named
     * spawn actions). The caller wires it into the {@code /alvidor} tree.
     */
    static LiteralArgumentBuilder<CommandSourceStack> node() {
        // A command token that exactly matches a literal child (squad, trader, mob and so on) goes
        // to that literal, so those words never reach cmdSpawnMob as a type. Bounds differ per
        // branch: player squad size 1..10, enemy squad size 1..16. Under squad, cavalry and rename
        // sit beside the integer size argument and cannot be confused with it.
        return Commands.m_82127_("spawn")
                // spawn <type> [count] — high-level convenience, same as spawn mob <type> [count].
                .then(typeArg())
                .then(Commands.m_82127_("mob")
                        .then(typeArg()))
                .then(Commands.m_82127_("squad")
                        .executes(SpawnCommands::cmdSquadSpawn)
                        .then(Commands.m_82129_("size", IntegerArgumentType.integer(1, 10))
                                .executes(SpawnCommands::cmdSquadSpawn))
                        .then(Commands.m_82127_("cavalry")
                                .executes(SpawnCommands::cmdSpawnCavalrySquad))
                        .then(Commands.m_82127_("rename")
                                .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                                        .executes(SpawnCommands::cmdSquadRename))))
                .then(Commands.m_82127_("dialog")
                        .executes(SpawnCommands::cmdSpawnDialogNpc))
                .then(Commands.m_82127_("trader")
                        .executes(SpawnCommands::cmdSpawnTrader))
                .then(Commands.m_82127_("recruit")
                        .executes(SpawnCommands::cmdSpawnRecruit))
                .then(Commands.m_82127_("enemy")
                        .then(Commands.m_82127_("squad")
                                .executes(SpawnCommands::cmdSpawnEnemySquad)
                                .then(Commands.m_82129_("size", IntegerArgumentType.integer(1, 16))
                                        .executes(SpawnCommands::cmdSpawnEnemySquad)))
                        .then(Commands.m_82127_("patrol")
                                .executes(SpawnCommands::cmdSpawnEnemyPatrol)
                                .then(Commands.m_82129_("faction", com.mojang.brigadier.arguments.StringArgumentType.word())
                                        .suggests(KenshiCommand.FACTION_SUGGESTIONS)
                                        .executes(SpawnCommands::cmdSpawnEnemyPatrol))));
    }

    // ── spawn mob ───────────────────────────────────────────────────────────

    /** Spawns N mobs of a given type in a ring around the command source. */
    private static int cmdSpawnMob(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        // Position and level come from the command source, so a command block or console spawns at
        // its own location rather than at a player.
        Vec3 pos = src.m_81371_();
        Random rng = new Random();

        String type = StringArgumentType.getString(ctx, "type");
        // Validation happens before anything is created, so an unknown type spawns nothing and
        // returns 0 so the command counts as failed.
        if (!MobTypes.isValid(type)) {
            src.m_81352_(Component.m_237113_(
                    "§c[AlviDor]§r Unknown type '§e" + type
                            + "§r'. Available: " + MobTypes.keyList()));
            return 0;
        }

        int count = 1;
        // When count was not typed, the argument lookup throws and the default of 1 stays.
        try { count = IntegerArgumentType.getInteger(ctx, "count"); } catch (Exception ignored) {}

        int spawned = 0;
        for (int i = 0; i < count; i++) {
            // Mobs are spread evenly on a circle whose radius grows with count but is at least 2;
            // a single mob goes exactly on the source. Example: count 10 gives 36° steps and
            // radius max(2, 1.2) = 2; count 50 gives 7.2° steps and radius 6.
            double angle = count == 1 ? 0 : (2 * Math.PI * i / count);
            double ring = count == 1 ? 0 : Math.max(2, count * 0.12);
            double spawnX = pos.f_82479_ + Math.cos(angle) * ring;
            double spawnZ = pos.f_82481_ + Math.sin(angle) * ring;

            KenshiMobBase mob = MobTypes.create(level, type);
            // A type whose creation yields null is skipped silently and is not counted in the
            // reported total.
            if (mob != null) {
                mob.m_7678_(spawnX, pos.f_82480_, spawnZ,
                        (float) (rng.nextDouble() * 360), 0);
                // Naming and equipment are applied before the mob is added to the level, while
                // mountIfCavalry runs only after the add.
                MobTypes.name(mob, rng, null);
                mob.m_21530_();
                MobTypes.equip(mob, rng);
                level.m_7967_(mob);
                MobTypes.mountIfCavalry(mob, level);
                spawned++;
            }
        }

        // The lambda passed to the feedback call needs effectively final locals, hence these
        // copies.
        int finalSpawned = spawned;
        String finalType = type;
        src.m_288197_(() -> Component.m_237113_(String.format(
                "§6[AlviDor]§r Spawned §e%d§r §b%s§r.",
                finalSpawned, finalType)), false);
        // Returns 1 even if every creation failed and the message reports 0 spawned.
        return 1;
    }

    // ── spawn squad ─────────────────────────────────────────────────────────

    /** Creates a named squad of Kenshi mercs following the player. */
    private static int cmdSquadSpawn(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // Squads are owned by a player UUID, so sources without a player (console, command block)
        // are rejected.
        if (src.m_230896_() == null) {
            src.m_81352_(Component.m_237113_("§c[AlviDor]§r Player required."));
            return 0;
        }

        ServerPlayer player = src.m_230896_();
        ServerLevel level = src.m_81372_();
        Vec3 pos = src.m_81371_();
        Random rng = new Random();

        // Check squad limit
        PlayerSquadData psd = PlayerSquadData.get(player.f_8924_);
        // The cap of 10 counts the player's existing squads and is checked before any entity
        // exists, so a refused call leaves nothing behind.
        if (psd.getSquads(player.m_20148_()).size() >= 10) {
            src.m_81352_(Component.m_237113_(
                    "§c[AlviDor]§r Already 10 squads. Remove one."));
            return 0;
        }

        int memberCount;
        try {
            memberCount = IntegerArgumentType.getInteger(ctx, "size");
        } catch (Exception e) {
            // No size given: 4 + nextInt(4), i.e. 4 to 7 members.
            memberCount = 4 + rng.nextInt(4);
        }

        // This one UUID ties the Squad record to every member through setSquadId.
        UUID squadUUID = UUID.randomUUID();
        String squadName = SQUAD_NAMES[rng.nextInt(SQUAD_NAMES.length)];

        Squad squad = new Squad(squadUUID, squadName);
        // Follow mode is set on the order before any member exists, so the squad starts following
        // as soon as it is registered.
        squad.getOrder().setMovementMode(SquadOrder.MovementMode.FOLLOW);

        for (int i = 0; i < memberCount; i++) {
            // spawnSquadMember returns an unadded mob; index and memberCount fix its slot on the
            // ring.
            KenshiMobBase mob = spawnSquadMember(level, pos, rng, i, memberCount);
            if (mob != null) {
                // Squad id, owner and control goals are set before the mob enters the level.
                mob.setSquadId(squadUUID);
                mob.setOwnerUUID(player.m_20148_());
                mob.m_21530_();
                mob.ensureSquadControlGoals();
                level.m_7967_(mob);
                // Only mobs that were actually created are recorded, so the squad can end up
                // smaller than requested.
                squad.getMembers().add(mob.m_20148_());
            }
        }

        // The squad is registered only after all members exist, and the sync follows so the
        // client's view includes it.
        psd.addSquad(player.m_20148_(), squad);
        SquadSyncHelper.syncToPlayer(player);

        // Reports the recorded member count, not the requested size.
        int finalMemberCount = squad.getMembers().size();
        src.m_288197_(() -> Component.m_237113_(String.format(
                "§6[AlviDor]§r Squad §e«%s»§r (%d members) added.",
                squadName, finalMemberCount)), false);
        return 1;
    }

    // ── spawn squad rename ──────────────────────────────────────────────────

    /** Renames the first squad of the player. */
    private static int cmdSquadRename(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // Unlike the other player commands, a non-player source fails here without any message.
        if (src.m_230896_() == null) return 0;

        ServerPlayer player = src.m_230896_();
        // Surrounding whitespace is stripped first, then the name is cut to 32 characters; a
        // 40-character name keeps its first 32. The greedy string argument allows spaces inside
        // the name.
        String newName = StringArgumentType.getString(ctx, "name").strip();
        if (newName.length() > 32) newName = newName.substring(0, 32);

        PlayerSquadData psd = PlayerSquadData.get(player.f_8924_);
        List<Squad> squads = psd.getSquads(player.m_20148_());
        if (squads.isEmpty()) {
            src.m_81352_(Component.m_237113_("§c[AlviDor]§r No squads."));
            return 0;
        }

        // Only the first squad in the list order is renamed; there is no way to pick another one.
        Squad target = squads.get(0);
        String old = target.getName();
        target.setName(newName);
        psd.m_77762_(); // setDirty
        // Synced after the rename so the client shows the new name.
        SquadSyncHelper.syncToPlayer(player);

        String finalName = newName;
        src.m_288197_(() -> Component.m_237113_(String.format(
                "§6[AlviDor]§r Squad §7«%s»§r → §e«%s»§r", old, finalName)), false);
        return 1;
    }

    // ── spawn squad cavalry ─────────────────────────────────────────────────

    /** Creates a cavalry squad mounted on horses following the player. */
    private static int cmdSpawnCavalrySquad(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        if (src.m_230896_() == null) {
            src.m_81352_(Component.m_237113_("§c[AlviDor]§r Player required."));
            return 0;
        }

        ServerPlayer player = src.m_230896_();
        ServerLevel level = src.m_81372_();
        Vec3 pos = src.m_81371_();
        Random rng = new Random();

        PlayerSquadData psd = PlayerSquadData.get(player.f_8924_);
        // Same 10-squad cap as cmdSquadSpawn, also checked before spawning.
        if (psd.getSquads(player.m_20148_()).size() >= 10) {
            src.m_81352_(Component.m_237113_(
                    "§c[AlviDor]§r Already 10 squads. Remove one."));
            return 0;
        }

        UUID squadUUID = UUID.randomUUID();
        String squadName = CAVALRY_SQUAD_NAMES[rng.nextInt(CAVALRY_SQUAD_NAMES.length)];

        Squad squad = new Squad(squadUUID, squadName);
        squad.getOrder().setMovementMode(SquadOrder.MovementMode.FOLLOW);

        // Cavalry squads take no size argument: 4 + nextInt(3) gives 4 to 6 riders, placed on a
        // fixed ring of radius 3.
        int memberCount = 4 + rng.nextInt(3);
        for (int i = 0; i < memberCount; i++) {
            double angle = 2 * Math.PI * i / memberCount;
            double spawnX = pos.f_82479_ + Math.cos(angle) * 3.0;
            double spawnZ = pos.f_82481_ + Math.sin(angle) * 3.0;

            CavalryEntity cav;
            // nextInt(5) < 2 matches 2 of 5 outcomes, so each rider has a 40% chance of being
            // crossbow cavalry and 60% of regular cavalry.
            if (rng.nextInt(5) < 2) {
                cav = KenshiEntities.CROSSBOW_CAVALRY.get().m_20615_(level);
            } else {
                cav = KenshiEntities.CAVALRY.get().m_20615_(level);
            }
            if (cav != null) {
                cav.m_7678_(spawnX, pos.f_82480_, spawnZ,
                        (float) (rng.nextDouble() * 360), 0);
                cav.m_6593_(Component.m_237113_(KenshiNames.randomSk(rng)));
                cav.m_20340_(true);
                cav.m_21530_();
                // equipCavalry runs before the add, while mountHorse takes the level and runs
                // after the rider is in it.
                cav.equipCavalry();
                cav.setSquadId(squadUUID);
                cav.setOwnerUUID(player.m_20148_());
                level.m_7967_(cav);
                cav.mountHorse(level);
                squad.getMembers().add(cav.m_20148_());
            }
        }

        psd.addSquad(player.m_20148_(), squad);
        SquadSyncHelper.syncToPlayer(player);

        int finalMemberCount = squad.getMembers().size();
        src.m_288197_(() -> Component.m_237113_(String.format(
                "§6[AlviDor]§r Cavalry squad §e«%s»§r (%d fighters) created.",
                squadName, finalMemberCount)), false);
        return 1;
    }

    // ── spawn enemy ─────────────────────────────────────────────────────────

    /** Spawns an independent enemy squad with its own random team id. */
    private static int cmdSpawnEnemySquad(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        Vec3 pos = src.m_81371_();
        Random rng = new Random();

        int count;
        try {
            count = IntegerArgumentType.getInteger(ctx, "size");
        } catch (Exception e) {
            // The member count also sets the ring spacing below.
            count = 4 + rng.nextInt(5); // 4-8 members
        }

        String squadName = ENEMY_SQUAD_NAMES_POOL[rng.nextInt(ENEMY_SQUAD_NAMES_POOL.length)];

        // A random team id from 100 to 999, shared by every member of this call so they count as
        // one team.
        int enemyTeamId = 100 + rng.nextInt(900);

        int spawned = 0;
        for (int i = 0; i < count; i++) {
            // Members stand on a ring of radius 4 around the source. Example: count 4 gives angles
            // 0°, 90°, 180° and 270°, i.e. offsets (4,0), (0,4), (-4,0) and (0,-4).
            double angle = 2 * Math.PI * i / count;
            double spawnX = pos.f_82479_ + Math.cos(angle) * 4.0;
            double spawnZ = pos.f_82481_ + Math.sin(angle) * 4.0;

            String kind;
            // Each member independently gets one of three kinds with equal chance, so a squad can
            // mix races and cavalry.
            switch (rng.nextInt(3)) {
                case 0  -> kind = "sk";
                case 1  -> kind = "smk";
                default -> kind = "cavalry";
            }
            KenshiMobBase mob = MobTypes.create(level, kind);
            // A failed creation skips this slot without filling it, and the reported count is
            // lower.
            if (mob == null) continue;

            mob.m_7678_(spawnX, pos.f_82480_, spawnZ,
                    (float) (Math.toDegrees(angle) + 180), 0);
            MobTypes.name(mob, rng, null);
            mob.m_21530_();
            MobTypes.equip(mob, rng);

            // Team id and the AI flag are set before the mob is added to the level.
            mob.setTeamId(enemyTeamId);
            mob.m_21557_(true); // disables AI
            level.m_7967_(mob);

            MobTypes.mountIfCavalry(mob, level);

            spawned++;
        }

        int finalSpawned = spawned;
        src.m_288197_(() -> Component.m_237113_(String.format(
                "§6[AlviDor]§r Squad §c«%s»§r (%d members) formed up — will fight back if attacked.",
                squadName, finalSpawned)), false);
        return 1;
    }

    /**
     * Spawns a patrol group of 4-7 members around the source, ranked via
     * {@link PatrolComposition}, sharing a patrol group id and the home zone
     * of the local territory.
     */
    private static int cmdSpawnEnemyPatrol(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        Vec3 pos = src.m_81371_();
        Random rng = new Random();

        FactionId faction;
        // Any exception here, whether the argument is absent or parsing the string fails, falls
        // back to the faction owning the territory at the source's block column.
        try {
            faction = FactionId.fromString(
                    com.mojang.brigadier.arguments.StringArgumentType.getString(ctx, "faction"));
        } catch (Exception e) {
            // Default: the faction owning the territory at this position.
            faction = FactionTerritory.of(KenshiBiomeComputer.biomeAt(0L, WorldScale.ISLAND_SCALE,
                    (int) pos.f_82479_, (int) pos.f_82481_)).toFactionId();
        }
        final FactionId finalFaction = faction;
        // The home zone always comes from the source position with seed 0 and ISLAND_SCALE, the
        // same lookup as the fallback, so without an argument the faction and home zone come from
        // one territory; with an argument they can differ.
        WorldFaction homeZone = FactionTerritory.of(KenshiBiomeComputer.biomeAt(0L,
                WorldScale.ISLAND_SCALE, (int) pos.f_82479_, (int) pos.f_82481_));

        int count = 4 + rng.nextInt(4); // 4-7 members
        // OR-ing in the lowest bit makes the id odd and therefore never 0; a raw value of 4
        // becomes 5. All members share it as their patrol group.
        long groupId = rng.nextLong() | 1L;
        int spawned = 0;
        for (int i = 0; i < count; i++) {
            // Each member is created separately for the faction, so the patrol's composition comes
            // from createForFaction.
            KenshiMobBase mob = MobTypes.createForFaction(level, finalFaction, rng);
            if (mob == null) continue;
            // Each axis gets an offset drawn from [-4, 4), scattering members in an 8 by 8 square
            // centred on the source.
            double sx = pos.f_82479_ + (rng.nextDouble() - 0.5) * 8;
            double sz = pos.f_82481_ + (rng.nextDouble() - 0.5) * 8;
            // The height comes from the MOTION_BLOCKING_NO_LEAVES heightmap at the scattered
            // column, so members land on terrain rather than at the source's height.
            int sy = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) sx, (int) sz);
            mob.m_7678_(sx, sy, sz, rng.nextFloat() * 360f, 0);
            MobTypes.name(mob, rng, null);
            mob.m_21530_();
            mob.setFactionId(finalFaction);
            mob.brain().setPatrolGroupId(groupId);
            mob.brain().setPatrolHome(homeZone);
            // Apply the rank loadout before the mob is added to the level.
            PatrolComposition.apply(mob, finalFaction, PatrolComposition.rankFor(i, count), rng);
            level.m_7967_(mob);
            // The patrol role is assigned only after the mob has been added to the level.
            mob.setRole(BehaviorRole.PATROL);
            MobTypes.mountIfCavalry(mob, level);
            spawned++;
        }
        int finalSpawned = spawned;
        // FactionId.NONE is shown as "neutral"; any other faction uses its display name.
        String factionLabel = finalFaction == FactionId.NONE ? "neutral" : finalFaction.displayName();
        src.m_288197_(() -> Component.m_237113_(String.format(
                "§6[AlviDor]§r Patrol §c%s§r (%d members) is walking the road.",
                factionLabel, finalSpawned)), false);
        return 1;
    }

    // ── spawn dialog npc ────────────────────────────────────────────────────

    /** Spawns a test dialog NPC near the player. */
    private static int cmdSpawnDialogNpc(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        Vec3 pos = src.m_81371_();

        // This entity type is used only here; a null result is reported as a failure with return
        // 0.
        DialogTestNpc npc = KenshiEntities.DIALOG_TEST_NPC.get().m_20615_(level);
        if (npc == null) {
            src.m_81352_(Component.m_237113_("§c[AlviDor]§r Failed to create NPC."));
            return 0;
        }

        // Placed one block along +X at the source's height, with a fixed name and no randomness.
        npc.m_7678_(pos.f_82479_ + 1.0, pos.f_82480_, pos.f_82481_, 0, 0);
        npc.m_6593_(Component.m_237113_("Steel Hari"));
        npc.m_20340_(true);
        npc.m_21530_();
        level.m_7967_(npc);

        src.m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r Test dialog NPC spawned. Walk up and press §eE§r."),
                false);
        return 1;
    }

    // ── spawn trader ────────────────────────────────────────────────────────

    /** Spawns a trader-role NPC near the player. */
    private static int cmdSpawnTrader(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        Vec3 pos = src.m_81371_();
        Random rng = new Random();

        // Spawn a random race trader
        String[] races = {"human", "sk", "smk", "hive"};
        // One of four type keys is chosen uniformly and passed through the same MobTypes.create
        // path as spawn mob.
        String race = races[rng.nextInt(races.length)];
        KenshiMobBase trader = MobTypes.create(level, race);
        if (trader == null) {
            src.m_81352_(Component.m_237113_("§c[AlviDor]§r Failed to create trader."));
            return 0;
        }

        trader.m_7678_(pos.f_82479_ + 1.0, pos.f_82480_, pos.f_82481_, 0, 0);
        MobTypes.name(trader, rng, null);
        trader.m_21530_();
        // Set guard post so they stay in place
        trader.brain().setGuardPost(
                net.minecraft.core.BlockPos.m_274561_(pos.f_82479_ + 1.0, pos.f_82480_, pos.f_82481_)
                        .m_121878_());
        level.m_7967_(trader);

        // The trader role is set after the add, as in the patrol handler.
        trader.setRole(BehaviorRole.TRADER);

        src.m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r Trader spawned. Walk up and press §eE§r to talk."),
                false);
        return 1;
    }

    // ── spawn recruit ───────────────────────────────────────────────────────

    /** Spawns a random recruitable NPC for testing. */
    private static int cmdSpawnRecruit(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        Vec3 pos = src.m_81371_();
        Random rng = new Random();

        // One index drives both the entity choice and the label switch below, so the two switches
        // must keep the same case order. Cases 4 and default both print "Shek warrior".
        int race = rng.nextInt(6);
        KenshiMobBase recruit = switch (race) {
            case 0 -> KenshiEntities.RECRUIT_SK.get().m_20615_(level);
            case 1 -> KenshiEntities.RECRUIT_SMK.get().m_20615_(level);
            case 2 -> KenshiEntities.RECRUIT_HIVE.get().m_20615_(level);
            case 3 -> KenshiEntities.RECRUIT_HUMAN.get().m_20615_(level);
            case 4 -> KenshiEntities.RECRUIT_SHEK_MALE.get().m_20615_(level);
            default -> KenshiEntities.RECRUIT_SHEK_FEMALE.get().m_20615_(level);
        };

        if (recruit == null) {
            src.m_81352_(Component.m_237113_("§c[AlviDor]§r Failed to create recruit."));
            return 0;
        }

        // One random angle on a circle of radius 2 around the source.
        double angle = rng.nextDouble() * Math.PI * 2;
        double spawnX = pos.f_82479_ + Math.cos(angle) * 2.0;
        double spawnZ = pos.f_82481_ + Math.sin(angle) * 2.0;
        recruit.m_7678_(spawnX, pos.f_82480_, spawnZ, (float) (rng.nextDouble() * 360), 0);
        // bp is the block containing the chosen point and feeds the call on the next line,
        // together with MobSpawnType.COMMAND.
        BlockPos bp = BlockPos.m_274561_(spawnX, pos.f_82480_, spawnZ);
        recruit.m_6518_(level, level.m_6436_(bp), MobSpawnType.COMMAND, null, null);
        recruit.m_21530_();
        level.m_7967_(recruit);

        // Recruits are not renamed through MobTypes.name, so this label is the only race-specific
        // text the player sees.
        String raceName = switch (race) {
            case 0 -> "Skeleton mercenary";
            case 1 -> "Second Empire warrior";
            case 2 -> "Hive outcast";
            case 3 -> "Human mercenary";
            case 4 -> "Shek warrior";
            default -> "Shek warrior";
        };

        String finalRaceName = raceName;
        src.m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r Recruit (" + finalRaceName + ") spawned. Walk up and press §eE§r."),
                false);
        return 1;
    }

    // ── give ────────────────────────────────────────────────────────────────

    /** Builds the top-level {@code give} subtree: {@code give kats [amount]}. */
    static LiteralArgumentBuilder<CommandSourceStack> giveNode() {
        // With no amount the default is 100; a typed amount is bounded to 1..1,000,000 and passed
        // in by a separate lambda, so cmdGiveKats takes the amount as a parameter instead of
        // reading it itself.
        return Commands.m_82127_("give")
                .then(Commands.m_82127_("kats")
                        .executes(ctx -> cmdGiveKats(ctx, 100))
                        .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1, 1_000_000))
                                .executes(ctx -> cmdGiveKats(ctx, IntegerArgumentType.getInteger(ctx, "amount")))));
    }

    /**
     * {@code give kats [amount]} — grants [amount] Cats to the player. Default 100.
     */
    private static int cmdGiveKats(CommandContext<CommandSourceStack> ctx, int amount) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player = src.m_230896_();
        // Items go into a player's inventory, so non-player sources are refused.
        if (player == null) {
            src.m_81352_(Component.m_237113_("§c[AlviDor]§r Player required."));
            return 0;
        }
        // All coins are placed in one ItemStack whose count is the requested amount.
        ItemStack kats = new ItemStack(KenshiItems.KAT.get(), amount);
        // Try add to inventory; if doesn't fit, drop the rest at feet.
        if (!player.m_150109_().m_36054_(kats)) {
            player.m_36176_(kats, false);
        }
        // Effectively final copy for the feedback lambda.
        int finalAmount = amount;
        src.m_288197_(() -> Component.m_237113_(
                String.format("§6[AlviDor]§r Granted §e%d§r Cats.", finalAmount)),
                false);
        return 1;
    }

    // ── Spawn helpers ───────────────────────────────────────────────────────

    /**
     * Creates a recruitable mercenary at a ring position with random skill levels.
     * The caller adds it to the level.
     */
    private static KenshiMobBase spawnSquadMember(ServerLevel level, Vec3 pos,
                                                   Random rng, int index, int total) {
        // The slot index picks an even spot on a radius-3 ring: with total 4, index 1 lands at
        // 90°, offset (0, 3). Callers loop only while index < total, so total is at least 1 here.
        double angle = 2 * Math.PI * index / total;
        double spawnX = pos.f_82479_ + Math.cos(angle) * 3.0;
        double spawnZ = pos.f_82481_ + Math.sin(angle) * 3.0;

        // Each member is a recruitable mob of a uniformly random race
        KenshiMobBase mob = switch (rng.nextInt(6)) {
            case 0 -> KenshiEntities.RECRUIT_SK.get().m_20615_(level);
            case 1 -> KenshiEntities.RECRUIT_SMK.get().m_20615_(level);
            case 2 -> KenshiEntities.RECRUIT_HIVE.get().m_20615_(level);
            case 3 -> KenshiEntities.RECRUIT_HUMAN.get().m_20615_(level);
            case 4 -> KenshiEntities.RECRUIT_SHEK_MALE.get().m_20615_(level);
            default -> KenshiEntities.RECRUIT_SHEK_FEMALE.get().m_20615_(level);
        };
        // A null here goes back to the caller, which skips the slot.
        if (mob == null) return null;

        mob.m_7678_(spawnX, pos.f_82480_, spawnZ,
                (float) (rng.nextDouble() * 360), 0);
        MobTypes.name(mob, rng, null);
        MobTypes.equip(mob, rng);

        // Members get the PLAYER faction, as opposed to the patrol handler, which uses the chosen
        // faction.
        mob.setFactionId(FactionId.PLAYER);
        // Each skill gets an independent level from 1 to 100, so members vary widely in skill.
        for (KenshiSkill sk : KenshiSkill.values()) {
            mob.setSkillLevel(sk, 1 + rng.nextInt(100));
        }
        return mob;
    }
}
