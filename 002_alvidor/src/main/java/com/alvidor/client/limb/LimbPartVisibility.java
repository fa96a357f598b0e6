/*
 * Decides, on the client, which parts of a humanoid model are drawn for an entity, based on its
 * limb state. Limb state comes from one of three sources: the mob's own limb data, the HUD's last
 * snapshot for the local player, or the per-UUID tracker for other players. apply sets visibility
 * on the main model, and maskOwnArmor does the same for the head parts of an armor model. armEmpty
 * answers a narrower question, in which a prosthetic still counts as an arm. A head is also hidden
 * when the entity's own body is being drawn in first person and it is not knocked down.
 */
package com.alvidor.client.limb;

import com.alvidor.client.ClientKoPoseTracker;
import com.alvidor.client.ClientLimbVisibilityTracker;
import com.alvidor.client.camera.FirstPersonBody;
import com.alvidor.client.gui.PlayerLimbHud;
import com.alvidor.client.model.KenshiHumanoidModel;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.SkeletonHead;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Single authority for which model parts render based on limb state.
 *
 * Invariants:
 *  • Amputated → part hidden entirely (no stub).
 *  • Prosthetic → part hidden here.
 *  • Chest/body has no limb state — always visible.
 */
public final class LimbPartVisibility {
    private LimbPartVisibility() {}

    /** Drop own head and hat parts from the armor model for first-person bodies. */
    public static void maskOwnArmor(LivingEntity e, HumanoidModel<?> armor) {
        // Only the two head-flag parts are cleared here; every other armor part keeps the
        // visibility it already had.
        if (hidesOwnHeadInFirstPerson(e)) {
            armor.f_102808_.f_104207_ = false;
            armor.f_102809_.f_104207_ = false;
        }
    }

    /** Whether this arm is amputated without a prosthetic. */
    public static boolean armEmpty(LivingEntity entity, boolean right) {
        // Unlike apply, a prosthetic counts as an arm here, so an amputated arm with a prosthetic
        // gives false, while apply would hide it.
        LimbType lt = right ? LimbType.RIGHT_ARM : LimbType.LEFT_ARM;
        if (entity instanceof KenshiMobBase mob) {
            var l = mob.getLimbs();
            return l.isAmputated(lt) && !l.isProsthetic(lt);
        }
        if (entity instanceof Player player) {
            // Before the HUD holds any snapshot, l is null and the arm counts as present.
            if (player == Minecraft.m_91087_().f_91074_) {
                var l = PlayerLimbHud.getLastLimbs();
                return l != null && l.isAmputated(lt) && !l.isProsthetic(lt);
            }
            UUID id = player.m_20148_();
            return right
                    ? ClientLimbVisibilityTracker.rightArmAmputated(id) && !ClientLimbVisibilityTracker.rightArmProsthetic(id)
                    : ClientLimbVisibilityTracker.leftArmAmputated(id) && !ClientLimbVisibilityTracker.leftArmProsthetic(id);
        }
        // Entities that are neither mobs nor players have no limb state.
        return false;
    }

