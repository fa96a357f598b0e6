/*
 * Registers the far-terrain and composite shaders on the mod event bus when the client loads
 * shaders. The resulting instances are kept in static fields that the renderer reads each frame.
 * FORMAT describes the far-terrain vertex layout, while the composite shader uses the plain
 * position format of its full-screen quad. Until registration succeeds, the getters return null,
 * and render() or composite() then returns early.
 */
package com.alvidor.client.horizon;

import com.google.common.collect.ImmutableMap;
import com.alvidor.AlviDor;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Загрузка шейдеров дали и наложения, формат вершин дали. */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class HorizonShader {
    private HorizonShader() {}

    /**
     * ImmutableMap keeps insertion order, so attributes are laid out as listed: 4 shorts (8
     * bytes), 2 shorts (4), 4 unsigned shorts (8), the standard 4-byte color element, and 4
     * unsigned bytes (4), for 28 bytes per vertex.
     */
    static final VertexFormat FORMAT = new VertexFormat(ImmutableMap.<String, VertexFormatElement>
            builder()
            .put("Position", el(VertexFormatElement.Type.SHORT, VertexFormatElement.Usage.POSITION, 4))
            .put("LocalUV", el(VertexFormatElement.Type.SHORT, VertexFormatElement.Usage.GENERIC, 2))
            .put("SpriteRect", el(VertexFormatElement.Type.USHORT, VertexFormatElement.Usage.GENERIC, 4))
            .put("Tint", DefaultVertexFormat.f_85805_)
            .put("Avg", el(VertexFormatElement.Type.UBYTE, VertexFormatElement.Usage.GENERIC, 4))
            .build());

    /**
     * Every element uses index 0, and the map keys give each attribute its name.
     */
    private static VertexFormatElement el(VertexFormatElement.Type type, VertexFormatElement.Usage usage, int count) {
        return new VertexFormatElement(0, type, usage, count);
    }

    private static ShaderInstance terrain, composite;

    static ShaderInstance terrain() {
        return terrain;
    }

    static ShaderInstance composite() {
        return composite;
    }

    @SubscribeEvent
    public static void onRegisterShaders(RegisterShadersEvent event) {
        try {
            // If a constructor throws, the catch logs the error and any registration after it is
            // skipped. The fields keep whatever instance they held before, which is null on the
            // first load.
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            new ResourceLocation("alvidor", "horizon_terrain"), FORMAT),
                    shader -> terrain = shader);
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            new ResourceLocation("alvidor", "horizon_composite"), DefaultVertexFormat.f_85814_),
                    shader -> composite = shader);
        } catch (Exception e) {
            AlviDor.LOGGER.error("[horizon] шейдер не загрузился: {}", e.toString());
        }
    }
}
