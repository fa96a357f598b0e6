/*
 * Adds a "soak" command subtree under the given debug node, and each branch hands the call to a
 * handler. The handlers switch the SoakMonitor watcher on or off and write or echo its report.
 * They also list or teleport to named city sites, spawn SoakBot players alone or as a seeded
 * crowd, set the bot walk speed, or remove crowd bots. Every city lookup goes through named(), so
 * the cities, crowd and goto commands find no settlements while no active biome source exists.
 * Crowd bots are named "crowd1", "crowd2" and so on, and clear relies on that prefix to find them.
 */
package com.alvidor.command;

import com.alvidor.diag.SoakBot;
import com.alvidor.worldgen.city.CitySites;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

/**
 * Отладочные команды soak: включение сторожа, отчёты, список городов,
 * боты, толпы ботов и перемещение игрока в город.
 */
final class DebugSoakCommands {
    private DebugSoakCommands() {}

    /**
     * The crowd branch takes an optional seed that defaults to 1, and the argument type already
     * limits n to 1..200.
     */
    static void register(LiteralArgumentBuilder<CommandSourceStack> debug) {
        debug.then(Commands.m_82127_("soak")
            .then(Commands.m_82127_("on").executes(c -> toggle(c, true)))
            .then(Commands.m_82127_("off").executes(c -> toggle(c, false)))
            .then(Commands.m_82127_("report").executes(DebugSoakCommands::report))
            .then(Commands.m_82127_("cities").executes(DebugSoakCommands::cities))
            .then(Commands.m_82127_("bot")
                .then(Commands.m_82129_("name", StringArgumentType.word())
                    .executes(DebugSoakCommands::bot)))
            .then(Commands.m_82127_("crowd")
                .then(Commands.m_82129_("n", IntegerArgumentType.integer(1, 200))
                    .executes(c -> crowd(c, 1))
                    .then(Commands.m_82129_("seed", LongArgumentType.longArg())
                        .executes(c -> crowd(c, LongArgumentType.getLong(c, "seed"))))))
            .then(Commands.m_82127_("walk")
                .then(Commands.m_82129_("speed", DoubleArgumentType.doubleArg(0.0, 1.0))
                    .executes(c -> {
                        // The speed goes to a static SoakBot setter with no bot argument, and the
                        // argument type limits it to 0.0–1.0.
                        SoakBot.setWalkSpeed(DoubleArgumentType.getDouble(c, "speed"));
                        return 1;
                    })))
            .then(Commands.m_82127_("clear").executes(DebugSoakCommands::clear))
            .then(Commands.m_82127_("goto")
                .then(Commands.m_82129_("name", StringArgumentType.word())
                    .then(Commands.m_82129_("city", StringArgumentType.string())
                        .executes(DebugSoakCommands::gotoCity)))));
    }

    private static int toggle(CommandContext<CommandSourceStack> c, boolean on) {
        com.alvidor.diag.SoakMonitor.setEnabled(c.getSource().m_81377_(), on);
        c.getSource().m_288197_(
            () -> net.minecraft.network.chat.Component
                .m_237113_("\u00a76[soak]\u00a7r сторож "
                    + (on ? "\u00a7aвкл" : "\u00a77выкл")), true);
        return 1;
    }

    private static int report(CommandContext<CommandSourceStack> c) {
        // The report is written first, tagged with a reason string, and then each of its lines is
        // sent back to the caller.
        com.alvidor.diag.SoakMonitor.writeReport(c.getSource().m_81377_(), "по команде");
        for (String s : com.alvidor.diag.SoakMonitor.report(c.getSource().m_81377_()))
            c.getSource().m_288197_(
                () -> net.minecraft.network.chat.Component.m_237113_("\u00a77" + s), false);
        return 1;
    }

    private static List<CitySites.City> named(
            net.minecraft.server.level.ServerLevel level) {
        // With no active biome source this returns an empty immutable list, which the callers
        // treat as "no cities".
        var bs = com.alvidor.worldgen.KenshiBiomeSource.getActiveInstance();
        if (bs == null) return List.of();
        // The density function is rebuilt from the biome source's seed offset and island scale on
        // every call, not cached.
        var tdf = new com.alvidor.worldgen.KenshiTerrainDensityFunction(
            bs.getSeedOffset(), bs.getIslandScale());
        return CitySites.named(level.m_7328_(), tdf);
    }

    private static int cities(CommandContext<CommandSourceStack> c) {
        var level = c.getSource().m_81377_().m_129783_();
        for (CitySites.City city : named(level)) {
            String s = String.format(
                "[soak-city] \"%s\" %d %d %d r=%d rank=%d town=%s %s",
                city.name(), city.cx(), city.flatY(), city.cz(),
                city.radius(), city.rank(), city.town(), city.faction());
            // Each city line goes both to the mod log and to the caller.
            com.alvidor.AlviDor.LOGGER.info(s);
            c.getSource().m_288197_(
                () -> net.minecraft.network.chat.Component.m_237113_(s), false);
        }
        return 1;
    }

