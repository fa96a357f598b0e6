package com.alvidor.law;

import com.alvidor.alife.Settlement;
import com.alvidor.captivity.Captivity;
import com.alvidor.crime.CrimeData;
import com.alvidor.crime.CrimeHandler;
import com.alvidor.crime.LawAuthority;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.inventory.Belt;
import com.alvidor.item.EconomyHelper;
import com.alvidor.item.Weapons;
import com.alvidor.network.NoticePacket;
import com.alvidor.polity.PlayerStances;
import com.alvidor.polity.Polity;
import com.alvidor.polity.PolityRef;
import com.alvidor.pvp.PvpRules;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.territory.Territories;
import com.alvidor.trade.TradeBook;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Sentencing of statute breaches: opens and advances cases in the {@link LawBook}
 * and carries out the punishment each step of a statute names.
 */
public final class LawCourt {
    private LawCourt() {}

    /**
     * One in-game hour in ticks. 24 * HOUR = 24,000 ticks is a day, and 7 * 24 * HOUR = 168,000 is
     * a week.
     */
    static final int HOUR = 1_000;

    // ---- settlement of a deed -------------------------------------------

    /** Is a breach of this deed what this authority sentences, anywhere? */
    public static boolean hasDeed(ServerLevel level, LawAuthority authority, Deed deed) {
        return hasDeed(level, authority, null, deed);
    }

    /** Same, but only for the statutes enforced at the given place. */
    public static boolean hasDeed(ServerLevel level, LawAuthority authority,
                                  @Nullable String placeKey, Deed deed) {
        long now = level.m_46467_();
        for (Statute st : LawCodes.get(level).enforcedAt(level, PolityRef.of(authority), placeKey, now))
            if (st.active(now) && st.hasDeed(deed)) return true;
        return false;
    }

    /** Puts every matching statute of this authority to the culprit; true if any led to a charge. */
    public static boolean onDeed(ServerLevel level, LivingEntity culprit, String placeKey,
                                 String placeName, LawAuthority authority, Deed deed) {
        PolityRef judge = PolityRef.of(authority);
        if (judge.isNone()) return false;
        // Every key without the "faction:" prefix counts as land. placeKey must not be null.
        boolean onLand = !placeKey.startsWith("faction:");
        boolean charged = false;
        for (Statute st : LawCodes.get(level).enforcedAt(level, judge, placeKey,
                level.m_46467_())) {
            if (!st.active(level.m_46467_()) || !st.hasDeed(deed)) continue;
            if (!applies(level, st, judge, culprit, onLand)) continue;
            if (!LawSubject.matches(level, st, culprit, deed, judge)) continue;
            // The operator |= rather than || means every matching statute is sentenced, even after
            // an earlier one has charged.
            charged |= sentence(level, st, judge, culprit, placeKey, placeName, deed, null);
        }
        return charged;
    }

