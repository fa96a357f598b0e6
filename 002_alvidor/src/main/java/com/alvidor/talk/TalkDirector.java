package com.alvidor.talk;

import com.alvidor.AlviDor;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.KenshiMobSpeech;
import com.alvidor.factions.FactionDoctrine;
import com.alvidor.territory.Territories;
import com.alvidor.worldgen.city.CitySites;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Per-level director of NPC conversations: gates talk events, picks a rule
 * and its nodes from {@link TalkLibrary}, and plays the resulting scenes
 * line by line. What players near a speaker have already heard is tracked
 * through {@link TalkEars}.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TalkDirector {

    // ---- ranges & recency -------------------------------------------------
    static final double HEAR = 40.0;
    /** Repeat window for ambient rules that do not set their own. */
    private static final float AMBIENT_REPEAT_HOURS = 12f;
    /** Minimum ticks between two ambient conversations started by one speaker. */
    static final long AMBIENT_MOB_GAP = 1800L;
    private static final long AMBIENT_AREA_GAP = 600L;

    /**
     * Weak keys let a level that is no longer referenced drop its director with it. Active scenes
     * hold their level, so a level that unloads is removed from here outright.
     */
    private static final Map<ServerLevel, TalkDirector> BY_LEVEL = new WeakHashMap<>();

    public static TalkDirector of(ServerLevel level) {
        return BY_LEVEL.computeIfAbsent(level, l -> new TalkDirector());
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload e) {
        if (e.getLevel() instanceof ServerLevel sl) BY_LEVEL.remove(sl);
    }

    // ---- scenes -----------------------------------------------------------

    private final List<Scene> scenes = new ArrayList<>();
    /** Cell key (chunk area + event, plus target for priority 3+) → game time
     *  the event may fire there again. */
    private final Long2LongOpenHashMap areaCooldown = new Long2LongOpenHashMap();

    /** Mobs that saw someone die; they voice MOURN once calm, nearby and not
     *  recently hurt. Held by weak reference and dropped when stale. */
    private record Mourn(WeakReference<KenshiMobBase> who,
                         Vec3 pos, String name, boolean female, long until) {}
    private final List<Mourn> mourners = new ArrayList<>();

    void mourn(KenshiMobBase m, Vec3 pos, String name, boolean female) {
        // At most one entry per mob: mourning again replaces the older victim and position.
        // Removing first also frees the slot counted on the next line.
        mourners.removeIf(x -> x.who.get() == m);
        // When 32 entries are held, new mourners are dropped; existing ones are not evicted. An
        // entry lives 2400 ticks.
        if (mourners.size() < 32) mourners.add(new Mourn(new WeakReference<>(m), pos, name, female,
                m.m_9236_().m_46467_() + 2400));
    }

    private void tickMourners(ServerLevel level) {
        long now = level.m_46467_();
        Iterator<Mourn> it = mourners.iterator();
        while (it.hasNext()) {
            Mourn x = it.next();
            KenshiMobBase m = x.who.get();
            if (m == null || !m.m_6084_() || now > x.until) { it.remove(); continue; }
            // Entries skipped here are retried on each later pass, every 20 ticks, until they
            // expire.
            if (m.m_5448_() != null || m.isCombatMode() || m.isKnockedOut()
                    || now - m.m_21213_() < 200) continue;
            // 1600 is 40 squared, so a mourner more than 40 blocks from the spot is dropped for
            // good.
            if (m.m_20182_().m_82557_(x.pos) > 1600) { it.remove(); continue; }
            fire(new TalkContext(level, TalkEvent.MOURN, m, null)
                    .victim(x.name, x.female).spot(x.pos));
            // Each mourner gets one attempt: the entry goes whether or not fire started a
            // conversation.
            it.remove();
        }
    }

    /** Per-player state kept for {@link TalkWatch}. */
    final Map<UUID, TalkWatch.PlayerState> watch = new HashMap<>();

    // ---- API --------------------------------------------------------------

    /** Fire an event; gating (listeners, cooldowns, chance, busy) happens in
     *  {@link #tryStart}. Returns true when the conversation actually started. */
    public static boolean fire(TalkEvent event, KenshiMobBase speaker, @Nullable LivingEntity target) {
        if (!(speaker.m_9236_() instanceof ServerLevel sl)) return false;
        return fire(new TalkContext(sl, event, speaker, target));
    }

    /** Fire a pre-built context (extras already stamped). */
    public static boolean fire(TalkContext ctx) {
        // A RuntimeException from rule matching or scene start is logged and reported as not
        // started instead of reaching the caller.
        try {
            return of(ctx.level).tryStart(ctx);
        } catch (RuntimeException e) {
            AlviDor.LOGGER.error("[talk] {} failed for {}", ctx.event, ctx.speaker, e);
            return false;
        }
    }

    /** Fire a pre-built context for a sleeping speaker; the same gates apply. */
    public static boolean fireAsleep(TalkContext ctx) {
        try {
            return of(ctx.level).tryStart(ctx);
        } catch (RuntimeException e) {
            AlviDor.LOGGER.error("[talk] {} failed for {}", ctx.event, ctx.speaker, e);
            return false;
        }
    }

    /** A sleeping speaker may only voice ALMOST_WOKE_UP; every other event
     *  stays gated on {@code canTalk}. */
    private static boolean mayTalk(TalkContext ctx) {
        KenshiMobBase sp = ctx.speaker;
        if (ctx.event == TalkEvent.ALMOST_WOKE_UP) {
            return sp.isAsleep() && !sp.isKnockedOut();
        }
        return sp.canTalk();
    }

    /** Eligibility check without picking a rule or starting a scene. */
    public static boolean mayStart(TalkContext ctx) {
        try {
            return of(ctx.level).gate(ctx);
        } catch (RuntimeException e) {
            return true; // fail open
        }
    }

    private boolean gate(TalkContext ctx) {
        KenshiMobBase sp = ctx.speaker;
        if (!sp.m_6084_() || sp.isKnockedOut() || !mayTalk(ctx)) return false;
        if (!anyListener(ctx.level, sp, HEAR)) return false; // nobody hears it
        int prio = ctx.event.priority;
        TalkMemory mem = sp.talk();
        if (prio < 3 && ctx.now < mem.quietUntil) return false;
        if (ctx.event.ambient() && ctx.now - mem.lastAmbient < AMBIENT_MOB_GAP) return false;
        // A speaker already in a scene is only interrupted by a priority 3+
        // event, and never while that scene is itself priority 3+.
        if (sceneOf(sp) != null && (prio < 3 || sceneOf(sp).ctx.event.priority >= 3)) return false;
        long cool = cooldownOf(ctx);
        // Fastutil returns 0 for a missing key, so a cell with no recorded cooldown is always
        // open. Priority 3+ non-ambient events have cool 0 and skip the check entirely.
        return cool <= 0 || ctx.now >= areaCooldown.get(cellKey(ctx));
    }

    /** Area cooldown in ticks by event priority; ambient events get at least
     *  {@link #AMBIENT_AREA_GAP}. */
    private static long cooldownOf(TalkContext ctx) {
        // The values work out as 160 ticks for priority 0 and 1 and 50 ticks for priority 2.
        // Priority 3+ gets no area cooldown unless it is ambient, in which case the 600-tick floor
        // applies.
        long cool = switch (ctx.event.priority) {
            case 0 -> 8 * 20;
            case 1 -> 8 * 20;
            case 2 -> 2 * 20 + 10;
            default -> 0;
        };
        return ctx.event.ambient() ? Math.max(cool, AMBIENT_AREA_GAP) : cool;
    }

    private boolean tryStart(TalkContext ctx) {
        KenshiMobBase sp = ctx.speaker;
        if (!gate(ctx)) return false;
        TalkMemory mem = sp.talk();
        // The newest event replaces the speaker's current scene.
        Scene busy = sceneOf(sp);
        // Gate has already passed, so a busy speaker here means a priority 3+ event is replacing a
        // scene below priority 3. The stopped scene is skipped by sceneOf at once and is removed
        // from the list on the next level tick, unless no rule holds and it is resumed below.
        if (busy != null) busy.stop();
        long cell = cellKey(ctx);
        long cool = cooldownOf(ctx);

        // Cast interjectors: up to 3 nearby allies (same owner or same
        // unowned faction, free to speak, within 12 blocks).
        pickInterjectors(ctx);

        // Interjectors are cast before any rule is chosen because nodeHolds rejects voiced nodes
        // whose INT1–INT3 or TARGET speaker cannot be resolved, so the slots must already be
        // filled.
        TalkLibrary.Rule rule = null;
        TalkLibrary.Node root = null;
        // Take the first candidate with a holding opener.
        for (TalkLibrary.Rule r : candidates(ctx)) {
            TalkLibrary.Node n = pickNode(r.nodes(), ctx);
            if (n != null) { rule = r; root = n; break; }
        }
        // Nothing is recorded when no rule holds: no rule memory, no cooldown and no heard marks.
        if (rule == null) {
            if (busy != null) busy.done = false;
            return false;
        }

        // Both speaker and ambient partner record the rule, and candidates checks ruleAllowed for
        // both.
        mem.noteRule(rule.id(), ctx.now);
        if (ctx.event.ambient() && ctx.target instanceof KenshiMobBase partner) {
            partner.talk().noteRule(rule.id(), ctx.now);
        }
        // The area cooldown is set only after a rule was actually found.
        if (cool > 0) areaCooldown.put(cell, ctx.now + cool);
        if (ctx.event.ambient()) {
            mem.lastAmbient = ctx.now;
            // Mark the topic as heard by nearby players.
            noteHeard(ctx, rule.id());
        }

        Scene s = new Scene(ctx, rule, root);
        scenes.add(s);
        if (!s.gathering) s.step(); // first line now; gathering scenes start on arrival
        // This bounds the map, but clearing drops every pending cooldown at once.
        if (areaCooldown.size() > 4096) areaCooldown.clear();
        return true;
    }

    /** Chunk-area key per event; priority 3+ events are also keyed by target,
     *  so separate fights in one spot do not silence each other. */
    private static long cellKey(TalkContext ctx) {
        // Shifting by 4 turns a block coordinate into a 16-block chunk coordinate, e.g. block x 35
        // → 2. The key is a hash, so two different cells can share a key and then share a
        // cooldown.
        long x = ctx.speaker.m_146903_() >> 4;
        long z = ctx.speaker.m_146907_() >> 4;
        long who = ctx.event.priority >= 3 && ctx.target != null ? ctx.target.m_19879_() : 0;
        return (x * 73856093L) ^ (z * 19349663L) ^ ((long) ctx.event.ordinal() << 48) ^ (who << 20);
    }

    /** Is any non-spectator player within {@code r} blocks of {@code at}. */
    static boolean anyListener(ServerLevel level, LivingEntity at, double r) {
        // Squared distances avoid a square root: 40 blocks gives 1600.
        double r2 = r * r;
        for (ServerPlayer p : level.m_6907_()) {
            if (!p.m_5833_() && p.m_20280_(at) < r2) return true;
        }
        return false;
    }

    // ---- rule & node selection ----------------------------------------------

    private List<TalkLibrary.Rule> candidates(TalkContext ctx) {
        List<TalkLibrary.Rule> all = TalkLibrary.get().rules(ctx.event);
        if (all.isEmpty()) return List.of();
        Set<String> tags = TalkFacts.speakerTags(ctx.speaker);
        // Factions that are not doctrine speakers only use rules naming their faction.
        String ownFaction = FactionDoctrine.speaks(ctx.speaker.getFactionId()) ? null
                : "f:" + ctx.speaker.getFactionId().name();
        List<TalkLibrary.Rule> ok = new ArrayList<>();
        for (TalkLibrary.Rule r : all) {
            // A rule with an empty who list also fails here, because noneMatch on an empty stream
            // is true. A non-doctrine faction therefore never uses generic rules.
            if (ownFaction != null && r.who().stream().noneMatch(w -> w.contains(ownFaction))) continue;
            // An empty who list accepts any speaker. Otherwise at least one who-set must be wholly
            // contained in the speaker's tags: AND within a set, OR across sets.
            if (!r.who().isEmpty() && r.who().stream().noneMatch(tags::containsAll)) continue;
            if (!refsHold(r.refs(), ctx)) continue;
            // Repeat hours of 0 means 12 hours only for ambient events. A non-ambient rule with 0
            // is passed on as 0.
            float rep = r.repeatHours() == 0f && ctx.event.ambient() ? AMBIENT_REPEAT_HOURS : r.repeatHours();
            if (!ctx.speaker.talk().ruleAllowed(r.id(), rep, ctx.now)) continue;
            if (ctx.event.ambient() && ctx.target instanceof KenshiMobBase partner
                    && !partner.talk().ruleAllowed(r.id(), rep, ctx.now)) continue;
            if (ctx.event.ambient() && (heardRecently(ctx, r.id()) || openersHeard(ctx, r))) continue;
            if (r.chancePermanent() < 100f && permanentRoll(ctx.speaker, r.id()) >= r.chancePermanent()) continue;
            if (r.targetType() != null && !targetType(ctx, r.targetType())) continue;
            if (r.oneAtATime() && scenes.stream().anyMatch(s -> s.rule == r)) continue;
            if (!condsHold(r.conds(), ctx)) continue;
            if (r.chance() < 100f && ctx.speaker.m_217043_().m_188501_() * 100f >= r.chance()) continue;
            ok.add(r);
        }
        // Shuffle first: List.sort is stable, so equal-specificity rules in the non-ambient branch
        // keep this random order instead of library order.
        Collections.shuffle(ok, new Random(ctx.speaker.m_217043_().m_188505_()));
        if (ctx.event.ambient()) {
            // Weighted random order: more specific rules tend to come first.
            RandomSource rnd = ctx.speaker.m_217043_();
            Map<TalkLibrary.Rule, Double> key = new IdentityHashMap<>();
            for (TalkLibrary.Rule r : ok) {
                // The key is u^(1/(1+specificity)) with u uniform in [0,1). For specificity 0 the
                // key is just u; for specificity 3 and u = 0.5 it is 0.5^0.25 ≈ 0.84. Higher
                // specificity pushes keys toward 1, so those rules tend to sort first but are not
                // guaranteed to.
                key.put(r, Math.pow(rnd.m_188500_(), 1.0 / (1 + r.specificity())));
            }
            ok.sort((a, b) -> Double.compare(key.get(b), key.get(a)));
        } else {
            ok.sort((a, b) -> Integer.compare(b.specificity(), a.specificity()));
        }
        return ok;
    }

    /** Stable per-mob, per-rule roll in [0, 100). */
    private static float permanentRoll(KenshiMobBase m, String id) {
        int h = m.m_20148_().hashCode() * 31 + id.hashCode();
        // floorMod keeps the result in 0..9999 even though the int product may overflow to a
        // negative number. Dividing by 100 gives 0.00..99.99, e.g. 4273 → 42.73.
        return Math.floorMod(h * -1640531535, 10000) / 100.0F;
    }

    private static boolean targetType(TalkContext ctx, String tt) {
        if (ctx.target == null) return false;
        // Targets that are not mobs of this mod count only as adventurers.
        if (!(ctx.target instanceof KenshiMobBase m)) return tt.equals("ADVENTURER");
        Set<String> t = TalkFacts.speakerTags(m);
        return switch (tt) {
            case "LAW_ENFORCEMENT" -> t.contains("GUARD");
            case "ADVENTURER" -> t.contains("MERC") || t.contains("squad");
            case "TRADER" -> t.contains("TRADER");
            default -> t.contains(tt);
        };
    }

    static boolean condsHold(TalkLibrary.Cond[] cs, TalkContext ctx) {
        for (TalkLibrary.Cond c : cs) {
            if (!TalkFacts.holds(c, ctx)) return false;
        }
        return true;
    }

    static boolean refsHold(TalkLibrary.Refs r, TalkContext ctx) {
        if (!r.myFaction().isEmpty() && !r.myFaction().contains(TalkFacts.culture(ctx.speaker))) return false;
        if (!r.myRace().isEmpty() && !TalkFacts.raceMatches(r.myRace(), TalkFacts.raceGroup(ctx.speaker))) return false;
        if (!r.targetFaction().isEmpty()) {
            if (ctx.target == null) return false;
            boolean match = r.targetFaction().contains(TalkFacts.faction(ctx.target))
                    || ctx.target instanceof KenshiMobBase m && r.targetFaction().contains(m.getFactionId());
            if (!match) return false;
        }
        if (!r.targetRace().isEmpty() && !groupHasRace(ctx, r.targetRace())) return false;
        // groupHasRace is false without a target, so with no target targetRace fails and
        // noTargetRace passes.
        if (!r.noTargetRace().isEmpty() && groupHasRace(ctx, r.noTargetRace())) return false;
        if (!r.town().isEmpty()) {
            if (!ctx.inNpcTown()) return false;
            CitySites.City city = Territories.cityAt(ctx.level, ctx.speaker.m_146903_(), ctx.speaker.m_146907_());
            if (city == null || city.faction() == null
                    || r.town().stream().noneMatch(f -> f.name().equals(city.faction().name()))) return false;
        }
        return true;
    }

    /** Does the target, or (for non-player targets) a same-faction mob within
     *  10 blocks of it, match one of the races. */
    private static boolean groupHasRace(TalkContext ctx, Set<String> races) {
        if (ctx.target == null) return false;
        if (TalkFacts.raceMatches(races, TalkFacts.raceGroup(ctx.target))) return true;
        if (ctx.target instanceof Player) return false;
        for (LivingEntity e : ctx.nearby()) {
            if (e != ctx.target && e.m_20280_(ctx.target) < 100
                    && TalkFacts.faction(e) == TalkFacts.faction(ctx.target)
                    && TalkFacts.raceMatches(races, TalkFacts.raceGroup(e))) return true;
        }
        return false;
    }

    /** Most specific holding node; ties are broken uniformly at random. */
    @Nullable
    TalkLibrary.Node pickNode(TalkLibrary.Node[] options, TalkContext ctx) {
        TalkLibrary.Node best = null;
        int bestScore = Integer.MIN_VALUE;
        int ties = 0;
        for (TalkLibrary.Node n : options) {
            if (!nodeHolds(n, ctx)) continue;
            int s = n.specificity();
            if (s > bestScore) {
                best = n;
                bestScore = s;
                ties = 1;
            } else if (s == bestScore && ctx.speaker.m_217043_().m_188503_(++ties) == 0) {
                best = n;
            }
        }
        return best;
    }

    private boolean nodeHolds(TalkLibrary.Node n, TalkContext ctx) {
        if (n.chance() < 100f && ctx.speaker.m_217043_().m_188501_() * 100f >= n.chance()) return false;
        if (!intentsFit(n.intents(), ctx)) return false;
        // Only voiced nodes need a resolvable speaker. Silent nodes with 0 variants pass this
        // check regardless.
        if (resolveSpeaker(n.speaker(), ctx) == null && n.variants() > 0) return false;
        // 0 means the node has no repeat limit of its own. Unlike rules, nodes get no ambient
        // default.
        if (n.repeatHours() != 0f && !ctx.speaker.talk().ruleAllowed(n.id(), n.repeatHours(), ctx.now)) return false;
        return refsHold(n.refs(), ctx) && condsHold(n.conds(), ctx);
    }

    private static boolean intentsFit(Set<TalkLibrary.Intent> want, TalkContext ctx) {
        for (TalkLibrary.Intent i : want) {
            switch (i) {
                case ATTACK, FLEE, ARREST -> {
                    if (!ctx.intents.contains(i)) return false;
                }
                // ATTACK, FLEE and ARREST must be present exactly. Intents not listed here never
                // constrain a node, and an empty set always fits.
                case ALARM -> {
                    // Attacking or arresting implies the alarm.
                    if (!ctx.intents.contains(TalkLibrary.Intent.ALARM)
                            && !ctx.intents.contains(TalkLibrary.Intent.ATTACK)
                            && !ctx.intents.contains(TalkLibrary.Intent.ARREST)) return false;
                }
                default -> { }
            }
        }
        return true;
    }

    private void pickInterjectors(TalkContext ctx) {
        int n = 0;
        for (LivingEntity e : ctx.nearby()) {
            if (n >= 3) break;
            if (!(e instanceof KenshiMobBase m) || m == ctx.speaker || m == ctx.target || m.isKnockedOut()
                    || !m.canTalk() || m.m_20280_(ctx.speaker) > 144 || sceneOf(m) != null) continue;
            // An owned speaker recruits only mobs with the same owner. An unowned speaker recruits
            // only unowned mobs of its own faction.
            boolean mine = ctx.speaker.getOwnerUUID().isPresent()
                    ? ctx.speaker.getOwnerUUID().equals(m.getOwnerUUID())
                    : m.getFactionId() == ctx.speaker.getFactionId() && m.getOwnerUUID().isEmpty();
            if (mine) ctx.interjectors[n++] = m;
        }
    }

    @Nullable
    static KenshiMobBase resolveSpeaker(TalkLibrary.Speaker s, TalkContext ctx) {
        return switch (s) {
            // SQUAD resolves to the speaker, and step additionally has every interjector say the
            // line.
            case ME, SQUAD -> ctx.speaker;
            case TARGET -> ctx.target instanceof KenshiMobBase m && m.canTalk() && !m.isKnockedOut() ? m : null;
            case INT1 -> ctx.interjectors[0] instanceof KenshiMobBase m ? m : null;
            case INT2 -> ctx.interjectors[1] instanceof KenshiMobBase m ? m : null;
            case INT3 -> ctx.interjectors[2] instanceof KenshiMobBase m ? m : null;
        };
    }

    // ---- scenes: current conversation state --------------------------------

    @Nullable
    Scene sceneOf(KenshiMobBase m) {
        for (Scene s : scenes) if (s.involves(m)) return s;
        return null;
    }

    /** Is this mob in a conversation right now. */
    public boolean busy(KenshiMobBase m) { return sceneOf(m) != null; }

    /** Where a mob should stand. {@code walkTo}/{@code face} for
     *  conversations ({@code walkTo} only for the initiator while gathering);
     *  {@code spot} for the speaker of a scene tied to a place. */
    public record Stage(@Nullable LivingEntity walkTo, @Nullable LivingEntity face,
                        @Nullable Vec3 spot) {}

    @Nullable
    public Stage stage(KenshiMobBase m) {
        Scene s = sceneOf(m);
        if (s == null) return null;
        // In a place-tied scene only the speaker gets the spot. Other cast members hold position
        // unless the scene is a conversation.
        if (s.ctx.spot != null && m == s.ctx.speaker) return new Stage(null, null, s.ctx.spot);
        if (!s.conversation) return null; // non-conversation scenes: hold position
        // Everyone faces whoever spoke last; the last speaker faces their partner.
        // Only the initiator walks, and only while gathering.
        LivingEntity face = s.voice != null && s.voice != m ? s.voice
                : m == s.ctx.speaker ? s.ctx.target : s.ctx.speaker;
        LivingEntity walk = s.gathering && m == s.ctx.speaker ? s.ctx.target : null;
        return new Stage(walk, face, null);
    }

    // ---- heard memory (player-keyed) ----------------------------------------

    private boolean heardRecently(TalkContext ctx, String ruleId) {
        for (ServerPlayer p : ctx.level.m_6907_()) {
            if (p.m_5833_() || p.m_20280_(ctx.speaker) > 1600) continue;
            if (TalkEars.heardTopic(p, ruleId, ctx.now)) return true;
        }
        return false;
    }

    /** True when every variant of every opener of the rule was already heard
     *  near the speaker. */
    private boolean openersHeard(TalkContext ctx, TalkLibrary.Rule r) {
        for (TalkLibrary.Node n : r.nodes()) {
            // A node with 0 variants is checked as the single variant 0.
            for (int v = 0; v < Math.max(1, n.variants()); v++) {
                if (!heard(ctx.speaker, TalkMemory.key(n.id(), v))) return false;
            }
        }
        // A rule with no nodes is not treated as heard. It is later skipped because pickNode
        // returns null.
        return r.nodes().length > 0;
    }

    /** Stamp a conversation's topic as heard by every player nearby. */
    private void noteHeard(TalkContext ctx, String ruleId) {
        for (ServerPlayer p : ctx.level.m_6907_()) {
            if (p.m_5833_() || p.m_20280_(ctx.speaker) > 1600) continue;
            TalkEars.noteTopic(p, ruleId, ctx.now);
        }
    }

    /** Someone within 40 blocks of {@code at} already heard this exact line. */
    boolean heard(LivingEntity at, int key) {
        long now = at.m_9236_().m_46467_();
        // The cast requires the entity to be on a server level.
        for (ServerPlayer p : ((ServerLevel) at.m_9236_()).m_6907_()) {
            if (p.m_20280_(at) > 1600) continue;
            if (TalkEars.heardLine(p, key, now)) return true;
        }
        return false;
    }

    /** Stamp a line as heard by every player near {@code at}. */
    void noteHeard(LivingEntity at, int key) {
        long now = at.m_9236_().m_46467_();
        for (ServerPlayer p : ((ServerLevel) at.m_9236_()).m_6907_()) {
            if (p.m_5833_() || p.m_20280_(at) > 1600) continue;
            TalkEars.noteLine(p, key, now);
        }
    }

    // ---- tick -------------------------------------------------------------

    public static void onLevelTick(TickEvent.LevelTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.level instanceof ServerLevel sl)) return;
        TalkDirector d = BY_LEVEL.get(sl);
        // Before anything calls of(), a director is only created on ticks divisible by 40, which
        // lets TalkWatch start running.
        if (d == null && sl.m_46467_() % 40 != 0) return; // no director yet: create one only every 40 ticks
        if (d == null) d = of(sl);
        Iterator<Scene> it = d.scenes.iterator();
        while (it.hasNext()) {
            Scene s = it.next();
            if (s.done || !s.tick()) it.remove();
        }
        // TalkWatch runs every 40 ticks and mourners every 20.
        if (sl.m_46467_() % 40 == 0) TalkWatch.tick(sl, d);
        if (sl.m_46467_() % 20 == 0 && !d.mourners.isEmpty()) d.tickMourners(sl);
    }

    // ---- scene ------------------------------------------------------------

    final class Scene {
        final TalkContext ctx;
        final TalkLibrary.Rule rule;
        TalkLibrary.Node node;
        long nextAt;
        boolean done;
        /** Ambient event with a mob target. Only these walk up and face each
         *  other; other scenes hold position. */
        final boolean conversation;
        /** Conversation scenes only: the initiator is closing the gap. Lines
         *  wait until he arrives. */
        boolean gathering;
        long startedAt;
        /** Who spoke last — faces follow the voice. */
        @Nullable KenshiMobBase voice;
        /** Everyone taking part: speaker, target mob, interjectors and
         *  passers-by who joined. */
        private final List<KenshiMobBase> cast = new ArrayList<>(4);

        Scene(TalkContext ctx, TalkLibrary.Rule rule, TalkLibrary.Node first) {
            this.ctx = ctx;
            this.rule = rule;
            this.node = first;
            this.cast.add(ctx.speaker);
            if (ctx.target instanceof KenshiMobBase t) cast.add(t);
            for (LivingEntity i : ctx.interjectors) {
                if (i instanceof KenshiMobBase m) cast.add(m);
            }
            this.conversation = ctx.event.ambient() && ctx.target instanceof KenshiMobBase;
            // 3.2 squared is 10.24. Only conversations ever gather.
            this.gathering = conversation && ctx.speaker.m_20280_(ctx.target) > 3.2 * 3.2;
            this.startedAt = ctx.level.m_46467_();
        }

        boolean involves(KenshiMobBase m) { return !done && cast.contains(m); }

        void stop() { done = true; }

        /** Returns false to end the scene. */
        boolean tick() {
            long now = ctx.level.m_46467_();
            if (gathering) {
                // Once the initiator is within 3.2 blocks, or 100 ticks have passed, the first
                // line is spoken whether or not he has arrived.
                if (ctx.target == null || !ctx.target.m_6084_() || now - startedAt > 7 * 20) return false;
                if (ctx.speaker.m_20280_(ctx.target) <= 3.2 * 3.2 || now - startedAt >= 5 * 20) {
                    gathering = false;
                    return step(); // first line on arrival (or give-up timeout)
                }
                return true;
            }
            if (now < nextAt) return true;
            // Passers-by are invited only when a line is due on a tick divisible by 20.
            if (conversation && now % 20 == 0) invitePasserby();
            // Purely ambient rules end as soon as anyone in the cast is fighting.
            if (rule.events().stream().allMatch(TalkEvent::ambient) && cast.stream().anyMatch(mob ->
                    mob.isCombatMode() && mob.m_5448_() != null)) return false;
            // A loop node is treated as having no successors, so the scene ends after it.
            TalkLibrary.Node[] next = node.loop() ? new TalkLibrary.Node[0] : node.next();
            if (next.length == 0) return false;
            TalkLibrary.Node n = pickNode(next, ctx);
            if (n == null) return false;
            node = n;
            return step();
        }

        /** Lets a nearby ally who is free to talk join a free interjector
         *  slot. Half of those asked decline and stay quiet for 30 seconds. */
        private void invitePasserby() {
            int slot = -1;
            for (int i = 0; i < 3; i++) {
                if (ctx.interjectors[i] == null) { slot = i; break; }
            }
            // When all three interjector slots are taken, nobody is invited.
            if (slot < 0) return;
            for (LivingEntity e : ctx.level.m_45976_(KenshiMobBase.class,
                    ctx.speaker.m_20191_().m_82377_(5, 2, 5))) {
                KenshiMobBase m = (KenshiMobBase) e;
                if (cast.contains(m) || m.isKnockedOut() || !m.canTalk()
                        || m.m_5448_() != null || sceneOf(m) != null) continue;
                boolean owned = ctx.speaker.getOwnerUUID().isPresent()
                        ? ctx.speaker.getOwnerUUID().equals(m.getOwnerUUID())
                        : m.getFactionId() == ctx.speaker.getFactionId()
                                && m.getOwnerUUID().isEmpty();
                if (!owned) continue;
                if (m.talk().quietUntil > ctx.now) continue;
                // Half of those asked decline. A decliner's quietUntil is pushed 600 ticks ahead,
                // which also makes gate refuse that mob any event below priority 3 for that time.
                if (m.m_217043_().m_188501_() < 0.5f) { m.talk().quietUntil = ctx.level.m_46467_() + 30 * 20; continue; }
                ctx.interjectors[slot] = m;
                cast.add(m);
                return;
            }
        }

        boolean step() {
            TalkLibrary.Node n = node;
            // A node without variants is silence: only a pause before the next.
            int wait = 8;
            if (n.variants() > 0) {
                KenshiMobBase who = TalkDirector.resolveSpeaker(n.speaker(), ctx);
                // Any voice that is missing, dead or more than 24 blocks (576 squared) from the
                // scene's speaker ends the scene.
                if (who == null || !who.m_6084_() || who.m_20280_(ctx.speaker) > 24 * 24) return false;
                voice = who;
                // Only the main voice's return value sets the pause. The waits from SQUAD echoes
                // are ignored.
                wait = TalkLine.say(TalkDirector.this, ctx, rule, n, who);
                // SQUAD lines are also said by every interjector.
                if (n.speaker() == TalkLibrary.Speaker.SQUAD) {
                    for (LivingEntity i : ctx.interjectors) {
                        if (i instanceof KenshiMobBase m) TalkLine.say(TalkDirector.this, ctx, rule, n, m);
                    }
                }
                // A node's repeat stamp goes on the scene speaker only, and uses the context's
                // start time.
                if (n.repeatHours() != 0) ctx.speaker.talk().noteRule(n.id(), ctx.now);
            }
            nextAt = ctx.level.m_46467_() + wait;
            return true;
        }
    }

    /** Mood for a line: node > rule > event default. */
    static KenshiMobSpeech.Mood moodOf(TalkLibrary.Rule r, TalkLibrary.Node n, TalkEvent e) {
        return n.mood() != null ? n.mood() : r.mood() != null ? r.mood() : e.mood;
    }

}
