/*
 * Registers the trade debug subcommands under a given debug node and implements each one as a chat
 * report or a test action. Most handlers read persistent trade stores for a level and build one
 * multi-line message with section-sign colour codes. That message is sent once to the command
 * source, with the broadcast flag false. The kats, board and catalog handlers need a player as the
 * source and throw otherwise. The other handlers work on the server's overworld, whichever
 * dimension the source is in. Handlers return 1, except that catalog returns 0 when no city is
 * nearby.
 */
package com.alvidor.command;

import com.alvidor.alife.Settlement;
import com.alvidor.alife.WorldSim;
import com.alvidor.alife.agent.Agent;
import com.alvidor.city.CityRuleData;
import com.alvidor.item.KatPouchItem;
import com.alvidor.item.KenshiItems;
import com.alvidor.polity.Polity;
import com.alvidor.polity.PolityRef;
import com.alvidor.trade.AmbushSim;
import com.alvidor.trade.Board;
import com.alvidor.trade.Ledger;
import com.alvidor.trade.Prosperity;
import com.alvidor.trade.ShipmentBook;
import com.alvidor.trade.ShopCatalog;
import com.alvidor.trade.TradeBook;
import com.alvidor.trade.TradeConfig;
import com.alvidor.war.Campaign;
import com.alvidor.war.CampaignData;
import com.alvidor.war.Campaigns;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

final class DebugTradeCommand {

    private DebugTradeCommand() {}

    /**
     * Adds two branches to the given node: trade with its subcommands, and kats beside it. For
     * ambush, danger must be in [0,1] and people in [1,12], and runs is optional in [1,300]. When
     * runs is omitted it defaults to 40, so "trade ambush 0.5 6" runs 40 series.
     */
    static void register(LiteralArgumentBuilder<CommandSourceStack> debug) {
        debug.then(Commands.m_82127_("trade")
                .then(Commands.m_82127_("money")
                        .executes(DebugTradeCommand::money))
                .then(Commands.m_82127_("ships")
                        .executes(DebugTradeCommand::ships))
                .then(Commands.m_82127_("arrive")
                        .executes(DebugTradeCommand::arrive))
                .then(Commands.m_82127_("board")
                        .executes(DebugTradeCommand::board))
                .then(Commands.m_82127_("catalog")
                        .executes(DebugTradeCommand::catalog))
                .then(Commands.m_82127_("npc")
                        .executes(DebugTradeCommand::npc))
                .then(Commands.m_82127_("ambush")
                        .then(Commands.m_82129_("danger", DoubleArgumentType.doubleArg(0, 1))
                                .then(Commands.m_82129_("people", IntegerArgumentType.integer(1, 12))
                                        .executes(c -> ambush(c, 40))
                                        .then(Commands.m_82129_("runs", IntegerArgumentType.integer(1, 300))
                                                .executes(c -> ambush(c, IntegerArgumentType.getInteger(c, "runs"))))))));
        debug.then(Commands.m_82127_("kats")
                .then(Commands.m_82129_("amount", LongArgumentType.longArg(1, 100_000_000))
                        .executes(DebugTradeCommand::kats)));
    }

