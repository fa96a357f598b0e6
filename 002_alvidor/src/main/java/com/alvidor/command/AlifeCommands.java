/*
 * Registers the /alife debug command tree, open only to sources with permission level 2, and
 * implements its handlers. The handlers report simulation, city, economy and route state, and
 * spawn drifters, guests, camps and caravans near the sender. Each handler reads the sender's
 * level and position, resolves cities through CitySites, calls into the alife subsystems and
 * prints coloured chat lines through line. City sites are found by rebuilding a terrain density
 * function from the active biome source. When no biome source is active, name lookups fail and
 * town searches come back empty. Handlers return 1 on success and 0 on a failed lookup, except
 * drifter, which returns its spawn count.
 */
package com.alvidor.command;

import com.alvidor.alife.Caravans;
import com.alvidor.alife.CityPrices;
import com.alvidor.alife.CityScars;
import com.alvidor.alife.Drifters;
import com.alvidor.alife.Economy;
import com.alvidor.alife.Routes;
import com.alvidor.alife.Settlement;
import com.alvidor.alife.SimGuard;
import com.alvidor.alife.Temperament;
import com.alvidor.alife.Treasury;
import com.alvidor.alife.Trips;
import com.alvidor.alife.WorldSim;
import com.alvidor.alife.agent.Agent;
import com.alvidor.alife.econ.Production;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.territory.Territories;
import com.alvidor.war.Campaigns;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** {@code /alife ...} — отладочные команды симуляции. Op уровнем 2. */
final class AlifeCommands {
    /**
     * Holds only static command code, so it is never instantiated.
     */
    private AlifeCommands() {}

    // ── /alife route ─────────────────────────────────────────────
    private static int routeSummary(CommandContext<CommandSourceStack> ctx) {
        // Each summary string is sent to the sender as a separate chat message.
        for (String line : Routes.summary(ctx.getSource().m_81372_()))
            ctx.getSource().m_288197_(() -> Component.m_237113_(line), false);
        return 1;
    }
    private static int routeProbe(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        Vec3 at = src.m_81371_();
        // Probes a route from the sender's current position to the integer x and z arguments.
        String r = Routes.probe(src.m_81372_(), at.f_82479_, at.f_82481_,
                IntegerArgumentType.getInteger(ctx, "x"), IntegerArgumentType.getInteger(ctx, "z"));
        src.m_288197_(() -> Component.m_237113_(r), false);
        return 1;
    }
    private static int routeBench(CommandContext<CommandSourceStack> ctx, int pairs) {
        // The seed is a constant, so benches with the same pair count can be compared between
        // runs. The pair count is 200 when omitted, or 1–5000 when given.
        String r = Routes.bench(ctx.getSource().m_81372_(), pairs, 20261020L);
        ctx.getSource().m_288197_(() -> Component.m_237113_(r), false);
        return 1;
    }

