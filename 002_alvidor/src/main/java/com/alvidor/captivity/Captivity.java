package com.alvidor.captivity;

import com.alvidor.block.cage.CageBlockEntity;
import com.alvidor.block.cage.CageRegistry;
import com.alvidor.block.cage.Shackles;
import com.alvidor.carry.CarrySystem;
import com.alvidor.crime.CrimeData;
import com.alvidor.crime.CrimeHandler;
import com.alvidor.crime.LawAuthority;
import com.alvidor.entity.AiSuspension;
import com.alvidor.entity.Corpses;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.recruit.Recruits;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.item.EconomyHelper;
import com.alvidor.law.LawCourt;
import com.alvidor.network.FeedbackPacket;
import com.alvidor.polity.Polity;
import com.alvidor.polity.PolityRef;
import com.alvidor.pvp.PvpRules;
import com.alvidor.squad.PrisonerData;
import com.alvidor.squad.SquadEnlist;
import com.alvidor.squad.SquadLimits;
import com.alvidor.squad.network.SquadSyncHelper;
import com.alvidor.territory.Territories;
import com.alvidor.util.LoadedChunks;
import com.alvidor.worldgen.city.CitySites;

import java.util.UUID;
import java.util.function.BiFunction;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Everything that changes a captive's state: carried, caged, enslaved, ransomed or freed.
 * Records live in the CaptiveBook and are reconciled every overworld tick.
 */
public final class Captivity {

    private Captivity() {}

    /** Lifted off the ground by a carrier. */
    public static void onLift(Entity carrier, LivingEntity body) {
        if (!(body.m_9236_() instanceof ServerLevel level)) return;
        if (Corpses.isCorpse(body)) return;
        PolityRef by = Polity.of(carrier), side = Polity.of(body);
        CaptiveBook book = CaptiveBook.get(level);
        CaptiveBook.Rec old = book.of(body.m_20148_());
        // a downed player may have consented to being carried by this player
        boolean consent = body instanceof ServerPlayer d && carrier instanceof ServerPlayer c
                && PvpRules.consentsToCarry(d, c);
        // Only a carrier with a polity opens or updates a record. A first pick-up by her own side
        // opens nothing, while an existing record is always updated unless the carry was
        // consented.
        if (!by.isNone() && !consent && (old != null || !by.equals(side))) {
            // Her original side lifting her back ends the captivity. If that side is also the
            // holder, she is simply carried on under the same record.
            if (old != null && old.side.equals(Polity.storeKey(level, by))
                    && !Polity.is(level, by, old.holder)) {
                // picked up by her own side, who don't hold her: the captivity ends
                close(level, body.m_20148_());
                return;
            }
            boolean fresh = old == null;
            CaptiveBook.Rec r = old != null ? old : book.open(body.m_20148_());
            // Side, since, player and loyalty are set only on a new record, so moving a caged
            // captive onto a shoulder keeps her original side and start time.
            if (fresh) {
                r.side = Polity.storeKey(level, side);
                r.since = level.m_46467_();
                r.player = body instanceof ServerPlayer;
                Loyalty.fresh(body);
            }
            r.name = body.m_7755_().getString();
            r.holder = Polity.storeKey(level, by);
            r.where = CaptiveBook.Where.CARRIED;
            r.carrier = carrier.m_20148_();
            r.carrierName = carrier.m_7755_().getString();
            r.unseenSince = -1L;
            book.touch();
            status(level, r);
            return;
        }
    }

