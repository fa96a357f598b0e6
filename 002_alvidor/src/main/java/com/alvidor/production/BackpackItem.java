/*
 * Backpack item that stacks to one and acts on use: on the server, sneak-use swaps the held
 * backpack with whatever is in the player's back slot, while plain use by a server player hands
 * the stack to Backpacks.open. The tooltip reads the stack's Items NBT into a list sized from the
 * type's rows and then prints the type's stats as percentages.
 */
package com.alvidor.production;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** A worn backpack. Its contents are stored in the stack's NBT ({@code Items} list);
 *  it stacks to 1. */
public class BackpackItem extends Item {
    public final BackpackType type;
    public BackpackItem(BackpackType type, Item.Properties props) {
        // Stack size is forced to 1 whatever the passed properties say.
        super(props.m_41487_(1));
        this.type = type;
    }

    /** Sneak-use swaps it into the back slot; plain use opens its contents. */
    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (player.m_6144_()) {
            if (!level.m_5776_()) {
                SimpleContainer back = BackSlot.container(player);
                ItemStack old = back.m_8020_(0);   // swap; don't clobber a worn backpack
                // A copy goes into the slot so the slot and the hand never share one stack
                // instance; the set also marks the slot settled, so stored data won't overwrite
                // it.
                back.m_6836_(0, stack.m_41777_());
                // Marking the container changed writes the new back item into the player's
                // persistentData.
                back.m_6596_();
                // The hand receives the previously worn item, or an empty stack if nothing was
                // worn.
                player.m_21008_(hand, old);
                player.m_5661_(
                        Component.m_237110_("alvidor.backpack.equipped", stack.m_41786_()), true);
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_11678_,
                        SoundSource.PLAYERS, 1.0f, 1.0f);
            }
            // Re-reads the hand, which on the server now holds the swapped-out item rather than
            // the original stack.
            return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.m_5776_());
        }
        if (player instanceof ServerPlayer sp) Backpacks.open(sp, stack);
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Lists the first five stored stacks, then a count of the rest.
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_("Items")) {
            // Slots are rows times 9, for example 27 for MEDIUM, so saved entries whose slot index
            // falls outside that range are not loaded.
            NonNullList<ItemStack> list = NonNullList.m_122780_(type.rows * 9, ItemStack.f_41583_);
            ContainerHelper.m_18980_(tag, list);
            int shown = 0, more = 0;
            for (ItemStack s : list) {
                if (s.m_41619_()) continue;
                if (shown < 5) {
                    tooltip.add(s.m_41786_().m_6881_().m_130946_(" ×" + s.m_41613_())
                            .m_130940_(ChatFormatting.WHITE));
                    shown++;
                } else more++;
            }
            if (more > 0)
                tooltip.add(Component.m_237110_("container.shulkerBox.more", more)
                        .m_130940_(ChatFormatting.ITALIC));
        }
        // For MEDIUM this shows 27 slots, carry 50, stealth 50, combat skill 5 and combat speed
        // 10, since 1 - 0.90 times 100 rounds to 10.
        tooltip.add(Component.m_237110_("alvidor.backpack.tip",
                type.rows * 9,
                Math.round((1f - type.carryMult) * 100),
                Math.round((1f - type.mods.stealth()) * 100),
                -type.mods.combatSkill(),
                Math.round((1f - type.mods.combatSpeed()) * 100)).m_130940_(ChatFormatting.GRAY));
    }

    /** Cannot be stored inside other container items. */
    @Override public boolean m_142095_() { return false; }
}
