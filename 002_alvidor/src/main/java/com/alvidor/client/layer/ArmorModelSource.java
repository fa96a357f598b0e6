package com.alvidor.client.layer;

import net.minecraft.client.model.HumanoidModel;

/** Supplies the humanoid model used to draw the mist armor. */
public interface ArmorModelSource {
    /**
     * The wildcard lets any humanoid model serve here, whatever entity type it was built for.
     */
    HumanoidModel<?> mistArmorModel();
}