    /** She lands in a cage. The holder is the polity owning the ground under it, falling back to
     *  whoever caged her, then to the previous holder if she was carried in, else none. */
    public static void onCaged(ServerLevel level, LivingEntity e, BlockPos cage, @Nullable Entity by) {
        CaptiveBook book = CaptiveBook.get(level);
        CaptiveBook.Rec old = book.of(e.m_20148_());
        // an existing record (e.g. carried → caged) continues
        CaptiveBook.Rec r = old != null ? old : book.open(e.m_20148_());
        if (old == null) {
            r.side = Polity.storeKey(level, Polity.of(e));
            r.since = level.m_46467_();
            Loyalty.fresh(e);
        }
        r.player = e instanceof ServerPlayer;
        r.name = e.m_7755_().getString();
        // Read before the holder is overwritten below: old and r are the same object when a record
        // continues, so reading old.holder later would already give the new value.
        boolean wasSlave = old != null && old.enslaved;
        String oldHolder = old != null ? old.holder : null;
        PolityRef land = LawCourt.landAt(level, cage.m_123341_(), cage.m_123343_());
        if (!land.isNone()) {
            r.holder = Polity.storeKey(level, land);
        } else if (by != null && !Polity.of(by).isNone()) {
            r.holder = Polity.storeKey(level, Polity.of(by));
        } else if (old == null || old.where != CaptiveBook.Where.CARRIED) {
            r.holder = "none";
        }
        r.where = CaptiveBook.Where.CAGED;
        r.caught = false;
        r.suspicion = 0.0F;
        r.sentWatch = -1;
        r.carrier = null;
        r.carrierName = "";
        r.dim = level.m_46472_().m_135782_();
        r.cage = cage.m_7949_();
        r.freeOrder = false;
        // slavery does not pass to a new holder
        if (wasSlave && !r.holder.equals(oldHolder)) r.enslaved = false;
        // a pending sentence enslaves her only when the judge is the holder
        String judge = book.takeSentence(e.m_20148_());
        if (judge != null && Polity.is(level, PolityRef.parse(judge), r.holder)) {
            enslave(level, r);
        } else if (r.enslaved) {
            enslave(level, r);
        }
        book.touch();
        status(level, r);
    }

    /** Freed from a cage. Only the cage she is recorded in counts. */
    public static void onUncaged(ServerLevel level, UUID id, BlockPos cage) {
        CaptiveBook.Rec r = CaptiveBook.get(level).of(id);
        // A release from any other cage is ignored, so a captive already moved elsewhere keeps her
        // record.
        if (r != null && r.where == CaptiveBook.Where.CAGED && cage.equals(r.cage)) close(level, id);
    }

    /** Records a sentence by this judge, collected when she is next caged. */
    public static void sentence(ServerLevel level, LivingEntity offender, PolityRef judge) {
        CaptiveBook.get(level).sentence(offender.m_20148_(), judge.key());
    }

    /** Makes sure a body inside this cage has a matching caged record. */
    public static void adopt(ServerLevel level, LivingEntity e, BlockPos cage) {
        CaptiveBook.Rec r = CaptiveBook.get(level).of(e.m_20148_());
        // Re-cages with no caging entity, so the holder comes from the land or stays as recorded.
        if (r == null || r.where != CaptiveBook.Where.CAGED || !cage.equals(r.cage)) {
            onCaged(level, e, cage, null);
        }
    }

    // ── holder ops ────────────────────────────────────────────────────────────

    /** Whether the player's polity holds this id's open record. */
    public static boolean holds(ServerPlayer sp, UUID id) {
        CaptiveBook.Rec r = CaptiveBook.get(sp.m_284548_()).of(id);
        return r != null && Polity.is(sp.m_284548_(), Polity.of(sp), r.holder);
    }

    /** Whether a release has been ordered for this captive. */
    public static boolean freeOrdered(ServerLevel level, UUID id) {
        CaptiveBook.Rec r = CaptiveBook.get(level).of(id);
        return r != null && r.freeOrder;
    }

    /** Whether this captive was caught running away. */
    public static boolean caughtRunaway(ServerLevel level, UUID id) {
        CaptiveBook.Rec r = CaptiveBook.get(level).of(id);
        return r != null && r.caught;
    }

