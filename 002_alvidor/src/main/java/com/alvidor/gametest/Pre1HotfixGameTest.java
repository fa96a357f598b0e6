/*
 * Game tests that drive the mod's systems directly on a shared platform structure and assert on
 * the results: caravan travel and trade in the world simulation, patrol loadouts, animal wounds,
 * knockout and loot, hit boxes, mining, backpack persistence, crafting recipes and world rules.
 * The helper methods set up fake players, caravan agents and horses at positions relative to the
 * test structure. Closed Caravans and Trips methods are reached through reflection, with the inner
 * exception unwrapped. Tests that add agents to the per-level WorldSim, or change server settings,
 * undo that in finally blocks so later tests in the same level start from the same state.
 */
package com.alvidor.gametest;

import com.alvidor.alife.Bodies;
import com.alvidor.alife.Caravans;
import com.alvidor.alife.Column;
import com.alvidor.alife.Settlement;
import com.alvidor.alife.Treasury;
import com.alvidor.alife.Trips;
import com.alvidor.alife.WorldSim;
import com.alvidor.alife.agent.Agent;
import com.alvidor.alife.agent.March;
import com.alvidor.alife.agent.Member;
import com.alvidor.animal.KenshiAnimalEntity;
import com.alvidor.animal.KenshiAnimals;
import com.alvidor.combat.BodyRules;
import com.alvidor.combat.limb.BodyRig;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.player.PlayerLimbState;
import com.alvidor.combat.swing.AttackDir;
import com.alvidor.combat.swing.AttackMove;
import com.alvidor.combat.swing.SwingRegistry;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.item.KenshiItems;
import com.alvidor.production.BackSlot;
import com.alvidor.production.BackpackType;
import com.alvidor.skills.EntitySkills;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.Skills;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

