package com.alvidor.client.model;

import com.alvidor.slot.SlotMachineEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Slot machine entity model. Poses the legs, shutters, pull arm, head-mounted gun,
 * reels and lamp from the entity's state and timers.
 */
public class SlotMachineModel extends EntityModel<SlotMachineEntity> {

    public static final ModelLayerLocation LAYER = SlotMachineBody.LAYER;
    public static final ResourceLocation TEXTURE = SlotMachineBody.TEXTURE;
    public static final ResourceLocation GLOW = new ResourceLocation("alvidor", "textures/entity/slot_machine_glow.png");

    /**
     * Degrees-to-radians factor (pi / 180), used for the yaw, pitch and kick values given in
     * degrees.
     */
    private static final float DEG = 0.017453292F;
    /** Recoil: a quick kick, then a slower return to rest. */
    private static final float RECOIL_IN = 1.5F;
    private static final float RECOIL_OUT = 12F;
    private static final float KICK_DEG = 5F;
    private static final float RECOIL_PX = 3F;
    private static final float RELOAD_GAP = 2F; // ticks from shot -> loaded round appears
    private static final float RELOAD_SHOW = 6F; // ticks for the round to slide fully in
    private static final float RELOAD_SLIDE_PX = 3F; // how far the loaded round travels in

    public final SlotMachineBody b;
    private final ModelPart root;

    /** Open angle of each shutter as built; the shutters close as the machine powers down. */
    private final float shutterOpenT, shutterOpenB;

    /** Per-reel current angle and angular speed (rad/tick). */
    public final float[] reelAngle = new float[3];
    public final float[] reelSpeed = new float[3];
    public float lampLevel = 0.6F;
    /** Power-down progress (0..1). */
    public float alarm = 0F;

    public SlotMachineModel(ModelPart root) {
        this.root = root;
        this.b = new SlotMachineBody(root);
        // The built pitch of each shutter is captured once here because the shutter lines below
        // assign the angle rather than add to it, so they need the untouched open value.
        this.shutterOpenT = b.shutter_t.f_104203_;
        this.shutterOpenB = b.shutter_b.f_104203_;
    }

    public static LayerDefinition createBodyLayer() { return SlotMachineBody.createBodyLayer(); }

    /** The whole cabinet. */
    public ModelPart body() { return b.body; }