    /** Whether this id is held by this polity. */
    public static boolean heldBy(ServerLevel level, UUID id, PolityRef polity) {
        CaptiveBook.Rec r = CaptiveBook.get(level).of(id);
        return r != null && !polity.isNone() && Polity.is(level, polity, r.holder);
    }

    /** Whether this id is enslaved. */
    public static boolean enslaved(ServerLevel level, UUID id) {
        CaptiveBook.Rec r = CaptiveBook.get(level).of(id);
        return r != null && r.enslaved;
    }

    /** She is being carried right now and her carrier is this very vehicle. */
    public static boolean heldOnShoulder(ServerPlayer passenger, Entity vehicle) {
        // A dead or removed vehicle never counts as her carrier.
        if (!(passenger.m_9236_() instanceof ServerLevel level) || !vehicle.m_6084_()
                || vehicle.m_213877_()) return false;
        CaptiveBook.Rec r = CaptiveBook.get(level).of(passenger.m_20148_());
        return r != null && r.where == CaptiveBook.Where.CARRIED
                && vehicle.m_20148_().equals(r.carrier);
    }

    /** Her carrier logged out while carrying her: she is dropped and, if possible, put in the
     *  nearest free cage on ground that is either unowned or the holder's. */
    public static void onCarriedLogout(ServerPlayer body, ServerPlayer carrier) {
        ServerLevel level = body.m_284548_();
        CaptiveBook.Rec r = CaptiveBook.get(level).of(body.m_20148_());
        if (r == null || r.where != CaptiveBook.Where.CARRIED
                || !carrier.m_20148_().equals(r.carrier)) return;
        // The cage is looked up around the carrier, not the body.
        BlockPos cage = CageRegistry.nearestFreeCage(level, carrier.m_20183_(), 160.0, false);
        PolityRef land = cage == null ? PolityRef.NONE
                : LawCourt.landAt(level, cage.m_123341_(), cage.m_123343_());
        // A cage on another polity's ground is refused. Unowned ground is accepted.
        if (!land.isNone() && !Polity.is(level, land, r.holder)) cage = null;
        // She is dropped whether or not a cage was found.
        CarrySystem.dropCarriedPlayer(carrier);
        if (cage != null && level.m_7702_(cage) instanceof CageBlockEntity be
                && be.imprison(body, carrier)) {
            be.npcLock();
        }
    }

    // ── the clock ─────────────────────────────────────────────────────────────

    // a carried NPC that can't be found for this many ticks has its record closed
    private static final long UNSEEN_LIMIT = 6000L;

