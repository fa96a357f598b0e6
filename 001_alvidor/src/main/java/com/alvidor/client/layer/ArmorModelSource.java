package com.alvidor.client.layer;

import net.minecraft.client.model.HumanoidModel;

/** Exposes the armor {@link HumanoidModel} an armor layer renders with, so other layers can
 *  pose against the same model. */
public interface ArmorModelSource {
    /**
     * Implementations return the same model instance they draw armour with.
     */
    HumanoidModel<?> mistArmorModel();
}
