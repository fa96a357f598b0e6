/*
 * Game tests that drive the mod's player-body and squad systems directly through their static
 * entry points. They cover carrying a downed player, caging a carried player, crouched
 * back-strikes that stun, the player card's network round trip, downed pose sizes, deferred
 * passenger sync, squad orders against owner defence, target filtering, heal reputation, cadence
 * arithmetic, trade eligibility and dialogue choice. Most tests build fake players with player()
 * and mobs spawned into the test level, then check the result and either fail with a message or
 * succeed through the helper. Cleanup sits in finally blocks, where forget() undoes riding, drops
 * cached limb state and discards players, and mobs are discarded directly.
 */
package com.alvidor.gametest;

import com.alvidor.carry.CarrySystem;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.player.DownedPose;
import com.alvidor.combat.player.PlayerLimbState;
import com.alvidor.dialog.DialogTree;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.OwnerDefenceTargetGoal;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.network.PlayerCardPacket;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.PlayerSkillState;
import com.alvidor.skills.SkillXpHandler;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.SquadOrder;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Игровые тесты тела игрока: переноска лежачего, клетка, оглушение со спины, карточка игрока,
 * а также приказы отряда, награда за лечение, торговля и реплики.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class MultiplayerBodyGameTest {

    /**
     * Name of the structure template that every test in this class runs on; with template
     * prefixing turned off, the name is used as written.
     */
    private static final String PLATFORM = "gametest_platform";

    /**
     * Builds a fake server player in the test level under the given name and a fresh random UUID,
     * so per-UUID state such as limb data, squads or reputation never carries over between tests
     * or runs.
     */
    private static ServerPlayer player(GameTestHelper h, String name, BlockPos at) {
        ServerPlayer p = new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(), name));
        // Centres the player on the block (x + 0.5, z + 0.5) with yaw and pitch 0; the player is
        // not added to the level here, and only the squad-order test adds its owner explicitly.
        p.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0f, 0f);
        return p;
    }

    /** Валит игрока шоком. */
    private static void knockDown(ServerPlayer p) {
        // Reads the player's limb data, triggers a shock of 120 and writes the modified data back
        // with set, which is what makes the player count as downed for the carry checks.
        LimbHealthData limbs = PlayerLimbState.get(p);
        limbs.triggerShock(120);
        PlayerLimbState.set(p, limbs);
    }

    /** Снимает игроков с посадки, ссаживает их пассажиров, забывает состояние тела и убирает их. */
    private static void forget(ServerPlayer... players) {
        // Order matters per player: leave any vehicle, eject own passengers, then drop the cached
        // limb state by UUID and discard the entity, so no rider link or body state outlives the
        // fake player.
        for (ServerPlayer p : players) {
            if (p.m_20202_() != null) {
                p.m_8127_();
            }
            // Ejecting passengers covers the carrier side, where the carried body rides the
            // carrier.
            p.m_20197_().forEach(Entity::m_8127_);
            PlayerLimbState.evict(p.m_20148_());
            p.m_146870_();
        }
    }

    /** Лежачего игрока можно поднять, унести и положить обратно. */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "mpbody", m_177042_ = 60)
    public static void downedPlayerCanBeCarried(GameTestHelper h) {
        // Carrier and body stand on the same block, so distance cannot be the reason a carry is
        // refused.
        BlockPos at = h.m_177449_(new BlockPos(2, 2, 2));
        ServerPlayer carrier = player(h, "carrier", at);
        ServerPlayer body = player(h, "body", at);
        try {
            // Стоящего игрока поднимать нельзя.
            if (CarrySystem.canCarryPlayer(carrier, body)) {
                h.m_177284_("стоящего на ногах игрока взяли на закорки");
            }
            // After the standing check fails to carry, the same pair is knocked down and must now
            // pass; a diagnostic string is added to the failure message when it does not.
            knockDown(body);
            if (!CarrySystem.canCarryPlayer(carrier, body)) {
                h.m_177284_("лежачего игрока поднять нельзя: " + CarrySystem.diagnoseCarryFailure(carrier, body));
            }
            if (!CarrySystem.carryPlayer(carrier, body)) {
                h.m_177284_("подъём не состоялся: " + CarrySystem.diagnoseCarryFailure(carrier, body));
            }
            // A successful carry must seat the body as a passenger of the carrier, not merely
            // record it inside CarrySystem.
            if (body.m_20202_() != carrier) {
                h.m_177284_("тело не оказалось на носителе");
            }
            // И обратным билетом: носитель теперь знает, кого несёт, а тело — на чьей оно спине.
            if (CarrySystem.carriedByPlayer(carrier) != body) {
                h.m_177284_("носитель не знает, кого несёт");
            }
            // Dropping must dismount the body, so its vehicle has to be null afterwards.
            CarrySystem.dropCarriedPlayer(carrier);
            if (body.m_20202_() != null) {
                h.m_177284_("тело осталось на плече после того, как его положили");
            }
            h.m_177412_();
        } finally {
            // Runs even when a check fails, so the pair is dismounted and discarded either way.
            forget(carrier, body);
        }
    }

    /** Один удар игрока по игроку, пропущенный через обработчик опыта навыков. */
    private static void sneakStrike(ServerPlayer striker, ServerPlayer victim) {
        // Удар наносится из присева.
        striker.m_20260_(true);
        // The hurt event is handed straight to the skill XP handler instead of being posted on the
        // event bus, so only that handler reacts; it is built with a player-attack damage source
        // from the striker and an amount of 1.0.
        SkillXpHandler.onPlayerHurt(new LivingHurtEvent(victim, victim.m_269291_()
                .m_269075_(striker), 1.0f));
    }

    /** Удары со спины в приседе рано или поздно оглушают игрока. */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "mpbody", m_177042_ = 60)
    public static void strikeFromBehindStunsPlayer(GameTestHelper h) {
        BlockPos at = h.m_177449_(new BlockPos(2, 2, 2));
        ServerPlayer victim = player(h, "victim", at);
        // The striker stands two blocks along positive z from the victim.
        ServerPlayer striker = player(h, "striker", at.m_7918_(0, 0, 2));
        try {
            // Assassination at 100 gives the stun roll the best chance the skill allows, which
            // keeps 20 attempts enough for a random outcome.
            PlayerSkillState.setLevel(striker, KenshiSkill.ASSASSINATION, 100);
            // Жертва смотрит строго от нападающего.
            Vec3 away = victim.m_20182_().m_82546_(striker.m_20182_()).m_82541_();
            // Minecraft yaw 0 faces positive z, and atan2(-x, z) in degrees turns a direction into
            // that yaw. Here away is (0, 0, -1), giving about ±180 degrees, so the victim faces
            // negative z with the striker directly behind.
            victim.m_146922_((float) Math.toDegrees(Math.atan2(-away.f_82479_, away.f_82481_)));
            victim.m_146926_(0f);

            boolean stunned = false;
            // Оглушение случайно, поэтому ударов несколько.
            for (int i = 0; i < 20 && !stunned; i++) {
                sneakStrike(striker, victim);
                stunned = PlayerLimbState.get(victim).isShocked();
            }
            if (!stunned) {
                h.m_177284_("двадцать ударов со спины в приседе — игрок не оглушён ни разу");
            }
            h.m_177412_();
        } finally {
            forget(victim, striker);
        }
    }

    /** Игрока, который смотрит на бьющего, такими ударами не оглушить. */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "mpbody", m_177042_ = 60)
    public static void facingVictimIsNotStunned(GameTestHelper h) {
        BlockPos at = h.m_177449_(new BlockPos(2, 2, 2));
        ServerPlayer victim = player(h, "victim_facing", at);
        ServerPlayer striker = player(h, "striker_seen", at.m_7918_(0, 0, 2));
        try {
            // Same skill level as the back-strike test, so the only difference between the two
            // tests is which way the victim faces.
            PlayerSkillState.setLevel(striker, KenshiSkill.ASSASSINATION, 100);
            // The direction now points from victim to striker, (0, 0, 1), and atan2(-0, 1) gives
            // yaw 0, so the victim looks straight at the striker.
            Vec3 to = striker.m_20182_().m_82546_(victim.m_20182_()).m_82541_();
            victim.m_146922_((float) Math.toDegrees(Math.atan2(-to.f_82479_, to.f_82481_)));
            victim.m_146926_(0f);
            // All 20 strikes run, and any one that leaves the victim shocked fails the test.
            for (int i = 0; i < 20; i++) {
                sneakStrike(striker, victim);
                if (PlayerLimbState.get(victim).isShocked()) {
                    h.m_177284_("оглушили того, кто смотрит прямо на бьющего");
                }
            }
            h.m_177412_();
        } finally {
            forget(victim, striker);
        }
    }

    /**
     * Унесённого игрока можно посадить в клетку, и с плеча носителя он при этом снимается.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "mpbody", m_177042_ = 60)
    public static void carriedPlayerGoesIntoCage(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        // Клетка в два блока высотой: нижняя и верхняя половины.
        BlockPos lower = h.m_177449_(new BlockPos(3, 2, 3));
        // The players stand beside the cage block rather than inside it.
        BlockPos at = h.m_177449_(new BlockPos(2, 2, 2));
        ServerPlayer jailer = player(h, "jailer", at);
        ServerPlayer captive = player(h, "captive", at);
        try {
            var cage = (com.alvidor.block.cage.CageBlock) com.alvidor.block.KenshiBlocks.CAGE.get();
            BlockState lowerState = cage.m_49966_();
            // Both halves are placed with flag 3, which updates neighbours and sends the change to
            // clients; the upper half is the same default state with its half property set to
            // UPPER.
            level.m_7731_(lower, lowerState, 3);
            level.m_7731_(lower.m_7494_(), lowerState.m_61124_(
                    net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61401_,
                    net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER), 3);
            // The block entity is read from the lower half, which is where the prisoner UUID is
            // checked later.
            if (!(level.m_7702_(lower) instanceof com.alvidor.block.cage.CageBlockEntity be)) {
                h.m_177284_("клетка не встала");
                return;
            }

            // The captive must be downed and then carried before the cage interaction, because the
            // test expects the cage to take the player from the jailer's shoulder.
            knockDown(captive);
            if (!CarrySystem.carryPlayer(jailer, captive)) {
                h.m_177284_("пленника не удалось поднять");
            }

            // A simulated click on the centre of the lower half from above, used by the jailer
            // with the main hand, is what should move the carried captive into the cage.
            net.minecraft.world.phys.BlockHitResult hit = new net.minecraft.world.phys.BlockHitResult(
                    Vec3.m_82512_(lower), net.minecraft.core.Direction.UP, lower, false);
            level.m_8055_(lower).m_60664_(level, jailer, InteractionHand.MAIN_HAND, hit);

            if (!captive.m_20148_().equals(be.prisonerUuid())) {
                h.m_177284_("игрок не оказался пленником клетки");
            }
            // Once caged, the captive must no longer be registered as carried by the jailer.
            if (CarrySystem.carriedByPlayer(jailer) != null) {
                h.m_177284_("пленник сидит в клетке и одновременно висит на плече");
            }
            h.m_177412_();
        } finally {
            // Both cage halves are removed without the moving flag before the players are cleaned
            // up, so the platform is empty for later tests.
            level.m_7471_(lower.m_7494_(), false);
            level.m_7471_(lower, false);
            forget(jailer, captive);
        }
    }

    /**
     * Карточка игрока проходит кодирование и декодирование без потерь: тот же игрок,
     * все навыки панели и состояние тела.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "mpbody", m_177042_ = 60)
    public static void playerCardSurvivesTheWire(GameTestHelper h) {
        BlockPos at = h.m_177449_(new BlockPos(2, 2, 2));
        ServerPlayer target = player(h, "card_target", at);
        try {
            // Melee attack is set to 42 so the decoded card can be checked for that exact value.
            PlayerSkillState.setLevel(target, KenshiSkill.MELEE_ATTACK, 42);

            LimbHealthData limbs = PlayerLimbState.get(target);
            // The later check reads cut damage on the right arm, so this damage must be stored as
            // a cut for the round trip to pass.
            limbs.damageLimb(LimbType.RIGHT_ARM, 17.0f, true);
            PlayerLimbState.set(target, limbs);

            PlayerCardPacket card = PlayerCardPacket.of(target);
            // The card is encoded into a fresh unpooled buffer and decoded from the same buffer,
            // so the check sees exactly what the wire format keeps.
            var buf = new net.minecraft.network.FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
            PlayerCardPacket.encode(card, buf);
            PlayerCardPacket back = PlayerCardPacket.decode(buf);

            if (!back.target().equals(target.m_20148_())) {
                h.m_177284_("карточка пришла не от того игрока");
            }
            // The decoded skill array must match the skill panel's length, since the loop below
            // maps array positions to FULL positions.
            if (back.skills().length != com.alvidor.skills.SkillPanels.FULL.length) {
                h.m_177284_("навыков в карточке " + back.skills().length + ", а панель ждёт "
                        + com.alvidor.skills.SkillPanels.FULL.length);
            }
            // Stays at -1 when melee attack is not on the panel, which then fails the value check
            // below.
            int ma = -1;
            for (int i = 0; i < com.alvidor.skills.SkillPanels.FULL.length; i++) {
                if (com.alvidor.skills.SkillPanels.FULL[i]
                        == com.alvidor.skills.KenshiSkill.MELEE_ATTACK) {
                    ma = back.skills()[i];
                }
            }
            if (ma != 42) {
                h.m_177284_("уровень Атаки в карточке " + ma + " вместо 42");
            }
            if (back.limbs() == null) {
                h.m_177284_("состояние тела в карточку не попало");
            }
            // The limb data comes back as NBT and is rebuilt with fromNbt to read the right arm's
            // cut damage.
            LimbHealthData restored = LimbHealthData.fromNbt(back.limbs());
            if (restored.getCutDamage(LimbType.RIGHT_ARM) <= 0) {
                h.m_177284_("рана правой руки по дороге потерялась");
            }
            h.m_177412_();
        } finally {
            forget(target);
        }
    }

    /**
     * Размеры лежачих поз берутся из одного места, {@link DownedPose}: оглушённый ниже ползущего,
     * глаза внутри коробки, а стоящему размер не подменяется.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "mpbody", m_177042_ = 20)
    public static void downedSizesComeFromOneSource(GameTestHelper h) {
        // The first flag selects the knocked-out pose and the second selects the crawling pose.
        EntityDimensions ko = DownedPose.sizeFor(true, false);
        EntityDimensions prone = DownedPose.sizeFor(false, true);
        if (ko == null || prone == null) {
            h.m_177284_("лежачие размеры не заданы");
        }
        // A box at least 0.6 high is not treated as lying down.
        if (ko.f_20378_ >= 0.6f) {
            h.m_177284_("коробка лежащего высотой " + ko.f_20378_ + " — это не лежащий");
        }
        if (prone.f_20378_ <= ko.f_20378_) {
            h.m_177284_("ползущий не может быть ниже лежащего плашмя");
        }
        // With neither flag set, no size should be returned, so a standing player keeps the normal
        // box.
        if (DownedPose.sizeFor(false, false) != null) {
            h.m_177284_("игроку на ногах подменяют коробку");
        }
        // The eye height for the knocked-out pose must sit below the top of its own box.
        if (DownedPose.eyeFor(true) >= ko.f_20378_) {
            h.m_177284_("глаза лежащего выше его же коробки");
        }
        h.m_177412_();
    }

    /**
     * Состав пассажиров рассылается не в том же тике, а позже, когда посадка уже применена.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "mpbody", m_177042_ = 80)
    public static void passengerSyncIsDeferredToNextTick(GameTestHelper h) {
        BlockPos at = h.m_177449_(new BlockPos(2, 2, 2));
        ServerPlayer carrier = player(h, "defer_carrier", at);

        // SYNC_COUNT is read before and after scheduling; any change during the same call means
        // the sync ran immediately.
        int before = CarrySystem.SYNC_COUNT.get();
        CarrySystem.syncPassengersNextTick(carrier);
        if (CarrySystem.SYNC_COUNT.get() != before) {
            // This test has no finally block, so each exit path calls forget() itself before
            // failing or succeeding.
            forget(carrier);
            h.m_177284_("состав пассажиров разослан в том же тике — пакет уйдёт со старой ношей");
            return;
        }
        // Two ticks later the counter must have grown, which shows the scheduled sync actually ran
        // on a later tick.
        h.m_177306_(2L, () -> {
            int after = CarrySystem.SYNC_COUNT.get();
            forget(carrier);
            if (after <= before) {
                h.m_177284_("отложенная рассылка состава так и не случилась");
            } else {
                h.m_177412_();
            }
        });
    }

    /** Боец нового отряда игрока с заданной стойкой. */
    private static KenshiMobBase squadFighter(GameTestHelper h, ServerPlayer owner,
                                              com.alvidor.squad.SquadOrder.Stance stance) {
        // Spawns a human mob on block (4, 2, 4), finalises its spawn as a command spawn and adds
        // it to the level before wiring it into a new squad.
        ServerLevel level = h.m_177100_();
        com.alvidor.entity.HumanEntity mob = (com.alvidor.entity.HumanEntity)
                com.alvidor.entity.KenshiEntities.HUMAN.get().m_20615_(level);
        BlockPos at = h.m_177449_(new BlockPos(4, 2, 4));
        mob.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0f, 0f);
        mob.m_6518_(level, level.m_6436_(at),
                net.minecraft.world.entity.MobSpawnType.COMMAND, null, null);
        level.m_7967_(mob);

        com.alvidor.squad.Squad squad = new com.alvidor.squad.Squad(UUID.randomUUID(), "gt_orders");
        // The stance is applied around the owner's x and z with radius 0.0, and the squad's
        // current follow style is kept.
        squad.getOrder().applyStance(stance, squad.getOrder().getFollowStyle(),
                owner.m_20185_(), owner.m_20189_(), 0.0);
        // The link is recorded on both sides: the squad lists the mob, the squad is registered
        // under the owner's UUID, and the mob stores its owner and squad id. The order lookup in
        // the stop test relies on both.
        squad.getMembers().add(mob.m_20148_());
        com.alvidor.squad.PlayerSquadData.get(level).addSquad(owner.m_20148_(), squad);
        mob.setOwnerUUID(owner.m_20148_());
        mob.setSquadId(squad.getId());
        return mob;
    }

    /**
     * В стойке «В атаку» боец вступается за хозяина, а после «Прекратить» — уже нет,
     * даже если хозяина недавно ударили.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "mpbody", m_177042_ = 60)
    public static void stopOrderOverridesOwnerDefence(GameTestHelper h) {
        BlockPos at = h.m_177449_(new BlockPos(2, 2, 2));
        ServerPlayer owner = player(h, "order_owner", at);
        // Unlike the other tests, this owner is also added to the level.
        h.m_177100_().m_7967_(owner);

        com.alvidor.entity.HumanEntity attacker = (com.alvidor.entity.HumanEntity)
                com.alvidor.entity.KenshiEntities.HUMAN.get().m_20615_(h.m_177100_());
        KenshiMobBase fighter = squadFighter(h, owner,
                com.alvidor.squad.SquadOrder.Stance.ATTACK_ENEMIES);
        try {
            BlockPos foeAt = h.m_177449_(new BlockPos(5, 2, 5));
            attacker.m_7678_(foeAt.m_123341_() + 0.5, foeAt.m_123342_(), foeAt.m_123343_() + 0.5, 0f, 0f);
            attacker.m_6518_(h.m_177100_(), h.m_177100_().m_6436_(foeAt),
                    net.minecraft.world.entity.MobSpawnType.COMMAND, null, null);
            // The attacker belongs to the dust bandits faction and is spawned on block (5, 2, 5),
            // away from the owner and the fighter.
            attacker.setFactionId(FactionId.DUST_BANDITS);
            h.m_177100_().m_7967_(attacker);
            // Records the bandit as the mob that last hurt the owner, which is the trigger the
            // owner-defence goal checks.
            owner.m_21335_(attacker);

            OwnerDefenceTargetGoal goal = new OwnerDefenceTargetGoal(fighter);
            // Baseline check: under the attack stance the goal must be usable, otherwise the later
            // negative check would prove nothing.
            if (!goal.m_8036_()) {
                h.m_177284_("в приказе «В атаку» боец не вступился за хозяина — стенд ничего не мерит");
            }

            // Отряду бойца отдаётся приказ «Прекратить».
            PlayerSquadData psd = PlayerSquadData.get(h.m_177100_());
            // The squad is found again through the owner's UUID and the fighter's stored squad id;
            // orElseThrow ends the test with an exception if the fighter has no squad.
            Squad squad = psd.findSquad(owner.m_20148_(), fighter.getSquadId().orElseThrow());
            squad.getOrder().applyStance(SquadOrder.Stance.HOLD_FIRE, squad.getOrder().getFollowStyle(),
                    owner.m_20185_(), owner.m_20189_(), 0.0);
            // Both the fighter's own order check and the goal must refuse to fight once the stance
            // becomes hold fire, even though the owner's last attacker is still set.
            if (fighter.ordersAllowFighting()) {
                h.m_177284_("приказ «Прекратить» не запретил драку");
            }
            // The same goal instance is checked again, so nothing but the order changed between
            // the two calls.
            if (goal.m_8036_()) {
                h.m_177284_("после «Прекратить» боец снова лезет в драку из-за старого удара хозяина");
            }
            h.m_177412_();
        } finally {
            fighter.m_146870_();
            attacker.m_146870_();
            forget(owner);
        }
    }

    /**
     * Свободный враг годится в цели, а пленник в клетке отвергается сразу.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "mpbody", m_177042_ = 60)
    public static void unusableCandidateIsRejectedUpfront(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        BlockPos at = h.m_177449_(new BlockPos(2, 2, 2));
        ServerPlayer owner = player(h, "pick_owner", at);
        KenshiMobBase fighter = squadFighter(h, owner,
                com.alvidor.squad.SquadOrder.Stance.ATTACK_ENEMIES);

        com.alvidor.entity.HumanEntity free = (com.alvidor.entity.HumanEntity)
                com.alvidor.entity.KenshiEntities.HUMAN.get().m_20615_(level);
        com.alvidor.entity.HumanEntity caged = (com.alvidor.entity.HumanEntity)
                com.alvidor.entity.KenshiEntities.HUMAN.get().m_20615_(level);
        try {
            // Both candidates spawn on the same block in the same hostile faction, so imprisonment
            // is the only difference between them.
            for (KenshiMobBase mob : new KenshiMobBase[] {free, caged}) {
                BlockPos p = h.m_177449_(new BlockPos(5, 2, 5));
                mob.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, 0f, 0f);
                mob.m_6518_(level, level.m_6436_(p),
                        net.minecraft.world.entity.MobSpawnType.COMMAND, null, null);
                mob.setFactionId(FactionId.DUST_BANDITS);
                level.m_7967_(mob);
            }
            caged.setImprisoned(true);

            // The free target must be accepted first; otherwise rejecting the caged one would
            // prove nothing.
            if (!fighter.acceptsTarget(free)) {
                h.m_177284_("свободный враг отвергнут — стенд ничего не мерит");
            }
            if (fighter.acceptsTarget(caged)) {
                h.m_177284_("пленник в клетке считается годной целью");
            }
            h.m_177412_();
        } finally {
            fighter.m_146870_();
            free.m_146870_();
            caged.m_146870_();
            forget(owner);
        }
    }

    /**
     * Награда за лечение: ничего за малое лечение, не больше предела с одного пациента за сутки
     * и ничего за лечение ран, нанесённых самим медиком.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "mpbody", m_177042_ = 60)
    public static void healRewardIsCappedAndHonest(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        BlockPos at = h.m_177449_(new BlockPos(2, 2, 2));
        ServerPlayer medic = player(h, "medic", at);
        com.alvidor.entity.HumanEntity patient = (com.alvidor.entity.HumanEntity)
                com.alvidor.entity.KenshiEntities.HUMAN.get().m_20615_(level);
        FactionManager fm = FactionManager.get(level);
        try {
            // The patient stands one block along x from the medic and belongs to the holy nation
            // faction, whose reputation is measured.
            patient.m_7678_(at.m_123341_() + 1.5, at.m_123342_(), at.m_123343_() + 0.5, 0f, 0f);
            patient.m_6518_(level, level.m_6436_(at),
                    net.minecraft.world.entity.MobSpawnType.COMMAND, null, null);
            patient.setFactionId(FactionId.HOLY_NATION);
            level.m_7967_(patient);

            int before = fm.getPlayerReputation(medic.m_20148_(), FactionId.HOLY_NATION);
            // An amount of 5 must not change reputation at all.
            com.alvidor.combat.HealReward.award(medic, patient, 5f);
            if (fm.getPlayerReputation(medic.m_20148_(), FactionId.HOLY_NATION) != before) {
                h.m_177284_("репутация начислена за четверть порога — награда всё ещё «за нажатие»");
            }

            // A large amount of 180 exceeds the limit, so the total gain against the starting
            // value, covering both awards, must equal exactly 4, the per-patient daily cap.
            com.alvidor.combat.HealReward.award(medic, patient, 180f);
            int gained = fm.getPlayerReputation(medic.m_20148_(), FactionId.HOLY_NATION) - before;
            if (gained != 4) {
                h.m_177284_("за одного пациента за сутки начислено " + gained + " вместо предела 4");
            }

            // A second patient of the same faction is used for the self-inflicted case, so the cap
            // already reached on the first patient cannot hide the result.
            com.alvidor.entity.HumanEntity victim = (com.alvidor.entity.HumanEntity)
                    com.alvidor.entity.KenshiEntities.HUMAN.get().m_20615_(level);
            victim.m_7678_(at.m_123341_() + 2.5, at.m_123342_(), at.m_123343_() + 0.5, 0f, 0f);
            victim.m_6518_(level, level.m_6436_(at),
                    net.minecraft.world.entity.MobSpawnType.COMMAND, null, null);
            victim.setFactionId(FactionId.HOLY_NATION);
            level.m_7967_(victim);

            // The baseline is read again because the earlier awards already raised reputation.
            int beforeOwn = fm.getPlayerReputation(medic.m_20148_(), FactionId.HOLY_NATION);
            // Раны этому пациенту нанёс сам медик.
            com.alvidor.combat.HealReward.noteHurtBy(victim, medic);
            com.alvidor.combat.HealReward.award(medic, victim, 60f);
            if (fm.getPlayerReputation(medic.m_20148_(), FactionId.HOLY_NATION) != beforeOwn) {
                h.m_177284_("заплатили за лечение ран, которые сам же и нанёс");
            }
            // The second patient is discarded here because the finally block only removes the
            // first patient and the medic.
            victim.m_146870_();

            h.m_177412_();
        } finally {
            patient.m_146870_();
            forget(medic);
        }
    }

    /**
     * Срабатывание раз в пять интервалов даёт одно и то же число срабатываний
     * при любом сдвиге времени мира.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "mpbody", m_177042_ = 20)
    public static void serviceCadenceDoesNotDependOnWorldTime(GameTestHelper h) {
        // Pure arithmetic check with no world involved: for every offset from 0 to 19, ten calls
        // spaced 20 ticks apart must fire exactly twice.
        final int everyTicks = 20;
        for (int worldTime = 0; worldTime < everyTicks; worldTime++) {
            int hits = 0;
            for (int tick = 0; tick < 10; tick++) {
                // Since the offset is under 20, cyclic / 20 equals tick, so hits occur at ticks 0
                // and 5. For example, offset 7 with tick 5 gives 107 / 20 = 5, and 5 % 5 = 0.
                long cyclic = worldTime + (long) tick * everyTicks;
                if ((cyclic / everyTicks) % 5L == 0L) {
                    hits++;
                }
            }
            if (hits != 2) {
                h.m_177284_("при сдвиге " + worldTime + " система сработала " + hits
                        + " раз из 10 вызовов вместо 2");
            }
        }
        h.m_177412_();
    }

    /**
     * С бродячим ульем торговать можно, с бандитом и с нанятым ульевым бойцом — нельзя.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "mpbody", m_177042_ = 60)
    public static void wanderingHiveActuallyTrades(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        BlockPos at = h.m_177449_(new BlockPos(2, 2, 2));
        // Creates a mob through the command mob-type registry with the type name "hive"; factions
        // are assigned after both mobs spawn.
        KenshiMobBase hive = com.alvidor.command.MobTypes.create(level, "hive");
        com.alvidor.entity.HumanEntity human = (com.alvidor.entity.HumanEntity)
                com.alvidor.entity.KenshiEntities.HUMAN.get().m_20615_(level);
        try {
            for (KenshiMobBase m : new KenshiMobBase[] {hive, human}) {
                m.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0f, 0f);
                m.m_6518_(level, level.m_6436_(at),
                        net.minecraft.world.entity.MobSpawnType.COMMAND, null, null);
                level.m_7967_(m);
            }
            hive.setFactionId(FactionId.HIVE_SWARM);
            human.setFactionId(FactionId.DUST_BANDITS);

            // Trade eligibility is checked three ways: the unowned hive mob must pass, the bandit
            // human must fail, and the same hive mob must fail once it has an owner.
            if (!com.alvidor.city.ShopTrade.canTradeWith(hive)) {
                h.m_177284_("с бродячим ульем по-прежнему нельзя торговать");
            }
            if (com.alvidor.city.ShopTrade.canTradeWith(human)) {
                h.m_177284_("торговать можно с кем попало — контроль не держит");
            }
            // Нанятый улей торговать не должен.
            hive.setOwnerUUID(UUID.randomUUID());
            if (com.alvidor.city.ShopTrade.canTradeWith(hive)) {
                h.m_177284_("нанятый ульевой боец торгует как лавка");
            }
            h.m_177412_();
        } finally {
            hive.m_146870_();
            human.m_146870_();
        }
    }

    /**
     * Скелет в скелетской фракции получает реплики скелетов, а человек в той же фракции — нет.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "mpbody", m_177042_ = 60)
    public static void linesMatchTheBody(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        BlockPos at = h.m_177449_(new BlockPos(2, 2, 2));
        com.alvidor.entity.HumanEntity human = (com.alvidor.entity.HumanEntity)
                com.alvidor.entity.KenshiEntities.HUMAN.get().m_20615_(level);
        // Creates a mob through the command mob-type registry with the type name "sk".
        KenshiMobBase skeleton = com.alvidor.command.MobTypes.create(level, "sk");
        try {
            for (KenshiMobBase m : new KenshiMobBase[] {human, skeleton}) {
                m.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0f, 0f);
                m.m_6518_(level, level.m_6436_(at),
                        net.minecraft.world.entity.MobSpawnType.COMMAND, null, null);
                level.m_7967_(m);
                // The faction is set after each mob is added, so both bodies share the skeleton
                // knights faction.
                m.setFactionId(FactionId.SKELETON_KNIGHTS);
            }

            // The faction's generic dialogue tree is the reference, and the comparison is by
            // identity.
            DialogTree robotTree = com.alvidor.dialog.GenericDialogs.forFaction(FactionId.SKELETON_KNIGHTS);
            // Baseline: the skeleton must get that exact tree, otherwise the human check below
            // would prove nothing.
            if (com.alvidor.dialog.GenericDialogs.forCitizen(skeleton) != robotTree) {
                h.m_177284_("скелет в скелетской фракции потерял свои же реплики — стенд не мерит");
            }
            // The human in the same faction must get a different tree, so the choice depends on
            // the body and not only on the faction.
            if (com.alvidor.dialog.GenericDialogs.forCitizen(human) == robotTree) {
                h.m_177284_("человек говорит машинными репликами скелетов");
            }
            h.m_177412_();
        } finally {
            human.m_146870_();
            skeleton.m_146870_();
        }
    }
}