    /**
     * Decides who bears the statute: the offender alone, the leader of his patrol
     * or side, or the whole group. Without a reachable leader a LEADER statute is
     * referred to the leader's case for later.
     */
    static boolean sentence(ServerLevel level, Statute st, PolityRef judge,
                            LivingEntity culprit, String key, String place,
                            @Nullable Deed deed, @Nullable KenshiMobBase witness) {
        if (st.punish == Statute.Punish.OFFENDER)
            return enforce(level, st, judge, judge.law(), culprit, culprit, key, place, deed, witness);

        // Only unowned NPCs are judged as a patrol. Owned NPCs and players go through the side
        // logic below.
        if (culprit instanceof KenshiMobBase kn && kn.getOwnerUUID().isEmpty()
                && kn.brain().patrolGroupId() != 0L) {
            long gid = kn.brain().patrolGroupId();
            var group = level.m_6443_(KenshiMobBase.class,
                    kn.m_20191_().m_82400_(160.0), m -> m.m_6084_() && m.brain().patrolGroupId() == gid);
            // Sorting by entity id makes the lowest id the leader, so the same member is chosen
            // whatever order the scan returns.
            group.sort(Comparator.comparingInt(Entity::m_19879_));
            // This is empty only if not even the culprit passed the filter.
            if (group.isEmpty()) return false;
            if (st.punish == Statute.Punish.LEADER)
                return enforce(level, st, judge, judge.law(), group.get(0), culprit, key, place, deed, witness);
            boolean any = false;
            for (KenshiMobBase g : group)
                any |= enforce(level, st, judge, judge.law(), g, culprit, key, place, deed, witness);
            return any;
        }

        UUID side = PvpRules.sideOf(culprit);
        LivingEntity leader = side == null ? culprit : level.m_46003_(side);
        // The side is never null here, because a null side makes the culprit its own leader. The
        // case is filed under the side's UUID, and tickDue applies step 0 once that entity is
        // found alive.
        if (leader == null && st.punish == Statute.Punish.LEADER) {
            LawBook book = LawBook.get(level);
            LawBook.Case c = book.open(side, judge.key(), st.id);
            // Only a fresh case (lastAt 0) or a finished one is overwritten. An ongoing case
            // against the absent leader keeps its subject and stage when more deeds are referred.
            if (c.lastAt == 0L || c.stage == LawBook.Stage.DONE) {
                c.subject = culprit.m_20148_();
                c.placeKey = key;
                c.placeName = place;
                c.pendingDeed = deed;
                c.lastAt = level.m_46467_();
                c.stage = LawBook.Stage.REFERRED;
                book.touch();
            }
            return false;
        }
        if (leader == null) leader = culprit;

        if (st.punish == Statute.Punish.LEADER)
            return enforce(level, st, judge, judge.law(), leader, culprit, key, place, deed, witness);

        boolean any = enforce(level, st, judge, judge.law(), culprit, culprit, key, place, deed, witness);
        if (st.punish == Statute.Punish.SQUAD && side != null) {
            // When the culprit leads its own side, it is skipped so one case is not stepped twice.
            if (leader != culprit)
                any |= enforce(level, st, judge, judge.law(), leader, culprit, key, place, deed, witness);
            if (culprit instanceof KenshiMobBase) {
                Squad squad = PlayerSquadData.get(level).squadHolding(side, culprit.m_20148_());
                if (squad != null) for (UUID id : squad.getMembers())
                    if (level.m_8791_(id) instanceof KenshiMobBase m && m != culprit && m.m_6084_())
                        any |= enforce(level, st, judge, judge.law(), m, culprit, key, place, deed, witness);
            } else {
                boolean[] hit = {false};
                CrimeHandler.forEachSortieMember(level, side, m ->
                        hit[0] |= enforce(level, st, judge, judge.law(), m, culprit, key, place, deed, witness));
                any |= hit[0];
            }
        }
        return any;
    }

    // ---- who a statute reaches ------------------------------------------

    /**
     * WHERE decides whether the deed is chased at this place, WHOM decides
     * whether the one who did it is reached.
     */
    public static boolean applies(ServerLevel level, Statute st, PolityRef judge,
                                  LivingEntity who, boolean onLand) {
        if (st.where == Statute.Where.LAND && !onLand) return false;
        PolityRef polity = Polity.of(who);
        return switch (st.whom) {
            case ALL -> true;
            case ALL_BUT_OWN -> !polity.equals(judge);
            // A NONE polity is never a friend, so polity-less entities count as outsiders.
            case OUTSIDERS -> !polity.equals(judge) && !friend(level, judge, polity);
        };
    }

    public static boolean friend(ServerLevel level, PolityRef judge, PolityRef other) {
        if (other.isNone()) return false;
        // Two player polities compare personal stances. Any other pairing needs the ALLY relation
        // tier.
        if (judge.isPlayer() && other.isPlayer())
            return FactionManager.get(level).stances().of(judge.player(), other.player())
                    == PlayerStances.Stance.FRIEND;
        return Polity.tier(level, judge, other) == FactionManager.RelationTier.ALLY;
    }

    // ---- the case itself, between arrest and release ---------------------

