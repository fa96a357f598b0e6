/*
 * Builds two custom render types from the protected state shards of RenderStateShard. The first is
 * a per-texture armor type, produced through a lambda wrapped by Util.m_143827_. The second is a
 * fixed, untextured blood-pool type, which uses vertex format f_85815_, swaps the boolean
 * arguments and passes false to m_110691_. Because the class extends RenderStateShard, the
 * superclass's static shards are initialized before these static fields read them.
 */
package com.alvidor.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Расширения {@link RenderType}, нужные нашим моделям.
 * Наследуемся от {@link RenderStateShard} только ради доступа к
 * protected-шардам — экземпляры класса не создаём.
 */
public final class KenshiRenderTypes extends RenderStateShard {

    private KenshiRenderTypes() {
        // The no-op setup and clear runnables only satisfy the superclass constructor.
        super("alvidor", () -> {}, () -> {});
    }

    /**
     * RenderType брони в режиме cutout, кэшируется по текстуре.
     */
    private static final Function<ResourceLocation, RenderType> ARMOR_CUTOUT_CULL_CACHE =
            Util.m_143827_(texture -> RenderType.m_173215_(
                    "alvidor:armor_cutout_cull",
                    DefaultVertexFormat.f_85812_,
                    VertexFormat.Mode.QUADS,
                    256,
                    true, false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173114_)
                            .m_173290_(new RenderStateShard.TextureStateShard(
                                    texture, false, false))
                            .m_110685_(f_110134_)
                            .m_110661_(f_110158_)
                            .m_110671_(f_110152_)
                            .m_110677_(f_110154_)
                            .m_110669_(f_110119_)
                            .m_110691_(true)));

    /**
     * The lambda builds a TextureStateShard from the given texture, so callers must pass the
     * texture they draw with. Every call goes through the one shared function field.
     */
    public static RenderType armorCutoutCull(ResourceLocation texture) {
        return ARMOR_CUTOUT_CULL_CACHE.apply(texture);
    }

    /**
     * Кровяная лужа — полупрозрачный quad без текстуры.
     */
    public static final RenderType BLOOD_POOL = RenderType.m_173215_(
            "alvidor:blood_pool",
            DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS,
            256,
            false, true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(f_173104_)
                    .m_110685_(f_110139_)
                    .m_110663_(f_110113_)
                    .m_110669_(f_110118_)
                    .m_110687_(f_110115_)
                    .m_110691_(false));
}
