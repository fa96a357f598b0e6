/*
 * Defines a key item that does not stack and whose lock tier is fixed per instance. Its identity
 * is a UUID kept in the stack's tag under "KeyId": getKeyId reads it, and getOrCreateKeyId creates
 * it the first time it is needed.
 */
package com.alvidor.item;

import com.alvidor.lock.LockTier;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Door/lock key. Carries a "KeyId" UUID in its tag.
 */
public class KenshiKeyItem extends Item {

    private final LockTier tier;

    public KenshiKeyItem() {
        // The form with no arguments yields a key of the SIMPLE tier.
        this(LockTier.SIMPLE);
    }

    public KenshiKeyItem(LockTier tier) {
        super(new Properties().m_41487_(1));
        this.tier = tier;
    }

    public LockTier tier() {
        return tier;
    }

    @Nullable
    public static UUID getKeyId(ItemStack stack) {
        // Returns null when the stack has no tag or its tag lacks "KeyId", so callers can tell a
        // key that has no id yet.
        if (!stack.m_41782_() || !stack.m_41783_().m_128403_("KeyId")) return null;
        return stack.m_41783_().m_128342_("KeyId");
    }

    /** Fetch the key's ID, generating + persisting a fresh one if the stack doesn't have one yet. */
    public static UUID getOrCreateKeyId(ItemStack stack) {
        UUID existing = getKeyId(stack);
        if (existing != null) return existing;
        // The random id is written into the stack's tag, so later calls on the same stack return
        // this value instead of making a new one.
        UUID newId = UUID.randomUUID();
        stack.m_41784_().m_128362_("KeyId", newId);
        return newId;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                        List<Component> lines, TooltipFlag flag) {
        // The tier's label comes first, in gold, followed by one fixed hint line in dark gray.
        lines.add(Component.m_237115_(tier.labelKey()).m_130940_(ChatFormatting.GOLD));
        lines.add(Component.m_237115_("alvidor.tooltip.lock.place")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