    static boolean enforce(ServerLevel level, Statute st, PolityRef judge,
                           LawAuthority authority, LivingEntity who, LivingEntity subject,
                           String placeKey, String placeName, @Nullable Deed deed,
                           @Nullable KenshiMobBase witness) {
        LawBook book = LawBook.get(level);
        long now = level.m_46467_();
        LawBook.Case c = book.find(who.m_20148_(), judge.key(), st.id);
        int start;
        // A finished case is reopened from step 0 only after 168,000 ticks (seven days). Before
        // that, a new breach continues the old ladder.
        if (c == null || (c.stage == LawBook.Stage.DONE && now - c.lastAt > 168000L)) {
            c = book.open(who.m_20148_(), judge.key(), st.id);
            c.subject = subject.m_20148_();
            c.placeKey = placeKey;
            c.placeName = placeName;
            // A deedless sighting under a statute with a grace period opens at step -1 in FIX. For
            // example, 30 s is due after 600 ticks; tickDue then applies step 0 if the cause is
            // still there.
            if (deed == null && st.warnSeconds > 0) {
                c.title = st.name; c.stage = LawBook.Stage.FIX; c.step = -1;
                c.lastAt = now; c.dueAt = now + st.warnSeconds * 20L;
                book.touch();
                tell(who, 1, Component.m_237110_("alvidor.law.msg.warn", name(level, judge),
                        Component.m_237115_(st.name), Component.m_237115_(st.reason),
                        Component.m_237110_("alvidor.fmt.s", st.warnSeconds)));
                if (witness != null) witness.say(Component.m_237110_(
                        "alvidor.law.say", Component.m_237115_(st.name),
                        Component.m_237115_(st.reason)));
                return false;
            }
            start = 0;
        } else if (c.stage == LawBook.Stage.DONE) {
            Step done = c.step >= 0 && c.step < st.steps.size() ? st.steps.get(c.step) : null;
            // After a finished TAX step, a deedless re-sighting goes on only once observeTax
            // reports a full day on the land.
            if (deed == null && done != null && done.kind == Step.Kind.TAX
                    && !observeTax(level, st, c, who, judge)) return false;
            // A caged or condemned offender whose crime case is still open is not charged again.
            if (deed == null && done != null
                    && (done.kind == Step.Kind.CAGE || done.kind == Step.Kind.KILL)
                    && CrimeData.get(level).hasCase(who.m_20148_(), authority, st.name)) return false;
            // A repeating step moves on to the next one; any other step is applied again.
            start = done != null && done.next == Step.Next.REPEAT ? c.step + 1 : Math.max(0, c.step);
        } else if (deed == null) {
            // Re-sighted while the case is still open: only tax presence is counted.
            observeTax(level, st, c, who, judge);
            return false;
        } else {
            // A new deed in an open case advances past a REPEAT step and otherwise reapplies the
            // current one. Step -1 becomes 0.
            Step cur = c.step >= 0 && c.step < st.steps.size() ? st.steps.get(c.step) : null;
            int nxt = cur != null && cur.next == Step.Next.REPEAT ? c.step + 1 : c.step;
            start = Math.max(0, nxt);
        }
        // Stay on the last step once the ladder runs out.
        start = Math.min(start, st.steps.size() - 1);
        // A statute with no steps arrives here with start -1, which apply rejects, so it never
        // charges.
        return apply(level, st, start, c, judge, authority, who, deed, witness);
    }

