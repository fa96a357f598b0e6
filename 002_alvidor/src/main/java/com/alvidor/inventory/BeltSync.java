package com.alvidor.inventory;

import com.alvidor.network.BeltPacket;
import com.alvidor.network.KenshiPackets;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * The belt (inventory slots 0..8) is server-side state; other clients can't
 * see what's inside. This pushes the item type of every belt slot, plus the
 * selected slot, to tracking clients whenever it changes. Driven off a
 * content fingerprint per player to avoid spamming the channel each tick.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BeltSync {

    private static final String SENT = "alvidor_belt_sent";

    private BeltSync() {}

    /**
     * Server players only, at tick end. A packet goes out only when the fingerprint differs from
     * the one stored in the player's persistent data.
     */
    public static void onTick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer sp)) return;
        // roughly 4x/sec
        if (sp.f_19797_ % 5 != 2) return;
        int print = fingerprint(sp);
        CompoundTag data = sp.getPersistentData();
        // A missing key always sends, so removing it, as on login, forces the next push.
        if (data.m_128441_(SENT) && data.m_128451_(SENT) == print) return;
        data.m_128405_(SENT, print);
        // TRACKING_ENTITY reaches clients tracking this player, not the player's own client.
        KenshiPackets.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> sp), packet(sp));
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        // force a fresh push after login
        e.getEntity().getPersistentData().m_128473_(SENT);
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking e) {
        // a player coming into range needs the belt of anyone already there
        if (!(e.getTarget() instanceof ServerPlayer target)) return;
        if (!(e.getEntity() instanceof ServerPlayer viewer)) return;
        // Sent directly to the new viewer whatever the fingerprint is, because the periodic push
        // only reaches clients that were already tracking when the belt last changed.
        KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), packet(target));
    }

    /**
     * Combines the selected slot with each belt slot's item type. Empty counts as 0 and an item as
     * its registry id + 1, so the item with id 0 still differs from empty. Count and tag changes
     * never change the fingerprint.
     */
    private static int fingerprint(ServerPlayer sp) {
        Inventory inv = sp.m_150109_();
        int h = inv.f_35977_;
        for (int i = 0; i < Belt.SIZE; i++) {
            ItemStack s = inv.f_35974_.get(i);
            h = h * 31 + (s.m_41619_() ? 0 : (BuiltInRegistries.f_257033_.m_7447_(s.m_41720_()) + 1));
        }
        return h;
    }

    private static BeltPacket packet(ServerPlayer sp) {
        Inventory inv = sp.m_150109_();
        ItemStack[] items = new ItemStack[Belt.SIZE];
        for (int i = 0; i < Belt.SIZE; i++) {
            ItemStack s = inv.f_35974_.get(i);
            // count/tag are not sent -- only the item type
            items[i] = s.m_41619_() ? ItemStack.f_41583_ : new ItemStack(s.m_41720_());
        }
        return new BeltPacket(sp.m_19879_(), inv.f_35977_, items);
    }
}
