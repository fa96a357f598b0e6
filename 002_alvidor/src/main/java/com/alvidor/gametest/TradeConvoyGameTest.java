/*
 * Game tests for the trade convoy. One test builds a player camp of two humans, picks an NPC town
 * with shops and drives a caravan campaign through its stages: departure, road with a save
 * round-trip, deal in town, return home and settlement into the player treasury. The mutable Box
 * carries the shipment, campaign and money baselines between the sequenced steps, so those steps
 * must run in order. The other test checks the pure trade rules against fixed numbers: catalog
 * determinism, the per-day taken counter, rank thresholds, Prosperity, slot capacity, guard power
 * and the deal forecast.
 */
package com.alvidor.gametest;

import com.alvidor.alife.Settlement;
import com.alvidor.alife.Treasury;
import com.alvidor.alife.WorldSim;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.polity.Polity;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.territory.TerritoryData;
import com.alvidor.trade.AmbushModel;
import com.alvidor.trade.Forecast;
import com.alvidor.trade.Prosperity;
import com.alvidor.trade.Shipment;
import com.alvidor.trade.ShipmentBook;
import com.alvidor.trade.Shipments;
import com.alvidor.trade.ShopCatalog;
import com.alvidor.trade.ShopTaken;
import com.alvidor.trade.TradeRank;
import com.alvidor.war.Campaign;
import com.alvidor.war.CampaignData;
import com.alvidor.war.Campaigns;
import com.alvidor.war.Fold;
import com.alvidor.war.Muster;
import com.alvidor.war.Stage;
import com.alvidor.war.WarGuard;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class TradeConvoyGameTest {
    /**
     * Structure template shared by both tests; the 400 and 100 in the annotations are their tick
     * timeouts.
     */
    private static final String PLATFORM = "gametest_platform";

    /**
     * Test camp: random owner UUID, activated beacon position, the squad and the two spawned mobs
     * that form it.
     */
    private record Camp(UUID owner, BlockPos beacon, Squad squad, List<KenshiMobBase> bodies) {}

    /**
     * Полный путь торгового обоза к городу НПС: отправка отряда, дорога с
     * проверкой сохранения, сделка в городе, возврат домой и сдача в казну.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 400)
    public static void tradeConvoyLifecycle(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        CitySites.City city = town(level);
        // town returns null when no biome source is active or no unowned town has shops, so the
        // test fails at once instead of throwing later.
        if (city == null) { h.m_177284_("мир стенда не дал города НПС"); return; }
        Camp camp = camp(h);
        Box box = new Box();

        // Waits until every spawned body can be found by UUID in the level. After that the Box
        // steps run once each in order, then cleanup, and the test succeeds.
        h.m_177425_().m_177552_(() -> {
            for (KenshiMobBase m : camp.bodies()) {
                h.m_246336_(level.m_8791_(m.m_20148_()) != null, "боец ещё не прогрузился");
            }
        }).m_177562_(() -> box.start(h, level, camp, city))
            .m_177562_(() -> box.road(h, level))
            .m_177562_(() -> box.deal(h, level))
            .m_177562_(() -> box.home(h, level, camp))
            .m_177562_(() -> cleanup(level, camp))
            .m_177543_();
    }

    /**
     * Каталог лавки стабилен в пределах дня, «взято сегодня» уменьшает остаток
     * и не переносится на завтра; ступени купечества, Достаток, вместимость,
     * охрана и прогноз сделки дают ожидаемые числа.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void tradeCatalogAndForecast(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        var city = town(level);
        if (city == null) { h.m_177284_("мир стенда не дал города НПС с лавками"); return; }
        var ck = Settlement.key(city);

        // Two calls with the same day and no polity must give identical lists. The loop also
        // requires every position to have positive quantity and price.
        var first = ShopCatalog.forCity(level, city, null);
        var second = ShopCatalog.forCity(level, city, null);
        h.m_246336_(!first.isEmpty() && first.size() == second.size(),
                "каталог не детерминирован: " + first.size() + " и " + second.size());
        for (int i = 0; i < first.size(); i++) {
            h.m_246336_(first.get(i).key().equals(second.get(i).key())
                    && first.get(i).qty() == second.get(i).qty()
                    && first.get(i).unit() == second.get(i).unit()
                    && first.get(i).qty() > 0 && first.get(i).unit() > 0,
                    "позиция каталога изменилась или не положительна: " + first.get(i).key());
        }

        // first is known to be non-empty here because the assertion above would already have
        // failed.
        var e = first.get(0);
        long day = ShopCatalog.dayOf(level);
        var taken = ShopTaken.get(level);
        taken.add(ck, e.key(), day, 1);
        var after = ShopCatalog.forCity(level, city, null).stream()
                .filter(x -> x.key().equals(e.key())).findFirst().orElse(null);
        // Taking one unit shrinks the remaining stock by one. If the entry had quantity 1, it must
        // vanish from the catalog entirely rather than show zero.
        h.m_246336_(e.qty() == 1 ? after == null : after != null && after.qty() == e.qty() - 1,
                "«взято сегодня» не уменьшило остаток");
        // give undoes the add for today. The next-day query must still read 0, because counts are
        // kept per day.
        taken.give(ck, e.key(), day, 1);
        h.m_246336_(taken.of(ck, e.key(), day + 1) == 0, "счёт прошлого дня виден завтра");

        // Boundary cases fix the rank table: 2999 is still rank 0, 3000 is rank 1, 500 000 is rank
        // 4 and 2 000 000 is rank 5.
        h.m_246336_(TradeRank.of(0) == 0 && TradeRank.of(2999) == 0 && TradeRank.of(3000) == 1
                && TradeRank.of(500_000) == 4 && TradeRank.of(2_000_000) == 5,
                "пороги ступеней неверны");
        h.m_246336_(TradeRank.maxActive(0) == 2 && TradeRank.maxActive(3) == 5
                && TradeRank.maxRoutes(0) == 0, "лимиты ступеней неверны");

        // A fresh Prosperity with no records reads the base value 50 for any key.
        var prosp = new Prosperity();
        h.m_246336_(prosp.of("city:Тест") == 50f, "Достаток без записи не равен базе");
        prosp.supply("city:Тест", 600);
        // After a supply of 600 and one daily step, the value must rise above 50 but by at most
        // about 3. A second day with no supply must pull it back down toward the base.
        prosp.daily(level, 1);
        float up = prosp.of("city:Тест");
        h.m_246336_(up > 50f && up <= 53.01f, "суточный прирост Достатка вне предела: " + up);
        prosp.daily(level, 2);
        h.m_246336_(prosp.of("city:Тест") < up, "без поставок Достаток не тянется к базе");

        // At base Prosperity 50 the tax multiplier is exactly 1, and capacity at 100 must exceed
        // capacity at 0.
        h.m_246336_(Math.abs(Prosperity.taxMult(50f) - 1.0) < 1e-9
                && Prosperity.capMult(100f)
                        > Prosperity.capMult(0f),
                "множители Достатка неверны");

        // Two people must give 12 slots, six per person.
        h.m_246336_(Shipments.slotsOf(2) == 12,
                "вместимость не 6 ячеек на человека: " + Shipments.slotsOf(2));
        // Guard contribution must be 0.5 at 0, 1.0 at 90 and 2.0 at 540.
        h.m_246336_(AmbushModel.fighterPower(0) == 0.5
                && Math.abs(AmbushModel.fighterPower(90) - 1.0) < 1e-9
                && AmbushModel.fighterPower(540) == 2.0, "вклад бойца в охрану считается неверно");
        // The asserted cases: arguments 500, 200 and 30 give 330 upfront, and a revenue of 400
        // against a purchase of 100 asks nothing from the treasury.
        h.m_246336_(Forecast.upfront(500, 200, 30) == 330, "предоплата считается неверно");
        h.m_246336_(Forecast.upfront(100, 400, 0) == 0, "выручка больше покупки - из казны ничего");
        // Net for 300 and 100 with 15 and flag false must be 185. With the flag true and 0 in the
        // second argument it must be -15.
        h.m_246336_(Forecast.net(300, 100, 15, false) == 185
                && Forecast.net(300, 0, 15, true) == -15, "чистая прибыль считается неверно");

        h.m_177412_();
    }

    /** Состояние торгового рейса между шагами теста. */
    private static final class Box {
        /**
         * Caravan campaign found after launch; road, deal and home all tick and inspect it.
         */
        Campaign campaign;
        CitySites.City city;
        String ck, from;
        UUID root;
        /**
         * City treasury right after it is forced to 5000, the baseline for the net change at the
         * deal.
         */
        int cityCash0;
        /**
         * Player treasury after the 100 deposit, the baseline for the settlement check.
         */
        long treasury0;
        ItemStack enchanted;
        ShopCatalog.Entry bought;
        /**
         * prepay is twice the unit price of the chosen entry. earnedAtDeal lets a later tick prove
         * the deal did not run twice.
         */
        int prepay, earnedAtDeal;

        void start(GameTestHelper h, ServerLevel level, Camp camp,
                CitySites.City city) {
            this.city = city;
            this.ck = Settlement.key(city);
            var sim = WorldSim.get(level);
            var ds = sim.settlement(city);
            // Empties the city's coal stock so it holds none before the convoy offers its coal.
            ds.stock.take("minecraft:coal", ds.stock.count("minecraft:coal"));
            // Takes the whole city treasury and then adds 5000, so the starting cash is exactly
            // 5000 whatever earlier runs left.
            Treasury.take(level, ck, Treasury.of(level, ck));
            Treasury.add(level, ck, 5000);
            cityCash0 = Treasury.of(level, ck);

            var me = Polity.of(level, camp.owner());
            h.m_246336_(me.isPlayer(), "держава стенда не игрока");
            root = me.player();
            from = Polity.storeKey(level, me);
            PlayerFactionData.get(level).depositTreasury(root, 100);
            treasury0 = PlayerFactionData.get(level).treasuryBalance(root);

            Shipment s = new Shipment(UUID.randomUUID());
            s.kind = Shipment.Kind.TRADE;
            s.from = from;
            s.to = ck;
            s.toName = city.name();
            s.sent = level.m_46467_();
            // Capacity follows the body count: with two bodies this gives 12 slots.
            s.slots = Shipments.slotsOf(camp.bodies().size());
            s.addToHold(new ItemStack(Items.f_42413_, 64));
            enchanted = new ItemStack(Items.f_42329_);
            enchanted.m_41714_(Component.m_237113_("Клинок стенда"));
            // A copy goes into the hold while the original stays in the field.
            s.addToHold(enchanted.m_41777_());
            // Picks the cheapest entry with at least two in stock. For example, entries priced 8
            // and 5 choose 5, giving prepay 10 carried as kats.
            bought = ShopCatalog.forCity(level, city, me).stream()
                    .filter(e -> e.qty() >= 2)
                    .min(Comparator.comparingInt(ShopCatalog.Entry::unit))
                    .orElse(null);
            h.m_246336_(bought != null, "в каталоге города нет позиции на покупку");
            prepay = 2 * bought.unit();
            s.buy.add(bought.stack().m_255036_(2));
            s.kats = prepay;

            // Muster must succeed before launch. launch receives the taken result, and the bodies
            // are expected to leave the world.
            var taken = Muster.takeSquads(level, camp.owner(), camp.beacon(),
                    List.of(camp.squad().getId()));
            h.m_246336_(taken.ok(), "люди не взяты: " + taken.reasonKey());
            Shipments.launch(level, camp.owner(), camp.beacon(), city, s, taken);

            campaign = null;
            // The campaign is found by matching the caravan's haul id to the shipment just built.
            // If several matched, the last one would win.
            for (Campaign c : CampaignData.get(level).all()) {
                if (c.kind == Campaign.Kind.CARAVAN && c.haul != null
                        && c.haul.id.equals(s.id)) campaign = c;
            }
            h.m_246336_(campaign != null, "обоз не записан походом");
            h.m_246336_(campaign.roster().size() == camp.bodies().size(),
                    "в записи не все люди");
            for (KenshiMobBase m : camp.bodies()) {
                h.m_246336_(Fold.inWorld(level.m_7654_(), m.m_20148_()) == null,
                        "тело осталось в мире после свёртки");
            }
            h.m_246336_(camp.squad().onCampaign(), "отряд не помечен обозом");
            // WarGuard.check must return an empty list, meaning no inconsistency after departure.
            h.m_246336_(WarGuard.check(level).isEmpty(),
                    "сторож после отправки: " + WarGuard.check(level));
        }

        void road(GameTestHelper h, ServerLevel level) {
            // A single tick after launch must move the campaign from muster onto the road.
            Campaigns.tick(level);
            h.m_246336_(campaign.stage() == Stage.MARCH,
                    "после сбора не дорога: " + campaign.stage());

            // Round-trips CampaignData through a CompoundTag. The loaded copy must keep the kind,
            // stage, item count, hold size, roster size and the renamed item's custom name.
            var saved = CampaignData.get(level).m_7176_(new CompoundTag());
            Campaign back = null;
            for (Campaign c : CampaignData.load(saved).all()) {
                if (c.id.equals(campaign.id)) back = c;
            }
            h.m_246336_(back != null && back.kind == Campaign.Kind.CARAVAN,
                    "обоз не пережил сохранение");
            h.m_246336_(back.stage() == Stage.MARCH,
                    "этап не тот после загрузки: " + back.stage());
            h.m_246336_(back.haul != null && back.haul.items() == campaign.haul.items()
                    && back.haul.hold.size() == campaign.haul.hold.size(),
                    "груз изменился после загрузки");
            h.m_246336_(back.roster().size() == campaign.roster().size(),
                    "люди изменились после загрузки");
            h.m_246336_(back.haul.hold.stream()
                    .anyMatch(st -> st.m_41720_() == Items.f_42329_ && st.m_41788_()),
                    "предмет с данными потерял имя");
        }

        void deal(GameTestHelper h, ServerLevel level) {
            // Forces arrival so the test need not wait for travel. One tick enters DEAL and the
            // next completes it and turns home.
            Campaigns.forceArrive(campaign);
            Campaigns.tick(level);
            h.m_246336_(campaign.stage() == Stage.DEAL,
                    "у города не сделка: " + campaign.stage());

            Campaigns.tick(level);
            h.m_246336_(campaign.stage() == Stage.HOMEWARD,
                    "после сделки не домой: " + campaign.stage());
            Shipment s = campaign.haul;
            h.m_246336_(s.state == Shipment.State.RETURNING,
                    "состояние после сделки: " + s.state);
            h.m_246336_(s.earned > 0, "выручки нет: earned " + s.earned);
            // Spending must be positive and capped at three units; only two were requested.
            h.m_246336_(s.spent > 0 && s.spent <= 3 * bought.unit(),
                    "покупки нет или лишняя: spent " + s.spent);
            // The money carried must equal prepay plus earned minus spent. For example, prepay 10,
            // earned 40 and spent 10 give 40.
            h.m_246336_(s.kats == prepay + s.earned - s.spent,
                    "каты обоза не сходятся: kats " + s.kats + " при предоплате " + prepay
                    + ", выручке " + s.earned + ", расходе " + s.spent);
            h.m_246336_(s.hold.stream().anyMatch(st -> ItemStack.m_150942_(st, bought.stack())),
                    "купленное не в обозе");
            int soldSum = 0, boughtSum = 0;
            // Receipt lines of type 0 are sales and type 1 are purchases. Their sums must match
            // earned and spent exactly.
            for (Shipment.Line l : s.receipt) {
                if (l.type() == 0) soldSum += l.kats();
                if (l.type() == 1) boughtSum += l.kats();
            }
            h.m_246336_(soldSum == s.earned && boughtSum == s.spent,
                    "чек не сходится с итогами: продано " + soldSum + "/" + s.earned
                    + ", куплено " + boughtSum + "/" + s.spent);
            Shipment reread = Shipment.load(s.save());
            h.m_246336_(reread.receipt.size() == s.receipt.size() && reread.upfront == s.upfront,
                    "чек не пережил сохранение");
            earnedAtDeal = s.earned;
            // The city pays the revenue and receives the purchase money, so its cash falls by
            // earned minus spent.
            int cityDelta = cityCash0 - Treasury.of(level, ck);
            h.m_246336_(cityDelta == s.earned - s.spent,
                    "каты не сходятся: город отдал нетто " + cityDelta
                    + ", обоз: выручка " + s.earned + " - расход " + s.spent);
            // Today's taken counter for the bought key must equal the count of matching stacks now
            // in the hold.
            h.m_246336_(ShopTaken.get(level)
                            .of(ck, bought.key(), ShopCatalog.dayOf(level))
                    == s.hold.stream().filter(st -> ItemStack.m_150942_(st, bought.stack()))
                            .mapToInt(ItemStack::m_41613_).sum(),
                    "«взято сегодня» не совпало с купленным");
            // Coal counts as sold when none of the 64 remain or fewer than 64 remain.
            h.m_246336_(s.hold.stream().noneMatch(st -> st.m_41720_() == Items.f_42413_)
                    || s.hold.stream().filter(st -> st.m_41720_() == Items.f_42413_)
                            .mapToInt(ItemStack::m_41613_).sum() < 64,
                    "уголь не продан");
            h.m_246336_(s.hold.stream().anyMatch(st -> st.m_41720_() == Items.f_42329_),
                    "непроданный предмет пропал");

            // An extra tick while returning must leave earned unchanged, so the deal cannot
            // repeat.
            Campaigns.tick(level);
            h.m_246336_(s.state == Shipment.State.RETURNING && s.earned == earnedAtDeal,
                    "сделка повторилась");
        }

        void home(GameTestHelper h, ServerLevel level, Camp camp) {
            Campaigns.forceArrive(campaign);
            Campaigns.tick(level);
            h.m_246336_(campaign.stage() == Stage.SETTLE,
                    "дома не сдача: " + campaign.stage());
            // earned is read before the closing tick, which may remove the campaign from
            // CampaignData.
            long earned = campaign.haul.earned;

            Campaigns.tick(level);
            h.m_246336_(campaign.stage() == Stage.CLOSED
                    || CampaignData.get(level).byId(campaign.id) == null,
                    "сдача не закрыла обоз: " + campaign.stage());
            long treasury = PlayerFactionData.get(level).treasuryBalance(root);
            // Settlement must raise the player treasury by prepay plus earned minus spent relative
            // to treasury0.
            long expected = prepay + earned - campaign.haul.spent;
            h.m_246336_(treasury - treasury0 == expected,
                    "казна державы выросла не на остаток денег обоза: " + (treasury - treasury0)
                            + " из " + expected);
            for (KenshiMobBase m : camp.bodies()) {
                h.m_246336_(Fold.inWorld(level.m_7654_(), m.m_20148_()) != null,
                        "человек не встал у маяка");
            }
            // Settled bodies must be back in the world and the squad must no longer be marked as
            // on campaign.
            h.m_277053_(camp.squad().onCampaign(), "отряд остался в обозе");
            h.m_246336_(camp.squad().getMembers().size() == camp.bodies().size(),
                    "состав отряда изменился");

            Shipment done = ShipmentBook.get(level).of(campaign.haul.id);
            h.m_246336_(done != null && done.state == Shipment.State.SETTLED,
                    "обоза нет в журнале сданных");
            h.m_246336_(WarGuard.check(level).isEmpty(),
                    "сторож после сдачи: " + WarGuard.check(level));
            // A second settle call on the already settled campaign must leave the treasury exactly
            // as it was.
            Shipments.settle(level, campaign);
            h.m_246336_(PlayerFactionData.get(level).treasuryBalance(root) == treasury,
                    "повторная сдача изменила казну");
        }
    }

    /** Первый город НПС без хозяина-игрока, в котором есть лавки. */
    private static CitySites.City town(ServerLevel level) {
        // Rebuilds the terrain density function from the active biome source so CitySites can list
        // named sites. With no active source it returns null.
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return null;
        var tdf = new KenshiTerrainDensityFunction(
            bs.getSeedOffset(), bs.getIslandScale());
        return CitySites.named(level.m_7328_(), tdf)
                .stream()
                .filter(c -> c.town() && CityOwnership
                        .playerHolderOf(level, c) == null)
                // только с лавками
                .filter(c -> !ShopCatalog.forCity(level, c, null).isEmpty())
                .findFirst().orElse(null);
    }

    private static Camp camp(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        UUID owner = UUID.randomUUID();
        // The beacon at relative (4,2,4) is turned into absolute coordinates and activated as
        // territory of the fresh random owner.
        BlockPos beacon = h.m_177449_(new BlockPos(4, 2, 4));
        TerritoryData.get(level).activate(owner, beacon);
        PlayerSquadData psd = PlayerSquadData.get(level);
        Squad sq = new Squad(UUID.randomUUID(), "trade_a");
        sq.setCategory(Squad.Category.CITY);
        h.m_246336_(psd.addSquad(owner, sq), "отряд не заведён");

        List<KenshiMobBase> bodies = new ArrayList<>();
        // Spawns two humans at relative (2,2,2) and (4,2,2), centred on the block by the +0.5
        // offsets, and binds each to the owner, the squad and the player faction before adding it
        // to the level.
        for (int i = 0; i < 2; i++) {
            KenshiMobBase m = KenshiEntities.HUMAN.get().m_20615_(level);
            h.m_246336_(m != null, "не удалось создать человека");
            BlockPos p = h.m_177449_(new BlockPos(2 + i * 2, 2, 2));
            m.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, 0f, 0f);
            m.setOwnerUUID(owner);
            m.setSquadId(sq.getId());
            m.setFactionId(FactionId.PLAYER);
            m.m_21530_();
            // Marked non-ephemeral before the level adds it.
            m.setSimEphemeral(false);
            level.m_7967_(m);
            sq.getMembers().add(m.m_20148_());
            bodies.add(m);
        }
        return new Camp(owner, beacon, sq, bodies);
    }

    private static void cleanup(ServerLevel level, Camp camp) {
        // Drops every campaign of this owner, whatever its stage, so failed or closed runs leave
        // nothing behind.
        CampaignData.get(level).all().removeIf(c -> camp.owner().equals(c.owner));
        for (KenshiMobBase m : camp.bodies()) {
            var e = level.m_8791_(m.m_20148_());
            // Only bodies still loaded are discarded; columnRemoval is set on each before removal.
            if (e instanceof KenshiMobBase mob) { mob.columnRemoval = true; mob.m_146870_(); }
        }
        PlayerSquadData.get(level).getSquads(camp.owner()).clear();
        // Clears the owner's squads and deactivates the beacon so the territory does not outlive
        // the test.
        TerritoryData.get(level).deactivateAt(camp.beacon());
    }
}