    /**
     * Reports caravan campaigns that carry a haul, one line each, with route, stage, state, crew,
     * hired porters, slots, cargo, kats and the position truncated to whole blocks. Caravans with
     * a null haul are skipped and not counted in n. The header's journal count comes from the
     * shipment book, so it can differ from n.
     */
    private static int ships(CommandContext<CommandSourceStack> c) {
        ServerLevel level = c.getSource().m_81372_().m_7654_().m_129783_();
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (Campaign camp : CampaignData.get(level).all()) {
            if (camp.kind != Campaign.Kind.CARAVAN || camp.haul == null) continue;
            var s = camp.haul;
            n++;
            // The reason suffix is added only when the note is non-empty.
            sb.append("§f").append(s.kind).append("§r ").append(s.from).append(" -> ").append(s.toName)
                    .append(" §e").append(camp.stage()).append("§r ").append(s.state)
                    .append(", людей ").append(camp.roster().size()).append(" + носильщиков ").append(s.hired)
                    .append(", ячеек ").append(s.slots).append(", везёт ").append(s.items())
                    .append(" шт. и ").append(s.kats).append(" кат., место ")
                    .append((int) camp.x).append(' ').append((int) camp.z)
                    .append(s.note.isEmpty() ? "" : ", причина: " + s.note).append('\n');
        }
        String head = "§6[Торговля]§r обозов в пути: " + n + ", в журнале: "
                + ShipmentBook.get(level).all().size() + "\n";
        // Only the body is trimmed, which drops the newline after the last caravan line.
        c.getSource().m_288197_(() -> Component.m_237113_(head + sb.toString().stripTrailing()), false);
        return 1;
    }

    private static int arrive(CommandContext<CommandSourceStack> c) {
        ServerLevel level = c.getSource().m_81372_().m_7654_().m_129783_();
        int n = 0;
        // Iterates over a copy, so any change forceArrive makes to the campaign list does not
        // disturb the loop. Unlike ships, every caravan is counted here, including one without a
        // haul.
        for (Campaign camp : new ArrayList<>(CampaignData.get(level).all())) {
            if (camp.kind != Campaign.Kind.CARAVAN) continue;
            Campaigns.forceArrive(camp);
            n++;
        }
        // The lambda needs an effectively final copy of the counter.
        int fn = n;
        c.getSource().m_288197_(() -> Component.m_237113_("§6[Торговля]§r обозов доведено до конца дороги: " + fn), false);
        return 1;
    }

    /**
     * Gives the calling player one kat pouch holding the requested amount, which the argument
     * limits to 1 through 100,000,000.
     */
    private static int kats(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer sp = c.getSource().m_81375_();
        long amount = LongArgumentType.getLong(c, "amount");
        ItemStack pouch = KatPouchItem.of(KenshiItems.KAT_POUCH, amount);
        // If the pouch does not fit in the inventory, it is dropped into the world at the player
        // instead.
        if (!sp.m_150109_().m_36054_(pouch)) sp.m_36176_(pouch, false);
        c.getSource().m_288197_(() -> Component.m_237113_("§6[Торговля]§r мешочек на " + amount + " кат. выдан"), false);
        return 1;
    }

    /** Сводка торговой доски рядом с игроком: города, покупки, продажи и связки. */
    private static int board(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // The snapshot is built from the caller's own level, block position and polity, so the
        // result depends on where they stand and which polity they belong to.
        ServerPlayer sp = c.getSource().m_81375_();
        ServerLevel level = sp.m_284548_();
        PolityRef me = Polity.of(sp);
        Board.Snapshot snap = Board.build(level, sp.m_20183_(), me);
        StringBuilder sb = new StringBuilder("§6[Торговля]§r доска от тебя: городов " + snap.cities().size() + "\n");
        for (Board.CityRow r : snap.cities()) {
            // ETA ticks are divided by 1200, one minute at 20 ticks per second, and integer
            // division floors the result: 3000 ticks print as 2 min.
            sb.append("§f").append(r.name()).append("§r ").append(r.dist()).append(" бл., ")
                    .append(r.eta() / 1200).append(" мин, касса ").append(r.cash()).append("\n  покупает: ");
            // At most four buys and four sells are shown per city. Using min(4, size) also handles
            // shorter or empty lists. Each buy's star count is printed as that many asterisks.
            for (Board.Buy b : r.buys().subList(0, Math.min(4, r.buys().size())))
                sb.append(short1(b.item())).append(" x").append(b.qty()).append(" по ").append(b.unit())
                        .append(' ').append("*".repeat(b.stars())).append("; ");
            sb.append("\n  продаёт: ");
            for (Board.Sell s : r.sells().subList(0, Math.min(4, r.sells().size())))
                sb.append(short1(s.item())).append(" x").append(s.qty()).append(" по ").append(s.unit()).append("; ");
            sb.append('\n');
        }
        sb.append("§eсвязки:§r\n");
        // Every link is printed, with no cap: item, buying city and price, selling city and price,
        // quantity, profit and whole minutes of travel.
        for (Board.Link l : snap.links())
            sb.append(short1(l.item())).append(": ").append(l.fromName()).append(' ').append(l.buyUnit())
                    .append(" -> ").append(l.toName()).append(' ').append(l.sellUnit()).append(", ")
                    .append(l.qty()).append(" шт., +").append(l.profit()).append(" за ")
                    .append(l.eta() / 1200).append(" мин\n");
        c.getSource().m_288197_(() -> Component.m_237113_(sb.toString().stripTrailing()), false);
        return 1;
    }

