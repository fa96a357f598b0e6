/*
 * Builds a ragdoll from a living entity's model and renders it from the simulated bodies.
 * skeleton() turns the model's part transforms into one physics body definition per layout slot.
 * create() hands those definitions to a JoltRagdoll in a PhysicsWorld it acquires, and the ragdoll
 * releases that world on freeze or close. Each tick() moves the current body poses into the
 * previous arrays and reads new ones. render() interpolates between the two and draws the model
 * and its layers with per-part matrices. During render() the static active() points at this
 * instance, so applyFrame() can place any aliased part.
 */
package com.alvidor.client.ragdoll;

import com.alvidor.AlviDor;
import com.alvidor.client.armor.ArmorFitter;
import com.alvidor.physics.JoltRagdoll;
import com.alvidor.physics.PhysicsWorld;
import com.alvidor.physics.PhysicsWorlds;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

public final class ModelRagdoll {

    /**
     * Multiplies a body's box volume into the per-body value passed to layout.masses(); e.g. half
     * extents 0.25, 0.375, 0.125 give 8·0.01171875 = 0.09375, times 450 = 42.19.
     */
    private static final float DENSITY = 450f;

    /**
     * Non-null only while render() runs; the finally block clears it even if drawing throws.
     */
    @Nullable private static ModelRagdoll active;

    @Nullable
    public static ModelRagdoll active() {
        return active;
    }

    /**
     * base maps model space into origin-relative space, origin is added to every transformed
     * position to get world coordinates, and shove is handed unchanged to JoltRagdoll.
     */
    public record Source(
            LivingEntity entity, Model model, ResourceLocation texture,
            List<RenderLayer<?, ?>> layers, Matrix4f base, Vec3 origin, Vector3f shove) {}

    /**
     * defs, bodyCenter and bodyScale are indexed by body slot; after, shown and offset are indexed
     * by rig part.
     */
    public record Skeleton(
            RagdollLayout layout,
            JoltRagdoll.BoneDef[] defs,
            Vector3f[] bodyCenter,
            float[] bodyScale,
            Matrix4f[] after,
            boolean[] shown,
            Matrix4f[] offset) {}

    @Nullable
    public static Skeleton skeleton(Model model, ModelRig rig, Matrix4f base, Vec3 origin) {
        // Uses the roles RagdollLayout derives from the model itself.
        return skeleton(model, rig, base, origin, RagdollLayout.roles(model));
    }

