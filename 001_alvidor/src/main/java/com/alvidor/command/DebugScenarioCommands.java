/*
 * Registers the test branch of the kenshi command and runs its stands, each of which builds a
 * small scene, pushes the game into one state and then reads the state back. Most handlers get the
 * calling player, lay a floor with buildPlatform and spawn fighters through spawnHuman. They then
 * either check at once or queue lambdas with KenshiCommand.scheduleTask at fixed tick offsets, and
 * those lambdas capture the mobs, block entities and command source of that run. Output goes to
 * chat only through say, head and verdict; verdict prints the expected and the observed text with
 * a tick or a cross. Some stands put shared settings back when done: the amputation flag in a
 * finally block, the diplomacy relation table from a snapshot, and the city plan print after it is
 * swapped.
 */
package com.alvidor.command;
import com.alvidor.block.KenshiBlocks;
import com.alvidor.block.MedBedBlock;
import com.alvidor.block.cage.CageBlock;
import com.alvidor.block.cage.CageBlockEntity;
import com.alvidor.block.door.KenshiDoorBlock;
import com.alvidor.block.door.KenshiDoorBlockEntity;
import com.alvidor.block.machine.AbstractMachineBlockEntity;
import com.alvidor.city.CityData;
import com.alvidor.city.PendingDamage;
import com.alvidor.city.ShopTrade;
import com.alvidor.city.WorldThreatData;
import com.alvidor.combat.amputation.SeveredLimbEntity;
import com.alvidor.combat.limb.LimbDamageHandler;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.AiSuspension;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiGroundNavigation;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.DispositionResolver;
import com.alvidor.entity.npc.citizen.CityCitizenDirector;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.entity.npc.patrol.SpawnDirector;
import com.alvidor.entity.siege.SiegeDirector;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.factions.SquadEventType;
import com.alvidor.item.KenshiItems;
import com.alvidor.lock.LockTier;
import com.alvidor.network.FactionBribePacket;
import com.alvidor.territory.SiegeDamageData;
import com.alvidor.territory.Territories;
import com.alvidor.util.LoadedChunks;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.FactionTerritory;
import com.alvidor.worldgen.faction.WorldFaction;
import com.alvidor.worldgen.feature.CityBuildingsFeature;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * {@code /kenshi test …} — scripted scenarios that set up their own input
 * and report a verdict (expected vs observed).
 *
 * Debug stands that build a scene next to the calling player, schedule checks in ticks and print
 * verdicts to chat. Each returns 0 when setup fails and 1 once the scene is running.
 *
 * КОМАНДЫ-СЦЕНАРИИ. Короткий сюжет на стенде с ВЕРДИКТОМ прямо в чате:
 * что должно было сработать и что получилось на деле.
 *
 * Отладочные стенды в живом мире: дёргают системы мода и пишут вердикт в чат.
 *
 * Отладочные стенды: каждый воспроизводит поведение на месте и печатает вердикт.
 *
 * <p>Каждый стенд начинается с ПРЕДУСЛОВИЯ: если сценарий не поставился,
 * дальнейший вердикт ничего не значит.</p>
 */
final class DebugScenarioCommands {

    /**
     * The class holds only static members, and the private constructor stops anyone from creating
     * an instance.
     */
    private DebugScenarioCommands() {}

    /** The whole {@code /kenshi test} subtree. */
    static LiteralArgumentBuilder<CommandSourceStack> node() {
        // Builds the Brigadier tree. Each literal child maps to a stand in this class or to a node
        // supplied by another Debug class. The requires check sits on the test node itself, so a
        // source that fails the m_6761_(4) call or KenshiCommandGate.allows is refused every
        // child. The three branches that take an argument each register two executes: one on the
        // bare literal, which uses the default, and one on the argument. The bare word and the
        // word plus a value therefore reach the same handler.
        return Commands.m_82127_("test")
                .requires(src -> src.m_6761_(4) && KenshiCommandGate.allows(src))
                .then(Commands.m_82127_("cage").executes(DebugScenarioCommands::scenarioCage))
                .then(DebugFlightCommands.airBattle())
                .then(DebugFlightCommands.airGround())
                .then(DebugFlightCommands.flight())
                .then(Commands.m_82127_("claim").executes(DebugScenarioCommands::scenarioClaim))
                .then(Commands.m_82127_("wounded").executes(DebugScenarioCommands::scenarioWounded))
                .then(Commands.m_82127_("healback").executes(DebugScenarioCommands::scenarioHealback))
                .then(Commands.m_82127_("marching").executes(DebugScenarioCommands::scenarioMarching))
                .then(Commands.m_82127_("redeploy").executes(DebugScenarioCommands::scenarioRedeploy))
                .then(Commands.m_82127_("weapon").executes(DebugScenarioCommands::scenarioWeapon))
                .then(Commands.m_82127_("nav").executes(DebugScenarioCommands::scenarioNav))
                .then(DebugSapperStand.node())
                .then(DebugNavMapStand.node())
                .then(DebugParkourStand.node())
                .then(DebugSlaughterStand.node())
                .then(Commands.m_82127_("cityplan").executes(DebugScenarioCommands::scenarioCityPlan))
                .then(Commands.m_82127_("mapfit").executes(DebugScenarioCommands::scenarioMapFit))
                .then(Commands.m_82127_("stealth").executes(DebugScenarioCommands::scenarioStealth))
                .then(Commands.m_82127_("shop").executes(DebugScenarioCommands::scenarioShop))
                .then(Commands.m_82127_("cleaner").executes(DebugScenarioCommands::scenarioCleaner))
                .then(Commands.m_82127_("bribe").executes(DebugScenarioCommands::scenarioBribe))
                .then(Commands.m_82127_("batch").executes(DebugScenarioCommands::scenarioBatch))
                .then(Commands.m_82127_("amputation").executes(DebugScenarioCommands::scenarioAmputation))
                .then(Commands.m_82127_("noai").executes(DebugScenarioCommands::scenarioNoAi))
                // /kenshi test neutral [faction] — default shek_kingdom.
                .then(Commands.m_82127_("neutral")
                        .executes(c -> scenarioNeutral(c, "shek_kingdom"))
                        .then(Commands.m_82129_("faction", StringArgumentType.word())
                                .suggests(FACTION_SUGGESTIONS)
                                .executes(c -> scenarioNeutral(c,
                                        StringArgumentType.getString(c, "faction")))))
                // /kenshi test social [factions] — default 4.
                .then(Commands.m_82127_("social")
                        .executes(c -> scenarioSocial(c, 4))
                        .then(Commands.m_82129_("factions", IntegerArgumentType.integer(1, 12))
                                .executes(c -> scenarioSocial(c,
                                        IntegerArgumentType.getInteger(c, "factions")))))
                // /kenshi test diplomacy [rounds] — default 200.
                .then(Commands.m_82127_("diplomacy")
                        .executes(c -> scenarioDiplomacy(c, 200))
                        .then(Commands.m_82129_("rounds", IntegerArgumentType.integer(1, 100000))
                                .executes(c -> scenarioDiplomacy(c,
                                        IntegerArgumentType.getInteger(c, "rounds")))));
    }

    /** {@code /kenshi test social [N]} — registers N named and coloured player
     *  factions, hands the first ones world cities (3, 2, 1, then none), and
     *  builds a platform with a hive trader, a locked door, a gate and an
     *  unconscious body. */
    private static int scenarioSocial(CommandContext<CommandSourceStack> ctx, int count) {
        // Getting the player throws when the source has no player behind it. Every stand except
        // diplomacy catches that and returns 0 before it builds or changes anything.
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp;
        try { sp = src.m_81375_(); } catch (Exception e) { return 0; }
        ServerLevel level = sp.m_284548_();
        head(src, "СТЕНД «СЕРВЕР И СОСЕДИ»");

        PlayerFactionData factions = PlayerFactionData.get(level);
        CityOwnership ownership = CityOwnership.get(level);
        WorldThreatData threatData = WorldThreatData.get(level);
        // Whole days elapsed, taken as the level time divided by 24000 ticks. recordCapture gets
        // this day number for each city handed out in the loop below.
        long day = level.m_46468_() / 24000L;

        // There are twelve names and twelve colours, which matches the 1 to 12 range of the
        // factions argument, so from the command every slot gets its own name and colour. The
        // modulo in the loop only matters if the method were called with a larger count.
        String[] names = {"Пепельные", "Караван Гру", "Вольные", "Красный Кулак", "Соляной союз",
                "Тени Хаба", "Медный круг", "Скиталицы", "Кости", "Южный тракт", "Волчья доля",
                "Тихий рынок"};
        int[] colors = {13130282, 3843016, 9095226, 13122138, 13936704, 10115784, 13138474, 5949603, 10526880, 6982344,
                13158458, 8018490};

        // Cities of the current world map; empty while no biome source is active.
        KenshiBiomeSource biomeSource = KenshiBiomeSource.getActiveInstance();
        List<CitySites.City> cities = List.of();
        if (biomeSource != null) {
            // The terrain function is rebuilt from the active source's seed offset and island
            // scale. CitySites.named then derives the named cities from the world seed and that
            // terrain. scenarioMapFit, scenarioBribe and checkWildFaction build the same pair in
            // the same way, so all of them see one city list.
            KenshiTerrainDensityFunction densityFunction = new KenshiTerrainDensityFunction(
                    biomeSource.getSeedOffset(), biomeSource.getIslandScale());
            cities = CitySites.named(level.m_7328_(), densityFunction);
        }

        // cityIdx walks the city list once across all slots, so no city goes to two factions.
        // given counts only what was actually handed out, which is less than the sum of the wants
        // when the world has too few cities.
        int cityIdx = 0;
        int given = 0;
        for (int i = 0; i < count; i++) {
            // Deterministic leader id per faction slot.
            UUID leader = new UUID(4207804416L + i, 24301L + i);
            factions.setCustomName(leader, names[i % names.length]);
            factions.setCustomColor(leader, colors[i % colors.length]);
            // Worked example with count 4 and five cities: slot 0 wants 3 and takes cities 0 to 2,
            // slot 1 wants 2 and takes cities 3 and 4, slot 2 wants 1 but the list is used up, and
            // slot 3 wants 0. given ends at 5.
            int want = Math.max(0, 3 - i);
            for (int c = 0; c < want && cityIdx < cities.size(); c++, cityIdx++) {
                // Ownership is keyed by PatrolSim.key of the city. The threat record is keyed by
                // the leader's player key from WorldThreatData.playerKey, so both stores record
                // the same capture for the same leader.
                String key = PatrolSim.key(cities.get(cityIdx));
                ownership.captureByPlayer(key, leader);
                threatData.recordCapture(WorldThreatData.playerKey(leader), day);
                given++;
            }
        }
        // This verdict is passed as true on purpose. It only reports how many holdings were handed
        // out and whether the world showed any cities at all; the failure cases are carried by the
        // later verdicts.
        verdict(src, true, "СОСЕДИ: фракций " + count + ", владений роздано " + given,
                cities.isEmpty()
                        ? "городов мира не видно — мир ещё не готов"
                        : "по настоящим городам");

        // Half-size 7 gives a 17 by 17 floor. The trader, door, gate and body are placed at
        // offsets of 3 from its centre, well inside the rim.
        BlockPos base = buildPlatform(level, sp, 7);

        // MobTypes.create may return null for the hive type. The stand then skips the trader and
        // the next verdict shows a cross, but the rest of the scene is still built.
        KenshiMobBase hive = MobTypes.create(level, "hive");
        if (hive != null) {
            BlockPos at = base.m_7918_(-3, 1, -3);
            // The hive is centred on the block with +0.5 on x and z. Unlike spawnHuman, no extra
            // block is added on y, so at itself is already one above the floor.
            hive.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0.0F, 0.0F);
            hive.m_6518_(level, level.m_6436_(at), MobSpawnType.COMMAND, null, null);
            hive.setFactionId(FactionId.HIVE_SWARM);
            hive.m_6593_(Component.m_237113_("Бродячий улей"));
            level.m_7967_(hive);
        }
        verdict(src, hive != null, "ТОРГОВЛЯ: улей у края площадки", "поговори — «Торговать»");

        BlockPos door = base.m_7918_(0, 1, -3);
        // The door takes two blocks: the lower one gets the default state, the upper one gets the
        // double-block half set to UPPER. Locking goes through the block entity at the lower
        // position. locked stays false if that entity is not a KenshiDoorBlockEntity, and the
        // verdict then shows the cross.
        KenshiDoorBlock doorBlock = KenshiBlocks.KENSHI_DOOR.get();
        level.m_7731_(door, doorBlock.m_49966_(), 3);
        level.m_7731_(door.m_7494_(),
                doorBlock.m_49966_().m_61124_(BlockStateProperties.f_61401_, DoubleBlockHalf.UPPER), 3);
        boolean locked = false;
        if (level.m_7702_(door) instanceof KenshiDoorBlockEntity doorEntity) {
            doorEntity.lockWith(LockTier.MEDIUM);
            locked = true;
        }
        verdict(src, locked, "ЗАМОК: дверь заперта", "руби топором — должна рубиться быстро");

        BlockPos gate = base.m_7918_(3, 1, -3);
        // The gate is only placed, so its verdict is always passed. The chat line tells the tester
        // what to try by hand next to it.
        level.m_7731_(gate, Blocks.f_50192_.m_49966_(), 3);
        verdict(src, true, "КАЛИТКА: поставлена", "поставь рядом маяк — чужие перестанут ходить");

        // The body is a DUST_BANDITS human. triggerShock(600) on its limb data is what puts it
        // down, and the changed data is handed back through setLimbs. Every stand here uses the
        // same get, change and set sequence for limb data.
        KenshiMobBase body = spawnHuman(level, base.m_7918_(-3, 1, 3), FactionId.DUST_BANDITS, "Лежащий");
        if (body != null) {
            LimbHealthData limbs = body.getLimbs();
            limbs.triggerShock(600);
            body.setLimbs(limbs);
        }
        verdict(src, body != null, "ТЕЛО: лежит у площадки", "длинное E — поднять, короткое — обыск");