    /** Reconciles every open record; called on the overworld tick. */
    public static void tick(ServerLevel overworld) {
        CaptiveBook book = CaptiveBook.get(overworld);
        if (book.all().isEmpty()) return;
        long now = overworld.m_46467_();
        // Copied to an array because records are closed, replaced or opened while looping (close,
        // releaseNow, SlaveCamp), which would otherwise change the collection being iterated.
        for (CaptiveBook.Rec r : book.all().toArray(new CaptiveBook.Rec[0])) {
            if (!r.player && r.where != CaptiveBook.Where.CARRIED && Loyalty.due(now, r.id)
                    && find(overworld, r.id) instanceof KenshiMobBase lm) {
                Loyalty.pulse(overworld, r, lm);
            }
            if (r.enslaved && r.where != CaptiveBook.Where.CARRIED) {
                SlaveCamp.tick(overworld, r, now);
                // Identity check, not a null check: a record replaced under the same id must not
                // be worked on through this stale copy.
                if (book.of(r.id) != r) continue; // the camp closed or replaced the record
                LivingEntity body = find(overworld, r.id);
                if (body != null && body.m_9236_() instanceof ServerLevel bl) {
                    SlaveKeeper.tick(bl, body, r, now);
                    SlaveTalk.tick(bl, body, r, now);
                }
            }
            // Caged and camp records end here each tick. Only carried records go on to the
            // presence checks below.
            if (r.where != CaptiveBook.Where.CARRIED) {
                // Once a release has been ordered, the PvP rule is no longer checked for this
                // record.
                if (!r.freeOrder) {
                    // a player holder may keep her only while PvP harm against her side is
                    // allowed, unless it is a city case
                    PolityRef holder = Polity.fromStoreKey(overworld, r.holder);
                    if (holder.isPlayer()) {
                        // For an NPC, the victim is the player behind her side. It is null when
                        // that side is not a player, and then a player holder may keep her.
                        UUID victim = r.player ? r.id : sideRoot(overworld, r);
                        if (victim != null && !victim.equals(holder.player())) {
                            // With no cage the place is null, and that null is passed to cityCase
                            // as is.
                            String place = r.cage == null ? null
                                    : LawCourt.placeKeyAt(overworld, r.cage.m_123341_(), r.cage.m_123343_());
                            if (!LawCourt.cityCase(place)
                                    && !PvpRules.harmAllowed(overworld, holder.player(), victim)) {
                                releaseNow(overworld, r);
                            }
                        }
                    }
                }
                continue;
            }

            LivingEntity body = find(overworld, r.id);
            if (body == null) {
                // A carried player who is offline keeps her record indefinitely. Only NPCs time
                // out.
                if (r.player) continue;
                // unseenSince is -1 while she is seen. The first miss starts the clock, and the
                // record closes once more than UNSEEN_LIMIT ticks have passed, e.g. first missed
                // at 10000 and closed at 16001.
                if (r.unseenSince < 0) r.unseenSince = now;
                else if (now - r.unseenSince > UNSEEN_LIMIT) close(overworld, r.id);
                continue;
            }
            r.unseenSince = -1L;

            // Found but off the shoulder means she was set down or escaped, so the carried record
            // ends.
            if (!CarrySystem.carriedNow(body)) {
                close(overworld, r.id); // no longer carried
                continue;
            }

            if (r.enslaved && r.carrier != null && body.m_9236_() instanceof ServerLevel bl) {
                if (bl.m_8791_(r.carrier) instanceof KenshiMobBase carrier) SlaveWatch.deliver(bl, carrier, body, r);
            }
        }
    }

    /** The player behind her side, or null when her side is not a player. */
    @Nullable
    private static UUID sideRoot(ServerLevel level, CaptiveBook.Rec r) {
        PolityRef side = Polity.fromStoreKey(level, r.side);
        return side.isPlayer() ? side.player() : null;
    }

    @Nullable
    static LivingEntity find(ServerLevel any, UUID id) {
        // Online players are found first, then any living entity in any level. A dead entity gives
        // null, the same as absent.
        MinecraftServer server = any.m_7654_();
        ServerPlayer p = server.m_6846_().m_11259_(id);
        if (p != null) return p;
        for (ServerLevel l : server.m_129785_()) {
            if (l.m_8791_(id) instanceof LivingEntity le && le.m_6084_()) return le;
        }
        return null;
    }

    // ── holder ops ────────────────────────────────────────────────────────────

    /** Enslaves a caged captive; only on the holder's own land and where PvP harm is allowed.
     *  Returns null on success, an error key otherwise. */
    @Nullable
    public static String enslave(ServerPlayer actor, UUID id) {
        return asHolder(actor, id, (level, r) -> {
            if (r.where != CaptiveBook.Where.CAGED || r.cage == null) return "alvidor.captive.err.not_caged";
            if (r.enslaved) return "alvidor.captive.err.already";
            if (!Polity.is(level, LawCourt.landAt(level, r.cage.m_123341_(), r.cage.m_123343_()), r.holder))
                return "alvidor.captive.err.not_own_land";
            UUID victim = r.player ? r.id : sideRoot(level, r);
            // PvP harm is checked against the acting player, not the holding polity.
            if (victim != null && !PvpRules.harmAllowed(level, actor.m_20148_(), victim))
                return "alvidor.captive.err.pvp";
            enslave(level, r);
            return null;
        });
    }

