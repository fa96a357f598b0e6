package com.alvidor.client.menu;

import com.alvidor.AlviDor;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.renderer.PanoramaRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/**
 * Panorama custom du menu principal : six faces {@code panorama_0..5.png}
 * dans {@code <minecraft_dir>/alvidor/panorama/}. S'il y a les six -
 * rendu custom, sinon - panorama vanilla du titre. Rendu via un
 * {@link PanoramaRenderer}.
 */
@OnlyIn(Dist.CLIENT)
public final class MenuPanorama {

    private MenuPanorama() {}

    /** R&#233;pertoire des faces (rempli par {@link PanoramaShooter}). */
    public static Path dir() {
        return Minecraft.m_91087_().f_91069_.toPath()
                .resolve("alvidor").resolve("panorama");
    }

    private static final ResourceLocation BASE =
            new ResourceLocation("alvidor", "textures/gui/panorama/custom");

    /**
     * The CubeMap is built once and kept across invalidations; later resolutions only re-register
     * the six textures under the same names.
     */
    private static net.minecraft.client.renderer.CubeMap custom;
    private static PanoramaRenderer renderer;

    /** Force la re-r&#233;solution (apr&#232;s une nouvelle s&#233;rie de shots ou un reset). */
    public static void invalidate() {
        // Only the renderer is dropped. The face files are read again on the next render().
        renderer = null;
    }

    /**
     * Dessine le panorama (custom si complet, vanilla sinon). Les faces PNG
     * sont charg&#233;es au premier rendu apr&#232;s une invalidation.
     */
    public static void render(float partialTick, float alpha) {
        // Files are read only on the first frame after invalidate(); every later frame reuses the
        // same renderer.
        if (renderer == null) renderer = new PanoramaRenderer(resolve());
        renderer.m_110003_(partialTick, alpha);
    }

    private static net.minecraft.client.renderer.CubeMap resolve() {
        Path d = dir();
        // All six faces must exist. A single missing file gives the vanilla panorama, never a
        // partial cube.
        for (int i = 0; i < 6; i++) {
            if (!java.nio.file.Files.isRegularFile(d.resolve("panorama_" + i + ".png")))
                return TitleScreen.f_96716_;
        }
        try {
            // chaque face devient une texture dynamique BASE_i.png, que le
            // CubeMap(BASE) retrouve ensuite par son nom
            TextureManager tm = Minecraft.m_91087_().m_91097_();
            for (int i = 0; i < 6; i++) {
                NativeImage img;
                try (java.io.InputStream in = java.nio.file.Files.newInputStream(
                        d.resolve("panorama_" + i + ".png"))) {
                    img = NativeImage.m_85058_(in);
                }
                // Registered as custom_0.png through custom_5.png, the names the CubeMap built
                // from BASE looks up.
                DynamicTexture tex = new DynamicTexture(img);
                tm.m_118495_(new ResourceLocation(BASE.m_135827_(),
                        BASE.m_135815_() + "_" + i + ".png"), tex);
                // filtrage lin&#233;aire + clamp aux bords : pas de coutures entre faces
                tex.m_117960_(true, false);
                // The texture is bound first because _texParameter acts on the currently bound 2D
                // texture.
                tex.m_117966_();
                com.mojang.blaze3d.platform.GlStateManager._texParameter(
                        GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S,
                        GL13.GL_CLAMP_TO_EDGE);
                com.mojang.blaze3d.platform.GlStateManager._texParameter(
                        GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T,
                        GL13.GL_CLAMP_TO_EDGE);
            }
            // Built only once. Faces registered again later are found under the same names.
            if (custom == null) {
                custom = new net.minecraft.client.renderer.CubeMap(BASE);
            }
            return custom;
        } catch (java.io.IOException | RuntimeException ex) {
            // une face illisible ne casse pas le menu : panorama vanilla
            AlviDor.LOGGER.warn(
                    "[panorama] \u0441\u0432\u043e\u044f \u043e\u0431\u043b\u043e\u0436\u043a\u0430 \u043d\u0435 \u0447\u0438\u0442\u0430\u0435\u0442\u0441\u044f, \u0431\u0435\u0440\u0443 \u043e\u0431\u044b\u0447\u043d\u0443\u044e: {}", ex.toString());
            return TitleScreen.f_96716_;
        }
    }
}
