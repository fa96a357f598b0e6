package com.alvidor.client.anim;

import com.alvidor.combat.swing.AttackMoves;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Applies a sampled {@link AnimPose} (+ procedural state) to the vanilla
 * {@link HumanoidModel} and syncs the hat layer.
 */
public final class PoseApplier {

    private PoseApplier() {}

    public static void apply(AnimPose p, HumanoidModel<?> m, LivingEntity entity,
                             float netHeadYaw, float headPitch) {
        // Every part's pivot and scale are restored before the pose is rebuilt, so per-frame
        // offsets such as the sneak drop below do not pile up from frame to frame.
        resetTransform(m.f_102808_);
        resetTransform(m.f_102809_);
        resetTransform(m.f_102810_);
        resetTransform(m.f_102811_);
        resetTransform(m.f_102812_);
        resetTransform(m.f_102813_);
        resetTransform(m.f_102814_);
        // Remove last frame's bends before re-applying the pose.
        clearBends(m);
        // Body lean derived from the head pitch.
        float bodyPitch = AttackMoves.leanFor(headPitch);
        // Debug snapshot of the current frame.
        AnimPose.dbgEntity = entity.m_7755_().getString();
        AnimPose.dbgHeadPitch = headPitch;
        AnimPose.dbgBodyPitch = bodyPitch;
        AnimPose.dbgBodyBefore = p.rotX[1];
        // Spine + limbs (head slot handled separately below).
        Skeleton.compose(m, p, bodyPitch);
        // The knee dip runs after compose because it adds to the X rotation and bend that compose
        // wrote. The 0.01 threshold skips near-zero drive.
        if (p.procDip > 0.01F || p.procKneeR > 0.01F || p.procKneeL > 0.01F) {
            dipLeg(p, m.f_102813_, p.procKneeR);
            dipLeg(p, m.f_102814_, p.procKneeL);
        }
        // Diagnostics are filled only for the entity held in Minecraft.m_91087_().f_91074_. armLog
        // repeats this check.
        if (entity == Minecraft.m_91087_().f_91074_) {
            // Right-arm diagnostics: rotation set by the clip vs the final rotation on the model.
            AnimPose.dbgArmSet = p.set[2];
            AnimPose.dbgArmRotClip =
                String.format("x=%.1f y=%.1f z=%.1f (от корпуса)",
                    java.lang.Math.toDegrees(p.rotX[2]),
                    java.lang.Math.toDegrees(p.rotY[2]),
                    java.lang.Math.toDegrees(p.rotZ[2]));
            AnimPose.dbgBodyAfter = m.f_102810_.f_104203_;
            AnimPose.dbgBodyPos = String.format("x=%.2f y=%.2f z=%.2f", m.f_102810_.f_104200_, m.f_102810_.f_104201_, m.f_102810_.f_104202_);
            // Final position/rotation of the right arm on the model.
            AnimPose.dbgArmPos = String.format("x=%.2f y=%.2f z=%.2f", m.f_102811_.f_104200_, m.f_102811_.f_104201_, m.f_102811_.f_104202_);
            AnimPose.dbgArmRotFinal = String.format("x=%.1f y=%.1f z=%.1f",
                java.lang.Math.toDegrees(m.f_102811_.f_104203_),
                java.lang.Math.toDegrees(m.f_102811_.f_104204_),
                java.lang.Math.toDegrees(m.f_102811_.f_104205_));
            AnimPose.dbgHeadPos = String.format("x=%.2f y=%.2f z=%.2f", m.f_102808_.f_104200_, m.f_102808_.f_104201_, m.f_102808_.f_104202_);
            // Initial pivot Y of the right leg.
            AnimPose.dbgWaist = m.f_102813_.m_233566_().f_171406_;
            armLog(entity, AnimPose.dbgArmRotClip,
                AnimPose.dbgArmRotFinal,
                AnimPose.dbgArmSet);
        }

        // ── HEAD SLOT OVERRIDE ───────────────────────────────────
        // Head = clip rotation (if any) + live look + procedural head offsets.
        if (p.set[0]) {
            float liveY = netHeadYaw * ((float) java.lang.Math.PI / 180F);
            float liveX = headPitch * ((float) java.lang.Math.PI / 180F);
            // When slot 0 has no clip rotation, the head gets live look plus procedural offsets
            // only. Roll (Z) never gets a live term.
            m.f_102808_.f_104203_ = (p.hasRot[0] ? p.rotX[0] : 0F)
                + liveX + p.procHeadX;
            m.f_102808_.f_104204_ = (p.hasRot[0] ? p.rotY[0] : 0F)
                + liveY + p.procHeadY;
            m.f_102808_.f_104205_ = (p.hasRot[0] ? p.rotZ[0] : 0F)
                + p.procHeadZ;
        }

        // ── VANILLA SNEAK DROP ───────────────────────────────────
        // On the vanilla rig, lower all body parts of a crouching player by 2 units.
        if (p.vanillaRig && entity instanceof Player && entity.m_6047_()) {
            // This subtraction is safe only because resetTransform restores the pivots next frame.
            // f_102809_ is not lowered here; it picks up the drop through the copy at the end.
            m.f_102808_.f_104201_ -= 2F;
            m.f_102810_.f_104201_ -= 2F;
            m.f_102811_.f_104201_ -= 2F;
            m.f_102812_.f_104201_ -= 2F;
            m.f_102813_.f_104201_ -= 2F;
            m.f_102814_.f_104201_ -= 2F;
        }

        // Keep head outer layer (hat) synced after applying head animation.
        if (m.f_102809_ != null) m.f_102809_.m_104315_(m.f_102808_);
    }

