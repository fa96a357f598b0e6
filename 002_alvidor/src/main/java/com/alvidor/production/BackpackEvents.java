package com.alvidor.production;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Forge hooks for the worn backpack: dropping it on death, persisting the back slot
 * on logout and save, carrying it across player clones and syncing it to trackers.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BackpackEvents {
    private BackpackEvents() {}

    /** Syncs the worn backpack at the END phase of a server player's tick (not subscribed here). */
    public static void onPlayerTick(TickEvent.PlayerTickEvent e) {
        // Runs once per tick; the START phase is ignored.
        if (e.phase != TickEvent.Phase.END) return;
        if (e.player instanceof ServerPlayer sp) Backpacks.syncTick(sp);
    }

    /** Without keepInventory, the worn backpack drops where the player died. */
    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        // Only server players; mobs and client-side entities are skipped.
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // With keepInventory the back slot stays with the player.
        if (sp.m_9236_().m_46469_().m_46207_(GameRules.f_46133_)) return;
        // Taking empties the slot and its stored copy first, so the backpack exists only as the
        // drop.
        ItemStack s = BackSlot.take(sp);
        if (!s.m_41619_())
            event.getDrops().add(new ItemEntity(
                    sp.m_9236_(), sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), s));
    }

    /** Persist the back slot on logout. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A no-op for players whose back container was never created this session.
        BackSlot.flush(event.getEntity());
    }

    /** Persist the back slot when the player data is written to disk. */
    @SubscribeEvent
    public static void onSave(PlayerEvent.SaveToFile event) {
        BackSlot.flush(event.getEntity());
    }

    /** Copy the back slot's stored NBT from the original player to the clone. */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        BackSlot.flush(event.getOriginal());   // catch an in-session back-slot change before we copy
        CompoundTag o = event.getOriginal().getPersistentData();
        // Must equal BackSlot's private BACK_KEY. The copy keeps the clone from sharing the
        // original's tag.
        if (o.m_128441_("alvidor_back"))
            event.getEntity().getPersistentData().m_128365_("alvidor_back", o.m_128423_("alvidor_back").m_6426_());
        BackSlot.forget(event.getOriginal());   // drop the original player's container
    }

    /** Send worn-backpack sync when a client starts tracking. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Only server-side targets trigger a resend.
        if (event.getTarget() instanceof LivingEntity le
                && !le.m_9236_().m_5776_()) Backpacks.resend(le);
    }
}
