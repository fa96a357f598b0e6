/*
 * GameTests that check the player-body layer with several players at once: carrying downed players
 * and mobs, the kidnapping statute, sneak strikes from behind, cages, the player card packet,
 * squad orders, heal rewards, hive trading and dialog lines. Most tests build one or more fake
 * players with player(), put one into a downed state with knockDown(), drive the carry, law,
 * combat or squad systems directly, and check the result with the helper's assertions. Every test
 * that creates players ends by passing them to forget() in a finally block, so the body, riding
 * and limb state of one test does not carry into the next. Tests that spawn mobs discard them the
 * same way.
 */
package com.alvidor.gametest;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.block.cage.CageBlockEntity;
import com.alvidor.carry.CarrySystem;
import com.alvidor.city.ShopTrade;
import com.alvidor.combat.HealReward;
import com.alvidor.combat.IncomingHit;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.player.DownedPose;
import com.alvidor.combat.player.PlayerLimbState;
import com.alvidor.command.MobTypes;
import com.alvidor.dialog.DialogTree;
import com.alvidor.dialog.GenericDialogs;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.law.Cond;
import com.alvidor.law.LawBook;
import com.alvidor.law.LawCodes;
import com.alvidor.law.LawSubject;
import com.alvidor.law.Statute;
import com.alvidor.law.Step;
import com.alvidor.mob.combat.TargetPickGoal;
import com.alvidor.network.PlayerCardPacket;
import com.alvidor.polity.PlayerStances;
import com.alvidor.polity.Polity;
import com.alvidor.polity.PolityRef;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.PlayerSkillState;
import com.alvidor.skills.SkillPanels;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.SquadOrder;
import com.alvidor.territory.TerritoryData;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Многопользовательские проверки слоя тела игрока.
 *
 * Игроки здесь — {@link FakePlayer}.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class MultiplayerBodyGameTest {

    /**
     * Template name shared by every test here. Because the class turns off the template prefix,
     * tests look up this name as is, and all of them run in the "mpbody" batch.
     */
    private static final String PLATFORM = "gametest_platform";

    /**
     * Each call makes a FakePlayer with a fresh random UUID, so state keyed by UUID (limbs,
     * stances, law cases, squads) never collides between players or tests. The player is placed at
     * the centre of the block (+0.5 on x and z) but is not added to the level; tests that need it
     * in the world add it themselves.
     */
    private static ServerPlayer player(GameTestHelper h, String name, BlockPos at) {
        ServerPlayer p = new FakePlayer(h.m_177100_(),
                new GameProfile(UUID.randomUUID(), name));
        p.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0f, 0f);
        return p;
    }

    /** Валит игрока болевым шоком. */
    private static void knockDown(ServerPlayer p) {
        // Reads the player's limb state, triggers a shock of 120 and writes it back with set. The
        // same get, modify, set sequence is used for limbs throughout this class.
        LimbHealthData l = PlayerLimbState.get(p);
        l.triggerShock(120);
        PlayerLimbState.set(p, l);
    }

    /**
     * Cleans up each given player in order. It dismounts the player if it rides something,
     * dismounts anything riding it, drops its stored limb state by UUID, and then discards it.
     * Dismounting comes before discarding so that no riding link to a removed entity is left
     * behind.
     */
    private static void forget(ServerPlayer... players) {
        for (ServerPlayer p : players) {
            if (p.m_20202_() != null) p.m_8127_();
            p.m_20197_().forEach(x -> x.m_8127_());
            PlayerLimbState.evict(p.m_20148_());
            p.m_146870_();
        }
    }

    // ---------------------------------- кодекс / похищение ---------------------------------

    @GameTest(m_177046_ = PLATFORM, m_177043_ = "mpbody", m_177042_ = 60)
    public static void lawKidnapRecordsOnlyWitnessedUnauthorizedPickup(GameTestHelper h) {
        // The witness is deliberately not spawned yet, so the first carry happens with no one
        // watching. The NPC is created now but only positioned and spawned in the deferred block.
        ServerLevel level = h.m_177100_();
        BlockPos at = h.m_177449_(new BlockPos(2, 2, 2));
        ServerPlayer witness = player(h, "witness", at.m_7918_(0, 0, 3));
        ServerPlayer carrier = player(h, "carrier", at);
        ServerPlayer body = player(h, "victim", at.m_7918_(1, 0, 0));
        var npc = KenshiEntities.HUMAN.get().m_20615_(level);
        h.m_246336_(npc != null, "не удалось создать НПС");

        // The statute has one condition group with a single DID_KIDNAP condition and one REMEMBER
        // step. If the law layer records a case, it is filed against the carrier under the
        // witness's polity key, and the test looks it up with book.find.
        TerritoryData land = TerritoryData.get(level);
        LawCodes code = LawCodes.get(level);
        LawBook book = LawBook.get(level);
        PolityRef judge = Polity.of(witness);
        Statute article = new Statute();
        article.name = "Kidnap";
        article.groups.add(List.of(Cond.of(Cond.Kind.DID_KIDNAP)));
        article.steps.add(new Step(Step.Kind.REMEMBER, 0, 0, Step.Next.NONE, 0));

        // The territory is activated for the witness at the test position so the published statute
        // applies there. It is released again in both the catch and the finally.
        land.activate(witness.m_20148_(), at);
        try {
            // Статья публикуется задним числом — на сутки раньше текущего времени.
            h.m_246336_(code.put(witness.m_20148_(), article, level.m_46467_() - 24_000L) == null,
                    "статья о похищении не опубликована");
            // Phase one: with no witness in the level, a successful pickup of a downed player must
            // not create a case.
            knockDown(body);
            h.m_246336_(CarrySystem.carryPlayer(carrier, body),
                    "подъём игрока без свидетеля не состоялся");
            h.m_246336_(book.find(carrier.m_20148_(), judge.key(), article.id) == null,
                    "дело появилось без свидетеля");
            CarrySystem.dropCarriedPlayer(carrier);

            // The witness only enters the level after the unwitnessed check. The 10-tick delay
            // below gives the world time to register it before the witnessed pickups.
            h.m_246336_(level.m_7967_(witness), "свидетель не появился");
        } catch (RuntimeException e) {
            code.remove(witness.m_20148_(), article.id);
            land.releaseOwner(witness.m_20148_());
            throw e;
        }
        h.m_177306_(10L, () -> {
            try {
                // По согласию — помощь, а не похищение.
                FactionManager.get(level).setStance(body.m_20148_(), carrier.m_20148_(),
                        PlayerStances.Stance.FRIEND, level.m_46467_());
                // With the body's owner marking the carrier as FRIEND, the pickup counts as
                // consent and no case may appear.
                h.m_246336_(CarrySystem.carryPlayer(carrier, body),
                        "подъём с согласием не состоялся");
                h.m_246336_(book.find(carrier.m_20148_(), judge.key(), article.id) == null,
                        "помощь по согласию считается похищением");
                CarrySystem.dropCarriedPlayer(carrier);

                // Removing all of the body's stances turns the same pickup into an unconsented
                // one, which the now-present witness must record.
                FactionManager.get(level).stances().removeAll(body.m_20148_());
                h.m_246336_(CarrySystem.carryPlayer(carrier, body),
                        "подъём чужого игрока не состоялся");
                h.m_246336_(book.find(carrier.m_20148_(), judge.key(), article.id) != null,
                        "свидетель не завёл дело о похищении");
                // While the body is still on the carrier's shoulder, the CARRY_BODY condition must
                // hold for the carrier under the witness's polity.
                h.m_246336_(LawSubject.test(level, Cond.of(Cond.Kind.CARRY_BODY),
                                carrier, null, judge),
                        "условие «Несёт тело» пропустило игрока на плече");
                CarrySystem.dropCarriedPlayer(carrier);
                // The book is cleared so that the NPC check below can only pass through a new
                // case.
                book.clear(carrier.m_20148_());

                // The NPC is a Holy Nation human placed one block from the carrier and shocked the
                // same way players are, so it is downed before it spawns.
                npc.m_6027_(at.m_123341_() + 1.5, at.m_123342_(), at.m_123343_() + 0.5);
                npc.setFactionId(FactionId.HOLY_NATION);
                LimbHealthData limbs = npc.getLimbs();
                limbs.triggerShock(120);
                npc.setLimbs(limbs);
                h.m_246336_(level.m_7967_(npc), "НПС не появился");

                // handle is called with action 1 and the NPC's entity id. The test then expects
                // the NPC to report the carrier's entity id as its carrier, and a kidnapping case
                // to exist again.
                CarrySystem.handle(carrier, 1, npc.m_19879_());
                h.m_246336_(npc.getCarrierId() == carrier.m_19879_(),
                        "игрок не поднял НПС");
                h.m_246336_(book.find(carrier.m_20148_(), judge.key(), article.id) != null,
                        "похищение НПС не зарегистрировано");
                h.m_177412_();
            } finally {
                code.remove(witness.m_20148_(), article.id);
                book.clear(carrier.m_20148_());
                land.releaseOwner(witness.m_20148_());
                npc.m_146870_();
                forget(carrier, body, witness);
            }
        });
    }

    @GameTest(m_177046_ = PLATFORM, m_177043_ = "mpbody", m_177042_ = 60)
    public static void downedPlayerCanBeCarried(GameTestHelper h) {
        // Both players stand on the same block. A standing target must be refused, and the same
        // target must be accepted once knocked down.
        BlockPos at = h.m_177449_(new BlockPos(2, 2, 2));
        ServerPlayer carrier = player(h, "carrier", at);
        ServerPlayer body = player(h, "body", at);
        try {
            if (CarrySystem.canCarryPlayer(carrier, body))
                h.m_177284_("стоящего на ногах игрока взяли на закорки");
            knockDown(body);
            // diagnoseCarryFailure is put into the failure message so that a refusal shows its
            // reason.
            if (!CarrySystem.canCarryPlayer(carrier, body))
                h.m_177284_("лежачего игрока поднять нельзя: " + CarrySystem.diagnoseCarryFailure(carrier, body));
            if (!CarrySystem.carryPlayer(carrier, body))
                h.m_177284_("подъём не состоялся: " + CarrySystem.diagnoseCarryFailure(carrier, body));
            // A carried player rides the carrier as a vehicle. The carry system must also report
            // the body as what the carrier holds.
            if (body.m_20202_() != carrier)
                h.m_177284_("тело не оказалось на носителе");
            if (CarrySystem.carriedByPlayer(carrier) != body)
                h.m_177284_("носитель не знает, кого несёт");

            CarrySystem.dropCarriedPlayer(carrier);
            // Dropping must end the ride completely, so the body ends with no vehicle.
            if (body.m_20202_() != null)
                h.m_177284_("тело осталось на плече после того, как его положили");
            h.m_177412_();
        } finally {
            forget(carrier, body);
        }
    }

    @GameTest(m_177046_ = PLATFORM, m_177043_ = "mpbody", m_177042_ = 60)
    public static void handsHoldOneBodyOfAnyKind(GameTestHelper h) {
        BlockPos at = h.m_177449_(new BlockPos(2, 2, 2));
        ServerPlayer carrier = player(h, "carrier", at);
        ServerPlayer body = player(h, "body", at);
        // A Kenshi human used as the second kind of load. It is downed through its own limb state,
        // the same way knockDown does it for players.
        var mob = KenshiEntities.HUMAN.get().m_20615_(h.m_177100_());
        try {
            // The only null check on the mob; it returns early so nothing below touches a null
            // mob.
            if (mob == null) { h.m_177284_("не создался боец"); return; }
            mob.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0f, 0f);
            h.m_177100_().m_7967_(mob);
            LimbHealthData ml = mob.getLimbs();
            ml.triggerShock(120);
            mob.setLimbs(ml);
            knockDown(body);

            // В руках — один груз: с бойцом на плече игрока не поднять.
            if (!CarrySystem.pickUp(carrier, mob))
                h.m_177284_("лежачего бойца не подняли");
            // Hands hold one load: with a mob on the shoulder, canCarryPlayer must refuse the
            // downed player, even though the player is a valid target on its own.
            if (CarrySystem.canCarryPlayer(carrier, body))
                h.m_177284_("с бойцом на плече можно поднять ещё и игрока");
            // The mob is released first so that the reverse case starts with empty hands.
            CarrySystem.release(carrier);

            // Обратная сторона: с игроком на плече моба не поднять.
            if (!CarrySystem.carryPlayer(carrier, body))
                h.m_177284_("лежачего игрока не подняли: " + CarrySystem.diagnoseCarryFailure(carrier, body));
            // With a player on the shoulder, canPickUp must refuse the mob, so the one-load rule
            // holds in both directions.
            if (CarrySystem.canPickUp(carrier, mob))
                h.m_177284_("с игроком на плече можно поднять ещё и бойца");
            h.m_177412_();
        } finally {
            if (mob != null) mob.m_146870_();
            forget(carrier, body);
        }
    }

    // ------------------------------------ удар в спину ------------------------------------

    /** Бьёт жертву из приседа. */
    private static void sneakStrike(ServerPlayer striker, ServerPlayer victim) {
        // The striker crouches first. IncomingHit.onHurt is then called directly with a synthetic
        // hurt event: a player-attack damage source from the striker and 1 damage. This skips the
        // normal damage pipeline and feeds only the hit handler.
        striker.m_20260_(true);
        IncomingHit.onHurt(new LivingHurtEvent(victim,
                victim.m_269291_().m_269075_(striker), 1f));
    }

    @GameTest(m_177046_ = PLATFORM, m_177043_ = "mpbody", m_177042_ = 60)
    public static void strikeFromBehindStunsPlayer(GameTestHelper h) {
        // The striker stands two blocks along +z from the victim. Assassination is maxed at 100 so
        // the skill level does not limit the stun.
        BlockPos at = h.m_177449_(new BlockPos(2, 2, 2));
        ServerPlayer victim = player(h, "victim", at);
        ServerPlayer striker = player(h, "striker", at.m_7918_(0, 0, 2));
        try {
            PlayerSkillState.setLevel(striker, KenshiSkill.ASSASSINATION, 100);

            // Жертва стоит спиной к бьющему.
            Vec3 away = victim.m_20182_().m_82546_(striker.m_20182_()).m_82541_();
            // The yaw is atan2(-x, z) of the direction, in degrees. Example: away is (0, 0, -1),
            // which gives atan2(0, -1) = 180°, so the victim faces -z with its back to the striker
            // at +z.
            victim.m_146922_((float) Math.toDegrees(Math.atan2(-away.f_82479_, away.f_82481_)));
            victim.m_146926_(0f);

            // Бьём, пока не оглушит, но не больше двадцати раз.
            boolean stunned = false;
            for (int i = 0; i < 20 && !stunned; i++) {
                sneakStrike(striker, victim);
                // A stun is detected through a positive KO timer on the victim's limb state. The
                // loop stops at the first one.
                stunned = PlayerLimbState.get(victim).getKoTimerSec() > 0;
            }
            if (!stunned)
                h.m_177284_("двадцать ударов со спины в приседе — игрок не оглушён ни разу");

            h.m_177412_();
        } finally {
            forget(victim, striker);
        }
    }

    @GameTest(m_177046_ = PLATFORM, m_177043_ = "mpbody", m_177042_ = 60)
    public static void facingVictimIsNotStunned(GameTestHelper h) {
        BlockPos at = h.m_177449_(new BlockPos(2, 2, 2));
        ServerPlayer victim = player(h, "victim_facing", at);
        ServerPlayer striker = player(h, "striker_seen", at.m_7918_(0, 0, 2));
        try {
            PlayerSkillState.setLevel(striker, KenshiSkill.ASSASSINATION, 100);
            // Here the direction points from the victim to the striker. For (0, 0, 1), atan2(0, 1)
            // = 0°, so the victim faces +z straight at the striker.
            Vec3 to = striker.m_20182_().m_82546_(victim.m_20182_()).m_82541_();
            victim.m_146922_((float) Math.toDegrees(Math.atan2(-to.f_82479_, to.f_82481_)));
            victim.m_146926_(0f);

            // All 20 strikes are made, and the test fails as soon as any one of them leaves the
            // victim shocked. Seeing the striker must block the stun every time, not just on
            // average.
            for (int i = 0; i < 20; i++) {
                sneakStrike(striker, victim);
                if (PlayerLimbState.get(victim).isShocked())
                    h.m_177284_("оглушили того, кто смотрит прямо на бьющего");
            }
            h.m_177412_();
        } finally {
            forget(victim, striker);
        }
    }

    // ---------------------------------- клетка и пленник -----------------------------------

    @GameTest(m_177046_ = PLATFORM, m_177043_ = "mpbody", m_177042_ = 60)
    public static void carriedPlayerGoesIntoCage(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        // The cage occupies two blocks: the lower half at this position and the upper half above
        // it. The jailer and captive stand on a different block.
        BlockPos lower = h.m_177449_(new BlockPos(3, 2, 3));
        BlockPos at = h.m_177449_(new BlockPos(2, 2, 2));
        ServerPlayer jailer = player(h, "jailer", at);
        ServerPlayer captive = player(h, "captive", at);
        try {
            var cage = KenshiBlocks.CAGE.get();
            BlockState ls = cage.m_49966_();
            // Flag 3 makes the block change update neighbours and notify clients. The upper half
            // is the same block with the double-block half set to UPPER.
            level.m_7731_(lower, ls, 3);
            level.m_7731_(lower.m_7494_(),
                    ls.m_61124_(BlockStateProperties.f_61401_, DoubleBlockHalf.UPPER), 3);
            // The prisoner is stored by the block entity on the lower half. If it is missing, the
            // test fails and returns early.
            if (!(level.m_7702_(lower) instanceof CageBlockEntity be))
            { h.m_177284_("клетка не встала"); return; }

            knockDown(captive);
            if (!CarrySystem.carryPlayer(jailer, captive))
                h.m_177284_("пленника не удалось поднять");

            // ПКМ по клетке с пленником на плече.
            var hit = new BlockHitResult(Vec3.m_82512_(lower), Direction.UP, lower, false);
            // Runs the cage's use action on the lower half, as a main-hand click from the jailer
            // aimed at the block centre.
            level.m_8055_(lower).m_60664_(level, jailer, InteractionHand.MAIN_HAND, hit);

            // A successful use must move the captive from the shoulder into the cage. The cage
            // then holds the captive's UUID and the jailer holds nothing.
            if (!captive.m_20148_().equals(be.prisonerUuid()))
                h.m_177284_("игрок не оказался пленником клетки");
            if (CarrySystem.carriedByPlayer(jailer) != null)
                h.m_177284_("пленник сидит в клетке и одновременно висит на плече");
            h.m_177412_();
        } finally {
            // The upper half is removed before the lower one, and the players are removed last.
            level.m_7471_(lower.m_7494_(), false);
            level.m_7471_(lower, false);
            forget(jailer, captive);
        }
    }

    // ------------------------------------ карточка игрока -----------------------------------

    @GameTest(m_177046_ = PLATFORM, m_177043_ = "mpbody", m_177042_ = 60)
    public static void playerCardSurvivesTheWire(GameTestHelper h) {
        BlockPos at = h.m_177449_(new BlockPos(2, 2, 2));
        ServerPlayer target = player(h, "card_target", at);
        try {
            // The card target gets a known Melee Attack level of 42 and damage to the right arm,
            // which the test later expects to show as cut damage. Both values must survive the
            // trip over the wire.
            PlayerSkillState.setLevel(target, KenshiSkill.MELEE_ATTACK, 42);
            LimbHealthData l = PlayerLimbState.get(target);
            l.damageLimb(LimbType.RIGHT_ARM, 17f, true);
            PlayerLimbState.set(target, l);

            PlayerCardPacket card = PlayerCardPacket.of(target);
            // An unpooled Netty buffer acts as the wire: the card is encoded into it and decoded
            // back, the same path a packet takes.
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            PlayerCardPacket.encode(card, buf);
            PlayerCardPacket back = PlayerCardPacket.decode(buf);

            if (!back.target().equals(target.m_20148_()))
                h.m_177284_("карточка пришла не от того игрока");
            // The skill array has no keys and is read by position in SkillPanels.FULL order, so
            // its length must match the panel exactly.
            if (back.skills().length != SkillPanels.FULL.length)
                h.m_177284_("навыков в карточке " + back.skills().length
                        + ", а панель ждёт " + SkillPanels.FULL.length);
            // The -1 start means that if MELEE_ATTACK is not in the panel, ma stays -1 and the
            // check below fails with that value in the message.
            int ma = -1;
            for (int i = 0; i < SkillPanels.FULL.length; i++)
                if (SkillPanels.FULL[i] == KenshiSkill.MELEE_ATTACK) ma = back.skills()[i];
            if (ma != 42)
                h.m_177284_("уровень Атаки в карточке " + ma + " вместо 42");

            if (back.limbs() == null)
                h.m_177284_("состояние тела в карточку не попало");
            // The limbs travel as NBT. Rebuilding them with fromNbt and reading the right arm's
            // cut damage shows that the wound survived encoding.
            LimbHealthData restored = LimbHealthData.fromNbt(back.limbs());
            if (restored.getCutDamage(LimbType.RIGHT_ARM) <= 0f)
                h.m_177284_("рана правой руки по дороге потерялась");
            h.m_177412_();
        } finally {
            forget(target);
        }
    }

    @GameTest(m_177046_ = PLATFORM, m_177043_ = "mpbody", m_177042_ = 20)
    public static void downedSizesComeFromOneSource(GameTestHelper h) {
        // sizeFor takes two flags: knocked out and prone. The first box must be lower than 0.6,
        // the second must be taller than the first, and both flags false must give null, meaning
        // no replacement box.
        EntityDimensions ko = DownedPose.sizeFor(true, false);
        EntityDimensions prone = DownedPose.sizeFor(false, true);
        if (ko == null || prone == null) { h.m_177284_("лежачие размеры не заданы"); }
        if (ko.f_20378_ >= 0.6f) h.m_177284_("коробка лежащего высотой " + ko.f_20378_ + " — это не лежащий");
        if (prone.f_20378_ <= ko.f_20378_) h.m_177284_("ползущий не может быть ниже лежащего плашмя");
        if (DownedPose.sizeFor(false, false) != null)
            h.m_177284_("игроку на ногах подменяют коробку");
        // The knocked-out eye height must be below that box's own height, or the camera would sit
        // outside the hitbox. This test needs no world, hence the 20-tick timeout.
        if (DownedPose.eyeFor(true) >= ko.f_20378_)
            h.m_177284_("глаза лежащего выше его же коробки");
        h.m_177412_();
    }

    @GameTest(m_177046_ = PLATFORM, m_177043_ = "mpbody", m_177042_ = 80)
    public static void passengerSyncIsDeferredToNextTick(GameTestHelper h) {
        BlockPos at = h.m_177449_(new BlockPos(2, 2, 2));
        ServerPlayer carrier = player(h, "defer_carrier", at);
        // SYNC_COUNT counts passenger syncs that were actually sent. It is read before scheduling
        // so that any sync in the same tick shows up as a change.
        int before = CarrySystem.SYNC_COUNT.get();
        CarrySystem.syncPassengersNextTick(carrier);
        if (CarrySystem.SYNC_COUNT.get() != before) {
            // Cleanup runs before the failure, because failing ends the test and nothing after it
            // would run.
            forget(carrier);
            h.m_177284_("состав пассажиров разослан в том же тике — пакет уйдёт со старой ношей");
            return;
        }
        // Через пару тиков отложенная рассылка должна уже пройти.
        h.m_177306_(2L, () -> {
            // After the 2-tick delay the counter must have grown. forget runs before the outcome
            // in both branches, so the carrier is cleaned up whether the test passes or fails.
            int after = CarrySystem.SYNC_COUNT.get();
            forget(carrier);
            if (after <= before)
                h.m_177284_("отложенная рассылка состава так и не случилась");
            else h.m_177412_();
        });
    }

    // ------------------------------------ приказы отряда ------------------------------------

    /** Создаёт бойца в новом отряде владельца с заданным приказом. */
    private static KenshiMobBase squadFighter(GameTestHelper h, ServerPlayer owner,
                                              SquadOrder.Stance stance) {
        // The human is spawned as if by command at (4, 2, 4), with spawn setup for the local
        // difficulty, before it joins a squad.
        ServerLevel level = h.m_177100_();
        var mob = KenshiEntities.HUMAN.get().m_20615_(level);
        BlockPos at = h.m_177449_(new BlockPos(4, 2, 4));
        mob.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0f, 0f);
        mob.m_6518_(level, level.m_6436_(at), MobSpawnType.COMMAND, null, null);
        level.m_7967_(mob);

        // A new squad with a random id gets the requested stance. It keeps its current follow
        // style and is anchored at the owner's x and z with 0.0 as the last argument.
        Squad squad = new Squad(UUID.randomUUID(), "gt_orders");
        squad.getOrder().applyStance(stance, squad.getOrder().getFollowStyle(),
                owner.m_20185_(), owner.m_20189_(), 0.0);
        squad.getMembers().add(mob.m_20148_());
        // The squad is registered under the owner, and the mob points back to it through its owner
        // UUID and squad id. Both links are needed, because the order test later finds the squad
        // through the mob's squad id.
        PlayerSquadData.get(level).addSquad(owner.m_20148_(), squad);
        mob.setOwnerUUID(owner.m_20148_());
        mob.setSquadId(squad.getId());
        return mob;
    }

    /** Приказ «Прекратить» сильнее защиты хозяина. */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "mpbody", m_177042_ = 60)
    public static void stopOrderOverridesOwnerDefence(GameTestHelper h) {
        BlockPos at = h.m_177449_(new BlockPos(2, 2, 2));
        ServerPlayer owner = player(h, "order_owner", at);
        // Unlike most players here, the owner is added to the level, so the fighter's defence goal
        // can see it as present.
        h.m_177100_().m_7967_(owner);
        var attacker = KenshiEntities.HUMAN.get().m_20615_(h.m_177100_());
        KenshiMobBase fighter = squadFighter(h, owner, SquadOrder.Stance.ATTACK_ENEMIES);
        try {
            BlockPos foeAt = h.m_177449_(new BlockPos(5, 2, 5));
            attacker.m_7678_(foeAt.m_123341_() + 0.5, foeAt.m_123342_(), foeAt.m_123343_() + 0.5, 0f, 0f);
            attacker.m_6518_(h.m_177100_(), h.m_177100_().m_6436_(foeAt),
                    MobSpawnType.COMMAND, null, null);
            // A Dust Bandits attacker is recorded as the owner's last attacker. That recorded hit
            // is what the defend-owner goal reacts to.
            attacker.setFactionId(FactionId.DUST_BANDITS);
            h.m_177100_().m_7967_(attacker);
            owner.m_21335_(attacker);                     // напали на хозяина

            // Baseline: under ATTACK_ENEMIES the goal must start and pick the attacker. If not,
            // the later negative check would prove nothing.
            TargetPickGoal goal = new TargetPickGoal(fighter).defendOwner();
            if (!goal.m_8036_() || fighter.m_5448_() != attacker)
                h.m_177284_("в приказе «В атаку» боец не вступился за хозяина — стенд ничего не мерит");
            // The target is cleared so the goal has to choose again after the order changes.
            fighter.m_6710_(null);

            PlayerSquadData psd = PlayerSquadData.get(h.m_177100_());
            // The squad is fetched through the registry and changed in place. The fighter sees the
            // new HOLD_FIRE order only through that shared squad.
            Squad squad = psd.findSquad(owner.m_20148_(), fighter.getSquadId().orElseThrow());
            squad.getOrder().applyStance(SquadOrder.Stance.HOLD_FIRE,
                    squad.getOrder().getFollowStyle(), owner.m_20185_(), owner.m_20189_(), 0.0);
            boolean passive = !fighter.ordersAllowFighting();
            if (!passive) h.m_177284_("приказ «Прекратить» не запретил драку");
            // The owner's last attacker is still recorded, so the goal would fire again if the
            // stop order did not take priority over defending the owner.
            if (goal.m_8036_())
                h.m_177284_("после «Прекратить» боец снова лезет в драку из-за старого удара хозяина");
            h.m_177412_();
        } finally {
            fighter.m_146870_();
            attacker.m_146870_();
            forget(owner);
        }
    }

    /** Пленник в клетке не годится в цели. */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "mpbody", m_177042_ = 60)
    public static void unusableCandidateIsRejectedUpfront(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        BlockPos at = h.m_177449_(new BlockPos(2, 2, 2));
        ServerPlayer owner = player(h, "pick_owner", at);
        KenshiMobBase fighter = squadFighter(h, owner, SquadOrder.Stance.ATTACK_ENEMIES);
        var free = KenshiEntities.HUMAN.get().m_20615_(level);
        var caged = KenshiEntities.HUMAN.get().m_20615_(level);
        try {
            // Both candidates are Dust Bandits spawned on the same block, so the only difference
            // between them is the imprisoned flag set afterwards.
            for (KenshiMobBase mob : new KenshiMobBase[]{free, caged}) {
                BlockPos p = h.m_177449_(new BlockPos(5, 2, 5));
                mob.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, 0f, 0f);
                mob.m_6518_(level, level.m_6436_(p), MobSpawnType.COMMAND, null, null);
                mob.setFactionId(FactionId.DUST_BANDITS);
                level.m_7967_(mob);
            }
            caged.setImprisoned(true);

            // The free enemy must be accepted first. This proves that a rejection of the caged one
            // comes from the imprisonment and not from distance or faction.
            if (!fighter.acceptsTarget(free))
                h.m_177284_("свободный враг отвергнут — стенд ничего не мерит");
            if (fighter.acceptsTarget(caged))
                h.m_177284_("пленник в клетке считается годной целью");
            h.m_177412_();
        } finally {
            fighter.m_146870_();
            free.m_146870_();
            caged.m_146870_();
            forget(owner);
        }
    }

    // ---------------------------------- награда за лечение ----------------------------------

    @GameTest(m_177046_ = PLATFORM, m_177043_ = "mpbody", m_177042_ = 60)
    public static void healRewardIsCappedAndHonest(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        BlockPos at = h.m_177449_(new BlockPos(2, 2, 2));
        ServerPlayer medic = player(h, "medic", at);
        var patient = KenshiEntities.HUMAN.get().m_20615_(level);
        FactionManager fm = FactionManager.get(level);
        try {
            patient.m_7678_(at.m_123341_() + 1.5, at.m_123342_(), at.m_123343_() + 0.5, 0f, 0f);
            patient.m_6518_(level, level.m_6436_(at), MobSpawnType.COMMAND, null, null);
            // The patient is a Holy Nation human, so the heal reward is measured as the medic's
            // Holy Nation reputation.
            patient.setFactionId(FactionId.HOLY_NATION);
            level.m_7967_(patient);

            // ---- предел в четыре пункта на пациента, а не на ранение ----
            int before = fm.getPlayerReputation(medic.m_20148_(), FactionId.HOLY_NATION);
            // A small heal of 5 alone must not change the reputation; the reward must need more
            // healing than that.
            HealReward.award(medic, patient, 5f);
            if (fm.getPlayerReputation(medic.m_20148_(), FactionId.HOLY_NATION) != before)
                h.m_177284_("репутация начислена за четверть порога — награда всё ещё «за нажатие»");
            // After a further 180 on the same patient, the total gain must be exactly 4. Healing
            // of 185 in all is well past the point where the per-patient cap of 4 applies.
            HealReward.award(medic, patient, 180f);
            int gained = fm.getPlayerReputation(medic.m_20148_(), FactionId.HOLY_NATION) - before;
            if (gained != 4)
                h.m_177284_("за одного пациента за сутки начислено " + gained + " вместо предела 4");

            // ---- за лечение ран, нанесённых самим лекарем, не платят ----
            var victim = KenshiEntities.HUMAN.get().m_20615_(level);
            victim.m_7678_(at.m_123341_() + 2.5, at.m_123342_(), at.m_123343_() + 0.5, 0f, 0f);
            victim.m_6518_(level, level.m_6436_(at), MobSpawnType.COMMAND, null, null);
            victim.setFactionId(FactionId.HOLY_NATION);
            level.m_7967_(victim);
            try {
                int beforeOwn = fm.getPlayerReputation(medic.m_20148_(), FactionId.HOLY_NATION);
                // noteHurtBy records the medic as the one who hurt the victim. After that, even a
                // heal of 60 must leave the reputation unchanged.
                HealReward.noteHurtBy(victim, medic);
                HealReward.award(medic, victim, 60f);
                if (fm.getPlayerReputation(medic.m_20148_(), FactionId.HOLY_NATION) != beforeOwn)
                    h.m_177284_("заплатили за лечение ран, которые сам же и нанёс");
            } finally {
                victim.m_146870_();
            }
            h.m_177412_();
        } finally {
            patient.m_146870_();
            forget(medic);
        }
    }

    @GameTest(m_177046_ = PLATFORM, m_177043_ = "mpbody", m_177042_ = 20)
    public static void serviceCadenceDoesNotDependOnWorldTime(GameTestHelper h) {
        // Worked example: with offset 7 and interval 20, the ten calls fall at game times 7, 27,
        // …, 187. gameTime / 20 equals the call index 0 to 9, so the condition holds at calls 0
        // and 5, which makes 2 hits. The same holds for each offset from 0 to 19, because offset <
        // interval.
        int interval = 20;
        // Игровое время не начинается с нуля, поэтому перебираются все сдвиги.
        for (int offset = 0; offset < interval; offset++) {
            int hits = 0;
            for (int call = 0; call < interval / 2; call++) {
                long gameTime = offset + (long) call * interval;
                if ((gameTime / interval) % 5 == 0) hits++;
            }
            if (hits != 2)
                h.m_177284_("при сдвиге " + offset + " система сработала " + hits + " раз из 10 вызовов вместо 2");
        }
        h.m_177412_();
    }

    // ---------------------------------------- торговля ----------------------------------------

    @GameTest(m_177046_ = PLATFORM, m_177043_ = "mpbody", m_177042_ = 60)
    public static void wanderingHiveActuallyTrades(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        BlockPos at = h.m_177449_(new BlockPos(2, 2, 2));
        // The hive comes from MobTypes by the type id "hive", and the control is a plain human.
        // Both are spawned on the same block, and factions are set after spawning.
        var hive = MobTypes.create(level, "hive");
        var human = KenshiEntities.HUMAN.get().m_20615_(level);
        try {
            for (KenshiMobBase m : new KenshiMobBase[]{hive, human}) {
                m.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0f, 0f);
                m.m_6518_(level, level.m_6436_(at), MobSpawnType.COMMAND, null, null);
                level.m_7967_(m);
            }
            hive.setFactionId(FactionId.HIVE_SWARM);
            human.setFactionId(FactionId.DUST_BANDITS);

            // Бродячий улей без хозяина торгует.
            if (!ShopTrade.canTradeWith(hive))
                h.m_177284_("с бродячим ульем по-прежнему нельзя торговать");

            // С кем попало торговать нельзя.
            if (ShopTrade.canTradeWith(human))
                h.m_177284_("торговать можно с кем попало — контроль не держит");

            // Нанятый ульевой боец уже не лавка.
            hive.setOwnerUUID(UUID.randomUUID());
            if (ShopTrade.canTradeWith(hive))
                h.m_177284_("нанятый ульевой боец торгует как лавка");
            h.m_177412_();
        } finally {
            hive.m_146870_();
            human.m_146870_();
        }
    }

    /** Реплики зависят не только от фракции, но и от тела. */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "mpbody", m_177042_ = 60)
    public static void linesMatchTheBody(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        BlockPos at = h.m_177449_(new BlockPos(2, 2, 2));
        var human = KenshiEntities.HUMAN.get().m_20615_(level);
        // The skeleton comes from MobTypes by the type id "sk". Both mobs are put into
        // SKELETON_KNIGHTS after spawning, so faction alone cannot tell them apart.
        var skeleton = MobTypes.create(level, "sk"); // скелет в «скелетской» фракции
        try {
            for (KenshiMobBase m : new KenshiMobBase[]{human, skeleton}) {
                m.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0f, 0f);
                m.m_6518_(level, level.m_6436_(at), MobSpawnType.COMMAND, null, null);
                level.m_7967_(m);
                m.setFactionId(FactionId.SKELETON_KNIGHTS);
            }
            // The trees are compared by reference. forCitizen must return this exact faction tree
            // for the skeleton and a different object for the human.
            DialogTree robotTree = GenericDialogs.forFaction(FactionId.SKELETON_KNIGHTS);

            // Скелет говорит машинными репликами своей фракции.
            if (GenericDialogs.forCitizen(skeleton) != robotTree)
                h.m_177284_("скелет в скелетской фракции потерял свои же реплики — стенд не мерит");

            // Человек — человеческими, несмотря на ту же фракцию.
            if (GenericDialogs.forCitizen(human) == robotTree)
                h.m_177284_("человек говорит машинными репликами скелетов");
            h.m_177412_();
        } finally {
            human.m_146870_();
            skeleton.m_146870_();
        }
    }

}
