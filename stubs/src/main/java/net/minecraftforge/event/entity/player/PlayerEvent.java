// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity.player;

public class PlayerEvent {
    public PlayerEvent() {}
    public static class PlayerLoggedInEvent {
        public PlayerLoggedInEvent() {}
        public net.minecraft.world.entity.player.Player getEntity() { return null; }
    }
    public static class PlayerLoggedOutEvent {
        public PlayerLoggedOutEvent() {}
        public net.minecraft.world.entity.player.Player getEntity() { return null; }
    }
    public static class BreakSpeed {
        public BreakSpeed() {}
        public net.minecraft.world.entity.player.Player getEntity() { return null; }
        public float getNewSpeed() { return 0.0F; }
        public void setCanceled(boolean a0) {}
        public void setNewSpeed(float a0) {}
    }
    public static class LoadFromFile {
        public LoadFromFile() {}
        public java.lang.Object getEntity() { return null; }
    }
    public static class StartTracking {
        public StartTracking() {}
        public java.lang.Object getTarget() { return null; }
        public java.lang.Object getEntity() { return null; }
    }
    public static class PlayerRespawnEvent {
        public PlayerRespawnEvent() {}
        public net.minecraft.world.entity.LivingEntity getEntity() { return null; }
        public boolean isEndConquered() { return false; }
    }
    public static class PlayerChangedDimensionEvent {
        public PlayerChangedDimensionEvent() {}
        public net.minecraft.world.entity.player.Player getEntity() { return null; }
        public net.minecraft.resources.ResourceKey getFrom() { return null; }
        public net.minecraft.resources.ResourceKey getTo() { return null; }
    }
    public static class ItemCraftedEvent {
        public ItemCraftedEvent() {}
        public java.lang.Object getEntity() { return null; }
        public net.minecraft.world.item.ItemStack getCrafting() { return null; }
    }
    public static class ItemSmeltedEvent {
        public ItemSmeltedEvent() {}
        public java.lang.Object getEntity() { return null; }
        public net.minecraft.world.item.ItemStack getSmelting() { return null; }
    }
    public static class ItemPickupEvent {
        public ItemPickupEvent() {}
        public java.lang.Object getEntity() { return null; }
        public net.minecraft.world.item.ItemStack getStack() { return null; }
    }
    public static class PlayerChangeGameModeEvent {
        public PlayerChangeGameModeEvent() {}
        public java.lang.Object getNewGameMode() { return null; }
        public java.lang.Object getEntity() { return null; }
    }
    public static class Clone {
        public Clone() {}
        public Clone(net.minecraft.server.level.ServerPlayer a0, net.minecraft.server.level.ServerPlayer a1, boolean a2) {}
        public net.minecraft.world.entity.player.Player getOriginal() { return null; }
        public net.minecraft.world.entity.player.Player getEntity() { return null; }
    }
    public static class SaveToFile {
        public SaveToFile() {}
        public net.minecraft.world.entity.player.Player getEntity() { return null; }
    }
    public static class NameFormat {
        public NameFormat() {}
        public java.lang.Object getEntity() { return null; }
        public net.minecraft.network.chat.MutableComponent getDisplayname() { return null; }
        public void setDisplayname(net.minecraft.network.chat.MutableComponent a0) {}
    }
    public static class TabListNameFormat {
        public TabListNameFormat() {}
        public java.lang.Object getEntity() { return null; }
        public java.lang.Object getDisplayName() { return null; }
    }
}
