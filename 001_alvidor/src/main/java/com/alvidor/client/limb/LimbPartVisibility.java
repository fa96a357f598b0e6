package com.alvidor.client.limb;

import com.alvidor.client.ClientKoPoseTracker;
import com.alvidor.client.ClientLimbVisibilityTracker;
import com.alvidor.client.gui.PlayerLimbHud;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.KenshiMobBase;

import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Per-limb visibility for humanoid models: hides amputated parts. Mobs read their own
 * limb data, the local player reads the HUD's cached limbs, and other players read
 * {@link ClientLimbVisibilityTracker}.
 */
public final class LimbPartVisibility {

    /** When set, the local player's own model shows only its arms. Not persisted. */
    public static boolean armsOnly = false;

    private LimbPartVisibility() {}

    /**
     * The six base parts are written outright on every call, so hides from a previous entity do
     * not carry over; entities that are neither mobs nor players show every part unless an
     * override applies.
     */
    public static void apply(HumanoidModel<?> model, LivingEntity entity) {
        // Default: every part shown.
        boolean head = false;
        // true means hidden.
        boolean rArm = false, lArm = false, rLeg = false, lLeg = false;
        if (entity instanceof KenshiMobBase mob) {
            LimbHealthData l = mob.getLimbs();
            // Head part hidden when the mob has none or it was amputated.
            head = !mob.hasHeadPart() || l.isAmputated(LimbType.HEAD);
            rArm = l.isAmputated(LimbType.RIGHT_ARM); lArm = l.isAmputated(LimbType.LEFT_ARM);
            rLeg = l.isAmputated(LimbType.RIGHT_LEG); lLeg = l.isAmputated(LimbType.LEFT_LEG);
        } else if (entity instanceof Player player) {
            // Compared by reference with the local player instance.
            if (player == Minecraft.m_91087_().f_91074_) {
                // Local player: limbs from the HUD's cached data; nothing cached → show everything.
                LimbHealthData l = PlayerLimbHud.getLastLimbs();
                if (l != null) {
                    rArm = l.isAmputated(LimbType.RIGHT_ARM); lArm = l.isAmputated(LimbType.LEFT_ARM);
                    rLeg = l.isAmputated(LimbType.RIGHT_LEG); lLeg = l.isAmputated(LimbType.LEFT_LEG);
                }
            } else {
                // Other players: client-side amputation tracker.
                UUID id = player.m_20148_();
                rArm = ClientLimbVisibilityTracker.rightArmAmputated(id); lArm = ClientLimbVisibilityTracker.leftArmAmputated(id);
                rLeg = ClientLimbVisibilityTracker.rightLegAmputated(id); lLeg = ClientLimbVisibilityTracker.leftLegAmputated(id);
            }
        }
        // Arms-only override applies to the local player's own model only.
        boolean forceArmsOnly = armsOnly && entity == Minecraft.m_91087_().f_91074_;

        // Head is hidden when the mob lacks one or lost it, in arms-only mode, or in the local
        // player's own first-person view.
        boolean hideHead = head || forceArmsOnly || hidesOwnHeadInFirstPerson(entity);
        boolean hideRLeg = forceArmsOnly || rLeg;
        boolean hideLLeg = forceArmsOnly || lLeg;
        model.f_102808_.f_104207_ = !hideHead;
        // Amputation never hides the body; only arms-only mode does.
        model.f_102810_.f_104207_ = !forceArmsOnly;
        // Arms are never hidden by arms-only mode, only by amputation.
        model.f_102811_.f_104207_ = !rArm; model.f_102812_.f_104207_ = !lArm;
        model.f_102813_.f_104207_ = !hideRLeg; model.f_102814_.f_104207_ = !hideLLeg;
        if (model instanceof PlayerModel<?> pm) {
            // &= can only switch these layers off: a layer hidden here stays hidden until
            // something sets it true again.
            pm.f_102809_.f_104207_   &= !hideHead;
            pm.f_103378_.f_104207_   &= !forceArmsOnly;
            pm.f_103375_.f_104207_   &= !rArm;
            pm.f_103374_.f_104207_   &= !lArm;
            pm.f_103377_.f_104207_   &= !hideRLeg;
            pm.f_103376_.f_104207_   &= !hideLLeg;
        } else {
            // Not a player model, so this part is written outright like the base parts.
            model.f_102809_.f_104207_ = !hideHead;
        }
    }

    /** True when the entity is the local, non-creative, non-spectator player viewed in first
        person with no screen open and not knocked down. */
    private static boolean hidesOwnHeadInFirstPerson(LivingEntity entity) {
        Minecraft mc = Minecraft.m_91087_();
        // Any entity but the local player, including when none exists, keeps its head.
        if (entity != mc.f_91074_ || mc.f_91074_ == null) return false;
        if (mc.f_91074_.m_7500_() || mc.f_91074_.m_5833_()) return false;
        if (mc.f_91066_.m_92176_() != CameraType.FIRST_PERSON) return false;
        if (mc.f_91080_ != null) return false;
        return !ClientKoPoseTracker.isDown(entity.m_20148_());
    }

}
