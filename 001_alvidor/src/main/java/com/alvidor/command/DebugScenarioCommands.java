package com.alvidor.command;
import com.alvidor.block.KenshiBlocks;
import com.alvidor.block.door.KenshiDoorBlock;
import com.alvidor.block.door.KenshiDoorBlockEntity;
import com.alvidor.city.WorldThreatData;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.lock.LockTier;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * {@code /kenshi test …} — scripted scenarios that set up their own input
 * and report a verdict (expected vs observed).
 */
final class DebugScenarioCommands {

    private DebugScenarioCommands() {}

    /** The whole {@code /kenshi test} subtree. */
    static LiteralArgumentBuilder<CommandSourceStack> node() {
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
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp;
        // Any exception while fetching the player ends the command with result 0 and no output,
        // before anything in the world is touched.
        try { sp = src.m_81375_(); } catch (Exception e) { return 0; }
        ServerLevel level = sp.m_284548_();
        head(src, "СТЕНД «СЕРВЕР И СОСЕДИ»");

        PlayerFactionData factions = PlayerFactionData.get(level);
        CityOwnership ownership = CityOwnership.get(level);
        WorldThreatData threatData = WorldThreatData.get(level);
        // Whole days from game time at 24000 ticks per day, so 50000 gives day 2; every capture in
        // this run is stamped with that day.
        long day = level.m_46468_() / 24000L;

        String[] names = {"Пепельные", "Караван Гру", "Вольные", "Красный Кулак", "Соляной союз",
                "Тени Хаба", "Медный круг", "Скиталицы", "Кости", "Южный тракт", "Волчья доля",
                "Тихий рынок"};
        int[] colors = {13130282, 3843016, 9095226, 13122138, 13936704, 10115784, 13138474, 5949603, 10526880, 6982344,
                13158458, 8018490};

        // Cities of the current world map; empty while no biome source is active.
        KenshiBiomeSource biomeSource = KenshiBiomeSource.getActiveInstance();
        List<CitySites.City> cities = List.of();
        if (biomeSource != null) {
            KenshiTerrainDensityFunction densityFunction = new KenshiTerrainDensityFunction(
                    biomeSource.getSeedOffset(), biomeSource.getIslandScale());
            cities = CitySites.named(level.m_7328_(), densityFunction);
        }

        int cityIdx = 0;
        int given = 0;
        for (int i = 0; i < count; i++) {
            // Deterministic leader id per faction slot.
            UUID leader = new UUID(4207804416L + i, 24301L + i);
            // The faction argument is capped at 12, matching both arrays, so the modulo only
            // matters if that cap is raised.
            factions.setCustomName(leader, names[i % names.length]);
            factions.setCustomColor(leader, colors[i % colors.length]);
            // Slot 0 wants 3 cities, slot 1 wants 2, slot 2 wants 1 and later slots want none, so
            // at most 6 are handed out.
            int want = Math.max(0, 3 - i);
            // cityIdx is shared across slots, so no city goes to two factions. Once the list runs
            // out, later slots get fewer cities than wanted, and given counts only the ones
            // actually assigned.
            for (int c = 0; c < want && cityIdx < cities.size(); c++, cityIdx++) {
                String key = PatrolSim.key(cities.get(cityIdx));
                ownership.captureByPlayer(key, leader);
                // One capture is recorded per city, so a faction with 3 cities logs 3 captures on
                // the same day.
                threatData.recordCapture(WorldThreatData.playerKey(leader), day);
                given++;
            }
        }
        // The verdict is always green; the second text says whether real cities were found or the
        // world had none yet.
        verdict(src, true, "СОСЕДИ: фракций " + count + ", владений роздано " + given,
                cities.isEmpty()
                        ? "городов мира не видно — мир ещё не готов"
                        : "по настоящим городам");

        // With half 7 the floor spans x and z from -8 to 8 around the centre, so the ±3 offsets
        // below stay well inside the rim.
        BlockPos base = buildPlatform(level, sp, 7);

        KenshiMobBase hive = MobTypes.create(level, "hive");
        if (hive != null) {
            BlockPos at = base.m_7918_(-3, 1, -3);
            hive.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0.0F, 0.0F);
            hive.m_6518_(level, level.m_6436_(at), MobSpawnType.COMMAND, null, null);
            hive.setFactionId(FactionId.HIVE_SWARM);
            hive.m_6593_(Component.m_237113_("Бродячий улей"));
            level.m_7967_(hive);
        }
        verdict(src, hive != null, "ТОРГОВЛЯ: улей у края площадки", "поговори — «Торговать»");

