/*
 * Registers two debug subcommands under a supplied debug node. One gives the calling player a
 * saddled horse and a steel spear. The other spawns two opposing squads, cavalry or infantry, and
 * follows the fight until it ends. battle builds both sides through spawnSide, which puts each
 * mob's UUID in that side's list and its spawn point in the shared WATCH_SPAWN map; battle then
 * moves those points into the Watch and clears the map, so spawning and this hand-off must stay in
 * that order. onTick walks WATCHES at the end of each server tick, sends a one-time report on
 * fighters that stayed put, then sends the final score and drops the Watch.
 */
package com.alvidor.command;

import com.alvidor.combat.swing.AttackMoves;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.item.KenshiItems;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;

/**
 * Отладочные конные бои: две стороны (конница или пехота) сходятся на арене,
 * итог приходит в чат.
 *
 * debug cavalry <sideA> <sideB> [count]   стороны: cav_melee cav_lance
 *                                          cav_xbow cav_mixed inf_*
 * debug horse                             осёдланный конь рядом + копьё в инвентарь
 */
public final class DebugCavalryCommands {
    private DebugCavalryCommands() {}

    private static final String[] SIDES = {"cav_melee", "cav_lance", "cav_xbow", "cav_mixed",
            "inf_melee", "inf_spear", "inf_shield", "inf_mixed"};
    /**
     * Offers the SIDES names as completions for both side arguments; battle still checks the typed
     * value itself.
     */
    private static final SuggestionProvider<CommandSourceStack> SIDE_SUGGEST =
            (ctx, b) -> SharedSuggestionProvider.m_82967_(SIDES, b);
    /** Номера команд сторон в конном бою. */
    private static final int TEAM_A = 401;
    private static final int TEAM_B = 402;
    /**
     * Battle length limit in ticks, counted from Watch.start; once reached, onTick reports even if
     * both sides still have fighters standing.
     */
    private static final int MAX_TICKS = 6000;