    @Nullable
    private static String asHolder(ServerPlayer actor, UUID id, BiFunction<ServerLevel, CaptiveBook.Rec, String> act) {
        ServerLevel level = actor.m_284548_();
        CaptiveBook.Rec r = CaptiveBook.get(level).of(id);
        String err = holderMay(actor, r);
        if (err == null) err = act.apply(level, r);
        // the action may have closed the record
        if (err == null && CaptiveBook.get(level).of(id) == r) { CaptiveBook.get(level).touch(); status(level, r); }
        return err;
    }

    private static void enslave(ServerLevel level, CaptiveBook.Rec r) {
        r.enslaved = true;
        r.ransom = 0; // a slave is not for sale
        // A player enslaved is pardoned under the holder's law, so her sentence does not run on
        // top of slavery.
        if (r.player) forgiveByHolder(level, r);
        CageBlockEntity be = cageOf(level, r);
        if (be != null) be.setJailUntil(0L);
        LivingEntity body = find(level, r.id);
        // The slave look needs a cage position to find the employer there.
        if (body != null && body.m_9236_() instanceof ServerLevel bl && r.cage != null)
            SlaveLook.mark(bl, body, SlaveCamp.employerAt(bl, r.cage));
        if (body != null) calm(level, body, r);
    }

    /**
     * Cages and enslaves a body without the holder checks of asHolder. The ground under the cage
     * must be owned. Returns null on success, an error key otherwise.
     */
    @Nullable
    public static String forceEnslave(ServerLevel level, LivingEntity body, BlockPos cage) {
        if (LawCourt.landAt(level, cage.m_123341_(), cage.m_123343_()).isNone())
            return "alvidor.captive.err.not_own_land";
        if (!(level.m_7702_(cage) instanceof CageBlockEntity be) || !be.imprison(body, null))
            return "alvidor.msg.cage.occupied";
        be.npcLock();
        // The record is looked up only after imprisoning. If none exists, the gone error is
        // returned although imprison already succeeded.
        CaptiveBook.Rec r = CaptiveBook.get(level).of(body.m_20148_());
        if (r == null) return "alvidor.captive.err.gone";
        if (!r.enslaved) enslave(level, r);
        CaptiveBook.get(level).touch();
        status(level, r);
        return null;
    }

    /** Nearby mobs of the holder's polity stop targeting her. */
    static void calm(ServerLevel any, LivingEntity body, CaptiveBook.Rec r) {
        if (body.m_9236_() instanceof ServerLevel level) {
            PolityRef h = Polity.fromStoreKey(level, r.holder);
            if (h.isNone()) return;
            // Inflates her box by 64 horizontally and 24 vertically on each side. Only holder mobs
            // currently targeting her are reset, including their arrest and warning targets.
            for (KenshiMobBase m : level.m_6443_(KenshiMobBase.class,
                    body.m_20191_().m_82377_(64.0, 24.0, 64.0),
                    mob -> mob.m_5448_() == body && Polity.is(level, Polity.of(mob), r.holder))) {
                m.m_6710_(null);
                m.arrestTargetId = -1;
                m.warnTargetId = -1;
            }
        }
    }

    /** Clears her sentence and, where the holder has a law, pardons her and clears her escape
     *  under it. */
    static void forgiveByHolder(ServerLevel level, CaptiveBook.Rec r) {
        CrimeData crime = CrimeData.get(level);
        LawAuthority law = Polity.fromStoreKey(level, r.holder).law();
        // The sentence is always released. Pardon and escape clearing happen only when the holder
        // has a law.
        crime.releaseSentence(r.id);
        if (!law.isNone()) {
            crime.pardon(r.id, law);
            if (crime.escapedFrom(r.id, law)) crime.clearEscape(r.id);
        }
        ServerPlayer sp = level.m_7654_().m_6846_().m_11259_(r.id);
        if (sp != null) CrimeHandler.syncWanted(level, sp);
    }

