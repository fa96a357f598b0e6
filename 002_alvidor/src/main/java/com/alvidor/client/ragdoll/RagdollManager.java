package com.alvidor.client.ragdoll;

import com.alvidor.AlviDor;
import com.alvidor.animal.KenshiAnimalEntity;
import com.alvidor.config.KenshiClientConfig;
import com.alvidor.entity.CombatMobEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.physics.JoltNative;
import com.alvidor.physics.PhysicsWorlds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Ragdoll management: creation (after death), ticking, and rendering.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class RagdollManager {

    /** Maximum number of simultaneous bodies - oldest are removed when exceeded. */
    private static final int MAX_BODIES = 16;
    /** Linger time passed to the ragdoll tick: 30 s. */
    private static final int LINGER_TICKS = 20 * 30;
    /** Settle timeout passed to the ragdoll tick: 10 s. */
    private static final int SETTLE_TICKS = 20 * 10;
    /** Do not draw beyond 96 blocks (sq = 9216). */
    private static final double DRAW_DISTANCE = 96.0;
    /** No more than 2 ticks since death: the mob died a frame or two ago (not an already dead crowd). */
    private static final int FRESH_DEATH_TICKS = 2;

    /**
     * Keyed by entity id. ORDER holds the same ids in spawn order, so ORDER.get(0) is the oldest.
     * Every removal must update the map, ORDER and KO_AGE together.
     */
    private static final Map<Integer, ModelRagdoll> BY_ENTITY = new HashMap<>();
    private static final List<Integer> ORDER = new ArrayList<>();
    private static final Set<Integer> KO_HANDLED = new HashSet<>();
    private static int nextGroup = 1;

    private RagdollManager() {
    }

    /** Ragdolls turned on in the config and Jolt actually loaded. */
    public static boolean enabled() {
        return KenshiClientConfig.ragdoll && JoltNative.available();
    }

    /** Whether this entity's model is supported by ragdolls at all (players, mod mobs, mod animals, mod entities). */
    private static boolean eligibleType(LivingEntity e) {
        return e instanceof Player || e instanceof KenshiMobBase || e instanceof KenshiAnimalEntity
            || BuiltInRegistries.f_256780_.m_7981_(e.m_6095_()).m_135827_().equals("alvidor");
    }

    /**
     * Refuses corpses that have already settled, then accepts only entities dead or dying whose
     * death counter is at most FRESH_DEATH_TICKS.
     */
    private static boolean freshlyDead(LivingEntity e) {
        // A corpse that has already settled gets no ragdoll.
        if (e instanceof KenshiMobBase m && m.corpseSettled()) return false;
        if (e instanceof KenshiAnimalEntity a && a.body().corpseSettled()) return false;
        // A fresh death (not a crowd of already dead entities entering the range).
        return e.m_21224_() && e.f_20919_ <= FRESH_DEATH_TICKS && e.f_19797_ > e.f_20919_;
    }

    /**
     * Downed means alive, knocked out and not carried; a negative carrier id means no carrier.
     * Animals qualify only if they are a CombatMobEntity.
     */
    private static boolean downedMob(LivingEntity e) {
        if (e instanceof KenshiAnimalEntity a) {
            return !e.m_21224_() && a instanceof CombatMobEntity c
                && c.isKnockedOut() && a.body().carrierId() < 0;
        }
        return e instanceof KenshiMobBase mob && !mob.m_21224_() && mob.isKnockedOut()
            && mob.getCarrierId() < 0;
    }

    /**
     * Tick counter per animal ragdoll id. It is cleared in every close path.
     */
    private static final Map<Integer, Integer> KO_AGE = new HashMap<>();
    /** Ticks an animal ragdoll runs before it is closed (1.5 s). */
    private static final int ANIMAL_KO_FALL_TICKS = 30;

    /**
     * A carrier id of 0 or more counts as carried, and a carried entity's ragdoll is closed on the
     * next tick.
     */
    private static boolean lifted(LivingEntity e) {
        if (e instanceof KenshiMobBase m) return m.getCarrierId() >= 0;
        return e instanceof KenshiAnimalEntity a && a.body().carrierId() >= 0;
    }

    /** Should this entity get a ragdoll - only during a fresh death. */
    public static boolean wants(LivingEntity e) {
        // Before the death check, a combat mob that is no longer knocked out is dropped from
        // KO_HANDLED.
        if (!enabled() || BY_ENTITY.containsKey(e.m_19879_()) || !eligibleType(e)) return false;
        // No longer knocked out - the next knockout counts as new.
        if (e instanceof CombatMobEntity c && !c.isKnockedOut())
            KO_HANDLED.remove(e.m_19879_());
        return freshlyDead(e);
    }

    /** Already has a ragdoll - the renderer must not draw the entity stock model (otherwise both get drawn at once). */
    public static boolean skipsRender(LivingEntity e) {
        // May close the ragdoll as a side effect, so the result depends on when this is called
        // during rendering.
        if (BY_ENTITY.isEmpty()) return false; // most frames - zero Map lookups
        ModelRagdoll ragdoll = BY_ENTITY.get(e.m_19879_());
        if (ragdoll == null) return false;
        if (ragdoll.persistent()) {
            if (e.m_21224_()) ragdoll.setPersistent(false); // died while downed - the ragdoll becomes a corpse
            else if (!downedMob(e)) {
                close(e.m_19879_()); // got up - the ragdoll is gone
                return false;
            }
        }
        return true;
    }

    /** Whether this entity currently has a ragdoll. */
    public static boolean owns(Entity entity) {
        return !BY_ENTITY.isEmpty() && BY_ENTITY.containsKey(entity.m_19879_());
    }

    /** True if the entity has no ragdoll yet but wants one. */
    public static boolean needsVanillaPath(LivingEntity e) {
        return !BY_ENTITY.containsKey(e.m_19879_()) && wants(e);
    }

    /**
     * Builds a ragdoll, if conditions are right.
     *
     * @return true - the ragdoll was created, the caller must not run the stock model.
     */
    public static boolean spawn(LivingEntity entity, Model model, ResourceLocation texture,
                                Matrix4f base, Vec3 origin, Vector3f shove,
                                List<RenderLayer<?, ?>> layers) {
        if (!enabled() || BY_ENTITY.containsKey(entity.m_19879_())) {
            return false;
        }
        try {
            // The group id is consumed even if create returns null or throws. Ids start at 1 and
            // are never reset.
            ModelRagdoll ragdoll = ModelRagdoll.create(
                new ModelRagdoll.Source(entity, model, texture, layers, base, origin, shove), nextGroup++);
            if (ragdoll == null) {
                return false;
            }
            // A living (knocked out) entity keeps its ragdoll until it dies or gets up.
            boolean alive = !entity.m_21224_();
            // A persistent ragdoll stays until skipsRender sees the entity die or stop being
            // downed, or the entity is removed.
            ragdoll.setPersistent(alive);
            if (alive) KO_HANDLED.add(entity.m_19879_());
            // Evict before inserting, so the count is at most MAX_BODIES after put. close()
            // removes the id from ORDER, so the loop always shrinks it.
            while (ORDER.size() >= MAX_BODIES) {
                close(ORDER.get(0)); // evict the oldest ragdoll
            }
            BY_ENTITY.put(entity.m_19879_(), ragdoll);
            ORDER.add(entity.m_19879_());
            return true;
        } catch (RuntimeException | LinkageError e) {
            // Native or API failure - log it and let the vanilla model render.
            AlviDor.LOGGER.warn("[ragdoll] не удалось завести рэгдолл для {}: {}", entity, e.toString());
            return false;
        }
    }

    /**
     * An id without a ragdoll only has its bookkeeping cleared. KO_HANDLED is left untouched.
     */
    private static void close(int id) {
        KO_AGE.remove(id);
        ModelRagdoll ragdoll = BY_ENTITY.remove(id);
        // The cast selects List.remove(Object), which removes the id value. Passing the int would
        // remove by index instead.
        ORDER.remove((Integer) id);
        if (ragdoll != null) {
            ragdoll.close();
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || BY_ENTITY.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // With no level loaded, every ragdoll and physics world is closed.
        if (mc.f_91073_ == null) {
            closeAll();
            return;
        }
        if (mc.m_91104_()) {
            return; // pause - bodies do not step, but are not cleared
        }
        // Physics worlds step only while at least one ragdoll exists and the game is unpaused, and
        // always before any ragdoll ticks.
        PhysicsWorlds.stepAll();

        // Iterate with an explicit iterator so entries can be removed mid-loop. Calling close()
        // here would change BY_ENTITY during iteration, so the same cleanup is done inline below.
        var it = BY_ENTITY.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            ModelRagdoll ragdoll = e.getValue();
            // The entity was removed - the ragdoll is no longer kept alive by it.
            if (ragdoll.persistent() && ragdoll.entity().m_213877_()) {
                ragdoll.setPersistent(false);
            }
            boolean lifted = lifted(ragdoll.entity());
            // Animal ragdolls are closed after a fixed number of ticks.
            if (ragdoll.entity() instanceof KenshiAnimalEntity
                && KO_AGE.merge(e.getKey(), 1, Integer::sum) > ANIMAL_KO_FALL_TICKS) {
                lifted = true;
            }
            // A dead entity still in the world lingers ten times longer.
            int linger = !ragdoll.entity().m_213877_() && ragdoll.entity().m_21224_()
                ? LINGER_TICKS * 10 : LINGER_TICKS;
            if (lifted || !ragdoll.tick(linger, SETTLE_TICKS)) {
                ragdoll.close();
                ORDER.remove(e.getKey());
                KO_AGE.remove(e.getKey());
                it.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || BY_ENTITY.isEmpty()) {
            return;
        }
        Vec3 cam = event.getCamera().m_90583_();
        var view = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = Minecraft.m_91087_().m_91269_().m_110104_();

        // A single endBatch after all bodies.
        boolean any = false;
        for (ModelRagdoll ragdoll : BY_ENTITY.values()) {
            // Compare squared distances (9216) so no square root is taken.
            if (ragdoll.position().m_82557_(cam) > DRAW_DISTANCE * DRAW_DISTANCE) {
                continue;
            }
            ragdoll.render(view, buffers, event.getPartialTick(), cam);
            any = true;
        }
        // Flush once, and only if at least one body was drawn.
        if (any) {
            buffers.m_109911_();
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        closeAll();
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Unload also fires for levels this check rejects. Those leave ragdolls untouched.
        if (event.getLevel().m_5776_()) {
            closeAll();
        }
    }

    /**
     * Also closes all physics worlds, not only the ones owned by ragdolls.
     */
    private static void closeAll() {
        for (ModelRagdoll r : BY_ENTITY.values()) r.close();
        BY_ENTITY.clear();
        ORDER.clear();
        KO_HANDLED.clear();
        KO_AGE.clear();
        PhysicsWorlds.closeAll();
    }

    public static int count() {
        return BY_ENTITY.size();
    }

    @Nullable
    public static ModelRagdoll of(Entity entity) {
        return BY_ENTITY.get(entity.m_19879_());
    }
}