    @Override
    public void m_6973_(SlotMachineEntity e, float limbSwing, float limbSwingAmount,
                        float age, float headYaw, float headPitch) {
        b.resetPose();
        // Fraction of a tick that is added to the whole-tick game-time differences below, so the
        // timers move smoothly between ticks.
        float pt = age - e.f_19797_;
        long now = e.m_9236_().m_46467_();
        // Ticks since the entity entered its current state.
        float ticks = now - e.stateAt() + pt;
        int st = e.state();

        // Power-down progress: 2 eases down, 3 stays down, 4 eases back up.
        float off;
        switch (st) {
            // Eased over 14 ticks. For example, at tick 7, ease(0.5) = 0.5.
            case 2 -> off = ease(ticks / 14F);
            case 3 -> off = 1F;
            case 4 -> off = 1F - ease(ticks / 14F);
            default -> off = 0F;
        }
        float thigh = 0.9F * off;
        float shin = -1.6F * off;
        // the body sinks by however much the folding legs (8.5 + 10.5 px) lose in height
        float lift = 19F - (8.5F * Mth.m_14089_(thigh) + 10.5F * Mth.m_14089_(thigh + shin));
        // The legs swing in opposite directions: step is subtracted on the left and added on the
        // right.
        float step = Mth.m_14089_(limbSwing * 0.6662F) * 1.0F * limbSwingAmount;
        b.leg_l.f_104203_ += 0.9F * off - step;
        b.shin_l.f_104203_ += -1.6F * off;
        b.leg_r.f_104203_ += 0.9F * off + step;
        b.shin_r.f_104203_ += -1.6F * off;

        // Spin: the cab shudders while reels run, plus a decaying knock as each reel stops.
        float shake = 0F;
        if (st == 1) {
            int spinning = 0;
            for (int i = 0; i < 3; i++) if (ticks < SlotMachineEntity.STOP_AT[i]) spinning++;
            // The shudder scales with how many reels are still turning, from 0.35 with three down
            // to 0 with none.
            shake += 0.35F * Mth.m_14031_(ticks * 2.9F) * spinning / 3F;
            for (int i = 0; i < 3; i++) {
                float dt = ticks - SlotMachineEntity.STOP_AT[i];
                // Each stopped reel adds a knock lasting 6 ticks that fades linearly to nothing.
                if (dt >= 0 && dt < 6F) {
                    shake += 0.7F * (1F - dt / 6F) * Mth.m_14089_(dt * 2.2F);
                }
            }
        }
        // The slow idle bob is scaled by (1 - off), so it vanishes once the machine is fully down.
        b.body.f_104201_ += lift + shake + Mth.m_14031_(age * 0.07F) * 0.15F * (1 - off);

        // Shutters close as the machine powers down.
        b.shutter_t.f_104203_ = shutterOpenT * (1F - off);
        b.shutter_b.f_104203_ = shutterOpenB * (1F - off);

        float arm = armAngle(e, st, ticks, age);
        b.arm.f_104203_ += -arm;
        b.arm.f_104205_ += 0.06F;

        // Head follows the look yaw; idle machines also sway it slowly.
        float yaw = Mth.m_14036_(headYaw, -70F, 70F);
        // The entity id offsets the phase so that neighbouring idle machines do not sway in step.
        float headIdle = st == 0 ? Mth.m_14031_(age * 0.045F + e.m_19879_()) * 0.25F : 0F;
        b.head.f_104204_ += yaw * DEG + headIdle;

        // Gun recoil after the last shot.
        float rt = now - e.lastShotAt() + pt;
        // Negative rt (shot time ahead of the clock) or rt past 13.5 ticks gives no recoil.
        float r = recoil(rt);
        b.cradle.f_104203_ += (-Mth.m_14036_(headPitch, -35F, 35F) + r * KICK_DEG) * DEG;
        b.slide.f_104202_ -= r * RECOIL_PX;

        // Two alternating loaded rounds: after a shot the next round appears and slides in;
        // the other one is treated as having been shown 4 ticks earlier.
        int shots = e.shots();
        for (int slot = 0; slot < 2; slot++) {
            ModelPart loaded = slot == 0 ? b.loaded0 : b.loaded1;

            // A sentinel far past the slide-in window, so a slot with no matching shot shows a
            // fully seated round.
            float rnt = 1000F;
            // The newest shot's parity picks the slot. With shots = 3, slot 0 uses rt and slot 1
            // uses rt + 4.
            if (shots > 0 && (shots - 1) % 2 == slot) {
                rnt = rt;
            } else if (shots > 1 && (shots - 2) % 2 == slot) {
                rnt = rt + 4F;
            }

            // For example, rnt = 5 gives p = 0.5, pe = 0.75, and the round sits 0.75 px short of
            // home.
            float p = Mth.m_14036_((rnt - RELOAD_GAP) / RELOAD_SHOW, 0F, 1F);
            float pe = 1F - (1F - p) * (1F - p); // ease out
            // The round is hidden for the first 2 ticks after its shot.
            loaded.f_104207_ = rnt >= RELOAD_GAP;
            loaded.f_104202_ -= (1F - pe) * RELOAD_SLIDE_PX;
        }

        // Reels.
        for (int i = 0; i < 3; i++) {
            float a = reelPhase(e, i, ticks, st);
            reelAngle[i] = a;
            // Speed is the angle change over the last tick, with the earlier sample clamped to
            // tick 0.
            reelSpeed[i] = st == 1
                    ? Math.abs(a - reelPhase(e, i, Math.max(0, ticks - 1F), st)) : 0F;
        }

        alarm = off;
        // Lamp: flicker while spinning, fast pulse when mostly powered down, slow breathing otherwise.
        lampLevel = st == 1
                ? 0.65F + 0.35F * Mth.m_14031_(ticks * 1.1F)
                : (off > 0.5F ? 0.7F + 0.3F * Mth.m_14031_(age * 0.9F)
                : 0.55F + 0.2F * Mth.m_14031_(age * 0.12F));
    }

