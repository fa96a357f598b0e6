/*
 * Builds a debug chat report for the settlement the calling player stands in. The single
 * subcommand resolves the city from the player's block column, then scans the world for live mobs
 * bound to that city and buckets them by slot number. It compares those live counts with the
 * PatrolSim snapshot and reserve, and adds owner and siege state, housing capacity, the repair
 * queue and remembered residents. The helpers head, line and cmp only format and send chat lines,
 * and run calls them in output order.
 */
package com.alvidor.command;

import com.alvidor.city.CityData;
import com.alvidor.city.PendingDamage;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.citizen.CityCitizenDirector;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.entity.siege.SiegeDirector;
import com.alvidor.territory.Territories;
import com.alvidor.worldgen.city.CityPlan;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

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
import net.minecraft.world.phys.AABB;

/**
 * Отладка: «что в городе, где я стою». Подкоманда {@code debug city} выводит
 * стражу (снимок ↔ по факту), мирных, жильё, ремонт и патрули.
 *
 * <p>Числа снимка — из {@link PatrolSim}; по факту — сканы мира здесь.
 */
final class DebugCityInfoCommand {

    private DebugCityInfoCommand() {}

    static void register(LiteralArgumentBuilder<CommandSourceStack> debug) {
        // Attaches "city" to whatever debug literal the caller passes in, so the full command path
        // depends on where register is invoked.
        debug.then(Commands.m_82127_("city").executes(DebugCityInfoCommand::run));
    }