    /** Applies one step of the statute to the case; true if it led to a criminal charge. */
    static boolean apply(ServerLevel level, Statute st, int idx, LawBook.Case c,
                         PolityRef judge, LawAuthority authority, LivingEntity who,
                         @Nullable Deed deed, @Nullable KenshiMobBase witness) {
        if (idx < 0 || idx >= st.steps.size()) return false;
        Step s = st.steps.get(idx);
        LawBook book = LawBook.get(level);
        long now = level.m_46467_();
        Component jn = name(level, judge);
        Component title = Component.m_237115_(st.name);
        Component reason = Component.m_237115_(st.reason);
        // The witness speaks before the PvP check, so the words are said even when the step is
        // then refused.
        if (witness != null) witness.say(Component.m_237110_("alvidor.law.say", title, reason));

        // Outside city cases a violent step needs the PvP rules to allow harm;
        // otherwise an open debt is deferred and anything else is closed.
        if (s.kind.violent && !cityCase(c.placeKey) && !harmAllowed(level, judge, who)) {
            if (c.debt > 0) {
                // The due time is pushed back a day (24,000 ticks) with stage and step unchanged,
                // so tickDue retries the same point.
                c.dueAt = now + 24L * HOUR;
            } else {
                c.stage = LawBook.Stage.DONE; c.step = idx; c.lastAt = now;
            }
            book.touch();
            tell(who, 1, Component.m_237110_("alvidor.law.msg.pvp_off", jn, title,
                    Component.m_237115_(s.kind.key())));
            return false;
        }
        // This is recorded before the switch, so every branch, including those that charge, leaves
        // the case on this step.
        c.step = idx; c.lastAt = now; c.title = st.name; book.touch();

        switch (s.kind) {
            case REMEMBER -> c.stage = LawBook.Stage.DONE;
            case WARN -> {
                c.stage = s.next == Step.Next.NOT_FIXED ? LawBook.Stage.FIX : LawBook.Stage.DONE;
                // The warning lasts at least 30 s, which is 600 ticks.
                int sec = Math.max(30, st.warnSeconds);
                c.dueAt = now + sec * 20L;
                tell(who, 1, Component.m_237110_("alvidor.law.msg.warn", jn, title, reason,
                        Component.m_237110_("alvidor.fmt.s", sec)));
            }
            case FINE, TAX -> {
                // Stacked debts are capped.
                c.debt = (int) Math.min(1000000L, (long) c.debt + s.amount);
                c.stage = LawBook.Stage.PAY;
                // A dueHours below 1 counts as 1. For example, 3 hours is due after 3,000 ticks.
                c.dueAt = now + Math.max(1, s.dueHours) * (long) HOUR;
                // Tax accrues by time spent on the judge's land, sampled from here.
                if (s.kind == Step.Kind.TAX) {
                    c.taxPresence = 0L;
                    // A sample of -1 makes the first observeTax gap huge, so that sighting only
                    // sets the sample and adds no presence.
                    c.taxSample = onLandOf(level, judge, who) ? now : -1L;
                }
                tell(who, 1, Component.m_237110_(s.kind == Step.Kind.TAX
                                ? "alvidor.law.msg.tax" : "alvidor.law.msg.fine",
                        jn, title, s.amount, Component.m_237110_("alvidor.fmt.h", Math.max(1, s.dueHours))));
            }
            case CONFISCATE -> {
                // The case closes even when nothing could be taken.
                int n = confiscate(level, st, who, judge, deed, witness);
                c.stage = LawBook.Stage.DONE;
                if (n > 0) tell(who, 1, Component.m_237110_("alvidor.law.msg.confiscate",
                        jn, title, n));
            }
            case EXPEL -> {
                // The case stays in FIX, so tickDue checks at the deadline whether the offender
                // has left.
                c.stage = LawBook.Stage.FIX;
                c.dueAt = now + Math.max(1, s.dueHours) * (long) HOUR;
                tell(who, 1, Component.m_237110_("alvidor.law.msg.expel",
                        jn, title, Component.m_237110_("alvidor.fmt.h", Math.max(1, s.dueHours))));
            }
            case CAGE, KILL -> {
                c.stage = LawBook.Stage.DONE;
                // The cage or execution clears whatever was still owed.
                c.debt = 0;
                boolean lethal = s.kind == Step.Kind.KILL;
                // A CAGE step with hours set jails for hours * HOUR, so 12 hours is 12,000 ticks.
                // Otherwise players and executions get 168,000 ticks and NPCs Integer.MAX_VALUE.
                int jail = s.kind == Step.Kind.CAGE && s.hours != 0
                        ? s.hours * HOUR
                        : who instanceof ServerPlayer || lethal ? 7 * 24 * HOUR : Integer.MAX_VALUE;
                // Deedless escalations are charged as ENTER_LAND, so the charge always carries a
                // deed.
                Deed ev = deed != null ? deed : Deed.ENTER_LAND;
                return CrimeHandler.charge(level, who, c.placeKey, c.placeName, authority, ev,
                        st.name, jail, lethal ? 0 : s.amount, lethal);
            }
            case RELATION -> {
                c.stage = LawBook.Stage.DONE;
                PolityRef side = Polity.of(who);
                // Only an NPC judge against a player side, with a positive amount, changes
                // relations.
                if (judge.isNpc() && side.isPlayer() && s.amount > 0) {
                    FactionManager.get(level).changeRelation(judge, side, -s.amount);
                    ServerPlayer owner = who instanceof ServerPlayer sp ? sp
                            : level.m_7654_().m_6846_().m_11259_(side.player());
                    // With no player found for the side, the relation still drops but no notice is
                    // sent.
                    if (owner != null) tell(owner, 1, Component.m_237110_(
                            "alvidor.law.msg.relation", jn, title, -s.amount));
                }
            }
            case ENSLAVE -> {
                c.stage = LawBook.Stage.DONE;
                c.debt = 0;
                Captivity.sentence(level, who, judge);
                Deed ev = deed != null ? deed : Deed.ENTER_LAND;
                return CrimeHandler.charge(level, who, c.placeKey, c.placeName, authority, ev,
                        st.name, who instanceof ServerPlayer ? 7 * 24 * HOUR : Integer.MAX_VALUE, 0, false);
            }
        }
        return false;
    }