    /** Каталог лавок первого ближнего города: позиции, цены, количество. */
    private static int catalog(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer sp = c.getSource().m_81375_();
        ServerLevel level = sp.m_284548_();
        PolityRef me = Polity.of(sp);
        // Only the first city of this list is used for the catalog.
        List<CitySites.City> cities = Board.near(level, sp.m_20183_(), me);
        // With no city nearby, the handler sends a failure message and returns 0.
        if (cities.isEmpty()) { c.getSource().m_81352_(Component.m_237113_("рядом нет городов для торговли")); return 0; }
        CitySites.City city = cities.get(0);
        List<ShopCatalog.Entry> list = ShopCatalog.forCity(level, city, me);
        StringBuilder sb = new StringBuilder("§6[Торговля]§r каталог " + city.name() + " (" + ShopCatalog.specialty(level, city)
                + "), день " + ShopCatalog.dayOf(level) + ": " + list.size() + " позиций\n");
        // At most 25 entries are listed. The name is the registry key of the stack's item, cut
        // after the namespace. Entries with a null shop are labelled as stock.
        for (var e : list.subList(0, Math.min(25, list.size())))
            sb.append(short1(BuiltInRegistries.f_257033_.m_7981_(e.stack().m_41720_()).toString()))
                    .append(" x").append(e.qty()).append(" по ").append(e.unit())
                    .append(e.shop() == null ? " (склад)" : " (" + e.shop() + ")").append('\n');
        c.getSource().m_288197_(() -> Component.m_237113_(sb.toString().stripTrailing()), false);
        return 1;
    }

    /** Прогон модели засад: серия прогонов с фиксированным зерном. */
    private static int ambush(CommandContext<CommandSourceStack> c, int runs) {
        ServerLevel level = c.getSource().m_81372_().m_7654_().m_129783_();
        double danger = DoubleArgumentType.getDouble(c, "danger");
        int people = IntegerArgumentType.getInteger(c, "people");
        // The seed is fixed at 12345, so repeated calls with the same danger, people and runs are
        // meant to give comparable rows.
        AmbushSim.Row row = AmbushSim.run(level, danger, people, runs, 12345L);
        c.getSource().m_288197_(() -> Component.m_237113_("§6[Торговля]§r " + row.line()
                + " (серий " + runs + ", засады " + (TradeConfig.ambushEnabled() ? "включены" : "ВЫКЛЮЧЕНЫ") + ")"), false);
        return 1;
    }

