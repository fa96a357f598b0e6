/*
 * Registers the spawn and give subcommands and runs them against the command source's level and
 * position. Each handler makes a fresh Random, builds entities through the MobTypes factory or an
 * entity type, places and configures them, and passes them to the level with m_7967_. Player
 * squads are stored per player UUID in PlayerSquadData, with a cap of 10. After a squad is added
 * or renamed, SquadSyncHelper.syncToPlayer is called. Handlers return 1 on success and 0 after
 * reporting an error; a success message can still report that fewer entities spawned than were
 * asked for.
 */
package com.alvidor.command;

import com.alvidor.entity.DialogTestNpc;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.patrol.PatrolComposition;
import com.alvidor.entity.npc.recruit.Recruits;
import com.alvidor.factions.FactionId;
import com.alvidor.item.KenshiItems;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.slot.SlotMachineEntity;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.SquadOrder;
import com.alvidor.squad.network.SquadSyncHelper;
import com.alvidor.worldgen.KenshiBiomeComputer;
import com.alvidor.worldgen.KenshiBiomeSource;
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
 * The {@code /kenshi spawn …} subcommands: mob spawning, squad spawning (player
 * + enemy), slot machines, dialog NPCs, traders, recruits, plus {@code /kenshi give kats}.
 */
final class SpawnCommands {

    private SpawnCommands() {}

