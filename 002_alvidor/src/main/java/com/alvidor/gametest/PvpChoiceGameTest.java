/*
 * Game tests that drive the PvP choice mode end to end, by making fake survival players inside the
 * test structure and then asserting which hits, targets, block actions, faction moves, raids,
 * captures and carries are allowed. A hit is simulated by posting Forge attack and damage events.
 * Other actions either post interaction and break events or call the PvP, faction, territory and
 * war rules directly. choice() switches the config to choice mode and installs a clock read from
 * the shared clock array, which tests advance to cross time limits without waiting. Each test
 * calls reset() in a finally block, so a failed assertion does not leave choice mode or the test
 * clock behind. Tests that add beacons, chests, mobs or city holders also undo them there.
 */
package com.alvidor.gametest;

import com.alvidor.alife.Settlement;
import com.alvidor.city.HolderPresence;
import com.alvidor.combat.FriendlyFactions;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.polity.PlayerStances;
import com.alvidor.pvp.PvpConfig;
import com.alvidor.pvp.PvpRules;
import com.alvidor.pvp.PvpStatus;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.territory.BeaconPurge;
import com.alvidor.territory.TerritoryData;
import com.alvidor.war.Campaign;
import com.alvidor.war.Targets;
import com.alvidor.worldgen.city.CitySites;
import com.mojang.authlib.GameProfile;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Интеграционный якорь выбора PvP. */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class PvpChoiceGameTest {

    /**
     * Structure template name shared by every test in this class.
     */
    private static final String PLATFORM = "gametest_platform";
    /**
     * Both are milliseconds, the same unit as System.currentTimeMillis, which seeds the test
     * clock; for example 2 * HOUR + MIN is 7,260,000 ms.
     */
    private static final long MIN = 60_000L, HOUR = 3_600_000L;

    /** Управляемые часы - чтобы не ждать реальное время. */
    private static long[] clock;

    /**
     * Each call makes a distinct player with a fresh random UUID, so no faction, squad or PvP
     * state carries over from another test. dx and dz are relative to the test structure and are
     * turned into absolute coordinates at height 2. Adding 0.5 to x and z puts the player in the
     * middle of that block. The player is set to survival mode before being returned.
     */
    private static ServerPlayer player(GameTestHelper h, String name, int dx, int dz) {
        ServerPlayer p = new FakePlayer(h.m_177100_(),
                new GameProfile(UUID.randomUUID(), name));
        BlockPos at = h.m_177449_(new BlockPos(dx, 2, dz));
        p.m_6027_(at.m_123341_() + .5, at.m_123342_(), at.m_123343_() + .5);
        p.m_143403_(GameType.SURVIVAL);
        return p;
    }

    /**
     * Must run before any time-dependent PvP call, because status timestamps are then read from
     * clock[0], which starts at the real current time. A one-element array is used so the lambda
     * captures a fixed reference while the tests shift the time by writing into it.
     */
    private static void choice() {
        PvpConfig.setForTest(PvpConfig.Mode.CHOICE, 120, 10);
        clock = new long[] {System.currentTimeMillis()};
        PvpStatus.setClockForTest(() -> clock[0]);
    }

    /**
     * Puts the config back to OPEN with the same numeric arguments and hands null to the clock
     * setter in place of the test clock.
     */
    private static void reset() {
        PvpConfig.setForTest(PvpConfig.Mode.OPEN, 120, 10);
        PvpStatus.setClockForTest(null);
    }

    /** true - событие прошло (удар состоялся). */
    private static boolean strike(ServerPlayer a, LivingEntity victim) {
        // Builds a player-attack damage source from the attacker's level. If any listener cancels
        // the attack event, post returns true and the hit counts as blocked, so no damage event is
        // sent. Otherwise a damage event of the same 4 points is posted too, so that listeners
        // acting on damage also see the hit; whether that event is cancelled is not checked. Only
        // events are posted, so the victim's health is never changed here.
        DamageSource src = a.m_9236_().m_269111_().m_269075_(a);
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(victim, src, 4f))) return false;
        MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(victim, src, 4f));
        return true;
    }

    /**
     * Spawns a player-faction human through FriendlyFireGameTest and ties it to an owner, so the
     * PvP rules judge the mob by that owner's side.
     */
    private static KenshiMobBase soldierOf(GameTestHelper h, UUID owner, int dx, int dz) {
        KenshiMobBase mob = FriendlyFireGameTest.human(h, dx, dz, FactionId.PLAYER);
        mob.setOwnerUUID(owner);
        return mob;
    }

    /**
     * Returns the translation key for translatable text and String.valueOf otherwise, which yields
     * "null" for a null component. That lets endsWith checks fail with a readable message instead
     * of a NullPointerException.
     */
    private static String key(Component c) {
        return c != null && c.m_214077_() instanceof TranslatableContents t
                ? t.m_237508_() : String.valueOf(c);
    }

    /** Переход через проверку без отказа. */
    private static void goPvp(GameTestHelper h, ServerPlayer p) {
        // goPvp returns null on success and a reason component on refusal; the assertion message
        // carries that reason's text.
        Component r = PvpStatus.goPvp(p);
        h.m_246336_(r == null, "переход в PvP отказан: " + (r == null ? "" : r.getString()));
    }

    /**
     * Checks the whole hit matrix. In CHOICE mode a hit lands only when both players have chosen
     * PvP, OFF blocks hits even then, and OPEN lets anyone hit.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "pvpchoice", m_177042_ = 40)
    public static void pvpchoiceDamageMatrix(GameTestHelper h) {
        ServerPlayer a = player(h, "pc_a", 2, 2);
        ServerPlayer b = player(h, "pc_b", 6, 6);
        try {
            // Called inside try so that reset() in finally runs even when an assertion throws.
            choice();
            h.m_277053_(strike(a, b), "оба мирные, а удар прошёл");

            goPvp(h, a);
            h.m_246336_(PvpStatus.isPvp(h.m_177100_(), a.m_20148_()), "после перехода игрок не боевой");

            // With only one side in PvP, hits are blocked in both directions, as this line and the
            // next check.
            h.m_277053_(strike(a, b), "боевой бьёт мирного");
            h.m_277053_(strike(b, a), "мирный бьёт боевого");

            goPvp(h, b);
            h.m_246336_(strike(a, b), "оба боевые, а удар не прошёл");
            h.m_246336_(strike(b, a), "оба боевые, а ответный удар не прошёл");

            // Режим off закрывает удары даже между боевыми.
            PvpConfig.setForTest(PvpConfig.Mode.OFF, 120, 10);
            // a and b are still both PvP here, so only the mode change can block this hit.
            h.m_277053_(strike(a, b), "режим off: удар между боевыми прошёл");

            // В режиме open сторон нет: удар проходит и у нового, не выбиравшего игрока.
            PvpConfig.setForTest(PvpConfig.Mode.OPEN, 120, 10);
            // c is made after the switch to OPEN and never chose a side, which proves open mode
            // ignores choice state altogether.
            ServerPlayer c = player(h, "pc_c", 4, 4);
            h.m_246336_(strike(c, a),
                    "режим open: удар не прошёл - мод стал мирным там, где PvP везде");
        } finally {
            reset();
        }
        h.m_177412_();
    }

    /**
     * Checks that hits between members of one faction follow the faction's hit-own-faction toggle
     * rather than peaceful status, and that a status chosen by the leader reaches a member.
     * Membership is set up before choice(), since invite and accept do not depend on the mode.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "pvpchoice", m_177042_ = 40)
    public static void pvpchoiceFactionMatesFollowOwnRule(GameTestHelper h) {
        ServerPlayer leader = player(h, "pf_l", 2, 2);
        ServerPlayer mate = player(h, "pf_m", 6, 6);
        PlayerFactionData pf = PlayerFactionData.get(h.m_177100_());
        pf.invite(leader.m_20148_(), mate.m_20148_());
        pf.acceptInvite(leader.m_20148_(), mate.m_20148_());
        try {
            choice();
            // Галочка выключена по умолчанию: своих бить нельзя.
            h.m_277053_(strike(leader, mate),
                    "галочка «бить свою фракцию» выключена, а удар прошёл");
            // Both players are still peaceful at this point, so the hit that lands next is allowed
            // by the toggle alone.
            FriendlyFactions.setHitsOwnFaction(leader, true);
            h.m_246336_(strike(leader, mate),
                    "своя фракция, галочка включена - мирный статус не должен мешать");
            // Статус фракции распространяется на всех её участников.
            goPvp(h, leader);
            // The mate never called goPvp; only the leader's choice can make this pass.
            h.m_246336_(PvpStatus.isPvp(h.m_177100_(), mate.m_20148_()),
                    "статус фракции не распространился на участника");
        } finally {
            reset();
        }
        h.m_177412_();
    }

    /**
     * Checks that owned soldiers take their owner's side, both for being hit and for choosing
     * targets. Each soldier is owned by the other player's counterpart: bs by b and as by a.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "pvpchoice", m_177042_ = 60)
    public static void pvpchoiceSquadsFollowOwners(GameTestHelper h) {
        ServerPlayer a = player(h, "ps_a", 2, 2);
        ServerPlayer b = player(h, "ps_b", 8, 8);
        KenshiMobBase bs = soldierOf(h, b.m_20148_(), 7, 7);
        KenshiMobBase as = soldierOf(h, a.m_20148_(), 3, 3);
        try {
            choice();
            goPvp(h, a);

            h.m_277053_(strike(a, bs), "боевой ударил бойца мирного");
            // The soldier is asked to target a, but its target must stay null, meaning the rule
            // rejects the target and the mob does not simply take it.
            bs.m_6710_(a);
            h.m_246336_(bs.m_5448_() == null, "боец мирного взял целью боевого");

            // Боец боевого тоже не берёт целью мирного.
            as.m_6710_(b);
            h.m_246336_(as.m_5448_() == null, "боец боевого взял целью мирного");

            goPvp(h, b);
            // Once both owners are PvP, the hit on the soldier lands and the soldier is allowed to
            // attack a.
            h.m_246336_(strike(a, bs), "оба боевые, а удар по бойцу не прошёл");
            h.m_246336_(bs.m_6779_(a), "оба боевые, а боец не может атаковать");
        } finally {
            reset();
            // Both mobs are discarded in finally, so they do not stay in the level after a
            // failure.
            bs.m_146870_();
            as.m_146870_();
        }
        h.m_177412_();
    }

    /**
     * Checks the two refusals on the way back to peace. goPeace returns null when allowed, or a
     * component whose key ends in "min_time" right after switching or in "refuse.fight" soon after
     * a hit. Traced: the clock is moved 2 h 1 min past the switch, a hit is recorded, and goPeace
     * is refused at +9 min but allowed at +11 min.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "pvpchoice", m_177042_ = 40)
    public static void pvpchoicePeaceNeedsTimeAndQuiet(GameTestHelper h) {
        ServerPlayer a = player(h, "pp_a", 2, 2);
        ServerPlayer b = player(h, "pp_b", 6, 6);
        ServerLevel level = h.m_177100_();
        try {
            choice();
            goPvp(h, a);
            goPvp(h, b);

            // Сразу после перехода мир отказан по сроку.
            Component r = PvpStatus.goPeace(a);
            // Both players have just switched, so the time in PvP, not a fight, is what refuses
            // here.
            h.m_246336_(key(r).endsWith("min_time"),
                    "в мир сразу после перехода: ждали отказ по сроку, а " + key(r));

            // Moves past the minimum time in PvP, so the next refusal can only come from the fight
            // recorded just after.
            clock[0] += 2 * HOUR + MIN;

            // Удар между боевыми засчитывается как бой.
            h.m_246336_(strike(a, b),
                    "оба боевые, а удар не прошёл - бой не засчитан");

            // The hit was recorded at the current clock value, so this call is zero minutes after
            // the fight.
            r = PvpStatus.goPeace(a);
            h.m_246336_(key(r).endsWith("refuse.fight"),
                    "через минуту после боя: ждали отказ по бою, а " + key(r));

            // Через 9 минут после боя мир ещё отказан, через 11 - разрешён.
            clock[0] += 9 * MIN;
            // Still refused 9 minutes after the hit.
            h.m_246336_(PvpStatus.goPeace(a) != null, "в мир пустило через 9 мин после боя");

            // Now 11 minutes after the hit and 2 h 12 min after the switch, so both limits are
            // passed.
            clock[0] += 2 * MIN;
            h.m_246336_(PvpStatus.goPeace(a) == null,
                    "в мир не пустило через 11 мин после боя и 2 ч в PvP");
            h.m_277053_(PvpStatus.isPvp(level, a.m_20148_()),
                    "после возврата игрок всё ещё боевой");

            // b is still PvP and a is peaceful again, so b's hit must be blocked.
            h.m_277053_(strike(b, a), "боевой бьёт вернувшегося в мир");
        } finally {
            reset();
        }
        h.m_177412_();
    }

    /**
     * Checks that leaving a PvP faction does not end the lock. After leaving, the member stays PvP
     * and joinBlock refuses entry into another faction until time runs out.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "pvpchoice", m_177042_ = 40)
    public static void pvpchoiceLeavingKeepsLock(GameTestHelper h) {
        ServerPlayer leader = player(h, "pl_l", 2, 2);
        ServerPlayer mate = player(h, "pl_m", 6, 6);
        ServerPlayer foe = player(h, "pl_f", 4, 4);
        ServerLevel level = h.m_177100_();
        PlayerFactionData pf = PlayerFactionData.get(level);
        pf.invite(leader.m_20148_(), mate.m_20148_());
        pf.acceptInvite(leader.m_20148_(), mate.m_20148_());
        try {
            choice();
            goPvp(h, leader);
            goPvp(h, foe);

            // Участник боевой фракции тоже боевой.
            h.m_246336_(strike(foe, mate),
                    "участник боевой фракции не боевой");

            // А теперь выход из фракции.
            PvpStatus.beforeLeave(level, mate.m_20148_());
            // beforeLeave runs while the mate is still a member, just before this call; the
            // assertions after it rely on that hook having run first.
            pf.leave(level, mate.m_20148_());

            h.m_246336_(PvpStatus.isPvp(level, mate.m_20148_()),
                    "ушёл из боевой фракции - и сразу мирный");
            h.m_246336_(strike(foe, mate), "ушедший из боевой фракции стал неуязвим");

            // Пока замок держится, вступить в другую фракцию нельзя.
            h.m_246336_(PvpStatus.joinBlock(level, mate.m_20148_()) != null,
                    "в разгар боя пустило в чужую фракцию");

            // 2 h 11 min (7,860,000 ms) after the leader's switch, the mate is peaceful again and
            // joinBlock returns null.
            clock[0] += 2 * HOUR + 11 * MIN;
            h.m_277053_(PvpStatus.isPvp(level, mate.m_20148_()),
                    "срок вышел, а ушедший всё ещё боевой");
            h.m_246336_(PvpStatus.joinBlock(level, mate.m_20148_()) == null,
                    "после срока вступить во фракцию нельзя");
        } finally {
            reset();
        }
        h.m_177412_();
    }

    /**
     * Checks that joining and leaving factions cannot reset or dodge a lock. A joiner of a
     * long-PvP faction becomes PvP with the lock counted from the join, keeps it after leaving and
     * keeps it inside a peaceful faction. There it blocks capture and player raids until 2 h 11
     * min after the leave, which is 2 h 12 min after the join.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "pvpchoice", m_177042_ = 40)
    public static void pvpchoiceNoLaunderingThroughFactions(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        ServerPlayer oldLeader = player(h, "pw_o", 2, 2);
        ServerPlayer joiner = player(h, "pw_j", 6, 6);
        ServerPlayer calm = player(h, "pw_c", 4, 4);
        PlayerFactionData pf = PlayerFactionData.get(level);
        try {
            choice();
            goPvp(h, oldLeader); // фракция давно в бою
            // Five hours puts the faction's own minimum time far behind. If the joiner's lock were
            // counted from the faction's switch, it would already be over.
            clock[0] += 5 * HOUR;

            // Вступивший в боевую фракцию сразу становится боевым.
            pf.invite(oldLeader.m_20148_(), joiner.m_20148_());
            // Each membership change is bracketed the same way: beforeLeave, then the faction
            // change, then afterJoin where a join happens.
            PvpStatus.beforeLeave(level, joiner.m_20148_());
            pf.acceptInvite(oldLeader.m_20148_(), joiner.m_20148_());
            PvpStatus.afterJoin(level, joiner.m_20148_());
            h.m_246336_(PvpStatus.isPvp(level, joiner.m_20148_()),
                    "вступивший в боевую фракцию не боевой");

            // Выход через минуту не сбрасывает срок: замок считается от вступления.
            clock[0] += MIN;
            // One minute after joining; leaving now must keep the joiner PvP.
            PvpStatus.beforeLeave(level, joiner.m_20148_());
            pf.leave(level, joiner.m_20148_());
            h.m_246336_(PvpStatus.isPvp(level, joiner.m_20148_()),
                    "вступил в давно боевую фракцию и через минуту вышел мирным - "
                            + "срок сброшен");

            // В мирную фракцию личный замок переходит вместе с игроком.
            pf.invite(calm.m_20148_(), joiner.m_20148_());
            PvpStatus.beforeLeave(level, joiner.m_20148_());
            pf.acceptInvite(calm.m_20148_(), joiner.m_20148_());
            PvpStatus.afterJoin(level, joiner.m_20148_());
            h.m_246336_(PvpStatus.isPvp(level, joiner.m_20148_()),
                    "в мирной фракции личный замок пропал");
            // Makes the joiner an officer of the peaceful faction before the capture and raid
            // checks.
            pf.setOfficer(calm.m_20148_(), joiner.m_20148_(), true);
            h.m_246336_(com.alvidor.pvp.PvpRules.captureRefusal(
                            level, joiner.m_20148_()) != null,
                    "с личным замком в мирной фракции можно захватить город");
            // raidRefusal returns a plain translation key string, so it is compared directly;
            // "pvp_you" names the raider's own status as the cause.
            h.m_246336_("alvidor.war.refuse.pvp_you".equals(
                            com.alvidor.pvp.PvpRules.raidRefusal(
                                    level, joiner.m_20148_(), oldLeader.m_20148_())),
                    "с личным замком в мирной фракции поход на игрока не отказан");

            // 2 h 11 min after the leave is 2 h 12 min after the join, so the lock counted from
            // the join has ended.
            clock[0] += 2 * HOUR + 11 * MIN;
            h.m_277053_(PvpStatus.isPvp(level, joiner.m_20148_()),
                    "через 2 ч от вступления замок не снялся");
        } finally {
            reset();
        }
        h.m_177412_();
    }

    /**
     * Checks private land. A guest who chose PvP can neither open nor break a block on a peaceful
     * owner's beacon land. Both the direct rule and the Forge right-click and break events are
     * checked. The owner is never blocked, and the guest is allowed once both sides are PvP.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "pvpchoice", m_177042_ = 60)
    public static void pvpchoicePrivateLand(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        ServerPlayer owner = player(h, "pd_o", 2, 2);
        ServerPlayer guest = player(h, "pd_g", 8, 8);
        // Сундук на земле маяка мирного хозяина.
        BlockPos beacon = h.m_177449_(new BlockPos(3, 2, 3));
        BlockPos chest = h.m_177449_(new BlockPos(4, 2, 3));
        // Places a chest one block from the beacon; flag 3 both updates neighbours and sends the
        // change to clients.
        level.m_7731_(chest, Blocks.f_50087_.m_49966_(), 3);
        TerritoryData.get(level).activate(owner.m_20148_(), beacon);
        try {
            choice();
            goPvp(h, guest);

            // privateBlocks returns true when access is denied.
            h.m_246336_(com.alvidor.pvp.PvpRules.privateBlocks(guest, chest),
                    "боевой открывает сундук мирного");
            PlayerInteractEvent.RightClickBlock ev =
                    new PlayerInteractEvent
                            .RightClickBlock(guest, InteractionHand.MAIN_HAND,
                                    chest, new BlockHitResult(
                                    Vec3.m_82512_(chest),
                                    Direction.UP, chest, false));
            // A listener must cancel the posted event; the result is read back from the event
            // object.
            MinecraftForge.EVENT_BUS.post(ev);
            h.m_246336_(ev.isCanceled(), "ПКМ боевого по сундуку мирного не отменён");
            BlockEvent.BreakEvent br = new BlockEvent.BreakEvent(
                    level, chest, level.m_8055_(chest), guest);
            MinecraftForge.EVENT_BUS.post(br);
            h.m_246336_(br.isCanceled(),
                    "боевой ломает блок на земле мирного");

            h.m_277053_(com.alvidor.pvp.PvpRules.privateBlocks(owner, chest),
                    "хозяин не может открыть свой сундук");

            goPvp(h, owner);
            h.m_277053_(com.alvidor.pvp.PvpRules.privateBlocks(guest, chest),
                    "оба боевые, а сундук закрыт мирным правилом");
        } finally {
            reset();
            TerritoryData.get(level).deactivateAt(beacon);
            // Replaces the chest block in finally so the structure is left without it for later
            // runs.
            level.m_7731_(chest, Blocks.f_50016_.m_49966_(), 3);
        }
        h.m_177412_();
    }

    /**
     * Checks raid and capture refusals in order. A peaceful raider gets "pvp_you", a PvP raider
     * against a peaceful owner gets "pvp_target", and once both are PvP any refusal may remain
     * except one containing "pvp". City capture is refused to a fresh peaceful player and allowed
     * to a PvP one.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "pvpchoice", m_177042_ = 60)
    public static void pvpchoiceRaidAndCaptureRules(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        ServerPlayer owner = player(h, "pr_o", 2, 2);
        ServerPlayer raider = player(h, "pr_r", 6, 6);
        BlockPos beacon = h.m_177449_(new BlockPos(3, 2, 3));
        TerritoryData.get(level).activate(owner.m_20148_(), beacon);
        try {
            choice();
            // Must yield a target for the beacon; the march checks below all aim at it.
            Campaign.Target target = Targets.ofBeacon(level, owner.m_20148_(), "pr");
            h.m_246336_(target != null, "маяк не встал");

            // A supplier, so that each call re-reads the current statuses. The raider starts 40
            // blocks along x from the beacon with loot intent.
            Supplier<String> march = () -> Targets.refusal(
                    level, raider.m_20148_(), beacon.m_7918_(40, 0, 0),
                    Campaign.Intent.LOOT, target);

            // Мирному поход на маяк игрока отказан.
            String why = march.get();
            h.m_246336_("alvidor.war.refuse.pvp_you".equals(why),
                    "мирный выступил на маяк игрока: " + why);

            goPvp(h, raider);
            why = march.get();
            h.m_246336_("alvidor.war.refuse.pvp_target".equals(why),
                    "боевой выступил на мирного: " + why);

            goPvp(h, owner);
            why = march.get();
            h.m_246336_(why == null || !why.contains("pvp"),
                    "оба боевые, а поход отказан правилом PvP: " + why);

            // Захват города доступен только боевым.
            ServerPlayer peaceful = player(h, "pr_p", 4, 4);
            h.m_246336_(com.alvidor.pvp.PvpRules.captureRefusal(
                            level, peaceful.m_20148_()) != null,
                    "мирный может захватить город");
            h.m_246336_(com.alvidor.pvp.PvpRules.captureRefusal(
                            level, raider.m_20148_()) == null,
                    "боевой не может захватить город");
        } finally {
            reset();
            TerritoryData.get(level).deactivateAt(beacon);
        }
        h.m_177412_();
    }

    /**
     * Checks that returning to peace gives captured cities back to their original faction. The
     * city comes from CityDecayGameTest.pickCity, and its holder before the test is saved so
     * finally can restore it.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "pvpchoice", m_177042_ = 100)
    public static void pvpchoicePeaceReturnsCities(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        CitySites.City city = CityDecayGameTest.pickCity(level);
        h.m_246336_(city != null, "в тестовом мире нет городов Kenshi - стенд не мерит");
        String key = Settlement.key(city);
        CityOwnership own = CityOwnership.get(level);
        CityOwnership.Holder prior = CityOwnership.currentHolder(level, city);

        ServerPlayer a = player(h, "pcity", 2, 2);
        try {
            choice();
            goPvp(h, a);
            own.captureByPlayer(key, a.m_20148_());
            h.m_246336_(PvpStatus.citiesHeld(level, a.m_20148_()).contains(city.name()),
                    "город не числится за фракцией");

            // Three hours with no hit, so neither the minimum time nor the fight rule can refuse.
            clock[0] += 3 * HOUR; // 3 ч боя: срок вышел
            h.m_246336_(PvpStatus.goPeace(a) == null,
                    "в мир не пустило по истечении сроков");
            h.m_246336_(CityOwnership.playerHolderOf(level, city) == null,
                    "после возврата в мир город остался у игрока");
            // The city's holder must be its original faction.
            h.m_246336_(CityOwnership.currentHolder(level, city).faction()
                            == city.faction(),
                    "город ушёл не изначальному владельцу");
        } finally {
            reset();
            CityDecayGameTest.restoreHolder(own, key, prior);
        }
        h.m_177412_();
    }

    /**
     * Checks that a peaceful downed player does not consent to being carried by another peaceful
     * player. Consent appears once the two factions set a FRIEND stance.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "pvpchoice", m_177042_ = 40)
    public static void pvpchoiceCarryNeedsConsent(GameTestHelper h) {
        // Мирные друг друга не бьют, но согласия на перенос без пометки нет.
        ServerPlayer downed = player(h, "pk_d", 2, 2);
        ServerPlayer helper = player(h, "pk_h", 3, 2);
        try {
            choice();
            // A control check: the two fresh peaceful players are blocked from each other, so
            // consent must come from some other rule.
            h.m_246336_(com.alvidor.pvp.PvpRules.blocks(helper, downed),
                    "контроль: мирные, а правило не закрывает");
            h.m_277053_(com.alvidor.pvp.PvpRules.consentsToCarry(downed, helper),
                    "согласие есть без пометки");

            // Отношение «друг» между фракциями даёт согласие на перенос.
            PlayerFactionData pf = PlayerFactionData.get(h.m_177100_());
            // Each player's leader is used as the faction key, and the current game time is passed
            // to setStance.
            FactionManager.get(h.m_177100_()).setStance(
                    pf.leaderOf(downed.m_20148_()), pf.leaderOf(helper.m_20148_()),
                    PlayerStances.Stance.FRIEND,
                    h.m_177100_().m_46467_());
            h.m_246336_(com.alvidor.pvp.PvpRules.consentsToCarry(downed, helper),
                    "фракция выбрала «друг» - согласия нет");
        } finally {
            reset();
        }
        h.m_177412_();
    }

    /**
     * Checks finding and purging a beacon whose owner has been away too long. This test never
     * calls choice(), so no reset() is needed. Presence is set from real time, 9 * 24 * HOUR =
     * 777,600,000 ms, or nine days, in the past.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "pvpchoice", m_177042_ = 60)
    public static void pvpchoiceAfkBeaconPurge(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        UUID owner = UUID.randomUUID(); // новый владелец без прежних следов
        BlockPos beacon = h.m_177449_(new BlockPos(3, 2, 3));
        TerritoryData td = TerritoryData.get(level);
        td.activate(owner, beacon);
        HolderPresence.get(level).touch(owner,
                System.currentTimeMillis() - 9L * 24 * HOUR);

        // Житель в городском отряде и боец в обычном.
        PlayerSquadData psd = PlayerSquadData.get(level.m_7654_());
        KenshiMobBase resident = soldierOf(h, owner, 4, 4);
        KenshiMobBase fighter = soldierOf(h, owner, 5, 5);
        // Builds one squad per mob. Only the resident's squad is the CITY category, which is why
        // the expected resident count is 1.
        for (KenshiMobBase m : new KenshiMobBase[] {resident, fighter}) {
            var s = new Squad(UUID.randomUUID(), "afk");
            if (m == resident) s.setCategory(Squad.Category.CITY);
            psd.addSquad(owner, s);
            s.getMembers().add(m.m_20148_());
            m.setSquadId(s.getId());
        }
        try {
            // The second argument is compared with the nine-day absence: the beacon is found with
            // 7 and not found with 10.
            var found = BeaconPurge.find(level.m_7654_(), 7).stream()
                    .filter(a -> a.owner().equals(owner)).findFirst().orElse(null);
            h.m_246336_(found != null, "маяк, где не были 9 дней, не найден брошенным");
            h.m_246336_(found.residents() == 1, "жителей насчитано " + found.residents()
                    + ", ждали 1");
            // При сроке больше отсутствия маяк не считается брошенным.
            h.m_246336_(BeaconPurge.find(level.m_7654_(), 10).stream()
                            .noneMatch(a -> a.owner().equals(owner)),
                    "маяк найден при сроке больше отсутствия");
            // Снос брошенного маяка: житель уходит, боец теряет хозяина, отряды распускаются.
            BeaconPurge.purge(level.m_7654_(), found);
            h.m_246336_(td.beaconOf(owner) == null, "маяк остался записан");
            h.m_246336_(td.graceOwnerAt(beacon.m_123341_(), beacon.m_123343_(),
                            level.m_46467_()) == null,
                    "после сноса админом осталось пепелище");
            h.m_246336_(resident.m_213877_(),
                    "житель брошенного маяка остался в мире");
            h.m_246336_(fighter.getOwnerUUID().isEmpty() && PvpRules.sideOf(fighter) == null,
                    "боец вылазки остался стороной игрока");
            h.m_246336_(psd.getSquads(owner).isEmpty(),
                    "отряды хозяина не распущены");
        } finally {
            // Releases the random owner's territory data and discards both mobs even if an
            // assertion failed.
            td.releaseOwner(owner);
            fighter.m_146870_();
            resident.m_146870_();
        }
        h.m_177412_();
    }
}
