package com.alvidor.client.renderer;

import com.alvidor.entity.HiveEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * Southern Hive renderer. Extends {@link HiveEntityRenderer} but swaps in
 * the southern texture so the new type is visually distinguishable from the
 * northern hive in-world. The model geometry is identical.
 */
public class SouthernHiveRenderer extends HiveEntityRenderer {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("alvidor", "textures/entity/southern_hive.png");

    public SouthernHiveRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    /**
     * Only the texture is replaced. Model and layers come from the HiveEntityRenderer constructor.
     */
    @Override
    public ResourceLocation m_5478_(HiveEntity entity) {
        return TEXTURE;
    }
}