// Игровые тесты хотфикса pre1: караваны, звери, добыча блоков, рюкзак, рецепты
// и ванильные правила мира.
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class Pre1HotfixGameTest {

    /**
     * Structure template shared by every test below; test-relative positions are converted to
     * world positions against it.
     */
    private static final String PLATFORM = "gametest_platform";
    /**
     * Relative Y of the tile layer that players, mobs and placed blocks stand on.
     */
    private static final int FLOOR = 2;

    /**
     * Builds a fake player centred on relative tile (4, FLOOR, 4), adding half a block to X and Z
     * so it stands mid-tile. It is not added to the level, so tests that use it directly act on an
     * entity the world does not track.
     */
    private static ServerPlayer fake(GameTestHelper h, java.util.UUID id) {
        var p = new FakePlayer(h.m_177100_(), new GameProfile(id, "pre1_test"));
        var tile = h.m_177449_(new BlockPos(4, FLOOR, 4));
        p.m_6027_(tile.m_123341_() + 0.5, tile.m_123342_(), tile.m_123343_() + 0.5);
        return p;
    }

    /** Фальшивый игрок, добавленный в мир у заданной точки. */
    private static ServerPlayer watcher(GameTestHelper h, double absX, double absZ) {
        // A fresh random UUID each call keeps watchers from colliding with each other or with
        // other fake players.
        var p = fake(h, java.util.UUID.randomUUID());
        // Only X and Z come from the caller; Y is the floor layer's absolute height, so the
        // watcher always stands on the platform.
        p.m_6027_(absX, h.m_177449_(new BlockPos(0, FLOOR, 0)).m_123342_(), absZ);
        // Added to the level so it counts as a nearby player for distance-based logic; callers
        // must remove it with drop() afterwards.
        h.m_177100_().m_8834_(p);
        return p;
    }

    /**
     * Removes the player with DISCARDED, pairing with watcher() so no fake player outlives its
     * test.
     */
    private static void drop(ServerLevel level, ServerPlayer p) {
        level.m_143261_(p, Entity.RemovalReason.DISCARDED);
    }

    /** Вызов закрытого статического метода Caravans с пробросом исходного исключения. */
    private static Object callCaravans(String name, Class<?>[] types, Object... args) throws Throwable {
        // getDeclaredMethod needs the exact parameter types, so a changed signature in Caravans
        // surfaces here as NoSuchMethodException.
        var m = Caravans.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        try {
            return m.invoke(null, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Rethrows the target's own exception instead of the reflection wrapper, so failure
            // messages name the real error.
            throw e.getCause();
        }
    }

    /** Один шаг поездки агента через закрытый Trips.tick. */
    private static void tripStep(ServerLevel level, Agent a, long budget) throws Throwable {
        // The parameter list must match Trips.tick exactly: level, sim, agent, tick budget and
        // current game time.
        var m = Trips.class.getDeclaredMethod("tick", ServerLevel.class, WorldSim.class,
                Agent.class, long.class, long.class);
        m.setAccessible(true);
        try {
            // The last argument is the level's current game time, so each step sees real time
            // rather than a fixed value.
            m.invoke(null, level, WorldSim.get(level), a, budget, level.m_46467_());
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * Builds a HOLY_NATION caravan whose coordinate arguments are the given point offset 600
     * blocks in X plus the point itself; the roster comes from Bodies.rollPatrol with fixed seed
     * 3, so every run gets the same roster. Callers then set the real destination with travelTo.
     */
    private static Agent caravan(GameTestHelper h, double ax, double az) {
        return new Agent(java.util.UUID.randomUUID(), Agent.Kind.CARAVAN, WorldFaction.WILDERNESS,
                FactionId.HOLY_NATION, "pre1:home", true, ax + 600, az, ax, az,
                Bodies.rollPatrol(FactionId.HOLY_NATION, 3, new Random(3L)));
    }

    /**
     * Spawns a vanilla horse centred on relative tile (x, FLOOR, z); it fails the test at once if
     * the entity type cannot create one.
     */
    private static net.minecraft.world.entity.animal.horse.Horse horse(GameTestHelper h, int x, int z) {
        var level = h.m_177100_();
        var horse =
                EntityType.f_20457_.m_20615_(level);
        h.m_246336_(horse != null, "лошадь не создалась");
        var tile = h.m_177449_(new BlockPos(x, FLOOR, z));
        horse.m_7678_(tile.m_123341_() + 0.5, tile.m_123342_(), tile.m_123343_() + 0.5, 0.0F, 0.0F);
        // AI is switched off so the horse stays where it was placed while the test inspects it.
        horse.m_21557_(true);
        level.m_7967_(horse);
        return horse;
    }

    /**
     * Sums cut damage over every LimbType; a result of 0 means no limb has a wound, which the
     * medkit test uses as its before-and-after measure.
     */
    private static float wounds(LimbHealthData limbs) {
        float sum = 0.0F;
        for (LimbType type : LimbType.values()) {
            sum += limbs.getCutDamage(type);
        }
        return sum;
    }

    /** Караван, дошедший до цели с телами в мире, поворачивает домой и остаётся в симуляции. */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void pre1CaravanArrivesWithBodiesInWorld(GameTestHelper h) {
        // Arrival with bodies in the world: the destination is the same point passed to caravan(),
        // and a watcher 10 blocks away keeps a player near the column.
        var level = h.m_177100_();
        var sim = WorldSim.get(level);
        var tile = h.m_177449_(new BlockPos(4, FLOOR, 4));
        var watcher = watcher(h, tile.m_123341_() + 10.5, tile.m_123343_() + 0.5);

        var agent = caravan(h, tile.m_123341_() + 0.5, tile.m_123343_() + 0.5);
        agent.travelTo("pre1:dest", tile.m_123341_() + 0.5, tile.m_123343_() + 0.5, false);
        sim.addAgent(agent);

        try {
            Column.materialize(level, agent);
            // Control check: unless the column really has bodies in the world, arrival would not
            // exercise the case under test.
            h.m_246336_(agent.materialized && !Column.bodies(level, agent).isEmpty(),
                "контроль: колонна не встала в мир");

            // A straight march to the destination is set by hand so tripStep has a route to
            // follow.
            agent.march = March.straight(agent.x, agent.z, agent.destX, agent.destZ);
            try {
                // Two steps with a 20-tick budget each; any exception becomes a test failure
                // carrying the exception text.
                tripStep(level, agent, 20L);
                tripStep(level, agent, 20L);
            } catch (Throwable t) {
                h.m_177284_("шаг каравана упал при прибытии с телами в мире: " + t);
            }

            // After arrival the agent must switch to the homeward leg and stay registered in
            // WorldSim.
            h.m_246336_(agent.homeward, "караван не повернул домой");
            h.m_246336_(sim.agents().contains(agent), "караван снят с мира после прибытия");
        } finally {
            // Cleanup runs even on failure because WorldSim and the spawned bodies belong to the
            // level and would otherwise leak into later tests.
            Column.dematerialize(level, agent);
            sim.agents().remove(agent);
            drop(level, watcher);
        }
        h.m_177412_();
    }

    /** Тела колонны появляются только в пределах дальности симуляции от игрока. */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void pre1ColumnSpawnsInsideSimulationDistance(GameTestHelper h) {
        var level = h.m_177100_();
        var players = level.m_7654_().m_6846_();
        // The current simulation distance is saved so the finally block can restore it for other
        // tests.
        int oldSim = players.m_184213_();
        // 4 чанка = 64 блока.
        players.m_184211_(4);
        var tile = h.m_177449_(new BlockPos(4, FLOOR, 4));
        // The watcher stands 75 blocks away, beyond the 64-block limit, so bodies spawned at the
        // caravan's start point would be out of range.
        var watcher = watcher(h, tile.m_123341_() + 75.5, tile.m_123343_() + 0.5);

        var agent = caravan(h, tile.m_123341_() + 0.5, tile.m_123343_() + 0.5);
        // A destination 3000 blocks out keeps the caravan travelling during the step instead of
        // arriving.
        agent.travelTo("pre1:dest", tile.m_123341_() + 3000.5, tile.m_123343_() + 0.5, false);
        agent.march = March.straight(agent.x, agent.z, agent.destX, agent.destZ);
        WorldSim.get(level).addAgent(agent);

        try {
            tripStep(level, agent, 20L);
            // Limit in blocks: 4 chunks times 16 gives 64. Only horizontal distance is measured,
            // via hypot over X and Z; a body at 70 blocks fails, one at 60 passes. With no bodies
            // the loop checks nothing.
            double limit = 4 * 16.0;
            for (var mob : Column.bodies(level, agent)) {
                double d = Math.hypot(mob.m_20185_() - watcher.m_20185_(), mob.m_20189_() - watcher.m_20189_());
                h.m_246336_(d <= limit, java.lang.String.format(java.util.Locale.ROOT,
                    "тело колонны в %.0f бл. от игрока, а сервер тикает только %.0f", d, limit));
            }
        } catch (Throwable t) {
            // Assertion failures are rethrown unchanged so their message is not replaced by the
            // generic step-failure text.
            if (t instanceof GameTestAssertException assertion) {
                throw assertion;
            }
            h.m_177284_("шаг упал: " + t);
        } finally {
            Column.dematerialize(level, agent);
            WorldSim.get(level).agents().remove(agent);
            // Restores the saved simulation distance before the watcher is removed.
            players.m_184211_(oldSim);
            drop(level, watcher);
        }
        h.m_177412_();
    }

    /** Караван продаёт излишек дома в цели, на выручку закупает товар для дома
     *  и по возвращении сдаёт груз на склад, а кассу в казну. */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 40)
    public static void pre1CaravanTradesForReal(GameTestHelper h) {
        var level = h.m_177100_();
        var sim = WorldSim.get(level);
        var tile = h.m_177449_(new BlockPos(4, FLOOR, 4));
        // The settlement names carry the current game time in hex, so each run gets fresh
        // settlement keys and stock or treasury left by earlier runs does not affect the counts.
        String tag = "Pre1" + Long.toHexString(level.m_46467_());
        var home = new CitySites.City(tag + "Home", tile.m_123341_(), tile.m_123343_(), tile.m_123342_(),
                60, 1, true, WorldFaction.WILDERNESS);
        var dest = new CitySites.City(tag + "Dest", tile.m_123341_() + 900, tile.m_123343_(), tile.m_123342_(),
                60, 1, true, WorldFaction.WILDERNESS);
        String homeKey = Settlement.key(home);
        String destKey = Settlement.key(dest);
        String iron = "minecraft:iron_ingot";
        String copper = "minecraft:copper_ingot";
        // Home gets 600 iron to sell and the destination 600 copper to buy, so each side has a
        // surplus for the other.
        sim.settlement(home).stock.add(iron, 600);
        sim.settlement(dest).stock.add(copper, 600);
        // Funds the destination's treasury so it can pay for the iron.
        Treasury.add(level, destKey, 200000);
        // Dispatch with seed 5; the caravan is expected to load surplus iron from home at once.
        var agent = Caravans.dispatch(level, sim, home, dest, 3, new Random(5L));

        try {
            int loaded = agent.cargo.view().getOrDefault(iron, 0);
            h.m_246336_(loaded > 0, "караван ушёл без излишка дома: " + agent.cargo.view());

            // Snapshot before selling, so the check below tests the increase rather than an
            // absolute amount.
            int destIronBefore = sim.settlement(dest).stock.count(iron);
            Class<?>[] sellTypes = {ServerLevel.class, WorldSim.class, Agent.class, CitySites.City.class};
            // Selling at the destination must give the caravan money and move iron into the
            // destination's stock.
            callCaravans("sell", sellTypes, level, sim, agent, dest);
            h.m_246336_(agent.kats > 0, "продал — а денег у каравана нет");
            h.m_246336_(sim.settlement(dest).stock.count(iron) > destIronBefore,
                "товар не дошёл до склада получателя");

            Class<?>[] buyTypes = {ServerLevel.class, WorldSim.class, Agent.class, CitySites.City.class,
                    CitySites.City.class};
            // Buying uses the money from the sale and the home settlement's needs; copper is the
            // only goods the destination holds.
            callCaravans("buy", buyTypes, level, sim, agent, dest, home);
            int bought = agent.cargo.view().getOrDefault(copper, 0);
            h.m_246336_(bought > 0,
                "на выручку ничего не купил для дома: " + agent.cargo.view() + ", касса " + agent.kats);

            // Home stock, home treasury and caravan cash are recorded first so arrival can be
            // checked by exact deltas, e.g. 0 copper and 0 kats plus a cargo of 50 and cash of
            // 1200 must give 50 and 1200.
            int homeCopper = sim.settlement(home).stock.count(copper);
            int homeKats = Treasury.of(level, homeKey);
            int kats = agent.kats;
            // Set by hand so arrive treats the call as the return home rather than reaching the
            // destination.
            agent.homeward = true;
            callCaravans("arrive", new Class<?>[]{ServerLevel.class, WorldSim.class, Agent.class},
                    level, sim, agent);
            h.m_246336_(sim.settlement(home).stock.count(copper) == homeCopper + bought,
                "дома не сгрузил купленное");
            h.m_246336_(Treasury.of(level, homeKey) == homeKats + kats,
                "касса не дошла до казны дома");
            // A caravan that has come home is expected to be removed from WorldSim.
            h.m_277053_(sim.agents().contains(agent), "вернувшийся караван не распущен");
        } catch (Throwable t) {
            if (t instanceof GameTestAssertException assertion) {
                throw assertion;
            }
            h.m_177284_("торговля каравана упала: " + t);
        } finally {
            // Removes the agent even if arrive already did, so a failed run leaves no caravan
            // behind.
            sim.agents().remove(agent);
        }
        h.m_177412_();
    }

    /** Тела каравана едут верхом, и кони уходят из мира вместе с ними. */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 60)
    public static void pre1CaravanRidesAndHorsesLeaveWithIt(GameTestHelper h) {
        var level = h.m_177100_();
        var tile = h.m_177449_(new BlockPos(4, FLOOR, 4));
        var agent = caravan(h, tile.m_123341_() + 0.5, tile.m_123343_() + 0.5);
        WorldSim.get(level).addAgent(agent);

        try {
            Column.materialize(level, agent);
            // Every body must be mounted on some AbstractHorse; the mounts are collected before
            // the bodies leave the world.
            List<KenshiMobBase> live = Column.bodies(level, agent);
            h.m_246336_(!live.isEmpty(), "контроль: тел нет");
            List<AbstractHorse> horses = new ArrayList<>();
            for (var mob : live) {
                h.m_246336_(mob.m_20202_() instanceof AbstractHorse,
                    mob.m_7755_().getString() + " из каравана пешком");
                horses.add((AbstractHorse) mob.m_20202_());
            }
            // Dematerialising the column must also remove each collected mount, checked through
            // the horses' removed flag.
            Column.dematerialize(level, agent);
            for (var mount : horses) {
                h.m_246336_(mount.m_213877_(), "тела ушли, а конь остался в мире ничейным");
            }
        } finally {
            // A second dematerialize in finally covers a failure before the one in the try block.
            Column.dematerialize(level, agent);
            WorldSim.get(level).agents().remove(agent);
        }
        h.m_177412_();
    }

    /** Бойцы патрулей всех фракций получают разные уровни навыков и оружие;
     *  сводка снаряжения пишется в npc_loadout.txt. */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 200)
    public static void pre1PatrolLoadoutsVary(GameTestHelper h) {
        var level = h.m_177100_();
        var out = new StringBuilder();
        List<String> flat = new ArrayList<>();
        List<String> unarmed = new ArrayList<>();
        var tile = h.m_177449_(new BlockPos(4, FLOOR, 4));
        // NONE and PLAYER are skipped; every other faction rolls a patrol from a seed of its
        // ordinal times 31, so results repeat between runs.
        for (FactionId f : FactionId.values()) {
            if (f == FactionId.NONE || f == FactionId.PLAYER) {
                continue;
            }
            var agent = new Agent(java.util.UUID.randomUUID(), Agent.Kind.PATROL, WorldFaction.WILDERNESS, f, "",
                    true, tile.m_123341_(), tile.m_123343_(), tile.m_123341_(), tile.m_123343_(),
                    Bodies.rollPatrol(f, 6, new Random(f.ordinal() * 31L)));
            int slot = 0;
            for (Member member : agent.roster.view()) {
                // slot is advanced as each body is built, so the label below uses slot - 1 for the
                // current body; a null body is skipped without a report line.
                KenshiMobBase mob = Bodies.body(level, agent, member, slot++);
                if (mob == null) {
                    continue;
                }
                // A sorted set of skill levels: size 1 means every skill has the same value, which
                // is counted as a flat body.
                Set<Integer> levels = new TreeSet<>();
                for (KenshiSkill skill : KenshiSkill.values()) {
                    levels.add(EntitySkills.get(mob, skill));
                }
                ItemStack main = mob.m_21205_();
                int empty = 0;
                var arm = new StringBuilder();
                // Each of the four armour slots prints its item path, or "-" when empty.
                for (EquipmentSlot s : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                        EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                    ItemStack worn = mob.m_6844_(s);
                    if (worn.m_41619_()) {
                        empty++;
                        arm.append(" -");
                    } else {
                        arm.append(' ').append(BuiltInRegistries.f_257033_.m_7981_(worn.m_41720_()).m_135815_());
                    }
                }
                String who = f + "#" + (slot - 1) + " "
                        + mob.m_6095_().m_20675_().replace("entity.alvidor.", "");
                // One padded line per body: label, skill spread, weapon or a no-weapon marker,
                // then armour.
                out.append(String.format(Locale.ROOT, "%-40s навыки %s | %s | броня%s%n",
                        who,
                        levels.size() == 1 ? "все " + levels.iterator().next()
                                : levels.size() + " разных " + levels,
                        main.m_41619_() ? "БЕЗ ОРУЖИЯ"
                                : BuiltInRegistries.f_257033_.m_7981_(main.m_41720_()).m_135815_(),
                        arm));
                if (levels.size() == 1) {
                    flat.add(who);
                }
                // Без оружия можно только фракциям, дерущимся голыми руками,
                // и только при рукопашном бое не слабее атаки.
                boolean bare = f == FactionId.CANNIBALS || f.name().contains("FOG") || f.name().contains("HIVE");
                int martial = EntitySkills.get(mob, KenshiSkill.MARTIAL_ARTS);
                int attack = EntitySkills.get(mob, KenshiSkill.MELEE_ATTACK);
                // No weapon is flagged unless the faction is bare-handed and martial arts reach
                // 85% of melee attack; with attack 40 the bar is 34, so martial 30 is flagged and
                // 36 is not.
                if (main.m_41619_() && (!bare || martial < attack * 0.85F)) {
                    unarmed.add(who + " (рукопашный " + martial + ", атака " + attack + ")");
                }
                // Each body is discarded once inspected so the level does not fill with test mobs.
                mob.m_146870_();
            }
        }
        try {
            // Written to a relative path, so the file lands in the server's working directory.
            Files.writeString(Path.of("npc_loadout.txt"), out);
        } catch (IOException e) {
            // Сводка вспомогательная: сбой записи тест не валит.
        }
        // Failure messages show at most 5 flat and 8 unarmed examples to keep them readable.
        h.m_246336_(flat.isEmpty(),
            flat.size() + " бойцов со всеми навыками одинаковыми, напр. "
                + flat.subList(0, Math.min(5, flat.size())));
        h.m_246336_(unarmed.isEmpty(),
            unarmed.size() + " бойцов без оружия: " + unarmed.subList(0, Math.min(8, unarmed.size())));
        h.m_177412_();
    }

    /** Аптечка лечит раненого коня, а не сажает игрока верхом. */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 60)
    public static void pre1MedkitHealsHorse(GameTestHelper h) {
        var horse = horse(h, 2, 2);
        var profile = (KenshiAnimalEntity) horse;
        // Runs two ticks after spawning so the horse is in the world before its body data is
        // changed.
        h.m_177306_(2L, () -> {
            var limbs = profile.body().get();
            // Setting the right leg to half its max HP must register as cut damage, otherwise the
            // control check below fails.
            limbs.setHp(LimbType.RIGHT_LEG,
                    limbs.getMaxHp(LimbType.RIGHT_LEG) * 0.5F);
            profile.body().set(limbs);
            float before = wounds(profile.body().get());
            h.m_246336_(before > 0.0F,
                    "контроль: рану коню нанести не вышло");

            // A fresh fake player holding a basic first aid kit; it is not added to the level.
            var p = fake(h, java.util.UUID.randomUUID());
            p.m_21008_(InteractionHand.MAIN_HAND,
                new ItemStack(KenshiItems.BASIC_FIRST_AID_KIT.get()));
            var ir = net.minecraftforge.common.ForgeHooks
                .onInteractEntity(p, horse, InteractionHand.MAIN_HAND);
            // When the Forge hook returns null, nothing cancelled the interaction, so the player's
            // own entity interaction runs.
            if (ir == null) {
                ir = p.m_36157_(horse, InteractionHand.MAIN_HAND);
            }
            float after = wounds(profile.body().get());

            // Being seated on the horse counts as failure even if healing also happened.
            h.m_277053_(horse.m_20363_(p),
                "клик аптечкой посадил на коня вместо лечения");
            h.m_246336_(after < before,
                "аптечка не лечит коня: рана " + before + " → " + after
                + " (клик: " + ir + ")");
            horse.m_146870_();
            h.m_177412_();
        });
    }

    /** Забрать добычу у оглушённого зверя — значит добить его, и кликом, и шифт-кликом. */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 60)
    public static void pre1TakingMeatKillsDownedAnimal(GameTestHelper h) {
        var byShift = horse(h, 2, 2);
        var byClick = horse(h, 6, 6);
        // Both horses get the same setup: knocked out by shock, then loot is rolled.
        h.m_177306_(2L, () -> {
            var p = fake(h, java.util.UUID.randomUUID());
            for (var horse : List.of(byShift, byClick)) {
                var profile = (KenshiAnimalEntity) horse;
                var limbs = profile.body().get();
                limbs.triggerShock(120);
                profile.body().set(limbs);
                h.m_246336_(((com.alvidor.entity.CombatMobEntity) horse).isDown(),
                    "контроль: зверь не оглушён");
                profile.body().rollLootIfNeeded(h.m_177100_());
                // If rolling gave nothing, one item is put in slot 0 so there is always something
                // to take.
                if (profile.body().loot().m_7983_()) {
                    profile.body().loot().m_6836_(0, new ItemStack(Items.f_42454_));
                }
            }

            // A three-row chest menu over the loot container: slots 0 to 26 are the loot and the
            // player's inventory follows.
            var clickMenu = new net.minecraft.world.inventory.ChestMenu(
                net.minecraft.world.inventory.MenuType.f_39959_, 1,
                p.m_150109_(),
                ((KenshiAnimalEntity) byClick)
                    .body().loot(),
                3);
            // Left-button pickup on the first filled loot slot, like a plain mouse click.
            clickMenu.m_150399_(firstFull(clickMenu), 0,
                net.minecraft.world.inventory.ClickType.PICKUP, p);
            // Expected outcome: the horse is dead or no longer alive after its loot is taken.
            h.m_277053_(byClick.m_6084_() && !byClick.m_21224_(),
                "контроль: взял шкуру мышкой — зверь жив");

            var shiftMenu = new net.minecraft.world.inventory.ChestMenu(
                net.minecraft.world.inventory.MenuType.f_39959_, 2,
                p.m_150109_(),
                ((KenshiAnimalEntity) byShift)
                    .body().loot(),
                3);
            // Shift-click path: a quick move from the first filled slot must have the same killing
            // effect.
            shiftMenu.m_7648_(p, firstFull(shiftMenu));
            h.m_246336_(byShift.m_21224_() || !byShift.m_6084_(),
                "вынул добычу шифт-кликом — оглушённый зверь жив");
            h.m_177412_();
        });
    }

    /**
     * Only the 27 slots of a three-row container are scanned; if none holds an item it returns
     * slot 0.
     */
    private static int firstFull(AbstractContainerMenu menu) {
        for (int i = 0; i < 27; ++i) {
            if (menu.m_38853_(i).m_6657_()) {
                return i;
            }
        }
        return 0;
    }

    /** Взмах по коню засчитывается не больше раз, чем у удара окон попадания. */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 200)
    public static void pre1OneSwingOneHitOnAnimal(GameTestHelper h) {
        var level = h.m_177100_();
        // A human fighter of the HOLY_NATION faction with AI off, holding a weapon, so only the
        // swing registry moves it.
        var attacker = (KenshiMobBase) KenshiEntities.HUMAN.get().m_20615_(level);
        h.m_246336_(attacker != null, "не создался боец");
        BlockPos a = h.m_177449_(new BlockPos(2, FLOOR, 2));
        attacker.m_7678_(a.m_123341_() + 0.5, a.m_123342_(), a.m_123343_() + 0.5, 0.0F, 0.0F);
        attacker.m_6518_(level,
            level.m_6436_(a), MobSpawnType.COMMAND, null, null);
        attacker.setFactionId(FactionId.HOLY_NATION);
        attacker.m_21557_(true);
        attacker.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        level.m_7967_(attacker);

        // The victim stands one tile away in +Z, and the attacker, facing yaw 0, looks straight at
        // it.
        var victim = horse(h, 2, 3);
        victim.m_146922_(90.0F);
        attacker.m_6710_(victim);

        // Single-element arrays let the tick lambdas below change these counters.
        int[] hits = {0};
        int[] step = {0};
        int[] startedAt = {-1};
        int[] best = {0};
        List<String> report = new ArrayList<>();
        AttackDir[] dirs = AttackDir.values();
        AttackMove[] move = {null};
        // Считает попадания атакующего по коню.
        java.util.function.Consumer<LivingHurtEvent> count = ev -> {
            if (ev.getEntity() == victim && ev.getSource().m_7639_() == attacker) {
                hits[0]++;
            }
        };
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(
            net.minecraftforge.eventbus.api.EventPriority.LOWEST, false,
            LivingHurtEvent.class, count);

        // По одному взмаху в каждую сторону; после конца взмаха сверяем попадания с окнами удара.
        h.m_177423_(() -> {
            // One swing per AttackDir; once all directions are done the tick callback does
            // nothing.
            if (step[0] >= dirs.length) return;
            // Before each swing the attacker's facing is reset and the hit count cleared, so each
            // direction is measured from the same start.
            if (startedAt[0] < 0) {
                attacker.m_146922_(0.0F);
                attacker.m_5618_(0.0F);
                attacker.m_5616_(0.0F);
                victim.f_19802_ = 0;
                hits[0] = 0;
                move[0] = SwingRegistry.get(level).start(attacker, victim, dirs[step[0]]);
                // If start returns null no swing began; step stays the same and the same direction
                // is tried again next tick.
                if (move[0] != null) {
                    startedAt[0] = (int) h.m_177436_();
                }
            } else if (h.m_177436_() - startedAt[0] > move[0].totalTicks + 2) {
                report.add(dirs[step[0]] + ": " + hits[0] + "/" + move[0].windows.length);
                // best is 0 while no hits have landed, -1 once hits were seen without excess, and
                // the largest excess count otherwise. With 2 windows, 2 hits gives -1; a later 3
                // hits makes max(-1, 3) = 3, which stays.
                if (hits[0] > move[0].windows.length) {
                    best[0] = Math.max(best[0], hits[0]);
                }
                if (hits[0] > 0 && best[0] == 0) {
                    best[0] = -1; // попадания были, лишних нет
                }
                step[0]++;
                startedAt[0] = -1;
            }
        });
        h.m_177361_(() -> {
            // The swing steps stop at the 200-tick limit, so from then on the listener leaves the
            // bus even if directions remain.
            if (h.m_177436_() >= 200) {
                net.minecraftforge.common.MinecraftForge.EVENT_BUS.unregister(count);
            }
            // The test passes only when every direction was scored, some swing hit, and best ended
            // at -1.
            h.m_246336_(step[0] >= dirs.length, "стороны не доиграны: " + step[0]);
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.unregister(count);
            h.m_246336_(best[0] != 0,
                "контроль: ни один взмах по коню не попал — стенд не мерит " + report);
            h.m_246336_(best[0] < 0,
                "взмах по коню засчитан больше раз, чем окон удара (попаданий/окон): " + report);
            attacker.m_146870_();
            victim.m_146870_();
        });
    }

    /** Центры хит-боксов коня лежат внутри его коробки сущности, расширенной на ширину. */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 60)
    public static void pre1AnimalHitBoxesOnTheBody(GameTestHelper h) {
        var horse = horse(h, 4, 4);
        h.m_177306_(5L, () -> {
            // Hit boxes at partial tick 0 with no second argument; each box centre must lie inside
            // the body box grown by the horse's width on all sides.
            var boxes = BodyRig.boxes(horse, null, 0.0F);
            h.m_246336_(!boxes.isEmpty(), "у коня нет коробок попадания");
            AABB body = horse.m_20191_().m_82400_(horse.m_20205_());
            List<String> off = new ArrayList<>();
            for (var box : boxes) {
                Vec3 c = box.c();
                if (!body.m_82390_(c)) {
                    // Offsets are printed relative to the horse's position, so they can be
                    // compared with its size.
                    off.add(String.format(Locale.ROOT, "%.1f,%.1f,%.1f",
                        c.f_82479_ - horse.m_20185_(), c.f_82480_ - horse.m_20186_(), c.f_82481_ - horse.m_20189_()));
                }
            }
            h.m_246336_(off.isEmpty(),
                String.format(Locale.ROOT,
                    "коробки коня вне его тела (смещение от коня): %s; коробка "
                        + "сущности %.1f×%.1f",
                    off, horse.m_20205_(), horse.m_20206_()));
            horse.m_146870_();
            h.m_177412_();
        });
    }

    /** Оглушённые звери лежат на земле: низ их хит-боксов у самой опоры. */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 200)
    public static void pre1KnockedOutAnimalsLieOnTheGround(GameTestHelper h) {
        var level = h.m_177100_();
        List<Mob> mobs = new ArrayList<>();
        // Every registered Kenshi animal plus two vanilla horse types spawn on one tile, AI off;
        // types that fail to create are skipped.
        BlockPos at = h.m_177449_(new BlockPos(4, FLOOR, 4));
        for (var entry : KenshiAnimals.TYPES.entrySet()) {
            Mob mob = entry.getValue().get().m_20615_(level);
            if (mob == null) {
                continue;
            }
            mob.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0.0F, 0.0F);
            mob.m_21557_(true);
            level.m_7967_(mob);
            mobs.add(mob);
        }
        for (EntityType<? extends AbstractHorse> type : List.of(EntityType.f_20457_, EntityType.f_20560_)) {
            var mob = type.m_20615_(level);
            if (mob == null) {
                continue;
            }
            mob.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0.0F, 0.0F);
            mob.m_21557_(true);
            level.m_7967_(mob);
            mobs.add(mob);
        }

        // Shock is applied two ticks in; the check waits until tick 60 so the bodies have time to
        // settle into their downed pose.
        h.m_177306_(2L, () -> {
            for (var mob : mobs) {
                // The cast assumes every spawned mob, vanilla horses included, is a
                // KenshiAnimalEntity; if one is not, the test fails with a ClassCastException.
                var profile = (KenshiAnimalEntity) mob;
                var limbs = profile.body().get();
                limbs.triggerShock(120);
                profile.body().set(limbs);
            }
        });
        h.m_177306_(60L, () -> {
            List<String> high = new ArrayList<>();
            StringBuilder all = new StringBuilder();
            for (var mob : mobs) {
                var rig = BodyRig.boxes(mob, null, 0.0F);
                double low = Double.MAX_VALUE;
                for (var box : rig) {
                    // Нижняя точка коробки: центр минус проекция её полуосей на вертикаль.
                    double ext = Math.abs(box.ax().f_82480_) * box.hx() + Math.abs(box.ay().f_82480_) * box.hy()
                        + Math.abs(box.az().f_82480_) * box.hz();
                    low = Math.min(low, box.c().f_82480_ - ext);
                }
                // gap is the lowest box point minus the mob's feet Y; positive means floating and
                // negative means sunk into the ground.
                double gap = low - mob.m_20186_();
                var line = String.format(Locale.ROOT, "%s %.2f (ширина %.2f)",
                    BuiltInRegistries.f_256780_.m_7981_(mob.m_6095_()).m_135815_(),
                    gap, mob.m_20205_());
                all.append(line).append("; ");
                // Allowed band: no more than max(0.2, width / 3) above and no more than 0.5 below;
                // a mob 0.9 wide may float 0.3, a mob 0.3 wide only 0.2.
                if (gap > Math.max(0.2, mob.m_20205_() / 3.0F) || gap < -0.5) {
                    high.add(line);
                }
                mob.m_146870_();
            }
            h.m_246336_(high.isEmpty(),
                "оглушённые звери не на земле (зазор низа тела, бл.): " + high
                    + " | все: " + all);
            h.m_177412_();
        });
    }

    /** Игрок в нокауте не ломает блоки и не качает Труд. */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 40)
    public static void pre1KnockedOutNeitherBreaksNorTrainsLabour(GameTestHelper h) {
        var level = h.m_177100_();
        var p = fake(h, java.util.UUID.randomUUID());
        // Holds a pickaxe so only the knockout, not the tool, can stop the break.
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));
        var limbs = PlayerLimbState.get(p);
        limbs.triggerShock(60);
        PlayerLimbState.set(p, limbs);
        // Control check: the shock must actually put the player down.
        h.m_246336_(BodyRules.isDown(p), "контроль: игрок не в нокауте");

        BlockPos pos = h.m_177449_(new BlockPos(3, FLOOR, 3));
        level.m_7731_(pos, Blocks.f_50069_.m_49966_(), 3);

        // Labouring level and XP fraction are recorded so any gain from the break attempt shows up
        // as a change.
        int lv = Skills.get(p, KenshiSkill.LABOURING);
        float xp = Skills.getXpFraction(p, KenshiSkill.LABOURING);
        boolean broke = p.f_8941_.m_9280_(pos);
        // Fails if the break call reports success or the block is no longer stone.
        h.m_277053_(broke || !level.m_8055_(pos).m_60713_(Blocks.f_50069_),
            "в нокауте камень сломан");
        // Exact float comparison on purpose: any XP gain at all, however small, counts as failure.
        h.m_246336_(Skills.get(p, KenshiSkill.LABOURING) == lv
                && Skills.getXpFraction(p, KenshiSkill.LABOURING) == xp,
            "в нокауте качается Труд: " + xp
                + " → " + Skills.getXpFraction(p, KenshiSkill.LABOURING));
        h.m_177412_();
    }

    /** Железная кирка копает камень не медленнее ванильной и даёт добычу. */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 40)
    public static void pre1PickaxeMinesStone(GameTestHelper h) {
        var level = h.m_177100_();
        var p = fake(h, java.util.UUID.randomUUID());
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));
        BlockPos pos = h.m_177449_(new BlockPos(3, FLOOR, 3));
        level.m_7731_(pos, Blocks.f_50069_.m_49966_(), 3);
        // На земле, чтобы скорость копания не урезалась как в воздухе.
        p.m_6853_(true);
        var state = Blocks.f_50069_.m_49966_();
        float tool = p.m_21205_().m_41691_(state);
        float speed = p.m_36281_(state);
        // The failure message lists each input to mining speed so a slowdown can be traced to its
        // cause.
        h.m_246336_(speed >= 6.0F, java.lang.String.format(Locale.ROOT,
            "скорость железной кирки по камню %.2f (ваниль 6): инструмент %.2f,"
                + " на земле %s, в воде %s, Труд %d, чужая земля %s",
            speed, tool, p.m_20096_(),
            p.m_204029_(net.minecraft.tags.FluidTags.f_13131_),
            Skills.get(p, KenshiSkill.LABOURING),
            com.alvidor.territory.ForeignGround.isForeign(p)));
        h.m_246336_(p.f_8941_.m_9280_(pos), "камень киркой не сломался");
        // Drops appear as item entities a tick or two later, so they are searched for within 2
        // blocks of the block after 2 ticks and then removed.
        h.m_177306_(2L, () -> {
            List<ItemEntity> drops = level.m_45976_(ItemEntity.class,
                new AABB(pos).m_82400_(2.0));
            h.m_277053_(drops.isEmpty(), "камень сломан, а добычи нет");
            for (ItemEntity d : drops) {
                d.m_146870_();
            }
            h.m_177412_();
        });
    }

    /** Рюкзак в заплечном слоте переживает сохранение и загрузку игрока. */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 40)
    public static void pre1BackpackSurvivesRelog(GameTestHelper h) {
        java.util.UUID id = java.util.UUID.randomUUID();
        var before = fake(h, id);
        var pack = new ItemStack(KenshiItems.BACKPACKS.get(BackpackType.SMALL).get());
        // The slot is marked changed after the backpack is placed so it is written into the save.
        BackSlot.container(before).m_6836_(0, pack);
        BackSlot.container(before).m_6596_();

        // Saves the player into a new tag; the control check confirms the back slot key is in it
        // before the reload is tested.
        var save = before.m_20240_(new CompoundTag());
        h.m_246336_(save.toString().contains("alvidor_back"),
            "контроль: рюкзак не попал в сохранение");
        // A second fake player with the same UUID stands for the same player logging in again.
        var after = fake(h, id);
        after.m_20258_(save);
        // Syncs the loaded player's menu before the slot is read.
        after.f_36095_.m_38946_();
        h.m_277053_(BackSlot.get(after).m_41619_(),
            "после перезахода слот рюкзака пуст");
        // The persistent data must keep the back slot key after loading, not just the slot
        // contents.
        h.m_246336_(after.getPersistentData().m_128441_("alvidor_back"),
            "после перезахода рюкзак стёрт из сохранения");
        h.m_177412_();
    }

    /** Четыре доски любого вида в сетке 2×2 дают верстак. */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 20)
    public static void pre1CraftingTableFromAnyPlanks(GameTestHelper h) {
        var level = h.m_177100_();
        var bad = new ArrayList<String>();
        // Every item in the planks tag is tried alone in a 2×2 grid; no match gives the empty
        // item, which is then reported.
        for (var holder : BuiltInRegistries.f_257033_.m_206058_(ItemTags.f_13168_)) {
            var plank = holder.m_203334_();
            var grid = new net.minecraft.world.inventory.TransientCraftingContainer(dummyMenu(), 2, 2);
            for (int i = 0; i < 4; i++) {
                grid.m_6836_(i, new ItemStack(plank));
            }
            var got = level.m_7465_()
                .m_44015_(RecipeType.f_44107_, grid, level)
                .map(r -> r.m_5874_(grid, level.m_9598_()).m_41720_())
                .orElse(Items.f_41852_);
            if (got != Items.f_41960_) {
                bad.add(BuiltInRegistries.f_257033_.m_7981_(plank) + " → " + BuiltInRegistries.f_257033_.m_7981_(got));
            }
        }
        h.m_246336_(bad.isEmpty(), "верстак не крафтится: " + bad);
        h.m_177412_();
    }

    /** Ни один фигурный рецепт не перекрывается другим, дающим на той же сетке иной предмет. */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 40)
    public static void pre1NoCraftingRecipeShadowsAnother(GameTestHelper h) {
        var level = h.m_177100_();
        var rm = level.m_7465_();
        var clash = new ArrayList<String>();
        // Only shaped recipes are checked; shapeless and special recipes are skipped.
        for (var recipe : rm.m_44013_(RecipeType.f_44107_)) {
            if (!(recipe instanceof ShapedRecipe shaped)) {
                continue;
            }
            // Самый простой набор, что рецепт вообще принимает: каждый слот
            // первым вариантом своего ингредиента.
            var grid = new net.minecraft.world.inventory.TransientCraftingContainer(
                dummyMenu(), shaped.m_44220_(), shaped.m_44221_());
            boolean ok = true;
            for (int i = 0; i < shaped.m_7527_().size(); i++) {
                Ingredient ing = shaped.m_7527_().get(i);
                // Empty ingredients are gaps in the pattern and stay empty.
                if (ing.m_43947_()) {
                    continue;
                }
                var opts = ing.m_43908_();
                // An ingredient with no item options cannot be filled, so that whole recipe is
                // skipped.
                if (opts.length == 0) {
                    ok = false;
                    break;
                }
                // Copies the first option so the grid does not share the ingredient's own stack.
                grid.m_6836_(i, opts[0].m_41777_());
            }
            if (!ok) {
                continue;
            }
            Item mine = shaped.m_8043_(level.m_9598_()).m_41720_();
            // Любой другой рецепт, принявший ту же сетку, должен давать тот же предмет.
            for (var other : rm.m_44056_(RecipeType.f_44107_, grid, level)) {
                if (other == recipe) {
                    continue;
                }
                Item theirs = other.m_5874_(grid, level.m_9598_()).m_41720_();
                if (theirs != mine) {
                    clash.add(recipe.m_6423_() + " ↔ " + other.m_6423_());
                }
            }
        }
        // The message shows at most the first 20 clashes.
        h.m_246336_(clash.isEmpty(), clash.size() + " перекрытых рецептов: " + clash.subList(0, Math.min(20, clash.size())));
        h.m_177412_();
    }

    /** Минимальное меню-держатель для сетки крафта. */
    private static net.minecraft.world.inventory.AbstractContainerMenu dummyMenu() {
        // Null menu type and container id 0; quick move always returns the empty stack and the
        // menu is always valid, so it only holds the grid.
        return new net.minecraft.world.inventory.AbstractContainerMenu(null, 0) {
            public ItemStack m_7648_(net.minecraft.world.entity.player.Player p, int i) {
                return ItemStack.f_41583_;
            }

            public boolean m_6875_(net.minecraft.world.entity.player.Player p) {
                return true;
            }
        };
    }

    /** Ванильные бродячий торговец, патрули и рейды разбойников выключены. */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 20)
    public static void pre1NoVanillaTraderOrRaiders(GameTestHelper h) {
        // The first two rules must be off; the third is checked to be on, since its message counts
        // it being off as raids enabled.
        var rules = h.m_177100_().m_46469_();
        h.m_277053_(rules.m_46207_(GameRules.f_46125_),
            "бродячий торговец включён");
        h.m_277053_(rules.m_46207_(GameRules.f_46124_),
            "патрули разбойников включены");
        h.m_246336_(rules.m_46207_(GameRules.f_46154_),
            "рейды разбойников включены");
        h.m_177412_();
    }
}
