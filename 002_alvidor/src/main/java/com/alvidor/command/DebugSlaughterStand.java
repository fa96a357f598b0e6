/*
 * Runs a slaughter stand as a chain of scheduled steps. start resolves the city, reuses or spawns
 * the bot player, arms it at the centre and schedules step 0 after 200 ticks. Each step finds the
 * nearest counted defender, may print a garrison report, kills or strikes, then reschedules itself
 * after ticksPerKill ticks until the step count is used up. The static run and started counters
 * act as a generation gate so an old chain stops at its next step, and SEEN is shared by the
 * reports of the current run to spot new faces.
 */
package com.alvidor.command;

import com.alvidor.AlviDor;
import com.alvidor.alife.Settlement;
import com.alvidor.alife.WorldSim;
import com.alvidor.city.CityCapture;
import com.alvidor.city.Slaughter;
import com.alvidor.combat.swing.ActiveSwing;
import com.alvidor.diag.SoakBot;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.citizen.CityCitizenDirector;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.entity.siege.CityDefenseData;
import com.alvidor.factions.FactionId;
import com.alvidor.worldgen.city.CitySites;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * slaughter <город> [шагов] [тиков на удар] [hit] - стенд резни: бот-игрок
 * встаёт в центре города и раз в N тиков убивает ближайшего защитника (в
 * режиме hit - бьёт через ActiveSwing), попутно печатая отчёты о гарнизоне.
 * slaughter stop - остановить текущий прогон.
 */
final class DebugSlaughterStand {

    private static final String BOT_NAME = "slaughter_bot";

    private DebugSlaughterStand() {}
    /**
     * Built from BOT_NAME, so every start looks up the same player and reuses a bot that is still
     * online.
     */
    private static final UUID BOT_ID = UUIDUtil.m_235879_(BOT_NAME);

    private static int run = 0; // гейт: новый старт или stop гасит старый прогон
    private static int started = 0; // номер последнего запущенного прогона

