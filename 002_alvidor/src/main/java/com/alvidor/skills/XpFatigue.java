package com.alvidor.skills;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * XpFatigue: the per-action cooldown on xp. every grant is keyed on the
 * specific repeated thing (block material / same target / chunk / source),
 * not the action generally.
 *
 * this is not a hard wall but a smooth diminishing return:
 *   - full xp below {@link #FREE} accumulated work
 *   - half xp at {@link #FREE} + {@link #HALF}
 *   - never below {@link #FLOOR}
 *   - a different key is independent (its own bucket)
 *   - the work decays with time since the last grant
 */
public final class XpFatigue {
    private XpFatigue() {}

    // accumulated WORK: 30 work free, halving at 70.
    public static final float FREE  = 30f;  // work below this pays full xp
    public static final float HALF  = 40f;  // at FREE + HALF the multiplier is 0.5
    public static final float FLOOR = 0.03f;// lowest multiplier, never zero
    /** decay time constant of the accumulated work. */
    public  static final float TAU_TICKS = 6000f;   // 5 min
    private static final long HINT_EVERY_TICKS = 1200L;                      // at most once/min per player per skill

    /** the multiplier for an accumulated load. continuous and monotonic. */
    public static float mult(float load) {
        // Load 70 is x = 1 and gives 0.5. Load 110 gives about 0.26, and the 0.03 floor is reached
        // near load 436.
        if (load <= FREE) return 1.0f;
        // past FREE: falls from 1.0 toward FLOOR, never below it.
        double x = (load - FREE) / HALF;
        return Math.max(FLOOR, (float)(1.0 / (1.0 + Math.pow(x, 1.5))));
    }

    /** per-player, per-(skill+key) accumulated work with a decay timestamp. */
    private static final class Load { float load; long tick; }
    private static final Map<UUID, Map<String, Load>> LOADS = new HashMap<>();
    private static final Map<UUID, long[]> HINTED = new HashMap<>(); // last hint tick per (player,skill)
    private static int calls;

    /**
     * scale a grant by the accumulated fatigue of this source, then add this
     * action's work. non-positive grants and client-side calls are untouched.
     * a player whose grant falls below half rate gets a hint, throttled per (player,skill).
     */
    public static float scale(LivingEntity actor, KenshiSkill skill, String source, float xp) {
        if (xp <= 0 || actor.m_9236_().m_5776_()) return xp;
        long now = actor.m_9236_().m_46467_();
        // The bucket key joins skill ordinal and source, so one source fatigues each skill
        // separately.
        Load l = LOADS.computeIfAbsent(actor.m_20148_(), k -> new HashMap<>()).computeIfAbsent(skill.ordinal() + "|" + source, k -> new Load());
        decay(l, now);
        // Read before this action's work is added: with no decay, the first 31 grants pay full.
        float m = mult(l.load);
        l.load += 1f;
        if (m < 0.5f && actor instanceof ServerPlayer sp) hint(sp, skill, now);
        // Purge runs once every 2048 calls, across all players.
        if ((++calls & 2047) == 0) purge(now);
        return xp * m;
    }

    /** exponential time decay of the accumulated work. */
    private static void decay(Load l, long now) {
        // A fresh bucket has tick 0 and skips decay. After 6000 idle ticks the load drops to about
        // 37%, so 70 becomes about 26, below FREE again.
        if (l.tick != 0 && now > l.tick) l.load *= (float)Math.exp(-(now-l.tick) / TAU_TICKS);
        l.tick = now;
    }

    /** tells the player that this skill's xp is fatigued. */
    private static void hint(ServerPlayer sp, KenshiSkill skill, long now) {
        long[] last = HINTED.computeIfAbsent(sp.m_20148_(), k -> new long[KenshiSkill.COUNT]);
        // A stored tick of 0 means never hinted, so the first hint always goes out. After that
        // there is at most one per 1200 ticks per skill.
        if (now - last[skill.ordinal()] < HINT_EVERY_TICKS && last[skill.ordinal()] != 0) return;
        last[skill.ordinal()] = now;
        sp.m_5661_(Component.m_237110_(
                "alvidor.msg.xp_fatigue",
                Component.m_237115_(skill.nameKey())), true);
    }

    /** drop negligible buckets so the maps stay bounded. */
    private static void purge(long now) {
        Iterator<Map.Entry<UUID, Map<String, Load>>> it = LOADS.entrySet().iterator();
        while (it.hasNext()) {
            Map<String, Load> m = it.next().getValue();
            // Drops buckets whose decayed load is under 0.5. A recreated bucket starts at 0, still
            // below FREE.
            m.values().removeIf(l -> { decay(l, now); return l.load < 0.5f; });
            if (m.isEmpty()) it.remove();
        }
    }

    /** logout: drop the player's fatigue state and hint throttle. */
    public static void forget(UUID id) { LOADS.remove(id); HINTED.remove(id); }

    // ================== keys ==================
    public static String of(Entity e) {
        // Every grant with no source entity shares the "none" bucket.
        return e == null ? "none" : "e:" + e.m_20148_();
    }
    public static String block(BlockState s) {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(s.m_60734_());
        return "b:" + id;
    }
    /** region key: the dimension and chunk position. */
    public static String here(Entity e) {
        // The arithmetic shift floors negatives: -1 >> 4 is -1 and 17 >> 4 is 1.
        return "r:" + e.m_9236_().m_46472_().m_135782_() + ":" + (e.m_146903_() >> 4) + "," + (e.m_146907_() >> 4);
    }
    public static String at(BlockPos p) {
        return "p:" + p.m_121878_();
    }
}