    static LiteralArgumentBuilder<CommandSourceStack> build() {
        // The permission check on the root guards every subcommand. City names use string(), so
        // names with spaces must be quoted, while trait uses word(). Brigadier rejects
        // out-of-range days, pairs, count or people before a handler runs.
        return Commands.m_82127_("alife").requires(src -> src.m_6761_(2))
                .then(Commands.m_82127_("status").executes(AlifeCommands::status))
                .then(Commands.m_82127_("city").then(Commands.m_82129_("city", StringArgumentType.string())
                        .executes(AlifeCommands::city)))
                .then(Commands.m_82127_("econ").then(Commands.m_82129_("city", StringArgumentType.string())
                        .then(Commands.m_82129_("days", IntegerArgumentType.integer(1, 30))
                                .executes(AlifeCommands::econ))))
                .then(Commands.m_82127_("trip").executes(ctx -> {
                    // Describes the trip nearest to the sender's current position, one chat
                    // message per returned line.
                    CommandSourceStack src = ctx.getSource();
                    for (String line : Trips.describeNearest(src.m_81372_(), src.m_81371_().f_82479_, src.m_81371_().f_82481_))
                        src.m_288197_(() -> Component.m_237113_(line), false);
                    return 1;
                }))
                .then(Commands.m_82127_("route")
                        .executes(AlifeCommands::routeSummary)
                        // бенч маршрутов: pairs пар городов, фиксированный сид
                        .then(Commands.m_82127_("bench")
                                .executes(ctx -> routeBench(ctx, 200))
                                .then(Commands.m_82129_("pairs", IntegerArgumentType.integer(1, 5000))
                                        .executes(ctx -> routeBench(ctx, IntegerArgumentType.getInteger(ctx, "pairs")))))
                        .then(Commands.m_82129_("x", IntegerArgumentType.integer())
                                .then(Commands.m_82129_("z", IntegerArgumentType.integer())
                                        .executes(AlifeCommands::routeProbe))))
                .then(Commands.m_82127_("spawn")
                        .then(Commands.m_82127_("drifter")
                                .then(Commands.m_82129_("trait", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.m_82981_(
                                                Arrays.stream(Temperament.values())
                                                        .map(t -> t.name().toLowerCase(Locale.ROOT)), b))
                                        .executes(ctx -> drifter(ctx, 1))
                                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 10))
                                                .executes(ctx -> drifter(ctx, IntegerArgumentType.getInteger(ctx, "count"))))))
                        .then(Commands.m_82127_("guest").executes(AlifeCommands::guest))
                        .then(Commands.m_82127_("caravan")
                                .executes(ctx -> caravanHere(ctx)).then(Commands.m_82129_("from", StringArgumentType.string())
                                        .then(Commands.m_82129_("to", StringArgumentType.string())
                                                .executes(AlifeCommands::send))))
                        .then(Commands.m_82127_("camp").then(Commands.m_82129_("people", IntegerArgumentType.integer(1, 10))
                                .executes(AlifeCommands::camp))));
    }

    /**
     * Prints the world simulation's summaries and the number of planned scars. It then prints one
     * line per guarded simulation step, followed by the campaign status lines.
     */
    private static int status(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        WorldSim sim = WorldSim.get(level);
        long now = level.m_46467_();
        line(src, "── СИМУЛЯЦИЯ МИРА ──", ChatFormatting.GOLD);
        line(src, sim.debugSummary(), ChatFormatting.WHITE);
        line(src, sim.frozenSummary(), ChatFormatting.AQUA);
        line(src, "шрамов ждут прогрузки: " + CityScars.get(level).plannedTotal(), ChatFormatting.GRAY);
        for (var e : sim.guard().steps().entrySet()) {
            SimGuard.Step s = e.getValue();
            // A step is quarantined while the level's game time is still below quarantinedUntil.
            // The remaining ticks are divided by 20 to get seconds, so 1210 ticks left shows "60
            // с" because integer division drops the fraction.
            boolean q = now < s.quarantinedUntil;
            // Colour shows severity: red while quarantined, yellow if the step has ever failed,
            // and green otherwise. An empty lastError adds nothing to the line.
            line(src, String.format(Locale.ROOT, "  %s: %d раз, падений %d%s%s",
                    e.getKey(), s.runs, s.totalFails,
                    q ? ", КАРАНТИН ещё " + (s.quarantinedUntil - now) / 20 + " с" : "",
                    s.lastError.isEmpty() ? "" : " — " + s.lastError),
                    q ? ChatFormatting.RED : s.totalFails > 0 ? ChatFormatting.YELLOW : ChatFormatting.GREEN);
        }
        // Campaign status lines are all printed in red and indented under the steps.
        for (String l : Campaigns.status(level.m_7654_().m_129783_()))
            line(src, "  " + l, ChatFormatting.RED);
        return 1;
    }

    /**
     * Shows one city's garrison, patrols, residents, food share, repair budget, production lines,
     * stock with price multipliers, treasury and caravan supply. It returns 0 when the name
     * matches no city site.
     */
    private static int city(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        CitySites.City c = cityNamed(level, StringArgumentType.getString(ctx, "city"));
        if (c == null) { line(src, "город не найден", ChatFormatting.RED); return 0; }
        WorldSim sim = WorldSim.get(level);
        Settlement s = sim.settlement(c);
        String key = Settlement.key(c);
        // The resident count is derived from the patrol simulation and the settlement key, not
        // read from the settlement.
        int residents = Economy.residents(level, PatrolSim.get(level),
                key, c);
        line(src, "── " + c.name() + " (" + key + ") ──", ChatFormatting.GOLD);
        // Shows current against maximum for both guard and patrol, and adds a cut-off mark when
        // the simulation reports the city isolated.
        line(src, "гарнизон " + s.guard + "/" + s.guardMax + ", патрули " + s.patrol + "/" + s.patrolMax
                + (sim.isCutOff(c) ? ", ОТРЕЗАН" : ""), ChatFormatting.WHITE);
        // fed is a fraction, so it is scaled by 100 and printed with no decimals; 0.734 shows as
        // "73%".
        line(src, String.format(Locale.ROOT,
                "жителей %d, сыты %.0f%%, бюджет починки %.0f блоков, шрамов в плане %d",
                residents, s.fed * 100, s.repairCredit, CityScars.get(level).plannedFor(key)),
                ChatFormatting.WHITE);
        StringBuilder ln = new StringBuilder("линии:");
        for (Production.Line l : s.lines) ln.append(' ').append(l);
        // An empty line list is reported with its own message instead of a bare "линии:" prefix.
        line(src, s.lines.isEmpty() ? "линии: ещё не заведены (первые сутки)" : ln.toString(), ChatFormatting.GRAY);
        StringBuilder st = new StringBuilder("склад:");
        // Stock keys are item id strings. Each one is turned into a ResourceLocation, looked up in
        // the item registry and wrapped in an ItemStack so CityPrices can give that item's
        // multiplier for this city, printed to two decimals.
        for (var e : s.stock.view().entrySet())
            st.append(' ').append(e.getKey()).append('=').append(e.getValue())
                    .append(String.format(Locale.ROOT, " ×%.2f",
                            CityPrices.multiplier(level, c,
                                    new ItemStack(
                                            BuiltInRegistries.f_257033_.m_7745_(
                                                    new ResourceLocation(e.getKey()))))));
        line(src, s.stock.isEmpty() ? "склад: пуст" : st.toString(), ChatFormatting.GRAY);
        // A negative lastCaravanDay means no caravan has been recorded yet.
        line(src, "казна " + Treasury.of(level, key) + " катов, последний караван: "
                + (s.lastCaravanDay < 0 ? "не было" : "сутки " + s.lastCaravanDay)
                + (Caravans.supplied(level, key) ? " (лавки снабжаются)" : " (лавки без привоза)"),
                ChatFormatting.GRAY);
        return 1;
    }

    /**
     * Advances a city's economy by 1–30 days for real, not as a dry run, then prints demand, line
     * staffing, production, consumption, shortages and the resulting food share. It returns 0 for
     * an unknown city.
     */
    private static int econ(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        CitySites.City c = cityNamed(level, StringArgumentType.getString(ctx, "city"));
        if (c == null) { line(src, "город не найден", ChatFormatting.RED); return 0; }
        int days = IntegerArgumentType.getInteger(ctx, "days");
        Settlement s = WorldSim.get(level).settlement(c);
        String key = Settlement.key(c);
        int residents = Economy.residents(level, PatrolSim.get(level),
                key, c);
        // dry=false — прогон меняет состояние поселения, поэтому данные помечаются к сохранению.
        Production.Report rep = Economy.run(level, s, c, residents, days, false);
        // Called only after Economy.run returns, so the settlement changes made by the run are
        // what get marked for saving.
        WorldSim.get(level).m_77762_();
        line(src, "── " + c.name() + ": " + days + " сут., жителей " + residents + ", стражи " + s.guardMax
                + " ──", ChatFormatting.GOLD);
        line(src, "нужды: " + s.demand, ChatFormatting.GRAY);
        StringBuilder ln = new StringBuilder("линии:");
        // Only the part of each recipe before the first '|' is shown, followed by the worker
        // count; recipe "bread|wheat" with 3 workers prints "bread×3".
        for (Production.Line l : s.lines) ln.append(' ').append(l.recipe.split("\\|")[0]).append('×').append(l.workers);
        line(src, ln.toString(), ChatFormatting.GRAY);
        line(src, "сделано: " + rep.produced, ChatFormatting.GREEN);
        line(src, "съедено: " + rep.consumed, ChatFormatting.WHITE);
        // The shortage line is printed only when at least one input ran short.
        if (!rep.starved.isEmpty()) line(src, "не хватило сырья: " + rep.starved, ChatFormatting.RED);
        line(src, String.format(Locale.ROOT, "сыты %.0f%%", rep.fed * 100), ChatFormatting.WHITE);
        return 1;
    }

    /** count × Temperament рядом с игроком; в черте города — гости этого города. */
    private static int drifter(CommandContext<CommandSourceStack> ctx, int count) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        // Suggestions offer lowercase enum names, so the argument is uppercased before
        // Temperament.of is called.
        Temperament t = Temperament.of(StringArgumentType.getString(ctx, "trait").toUpperCase(Locale.ROOT));
        Vec3 p = src.m_81371_();
        WorldSim sim = WorldSim.get(level);
        // The position is cast to int, which truncates toward zero (−3.7 becomes −3) before the
        // city lookup.
        CitySites.City city = Territories.cityAt(level, (int) p.f_82479_, (int) p.f_82481_);
        // One Random serves the whole batch, so each agent gets its own independent offset.
        Random rng = new Random();
        for (int i = 0; i < count; i++) {
            // nextInt(4) yields 0–3, so each agent lands 3 to 6 blocks past the sender on both x
            // and z.
            double[] at = {p.f_82479_ + 3 + rng.nextInt(4), p.f_82481_ + 3 + rng.nextInt(4)};
            // Inside a city's territory the agents become that city's guests. Outside it they are
            // spawned as plain drifters with an empty string argument.
            Agent a = city != null
                    ? Drifters.guestAt(level, sim, city, at, t, null, rng)
                    : Drifters.spawnAt(level, sim, at[0], at[1], "", t, rng);
            // Every spawned agent, guest or drifter, is marked eager.
            a.eager = true;
        }
        line(src, count + " × " + t + (city != null ? " — гости " + city.name() : " — путники"),
                ChatFormatting.GOLD);
        // Returning count makes the command result equal the number of agents spawned.
        return count;
    }

    private static int camp(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        int people = IntegerArgumentType.getInteger(ctx, "people");
        Vec3 p = src.m_81371_();
        // The camp is placed 12 blocks along x from the sender, with the requested head count.
        Drifters.Camp c = Drifters.campAt(level, WorldSim.get(level),
                p.f_82479_ + 12, p.f_82481_, people, new Random());
        // The camp's coordinates are truncated to integers for display, and its stage is shown as
        // returned by campAt.
        line(src, "лагерь @ " + (int) c.x + "," + (int) c.z + ": людей " + people + ", ступень " + c.stage,
                ChatFormatting.GOLD);
        return 1;
    }

    private static int guest(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        Vec3 p = src.m_81371_();
        // Uses the nearest town at any distance, because nearestTown has no range limit.
        CitySites.City host = nearestTown(level, p.f_82479_, p.f_82481_, null);
        if (host == null) { line(src, "рядом нет города", ChatFormatting.RED); return 0; }
        // The guest group is placed 4 blocks along both x and z from the sender.
        Agent a = Drifters.guestGroup(level, WorldSim.get(level), host,
                new double[]{p.f_82479_ + 4, p.f_82481_ + 4}, new Random());
        // A null group means Drifters.guestGroup found no suitable neighbour, and the command
        // returns 0.
        if (a == null) { line(src, "у " + host.name() + " нет мирных соседей другой фракции в 3000 бл.",
                ChatFormatting.RED); return 0; }
        line(src, "гости " + a.factionId.displayName() + " (" + a.members() + ") в " + host.name(),
                ChatFormatting.GOLD);
        return 1;
    }

    /** Отправить из ближайшего к игроку города караван в ближайший дружественный; фургон ставится рядом с игроком. */
    private static int caravanHere(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        Vec3 p = src.m_81371_();
        CitySites.City from = nearestTown(level, p.f_82479_, p.f_82481_, null);
        if (from == null) { line(src, "рядом нет города", ChatFormatting.RED); return 0; }
        // The destination is the friendly town closest to the origin town's centre, not to the
        // player.
        CitySites.City to = null;
        double best = Double.MAX_VALUE;
        for (CitySites.City c : towns(level)) {
            // Towns are compared by name, so the origin itself is skipped.
            if (c.name().equals(from.name())) continue;
            if (!Caravans.friendly(level, from, c)) continue;
            double d = Math.hypot(c.cx() - from.cx(), c.cz() - from.cz());
            if (d < best) { best = d; to = c; }
        }
        if (to == null) { line(src, "у " + from.name() + " нет торговых соседей", ChatFormatting.RED); return 0; }
        // Uses the same fixed argument of 4 as send, with a fresh Random.
        Agent a = Caravans.dispatch(level, WorldSim.get(level), from, to, 4, new Random());
        a.x = p.f_82479_ + 6;                     // телепорт к игроку: видимый фургон
        a.z = p.f_82481_ + 6;
        line(src, "караван " + from.name() + " → " + to.name() + " вышел у тебя, груз " + a.cargo, ChatFormatting.GOLD);
        return 1;
    }

    /**
     * Returns only sites flagged as towns. Each call rebuilds the density function, so caravanHere
     * rebuilds it twice: once in nearestTown and once in its own loop.
     */
    private static List<CitySites.City> towns(ServerLevel level) {
        KenshiBiomeSource bs =
                KenshiBiomeSource.getActiveInstance();
        // Without an active biome source there are no sites, so callers see an empty list.
        if (bs == null) return List.of();
        KenshiTerrainDensityFunction tdf =
                new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        return CitySites.named(level.m_7328_(), tdf).stream()
                .filter(CitySites.City::town).toList();
    }

    @Nullable
    private static CitySites.City nearestTown(ServerLevel level, double x, double z, @Nullable String not) {
        CitySites.City best = null;
        double bd = Double.MAX_VALUE;
        for (CitySites.City c : towns(level)) {
            if (c.name().equals(not)) continue;
            double d = Math.hypot(c.cx() - x, c.cz() - z);
            if (d < bd) { bd = d; best = c; }
        }
        return best;
    }

    /**
     * Dispatches a caravan between two towns named by the sender and reports its size and cargo.
     * It returns 0 if either name is unknown.
     */
    private static int send(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerLevel level = src.m_81372_();
        CitySites.City from = cityNamed(level, StringArgumentType.getString(ctx, "from"));
        CitySites.City to = cityNamed(level, StringArgumentType.getString(ctx, "to"));
        if (from == null || to == null) { line(src, "город не найден", ChatFormatting.RED); return 0; }
        WorldSim sim = WorldSim.get(level);
        Agent a = Caravans.dispatch(level, sim, from, to, 4, new Random());
        line(src, "караван " + from.name() + " → " + to.name() + ": " + a.members() + " чел., груз " + a.cargo,
                ChatFormatting.GOLD);
        return 1;
    }

    /**
     * Matches names case-insensitively across all named sites, including non-town ones, and
     * returns the first match. It returns null when nothing matches or no biome source is active.
     */
    private static CitySites.City cityNamed(ServerLevel level, String name) {
        KenshiBiomeSource bs =
                KenshiBiomeSource.getActiveInstance();
        if (bs == null) return null;
        KenshiTerrainDensityFunction tdf =
                new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        for (CitySites.City c : CitySites.named(level.m_7328_(), tdf))
            if (c.name().equalsIgnoreCase(name)) return c;
        return null;
    }

    /**
     * Sends the text as a literal chat component in the given colour.
     */
    private static void line(CommandSourceStack src, String s, ChatFormatting color) {
        src.m_288197_(() -> Component.m_237113_(s).m_130940_(color), false);
    }
}