        BlockPos door = base.m_7918_(0, 1, -3);
        KenshiDoorBlock doorBlock = (KenshiDoorBlock) KenshiBlocks.KENSHI_DOOR.get();
        // Flag 3 also updates neighbours, unlike the platform's flag 2. Both door halves are set
        // by hand because setBlock places only one block.
        level.m_7731_(door, doorBlock.m_49966_(), 3);
        level.m_7731_(door.m_7494_(),
                doorBlock.m_49966_().m_61124_(BlockStateProperties.f_61401_, DoubleBlockHalf.UPPER), 3);
        boolean locked = false;
        // The lock is applied only if a door block entity is present at that position; otherwise
        // the verdict shows a failure.
        if (level.m_7702_(door) instanceof KenshiDoorBlockEntity doorEntity) {
            doorEntity.lockWith(LockTier.MEDIUM);
            locked = true;
        }
        verdict(src, locked, "ЗАМОК: дверь заперта", "руби топором — должна рубиться быстро");

        BlockPos gate = base.m_7918_(3, 1, -3);
        level.m_7731_(gate, Blocks.f_50192_.m_49966_(), 3);
        verdict(src, true, "КАЛИТКА: поставлена", "поставь рядом маяк — чужие перестанут ходить");

        KenshiMobBase body = spawnHuman(level, base.m_7918_(-3, 1, 3), FactionId.DUST_BANDITS, "Лежащий");
        if (body != null) {
            LimbHealthData limbs = body.getLimbs();
            limbs.triggerShock(600);
            body.setLimbs(limbs);
        }
        verdict(src, body != null, "ТЕЛО: лежит у площадки", "длинное E — поднять, короткое — обыск");

        src.m_288197_(() -> Component.m_237113_("§eОткрой M → вкладка «Сервер»: соседи, их владения и захваты."),
                false);
        return 1;
    }

    /** Every faction except NONE and PLAYER, lower-cased. */
    private static final SuggestionProvider<CommandSourceStack> FACTION_SUGGESTIONS = (ctx, builder) -> {
        for (FactionId f : FactionId.values()) {
            if (f != FactionId.NONE && f != FactionId.PLAYER) {
                builder.suggest(f.name().toLowerCase(Locale.ROOT));
            }
        }
        return builder.buildFuture();
    };

    private static final float HIT_EPS = 1.0F;

    private static BlockPos buildPlatform(ServerLevel level, ServerPlayer sp, int half) {
        return buildPlatform(level, sp, half, true);
    }

    /** Lays a floor under the player, clears 8 blocks of air above it and, if
     *  {@code rimmed}, raises a one-block rim around the edge. Returns the floor
     *  centre. */
    private static BlockPos buildPlatform(ServerLevel level, ServerPlayer sp, int half, boolean rimmed) {
        // The floor is laid at the block under the player's feet, so the player ends up standing
        // on it.
        BlockPos base = sp.m_20183_().m_7495_();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // The rim ring sits one past half, so half 7 covers a 17×17 area.
        int rim = half + 1;
        for (int dx = -rim; dx <= rim; dx++) {
            for (int dz = -rim; dz <= rim; dz++) {
                m.m_122178_(base.m_123341_() + dx, base.m_123342_(), base.m_123343_() + dz);
                // Flag 2 skips neighbour updates, so the hundreds of writes here trigger no block
                // reactions.
                level.m_7731_(m, Blocks.f_50470_.m_49966_(), 2);
                for (int dy = 1; dy <= 8; dy++) {
                    m.m_122178_(base.m_123341_() + dx, base.m_123342_() + dy, base.m_123343_() + dz);
                    level.m_7731_(m, Blocks.f_50016_.m_49966_(), 2);
                }
                // The rim goes in after the air loop for the same column; in the other order the
                // air would erase it.
                if (rimmed && (Math.abs(dx) == rim || Math.abs(dz) == rim)) {
                    m.m_122178_(base.m_123341_() + dx, base.m_123342_() + 1, base.m_123343_() + dz);
                    level.m_7731_(m, Blocks.f_50470_.m_49966_(), 2);
                }
            }
        }
        return base;
    }

    static KenshiMobBase spawnHuman(ServerLevel level, BlockPos at, FactionId faction, String name) {
        KenshiMobBase mob = (KenshiMobBase) KenshiEntities.HUMAN.get().m_20615_(level);
        if (mob == null) {
            return null;
        }
        // The mob is placed one block above at, unlike the hive, which is placed at its own y.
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
        LimbHealthData l = mob.getLimbs();
        // The knock-out threshold comes from the limb data itself, so a threshold of 50 leaves
        // blood at 20.
        l.setBlood(l.bloodKoThreshold() - 30.0F);
        mob.setLimbs(l);
    }

    static void say(CommandSourceStack src, String s) {
        src.m_288197_(() -> Component.m_237113_(s), false);
    }

    static void head(CommandSourceStack src, String title) {
        say(src, "§6§l" + title);
    }

    private static String yn(boolean v) {
        return v ? "§aда§r" : "§cнет§r";
    }

    static void verdict(CommandSourceStack src, boolean ok, String expected, String actual) {
        // §a is green, §c red, §7 grey, and §r resets the colour.
        say(src, (ok ? "§a✔ " : "§c✘ ") + "ожидалось: " + expected + " §7|§r факт: " + actual);
    }
}