        // The last line only points the tester to the map tab. Nothing in this stand checks what
        // that tab shows.
        src.m_288197_(() -> Component.m_237113_("§eОткрой M → вкладка «Сервер»: соседи, их владения и захваты."),
                false);
        return 1;
    }

    /** Every faction except NONE and PLAYER, lower-cased. */
    private static final SuggestionProvider<CommandSourceStack> FACTION_SUGGESTIONS = (ctx, builder) -> {
        // Names are offered in lower case, and scenarioNeutral upper-cases the argument before
        // FactionId.valueOf, so every suggested name maps back to its constant. The field is
        // declared below node(), but as a static field it is set up when the class loads, before
        // node() can run.
        for (FactionId f : FactionId.values()) {
            if (f != FactionId.NONE && f != FactionId.PLAYER) {
                builder.suggest(f.name().toLowerCase(Locale.ROOT));
            }
        }
        return builder.buildFuture();
    };

    /**
     * Tolerance in summed limb health for scenarioMarching. A drop of more than 1.0 counts as a
     * landed hit and anything smaller counts as blocked, so tiny drifts between two samples do not
     * flip a verdict.
     */
    private static final float HIT_EPS = 1.0F;

    private static BlockPos buildPlatform(ServerLevel level, ServerPlayer sp, int half) {
        // The rim is on unless a stand asks otherwise. scenarioNav is the only caller in this
        // class that passes false.
        return buildPlatform(level, sp, half, true);
    }

    /** Lays a floor under the player, clears 8 blocks of air above it and, if
     *  {@code rimmed}, raises a one-block rim around the edge. Returns the floor
     *  centre. */
    private static BlockPos buildPlatform(ServerLevel level, ServerPlayer sp, int half, boolean rimmed) {
        // The floor goes one block below the player's block position, so the player ends up
        // standing on it. The returned base is that floor block: blocks placed on the floor use y
        // +1, while spawnHuman adds its own +1 and its callers pass y 0.
        BlockPos base = sp.m_20183_().m_7495_();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // rim is one more than half, so the floor spans 2*half+3 blocks on a side. Half 5 gives x
        // offsets -6 to 6, a 13 by 13 square whose outer ring carries the rim.
        int rim = half + 1;
        for (int dx = -rim; dx <= rim; dx++) {
            for (int dz = -rim; dz <= rim; dz++) {
                m.m_122178_(base.m_123341_() + dx, base.m_123342_(), base.m_123343_() + dz);
                level.m_7731_(m, Blocks.f_50470_.m_49966_(), 2);
                // Eight layers above every floor cell are overwritten, which clears whatever
                // terrain or earlier stand stood there. The rim block is written after this pass
                // in the same cell; in the other order, the clearing would erase it.
                for (int dy = 1; dy <= 8; dy++) {
                    m.m_122178_(base.m_123341_() + dx, base.m_123342_() + dy, base.m_123343_() + dz);
                    level.m_7731_(m, Blocks.f_50016_.m_49966_(), 2);
                }
                // A cell is on the rim when either offset reaches rim, which covers all four edges
                // and the corners once each.
                if (rimmed && (Math.abs(dx) == rim || Math.abs(dz) == rim)) {
                    m.m_122178_(base.m_123341_() + dx, base.m_123342_() + 1, base.m_123343_() + dz);
                    level.m_7731_(m, Blocks.f_50470_.m_49966_(), 2);
                }
            }
        }
        return base;
    }

    static KenshiMobBase spawnHuman(ServerLevel level, BlockPos at, FactionId faction, String name) {
        // The only null return is when the HUMAN entity type creates nothing. Every caller in this
        // class checks for null and either aborts or skips its step.
        KenshiMobBase mob = (KenshiMobBase) KenshiEntities.HUMAN.get().m_20615_(level);
        if (mob == null) {
            return null;
        }
        // The mob is centred on the block and lifted one block above at, so at is the block it
        // stands on. The spawn call with MobSpawnType.COMMAND, the faction, the name and the two
        // flag calls all run before the mob is added to the level.
        mob.m_7678_(at.m_123341_() + 0.5, at.m_123342_() + 1, at.m_123343_() + 0.5, 0.0F, 0.0F);
        mob.m_6518_(level, level.m_6436_(at), MobSpawnType.COMMAND, null, null);
        mob.setFactionId(faction);
        mob.m_21530_();
        mob.m_6593_(Component.m_237113_(name));
        mob.m_20340_(true);
        level.m_7967_(mob);
        return mob;
    }

    /** Drops blood 30 below the knock-out threshold. */
    private static void knockOut(KenshiMobBase mob) {
        // Blood is set relative to bloodKoThreshold, not to a fixed number, so the mob always ends
        // 30 points under whatever threshold its limb data reports. The cage and no-AI stands then
        // expect KNOCKED_OUT among the suspension reasons.
        LimbHealthData l = mob.getLimbs();
        l.setBlood(l.bloodKoThreshold() - 30.0F);
        mob.setLimbs(l);
    }

    static void say(CommandSourceStack src, String s) {
        // The text goes back to the command source. Section-sign codes inside the strings pick
        // Minecraft chat colours and styles.
        src.m_288197_(() -> Component.m_237113_(s), false);
    }

    static void head(CommandSourceStack src, String title) {
        // A title gets the §6§l prefix, gold and bold, so each section header stands apart from
        // the verdict lines under it.
        say(src, "§6§l" + title);
    }

    private static String yn(boolean v) {
        // Prints a green yes or a red no. Each is followed by §r so the colour does not run into
        // the rest of the line.
        return v ? "§aда§r" : "§cнет§r";
    }

    static void verdict(CommandSourceStack src, boolean ok, String expected, String actual) {
        // The ok flag only picks the mark and its colour. Expected and actual are printed whatever
        // the outcome, so a passing line still shows the observed value.
        say(src, (ok ? "§a✔ " : "§c✘ ") + "ожидалось: " + expected + " §7|§r факт: " + actual);
    }

    // ─────────────────────────────────────────────────────────────────────
    //  СЦЕНАРИЙ 1. Кабинка пленения
    // ─────────────────────────────────────────────────────────────────────

    private static int scenarioCage(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp;
        try {
            sp = src.m_81375_();
        } catch (Exception e) {
            return 0;
        }
        ServerLevel level = sp.m_284548_();

        // Half-size 6. The two cages go at x -2 and +2 from the centre, each one above the floor.
        BlockPos base = buildPlatform(level, sp, 6);

        // Две кабинки бок о бок: в обеих ровно один пленник,
        // единственное отличие — владелец.
        BlockPos cageWild = base.m_7918_(-2, 1, 0);
        BlockPos cageOwned = base.m_7918_(2, 1, 0);

        // placeCage returns null when the lower half carries no CageBlockEntity. If either cage
        // fails, the stand stops before anyone is spawned.
        CageBlockEntity beWild = placeCage(level, cageWild);
        CageBlockEntity beOwned = placeCage(level, cageOwned);
        if (beWild == null || beOwned == null) {
            src.m_81352_(Component.m_237113_("§cне удалось поставить клетки"));
            return 0;
        }

        // Prisoners are spawned at the cage position itself, so spawnHuman lifts them one block
        // above the lower cage half. Only the second one gets an owner below.
        KenshiMobBase wild = spawnHuman(level, cageWild, FactionId.DUST_BANDITS, "ДИКИЙ");
        KenshiMobBase owned = spawnHuman(level, cageOwned, FactionId.DUST_BANDITS, "МОЙ");
        if (wild == null || owned == null) {
            src.m_81352_(Component.m_237113_("§cне удалось создать участников"));
            return 0;
        }
        owned.setOwnerUUID(sp.m_20148_());

        // The knock-out comes before imprison, so each prisoner already carries KNOCKED_OUT when
        // the cage adds its own reason. The check at tick 130 expects both reasons on the wild
        // one.
        knockOut(wild);
        knockOut(owned);

        beWild.imprison(wild);
        beOwned.imprison(owned);

        head(src, "СТЕНД «КЛЕТКА»  —  два одинаковых пленника, отличие только во владельце");
        say(src, "§7клетки на " + cageWild.m_123344_() + " и " + cageOwned.m_123344_());

        // Snapshots at ticks 0, 25, 60 and 120 show whether occupancy, imprisonment and NoAi drift
        // while nothing touches the cages.
        report(src, "t=0", beWild, wild, beOwned, owned);

        KenshiCommand.scheduleTask(25, () -> report(src, "t=25", beWild, wild, beOwned, owned));
        KenshiCommand.scheduleTask(60, () -> report(src, "t=60", beWild, wild, beOwned, owned));

        KenshiCommand.scheduleTask(120, () -> {
            report(src, "t=120", beWild, wild, beOwned, owned);

            // Held needs both sides to agree: the cage reports occupied and the mob reports itself
            // imprisoned. Either one alone counts as lost.
            boolean wildHeld = beWild.isOccupied() && wild.isImprisoned();
            boolean ownedHeld = beOwned.isOccupied() && owned.isImprisoned();
            head(src, "ВЕРДИКТ 1 — своего НПС можно посадить в клетку");
            verdict(src, wildHeld, "дикий сидит в клетке",
                    wildHeld ? "сидит" : "клетка его потеряла");
            verdict(src, ownedHeld, "свой сидит в клетке ровно так же",
                    ownedHeld ? "сидит" : "запись снята — тело в решётке, но пленником не считается");
        });

        // Проверяем, что дикого держат обе причины, затем выпускаем его из клетки.
        KenshiCommand.scheduleTask(130, () -> {
            head(src, "ВЕРДИКТ 2 — кто держит ИИ выключенным");
            say(src, "  ДИКИЙ: " + wild.aiSuspension() + "   МОЙ: " + owned.aiSuspension());
            boolean bothHold = wild.aiSuspension().has(AiSuspension.Reason.CAGED)
                    && wild.aiSuspension().has(AiSuspension.Reason.KNOCKED_OUT);
            verdict(src, bothHold, "держат ОБЕ причины сразу — и отключка, и клетка",
                    bothHold ? "обе на месте" : "держателей меньше двух: " + wild.aiSuspension());
            // The cage releases the wild prisoner only after the two-reason check. The next step
            // at tick 140 therefore sees the cage reason gone while blood is still under the
            // threshold.
            beWild.release(null);
        });

        KenshiCommand.scheduleTask(140, () -> {
            // The state expected after release is NoAi still on, KNOCKED_OUT present and CAGED
            // gone. Blood is then restored so that the last reason has a chance to clear by tick
            // 190.
            boolean stillOut = wild.m_21525_()
                    && wild.aiSuspension().has(AiSuspension.Reason.KNOCKED_OUT)
                    && !wild.aiSuspension().has(AiSuspension.Reason.CAGED);
            say(src, "  после выпуска из клетки ДИКИЙ: " + wild.aiSuspension()
                    + ", NoAi " + yn(wild.m_21525_()));
            verdict(src, stillOut, "клетка сняла СВОЮ причину, отключка держит дальше",
                    stillOut ? "держит отключка, ИИ не включён"
                            : "ИИ вернули бессознательному — причины затирают друг друга");

            // Восстанавливаем кровь, чтобы снять отключку.
            LimbHealthData limbs = wild.getLimbs();
            limbs.setBlood(limbs.getMaxBlood());
            wild.setLimbs(limbs);
        });

        KenshiCommand.scheduleTask(190, () -> {
            // Awake needs NoAi off and no suspension reason left. It is checked 50 ticks after the
            // heal at tick 140.
            boolean awake = !wild.m_21525_() && !wild.aiSuspension().isSuspended();
            say(src, "  после лечения ДИКИЙ: " + wild.aiSuspension()
                    + ", NoAi " + yn(wild.m_21525_()) + ", лежит " + yn(wild.isDown()));
            head(src, "ВЕРДИКТ 3 — ИИ возвращается по снятии ПОСЛЕДНЕЙ причины");
            verdict(src, awake, "держателей не осталось — боец снова управляем",
                    awake ? "ИИ вернулся" : "боец остался с выключенным ИИ: " + wild.aiSuspension());
        });

        return 1;
    }

    private static CageBlockEntity placeCage(ServerLevel level, BlockPos pos) {
        // Both halves are written explicitly, lower first. The block entity is looked up only at
        // the lower position, and null comes back when it is not a CageBlockEntity.
        level.m_7731_(pos, KenshiBlocks.CAGE.get().m_49966_()
                .m_61124_(CageBlock.HALF, DoubleBlockHalf.LOWER), 3);
        level.m_7731_(pos.m_7494_(), KenshiBlocks.CAGE.get().m_49966_()
                .m_61124_(CageBlock.HALF, DoubleBlockHalf.UPPER), 3);
        return level.m_7702_(pos) instanceof CageBlockEntity be ? be : null;
    }

    private static void report(CommandSourceStack src, String t,
                               CageBlockEntity bw, KenshiMobBase w,
                               CageBlockEntity bo, KenshiMobBase o) {
        // Each prisoner gets one line with the same five fields in the same order, so the wild and
        // owned lines can be compared column by column across the snapshots.
        say(src, "§e" + t + "§r  ДИКИЙ: клетка " + yn(bw.isOccupied())
                + ", пленник " + yn(w.isImprisoned())
                + ", лежит " + yn(w.isDown())
                + ", NoAi " + yn(w.m_21525_())
                + ", держат " + w.aiSuspension());
        say(src, "     МОЙ:   клетка " + yn(bo.isOccupied())
                + ", пленник " + yn(o.isImprisoned())
                + ", лежит " + yn(o.isDown())
                + ", NoAi " + yn(o.m_21525_())
                + ", держат " + o.aiSuspension());
    }
    // ─────────────────────────────────────────────────────────────────────
    //  СЦЕНАРИЙ 2. Аренда бурильного станка
    // ─────────────────────────────────────────────────────────────────────

    private static int scenarioClaim(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp;
        try {
            sp = src.m_81375_();
        } catch (Exception e) {
            return 0;
        }
        ServerLevel level = sp.m_284548_();

        // Half-size 5. The drill stands two blocks north of the centre, one above the floor, with
        // the two workers two blocks to either side.
        BlockPos base = buildPlatform(level, sp, 5);
        BlockPos drill = base.m_7918_(0, 1, -2);
        // The drill block is looked up in KenshiBlocks.STATIONS under StationType.ORE_DRILL. If
        // its block entity is not an AbstractMachineBlockEntity, there is nothing to claim and the
        // stand stops.
        level.m_7731_(drill, KenshiBlocks.STATIONS.get(com.alvidor.production.StationType.ORE_DRILL).get().m_49966_(), 3);
        if (!(level.m_7702_(drill) instanceof AbstractMachineBlockEntity be)) {
            src.m_81352_(Component.m_237113_("§cне удалось поставить бур"));
            return 0;
        }

        KenshiMobBase first = spawnHuman(level, base.m_7918_(-2, 0, 0),
                FactionId.PLAYER, "ПЕРВЫЙ");
        KenshiMobBase second = spawnHuman(level, base.m_7918_(2, 0, 0),
                FactionId.PLAYER, "ВТОРОЙ");
        if (first == null || second == null) {
            return 0;
        }
        first.setOwnerUUID(sp.m_20148_());
        second.setOwnerUUID(sp.m_20148_());

        head(src, "СТЕНД «АРЕНДА БУРА»  —  один бур, два работяги");
        // The first worker claims the drill directly through claim. isClaimedByOther with the
        // second worker's id should then read true.
        boolean took = be.claim(first.m_20148_());
        say(src, "ПЕРВЫЙ занял бур: " + yn(took));
        say(src, "ВТОРОЙ видит бур занятым: " + yn(be.isClaimedByOther(second.m_20148_())));
        say(src, "§7— вырубаем ПЕРВОГО (как в рейде: КО, клетка, лазарет, расчёт оружия) —");

        // The first worker is taken out with the m_21557_(true) call, which the message above
        // likens to a raid knock-out. Nothing in the stand releases the claim, so the check 60
        // ticks later shows whether the claim cleared by itself.
        first.m_21557_(true);

        // Через 60 тиков проверяем, снялась ли аренда выбывшего.
        KenshiCommand.scheduleTask(60, () -> {
            boolean stillLocked = be.isClaimedByOther(second.m_20148_());
            say(src, "§eчерез 3 с§r  бур всё ещё занят выбывшим: " + yn(stillLocked));
            head(src, "ВЕРДИКТ");
            verdict(src, !stillLocked, "аренда снимается сама, когда работяга выбыл",
                    stillLocked ? "бур заперт навсегда — release() живёт только в stop(), "
                            + "а NoAi останавливает goalSelector, и stop() недостижим" : "снялась");
            if (stillLocked) {
                say(src, "§7образец правильной аренды — work/StationClaims: TTL 400 тиков,");
                say(src, "§7в javadoc там описан ровно этот случай («работник может умереть»).");
            }
        });
        return 1;
    }

    // ─────────────────────────────────────────────────────────────────────
    //  СЕССИЯ 3 — раненый
    // ─────────────────────────────────────────────────────────────────────

    /**
     * Сравнивает у мобов рядом две оценки ранения: по крови и конечностям
     * и по ванильному HP.
     */
    private static int scenarioWounded(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp;
        try {
            sp = src.m_81375_();
        } catch (Exception e) {
            return 0;
        }
        ServerLevel level = sp.m_284548_();

        // Collects living KenshiMobBase entities inside the player's bounding box grown by 32
        // blocks in every direction.
        List<KenshiMobBase> near = level.m_6443_(KenshiMobBase.class,
                sp.m_20191_().m_82400_(32), candidate -> candidate.m_6084_());

        head(src, "РАНЕН ЛИ БОЕЦ  —  две оценки одного и того же, рядом");
        if (near.isEmpty()) {
            say(src, "§7рядом никого; поставь стенд боем: /kenshi debug battle");
            return 1;
        }
        int divergent = 0;
        for (KenshiMobBase mob : near) {
            LimbHealthData limbs = mob.getLimbs();
            // A zero maximum would divide by zero, so such a mob counts as full (fraction 1). The
            // vanilla health fraction below uses the same guard.
            float bloodFrac = limbs.getMaxBlood() > 0 ? limbs.getBlood() / limbs.getMaxBlood() : 1f;
            // Limb-based wounded means crawling, under 35 percent blood, or dead limbs. Example:
            // blood 30 of 100 gives 0.30, which is wounded, while vanilla health 15 of 20 gives
            // 0.75, above the 0.45 line, so that mob counts as divergent.
            boolean reallyWounded = mob.isCrawling() || bloodFrac < 0.35f || limbs.isDead();

            float hpFrac = mob.m_21233_() > 0 ? mob.m_21223_() / mob.m_21233_() : 1f;
            boolean hpThinksWounded = hpFrac < 0.45f;

            if (reallyWounded != hpThinksWounded) {
                divergent++;
            }
            // %-18s pads the name to 18 characters so the columns for the two estimates line up in
            // chat.
            say(src, String.format(Locale.ROOT,
                    "%-18s конечности: кровь %5.1f%% ползёт %s §7|§r ванильное HP: %5.1f%% «ранен» %s",
                    mob.m_7755_().getString(),
                    bloodFrac * 100, yn(mob.isCrawling()),
                    hpFrac * 100, yn(hpThinksWounded)));
        }
        head(src, "ВЕРДИКТ");

        verdict(src, divergent == 0, "обе оценки совпадают у всех",
                divergent == 0 ? "совпадают" : "расходятся у " + divergent + " из " + near.size()
                        + " — читатели getHealth() принимают решения по константе");
        return 1;
    }

    private static float bodyHp(KenshiMobBase m) {
        // Sums natural limb health over every LimbType. scenarioMarching measures hits with this
        // total, because it changes whichever zone the hit lands on.
        float sum = 0;
        for (LimbType lt : LimbType.values()) sum += m.getLimbs().getNaturalHp(lt);
        return sum;
    }

    /**
     * Две осады подряд по ОДНОЙ точке: первая раздаёт бойцам задачи, вторая
     * разворачивается поверх. Вердикт — отпущены ли бойцы первой осады и
     * вернулся ли у них ИИ.
     */
    private static int scenarioRedeploy(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp;
        try { sp = src.m_81375_(); } catch (Exception e) { return 0; }
        ServerLevel level = sp.m_284548_();
        // The siege centre is the player's own block position. Both deployments use it with radius
        // 40, HOLY_NATION and the same two trailing numbers, so the second lands exactly on the
        // first.
        BlockPos center = sp.m_20183_();
        head(src, "СТЕНД «ПОВТОРНЫЙ РЕЙД ПО ТОМУ ЖЕ ГОРОДУ»");

        var first = SiegeDirector.deploy(level, center, 40,
                FactionId.HOLY_NATION, 6, 1);
        if (first == null) { src.m_81352_(Component.m_237113_("§cпервая осада не развернулась")); return 0; }
        // The troop ids are copied into a new list, so later checks follow the first army's
        // members even after the second deployment.
        List<UUID> troops = new ArrayList<>(first.troops);
        say(src, "первая осада развернулась, бойцов: " + troops.size());
        if (troops.isEmpty()) {
            src.m_81352_(Component.m_237113_("§cбойцы не заспавнились — стенду нечего смотреть"));
            return 0;
        }

        // Polling starts with waited 0. The stand returns 1 at once and everything else runs from
        // scheduled tasks.
        waitForSiegeTask(src, level, troops, center, 0);
        return 1;
    }

    /**
     * Ждём, пока директор раздаст бойцам задачи осады, проверяя раз в секунду.
     * С ТАЙМАУТОМ в 10 с: после него поля осады выставляет сам стенд.
     */
    private static void waitForSiegeTask(CommandSourceStack src, ServerLevel level,
                                         List<UUID> troops, BlockPos center, int waited) {
        // Each call counts the troopers that carry siege fields. On success it reports the wait in
        // seconds, waited / 20, and goes straight on to the second deployment.
        int tasked = countWithSiegeTask(level, troops);
        if (tasked > 0) {
            verdict(src, true, "ПРЕДУСЛОВИЕ: директор раздал задачи бойцам",
                    tasked + " из " + troops.size() + " с полями осады (ждали "
                    + (waited / 20) + " c)");
            secondDeploy(src, level, troops, center);
            return;
        }
        // While waited is under 200 the method reschedules itself every 20 ticks. That allows ten
        // reschedules, about ten seconds at 20 ticks per second, before the fallback below.
        if (waited < 200) {
            KenshiCommand.scheduleTask(20, () ->
                    waitForSiegeTask(src, level, troops, center, waited + 20));
            return;
        }
        // Здесь стенд НЕ обрывается: поля осады выставляются вручную,
        // и вторая осада запускается всё равно.
        int set = 0;
        // Fallback: each living trooper gets holdPos and guardCenter set to the centre by hand.
        // countWithSiegeTask then has something to find, and the second deployment has a state to
        // clear.
        for (UUID id : troops) {
            Entity found = level.m_8791_(id);
            if (found instanceof KenshiMobBase m && m.m_6084_()) {
                m.siege().holdPos(center);
                m.siege().guardCenter(center);
                set++;
            }
        }
        say(src, "§eдиректор за 10 c задач не раздал — поля выставлены стендом на "
                + set + " бойцах");
        verdict(src, countWithSiegeTask(level, troops) > 0,
                "ПРЕДУСЛОВИЕ: у бойцов стоят поля осады",
                countWithSiegeTask(level, troops) + " из " + troops.size());

        secondDeploy(src, level, troops, center);
    }

    /** Вторая осада по той же точке; через 2 с проверяем, что бойцы первой
     *  отпущены без задач осады и снова при ИИ. */
    private static void secondDeploy(CommandSourceStack src, ServerLevel level,
                                     List<UUID> troops, BlockPos center) {
        say(src, "§7— разворачиваем ВТОРУЮ осаду по той же точке —");
        // The return value of the second deploy is ignored. Only what happens to the first army is
        // checked 40 ticks later.
        SiegeDirector.deploy(level, center, 40,
                FactionId.HOLY_NATION, 6, 1);
        KenshiCommand.scheduleTask(40, () -> {
            int stranded = countWithSiegeTask(level, troops);
            // alive counts living members of the first army. noAi counts those with NoAi on who
            // are not down; downed fighters are left out of that count.
            int alive = 0;
            int noAi = 0;
            for (UUID id : troops) {
                Entity found = level.m_8791_(id);
                if (found instanceof KenshiMobBase m && m.m_6084_()) {
                    alive++;
                    if (m.m_21525_() && !m.isDown()) noAi++;
                }
            }
            say(src, "первая армия: живых " + alive
                    + ", с задачей от снятой осады " + stranded
                    + ", без ИИ и не сбитых " + noAi);
            head(src, "ВЕРДИКТ");
            verdict(src, stranded == 0,
                    "бойцы снятой осады отпущены — задач от мёртвого директора не осталось",
                    stranded == 0 ? "отпущены все"
                            : stranded + " брошены с флагами: невидимы для сторожа затупов, гола тревоги, отступления и троттлинга");
            verdict(src, noAi == 0,
                    "у отпущенных вернулся ИИ",
                    noAi == 0 ? "все на ногах с ИИ" : noAi + " стоят истуканами");
        });
    }

    private static int countWithSiegeTask(ServerLevel level, List<UUID> ids) {
        int n = 0;
        for (UUID id : ids) {
            Entity found = level.m_8791_(id);
            // A trooper counts as tasked if any of four siege fields is set: a hold position, a
            // move target id of 0 or more, a guard centre, or the gunner flag. Ids that no longer
            // resolve to a living KenshiMobBase are not counted.
            if (found instanceof KenshiMobBase m && m.m_6084_() && (
                    m.siege().holdPos() != null || m.siege().moveToId() >= 0
                    || m.siege().guardCenter() != null || m.siege().gunner())) n++;
        }
        return n;
    }

    /**
     * Клинок, отобранный осадой: первый боец гибнет с клинком в записи и должен
     * уронить его в мир; второму выбивают арбалет, и он должен взять клинок
     * из записи обратно в руку.
     */
    private static int scenarioWeapon(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp;
        try { sp = src.m_81375_(); } catch (Exception e) { return 0; }
        ServerLevel level = sp.m_284548_();
        // Half-size 20 gives a 43 by 43 floor, room enough to keep the two defenders 16 blocks
        // apart along z.
        BlockPos base = buildPlatform(level, sp, 20);

        head(src, "СТЕНД «КЛИНОК, ОТОБРАННЫЙ ОСАДОЙ»");

        // 1) Первый боец: клинок в записи, арбалет в руке, затем гибель.
        KenshiMobBase dead = spawnHuman(level, base, FactionId.HOLY_NATION, "Защитник-1");
        if (dead == null) {
            src.m_81352_(Component.m_237113_("§cне удалось заспавнить бойца"));
            return 0;
        }
        // stowWeapon records the given item as the pre-siege weapon and leaves a different item in
        // the main hand. The precondition below needs a non-empty record and a CrossbowItem in the
        // hand.
        stowWeapon(dead, new ItemStack(Items.f_42388_)); // в руке арбалет

        verdict(src, !dead.siege().preSiegeWeapon().m_41619_()
                        && dead.m_21205_().m_41720_() instanceof CrossbowItem,
                "ПРЕДУСЛОВИЕ: клинок в записи, арбалет в руке",
                "в записи " + dead.siege().preSiegeWeapon().m_41786_().getString()
                + ", в руке " + dead.m_21205_().m_41786_().getString());

        // The death position is saved before the lethal hit because the item search 80 ticks later
        // is centred on it.
        BlockPos deathAt = dead.m_20183_();
        // A single 10000-point hit is used to kill the first defender. The later verdict only
        // looks for the recorded item on the ground around the death spot.
        dead.m_6469_(level.m_269111_().m_287172_(), 10000f);

        // 2) Второй: арбалет выбит из руки, клинок остаётся только в записи.
        KenshiMobBase disarmed = spawnHuman(level, base.m_7918_(0, 0, 16),
                FactionId.HOLY_NATION, "Защитник-2");
        if (disarmed == null) {
            src.m_81352_(Component.m_237113_("§cне удалось заспавнить второго"));
            return 0;
        }
        disarmed.m_21553_(false);
        stowWeapon(disarmed, new ItemStack(Items.f_42383_)); // был с мечом
        // Setting the main hand to the empty stack stands in for the crossbow being knocked away.
        // From here the melee item exists only in the siege record.
        disarmed.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        say(src, "у второго выбили арбалет — клинок остался только в записи");

        // 3) Через 4 с: выпал ли клинок погибшего и вернулся ли он в руку второму.
        KenshiCommand.scheduleTask(80, () -> {
            head(src, "ВЕРДИКТ");

            int swords = 0;
            // The search box is the death block grown by 24 horizontally and 64 vertically. Stack
            // sizes are summed, so one dropped stack of several items counts in full.
            for (ItemEntity it : level.m_45976_(ItemEntity.class,
                    new AABB(deathAt).m_82377_(24, 64, 24))) {
                if (it.m_32055_().m_41720_() == Items.f_42388_) swords += it.m_32055_().m_41613_();
            }
            verdict(src, swords > 0,
                    "погибший роняет отобранный клинок в мир",
                    swords > 0 ? "лежит на земле, " + swords + " шт."
                            : "клинка нет нигде — город обеднел на один меч и никто не заметил");

            // back needs the defender alive and holding exactly the item stowed for it.
            // recordCleared then checks that the record was emptied, not just left filled next to
            // the hand.
            boolean back = disarmed.m_6084_() && disarmed.m_21205_().m_41720_() == Items.f_42383_;
            boolean recordCleared = disarmed.siege().preSiegeWeapon().m_41619_();
            verdict(src, back,
                    "обезоруженный забирает клинок обратно в руку",
                    !disarmed.m_6084_() ? "боец не дожил"
                            : back ? "меч в руке"
                            : "в руке " + (disarmed.m_21205_().m_41619_() ? "пусто" : disarmed.m_21205_().m_41786_().getString())
                                    + " — дерётся кулаками с мечом «в кармане»");
            verdict(src, recordCleared,
                    "запись осады очищена",
                    recordCleared ? "пуста"
                            : "клинок всё ещё заперт в ней");
        });
        return 1;
    }

    private static void stowWeapon(KenshiMobBase m, ItemStack melee) {
        // The melee item goes into the hand first and a second stack of it into the siege record.
        // The hand is then overwritten with a new stack of another item, which leaves the melee
        // item only in the record.
        m.m_8061_(EquipmentSlot.MAINHAND, melee.m_41777_());
        m.siege().preSiegeWeapon(melee.m_41777_());
        m.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42717_));
    }

    /** СЦЕНАРИЙ НАВИГАЦИИ: доказывает, что боец знает границу своей изведанной земли
     *  и не фантазирует маршруты сквозь неизвестность.
     */
    private static int scenarioNav(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp;
        try { sp = src.m_81375_(); }
        catch (Exception e) { return 0; }
        ServerLevel level = sp.m_284548_();
        // The platform is unrimmed, so nothing at the edge blocks the walk toward the far target.
        BlockPos base = buildPlatform(level, sp, 5, false);
        head(src, "СТЕНД «ГРАНИЦА ЗНАНИЯ НАВИГАЦИИ»");

        KenshiMobBase walker = spawnHuman(level, base,
                FactionId.DUST_BANDITS, "Ходок");
        if (walker == null) { src.m_81352_(Component.m_237113_("§cне удалось заспавнить")); return 0; }
        // debugLoadedRadius and loadedTargetToward exist only on KenshiGroundNavigation, so any
        // other navigation type ends the stand.
        if (!(walker.m_21573_() instanceof KenshiGroundNavigation nav)) {
            src.m_81352_(Component.m_237113_("§cу бойца не наша навигация — стенд не про него"));
            return 0;
        }
        // Снимаем все цели и задачи, чтобы живые поведения не трогали маршрут.
        walker.f_21345_.m_262460_(g -> true);
        walker.f_21346_.m_262460_(g -> true);

        float ceiling = 160f; // потолок поиска
        // The wilderness probe is 2000 blocks out on both axes, about 2828 blocks away. The
        // verdict expects its loaded radius to come back under the 160 ceiling.
        BlockPos wilderness = base.m_7918_(2000, 0, 2000);
        float here = nav.debugLoadedRadius(base, ceiling);
        float there = nav.debugLoadedRadius(wilderness, ceiling);
        say(src, "потолок поиска: " + (int) ceiling + " блоков");
        say(src, "видно вокруг бойца: " + (int) here + " | вокруг точки в 2000 блоках: " + (int) there);
        // A loaded radius of at least 16 blocks around the base counts as enough for the planner
        // to work with.
        verdict(src, here >= 16f, "рядом с игроком планировщику есть по чему считать",
                (int) here + " блоков");
        verdict(src, there < ceiling,
                "ВДАЛИ регион обрезается — там планировщик видел бы воображаемый воздух без пола",
                there < ceiling
                        ? "обрезан до " + (int) there + " вместо " + (int) ceiling
                        : "не обрезан (" + (int) there + ") — обрезка не работает");

        // ── далёкая цель: подрезается ли она до края прогруженного ──
        BlockPos far = base.m_7918_(1200, 0, 1200);
        // The far goal at +1200, +1200 lies about 1697 blocks away. To pass, loadedTargetToward
        // must return a point that is not null and differs from the goal, and the chat line prints
        // how far that point is from the start.
        boolean farLoaded = LoadedChunks.block(level, far);
        BlockPos clipped = nav.loadedTargetToward(far);
        say(src, "цель в " + (int) Math.sqrt(base.m_123331_(far)) + " блоках, её чанк прогружен: "
                + yn(farLoaded));
        verdict(src, clipped != null && !clipped.equals(far),
                "далёкая цель подрезана до края известного, а не отвергнута",
                clipped == null ? "подрезать не во что — идти некуда"
                        : clipped.equals(far) ? "не подрезана"
                        : "подрезана до " + clipped.m_123344_() + " ("
                                + (int) Math.sqrt(base.m_123331_(clipped)) + " блоков от старта)");

        KenshiCommand.scheduleTask(20, () -> {
            // Запрашиваем маршрут к далёкой цели и отправляем бойца идти к ней.
            walker.m_21573_().m_7864_(far, 0);
            // startAt is saved before the move order, so moved measures the whole 60-tick walk
            // from the point where the walk began.
            Vec3 startAt = walker.m_20182_();
            walker.m_21573_().m_26519_(far.m_123341_() + 0.5D, far.m_123342_(), far.m_123343_() + 0.5D, 1.0D);
            KenshiCommand.scheduleTask(60, () -> {
                // ФАКТ: какой маршрут выдан и сдвинулся ли боец вообще.
                Path path = walker.m_21573_().m_7864_(far, 0);
                // A path counts only if it has at least one node. A move of more than 1.0 block in
                // the 60 ticks, three seconds, means the fighter actually left its spot.
                boolean hasPath = path != null && path.m_77398_() > 0;
                head(src, "ВЕРДИКТ");
                verdict(src, hasPath,
                        "на далёкую цель планировщик выдал маршрут (до края известного)",
                        hasPath ? path.m_77398_() + " узлов" : "маршрута нет — раньше здесь стоял голый отказ");
                double moved = walker.m_20182_().m_82554_(startAt);
                verdict(src, moved > 1.0, "боец пошёл в сторону цели, а не встал",
                        String.format(Locale.ROOT, "прошёл %.1f блока за 3 секунды", moved));
            });
        });
        return 1;
    }

    /** СЦЕНАРИЙ ПЛАНИРОВКИ: проверяет, что при чужом отпечатке плана жители не заводят
     *  заявок на перекладку города, а уборка продолжает работать.
     *
     *  Сохранённый отпечаток плана по очереди подменяется своим и чужим, после каждой
     *  подмены город сканируется заново; в конце возвращается настоящий отпечаток.
     */
    private static int scenarioCityPlan(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp;
        try { sp = src.m_81375_(); }
        catch (Exception e) { return 0; }
        ServerLevel level = sp.m_284548_();
        head(src, "СТЕНД «ГЕНПЛАН ПРОТИВ ЗЕМЛИ»");

        // The city is looked up from the player's x and z. Outside any city the stand refuses to
        // run and returns 0.
        CitySites.City city = Territories.cityAt(level, sp.m_20183_().m_123341_(),
                sp.m_20183_().m_123343_());
        if (city == null) {
            src.m_81352_(Component.m_237113_("§cстенд надо запускать НА территории города "
                    + "— встань в городе или у его стен"));
            return 0;
        }
        CityData cd = CityData.get(level);

        // Ключ города в хранилище — угол его квадрата.
        BlockPos origin = new BlockPos(city.cx() - city.radius(), city.flatY(), city.cz() - city.radius());
        // The corner position packed into a long is the CityData key. scenarioCleaner and
        // scenarioBribe compute it the same way, so all three reach the same city record.
        long cityLong = origin.m_121878_();
        // План строится заново по сиду мира.
        CityPlan plan = CityPlan.of(city, level.m_7328_());
        // The fingerprint comes from the plan rebuilt for the world seed. Storing it makes the
        // saved print match the current plan before the first scan.
        long print = plan.fingerprint();
        say(src, "город: " + PatrolSim.key(city) + ", радиус " + city.radius());
        say(src, "отпечаток текущего плана: " + Long.toHexString(print));
        cd.setPlanPrint(cityLong, print);

        // Перед каждым замером чистим накопленные заявки.
        for (PendingDamage d : cd.getDamagesCopy(cityLong)) cd.removeDamage(cityLong, d.pos);

        // debugScanOnce reports whether the structural check ran. The queue was emptied just
        // before, so the rebuild and tidy counts belong to this one scan.
        boolean structuralNative = CityCitizenDirector.debugScanOnce(level, city, cd, cityLong);
        int rebuildNative = countRebuild(cd, cityLong), tidyNative = countTidy(cd, cityLong);
        say(src, "со своим планом: заявок на ПЕРЕКЛАДКУ " + rebuildNative
                + ", на уборку " + tidyNative);
        verdict(src, structuralNative, "ПРЕДУСЛОВИЕ: со СВОИМ отпечатком структурная сверка включена",
                structuralNative ? "включена" : "выключена — стенду нечего сравнивать");

        for (PendingDamage d : cd.getDamagesCopy(cityLong)) cd.removeDamage(cityLong, d.pos);
        // XOR with a non-zero constant always changes the value, so the stored print can no longer
        // equal the plan's own print. That mismatch is what the foreign scan is run against.
        cd.setPlanPrint(cityLong, print ^ 0x5EEDL);
        boolean structuralAlien = CityCitizenDirector.debugScanOnce(level, city, cd, cityLong);
        int rebuildAlien = countRebuild(cd, cityLong), tidyAlien = countTidy(cd, cityLong);
        say(src, "с чужим планом: заявок на ПЕРЕКЛАДКУ " + rebuildAlien
                + ", на уборку " + tidyAlien);
        head(src, "ВЕРДИКТ");
        verdict(src, !structuralAlien,
                "с ЧУЖИМ отпечатком структурная сверка отключается",
                structuralAlien ? "всё ещё сверяет — город будут перестраивать под чужой план"
                        : "отключена");
        verdict(src, rebuildAlien == 0,
                "по чужому плану не заведено ни одной заявки на перекладку города",
                rebuildAlien == 0 ? "ноль" : rebuildAlien + " выдуманных перекладок");
        // The tidy check passes when the foreign scan still queued tidy work, or when the native
        // scan queued none, since then there was no tidy work to keep.
        verdict(src, tidyAlien > 0 || tidyNative == 0,
                "уборка мусора и деревьев продолжает работать — она от плана не зависит",
                tidyAlien + " задач уборки (со своим планом было " + tidyNative + ")");

        for (PendingDamage d : cd.getDamagesCopy(cityLong)) cd.removeDamage(cityLong, d.pos);
        // The true print is written back and the queue emptied before one last scan. The city is
        // left with its own print and only the entries that scan produced.
        cd.setPlanPrint(cityLong, print);
        boolean restored = CityCitizenDirector.debugScanOnce(level, city, cd, cityLong);
        verdict(src, restored, "отпечаток возвращён, город снова под присмотром",
                restored ? "сверка снова работает, перекладок " + countRebuild(cd, cityLong)
                        : "сверка осталась выключенной");
        return 1;
    }

    // Заявки, где исходный блок не воздух, — перекладка.
    private static int countRebuild(CityData cd, long cityLong) {
        int n = 0;
        // An entry whose original block is not air had something there to put back. countTidy
        // counts the complement, so the two counts always add up to the size of the queue.
        for (PendingDamage d : cd.getDamagesCopy(cityLong)) if (!d.original.m_60795_()) n++;
        return n;
    }

    // Заявки, где исходный блок воздух, — уборка.
    private static int countTidy(CityData cd, long cityLong) {
        int n = 0;
        for (PendingDamage d : cd.getDamagesCopy(cityLong)) if (d.original.m_60795_()) n++;
        return n;
    }

    /**
     * СТЕНД «КАРТА ПРОТИВ МИРА».
     *
     * Проверяет ДВЕ вещи. Первая — что рельеф, которым рисуется карта, совпадает с
     * настоящим рельефом мира вокруг игрока. Вторая — что ГОРОДА В ФАЙЛЕ стоят там же,
     * где в живом мире: читаем kenshi_map.json прямо с диска и сверяем с живыми.
     *
     * Команда ТОЛЬКО МЕРИТ — на мир не пишет.
     */
    private static int scenarioMapFit(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp;
        try { sp = src.m_81375_(); } catch (Exception e) { return 0; }
        ServerLevel level = sp.m_284548_();
        head(src, "СТЕНД «КАРТА ПРОТИВ МИРА»");

        // Without an active biome source there is no terrain function to compare against, so the
        // stand returns 0 before reading anything.
        var bs = com.alvidor.worldgen.KenshiBiomeSource.getActiveInstance();
        if (bs == null) {
            src.m_81352_(Component.m_237113_("§cбиом-сорс Кенши не активен"));
            return 0;
        }
        var tdf = new com.alvidor.worldgen.KenshiTerrainDensityFunction(
            bs.getSeedOffset(), bs.getIslandScale());

        // ── 1. рельеф: реальный и нарисованный ────────────────────────────
        int checked = 0, near = 0, maxDiff = 0;
        long sumAbs = 0;
        BlockPos me = sp.m_20183_();
        // Up to 400 candidate columns are tried, stopping at 200 checked. x steps by 37 and z by
        // 53, modulo 401 and minus 200, so offsets stay within -200 to 200; i = 3 gives x -89, z
        // -41 from the player. Columns in unloaded chunks are skipped without being counted.
        for (int i = 0; i < 400 && checked < 200; i++) {
            int x = me.m_123341_() + (i * 37 % 401) - 200;
            int z = me.m_123343_() + (i * 53 % 401) - 200;
            if (!com.alvidor.util.LoadedChunks.chunk(level, x >> 4, z >> 4)) continue;
            // The real height comes from the OCEAN_FLOOR_WG heightmap. A column counts as near
            // when it differs from the drawn surface height by 3 blocks or less.
            int real  = level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, x, z);
            int drawn = tdf.surfaceHeightAt(x, z);
            int d = Math.abs(real - drawn);
            checked++;
            sumAbs += d;
            if (d > maxDiff) maxDiff = d;
            if (d <= 3) near++;
        }
        if (checked == 0) {
            src.m_81352_(Component.m_237113_("§cвокруг ничего не прогружено — мерить нечего"));
            return 0;
        }
        // Integer percentage: 181 near out of 200 gives 90 and passes the 90 line, while 179 gives
        // 89 and fails.
        int pct = (int) (100L * near / checked);
        say(src, "рельеф: колонок " + checked + ", в пределах ±3 блоков — "
            + pct + "%, среднее расхождение " + (sumAbs / checked) + ", худшее " + maxDiff);
        verdict(src, pct >= 90,
            "картинка карты рисуется тем же рельефом, что и настоящий мир",
            pct >= 90 ? "совпадает у " + pct + "% колонок"
                      : "совпадает только у " + pct + "% — карта рисует ДРУГОЙ мир");

        // ── 2. города внутри рельефа и в файле рядом ──────────────────────
        var onDisk = new java.util.HashMap<String, int[]>();
        // Any failure while finding, reading or parsing kenshi_map.json, including a missing ox,
        // oz or size field, ends the stand with the exception text and return value 0.
        try {
            java.io.File dir = com.alvidor.worldgen.ContinentMapExporter.worldDir(level);
            String json = java.nio.file.Files.readString(new java.io.File(dir, "kenshi_map.json").toPath());
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            // Cities are stored by name, so if two file entries share a name, only the later
            // coordinates are kept.
            if (root.has("cities")) {
                for (JsonElement e : root.getAsJsonArray("cities")) {
                    JsonObject o = e.getAsJsonObject();
                    onDisk.put(o.get("name").getAsString(),
                        new int[]{o.get("x").getAsInt(), o.get("z").getAsInt()});
                }
            }
            say(src, "файл карты: ox=" + root.get("ox").getAsInt()
                + " oz=" + root.get("oz").getAsInt()
                + " size=" + root.get("size").getAsInt()
                + " placeprint="
                + (root.has("placeprint") ? Long.toHexString(root.get("placeprint").getAsLong()) : "нет"));
        } catch (Exception e) {
            src.m_81352_(Component.m_237113_("§cне прочитался kenshi_map.json: " + e));
            return 0;
        }

        int cities = 0, moved = 0, missing = 0, worst = 0;
        String worstName = "";
        // The live list is regenerated from the seed and terrain. A name missing from the file
        // counts as missing, and a distance over 8 blocks counts as moved. Example: file at 100,
        // 100 against live 106, 108 gives sqrt(36 + 64) = 10, which is moved.
        for (CitySites.City c : CitySites.named(level.m_7328_(), tdf)) {
            cities++;
            int[] d = onDisk.get(c.name());
            if (d == null) { missing++; continue; }
            // Casting the first factor to double makes each product a double multiplication, so
            // large coordinate gaps cannot overflow int before the square root.
            int dist = (int) Math.sqrt(
                (double)(d[0] - c.cx()) * (d[0] - c.cx()) +
                (double)(d[1] - c.cz()) * (d[1] - c.cz()));
            if (dist > 8) {                        // допуск в 8 блоков
                moved++;
                if (dist > worst) { worst = dist; worstName = c.name(); }
            }
        }
        say(src, "города: живых " + cities + ", в файле нет " + missing
            + ", сдвинуто больше 8 блоков — " + moved);
        head(src, "ВЕРДИКТ");
        verdict(src, missing == 0 && moved == 0,
            "координаты городов в файле карты совпадают с живым миром",
            (missing == 0 && moved == 0) ? "совпадают все " + cities
                : "не совпадают: нет в файле " + missing + ", сдвинуто " + moved
                  + (worst > 0 ? " (худший — " + worstName + ", " + worst + " блоков)" : ""));
        verdict(src, pct >= 90,
            "и картинка нарисована тем же рельефом, что в мире", pct + "% колонок в пределах ±3");
        return 1;
    }

    /**
     * СТЕНД «СКРЫТНОСТЬ» — ПОСТАВЛЕННЫЙ БОЙ, а не вывод логов.
     *
     * Рядом ставится вражеский боец; через 3 секунды, пока игрок в присяде, замеряется
     * детекция и взятие цели, когда боец стоит к игроку спиной и лицом.
     *
     * В конце игрок бьёт бойца в спину: после такого удара боец должен взять его целью.
     */
    private static int scenarioStealth(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp;
        try { sp = src.m_81375_(); } catch (Exception e) { return 0; }
        ServerLevel level = sp.m_284548_();
        // Half-size 10. The foe stands 6 blocks south of the centre, far enough for the facing
        // tests to mean something.
        BlockPos base = buildPlatform(level, sp, 10);

        head(src, "СТЕНД «СКРЫТНОСТЬ ПРОТИВ ТАРГЕТИНГА»");
        KenshiMobBase foe = spawnHuman(level, base.m_7918_(0, 0, 6), FactionId.DUST_BANDITS, "Бандит");
        if (foe == null) {
            src.m_81352_(Component.m_237113_("§cне удалось заспавнить"));
            return 0;
        }
        foe.m_21553_(false);                                      // не агрессивен
        foe.f_21345_.m_262460_(g -> true);                        // снимаем все задачи и цели ИИ —
        foe.f_21346_.m_262460_(g -> true);                        // тихий манекен
        // The player's reputation with DUST_BANDITS is set to -100 before the measurement, and
        // nothing in this stand sets it back.
        FactionManager.get(level).setPlayerReputation(sp.m_20148_(), FactionId.DUST_BANDITS, -100);

        say(src, "§eПрисядь и держи — замер через 3 секунды");
        // The checks run 60 ticks later, the three seconds the chat line gives the player to
        // crouch.
        KenshiCommand.scheduleTask(60, () -> runStealthChecks(src, level, sp, foe));
        return 1;
    }

    private static void runStealthChecks(CommandSourceStack src, ServerLevel level,
                                         ServerPlayer sp, KenshiMobBase foe) {
        if (!foe.m_6084_()) {
            src.m_81352_(Component.m_237113_("§cбоец не дожил до замера"));
            return;
        }

        // Both preconditions return early without a verdict. The foe and the reputation stay as
        // set, and a rerun spawns a new foe.
        boolean sneaking = sp.m_6144_();
        verdict(src, sneaking, "ПРЕДУСЛОВИЕ: игрок в присяде",
            sneaking ? "крадётся" : "НЕ крадётся — стенд мерит скрытность, повтори и присядь");
        if (!sneaking) return;

        boolean survival = !sp.m_7500_() && !sp.m_5833_();
        verdict(src, survival, "ПРЕДУСЛОВИЕ: режим выживания",
            survival ? "выживание"
                     : "КРЕАТИВ/наблюдатель — скрытности в нём нет вовсе, переключись в выживание (/gamemode survival) и повтори");
        if (!survival) return;

        // Боец спиной к игроку.
        faceAwayFrom(foe, sp);
        // Detection comes from StealthHandler.hidden for this foe and player. The target is then
        // cleared and set to the player again, so the read-back shows whether that assignment held
        // in this pose.
        boolean hiddenBehind = com.alvidor.stealth.StealthHandler.hidden(foe, sp);
        foe.m_6710_(null);
        foe.m_6710_(sp);
        boolean tookWhileBehind = foe.m_5448_() == sp;

        say(src, "спиной: детекция — " + (hiddenBehind ? "§aскрыт" : "§cвиден")
            + "§r, цель взята — " + yn(tookWhileBehind));

        // Боец лицом к игроку.
        faceToward(foe, sp);
        boolean hiddenFacing = com.alvidor.stealth.StealthHandler.hidden(foe, sp);
        foe.m_6710_(null);
        foe.m_6710_(sp);
        boolean tookWhileFacing = foe.m_5448_() == sp;

        say(src, "лицом:  детекция — " + (hiddenFacing ? "§aскрыт" : "§cвиден")
            + "§r, цель взята — " + yn(tookWhileFacing));

        head(src, "ВЕРДИКТ");
        verdict(src, hiddenBehind && !hiddenFacing,
            "детекция различает спину и лицо",
            hiddenBehind ? (hiddenFacing ? "скрыт в обоих положениях — конус обзора не работает"
                                         : "спиной скрыт, лицом виден")
                         : "спиной уже виден — конус обзора не работает");
        verdict(src, !tookWhileBehind && tookWhileFacing,
            "скрытность МЕНЯЕТ исход таргетинга",
            !tookWhileBehind ? (tookWhileFacing ? "за спиной цель не берётся, лицом берётся"
                                                : "цель не берётся НИ В КАКОМ положении — мешает не скрытность, а другие ворота таргетинга")
                             : "за спиной цель всё равно взята — двери мимо скрытности");

        // Игрок бьёт бойца в спину — после этого скрытность не должна прятать.
        faceAwayFrom(foe, sp);
        foe.m_6710_(null);
        // The hit is struck while the foe faces away, using a damage source that carries the
        // player. The target is set again 5 ticks later, so the result shows whether being struck
        // overrides stealth.
        foe.m_6469_(level.m_269111_().m_269075_(sp), 1.0f);
        KenshiCommand.scheduleTask(5, () -> {
            foe.m_6710_(sp);
            boolean retaliates = foe.m_5448_() == sp;
            verdict(src, retaliates, "после СВОЕГО удара скрытность больше не прячет",
                retaliates ? "боец отвечает, стоя спиной" : "боец не отвечает тому, кто его только что ударил");
        });
    }

    /**
     * Adding 180 turns the mob to the opposite heading. The sum is not wrapped back into -180 to
     * 180.
     */
    private static void faceAwayFrom(KenshiMobBase m, ServerPlayer sp) { setFacing(m, yawToward(m, sp) + 180f); }
    private static void faceToward(KenshiMobBase m, ServerPlayer sp)  { setFacing(m, yawToward(m, sp)); }

    private static float yawToward(KenshiMobBase m, ServerPlayer sp) {
        // The yaw is atan2 of the z and x gaps, in degrees, minus 90. A player straight along +z
        // gives atan2(5, 0) = 90 and so yaw 0; a player along +x gives atan2(0, 5) = 0 and so yaw
        // -90. These are Minecraft's yaws for facing south and east.
        double dx = sp.m_20185_() - m.m_20185_();
        double dz = sp.m_20189_() - m.m_20189_();
        return (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
    }

    private static void setFacing(KenshiMobBase m, float yaw) {
        // The same yaw goes through both setters and every rotation field written here, so all of
        // them agree before StealthHandler reads the pose.
        m.m_146922_(yaw);
        m.f_19859_ = yaw;
        m.m_5618_(yaw);
        m.f_20884_ = yaw;
        m.f_20885_ = yaw;
        m.f_20886_ = yaw;
    }

    /** Стенд «завоз товара в лавку»: повторный завоз не должен затирать сданный
     *  игроком товар и кассу, а бродячий торговец должен торговать из своей сумки. */
    private static int scenarioShop(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp; try { sp = src.m_81375_(); } catch (Exception e) { return 0; }
        ServerLevel level = sp.m_284548_();
        BlockPos base = buildPlatform(level, sp, 5);

        // The chest stands on the centre of the floor. Both stockings use ShopType.MIXED.
        BlockPos chestPos = base.m_7494_();
        head(src, "СТЕНД «ЗАВОЗ ТОВАРА В ЛАВКУ»");
        level.m_7731_(chestPos, Blocks.f_50087_.m_49966_(), 3);
        if (!(level.m_7702_(chestPos) instanceof Container box)) {
            src.m_81352_(Component.m_237113_("§cне удалось поставить сундук")); return 0;
        }
        CityPlan.ShopType shopType = CityPlan.ShopType.MIXED;
        // The first stocking uses seed 4242. Only the first ten slots are counted as the shop
        // front, and an empty front ends the stand with 0.
        CityBuildingsFeature.stockChest(box, shopType, 4242L);
        int stocked = 0;
        for (int i = 0; i < 10; i++) if (!box.m_8020_(i).m_41619_()) stocked++;
        verdict(src, stocked > 0, "ПРЕДУСЛОВИЕ: лавка открылась с товаром", stocked + " слотов витрины");
        if (stocked == 0) return 0;

        final int PURSE = 12, SOLD = 3;
        // Slot 3 gets a sword standing in for goods the player sold, and slot 12 gets 64 KAT
        // standing in for the till. The restock must leave both.
        box.m_6836_(SOLD,  new ItemStack(Items.f_42388_));   // сданный игроком меч
        box.m_6836_(PURSE, new ItemStack(KenshiItems.KAT.get(), 64));
        say(src, "игрок сдал меч в слот " + SOLD + " и вложил в кассу 64 ката");

        // Повторный завоз не должен забрать сданное и сбросить кассу.
        CityBuildingsFeature.stockChest(box, shopType, 2654431531L, false, false);

        // The restock runs with a different seed and both trailing flags false. The till passes
        // only if it still holds KAT and at least 64 of it.
        boolean swordKept = box.m_8020_(SOLD).m_41720_() == Items.f_42388_;
        ItemStack purse = box.m_8020_(PURSE);
        boolean purseKept = !purse.m_41619_() && purse.m_41720_() == KenshiItems.KAT.get() && purse.m_41613_() >= 64;

        head(src, "ВЕРДИКТ — ЛАВОЧНИК (товар в сундуках)");
        verdict(src, swordKept,
                "сданный игроком товар пережил завоз",
                swordKept ? "меч на месте"
                          : "меч затёрт — торговля не обмен, а появление и исчезновение");
        verdict(src, purseKept,
                "касса лавки пережила завоз",
                purseKept ? "в кассе " + purse.m_41613_() + " катов"
                          : "касса сброшена — дорогие сделки снова невозможны");

        // Бродячий торговец: товар должен находиться в его собственной сумке.
        KenshiMobBase pedlar = spawnHuman(level, base.m_7918_(4,0,0), FactionId.TRADERS_GUILD, "Караванщик");
        if (pedlar != null) {
            // The pedlar is made a TRADER and gets two stacks in its personal inventory.
            // ShopTrade.chestsOf must then report that inventory among the containers it trades
            // from.
            pedlar.brain().setRole(BehaviorRole.TRADER);
            pedlar.getPersonalInventory().m_6836_(0, new ItemStack(Items.f_42406_, 8));
            pedlar.getPersonalInventory().m_6836_(1, new ItemStack(KenshiItems.KAT.get(), 50));
            List<ShopTrade.ShopChest> goods = ShopTrade.chestsOf(level, pedlar);
            int onHand = 0;
            // Each reported container is scanned over 27 slots. Two or more occupied slots mean
            // the goods come from the pedlar's own bag.
            for (ShopTrade.ShopChest g : goods)
                for (int i = 0; i < 27; i++) if (!g.container().m_8020_(i).m_41619_()) onHand++;

            head(src, "ВЕРДИКТ — КАРАВАНЩИК (товар при себе)");
            verdict(src, !goods.isEmpty(), "у бродячего торговца вообще есть что показать",
                    goods.isEmpty() ? "источник товара не найден — торговать не сможет"
                                    : "источник найден, занятых слотов " + onHand);
            verdict(src, onHand >= 2, "товар берётся из его собственной сумки",
                    onHand + " слотов (клал хлеб и каты)");
        }

        level.m_7471_(chestPos, false);
        return 1;
    }

    /** Стенд «что уборщик считает мусором»: на улице ставятся два одинаковых блока,
     *  обломком помечен только один — в очередь на уборку должен попасть только он. */
    private static int scenarioCleaner(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp; try { sp = src.m_81375_(); } catch (Exception e) { return 0; }
        ServerLevel level = sp.m_284548_();

        head(src, "СТЕНД «ЧТО УБОРЩИК СЧИТАЕТ МУСОРОМ»");
        CitySites.City city = Territories.cityAt(level,
                sp.m_20183_().m_123341_(), sp.m_20183_().m_123343_());
        if (city == null) {
            src.m_81352_(Component.m_237113_("§cстенд надо запускать НА территории города"));
            return 0;
        }
        CityData cd = CityData.get(level);
        // Same corner key as in scenarioCityPlan. The plan is rebuilt from the world seed so that
        // zones and lots match the city's layout.
        BlockPos origin = new BlockPos(city.cx() - city.radius(), city.flatY(), city.cz() - city.radius());
        long cityLong = origin.m_121878_();
        CityPlan plan = CityPlan.of(city, level.m_7328_());

        // Ищем по расширяющимся кольцам вокруг игрока клетку улицы или площади вне участков.
        BlockPos street = null;
        // Searches square rings around the player, r from 1 to 24. A cell is on ring r when its
        // larger offset equals r, so ring 1 holds 8 cells and ring 2 holds 16. The first street or
        // plaza cell outside any lot wins, at the city's flat y plus the plan relief there.
        for (int r = 1; r <= 24 && street == null; r++)
            for (int dx = -r; dx <= r && street == null; dx++)
            for (int dz = -r; dz <= r; dz++) {
                if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                int x = sp.m_20183_().m_123341_() + dx, z = sp.m_20183_().m_123343_() + dz;
                CityPlan.Zone zone = plan.zoneAt(x, z);
                if ((zone == CityPlan.Zone.STREET || zone == CityPlan.Zone.PLAZA)
                        && plan.lotAt(x, z) == null) {
                    street = new BlockPos(x, city.flatY() + plan.relief(x, z), z);
                    // break leaves only the dz loop. The street == null conditions on the r and dx
                    // loops stop the rest of the search.
                    break;
                }
            }
        verdict(src, street != null,
                "ПРЕДУСЛОВИЕ: рядом нашлась колонка улицы — её уборщик действительно обходит",
                street == null ? "улицы рядом нет, отойди ближе к дороге и повтори"
                               : "улица в " + street.m_123344_());
        if (street == null) return 0;

        // Both test blocks sit one block above street level. The rubble moves to x -1 when x +1
        // falls inside a lot.
        BlockPos innocent = street.m_7494_();
        BlockPos rubbish  = street.m_7918_(1, 1, 0);
        if (plan.lotAt(rubbish.m_123341_(), rubbish.m_123343_()) != null)
            rubbish = street.m_7918_(-1, 1, 0);
        level.m_7731_(innocent, Blocks.f_50470_.m_49966_(), 3);
        level.m_7731_(rubbish,  Blocks.f_50470_.m_49966_(), 3);
        // Only the second position is marked through SiegeDamageData.debugMarkRubble. The two
        // blocks are otherwise the same state.
        SiegeDamageData.get(level).debugMarkRubble(rubbish);
        say(src, "поставлены два одинаковых блока; обломком помечен только " + rubbish.m_123344_());

        // Очищаем очередь города и проводим один проход сканирования.
        for (PendingDamage d : cd.getDamagesCopy(cityLong)) cd.removeDamage(cityLong, d.pos);
        CityCitizenDirector.debugScanOnce(level, city, cd, cityLong);
        boolean innocentQueued = false, rubbishQueued = false;
        // The queue was emptied before the scan, so any match here was queued by this very scan.
        for (PendingDamage d : cd.getDamagesCopy(cityLong)) {
            if (d.pos.equals(innocent)) innocentQueued = true;
            if (d.pos.equals(rubbish))  rubbishQueued  = true;
        }

        head(src, "ВЕРДИКТ");
        verdict(src, !innocentQueued,
                "незнакомый блок НЕ считается мусором",
                innocentQueued ? "поставлен в очередь на снос — правило всё ещё перевёрнуто"
                               : "оставлен в покое");
        verdict(src, rubbishQueued,
                "настоящий обломок в очередь на уборку попал",
                rubbishQueued ? "попал" : "не попал — бригада не уберёт даже реальный завал");

        level.m_7471_(innocent, false);
        level.m_7471_(rubbish,  false);
        return 1;
    }

    /** Стенд «работает ли откуп»: подкуп должен поднять и репутацию у фракции,
     *  и терпимость её городов. */
    private static int scenarioBribe(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp; try { sp = src.m_81375_(); } catch (Exception e) { return 0; }
        ServerLevel level = sp.m_284548_();

        head(src, "СТЕНД «РАБОТАЕТ ЛИ ОТКУП»");
        FactionId fid = FactionId.HOLY_NATION;
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) { src.m_81352_(Component.m_237113_("§cбиом-сорс не активен")); return 0; }
        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(
                bs.getSeedOffset(), bs.getIslandScale());
        // Первый город, которым сейчас владеет фракция.
        CitySites.City probe = null;
        // Takes the first named city whose current owner maps to HOLY_NATION. Without one, the
        // stand cannot measure city tolerance and stops.
        for (CitySites.City c : CitySites.named(level.m_7328_(), tdf))
            if (CityOwnership.currentFaction(level, c).toFactionId() == fid) { probe = c; break; }
        verdict(src, probe != null, "ПРЕДУСЛОВИЕ: у фракции есть хотя бы один город",
                probe == null ? "городов фракции не найдено — мерить нечего" : probe.name());
        if (probe == null) return 0;

        CityData cd = CityData.get(level);
        FactionManager fm = FactionManager.get(level);
        long cityLong = new BlockPos(
                probe.cx() - probe.radius(), probe.flatY(), probe.cz() - probe.radius()).m_121878_();
        // Исходное состояние: враждебная репутация и пониженная терпимость города.
        fm.setPlayerReputation(sp.m_20148_(), fid, -40);
        // decreaseTolerance gets the current tolerance minus 10 as its last argument. The stand
        // then reads the tolerance again instead of assuming the result.
        cd.decreaseTolerance(cityLong, sp.m_20148_(),
                cd.getTolerance(cityLong, sp.m_20148_()) - 10);
        int repBefore = fm.getPlayerReputation(sp.m_20148_(), fid);
        int tolBefore = cd.getTolerance(cityLong, sp.m_20148_());
        say(src, "до подкупа: репутация " + repBefore + ", терпимость " + probe.name() + " = " + tolBefore);

        final int POINTS = 10;
        // The bribe is replayed as its two parts with the same 10 points: the reputation change on
        // FactionManager, and FactionBribePacket.liftCityTolerance, which returns how many cities
        // it touched.
        fm.changePlayerReputation(sp.m_20148_(), fid, POINTS);
        int cities = FactionBribePacket.liftCityTolerance(sp, fid, POINTS);
        int repAfter = fm.getPlayerReputation(sp.m_20148_(), fid);
        int tolAfter = cd.getTolerance(cityLong, sp.m_20148_());
        say(src, "после: репутация " + repAfter + ", терпимость " + tolAfter
                + ", городов затронуто " + cities);

        head(src, "ВЕРДИКТ");
        verdict(src, repAfter > repBefore, "репутация выросла", repBefore + " → " + repAfter);
        verdict(src, cities > 0, "подкуп дошёл до городов фракции",
                cities > 0 ? cities + " городов" : "НОЛЬ — деньги не доходят до тех, кто бьёт");
        verdict(src, tolAfter > tolBefore,
                "терпимость города выросла — именно по ней жители решают, бить или нет",
                tolBefore + " → " + tolAfter);
        return 1;
    }

    // ── «ПАЧКА ИЗ ПЯТИ» ───────────────────────────────────────────────────────

    private static int scenarioBatch(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp;
        try {
            sp = src.m_81375_();
        } catch (Exception e) {
            return 0;
        }
        ServerLevel level = sp.m_284548_();
        BlockPos base = buildPlatform(level, sp, 8);

        head(src, "СТЕНД «ПАЧКА ИЗ ПЯТИ»");
        // The five checks run in this order within the same tick, each with its own header and
        // verdicts, and a skip in one does not stop the rest. Only checkStarvingFetch schedules a
        // follow-up.
        checkWildFaction(src, level, sp);
        checkGateCarve(src, level, sp);
        checkProneHitbox(src, level, base);
        checkLitter(src, level, sp, base);
        checkStarvingFetch(src, level, base);
        return 1;
    }

    // 1. Фракция дикой группы должна совпадать с владельцем земли в точке.
    private static void checkWildFaction(CommandSourceStack src, ServerLevel level, ServerPlayer sp) {
        head(src, "1. ФРАКЦИЯ ДИКОЙ ГРУППЫ");
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) {
            say(src, "§7биом-сорс не активен — пропуск");
            return;
        }
        KenshiTerrainDensityFunction tdf =
                new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        int holy = 0;
        int matched = 0;
        int checked = 0;
        // 24 probe points on a 6 by 4 grid, 600 blocks apart: x offsets run from -1500 to 1500 and
        // z offsets from -1500 to 300. i = 23 gives x +1500, z +300.
        for (int i = 0; i < 24; i++) {
            int x = sp.m_20183_().m_123341_() + (i % 6) * 600 - 1500;
            int z = sp.m_20183_().m_123343_() + (i / 6) * 600 - 1500;
            WorldFaction owner = FactionTerritory.ownerAt(level, tdf, x, z);
            FactionId got = SpawnDirector.wildFactionAt(level, tdf, x, z);
            checked++;
            if (got == FactionId.HOLY_NATION) holy++;
            // A point with no owner, or one whose owner maps to NONE, is expected to get the
            // WILDERNESS faction.
            FactionId expect = (owner != null && owner.toFactionId() != FactionId.NONE)
                    ? owner.toFactionId() : WorldFaction.WILDERNESS.toFactionId();
            if (got == expect) matched++;
        }
        say(src, "точек " + checked + ", Святой Нации досталось " + holy);
        verdict(src, matched == checked,
                "фракция берётся у ЗЕМЛИ, а не у расы",
                matched + " из " + checked + " совпало с владельцем территории");
        // The spread verdict passes as soon as one point out of 24 is not HOLY_NATION. The printed
        // share is an integer percentage, with checked clamped to at least 1.
        verdict(src, holy < checked,
                "Святая Нация больше не разлита по всей карте",
                holy == checked ? "все точки — Святая Нация, как и было"
                        : "её доля " + (holy * 100 / Math.max(1, checked)) + "%");
    }

    // 2. Колонки створа ворот в прогруженных чанках не должны быть перекрыты блоками.
    private static void checkGateCarve(CommandSourceStack src, ServerLevel level, ServerPlayer sp) {
        head(src, "2. ВОРОТА НЕ ЗАМУРОВАНЫ");
        // проверяем тот город, в котором стоишь
        CitySites.City city = Territories.cityAt(level, sp.m_20183_().m_123341_(), sp.m_20183_().m_123343_());
        if (city == null) {
            say(src, "§7встань в городе — проверка смотрит его ворота");
            return;
        }
        CityPlan plan = CityPlan.of(city, level.m_7328_());
        int baseY = city.flatY();
        int gateCols = 0;
        int blockedCols = 0;
        int loadedCols = 0;
        // Scans a square two blocks wider than the city radius on each side and counts only cells
        // the plan marks as GATE.
        int rr = city.radius() + 2;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (int x = city.cx() - rr; x <= city.cx() + rr; x++) {
            for (int z = city.cz() - rr; z <= city.cz() + rr; z++) {
                if (plan.zoneAt(x, z) != CityPlan.Zone.GATE) continue;
                gateCols++;
                // смотрим только прогруженные колонки
                if (!LoadedChunks.chunk(level, x >> 4, z >> 4)) continue;
                loadedCols++;
                // Five blocks above the flat city level are probed in each column. The first
                // non-air block for which m_60838_ returns true marks the column blocked and ends
                // it, so each column counts at most once.
                for (int y = baseY + 1; y <= baseY + 5; y++) {
                    mp.m_122178_(x, y, z);
                    BlockState st = level.m_8055_(mp);
                    if (!st.m_60795_() && st.m_60838_(level, mp)) {
                        blockedCols++;
                        break;
                    }
                }
            }
        }
        say(src, "город " + city.name() + ": колонок створа " + gateCols
                + ", прогружено " + loadedCols + ", перекрыто блоками " + blockedCols);
        // без прогруженных колонок «0 перекрытых» ничего не значит
        verdict(src, loadedCols > 0,
                "ПРЕДУСЛОВИЕ: створ ворот прогружен — есть что смотреть",
                loadedCols > 0 ? loadedCols + " колонок" : "ворота вне прогрузки, подойди к ним");
        verdict(src, blockedCols == 0,
                "проезд ворот свободен",
                blockedCols == 0
                        ? "свободен"
                        : blockedCols + " колонок перекрыто — бригада разберёт их за проход структурной сверки, подожди у ворот и повтори");
    }

    // 3. Сбитого у стены не должно оставить внутри блока.
    private static void checkProneHitbox(CommandSourceStack src, ServerLevel level, BlockPos base) {
        head(src, "3. ЛЕЖАЧИЙ НЕ В СТЕНЕ");
        // The wall is three blocks wide, z -1 to 1, and two high, standing right next to the block
        // where the mob is spawned. The knocked-out body therefore lies against it.
        BlockPos wall = base.m_7918_(3, 1, 0);
        for (int dy = 1; dy <= 2; dy++) {
            for (int dz = -1; dz <= 1; dz++) {
                level.m_7731_(wall.m_7918_(0, dy - 1, dz), Blocks.f_50470_.m_49966_(), 3);
            }
        }
        KenshiMobBase m = spawnHuman(level, base.m_7918_(2, 0, 0), FactionId.DUST_BANDITS, "У стены");
        if (m == null) {
            say(src, "§cне заспавнился");
            return;
        }
        // Only the goal selector is emptied before the knock-out. stuck is read at once, with no
        // ticks passed since knockOut.
        m.f_21345_.m_262460_(g -> true);
        knockOut(m);
        boolean stuck = !level.m_45756_(m, m.m_20191_());
        say(src, "ширина лежачей коробки " + String.format(Locale.ROOT, "%.2f",
                m.m_20191_().m_82362_()) + ", в блоке: " + yn(stuck));
        verdict(src, !stuck,
                "сбитого вытолкнуло из стены",
                stuck
                        ? "лежит внутри блока — удушья у лежачих нет, он там и останется"
                        : "лежит свободно");
    }

    // 4. Что житель считает мусором.
    private static void checkLitter(CommandSourceStack src, ServerLevel level, ServerPlayer sp, BlockPos base) {
        head(src, "4. ПОНЯТИЕ МУСОРА");
        KenshiMobBase citizen = spawnHuman(level, base.m_7918_(-3, 0, 0), FactionId.TRADERS_GUILD, "Житель");
        if (citizen == null) {
            say(src, "§cне заспавнился");
            return;
        }
        // свежее — из-под руки игрока
        ItemEntity fresh = new ItemEntity(level, base.m_123341_(), base.m_123342_() + 1, base.m_123343_(),
                new ItemStack(Items.f_42416_));
        // The fresh item carries the player's UUID through m_32052_, and the dropped one carries
        // none. Both hold the same item, so only that mark can tell them apart for isLitter.
        fresh.m_32052_(sp.m_20148_());
        level.m_7967_(fresh);
        // без бросившего — настоящий хлам
        ItemEntity dropped = new ItemEntity(level, base.m_123341_() + 1, base.m_123342_() + 1, base.m_123343_(),
                new ItemStack(Items.f_42416_));
        level.m_7967_(dropped);

        boolean freshIsLitter = citizen.isLitter(fresh);
        boolean loneIsLitter = citizen.isLitter(dropped);
        verdict(src, !freshIsLitter,
                "только что брошенное игроком — НЕ мусор",
                freshIsLitter
                        ? "житель заберёт вещь, которую ты положил секунду назад"
                        : "не тронет");
        verdict(src, loneIsLitter,
                "выпавшее само — мусор, его убирают",
                loneIsLitter ? "уберёт" : "не уберёт даже настоящий хлам");
        fresh.m_146870_();
        dropped.m_146870_();
    }

    // 5. Истощённый ест, даже имея цель.
    private static void checkStarvingFetch(CommandSourceStack src, ServerLevel level, BlockPos base) {
        head(src, "5. ИСТОЩЁННЫЙ С ЦЕЛЬЮ ЕСТ");
        KenshiMobBase m = spawnHuman(level, base.m_7918_(0, 0, -1), FactionId.TRADERS_GUILD, "Голодный");
        if (m == null) {
            say(src, "§cне заспавнился");
            return;
        }
        // The inventory is cleared first, so the four-item stack in slot 0 is the only food
        // available. hunger.decay(100) then drives hunger down, and an enemy target is set so the
        // check covers eating while a target is held.
        m.getPersonalInventory().m_6211_();
        m.getPersonalInventory().m_6836_(0, new ItemStack(Items.f_42406_, 4)); // хлеб в кармане
        m.hunger.decay(100f); // довести до истощения
        KenshiMobBase enemy = spawnHuman(level, base.m_7918_(0, 0, 4), FactionId.DUST_BANDITS, "Цель");
        if (enemy != null) m.m_6710_(enemy);
        float before = m.hunger.value();
        say(src, "голод " + String.format(Locale.ROOT, "%.0f", before) + ", хлеб в кармане, цель есть: " + yn(m.m_5448_() != null));
        // Hunger is read again 100 ticks later. Any rise over the value before counts as having
        // eaten.
        KenshiCommand.scheduleTask(100, () -> {
            float after = m.hunger.value();
            verdict(src, after > before,
                    "истощённый поел, несмотря на цель",
                    after > before
                            ? "голод "
                            + String.format(Locale.ROOT, "%.0f", before) + " → "
                            + String.format(Locale.ROOT, "%.0f", after)
                            : "не притронулся к еде — гейт цели всё ещё держит");
        });
    }

    /**
     * Шесть бойцов получают режущий или дробящий удар при включённом
     * FORCE_AMPUTATION. Проверяет, что конечность реально ОТОРВАЛАСЬ
     * (появился SeveredLimbEntity) и что боец при этом остался жив.
     */
    private static int scenarioAmputation(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp;
        try {
            sp = src.m_81375_();
        } catch (Exception e) {
            return 0;
        }
        ServerLevel level = sp.m_284548_();
        BlockPos base = buildPlatform(level, sp, 6);

        head(src, "СТЕНД «ЧАСТОЕ РАСЧЛЕНЕНИЕ»");

        // The global flag is saved and forced on. The finally block puts the saved value back even
        // if a step throws, so the forced mode never outlives this stand.
        boolean saved = LimbDamageHandler.FORCE_AMPUTATION;
        LimbDamageHandler.FORCE_AMPUTATION = true;

        try {
            int cutLost = 0, bluntLost = 0, killed = 0;
            final int N = 6;
            AABB box = new AABB(base).m_82400_(24);
            // Severed limbs already inside the box are counted first, so spawned covers only the
            // limbs dropped during this run.
            int limbsBefore = level.m_45976_(SeveredLimbEntity.class, box).size();

            for (int i = 0; i < N; i++) {
                // Even indices get the player-sourced cutting hit and odd ones the blunt hit. With
                // N = 6, fighters 0, 2 and 4 are cut and 1, 3 and 5 are blunt, standing at x
                // offsets -3 to 2.
                boolean cut = (i % 2 == 0);
                KenshiMobBase m = spawnHuman(level, base.m_7918_(i - N / 2, 0, 2),
                        FactionId.DUST_BANDITS,
                        (cut ? "Клинок-" : "Дубина-") + i);
                if (m == null) continue;

                m.f_21345_.m_262460_(g -> true);

                // Режущий — удар от игрока, дробящий — удар моба.
                DamageSource srcDmg = cut
                        ? level.m_269111_().m_269075_(sp)
                        : level.m_269111_().m_269333_(m);

                // An 8-point hit through the normal hurt call. Amputation and death are read right
                // after it, in the same tick.
                m.m_6469_(srcDmg, 8.0f);

                // Считаем по ампутациям, а не по здоровью конечностей.
                boolean lost = false;
                // Only LimbType values marked isLimb are counted, and a fighter counts once
                // however many limbs it lost.
                for (LimbType lt : LimbType.values()) {
                    if (lt.isLimb && m.getLimbs().isAmputated(lt)) {
                        lost = true;
                        break;
                    }
                }
                if (lost) {
                    if (cut) cutLost++; else bluntLost++;
                }
                if (!m.m_6084_()) killed++;
            }

            int spawned = level.m_45976_(SeveredLimbEntity.class, box).size() - limbsBefore;

            say(src, "бойцов " + N + ": режущим оторвано " + cutLost + " из " + (N / 2)
                    + ", дробящим " + bluntLost + " из " + (N / 2));
            say(src, "конечностей выпало в мир: " + spawned + ", убито на месте: " + killed);

            head(src, "ВЕРДИКТ");
            verdict(src, cutLost == N / 2,
                    "режущий удар отрывает конечность в этом режиме",
                    cutLost + " из " + (N / 2));
            verdict(src, bluntLost == N / 2,
                    "дробящий тоже отрывает — через переполнение в режущую рану",
                    bluntLost == N / 2 ? "все" : bluntLost + " из " + (N / 2) + " — дубиной ничего не оторвать");
            // spawned may be larger than the amputation count, because one fighter can lose
            // several limbs but is counted once.
            verdict(src, spawned >= cutLost + bluntLost,
                    "оторванная конечность выпадает в мир",
                    spawned + " штук на " + (cutLost + bluntLost) + " ампутаций");
            verdict(src, killed == 0,
                    "потеря конечности НЕ убивает на месте",
                    killed == 0 ? "все живы" : killed + " умерли — расчленения игрок не увидит");

        } finally {
            LimbDamageHandler.FORCE_AMPUTATION = saved;
            say(src, "§7режим возвращён в исходное состояние: " + (saved ? "вкл" : "выкл"));
        }

        // Затем обычный путь, уже без форсирования.
        checkNaturalAmputation(src, level, base);
        return 1;
    }

    /**
     * Проверяет обычный путь отсечения конечности: до порога она держится,
     * за порогом отсекается, а боец остаётся жив.
     */
    private static void checkNaturalAmputation(CommandSourceStack src, ServerLevel level, BlockPos base) {
        head(src, "ОБЫЧНЫЙ ПУТЬ (режим выключен)");

        // Runs after the finally block, so the forced mode is already back to its saved value for
        // this subject.
        KenshiMobBase m = spawnHuman(level, base.m_7918_(0, 0, -3), FactionId.DUST_BANDITS, "Подопытный");
        if (m == null) {
            src.m_81352_(Component.m_237113_("§cне заспавнился"));
            return;
        }
        m.f_21345_.m_262460_(g -> true);

        LimbType lt = LimbType.LEFT_ARM;
        LimbHealthData limbs = m.getLimbs();

        // Доводим руку до порога отсечения минус 2.
        float max = limbs.getMaxHp(lt);
        // Damage is sized from the limb's own numbers. With hp 40 and a sever threshold of 10,
        // toThreshold is 30; the first hit of 28 leaves 12, two above the threshold, and the
        // second hit of 4 takes it to 8, two below.
        float toThreshold = limbs.getHp(lt) - limbs.severThreshold(lt);
        limbs.damageLimb(lt, toThreshold - 2.0F, true, 0);
        m.setLimbs(limbs);

        boolean earlyLoss = m.getLimbs().isAmputated(lt);
        say(src, "рука: запас " + String.format(java.util.Locale.ROOT, "%.0f", max)
                + ", нанесено до порога минус 2 — оторвана: " + yn(earlyLoss));

        verdict(src, !earlyLoss,
                "до порога конечность держится",
                earlyLoss
                        ? "отвалилась РАНЬШЕ порога — руки будут отлетать от царапин"
                        : "держится, как и должна");

        // Добиваем за порог.
        LimbHealthData l2 = m.getLimbs();
        l2.damageLimb(lt, 4.0F, true, 0);
        m.setLimbs(l2);
        boolean lost = m.getLimbs().isAmputated(lt);
        verdict(src, lost,
                "за порогом конечность отсекается",
                lost ? "отсечена"
                        : "не отсеклась даже за порогом — расчленения в обычной игре нет");

        verdict(src, m.m_6084_(),
                "боец пережил потерю руки",
                m.m_6084_() ? "жив" : "умер — потеря конечности не должна убивать сама по себе");
    }

    /**
     * Проверяет удержание марша: без него урон проходит, с ним отменяется,
     * а без подтверждения колонной удержание истекает само.
     */
    private static int scenarioMarching(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp;
        try {
            sp = src.m_81375_();
        } catch (Exception e) {
            return 0;
        }
        ServerLevel level = sp.m_284548_();
        BlockPos base = buildPlatform(level, sp, 4);
        KenshiMobBase m = spawnHuman(level, base.m_7918_(0, 0, 0), FactionId.DUST_BANDITS, "КОЛОННА");
        if (m == null) {
            return 0;
        }

        head(src, "СТЕНД «УДЕРЖАНИЕ МАРША»");
        say(src, "§7мерим по СУММЕ здоровья всех зон: удар выбирает зону случайно из семи,");
        say(src, "§7а ванильное HP у нас декорация и для замера не годится вовсе");

        // mark[0] — здоровье тела на момент предыдущего замера.
        float[] mark = new float[1];

        // Tick 5 samples the body sum and deals 12 damage, and tick 10 reads the result. The
        // one-cell array lets the scheduled lambdas share and update the sample, because captured
        // locals must stay effectively final.
        KenshiCommand.scheduleTask(5, () -> {
            mark[0] = bodyHp(m);
            m.m_6469_(m.m_269291_().m_269264_(), 12.0F);
        });

        KenshiCommand.scheduleTask(10, () -> {
            float now = bodyHp(m);
            boolean hurt = now < mark[0] - HIT_EPS;
            say(src, String.format(Locale.ROOT,
                    "1) обычный боец: тело %.1f → %.1f (%+.1f)",
                    mark[0], now, now - mark[0]));
            verdict(src, hurt,
                    "ПРЕДУСЛОВИЕ: без марша урон проходит",
                    hurt ? "прошёл" : "НЕ прошёл — стенд мерит не то, дальше смотреть бессмысленно");
            mark[0] = now;
            // markMarching gets the current game time. Nothing confirms the march afterwards, so
            // the hold is left to run out.
            m.markMarching(level.m_46467_());
            say(src, "§7— поставлено удержание марша, колонна его больше НЕ подтверждает —");
        });

        KenshiCommand.scheduleTask(35, () -> m.m_6469_(m.m_269291_().m_269264_(), 12.0F));

        KenshiCommand.scheduleTask(40, () -> {
            float now = bodyHp(m);
            // blocked allows a drop of up to HIT_EPS, so the hit counts as cancelled when the sum
            // falls by 1.0 or less.
            boolean blocked = now >= mark[0] - HIT_EPS;
            say(src, String.format(Locale.ROOT,
                    "2) в марше: тело %.1f → %.1f (%+.1f), marching %s",
                    mark[0], now, now - mark[0], yn(m.marching)));
            verdict(src, blocked,
                    "ПРЕДУСЛОВИЕ: удержание марша реально защищает",
                    blocked ? "урон отменён" : "урон прошёл — значит и защищать было нечему");
            mark[0] = now;
        });

        // At tick 115 the marching field must already be false. Another 12-point hit follows,
        // measured at tick 125 against the sample stored at tick 40.
        KenshiCommand.scheduleTask(115, () -> {
            boolean expired = !m.marching;
            say(src, "3) через 80 тиков без подтверждения: marching " + yn(m.marching));
            verdict(src, expired,
                    "удержание истекло само — колонна перестала подтверждать",
                    expired ? "истекло" : "боец остался неуязвим навсегда");
            m.m_6469_(m.m_269291_().m_269264_(), 12.0F);
        });

        KenshiCommand.scheduleTask(125, () -> {
            float now = bodyHp(m);
            boolean hurt = now < mark[0] - HIT_EPS;
            say(src, String.format(Locale.ROOT,
                    "4) после истечения: тело %.1f → %.1f (%+.1f)",
                    mark[0], now, now - mark[0]));
            head(src, "ВЕРДИКТ");
            verdict(src, hurt,
                    "боец снова уязвим — брошенная колонна не оставляет бессмертных",
                    hurt ? "урон снова проходит" : "урон по-прежнему отменяется");
        });
        return 1;
    }

    /**
     * Spawns a single test subject, hits it three times and then with a blow
     * of one and a half times its maximum health, and reports whether it
     * survived and whether its vanilla health came back to full.
     */
    private static int scenarioHealback(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp;
        try { sp = src.m_81375_(); } catch (Exception e) { return 0; }
        ServerLevel level = sp.m_284548_();

        BlockPos base = buildPlatform(level, sp, 4);
        KenshiMobBase subject = spawnHuman(level, base.m_7918_(0, 0, 0),
                FactionId.DUST_BANDITS, "ПОДОПЫТНЫЙ");
        if (subject == null) return 0;

        final float max = subject.m_21233_();  // max health
        head(src, "СТЕНД «ВОЗВРАТ ЗДОРОВЬЯ»  —  максимум "
                + String.format(Locale.ROOT, "%.1f", max));
        say(src, "§7модель: недостача обязана равняться самому крупному полученному удару");
        say(src, "§7после правки ванильное HP обязано ОСТАВАТЬСЯ полным после любого боевого удара");

        // Each hit is expected to leave vanilla health at the maximum.
        hitAndReport(src, subject, 15.0f, "первый удар 15",  max,  4);
        hitAndReport(src, subject, 15.0f, "второй удар 15", max, 12);
        hitAndReport(src, subject, 30.0f, "третий удар 30", max, 20);

        // The last blow is 1.5 times the maximum, so a maximum of 20 gives 30. The earlier hits
        // land at ticks 4, 12 and 20; this one lands at tick 28, and the result is read at tick
        // 36.
        final float lethal = max * 1.5f;
        KenshiCommand.scheduleTask(28, () -> {
            say(src, String.format(Locale.ROOT,
                    "§eудар %.0f — В ПОЛТОРА РАЗА БОЛЬШЕ МАКСИМУМА ЗДОРОВЬЯ§r", lethal));
            subject.m_6469_(subject.m_269291_().m_269264_(), lethal);
        });

        KenshiCommand.scheduleTask(36, () -> {
            // Alive needs the first liveness call to return true and m_21224_ to return false.
            // pinned also requires alive, so a dead subject fails both verdicts.
            boolean alive = subject.m_6084_() && !subject.m_21224_();
            float deficit = max - subject.m_21223_();
            // less than half a point missing counts as full
            boolean pinned = alive && deficit < 0.5f;
            LimbHealthData limbs = subject.getLimbs();

            say(src, String.format(Locale.ROOT,
                    "после смертельного по ванили удара: жив %s, HP %.1f/%.1f, конечности %s",
                    alive ? "§aда§r" : "§cНЕТ§r", subject.m_21223_(), max,
                    limbs.isDead() ? "§cмертвы§r" : "§aцелы§r"));

            head(src, "ВЕРДИКТ");
            verdict(src, alive,
                    "удар больше максимума HP НЕ убивает — смерть решают только конечности",
                    alive ? "боец жив, система конечностей осталась единственным арбитром"
                          : "боец умер ванильной смертью с целыми конечностями — корень НЕ починен");
            verdict(src, pinned,
                    "ванильное HP возвращается полностью — оно декорация",
                    pinned ? "возвращено, недостачи нет"
                            : String.format(Locale.ROOT, "недостача %.1f осталась", deficit));
        });
        return 1;
    }

    private static void hitAndReport(CommandSourceStack src, KenshiMobBase m,
                                     float dmg, String label, float predicted, int atTick) {
        KenshiCommand.scheduleTask(atTick, () -> {
            m.m_6469_(m.m_269291_().m_269264_(), dmg);
            float now = m.m_21223_();
            // match means within 1.0 of predicted. The line is printed in both cases, green for a
            // match and red otherwise.
            boolean match = Math.abs(now - predicted) < 1.0f;
            say(src, String.format(Locale.ROOT,
                    "%s  §7ожидалось§r %.1f  §7факт§r %.1f  %s",
                    label, predicted, now, match ? "§aсовпало" : "§cразошлось"));
        });
    }

    /**
     * Spawns one of the player's fighters next to a fighter of the given
     * faction, prints the numbers the disposition is decided by, and watches
     * whether either of them picks a target on its own.
     */
    private static int scenarioNeutral(CommandContext<CommandSourceStack> ctx, String factionName) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp;
        try { sp = src.m_81375_(); } catch (Exception e) { return 0; }
        ServerLevel level = sp.m_284548_();

        FactionId other;
        // Names match regardless of case because the argument is upper-cased. An unknown name
        // prints an error and returns 0 before anything is built.
        try { other = FactionId.valueOf(factionName.toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException e) {
            src.m_81352_(Component.m_237113_("§cнет такой фракции: " + factionName));
            return 0;
        }

        BlockPos base = buildPlatform(level, sp, 7);
        KenshiMobBase mine    = spawnHuman(level, base.m_7918_(-3, 0, 0), FactionId.PLAYER, "МОЙ БОЕЦ");
        KenshiMobBase them    = spawnHuman(level, base.m_7918_( 3, 0, 0), other,            "НЕЙТРАЛ");
        if (mine == null || them == null) return 0;

        // The fighter belongs to the calling player, so the owner's reputation applies.
        mine.setOwnerUUID(sp.m_20148_());

        FactionManager fm = FactionManager.get(level);
        head(src, "СТЕНД «КОГО БЬЁТ»  —  мой боец против " + other.displayName());

        say(src, "§7что говорят числа, по которым принимается решение:");
        // The relation, the owner's personal reputation and DispositionResolver in both directions
        // are printed once, before either fighter has ticked.
        say(src, "  отношение фракций PLAYER↔" + other.name() + ": §e"
                + fm.getRelation(FactionId.PLAYER, other));
        say(src, "  личная репутация владельца с " + other.name() + ": §e"
                + fm.getPlayerReputation(sp.m_20148_(), other));
        say(src, "  резолвер мой→нейтрал: §e" + DispositionResolver.resolve(mine, them));
        say(src, "  резолвер нейтрал→мой: §e" + DispositionResolver.resolve(them, mine));

        // Report both fighters' current targets at several moments.
        for (int t : new int[]{40, 100, 200, 400}) {
            KenshiCommand.scheduleTask(t, () -> {
                String a = mine.m_5448_() == null ? "никого" : mine.m_5448_().m_7755_().getString();
                String b = them.m_5448_() == null ? "никого" : them.m_5448_().m_7755_().getString();
                say(src, "§e" + t + " тик§r  мой целится в §f" + a + "§r, нейтрал в §f" + b);
            });
        }
        KenshiCommand.scheduleTask(420, () -> {
            // Peace means neither fighter has a target at tick 420, 20 ticks after the last
            // snapshot.
            boolean peace = mine.m_5448_() == null && them.m_5448_() == null;
            head(src, "ВЕРДИКТ");
            verdict(src, peace,
                    "оба стоят мирно — фракции не воюют",
                    peace ? "мирно" : "драка началась сама, без приказа и без удара");
        });

        return 1;
    }

    /**
     * Runs the given number of random ENEMY_KILLED events between factions,
     * with a cooldown every ten rounds, compares the number of hostile pairs
     * before and after, and then restores the relations from the snapshot.
     */
    private static int scenarioDiplomacy(CommandContext<CommandSourceStack> ctx, int rounds) {
        CommandSourceStack src = ctx.getSource();
        // Uses the source's level rather than a player's, so unlike the other stands this one runs
        // without a player.
        ServerLevel level = src.m_81372_();
        FactionManager fm = FactionManager.get(level);

        // The pool leaves out NONE, PLAYER and every faction whose attacksEverything is true.
        List<FactionId> real = new ArrayList<>();
        for (FactionId f : FactionId.values())
            if (f != FactionId.NONE && f != FactionId.PLAYER && !f.attacksEverything())
                real.add(f);

        head(src, "ДИПЛОМАТИЯ В УСКОРЕННОМ ТЕМПЕ  —  " + rounds + " раундов, "
                + real.size() + " фракций");

        int hostileBefore = countHostilePairs(fm, real);
        say(src, "враждебных пар до прогона: §e" + hostileBefore + "§r из " + pairCount(real.size()));

        // Snapshot of the relation table, restored after the run.
        int n = real.size();
        // The full n by n table is copied before any event, so the restore can read the starting
        // values.
        int[][] before = new int[n][n];
        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++)
                before[i][j] = fm.getRelation(real.get(i), real.get(j));

        RandomSource rng = level.m_213780_();
        int events = 0;
        for (int r = 0; r < rounds; r++) {
            // Both sides are drawn independently, so some rounds pick one faction twice and are
            // skipped. events counts only the rounds that fired.
            FactionId a = real.get(rng.m_188503_(real.size()));
            FactionId b = real.get(rng.m_188503_(real.size()));
            if (a != b) {
                fm.applySquadEvent(a, b, SquadEventType.ENEMY_KILLED);
                events++;
            }
            // The cooldown runs on rounds 0, 10, 20 and so on, including the very first: 200
            // rounds give 20 cooldowns, and 1 round gives one.
            if (r % 10 == 0) fm.weeklyCooldown();
        }

        int hostileAfter = countHostilePairs(fm, real);
        say(src, "враждебных пар после:      §e" + hostileAfter + "§r  (событий: " + events + ")");

        // Each unordered pair with i < j gets one setRelation call, which covers the same pairs
        // countHostilePairs looks at.
        for (int i = 0; i < n; i++)
            for (int j = i + 1; j < n; j++)
                fm.setRelation(real.get(i), real.get(j), before[i][j]);

        int restored = countHostilePairs(fm, real);
        say(src, "§7мир возвращён к снимку до прогона: враждебных пар снова " + restored
                + (restored == hostileBefore ? " — совпало"
                        : " §c— НЕ совпало, проверь восстановление"));

        head(src, "ПОВОДЫ ИЗМЕНИТЬ ОТНОШЕНИЯ");
        // Lists every SquadEventType with its signed relation delta. The word beside it follows
        // the test delta > 0.
        for (SquadEventType t : SquadEventType.values()) {
            boolean positive = t.getRelationDelta() > 0;
            say(src, String.format(Locale.ROOT, "  %-16s %+d  %s", t.name(), t.getRelationDelta(),
                    positive ? "§aулучшает§r" : "§cухудшает§r"));
        }

        head(src, "ВЕРДИКТ");
        boolean improved = hostileAfter <= hostileBefore;
        verdict(src, improved,
                "мир способен и мириться, и воевать",
                improved
                    ? "число враждебных пар не выросло"
                    : "враждебных пар стало больше на " + (hostileAfter - hostileBefore)
                        + " и ни одна не вернулась — единственный отправляемый повод ENEMY_KILLED только ухудшает, а остывание не выводит выше -20");
        return 1;
    }

    /**
     * «Возврат ИИ» — стенд на настоящих бойцах: ИИ гасят несколько причин сразу, и снятие
     * одной из них не должно включать ИИ, пока держит другая.
     * <ol>
     *   <li>наводчик за орудием в нокауте;</li>
     *   <li>боец в марш-колонне в нокауте;</li>
     *   <li>раненый на койке лазарета, потом удар;</li>
     *   <li>сим-слой поверх лазарета.</li>
     * </ol>
     */
    private static int scenarioNoAi(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp;
        try { sp = src.m_81375_(); } catch (Exception e) { return 0; }
        ServerLevel level = sp.m_284548_();
        BlockPos base = buildPlatform(level, sp, 7);

        KenshiMobBase gun = spawnHuman(level, base.m_7918_(-4, 0, -2), FactionId.DUST_BANDITS, "НАВОДЧИК");
        KenshiMobBase mar = spawnHuman(level, base.m_7918_(0, 0, -2), FactionId.DUST_BANDITS, "КОЛОННА");
        KenshiMobBase med = spawnHuman(level, base.m_7918_(4, 0, -2), FactionId.DUST_BANDITS, "РАНЕНЫЙ");
        if (gun == null || mar == null || med == null) {
            src.m_81352_(Component.m_237113_("§cне удалось создать участников"));
            return 0;
        }

        head(src, "СТЕНД «ВОЗВРАТ ИИ»  —  ИИ гасит один механизм, включает другой");
        say(src, "§7мерим МИР: isNoAi() — тот самый флаг, что останавливает голы;");
        say(src, "§7набор причин печатаем рядом, чтобы видеть, кто именно держит");

        KenshiCommand.scheduleTask(5, () -> {
            head(src, "1) НАВОДЧИК ЗА ОРУДИЕМ, которого вырубили");
            // Tick 5: SIGE_GUNNER is added by hand and knockOut adds the second reason through low
            // blood. Tick 30 checks both and removes only the gunner reason.
            gun.suspendAi(AiSuspension.Reason.SIEGE_GUNNER);
            knockOut(gun);
        });

        KenshiCommand.scheduleTask(30, () -> {
            boolean both = gun.aiSuspension().has(AiSuspension.Reason.SIEGE_GUNNER)
                    && gun.aiSuspension().has(AiSuspension.Reason.KNOCKED_OUT);
            say(src, "  держат: " + gun.aiSuspension() + ", NoAi " + yn(gun.m_21525_()));
            verdict(src, both && gun.m_21525_(), "ПРЕДУСЛОВИЕ: держат обе причины, ИИ выключен",
                    both ? "обе на месте" : "держателей меньше двух — дальше мерить нечего");
            // теперь убираем орудие, а нокаут оставляем
            gun.resumeAi(AiSuspension.Reason.SIEGE_GUNNER);
        });

        KenshiCommand.scheduleTask(45, () -> {
            boolean stillOut = gun.m_21525_()
                    && !gun.aiSuspension().has(AiSuspension.Reason.SIEGE_GUNNER)
                    && gun.aiSuspension().has(AiSuspension.Reason.KNOCKED_OUT);
            say(src, "  орудие разбито → " + gun.aiSuspension() + ", NoAi " + yn(gun.m_21525_()));
            verdict(src, stillOut, "осада сняла свою причину, отключка держит дальше",
                    stillOut ? "ИИ не включён, держит отключка"
                            : "ИИ вернули бессознательному — причины затирают друг друга");

            // возвращаем бойцу кровь
            healUp(gun);
        });

        KenshiCommand.scheduleTask(200, () -> {
            // No reasons left and NoAi off together mean no holder remains. This is checked 155
            // ticks after blood was restored at tick 45.
            boolean free = !gun.m_21525_() && gun.aiSuspension().count() == 0;
            say(src, "  очнулся → " + gun.aiSuspension() + ", NoAi " + yn(gun.m_21525_()));
            verdict(src, free, "снята последняя причина — ИИ вернулся",
                    free ? "боец снова управляем" : "истукан: держит " + gun.aiSuspension()
                            + " (причина осады не снялась)");
        });

        KenshiCommand.scheduleTask(210, () -> {
            head(src, "2) МАРШ-КОЛОННА, бойца в ней вырубили");
            // The column part repeats the same steps with MARCHING in place of SIEGE_GUNNER:
            // suspend and knock out at 210, remove the reason at 235, check and heal at 250, final
            // check at 420.
            mar.suspendAi(AiSuspension.Reason.MARCHING);
            knockOut(mar);
        });

        KenshiCommand.scheduleTask(235, () -> {
            say(src, "  держат: " + mar.aiSuspension() + ", NoAi " + yn(mar.m_21525_()));
            // теперь роспуск колонны, а отключка держится
            mar.resumeAi(AiSuspension.Reason.MARCHING);
        });

        KenshiCommand.scheduleTask(250, () -> {
            boolean stillOut = mar.m_21525_() && !mar.aiSuspension().has(AiSuspension.Reason.MARCHING);
            say(src, "  колонна распущена → " + mar.aiSuspension() + ", NoAi " + yn(mar.m_21525_()));
            verdict(src, stillOut, "марш отпустил, отключка держит дальше",
                    stillOut ? "ИИ не включён" : "распад колонны поднял бессознательного на ноги");
            healUp(mar);
        });

        KenshiCommand.scheduleTask(420, () -> {
            boolean free = !mar.m_21525_() && mar.aiSuspension().count() == 0;
            say(src, "  очнулся → " + mar.aiSuspension() + ", NoAi " + yn(mar.m_21525_()));
            verdict(src, free, "после марша и отключки ИИ вернулся",
                    free ? "боец снова управляем" : "истукан: держит " + mar.aiSuspension());
        });

        BlockPos bed = base.m_7918_(4, 1, 2);
        KenshiCommand.scheduleTask(430, () -> {
            head(src, "3) ЛАЗАРЕТ: уложили на койку, потом ударили");
            placeMedBed(level, bed);
            LimbHealthData l = med.getLimbs();
            // Blood is set to half its maximum and the fighter is moved onto the bed at y + 0.55.
            // Setting medRestBed is the only link to the bed, so MED_REST has to come from the bed
            // code.
            l.setBlood(l.getMaxBlood() * 0.5F);
            med.setLimbs(l);
            med.m_6021_(bed.m_123341_() + 0.5, bed.m_123342_() + 0.55, bed.m_123343_() + 0.5);
            // причину MED_REST не ставим руками: её должна поставить сама койка
            med.medRestBed = bed;
        });

        KenshiCommand.scheduleTask(480, () -> {
            boolean held = med.aiSuspension().has(AiSuspension.Reason.MED_REST) && med.m_21525_();
            say(src, "  на койке → " + med.aiSuspension() + ", NoAi " + yn(med.m_21525_()));
            verdict(src, held, "ПРЕДУСЛОВИЕ: койка сама поставила причину и выключила ИИ",
                    held ? "лежит смирно" : "койка не удержала — лазарет мимо общей бухгалтерии");
            // A 2-point hit at tick 480. By tick 495 the fighter must have medRestBed cleared,
            // MED_REST gone and NoAi off.
            med.m_6469_(med.m_269291_().m_269264_(), 2.0F);
        });

        KenshiCommand.scheduleTask(495, () -> {
            boolean up = !med.m_21525_() && med.medRestBed == null
                    && !med.aiSuspension().has(AiSuspension.Reason.MED_REST);
            say(src, "  ударили → " + med.aiSuspension() + ", NoAi " + yn(med.m_21525_())
                    + ", койка " + (med.medRestBed == null ? "§aотпустила§r" : "§cдержит§r"));
            verdict(src, up, "встал с койки и получил ИИ обратно",
                    up ? "поднялся и управляем" : "остался лежать: держит " + med.aiSuspension());
        });

        // 4) сим-слой поверх лазарета: выход из сим-режима должен оставить раненого на койке
        KenshiCommand.scheduleTask(505, () -> {
            head(src, "4) СИМ-СЛОЙ ПОВЕРХ ЛАЗАРЕТА — выход из сим-режима не будит с койки");
            // Both reasons are set by hand and removed in the opposite order: SIM_WANDER at tick
            // 520, while MED_REST must still hold, then MED_REST. Tick 535 then expects no reasons
            // at all.
            med.suspendAi(AiSuspension.Reason.MED_REST);
            med.suspendAi(AiSuspension.Reason.SIM_WANDER);
        });
        KenshiCommand.scheduleTask(520, () -> {
            med.resumeAi(AiSuspension.Reason.SIM_WANDER);
            boolean stillOut = med.m_21525_()
                    && med.aiSuspension().has(AiSuspension.Reason.MED_REST);
            say(src, "  сим-режим снят → " + med.aiSuspension() + ", NoAi " + yn(med.m_21525_()));
            verdict(src, stillOut, "лазарет продолжает держать, ИИ не включён",
                    stillOut ? "остался лежать, как и должен" : "сим-слой поднял раненого с койки");
            med.resumeAi(AiSuspension.Reason.MED_REST);
        });

        KenshiCommand.scheduleTask(535, () -> {
            boolean free = !med.m_21525_() && med.aiSuspension().count() == 0;
            say(src, "  койка отпустила → " + med.aiSuspension() + ", NoAi " + yn(med.m_21525_()));
            verdict(src, free, "снят последний держатель — ИИ вернулся",
                    free ? "боец снова управляем" : "истукан: держит " + med.aiSuspension());
            head(src, "СТЕНД ЗАВЕРШЁН");
        });

        return 1;
    }

    /** Вернуть бойцу полную кровь. */
    private static void healUp(KenshiMobBase mob) {
        // Same get, change and set sequence as knockOut, with blood at its maximum. The no-AI
        // stand calls it so that KNOCKED_OUT can clear.
        LimbHealthData l = mob.getLimbs();
        l.setBlood(l.getMaxBlood());
        mob.setLimbs(l);
    }

    /** Поставить настоящую медкойку: ногами в {@code foot}, изголовьем на север. */
    private static void placeMedBed(ServerLevel level, BlockPos foot) {
        MedBedBlock block = KenshiBlocks.MED_BED.get();
        // The head block is one step north of the foot. Both halves get facing NORTH and their own
        // PART value, so the two blocks form one bed.
        BlockPos head = foot.m_121945_(Direction.NORTH);
        level.m_7731_(foot, block.m_49966_()
                .m_61124_(MedBedBlock.f_54117_, Direction.NORTH)
                .m_61124_(MedBedBlock.PART, BedPart.FOOT), 3);
        level.m_7731_(head, block.m_49966_()
                .m_61124_(MedBedBlock.f_54117_, Direction.NORTH)
                .m_61124_(MedBedBlock.PART, BedPart.HEAD), 3);
    }

    private static int countHostilePairs(FactionManager fm, List<FactionId> fs) {
        int n = 0;
        // Each unordered pair is tested once, with j starting after i, so the result lies between
        // 0 and pairCount of the list size.
        for (int i = 0; i < fs.size(); i++)
            for (int j = i + 1; j < fs.size(); j++)
                if (fm.areHostile(fs.get(i), fs.get(j))) n++;
        return n;
    }

    /**
     * Unordered pairs among n factions: 8 factions give 8 * 7 / 2 = 28.
     */
    private static int pairCount(int n) { return n * (n - 1) / 2; }
}