    public static @Nullable String free(ServerPlayer actor, UUID id) {
        return asHolder(actor, id, (level, r) -> {
            if (r.where == CaptiveBook.Where.CARRIED) return "alvidor.captive.err.not_caged";
            // A player's sentence is released before freeing so the freed body is not still wanted
            // for it.
            if (r.player) CrimeData.get(level).releaseSentence(r.id);
            releaseNow(level, r);
            return null;
        });
    }

    public static @Nullable String setRansom(ServerPlayer actor, UUID id, int kats) {
        return asHolder(actor, id, (level, r) -> {
            if (r.enslaved) return "alvidor.captive.err.enslaved";
            // Clamped to 0..5000, e.g. -10 gives 0 and 9000 gives 5000. A ransom of 0 lets
            // ransomOf fall back to the prisoner or crime figure.
            r.ransom = Math.max(0, Math.min(5000, kats));
            return null;
        });
    }

    /** Pays the ransom for a caged captive of the actor's side (or the actor herself). */
    public static @Nullable String ransom(ServerPlayer actor, UUID id) {
        ServerLevel level = actor.m_284548_();
        CaptiveBook.Rec r = CaptiveBook.get(level).of(id);
        if (r == null || r.where != CaptiveBook.Where.CAGED || r.freeOrder) return "alvidor.captive.err.gone";
        boolean self = actor.m_20148_().equals(id);
        // The actor herself, or any member of her original side, may pay. The holder is not
        // required to agree.
        if (!self && !Polity.is(level, Polity.of(actor), r.side)) return "alvidor.captive.err.not_yours";
        int cost = ransomOf(level, r);
        // Slaves get their own error so the two zero-ransom cases can be told apart.
        if (cost <= 0) return r.enslaved ? "alvidor.captive.err.enslaved" : "alvidor.captive.err.no_ransom";
        PlayerFactionData pf = PlayerFactionData.get(level);
        // The treasury is tried first. Personal kats are taken only when that fails, never both.
        if (!pf.spendTreasury(actor.m_20148_(), cost) && !EconomyHelper.tryRemoveKats(actor, cost))
            return "alvidor.captive.err.kats";
        PolityRef holder = Polity.fromStoreKey(level, r.holder);
        // Only a player holder receives the payment. Otherwise the kats are spent with no
        // recipient.
        if (holder.isPlayer()) pf.depositTreasury(holder.player(), cost);

        // A war prisoner with an owner whose body is found is released through PrisonerData and
        // her record closed. If the body is not found, she falls through to the ordinary cage
        // release.
        UUID owner = r.player ? null : PrisonerData.get(level).findOwnerOf(r.id);
        if (owner != null && find(level, r.id) instanceof KenshiMobBase mob) {
            PrisonerData.get(level).release(level, owner, mob);
            close(level, r.id);
            return null;
        }
        if (r.player) CrimeData.get(level).releaseSentence(r.id);
        releaseNow(level, r);
        ServerPlayer freed = r.player ? level.m_7654_().m_6846_().m_11259_(r.id) : null;
        if (freed != null) CrimeHandler.syncWanted(level, freed);
        return null;
    }

    private static @Nullable String holderMay(ServerPlayer actor, @Nullable CaptiveBook.Rec r) {
        if (r == null) return "alvidor.captive.err.gone";
        ServerLevel level = actor.m_284548_();
        if (!Polity.is(level, Polity.of(actor), r.holder)) return "alvidor.captive.err.not_holder";
        // Holding is not enough; the actor also needs the LAWS right in her faction.
        if (!PlayerFactionData.get(level).may(actor.m_20148_(), PlayerFactionData.Right.LAWS))
            return "alvidor.law.err.permission";
        return null;
    }

    // ── the money ─────────────────────────────────────────────────────────────

