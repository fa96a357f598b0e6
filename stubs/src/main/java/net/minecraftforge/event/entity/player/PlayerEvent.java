// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.event.entity.player;

/**
 * Player event types that the mod listens for. Each nested type here extends the bus's Event
 * directly, not PlayerEvent. A listener that takes PlayerEvent therefore gets none of them on this
 * bus, unlike Forge, where each extends PlayerEvent.
 */
public class PlayerEvent extends net.minecraftforge.eventbus.api.Event {
    public PlayerEvent() {}
    public static class PlayerLoggedInEvent extends net.minecraftforge.eventbus.api.Event {
        private net.minecraft.world.entity.player.Player player;
        public PlayerLoggedInEvent() {}
        /** A player logged in (posted by the host's join). */
        public PlayerLoggedInEvent(net.minecraft.world.entity.player.Player player) { this.player = player; }
        public net.minecraft.world.entity.player.Player getEntity() { return player; }
    }
    public static class PlayerLoggedOutEvent extends net.minecraftforge.eventbus.api.Event {
        private net.minecraft.world.entity.player.Player player;
        public PlayerLoggedOutEvent() {}
        /** A player logged out (posted by the player list's removal of the player). */
        public PlayerLoggedOutEvent(net.minecraft.world.entity.player.Player a0) { player = a0; }
        public net.minecraft.world.entity.player.Player getEntity() { return player; }
    }
    @net.minecraftforge.eventbus.api.Cancelable
    public static class BreakSpeed extends net.minecraftforge.eventbus.api.Event {
        private net.minecraft.world.entity.player.Player player;
        private float newSpeed;
        public BreakSpeed() {}
        public BreakSpeed(net.minecraft.world.entity.player.Player a0, float a1) { player = a0; newSpeed = a1; }
        public net.minecraft.world.entity.player.Player getEntity() { return player; }
        public float getNewSpeed() { return newSpeed; }
        public void setCanceled(boolean a0) { super.setCanceled(a0); }
        public void setNewSpeed(float a0) { newSpeed = a0; }
    }
    /** The player's saved data was read at its login (posted whether or not there was any). */
    public static class LoadFromFile extends net.minecraftforge.eventbus.api.Event {
        private net.minecraft.world.entity.player.Player player;
        private java.io.File playerDirectory;
        private String playerUUID;
        public LoadFromFile() {}
        public LoadFromFile(net.minecraft.world.entity.player.Player a0, java.io.File a1, String a2) { player = a0; playerDirectory = a1; playerUUID = a2; }
        public net.minecraft.world.entity.player.Player getEntity() { return player; }
        public java.io.File getPlayerDirectory() { return playerDirectory; }
        public String getPlayerUUID() { return playerUUID; }
    }
    /** Posted when a player starts tracking an entity: the player and the entity it now tracks. */
    public static class StartTracking extends net.minecraftforge.eventbus.api.Event {
        private final net.minecraft.world.entity.player.Player player;
        private final net.minecraft.world.entity.Entity target;
        public StartTracking() { this(null, null); }
        public StartTracking(net.minecraft.world.entity.player.Player player, net.minecraft.world.entity.Entity target) { this.player = player; this.target = target; }
        /**
         * getTarget and getEntity return Object in this stub, while Forge's return Entity and
         * Player, so callers here must cast.
         */
        public java.lang.Object getTarget() { return target; }
        public java.lang.Object getEntity() { return player; }
    }
    public static class PlayerRespawnEvent extends net.minecraftforge.eventbus.api.Event {
        private net.minecraft.world.entity.player.Player player;
        private boolean endConquered;
        public PlayerRespawnEvent() {}
        public PlayerRespawnEvent(net.minecraft.world.entity.player.Player player, boolean endConquered) { this.player = player; this.endConquered = endConquered; }
        /**
         * Declared as LivingEntity in this stub, while Forge's returns Player.
         */
        public net.minecraft.world.entity.LivingEntity getEntity() { return player; }
        public boolean isEndConquered() { return endConquered; }
    }
    /** Posted when a player has gone from one dimension into another: the player, the dimension left and the one entered. */
    public static class PlayerChangedDimensionEvent extends net.minecraftforge.eventbus.api.Event {
        private final net.minecraft.world.entity.player.Player player;
        private final net.minecraft.resources.ResourceKey from, to;
        public PlayerChangedDimensionEvent() { this(null, null, null); }
        public PlayerChangedDimensionEvent(net.minecraft.world.entity.player.Player player, net.minecraft.resources.ResourceKey from, net.minecraft.resources.ResourceKey to) { this.player = player; this.from = from; this.to = to; }
        public net.minecraft.world.entity.player.Player getEntity() { return player; }
        public net.minecraft.resources.ResourceKey getFrom() { return from; }
        public net.minecraft.resources.ResourceKey getTo() { return to; }
    }
    public static class ItemCraftedEvent extends net.minecraftforge.eventbus.api.Event {
        public ItemCraftedEvent() {}
        /**
         * Both getters always give null in this stub, while Forge's event gives the crafting
         * player and the crafted stack.
         */
        public java.lang.Object getEntity() { return null; }
        public net.minecraft.world.item.ItemStack getCrafting() { return null; }
    }
    public static class ItemSmeltedEvent extends net.minecraftforge.eventbus.api.Event {
        public ItemSmeltedEvent() {}
        /**
         * Both getters always give null in this stub, while Forge's event gives the player and the
         * smelted stack.
         */
        public java.lang.Object getEntity() { return null; }
        public net.minecraft.world.item.ItemStack getSmelting() { return null; }
    }
    public static class ItemPickupEvent extends net.minecraftforge.eventbus.api.Event {
        public ItemPickupEvent() {}
        /**
         * Both getters always give null in this stub, while Forge's event gives the player and the
         * picked-up stack.
         */
        public java.lang.Object getEntity() { return null; }
        public net.minecraft.world.item.ItemStack getStack() { return null; }
    }
    public static class PlayerChangeGameModeEvent extends net.minecraftforge.eventbus.api.Event {
        public PlayerChangeGameModeEvent() {}
        /**
         * Both getters always give null in this stub, while Forge's event gives the new game mode
         * and the player.
         */
        public java.lang.Object getNewGameMode() { return null; }
        public java.lang.Object getEntity() { return null; }
    }
    public static class Clone extends net.minecraftforge.eventbus.api.Event {
        public Clone() {}
        private net.minecraft.world.entity.player.Player player;
        private net.minecraft.world.entity.player.Player original;
        /** The new player made from the original one, after a death or the End's exit. */
        public Clone(net.minecraft.server.level.ServerPlayer a0, net.minecraft.server.level.ServerPlayer a1, boolean a2) { player = a0; original = a1; }
        /**
         * The constructor drops its third argument, which says whether the clone follows a death.
         * Forge keeps that value and reports it through isWasDeath, which this stub lacks.
         */
        public net.minecraft.world.entity.player.Player getOriginal() { return original; }
        public net.minecraft.world.entity.player.Player getEntity() { return player; }
    }
    /** The player's data is being saved. */
    public static class SaveToFile extends net.minecraftforge.eventbus.api.Event {
        private net.minecraft.world.entity.player.Player player;
        private java.io.File playerDirectory;
        private String playerUUID;
        public SaveToFile() {}
        public SaveToFile(net.minecraft.world.entity.player.Player a0, java.io.File a1, String a2) { player = a0; playerDirectory = a1; playerUUID = a2; }
        public net.minecraft.world.entity.player.Player getEntity() { return player; }
        public java.io.File getPlayerDirectory() { return playerDirectory; }
        public String getPlayerUUID() { return playerUUID; }
    }
    public static class NameFormat extends net.minecraftforge.eventbus.api.Event {
        public NameFormat() {}
        /**
         * Both getters give null and setDisplayname ignores its argument in this stub, while
         * Forge's event returns the player and stores the display name it is given.
         */
        public net.minecraft.world.entity.player.Player getEntity() { return null; }
        public net.minecraft.network.chat.Component getDisplayname() { return null; }
        public void setDisplayname(net.minecraft.network.chat.Component a0) {}
    }
    public static class TabListNameFormat extends net.minecraftforge.eventbus.api.Event {
        public TabListNameFormat() {}
        /**
         * Both getters give null and setDisplayName ignores its argument in this stub, while
         * Forge's event returns the player and stores the name it is given.
         */
        public net.minecraft.world.entity.player.Player getEntity() { return null; }
        public net.minecraft.network.chat.Component getDisplayName() { return null; }
        public void setDisplayName(net.minecraft.network.chat.Component a0) {}
    }
}
