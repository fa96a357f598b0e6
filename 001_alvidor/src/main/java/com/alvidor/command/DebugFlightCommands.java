/*
 * Registers debug commands that spawn gliding fighters and stage air scenarios around whoever runs
 * them: a mirrored army clash, flyers against infantry, a five-on-five duel, a ring of player
 * hunters and a look-at inspector. Each public builder returns a literal whose executor spawns
 * mobs through DebugScenarioCommands or DebugBattleCommands, equips the chest slot, starts gliding
 * and, for the duels, wires mutual targets through engage. The five-on-five and air-versus-ground
 * runs pass their lists to KenshiCommand.scheduleTask. That lambda reads the same mob objects
 * REPORT_AFTER ticks later and summarizes them with side.
 */
package com.alvidor.command;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.HuntMemory;
import com.alvidor.entity.ai.flight.FlightPlan;
import com.alvidor.factions.FactionId;
import com.alvidor.skills.KenshiSkill;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Отладочные сценарии воздушного боя лётчиков.
 *
 * Сценарии:
 * <ol>
 *   <li>Бой в воздухе — пять на пять, стороны летят навстречу друг другу
 *       с севера и с юга.</li>
 *   <li>Лётчики против пехоты — три лётчика против пяти пеших бойцов.</li>
 *   <li>Большой воздушный бой двух армий.</li>
 *   <li>Лётчики-убийцы, охотящиеся на игроков.</li>
 * </ol>
 */
public final class DebugFlightCommands {

    /**
     * Static-only holder; the private constructor blocks instances.
     */
    private DebugFlightCommands() {}

    /** Через сколько тиков подвести итог боя. */
    private static final int REPORT_AFTER = 1200;
    /** Высота появления армий над точкой команды. */
    private static final double AIR_START = 22.0;


    // =====================================================================
    // airbattle — ПЯТЬ НА ПЯТЬ В ВОЗДУХЕ
    // =====================================================================

    public static LiteralArgumentBuilder<CommandSourceStack> airBattle() {
        // Takes no arguments; the whole five-on-five layout is fixed inside runAirBattle.
        return Commands.m_82127_("airbattle")
                .executes(DebugFlightCommands::runAirBattle);
    }

    /** Лётчики против пехоты. */
    public static LiteralArgumentBuilder<CommandSourceStack> airGround() {
        return Commands.m_82127_("airground")
                .executes(DebugFlightCommands::runAirGround);
    }

    /** Большой воздушный бой. */
    public static LiteralArgumentBuilder<CommandSourceStack> airWar() {
        // Without an argument each side gets 20; brigadier limits count to 1 to 200 before
        // runAirWar sees it, and the same count is passed for both sides.
        return Commands.m_82127_("airwar")
                .executes(c -> runAirWar(c, 20))
                .then(Commands.m_82129_("count",
                        IntegerArgumentType.integer(1, 200))
                        .executes(c -> runAirWar(c,
                                IntegerArgumentType.getInteger(c, "count"))));
    }

    /** Убийцы-лётчики: случайное оружие, охота только на игроков. */
    public static LiteralArgumentBuilder<CommandSourceStack> airKillers() {
        // Defaults are 3 killers at skill 50; skills nests under count, so it can only be given
        // after count, and brigadier limits them to 1 to 50 and 0 to 100.
        return Commands.m_82127_("airkillers")
                .executes(c -> runAirKillers(c, 3, 50))
                .then(Commands.m_82129_("count",
                        IntegerArgumentType.integer(1, 50))
                        .executes(c -> runAirKillers(c,
                                IntegerArgumentType.getInteger(c, "count"), 50))
                        .then(Commands.m_82129_("skills",
                                IntegerArgumentType.integer(0, 100))
                                .executes(c -> runAirKillers(c,
                                        IntegerArgumentType.getInteger(c, "count"),
                                        IntegerArgumentType.getInteger(c, "skills")))));
    }