    private static int run(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp = src.m_230896_();
        // A console or command-block source has no player, so it gets an error and the command
        // returns 0, which Brigadier treats as failure.
        if (sp == null) { src.m_81352_(Component.m_237113_("§c[City]§r Только для игрока.")); return 0; }
        ServerLevel level = src.m_81372_();
        CitySites.City c = Territories.cityAt(level, sp.m_146903_(), sp.m_146907_());
        if (c == null) {
            src.m_81352_(Component.m_237113_("§c[City]§r Ты не в поселении (Territories.cityAt = null)."));
            return 0;
        }
        // The same key filters mobs by guardHome below and queries every PatrolSim lookup, so all
        // numbers in the report refer to one city.
        final String key = PatrolSim.key(c);
        PatrolSim sim = PatrolSim.get(level);
        long now = level.m_46467_();

        // ── ПО-ФАКТУ: живые стражи/гражданские, привязанные к этому городу (guardHome).
        int gGate = 0, gShop = 0, gPeri = 0, gWander = 0, citizens = 0, traders = 0, recruits = 0, other = 0, down = 0;
        // The scan box pads the city radius by 120 blocks on each horizontal side and spans the
        // full build height; for cx=1000 and radius 80 it covers x 800..1200.
        AABB box = new AABB(c.cx() - c.radius() - 120, level.m_141937_(), c.cz() - c.radius() - 120,
                c.cx() + c.radius() + 120, level.m_151558_(), c.cz() + c.radius() + 120);
        for (KenshiMobBase m : level.m_6443_(KenshiMobBase.class, box,
                m -> m.m_6084_() && key.equals(m.brain().guardHome()))) {
            // Slot ranges are tested from the top down, so each mob lands in exactly one bucket:
            // slot 150 counts as a plaza guard and slot 420 as a trader. The downed tally is
            // separate, so a downed mob is also counted in its bucket.
            int slot = m.brain().guardSlot();
            if (m.isDown()) down++;
            if (slot >= 500) recruits++;        // 500+ — рекруты
            else if (slot >= 400) traders++;    // 400..499 — торговцы
            else if (slot >= 300) citizens++;   // 300..399 — жители
            else if (slot >= 200) gWander++;    // патруль
            else if (slot >= 100) gPeri++;      // площадь
            else if (slot >= 40) gShop++;       // лавки
            else if (slot >= 0) gGate++;        // ворота
            else other++;                       // без слота
        }
        int liveGuards = gGate + gShop + gPeri + gWander;
        int liveCivil = citizens + traders + recruits;

        // pop is null when the simulation has no snapshot for this city, and every later use
        // checks for that.
        int[] pop = sim.population(key);                 // HUD: [guards, max, civil, civilMax]
        PatrolSim.CityReserve reserve = sim.reserveByKey(key, c.town());

        // ── ВЛАДЕЛЕЦ + ОСАДА.
        WorldFaction owner = CityOwnership.currentFaction(level, c);
        // Siege is tested around the city centre at floor height with a radius of 160.
        boolean siege = SiegeDirector.isUnderSiege(level, new BlockPos(c.cx(), c.flatY(), c.cz()), 160);

        // ── ВЫВОД.
        head(src, "§6[City]§r §e" + c.name() + "§r  §8" + key + "§r");
        line(src, "тип", (c.town() ? "город" : "аванпост/село") + " · ранг " + c.rank()
                + " · тир " + PatrolSim.cityTier(c.rank()) + " · радиус " + c.radius());
        line(src, "владелец", owner.displayName
                + (siege ? "  §cПОД ОСАДОЙ§r" : ""));

        head(src, "§6СТРАЖА§r");
        line(src, "резерв", reserve.guard + "/" + reserve.guardMax + " §8← это же число в «Дипломатии» и на миникарте§r");
        line(src, "тел в мире", liveGuards + " §8(ворота " + gGate + " · площадь " + gPeri + " · патруль " + gWander
                + " · лавки " + gShop + ")§r");
        // The body limit is printed as a fixed 20 for towns and 6 otherwise; it is not read from
        // the simulation.
        line(src, "лимит тел", (c.town() ? 20 : 6) + " §8(в мирное время; в осаду снимается)§r");
        if (pop != null) line(src, "на HUD", pop[0] + "/" + pop[1]);

        head(src, "§6МИРНЫЕ§r");
        // With no snapshot, -1 is passed as the snapshot value, which cmp shows as a grey question
        // mark and "no snapshot".
        cmp(src, "тела", liveCivil, pop == null ? -1 : pop[2], pop == null ? 0 : pop[3]);
        line(src, "  из них", "жители " + citizens + " · торговцы " + traders + " · рекруты " + recruits
                + (other > 0 ? " · §cбез слота " + other + "§r" : ""));
        line(src, "лежат", String.valueOf(down));

        // ── ЖИЛЬЁ: найденные места против потолка и разбор лотов по причинам пропуска.
        CityPlan plan = CityPlan.of(c, level.m_7328_());
        CityCitizenDirector.Housing h = CityCitizenDirector.housing(level, c, plan);
        head(src, "§6ЖИЛЬЁ§r");
        line(src, "мест", h.found() + " §8из потолка " + h.cap() + " (тир " + PatrolSim.cityTier(c.rank()) + ")§r"
                + (h.found() >= h.cap() ? " §eупёрлось в потолок§r" : ""));
        line(src, "лоты", "жилых " + h.lotsHousing() + " из " + h.lotsTotal()
                + " §8(лавки " + h.skippedShop() + " · постройки " + h.skippedBuilding()
                + " · продаётся " + h.skippedSale() + " · куплено " + h.skippedClaimed()
                + " · §cне прогружено " + h.skippedUnloaded() + "§8)§r");

        // ── РЕМОНТ: очередь поломок этого города; от 20 поломок — «завал».
        CityData cityData = CityData.get(level);
        // The repair queue is looked up under the packed position of the city's minimum corner at
        // floor height, not its centre.
        long cityKey = new BlockPos(c.cx() - c.radius(), c.flatY(), c.cz() - c.radius()).m_121878_();
        List<PendingDamage> damages = cityData.getDamagesCopy(cityKey);
        int dmg = damages.size();
        // Twenty or more pending damages switches the message to the urgent variant; this only
        // changes the text shown here.
        boolean urgent = dmg >= 20;
        line(src, "ремонт", dmg + " повреждений"
                + (urgent ? " §e→ завал: ожидание слота после смерти сокращено вдвое§r"
                        : " §8(обычное заселение, слот ждёт сутки после смерти)§r"));
        if (dmg > 0) {
            Map<String, Integer> byBlock = new HashMap<>();
            // The extreme starting values never reach the output, because this block runs only
            // when at least one damage exists and sets both bounds.
            int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
            for (PendingDamage d : damages) {
                String id = BuiltInRegistries.f_256975_.m_7981_(d.original.m_60734_()).m_135815_();
                byBlock.merge(id, 1, Integer::sum);
                minY = Math.min(minY, d.pos.m_123342_());
                maxY = Math.max(maxY, d.pos.m_123342_());
            }
            // Топ-5 типов повреждённых блоков.
            String top = byBlock.entrySet().stream()
                    .sorted((a, b) -> b.getValue() - a.getValue())
                    .limit(5)
                    .map(e -> e.getKey() + " ×" + e.getValue())
                    .reduce((a, b) -> a + " · " + b).orElse("");
            // top lists at most five block ids, most frequent first, with ties in HashMap
            // iteration order; the subtraction comparator cannot overflow because counts are small
            // positives.
            line(src, "  что чинить", top);
            // Диапазон высот повреждений.
            line(src, "  высоты", minY + ".." + maxY + " §8(пол города " + c.flatY() + ")§r");
        }

        head(src, "§6ГОРОД§r");
        line(src, "патрули", reserve.patrol + "/" + reserve.patrolMax);
        // Cooling slots are counted against the current game time read at the start of run.
        line(src, "слоты стынут", sim.coolingSlots(key, now) + " §8(сутки после смерти)§r");
        line(src, "помнит жильцов", String.valueOf(sim.residentCount(key)));
        List<String> sample = sim.residentSample(key, 5);
        if (!sample.isEmpty()) line(src, "  например", String.join(", ", sample));
        // Returning 1 reports success to Brigadier after all sections are sent.
        return 1;
    }

    // ── рендер ──
    private static void cmp(CommandSourceStack src, String label, int live, int snap, int pool) {
        // A negative snapshot means none exists and is treated as matching; live 7 against
        // snapshot 9 with pool 12 shows a red ≠ followed by "9/12".
        boolean same = snap < 0 || live == snap;
        String mark = snap < 0 ? "§8?§r" : (same ? "§8=§r" : "§c≠§r");
        String snapStr = snap < 0 ? "§8нет снимка§r" : (snap + "/" + pool);
        // The label is left-aligned to 10 characters and the live count to 6, so rows from several
        // calls line up in columns.
        src.m_288197_(() -> Component.m_237113_(String.format("  %s §7%-10s§r %-6d §8|§r %s",
                mark, label, live, snapStr)), false);
    }

    private static void head(CommandSourceStack src, String s) {
        src.m_288197_(() -> Component.m_237113_(s), false);
    }

    private static void line(CommandSourceStack src, String label, String value) {
        // Labels are padded to 14 characters so values in consecutive lines start at the same
        // column.
        src.m_288197_(() -> Component.m_237113_(String.format("  §8·§r §7%-14s§r %s", label, value)), false);
    }
}
