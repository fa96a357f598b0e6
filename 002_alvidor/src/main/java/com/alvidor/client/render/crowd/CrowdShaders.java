/*
 * Registers the crowd shader, built with CrowdLayout.FORMAT as its vertex format, during the
 * shader registration event and keeps the loaded instance for shader().
 */
package com.alvidor.client.render.crowd;

import com.alvidor.AlviDor;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterShadersEvent;

/**
 * Шейдер толпы в формате {@link CrowdLayout#FORMAT}.
 */
@OnlyIn(Dist.CLIENT)
public final class CrowdShaders {

    private CrowdShaders() {}

    /**
     * Null until the load callback runs; set back to null when construction throws.
     */
    private static ShaderInstance shader;

    public static ShaderInstance shader() { return shader; }

    public static void onRegisterShaders(RegisterShadersEvent event) {
        try {
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(),
                            new ResourceLocation("alvidor", "crowd"),
                            CrowdLayout.FORMAT),
                    s -> {
                        shader = s;
                        // Runs after the field is set, so CrowdBatch sees the new instance on each
                        // reload.
                        CrowdBatch.onResourcesReloaded();
                    });
        } catch (Exception e) {
            // Без шейдера толпа рисуется обычным путём.
            shader = null;
            // Logs only the exception text, not its stack trace.
            AlviDor.LOGGER.warn("[толпа] программа не собралась, рисуем обычным путём: {}", e.toString());
        }
    }
}
