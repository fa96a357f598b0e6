/*
 * Runs diplomacy between player factions and NPC factions: peace, trade and alliance treaties,
 * offers, breaking and calls to arms. Player commands go through propose, answer and breakUp,
 * which test conditions with check before sign or end change a TreatyBook record and adjust
 * relations or stances in FactionManager. tick is the periodic driver: it ends treaties whose
 * sides vanished, whose break delay ran out, whose doctrine forbids them or whose relation fell
 * below the floor. It also expires calls for help, runs NPC offers and NPC pacts once per new day,
 * and cuts trust for breaches made this tick. onWar opens calls for the victim's allies, and
 * noteKill and noteSupply turn allied help into points toward those calls; a static joining flag
 * stops relation changes made inside onWar and helped from opening further calls.
 */
package com.alvidor.polity.treaty;

import com.alvidor.alife.WorldSim;
import com.alvidor.city.WorldThreatData;
import com.alvidor.city.WorldThreatDirector;
import com.alvidor.crime.CrimeData;
import com.alvidor.crime.LawAuthority;
import com.alvidor.diag.EventJournal;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.FactionDoctrine;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.FallenCityData;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.network.NoticePacket;
import com.alvidor.polity.PlayerStances;
import com.alvidor.polity.Polity;
import com.alvidor.polity.PolityRef;
import com.alvidor.polity.treaty.Treaty.Type;
import com.alvidor.pvp.PvpRules;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.territory.TerritoryData;
import com.alvidor.trade.TradeConfig;
import com.alvidor.war.Campaign;
import com.alvidor.war.CampaignData;
import com.alvidor.war.Targets;
import com.alvidor.worldgen.KenshiBiomeSource;
import com.alvidor.worldgen.KenshiTerrainDensityFunction;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class Treaties
{
    private Treaties() {}

    /**
     * Length of one day in game ticks; every day count here is a tick difference divided by this
     * value.
     */
    public static final long DAY = 24_000L;
    public static final int NONE = Integer.MIN_VALUE;


    /**
     * Lowest relation each treaty type tolerates, indexed by Treaty.Type ordinal; in tick, a
     * relation below the entry ends the treaty as a breach, so for ordinal 1 a relation of -1 ends
     * it while 0 keeps it.
     */
    public static final int[] FLOOR = {-29, 0, 20};
    /**
     * Relation an NPC relation is raised to, never lowered to, when a treaty of that type ordinal
     * is signed with a player; e.g. a relation of 5 becomes 10 for ordinal 1 and stays 5 for
     * ordinal 0.
     */
    public static final int[] SIGN_AT = {0, 10, 40};

    public static final int TRUST_FOR_PACT   = 15;
    public static final int REL_PACT         = 10;
    public static final int REL_ALLIANCE     = 40;
    public static final int CAP_PACT         = 20;
    public static final int CAP_ALLIANCE     = 50;
    /**
     * Days without recorded hostility needed before a player may propose peace to an NPC faction.
     */
    public static final int QUIET_DAYS       = 3;
    /**
     * Days a trade pact must have lasted before it can be raised to an alliance; counted from the
     * pact's signed time.
     */
    public static final int PACT_DAYS_FOR_ALLIANCE = 7;
    public static final int MAX_ALLIANCES    = 3;
    public static final int MAX_OPEN_OFFERS  = 5;
    /**
     * Offers older than this (three days of ticks) are pruned in tick and refused in answer.
     */
    public static final long OFFER_TTL       = 72_000L;
    /**
     * Delay between breakUp marking a treaty as ending and tick closing it as "broken".
     */
    public static final long BREAK_DELAY     = DAY;
    public static final int BREACH_TRUST     = 10;
    /**
     * Span during which a call for help stays open for contributions; after it, expireCalls
     * settles the pending allies.
     */
    public static final long CALL_WINDOW     = 72_000L;


    /**
     * Relation change applied between an NPC ally that joins a call and the attacker.
     */
    public static final int JOIN_HIT         = -30;
    public static final int REFUSALS_MAX     = 3;
    /**
     * Refusals older than this (thirty days) are dropped before counting; REFUSALS_MAX within the
     * span cools an alliance to a trade pact.
     */
    public static final long REFUSAL_SPAN    = 720_000L;

    public static final int NPC_QUIET_DAYS   = 7;
    /**
     * Minimum ticks between two NPC peace offers from the same faction to the same player side.
     */
    public static final long NPC_OFFER_GAP   = 72_000L;

    /**
     * Set while onWar or helped change relations and stances, so any onWar those changes trigger
     * returns at once instead of opening more calls.
     */
    private static boolean joining;

    /**
     * Points an ally must gather on one call to count as having helped; kills give one point each,
     * supplies up to three.
     */
    public static final int HELP_POINTS = 3;
    /**
     * Horizontal distance in blocks from the call's place within which a kill counts as help;
     * calls without a place accept kills anywhere.
     */
    public static final double HELP_RADIUS = 300;


    /**
     * Store key naming a side in treaty, offer, call and hostility records; player sides and NPC
     * sides both resolve through Polity.storeKey.
     */
    public static String keyOf(ServerLevel level, PolityRef p)
    {
        if (p.isPlayer()) PlayerFactionData.get(level).idOf(p.player());
        return Polity.storeKey(level, p);
    }

    /**
     * Maps a side to the integer the book looks treaties up by: 0 for no side or a new player
     * faction, the player faction id otherwise, and -(ordinal+1) for an NPC faction, so the
     * faction with ordinal 0 becomes -1.
     */
    private static int sideOf(ServerLevel level, PolityRef p)
    {
        if (p.isNone()) return 0;
        if (p.isPlayer())
        {
            PlayerFactionData pf = PlayerFactionData.get(level);
            return pf.isNew(p.player()) ? 0 : pf.idOf(p.player());
        }
        return -(p.npc().ordinal() + 1);
    }

    /**
     * Same mapping for a single player, resolved through the player's leader so every member of a
     * faction lands on the same side.
     */
    private static int sideOfPlayer(ServerLevel level, UUID player)
    {
        PlayerFactionData pf = PlayerFactionData.get(level);
        UUID root = pf.leaderOf(player);
        return pf.isNew(root) ? 0 : pf.idOf(root);
    }

    /**
     * True when the two players' factions share any live treaty; anyLive skips the lookups when
     * the book holds no live treaty at all.
     */
    public static boolean noHarm(ServerLevel level, UUID a, UUID b)
    {
        TreatyBook book = TreatyBook.get(level);
        if (!book.anyLive()) return false;
        return book.live(sideOfPlayer(level, a), sideOfPlayer(level, b)) != null;
    }

    /**
     * Trade is allowed only under a live treaty whose type ordinal is at least TRADE's, so an
     * alliance also permits trade while a peace treaty does not.
     */
    public static boolean tradeBetween(ServerLevel level, PolityRef a, PolityRef b)
    {
        TreatyBook book = TreatyBook.get(level);
        if (!book.anyLive()) return false;
        Treaty t = book.live(sideOf(level, a), sideOf(level, b));
        return t != null && t.type.ordinal() >= Treaty.Type.TRADE.ordinal();
    }

    @Nullable
    public static Treaty live(ServerLevel level, PolityRef a, PolityRef b)
    {
        return TreatyBook.get(level).live(sideOf(level, a), sideOf(level, b));
    }

    /**
     * Returns a refusal message key when a player tries to set a stance a live treaty forbids: any
     * treaty forbids ENEMY, an alliance also forbids anything but FRIEND; null means the stance
     * may be set.
     */
    @Nullable
    public static String stanceRefusal(ServerLevel level, UUID mineRoot, UUID theirRoot,
                                       PlayerStances.Stance wanted)
    {
        Treaty t = live(level, Polity.of(level, mineRoot), Polity.of(level, theirRoot));
        if (t == null) return null;
        if (wanted == PlayerStances.Stance.ENEMY)
            return "alvidor.treaty.refuse.stance_enemy";
        if (t.type == Type.ALLIANCE && wanted != PlayerStances.Stance.FRIEND)
            return "alvidor.treaty.refuse.stance_alliance";
        return null;
    }

    /**
     * A raid target is the target player's side if one is given, otherwise the city's NPC faction;
     * an unowned city or a raid on one's own side is never refused here, and any live treaty with
     * the target refuses the raid.
     */
    @Nullable
    public static String raidRefusal(ServerLevel level, UUID owner,
                                     @Nullable UUID targetPlayer, FactionId targetCityFaction)
    {
        PolityRef mine = Polity.of(level, owner);
        PolityRef theirs = targetPlayer != null ? Polity.of(level, targetPlayer)
                : targetCityFaction == FactionId.NONE ? PolityRef.NONE
                : PolityRef.npc(targetCityFaction);
        if (theirs.isNone() || mine.equals(theirs)) return null;
        return live(level, mine, theirs) != null ? "alvidor.war.refuse.treaty" : null;
    }


    /**
     * One condition result: key names the condition's message, ok tells whether it holds, and have
     * and need carry the numbers to show, with Integer.MIN_VALUE meaning no number.
     */
    public record Check(String key, boolean ok, int have, int need) {}

    /**
     * Builds the list of conditions for from to sign a treaty of the given type with to; callers
     * use firstFailed for the first failing one or allOk for all. Conditions on NPC targets assume
     * from is a player, which is why answer swaps the arguments for NPC offers.
     */
    public static List<Check> check(ServerLevel level, PolityRef from, PolityRef to, Type type)
    {
        List<Check> out = new ArrayList<>();
        Treaty cur = live(level, from, to);
        // A live treaty of the same or a higher type makes the offer pointless, and a treaty
        // already ending blocks any upgrade; both return a single failing check so nothing else is
        // evaluated.
        if (cur != null && cur.type.ordinal() >= type.ordinal())
        {
            out.add(new Check(cur.state == Treaty.State.ENDING ? "ending" : "exists",
                    false, Integer.MIN_VALUE, Integer.MIN_VALUE));
            return out;
        }
        if (cur != null && cur.state == Treaty.State.ENDING)
        {
            out.add(new Check("ending", false, Integer.MIN_VALUE, Integer.MIN_VALUE));
            return out;
        }

        FactionManager fm = FactionManager.get(level);
        boolean npc = to.isNpc();
        long now = level.m_46467_();

        // A player cannot deal with an NPC faction that is an active member of a coalition pact
        // against that player.
        if (npc && from.isPlayer())
            out.add(new Check("coalition", !inCoalitionAgainst(level, from, to.npc()),
                    Integer.MIN_VALUE, Integer.MIN_VALUE));

        switch (type)
        {
        case PEACE -> {
            if (npc)
            {
                // Peace with an NPC needs an ongoing war (negative relation); the "war" check
                // holds when rel is below 0.
                int rel = Polity.relation(level, from, to);
                out.add(new Check("war", rel < 0, rel, Integer.MIN_VALUE));

                long hostile = TreatyBook.get(level).lastHostile(keyOf(level, from), keyOf(level, to));
                // No recorded hostility counts as fully quiet; otherwise whole days since the last
                // hostile act are capped at QUIET_DAYS, e.g. 60,000 ticks give 2 days and the
                // check fails.
                int quiet = hostile < 0 ? QUIET_DAYS
                        : (int) Math.min(QUIET_DAYS, (now - hostile) / DAY);
                out.add(new Check("quiet", quiet >= QUIET_DAYS, quiet, QUIET_DAYS));

                out.add(new Check("no_raid", !raidingAgainst(level, from, to.npc()),
                        Integer.MIN_VALUE, Integer.MIN_VALUE));
                out.add(new Check("no_city", !holdsTheirCity(level, from, to.npc()),
                        Integer.MIN_VALUE, Integer.MIN_VALUE));
                out.add(new Check("ceiling", mayMakePeace(to.npc()), Integer.MIN_VALUE, Integer.MIN_VALUE));

                if (from.isPlayer())
                    out.add(new Check("no_wanted", !wantedBy(level, from.player(), to.npc()),
                            Integer.MIN_VALUE, Integer.MIN_VALUE));
            }
            else
            {
                // Between players, peace needs war first: the "war" check holds only when either
                // side has the other marked as ENEMY.
                PlayerStances st = fm.stances();
                boolean enemy = st.of(from.player(), to.player()) == PlayerStances.Stance.ENEMY
                        || st.of(to.player(), from.player()) == PlayerStances.Stance.ENEMY;
                out.add(new Check("war", enemy, Integer.MIN_VALUE, Integer.MIN_VALUE));
            }
        }
        case TRADE -> {
            if (npc)
            {
                // An NPC trade pact needs both relation and trust at their thresholds, a
                // non-raider faction and a doctrine cap that allows relation to reach CAP_PACT.
                int rel = Polity.relation(level, from, to), tr = Polity.trust(level, from, to);
                out.add(new Check("rel", rel >= REL_PACT, rel, REL_PACT));
                out.add(new Check("trust", tr >= TRUST_FOR_PACT, tr, TRUST_FOR_PACT));
                out.add(new Check("not_raider", !to.npc().isRaider(), Integer.MIN_VALUE, Integer.MIN_VALUE));
                out.add(new Check("ceiling", FactionDoctrine.relationCap(to.npc()) >= CAP_PACT,
                        Integer.MIN_VALUE, Integer.MIN_VALUE));
            }
            else
            {
                PlayerStances st = fm.stances();
                boolean enemy = st.of(from.player(), to.player()) == PlayerStances.Stance.ENEMY
                        || st.of(to.player(), from.player()) == PlayerStances.Stance.ENEMY;
                out.add(new Check("no_enemy", !enemy, Integer.MIN_VALUE, Integer.MIN_VALUE));
            }
        }
        case ALLIANCE -> {
            if (npc)
            {
                int rel = Polity.relation(level, from, to);
                out.add(new Check("rel", rel >= REL_ALLIANCE, rel, REL_ALLIANCE));
                out.add(new Check("ceiling", FactionDoctrine.relationCap(to.npc()) >= CAP_ALLIANCE
                        && !to.npc().isRaider(), Integer.MIN_VALUE, Integer.MIN_VALUE));
            }
            // Only an existing trade pact counts toward the pact check; with a peace treaty or
            // none, days stay 0 and the check fails.
            int days = cur != null && cur.type == Type.TRADE
                    ? (int) Math.min(PACT_DAYS_FOR_ALLIANCE, (now - cur.signed) / DAY) : 0;
            out.add(new Check("pact", days >= PACT_DAYS_FOR_ALLIANCE, days, PACT_DAYS_FOR_ALLIANCE));
            out.add(new Check("enemy", commonEnemy(level, from, to), Integer.MIN_VALUE, Integer.MIN_VALUE));
            // The busier of the two sides decides the slot check; NPC targets count as 0, so only
            // the player sides' alliance counts limit it.
            int mine = alliances(level, from);
            int theirs = to.isPlayer() ? alliances(level, to) : 0;
            int most = Math.max(mine, theirs);
            out.add(new Check("slots", most < MAX_ALLIANCES, most, MAX_ALLIANCES));
        }
        default -> {}
        }
        return out;
    }

    /**
     * Every check must hold and the list must not be empty, so an empty list never passes.
     */
    public static boolean allOk(List<Check> checks)
    {
        for (Check c : checks) if (!c.ok()) return false;
        return !checks.isEmpty();
    }

    @Nullable
    public static Check firstFailed(List<Check> checks)
    {
        for (Check c : checks) if (!c.ok()) return c;
        return null;
    }

    /**
     * Looks through the coalition pacts active for the current day index for one aimed at this
     * player in which the NPC faction is an active member; NPC sides are never reported as
     * targeted.
     */
    public static boolean inCoalitionAgainst(ServerLevel level, PolityRef p, FactionId f)
    {
        if (!p.isPlayer()) return false;
        WorldThreatData data = WorldThreatData.get(level);
        String against = WorldThreatData.playerKey(p.player());
        String me = WorldThreatData.factionKey(WorldFaction.of(f));
        for (WorldThreatData.Pact pact : data.activePacts(level.m_46468_() / DAY))
            if (pact.against().equals(against) && WorldThreatDirector.activeMember(level, pact, me))
                return true;
        return false;
    }

    /**
     * Ends a hegemon's peace or trade treaty with a faction joining a coalition against it; an
     * alliance is left standing.
     */
    public static void endByCoalition(ServerLevel level, PolityRef hegemon, FactionId member)
    {
        Treaty t = live(level, hegemon, PolityRef.npc(member));
        if (t != null && t.type != Type.ALLIANCE) end(level, t, "coalition", "", level.m_46467_());
    }

    /**
     * NPC factions that attack everything, attack all but their own, raid, or whose doctrine caps
     * relation below 0 can hold no treaty; tick ends existing treaties with them as "doctrine".
     */
    static boolean mayMakePeace(FactionId f)
    {
        return !f.attacksEverything() && !f.attacksAllButOwn() && !f.isRaider()
                && FactionDoctrine.relationCap(f) >= 0;
    }

    // Factions that still hold a capital city.
    static Set<FactionId> diplomatic(ServerLevel level)
    {
        // Empty when no biome source is active, which makes npcOffers send no offers that day.
        Set<FactionId> out = EnumSet.noneOf(FactionId.class);
        KenshiBiomeSource bs = KenshiBiomeSource.getActiveInstance();
        if (bs == null) return out;
        List<CitySites.City> named = CitySites.named(level.m_7328_(),
                new KenshiTerrainDensityFunction(bs.getSeedOffset(), bs.getIslandScale()));
        CityOwnership own = CityOwnership.get(level);
        for (WorldFaction wf : WorldFaction.values())
        {
            // The player-held world faction is skipped, as are factions with no FactionId and
            // hidden ones.
            if (wf == WorldFaction.PLAYER_HELD) continue;
            FactionId f = wf.toFactionId();
            if (f != FactionId.NONE && !f.isHidden() && own.capitalOf(level, wf, named) != null) out.add(f);
        }
        return out;
    }

    /**
     * True when p owns an unfinished raid campaign with a named target whose city is currently
     * held by faction f.
     */
    private static boolean raidingAgainst(ServerLevel level, PolityRef p, FactionId f)
    {
        for (Campaign c : CampaignData.get(level).all())
        {
            if (c.ended || c.kind != Campaign.Kind.RAID || c.owner == null
                    || !Polity.of(level, c.owner).equals(p) || c.target.key().isEmpty()) continue;
            CitySites.City city = Targets.city(level, c.target.name());
            if (city != null && CityOwnership.currentFaction(level, city).toFactionId() == f) return true;
        }
        return false;
    }

    /**
     * True when some named city founded by faction f is held by a player belonging to side p;
     * returns false when the terrain function is not yet available.
     */
    private static boolean holdsTheirCity(ServerLevel level, PolityRef p, FactionId f)
    {
        KenshiTerrainDensityFunction tdf = WorldSim.tdf();
        if (tdf == null) return false;
        for (CitySites.City city : CitySites.named(level.m_7328_(), tdf))
        {
            if (city.faction().toFactionId() != f) continue;
            UUID holder = CityOwnership.playerHolderOf(level, city);
            if (holder != null && Polity.of(level, holder).equals(p)) return true;
        }
        return false;
    }

    /**
     * True when some visible NPC faction, other than either side itself, is hostile to both sides;
     * player sides are tested with hostileToPlayer and NPC sides with areHostile.
     */
    private static boolean commonEnemy(ServerLevel level, PolityRef a, PolityRef b)
    {
        FactionManager fm = FactionManager.get(level);
        for (FactionId x : FactionId.values())
        {
            if (x == FactionId.NONE || x == FactionId.PLAYER || x.isHidden()) continue;
            if ((b.isNpc() && x == b.npc()) || (a.isNpc() && x == a.npc())) continue;
            if (hostileTo(level, fm, a, x) && hostileTo(level, fm, b, x)) return true;
        }
        return false;
    }

    private static boolean hostileTo(ServerLevel level, FactionManager fm, PolityRef side, FactionId x)
    {
        return side.isPlayer() ? fm.hostileToPlayer(side.player(), x) : fm.areHostile(side.npc(), x);
    }

    /**
     * Counts live alliances naming this side's key on either end.
     */
    public static int alliances(ServerLevel level, PolityRef p)
    {
        String key = keyOf(level, p);
        int n = 0;
        for (Treaty t : TreatyBook.get(level).all())
            if (t.live() && t.type == Type.ALLIANCE && (t.a.equals(key) || t.b.equals(key))) n++;
        return n;
    }

    /**
     * Only faction members holding the DIPLOMACY right may propose, answer or break treaties.
     */
    private static boolean may(ServerLevel level, ServerPlayer actor)
    {
        return PlayerFactionData.get(level).may(actor.m_20148_(), PlayerFactionData.Right.DIPLOMACY);
    }

    /**
     * Builds a refusal message under the "alvidor.treaty.refuse." key prefix.
     */
    private static Component refuse(String key, Object... args)
    {
        return Component.m_237110_("alvidor.treaty.refuse." + key, args);
    }

    /**
     * Returns null on success or a refusal message. Order matters: rights, then valid target, then
     * conditions; NPC targets sign at once, while player targets get an offer only if this pair
     * exchanged none in the last day and the proposer has fewer than MAX_OPEN_OFFERS open.
     */
    @Nullable
    public static Component propose(ServerPlayer actor, PolityRef target, Type type)
    {
        ServerLevel level = actor.m_284548_();
        PlayerFactionData pf = PlayerFactionData.get(level);
        if (!may(level, actor)) return refuse("rank");
        PolityRef mine = Polity.of(actor);
        if (mine.isNone() || target.isNone() || mine.equals(target)) return refuse("unknown");
        // New player factions, ghosts of fallen cities and hidden NPC factions cannot be dealt
        // with, and are refused as unknown without revealing why.
        if (target.isPlayer() && (pf.isNew(target.player()) || FallenCityData.get(level).isGhost(target.player())))
            return refuse("unknown");
        if (target.isNpc() && target.npc().isHidden()) return refuse("unknown");

        List<Check> checks = check(level, mine, target, type);
        Check bad = firstFailed(checks);
        if (bad != null) return refuse("cond", Component.m_237115_("alvidor.treaty.cond." + bad.key()));

        long now = level.m_46467_();
        TreatyBook book = TreatyBook.get(level);
        // NPC factions sign at once once the conditions hold
        if (target.isNpc())
        {
            sign(level, mine, target, type, now);
            return null;
        }

        String a = keyOf(level, mine), b = keyOf(level, target);
        if (now - book.lastOffer(a, b) < DAY) return refuse("often");
        int open = 0;
        // Counts every open offer sent by the proposer's side, to any target.
        for (Offer o : book.offers()) if (o.from.equals(a)) open++;
        if (open >= MAX_OPEN_OFFERS) return refuse("many");

        Offer o = new Offer(UUID.randomUUID(), a, b, type, now, actor.m_36316_().getName());
        book.addOffer(o);
        // The target's members get a gold notice of importance 1, the proposer's members a plain
        // one of importance 0.
        notifyMembers(level, target.player(),
                Component.m_237110_("alvidor.treaty.offer_in",
                        pf.nameOf(mine.player()), typeWord(type))
                .m_130940_(ChatFormatting.GOLD), 1);
        notifyMembers(level, mine.player(),
                Component.m_237110_("alvidor.treaty.offer_out",
                        pf.nameOf(target.player()), typeWord(type)), 0);
        return null;
    }

    /**
     * Answers an offer on behalf of the receiving side; the offer is removed before the age test,
     * so an expired or orphaned offer is dropped even though the answer is refused.
     */
    @Nullable
    public static Component answer(ServerPlayer actor, UUID offerId, boolean accept)
    {
        ServerLevel level = actor.m_284548_();
        TreatyBook book = TreatyBook.get(level);
        Offer o = book.offer(offerId);
        if (o == null) return refuse("gone");
        PolityRef mine = Polity.of(actor);
        if (!Polity.is(level, mine, o.to)) return refuse("not_yours");
        if (!may(level, actor)) return refuse("rank");

        long now = level.m_46467_();
        PolityRef from = Polity.fromStoreKey(level, o.from);
        book.removeOffer(offerId);
        PlayerFactionData pf = PlayerFactionData.get(level);
        if (from.isNone() || now - o.at > OFFER_TTL) return refuse("gone");

        // Declining notifies only player proposers; NPC proposers need no notice.
        if (!accept)
        {
            if (from.isPlayer())
                notifyMembers(level, from.player(),
                        Component.m_237110_("alvidor.treaty.declined",
                                pf.nameOf(mine.player()), typeWord(o.type))
                        .m_130940_(ChatFormatting.GOLD), 0);
            return null;
        }

        // Conditions are rechecked at acceptance because things may have changed since the offer;
        // for an NPC proposer the player side is passed as from, since check expects the player
        // first when the other side is an NPC.
        List<Check> checks = from.isNpc() ? check(level, mine, from, o.type) : check(level, from, mine, o.type);
        Check bad = firstFailed(checks);
        if (bad != null) return refuse("cond", Component.m_237115_("alvidor.treaty.cond." + bad.key()));
        sign(level, from, mine, o.type, now);
        return null;
    }

    /**
     * Breaking is not immediate: the treaty turns ENDING for BREAK_DELAY and tick later ends it as
     * "broken", while check refuses upgrades meanwhile and a second break request is refused.
     */
    @Nullable
    public static Component breakUp(ServerPlayer actor, UUID treatyId)
    {
        ServerLevel level = actor.m_284548_();
        TreatyBook book = TreatyBook.get(level);
        Treaty t = book.byId(treatyId);
        if (t == null || !t.live()) return refuse("gone");
        PolityRef mine = Polity.of(actor);
        if (!Polity.is(level, mine, t.a) && !Polity.is(level, mine, t.b)) return refuse("not_yours");
        if (!may(level, actor)) return refuse("rank");
        if (t.state == Treaty.State.ENDING) return refuse("ending");

        t.state = Treaty.State.ENDING;
        t.endsAt = level.m_46467_() + BREAK_DELAY;
        book.changed();
        tellBoth(level, t, "alvidor.treaty.ending", ChatFormatting.GOLD, 1);
        return null;
    }

    /**
     * Creates the treaty and applies its effects. An existing live treaty between the pair is
     * closed as "upgraded" first, so at most one stays live per pair. Player–NPC signings raise
     * relation to at least SIGN_AT; player–player signings adjust stances in both directions;
     * NPC–NPC signings change no relation here.
     */
    static void sign(ServerLevel level, PolityRef a, PolityRef b, Type type, long now)
    {
        TreatyBook book = TreatyBook.get(level);
        String ka = keyOf(level, a), kb = keyOf(level, b);
        Treaty old = book.live(ka, kb);
        if (old != null)
        {
            old.state = Treaty.State.ENDED;
            old.endReason = "upgraded";
            old.endedAt = now;
        }

        // keys are stored in sorted order
        boolean aFirst = ka.compareTo(kb) <= 0;
        Treaty t = new Treaty(UUID.randomUUID(), aFirst ? ka : kb, aFirst ? kb : ka, type, now);
        book.add(t);

        FactionManager fm = FactionManager.get(level);
        int at = SIGN_AT[type.ordinal()];
        if ((a.isPlayer() && b.isNpc()) || (b.isPlayer() && a.isNpc()))
        {
            fm.setRelation(a, b, Math.max(fm.relation(a, b), at));
        }
        else if (a.isPlayer() && b.isPlayer())
        {
            PlayerStances st = fm.stances();
            for (UUID[] p : new UUID[][]{{a.player(), b.player()}, {b.player(), a.player()}})
            {
                PlayerStances.Stance cur = st.of(p[0], p[1]);
                // An alliance makes both sides FRIEND; other types only lift ENEMY to NEUTRAL and
                // leave any other stance as it was.
                PlayerStances.Stance want = type == Type.ALLIANCE ? PlayerStances.Stance.FRIEND
                        : cur == PlayerStances.Stance.ENEMY ? PlayerStances.Stance.NEUTRAL : cur;
                if (want != cur) fm.setStance(p[0], p[1], want, now);
            }
        }

        EventJournal.write("treaty", "договор " + type + ": " + ka + " и " + kb);
        // Both player sides are told; NPC sides are skipped inside tellBoth.
        tellBoth(level, t, "alvidor.treaty.signed", ChatFormatting.GREEN, 0);
    }

    /**
     * The reason is part of the message key, so each reason passed here needs a
     * "alvidor.treaty.end.<reason>" entry.
     */
    static void end(ServerLevel level, Treaty t, String reason, String culprit, long now)
    {
        t.state = Treaty.State.ENDED;
        t.endReason = reason;
        t.culprit = culprit;
        t.endedAt = now;
        TreatyBook.get(level).changed();
        boolean breach = reason.equals("breach");
        // A breach gets a red notice of importance 2; every other end reason is gold at importance
        // 1.
        tellBoth(level, t, "alvidor.treaty.end." + reason,
                breach ? ChatFormatting.RED : ChatFormatting.GOLD, breach ? 2 : 1);
        EventJournal.write("treaty", "договор " + t.type + " кончен (" + reason + "): "
                + t.a + " и " + t.b);
    }

    /**
     * Called periodically for a level; each pass reads the game time once and uses it for every
     * comparison, so several treaties ending in the same pass share one endedAt.
     */
    public static void tick(ServerLevel level)
    {
        TreatyBook book = TreatyBook.get(level);
        long now = level.m_46467_();

        book.prune(now, OFFER_TTL);

        FactionManager fm = FactionManager.get(level);

        for (Treaty t : book.all())
        {
            if (!t.live()) continue;
            PolityRef a = Polity.fromStoreKey(level, t.a), b = Polity.fromStoreKey(level, t.b);

            // A side that can no longer be resolved ends the treaty as "gone" before anything else
            // is checked.
            if (a.isNone() || b.isNone()) { end(level, t, "gone", "", now); continue; }

            if (t.state == Treaty.State.ENDING && now >= t.endsAt)
            {
                end(level, t, "broken", "", now);
                continue;
            }

            // Treaties between two player sides are kept by stances, not relation, so the doctrine
            // and floor checks apply only when an NPC is involved.
            if (a.isPlayer() && b.isPlayer()) continue;

            if ((a.isNpc() && !mayMakePeace(a.npc()))
                    || (b.isNpc() && !mayMakePeace(b.npc())))
            {
                end(level, t, "doctrine", "", now);
                continue;
            }

            int rel = fm.relation(a, b);
            // The culprit is the player side's key, with t.a checked first; a breach between two
            // NPC factions has no culprit and costs no trust below.
            if (rel < FLOOR[t.type.ordinal()])
                end(level, t, "breach", a.isPlayer() ? t.a : b.isPlayer() ? t.b : "", now);
        }

        expireCalls(level, book, now);

        // The daily NPC step runs once per new day index; the very first day seen (lastDay below
        // 0) only records the day without running it.
        long today = now / DAY;
        if (book.lastDay() != today)
        {
            boolean first = book.lastDay() < 0;
            book.lastDay(today);
            if (!first) npcDaily(level, book, now);
        }

        // Trust penalties go only to breaches ended in this pass (endedAt equals now), so each
        // breach is charged once; the culprit must be a player and the other side an NPC.
        for (Treaty t : book.all())
        {
            if (t.state != Treaty.State.ENDED || !"breach".equals(t.endReason)
                    || t.culprit.isEmpty()) continue;
            if (t.endedAt != now) continue;
            PolityRef p = Polity.fromStoreKey(level, t.culprit);
            PolityRef other = Polity.fromStoreKey(level, t.other(t.culprit));
            if (p.isPlayer() && other.isNpc()) fm.changeTrust(p, other, -BREACH_TRUST);
        }
    }

    /**
     * Same test as noHarm but for any two sides: true when they share any live treaty.
     */
    public static boolean hasAny(ServerLevel level, PolityRef a, PolityRef b)
    {
        TreatyBook book = TreatyBook.get(level);
        return book.anyLive() && book.live(sideOf(level, a), sideOf(level, b)) != null;
    }


    /**
     * Entry point without a level at hand: uses the running server's overworld and ignores victims
     * that are no faction or the player faction.
     */
    public static void onWar(UUID playerRoot, FactionId victim)
    {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || victim == FactionId.NONE || victim == FactionId.PLAYER) return;
        ServerLevel level = server.m_129783_();
        onWar(level, Polity.of(level, playerRoot), PolityRef.npc(victim));
    }

    public static void onWar(ServerLevel level, PolityRef attacker, PolityRef victim)
    {
        onWar(level, attacker, victim, null);
    }

    /**
     * Opens a call to arms for the victim's allies when attacker strikes victim; where, if given,
     * restricts which kills later count as help.
     */
    public static void onWar(ServerLevel level, PolityRef attacker, PolityRef victim, @Nullable BlockPos where)
    {
        if (joining || attacker.isNone() || victim.isNone() || attacker.equals(victim)) return;
        TreatyBook book = TreatyBook.get(level);
        long now = level.m_46467_();
        String ka = keyOf(level, attacker), kv = keyOf(level, victim);

        // No new call for the same attacker and victim within CALL_WINDOW, and none when the
        // attacker itself joined an earlier call against this victim within twice that window,
        // which keeps retaliation from bouncing calls back and forth.
        for (Call c : book.calls())
        {
            if (c.attacker.equals(ka) && c.victim.equals(kv) && now - c.at < CALL_WINDOW) return;
            if (c.joined.contains(ka) && c.attacker.equals(kv) && now - c.at < 2 * CALL_WINDOW) return;
        }

        FactionManager fm = FactionManager.get(level);

        List<PolityRef> allies = new ArrayList<>();
        // Allies are the other sides of every live alliance that names the victim, without
        // duplicates.
        for (Treaty t : book.all())
        {
            if (!t.live() || t.type != Type.ALLIANCE || (!t.a.equals(kv) && !t.b.equals(kv))) continue;
            PolityRef ally = Polity.fromStoreKey(level, t.other(kv));
            if (!ally.isNone() && !allies.contains(ally)) allies.add(ally);
        }

        // NPC factions at full relation with the victim also answer a player's attack
        if (attacker.isPlayer() && victim.isNpc())
            for (FactionId f : FactionId.values())
                if (f != FactionId.NONE && f != FactionId.PLAYER && !f.isHidden()
                        && f != victim.npc() && fm.getRelation(victim.npc(), f) >= 100
                        && !allies.contains(PolityRef.npc(f)))
                    allies.add(PolityRef.npc(f));

        // Without allies there is no call to record.
        if (allies.isEmpty()) return;
        Call call = new Call(UUID.randomUUID(), ka, kv, now);
        if (where != null) { call.hasPlace = true; call.px = where.m_123341_(); call.pz = where.m_123343_(); }

        joining = true;
        try
        {
            for (PolityRef ally : allies)
            {
                // An ally that is the attacker itself is skipped.
                if (ally.equals(attacker)) continue;
                boolean both = hasAny(level, ally, attacker);

                if (ally.isNpc())
                {
                    // An NPC ally joins at once unless it shares any treaty with the attacker or
                    // already counts it as an ALLY; joining costs JOIN_HIT relation with the
                    // attacker.
                    if (both || Polity.tier(level, ally, attacker) == FactionManager.RelationTier.ALLY) continue;
                    fm.changeRelation(ally, attacker, JOIN_HIT);
                    call.joined.add(keyOf(level, ally));
                    EventJournal.write("treaty", "призыв: " + ally + " вступил против " + attacker
                            + " за " + victim);
                    continue;
                }

                // A player ally bound by treaties to both sides only gets a notice to choose and
                // is not listed as pending.
                if (both)
                {
                    notifyMembers(level, ally.player(),
                            Component.m_237110_("alvidor.treaty.call.choose",
                                    Polity.name(level, victim), Polity.name(level, attacker))
                            .m_130940_(ChatFormatting.GOLD), 1);
                    continue;
                }

                // Pending value 0 marks an ally asked to help; helped sets it to 1 and expireCalls
                // to 2.
                call.pending.put(keyOf(level, ally), 0);
                notifyMembers(level, ally.player(),
                        Component.m_237110_("alvidor.treaty.call.in",
                                Polity.name(level, victim), Polity.name(level, attacker))
                        .m_130940_(ChatFormatting.RED), 2);
            }
        }
        finally
        {
            joining = false;
        }

        // A call with nobody joined and nobody pending is not stored.
        if (!call.joined.isEmpty() || !call.pending.isEmpty()) book.addCall(call);
    }

    /**
     * Helping against an NPC is always possible; against a player it depends on PvP rules allowing
     * harm between the two.
     */
    private static boolean mayHelp(ServerLevel level, PolityRef me, PolityRef attacker)
    {
        return attacker.isNpc()
                || (attacker.isPlayer() && PvpRules.harmAllowed(level, me.player(), attacker.player()));
    }

    /**
     * Adds points for who on every open call against the given attacker where who is still pending
     * (value 0), within the call window and, when both a kill position and a call place exist,
     * within HELP_RADIUS horizontally. Reaching HELP_POINTS marks the ally as helped.
     */
    private static void contribute(ServerLevel level, PolityRef who, PolityRef against,
                                   int pts, long now, @Nullable Vec3 at)
    {
        if (pts <= 0 || who.isNone() || against.isNone()) return;
        TreatyBook book = TreatyBook.get(level);
        String mk = keyOf(level, who), ak = keyOf(level, against);
        for (Call c : book.calls())
        {
            if (!c.attacker.equals(ak) || now - c.at > CALL_WINDOW
                    || !Integer.valueOf(0).equals(c.pending.get(mk))) continue;
            if (at != null && c.hasPlace && Math.hypot(at.f_82479_ - c.px, at.f_82481_ - c.pz) > HELP_RADIUS)
                continue;

            // Points accumulate per ally key; e.g. after two kills a third kill brings the total
            // to 3 and triggers helped.
            int total = c.points.merge(mk, pts, Integer::sum);
            if (total >= HELP_POINTS) helped(level, c, who, now);
            book.addCall(c);
        }
    }

    /**
     * Skips all work when no call is open; only kills by player sides count, and the dead entity's
     * side is taken as the attacker to match.
     */
    public static void noteKill(ServerLevel level, Entity killer, LivingEntity dead)
    {
        long now = level.m_46467_();
        if (!TreatyBook.get(level).hasOpenCalls(now)) return;
        PolityRef who = Polity.of(killer);
        PolityRef victim = Polity.of(dead);
        if (who.isPlayer()) contribute(level, who, victim, 1, now, dead.m_20182_());
    }

    /**
     * Supplies under 50 in worth count nothing; above that each 50 gives a point up to
     * HELP_POINTS, so 120 gives 2. Only the first call whose victim owns the city is credited,
     * against that call's attacker.
     */
    public static void noteSupply(ServerLevel level, PolityRef who, PolityRef cityOwner, int worth)
    {
        long now = level.m_46467_();
        if (!TreatyBook.get(level).hasOpenCalls(now)) return;
        if (worth < 50) return;
        for (Call c : TreatyBook.get(level).calls())
            if (c.victim.equals(keyOf(level, cityOwner)))
            {
                contribute(level, who, Polity.fromStoreKey(level, c.attacker),
                        Math.min(HELP_POINTS, worth / 50), now, null);
                return;
            }
    }

    /**
     * Records the ally as having helped and commits it to the conflict.
     */
    private static void helped(ServerLevel level, Call c, PolityRef ally, long now)
    {
        String mk = keyOf(level, ally);
        c.pending.put(mk, 1);
        c.joined.add(mk);

        PolityRef attacker = Polity.fromStoreKey(level, c.attacker);
        PolityRef victim = Polity.fromStoreKey(level, c.victim);
        FactionManager fm = FactionManager.get(level);

        joining = true;
        try
        {
            // Against an NPC attacker the ally's relation drops to -35 unless already lower;
            // against a player attacker the ally marks it ENEMY only when no treaty binds them and
            // PvP harm is allowed.
            if (attacker.isNpc())
                fm.setRelation(ally, attacker, Math.min(fm.relation(ally, attacker), -35));
            else if (attacker.isPlayer() && live(level, ally, attacker) == null
                    && PvpRules.harmAllowed(level, ally.player(), attacker.player()))
                fm.setStance(ally.player(), attacker.player(), PlayerStances.Stance.ENEMY, now);
            // Helping an NPC victim earns 6 trust with it.
            if (victim.isNpc()) fm.changeTrust(ally, victim, 6);
        }
        finally
        {
            joining = false;
        }

        notifyMembers(level, ally.player(),
                Component.m_237110_("alvidor.treaty.call.helped",
                        Polity.name(level, victim), Polity.name(level, attacker))
                .m_130940_(ChatFormatting.GREEN), 0);
    }

    /**
     * A player side counts as able to help when it has a territory beacon or a squad with members
     * or a positive headcount; NPC sides never do.
     */
    private static boolean capable(ServerLevel level, PolityRef who)
    {
        if (!who.isPlayer()) return false;
        if (TerritoryData.get(level).beaconOf(who.player()) != null) return true;
        for (Squad sq : PlayerSquadData.get(level).getSquads(who.player()))
        {
            if (sq.getMembers().isEmpty() && sq.headcount() <= 0) continue;
            return true;
        }
        return false;
    }


    /**
     * Settles calls whose window has passed while allies are still pending: each pending entry
     * becomes 2. Only alliance partners of the victim that were able and allowed to help record a
     * refusal, and REFUSALS_MAX refusals within REFUSAL_SPAN cool the alliance.
     */
    private static void expireCalls(ServerLevel level, TreatyBook book, long now)
    {
        for (Call c : book.calls())
        {
            if (now - c.at <= CALL_WINDOW || !c.pending.containsValue(0)) continue;
            PolityRef victim = Polity.fromStoreKey(level, c.victim);
            PolityRef attacker = Polity.fromStoreKey(level, c.attacker);
            // Iterates over a copy of the entries while changing their values in place.
            for (Map.Entry<String, Integer> e : new ArrayList<>(c.pending.entrySet()))
            {
                if (e.getValue() != 0) continue;
                e.setValue(2);
                PolityRef me = Polity.fromStoreKey(level, e.getKey());

                Treaty t = live(level, me, victim);
                if (t != null && t.type == Type.ALLIANCE && capable(level, me) && mayHelp(level, me, attacker))
                {
                    // Refusals older than REFUSAL_SPAN are forgotten before this one is added, so
                    // e.g. three misses spread over more than thirty days never cool an alliance.
                    t.refusals.removeIf(r -> now - r > REFUSAL_SPAN);
                    t.refusals.add(now);
                    notifyMembers(level, me.player(),
                            Component.m_237110_("alvidor.treaty.call.missed",
                                    Polity.name(level, victim)).m_130940_(ChatFormatting.GOLD), 1);
                    if (t.refusals.size() >= REFUSALS_MAX) cool(level, t, now);
                }
            }
            book.addCall(c);
        }
        book.changed();
    }

    /**
     * Cooling ends the alliance as "cooled" and adds a trade pact with the alliance's original
     * signing time, so the days toward a new alliance keep counting from then. The pact is added
     * directly, not through sign, so relations and stances are left unchanged and no signing
     * notice is sent.
     */
    private static void cool(ServerLevel level, Treaty t, long now)
    {
        end(level, t, "cooled", "", now);
        Treaty pact = new Treaty(UUID.randomUUID(), t.a, t.b, Type.TRADE, t.signed);
        TreatyBook.get(level).add(pact);
    }

    /**
     * A side is wanted when the leader or any listed member is wanted by the law authority of
     * faction f.
     */
    private static boolean wantedBy(ServerLevel level, UUID root, FactionId f)
    {
        CrimeData crime = CrimeData.get(level);
        LawAuthority law = LawAuthority.of(f);
        if (crime.isWantedBy(root, law)) return true;
        for (UUID m : PlayerFactionData.get(level).membersOf(root))
            if (crime.isWantedBy(m, law)) return true;
        return false;
    }

    /**
     * Whole days since the last recorded hostility, capped at 365; -1 when none was recorded,
     * which in npcOffers means no offer is made.
     */
    private static int quietDays(ServerLevel level, PolityRef me, PolityRef npc)
    {
        long hostile = TreatyBook.get(level).lastHostile(keyOf(level, me), keyOf(level, npc));
        return hostile < 0 ? -1 : (int) Math.min(365L, (level.m_46467_() - hostile) / DAY);
    }

    /**
     * Daily step: collects the distinct leaders of online players in join order, then sends NPC
     * peace offers to them and forms NPC trade pacts.
     */
    private static void npcDaily(ServerLevel level, TreatyBook book, long now)
    {
        PlayerFactionData pf = PlayerFactionData.get(level);
        FactionManager fm = FactionManager.get(level);
        Set<UUID> roots = new LinkedHashSet<>();
        for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_())
            roots.add(pf.leaderOf(p.m_20148_()));
        npcOffers(level, book, roots, now);
        npcPacts(level, fm, now);
    }


    /**
     * For each listed player side, every visible faction still holding a capital may offer peace
     * when at negative relation with no live treaty, at least NPC_OFFER_GAP after its last offer
     * to that side, after NPC_QUIET_DAYS of recorded quiet and with all peace checks passing.
     */
    public static void npcOffers(ServerLevel level, TreatyBook book, Collection<UUID> roots, long now)
    {
        PlayerFactionData pf = PlayerFactionData.get(level);
        FactionManager fm = FactionManager.get(level);
        Set<FactionId> listed = diplomatic(level);

        for (UUID root : roots)
        {
            PolityRef me = Polity.of(level, root);
            if (me.isNone() || pf.isNew(root)) continue;

            String mk = keyOf(level, me);
            for (FactionId f : FactionId.values())
            {
                if (f == FactionId.NONE || f == FactionId.PLAYER || f.isHidden()
                        || !listed.contains(f)) continue;
                PolityRef npc = PolityRef.npc(f);
                if (fm.relation(me, npc) >= 0 || live(level, me, npc) != null) continue;
                String fk = keyOf(level, npc);
                if (now - book.lastOffer(fk, mk) < NPC_OFFER_GAP) continue;
                if (quietDays(level, me, npc) < NPC_QUIET_DAYS) continue;
                if (!allOk(check(level, me, npc, Type.PEACE))) continue;

                // The offer runs from the faction to the player, so answer treats the player as
                // the receiving side and signs with the faction as from.
                book.addOffer(new Offer(UUID.randomUUID(), fk, mk, Type.PEACE, now, f.displayName()));

                notifyMembers(level, root,
                        Component.m_237110_("alvidor.treaty.offer_in",
                                f.displayName(), typeWord(Type.PEACE))
                        .m_130940_(ChatFormatting.GOLD), 1);
            }
        }
    }

    // At most one new trade pact per faction per day.
    private static void npcPacts(ServerLevel level, FactionManager fm, long now)
    {
        // Disabled entirely unless the trade configuration enables NPC treaties.
        if (!TradeConfig.npcTreaties()) return;
        FactionId[] all = FactionId.values();
        Map<FactionId, Integer> today = new EnumMap<>(FactionId.class);
        // Pairs are visited in enum order with i below j, so factions earlier in FactionId get
        // first pick of the one pact each may sign per day.
        for (int i = 0; i < all.length; i++)
            for (int j = i + 1; j < all.length; j++)
            {
                FactionId x = all[i], y = all[j];
                if (!npcPactable(x) || !npcPactable(y)
                        || today.getOrDefault(x, 0) >= 1 || today.getOrDefault(y, 0) >= 1) continue;
                PolityRef a = PolityRef.npc(x), b = PolityRef.npc(y);
                if (fm.relation(a, b) < REL_PACT || live(level, a, b) != null) continue;
                // The limit counts every live treaty of a side, whatever its type, against
                // MAX_ALLIANCES.
                if (npcPacts(level, a) >= MAX_ALLIANCES || npcPacts(level, b) >= MAX_ALLIANCES) continue;
                sign(level, a, b, Type.TRADE, now);
                today.merge(x, 1, Integer::sum);
                today.merge(y, 1, Integer::sum);
            }
    }

    /**
     * Only visible, non-raider NPC factions whose doctrine cap reaches CAP_PACT take part in
     * NPC–NPC pacts.
     */
    private static boolean npcPactable(FactionId f)
    {
        return f != FactionId.NONE && f != FactionId.PLAYER && !f.isHidden()
                && !f.isRaider() && FactionDoctrine.relationCap(f) >= CAP_PACT;
    }

    /**
     * Counts live treaties of any type involving the side, unlike alliances, which counts
     * alliances only.
     */
    private static int npcPacts(ServerLevel level, PolityRef p)
    {
        String key = keyOf(level, p);
        int n = 0;
        for (Treaty t : TreatyBook.get(level).all())
            if (t.live() && (t.a.equals(key) || t.b.equals(key))) n++;
        return n;
    }

    /**
     * Records the current time as the last hostile act between a player side and an NPC faction;
     * the quiet checks in check and quietDays measure from it.
     */
    public static void noteHostile(UUID playerRoot, FactionId faction)
    {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        ServerLevel level = server.m_129783_();
        PolityRef p = Polity.of(level, playerRoot);
        if (p.isNone() || faction == FactionId.NONE || faction == FactionId.PLAYER) return;
        TreatyBook.get(level).noteHostile(keyOf(level, p), keyOf(level, PolityRef.npc(faction)),
                level.m_46467_());
    }


    /**
     * Translatable word for a treaty type, keyed by the type's lower-case name.
     */
    public static Component typeWord(Type t)
    {
        return Component.m_237115_("alvidor.treaty.type." + t.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Sends the message to each player side of the treaty, with the type word and the other side's
     * name as arguments; NPC sides receive nothing.
     */
    private static void tellBoth(ServerLevel level, Treaty t, String key,
            ChatFormatting style, int importance)
    {
        for (String side : new String[]{t.a, t.b})
        {
            PolityRef me = Polity.fromStoreKey(level, side);
            if (!me.isPlayer()) continue;
            PolityRef other = Polity.fromStoreKey(level, t.other(side));
            notifyMembers(level, me.player(), Component.m_237110_(key, typeWord(t.type),
                    Polity.name(level, other)).m_130940_(style), importance);
        }
    }

    /**
     * Delivers the notice to every online player whose leader is root, so offline members never
     * see it.
     */
    public static void notifyMembers(ServerLevel level, UUID root,
                                     Component msg, int importance)
    {
        PlayerFactionData pf = PlayerFactionData.get(level);
        for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_())
            if (pf.leaderOf(p.m_20148_()).equals(root))
                NoticePacket.send(p, importance, msg, "treaty");
    }
}