    @Nullable
    public static Skeleton skeleton(
            Model model, ModelRig rig, Matrix4f base, Vec3 origin,
            Map<ModelPart, RagdollLayout.Role> roles) {
        int n = rig.parts.size();

        boolean[] shown = new boolean[n];
        // Snapshots the parts' f_104207_ flags at build time; render() reapplies this snapshot and
        // restores the live values afterwards.
        for (int i = 0; i < n; i++) shown[i] = rig.parts.get(i).f_104207_;

        Matrix4f[] after = new Matrix4f[n];
        // Each part's matrix is its parent's matrix times its own local transform. This needs
        // every parent index to be smaller than its child's, so the parent's entry is already
        // filled.
        for (int i = 0; i < n; i++) {
            Matrix4f before = rig.parent[i] >= 0 ? after[rig.parent[i]] : base;
            after[i] = new Matrix4f(before).mul(ModelRig.local(rig.parts.get(i)));
        }

        RagdollLayout layout = RagdollLayout.plan(rig, after, shown, roles);
        // No layout means no ragdoll can be built, and callers get null.
        if (layout == null) return null;

        int bodyCount = layout.bodies();
        JoltRagdoll.BoneDef[] defs = new JoltRagdoll.BoneDef[bodyCount];
        Vector3f[] bodyCenter = new Vector3f[bodyCount];
        float[] bodyScale = new float[bodyCount];

        Vector3f[] halfs = new Vector3f[bodyCount];
        Vector3f[] centers = new Vector3f[bodyCount];
        Quaternionf[] rotations = new Quaternionf[bodyCount];
        float[] byVolume = new float[bodyCount];
        for (int k = 0; k < bodyCount; k++) {
            int part = layout.bodyPart[k];
            float[] bb = layout.bodyBounds[k];
            // Midpoint of the min corner (bb[0..2]) and the max corner (bb[3..5]) in part-local
            // units; e.g. x from -2 to 4 gives 1.
            bodyCenter[k] = new Vector3f((bb[0] + bb[3]) / 2f, (bb[1] + bb[4]) / 2f, (bb[2] + bb[5]) / 2f);

            // Only the x scale is read and used for all three axes.
            float s = after[part].getScale(new Vector3f()).x;
            bodyScale[k] = s;
            centers[k] = after[part].transformPosition(new Vector3f(bodyCenter[k]));
            rotations[k] = after[part].getNormalizedRotation(new Quaternionf());
            // Half extents are scaled into the same space as centers, so the physics boxes match
            // the rendered size.
            halfs[k] = new Vector3f((bb[3] - bb[0]) / 2f * s, (bb[4] - bb[1]) / 2f * s, (bb[5] - bb[2]) / 2f * s);
            byVolume[k] = 8f * halfs[k].x * halfs[k].y * halfs[k].z * DENSITY;
        }
        float[] mass = layout.masses(byVolume);

        int[] depth = new int[bodyCount];
        for (int k = 0; k < bodyCount; k++) {
            int part = layout.bodyPart[k];
            Vector3d centerWorld =
                    new Vector3d(origin.f_82479_ + centers[k].x, origin.f_82480_ + centers[k].y,
                            origin.f_82481_ + centers[k].z);

            // The part's own origin is the joint pivot, and the axis runs from it to the body
            // centre.
            Vector3f pivot = after[part].transformPosition(new Vector3f());
            Vector3d jointWorld =
                    new Vector3d(origin.f_82479_ + pivot.x, origin.f_82480_ + pivot.y, origin.f_82481_ + pivot.z);
            Vector3f axis = new Vector3f(centers[k]).sub(pivot);
            // If the centre lies within 0.02 of the pivot (squared 4e-4), the axis falls back to
            // straight down instead of normalizing a near-zero vector.
            if (axis.lengthSquared() < 4.0e-4f) axis.set(0f, -1f, 0f);
            axis.normalize();
            int parentSlot = layout.parentSlot[k];
            // Relies on parent slots coming before their children, so depth[parentSlot] is already
            // set; roots get depth 0.
            depth[k] = parentSlot < 0 ? 0 : depth[parentSlot] + 1;
            float[] limits = layout.limits(k, depth[k], halfs[k]);
            defs[k] = new JoltRagdoll.BoneDef(parentSlot, centerWorld, new Quaternionf(rotations[k]),
                    new Vector3f(halfs[k]), mass[k], jointWorld, axis, limits[0], limits[1]);
        }

        Matrix4f[] offset = new Matrix4f[n];
        int[] ownerSlot = layout.ownerSlot;
        // offset[i] = inverse(matrix of the owning body's part) × after[i], which is part i's pose
        // relative to its body. Parts with no owner keep a null offset, and computeFrames places
        // them with the core rigid transform instead.
        for (int i = 0; i < n; i++)
            if (ownerSlot[i] >= 0)
                offset[i] = new Matrix4f(after[layout.bodyPart[ownerSlot[i]]]).invert().mul(after[i]);

        return new Skeleton(layout, defs, bodyCenter, bodyScale, after, shown, offset);
    }

    @Nullable
    public static ModelRagdoll create(Source src, int groupId) {
        ModelRig rig = ModelRig.of(src.model());
        if (rig == null) return null;

        Skeleton sk = skeleton(src.model(), rig, src.base(), src.origin());
        if (sk == null) return null;

        // The world is acquired before the ragdoll exists; if the JoltRagdoll constructor fails,
        // the world is released and the error rethrown. Otherwise the instance owns it and gives
        // it back in releasePhysics().
        PhysicsWorld world = PhysicsWorlds.acquire(
                src.entity().m_9236_(), src.origin().f_82479_, src.origin().f_82481_);
        JoltRagdoll physics;
        try {
            physics = new JoltRagdoll(world, src.entity().m_9236_(), sk.defs(), groupId, src.shove());
        } catch (RuntimeException | LinkageError e) {
            PhysicsWorlds.release(world);
            throw e;
        }

        return new ModelRagdoll(src, rig, world, physics, sk.shown(), sk.after(), sk.layout().corePart,
                sk.layout().ownerSlot, sk.offset(), sk.bodyCenter(), sk.bodyScale());
    }

    private final ModelRig rig;
    private final Model model;
    private final ResourceLocation texture;
    private final Level level;
    private final PhysicsWorld world;
    private final JoltRagdoll physics;

    private final LivingEntity entity;