    static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("slaughter")
                .then(Commands.m_82127_("stop").executes(c -> {
                    run++;
                    line(c.getSource(), "стенд резни остановлен", ChatFormatting.GRAY);
                    return 1;
                }))
                .then(Commands.m_82129_("city", StringArgumentType.string())
                        .executes(c -> start(c.getSource(), StringArgumentType.getString(c, "city"),
                                60, 30, false))
                        .then(Commands.m_82129_("steps", IntegerArgumentType.integer(1, 5000))
                                .executes(c -> start(c.getSource(), StringArgumentType.getString(c, "city"),
                                        IntegerArgumentType.getInteger(c, "steps"), 30, false))
                                .then(Commands.m_82129_("ticksPerKill",
                                                IntegerArgumentType.integer(1, 2400))
                                        .executes(c -> start(c.getSource(),
                                                StringArgumentType.getString(c, "city"),
                                                IntegerArgumentType.getInteger(c, "steps"),
                                                IntegerArgumentType.getInteger(c, "ticksPerKill"), false))
                                        // hit: бот бьёт через ActiveSwing вместо мгновенного убийства.
                                        .then(Commands.m_82127_("hit")
                                                .executes(c -> start(c.getSource(),
                                                        StringArgumentType.getString(c, "city"),
                                                        IntegerArgumentType.getInteger(c, "steps"),
                                                        IntegerArgumentType.getInteger(c, "ticksPerKill"), true))))));
    }

    private static int start(CommandSourceStack src, String name, int steps, int ticksPerKill,
                             boolean hit) {
        ServerLevel level = src.m_81372_();
        CitySites.City city = DebugWarCommands.findCity(src, name);
        if (city == null) return 0;

        // A bot already on the server is reused; otherwise one is spawned at the city centre, two
        // blocks above its flat height.
        ServerPlayer bot = level.m_7654_().m_6846_().m_11259_(BOT_ID);
        if (bot == null)
            bot = SoakBot.spawn(level.m_7654_(), level, BOT_NAME,
                    city.cx() + 0.5, city.flatY() + 2, city.cz() + 0.5);

        final ServerPlayer b = bot;
        // Survival mode, position and weapon are set on every start, so a reused bot is reset even
        // after an earlier hit-mode run.
        b.m_143403_(GameType.SURVIVAL);
        b.m_8999_(level, city.cx() + 0.5, city.flatY() + 2, city.cz() + 0.5, 0f, 0f);
        b.m_8061_(EquipmentSlot.MAINHAND,
                KenshiCommand.factionMeleeWeapon(FactionId.NONE, level.f_46441_));
        // One chained assignment bumps run, records it in started and captures it as this chain's
        // generation.
        final int my = started = ++run;
        // Clearing SEEN makes the first report of the new run only fill the set, without listing
        // anyone as new.
        SEEN.clear();
        final CitySites.City c = city;
        line(src, "── РЕЗНЯ " + c.name() + " · бот в центре " + c.cx() + " " + c.cz()
                + " · шагов " + steps + " · удар раз в " + ticksPerKill + " т ──",
                ChatFormatting.GOLD);
        KenshiCommand.scheduleTask(200, () -> step(src, level, b, c, my, 0, steps, ticksPerKill, hit));
        return 1;
    }

    /** Один шаг: ближайший защитник, при нужде отчёт, удар или убийство, следующий шаг. */
    private static void step(CommandSourceStack src, ServerLevel level, ServerPlayer bot,
                             CitySites.City c, int my, int i, int steps, int ticksPerKill,
                             boolean hit) {
        // Example: a start sets run = started = 3, then stop makes run 4; the pending step sees 3
        // != 4 and started != run, so it calls finish. If a new start makes run = started = 4
        // instead, the old chain returns silently and leaves the shared bot to the new run.
        if (my != run) { if (started != run) finish(level, bot); return; }
        String key = Settlement.key(c);
        List<KenshiMobBase> bodies = CityCapture.residentsOnFeet(level, c, key);

        // Only bodies that count as defenders can be picked; the one with the smallest distance
        // value wins, and victim stays null if none qualify.
        KenshiMobBase victim = null;
        double best = Double.MAX_VALUE;
        for (KenshiMobBase m : bodies) {
            if (!CityCapture.countsAsDefender(m)) continue;
            double d = m.m_20280_(bot);
            if (d < best) { best = d; victim = m; }
        }
        // В hit-режиме отчёт печатается реже.
        boolean report = (i % (hit ? 40 : 10) == 0) || ticksPerKill >= 400 || i == steps - 1
                || victim == null;
        // Example: without hit, steps 0, 10, 20 and so on report, and with hit, steps 0, 40 and so
        // on. Every step reports when ticksPerKill is 400 or more, on the last step, or when no
        // victim is found.
        if (report) report(src, level, c, key, bodies, i);

        if (hit) {
            // Сначала добиваем упавшего рядом, а если такого нет - бьём ближайшего живого.
            KenshiMobBase downed = null;
            // Searches the bot's box grown by 8 for a living, downed guard of this city and takes
            // the first one returned.
            for (KenshiMobBase m : level.m_6443_(KenshiMobBase.class, bot.m_20191_().m_82400_(8),
                    m -> m.m_6084_() && m.isDown() && key.equals(m.brain().guardHome())))
            { downed = m; break; }
            KenshiMobBase t = downed != null ? downed : victim;
            if (t != null) {
                // The bot is placed one block along x from the target before striking.
                bot.m_8999_(level, t.m_20185_() + 1, t.m_20186_(), t.m_20189_(), 0f, 0f);
                String before = "кровь " + t.getLimbs().getBlood();
                boolean ok = ActiveSwing.strike(t,
                        level.m_269111_().m_269075_(bot), 40.0F);
                // Only steps 0 to 2 print the per-hit line, giving blood before and after, the
                // result flag and whether the target fell or died.
                if (i < 3) line(src, "    удар по " + t.m_7755_().getString() + ": прошёл " + ok
                        + " · до " + before + " · после кровь " + t.getLimbs().getBlood()
                        + (t.isDown() ? " (упал)" : "") + (t.m_6084_() ? "" : " (убит)"),
                        ChatFormatting.GRAY);
            }
        } else if (victim != null) {
            // The victim's health is set to zero before the death call, with the bot standing on
            // its spot.
            bot.m_8999_(level, victim.m_20185_(), victim.m_20186_(), victim.m_20189_(), 0f, 0f);
            victim.m_21153_(0f);
            // Смерть с источником урона от бота-игрока.
            victim.m_6667_(level.m_269111_().m_269075_(bot));
        }

        // Example: with 60 steps, i runs from 0 to 59; at i = 59 a final report labelled 60 uses a
        // fresh resident list, then finish runs and nothing is rescheduled.
        if (i + 1 >= steps) {
            report(src, level, c, key, CityCapture.residentsOnFeet(level, c, key), i + 1);
            finish(level, bot);
            return;
        }
        // The next step keeps the same generation number, so a later start or stop can still halt
        // it.
        KenshiCommand.scheduleTask(ticksPerKill, () ->
                step(src, level, bot, c, my, i + 1, steps, ticksPerKill, hit));
    }

    /** Отчёт: знамя, резерв и резня города, состав гарнизона и новые лица. */
    private static void report(CommandSourceStack src, ServerLevel level, CitySites.City c,
                               String key, List<KenshiMobBase> bodies, int i) {
        // Counts every current resident list plus the stored defence record of this city key.
        CityDefenseData.Rec rec = CityDefenseData.get(level).rec(key);
        int strength = CityCapture.defenderStrength(level, c);
        int peak = Math.max(rec.slaughterPeak, strength);
        // The break point is 15% of the higher of the stored peak and the current strength,
        // rounded down: a peak of 40 gives 6, and a peak of 6 gives 0.
        int breakAt = (int) Math.floor(peak * 0.15);
        Settlement s = WorldSim.get(level).settlement(c);
        // pop may be null, in which case both minimap fields print "?".
        int[] pop = PatrolSim.get(level).population(key);
        long now = level.m_46467_();
        // A null vulnerability prints "нет"; any non-null one prints "открыто".
        CityOwnership.Vuln vuln = CityOwnership.get(level).vulnerabilityOf(key, now);

        // Лежащие без сознания стражи этого города в окне радиус + 90.
        int down = level.m_6443_(KenshiMobBase.class, new AABB(
                c.cx() - c.radius() - 90, level.m_141937_(), c.cz() - c.radius() - 90,
                c.cx() + c.radius() + 90, level.m_151558_(), c.cz() + c.radius() + 90),
                m -> m.m_6084_() && m.isDown() && key.equals(m.brain().guardHome())).size();
        // Game time divided by 1200 gives minutes at 20 ticks per second.
        line(src, "    лежат без сознания: " + down + " · время "
                        + (level.m_46467_() / 1200) + " мин",
                ChatFormatting.GRAY);
        line(src, String.format("[%d] знамя: стражи %d, побегут при %d"
                        + " · миникарта: стража %s, жители %s"
                        + " · резерв %d/%d"
                        + " · резня: убито %d пик %d идёт %s сломлен %s"
                        + " · окно %s · пустой %s",
                i, strength, breakAt,
                pop == null ? "?" : pop[0] + "/" + pop[1],
                pop == null ? "?" : pop[2] + "/" + pop[3],
                s.guard, s.guardMax,
                rec.slaughterKills, rec.slaughterPeak,
                Slaughter.ongoing(rec.lastSlaughter, now), rec.routed,
                vuln == null ? "нет" : "открыто", CityCapture.undefended(level, c)),
                ChatFormatting.YELLOW);

        // Состав: класс по слоту, учитывается ли в силе, роль и оружие в руке.
        Map<String, Integer> kinds = new TreeMap<>();
        // Guard slots below 300 are "стража" and other guard slots "пост"; non-guard slots of 700
        // and up are "вор", 300 to 699 "житель", and lower ones "?". Identical class, counting,
        // role and hand strings are merged into one counted line, sorted by the TreeMap.
        for (KenshiMobBase m : bodies) {
            int slot = m.brain().guardSlot();
            boolean guard = CityCitizenDirector.isGuardSlot(slot);
            // An empty hand is printed as "пусто" instead of an item id.
            String hand = m.m_21205_().m_41619_() ? "пусто"
                    : ForgeRegistries.ITEMS.getKey(m.m_21205_().m_41720_()).m_135815_();
            String cls = guard ? (slot < 300 ? "стража" : "пост")
                    : (slot >= 700 ? "вор" : slot >= 300 ? "житель" : "?");
            String k = cls + (CityCapture.countsAsDefender(m) ? " [считается]" : " [не считается]")
                    + " · " + m.brain().role() + " · " + hand;
            kinds.merge(k, 1, Integer::sum);
        }
        for (var e : kinds.entrySet())
            line(src, "    " + e.getValue() + " × " + e.getKey(), ChatFormatting.GRAY);

        // Новые лица: кого не было в прошлых отчётах; первый отчёт только заполняет SEEN.
        boolean first = SEEN.isEmpty();
        Map<String, Integer> fresh = new TreeMap<>();
        for (KenshiMobBase m : bodies) {
            // add returns true only for a UUID not seen before in this run, so each body is listed
            // as new at most once. If the first report had no bodies, SEEN stays empty and the
            // next report is also treated as first. Bodies under 200 ticks old print as just born;
            // older ones print their age in seconds.
            if (SEEN.add(m.m_20148_()) && !first) {
                int slot = m.brain().guardSlot();
                fresh.merge("слот " + (slot < 300 ? "<300" : slot < 600 ? "300-599"
                                : slot < 700 ? "600-699" : "700+") + " · " + m.brain().role()
                                + " · живёт " + (m.f_19797_ < 200 ? "только что родился"
                                : (m.f_19797_ / 20) + " с (догрузился)"),
                        1, Integer::sum);
            }
        }
        for (var e : fresh.entrySet())
            line(src, "    + новый: " + e.getValue() + " × " + e.getKey(),
                    ChatFormatting.AQUA);
    }

    /**
     * Shared by all reports and reset only by start; an old chain returns before reporting, so it
     * does not add to the set.
     */
    private static final Set<UUID> SEEN = new HashSet<>();

    /**
     * Acts only when the bot is a SoakBot, passing the end message to its connection; other player
     * types are left alone.
     */
    private static void finish(ServerLevel level, ServerPlayer bot) {
        if (bot instanceof SoakBot)
            bot.f_8906_.m_9942_(Component.m_237113_("стенд резни окончен"));
    }

    /**
     * Each line goes both to the command source and to the mod log, so a run can be read back from
     * the log as well.
     */
    private static void line(CommandSourceStack src, String s, ChatFormatting col) {
        src.m_288197_(() -> Component.m_237113_(s).m_130940_(col), false);
        AlviDor.LOGGER.info("[slaughter-stand] {}", s);
    }
}
