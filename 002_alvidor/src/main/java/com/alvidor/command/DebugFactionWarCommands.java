/*
 * Spawns mass debug fights between faction mobs around the command source, after
 * DebugBattleCommands.prepareArena has prepared the arena. The brawl command reads a spec of up to
 * six groups. It places each group on a circle around the source, gives it its own team id from
 * 421 upward, and makes its mobs hunt any other brawl team. The factionwar command builds two
 * sides with team ids 411 and 412 that hunt only each other, and place() sets their formation.
 * Both paths share one spawn sequence: pick a race, create the mob, position it on the ground, set
 * its team and targeting, equip it, apply the kind, add it to the level, then mount cavalry.
 */
package com.alvidor.command;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionCrossbows;
import com.alvidor.factions.FactionId;
import com.alvidor.item.KenshiItems;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Отладочные массовые бои фракций на debug-арене.
 * - debug brawl <count> <spec> - куча мала из нескольких фракций (до 6 групп).
 *   spec: "FACTION[:kind]" через пробел; kind: inf/spear/xbow/cav/lance/cavxbow.
 *   Пример: debug brawl 12 UNITED_CITIES:spear DUST_BANDITS:cav ANTI_SLAVERS:xbow
 * - debug factionwar <a> <b> <count> <kindA> <kindB> [layout] - две стороны.
 *   Лейауты: line, pincer, ring, column, wedge, skirmish, reinfA, reinfB.
 * Обе стороны получают вооружение по своему kind (пики, арбалеты, коней).
 */
final class DebugFactionWarCommands {

    /**
     * Holds only static members and is never instantiated.
     */
    private DebugFactionWarCommands() {}

    /** Типы контингентов. */
    private static final String[] KINDS = {"inf", "spear", "xbow", "cav", "lance", "cavxbow"};
    /**
     * Suggestions do not restrict input: an unlisted kind is not cavalry for isCav and falls into
     * applyKind's default branch, so it spawns as plain infantry.
     */
    private static final SuggestionProvider<CommandSourceStack> KIND_SUGGEST =
            (ctx, b) -> SharedSuggestionProvider.m_82967_(KINDS, b);

    /**
     * An unlisted layout string reaches place()'s default branch and produces the line formation.
     */
    private static final String[] LAYOUTS = {"line", "pincer", "ring", "column", "wedge", "skirmish",
            "reinfA", "reinfB"};
    private static final SuggestionProvider<CommandSourceStack> LAYOUT_SUGGEST =
            (ctx, b) -> SharedSuggestionProvider.m_82967_(LAYOUTS, b);

    /**
     * Both ids are below 421, so brawl mobs, whose target filter requires a team id of at least
     * 421, never attack factionwar sides.
     */
    private static final int TEAM_A = 411, TEAM_B = 412;