    /** Adds one sighting on tax land to this case's presence; true once a full day has accrued. */
    private static boolean observeTax(ServerLevel level, Statute st, LawBook.Case c,
                                      LivingEntity who, PolityRef judge) {
        if (c.step < 0 || c.step >= st.steps.size() || !onLandOf(level, judge, who)) return false;
        Step step = st.steps.get(c.step);
        if (step.kind != Step.Kind.TAX) return false;
        long now = level.m_46467_();
        long elapsed = now - c.taxSample;
        // Only short gaps between sightings count as continuous presence.
        c.taxSample = now;
        // The sample always moves to now, so a gap over 20 ticks adds nothing but restarts the
        // count. Sightings at 100 and 110 add 10; a next sighting at 200 adds nothing.
        if (elapsed > 0 && elapsed <= 20L) c.taxPresence += elapsed;
        LawBook.get(level).touch();
        if (c.taxPresence < 24000L) return false;
        // Only a PAY case turns each full day into new debt. In any other stage the presence keeps
        // growing, and every sighting after the first day returns true.
        if (c.stage == LawBook.Stage.PAY) {
            c.taxPresence -= 24000L;
            c.debt = (int) Math.min(1000000L, (long) c.debt + step.amount);
            tell(who, 1, Component.m_237110_("alvidor.law.msg.tax",
                    name(level, judge), Component.m_237115_(st.name),
                    step.amount, Component.m_237110_("alvidor.fmt.h", Math.max(1, step.dueHours))));
        }
        return true;
    }

    // ---- the clock --------------------------------------------------------

    /** Advances every open case whose deadline has passed. */
    public static void tickDue(ServerLevel level) {
        LawBook book = LawBook.get(level);
        long now = level.m_46467_();
        for (LawBook.Case c : book.all()) {
            // A case waits, untouched, while its offender is not found or not alive.
            if (c.stage == LawBook.Stage.DONE || now < c.dueAt) continue;
            if (!(level.m_8791_(c.offender) instanceof LivingEntity who) || !who.m_6084_()) continue;
            PolityRef judge = PolityRef.parse(c.judge);
            Statute st = find(level, judge, c.statuteId, c.placeKey);
            // A missing or disabled statute closes the case. An inactive one only pauses it.
            if (st == null || !st.enabled) { book.close(c); continue; }
            if (!st.active(now)) continue;
            // The statute's ladder has shrunk below the recorded step.
            if (c.step >= st.steps.size()) { book.close(c); continue; }
            LawAuthority authority = judge.law();

            if (c.stage == LawBook.Stage.REFERRED) {
                // A referred case starts at step 0 against the leader now present, using the
                // stored deed.
                if (apply(level, st, 0, c, judge, authority, who, c.pendingDeed, null))
                    alert(level, who, c);
                continue;
            }

            if (c.stage == LawBook.Stage.FIX) {
                // Fixed if the cause is gone: off the land, or no longer what
                // the statute names.
                boolean still = stillViolating(level, st, judge, who, c);
                if (!still) { c.stage = LawBook.Stage.DONE; book.touch(); continue; }
                // Only steps that escalate when not fixed, and expulsions, go further.
                int next = c.step + 1;
                // Step -1, the grace warning, always counts as escalating.
                if (c.step < 0 || st.steps.get(c.step).next == Step.Next.NOT_FIXED
                        || st.steps.get(c.step).kind == Step.Kind.EXPEL) {
                    if (next >= st.steps.size()
                            || (c.step >= 0 && st.steps.get(c.step).next == Step.Next.NONE)) {
                        // An expulsion that has not happened yet keeps the case in FIX and retries
                        // on the next call.
                        if (c.step >= 0 && st.steps.get(c.step).kind == Step.Kind.EXPEL
                                && !expel(level, judge, who)) { continue; } // not expelled yet: keep the case open
                        c.stage = LawBook.Stage.DONE; book.touch(); continue;
                    }
                    if (apply(level, st, next, c, judge, authority, who, null, null)) alert(level, who, c);
                    continue;
                }
                c.stage = LawBook.Stage.DONE; book.touch(); continue;
            }

            // PAY stage: an NPC offender pays from its own purse if it can.
            if (who instanceof KenshiMobBase kn && c.debt > 0) {
                // The purse is charged book.owed for this judge, which may exceed c.debt.
                int debt = book.owed(kn.m_20148_(), judge);
                if (debt > 0 && EconomyHelper.tryRemoveKats(kn.getPersonalInventory(), debt)) {
                    // Only a player judge receives the money. An NPC judge's cases are just
                    // settled.
                    if (judge.isPlayer()) {
                        PlayerFactionData.get(level).depositTreasury(judge.player(), debt);
                        TradeBook.lawIncome(level, judge.player(), debt);
                    }
                    book.settleAll(kn.m_20148_(), judge); continue;
                }
            }
            // The index is clamped, so step -1 reads as step 0.
            Step cur = st.steps.get(Math.max(0, Math.min(st.steps.size() - 1, c.step)));
            // Tax only falls due while the offender is on the judge's land.
            if (cur.kind == Step.Kind.TAX && !onLandOf(level, judge, who)) continue;
            int next = c.step + 1;
            if (cur.next == Step.Next.UNPAID && next < st.steps.size()) {
                tell(who, 2, Component.m_237110_("alvidor.law.msg.unpaid", name(level, judge),
                        Component.m_237115_(st.name)));
                if (apply(level, st, next, c, judge, authority, who, null, null)) alert(level, who, c);
                continue;
            }
            // No further step: look again in a day.
            c.dueAt = now + 24L * HOUR; book.touch();
            // Report the unpaid debt to the statutes that punish nonpayment.
            if (c.debt > 0 && !st.hasDeed(Deed.NONPAYMENT))
                onDeed(level, who, c.placeKey, c.placeName, authority, Deed.NONPAYMENT);
        }
        book.forget(now);
    }

