package com.alvidor.client.layer;

import com.alvidor.client.camera.FirstPersonBody;
import com.alvidor.client.model.RigLibrary;
import com.alvidor.production.BackpackType;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

/**
 * Renders carried backpacks on entities through one layer, driven by an entity map ({@link #set}).
 * Each code holds the {@link BackpackType} and a fill level 0..3; fill parts appear with the level,
 * and glow parts are drawn at full brightness.
 */
public class BackpackLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {

    /** entityId -> backpack type index * 4 + fill level. */
    private static final Map<Integer, Integer> WORN = new ConcurrentHashMap<>();

    /**
     * The code is the type index times 4 plus the fill level, so 9 means type index 2 at fill 1. A
     * negative or out-of-range type removes the entry, so set(id, -1) clears it.
     */
    public static void set(int entityId, int code) {
        if (code < 0 || code / 4 >= BackpackType.values().length) {
            WORN.remove(entityId);
        } else {
            WORN.put(entityId, code);
        }
    }

    public static void clear() {
        WORN.clear();
    }

    /** One backpack model's parts, classified by name, with groups for the animator. */
    private static final class Pack {
        final RigLibrary.RigModel model;
        final List<ModelPart> all = new ArrayList<>();
        final List<ModelPart> harness = new ArrayList<>();
        final List<ModelPart> glow = new ArrayList<>();
        final List<ModelPart> high = new ArrayList<>();
        /** Animated parts: flaps, swaying parts and dangling parts. */
        final List<ModelPart> flap = new ArrayList<>();
        final List<ModelPart> sway = new ArrayList<>();
        final List<ModelPart> dangle = new ArrayList<>();
        final ModelPart bag;
        /** Names of the fill parts shown at each fill level (0 .. 3). */
        final Set<String>[] fills = new Set[4];
        /** Soft bags are scaled by fill level; wooden and trader packs keep their shape. */
        final boolean soft;

        Pack(RigLibrary.RigModel model, BackpackType type) {
            this.model = model;
            // One name can fall into several groups: "flap_glow" is both animated and drawn at
            // full brightness.
            for (String n : model.partNames()) {
                ModelPart p = model.part(n);
                all.add(p);
                if (n.startsWith("harness")) {
                    harness.add(p);
                }
                if (n.contains("glow")) {
                    glow.add(p);
                }
                if (n.contains("high")) {
                    high.add(p);
                }
                if (n.contains("flap")) {
                    flap.add(p);
                }
                if (n.contains("sway")) {
                    sway.add(p);
                }
                if (n.contains("dangle")) {
                    dangle.add(p);
                }
            }
            // The render checks this for null before scaling it.
            bag = model.part("bag");
            for (int i = 0; i < 4; i++) {
                fills[i] = new HashSet<>();
                // Only the one digit after "fill" counts. "fill2x" shows from level 2 upwards,
                // "fill9" never shows, and a bare "fill2" (length 5) is excluded.
                for (String n : model.partNames()) {
                    // "fillN..." parts are shown from fill level N upwards
                    if (n.length() > 5 && n.startsWith("fill") && Character.isDigit(n.charAt(4))
                            && n.charAt(4) - '0' <= i) {
                        fills[i].add(n);
                    }
                }
            }
            soft = type != BackpackType.WOODEN && type != BackpackType.TRADER;
        }
    }

    private final Map<BackpackType, Pack> packs = new EnumMap<>(BackpackType.class);

    public BackpackLayer(RenderLayerParent<T, M> parent, EntityModelSet set) {
        super(parent);
        for (BackpackType t : BackpackType.values()) {
            packs.put(t, new Pack(RigLibrary.bake(set, t.rig()), t));
        }
    }

    /** Depth scale of a soft bag per fill level. */
    private static final float[] FILL_Z = {0.62f, 0.82f, 0.94f, 1.00f};
    /** Height scale of a soft bag per fill level. */
    private static final float[] FILL_Y = {0.90f, 0.95f, 1.00f, 1.00f};

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, T e, float limbSwing,
                        float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        Integer code = WORN.get(e.m_19879_());
        if (code == null || e.m_20145_()) {
            return; // no pack, or invisible
        }
        // set() bounds the type index, so code / 4 always stays inside values().
        Pack pk = packs.get(BackpackType.values()[code / 4]);
        // This equals code % 4, because set() only stores non-negative codes.
        int fill = code & 3;
        var rm = pk.model;
        // The rig is shared by every entity wearing this pack type, so its pose is reset before
        // this entity's variant, scale and motion are applied.
        rm.resetPose();
        rm.showVariant(pk.fills[fill]);
        if (FirstPersonBody.drawingOwnBody(e)) {
            // "high" parts would poke into the first-person view; hide them there
            for (ModelPart p : pk.high) {
                p.f_104207_ = false;
            }
        }
        if (pk.soft && pk.bag != null) {
            pk.bag.f_233555_ = FILL_Z[fill];
            pk.bag.f_233554_ = FILL_Y[fill];
        }
        // This runs after the reset because animate adds to the current rotations rather than
        // setting them.
        float sway = animate(pk, e, partialTick);

        // BodyGear supplies the torso landmarks; the pack only decides where on that torso it sits.
        // A worn chest piece pushes the pack 1px further out.
        BodyGear.measure((HumanoidModel<?>) m_117386_());
        BodyGear.Frame f = BodyGear.frame(((HumanoidModel<?>) m_117386_()).f_102810_);
        boolean chest = !e.m_6844_(EquipmentSlot.CHEST).m_41619_();
        float top = f.shoulder();                         // pack top sits on the shoulder line
        // With a chest piece the back moves out 1 and the front in 1, which widens the span by 2.
        float zBack = f.back() + (chest ? 1.0f : 0.0f);
        float zFront = f.front() - (chest ? 1.0f : 0.0f);
        // The width is a quarter of the torso half-width, clamped to 0.7..1.8, so a half-width of
        // 4 gives 1.0. The height works the same way, with a 12-unit shoulder-to-waist span giving
        // 1.0.
        float width = Math.min(Math.max(f.halfW() / 4.0f, 0.7f), 1.8f);
        // Vertical scale follows the distance from shoulder to waist.
        float height = Math.min(Math.max((f.waist() - top) / 12.0f, 0.7f), 1.8f);