    private final List<RenderLayer<?, ?>> layers;
    /**
     * Layers that threw while rendering; they are compared by identity and skipped for the rest of
     * this ragdoll's life.
     */
    private final Set<RenderLayer<?, ?>> brokenLayers = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Maps ModelPart instances, from the main model and from any matching layer model, to rig part
     * indices.
     */
    private final Map<ModelPart, Integer> alias = new IdentityHashMap<>();
    /**
     * Body slot driving each rig part, or a negative value when the part just follows the core
     * transform.
     */
    private final int[] owner;

    /**
     * Equipment copy taken at creation, refreshed by tick() while the entity lives, and swapped
     * onto the entity during render().
     */
    private final ItemStack[] equipment;

    private final boolean[] shown;
    private final Matrix4f[] after;
    private final Matrix4f base;
    private final int corePart;
    private final Matrix4f[] offset;
    private final Vector3f[] bodyCenter;
    private final float[] bodyScale;

    private final Matrix4f[] frames;
    private final Matrix3f[] normals;

    /**
     * Flattened per-body arrays: three doubles per body position, and four floats per rotation in
     * the x, y, z, w order fed to Quaternionf.set.
     */
    private final double[] prevPos;
    private final double[] curPos;
    private final float[] prevRot;
    private final float[] curRot;

    /**
     * Entity position at the moment of freezing; shift measures later entity movement from here.
     */
    private final double[] anchor = new double[3];

    private static final double TETHER_SLACK = 0.4;
    private int age;
    private int lastHurtTime;
    private boolean frozen;
    private boolean closed;
    private boolean persistent;

    /**
     * Scratch objects reused on every frame to avoid per-part allocation; they make render()
     * non-reentrant.
     */
    private final Quaternionf qa = new Quaternionf();
    private final Quaternionf qb = new Quaternionf();
    private final Matrix4f bodyFrame = new Matrix4f();
    private final Matrix4f rigid = new Matrix4f();
    private final Matrix4f viewPose = new Matrix4f();
    private final Matrix3f viewNormal = new Matrix3f();

    private final BlockPos.MutableBlockPos lightPos = new BlockPos.MutableBlockPos();

    private ModelRagdoll(
            Source src,
            ModelRig rig,
            PhysicsWorld world,
            JoltRagdoll physics,
            boolean[] shown,
            Matrix4f[] after,
            int corePart,
            int[] owner,
            Matrix4f[] offset,
            Vector3f[] bodyCenter,
            float[] bodyScale) {
        this.rig = rig;
        this.model = src.model();
        this.texture = src.texture();
        this.level = src.entity().m_9236_();
        this.entity = src.entity();
        this.layers = src.layers();
        this.base = src.base();
        this.world = world;
        this.physics = physics;
        this.shown = shown;
        this.after = after;
        this.corePart = corePart;
        this.owner = owner;
        this.offset = offset;
        this.bodyCenter = bodyCenter;
        this.bodyScale = bodyScale;

        int n = rig.parts.size();
        frames = new Matrix4f[n];
        normals = new Matrix3f[n];
        for (int i = 0; i < n; i++) {
            frames[i] = new Matrix4f();
            normals[i] = new Matrix3f();
        }

        equipment = new ItemStack[EquipmentSlot.values().length];
        for (EquipmentSlot slot : EquipmentSlot.values()) equipment[slot.ordinal()] = entity.m_6844_(slot).m_41777_();

        int bodies = bodyScale.length;
        prevPos = new double[bodies * 3];
        curPos = new double[bodies * 3];
        prevRot = new float[bodies * 4];
        curRot = new float[bodies * 4];
        // Previous pose starts equal to the first read, so the first interpolated frame has no
        // jump.
        physics.read(curPos, curRot);
        this.lastHurtTime = entity.f_20916_;
        System.arraycopy(curPos, 0, prevPos, 0, curPos.length);
        System.arraycopy(curRot, 0, prevRot, 0, curRot.length);

        // Main-model parts are aliased first; layer models can only map onto the same indices.
        for (int i = 0; i < n; i++) alias.put(rig.parts.get(i), i);
        aliasLayerModels();
    }