    /** Сводка по караванам НПС, достатку городов и кассе караванов. */
    private static int npc(CommandContext<CommandSourceStack> c) {
        ServerLevel level = c.getSource().m_81372_().m_7654_().m_129783_();
        WorldSim sim = WorldSim.get(level);
        // Only caravan agents with a null shipment id are counted.
        long caravans = sim.agents().stream().filter(a -> a.kind == Agent.Kind.CARAVAN && a.shipmentId == null).count();
        StringBuilder sb = new StringBuilder("§6[Торговля]§r караванов НПС в мире: " + caravans
                + ", общие правила рынка (npc_trade_v2): "
                + (TradeConfig.npcTradeV2() ? "включены" : "выключены") + "\n");

        // Достаток городов, отсортированный по возрастанию.
        KenshiTerrainDensityFunction tdf = WorldSim.tdf();
        Prosperity pros = Prosperity.get(level);
        List<String> lines = new ArrayList<>();
        // With no terrain function, no lines are built, and the prosperity summary and both
        // extremes come out empty. The %05.1f format pads values to width 5, so the string sort
        // orders them numerically for values below 1000: 7.5 becomes "007.5" and sorts before
        // "042.0". Ties fall back to the town name.
        if (tdf != null) for (CitySites.City city : CitySites.named(level.m_7328_(), tdf))
            if (city.town()) lines.add(String.format("%05.1f %s", pros.of(Settlement.key(city)), city.name()));
        Collections.sort(lines);
        if (!lines.isEmpty()) {
            double sum = 0; int atCap = 0;
            // The totals are recomputed over the same towns instead of being parsed back from the
            // lines. tdf is non-null here because lines is non-empty. A value of at least 99.5
            // counts as at the cap, so 99.6 counts and 99.4 does not.
            for (CitySites.City city : CitySites.named(level.m_7328_(), tdf)) if (city.town()) {
                double v = pros.of(Settlement.key(city)); sum += v; if (v >= 99.5) atCap++;
            }
            sb.append(String.format("Достаток: средний %.1f, на потолке %d из %d городов\n",
                    sum / lines.size(), atCap, lines.size()));
        }
        TradeBook book = TradeBook.get(level);
        Ledger.Source cv = Ledger.Source.CARAVAN;
        sb.append("Караваны НПС в казнах: сегодня +").append(book.todayIn(cv)).append("/-")
                .append(book.todayOut(cv)).append(", всего +").append(book.totalIn(cv)).append("/-")
                .append(book.totalOut(cv)).append('\n');
        // These are the lowest four and highest four entries of the sorted list. With fewer than
        // eight towns the two groups overlap.
        sb.append("Достаток (низкий): ").append(String.join(", ", lines.subList(0, Math.min(4, lines.size())))).append('\n');
        sb.append("Достаток (высокий): ").append(String.join(", ", lines.subList(Math.max(0, lines.size() - 4), lines.size())));
        c.getSource().m_288197_(() -> Component.m_237113_(sb.toString()), false);
        return 1;
    }

    /** item-id -> короткое имя предмета (после ':'), для строк board и catalog. */
    private static String short1(String id) {
        // Returns the text after the first colon, so "minecraft:iron_ingot" gives "iron_ingot".
        // Without a colon, indexOf returns -1 and the whole id is kept.
        return id.substring(id.indexOf(':') + 1);
    }

    /**
     * Prints the total treasury and city count from the city rules, then one line per ledger
     * source, in enum order, with totals and today's income and expense.
     */
    private static int money(CommandContext<CommandSourceStack> c) {
        ServerLevel level = c.getSource().m_81372_().m_7654_().m_129783_();
        TradeBook book = TradeBook.get(level);
        CityRuleData rules = CityRuleData.get(level);
        StringBuilder sb = new StringBuilder("§6[Торговля]§r казны городов: §e")
                .append(rules.totalTreasury()).append("§r кат. в ").append(rules.cityCount()).append(" городах\n")
                .append("§7источник: всего +приход/-расход · сегодня\n");
        for (Ledger.Source s : Ledger.Source.values()) {
            long ti = book.totalIn(s), to = book.totalOut(s), di = book.todayIn(s), dout = book.todayOut(s);
            // A source is skipped only when all four of its figures are zero.
            if (ti == 0 && to == 0 && di == 0 && dout == 0) continue;
            sb.append("§f").append(s.name()).append("§r  +").append(ti).append("/-").append(to)
                    .append("  ·  +").append(di).append("/-").append(dout).append('\n');
        }
        c.getSource().m_288197_(() -> Component.m_237113_(sb.toString().stripTrailing()), false);
        return 1;
    }
}
