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

/**
 * Шейдеры живописного неба, зарегистрированные Forge через
 * {@link RegisterShadersEvent}. Инстансы лежат в полях (null, пока не загружены)
 * и отдаются через геттеры.
 */
@OnlyIn(Dist.CLIENT)
public final class SkyShaders {

    /**
     * Each field is set only by its registerShader callback and stays null until that callback
     * runs.
     */
    private static ShaderInstance base;
    private static ShaderInstance nebula;
    private static ShaderInstance stars;
    private static ShaderInstance body;
    private static ShaderInstance dust;
    private static ShaderInstance rain;
    private static ShaderInstance clouds;

    private SkyShaders() {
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

    public static ShaderInstance rain() {
        return rain;
    }

    public static ShaderInstance clouds() {
        return clouds;
    }

    /** Все пять шейдеров неба загружены и можно рисовать. */
    public static boolean ready() {
        // Rain and clouds are not required here. RainRenderer checks rain() for null itself and
        // then leaves rain to vanilla.
        return base != null && nebula != null && stars != null && body != null && dust != null;
    }

    /**
     * Регистрирует шейдеры по очереди; при ошибке чтения пишет в лог, а
     * оставшиеся шейдеры не регистрируются.
     */
    public static void onRegisterShaders(RegisterShadersEvent event) {
        // Order matters. An IOException skips every later line, so a failure on sky_body leaves
        // dust, rain and clouds null as well.
        try {
            event.registerShader(shader(event, "sky_base", DefaultVertexFormat.f_85814_), s -> base = s);
            event.registerShader(shader(event, "sky_nebula", DefaultVertexFormat.f_85814_), s -> nebula = s);
            event.registerShader(shader(event, "sky_stars", DefaultVertexFormat.f_85819_), s -> stars = s);
            event.registerShader(shader(event, "sky_body", DefaultVertexFormat.f_85817_), s -> body = s);
            event.registerShader(shader(event, "sky_dust", DefaultVertexFormat.f_85814_), s -> dust = s);
            event.registerShader(shader(event, "rain", DefaultVertexFormat.f_85814_), s -> rain = s);
            event.registerShader(shader(event, "sky_clouds", DefaultVertexFormat.f_85814_), s -> clouds = s);
        } catch (IOException e) {
            // Only the message is logged, without the stack trace.
            AlviDor.LOGGER.error("[AlviDor] Не удалось загрузить шейдеры неба: {}", e.toString());
        }
    }

    private static ShaderInstance shader(RegisterShadersEvent event, String name, VertexFormat format)
            throws IOException {
        // The name resolves in the alvidor namespace. The constructor reads the shader
        // resources immediately and throws IOException if they cannot be read.
        return new ShaderInstance(event.getResourceProvider(),
                new ResourceLocation("alvidor", name), format);
    }
}