    // Layers may hold their own copies of the model; map their parts onto the same rig indices.
    private void aliasLayerModels() {
        for (RenderLayer<?, ?> layer : layers) {
            // Walks the superclass chain so Model fields declared in base classes are found too.
            // Fields that cannot be made accessible or read are skipped.
            for (Class<?> c = layer.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    if (!Model.class.isAssignableFrom(f.getType())) continue;
                    try {
                        f.setAccessible(true);
                        Object value = f.get(layer);
                        if (value instanceof Model m && m != model) aliasModel(m);
                    } catch (RuntimeException | IllegalAccessException ignored) {
                    }
                }
            }
        }
    }

    private void aliasModel(Model other) {
        ModelRig o = ModelRig.of(other);
        // A layer model is aliased only with the same part count and an identical parent array, so
        // index i names the same part in both.
        if (o == null || o.parts.size() != rig.parts.size() || !Arrays.equals(o.parent, rig.parent)) return;
        for (int i = 0; i < o.parts.size(); i++) alias.put(o.parts.get(i), i);
    }

    public Vec3 position() {
        // Position of body slot 0 plus the frozen-follow shift.
        return new Vec3(curPos[0] + shift[0], curPos[1] + shift[1], curPos[2] + shift[2]);
    }

    public LivingEntity entity() {
        return entity;
    }

    public int age() {
        return age;
    }

    public boolean persistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
        // Leaving persistent mode restarts the age count, so the ragdoll again gets the full
        // maxAge.
        if (!persistent) age = 0;
    }

    /**
     * Returns false once age exceeds maxAge (with maxAge 200, the 201st call), unless persistent.
     * Equipment is still refreshed while frozen, as long as the entity exists and m_21224_() is
     * false.
     */
    public boolean tick(int maxAge, int maxSimTicks) {
        if (!persistent) {
            age++;
            if (age > maxAge) return false;
        }

        if (!entity.m_213877_() && !entity.m_21224_()) refreshEquipment();

        if (frozen) return true;

        if (!entity.m_213877_()) {
            // A rise in f_20916_ since the last tick counts as a new hit and kicks the body.
            if (entity.f_20916_ > lastHurtTime) struck();
            lastHurtTime = entity.f_20916_;
            // Keeps the bodies within TETHER_SLACK of the entity's horizontal position while it
            // has not been removed.
            physics.tether(entity.m_20185_(), entity.m_20189_(), TETHER_SLACK);
        }

        physics.tick();

        // The current pose is moved into prev before the read, so render() can interpolate the
        // last tick's step.
        System.arraycopy(curPos, 0, prevPos, 0, curPos.length);
        System.arraycopy(curRot, 0, prevRot, 0, curRot.length);
        physics.read(curPos, curRot);

        // Freezes once physics reports inactivity for maxSimTicks. A persistent ragdoll with
        // finite bounds keeps simulating instead.
        if (!physics.active(maxSimTicks) && (!persistent || !PhysicsWorld.finite(physics.bounds()))) freeze();
        return true;
    }

    /**
     * Render-time offset added to body positions; it is only updated while frozen and the entity
     * still exists, and otherwise keeps its last value (zero at first).
     */
    private final double[] shift = new double[3];

    private void struck() {
        Vec3 m = entity.m_20184_();
        // Horizontal velocity is scaled by 20 and combined with a fixed upward 1.5; e.g. velocity
        // x 0.1 gives push (2, 1.5, 0).
        Vector3f push = new Vector3f((float) m.f_82479_ * 20f, 1.5f, (float) m.f_82481_ * 20f);
        // Below 0.05 horizontal speed (squared 0.0025), an extra 2.5 is added along the horizontal
        // direction from the client camera to the entity, skipped if they are nearly on top of
        // each other.
        if (m.f_82479_ * m.f_82479_ + m.f_82481_ * m.f_82481_ < 0.0025) {
            Vec3 away = entity.m_20182_().m_82546_(Minecraft.m_91087_().f_91063_.m_109153_().m_90583_());
            double h = Math.sqrt(away.f_82479_ * away.f_82479_ + away.f_82481_ * away.f_82481_);
            if (h > 1.0e-3) push.add((float) (away.f_82479_ / h) * 2.5f, 0f, (float) (away.f_82481_ / h) * 2.5f);
        }
        // The kick is applied to body slot 0 only.
        physics.kick(0, push);
    }

    private void freeze() {
        this.frozen = true;
        anchor[0] = entity.m_20185_();
        anchor[1] = entity.m_20186_();
        anchor[2] = entity.m_20189_();
        // Prev is set equal to cur so interpolation shows no motion after the physics is gone.
        System.arraycopy(curPos, 0, prevPos, 0, curPos.length);
        System.arraycopy(curRot, 0, prevRot, 0, curRot.length);
        releasePhysics();
    }

    private void releasePhysics() {
        // The closed flag makes this run once, whether it is reached from freeze() or close().
        if (closed) return;
        closed = true;
        physics.close();
        PhysicsWorlds.release(world);
    }

    public void close() {
        releasePhysics();
    }

    /**
     * Finds the part directly or through ArmorFitter.bodyOf. The part's pose becomes viewPose ×
     * frames[idx], which was built by the current render() call. It returns false for parts that
     * map to no rig index.
     */
    public boolean applyFrame(ModelPart part, PoseStack ps) {
        Integer idx = alias.get(part);
        if (idx == null) {
            ModelPart body = ArmorFitter.bodyOf(part);
            if (body == null) return false;
            idx = alias.get(body);
            if (idx == null) return false;
        }
        ps.m_85850_().m_252922_().set(viewPose).mul(frames[idx]);
        ps.m_85850_().m_252943_().set(viewNormal).mul(normals[idx]);
        return true;
    }

    private void computeFrames(float partial, Vec3 cam) {
        // When frozen, the body follows the entity by its interpolated offset from anchor; after
        // removal the shift stays where it was.
        if (frozen && !entity.m_213877_()) {
            shift[0] = Mth.m_14139_(partial, entity.f_19790_, entity.m_20185_()) - anchor[0];
            shift[1] = Mth.m_14139_(partial, entity.f_19791_, entity.m_20186_()) - anchor[1];
            shift[2] = Mth.m_14139_(partial, entity.f_19792_, entity.m_20189_()) - anchor[2];
        }
        // Subtracting shift from the camera is the same as adding it to every body position.
        cam = cam.m_82492_(shift[0], shift[1], shift[2]);
        int n = rig.parts.size();

        for (int i = 0; i < n; i++) {
            int b = owner[i];
            if (b < 0) continue;

            qa.set(prevRot[b * 4], prevRot[b * 4 + 1], prevRot[b * 4 + 2], prevRot[b * 4 + 3]);
            qb.set(curRot[b * 4], curRot[b * 4 + 1], curRot[b * 4 + 2], curRot[b * 4 + 3]);
            // Rotation is nlerped and position linearly interpolated by partial; e.g. x going 10
            // to 11 with partial 0.5 gives 10.5.
            qa.nlerp(qb, partial);
            double x = prevPos[b * 3] + (curPos[b * 3] - prevPos[b * 3]) * partial;
            double y = prevPos[b * 3 + 1] + (curPos[b * 3 + 1] - prevPos[b * 3 + 1]) * partial;
            double z = prevPos[b * 3 + 2] + (curPos[b * 3 + 2] - prevPos[b * 3 + 2]) * partial;

            Vector3f c = bodyCenter[b];
            // The body frame is built camera-relative, rotated, scaled, and shifted back by the
            // body centre so that part-local coordinates line up. The offset then places each
            // owned part inside it.
            bodyFrame.translation((float) (x - cam.f_82479_), (float) (y - cam.f_82480_), (float) (z - cam.f_82481_))
                    .rotate(qa)
                    .scale(bodyScale[b])
                    .translate(-c.x, -c.y, -c.z);
            frames[i].set(bodyFrame).mul(offset[i]);
        }

        // Transform from the core part's rest pose to its simulated pose; unowned parts move
        // rigidly with it.
        rigid.set(frames[corePart]).mul(new Matrix4f(after[corePart]).invert());
        for (int i = 0; i < n; i++) {
            if (owner[i] < 0) frames[i].set(rigid).mul(after[i]);
            // Normal matrices get the rotation with scale stripped.
            unitRotation(frames[i], normals[i]);
        }
    }

    public void render(PoseStack view, MultiBufferSource buffers, float partial, Vec3 cam) {
        computeFrames(partial, cam);
        viewPose.set(view.m_85850_().m_252922_());
        viewNormal.set(view.m_85850_().m_252943_());

        // Light is sampled half a block above body slot 0.
        lightPos.m_122169_(curPos[0] + shift[0], curPos[1] + shift[1] + 0.5, curPos[2] + shift[2]);
        int light = LevelRenderer.m_109541_(level, lightPos);

        PoseStack stack = rigidStack();
        int n = rig.parts.size();
        boolean[] was = new boolean[n];
        // The build-time visibility snapshot is applied for this draw and restored in finally.
        for (int i = 0; i < n; i++) {
            was[i] = rig.parts.get(i).f_104207_;
            rig.parts.get(i).f_104207_ = shown[i];
        }
        // Puts the equipment snapshot on the entity so layers draw what it wore; the live items
        // are restored in finally.
        ItemStack[] saved = swapEquipment();
        active = this;
        try {
            VertexConsumer body = buffers.m_6299_(RenderType.m_110458_(texture));
            // Main model is drawn untinted with OverlayTexture.f_118083_, through the
            // camera-relative stack.
            model.m_7695_(stack, body, light, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);

            float ageInTicks = entity.f_19797_ + partial;
            for (RenderLayer layer : layers) {
                if (brokenLayers.contains(layer)) continue;
                try {
                    // Layers get zero limb swing, head yaw and pitch, with the entity's age
                    // advanced by partial.
                    layer.m_6494_(stack, buffers, light, entity, 0f, 0f, partial, ageInTicks, 0f, 0f);
                } catch (RuntimeException e) {
                    brokenLayers.add(layer);
                    AlviDor.LOGGER.warn(
                            "[ragdoll] слой {} отключён для этого тела: {}",
                            layer.getClass().getSimpleName(),
                            e.toString());
                    stack = rigidStack();
                }
            }
        } finally {
            active = null;
            restoreEquipment(saved);
            for (int i = 0; i < n; i++) rig.parts.get(i).f_104207_ = was[i];
        }
    }

    /**
     * Normalizes each JOML column group (m0x, m1x, m2x) of the 3×3 part to remove scale; e.g. a
     * scale-2 column (2, 0, 0) becomes (1, 0, 0). Columns no longer than 1e-6 are left as they
     * are.
     */
    private static void unitRotation(Matrix4f m, Matrix3f out) {
        m.get3x3(out);
        float l0 = (float) Math.sqrt(out.m00 * out.m00 + out.m01 * out.m01 + out.m02 * out.m02);
        float l1 = (float) Math.sqrt(out.m10 * out.m10 + out.m11 * out.m11 + out.m12 * out.m12);
        float l2 = (float) Math.sqrt(out.m20 * out.m20 + out.m21 * out.m21 + out.m22 * out.m22);
        if (l0 > 1e-6f) {
            out.m00 /= l0;
            out.m01 /= l0;
            out.m02 /= l0;
        }
        if (l1 > 1e-6f) {
            out.m10 /= l1;
            out.m11 /= l1;
            out.m12 /= l1;
        }
        if (l2 > 1e-6f) {
            out.m20 /= l2;
            out.m21 /= l2;
            out.m22 /= l2;
        }
    }

    /**
     * Fresh stack posed at view × rigid × base, so layers drawing from model space follow the core
     * body.
     */
    private PoseStack rigidStack() {
        PoseStack stack = new PoseStack();
        stack.m_85850_().m_252922_().set(viewPose).mul(rigid).mul(base);
        Matrix3f linear = new Matrix3f();
        unitRotation(new Matrix4f(rigid).mul(base), linear);
        stack.m_85850_().m_252943_().set(viewNormal).mul(linear);
        return stack;
    }

    private void refreshEquipment() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack now = entity.m_6844_(slot);
            // Copies a slot only when ItemStack.m_41728_ reports the live item differs from the
            // stored copy.
            if (ItemStack.m_41728_(now, equipment[slot.ordinal()])) continue;
            equipment[slot.ordinal()] = now.m_41777_();
        }
    }

    @Nullable
    private ItemStack[] swapEquipment() {
        ItemStack[] saved = new ItemStack[equipment.length];
        // If setting a slot throws, the slots saved so far are returned; unfilled entries stay
        // null and restoreEquipment skips them.
        try {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack now = entity.m_6844_(slot);
                saved[slot.ordinal()] = now;
                if (!ItemStack.m_41728_(now, equipment[slot.ordinal()])) entity.m_8061_(slot, equipment[slot.ordinal()]);
            }
            return saved;
        } catch (RuntimeException e) {
            return saved;
        }
    }

    private void restoreEquipment(@Nullable ItemStack[] saved) {
        if (saved == null) return;
        try {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack was = saved[slot.ordinal()];
                // Puts back only slots whose live item is no longer the saved instance.
                if (was != null && was != entity.m_6844_(slot)) entity.m_8061_(slot, was);
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Same RenderType that render() uses for the main model.
     */
    public RenderType renderType() {
        return RenderType.m_110458_(texture);
    }

}
