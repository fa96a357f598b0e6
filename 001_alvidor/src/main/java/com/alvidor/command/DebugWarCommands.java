/*
 * Registers a debug command tree under the war literal and implements each branch as a static
 * handler that reads the level's persisted simulation data and prints coloured chat lines.
 * Handlers that need a city rebuild the terrain density function from the active biome source and
 * scan the named city sites by case-insensitive name. findCity does this lookup for own and give,
 * while garrison, tolerance and ownnear repeat the scan inline. Every ownership change goes
 * through CityCapture.transfer, and own and give echo the result through printHolder. A
 * per-session counter of dispatched world events, filled through recordSent and reset by
 * clearStats, backs the stats report.
 */
package com.alvidor.command;

import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.entity.npc.patrol.WarPlanner;
import com.alvidor.worldgen.faction.WorldFaction;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.Component;

/**
 * /kenshi war — отладка военного планировщика и распределения мировых событий:
 * заявки фракций, статистика отправленных событий, угрозы, гарнизоны и
 * ручная передача городов.
 */
public final class DebugWarCommands {
    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private DebugWarCommands() {}

    /**
     * Counts dispatched events per faction display name for the life of the running process.
     * Insertion order is kept, but stats re-sorts by count, so the order only shows between equal
     * counts.
     */
    private static final Map<String, Integer> SENT = new LinkedHashMap<>();

    /** Учитывает отправленное событие. */
    public static void recordSent(WorldFaction faction) {
        // merge starts an unseen faction at 1 and adds 1 to an existing count. Factions that share
        // a display name would share one counter.
        SENT.merge(faction.displayName, 1, Integer::sum);
    }

    /**
     * Emptying the map makes stats print its "none" message until recordSent runs again.
     */
    public static void clearStats() { SENT.clear(); }