    /** The ransom owed: the holder's own figure, else the prisoner record's, else a player's
     *  crime ransom. */
    public static int ransomOf(ServerLevel level, CaptiveBook.Rec r) {
        // Slaves are never ransomable, whatever figure is stored.
        if (r.enslaved) return 0;
        if (r.ransom > 0) return r.ransom;
        UUID owner = r.player ? null : PrisonerData.get(level).findOwnerOf(r.id);
        if (owner != null) {
            PrisonerData.Record pr = PrisonerData.get(level).find(owner, r.id);
            if (pr != null) return pr.ransomKats;
        }
        if (r.player) {
            CrimeData crime = CrimeData.get(level);
            return crime.ransom(r.id, crime.activeSentence(r.id, level.m_46467_()),
                    level.m_46467_());
        }
        return 0;
    }

    public static String reasonOf(ServerLevel level, CaptiveBook.Rec r) {
        if (!r.player && PrisonerData.get(level).findOwnerOf(r.id) != null) return "war";
        if (r.player && CrimeData.get(level).jailedUntil(r.id) > level.m_46467_()) return "law";
        return "hand";
    }

    // ── release mechanics ─────────────────────────────────────────────────────

    static void releaseNow(ServerLevel any, CaptiveBook.Rec r) {
        // Camp workers have no cage to open; the camp frees them itself.
        if (r.where == CaptiveBook.Where.CAMP) {
            SlaveCamp.freeFromCamp(any, r);
            return;
        }
        // a loaded cage holding her releases her itself
        CageBlockEntity be = cageOf(any, r);
        // The cage must still hold this very id. A cage reused for someone else is left alone and
        // the order flag is set instead.
        if (be != null && r.id.equals(be.prisonerUuid())) {
            be.releaseRansom();
            return;
        }
        // otherwise mark the release as ordered
        r.freeOrder = true;
        CaptiveBook.get(any).touch();
        status(any, r);
    }

