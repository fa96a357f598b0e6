/*
 * Builds the chat report for the debug "city" subcommand, which covers the settlement the calling
 * player stands in. It resolves the city from the player's column and derives the settlement key
 * from it. It then counts live AlviDor mobs homed to that key, bucketing them by guard slot. Those
 * counts are set beside the settlement reserve, the PatrolSim population snapshot, the housing
 * scan, the phantom damage count and PatrolSim's resident memory. Output goes line by line through
 * the private helpers head, line and cmp, which all send non-broadcast success messages.
 */
package com.alvidor.command;

import com.alvidor.alife.Settlement;
import com.alvidor.alife.WorldSim;
import com.alvidor.city.CityData;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.citizen.CityCitizenDirector;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.ruin.PhantomIndex;
import com.alvidor.ruin.Ruin;
import com.alvidor.territory.Territories;
import com.alvidor.war.siege.Besieged;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * {@code /debug city} — сводка по поселению, в котором стоит игрок: стража,
 * мирные, жильё, порча и память {@link PatrolSim}. Живые тела считаются по
 * миру и сверяются со снимком HUD.
 */
final class DebugCityInfoCommand {

    /**
     * Holds only static members and is never instantiated.
     */
    private DebugCityInfoCommand() {}

    /**
     * Attaches the "city" literal to the given debug node; returns 0 on both failure paths and 1
     * after a full report.
     */
    static void register(LiteralArgumentBuilder<CommandSourceStack> debug) {
        debug
                .then(Commands.m_82127_("city").executes(ctx -> {
                    CommandSourceStack src = ctx.getSource();
                    ServerPlayer sp = src.m_230896_();
                    // Console or command-block sources have no player position to resolve a city
                    // from, so the command stops here.
                    if (sp == null) {
                        src.m_81352_(Component.m_237113_("§c[City]§r Только для игрока."));
                        return 0;
                    }
                    ServerLevel level = src.m_81372_();
                    CitySites.City c = Territories.cityAt(level, sp.m_146903_(), sp.m_146907_());
                    if (c == null) {
                        src.m_81352_(Component.m_237113_("§c[City]§r Ты не в поселении (Territories.cityAt = null)."));
                        return 0;
                    }
                    // The key ties everything below together: mobs are matched by guardHome
                    // against it, and PatrolSim is queried with it.
                    String key = Settlement.key(c);
                    PatrolSim sim = PatrolSim.get(level);
                    // Game time is passed to coolingSlots so it can tell which slots are still
                    // inside their post-death wait.
                    long now = level.m_46467_();

                    // Guard buckets sum to liveGuards, and citizens, traders and recruits sum to
                    // liveCivil; "other" catches negative slots and goes into neither total.
                    int gGate = 0, gShop = 0, gPeri = 0, gWander = 0, citizens = 0,
                            traders = 0, recruits = 0, other = 0, down = 0;
                    // поиск по радиусу города с запасом 120 блоков, на всю высоту мира
                    AABB box = new AABB(c.cx() - c.radius() - 120, level.m_141937_(),
                            c.cz() - c.radius() - 120,
                            c.cx() + c.radius() + 120, level.m_151558_(), c.cz() + c.radius() + 120);
                    // диапазоны guardSlot: ≥500 рекруты, ≥400 торговцы, ≥300 жители,
                    // 200–299 патруль, 100–199 площадь, 40–99 лавки, 0–39 ворота
                    for (KenshiMobBase m : level.m_6443_(KenshiMobBase.class, box,
                            mob -> mob.m_6084_() && key.equals(mob.brain().guardHome()))) {
                        int slot = m.brain().guardSlot();
                        // Down mobs are counted here and still fall into their slot bucket below,
                        // so "лежат" overlaps the other counts rather than adding to them.
                        if (m.isDown()) down++;
                        // The first matching threshold wins, so slot 250 skips the 500, 400 and
                        // 300 checks and lands in gWander, while slot 45 becomes gShop.
                        if (slot >= 500) recruits++;
                        else if (slot >= 400) traders++;
                        else if (slot >= 300) citizens++;
                        else if (slot >= 200) gWander++;
                        else if (slot >= 100) gPeri++;
                        else if (slot >= 40) gShop++;
                        else if (slot >= 0) gGate++;
                        else other++;
                    }
                    int liveGuards = gGate + gShop + gPeri + gWander;
                    int liveCivil = citizens + traders + recruits;
                    // Indices as used below: 0 and 1 are the HUD guard figures, 2 is the civilian
                    // snapshot and 3 its pool; null means no snapshot and suppresses the HUD line.
                    int[] pop = sim.population(key);

                    Settlement reserve = WorldSim.get(level).settlement(c);
                    WorldFaction owner = CityOwnership.currentFaction(level, c);
                    // Siege state is probed in a 160-block radius around the city centre at floor
                    // height.
                    boolean siege = Besieged.under(level,
                            new BlockPos(c.cx(), c.flatY(), c.cz()), 160);

                    head(src, "§6[City]§r §e" + c.name() + "§r  §8" + key + "§r");
                    line(src, "тип", (c.town() ? "город" : "аванпост/село") + " · ранг " + c.rank()
                            + " · тир " + Settlement.cityTier(c.rank()) + " · радиус " + c.radius());
                    line(src, "владелец", owner.displayName
                            + (siege ? "  §cПОД ОСАДОЙ§r" : ""));

                    head(src, "§6СТРАЖА§r");
                    line(src, "резерв", reserve.guard + "/" + reserve.guardMax
                            + " §8← это же число в «Дипломатии» и на миникарте§r");
                    line(src, "тел в мире", liveGuards + " §8(ворота " + gGate + " · площадь " + gPeri
                            + " · патруль " + gWander + " · лавки " + gShop + ")§r");
                    // The 20/6 body cap is printed as a fixed figure for towns and other
                    // settlements; it is not read from any live limit.
                    line(src, "лимит тел", (c.town() ? 20 : 6)
                            + " §8(в мирное время; в осаду снимается)§r");
                    if (pop != null) line(src, "на HUD", pop[0] + "/" + pop[1]);

                    head(src, "§6МИРНЫЕ§r");
                    // Without a snapshot cmp gets -1, which it prints as "no snapshot" instead of
                    // flagging a mismatch.
                    cmp(src, "тела", liveCivil, pop == null ? -1 : pop[2],
                            pop == null ? 0 : pop[3]);
                    line(src, "  из них", "жители " + citizens + " · торговцы " + traders
                            + " · рекруты " + recruits
                            + (other > 0 ? " · §cбез слота " + other + "§r" : ""));
                    line(src, "лежат", String.valueOf(down));

                    CityPlan plan = CityPlan.of(c, level.m_7328_());
                    CityCitizenDirector.Housing h = CityCitizenDirector.housing(level, c, plan);
                    head(src, "§6ЖИЛЬЁ§r");
                    // The warning fires once the housing found reaches the cap, for example 12
                    // found with a cap of 12.
                    line(src, "мест", h.found() + " §8из потолка " + h.cap()
                            + " (тир " + Settlement.cityTier(c.rank()) + ")§r"
                            + (h.found() >= h.cap() ? " §eупёрлось в потолок§r" : ""));
                    line(src, "лоты", "жилых " + h.lotsHousing() + " из " + h.lotsTotal()
                            + " §8(лавки " + h.skippedShop()
                            + " · постройки " + h.skippedBuilding()
                            + " · продаётся " + h.skippedSale()
                            + " · куплено " + h.skippedClaimed()
                            + " · §cне прогружено " + h.skippedUnloaded() + "§8)§r");

                    // порча города: число фантомов по ключу угла города; от 20 — завал
                    CityData cityData = CityData.get(level);
                    // The city's north-west corner at floor height, packed into a long, is the key
                    // that phantomCount is looked up by.
                    long cityKey = new BlockPos(c.cx() - c.radius(), c.flatY(),
                            c.cz() - c.radius()).m_121878_();
                    int dmg = cityData.phantomCount(cityKey);
                    // At 20 or more phantoms the line reports the halved slot wait; below that it
                    // reports the normal one-day wait.
                    boolean urgent = dmg >= 20;
                    line(src, "ремонт", dmg + " фантомов порчи"
                            + (urgent ? " §e→ завал: ожидание слота после смерти сокращено вдвое§r"
                                    : " §8(обычное заселение, слот ждёт сутки после смерти)§r"));
                    // прогруженные фантомы вокруг центра города: что было на их месте и на каких высотах
                    List<BlockPos> loaded =
                            PhantomIndex.near(
                                    new BlockPos(c.cx(), c.flatY(), c.cz()),
                                    c.radius() + 5);
                    // Both extra lines are omitted when no phantoms are loaded near the centre.
                    if (!loaded.isEmpty()) {
                        Map<String, Integer> byBlock = new HashMap<>();
                        // The Y range starts from sentinels, so a loop that skips every position
                        // leaves them unchanged and they print as is.
                        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
                        for (var p : loaded) {
                            BlockState was = Ruin.originalAt(level, p);
                            // Positions with no stored original block are left out of both the
                            // block tally and the Y range.
                            if (was == null) continue;
                            // Blocks are tallied by the path part of their registry id, so the
                            // same path from different namespaces shares one count.
                            byBlock.merge(BuiltInRegistries.f_256975_
                                    .m_7981_(was.m_60734_()).m_135815_(), 1, Integer::sum);
                            minY = Math.min(minY, p.m_123342_());
                            maxY = Math.max(maxY, p.m_123342_());
                        }
                        // пять самых частых блоков
                        String top = byBlock.entrySet().stream()
                                .sorted((a, b) -> b.getValue() - a.getValue()).limit(5)
                                .map(e -> e.getKey() + " ×" + e.getValue())
                                .reduce((a, b) -> a + " · " + b).orElse("");
                        // The loaded count is loaded.size() and includes positions that were
                        // skipped, so it can exceed the sum of the top entries.
                        line(src, "  что чинить", top + " §8(прогружено " + loaded.size() + ")§r");
                        line(src, "  высоты", minY + ".." + maxY
                                + " §8(пол города " + c.flatY() + ")§r");
                    }

                    head(src, "§6ГОРОД§r");
                    line(src, "патрули", reserve.patrol + "/" + reserve.patrolMax);
                    line(src, "слоты стынут", sim.coolingSlots(key, now) + " §8(сутки после смерти)§r");
                    line(src, "помнит жильцов", String.valueOf(sim.residentCount(key)));
                    // At most five resident names are requested; the line is printed only when the
                    // sample is non-empty.
                    List<String> sample = sim.residentSample(key, 5);
                    if (!sample.isEmpty()) line(src, "  например", String.join(", ", sample));
                    return 1;
                }));
    }

    /**
     * Prints one comparison row: "=" when live equals the snapshot, a red "≠" when it differs, and
     * a grey "?" when snap is negative; the snapshot column reads "snap/pool".
     */
    private static void cmp(CommandSourceStack src, String label, int live, int snap, int pool) {
        boolean same = snap < 0 || live == snap;
        String mark = snap < 0 ? "§8?§r" : (same ? "§8=§r" : "§c≠§r");
        String snapStr = snap < 0 ? "§8нет снимка§r" : snap + "/" + pool;
        src.m_288197_(() -> Component.m_237113_(String.format("  %s §7%-10s§r %-6d §8|§r %s",
                mark, label, live, snapStr)), false);
    }

    /**
     * Sends a section heading verbatim, without broadcasting to other operators.
     */
    private static void head(CommandSourceStack src, String s) {
        src.m_288197_(() -> Component.m_237113_(s), false);
    }

    /**
     * Pads the label to 14 characters so the values line up in a column in chat.
     */
    private static void line(CommandSourceStack src, String label, String value) {
        src.m_288197_(() -> Component.m_237113_(String.format("  §8·§r §7%-14s§r %s", label, value)), false);
    }
}
