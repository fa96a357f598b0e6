package com.alvidor.talk;

import com.alvidor.crime.LawAuthority;
import com.alvidor.entity.DustStormEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.factions.FactionManager;
import com.alvidor.law.LawBook;
import com.alvidor.polity.Polity;
import com.alvidor.territory.Territories;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * One talk moment: the event, who speaks, to whom, and the extras stamped on by the hook that
 * fired it (victim, hit kind, oddity, rumour, watcher, intents). Facts about the surroundings
 * (crowds, towns, weather, relations) are read lazily from the level and cached for the life of
 * the context, so every condition of one check sees the same world.
 */
public final class TalkContext {

    /** Radius of the crowd {@link #nearby()} gathers around the speaker. */
    static final double NEAR = 24.0;

    public final ServerLevel level;
    public final TalkEvent event;
    public final KenshiMobBase speaker;
    @Nullable public final LivingEntity target;
    /** Game time the context was built at. */
    public final long now;

    // ---- extras stamped by the hooks --------------------------------------------------------
    /** The friend who died, was downed or is being healed, for VICTIM lines. */
    public String victimName = "";
    public boolean victimFemale;
    /** Wound kind of the hit (FIRE, FALL, ARROW, BITE, FIST, BLUNT, BLADE), or null. */
    @Nullable public String hitKind;
    /** Name of the player oddity witnessed, or null. */
    @Nullable public String oddity;
    /** The rumour being passed on, or null. */
    @Nullable public TalkRumors.Rumor rumor;
    /** The player the scene plays for, or null. */
    @Nullable public Player watcher;
    /** Where a place-tied scene is spoken, or null. */
    @Nullable public Vec3 spot;
    /** What the speaker is committed to; nodes with intents only fit when these match. */
    public Set<TalkLibrary.Intent> intents = EnumSet.noneOf(TalkLibrary.Intent.class);
    /** The target stands in a building of the speaker's. */
    public boolean inMyBuilding;
    /** Up to three allies cast to join in. */
    public final LivingEntity[] interjectors = new LivingEntity[3];

    /** One roll per context in [0, 100), so every RANDOM condition of one check agrees. */
    private final float roll;

    // ---- lazily read surroundings -----------------------------------------------------------
    @Nullable private List<LivingEntity> nearby;
    private boolean townRead;
    @Nullable private CitySites.City town;
    @Nullable private LawAuthority place;

    public TalkContext(ServerLevel level, TalkEvent event, KenshiMobBase speaker, @Nullable LivingEntity target) {
        this.level = level;
        this.event = event;
        this.speaker = speaker;
        this.target = target;
        this.now = level.m_46467_();
        this.roll = speaker.m_217043_().m_188501_() * 100f;
    }

    // ---- builders ---------------------------------------------------------------------------

    public TalkContext victim(String name, boolean female) {
        // A null name (an unnamed mob) renders as empty.
        this.victimName = name == null ? "" : name;
        this.victimFemale = female;
        return this;
    }

    public TalkContext hit(String kind) {
        this.hitKind = kind;
        return this;
    }

    public TalkContext oddity(String kind) {
        this.oddity = kind;
        return this;
    }

    public TalkContext rumor(TalkRumors.Rumor r) {
        this.rumor = r;
        return this;
    }

    public TalkContext watcher(Player p) {
        this.watcher = p;
        return this;
    }

    public TalkContext spot(Vec3 at) {
        this.spot = at;
        return this;
    }

    /** Adds an intent; intents accumulate. */
    public TalkContext intent(TalkLibrary.Intent i) {
        intents.add(i);
        return this;
    }

    // ---- participants -----------------------------------------------------------------------

    /** The entity a condition's {@code who} code names, or null when that slot is empty. */
    @Nullable
    public LivingEntity participant(int who) {
        return switch (who) {
            case TalkLibrary.Cond.ME -> speaker;
            case TalkLibrary.Cond.TARGET -> target;
            case TalkLibrary.Cond.INT1 -> interjectors[0];
            case TalkLibrary.Cond.INT2 -> interjectors[1];
            case TalkLibrary.Cond.INT3 -> interjectors[2];
            case TalkLibrary.Cond.WATCHER -> watcher;
            default -> null;
        };
    }

    /** Living entities within {@link #NEAR} of the speaker (the speaker included), nearest first.
     *  Spectators are left out. */
    public List<LivingEntity> nearby() {
        if (nearby == null) {
            List<LivingEntity> found = new ArrayList<>(level.m_45976_(LivingEntity.class,
                    speaker.m_20191_().m_82400_(NEAR)));
            found.removeIf(e -> !e.m_6084_() || e instanceof Player p && p.m_5833_());
            found.sort((a, b) -> Double.compare(a.m_20280_(speaker), b.m_20280_(speaker)));
            nearby = found;
        }
        return nearby;
    }

    /** The speaker's memory of {@code about}, or null if he never met him. */
    @Nullable
    public TalkMemory.Acquaintance memoryOf(@Nullable LivingEntity about) {
        if (about == null) return null;
        return speaker.talk().known(about.m_20148_());
    }

    // ---- sides ------------------------------------------------------------------------------

    /** Relation of the speaker's polity toward {@code who}'s; 100 for the same polity. */
    public int relation(@Nullable LivingEntity who) {
        if (who == null) return 0;
        if (who == speaker) return 100;
        return Polity.relation(level, Polity.of(speaker), Polity.of(who));
    }

    /** Is {@code e} hostile to the speaker. */
    public boolean hostile(@Nullable LivingEntity e) {
        if (e == null || e == speaker || speaker.isNonHostile(e)) return false;
        return hostileBetween(speaker, e);
    }

