package com.alvidor.client.renderer;

import com.alvidor.entity.HivePrinceEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * Southern Hive Prince renderer. Extends {@link HivePrinceRenderer}
 * with its own texture so the southern sub-tribe reads distinctly; only the
 * texture differs.
 */
public class SouthernHivePrinceRenderer extends HivePrinceRenderer {
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("alvidor", "textures/entity/southern_hive_prince.png");

    public SouthernHivePrinceRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    /**
     * Only the texture is replaced. Model and layers come from the HivePrinceRenderer constructor.
     */
    @Override
    public ResourceLocation m_5478_(HivePrinceEntity entity) {
        return TEXTURE;
    }
}
