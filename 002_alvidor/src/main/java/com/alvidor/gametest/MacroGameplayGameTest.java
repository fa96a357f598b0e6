/*
 * Registers three long-running gameplay scenarios that the test framework runs on a shared
 * platform structure. Each scenario schedules actions and assertions at fixed ticks and finishes
 * with a success call. The squad scenario changes orders while the commander moves. The prisoner
 * scenario carries a downed player to a locked cage and uses the cage. The battle scenario pits
 * two armed groups against each other and then orders a stop. Spawned entities, placed blocks and
 * the registered squad are recorded in static fields so that the sweep can remove them at the
 * start and end of a scenario.
 */
package com.alvidor.gametest;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.block.cage.CageBlock;
import com.alvidor.block.cage.CageBlockEntity;
import com.alvidor.carry.CarrySystem;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.player.PlayerLimbState;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.HuntMemory;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.item.KenshiItems;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.SquadOrder;
import com.alvidor.squad.network.SquadStancePacket;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestGenerator;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;

/**
 * Макро-сценарии: переход отряда по местности со сменой приказов, перенос лежащего
 * игрока на плече к клетке и заключение в неё, бой двух вооружённых групп с
 * последующим приказом HOLD_FIRE. Запускаются только при -Dalvidor.macroTests=true,
 * набор можно сузить через -Dalvidor.macroOnly.
 */
@GameTestHolder("alvidor")
public final class MacroGameplayGameTest {

    private static final String PLATFORM = "alvidor:gametest_platform";
    /**
     * Entities spawned by the current scenario. This list is static, so anything left by a
     * scenario that failed before its final sweep is removed by the next scenario's opening sweep.
     */
    private static final List<Entity> LEFT = new ArrayList<>();
    /**
     * Blocks placed by the current scenario. The sweep removes them in the order they were added.
     */
    private static final List<BlockPos> LEFT_BLOCKS = new ArrayList<>();

    /**
     * Owner and squad id of the squad registered by the current scenario. The sweep removes that
     * squad only when both are set.
     */
    private static UUID leftOwner;
    private static UUID leftSquad;

    @GameTestGenerator
    public static Collection<TestFunction> scenarios() {
        List<TestFunction> out = new ArrayList<>();
        if (!Boolean.getBoolean("alvidor.macroTests")) return out;
        // The filter is a comma-separated list of short names, such as "orders,battle". An empty
        // value keeps every scenario.
        String only = System.getProperty("alvidor.macroOnly", "");
        add(out, only, "orders", 520, MacroGameplayGameTest::squadCrossesGroundAndSurvivesOrderChanges);
        add(out, only, "prisoner", 240, MacroGameplayGameTest::playerIsCarriedAcrossWorldAndCaged);
        add(out, only, "battle", 700, MacroGameplayGameTest::squadBattleObeysStopOrder);
        return out;
    }

    private static void add(List<TestFunction> out, String only, String name,
                            int timeout, Consumer<GameTestHelper> body) {
        // The check uses exact matches after a plain split, with no trimming. For "orders,
        // prisoner", the second token is " prisoner", so that scenario is left out.
        if (!only.isEmpty() && !Arrays.asList(only.split(",")).contains(name)) return;
        // The batch is "macro_" plus the name and the test name is "macro_gameplay." plus the
        // name. Every scenario uses the same platform structure, zero setup ticks and is marked
        // required.
        out.add(new TestFunction("macro_" + name, "macro_gameplay." + name, PLATFORM,
                timeout, 0L, true, body));
    }

    private static void sweep(ServerLevel level) {
        // Only entities that are still alive are discarded. Dead ones are just dropped from the
        // list.
        for (Entity e : LEFT) if (e.m_6084_()) e.m_146870_();
        LEFT.clear();
        for (BlockPos p : LEFT_BLOCKS) level.m_7471_(p, false);
        LEFT_BLOCKS.clear();
        // The leftover squad id is removed from the squad data only when a scenario set both the
        // owner and the squad. The fields are cleared either way.
        if (leftOwner != null && leftSquad != null) {
            PlayerSquadData.get(level).removeSquad(leftOwner, leftSquad);
        }
        leftOwner = null;
        leftSquad = null;
    }