    public static void clearBends(HumanoidModel<?> m) {
        clearBend(m.f_102810_);
        clearBend(m.f_102811_);
        clearBend(m.f_102812_);
        clearBend(m.f_102813_);
        clearBend(m.f_102814_);
    }

    private static void clearBend(ModelPart p) {
        // Every non-null part must implement BendablePart, or the cast throws.
        if (p != null) ((BendablePart) p).alvidor$clearBend();
    }

    // Dips a leg: tilts it back by half the knee angle and adds the knee angle
    // on top of the leg's existing X bend.
    private static void dipLeg(AnimPose p, ModelPart leg, float extraKnee) {
        if (leg == null) return;
        // Example: procKnee 0.6 plus extra 0.2 gives 0.8. The leg tilts back 0.4 rad and its X
        // bend grows by 0.8 rad.
        float knee = p.procKnee + extraKnee;
        leg.f_104203_ -= knee * 0.5F;
        BendablePart bp = (BendablePart) leg;
        float bx = 0F;
        if (bp.alvidor$bent()) {
            float[] q = bp.alvidor$bendQuat(); // bend angle about X recovered from the quaternion
            // For a pure X quaternion (sin(a/2), 0, 0, cos(a/2)), 2·atan2(x, w) gives back a. Any
            // Y/Z part of the old bend is dropped by the setBend below.
            bx = 2F * (float) java.lang.Math.atan2(q[0], q[3]);
        }
        bp.alvidor$setBend(bx + knee, 0F, 0F);
    }

    private static float pivotY(ModelPart part, float fallback) {
        return part != null ? part.m_233566_().f_171406_ : fallback;
    }

    /** Appends a line to kenshi_armlog.txt while arm logging is active: what the clip set on the right arm and the final rotation. */
    private static void armLog(LivingEntity entity, String clipRot, String finalRot, boolean armSet) {
        long now = System.currentTimeMillis();
        // Lines are written only until armLogUntil, and at most one every 100 ms.
        if (now > AnimPose.armLogUntil) return;
        if (now - AnimPose.armLogLast < 100L) return;  // ~10/sec
        if (entity != Minecraft.m_91087_().f_91074_) return;
        AnimPose.armLogLast = now;
        try {
            Path f = Minecraft.m_91087_().f_91069_.toPath().resolve("kenshi_armlog.txt");
            String line = String.format("%s | клип=%s | задал=%s | из клипа: %s | на модели: %s%n",
                new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()),
                KenshiAnimEngine.dbgClip, armSet ? "да" : "НЕТ", clipRot, finalRot);
            // CREATE plus APPEND creates the file on the first write and adds to it afterwards. A
            // failed write just loses that line.
            Files.writeString(f, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception ignored) { }
    }

    private static void resetTransform(ModelPart part) {
        if (part == null) return;
        // Reset pose and scale but keep the current rotation.
        float rx = part.f_104203_, ry = part.f_104204_, rz = part.f_104205_;
        // Rotation is saved first and written back after the reset, so it carries over. Scale is
        // then forced to 1.
        part.m_233569_();
        part.f_104203_ = rx; part.f_104204_ = ry; part.f_104205_ = rz;
        part.f_233555_ = 1f;
        part.f_233554_ = 1f;
        part.f_233553_ = 1f;
    }
}