    private static boolean stillViolating(ServerLevel level, Statute st, PolityRef judge,
                                          LivingEntity who, LawBook.Case c) {
        // This reads as: the case is fixed once the offender is off the judge's land, unless the
        // statute is not LAND-bound and the current step is not EXPEL. A non-LAND statute past a
        // non-EXPEL step stays in force anywhere.
        if (!(st.where != Statute.Where.LAND
                && (c.step < 0 || st.steps.get(c.step).kind != Step.Kind.EXPEL)
                || onLandOf(level, judge, who))) return false;
        if (c.step >= 0 && st.steps.get(c.step).kind == Step.Kind.EXPEL) return true;
        // A statute with no state condition counts as fixed here even on the land, so a grace
        // warning for a deed-only statute never escalates.
        if (!st.hasState()) return false;
        return LawSubject.matches(level, st, who, null, judge);
    }

    // ---- carrying out the punishments ------------------------------------

    private static boolean expel(ServerLevel level, PolityRef judge, LivingEntity who) {
        // Where harm is not allowed, the expulsion counts as done so the case can close.
        if (!harmAllowed(level, judge, who)) return true;
        // Only expelled when a guard or owned NPC of this authority is there to see it done.
        boolean enforced = !level.m_6443_(KenshiMobBase.class,
                who.m_20191_().m_82400_(8.0),
                m -> m != who && m.m_6084_() && !m.isDown() && m.m_142582_(who)
                        && (m.brain().role() == BehaviorRole.GUARD
                                || m.getOwnerUUID().isPresent())
                        && LawAuthority.ofNpc(level, m).equals(judge.law())).isEmpty();
        if (!enforced) return false;
        BlockPos o = who.m_20183_();
        // Candidate spots go straight out in the four horizontal directions every 4 blocks up to
        // 128, nearest first. Each must be off the judge's land and within 12 blocks of the
        // offender's height.
        for (int d = 4; d <= 128; d += 4) {
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos p = o.m_5484_(dir, d);
                if (!level.m_46805_(p) || !level.m_6857_().m_61937_(p)) continue;
                if (landAt(level, p.m_123341_(), p.m_123343_()).equals(judge)) continue;
                BlockPos g = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, p);
                if (Math.abs(g.m_123342_() - o.m_123342_()) > 12) continue;
                if (!level.m_6425_(g.m_7495_()).m_76178_()) continue;
                if (who.m_20984_(g.m_123341_() + 0.5, g.m_123342_(), g.m_123343_() + 0.5, false)) return true;
            }
        }
        // No spot was found, so false keeps the case open.
        return false;
    }

    /** Does that floor belong to this judge? */
    public static boolean onLandOf(ServerLevel level, PolityRef judge, LivingEntity who) {
        return landAt(level, who.m_146903_(), who.m_146907_()).equals(judge);
    }

    /** The key of the place whose code applies here, or null. */
    public static @Nullable String placeKeyAt(ServerLevel level, int x, int z) {
        UUID owner = Territories.beaconOwnerAt(level, x, z);
        // Beacon territory wins over a city, the same order as landAt.
        if (owner != null) return "settlement:" + owner;
        CitySites.City city = Territories.cityAt(level, x, z);
        return city == null ? null : Settlement.key(city);
    }

    /**
     * Whose ground this is: a player's beacon territory first, then the city's
     * authority, otherwise nobody's.
     */
    public static PolityRef landAt(ServerLevel level, int x, int z) {
        UUID owner = Territories.beaconOwnerAt(level, x, z);
        if (owner != null) return Polity.of(level, owner);
        var city = Territories.cityAt(level, x, z);
        if (city != null) return PolityRef.of(LawAuthority.atCity(level, city));
        return PolityRef.NONE;
    }

    private static void alert(ServerLevel level, LivingEntity who, LawBook.Case c) {
        var city = Territories.cityAt(level, who.m_146903_(), who.m_146907_());
        if (city == null) return;
        if (LawAuthority.atCity(level, city).key().equals(c.judge))
            CrimeHandler.alertGuards(level, city, who);
    }

    /** The statute this case is about, if it still stands. */
    static @Nullable Statute find(ServerLevel level, PolityRef judge, String id,
                                  @Nullable String placeKey) {
        for (Statute s : LawCodes.get(level).enforcedAt(level, judge, placeKey, level.m_46467_()))
            if (s.id.equals(id)) return s;
        return null;
    }

    // ---- force -----------------------------------------------------------

    /**
     * Whether force may be used against this entity for this judge. NPC judges
     * always may; a player judge only within the PvP rules, unless the enforcer
     * is an NPC outside any player side.
     */
    public static boolean forceAllowed(ServerLevel level, PolityRef judge, LivingEntity who,
                                       @Nullable LivingEntity enforcer) {
        if (!judge.isPlayer()) return true;
        // An NPC enforcer that fights for no player side is not bound by PvP rules.
        if (enforcer instanceof KenshiMobBase && PvpRules.harmSideOf(enforcer) == null) return true;
        return harmAllowed(level, judge, who);
    }

    /**
     * Whether this judge may harm the entity: always for NPC judges, for a
     * player judge only where the PvP rules allow harm against the entity's side.
     */
    public static boolean harmAllowed(ServerLevel level, PolityRef judge, LivingEntity who) {
        if (!judge.isPlayer()) return true;
        return PvpRules.harmAllowed(level, judge.player(), PvpRules.sideOf(who));
    }

    /**
     * Kills the offender if this authority holds a lethal sentence against him,
     * pardoning the record. Returns whether the execution happened.
     */
    public static boolean executeByCity(ServerLevel level, LivingEntity offender, LawAuthority authority) {
        if (!CrimeData.get(level).lethalBy(offender.m_20148_(), authority)) return false;
        CrimeData.get(level).pardon(offender.m_20148_(), authority);
        offender.m_21153_(0f);
        offender.m_6667_(level.m_269111_().m_287172_());
        return true;
    }

    /** Carries out a lethal sentence, but only where harming the offender is allowed. */
    public static boolean execute(ServerLevel level, LivingEntity offender, LawAuthority authority) {
        if (!harmAllowed(level, PolityRef.of(authority), offender)) return false;
        return executeByCity(level, offender, authority);
    }

    // ---- confiscation ----------------------------------------------------

    /**
     * Take what made the case true: their weapons, or the items the statute
     * names, into the keeper's inventory. Nothing is taken without a keeper.
     * Returns how many items were taken.
     */
    private static int confiscate(ServerLevel level, Statute st, LivingEntity who,
                                  PolityRef judge, @Nullable Deed deed,
                                  @Nullable KenshiMobBase witness) {
        // A witness is preferred over the nearest keeper.
        KenshiMobBase keeper = witness != null ? witness : keeper(level, judge, who);
        if (keeper == null) return 0;
        List<ItemStack> taken = new ArrayList<>();

        for (List<Cond> g : st.groups) {
            // Deed groups are used only when a deed is given, and state groups only when it is
            // not.
            if (Statute.deedGroup(g) != (deed != null)) continue;
            boolean all = true;
            for (Cond c : g) if (!LawSubject.test(level, c, who, deed, judge)) { all = false; break; }
            if (!all) continue;
            for (Cond c : g) {
                // A negated condition names what must be absent, so there is nothing to take.
                if (c.not) continue;
                switch (c.kind) {
                    case HOLD_WEAPON -> {
                        if (Weapons.isWeapon(who.m_21205_()))
                            take(who, EquipmentSlot.MAINHAND, taken);
                        if (Weapons.isWeapon(who.m_21206_()))
                            take(who, EquipmentSlot.OFFHAND, taken);
                    }
                    case HOLD_ITEM -> {
                        takeIf(who, EquipmentSlot.MAINHAND, c.arg, taken);
                        takeIf(who, EquipmentSlot.OFFHAND, c.arg, taken);
                    }
                    case WORN_HEAD -> takeIf(who, EquipmentSlot.HEAD, c.arg, taken);
                    case WORN_BODY -> takeIf(who, EquipmentSlot.CHEST, c.arg, taken);
                    case WORN_LEGS -> takeIf(who, EquipmentSlot.LEGS, c.arg, taken);
                    case WORN_FEET -> takeIf(who, EquipmentSlot.FEET, c.arg, taken);
                    case HAS_ITEM -> {
                        Container inv = Belt.of(who);
                        if (inv == null) break;
                        for (int i = 0; i < inv.m_6643_(); i++) {
                            ItemStack s = inv.m_8020_(i);
                            if (!s.m_41619_() && LawSubject.item(s, c.arg, false)) {
                                taken.add(s.m_41777_());
                                inv.m_6836_(i, ItemStack.f_41583_);
                            }
                        }
                    }
                    default -> {}
                }
            }
            // Only the first group whose conditions all hold is taken.
            break; // only the first matching group is taken
        }

        int n = 0;
        for (ItemStack s : taken) {
            // The count includes items the keeper's inventory could not hold.
            n += s.m_41613_();
            ItemStack rest = keeper.getPersonalInventory().m_19173_(s);
            if (!rest.m_41619_()) keeper.m_19983_(rest);
        }
        return n;
    }

    /** The nearest NPC of the judge's polity that can act as a witness. */
    private static @Nullable KenshiMobBase keeper(ServerLevel level, PolityRef judge, LivingEntity who) {
        KenshiMobBase best = null;
        double bd = Double.MAX_VALUE;
        for (KenshiMobBase npc : level.m_6443_(KenshiMobBase.class,
                who.m_20191_().m_82377_(16.0, 6.0, 16.0),
                m -> m != who && LawWitnesses.canWitness(m) && Polity.of(m).equals(judge))) {
            double d = npc.m_20280_(who);
            if (d < bd) { bd = d; best = npc; }
        }
        return best;
    }

    private static void take(LivingEntity who, EquipmentSlot slot, List<ItemStack> out) {
        ItemStack s = who.m_6844_(slot);
        if (s.m_41619_()) return;
        out.add(s.m_41777_());
        who.m_8061_(slot, ItemStack.f_41583_);
    }

    private static void takeIf(LivingEntity who, EquipmentSlot slot, String id, List<ItemStack> out) {
        ItemStack s = who.m_6844_(slot);
        if (!s.m_41619_() && LawSubject.item(s, id, true)) take(who, slot, out);
    }

    // ---- speech ------------------------------------------------------------

    public static boolean cityCase(@Nullable String placeKey) {
        // Keys prefixed "out:" are city cases too.
        return placeKey != null && (placeKey.startsWith("city:")
                || placeKey.startsWith("out:"));
    }

    static Component name(ServerLevel level, PolityRef p) {
        return Component.m_237113_(Polity.name(level, p));
    }

    static void tell(LivingEntity who, int level, Component text) {
        if (!(who instanceof ServerPlayer sp)) return;
        NoticePacket.send(sp, level, text, "law");
        sp.m_5661_(text.m_6881_().m_130940_(level >= 2 ? ChatFormatting.RED
                : ChatFormatting.GOLD), true);
    }
}
