package com.alvidor.client.layer;

import com.alvidor.client.KenshiRenderTypes;
import com.alvidor.factions.FactionId;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.ItemStack;

/** Tints a helmet by the wearer's faction colour. Leather helmets go through
 *  {@link LeatherArmor}; other helmets are drawn with their material texture, lightened
 *  towards the faction colour by {@link #MIX}. */
public final class FactionHelmetTint {

    private FactionHelmetTint() {}

    /** The material texture for a layer, on the vanilla path. */
    private static ResourceLocation tex(ItemStack stack, int layer) {
        // Cast assumes an ArmorItem. HiveArmorLayer checks this before calling.
        String mat = ((ArmorItem) stack.m_41720_()).m_40401_().m_6082_();
        return ArmorTexture.ofMaterial(mat, layer, false);
    }

    /** True for a leather helmet. */
    private static boolean isLeather(ItemStack stack) {
        return ((ArmorItem) stack.m_41720_()).m_40401_() == ArmorMaterials.LEATHER;
    }

    /** Depth of the faction tint (0 = untinted base, 1 = full faction colour). */
    private static final float MIX = 0.45F;

    public static void renderHead(ModelPart head, PoseStack pose, MultiBufferSource buffer, int packedLight,
                                  ItemStack helmetStack, FactionId faction) {
        // Leather takes a separate route, so MIX applies only to non-leather helmets.
        if (isLeather(helmetStack)) {
            LeatherArmor.renderPart(head, pose, buffer, packedLight, helmetStack, false, faction);
            return;
        }

        // faction must be non-null on this path.
        int cc = faction.leatherColor();
        float cr = ((cc >> 16) & 0xFF) / 255f, cg = ((cc >> 8) & 0xFF) / 255f, cb = (cc & 0xFF) / 255f;
        // shade = (1-MIX)+MIX*color maps each channel into [0.55, 1.0], tinting the helmet by
        // the faction colour without darkening it much.
        float r = 1f - MIX * (1f - cr), g = 1f - MIX * (1f - cg), b = 1f - MIX * (1f - cb);
        // Helmets always use layer 1 of the material texture.
        head.m_104306_(pose, buffer.m_6299_(KenshiRenderTypes.armorCutoutCull(tex(helmetStack, 1))),
                packedLight, OverlayTexture.f_118083_, r, g, b, 1f);
    }

}