    /** Either one is fighting the other, or their polities are hostile. */
    private boolean hostileBetween(LivingEntity a, LivingEntity b) {
        if (a == b) return false;
        if (a instanceof Mob m && m.m_5448_() == b) return true;
        if (b instanceof Mob m && m.m_5448_() == a) return true;
        return Polity.hostile(level, Polity.of(a), Polity.of(b));
    }

    private static boolean sameSide(LivingEntity a, LivingEntity b) {
        if (a instanceof KenshiMobBase m) return m.isNonHostile(b);
        if (b instanceof KenshiMobBase m) return m.isNonHostile(a);
        return Polity.of(a).equals(Polity.of(b)) && !Polity.of(a).isNone();
    }

    /** Knocked out, or dead for anything without a knocked-out state. */
    private static boolean down(LivingEntity e) {
        return e instanceof KenshiMobBase m ? m.isKnockedOut() || !m.m_6084_() : !e.m_6084_();
    }

    /** Standing allies of {@code who} in the crowd, {@code who} not counted. */
    public int allies(@Nullable LivingEntity who) {
        if (who == null) return 0;
        int n = 0;
        for (LivingEntity e : nearby()) {
            if (e != who && !down(e) && sameSide(who, e)) n++;
        }
        return n;
    }

    /** Standing enemies of {@code who} in the crowd. */
    public int enemies(@Nullable LivingEntity who) {
        if (who == null) return 0;
        int n = 0;
        for (LivingEntity e : nearby()) {
            if (e != who && !down(e) && !sameSide(who, e) && hostileBetween(who, e)) n++;
        }
        return n;
    }

    /** More enemies stand against {@code who} than his side has, himself included. */
    public boolean outnumbered(@Nullable LivingEntity who) {
        return who != null && enemies(who) > allies(who) + 1;
    }

    /** {@code who} and every ally of his in the crowd are down. */
    public boolean squadDown(@Nullable LivingEntity who) {
        return who != null && down(who) && allies(who) == 0;
    }

    /** Size of {@code who}'s group in the crowd: himself plus his allies. */
    public int squadSize(@Nullable LivingEntity who) {
        return who == null ? 0 : 1 + allies(who);
    }

    /** A player leads his own squad; an NPC leads when it holds a leader tier. */
    public boolean isLeader(@Nullable LivingEntity who) {
        if (who instanceof Player) return true;
        return who instanceof KenshiMobBase m && m.clientLeaderTier() >= 0;
    }

    /** A standing guard is in the crowd. */
    public boolean copsAround() {
        for (LivingEntity e : nearby()) {
            if (e instanceof KenshiMobBase m && m != speaker && !down(m)
                    && m.brain().role() == BehaviorRole.GUARD) return true;
        }
        return false;
    }

    /** What {@code who} owes the speaker's polity; 0 for anyone but a player. */
    public float bounty(@Nullable LivingEntity who) {
        if (!(who instanceof Player p)) return 0;
        return LawBook.get(level).owed(p.m_20148_(), Polity.of(speaker));
    }

    /** The rumour's actor is {@code who}'s own side or allied to it. */
    public boolean newsFriendly(@Nullable LivingEntity who) {
        if (rumor == null || who == null) return false;
        return TalkFacts.friendly(FactionManager.get(level), TalkFacts.faction(who), rumor.actor());
    }

    // ---- place --------------------------------------------------------------------------------

    @Nullable
    private CitySites.City town() {
        if (!townRead) {
            town = Territories.cityAt(level, speaker.m_146903_(), speaker.m_146907_());
            townRead = true;
        }
        return town;
    }

    /** The authority over the ground the speaker stands on: the city's, else a player
     *  settlement's, else NONE. */
    private LawAuthority place() {
        if (place == null) {
            CitySites.City c = town();
            if (c != null) {
                place = LawAuthority.atCity(level, c);
            } else {
                UUID owner = Territories.beaconOwnerAt(level, speaker.m_146903_(), speaker.m_146907_());
                place = owner != null ? LawAuthority.atSettlement(level, owner) : LawAuthority.NONE;
            }
        }
        return place;
    }

    /** The speaker stands in a town an NPC faction holds. */
    public boolean inNpcTown() {
        return town() != null && !place().isPlayer();
    }

    /** The speaker stands in a town or settlement a player faction holds. */
    public boolean inPlayerTown() {
        return place().isPlayer();
    }

    /** The speaker stands on ground of the authority he answers to. */
    public boolean inOwnTown() {
        LawAuthority here = place();
        return !here.isNone() && here.equals(LawAuthority.ofNpc(level, speaker));
    }

    // ---- the moment -----------------------------------------------------------------------------

    public float roll() {
        return roll;
    }

    /** DAWN, DAY, DUSK or NIGHT; the night band is 13000..23500 of the day cycle. */
    public String dayPhase() {
        long t = level.m_46468_() % 24000L;
        if (t >= 13000L && t <= 23500L) return "NIGHT";
        if (t > 23500L || t < 1000L) return "DAWN";
        if (t >= 11500L) return "DUSK";
        return "DAY";
    }

    /** STORM, RAIN, DUST (a dust storm near the speaker) or CLEAR. */
    public String weather() {
        if (level.m_46470_()) return "STORM";
        if (level.m_46471_()) return "RAIN";
        if (!level.m_45976_(DustStormEntity.class, speaker.m_20191_().m_82400_(48.0)).isEmpty()) return "DUST";
        return "CLEAR";
    }

    /** Path of the biome the speaker stands in, or empty when it has no key. */
    public String biome() {
        return level.m_204166_(speaker.m_20183_()).m_203543_()
                .map(k -> k.m_135782_().m_135815_()).orElse("");
    }
}
