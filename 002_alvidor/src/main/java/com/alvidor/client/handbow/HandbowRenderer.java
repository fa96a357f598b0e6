package com.alvidor.client.handbow;

import com.alvidor.client.layer.CurrentRenderEntity;
import com.alvidor.client.model.RigLibrary;
import com.alvidor.item.crossbow.KenshiCrossbow;
import com.alvidor.item.crossbow.KenshiCrossbowItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/**
 * Item renderer for handbows: poses the baked bow rig (limbs, strings, bolt) from the holder's draw state and
 * renders it. Does nothing for other items.
 */
public final class HandbowRenderer extends BlockEntityWithoutLevelRenderer {
    public static final float SCALE = 1.4f;
    /** Model unit: 0.7 scale at 1/16 per pixel. */
    public static final float UNIT = 0.7f / 16f;
    public static final float HAND_TY = -1f;
    public static final float HAND_RX = 6f;
    public static final float HAND_RY = -17f;
    private static HandbowRenderer instance;
    public static HandbowRenderer get() {
        // Created lazily on first use and not synchronized.
        return instance == null ? instance = new HandbowRenderer() : instance;
    }

    private HandbowRenderer() {
        super(Minecraft.m_91087_().m_167982_(),
            Minecraft.m_91087_().m_167973_());
    }

    private final HandbowAnim.Look look = new HandbowAnim.Look();   // reused — never retained past a frame

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext ctx, PoseStack pose,
                             MultiBufferSource buffers, int packedLight, int overlay) {
        if (!(stack.m_41720_() instanceof KenshiCrossbowItem item)) return;
        LivingEntity owner = CurrentRenderEntity.get();
        // Without a current render entity, the local player is used only when the context passes
        // m_269069_; otherwise owner stays null.
        if (owner == null && ctx.m_269069_()) owner = Minecraft.m_91087_().f_91074_;
        float pt = Minecraft.m_91087_().m_91296_();
        HandbowAnim.look(look, item.bow, stack, owner, pt);
        RigLibrary.RigModel model = HandbowModels.bow(item.bow);
        pose(model, item.bow, look);

        pose.m_85836_();
        pose.m_252880_(0.5f, 0.5f, 0.5f);
        float zRot = 0f;
        if (ctx == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND || ctx == ItemDisplayContext.THIRD_PERSON_LEFT_HAND) {
            // Reloading only when the holder is using this exact stack instance.
            boolean reload = owner != null && owner.m_21211_() == stack;
            // -1 marks "not reloading", which gives a full tilt factor of 1.
            float rt = reload ? HandbowAnim.reload(owner, pt) : -1;
            // Tilt toward the holder's eye line, scaled down while the bow is lowered for reloading.
            zRot = HandbowAnim.eyesTilt(owner, rt < 0 ? 1f : 1f - HandbowAnim.lowered(rt));
            if (zRot != 0f) pose.m_252781_(Axis.f_252529_.m_252961_(zRot));
        }
        space(pose);
        model.m_7695_(pose, buffers.m_6299_(model.m_103119_(model.def.texture())),
            packedLight, overlay, 1f, 1f, 1f, 1f);
        pose.m_85849_();
        // Left neutral so the next user of the shared model, including geometry measurement,
        // starts from the reset pose.
        model.resetPose();
    }

    /** Item space to the rig's model space: half turn about Y, 0.7 scale, lift, then flip X and Y. */
    static void space(PoseStack pose) {
        // 3.1415927 is pi, a half turn.
        pose.m_252781_(Axis.f_252436_.m_252961_(3.1415927f));
        pose.m_85841_(0.7f, 0.7f, 0.7f);
        // Applied after the 0.7 scale, so the lift is 1.05 item units.
        pose.m_252880_(0f, 1.5f, 0f);
        pose.m_85841_(-1f, -1f, 1f);
    }

    /** Half turn about Y and scale by the model unit. */
    static void toSpace(Matrix4f m) { m.rotateY(3.1415927f).scale(UNIT); }

    /** Scratch buffer for nock position queries. */
    private static final float[] TIP = new float[3];

    /** Poses the rig: limbs bend with the draw, both strings stretch from their nocks, and the bolt is hidden
     *  (mode 0) or placed at the look's bolt position and pitch (mode 2). */
    static void pose(RigLibrary.RigModel model, KenshiCrossbow bow, HandbowAnim.Look look) {
        // Must come first: the limb angles are multiplied, so posing without a reset would
        // compound the bend every frame.
        model.resetPose();
        HandbowModels.Geo geo = HandbowModels.geo(bow);
        // Ratio of the interpolated sweep to the slack value. With slack 10, drawn 6 and draw 0.5:
        // (10 - 4 * 0.5) / 10 = 0.8. A slack of 0.01 or less keeps the limbs unbent instead of
        // dividing by it.
        float bend = geo.slack() > 0.01f
            ? (geo.slack() + (geo.drawn() - geo.slack()) * look.draw) / geo.slack() : 1f;
        ModelPart r = model.part("limb_r"), l = model.part("limb_l");
        if (r != null) r.f_104204_ *= bend;
        if (l != null) l.f_104204_ *= bend;
        string(model, "_r", geo, look.draw, false);
        // The left string passes true to get the mirrored angle.
        string(model, "_l", geo, look.draw, true);
        ModelPart bolt = model.part("bolt");
        if (bolt != null) {
            // Any mode other than 0 or 2 leaves the bolt at its reset pose.
            if (look.boltMode == 0) {
                bolt.f_104207_ = false;
            } else if (look.boltMode == 2) {
                // X, y and pitch are negated while z is kept.
                bolt.f_104200_ = -look.bolt.x; bolt.f_104201_ = -look.bolt.y; bolt.f_104202_ = look.bolt.z;
                bolt.f_104203_ = -look.boltPitch;
            }
        }
    }

    /** Places one string at its arm's nock (relative to the body), turns it toward the drawn nock z and
     *  stretches it along x by the ratio of that span to the bow's string length. */
    private static void string(RigLibrary.RigModel model, String sfx,
                               HandbowModels.Geo geo, float draw, boolean sweepCall) {
        ModelPart string = model.part("string" + sfx);
        if (string == null) {
            return;
        }
        ModelPart body = model.part("body");
        // TIP is a shared scratch buffer, overwritten on every call.
        if (body == null || !HandbowModels.nockPos(model, sfx, TIP)) {
            return;
        }
        float lx = TIP[0] - body.f_104200_;
        float ly = TIP[1] - body.f_104201_;
        float lz = TIP[2] - body.f_104202_;
        // At draw 0, nz is 0. With lx 5, lz 2, nockDrawnZ -4 and draw 1, nx = -5 and nz = -6, so
        // len is about 7.81.
        float nx = -lx, nz = Mth.m_14179_(draw, lz, geo.nockDrawnZ()) - lz;
        float len = Mth.m_14116_(nx * nx + nz * nz);
        string.f_104200_ = lx;
        string.f_104201_ = ly;
        string.f_104202_ = lz;
        string.f_104204_ = sweepCall ? (float) Math.atan2(nz, -nx) : (float) Math.atan2(-nz, nx);
        // Stretch is at least 0.05, and slen below 1 counts as 1. With len 7.81 and slen 5 the
        // stretch is about 1.56.
        string.f_233553_ = Math.max(0.05f, len / Math.max(1f, geo.slen()));
    }
}