    /** Her cage's block entity, or null when unknown, not loaded or no longer a cage. */
    static @Nullable CageBlockEntity cageOf(ServerLevel any, CaptiveBook.Rec r) {
        if (r.cage == null || r.dim == null) return null;
        ServerLevel l = any.m_7654_().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, r.dim));
        if (l == null) return null;
        // A cage in an unloaded chunk counts as unknown here; no chunk is loaded to find it.
        if (!LoadedChunks.block(l, r.cage)) return null;
        return l.m_7702_(r.cage) instanceof CageBlockEntity be ? be : null;
    }

    static void close(ServerLevel level, UUID id) {
        // Camp state is undone only for a loaded NPC. For an online player, autowork stops and a
        // null status clears her client display.
        CaptiveBook.Rec r = CaptiveBook.get(level).close(id);
        if (r != null && !r.player && find(level, id) instanceof KenshiMobBase m) SlaveCamp.restore(level, m, r);
        if (r != null && r.player) {
            ServerPlayer sp = level.m_7654_().m_6846_().m_11259_(id);
            if (sp != null) {
                SlaveAutowork.stop(sp, r);
                CaptivityPacket.status(sp, null);
            }
        }
    }

    // ── wire ──────────────────────────────────────────────────────────────────

    static void status(ServerLevel level, CaptiveBook.Rec r) {
        // Only players have a client to tell. NPC records change silently.
        if (!r.player) return;
        ServerPlayer sp = level.m_7654_().m_6846_().m_11259_(r.id);
        if (sp != null) CaptivityPacket.status(sp, r);
    }

    /** Resends her status when it changed without her record being touched. */
    public static void refresh(ServerLevel level, UUID id) {
        CaptiveBook.Rec r = CaptiveBook.get(level).of(id);
        if (r != null) status(level, r);
    }

    static long termLeft(ServerLevel level, CaptiveBook.Rec r) {
        CageBlockEntity be = r.where == CaptiveBook.Where.CAGED ? cageOf(level, r) : null;
        // Returns 0 when not caged, the cage is not loaded, or no term is set. It never goes
        // negative, e.g. jailUntil 1200 at 1000 leaves 200, and at 1500 leaves 0.
        return be != null && be.jailUntil() > 0 ? Math.max(0, be.jailUntil() - level.m_46467_()) : 0;
    }

    /**
     * Recruits an ownerless captive, caged or working in a camp, into the player's squad. She
     * must be within 8 blocks, at captive stage 3 or more, not a leader, on the player's
     * territory or city, and the squad must have room.
     *
     * @return null on success or when not applicable; a refusal message otherwise
     */
    public static @Nullable Component convert(ServerPlayer player, KenshiMobBase captive) {
        ServerLevel level = player.m_284548_();
        // Owned mobs, those out of reach, and anyone neither caged nor a camp slave get a silent
        // null instead of a refusal.
        if (captive.getOwnerUUID().isPresent()) return null;
        if (player.m_20270_(captive) > 8f) return null;
        CaptiveBook.Rec r = CaptiveBook.get(level).of(captive.m_20148_());
        boolean caged = captive.isImprisoned();
        boolean worker = !caged && r != null && r.enslaved && r.where == CaptiveBook.Where.CAMP;
        if (!caged && !worker) return null;

        if (captive.captiveStage() < 3) return Component.m_237115_("alvidor.captive.err.not_ready");
        if (Recruits.isLeader(captive))
            return Component.m_237115_("alvidor.msg.captive.leader_not_recruitable");
        // on a beacon territory of the player's polity, or in a city it holds
        UUID owner = Territories.beaconOwnerAt(level, captive.m_146903_(), captive.m_146907_());
        // Beacon territory is checked first. A city held by the player's polity counts only when
        // the ground is not already hers.
        boolean mine = owner != null && Polity.same(level, owner, player.m_20148_());
        if (!mine) {
            CitySites.City city = Territories.cityAt(level, captive.m_146903_(), captive.m_146907_());
            UUID holder = city == null ? null : CityOwnership.playerHolderOf(level, city);
            mine = holder != null && Polity.same(level, holder, player.m_20148_());
        }
        if (!mine) return Component.m_237115_("alvidor.msg.captive.not_your_territory");
        if (!SquadEnlist.hasRoom(player))
            return Component.m_237110_("alvidor.msg.squad.sortie_full", SquadLimits.SORTIE_MAX);

        Component toll = SlaveryToll.apply(captive);
        captive.captive.since = -1L;
        // a camp worker has no cage: close her record and take off the shackles
        if (worker) {
            close(level, captive.m_20148_());
            Shackles.unshackle(captive, true);
        }
        SquadEnlist.enlistSortie(player, captive);
        if (!worker) {
            BlockPos cagePos = captive.m_20183_();
            // A caged captive is released through the cage block at her position. Without one,
            // imprisonment and the caged AI suspension are cleared directly.
            if (level.m_7702_(cagePos) instanceof CageBlockEntity cbe) {
                cbe.release(player);
            } else {
                captive.setImprisoned(false);
                captive.resumeAi(AiSuspension.Reason.CAGED);
            }
        }
        SquadSyncHelper.syncToPlayer(player);
        captive.refreshCaptiveStageSync();
        captive.say(Component.m_237115_("alvidor.speech.captive.recruited"));
        // An empty toll text means nothing was charged, so the plain message is used.
        FeedbackPacket.reply(player, toll.getString().isEmpty()
                ? Component.m_237110_("alvidor.captive.recruited_plain", captive.m_7755_())
                : Component.m_237110_("alvidor.captive.recruited_toll", captive.m_7755_(), toll));
        return null;
    }

    /** Login: send her current captive status (or none). */
    public static void onLogin(ServerPlayer sp) {
        // Sends null when she has no record, clearing any stale status on her client.
        CaptivityPacket.status(sp, CaptiveBook.get(sp.m_284548_()).of(sp.m_20148_()));
    }
}