    private static int bot(CommandContext<CommandSourceStack> c) {
        String name = StringArgumentType.getString(c, "name");
        var server = c.getSource().m_81377_();
        // A name that is already online is refused with an error, returns 0 and spawns nothing.
        if (server.m_6846_().m_11255_(name) != null) {
            c.getSource().m_81352_(net.minecraft.network.chat.Component
                .m_237113_("игрок " + name + " уже на сервере"));
            return 0;
        }
        // The bot spawns at the command source's exact position, in the source's level.
        net.minecraft.world.phys.Vec3 pos = c.getSource().m_81371_();
        SoakBot.spawn(server, c.getSource().m_81372_(), name,
            pos.f_82479_, pos.f_82480_, pos.f_82481_);
        c.getSource().m_288197_(
            () -> net.minecraft.network.chat.Component
                .m_237113_("§6[soak]§r бот " + name + " на месте"), true);
        return 1;
    }

    /** Спавнит до n ботов: большинство в случайных точках городов, каждый
     *  третий — в поле, в 300–900 блоках от центра. Уже занятые имена
     *  пропускаются; возвращает число заспавненных. */
    private static int crowd(CommandContext<CommandSourceStack> c, long seed) {
        int n = IntegerArgumentType.getInteger(c, "n");
        var server = c.getSource().m_81377_();
        var level = server.m_129783_();
        // The list is copied because the shuffle below modifies it, and named() may return an
        // immutable List.of().
        List<CitySites.City> all = new java.util.ArrayList<>(named(level));
        if (all.isEmpty()) {
            c.getSource().m_81352_(net.minecraft.network.chat.Component
                .m_237113_("нет поселений"));
            return 0;
        }
        // The city order and the position stream use separately derived seeds, so the same seed
        // gives the same crowd; for example, seed 1 seeds the position generator with 1*31+7 = 38.
        java.util.Collections.shuffle(all, new java.util.Random(seed));
        java.util.Random rng = new java.util.Random(seed * 31 + 7);
        int made = 0;
        for (int i = 0; i < n; i++) {
            String name = "crowd" + (i + 1);
            // A skipped name draws no random numbers, so the bots after it get different positions
            // than they would on a run with nothing skipped.
            if (server.m_6846_().m_11255_(name) != null) continue;
            // Bots cycle through the shuffled cities; with 3 cities, i = 0,1,2,3 picks cities
            // 0,1,2,0.
            CitySites.City city = all.get(i % all.size());
            double ang = rng.nextDouble() * Math.PI * 2;
            // Every third bot (crowd3, crowd6, ...) is a field bot.
            boolean field = i % 3 == 2;
            // A field bot lands 300–900 blocks from the center, while a town bot lands within 80%
            // of the city radius but no less than 8 blocks, so radius 5 gives 8 and radius 50
            // gives 40.
            double r = field ? 300 + rng.nextDouble() * 600 :
                rng.nextDouble() * Math.max(8, city.radius() * 0.8);
            // The +0.5 puts the point in the middle of the center block before the polar offset is
            // added.
            double x = city.cx() + 0.5 + Math.cos(ang) * r;
            double z = city.cz() + 0.5 + Math.sin(ang) * r;
            // Field bots use a fixed height of 120 because no ground level is known there, while
            // town bots spawn 3 above the city's flat level.
            SoakBot.spawn(server, level, name, x,
                field ? 120 : city.flatY() + 3, z);
            made++;
        }
        int total = made;
        c.getSource().m_288197_(
            () -> net.minecraft.network.chat.Component
                .m_237113_("§6[soak]§r толпа: +" + total + " ботов"), true);
        // Only bots actually spawned are counted, so names that were skipped lower the return
        // value.
        return made;
    }

    private static int clear(CommandContext<CommandSourceStack> c) {
        var server = c.getSource().m_81377_();
        int n = 0;
        // The player list is copied because removing players while walking the live list would
        // change it mid-iteration.
        for (var p : new java.util.ArrayList<>(server.m_6846_().m_11314_())) {
            // Removal needs both a SoakBot and the "crowd" prefix, so the bot command's bots
            // survive unless their name also starts with "crowd".
            if (p instanceof SoakBot && p.m_36316_().getName().startsWith("crowd")) {
                server.m_6846_().m_11286_(p);
                n++;
            }
        }
        int removed = n;
        c.getSource().m_288197_(
            () -> net.minecraft.network.chat.Component
                .m_237113_("§6[soak]§r убрано ботов: " + removed), true);
        return n;
    }

    private static int gotoCity(CommandContext<CommandSourceStack> c) {
        String name = StringArgumentType.getString(c, "name");
        String cityName = StringArgumentType.getString(c, "city");
        var p = c.getSource().m_81377_().m_6846_().m_11255_(name);
        if (p == null) {
            c.getSource().m_81352_(net.minecraft.network.chat.Component
                .m_237113_("нет игрока " + name));
            return 0;
        }
        var level = c.getSource().m_81377_().m_129783_();
        for (CitySites.City city : named(level)) {
            // The match ignores case and the first matching city wins, even if several share a
            // name.
            if (city.name().equalsIgnoreCase(cityName)) {
                p.m_8999_(level, city.cx() + 0.5, city.flatY() + 3,
                    city.cz() + 0.5, 0f, 0f);
                c.getSource().m_288197_(
                    () -> net.minecraft.network.chat.Component
                        .m_237113_("§6[soak]§r " + name + " → " + city.name()),
                    true);
                return 1;
            }
        }
        // This point is reached only when no city name matched, including when named() returned
        // nothing.
        c.getSource().m_81352_(net.minecraft.network.chat.Component
            .m_237113_("нет города " + cityName));
        return 0;
    }
}