    /**
     * Pull arm angle. While spinning: pulled down over 8 ticks, held until tick 12, then
     * springs back by tick 22 with a slight overshoot, followed by a faint buzz. Held at
     * 0.45 while powering down or down; otherwise an occasional idle twitch.
     */
    private static float armAngle(SlotMachineEntity e, int st, float ticks, float age) {
        if (st == 1 && ticks < 22F) {
            if (ticks < 8F) return 2.15F * ease(ticks / 8F);
            if (ticks < 12F) return 2.15F;
            float u = (ticks - 12F) / 10F; // released, springs home overshooting
            return 2.15F * (1F - ease(u)) - 0.12F * Mth.m_14031_(u * 3.1415927F);
        }
        if (st == 1) return 0.04F * Mth.m_14031_(ticks * 3.1F); // lever buzz
        if (st == 3 || st == 2) return 0.45F;
        // Each machine gets an idle cycle of 120 to 189 ticks; the twitch plays in its first 12
        // ticks.
        float cycle = 120F + (e.m_19879_() * 37) % 70;
        float c = (age + e.m_19879_() * 13) % cycle;
        return c < 12F ? 0.32F * Mth.m_14031_(c / 12F * 3.1415927F) + 0.07F * Mth.m_14031_(c * 1.9F) : 0.02F * Mth.m_14031_(age * 0.2F);
    }

    /**
     * Reel angle (rad), one face per eighth of a turn. While spinning the reel turns from the
     * previous face to the current one plus 5, 7 or 9 full turns, decelerating until STOP_AT,
     * then settles with a small knock.
     */
    private static float reelPhase(SlotMachineEntity e, int i, float ticks, int st) {
        // One face is pi/4 rad; the angle is negated so higher face indices turn the reel the
        // other way.
        float target = -e.facesNow(i) * 0.7853982F;
        if (st != 1) return target;
        int stop = SlotMachineEntity.STOP_AT[i];
        float from = -e.facesPrev(i) * 0.7853982F;
        float delta = Mth.m_14091_(target - from, 6.2831855F);
        // This adds 5, 7 or 9 whole turns for reels 0, 1 and 2, so they stop one after another.
        float full = 6.2831855F * (5 + i * 2);
        float total = delta + full; // >= 5 turns, staggered per reel
        if (ticks >= stop) {
            float dt = ticks - stop;
            // At dt = 0 the knock term is 0, which matches the spin curve's end value from +
            // total.
            return from + total + (dt < 8F ? 0.07F * Mth.m_14031_(dt * 1.6F) * (1F - dt / 8F) : 0F); // settle knock
        }
        float u = ticks / stop;
        // This curve starts fast and slows to zero speed at u = 1. At u = 0.5 it has covered about
        // 81% of total.
        return from + total * (1.0F - (float) Math.pow(1.0F - u, 2.4));
    }

    /** rt = ticks since the shot. 0->1 over the kick, 1->0 eased over the return; 0 at rest. */
    private static float recoil(float rt) {
        if (rt < 0F || rt >= RECOIL_IN + RECOIL_OUT) return 0F;
        if (rt < RECOIL_IN) return rt / RECOIL_IN;
        float u = (rt - RECOIL_IN) / RECOIL_OUT;
        // For example, rt = 7.5 gives u = 0.5 and a recoil of 0.25.
        return (1F - u) * (1F - u);
    }

    private static float ease(float u) {
        u = Mth.m_14036_(u, 0F, 1F);
        // Smoothstep: input clamped to 0..1, 0.5 maps to 0.5, and the slope is zero at both ends.
        return u * u * (3F - 2F * u);
    }

    @Override
    public void m_7695_(PoseStack ps, VertexConsumer vc, int light, int ov,
                        float r, float g, float b, float a) {
        // The colour parameter b shadows the field b, so in this method the model is reached
        // through root.
        root.m_104306_(ps, vc, light, ov, r, g, b, a);
    }
}
