/*
 * Forwards every Container call to the wrapped container except m_6542_, which answers true for
 * any player without consulting it.
 */
package com.alvidor.territory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** {@link Container} decorator that forwards everything to another container, except that it stays
 * usable for any player regardless of distance. */
public final class RemoteContainerProxy implements Container {
    /**
     * Held by reference, so every read and write lands in the wrapped container and is seen by
     * anything else using it; a null argument fails on the first forwarded call.
     */
    private final Container real;

    public RemoteContainerProxy(Container real) {
        this.real = real;
    }

    @Override public int m_6643_() { return real.m_6643_(); }
    @Override public boolean m_7983_() { return real.m_7983_(); }
    @Override public ItemStack m_8020_(int slot) { return real.m_8020_(slot); }
    @Override public ItemStack m_7407_(int slot, int amount) { return real.m_7407_(slot, amount); }
    @Override public ItemStack m_8016_(int slot) { return real.m_8016_(slot); }
    @Override public void m_6836_(int slot, ItemStack stack) { real.m_6836_(slot, stack); }
    @Override public void m_6596_() { real.m_6596_(); }

    /**
     * Whatever player check the wrapped container performs is skipped.
     */
    @Override public boolean m_6542_(Player player) { return true; }

    @Override public void m_6211_() { real.m_6211_(); }
    @Override public int m_6893_() { return real.m_6893_(); }
    @Override public void m_5856_(Player player) { real.m_5856_(player); }
    @Override public void m_5785_(Player player) { real.m_5785_(player); }
    @Override public boolean m_7013_(int slot, ItemStack stack) { return real.m_7013_(slot, stack); }

    @Override
    public boolean m_271862_(Container container, int slot, ItemStack stack) {
        // Passed through with the same container argument, so the wrapped container decides as it
        // would if called directly.
        return real.m_271862_(container, slot, stack);
    }
}
