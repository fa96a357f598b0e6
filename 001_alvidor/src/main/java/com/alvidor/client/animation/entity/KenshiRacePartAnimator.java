package com.alvidor.client.animation.entity;

import net.minecraft.client.model.geom.PartPose;

/**
 * Poses de repos du gabarit joueur vanilla : tête et corps à zéro, jambes et bras décalés sur leurs jointures.
 */
public class KenshiRacePartAnimator extends KenshiMobPartAnimator {

    @Override protected PartPose headDefaultPose() { return PartPose.f_171404_; }
    @Override protected PartPose bodyDefaultPose() { return PartPose.f_171404_; }
    /**
     * Left and right differ only in the sign of x, keeping the rig mirrored: legs at ±1.9 with y
     * 12, arms at ±5 with y 2.
     */
    @Override protected PartPose leftLegDefaultPose() { return PartPose.m_171419_(1.9F, 12.0F, 0.0F); }
    @Override protected PartPose rightLegDefaultPose() { return PartPose.m_171419_(-1.9F, 12.0F, 0.0F); }
    @Override protected PartPose leftArmDefaultPose() { return PartPose.m_171419_(5.0F, 2.0F, 0.0F); }
    @Override protected PartPose rightArmDefaultPose() { return PartPose.m_171419_(-5.0F, 2.0F, 0.0F); }
}
