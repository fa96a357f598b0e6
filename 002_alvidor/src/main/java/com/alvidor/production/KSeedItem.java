package com.alvidor.production;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemNameBlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;

/** A seed item that places its crop and tells the player the crop's growing conditions at that spot. */
public class KSeedItem extends ItemNameBlockItem {
    private final KCrop crop;

    public KSeedItem(KCrop crop, KenshiCropBlock block) {
        super(block, new Item.Properties());
        this.crop = crop;
    }

    @Override public InteractionResult m_40576_(BlockPlaceContext ctx) {
        InteractionResult r = super.m_40576_(ctx);
        // Conditions are reported only when placement succeeds and a player is present. The
        // context can carry no player, so that case is skipped.
        if (r.m_19077_() && !ctx.m_43725_().m_5776_() && ctx.m_43723_() != null)
            ctx.m_43723_().m_5661_(crop.describe(ctx.m_43725_(), ctx.m_8083_()), true);
        return r;
    }

    @Override public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip, TooltipFlag flag) {
        // The text comes from a per-crop lang key, so every KCrop id needs a matching
        // alvidor.crop.likes entry.
        tip.add(Component.m_237115_("alvidor.crop.likes." + crop.id).m_130940_(ChatFormatting.GRAY));
    }
}
