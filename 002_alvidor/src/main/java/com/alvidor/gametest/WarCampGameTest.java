/*
 * Game tests for the siege camp flow. The first analyses a walled test city and checks the chosen
 * camp site against city territory, onager range and tower fire. The second plans and steps camp
 * construction with and without a stone budget, then rolls the camp's footprint back. The third
 * fires a placed onager at a point 28 blocks away and compares the recorded flight of the stone
 * with a tick-by-tick reproduction of the solved shot, using per-tick samplers and one final
 * callback that runs every assertion.
 */
package com.alvidor.gametest;

import com.alvidor.AlviDor;
import com.alvidor.block.siege.SiegeEngineBlock;
import com.alvidor.block.siege.SiegeEngineBlockEntity;
import com.alvidor.block.siege.SiegeRig;
import com.alvidor.block.turret.TurretBlock;
import com.alvidor.block.turret.TurretType;
import com.alvidor.entity.HumanEntity;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.projectile.CatapultAmmo;
import com.alvidor.entity.projectile.CatapultStoneEntity;
import com.alvidor.entity.siege.CatapultTier;
import com.alvidor.entity.siege.SiegeBallistics;
import com.alvidor.entity.siege.SiegeCampFootprint;
import com.alvidor.item.KenshiItems;
import com.alvidor.war.Campaign;
import com.alvidor.war.Cargo;
import com.alvidor.war.siege.Camp;
import com.alvidor.war.siege.CampBuilder;
import com.alvidor.war.siege.CampSite;
import com.alvidor.war.siege.CityAnalysis;
import com.alvidor.war.siege.MachineAim;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Лагерь осады: разбор города, выбор площадки, сооружение и стрельба из собственной машины. */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class WarCampGameTest {

    /**
     * Structure template that every test in this class names.
     */
    private static final String PLATFORM = "gametest_platform";

    /** Разбор города со стенами и выбор площадки лагеря вне его территории. */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void warCampsite(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos origin = helper.m_177449_(BlockPos.f_121853_);
        // The city is placed 2000 blocks from the test origin on both axes, so its analysis and
        // site search run on terrain outside the test structure.
        CitySites.City city = new CitySites.City("стенд-город",
                origin.m_123341_() + 2000, origin.m_123343_() + 2000, 70, 60, 3, true, WorldFaction.HOLY_NATION);

        // The analysis is shared by every check below: walls, entries, goals, territory and fire
        // coverage all come from this one object.
        CityAnalysis analysis = CityAnalysis.city(level, city, Campaign.Intent.CAPTURE);
        helper.m_246336_(analysis.walled,
                "у города со стенами разбор не нашёл стен");
        helper.m_246336_(analysis.entries.stream().anyMatch(CityAnalysis.Entry::gate),
                "у города нет ворот в разборе");
        helper.m_246336_(analysis.entries.stream().anyMatch(e -> !e.gate()),
                "у города нет мест пролома");
        // A capture intent must produce at least one goal, so an empty goal list fails the test.
        helper.m_277053_(analysis.goals.isEmpty(),
                "у захвата нет целей");

        List<CatapultTier> machines = List.of(CatapultTier.LIGHT);
        CampSite.Site site = CampSite.choose(level, analysis, machines);
        // Fails if the chosen site lies inside city territory; the message carries the site
        // coordinates for diagnosis.
        helper.m_277053_(analysis.inTerritory(site.x(), site.z()),
                "лагерь на территории города: " + site.x() + " " + site.z());

        // Range is measured from two blocks above the site's ground height, with the site's own y
        // used as the base.
        double range = SiegeBallistics.effectiveRange(level, CatapultTier.LIGHT, new Vec3(site.x(), site.y() + 2, site.z()));
        // Horizontal distance only; for example, a wall point 30 east and 40 south of the site
        // gives 50, which must not exceed the light tier's range.
        double dist = Math.hypot(site.entry().wallX() - site.x(), site.entry().wallZ() - site.z());
        helper.m_246336_(dist <= range,
                "вход штурма вне дальности онагра: " + Math.round(dist) + " > " + Math.round(range));

        // Безопасное место искали; если оно нашлось — лагерь под огнём не встаёт.
        boolean safeExists = false;
        // Probes 24 directions, one every 15 degrees, to learn whether any spot just outside the
        // city escapes tower fire.
        for (int deg = 0; deg < 360; deg += 15) {
            double ang = Math.toRadians(deg);
            int ring = analysis.radius;
            // The ring starts at the analysed radius and grows by 2 until the probe point leaves
            // territory, so it ends on the first sampled ring outside the city in that direction.
            while (analysis.inTerritory(analysis.cx + (int) Math.round(Math.cos(ang) * ring),
                    analysis.cz + (int) Math.round(Math.sin(ang) * ring))) ring += 2;
            // The probe is taken 15 blocks beyond that ring; one uncovered probe in any direction
            // is enough to require a safe site.
            if (!analysis.underFire(analysis.cx + Math.cos(ang) * (ring + 15),
                    analysis.cz + Math.sin(ang) * (ring + 15))) {
                safeExists = true;
            }
        }
        // When no direction yields an uncovered spot, a site under fire is tolerated and the fire
        // check is skipped.
        if (safeExists) {
            helper.m_277053_(analysis.underFire(site.x(), site.z()),
                    "лагерь под огнём башни, хотя безопасное место есть");
        }
        helper.m_177412_();
    }

    /** Сооружение лагеря с камнем и без него и откат его следа. */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 200)
    public static void warCampBuild(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos stand = helper.m_177449_(new BlockPos(4, 1, 4));
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, stand.m_123341_(), stand.m_123343_());

        // Two camps are built 40 blocks apart along x, so their plans and placed blocks do not
        // overlap; the first gets a budget of 128 stone.
        Camp rich = build(helper, level, stand.m_7918_(-20, 0, 0), y, 128);
        int machines = 0, turrets = 0;
        int stone = 0;
        // Counts are taken from the world at each planned position, so they reflect what
        // construction actually placed, not what was planned.
        for (Camp.Place place : rich.plan) {
            BlockState state = level.m_8055_(place.pos());
            if (state.m_60734_() instanceof SiegeEngineBlock) machines++;
            if (state.m_60734_() instanceof TurretBlock) turrets++;
            if (state.m_60713_(Blocks.f_50652_)) stone++;
        }
        // Two machines and one turret match the two catapults and one harpoon turret that the
        // build helper loads into the cargo.
        helper.m_246336_(machines == 2, "машин в лагере " + machines + " из 2");
        helper.m_246336_(turrets == 1, "турелей в лагере " + turrets + " из 1");
        helper.m_246336_(stone > 0 && !rich.posts.isEmpty() && !rich.cover.isEmpty(),
                "щитов, постов или укрытий нет: камня " + stone);
        helper.m_246336_(rich.built(), "лагерь не достроен за 2 минуты: "
                + rich.done + " из " + rich.plan.size());

        // Без камня щитов в плане нет, а машины всё же встают.
        Camp poor = build(helper, level, stand.m_7918_(20, 0, 0), y, 0);
        int poorMachines = 0, poorStone = 0;
        for (Camp.Place place : poor.plan) {
            // This counts planned platform and shield entries rather than placed blocks, to prove
            // the planner leaves walls out when there is no stone.
            if (place.part() == Camp.Part.PLATFORM || place.part() == Camp.Part.SHIELD) poorStone++;
            if (level.m_8055_(place.pos()).m_60734_() instanceof SiegeEngineBlock) poorMachines++;
        }
        helper.m_246336_(poorStone == 0, "без материала в плане стены: " + poorStone);
        helper.m_246336_(poorMachines == 2, "без материала машины не встали: " + poorMachines);

        // След лагеря должен откатить поставленные камни и машины.
        SiegeCampFootprint.finishNow(level, rich.center());
        SiegeCampFootprint.finishNow(level, poor.center());
        for (Camp.Place place : rich.plan) {
            // After rollback no planned position may still hold stone or a siege engine block.
            helper.m_277053_(level.m_8055_(place.pos()).m_60713_(Blocks.f_50652_)
                            || level.m_8055_(place.pos()).m_60734_() instanceof SiegeEngineBlock,
                    "след лагеря не откатил блок " + place.pos());
        }
        helper.m_177412_();
    }

    /** Собирает лагерь полностью. stone — сколько камня в бюджете. */
    private static Camp build(GameTestHelper helper, ServerLevel level, BlockPos stand, int y, int stone) {
        // The cargo supplies everything the camp may use: two catapults, one harpoon turret and,
        // only when the budget is positive, that many stone items.
        Cargo cargo = new Cargo();
        cargo.train().add(new ItemStack(KenshiItems.CATAPULT.get(), 2));
        cargo.train().add(new ItemStack(
                KenshiItems.TURRETS.get(TurretType.HARPOON).get(), 1));
        if (stone > 0) cargo.train().add(new ItemStack(Items.f_42594_, stone));

        // A stub raid campaign is built only because each construction step needs a campaign; its
        // target is 60 blocks east of the stand.
        Campaign stub = new Campaign(UUID.randomUUID(), Campaign.Kind.RAID, null,
                "HOLY_NATION", Campaign.Intent.LOOT, Campaign.Stance.RESOLUTE,
                new Campaign.Origin("стенд", stand.m_123341_(), y, stand.m_123343_()),
                new Campaign.Target("стенд", "", stand.m_123341_() + 60, y, stand.m_123343_(), 8, null, null),
                cargo, 1);
        // The entry point, 60 blocks east of the stand, is what the site hands to the planner as
        // its assault entry.
        CityAnalysis.Entry entry = new CityAnalysis.Entry(stand.m_123341_() + 60, stand.m_123343_(), true,
                stand.m_123341_() + 60, stand.m_123343_());
        Camp camp = CampBuilder.plan(level,
                new CampSite.Site(stand.m_123341_(), y, stand.m_123343_(), entry, true), cargo);
        // Steps are issued every 20 ticks from 0 to 1200 inclusive, 61 calls in all, so
        // construction can only progress at those times.
        for (long t = 0; t <= 20L * 60; t += 20) CampBuilder.step(level, stub, camp, t);

        // Platforms, shields and fires each draw on the stone budget, so their planned total is
        // compared with the budget.
        int planned = 0;
        for (Camp.Place place : camp.plan) {
            if (place.part() == Camp.Part.PLATFORM || place.part() == Camp.Part.SHIELD
                    || place.part() == Camp.Part.FIRE) planned++;
        }
        // Sums the stone still in the train after construction; spent stone is the budget minus
        // this.
        int left = cargo.train().stream().filter(s -> s.m_150930_(Items.f_42594_)).mapToInt(ItemStack::m_41613_).sum();
        helper.m_246336_(planned <= stone, "план лагеря больше бюджета: " + planned + " > " + stone);

        int placed = 0;
        for (Camp.Place place : camp.plan) {
            if ((place.part() == Camp.Part.PLATFORM || place.part() == Camp.Part.SHIELD)
                    && level.m_8055_(place.pos()).m_60713_(Blocks.f_50652_)) placed++;
        }
        // Example: with 128 stone, 40 placed platform and shield blocks and 2 fires, spending must
        // lie between 40 and 42 stone.
        int fires = (int) camp.plan.stream().filter(p -> p.part() == Camp.Part.FIRE).count();
        // Костры тоже берут камень из обоза, поэтому расход — от поставленного камня
        // до поставленного камня плюс число костров.
        helper.m_246336_(stone - left >= placed && stone - left <= placed + fires,
                "из обоза ушло " + (stone - left) + " булыжника, поставлено " + placed);
        return camp;
    }

    /**
     * Выстрел онагра по цели в 28 блоках: камень вылетает из расчётной точки
     * и летит по расчётной траектории.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 800, m_177043_ = "war_artillery_shot")
    public static void warMachineShot(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Расчищаем коридор полёта над стендом.
        BlockPos pos = WarStands.ground(helper);
        int y = pos.m_123342_();
        // Clears a box 7 blocks wide and 15 high that runs from 3 blocks behind the stand to 34
        // ahead, so the 28-block flight is not blocked.
        for (BlockPos p : BlockPos.m_121976_(pos.m_123341_() - 3, y, pos.m_123343_() - 3,
                pos.m_123341_() + 3, y + 14, pos.m_123343_() + 34)) {
            if (!level.m_8055_(p).m_60795_()) {
                level.m_7471_(p, false);
            }
        }

        WarStands.onager(helper, pos);
        SiegeEngineBlockEntity engine = (SiegeEngineBlockEntity) level.m_7702_(pos);
        helper.m_246336_(engine != null, "у машины нет блока-сущности");

        // Цель — верх рельефа в 28 блоках от машины.
        int topY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                pos.m_123341_(), pos.m_123343_() + 28);
        // The target is the centre of the top block 28 blocks along +z, so the shot runs straight
        // down the cleared corridor.
        Vec3 target = new Vec3(pos.m_123341_() + 0.5, topY + 0.5, pos.m_123343_() + 28.5);

        // The solution supplies yaw, pitch, a direct-fire flag and a per-tier loft; all later
        // checks reuse these same values.
        MachineAim.Shot shot = MachineAim.solve(level, CatapultTier.LIGHT, engine.fullPower(), pos, target);

        HumanEntity gunner = KenshiEntities.HUMAN.get().m_20615_(level);
        helper.m_246336_(gunner != null, "нет расчёта");
        // The gunner stands 2.5 blocks behind the machine on x and takes the solved pitch, which
        // firing may read from the gunner.
        gunner.m_7678_(pos.m_123341_() - 2.5, y, pos.m_123343_() + 0.5, 0, shot.pitch());
        level.m_7967_(gunner);
        gunner.m_146926_(shot.pitch());
        engine.setYRot(shot.yaw());

        helper.m_246336_(engine.fire(gunner, CatapultAmmo.STONE, shot.direct()), "машина не выстрелила");
        List<Vec3> path = new ArrayList<>();
        // One sampler per tick from 1 to 699 records the first stone owned by this gunner within
        // 96 blocks of the stand; ticks with no stone add nothing.
        for (int i = 1; i < 700; i++) {
            helper.m_177306_(i, () -> {
                List<CatapultStoneEntity> stones = level.m_6443_(CatapultStoneEntity.class,
                        new AABB(pos).m_82400_(96.0), s -> s.m_19749_() == gunner);
                if (!stones.isEmpty()) path.add(stones.get(0).m_20182_());
            });
        }
        // At tick 700 the gunner and machine are removed before the checks, so cleanup happens
        // even when an assertion fails.
        helper.m_177306_(700, () -> {
            gunner.m_146870_();
            level.m_7471_(pos, false);
            helper.m_246336_(path.size() > 5, "снаряда в полёте не было");

            // Расчётная точка вылета камня.
            Vec3 mouth = SiegeRig.muzzle(CatapultTier.LIGHT, pos, shot.yaw(), shot.pitch());
            Vec3 look = SiegeBallistics.lookVector(shot.yaw(), shot.pitch());
            // The predicted launch velocity is the look vector with the tier's loft added to its
            // vertical part, normalised and scaled to the machine's full power.
            Vec3 v = new Vec3(look.f_82479_, look.f_82480_ + shot.loft(CatapultTier.LIGHT), look.f_82481_)
                    .m_82541_().m_82490_(engine.fullPower());
            Vec3 p = path.get(0);
            double worst = 0;
            double nearest = Double.MAX_VALUE;
            // С расчётом сверяем только участок, пока снаряд приближается к цели.
            int airborne = 0;
            // Stops at the last sample that is still closer to the target than the one before it,
            // so impact and bounce samples are not compared with the model.
            while (airborne + 1 < path.size()
                    && path.get(airborne + 1).m_82554_(target) < path.get(airborne).m_82554_(target)) {
                airborne++;
            }
            // Each step moves the predicted point by the current velocity, then applies 0.99 drag
            // and subtracts the tier's gravity, starting from the first recorded sample.
            for (Vec3 real : path.subList(0, airborne + 1)) {
                worst = Math.max(worst, real.m_82554_(p));
                p = p.m_82549_(v);
                v = v.m_82490_(0.99f).m_82492_(0.0, MachineAim.gravity(CatapultTier.LIGHT), 0.0);
            }
            for (Vec3 real : path) nearest = Math.min(nearest, real.m_82554_(target));
            Vec3 end = path.get(path.size() - 1);

            AlviDor.LOGGER.warn("[war-aim] онагр по 28 блокам: {} тиков полёта, расхождение с"
                            + " расчётом до {}, ближе всего к цели {}, конец {}",
                    path.size(), String.format("%.2f", worst),
                    String.format("%.2f", nearest), end);

            helper.m_246336_(path.get(0).m_82554_(mouth) < 0.5, "камень вылетел не из расчётной точки");
            helper.m_246336_(worst <= 0.5, "камень разошёлся с расчётом на " + String.format("%.2f", worst));
            // The closest-approach check applies only when the stone ended within 6 blocks of the
            // target; otherwise only the launch point and path checks apply.
            if (end.m_82554_(target) < 6) {
                helper.m_246336_(nearest <= 1.5,
                        "камень прошёл в " + String.format("%.2f", nearest) + " от цели");
            }
            helper.m_177412_();
        });
    }
}
