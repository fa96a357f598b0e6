/*
 * Loads five sky shaders from the alvidor namespace while shaders are being registered. Each one
 * is kept in a static field that the event's callback sets. Getters expose them, and ready() tells
 * callers whether all five are present before they draw.
 */
package com.alvidor.client.sky;

import com.alvidor.AlviDor;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterShadersEvent;

/** Шейдеры неба; рисовать небо можно, только когда загружены все пять. */
@OnlyIn(Dist.CLIENT)
public final class SkyShaders {

    private SkyShaders() {}

    private static ShaderInstance base;

    private static ShaderInstance nebula;

    private static ShaderInstance stars;

    private static ShaderInstance body;

    private static ShaderInstance dust;

    /** Все пять загружены — можно рисовать небо целиком. */
    public static boolean ready() {
        // Each field stays null until its callback runs, so this is false until all five have been
        // delivered.
        return base != null && nebula != null && stars != null && body != null && dust != null;
    }

    public static ShaderInstance base() {
        return base;
    }

    public static ShaderInstance nebula() {
        return nebula;
    }

    public static ShaderInstance stars() {
        return stars;
    }

    public static ShaderInstance body() {
        return body;
    }

    public static ShaderInstance dust() {
        return dust;
    }

    public static void onRegisterShaders(RegisterShadersEvent event) {
        // Registration is sequential: if shader() throws for one name, the later ones are not
        // registered and their fields stay null, so ready() stays false and the error is only
        // logged.
        try {
            event.registerShader(shader(event, "sky_base", DefaultVertexFormat.f_85814_),
                    s -> base = s);
            event.registerShader(shader(event, "sky_nebula", DefaultVertexFormat.f_85814_),
                    s -> nebula = s);
            // The formats match the buffers drawn with them: sky_stars uses StarField's VBO
            // format, while sky_base, sky_nebula and sky_dust use SkyDome's format.
            event.registerShader(shader(event, "sky_stars", DefaultVertexFormat.f_85819_),
                    s -> stars = s);
            event.registerShader(shader(event, "sky_body", DefaultVertexFormat.f_85817_),
                    s -> body = s);
            event.registerShader(shader(event, "sky_dust", DefaultVertexFormat.f_85814_),
                    s -> dust = s);
        } catch (IOException e) {
            AlviDor.LOGGER.error(
                    "[AlviDor] Не удалось загрузить шейдеры неба: {}", e.toString());
        }
    }

    /**
     * Looks up the shader by name in the alvidor namespace through the event's resource provider;
     * an IOException from construction propagates to onRegisterShaders.
     */
    private static ShaderInstance shader(RegisterShadersEvent event,
                                         String name, VertexFormat format) throws IOException {
        return new ShaderInstance(event.getResourceProvider(),
                new ResourceLocation("alvidor", name), format);
    }
}
