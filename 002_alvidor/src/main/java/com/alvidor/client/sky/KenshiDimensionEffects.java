/*
 * Routes this dimension's sky, weather and cloud hooks to the mod's renderers, returning false
 * where vanilla should draw instead. renderSky tells VolumetricClouds whenever the custom sky did
 * not draw, whether because of fog or because KenshiSkyRenderer declined. The rain, rain-tick and
 * cloud hooks pass on their delegates' results unchanged.
 */
package com.alvidor.client.sky;

import com.alvidor.client.sky.cloud.VolumetricClouds;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.LightTexture;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

@OnlyIn(Dist.CLIENT)
public class KenshiDimensionEffects extends DimensionSpecialEffects.OverworldEffects {

    @Override
    public boolean renderSky(ClientLevel level, int ticks, float tickDelta, PoseStack poseStack,
                             Camera camera, Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
        // In fog the custom sky is skipped entirely, and false lets vanilla draw the sky.
        if (isFoggy) {
            VolumetricClouds.skipped();
            return false;
        }
        boolean ours = KenshiSkyRenderer.render(level, tickDelta, poseStack, camera, projectionMatrix);
        if (!ours) {
            // Vanilla draws the sky this frame; tell the volumetric clouds.
            VolumetricClouds.skipped();
        }
        return ours;
    }

    @Override
    public boolean renderSnowAndRain(ClientLevel level, int ticks, float tickDelta,
                                     LightTexture lightTexture, double camX, double camY, double camZ) {
        // The delegate's result is returned as is, so RainRenderer decides whether vanilla rain
        // and snow are drawn.
        return RainRenderer.render(level, ticks, tickDelta, camX, camY, camZ);
    }

    @Override
    public boolean tickRain(ClientLevel level, int ticks, Camera camera) {
        // The delegate's result decides whether vanilla's rain ticking also runs.
        return RainRenderer.tick(level, ticks, camera);
    }

    @Override
    public boolean renderClouds(ClientLevel level, int ticks, float tickDelta, PoseStack poseStack,
                                double camX, double camY, double camZ, Matrix4f projectionMatrix) {
        // Returning true suppresses vanilla's clouds once the sky shaders are ready.
        return SkyShaders.ready();
    }
}