    private static int runAirWar(CommandContext<CommandSourceStack> ctx, int count) {
        CommandSourceStack src = ctx.getSource();
        // Checked before prepareArena and any spawning, so an empty arsenal returns 0 as a failed
        // command with nothing changed.
        if (KenshiArsenal.isEmpty()) {
            src.m_81352_(Component.m_237113_(
                    "§cнет оружия в арсенале"));
            return 0;
        }
        ServerLevel level = src.m_81372_();
        Vec3 center = src.m_81371_().m_82520_(0, AIR_START, 0);
        java.util.Random rng = new java.util.Random();
        DebugBattleCommands.prepareArena(level);
        // Roughly the square root of count, rounded up: count 20 gives sqrt 4.47, so per is 5;
        // count 1 gives 1, and Math.max keeps it at least 1.
        int per = Math.max(1, (int) Math.ceil(Math.sqrt(count)));

        // The two calls mirror each other: the offset and the following value change sign, the
        // 311/312 pair is swapped and the last argument goes from 0 to 180, so one helper builds
        // both opposing sides.
        List<KenshiMobBase> side1 = DebugBattleCommands.spawnMixedArmy(level, center, rng,
                DebugBattleCommands.sideHumans(), count, per, -24, -2.6, 311, 312, "§a", 0f);
        List<KenshiMobBase> side2 = DebugBattleCommands.spawnMixedArmy(level, center, rng,
                DebugBattleCommands.sideHumanoids(), count, per, 24, 2.6, 312, 311, "§c", 180f);

        // Обе армии получают крылья и летят навстречу друг другу.
        takeWing(side1, 0.8);
        // The opposite signs follow flyer's convention, where positive vz pairs with yaw 0 and
        // negative with yaw 180.
        takeWing(side2, -0.8);

        // Reports the sizes of the returned lists rather than the requested count.
        src.m_288197_(() -> Component.m_237113_(String.format(
                "§6[AlviDor]§r §bAirwar§r — §e%d§r §aЛюди§r vs §e%d§r "
                        + "§cГуманоиды§r в воздухе (каждый 4-й — арбалет)",
                side1.size(), side2.size())), false);
        return 1;
    }