    /**
     * The caller mounts this node. Every branch below hangs off the single requires check, so no
     * handler runs for a source that fails it.
     */
    static LiteralArgumentBuilder<CommandSourceStack> build() {
        // City arguments use StringArgumentType.string(), which accepts quoted names with spaces,
        // while the optional faction uses word(). The ownnear count is bounded to 1..40 by the
        // argument type itself, so its handler never sees zero or negative values.
        return Commands.m_82127_("war")
                .requires(src -> src.m_6761_(2))
                .then(Commands.m_82127_("plan").executes(DebugWarCommands::plan))
                .then(Commands.m_82127_("stats").executes(DebugWarCommands::stats))
                .then(Commands.m_82127_("tick").executes(DebugWarCommands::tick))
                .then(Commands.m_82127_("me").executes(DebugWarCommands::me))
                .then(Commands.m_82127_("threat").executes(DebugWarCommands::threat))
                .then(Commands.m_82127_("tolerance")
                        .then(Commands.m_82129_("city", StringArgumentType.string())
                                .executes(DebugWarCommands::tolerance)))
                .then(Commands.m_82127_("garrison")
                        .then(Commands.m_82129_("city", StringArgumentType.string())
                                .executes(DebugWarCommands::garrison)))
                .then(Commands.m_82127_("ownnear")
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 40))
                                .executes(DebugWarCommands::ownNear)))
                .then(Commands.m_82127_("give")
                        .then(Commands.m_82129_("city", StringArgumentType.string())
                                .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                        .executes(DebugWarCommands::give))))
                .then(Commands.m_82127_("own")
                        .then(Commands.m_82129_("city", StringArgumentType.string())
                                // без фракции — в твою собственную
                                .executes(ctx -> own(ctx, null))
                                .then(Commands.m_82129_("faction", StringArgumentType.word())
                                        .executes(ctx -> own(ctx, StringArgumentType.getString(ctx, "faction"))))));
    }

    /** /kenshi war ownnear <n>: ближайшие n городов, которые НЕ твои — в твои. */
    private static int ownNear(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        net.minecraft.server.level.ServerLevel level = src.m_81372_();
        net.minecraft.server.level.ServerPlayer sp = src.m_230896_();
        // A player is needed both to sort towns by distance and to resolve the faction leader, so
        // a source without one stops here and returns 0.
        if (sp == null) { src.m_81352_(Component.m_237113_("нужен игрок")); return 0; }
        int want = IntegerArgumentType.getInteger(ctx, "count");
        // The active biome source supplies the seed offset and island scale used to rebuild the
        // density function that CitySites needs to place cities. Without it, no city positions can
        // be computed.
        com.alvidor.worldgen.KenshiBiomeSource bs = com.alvidor.worldgen.KenshiBiomeSource.getActiveInstance();
        if (bs == null) { src.m_81352_(Component.m_237113_("мир ещё не готов")); return 0; }
        com.alvidor.worldgen.KenshiTerrainDensityFunction tdf =
                new com.alvidor.worldgen.KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        // Ownership is keyed by the faction leader's UUID, not the caller's own, so every member
        // of a faction acts for the same holder.
        java.util.UUID leader = com.alvidor.factions.PlayerFactionData.get(level).leaderOf(sp.m_20148_());
        java.util.List<com.alvidor.worldgen.city.CitySites.City> towns = new java.util.ArrayList<>();
        for (var c : com.alvidor.worldgen.city.CitySites.named(level.m_7328_(), tdf)) {
            // Only entries flagged as towns are kept. A town whose player holder already equals
            // the leader is skipped, so running the command again takes the next nearest towns
            // instead of the same ones.
            if (!c.town()) continue;
            if (leader.equals(com.alvidor.entity.npc.patrol.CityOwnership.playerHolderOf(level, c))) continue;
            towns.add(c);
        }
        // по расстоянию до игрока
        double px = sp.m_20185_(), pz = sp.m_20189_();
        // Sorting by squared horizontal distance gives the same order as true distance without a
        // square root per comparison.
        towns.sort(java.util.Comparator.comparingDouble(c ->
                (c.cx() - px) * (c.cx() - px) + (c.cz() - pz) * (c.cz() - pz)));
        var rules = com.alvidor.city.CityRuleData.get(level);
        int n = 0;
        for (var c : towns) {
            // The loop stops at the requested count. If fewer eligible towns exist, all of them
            // are taken and n reports the smaller number.
            if (n >= want) break;
            com.alvidor.city.CityCapture.transfer(level, c,
                    com.alvidor.entity.npc.patrol.CityOwnership.Holder.ofPlayer(leader));
            // After each transfer the city's rule record is topped up. Stock is set to the cap for
            // its tier and ruin state. Treasury is raised to at least 500 without lowering a
            // larger value. Recruits are fixed at 10.
            var rec = rules.of(com.alvidor.entity.npc.patrol.PatrolSim.key(c));
            int tier = com.alvidor.entity.npc.patrol.PatrolSim.cityTier(c.rank());
            rec.stock = com.alvidor.city.CityYield.stockCap(tier, rec.ruin);
            rec.treasury = Math.max(rec.treasury, 500);
            rec.recruits = 10;
            n++;
            // The printed distance is truncated to whole blocks. For example, offsets of 30 and 40
            // give sqrt(2500) = 50.
            int dist = (int) Math.sqrt((c.cx() - px) * (c.cx() - px) + (c.cz() - pz) * (c.cz() - pz));
            line(src, " + " + c.name() + " (" + dist + " бл)", ChatFormatting.GREEN);
        }
        // One markDirty after the loop covers every rule record changed above.
        rules.markDirty();
        line(src, "взято городов: " + n + " — откройте маяк, вкладка «Владения»", ChatFormatting.GOLD);
        // Returning n makes the command's result the number of towns taken.
        return n;
    }

    /** /kenshi war garrison <город>: состав гарнизона города. */
    private static int garrison(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        net.minecraft.server.level.ServerLevel level = src.m_81372_();
        String name = StringArgumentType.getString(ctx, "city");
        com.alvidor.worldgen.KenshiBiomeSource bs = com.alvidor.worldgen.KenshiBiomeSource.getActiveInstance();
        if (bs == null) { line(src, "мир ещё не готов", ChatFormatting.RED); return 0; }
        com.alvidor.worldgen.KenshiTerrainDensityFunction tdf =
                new com.alvidor.worldgen.KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        // The search is linear and case-insensitive, and the first matching name wins if several
        // cities share it.
        com.alvidor.worldgen.city.CitySites.City city = null;
        for (var c : com.alvidor.worldgen.city.CitySites.named(level.m_7328_(), tdf)) {
            if (c.name().equalsIgnoreCase(name)) { city = c; break; }
        }
        if (city == null) {
            line(src, "нет города с таким именем: " + name, ChatFormatting.RED);
            return 0;
        }
        var sim = com.alvidor.entity.npc.patrol.PatrolSim.get(level);
        // The reserve supplies the guard counts. The roster is built for the current owner's
        // faction id with a Random seeded from level.m_46467_(), so repeated runs at the same
        // value print the same breakdown.
        var reserve = sim.reserve(city);
        var owner = com.alvidor.entity.npc.patrol.CityOwnership.currentFaction(level, city);
        var roster = sim.garrisonRoster(reserve, owner.toFactionId(), new java.util.Random(level.m_46467_()));
        line(src, "── ГАРНИЗОН " + city.name().toUpperCase(java.util.Locale.ROOT) + " ──", ChatFormatting.GOLD);
        line(src, "владелец: " + owner.displayName, ChatFormatting.WHITE);
        // Levy.available turns the current guard count and guardMax into how many guards may be
        // withdrawn.
        line(src, "бойцов: " + reserve.guard + "/" + reserve.guardMax
                + " · можно увести: " + com.alvidor.city.Levy.available(reserve.guard, reserve.guardMax), ChatFormatting.WHITE);
        if (roster.isEmpty()) {
            line(src, "состав пуст — пополнение пойдёт расой владельца", ChatFormatting.GRAY);
        } else {
            // Each roster entry prints its count and its share rounded to a whole percent. For
            // example, a share of 0.333 prints 33%.
            for (var e : roster.snapshot().entrySet()) {
                line(src, "  " + e.getKey() + " · " + e.getValue()
                        + " (" + Math.round(roster.share(e.getKey()) * 100) + "%)", ChatFormatting.GRAY);
            }
        }
        return 1;
    }

    /** /kenshi war threat: сводка мирового уровня — карта угроз и коалиции. */
    private static int threat(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        net.minecraft.server.level.ServerLevel level = src.m_81372_();
        java.util.List<com.alvidor.city.WorldThreatDirector.Subject> subjects =
                com.alvidor.city.WorldThreatDirector.snapshot(level);
        // An empty snapshot is treated as a world that is not ready yet, and the command returns
        // 0.
        if (subjects.isEmpty()) { line(src, "мир ещё не готов", ChatFormatting.RED); return 0; }
        // Pacts are filtered by whole day. For example, a value of 50000 divided by 24000 gives
        // day 2.
        long day = level.m_46468_() / 24000L;
        java.util.List<com.alvidor.city.WorldThreatData.Pact> pacts =
                com.alvidor.city.WorldThreatData.get(level).activePacts(day);
        line(src, "── УГРОЗА ПО МИРУ ──", ChatFormatting.GOLD);
        int shown = 0;
        for (var s : subjects) {
            // The post-increment lets exactly the first 12 subjects print, in snapshot order.
            if (shown++ >= 12) break;
            // Hegemon is tested before noticed, so a threat that passes both tests prints red.
            net.minecraft.ChatFormatting col =
                    com.alvidor.city.Threat.hegemon(s.threat()) ? net.minecraft.ChatFormatting.RED
                    : com.alvidor.city.Threat.noticed(s.threat()) ? net.minecraft.ChatFormatting.YELLOW
                    : net.minecraft.ChatFormatting.GRAY;
            line(src, String.format(java.util.Locale.ROOT,
                    "%-22s %.2f · поселений %d · солдат %d",
                    s.displayName(), s.threat(), s.settlements(), s.garrison()), col);
        }
        if (pacts.isEmpty()) line(src, "коалиций нет", ChatFormatting.GRAY);
        else for (var p : pacts) {
            line(src, "коалиция против " + p.against() + ": "
                    + String.join(", ", p.members()) + " (до дня " + p.untilDay() + ")",
                    net.minecraft.ChatFormatting.RED);
        }
        return 1;
    }

    /** /kenshi war tolerance <город>: разбивка дневного расчёта терпимости одного города. */
    private static int tolerance(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        net.minecraft.server.level.ServerLevel level = src.m_81372_();
        String name = StringArgumentType.getString(ctx, "city");
        com.alvidor.worldgen.KenshiBiomeSource bs = com.alvidor.worldgen.KenshiBiomeSource.getActiveInstance();
        if (bs == null) { line(src, "мир ещё не готов", ChatFormatting.RED); return 0; }
        com.alvidor.worldgen.KenshiTerrainDensityFunction tdf =
                new com.alvidor.worldgen.KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        com.alvidor.worldgen.city.CitySites.City city = null;
        for (var c : com.alvidor.worldgen.city.CitySites.named(level.m_7328_(), tdf)) {
            if (c.name().equalsIgnoreCase(name)) { city = c; break; }
        }
        if (city == null) { line(src, "нет города с таким именем: " + name, ChatFormatting.RED); return 0; }

        var sim = com.alvidor.entity.npc.patrol.PatrolSim.get(level);
        var reserve = sim.reserve(city);
        // rule is the persisted per-city record, looked up by the same PatrolSim key that ownNear
        // uses.
        var rule = com.alvidor.city.CityRuleData.get(level).of(com.alvidor.entity.npc.patrol.PatrolSim.key(city));
        var rng = new java.util.Random(level.m_46467_());
        // Both the roster and the population race draw from the one seeded rng. Their call order
        // therefore decides which values each receives.
        var roster = sim.garrisonRoster(reserve, com.alvidor.factions.FactionId.PLAYER, rng);
        String gr = roster.dominant();
        String nat = MobTypes.raceKeyFor(city.faction().toFactionId(), rng);
        // When there is no dominant roster race, both the same-race flag and the mismatch flag
        // reach dailyTerms as false.
        boolean same = gr != null && gr.equals(nat);
        // Supply.ruined receives the guard and patrol counts plus whether the city is still
        // linked, meaning not cut off.
        boolean ruined = com.alvidor.city.Supply.ruined(reserve.guard, reserve.patrol, !sim.isCutOff(city));
        // перегруз считается только для держателя-игрока, по числу его городов
        java.util.UUID dbgHolder = com.alvidor.entity.npc.patrol.CityOwnership.playerHolderOf(level, city);
        // The overstretch argument is 0 for a city with no player holder. Otherwise it is
        // Rule.overstretch of the number of cities that holder has.
        var terms = com.alvidor.city.Rule.dailyTerms(reserve.guard, reserve.guardMax,
                rule.wagesPaid, same, gr != null && !same, rule.tax, ruined,
                dbgHolder == null ? 0 : com.alvidor.city.Rule.overstretch(
                        com.alvidor.entity.npc.patrol.CityOwnership.get(level).countHeldBy(dbgHolder)));

        line(src, "── ПРАВЛЕНИЕ " + city.name().toUpperCase(java.util.Locale.ROOT) + " ──", ChatFormatting.GOLD);
        line(src, "ставка: " + rule.tax + " · казна: " + rule.treasury
                + " · жалование/день: " + com.alvidor.city.Rule.wages(reserve.guard)
                + (rule.wagesPaid ? "" : " (НЕ ВЫПЛАЧЕНО)"), ChatFormatting.WHITE);
        line(src, "стража: " + (gr == null ? "нет" : gr) + " · население: " + nat, ChatFormatting.WHITE);
        int sum = 0;
        // A positive delta prints with a plus sign in green, and zero or negative deltas print
        // red. The day total, by contrast, shows zero in green.
        for (var t : terms) {
            sum += t.delta();
            line(src, "  " + (t.delta() > 0 ? "+" : "") + t.delta() + "  " + t.reasonKey(),
                    t.delta() > 0 ? ChatFormatting.GREEN : ChatFormatting.RED);
        }
        line(src, "итого за день: " + (sum > 0 ? "+" : "") + sum,
                sum >= 0 ? ChatFormatting.GREEN : ChatFormatting.RED);
        return 1;
    }

    /**
     * Wraps the message in a supplier so the coloured literal component is built only when the
     * feedback is sent. Every message in this class passes false as the second argument.
     */
    private static void line(CommandSourceStack src, String s, ChatFormatting color) {
        src.m_288197_(() -> Component.m_237113_(s).m_130940_(color), false);
    }

    private static int plan(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        net.minecraft.server.level.ServerLevel level = src.m_81372_();
        PatrolSim sim = PatrolSim.get(level);
        line(src, "── ЗАЯВКИ НА МИРОВОЕ СОБЫТИЕ ──", ChatFormatting.GOLD);
        // Both warnings are informational only, and the candidate list below still prints.
        if (sim.anyWorldEventActive(level)) {
            line(src, "СЕЙЧАС ИДЁТ СОБЫТИЕ — пока оно не закроется, новых не будет",
                    ChatFormatting.RED);
        }
        if (!sim.worldEventBudgetAvailable(level)) {
            line(src, "дневной бюджет событий исчерпан", ChatFormatting.RED);
        }
        var col = com.alvidor.entity.npc.patrol.FactionWarEngine.collect(level);
        var cands = new ArrayList<>(col.candidates());
        if (cands.isEmpty()) {
            line(src, "заявок нет", ChatFormatting.GRAY);
        } else {
            double total = 0;
            // All weights here use the same fixed 4800 argument, so the total, the sort order and
            // each printed weight agree. For example, weights 300 and 100 give a total of 400 and
            // chances of 75.0% and 25.0%.
            for (var c : cands) total += WarPlanner.weight(c, 4800L);
            // Sorts in descending weight, recomputing each weight on every comparison.
            cands.sort((a, b) -> Double.compare(WarPlanner.weight(b, 4800L),
                    WarPlanner.weight(a, 4800L)));
            for (var c : cands) {
                double w = WarPlanner.weight(c, 4800L);
                // A candidate may have no entry in col.plans(). In that case the raw faction and
                // target key print, and troops show 0 under the plunder label.
                var p = col.plans().get(c.faction());
                // Checking for a zero total keeps the division from producing NaN.
                double chance = total > 0 ? w / total * 100 : 0;
                line(src, String.format(java.util.Locale.ROOT,
                        "%-22s → %-18s вес %6.0f  шанс %4.1f%%  %s",
                        p != null ? p.faction().displayName : c.faction(),
                        p != null ? p.target().name() : c.targetKey(),
                        w, chance,
                        p != null && p.capture() ? "(захват, " + p.troops() + ")"
                                : "(грабёж, " + (p != null ? p.troops() : 0) + ")"),
                        ChatFormatting.WHITE);
            }
            line(src, String.format(java.util.Locale.ROOT, "итого заявок: %d", cands.size()),
                    ChatFormatting.GRAY);
        }
        if (!col.blocked().isEmpty()) {
            line(src, "── кто не участвует и почему ──", ChatFormatting.DARK_GRAY);
            int shown = 0;
            for (var e : col.blocked().entrySet()) {
                // Shows the first 12 blocked factions, then on the 13th entry prints how many
                // remain and stops. For example, 15 blocked entries print "… и ещё 3".
                if (shown++ >= 12) { line(src, "… и ещё " + (col.blocked().size() - 12), ChatFormatting.DARK_GRAY); break; }
                line(src, String.format("%-22s %s", e.getKey(), e.getValue()), ChatFormatting.GRAY);
            }
        }
        return 1;
    }

    private static int tick(CommandContext<CommandSourceStack> ctx) {
        net.minecraft.server.level.ServerLevel level = ctx.getSource().m_81372_();
        // Runs one war tick immediately on demand, and any dispatch it makes shows up later in
        // stats and the event log.
        PatrolSim.get(level).warTick(level);
        line(ctx.getSource(), "розыгрыш проведён — см. /kenshi war stats и журнал событий", ChatFormatting.GREEN);
        return 1;
    }

    /** /kenshi war me — как этот мир видит ТВОЁ поселение. */
    private static int me(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        net.minecraft.server.level.ServerPlayer sp = src.m_230896_();
        // The report concerns the caller's own settlement, so it needs a player and reads that
        // player's level rather than the source's.
        if (sp == null) { line(src, "нужен игрок (команда про его поселение)", ChatFormatting.RED); return 0; }
        net.minecraft.server.level.ServerLevel level = sp.m_284548_();
        java.util.UUID owner = sp.m_20148_();
        int people = com.alvidor.territory.SettlementTier.peopleOf(level, owner);
        // The tier is derived from the people count. toNext gives how many more people the next
        // tier needs, and that line prints only when the value is positive.
        com.alvidor.territory.SettlementTier tier = com.alvidor.territory.SettlementTier.of(people);
        net.minecraft.core.BlockPos beacon =
                com.alvidor.territory.TerritoryData.get(level).beaconOf(owner);

        line(src, "── КАК ВАС ВИДИТ МИР ──", ChatFormatting.GOLD);
        line(src, String.format("%s · людей %d", tier.displayName.toUpperCase(java.util.Locale.ROOT), people),
                ChatFormatting.WHITE);
        line(src, beacon == null ? "маяка нет — территории и цели для рейдов не существует"
                : "маяк: " + beacon.m_123341_() + ", " + beacon.m_123343_(), ChatFormatting.GRAY);

        int toNext = tier.toNext(people);
        if (toNext > 0) line(src, "до следующей ступени: " + toNext + " человек", ChatFormatting.GRAY);

        // Tiers that are not worth attacking skip the raid size line entirely.
        if (!tier.worthAttacking()) {
            line(src, "фракции сюда не ходят — для мира это не поселение", ChatFormatting.GREEN);
            line(src, "опасность прежняя: бандиты с дорог и лагеря по соседству", ChatFormatting.DARK_GRAY);
        } else {
            line(src, "при набеге придёт: " + tier.raidTroops(people) + " бойцов"
                    + (tier.bringsSiegeEngines() ? " + осадные орудия" : " (без орудий)"), ChatFormatting.RED);
        }

        PatrolSim sim = PatrolSim.get(level);
        // A negative due tick means no raid is scheduled, and a due tick at or before now means a
        // raid is ready. Otherwise the gap is printed at 20 ticks per second, so 1200 ticks ahead
        // prints 60 s.
        long due = sim.playerRaidDueTick(owner);
        long now = level.m_46467_();
        line(src, due < 0 ? "следующий набег: ещё не назначен"
                : due <= now ? "следующий набег: готов, ждёт злой фракции"
                : "следующий набег: через " + (due - now) / 20 + " с", ChatFormatting.GRAY);
        return 1;
    }

    /** Найти город по имени и передать его фракции. Фракция ищется строго
     *  через valueOf. Без аргумента — в фракцию вызвавшего игрока. */
    private static int own(CommandContext<CommandSourceStack> ctx, String factionArg) {
        CommandSourceStack src = ctx.getSource();
        net.minecraft.server.level.ServerLevel level = src.m_81372_();
        // findCity has already reported its own error, so a null result just returns 0.
        var city = findCity(src, StringArgumentType.getString(ctx, "city"));
        if (city == null) return 0;
        com.alvidor.entity.npc.patrol.CityOwnership.get(level);
        com.alvidor.entity.npc.patrol.PatrolSim.key(city);
        // With no faction argument, the city goes to the caller's faction leader, as in ownnear.
        // Otherwise the word is upper-cased with Locale.ROOT and matched to a WorldFaction
        // constant, so matching ignores case but needs the exact constant name.
        if (factionArg == null) {
            net.minecraft.server.level.ServerPlayer sp = src.m_230896_();
            if (sp == null) { src.m_81352_(Component.m_237113_("нужен игрок")); return 0; }
            java.util.UUID leader = com.alvidor.factions.PlayerFactionData.get(level)
                    .leaderOf(sp.m_20148_());
            com.alvidor.city.CityCapture.transfer(level, city,
                    com.alvidor.entity.npc.patrol.CityOwnership.Holder.ofPlayer(leader));
            line(src, city.name() + " → ваша фракция (держатель " + leader + ")",
                    ChatFormatting.GREEN);
        } else {
            WorldFaction faction;
            // valueOf throws IllegalArgumentException for an unknown name, which is caught and
            // reported with a result of 0.
            try { faction = WorldFaction.valueOf(factionArg.toUpperCase(java.util.Locale.ROOT)); }
            catch (IllegalArgumentException e) {
                src.m_81352_(Component.m_237113_("нет такой фракции: " + factionArg));
                return 0;
            }
            com.alvidor.city.CityCapture.transfer(level, city,
                    com.alvidor.entity.npc.patrol.CityOwnership.Holder.of(faction));
            line(src, city.name() + " → " + faction.displayName, ChatFormatting.GREEN);
        }
        // Reads the holder back after the transfer, so the output shows the stored state rather
        // than the requested one.
        printHolder(src, city);
        return 1;
    }

    /**
     * Shared lookup that reports its own errors to the source and returns null, so callers only
     * need to check for null. Matching is case-insensitive and returns the first hit.
     */
    static com.alvidor.worldgen.city.CitySites.City findCity(
            CommandSourceStack src, String cityName) {
        com.alvidor.worldgen.KenshiBiomeSource bs = com.alvidor.worldgen.KenshiBiomeSource.getActiveInstance();
        if (bs == null) { src.m_81352_(Component.m_237113_("мир ещё не готов")); return null; }
        var tdf = new com.alvidor.worldgen.KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        for (var c : com.alvidor.worldgen.city.CitySites.named(
                src.m_81372_().m_7328_(), tdf)) {
            if (c.name().equalsIgnoreCase(cityName)) return c;
        }
        src.m_81352_(Component.m_237113_("нет такого города: " + cityName));
        return null;
    }

    /** Передать город фракции указанного игрока. */
    private static int give(CommandContext<CommandSourceStack> ctx)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        net.minecraft.server.level.ServerLevel level = src.m_81372_();
        var city = findCity(src, StringArgumentType.getString(ctx, "city"));
        if (city == null) return 0;
        java.util.Collection<com.mojang.authlib.GameProfile> profiles =
                GameProfileArgument.m_94590_(ctx, "player");
        // The player argument can resolve to several profiles or to none, and anything other than
        // exactly one is refused.
        if (profiles.size() != 1) {
            src.m_81352_(Component.m_237113_("нужен ровно один игрок"));
            return 0;
        }
        com.mojang.authlib.GameProfile gp = profiles.iterator().next();
        com.alvidor.factions.PlayerFactionData pfd =
                com.alvidor.factions.PlayerFactionData.get(level);
        // The city goes to the leader of the named player's faction, the same leader mapping used
        // by own and ownnear.
        java.util.UUID leader = pfd.leaderOf(gp.getId());
        com.alvidor.city.CityCapture.transfer(level, city,
                com.alvidor.entity.npc.patrol.CityOwnership.Holder.ofPlayer(leader));
        line(src, city.name() + " → фракция " + pfd.nameOf(leader)
                + " (игрок " + gp.getName() + ")", ChatFormatting.GREEN);
        printHolder(src, city);
        return 1;
    }

    private static void printHolder(CommandSourceStack src,
                                    com.alvidor.worldgen.city.CitySites.City city) {
        // A null holder means no override is stored, so the city's worldgen faction is shown
        // instead. A player holder also prints the player's UUID.
        com.alvidor.entity.npc.patrol.CityOwnership.Holder holder =
                com.alvidor.entity.npc.patrol.CityOwnership.currentHolder(src.m_81372_(), city);
        line(src, "теперь владелец: " + (holder == null
                        ? "ворлдген-дефолт " + city.faction().displayName
                        : holder.faction().displayName
                                + (holder.player() != null ? " · игрок " + holder.player() : "")),
                ChatFormatting.GRAY);
    }

    private static int stats(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        line(src, "── ОТПРАВЛЕНО СОБЫТИЙ ЗА СЕССИЮ ──", ChatFormatting.GOLD);
        if (SENT.isEmpty()) {
            line(src, "ни одного (сервер только поднялся или очередь стоит)", ChatFormatting.GRAY);
            return 1;
        }
        // The map is non-empty here and every stored count is at least 1, so the percentage never
        // divides by zero.
        int total = SENT.values().stream().mapToInt(Integer::intValue).sum();
        // Sorted by descending count. Equal counts keep insertion order because sorted on an
        // ordered stream is stable.
        SENT.entrySet().stream()
                .sorted((a, b) -> b.getValue() - a.getValue())
                .forEach(e -> line(src, String.format(java.util.Locale.ROOT,
                        "%-22s %3d   %4.1f%%", e.getKey(), e.getValue(), e.getValue() * 100.0 / total),
                        ChatFormatting.WHITE));
        line(src, "всего: " + total + " · фракций отметилось: " + SENT.size(), ChatFormatting.GRAY);
        SENT.entrySet().stream().max((a, b) -> a.getValue() - b.getValue()).ifPresent(top -> {
            // The warning needs at least 6 events and a strict majority for one faction. For
            // example, 4 of 6 triggers it because 8 > 6, while 3 of 6 does not.
            if (total >= 6 && top.getValue() * 2 > total) {
                line(src, "⚠ " + top.getKey()
                        + " забрала больше половины очереди — проверь веса", ChatFormatting.RED);
            }
        });
        return 1;
    }
}
