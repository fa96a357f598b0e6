/*
 * Spawn egg for SKELETON_MK2 that writes its fixed head into the stack's EntityTag before each
 * use, whether aimed at a block or the air. It then lets the standard spawn egg behaviour run with
 * that tag in place.
 */
package com.alvidor.item;

import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.SkeletonHead;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeSpawnEggItem;

/** Spawn-ei voor een skelet met een vaste kop.
 *  Zet KenshiSkeletonHead in EntityTag vóór de spawn zodat de entity de juiste kop krijgt. */
public class SkeletonHeadEggItem extends ForgeSpawnEggItem {

    private final SkeletonHead head;

    public SkeletonHeadEggItem(SkeletonHead head, int backColor, int dotColor, Item.Properties props) {
        super(KenshiEntities.SKELETON_MK2, backColor, dotColor, props);
        this.head = head;
    }

    private void tag(ItemStack stack) {
        // Stores the enum ordinal as a byte, so reordering the SkeletonHead constants changes what
        // existing eggs spawn. Rewriting the same key on every use keeps the tag current.
        stack.m_41698_("EntityTag").m_128344_("KenshiSkeletonHead", (byte) head.ordinal());
    }

    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        // Tagging must come before super, which performs the spawn and reads the tag.
        tag(ctx.m_43722_());
        return super.m_6225_(ctx);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        tag(player.m_21120_(hand));
        return super.m_7203_(level, player, hand);
    }
}
