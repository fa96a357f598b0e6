package com.alvidor.client.renderer;

import com.alvidor.entity.HiveWarriorEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * Southern Hive Warrior renderer. Same geometry as {@link HiveWarriorRenderer};
 * just swaps in the southern texture so it reads distinctly in-world.
 */
public class SouthernHiveWarriorRenderer extends HiveWarriorRenderer {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("alvidor", "textures/entity/southern_hive_warrior.png");

    public SouthernHiveWarriorRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    /**
     * Only the texture is replaced. Model and layers come from the HiveWarriorRenderer
     * constructor.
     */
    @Override
    public ResourceLocation m_5478_(HiveWarriorEntity entity) {
        return TEXTURE;
    }
}