    /**
     * Without the optional count argument a battle spawns 8 per side; count must be between 1 and
     * 60.
     */
    static void register(LiteralArgumentBuilder<CommandSourceStack> debug) {
        debug.then(Commands.m_82127_("cavalry")
                .then(Commands.m_82129_("sideA", StringArgumentType.word()).suggests(SIDE_SUGGEST)
                        .then(Commands.m_82129_("sideB", StringArgumentType.word()).suggests(SIDE_SUGGEST)
                                .executes(ctx -> battle(ctx, 8))
                                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 60))
                                        .executes(ctx -> battle(ctx, IntegerArgumentType.getInteger(ctx, "count")))))))
                .then(Commands.m_82127_("horse").executes(DebugCavalryCommands::horse));
    }

    /** Осёдланный конь рядом с игроком и стальное копьё в инвентарь. */
    private static int horse(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer p = ctx.getSource().m_81375_();
        ServerLevel level = p.m_284548_();
        Horse h = EntityType.f_20457_.m_20615_(level);
        // If the horse can't be created the command returns 0 and sends no message.
        if (h == null) return 0;
        // Puts the horse 1.5 blocks along x from the player, at the player's height and facing the
        // player's yaw.
        h.m_7678_(p.m_20185_() + 1.5, p.m_20186_(), p.m_20189_(), p.m_146908_(), 0.0f);
        h.m_6518_(level, level.m_6436_(p.m_20183_()), MobSpawnType.COMMAND, null, null);
        h.m_146762_(0);
        h.m_30637_(p); // приручён игроком
        h.m_5853_(null); // седло без звука
        level.m_7967_(h);
        Item spear = KenshiItems.kenshiWeapon("steel_spear");
        // The spear is given only when kenshiWeapon resolves it; otherwise the player still gets
        // the horse and the same chat message.
        if (spear != null) p.m_150109_().m_150079_(new ItemStack(spear));
        ctx.getSource().m_288197_(() -> Component.m_237113_(
                "§6[AlviDor]§r конь под седлом и стальное копьё"), false);
        return 1;
    }

    private static int battle(CommandContext<CommandSourceStack> ctx, int count) {
        CommandSourceStack src = ctx.getSource();
        // Side names are lowercased before the check, so "CAV_LANCE" is accepted as cav_lance.
        String a = StringArgumentType.getString(ctx, "sideA").toLowerCase();
        String b = StringArgumentType.getString(ctx, "sideB").toLowerCase();
        if (!List.of(SIDES).contains(a) || !List.of(SIDES).contains(b)) {
            src.m_81352_(Component.m_237113_("§c[AlviDor]§r сторона: " + String.join(", ", SIDES)));
            return 0;
        }

        ServerLevel level = src.m_81372_();
        Vec3 c = src.m_81371_();
        Random rng = new Random();
        // The arena is prepared before any mob is spawned or any Watch is built.
        DebugBattleCommands.prepareArena(level);
        // итог — тому, кто вызвал команду
        Watch w = new Watch(level, a, b,
                src.m_81373_() instanceof ServerPlayer sp ? sp.m_20148_() : null);
        // Стороны напротив друг друга, в 25 блоках от центра.
        spawnSide(level, c, rng, a, count, -25, TEAM_A, TEAM_B, "§a", 0f, w.sideA);
        // Side B uses the mirrored offset and yaw 180, and its target team is TEAM_A, so each side
        // hunts only the other.
        spawnSide(level, c, rng, b, count, +25, TEAM_B, TEAM_A, "§c", 180f, w.sideB);
        w.spawnAt.putAll(WATCH_SPAWN); // точки появления — для отчёта о «застрявших»
        // Clearing here keeps this battle's spawn points out of the next battle's Watch.
        WATCH_SPAWN.clear();
        // From now on onTick owns the battle and removes it once its result has been sent.
        WATCHES.add(w);

        src.m_288197_(() -> Component.m_237113_(String.format(
                "§6[AlviDor]§r конный бой: §a%s§r ×%d против §c%s§r ×%d — итог в чат",
                a, w.sideA.size(), b, w.sideB.size())), false);
        return 1;
    }

    /** Сторона строится рядами лицом к врагу и получает цель — бойцов вражеской команды. */
    private static void spawnSide(ServerLevel level, Vec3 c, Random rng, String side, int count,
                                  double z, int team, int enemy, String color, float yaw,
                                  List<UUID> out) {
        // Columns grow with the square root of twice the count. Example: count 8 gives
        // ceil(sqrt(16)) = 4 columns, so 2 rows; count 1 gives ceil(1.41) = 2 columns.
        int cols = Math.max(1, (int) Math.ceil(Math.sqrt(count * 2.0)));
        boolean cav = side.startsWith("cav_");
        // всадникам — шире промежуток
        double gap = cav ? 3.2 : 2.0;
        for (int i = 0; i < count; i++) {
            // Infantry keys are random RIDER_RACES entries, while cavalry keys come from
            // cavalryKey by index.
            String key = cav ? cavalryKey(side, i, rng)
                    : MobTypes.RIDER_RACES[rng.nextInt(MobTypes.RIDER_RACES.length)];
            KenshiMobBase mob = MobTypes.create(level, key);
            // A skipped mob still uses up its index, which leaves a gap in the rows, and it is not
            // added to out.
            if (mob == null) continue;
            // Rows are centred on the source x. Example with 4 columns and gap 3.2: i=0 gets -4.8,
            // i=3 gets +4.8.
            double x = c.f_82479_ + ((i % cols) - (cols - 1) * 0.5) * gap;
            // следующие ряды — дальше от центра
            int depth = i / cols;
            // Math.signum(z) pushes later rows away from the centre on each side. Example: side A,
            // i=5, 4 columns gives depth 1 and z = c.z - 25 - 3.2 = c.z - 28.2.
            double zz = c.f_82481_ + z + Math.signum(z) * depth * gap;
            mob.m_7678_(x, DebugBattleCommands.ground(level, x, zz), zz, yaw, 0.0f);
            MobTypes.name(mob, rng, color);
            mob.m_21530_();
            mob.setTeamId(team);
            // дальность поиска целей — 64 блока
            var range = mob.m_21051_(Attributes.f_22277_);
            if (range != null) range.m_22100_(64.0);
            // цель — только бойцы вражеской команды
            mob.f_21346_.m_25352_(0, new NearestAttackableTargetGoal<>(mob, KenshiMobBase.class, 10, true, false,
                    e -> e instanceof KenshiMobBase km && km.getTeamId() == enemy));
            if (cav) MobTypes.equip(mob, rng);
            else infantry(mob, side, i, rng);
            level.m_7967_(mob);
            MobTypes.mountIfCavalry(mob, level);
            out.add(mob.m_20148_());
            // точка появления — потом проверим, кто так и остался стоять
            WATCH_SPAWN.put(mob.m_20148_(), mob.m_20182_());
        }
    }

    /**
     * cav_mixed cycles by index: i=0 cavalry, 1 lancer, 2 crossbow_cavalry, 3 cavalry again.
     * cav_melee and any other side fall to the default.
     */
    private static String cavalryKey(String side, int i, Random rng) {
        return switch (side) {
            case "cav_lance" -> "lancer";
            case "cav_xbow" -> "crossbow_cavalry";
            case "cav_mixed" -> new String[]{"cavalry", "lancer", "crossbow_cavalry"}[i % 3];
            default -> "cavalry";
        };
    }

    private static void infantry(KenshiMobBase mob, String side, int i, Random rng) {
        // inf_mixed cycles melee, spear, shield by index, the same way cavalryKey does for
        // cav_mixed.
        String kind = side.equals("inf_mixed")
                ? new String[]{"inf_melee", "inf_spear", "inf_shield"}[i % 3] : side;
        // Standard gear is applied first, and the switch below then overrides the main hand and/or
        // the offhand.
        KenshiCommand.equipWarrior(mob, rng, true);
        switch (kind) {
            case "inf_spear" -> {
                Item spear = KenshiItems.kenshiWeapon("steel_spear");
                if (spear != null) mob.m_8061_(EquipmentSlot.MAINHAND,
                        new ItemStack(spear));
                // Spearmen always get the same offhand item that inf_shield adds, even when no
                // spear was found and the main hand kept its old weapon.
                mob.m_8061_(EquipmentSlot.OFFHAND,
                        new ItemStack(Items.f_42740_));
            }
            case "inf_shield" -> {
                // The offhand item is added only when AttackMoves does not count the main-hand
                // weapon as big. Otherwise the offhand keeps whatever equipWarrior gave it.
                if (!AttackMoves.isBigWeapon(mob.m_21205_()))
                    mob.m_8061_(EquipmentSlot.OFFHAND,
                            new ItemStack(Items.f_42740_));
            }
            // inf_melee, including inf_mixed's melee slot, lands here and has its offhand set to
            // ItemStack.f_41583_.
            default -> mob.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        }
    }

    // ── отчёт о бое ──

    /** Один учёт на команду: итог приходит сам, когда одна сторона сошла с ног. */
    private static final class Watch {
        final ServerLevel level;
        final String a;
        final String b;
        /**
         * UUID of the player who gave the command, or null when the source was not a player.
         */
        final UUID reportTo;
        final List<UUID> sideA = new ArrayList<>();
        final List<UUID> sideB = new ArrayList<>();
        /** Место появления каждого бойца — позже сверим, кто так и не сдвинулся с места. */
        final Map<UUID, Vec3> spawnAt = new HashMap<>();
        /**
         * Set once the stillness report has been made, so it is sent only once per battle.
         */
        boolean reported;
        // тик начала боя
        final long start;

        Watch(ServerLevel level, String a, String b, UUID reportTo) {
            this.level = level; this.a = a; this.b = b; this.reportTo = reportTo;
            // start is taken when the Watch is created, so every tick offset in onTick counts from
            // the command itself.
            this.start = level.m_46467_();
        }
    }
    /**
     * Battles still running; each entry stays here until onTick's removeIf returns true for it.
     */
    private static final List<Watch> WATCHES = new ArrayList<>();
    /** Точки появления, пока сторона спавнится; потом переносятся в учёт боя. */
    private static final Map<UUID, Vec3> WATCH_SPAWN = new HashMap<>();

    /** Сообщает, кто из живых бойцов не отошёл от точки появления на 3 блока и больше. */
    private static void reportStill(Watch w) {
        List<String> lines = new ArrayList<>();
        int still = 0;
        int total = 0;
        // Fighters that are missing or dead are skipped and counted neither in still nor in total.
        for (var e : w.spawnAt.entrySet()) {
            if (!(w.level.m_8791_(e.getKey()) instanceof KenshiMobBase m) || !m.m_6084_()) continue;
            total++;
            // A fighter 3 or more blocks from its spawn point counts as having moved.
            if (m.m_20182_().m_82554_(e.getValue()) >= 3) continue;
            still++;
            // Only 4 detail lines are kept, but every still fighter is still counted in the
            // header.
            if (lines.size() >= 4) continue;
            KenshiMobBase foe = null;
            // Finds the nearest living fighter on the opposite side. The distance is shown as -1
            // when there is none.
            for (UUID id : (w.sideA.contains(m.m_20148_()) ? w.sideB : w.sideA))
                if (w.level.m_8791_(id) instanceof KenshiMobBase o && o.m_6084_()
                        && (foe == null || m.m_20270_(o) < m.m_20270_(foe)))
                    foe = o;
            StringBuilder goals = new StringBuilder();
            // Lists the simple class name of each entry's wrapped goal, giving a quick view of the
            // fighter's goals.
            m.f_21345_.m_25386_().forEach(g -> goals.append(' ')
                    .append(g.m_26015_().getClass().getSimpleName()));
            lines.add(String.format(
                    "§7%s (%s): цель=%s, враг %.0f бл, видит=%s, седло=%s, крыша=%s, головы:%s",
                    m.m_7755_().getString(), w.sideA.contains(m.m_20148_()) ? w.a : w.b,
                    m.m_5448_() == null ? "нет" : m.m_5448_().m_7755_().getString(),
                    foe == null ? -1f : m.m_20270_(foe),
                    foe != null && m.m_142582_(foe), m.m_20202_() != null, m.mount.indoors(),
                    goals));
        }
        // No message is sent when every living fighter has moved.
        if (still == 0) return;
        Component head = Component.m_237113_(String.format(
                "§6[AlviDor]§r через 10 с стоят на месте %d из %d:", still, total));
        ServerPlayer p = w.reportTo == null ? null
                : w.level.m_7654_().m_6846_().m_11259_(w.reportTo);
        // With no player to report to, whether from the console or a player who logged off, this
        // report is dropped; the final result in onTick is broadcast instead.
        if (p == null) return;
        p.m_213846_(head);
        for (String l : lines) p.m_213846_(Component.m_237113_(l));
    }

    private static int standing(ServerLevel level, List<UUID> side) {
        int n = 0;
        for (UUID id : side)
            if (level.m_8791_(id) instanceof KenshiMobBase m && m.m_6084_() && !m.isDown()) n++;
        return n;
    }

    private static int horsesAlive(ServerLevel level, List<UUID> side) {
        int n = 0;
        for (UUID id : side) {
            Entity e = level.m_8791_(id);
            // Counts a horse while it is alive, whatever state its rider is in, but only if the
            // rider itself can still be found.
            if (e instanceof KenshiMobBase m) {
                var h = m.mount.horse();
                if (h != null && h.m_6084_()) n++;
            }
        }
        return n;
    }

    public static void onTick(TickEvent.ServerTickEvent event) {
        // Runs only in the END phase and returns at once when no battle is being tracked.
        if (event.phase != TickEvent.Phase.END || WATCHES.isEmpty()) return;
        WATCHES.removeIf(w -> {
            long t = w.level.m_46467_() - w.start;
            // однократный отчёт о стоящих на месте — через 10 с после начала
            if (t >= 200 && !w.reported) {
                w.reported = true;
                reportStill(w);
            }
            // The outcome is checked once per 20 ticks, at t = 100, 120, 140 and so on.
            if (t % 20 != 0) return false;
            if (t < 100) return false; // первые 5 с итог не подводим
            int sa = standing(w.level, w.sideA);
            int sb = standing(w.level, w.sideB);
            if (sa > 0 && sb > 0 && t < MAX_TICKS) return false; // бой ещё идёт — молчим
            // A side wins only when it has fighters standing and the other has none. Any other
            // end, a timeout with both standing or both sides at zero at once, gets the draw
            // label.
            String who = sa > 0 && sb == 0 ? "§a" + w.a
                    : sb > 0 && sa == 0 ? "§c" + w.b : "§eничья (по времени)";
            String msg = String.format(
                    "§6[AlviDor]§r конный бой: победа %s§r — на ногах §a%s§r %d/%d (коней %d), "
                            + "§c%s§r %d/%d (коней %d), %d:%02d",
                    who, w.a, sa, w.sideA.size(), horsesAlive(w.level, w.sideA),
                    w.b, sb, w.sideB.size(), horsesAlive(w.level, w.sideB),
                    t / 1200, t / 20 % 60);
            ServerPlayer p = w.reportTo == null ? null
                    : w.level.m_7654_().m_6846_().m_11259_(w.reportTo);
            if (p != null) p.m_213846_(Component.m_237113_(msg));
            else w.level.m_7654_().m_6846_().m_240416_(Component.m_237113_(msg), false);
            return true; // бой окончен (или время вышло) — отчёт выдан, учёт долой
        });
    }
}