    /**
     * One builder is shared by both "spawn <type>" and "spawn mob <type>", and each call returns a
     * new node for its parent. Both executes lead to cmdSpawnMob, so the handler must cope with
     * "count" being absent. Valid counts are 1 to 200.
     */
    static ArgumentBuilder<CommandSourceStack, ?> typeArg() {
        return Commands.m_82129_("type", StringArgumentType.word())
            .suggests(MobTypes.SUGGESTIONS)
            .executes(SpawnCommands::cmdSpawnMob)
            .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 200))
                .executes(SpawnCommands::cmdSpawnMob));
    }

    /**
     * When a word matches a literal child, Brigadier picks the literal over the type argument. So
     * "spawn squad" reaches the squad literal and is not read as a mob type named "squad"; other
     * unknown words fall through to typeArg and are rejected there.
     */
    static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("spawn")
            // /kenshi spawn <type> [count] — shortcut to spawn mobs directly
            .then(typeArg())

            // /kenshi spawn slot
            // /kenshi spawn slot <faction>
            .then(Commands.m_82127_("slot")
                .executes(c -> cmdSpawnSlot(c, null))
                .then(Commands.m_82129_("faction", StringArgumentType.word())
                    .executes(c -> cmdSpawnSlot(c, StringArgumentType.getString(c, "faction")))))

            // /kenshi spawn mob <type> [count]
            .then(Commands.m_82127_("mob")
                .then(typeArg()))

            // /kenshi spawn squad [size]
            // /kenshi spawn squad cavalry
            // /kenshi spawn squad rename <name>
            .then(Commands.m_82127_("squad")
                .executes(SpawnCommands::cmdSquadSpawn)
                .then(Commands.m_82129_("size", IntegerArgumentType.integer(1, 10))
                    .executes(SpawnCommands::cmdSquadSpawn))
                .then(Commands.m_82127_("cavalry")
                    .executes(SpawnCommands::cmdSpawnCavalrySquad))
                .then(Commands.m_82127_("rename")
                    .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                        .executes(SpawnCommands::cmdSquadRename))))

            // /kenshi spawn dialog — test NPC with dialog
            .then(Commands.m_82127_("dialog")
                .executes(SpawnCommands::cmdSpawnDialogNpc))

            // /kenshi spawn trader — merchant (press E to talk)
            .then(Commands.m_82127_("trader")
                .executes(SpawnCommands::cmdSpawnTrader))

            // /kenshi spawn recruit — a joinable recruit (press E)
            .then(Commands.m_82127_("recruit")
                .executes(SpawnCommands::cmdSpawnRecruit))

            // /kenshi spawn enemy squad [size]
            // /kenshi spawn enemy patrol [faction]
            .then(Commands.m_82127_("enemy")
                .then(Commands.m_82127_("squad")
                    .executes(SpawnCommands::cmdSpawnEnemySquad)
                    .then(Commands.m_82129_("size", IntegerArgumentType.integer(1, 16))
                        .executes(SpawnCommands::cmdSpawnEnemySquad)))
                .then(Commands.m_82127_("patrol")
                    .executes(SpawnCommands::cmdSpawnEnemyPatrol)
                    .then(Commands.m_82129_("faction", StringArgumentType.word())
                        .suggests(KenshiCommand.FACTION_SUGGESTIONS)
                        .executes(SpawnCommands::cmdSpawnEnemyPatrol))));
    }

    /**
     * The pool for player squads made by cmdSquadSpawn. One name is picked uniformly per squad, so
     * two squads can share a name.
     */
    private static final String[] SQUAD_NAMES = {
        "Steel Fist", "Desert Storm", "Red Sand", "Night Blades",
        "Grey Wolves", "Iron Wall", "Dust Spirits", "Blood Path",
        "Shards", "Ash Spears", "Bone Hunters", "Shadows of War"
    };

    /**
     * The name appears only in the reply from cmdSpawnEnemySquad. It is not stored on the mobs or
     * in any squad record.
     */
    private static final String[] ENEMY_SQUAD_NAMES_POOL = {
        "Desert Marauders", "Red Squad", "Steel Glory", "Grey Blades", "Scavengers", "Rock Hunters"
    };

    /**
     * The type is checked before anything is created, so an unknown type spawns nothing and
     * returns 0. The reply reports the number actually spawned, which can be lower than count when
     * MobTypes.create returns null, and the method still returns 1.
     */
    private static int cmdSpawnMob(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        Vec3 pos = src.m_81371_();
        Random rng = new Random();

        String type = StringArgumentType.getString(ctx, "type");
        if (!MobTypes.isValid(type)) {
            src.m_81352_(Component.m_237113_("§c[AlviDor]§r Unknown type '"
                + "§e" + type + "§r'. Available: " + MobTypes.keyList()));
            return 0;
        }

        int count = 1;
        // IntegerArgumentType.getInteger throws when the optional "count" node was not given, so
        // the default of 1 stays.
        try { count = IntegerArgumentType.getInteger(ctx, "count"); }
        catch (Exception ignored) {}

        int spawned = 0;
        for (int i = 0; i < count; i++) {
            // A single mob stands on the source point. Larger groups sit evenly on a ring with
            // radius max(2, 0.12·count): 10 mobs give radius 2 (1.2 is raised to 2) with 36°
            // steps, and 50 mobs give radius 6.
            double angle = count == 1 ? 0 : 2 * Math.PI * i / count;
            double ring = count == 1 ? 0 : Math.max(2, count * 0.12);
            double spawnX = pos.f_82479_ + Math.cos(angle) * ring;
            double spawnZ = pos.f_82481_ + Math.sin(angle) * ring;

            KenshiMobBase mob = MobTypes.create(level, type);
            // A null from the factory skips this slot, so its ring position is left empty and
            // spawned is not incremented.
            if (mob == null) continue;
            mob.m_7678_(spawnX, pos.f_82480_, spawnZ, (float)(rng.nextDouble() * 360), 0);
            MobTypes.name(mob, rng, null);
            mob.m_21530_();
            MobTypes.equip(mob, rng);
            level.m_7967_(mob);
            // This runs for every spawned mob and only after m_7967_. Whether a mount is added is
            // decided inside MobTypes.
            MobTypes.mountIfCavalry(mob, level);
            spawned++;
        }
        // spawned is changed in the loop, so the lambda needs an effectively final copy.
        final int finalSpawned = spawned;
        final String finalType = type;
        src.m_288197_(() -> Component.m_237113_(
            String.format("§6[AlviDor]§r Spawned §e%d§r §b%s§r.", finalSpawned, finalType)), false);
        return 1;
    }

    /**
     * Needs a player source and fewer than 10 existing squads, and both checks run before anything
     * spawns. Without a size argument, 4 + nextInt(4) gives 4 to 7 members. Members come from
     * spawnSquadMember. Each one that is created gets the squad id and owner and is added by UUID.
     * The squad is then registered and synced. It is registered even when every factory call
     * returned null.
     */
    private static int cmdSquadSpawn(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        if (src.m_230896_() == null) {
            src.m_81352_(Component.m_237113_("§c[AlviDor]§r Player required."));
            return 0;
        }
        ServerPlayer player = src.m_230896_();
        ServerLevel level  = src.m_81372_();
        Vec3 pos = src.m_81371_();
        Random rng   = new Random();

        PlayerSquadData psd = PlayerSquadData.get(player.f_8924_);
        if (psd.getSquads(player.m_20148_()).size() >= 10) {
            src.m_81352_(Component.m_237113_("§c[AlviDor]§r Already 10 squads. Remove one."));
            return 0;
        }

        int memberCount;
        try { memberCount = IntegerArgumentType.getInteger(ctx, "size"); }
        catch (Exception ignored) { memberCount = 4 + rng.nextInt(4); }

        UUID squadUUID = UUID.randomUUID();
        String squadName = SQUAD_NAMES[rng.nextInt(SQUAD_NAMES.length)];
        Squad squad = new Squad(squadUUID, squadName);
        // New squads start in FOLLOW movement mode.
        squad.getOrder().setMovementMode(SquadOrder.MovementMode.FOLLOW);

        for (int i = 0; i < memberCount; i++) {
            // The index and total set each member's slot on the radius-3 ring. A null member
            // leaves its slot empty, and the total stays the requested size.
            KenshiMobBase mob = spawnSquadMember(level, pos, rng, i, memberCount);
            if (mob != null) {
                mob.setSquadId(squadUUID);
                mob.setOwnerUUID(player.m_20148_());
                mob.m_21530_();
                // Make sure the squad control goals are installed before spawning.
                mob.ensureSquadControlGoals();
                level.m_7967_(mob);
                // Membership is kept by entity UUID and recorded only for mobs that were passed to
                // the level.
                squad.getMembers().add(mob.m_20148_());
            }
        }

        // The squad is added after the loop, so it already holds every member. The sync follows so
        // the player receives the new squad list.
        psd.addSquad(player.m_20148_(), squad);
        SquadSyncHelper.syncToPlayer(player);

        src.m_288197_(() -> Component.m_237113_(
            String.format("§6[AlviDor]§r Squad §e«%s»§r (%d members) added.", squadName, squad.getMembers().size())), false);
        return 1;
    }

    /**
     * With no player source this returns 0 and sends no message. Only the first squad in the
     * player's list is renamed. The name is stripped and then cut to 32 characters: "  Sand Foxes
     * " becomes "Sand Foxes".
     */
    private static int cmdSquadRename(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        if (src.m_230896_() == null) return 0;
        ServerPlayer player = src.m_230896_();
        String newName = StringArgumentType.getString(ctx, "name").strip();
        // The cut counts Java chars, so a 40-character name keeps its first 32.
        if (newName.length() > 32) newName = newName.substring(0, 32);

        PlayerSquadData psd = PlayerSquadData.get(player.f_8924_);
        List<Squad> squads = psd.getSquads(player.m_20148_());
        if (squads.isEmpty()) {
            src.m_81352_(Component.m_237113_("§c[AlviDor]§r No squads."));
            return 0;
        }
        // Index 0 is used because the list was checked above to be non-empty.
        Squad target = squads.get(0);
        String old = target.getName();
        target.setName(newName);
        // The squad object was changed in place, so psd.m_77762_ is called before the sync.
        psd.m_77762_();
        SquadSyncHelper.syncToPlayer(player);

        // newName may be reassigned by the truncation, so the lambda gets this final copy.
        final String finalNew = newName;
        src.m_288197_(() -> Component.m_237113_(
            String.format("§6[AlviDor]§r Squad §7«%s»§r → §e«%s»§r", old, finalNew)), false);
        return 1;
    }

    /** Names for the test mounted cavalry squad (crossbow cavalry / cavalry / lancer). */
    private static final String[] CAVALRY_SQUAD_NAMES = {
        "Steel Cavalry", "Desert Riders", "Swift Blade", "Red Spears", "Fast Wind", "Raiders"
    };

    /**
     * Uses the same player requirement and 10-squad cap as cmdSquadSpawn. The size is always 4 +
     * nextInt(3), so 4 to 6, and there is no size argument. Members are mob types picked per slot
     * instead of recruit specs. They get the squad id and owner before m_7967_ and the mount step
     * after it.
     */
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
        if (psd.getSquads(player.m_20148_()).size() >= 10) {
            src.m_81352_(Component.m_237113_("§c[AlviDor]§r Already 10 squads. Remove one."));
            return 0;
        }

        UUID squadUUID  = UUID.randomUUID();
        String squadName = CAVALRY_SQUAD_NAMES[rng.nextInt(CAVALRY_SQUAD_NAMES.length)];
        Squad squad = new Squad(squadUUID, squadName);
        squad.getOrder().setMovementMode(SquadOrder.MovementMode.FOLLOW);

        int memberCount = 4 + rng.nextInt(3);
        for (int i = 0; i < memberCount; i++) {
            // The ring has a fixed radius of 3. With 5 members the step is 72°, so member 1 stands
            // at (x + 3·cos72°, z + 3·sin72°) ≈ (x + 0.93, z + 2.85).
            double angle = 2 * Math.PI * i / memberCount;
            double spawnX = pos.f_82479_ + Math.cos(angle) * 3.0;
            double spawnZ = pos.f_82481_ + Math.sin(angle) * 3.0;

            // Weighted pick: 2/5 crossbow cavalry, 2/5 cavalry, 1/5 lancer.
            int roll = rng.nextInt(5);
            // Roll 0 or 1 gives crossbow_cavalry, 2 or 3 gives cavalry, and 4 gives lancer.
            String type = roll < 2 ? "crossbow_cavalry" : roll < 4 ? "cavalry" : "lancer";
            KenshiMobBase cav = MobTypes.create(level, type);
            if (cav == null) continue;
            cav.m_7678_(spawnX, pos.f_82480_, spawnZ, (float)(rng.nextDouble() * 360), 0);
            MobTypes.name(cav, rng, null);
            cav.m_21530_();
            MobTypes.equip(cav, rng);
            cav.setSquadId(squadUUID);
            cav.setOwnerUUID(player.m_20148_());
            level.m_7967_(cav);
            MobTypes.mountIfCavalry(cav, level);
            // Only mobs that were actually created are added, so the reported fighter count can be
            // below memberCount.
            squad.getMembers().add(cav.m_20148_());
        }

        psd.addSquad(player.m_20148_(), squad);
        SquadSyncHelper.syncToPlayer(player);

        src.m_288197_(() -> Component.m_237113_(String.format(
            "§6[AlviDor]§r Cavalry squad §e«%s»§r (%d fighters) created.", squadName, squad.getMembers().size())), false);
        return 1;
    }

    /**
     * No player is needed, and nothing is added to PlayerSquadData. The group is tied together
     * only by a shared team id. Without a size argument, 4 + nextInt(5) gives 4 to 8 members on a
     * ring of radius 4. The reported count covers only the mobs that were created.
     */
    private static int cmdSpawnEnemySquad(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        Vec3 pos   = src.m_81371_();
        Random rng = new Random();

        int count;
        try { count = IntegerArgumentType.getInteger(ctx, "size"); }
        catch (Exception ignored) { count = 4 + rng.nextInt(5); }

        String squadName = ENEMY_SQUAD_NAMES_POOL[rng.nextInt(ENEMY_SQUAD_NAMES_POOL.length)];
        // Drawn once per command, in the range 100 to 999, and given to every member of this
        // squad. Two separate commands can draw the same value.
        int enemyTeamId = 100 + rng.nextInt(900);  // Team ID for the squad

        int spawned = 0;
        for (int i = 0; i < count; i++) {
            double angle = 2 * Math.PI * i / count;
            double spawnX = pos.f_82479_ + Math.cos(angle) * 4.0;
            double spawnZ = pos.f_82481_ + Math.sin(angle) * 4.0;

            // Random mob type per squad member
            String type = switch (rng.nextInt(3)) { case 0 -> "sk"; case 1 -> "smk"; default -> "cavalry"; };

            KenshiMobBase mob = MobTypes.create(level, type);
            if (mob == null) continue;
            // The yaw is the slot's ring angle in degrees plus 180. A member at 90° gets yaw 270,
            // and one at 0° gets yaw 180.
            mob.m_7678_(spawnX, pos.f_82480_, spawnZ, (float)(Math.toDegrees(angle) + 180), 0);
            MobTypes.name(mob, rng, null);
            mob.m_21530_();
            MobTypes.equip(mob, rng);
            mob.setTeamId(enemyTeamId);
            mob.m_21557_(false);
            level.m_7967_(mob);
            MobTypes.mountIfCavalry(mob, level);
            spawned++;
        }

        final int finalSpawned = spawned;
        src.m_288197_(() -> Component.m_237113_(String.format(
            "§6[AlviDor]§r Squad §c«%s»§r (%d members) formed up — will fight back if attacked.", squadName, finalSpawned)), false);
        return 1;
    }

    /**
     * {@code /kenshi spawn enemy patrol [faction]} — spawns a small patrol of
     * {@link BehaviorRole#PATROL} mobs of a faction in a loose group around the command
     * source. Without a usable faction argument the faction is inferred from the biome
     * at the source position.
     */
    private static int cmdSpawnEnemyPatrol(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        Vec3 pos = src.m_81371_();
        Random rng = new Random();

        // The biome at the source X/Z, computed with the active world's seed offset and island
        // scale (seed 0 at island scale without one); the coordinates are truncated toward zero.
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        WorldFaction here = FactionTerritory.of(bs != null
            ? KenshiBiomeComputer.biomeAt(bs.getSeedOffset(), bs.getIslandScale(), (int) pos.f_82479_, (int) pos.f_82481_)
            : KenshiBiomeComputer.biomeAt(0L, WorldScale.ISLAND_SCALE, (int) pos.f_82479_, (int) pos.f_82481_));
        FactionId faction;
        try {
            faction = FactionId.fromString(StringArgumentType.getString(ctx, "faction"));
        } catch (Exception ignored) {
            // A missing or unparsable faction argument lands here. The faction is read from the
            // biome at the source X/Z.
            faction = here.toFactionId();
        }
        // faction is assigned in both the try and the catch, so it is not effectively final. This
        // copy is what the loop and lambda read.
        FactionId finalFaction = faction;
        WorldFaction homeZone = here;

        // The patrol size is always 4 to 7; there is no size argument.
        int count = 4 + rng.nextInt(4);
        // OR-ing in the low bit makes the group id odd, so it is never zero. A draw of 6 becomes
        // 7, and 7 stays 7.
        long groupId = rng.nextLong() | 1L;
        int spawned = 0;
        for (int i = 0; i < count; i++) {
            KenshiMobBase mob = MobTypes.createForFaction(level, finalFaction, rng);
            if (mob == null) continue;
            // Each member gets its own offset in [-4, 4) on X and Z, so the group is scattered
            // over an 8×8 square centred on the source, not placed on a ring.
            double sx = pos.f_82479_ + (rng.nextDouble() - 0.5) * 8.0;
            double sz = pos.f_82481_ + (rng.nextDouble() - 0.5) * 8.0;
            // floor is used here, unlike the truncation in the biome lookup, so a negative X maps
            // to the block that contains it: sx = -3.4 gives column -4, while an int cast would
            // give -3.
            int sy = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(sx), (int) Math.floor(sz));
            mob.m_7678_(sx, sy, sz, rng.nextFloat() * 360f, 0);
            MobTypes.name(mob, rng, null);
            mob.m_21530_();
            mob.setFactionId(finalFaction);
            mob.brain().setPatrolGroupId(groupId);
            mob.brain().setPatrolHome(homeZone);
            // The rank depends on the loop index and the planned count. A skipped null mob still
            // uses up its index, so the ranks given can skip one.
            PatrolComposition.apply(mob, finalFaction, PatrolComposition.rankFor(i, count), rng);
            level.m_7967_(mob);
            // The role is set after m_7967_, the same order cmdSpawnTrader uses.
            mob.setRole(BehaviorRole.PATROL);
            MobTypes.mountIfCavalry(mob, level);
            spawned++;
        }
        final int finalSpawned = spawned;
        // NONE is shown as "neutral". Any other faction uses its display name.
        final String factionLabel = finalFaction == FactionId.NONE
            ? "neutral" : finalFaction.displayName();
        src.m_288197_(() -> Component.m_237113_(String.format(
            "§6[AlviDor]§r Patrol §c%s§r (%d members) is walking the road.", factionLabel, finalSpawned)), false);
        return 1;
    }

    /**
     * Always spawns one NPC with a fixed name, 1 block east (+X) of the source with yaw 0. If the
     * entity type returns null, nothing is spawned and the method returns 0.
     */
    private static int cmdSpawnDialogNpc(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        Vec3 pos = src.m_81371_();

        DialogTestNpc npc = KenshiEntities.DIALOG_TEST_NPC.get().m_20615_(level);
        if (npc == null) {
            src.m_81352_(Component.m_237113_("§c[AlviDor]§r Failed to create NPC."));
            return 0;
        }
        npc.m_7678_(pos.f_82479_ + 1.0, pos.f_82480_, pos.f_82481_, 0, 0);
        npc.m_6593_(Component.m_237113_("Steel Hari"));
        npc.m_20340_(true);
        npc.m_21530_();
        level.m_7967_(npc);

        src.m_288197_(() -> Component.m_237113_("§6[AlviDor]§r Test dialog NPC spawned. Walk up and press §eE§r."), false);
        return 1;
    }

    /**
     * Spawns an Old Machine ({@link SlotMachineEntity}) at the source position, turned
     * to face the source entity, optionally bound to the given faction.
     */
    private static int cmdSpawnSlot(CommandContext<CommandSourceStack> ctx, String faction) {
        // A player facing yaw 30 gets a machine at yaw 210. A source with no entity, such as the
        // console, gives yaw 0. The same yaw is set through m_7678_, m_5616_ and the f_20883_
        // field, so all three agree. The faction string goes to FactionId.fromString with no
        // catch. The reply prints whatever m.factionId() holds after that.
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        Vec3 pos = src.m_81371_();

        SlotMachineEntity m = KenshiEntities.SLOT_MACHINE.get().m_20615_(level);
        if (m == null) {
            src.m_81352_(Component.m_237113_("§c[AlviDor]§r Failed to create the machine."));
            return 0;
        }
        // Turn the machine to face the source entity.
        float yaw = src.m_81373_() == null ? 0f : src.m_81373_().m_146908_() + 180f;
        m.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, yaw, 0);
        m.m_5616_(yaw); m.f_20883_ = yaw;
        if (faction != null) m.setFactionId(FactionId.fromString(faction));
        level.m_7967_(m);
        src.m_288197_(() -> Component.m_237113_("§6[AlviDor]§r Old Machine spawned (faction: "
            + m.factionId() + "). Alt+wheel - bet, E - lever."), false);
        return 1;
    }

    /**
     * Spawns a test merchant of one of the four main species: a regular
     * {@link KenshiMobBase} with {@link BehaviorRole#TRADER}. Walk up and press {@code E}
     * to talk.
     */
    private static int cmdSpawnTrader(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        Vec3 pos = src.m_81371_();
        Random rng = new Random();
        // The species is picked uniformly from these four keys, which are passed straight to
        // MobTypes.create.
        String[] races = {"human", "sk", "smk", "hive"};   // main species
        KenshiMobBase trader = MobTypes.create(level, races[rng.nextInt(races.length)]);
        if (trader == null) {
            src.m_81352_(Component.m_237113_("§c[AlviDor]§r Failed to create trader."));
            return 0;
        }
        trader.m_7678_(pos.f_82479_ + 1.0, pos.f_82480_, pos.f_82481_, 0, 0);
        MobTypes.name(trader, rng, null);
        trader.m_21530_();
        // Anchor the trader's guard post at its spawn position.
        trader.brain().setGuardPost(BlockPos.m_274561_(pos.f_82479_ + 1.0, pos.f_82480_, pos.f_82481_).m_121878_());
        level.m_7967_(trader);
        trader.setRole(BehaviorRole.TRADER);
        src.m_288197_(() -> Component.m_237113_("§6[AlviDor]§r Trader spawned. Walk up and press §eE§r to talk."), false);
        return 1;
    }

    /** Spawns a joinable recruit from a random recruit spec — press E to recruit. */
    private static int cmdSpawnRecruit(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        Vec3 pos = src.m_81371_();
        Random rng = new Random();
        // The spec is used both as the MobTypes key and in the reply, so the user sees which spec
        // was rolled.
        String spec = Recruits.randomSpec(rng);
        KenshiMobBase recruit = MobTypes.create(level, spec);
        if (recruit == null) {
            src.m_81352_(Component.m_237113_("§c[AlviDor]§r Failed to create recruit."));
            return 0;
        }
        // X and Z each use their own random angle, so the point is not on a circle: each offset
        // lies in [-2, 2]. Angles 0 and π/2 give (+2, +2), about 2.83 blocks away.
        double spawnX = pos.f_82479_ + Math.cos(rng.nextDouble() * Math.PI * 2) * 2.0;
        double spawnZ = pos.f_82481_ + Math.sin(rng.nextDouble() * Math.PI * 2) * 2.0;
        recruit.m_7678_(spawnX, pos.f_82480_, spawnZ, (float)(rng.nextDouble() * 360), 0);
        // m_6518_ is called with MobSpawnType.COMMAND before Recruits.makeRecruit, so
        // makeRecruit's changes come after it.
        recruit.m_6518_(level,
            level.m_6436_(BlockPos.m_274561_(spawnX, pos.f_82480_, spawnZ)),
            MobSpawnType.COMMAND, null, null);
        Recruits.makeRecruit(recruit, rng);
        recruit.m_21530_();
        level.m_7967_(recruit);
        src.m_288197_(() -> Component.m_237113_("§6[AlviDor]§r Recruit (" + spec
            + ") spawned. Walk up and press §eE§r."), false);
        return 1;
    }

    // -----------------------------------------------------------------------
    //  Give Cats for testing
    // -----------------------------------------------------------------------

    static LiteralArgumentBuilder<CommandSourceStack> giveNode() {
        // A separate root under "give". With no amount it grants 100, and an explicit amount must
        // be 1 to 1,000,000.
        return Commands.m_82127_("give")
            .then(Commands.m_82127_("kats")
                .executes(ctx -> cmdGiveKats(ctx, 100))
                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1, 1000000))
                    .executes(ctx -> cmdGiveKats(ctx, IntegerArgumentType.getInteger(ctx, "amount")))));
    }

    /**
     * Builds one ItemStack of the full amount. When m_36054_ on the inventory returns false, the
     * same stack is passed to m_36176_. The reply always states the requested amount.
     */
    private static int cmdGiveKats(CommandContext<CommandSourceStack> ctx, int amount) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player = src.m_230896_();
        if (player == null) {
            src.m_81352_(Component.m_237113_("§c[AlviDor]§r Player required."));
            return 0;
        }
        ItemStack kats = new ItemStack(KenshiItems.KAT.get(), amount);
        if (!player.m_150109_().m_36054_(kats)) {
            player.m_36176_(kats, false);
        }
        src.m_288197_(() -> Component.m_237113_(String.format("§6[AlviDor]§r Granted §e%d§r Cats.", amount)), false);
        return 1;
    }

    /**
     * Builds one player-squad member but does not pass it to the level; cmdSquadSpawn does that
     * after setting the squad fields. The member gets slot index/total on a radius-3 ring: with
     * total 4, index 1 is at 90°, so (x, z + 3). It is set to RECRUIT role and PLAYER faction, and
     * every skill gets a random level. Returns null when the factory fails.
     */
    private static KenshiMobBase spawnSquadMember(ServerLevel level, Vec3 pos, Random rng,
                                                   int index, int total) {
        double angle = 2 * Math.PI * index / total;
        double spawnX = pos.f_82479_ + Math.cos(angle) * 3.0;
        double spawnZ = pos.f_82481_ + Math.sin(angle) * 3.0;

        // Pick a random recruit spec for this member.
        KenshiMobBase mob = MobTypes.create(level, Recruits.randomSpec(rng));
        if (mob == null) return null;
        mob.setRole(BehaviorRole.RECRUIT);
        mob.m_7678_(spawnX, pos.f_82480_, spawnZ, (float)(rng.nextDouble() * 360), 0);
        MobTypes.name(mob, rng, null);
        MobTypes.equip(mob, rng);
        mob.setFactionId(FactionId.PLAYER);

        // Random skills
        for (KenshiSkill sk : KenshiSkill.values()) {
            // 1 + nextInt(100) gives a level from 1 to 100. Each skill is rolled on its own.
            mob.setSkillLevel(sk, 1 + rng.nextInt(100));
        }
        return mob;
    }

}