    private static KenshiMobBase fighter(ServerLevel level, BlockPos at, UUID owner, UUID squad) {
        // Creation can return null, and this helper turns that into an exception instead of a null
        // mob.
        KenshiMobBase mob = KenshiEntities.HUMAN.get().m_20615_(level);
        if (mob == null) throw new IllegalStateException("не удалось создать бойца");
        // Places the mob at the centre of the block column, so for at=(3,2,5) the mob stands at
        // (3.5, 2, 5.5).
        mob.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0.0f, 0.0f);
        mob.m_6518_(level, level.m_6436_(at), MobSpawnType.COMMAND, null, null);
        // Owner, squad and PLAYER faction are set before the mob is added to the level. Callers
        // can still change the faction afterwards, as the battle scenario does.
        mob.setOwnerUUID(owner);
        mob.setSquadId(squad);
        mob.setFactionId(FactionId.PLAYER);
        level.m_7967_(mob);
        LEFT.add(mob);
        return mob;
    }

    private static void squadCrossesGroundAndSurvivesOrderChanges(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        // The opening sweep clears anything a previous scenario left behind.
        sweep(level);

        BlockPos start = h.m_177449_(new BlockPos(2, 2, 2));
        ServerPlayer owner = new FakePlayer(
                level, new GameProfile(UUID.randomUUID(), "macro_commander"));
        owner.m_7678_(start.m_123341_() + 0.5, start.m_123342_(), start.m_123343_() + 0.5, 0.0f, 0.0f);
        level.m_7967_(owner);
        LEFT.add(owner);

        UUID squadId = UUID.randomUUID();
        // Recording these before any assertion means a failure still lets the next sweep remove
        // the squad.
        leftOwner = owner.m_20148_();
        leftSquad = squadId;
        Squad squad = new Squad(squadId, "macro_orders");
        PlayerSquadData.get(level).addSquad(owner.m_20148_(), squad);
        List<KenshiMobBase> troops = new ArrayList<>();
        // Eight troops stand in a 4x2 block in front of the commander. Column i%4 and row 2+i/4
        // give i=5 an offset of (1,0,3).
        for (int i = 0; i < 8; i++) {
            KenshiMobBase mob = fighter(level, start.m_7918_(i % 4, 0, 2 + i / 4),
                    owner.m_20148_(), squadId);
            squad.getMembers().add(mob.m_20148_());
            troops.add(mob);
        }

        // Командир уходит вперёд, а приказы меняются по пути; в конце отряд должен держаться рядом.
        squad.getOrder().applyStance(SquadOrder.Stance.DEFAULT, SquadOrder.FollowStyle.CARAVAN,
                owner.m_20185_(), owner.m_20189_(), 0.0);
        // At tick 60 the commander jumps 28 blocks along x and 8 along z, while the stance is
        // unchanged.
        h.m_177306_(60, () -> owner.m_7678_(owner.m_20185_() + 28.0D, owner.m_20186_(), owner.m_20189_() + 8.0D,
                0.0f, 0.0f));
        // At ticks 180 and 240 the stance is reapplied around the commander's current position,
        // first as LINE with CARAVAN and then as HUDDLE with LOOSE.
        h.m_177306_(180, () -> squad.getOrder().applyStance(SquadOrder.Stance.LINE,
                SquadOrder.FollowStyle.CARAVAN, owner.m_20185_(), owner.m_20189_(), 0.0));
        h.m_177306_(240, () -> squad.getOrder().applyStance(SquadOrder.Stance.HUDDLE,
                SquadOrder.FollowStyle.LOOSE, owner.m_20185_(), owner.m_20189_(), 0.0));
        h.m_177306_(300, () -> {
            squad.getOrder().applyStance(SquadOrder.Stance.ATTACK_ENEMIES,
                    SquadOrder.FollowStyle.CARAVAN, owner.m_20185_(), owner.m_20189_(), 0.0);
            // The second jump, at tick 300, leaves the commander (52, -4) from the start, about 52
            // blocks away. Troops that never moved would fail the 48-block check.
            owner.m_7678_(owner.m_20185_() + 24.0D, owner.m_20186_(), owner.m_20189_() - 12.0D, 0.0f, 0.0f);
        });

        h.m_177306_(460, () -> {
            // The check expects an ATTACK_ENEMIES stance to set movement back to FOLLOW and the
            // attack mode to ENEMIES.
            h.m_246336_(squad.getOrder().getMovementMode() == SquadOrder.MovementMode.FOLLOW,
                    "последний приказ не вернул FOLLOW");
            h.m_246336_(squad.getOrder().getAttackMode() == SquadOrder.AttackMode.ENEMIES,
                    "последний приказ потерял боевой режим");
            for (KenshiMobBase mob : troops) {
                h.m_246336_(mob.m_6084_(), "боец погиб/исчез во время мирного перехода");
                // The distance is compared squared, against 48*48 = 2304. The message shows the
                // rounded-down real distance.
                h.m_246336_(mob.m_20280_(owner) < 48.0D * 48.0D,
                        "боец отстал от командира на " + (int) Math.sqrt(mob.m_20280_(owner))
                                + " блоков");
            }
            sweep(level);
            h.m_177412_();
        });
    }

    private static void playerIsCarriedAcrossWorldAndCaged(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        sweep(level);
        BlockPos base = h.m_177449_(new BlockPos(2, 2, 2));
        // The height is fixed at y=100 instead of being taken from the platform. Only x and z come
        // from the structure position.
        BlockPos start = new BlockPos(base.m_123341_(), 100, base.m_123343_());
        ServerPlayer jailer = new FakePlayer(
                level, new GameProfile(UUID.randomUUID(), "macro_jailer"));
        ServerPlayer captive = new FakePlayer(
                level, new GameProfile(UUID.randomUUID(), "macro_captive"));
        jailer.m_7678_(start.m_123341_() + 0.5, start.m_123342_(), start.m_123343_() + 0.5, 0.0f, 0.0f);
        captive.m_7678_(start.m_123341_() + 1.5, start.m_123342_(), start.m_123343_() + 0.5, 0.0f, 0.0f);
        level.m_7967_(jailer);
        level.m_7967_(captive);
        LEFT.add(jailer);
        LEFT.add(captive);

        LimbHealthData limbs = PlayerLimbState.get(captive);
        // The shock of 400 puts the captive in the lying state that carrying requires. The changed
        // data is stored back with set before the carry attempt.
        limbs.triggerShock(400);
        PlayerLimbState.set(captive, limbs);
        h.m_246336_(CarrySystem.carryPlayer(jailer, captive),
                "лежащего второго игрока нельзя поднять");

        // The cage is placed 48 blocks along x and 12 along z from the start.
        BlockPos cagePos = start.m_7918_(48, 0, 12);
        CageBlock cage = KenshiBlocks.CAGE.get();
        level.m_7731_(cagePos, cage.m_49966_(), 3);
        // The upper half is placed by hand with the UPPER property, so the cage stands as two
        // blocks. Flag 3 is passed for both placements.
        level.m_7731_(cagePos.m_7494_(),
                cage.m_49966_().m_61124_(BlockStateProperties.f_61401_,
                        DoubleBlockHalf.UPPER), 3);
        // The upper half is recorded before the lower one, so the sweep clears the top first.
        LEFT_BLOCKS.add(cagePos.m_7494_());
        LEFT_BLOCKS.add(cagePos);
        CageBlockEntity preparedCage = (CageBlockEntity) level.m_7702_(cagePos);
        h.m_246336_(preparedCage != null, "клетка не создала block entity");
        // The cage is locked with a key before the carrier uses it.
        preparedCage.lockWith(new ItemStack(KenshiItems.KENSHI_KEY.get()));

        // Носитель сразу переносится к клетке вместе с пленником на плече.
        jailer.m_7678_(cagePos.m_123341_() - 0.5, cagePos.m_123342_(), cagePos.m_123343_() + 0.5, 0.0f, 0.0f);
        // Tick 80 checks that the passenger stayed mounted and came along within 3 blocks (9 is
        // the squared distance). It then uses the cage as the jailer would with a main-hand click
        // on the centre of its top face.
        h.m_177306_(80, () -> {
            h.m_246336_(captive.m_20202_() == jailer,
                    "пленник потерялся с плеча в дороге");
            h.m_246336_(captive.m_20280_(jailer) < 9.0D,
                    "пассажир не приехал вместе с носителем");
            h.m_246336_(level.m_7702_(cagePos) instanceof CageBlockEntity,
                    "клетка не создала block entity");
            CageBlockEntity be = (CageBlockEntity) level.m_7702_(cagePos);
            h.m_246336_(!be.isOccupied(), "новую клетку до посадки занял посторонний пленник");
            // Сажаем пленника обычным серверным использованием блока клетки (ПКМ).
            BlockHitResult hit = new BlockHitResult(
                    Vec3.m_82512_(cagePos), Direction.UP, cagePos, false);
            level.m_8055_(cagePos).m_60664_(level, jailer, InteractionHand.MAIN_HAND, hit);
        });

        // Tick 120 expects the captive's UUID to be the cage's prisoner and both carry links to be
        // cleared.
        h.m_177306_(120, () -> {
            CageBlockEntity be = (CageBlockEntity) level.m_7702_(cagePos);
            h.m_246336_(be != null && captive.m_20148_().equals(be.prisonerUuid()),
                    "привезённый игрок не записан пленником клетки");
            h.m_246336_(CarrySystem.carriedByPlayer(jailer) == null && captive.m_20202_() == null,
                    "игрок одновременно в клетке и на плече");
            // The captive's stored limb state is evicted before cleanup, so it does not outlive
            // the scenario.
            PlayerLimbState.evict(captive.m_20148_());
            sweep(level);
            h.m_177412_();
        });
    }

    private static void squadBattleObeysStopOrder(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        sweep(level);
        // A random owner UUID stands in for the commander. No player entity is spawned here, and
        // the squad is registered under that UUID.
        UUID owner = UUID.randomUUID();
        UUID squadId = UUID.randomUUID();
        leftOwner = owner;
        leftSquad = squadId;
        Squad squad = new Squad(squadId, "macro_battle");
        // The attack stance is set before the squad is registered and before any members exist.
        squad.getOrder().applyStance(SquadOrder.Stance.ATTACK_ENEMIES,
                SquadOrder.FollowStyle.CARAVAN, 0.0, 0.0, 0.0);
        PlayerSquadData.get(level).addSquad(owner, squad);

        List<KenshiMobBase> allies = new ArrayList<>();
        List<KenshiMobBase> enemies = new ArrayList<>();
        BlockPos base = h.m_177449_(new BlockPos(1, 2, 1));
        // Six allies stand in a 3x2 block at rows 0-1 and six enemies at rows 6-7. Ally i and
        // enemy i share a column and are 6 blocks apart.
        for (int i = 0; i < 6; i++) {
            KenshiMobBase ally = fighter(level, base.m_7918_(i % 3, 0, i / 3), owner, squadId);
            // This overrides the PLAYER faction that fighter assigned, so the enemy relation below
            // is checked between these two factions.
            ally.setFactionId(FactionId.SKELETON_KNIGHTS);
            ally.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
            squad.getMembers().add(ally.m_20148_());
            allies.add(ally);

            // Enemies are built here instead of through fighter, so they have no owner or squad.
            // They are still added to LEFT for the sweep.
            KenshiMobBase enemy = KenshiEntities.HUMAN.get().m_20615_(level);
            h.m_246336_(enemy != null, "не удалось создать противника");
            BlockPos ep = base.m_7918_(i % 3, 0, 6 + i / 3);
            enemy.m_7678_(ep.m_123341_() + 0.5, ep.m_123342_(), ep.m_123343_() + 0.5, 180.0f, 0.0f);
            enemy.m_6518_(level, level.m_6436_(ep), MobSpawnType.COMMAND, null, null);
            enemy.setFactionId(FactionId.DUST_BANDITS);
            enemy.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
            level.m_7967_(enemy);
            LEFT.add(enemy);
            enemies.add(enemy);
        }

        // Проверяем, что пары действительно враждуют, и сразу сводим их друг с другом.
        for (int i = 0; i < allies.size(); i++) {
            KenshiMobBase a = allies.get(i);
            KenshiMobBase e = enemies.get(i);
            h.m_246336_(FactionManager.get(level).getRelation(a.getFactionId(), e.getFactionId()) < 0,
                    "ПРЕДУСЛОВИЕ: стороны макро-боя не враждуют");
            h.m_246336_(a.acceptsTarget(e) && e.acceptsTarget(a),
                    "ПРЕДУСЛОВИЕ: одна из сторон отвергает живую цель");
            // Each pair gets the other as its target and records a sighting of it, so the fight
            // starts at once instead of waiting for detection.
            a.m_6710_(e); e.m_6710_(a);
            HuntMemory.saw(a, e); HuntMemory.saw(e, a);
        }
        // The baseline counts all twelve fighters while every one of them is alive.
        float initialCondition = (float) Stream.concat(allies.stream(), enemies.stream())
                .mapToDouble(MacroGameplayGameTest::combatCondition).sum();
        h.m_177306_(260, () -> {
            // Only fighters still alive are counted now, so a death also lowers the sum.
            float now = (float) Stream.concat(allies.stream(), enemies.stream())
                    .filter(LivingEntity::m_6084_)
                    .mapToDouble(MacroGameplayGameTest::combatCondition).sum();
            // Бой засчитан, если кто-то пал или суммарное состояние бойцов заметно упало.
            boolean down = Stream.concat(allies.stream(), enemies.stream())
                    .anyMatch(m -> !m.m_6084_() || m.isDown());
            // The scenario passes if any fighter died or is down, or if the total dropped by more
            // than 5 from the baseline.
            h.m_246336_(down || now < initialCondition - 5.0f,
                    "за 260 тиков две вооружённые группы не нанесли заметного урона");
            squad.getOrder().applyStance(SquadOrder.Stance.HOLD_FIRE,
                    SquadOrder.FollowStyle.CARAVAN, 0.0, 0.0, 0.0);
            // HOLD_FIRE is applied before the current fight is stopped.
            SquadStancePacket.stopCurrentFight(level, squad);
        });

        // Tick 340 gives 80 ticks after the stop order, then checks every ally still alive for a
        // ban on fighting and an empty target. Enemies are not checked.
        h.m_177306_(340, () -> {
            for (KenshiMobBase ally : allies) {
                if (!ally.m_6084_()) continue;
                h.m_246336_(!ally.ordersAllowFighting(),
                        "HOLD_FIRE не запретил бой участнику отряда");
                h.m_246336_(ally.m_5448_() == null,
                        "после приказа «Прекратить» у бойца осталась цель " + ally.m_5448_());
            }
            sweep(level);
            h.m_177412_();
        });
    }

    /**
     * Sums blood with the natural HP of every limb type. It is used as a single combat-damage
     * measure for the battle scenario.
     */
    private static double combatCondition(KenshiMobBase mob) {
        LimbHealthData limbs = mob.getLimbs();
        double total = limbs.getBlood();
        for (LimbType limb : LimbType.values()) total += limbs.getNaturalHp(limb);
        return total;
    }
}