    /**
     * Выдаёт всему строю крылья и запускает планирование со скоростью vz;
     * каждый 4-й дополнительно получает арбалет.
     */
    private static void takeWing(List<KenshiMobBase> army, double vz) {
        for (int i = 0; i < army.size(); i++) {
            KenshiMobBase m = army.get(i);
            // i % 4 == 3 picks indices 3, 7, 11 and so on, so a 10-man army has two such soldiers
            // and a 3-man army none.
            if (i % 4 == 3) {
                m.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42717_));
            }
            // The chest slot is filled before startGliding, the same order used in flyer and for
            // the killers.
            m.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42741_));
            m.startGliding();
            m.m_20334_(0, 0, vz);
        }
    }

    private static int runAirKillers(CommandContext<CommandSourceStack> ctx,
                                     int count, int skills) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        Vec3 p = src.m_81371_();
        java.util.Random rng = new java.util.Random();
        int got = 0;
        for (int i = 0; i < count; i++) {
            // Spreads killers evenly around a full turn: with count 4, i = 1 gives a = π/2, i = 2
            // gives π.
            double a = 2 * Math.PI * i / count;
            // Radius 30 around the source on x and z, and 20 to 25 blocks up, since nextInt(6)
            // yields 0 to 5; for a = π/2 the offset is (0, 30) in x and z.
            BlockPos at = BlockPos.m_274561_(
                    p.f_82479_ + Math.cos(a) * 30, p.f_82480_ + 20 + rng.nextInt(6),
                    p.f_82481_ + Math.sin(a) * 30);
            KenshiMobBase k = DebugScenarioCommands.spawnHuman(level, at, FactionId.NONE,
                    "§4Лётчик-убийца " + (i + 1));
            // A failed spawn is skipped and not counted, so got can end up below count.
            if (k == null) continue;
            k.m_21553_(false);
            // Every killer shares team id 321, distinct from the 311 and 312 used by airwar.
            k.setTeamId(321);
            // Every skill gets the same level: the argument in 0 to 100, or 50 by default.
            for (KenshiSkill s : KenshiSkill.values()) k.setSkillLevel(s, skills);
            // Случайное оружие из арсенала мода.
            if (!KenshiArsenal.isEmpty()) {
                // nextInt(64) draws 0 to 63; turning that index into a stack is left to
                // KenshiArsenal.byIndex.
                k.m_8061_(EquipmentSlot.MAINHAND,
                        KenshiArsenal.byIndex(rng.nextInt(64)));
            }
            // Цели — ТОЛЬКО игроки (не гуманоиды и не NPC).
            k.f_21346_.m_262460_(g -> true);
            // The always-true predicate clears every existing target goal, so the goal added here
            // at priority 0 is the only one. Its arguments are a check interval of 10, no sight or
            // reach requirement and no extra filter.
            k.f_21346_.m_25352_(0, new net.minecraft.world.entity.ai.goal.target
                    .NearestAttackableTargetGoal<>(k, net.minecraft.world.entity.player.Player.class,
                    10, false, false, null));
            var fr = k.m_21051_(net.minecraft.world.entity.ai.attributes
                    .Attributes.f_22277_);
            // Guarded because the attribute instance may be absent; when present, its base value
            // becomes 96.
            if (fr != null) fr.m_22100_(96);
            // Крылья и разворот по касательной к кругу.
            k.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42741_));
            k.startGliding();
            // Yaw 0 faces +z, so the angle itself heads along the circle. For
            // example, the killer at a = 0 gets yaw 0.
            k.m_146922_((float) Math.toDegrees(a));
            got++;
        }
        // Effectively final copy of got, so the message supplier lambda can capture it.
        final int fn = got;
        src.m_288197_(() -> Component.m_237113_(String.format(
                "§6[AlviDor]§r §4Летающие убийцы§r: %d, навыки %d — "
                        + "охотятся только на игроков (креатив и наблюдатель не трогают)",
                fn, skills)), false);
        return 1;
    }

    private static int runAirBattle(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp;
        try {
            // Throws when the source is not a player, for example the server console; the command
            // then fails with 0 and sends no message.
            sp = src.m_81375_();
        } catch (Exception e) {
            return 0;
        }
        ServerLevel level = sp.m_284548_();

        DebugScenarioCommands.head(src, "СТЕНД «5 НА 5 В ВОЗДУХЕ»");
        BlockPos c = sp.m_20183_().m_6630_(18);
        List<KenshiMobBase> red = new ArrayList<>();
        List<KenshiMobBase> blue = new ArrayList<>();
        // Линия лицом друг к другу: с севера и с юга, в 18 блоках над игроком.
        for (int i = 0; i < 5; i++) {
            // Both lines span x from -8 to +8 in steps of 4 and rise one block per index, so pair
            // i shares x and height 36 blocks apart in z; i = 2 sits at x 0, two blocks above the
            // base.
            red.add(flyer(level, c.m_7918_(-8 + i * 4, i, -18),
                    FactionId.DUST_BANDITS, "Бандит-лётчик " + (i + 1), 0.8));
            blue.add(flyer(level, c.m_7918_(-8 + i * 4, i, 18),
                    FactionId.HOLY_NATION, "Паладин-лётчик " + (i + 1), -0.8));
        }
        // Any null spawn stops the run before pairing, because engage would dereference it.
        if (red.contains(null) || blue.contains(null)) {
            src.m_81352_(Component.m_237113_("§cне удалось заспавнить лётчиков"));
            return 0;
        }
        // Targets are set both ways per index, so red i and blue i hunt each other.
        for (int i = 0; i < 5; i++) {
            engage(red.get(i), blue.get(i));
            engage(blue.get(i), red.get(i));
        }
        DebugScenarioCommands.say(src, "§eКрасные (бандиты) на севере, синие (паладины) на юге. "
                + "Сводка через минуту.");
        DebugScenarioCommands.say(src, "§7Верно: сходятся в воздухе, бьют пролётом и расходятся петлёй, "
                + "не садятся, не врезаются в землю и деревья. Неверно: садятся толпой, "
                + "висят на месте, бьются о рельеф.");
        // 1200 ticks is a minute at the standard 20 ticks per second, matching the promised
        // summary; the lambda keeps references to the same two lists.
        KenshiCommand.scheduleTask(REPORT_AFTER,
                () -> report(src, red, blue));
        return 1;
    }

    // =====================================================================
    // airground — ЛЁТЧИКИ ПРОТИВ ПЕХОТЫ
    // =====================================================================
    private static int runAirGround(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp;
        try {
            sp = src.m_81375_();
        } catch (Exception e) {
            return 0;
        }
        ServerLevel level = sp.m_284548_();

        DebugScenarioCommands.head(src, "СТЕНД «ЛЁТЧИКИ ПРОТИВ ПЕХОТЫ»");
        // Unlike airbattle, the base is the player's own position; flyers add 16 to y and infantry
        // are placed on the ground.
        BlockPos c = sp.m_20183_();
        List<KenshiMobBase> air = new ArrayList<>();
        List<KenshiMobBase> ground = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Three flyers at x -6, 0 and 6, 16 up and 24 blocks toward negative z, all with vz
            // 0.8 toward the infantry line at z +14.
            air.add(flyer(level, c.m_7918_(-6 + i * 6, 16, -24),
                    FactionId.DUST_BANDITS, "Бандит-лётчик " + (i + 1), 0.8));
        }
        for (int i = 0; i < 5; i++) {
            BlockPos at = c.m_7918_(-8 + i * 4, 0, 14);
            // Takes the heightmap surface for that column, ignoring leaves, then steps one block
            // down from it.
            at = level.m_5452_(
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    at).m_7495_();
            KenshiMobBase g = DebugScenarioCommands.spawnHuman(level, at,
                    FactionId.HOLY_NATION, "Паладин " + (i + 1));
            // Failed infantry spawns are dropped, so ground may hold fewer than five soldiers.
            if (g != null) ground.add(g);
        }
        // Every flyer must exist, but the infantry only needs one, since the pairing below wraps
        // with modulo.
        if (air.contains(null) || ground.isEmpty()) {
            src.m_81352_(Component.m_237113_("§cне удалось заспавнить бойцов"));
            return 0;
        }
        for (int i = 0; i < air.size(); i++) {
            // The modulo reuses soldiers when fewer spawned: with only 2 on the ground, flyer 2
            // pairs with soldier 0.
            engage(air.get(i), ground.get(i % ground.size()));
            engage(ground.get(i % ground.size()), air.get(i));
        }
        DebugScenarioCommands.say(src, "§e3 лётчика-бандита против 5 пеших паладинов. "
                + "Сводка через минуту.");
        DebugScenarioCommands.say(src, "§7Верно: лётчики снижаются к пехоте с 20 блоков, бьют на "
                + "бреющем проходе в полутора блоках над землёй и уходят вверх, не садятся "
                + "и не бьются о землю. Неверно: пике в грунт, промахи раз за разом, посадка.");
        KenshiCommand.scheduleTask(REPORT_AFTER, () -> {
            DebugScenarioCommands.head(src, "ИТОГ «ЛЁТЧИКИ ПРОТИВ ПЕХОТЫ»");
            DebugScenarioCommands.say(src, side("Лётчики", air));
            // A survivor must be alive and not isDown, so downed soldiers count as lost.
            int survivors = 0;
            for (KenshiMobBase soldier : ground) {
                if (soldier.m_6084_() && !soldier.isDown()) survivors++;
            }
            DebugScenarioCommands.say(src, "§fПехота: на ногах " + survivors + "/" + ground.size());
        });
        return 1;
    }

    // =====================================================================
    // Общие помощники
    // =====================================================================

    private static KenshiMobBase flyer(ServerLevel level, BlockPos at, FactionId fid,
                                       String name, double vz) {
        KenshiMobBase m = DebugScenarioCommands.spawnHuman(level, at, fid, name);
        // Null goes back to the caller, which tests its lists with contains(null).
        if (m == null) return null;
        m.m_21553_(false); // не подбирают предметы
        m.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42741_));
        m.startGliding();
        // Yaw 0 for positive vz and 180 otherwise, vz 0 included, so the body faces along its
        // initial motion.
        m.m_146922_(vz > 0 ? 0f : 180f);
        m.m_20334_(0, 0, vz);
        return m;
    }

    private static void engage(KenshiMobBase m, KenshiMobBase t) {
        // One-directional: m targets t and HuntMemory records the sighting, so callers call it
        // twice for a mutual duel.
        m.m_6710_(t);
        HuntMemory.saw(m, t);
    }

    // ---------------------------------------------------------------------
    // Итоги
    // ---------------------------------------------------------------------

    private static void report(CommandSourceStack src, List<KenshiMobBase> red,
                               List<KenshiMobBase> blue) {
        DebugScenarioCommands.head(src, "ИТОГ «5 НА 5 В ВОЗДУХЕ»");
        DebugScenarioCommands.say(src, side("Бандиты", red));
        DebugScenarioCommands.say(src, side("Паладины", blue));
    }

    private static String side(String name, List<KenshiMobBase> team) {
        int alive = 0;
        int stillFlying = 0;
        int totalStrikes = 0;
        int totalShots = 0;
        int grounded = 0;
        for (KenshiMobBase m : team) {
            // Counters are summed over every member, dead ones included, so the totals cover the
            // whole fight.
            totalStrikes += m.flight.strikesLanded;
            totalShots += m.flight.rocketsSpent;
            if (m.m_6084_()) {
                alive++;
                // Among the living, gliding members count as flying; a non-gliding one is flagged
                // only if it stands on the ground and still has a target.
                if (m.m_21255_()) stillFlying++;
                else if (m.m_20096_() && m.m_5448_() != null) grounded++;
            }
        }
        // For example, 5 members with 3 alive and 2 gliding read "живы 3/5, в воздухе 2…"; the red
        // suffix appears only when grounded is above zero.
        return "§f" + name + ": живы " + alive + "/" + team.size()
                + ", в воздухе " + stillFlying
                + ", ударов в полёте " + totalStrikes
                + ", ракет сожжено " + totalShots
                + (grounded > 0 ? " §c(на земле с ракетами и целью: " + grounded + ")" : "");
    }

    private static int explainLooked(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp;
        try {
            sp = src.m_81375_();
        } catch (Exception e) {
            return 0;
        }
        net.minecraft.world.phys.Vec3 eye = sp.m_146892_();
        // The end point lies 48 blocks along the look vector from the eye.
        net.minecraft.world.phys.Vec3 end = eye.m_82549_(sp.m_20154_().m_82490_(48));
        // Candidates come from the bounding box swept along the look and grown by 1, and only
        // KenshiMobBase entities pass the filter.
        net.minecraft.world.phys.EntityHitResult hit = net.minecraft.world.entity.projectile
                .ProjectileUtil.m_37304_(sp.m_9236_(), sp, eye, end,
                        sp.m_20191_().m_82369_(sp.m_20154_().m_82490_(48)).m_82400_(1.0),
                        e -> e instanceof KenshiMobBase);
        // A miss and a non-matching entity give the same error; the pattern variable m is used
        // below.
        if (hit == null || !(hit.m_82443_() instanceof KenshiMobBase m)) {
            src.m_81352_(Component.m_237113_("§cсмотри на бойца (до 48 блоков)"));
            return 0;
        }
        // Prints the current flight mode and gliding state, then the text from FlightPlan.explain.
        DebugScenarioCommands.say(src, "§e" + m.m_7755_().getString()
                + " §7режим " + m.flight.mode + ", в воздухе " + m.m_21255_());
        DebugScenarioCommands.say(src, "§7" + FlightPlan.explain(m));
        return 1;
    }

    /** flight — мысль пилота, на которого смотришь. */
    public static LiteralArgumentBuilder<CommandSourceStack> flight() {
        // Takes no arguments; the mob to inspect is chosen by where the player is looking.
        return Commands.m_82127_("flight")
                .executes(DebugFlightCommands::explainLooked);
    }
}
