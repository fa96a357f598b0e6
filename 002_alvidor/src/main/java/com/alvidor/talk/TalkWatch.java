/*
 * Drives NPC chatter around players. For each player in a level not excluded by m_5833_, tick
 * gathers nearby talk-capable mobs and tries, in order, meeting lines, hazard remarks, oddity
 * remarks and, when its timer allows, ambient talk, each through TalkDirector.fire. Per-player
 * timers and counters live in PlayerState objects kept in the director's watch map. The jump,
 * break and place handlers share that map: jumps feed the JUMP count, and block breaks and
 * placements go through the same witness gate as tick's oddities. Every 6000 of now, tick drops
 * watch entries whose id lookup through the server returns null.
 */
package com.alvidor.talk;

import com.alvidor.entity.DustStormEntity;
import com.alvidor.entity.GasCloudEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TalkWatch {

    /**
     * Base pacing unit: ambient talk retries after PERIOD when nothing is said, a successful
     * meeting blocks further meetings for 4 * PERIOD = 160, and map cleanup runs when now is a
     * multiple of PERIOD * 150 = 6000.
     */
    static final int PERIOD = 40;
    private static final double RANGE = 20.0;
    private static final long MEET_GAP = 2000L;
    private static final long AMBIENT_GAP = 400L;
    /**
     * ODDITY_GAP spaces repeats of one oddity kind, while ODDITY_ANY_GAP spaces any two oddity
     * remarks.
     */
    private static final long ODDITY_GAP = 3600L;
    private static final long ODDITY_ANY_GAP = 500L;

    private TalkWatch() {}

    enum Oddity { SNEAK, JUMP, CLIMB, BREAK, BUILD, FLY, NAKED, SWIM, ARMED }

    /**
     * Mutable per-player timers; nextAmbient and nextMeet hold the earliest now at which those
     * talk kinds may run again, and jumps counts jumps since jumpWindow began.
     */
    static final class PlayerState {
        long nextAmbient;
        long nextMeet;
        long lastOddity;
        int jumps;
        long jumpWindow;
        final Map<Oddity, Long> oddityAt = new EnumMap<>(Oddity.class);
    }

    private static PlayerState state(TalkDirector d, Player p) {
        // Created on first use, so tick and the event handlers always share one object per player
        // key.
        return d.watch.computeIfAbsent(p.m_20148_(), k -> new PlayerState());
    }

    static void tick(ServerLevel level, TalkDirector d) {
        // With an empty talk library nothing can be said, so the whole pass is skipped, cleanup
        // included.
        if (TalkLibrary.get().byId().isEmpty()) return;
        long now = level.m_46467_();
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_5833_()) continue;
            PlayerState st = state(d, p);
            // Box reaches RANGE sideways and 8 up and down; only live, conscious mobs that can
            // talk are listed.
            List<KenshiMobBase> near = level.m_6443_(KenshiMobBase.class,
                    p.m_20191_().m_82377_(RANGE, 8.0, RANGE),
                    m -> m.m_6084_() && !m.isKnockedOut() && m.canTalk());
            if (near.isEmpty()) continue;
            meetings(level, d, p, st, near, now);
            hazards(level, p, near, now);
            oddities(level, d, p, st, near, now);
            // Example: after a line fires, the next try waits 400 plus a random 0 to 399, so 400
            // to 799; after silence it retries in PERIOD = 40.
            if (now >= st.nextAmbient) {
                boolean fired = ambient(level, d, p, near, now);
                st.nextAmbient = now + (fired ? AMBIENT_GAP + level.f_46441_.m_188503_((int) AMBIENT_GAP) : PERIOD);
            }
        }
        if (now % (PERIOD * 150) == 0) {
            d.watch.keySet().removeIf(id -> level.m_7654_().m_6846_().m_11259_(id) == null);
        }
    }

    private static void meetings(ServerLevel level, TalkDirector d, ServerPlayer p, PlayerState st,
                                 List<KenshiMobBase> near, long now) {
        // looked counts mobs that pass the debounce; at most six are checked per pass, and only
        // within 16 blocks, since m_20280_ is compared to 16 * 16 = 256.
        int looked = 0;
        for (KenshiMobBase m : near) {
            if (looked >= 6) break;
            if (m.m_20280_(p) > 16 * 16) continue;
            TalkMemory.Acquaintance a = m.talk().known(p.m_20148_());
            if (a != null && now - a.lastSeen < MEET_GAP) {       // per-pair debounce
                // Refreshing lastSeen while the mob keeps sight means a pair is only met again
                // after MEET_GAP without sight.
                if (m.m_142582_(p)) a.lastSeen = now;
                continue;
            }
            looked++;
            if (!m.m_142582_(p)) continue;                        // first sighting waits for LOS
            // Both flags are read from the earlier acquaintance before meet() replaces a, because
            // afterwards a is never null.
            boolean firstTime = a == null;
            boolean grudge = a != null && a.has(TalkMemory.Tag2.KILLED_MY_FRIEND);
            a = m.talk().meet(p.m_20148_());
            a.name = TalkFacts.name(p);
            a.female = TalkFacts.female(p);

            // A grudge ignores the pacer, so a mob whose friend was killed always reacts.
            if (now < st.nextMeet && !grudge) {                   // global meeting pacer (1/8s)
                a.lastSeen = now;
                continue;
            }
            // This context exists only to ask hostile() and relation() and to gather intent and
            // victim before the real event is known.
            TalkContext ctx = new TalkContext(level, TalkEvent.ASSESS_PLAYER, m, p);
            TalkEvent ev;
            if (grudge) {
                ev = TalkEvent.AVENGE_SPOTTED;
                ctx.victim(a.friendName, a.friendFemale);
            } else if (m.getOwnerUUID().isPresent()) {
                a.lastSeen = now;
                continue;                                         // owned squad members don't greet
            } else if (ctx.hostile(p)) {
                ev = TalkEvent.I_SEE_ENEMY_PLAYER;
                if (m.m_5448_() == p) ctx.intent(TalkLibrary.Intent.ATTACK);
            } else if (ctx.relation(p) >= 50) {
                ev = TalkEvent.I_SEE_ALLY_PLAYER;
            } else {
                // A neutral player met for the first time is always assessed; later meetings pick
                // assessment or the neutral-squad line with even odds.
                ev = firstTime || level.f_46441_.m_188499_()
                        ? TalkEvent.ASSESS_PLAYER : TalkEvent.I_SEE_NEUTRAL_SQUAD;
            }
            a.lastSeen = now;
            // Rebuild the context for the chosen event, carrying over intents and victim.
            TalkContext real = new TalkContext(level, ev, m, p).watcher(p);
            real.intents = ctx.intents;
            real.victim(ctx.victimName, ctx.victimFemale);
            // The first line that fires ends the scan; if fire fails, the next nearby mob gets a
            // chance.
            if (TalkDirector.fire(real)) {
                st.nextMeet = now + 4L * PERIOD;
                return;   // one line
            }
        }
    }

    private static void hazards(ServerLevel level, ServerPlayer p,
                                List<KenshiMobBase> near, long now) {
        for (GasCloudEntity gas : level.m_45976_(GasCloudEntity.class,
                p.m_20191_().m_82400_(24.0))) {
            // A mob is in the cloud when its squared distance to it is below (radius + 1) squared.
            double r = gas.getCurrentRadius() + 1.0F;
            for (KenshiMobBase m : near) {
                if (m.m_20280_(gas) < r * r && TalkDirector.fire(
                        new TalkContext(level, TalkEvent.POISON_GAS, m, null).watcher(p))) return;
            }
        }
        // Dust storm nearby: someone under open sky remarks on the wind.
        if (level.f_46441_.m_188503_(4) == 0
                && !level.m_45976_(DustStormEntity.class, p.m_20191_().m_82400_(48.0)).isEmpty()) {
            // Reached one time in four when a dust storm is within 48; one random nearby mob
            // speaks only if m_45527_ holds at the position above its m_20183_.
            KenshiMobBase m = near.get(level.f_46441_.m_188503_(near.size()));
            if (level.m_45527_(m.m_20183_().m_7494_()) && TalkDirector.fire(
                    new TalkContext(level, TalkEvent.WINDY, m, null).watcher(p))) return;
        }
        // One pass in ten, the first sleeping mob within 8 (squared distance 64) stirs; the scan
        // stops there whether or not fireAsleep produced a line.
        if (level.f_46441_.m_188503_(10) == 0) {
            for (KenshiMobBase m : near) {
                if (m.isAsleep() && m.m_20280_(p) < 64) {
                    TalkDirector.fireAsleep(new TalkContext(level, TalkEvent.ALMOST_WOKE_UP, m, null)
                            .watcher(p).victim(m.talk().lostFriend, m.talk().lostFriendFemale));
                    return;
                }
            }
        }
    }

    private static void oddities(ServerLevel level, TalkDirector d, ServerPlayer p,
                                 PlayerState st, List<KenshiMobBase> near, long now) {
        // The first matching state wins, so a player who flies while sneaking is reported as FLY;
        // JUMP needs five jumps counted in a window started under 200 ago.
        Oddity o = null;
        if (p.m_21255_()) o = Oddity.FLY;
        else if (st.jumps >= 5 && now - st.jumpWindow < 200L) o = Oddity.JUMP;   // bunny hop
        else if (p.m_6147_() && !p.m_20096_()) o = Oddity.CLIMB;
        else if (p.m_6069_()) o = Oddity.SWIM;
        else if (p.m_6047_() && p.m_20184_().m_165925_() > 0.0001) o = Oddity.SNEAK;
        else if (TalkFacts.armorClass(p).equals("NONE")) o = Oddity.NAKED;
        if (o == null) return;
        witness(level, d, p, st, near, now, o);
    }

    /**
     * One witnessed oddity, gated per kind and overall. Needs an unowned,
     * untargeting observer with line of sight; town-only kinds
     * (sneak/naked/break/build/armed) fire only inside an NPC town.
     */
    static void witness(ServerLevel level, TalkDirector d, Player p, PlayerState st,
                        List<KenshiMobBase> near, long now, Oddity o) {
        // A kind never fired defaults to -ODDITY_GAP, so with now at 100 the kind check gives 100
        // + 3600 >= 3600 and passes.
        if (now - st.lastOddity < ODDITY_ANY_GAP
                || now - st.oddityAt.getOrDefault(o, -ODDITY_GAP) < ODDITY_GAP) return;
        List<KenshiMobBase> seen = new ArrayList<>();
        // Observers must be unowned, have no m_5448_ target, be within 14 blocks and see the
        // player.
        for (KenshiMobBase m : near) {
            if (m.getOwnerUUID().isEmpty() && m.m_5448_() == null
                    && m.m_20280_(p) < 14 * 14 && m.m_142582_(p)) seen.add(m);
        }
        if (seen.isEmpty()) return;
        // One observer is picked at random from those who saw.
        KenshiMobBase w = seen.get(level.f_46441_.m_188503_(seen.size()));
        TalkContext ctx = new TalkContext(level, TalkEvent.PLAYER_ODDITY, w, p)
                .oddity(o.name()).watcher(p);
        // Kinds only an NPC town notices.
        boolean townOnly = o == Oddity.SNEAK || o == Oddity.NAKED || o == Oddity.BREAK
                || o == Oddity.BUILD || o == Oddity.ARMED;
        // Checked after building the context because the town test is asked of it.
        if (townOnly && !ctx.inNpcTown()) return;
        // Timers move only on a successful fire, so a failed attempt can be retried on the next
        // call.
        if (TalkDirector.fire(ctx)) {
            st.lastOddity = now;
            st.oddityAt.put(o, now);                          // kind timer per FIRE
            if (o == Oddity.JUMP) st.jumps = 0;               // jump count restarts after a fire
        }
    }

    private static boolean ambient(ServerLevel level, TalkDirector d, ServerPlayer p,
                                   List<KenshiMobBase> near, long now) {
        // Idle means no target, not in combat, not busy with the director or a dialog, past
        // quietUntil, and silent for over 1800 since its last ambient line.
        List<KenshiMobBase> idle = new ArrayList<>();
        for (KenshiMobBase m : near) {
            if (m.m_5448_() == null && !m.isCombatMode() && !d.busy(m)
                    && !m.isInDialog() && now >= m.talk().quietUntil
                    && now - m.talk().lastAmbient > 1800L) idle.add(m);
        }
        if (idle.isEmpty()) return false;
        // Seeding from the level's random keeps the shuffle tied to the level's random sequence.
        Collections.shuffle(idle, new Random(level.f_46441_.m_188505_()));
        KenshiMobBase a = idle.get(0);
        KenshiMobBase b = null;
        // Scans in shuffled order for the first mob with a partner within 9 blocks; an owned mob
        // pairs only with the same owner, an unowned one only with an unowned mob of its faction.
        // Without a pair, a stays the first shuffled mob.
        findPartner:
        for (KenshiMobBase x : idle) {   // fair: the FIRST member that HAS an ally
            for (KenshiMobBase m : idle) {
                if (m == x || m.m_20280_(x) > 9 * 9) continue;
                boolean ours = x.getOwnerUUID().isPresent()
                        ? x.getOwnerUUID().equals(m.getOwnerUUID())
                        : m.getFactionId() == x.getFactionId() && m.getOwnerUUID().isEmpty();
                if (ours) { a = x; b = m; break findPartner; }
            }
        }

        // One roll drives every choice below: e.g. roll 12 tries a rumor (under 30), then a lost
        // friend (under 45), and solo grief (under 15).
        int roll = level.f_46441_.m_188503_(100);
        if (b != null) {
            // Rumor (WORLD_NEWS) gets 30% of paired calls; the news:<id> rule
            // keeps a known rumor from being repeated each pass.
            if (roll < 30) {
                for (TalkRumors.Rumor rm : TalkRumors.get(level).known(a.m_146903_(),
                        a.m_146907_(), now)) {
                    String key = "news:" + rm.id();
                    // A rumor is used only if the rule key allows it; both speakers then note the
                    // key.
                    if (a.talk().ruleAllowed(key, -1.0F, now)
                            && TalkDirector.fire(new TalkContext(level, TalkEvent.WORLD_NEWS, a, b)
                                    .rumor(rm).watcher(p))) {
                        a.talk().noteRule(key, now);
                        b.talk().noteRule(key, now);
                        return true;
                    }
                }
            }
            // A lost friend may come up in pair talk.
            if (!a.talk().lostFriend.isEmpty() && roll < 45
                    && TalkDirector.fire(new TalkContext(level, TalkEvent.REMEMBER_FRIEND, a, b)
                            .watcher(p).victim(a.talk().lostFriend, a.talk().lostFriendFemale))) return true;
            // Owned squads idle-chat, others street-talk; a grudge against the player rides along.
            TalkEvent ev = a.getOwnerUUID().isPresent()
                    ? TalkEvent.SQUAD_IDLE : TalkEvent.STREET_TALK;
            TalkContext talk = new TalkContext(level, ev, a, b).watcher(p);
            TalkMemory.Acquaintance g = a.talk().known(p.m_20148_());
            if (g != null && g.has(TalkMemory.Tag2.KILLED_MY_FRIEND))
                talk.victim(g.friendName, g.friendFemale);
            if (TalkDirector.fire(talk)) return true;
        }
        // Returning true for a silent solo turn makes tick wait the long ambient gap; a pair whose
        // lines all failed skips this coin and falls to solo talk.
        if (b == null && level.f_46441_.m_188499_()) return true;   // solo often silent
        TalkEvent solo;
        switch (roll % 4) {
            case 0 -> solo = TalkEvent.WEATHER;
            case 1 -> solo = TalkEvent.TIME_OF_DAY;
            case 2 -> solo = TalkEvent.BIOME_REMARK;
            default -> solo = a.brain().role() == BehaviorRole.CITIZEN
                    ? TalkEvent.WORKING : TalkEvent.SQUAD_IDLE;
        }
        // A real loss weighs more than small talk: grief, not chatter.
        if (!a.talk().lostFriend.isEmpty() && roll < 15) solo = TalkEvent.REMEMBER_FRIEND;
        TalkContext c = new TalkContext(level, solo, a, null).watcher(p);
        if (solo == TalkEvent.REMEMBER_FRIEND)
            c.victim(a.talk().lostFriend, a.talk().lostFriendFemale);
        return TalkDirector.fire(c);
    }

    // Counts jumps in a rolling window for the JUMP oddity.
    @SubscribeEvent
    public static void onJump(LivingEvent.LivingJumpEvent e) {
        // Only players in a server level are tracked.
        if (!(e.getEntity() instanceof ServerPlayer p)
                || !(p.m_9236_() instanceof ServerLevel sl)) return;
        TalkDirector d = TalkDirector.of(sl);
        PlayerState st = state(d, p);
        long now = sl.m_46467_();
        // When more than 200 has passed since the window began, counting restarts; e.g. jumps at
        // 0, 50 and 250 leave jumps at 1 with the window at 250.
        if (now - st.jumpWindow > 200L) { st.jumpWindow = now; st.jumps = 0; }
        st.jumps++;
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent e) {
        if (!(e.getPlayer() instanceof ServerPlayer p)
                || !(p.m_9236_() instanceof ServerLevel sl)) return;
        blockOddity(sl, p, Oddity.BREAK);
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)
                || !(p.m_9236_() instanceof ServerLevel sl)) return;
        blockOddity(sl, p, Oddity.BUILD);
    }

    /**
     * The overall oddity gap is checked before the entity search to skip it, and the 14-wide box
     * matches witness's 14-block sight limit.
     */
    private static void blockOddity(ServerLevel sl, ServerPlayer p, Oddity o) {
        TalkDirector d = TalkDirector.of(sl);
        PlayerState st = state(d, p);
        long now = sl.m_46467_();
        if (now - st.lastOddity < ODDITY_ANY_GAP) return;
        List<KenshiMobBase> near = sl.m_6443_(KenshiMobBase.class,
                p.m_20191_().m_82377_(14.0, 6.0, 14.0),
                m -> m.m_6084_() && !m.isKnockedOut() && m.canTalk());
        if (!near.isEmpty()) witness(sl, d, p, st, near, now, o);
    }
}
