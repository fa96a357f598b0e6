/*
 * Draws ballista bolts through the stock arrow renderer, changing only the texture it returns.
 */
package com.alvidor.client.renderer;

import com.alvidor.entity.projectile.BallistaBoltEntity;

import net.minecraft.client.renderer.entity.ArrowRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class BallistaBoltRenderer extends ArrowRenderer<BallistaBoltEntity> {
    /**
     * The vanilla arrow texture, so bolts look like ordinary arrows.
     */
    private static final ResourceLocation TEX =
            new ResourceLocation("minecraft", "textures/entity/projectiles/arrow.png");

    public BallistaBoltRenderer(EntityRendererProvider.Context ctx) { super(ctx); }

    /**
     * Same texture for every bolt, whatever its state.
     */
    @Override
    public ResourceLocation m_5478_(BallistaBoltEntity e) { return TEX; }
}
