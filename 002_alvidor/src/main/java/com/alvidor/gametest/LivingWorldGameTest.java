/*
 * Game tests for the living-world layer: faction sides, caravans, drifter groups, guests, camps,
 * city surplus and combat target choice. Each test either spawns bodies on the shared platform
 * template or takes city sites from the active world generator. It then drives the sim through its
 * static helpers and asserts on settlements, treasuries and agents. Tests that need generated
 * cities fail at once when none fit. Tests that change shared WorldSim state remove their agent in
 * a finally block so a failed run leaves no agent behind. Combat tests hold the AI budget in its
 * "player near" state through asIfPlayerNear and release it either in their final check or through
 * a scheduled fallback.
 */
package com.alvidor.gametest;

import com.alvidor.alife.Bodies;
import com.alvidor.alife.Caravans;
import com.alvidor.alife.Column;
import com.alvidor.alife.Drifters;
import com.alvidor.alife.Settlement;
import com.alvidor.alife.Temperament;
import com.alvidor.alife.Treasury;
import com.alvidor.alife.Trips;
import com.alvidor.alife.WorldSim;
import com.alvidor.alife.agent.Agent;
import com.alvidor.alife.agent.Member;
import com.alvidor.alife.agent.Roster;
import com.alvidor.animal.AnimalSpecies;
import com.alvidor.animal.KenshiAnimals;
import com.alvidor.city.CityHoldings;
import com.alvidor.city.CityRuleData;
import com.alvidor.city.ShopTrade;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.command.KenshiCommand;
import com.alvidor.crime.StolenGoods;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.lod.AiLodBudget;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.FactionId;
import com.alvidor.item.EconomyHelper;
import com.alvidor.item.KenshiItems;
import com.alvidor.mob.combat.TargetPickGoal;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Tests register under the "alvidor" namespace. With prefixing turned off, each test's template
 * name is used as written, so every test here loads the one "gametest_platform" structure.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class LivingWorldGameTest {

    /**
     * Structure name shared by every test in this class.
     */
    private static final String PLATFORM = "gametest_platform";
    /**
     * Relative y used for every platform position converted to absolute coordinates in this class:
     * agent spawns, camp centre, fake player and beasts.
     */
    private static final int FLOOR = 2;

    /**
     * Delegates to the jail test helper with FactionId.NONE, so every body starts factionless;
     * tests that need a side set the faction afterwards.
     */
    private static KenshiMobBase human(GameTestHelper helper, int x, int z) {
        return SettlementJailGameTest.human(helper, x, z, FactionId.NONE);
    }

    /**
     * Builds a factionless wanderer whose brain trait is the temperament's enum name, e.g.
     * Temperament.BRAWLER becomes "BRAWLER". This is the same string form that
     * drifterWalletSurvivesBodies compares against "KIND".
     */
    private static KenshiMobBase drifterBody(GameTestHelper helper, int x, int z, Temperament t) {
        KenshiMobBase m = human(helper, x, z);
        m.setFactionId(FactionId.NONE);
        m.setRole(BehaviorRole.WANDERER);
        m.brain().setTrait(t.name());
        m.getPersistentData().m_128379_("alvidorDeedNow", true);
        return m;
    }

    /**
     * «Я стою рядом, как игрок» — на всё время теста.
     * Возвращает функцию снятия на случай раннего выхода.
     */
    private static Runnable asIfPlayerNear(GameTestHelper helper, int timeout) {
        // The hold must be matched by exactly one release. The one-element array is a mutable
        // latch that the lambda can capture, so only the first run of the runnable reaches
        // testNearRelease. In drifterHitsBack, release may run at tick 10, again at tick 50, and
        // once more at 78; only the first call counts.
        AiLodBudget.testNearHold();
        boolean[] once = {false};
        Runnable release = () -> {
            if (once[0]) {
                return;
            }
            once[0] = true;
            AiLodBudget.testNearRelease();
        };
        // страховка: снимаем, даже если тест упал до своего финала
        helper.m_177306_(timeout - 2, release);
        // The caller gets the same runnable so it can release early. When the fallback fires at
        // timeout - 2 (3598 for a 3600-tick test), it then does nothing.
        return release;
    }

    /** Нокаут силой кровотока. */
    private static void knockOut(KenshiMobBase mob) {
        // Sets blood to 30 below the limb data's own knockout threshold, so a threshold of 50
        // gives 20. The data is then written back through setLimbs so the body holds the changed
        // value.
        LimbHealthData l = mob.getLimbs();
        l.setBlood(l.bloodKoThreshold() - 30f);
        mob.setLimbs(l);
    }

    /**
     * Rebuilds the terrain density function from the active biome source's seed offset and island
     * scale, then keeps only the named sites flagged as towns. With no active biome source it
     * returns an empty list, and callers read that as a world without cities.
     */
    private static List<CitySites.City> towns(ServerLevel level) {
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) {
            return List.of();
        }
        KenshiTerrainDensityFunction tdf = new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale());
        return CitySites.named(level.m_7328_(), tdf).stream().filter(CitySites.City::town).toList();
    }

    /** Два дружественных города по соседству, или null. */
    private static CitySites.City[] friendlyPair(ServerLevel level) {
        List<CitySites.City> all = towns(level);
        for (CitySites.City a : all) {
            for (CitySites.City b : all) {
                // The reference check skips self-pairs, and the distance is between centres.
                // Example: centres (0,0) and (1800,2400) are exactly 3000 apart and still qualify.
                // Both orders of each pair are tried, so a friendliness that holds only one way is
                // still found.
                if (a != b && Math.hypot(a.cx() - b.cx(), a.cz() - b.cz()) <= 3000
                        && Caravans.friendly(level, a, b)) {
                    return new CitySites.City[]{a, b};
                }
            }
        }
        return null;
    }

    // ----- фракции -----

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 60)
    public static void factionlessAreNotAllies(GameTestHelper helper) {
        // Four bodies in one row, two apart; only c and d are moved into a real faction.
        KenshiMobBase a = human(helper, 1, 1);
        KenshiMobBase b = human(helper, 3, 1);
        KenshiMobBase c = human(helper, 5, 1);
        KenshiMobBase d = human(helper, 7, 1);
        a.setFactionId(FactionId.NONE);
        b.setFactionId(FactionId.NONE);
        c.setFactionId(FactionId.HOLY_NATION);
        d.setFactionId(FactionId.HOLY_NATION);
        // Factionless strangers must not count as one side, while two HOLY_NATION bodies must; the
        // shared patrol group below is what should join a and b.
        helper.m_277053_(a.sameSideAs(b), "два бесфракционных незнакомца считаются своими");
        helper.m_246336_(c.sameSideAs(d), "одна фракция перестала быть своей");
        // общий отряд мира делает бесфракционных своими
        a.brain().setPatrolGroupId(777L);
        b.brain().setPatrolGroupId(777L);
        helper.m_246336_(a.sameSideAs(b), "один отряд мира (богач и его охрана) — не свои");
        helper.m_177412_();
    }

    // ----- цикл A→B→A целиком, с зеркалом склада и казны -----

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void caravanRoundTripMovesGoodsAndMoney(GameTestHelper helper) {
        // Works directly on the settlement and treasury records of a real city pair. The results
        // are checked as changes from baselines taken after setup.
        ServerLevel level = helper.m_177100_();
        CitySites.City[] pair = friendlyPair(level);
        if (pair == null) {
            helper.m_177284_("мир не дал двух дружественных городов рядом");
            return;
        }
        CitySites.City from = pair[0];
        CitySites.City to = pair[1];

        WorldSim sim = WorldSim.get(level);
        Settlement so = sim.settlement(from);
        Settlement sd = sim.settlement(to);
        String fk = Settlement.key(from);
        String dk = Settlement.key(to);
        // встаём в детерминированный ноль
        so.stock.take("minecraft:iron_ingot", so.stock.count("minecraft:iron_ingot"));
        so.stock.add("minecraft:iron_ingot", 600);
        sd.stock.take("minecraft:iron_ingot", sd.stock.count("minecraft:iron_ingot"));
        // Empties the receiver treasury by taking its full balance, then sets it to 5000. The
        // later "< 5000" check then proves that the receiver paid for goods.
        Treasury.take(level, dk, Treasury.of(level, dk));
        Treasury.add(level, dk, 5_000);
        // Fills the sender's guard to its maximum so that detaching four escorts cannot fail for
        // lack of guards. guard0 and treasury0 are measured after this step.
        sim.creditGuard(fk, so.guardMax);
        int guard0 = so.guard;
        int treasury0 = Treasury.of(level, fk);

        // Four escorts with seed 1. The guard check expects exactly four subtracted, e.g. 10
        // before gives 6 after.
        Agent a = Caravans.dispatch(level, sim, from, to, 4, new Random(1));
        // The finally removes the agent even when an assertion throws. Otherwise a failed run
        // would leave a live caravan in the sim.
        try {
            helper.m_246336_(a.cargo.count("minecraft:iron_ingot") > 0, "караван ушёл без излишка железа");
            helper.m_246336_(so.stock.count("minecraft:iron_ingot") < 600, "железо не списано со склада отправителя");
            helper.m_246336_(so.guard == guard0 - 4, "охрана не вычтена из стражи: " + guard0 + " → " + so.guard);

            // туда: отрезок свершён итогом, а не ходьбой
            int carried = a.cargo.count("minecraft:iron_ingot");
            Trips.forceArrive(level, a);
            helper.m_246336_(sd.stock.count("minecraft:iron_ingot") > 0, "железо не легло на склад получателя");
            helper.m_246336_(Treasury.of(level, dk) < 5_000, "казна получателя не заплатила");
            // The receiver started with zero iron, so either the caravan holds kats or not all
            // carried iron reached the receiver's stock; either case counts as a completed trade.
            helper.m_246336_(a.kats > 0 || sd.stock.count("minecraft:iron_ingot") < carried,
                    "караван не получил выручки");
            helper.m_246336_(a.homeward, "караван не повернул домой");
            helper.m_246336_(sd.lastCaravanDay >= 0, "получатель не отметил караван (лавки без привоза)");

            // обратно
            int kats = a.kats;
            Trips.forceArrive(level, a);
            // After the second arrival the caravan must already be off the agent list, so the
            // finally remove does nothing on success.
            helper.m_277053_(sim.agents().contains(a), "вернувшийся караван не снят");
            helper.m_246336_(Treasury.of(level, fk) >= treasury0 + kats, "выручка не дошла до казны дома");
            helper.m_246336_(so.guard == guard0, "охрана не вернулась в стражу: " + so.guard + " из " + guard0);
        } finally {
            sim.agents().remove(a);
        }
        helper.m_177412_();
    }

    // ----- драчун не убивает -----

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 3600)
    public static void brawlerStopsAtKnockout(GameTestHelper helper) {
        // Skill 80 in every skill against a victim at 1 keeps the fight one-sided. The check
        // therefore concerns whether the brawler stops, not who wins.
        KenshiMobBase brawler = drifterBody(helper, 2, 2, Temperament.BRAWLER);
        for (KenshiSkill sk : KenshiSkill.values()) {
            brawler.setSkillLevel(sk, 80);
        }
        // оружие фракции, чтобы бой успел дойти до нокаута
        brawler.m_8061_(EquipmentSlot.MAINHAND,
                KenshiCommand.factionMeleeWeapon(FactionId.DUST_BANDITS, new Random(1L)));

        KenshiMobBase victim = drifterBody(helper, 5, 2, Temperament.PLAIN);
        // жертва без умений, чтобы исход решал не обмен ударами
        for (KenshiSkill sk : KenshiSkill.values()) {
            victim.setSkillLevel(sk, 1);
        }

        // тест стоит рядом, как игрок, весь бой
        Runnable release = asIfPlayerNear(helper, 3600);

        // All three conditions must hold together: the victim is alive, down, and no longer the
        // brawler's target. Only then are the hold released and both bodies discarded. If that
        // never happens, the fallback at tick 3598 still releases the hold.
        helper.m_177361_(() -> {
            helper.m_246336_(victim.m_6084_(), "драчун убил жертву — должен был бить до нокаута");
            helper.m_246336_(victim.isDown(), "жертва ещё на ногах");
            helper.m_246336_(brawler.m_5448_() != victim, "драчун продолжает бить лежачего");
            release.run();
            brawler.m_146870_();
            victim.m_146870_();
        });
    }

    // ----- мародёр снимает пояс с лежачего -----

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 3600)
    public static void scavengerStripsBeltOfTheDown(GameTestHelper helper) {
        // The victim is in another faction from the factionless scavenger. The loot in slot 0
        // should come back tagged as stolen from HOLY_NATION.
        KenshiMobBase scav = drifterBody(helper, 2, 2, Temperament.SCAVENGER);
        KenshiMobBase victim = human(helper, 4, 2);
        victim.setFactionId(FactionId.HOLY_NATION); // чужая фракция
        victim.getPersonalInventory().m_6836_(0, new ItemStack(Items.f_42417_, 5));
        knockOut(victim);

        // держим жертву в нокауте весь тест
        for (int t = 100; t < 3600; t += 100) {
            long keepDown = t;
            helper.m_177306_(keepDown, () -> {
                if (!victim.isDown()) {
                    knockOut(victim);
                }
            });
        }

        Runnable release = asIfPlayerNear(helper, 3600);
        helper.m_177361_(() -> {
            // Slot 0 of the victim must be empty. The scan covers every scavenger slot because the
            // taken stack may land anywhere, and it must carry the stolen mark as well as the
            // right item.
            helper.m_246336_(victim.getPersonalInventory().m_8020_(0).m_41619_(), "пояс лежачего цел");
            boolean got = false;
            SimpleContainer inv = scav.getPersonalInventory();
            for (int i = 0; i < inv.m_6643_(); i++) {
                ItemStack st = inv.m_8020_(i);
                if (st.m_150930_(Items.f_42417_) && StolenGoods.stolenFrom(st) == FactionId.HOLY_NATION) {
                    got = true;
                }
            }
            helper.m_246336_(got, "снятое не у мародёра или не помечено краденым");
            release.run();
            scav.m_146870_();
            victim.m_146870_();
        });
    }

    // ----- нанятый бродяга уходит из своего отряда -----

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void hiredDrifterLeavesItsAgent(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WorldSim sim = WorldSim.get(level);
        BlockPos p = helper.m_177449_(new BlockPos(3, FLOOR, 3));
        // A rich drifter spawned at the platform with seed 5 is expected to bring at least one
        // escort, so at least two members.
        Agent a = Drifters.spawnAt(level, sim, p.m_123341_(), p.m_123343_(), "", Temperament.RICH,
                new Random(5));
        try {
            int n0 = a.members();
            helper.m_246336_(n0 >= 2, "у богача нет охраны");

            // Materializing should give exactly one body per member. The last body in the list is
            // then moved into player service.
            Column.materialize(level, a);
            List<KenshiMobBase> bodies = Column.bodies(level, a);
            helper.m_246336_(bodies.size() == n0, "тел меньше, чем людей: " + bodies.size());
            KenshiMobBase guard = bodies.get(bodies.size() - 1);
            guard.enterPlayerService();

            // Entering service must shrink the agent by one, keep the body after unload, and clear
            // its patrol group (0 means none).
            helper.m_246336_(a.members() == n0 - 1, "отряд не недосчитался нанятого: " + a.members());
            helper.m_277053_(guard.isSimEphemeral(),
                    "нанятый остался эфемерным — исчезнет при выгрузке");
            helper.m_246336_(guard.brain().patrolGroupId() == 0, "нанятый всё ещё в отряде мира");

            // The remaining members fold back into the agent. The hired body no longer belongs to
            // the column, so the test discards it by hand.
            Column.dematerialize(level, a);
            guard.m_146870_();
        } finally {
            sim.agents().remove(a);
        }
        helper.m_177412_();
    }

    // ----- кошелёк живёт дольше тел -----

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void drifterWalletSurvivesBodies(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WorldSim sim = WorldSim.get(level);
        BlockPos p = helper.m_177449_(new BlockPos(3, FLOOR, 3));
        // Seed 9 with a KIND temperament; the agent's kats are the wallet that materializing
        // spreads over the bodies.
        Agent a = Drifters.spawnAt(level, sim, p.m_123341_(), p.m_123343_(), "", Temperament.KIND,
                new Random(9));
        try {
            int wallet = a.kats;
            Column.materialize(level, a);
            List<KenshiMobBase> bodies = Column.bodies(level, a);

            // на телах ровно столько, сколько было в кошельке
            long onBodies = 0;
            for (KenshiMobBase m : bodies) {
                onBodies += EconomyHelper.katBalance(m.getPersonalInventory());
            }
            helper.m_246336_(onBodies == wallet,
                    "на телах " + onBodies + " катов, в кошельке было " + wallet);
            helper.m_246336_("KIND".equals(bodies.get(0).brain().trait()), "характер не дошёл до тела");

            Column.dematerialize(level, a);
            // After the bodies fold back, their kats must return to the agent in full.
            helper.m_246336_(a.kats == wallet,
                    "после ухода тел в кошельке " + a.kats + " вместо " + wallet);
        } finally {
            sim.agents().remove(a);
        }
        helper.m_177412_();
    }

    // ----- гость в городе остаётся своей фракции -----

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void guestKeepsItsFaction(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        List<CitySites.City> all = towns(level);
        CitySites.City city = null;
        CitySites.City home = null;
        // The labelled break leaves both loops at the first match. city is the host and home is
        // the guest's own city, which must differ in current owner.
        outer:
        for (CitySites.City a : all) {
            for (CitySites.City b : all) {
                if (a == b) {
                    continue;
                }
                WorldFaction fa = CityOwnership.currentFaction(level, a);
                WorldFaction fb = CityOwnership.currentFaction(level, b);
                if (fa == fb) {
                    continue;
                }
                // дом гостя — не рейдеры и не вовсе без фракции
                if (fb.toFactionId().isRaider() || fb.toFactionId() == FactionId.NONE) {
                    continue;
                }
                // Friendliness is checked from home to host, the guest's direction of travel.
                if (Caravans.friendly(level, b, a)) {
                    city = a;
                    home = b;
                    break outer;
                }
            }
        }
        if (city == null) {
            helper.m_177284_("мир не дал пары мирных городов разных фракций");
            return;
        }

        WorldSim sim = WorldSim.get(level);
        BlockPos p = helper.m_177449_(new BlockPos(3, FLOOR, 3));
        // The guest is placed at the platform position, with x and z in a double array, so its
        // bodies materialize inside the test area.
        Agent a = Drifters.guestAt(level, sim, city, new double[]{p.m_123341_(), p.m_123343_()},
                Temperament.PLAIN, home, new Random(4));
        try {
            FactionId want = CityOwnership.currentFaction(level, home).toFactionId();
            // The agent's faction must be the home city's current owner, not the host's.
            helper.m_246336_(a.factionId == want,
                    "гость не своей фракции: " + a.factionId + " вместо " + want);
            // A guest counts as arrived at the host, with destKey set to the host and homeKey to
            // its own city.
            helper.m_246336_(a.arrived() && Settlement.key(city).equals(a.destKey),
                    "гость не гостит в городе");
            helper.m_246336_(Settlement.key(home).equals(a.homeKey), "гостю некуда возвращаться");

            // и тело его — с фракцией
            Column.materialize(level, a);
            for (KenshiMobBase m : Column.bodies(level, a)) {
                helper.m_246336_(m.getFactionId() == want, "тело гостя без фракции: " + m.getFactionId());
            }
            Column.dematerialize(level, a);
        } finally {
            sim.agents().remove(a);
        }
        helper.m_177412_();
    }

    // ----- караванщик торгует из того, что на нём -----

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void caravanMasterTradesFromPack(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        CitySites.City[] pair = friendlyPair(level);
        if (pair == null) {
            helper.m_177284_("мир не дал двух дружественных городов рядом");
            return;
        }
        WorldSim sim = WorldSim.get(level);
        Settlement so = sim.settlement(pair[0]);
        String fk = Settlement.key(pair[0]);
        // The sender's guard is filled so that the dispatch below can take its four escorts.
        sim.creditGuard(fk, so.guardMax);

        // железо на складе отправителя, у получателя — ноль
        so.stock.take("minecraft:iron_ingot", so.stock.count("minecraft:iron_ingot"));
        so.stock.add("minecraft:iron_ingot", 600);
        Settlement sd = sim.settlement(pair[1]);
        sd.stock.take("minecraft:iron_ingot", sd.stock.count("minecraft:iron_ingot"));

        Agent a = Caravans.dispatch(level, sim, pair[0], pair[1], 4, new Random(2));
        try {
            int iron = a.cargo.count("minecraft:iron_ingot");
            // More than 10 is required because ten are removed from the pack later.
            helper.m_246336_(iron > 10, "ПРЕДУСЛОВИЕ: караван без железа");

            // ставим караван рядом и материализуем тела
            BlockPos p = helper.m_177449_(new BlockPos(3, FLOOR, 3));
            // Moving the agent onto the platform makes its bodies appear where the test can reach
            // them.
            a.x = p.m_123341_();
            a.z = p.m_123343_();
            Column.materialize(level, a);

            KenshiMobBase master = null;
            // Keeps the last body whose role is TRADER; the pack check below runs on that body.
            for (KenshiMobBase m : Column.bodies(level, a)) {
                if (m.brain().role() == BehaviorRole.TRADER) {
                    master = m;
                }
            }
            helper.m_246336_(master != null, "в караване нет караванщика");
            helper.m_246336_(ShopTrade.canTradeWith(master), "с караванщиком нельзя торговать");

            SimpleContainer inv = master.getPersonalInventory();
            int inPack = 0;
            int slot = -1;
            // Sums every matching stack and remembers the last slot holding one. The pack total
            // must equal the cargo count, e.g. cargo 100 split 64+36 sums to 100.
            for (int i = 0; i < inv.m_6643_(); i++) {
                if (inv.m_8020_(i).m_150930_(Items.f_42416_)) {
                    inPack += inv.m_8020_(i).m_41613_();
                    slot = i;
                }
            }
            helper.m_246336_(inPack == iron,
                    "в мешке " + inPack + " железа, в грузе " + iron);

            // «продаём» 10 железа за 50 катов
            int kats0 = a.kats;
            // Simulates a sale: ten units leave the last matching stack and a stack of 50 kats is
            // put into slot 13. Folding back must then carry both changes into cargo and kats.
            inv.m_8020_(slot).m_41774_(10);
            inv.m_6836_(13, new ItemStack(KenshiItems.KAT.get(), 50));

            Column.dematerialize(level, a);

            helper.m_246336_(a.cargo.count("minecraft:iron_ingot") == iron - 10,
                    "проданное не ушло из груза: " + a.cargo.count("minecraft:iron_ingot"));
            helper.m_246336_(a.kats == kats0 + 50, "выручка не дошла до каравана: " + a.kats
                    + " вместо " + (kats0 + 50));
        } finally {
            sim.agents().remove(a);
            // Credits the sender's guard with 4, the escort count passed to dispatch, because this
            // caravan is removed and never returns home.
            sim.creditGuard(fk, 4);
        }
        helper.m_177412_();
    }

    // ----- город игрока отдаёт только излишек -----

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void playerCityGivesOnlySurplus(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        List<CitySites.City> all = towns(level);
        if (all.isEmpty()) {
            helper.m_177284_("мир не дал городов");
            return;
        }
        // Uses the last town in the list. Its stock is cleared so that the surplus depends only on
        // the 3000 bread placed below.
        CitySites.City c = all.get(all.size() - 1);
        WorldSim sim = WorldSim.get(level);
        Settlement s = sim.settlement(c);

        // встаём в детерминированный ноль
        s.stock.clear();
        s.stock.add("minecraft:bread", 3000);
        try {
            Map<String, Integer> surplus = CityHoldings.surplus(level, c);
            int over = surplus.getOrDefault("minecraft:bread", 0);
            // The surplus must be strictly between 0 and 3000, meaning the city keeps a nonzero
            // reserve. For example, 1800 surplus leaves 1200.
            helper.m_246336_(over > 0 && over < 3000, "излишек хлеба не меньше всего склада: " + over);

            // Taking the surplus must return exactly the amount surplus() reported and leave 3000
            // - over in stock, after which no surplus remains.
            Map<String, Integer> got = CityHoldings.takeSurplus(level, c);
            helper.m_246336_(got.getOrDefault("minecraft:bread", 0) == over,
                    "забрано не столько, сколько излишка");
            helper.m_246336_(s.stock.count("minecraft:bread") == 3000 - over, "на складе не осталась норма города");
            helper.m_246336_(CityHoldings.surplusTotal(level, c) == 0, "после вывоза снова есть излишек");

            // добыча места ложится на склад или в казну
            CityRuleData.Rec rec = CityRuleData.get(level).of(Settlement.key(c));
            int total0 = s.stock.total();
            int kats0 = rec.treasury;
            // Mining 24 must show up in full either as 24 more stock or as 24 more treasury kats.
            // Which one is not checked.
            CityHoldings.mine(level, c, rec, 24);
            helper.m_246336_(s.stock.total() == total0 + 24 || rec.treasury == kats0 + 24,
                    "добыча места не легла ни на склад, ни в казну");
        } finally {
            // The stock is cleared in every case so that no bread is left behind.
            s.stock.clear();
        }
        helper.m_177412_();
    }

    // ----- стартовая стадия лагеря строится -----

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void campStageZeroIsBuilt(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WorldSim sim = WorldSim.get(level);
        BlockPos c = helper.m_177449_(new BlockPos(6, FLOOR, 6));
        // The camp centre is offset by 0.5 to sit in the middle of the block. The camp is run for
        // one tick below.
        Drifters.Camp camp = Drifters.campAt(level, sim, c.m_123341_() + 0.5, c.m_123343_() + 0.5,
                1, new Random(3));
        try {
            // один тик лагерей
            Drifters.campsTick(level, sim);
            // After one camp tick, a loaded camp is expected at stage 0.
            helper.m_246336_(camp.built == 0,
                    "лагерь не построен, хотя прогружен: built=" + camp.built);

            // костёр стоит в центре лагеря
            int gy = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, c.m_123341_(), c.m_123343_()) - 1;
            helper.m_246336_(level.m_8055_(new BlockPos(c.m_123341_(), gy, c.m_123343_())).m_60713_(Blocks.f_50683_),
                    "костра в центре лагеря нет: " + level.m_8055_(new BlockPos(c.m_123341_(), gy, c.m_123343_())));
        } finally {
            // Removes the camp and every agent heading to its key, so the sim stops feeding it.
            sim.camps().remove(camp);
            sim.agents().removeIf(x -> camp.key().equals(x.destKey));
            // подчищаем постройки лагеря
            for (int dx = -4; dx <= 6; dx++) {
                for (int dz = -4; dz <= 4; dz++) {
                    for (int dy = 0; dy <= 4; dy++) {
                        BlockPos q = new BlockPos(c.m_123341_() + dx, c.m_123342_() + dy, c.m_123343_() + dz);
                        BlockState st = level.m_8055_(q);
                        if (st.m_60713_(Blocks.f_50683_) || st.m_60713_(Blocks.f_50618_)
                                || st.m_60713_(Blocks.f_50132_) || st.m_60713_(Blocks.f_50106_)) {
                            level.m_7731_(q, Blocks.f_50016_.m_49966_(), 3);
                        }
                    }
                }
            }
        }
        helper.m_177412_();
    }

    // ----- бродяга попал — бродяга ответил -----

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 80)
    public static void drifterHitsBack(GameTestHelper helper) {
        // The hold is taken first, so the drifter's AI runs at full detail from the start.
        Runnable release = asIfPlayerNear(helper, 80);
        KenshiMobBase d = drifterBody(helper, 2, 2, Temperament.BRAWLER);
        FakePlayer p = new FakePlayer(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "drifter_test"));
        BlockPos at = helper.m_177449_(new BlockPos(4, FLOOR, 2));
        // The fake player stands two blocks east of the drifter at block centre, to serve as the
        // source of the hit.
        p.m_6027_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
        // пока не ударили, скиталец не нападает сам
        helper.m_177306_(10, () -> {
            // Releases the hold before a failing assertion throws, so an early fail does not keep
            // the hold until the fallback.
            if (d.m_5448_() != null) {
                release.run();
            }
            helper.m_246336_(d.m_5448_() == null,
                    "скиталец напал первым: " + d.m_5448_());
            // Two damage from a player attack source, credited to the fake player.
            d.m_6469_(helper.m_177100_().m_269111_().m_269075_(p), 2f);   // повод ответить
        });
        helper.m_177306_(50L, () -> {
            String probe = "";
            // The probe string from the target-pick goal, if present, is only included in the
            // failure message for diagnosis.
            TargetPickGoal pick = TargetPickGoal.of(d, d.f_21346_);
            if (pick != null) {
                probe = pick.probe();
            }
            release.run();
            // The message also lists whether orders allow fighting and whether the drifter can
            // attack the player.
            helper.m_246336_(d.m_5448_() == p, "скиталец не дал сдачи, цель " + d.m_5448_()
                    + ", приказ " + d.ordersAllowFighting() + ", canAttack " + d.m_6779_(p)
                    + "; " + probe);
            helper.m_177412_();
        });
    }

    // ----- боец берёт хищника, не быка -----

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 80)
    public static void soldierTakesOnPredatorNotBull(GameTestHelper helper) {
        Runnable release = asIfPlayerNear(helper, 80);
        ServerLevel level = helper.m_177100_();
        // A guard of the UNITED_CITIES faction at (2,2); its target choice is all that is tested.
        KenshiMobBase s = human(helper, 2, 2);
        s.setFactionId(FactionId.UNITED_CITIES);
        s.setRole(BehaviorRole.GUARD);

        Mob[] beasts = new Mob[2];
        AnimalSpecies[] kinds = {AnimalSpecies.BULL, AnimalSpecies.BONEDOG};
        for (int i = 0; i < 2; i++) {
            Mob b = KenshiAnimals.TYPES.get(kinds[i]).get().m_20615_(level);
            helper.m_246336_(b != null, "не создан " + kinds[i]);
            // The bull lands at (5,2), three blocks from the soldier; the bonedog lands at (7,5),
            // about 5.8 blocks away, so the nearer animal is the wrong pick.
            BlockPos at = helper.m_177449_(new BlockPos(5 + i * 2, FLOOR, 2 + i * 3));
            b.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0, 0);
            // Both goal selectors of each beast are emptied, so the animals neither move nor
            // attack. This keeps distance and species as the only inputs to the soldier's choice.
            b.f_21345_.m_262460_(g -> true);
            b.f_21346_.m_262460_(g -> true);
            level.m_7967_(b);
            beasts[i] = b;
        }
        // Бык ближе — и всё равно не цель.
        helper.m_177306_(25L, () -> {
            // Releases the hold before the assertion can throw, as in drifterHitsBack.
            if (s.m_5448_() == beasts[0]) {
                release.run();
            }
            helper.m_246336_(s.m_5448_() != beasts[0], "боец задрал мирного быка");
        });
        helper.m_177306_(60L, () -> {
            String probe = "";
            TargetPickGoal pick = TargetPickGoal.of(s,s.f_21346_);
            if (pick != null) probe = pick.probe(); else probe = "нет выбора цели";
            release.run();
            // By tick 60 the bonedog must be the target. Without a target-pick goal the message
            // says so instead of giving a probe.
            helper.m_246336_(s.m_5448_() == beasts[1], "боец не взял бонпса, цель "
                    + s.m_5448_() + "; " + probe);
            helper.m_177412_();
        });
    }

    // ----- завербованный переживает сворот отряда -----

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 60)
    public static void recruitSurvivesColumnFold(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        KenshiMobBase r = human(helper, 2, 2);
        UUID owner = UUID.randomUUID();
        UUID id = r.m_20148_();
        // Owner, player faction and a held item are the state that must survive two folds.
        r.setOwnerUUID(owner);
        r.setFactionId(FactionId.PLAYER);
        r.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42517_));

        // записываем в отряд телом
        Roster ros = new Roster();
        // The body is recorded into the roster through Bodies.memberOf and then discarded, so only
        // the roster entry carries it forward.
        ros.add(Bodies.memberOf(r, Member.of("", 30, 2)));
        r.m_146870_();

        // агент, который несёт этот состав
        BlockPos at = helper.m_177449_(new BlockPos(4, FLOOR, 4));
        // The agent is placed on the platform with the roster as its members, so materializing
        // revives the recorded body there.
        Agent a = new Agent(UUID.randomUUID(), Agent.Kind.DRIFTER, WorldFaction.WILDERNESS,
                FactionId.PLAYER, "", false, at.m_123341_(), at.m_123343_(),
                at.m_123341_(), at.m_123343_(), ros);
        WorldSim sim = WorldSim.get(level);
        sim.addAgent(a);

        // Run at tick 2 so the discarded body is gone before the same UUID is brought back.
        helper.m_177306_(2, () -> {
            try {
                helper.m_246336_(ros.view().get(0).isRecruit(), "боец не записан телом");
                Column.materialize(level, a);
                List<KenshiMobBase> live = Column.bodies(level, a);
                // The revived body must reuse the recorded UUID and keep its item and owner.
                helper.m_246336_(live.size() == 1 && live.get(0).m_20148_().equals(id),
                        "развернулся не тот: " + live);
                helper.m_246336_(live.get(0).m_21205_().m_150930_(Items.f_42517_), "книга потеряна");
                helper.m_246336_(live.get(0).getOwnerUUID().orElse(null) != null, "хозяин потерян");

                // меняем предмет в руке и сворачиваемся обратно
                live.get(0).m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42399_));
                Column.dematerialize(level, a);
            } catch (RuntimeException e) {
                Column.dematerialize(level, a);
                sim.agents().remove(a);
                throw e;
            }
        });
        // The second round runs at tick 6. Cleanup happens before the assertion, so the agent is
        // removed whether or not the check passes.
        helper.m_177306_(6, () -> {
            Column.materialize(level, a);   // второй круг
            List<KenshiMobBase> live = Column.bodies(level, a);
            boolean ok = live.size() == 1 && live.get(0).m_20148_().equals(id)
                    && live.get(0).m_21205_().m_150930_(Items.f_42399_);
            Column.dematerialize(level, a);
            sim.agents().remove(a);
            helper.m_246336_(ok, "после сворота вещь с тела не записана: " + live);
            helper.m_177412_();
        });
    }
}
