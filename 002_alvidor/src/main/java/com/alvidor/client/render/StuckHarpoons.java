package com.alvidor.client.render;

import com.alvidor.client.handbow.HandbowModels;
import com.alvidor.client.model.RigLibrary;
import com.alvidor.client.model.RiggedModel;
import com.alvidor.item.crossbow.BoltKind;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Harpoons and bolts stuck in a mob's body are drawn on the model in the 3D world.
 *
 * <p>Each sticking is registered with a position and direction in the entity's local frame.
 * For drawing, they are converted once into the model frame using the body's pose matrix
 * captured before rendering.
 */
@Mod.EventBusSubscriber(modid = "alvidor", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StuckHarpoons {

    /** No more than so many harpoons on one body - old ones disappear. */
    static final int MAX_PER_BODY = 6;
    /** Depth a handbow bolt variant is shifted along its axis. */
    private static final float HAND_BOLT_DEPTH = 0.12f;
    /** For how long a stuck harpoon is still drawn on the mob. */
    static final long LIFE_MS = 60_000L;

    private StuckHarpoons() {
    }

    /** Shift along the direction so the projectile sits slightly inside the body. */
    private static final float EMBED = 0.05f;
    /**
     * offset and dir are in the entity's local frame. pos and axis stay null until the first
     * render with this body's frame captured, and are fixed after that.
     */
    private static final class Stuck {
        final Vector3f offset, dir; // data in the entity's local frame
        final byte kind;
        Vector3f pos, axis; // model frame, computed on first render
        final long until;

        Stuck(Vector3f offset, Vector3f dir, byte kind, long until) {
            this.offset = offset;
            this.dir = dir;
            this.kind = kind;
            this.until = until;
        }
    }

    /**
     * Weak keys: entries disappear once the entity object is otherwise unreferenced. They are also
     * removed below when all their projectiles have expired.
     */
    private static final Map<Entity, ArrayDeque<Stuck>> BODIES = new WeakHashMap<>();

    /** Registers a projectile stuck in the entity, in the entity's local frame. */
    public static void add(int entityId, byte kind, float ox, float oy, float oz, float dx, float dy, float dz) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || !(level.m_6815_(entityId) instanceof LivingEntity body)) {
            return;
        }
        Vector3f dir = new Vector3f(dx, dy, dz);
        // A near-zero direction cannot be normalized, so the hit is dropped.
        if (dir.lengthSquared() < 1.0e-6f) {
            return;
        }
        dir.normalize();
        // Pushes the point 0.05 along the unit direction. For example, dir (0,0,1) adds 0.05 to z.
        Vector3f off = new Vector3f(ox, oy, oz).add(new Vector3f(dir).mul(EMBED));
        ArrayDeque<Stuck> list = BODIES.computeIfAbsent(body, k -> new ArrayDeque<>());
        list.addLast(new Stuck(off, dir, kind, Util.m_137550_() + LIFE_MS));
        // Oldest first: a seventh projectile drops the first one.
        while (list.size() > MAX_PER_BODY) {
            list.removeFirst();
        }
    }

    /** Pose matrix of the body captured in RenderLivingEvent.Pre, and the entity it belongs to. */
    private static final Matrix4f bodyFrame = new Matrix4f();
    /**
     * One matrix shared by all bodies. Only the most recent onRenderPre entity owns it.
     */
    private static Entity bodyFrameOf;

    /** Captures the body's pose matrix before it is rendered. */
    @SubscribeEvent
    public static void onRenderPre(RenderLivingEvent.Pre<?, ?> event) {
        // Bodies without projectiles never overwrite the captured frame.
        if (!BODIES.containsKey(event.getEntity())) return;
        bodyFrame.set(event.getPoseStack().m_85850_().m_252922_());
        bodyFrameOf = event.getEntity();
    }

    /** Draws the stuck projectiles of a body into the given pose. */
    public static void render(LivingEntity body, PoseStack pose, MultiBufferSource buffers, int light,
                              RiggedModel harpoon, ResourceLocation harpoonTex,
                              RiggedModel bolt, ResourceLocation boltTex) {
        ArrayDeque<Stuck> list = BODIES.get(body);
        if (list == null) {
            return;
        }
        long now = Util.m_137550_();
        // Expiry is by wall-clock milliseconds, 60 s after add.
        list.removeIf(s -> s.until < now);
        if (list.isEmpty()) {
            BODIES.remove(body);
            return;
        }

        Matrix4f toModel = null; // inverse of the current pose × bodyFrame - computed once per call
        for (Stuck s : list) {
            // Converted once into the model frame, while the captured frame belongs to this body.
            if (s.pos == null) {
                // The shared frame holds only the last captured entity. An entry waits for a later
                // frame when that frame belongs to another body.
                if (bodyFrameOf != body) continue; // no frame captured for this body yet
                if (toModel == null)
                    toModel = new Matrix4f(pose.m_85850_().m_252922_()).invert().mul(bodyFrame);
                s.pos = toModel.transformPosition(new Vector3f(s.offset));
                s.axis = toModel.transformDirection(new Vector3f(s.dir)).normalize();
            }
            // Push and pop per entry keep one projectile's transforms from affecting the next.
            pose.m_85836_();
            pose.m_252880_(s.pos.x, s.pos.y, s.pos.z);
            // Turns the model's +Z axis onto the stuck direction.
            pose.m_252781_(new Quaternionf().rotationTo(0f, 0f, 1f, s.axis.x, s.axis.y, s.axis.z));
            RiggedModel model;
            ResourceLocation tex;
            // Kind 0 is a harpoon and 1 is a bolt. From 2 on, the value is a handbow bolt index
            // offset by 2, so kind 3 gives BoltKind.of(1).
            if (s.kind >= 2) { // handbow bolt variant from the rig
                BoltKind bk = BoltKind.of(s.kind - 2);
                RigLibrary.RigModel m = HandbowModels.bolt(bk);
                model = m;
                tex = m.def.texture();
                pose.m_85837_(0.0, 0.0, HAND_BOLT_DEPTH);
                pose.m_85841_(0.7f, 0.7f, 0.7f);
            } else {
                boolean b = s.kind == 1;
                model = b ? bolt : harpoon;
                tex = b ? boltTex : harpoonTex;
            }
            // Applied to every kind after its own offset: up 1.5, then X and Y mirrored.
            pose.m_85837_(0.0, 1.5, 0.0);
            pose.m_85841_(-1.0f, -1.0f, 1.0f);
            model.m_7695_(pose, buffers.m_6299_(model.m_103119_(tex)),
                light, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
            pose.m_85849_();
        }
    }
}