        var vc = buffers.m_6299_(rm.m_103119_(rm.def.texture()));

        // 1. The pack on the back (everything but the harness), bobbing and tilting with the walk;
        //    glow parts are drawn afterwards at full brightness.
        pose.m_85836_();
        ((HumanoidModel<?>) m_117386_()).f_102810_.m_104299_(pose);
        // Model units are pixels, and dividing by 16 converts them to blocks.
        pose.m_252880_(0.0f, top / 16.0f, zBack / 16.0f);
        // The bob lowers the pack by half its size on either side of the step. It never raises it.
        pose.m_252880_(0.0f, -Math.abs(sway) * 0.5f / 16.0f, 0.0f);
        pose.m_252781_(Axis.f_252529_.m_252961_(sway * 0.05f));
        pose.m_85841_(width, height, width);
        // This comes after the scale, so the shift is scaled by width too.
        pose.m_252880_(0.0f, 0.0f, -0.125f);
        // The harness is skipped here because pass 2 draws it with its own depth scale.
        draw(pk, pk.harness, true);
        // Glow parts are skipped in the lit draw and then drawn alone at 0xF000F0, the packed
        // value for full block and sky light.
        for (ModelPart p : pk.glow) {
            p.f_233556_ = true;
        }
        rm.m_7695_(pose, vc, light, OverlayTexture.f_118083_, 1.0f, 1.0f, 1.0f, 1.0f);
        if (!pk.glow.isEmpty()) {
            draw(pk, pk.glow, false);
            rm.m_7695_(pose, vc, 0xF000F0, OverlayTexture.f_118083_, 1.0f, 1.0f, 1.0f, 1.0f);
        }
        pose.m_85849_();

        // 2. The harness alone, centred in the torso and scaled to its depth.
        pose.m_85836_();
        ((HumanoidModel<?>) m_117386_()).f_102810_.m_104299_(pose);
        pose.m_252880_(0.0f, top / 16.0f, (zFront + zBack) / 2.0f / 16.0f);
        // The depth scale has a floor of 0.3, so a back of 3 and a front of -3 give 6 / 4 = 1.5.
        pose.m_85841_(width, height, Math.max(0.3f, (zBack - zFront) / 4.0f));
        draw(pk, pk.harness, false);
        rm.m_7695_(pose, vc, light, OverlayTexture.f_118083_, 1.0f, 1.0f, 1.0f, 1.0f);
        pose.m_85849_();
        for (ModelPart p : pk.all) {
            p.f_233556_ = false; // clear the skip flags for the next entity
        }
    }

    /** Skips every part whose membership in {@code set} equals {@code on}. */
    private static void draw(Pack pk, List<ModelPart> set, boolean on) {
        for (ModelPart p : pk.all) {
            // This sets every part's skip flag, so each call fully replaces the previous
            // selection.
            p.f_233556_ = set.contains(p) == on;
        }
    }

    /**
     * Adds walk and idle motion to the flap, sway and dangle parts, with sway and dangle parts also
     * leaning against body turns. Returns the vertical bob.
     */
    private static float animate(Pack pk, LivingEntity e, float tick) {
        float spd = Math.min(1.0f, e.f_267362_.m_267711_(tick)); // walk speed, capped at 1
        float wave = e.f_267362_.m_267590_(tick) * 0.6662f;
        float age = e.f_19797_ + tick;
        // Clamping to ±20 and dividing by 20 keeps turn within -1..1.
        float turn = Mth.m_14036_(Mth.m_14177_(e.f_20883_ - e.f_20884_), -20.0f, 20.0f) / 20.0f;
        for (int i = 0; i < pk.flap.size(); i++) {
            // flaps lift with the step and idle slightly
            pk.flap.get(i).f_104203_ += spd * 0.035f * (0.5f + 0.5f * Mth.m_14031_(wave * 2.0f + 1.0f))
                    + 0.006f * (1.0f + Mth.m_14031_(age * 0.06f));
        }
        for (int i = 0; i < pk.sway.size(); i++) {
            ModelPart p = pk.sway.get(i);
            // The phase offset grows with the index so that parts in one group don't move in step.
            // Parts 0 and 1 get 1.3 and 3.2.
            float k = 1.3f + i * 1.9f;
            p.f_104203_ += spd * 0.38f * Mth.m_14031_(wave + k) + 0.05f * Mth.m_14031_(age * 0.07f + k);
            p.f_104205_ += spd * 0.16f * Mth.m_14089_(wave * 0.5f + k) - turn * 0.35f;
        }
        for (int i = 0; i < pk.dangle.size(); i++) {
            ModelPart p = pk.dangle.get(i);
            float k = 2.4f + i * 1.1f;
            // abs keeps the step swing on one side of rest, so dangling parts are only pushed one
            // way.
            p.f_104203_ += Math.abs(spd * 0.55f * Mth.m_14031_(wave + k)) + 0.04f * (1.0f + Mth.m_14031_(age * 0.09f + k));
            p.f_104205_ += spd * 0.2f * Mth.m_14031_(wave * 0.5f + k) - turn * 0.5f;
        }
        return spd * Mth.m_14031_(wave * 2.0f);
    }
}