    /**
     * The factionwar chain executes run both at kindB and at the optional layout node; run
     * tolerates the missing layout argument.
     */
    static void register(LiteralArgumentBuilder<CommandSourceStack> debug) {
        // The spec argument is greedy and consumes the rest of the input, so it must stay the last
        // node.
        debug.then(Commands.m_82127_("brawl")
                .then(Commands.m_82129_("count", IntegerArgumentType.integer(2, 100))
                    .then(Commands.m_82129_("spec", StringArgumentType.greedyString())
                        .executes(DebugFactionWarCommands::brawl))));
        // Count is per side and limited to 2..300; brawl's count is per group and limited to
        // 2..100.
        debug.then(Commands.m_82127_("factionwar")
                .then(Commands.m_82129_("a", StringArgumentType.word()).suggests(KenshiCommand.FACTION_SUGGESTIONS)
                    .then(Commands.m_82129_("b", StringArgumentType.word()).suggests(KenshiCommand.FACTION_SUGGESTIONS)
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(2, 300))
                            .then(Commands.m_82129_("kindA", StringArgumentType.word()).suggests(KIND_SUGGEST)
                                .then(Commands.m_82129_("kindB", StringArgumentType.word()).suggests(KIND_SUGGEST)
                                    .executes(DebugFactionWarCommands::run)
                                .then(Commands.m_82129_("layout", StringArgumentType.word()).suggests(LAYOUT_SUGGEST)
                                    .executes(DebugFactionWarCommands::run))))))));
    }

    // --- debug factionwar: две стороны -------------------------------------------------------

    private static int run(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        FactionId a, b;
        try {
            // Upper-casing with the root locale lets lower-case faction names match the enum
            // constants; valueOf throws IllegalArgumentException for unknown names.
            a = FactionId.valueOf(StringArgumentType.getString(ctx, "a").toUpperCase(java.util.Locale.ROOT));
            b = FactionId.valueOf(StringArgumentType.getString(ctx, "b").toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // Returns 0 before the arena is prepared, so a bad faction name changes nothing in the
            // world.
            src.m_81352_(Component.m_237113_("§cНет такой фракции")); return 0;
        }
        String ka = StringArgumentType.getString(ctx, "kindA");
        String kb = StringArgumentType.getString(ctx, "kindB");
        int count = IntegerArgumentType.getInteger(ctx, "count");
        ServerLevel level = src.m_81372_();
        Vec3 c = src.m_81371_();
        // Unseeded, so every run differs, except skirmish cluster centres, which place() derives
        // from fixed seeds.
        java.util.Random rng = new java.util.Random();
        DebugBattleCommands.prepareArena(level);
        String layout = "line";
        // When the command ends at kindB, Brigadier throws IllegalArgumentException for the absent
        // argument and the default "line" is kept.
        try { layout = StringArgumentType.getString(ctx, "layout"); }
        catch (IllegalArgumentException e) { /* layout опционален */ }

        // Дистанция между строями: с кавалерией больше
        double gap = (isCav(ka) || isCav(kb)) ? 30 : 28;

        // reinfB: сторона A не выставляется; reinfA: сторона B не выставляется
        boolean skipA = layout.equals("reinfB"), skipB = layout.equals("reinfA");
        // reinfA spawns only side A, which place() puts at x = +70; reinfB spawns only side B at x
        // = −70. The skipped side reports a count of 0.
        int na = skipA ? 0 : spawn(level, c, rng, a, ka, count, 'A', layout, gap, TEAM_A, TEAM_B, "§a");
        int nb = skipB ? 0 : spawn(level, c, rng, b, kb, count, 'B', layout, gap, TEAM_B, TEAM_A, "§c");
        src.m_288197_(() -> Component.m_237113_("§6[AlviDor]§r " + a + " ×" + na + " ("
                + ka + ") против " + b + " ×" + nb + " (" + kb + ")"), false);
        return 1;
    }

    /** Раса бойца фракции; для прочих фракций - MobTypes.raceKeyFor. */
    private static String battleRace(FactionId f, java.util.Random rng) {
        // r is in 0..99. For UNITED_CITIES, r 0..54 gives human (55%), 55..79 gives hive_warrior
        // (25%), and 80..99 (20%) uses whatever MobTypes.skeletonPopulationSpec returns.
        int r = rng.nextInt(100);
        return switch (f) {
            case UNITED_CITIES, ANTI_SLAVERS, TECH_HUNTERS ->
                    r < 55 ? "human" : r < 80 ? "hive_warrior" : MobTypes.skeletonPopulationSpec(rng);
            case DUST_BANDITS, SLAVE_TRADERS -> r < 75 ? "human" : "hive_warrior";
            case BERSERKERS -> r < 60 ? "human" : r < 85 ? "cannibal" : "cannibal_skinny";
            case HIVE_SWARM -> r < 60 ? "hive" : r < 92 ? "hive_warrior" : "hive_prince";
            case TRADERS_GUILD ->
                    r < 60 ? "human" : r < 85 ? "hive_warrior" : MobTypes.skeletonPopulationSpec(rng);
            // Factions without their own battle mix use the general race table from MobTypes.
            default -> MobTypes.raceKeyFor(f, rng);
        };
    }

    /** Куча мала: debug brawl <count> <FACTION[:kind]> ... - группы вокруг центра. */
    private static int brawl(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        int count = IntegerArgumentType.getInteger(ctx, "count");
        // The spec is split on runs of whitespace. An empty spec leaves one empty token, which
        // valueOf rejects, so it is reported as an unknown faction.
        String[] toks = StringArgumentType.getString(ctx, "spec").trim().split("\\s+");
        ServerLevel level = src.m_81372_();
        Vec3 c = src.m_81371_();
        java.util.Random rng = new java.util.Random();
        DebugBattleCommands.prepareArena(level);
        // Tokens beyond the sixth are ignored. Invalid tokens still count toward groups, so they
        // keep their slot on the circle and leave that angle empty.
        int groups = Math.min(toks.length, 6), total = 0;
        StringBuilder log = new StringBuilder();
        for (int g = 0; g < groups; g++) {
            // "DUST_BANDITS:cav" splits into faction and kind; anything after a second colon is
            // ignored.
            String[] fk = toks[g].split(":");
            FactionId f;
            try { f = FactionId.valueOf(fk[0].toUpperCase(java.util.Locale.ROOT)); }
            catch (IllegalArgumentException e) { src.m_81352_(Component.m_237113_("§cНет фракции " + fk[0])); continue; }
            String kind = fk.length > 1 ? fk[1] : "inf";
            // Teams run from 421 to 426, one per group slot.
            int team = 421 + g;
            // Three groups sit at 0°, 120° and 240° around the source.
            double ang = 2 * Math.PI * g / groups;
            double radius = isCav(kind) ? 26 : 16;
            double gx = c.f_82479_ + Math.cos(ang) * radius;
            double gz = c.f_82481_ + Math.sin(ang) * radius;
            // Yaw faces the centre. For a group at angle 0 with radius 16, the offset to the
            // centre is (−16, 0), and atan2(16, 0) gives 90°, the yaw that looks toward −X.
            float yaw = (float) Math.toDegrees(Math.atan2(-(c.f_82479_ - gx), c.f_82481_ - gz));
            // For count 12, sqrt(18) ≈ 4.24, giving 5 columns per group.
            int cols = Math.max(1, (int) Math.ceil(Math.sqrt(count * 1.5)));
            double step = isCav(kind) ? 3.0 : 1.9;
            for (int i = 0; i < count; i++) {
                String race = battleRace(f, rng);
                // Cavalry kinds need a race from MobTypes.RIDER_RACES; any other rolled race is
                // replaced with human.
                if (isCav(kind) && !java.util.List.of(MobTypes.RIDER_RACES).contains(race)) race = "human";
                KenshiMobBase mob = MobTypes.create(level, race);
                if (mob == null) mob = MobTypes.createForFaction(level, f, rng);
                // Mobs that neither factory can create are skipped, so total can fall short of
                // groups × count.
                if (mob == null) continue;
                // Columns are centred on the group point. With 5 columns and step 1.9, index 0
                // sits at −3.8 and index 4 at +3.8. Each further row lz moves outward along the
                // radial direction.
                double lx = (i % cols - (cols - 1) * 0.5) * step;
                double lz = (i / cols) * step;
                // (rx, rz) is perpendicular to the radial direction, so each row runs sideways
                // across the group's front.
                double rx = Math.cos(ang + Math.PI / 2), rz = Math.sin(ang + Math.PI / 2);
                double x = gx + rx * lx + Math.cos(ang) * lz;
                double z = gz + rz * lx + Math.sin(ang) * lz;
                mob.m_7678_(x, DebugBattleCommands.ground(level, x, z), z, yaw, 0);
                MobTypes.name(mob, rng, "§7");
                mob.m_21530_();
                mob.setTeamId(team);
                AttributeInstance range = mob.m_21051_(Attributes.f_22277_);
                // Sets the attribute's base value to 64 only on mobs that have it; a null instance
                // is left alone.
                if (range != null) range.m_22100_(64);
                int mine = team; // враг=любая чужая команда
                // The priority-0 goal accepts any KenshiMobBase on a brawl team other than its
                // own, so mobs on team ids below 421 are ignored.
                mob.f_21346_.m_25352_(0, new NearestAttackableTargetGoal<>(mob, KenshiMobBase.class, 10, true, false,
                        e -> e instanceof KenshiMobBase km && km.getTeamId() >= 421 && km.getTeamId() != mine));
                KenshiCommand.equipForFaction(mob, f, rng);
                // applyKind runs after faction equipment so the kind's weapons replace the
                // faction's main hand where the kind sets one.
                applyKind(mob, kind, f, rng);
                level.m_7967_(mob);
                // Mounting happens only after the mob has been added to the level.
                MobTypes.mountIfCavalry(mob, level);
                total++;
            }
            // A group is logged even if none of its mobs spawned; groups with invalid faction
            // names are not logged.
            log.append(f).append("(").append(kind).append(") ");
        }
        int t = total;
        String l = log.toString();
        src.m_288197_(() -> Component.m_237113_("§6[AlviDor]§r куча мала: " + t + " бойцов - " + l), false);
        return 1;
    }

    private static boolean isCav(String kind) {
        // Exactly these three kinds count as cavalry, which affects spacing, race filtering and
        // mounting.
        return kind.equals("cav") || kind.equals("lance") || kind.equals("cavxbow");
    }

    /**
     * Returns {x offset, z offset, yaw} relative to the source position. Yaw faces the target
     * point (tx, tz), which defaults to the centre.
     */
    private static double[] place(String layout, char side, int i, int n,
                                  double gap, java.util.Random rng, double step) {
        boolean A = side == 'A';
        // For n = 50, sqrt(100) gives 10 columns.
        int cols = Math.max(1, (int) Math.ceil(Math.sqrt(n * 2.0)));
        double x, z, tx = 0, tz = 0; // tx/tz: точка, куда смотрит боец
        switch (layout) {
            case "pincer" -> {
                if (A) { // две тонкие ветки по флангам, смотрят в центр
                    // Even indices go to the left branch and odd indices to the right. Each branch
                    // has rows of 6 along z and grows outward by k/6. With gap 28 and step 2, i =
                    // 13 gives k = 6, x = 30 and z = −5.
                    boolean left = i % 2 == 0;
                    int k = i / 2;
                    x = (left ? -gap : gap) + (left ? -1 : 1) * (k / 6) * step;
                    z = ((k % 6) - 2.5) * step;
                    tx = 0; tz = 0;
                } else { // квадрат в центре
                    // Side B forms a centred ceil(sqrt(n)) square and faces +gap on x, toward the
                    // right branch.
                    int bc = Math.max(1, (int) Math.ceil(Math.sqrt(n)));
                    x = (i % bc - (bc - 1) * 0.5) * step;
                    z = (i / bc - (bc - 1) * 0.5) * step;
                    tx = gap; tz = 0;
                }
            }
            case "ring" -> {
                if (A) { // кольцо вокруг центра
                    double ang = 2 * Math.PI * i / n;
                    // Alternating radii of 26 and 29 stagger the ring into two layers.
                    double r = 26 + (i % 2) * 3;
                    x = Math.cos(ang) * r;
                    z = Math.sin(ang) * r;
                    // A смотрит в центр (tx/tz = 0)
                } else { // квадрат в центре кольца
                    int bc = Math.max(1, (int) Math.ceil(Math.sqrt(n)));
                    x = (i % bc - (bc - 1) * 0.5) * step;
                    z = (i / bc - (bc - 1) * 0.5) * step;
                    // The inner square faces −z.
                    tx = 0; tz = -gap;
                }
            }
            case "column" -> {
                if (A) { // колонна в глубину
                    x = (i % cols - (cols - 1) * 0.5) * step;
                    // Rows stack from −gap further into −z, so the column is deep rather than
                    // wide.
                    z = -gap - (i / cols) * step;
                    tx = 0; tz = 0;
                } else { // перехватчики строчкой поперёк
                    // Spacing here is a fixed 2.0 regardless of cavalry. The row is offset to
                    // start near −n, alternate mobs are staggered 2 blocks on z, and every mob
                    // faces +x along the row.
                    x = (i - n * 0.5) * 2.0;
                    z = (i % 2) * 2.0;
                    tx = x + 50; tz = z; // смотрят вдоль строки
                }
            }
            case "wedge" -> { // клин - атакующие к центру
                if (A) {
                    int row = 0, left = i;
                    // Row r holds r + 1 mobs. For i = 4, the loop subtracts 1 and then 2, leaving
                    // row 2 at position 1, which is the centre of that row.
                    while (left > row) { left -= row + 1; row++; }
                    x = (left - row * 0.5) * step * 1.1;
                    z = -gap - row * step * 1.6; // дальше = глубже
                    tx = 0; tz = gap;
                } else {
                    x = (i % cols - (cols - 1) * 0.5) * step;
                    // B's grid starts at +gap and extends back into +z, facing the incoming wedge.
                    z = gap + (i / cols) * step;
                    tx = 0; tz = -gap; // ждут
                }
            }
            case "skirmish" -> { // разброс кучками
                // Clusters hold n/4 mobs each, or a single mob when n < 8. Within the command's
                // count range, side A's cluster indices stay at or below 6, so B's +7 offset never
                // reuses A's seeds.
                int cluster = i / Math.max(1, n / 4) + (A ? 0 : 7);
                // Fixed seeds keep each cluster centre in the same spot, within ±30, on every run;
                // only the ±4.5 jitter from rng varies.
                java.util.Random cr = new java.util.Random(cluster * 7919L + 13L);
                double ccx = (cr.nextDouble() - 0.5) * 60;
                double ccz = (cr.nextDouble() - 0.5) * 60;
                x = ccx + (rng.nextDouble() - 0.5) * 9;
                z = ccz + (rng.nextDouble() - 0.5) * 9;
                // Each mob faces its position mirrored through the centre.
                tx = -x; tz = -z;
            }
            case "reinfA", "reinfB" -> { // подкрепление с фланга
                double fx = A ? 70.0 : -70.0;
                x = fx + (i % cols - (cols - 1) * 0.5) * step * 0.6;
                // Rows start one step before z = 0, and the 0.6 factor narrows spacing across the
                // columns.
                z = (i / cols - 1) * step;
                tx = 0; tz = 0;
            }
            default -> { // line: две шеренги, бой открытым фронтом
                x = (i % cols - (cols - 1) * 0.5) * step;
                // For n = 50 and step 2, side A's index 23 lands at x = −3 and z = −32, one row
                // behind its front at −28.
                z = (A ? -gap : gap) + (A ? -1 : 1) * (i / cols) * step;
                tx = 0; tz = 0;
            }
        }
        // Uses the same yaw convention as brawl: a target straight ahead along +z gives 0°.
        double yaw = Math.toDegrees(Math.atan2(-(tx - x), tz - z));
        return new double[]{x, z, yaw};
    }

    /**
     * Returns how many mobs were actually added. Skipped mobs still consume their index, which
     * leaves a hole in the formation.
     */
    private static int spawn(ServerLevel level, Vec3 c, java.util.Random rng, FactionId f, String kind,
                             int count, char side, String layout, double gapDist, int team, int enemy, String color) {
        boolean cav = isCav(kind);
        double step = cav ? 3.2 : 2.0; // у конных шаг строя больше
        int made = 0;
        for (int i = 0; i < count; i++) {
            String race = battleRace(f, rng);
            if (cav && !java.util.List.of(MobTypes.RIDER_RACES).contains(race))
                race = f == FactionId.SHEK_KINGDOM ? "shek_male" : "human";
            KenshiMobBase mob = MobTypes.create(level, race);
            if (mob == null) mob = MobTypes.createForFaction(level, f, rng);
            if (mob == null) continue;
            // Layout math uses the requested count, not the number made, so formations keep their
            // intended size.
            double[] p = place(layout, side, i, count, gapDist, rng, step);
            double x = c.f_82479_ + p[0], zz = c.f_82481_ + p[1];
            mob.m_7678_(x, DebugBattleCommands.ground(level, x, zz), zz, (float) p[2], 0);
            MobTypes.name(mob, rng, color);
            mob.m_21530_();
            mob.setTeamId(team);
            AttributeInstance range = mob.m_21051_(Attributes.f_22277_);
            if (range != null) range.m_22100_(64);
            mob.f_21346_.m_25352_(0, new NearestAttackableTargetGoal<>(mob, KenshiMobBase.class, 10, true, false,
                    e -> e instanceof KenshiMobBase km && km.getTeamId() == enemy));
            KenshiCommand.equipForFaction(mob, f, rng); // снаряжение фракции
            applyKind(mob, kind, f, rng);
            level.m_7967_(mob);
            MobTypes.mountIfCavalry(mob, level);
            made++;
        }
        return made;
    }

    /** Вооружение по kind: пики, арбалеты, конница. */
    private static void applyKind(KenshiMobBase mob, String kind, FactionId f, java.util.Random rng) {
        // The mob already carries faction equipment; only the slots each branch sets are replaced.
        switch (kind) {
            case "spear" -> { // пикинер: копьё и щит
                Item spear = KenshiItems.kenshiWeapon("steel_spear");
                if (spear != null) mob.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(spear));
                // The offhand is set even when the spear item is unavailable.
                mob.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
            }
            case "xbow" -> // арбалет фракции
                mob.m_8061_(EquipmentSlot.MAINHAND, FactionCrossbows.stack(f, rng));
            case "cav" -> { // конница ближнего боя
                // These cavalry settings are applied before both callers invoke
                // MobTypes.mountIfCavalry.
                mob.mount.setKit(com.alvidor.mount.CavalryKit.Kind.MELEE);
                mob.mount.setCavalry(true);
            }
            case "lance" -> { // конница с копьём
                mob.mount.setKit(com.alvidor.mount.CavalryKit.Kind.LANCE);
                mob.mount.setCavalry(true);
                Item spear = KenshiItems.kenshiWeapon("steel_spear");
                if (spear != null) mob.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(spear));
            }
            case "cavxbow" -> { // конный арбалетчик
                mob.mount.setKit(com.alvidor.mount.CavalryKit.Kind.XBOW);
                mob.mount.setCavalry(true);
                mob.m_8061_(EquipmentSlot.MAINHAND, FactionCrossbows.stack(f, rng));
            }
            // Covers "inf" and any unrecognised kind.
            default -> { /* inf: без изменений */ }
        }
    }
}