    /**
     * Sets the visibility flag of every limb part on every call, so a part hidden earlier shows
     * again once its limb is restored. Each local boolean below is true when that part should be
     * hidden.
     */
    public static void apply(HumanoidModel<?> model, LivingEntity entity) {
        boolean head   = false;
        boolean rArm   = false;
        boolean lArm   = false;
        boolean rLeg   = false;
        boolean lLeg   = false;

        if (entity instanceof KenshiMobBase mob) {
            var l = mob.getLimbs();
            // && binds tighter than ||, so the last test is the carrier check joined with
            // swapped(). A mob with no head part, an amputated head or a swapped skeleton head
            // hides its head.
            head = !mob.hasHeadPart()
                    || l.isAmputated(LimbType.HEAD)
                    || mob instanceof SkeletonHead.Carrier c && c.skeletonHead().swapped();
            rArm   = l.isAmputated(LimbType.RIGHT_ARM) || l.isProsthetic(LimbType.RIGHT_ARM);
            lArm   = l.isAmputated(LimbType.LEFT_ARM)  || l.isProsthetic(LimbType.LEFT_ARM);
            rLeg   = l.isAmputated(LimbType.RIGHT_LEG) || l.isProsthetic(LimbType.RIGHT_LEG);
            lLeg   = l.isAmputated(LimbType.LEFT_LEG)  || l.isProsthetic(LimbType.LEFT_LEG);
        } else if (entity instanceof Player player) {
            // Players never get head hiding from limb state; for them head stays false and only
            // the first-person rule below can hide it.
            if (player == Minecraft.m_91087_().f_91074_) {
                var l = PlayerLimbHud.getLastLimbs();
                if (l != null) {
                    rArm = l.isAmputated(LimbType.RIGHT_ARM) || l.isProsthetic(LimbType.RIGHT_ARM);
                    lArm = l.isAmputated(LimbType.LEFT_ARM)  || l.isProsthetic(LimbType.LEFT_ARM);
                    rLeg = l.isAmputated(LimbType.RIGHT_LEG) || l.isProsthetic(LimbType.RIGHT_LEG);
                    lLeg = l.isAmputated(LimbType.LEFT_LEG)  || l.isProsthetic(LimbType.LEFT_LEG);
                }
            } else {
                UUID id = player.m_20148_();
                rArm = ClientLimbVisibilityTracker.rightArmAmputated(id) || ClientLimbVisibilityTracker.rightArmProsthetic(id);
                lArm = ClientLimbVisibilityTracker.leftArmAmputated(id)  || ClientLimbVisibilityTracker.leftArmProsthetic(id);
                rLeg = ClientLimbVisibilityTracker.rightLegAmputated(id) || ClientLimbVisibilityTracker.rightLegProsthetic(id);
                lLeg = ClientLimbVisibilityTracker.leftLegAmputated(id)  || ClientLimbVisibilityTracker.leftLegProsthetic(id);
            }
        }

        // The own body drawn in first person drops its head unless knocked down
        boolean hideHead = head || hidesOwnHeadInFirstPerson(entity);
        boolean hideRLeg = rLeg;
        boolean hideLLeg = lLeg;

        // Neck parts of the custom model always share the head's visibility.
        model.f_102808_.f_104207_ = !hideHead;
        if (model instanceof KenshiHumanoidModel<?> km) {
            for (ModelPart neck : km.neckParts()) neck.f_104207_ = !hideHead;
        }
        // The body part is forced visible every time, because it has no limb state.
        model.f_102810_.f_104207_ = true;
        model.f_102811_.f_104207_ = !rArm;
        model.f_102812_.f_104207_ = !lArm;
        model.f_102813_.f_104207_ = !hideRLeg;
        model.f_102814_.f_104207_ = !hideLLeg;

        // Player overlay parts use &=, which keeps any false already set, so this method can only
        // hide them and never re-show them. On other models the hat part is assigned outright.
        if (model instanceof PlayerModel<?> pm) {
            pm.f_102809_.f_104207_ &= !hideHead;
            pm.f_103375_.f_104207_ &= !rArm;
            pm.f_103374_.f_104207_ &= !lArm;
            pm.f_103377_.f_104207_ &= !hideRLeg;
            pm.f_103376_.f_104207_ &= !hideLLeg;
        } else {
            model.f_102809_.f_104207_ = !hideHead;
        }
    }

    /** True when this entity's own body is drawn in first person and it isn't knocked down. */
    public static boolean hidesOwnHeadInFirstPerson(LivingEntity entity) {
        // The knocked-down check is looked up by UUID, so a downed entity shows its head again
        // even in first person.
        return FirstPersonBody.drawingOwnBody(entity)
                && !ClientKoPoseTracker.isDown(entity.m_20148_());
    }
}
