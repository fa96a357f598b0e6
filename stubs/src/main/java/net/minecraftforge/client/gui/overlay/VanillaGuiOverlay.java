// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.gui.overlay;

public class VanillaGuiOverlay {
    public static net.minecraftforge.client.gui.overlay.NamedGuiOverlay CHAT_PANEL = null;
    public static net.minecraftforge.client.gui.overlay.NamedGuiOverlay CROSSHAIR = null;
    public static net.minecraft.world.level.block.BaseEntityBlock JUMP_BAR = null;
    public static net.minecraft.world.level.block.BaseEntityBlock EXPERIENCE_BAR = null;
    public static net.minecraft.world.level.block.BaseEntityBlock PLAYER_HEALTH = null;
    public static net.minecraft.world.level.block.BaseEntityBlock FOOD_LEVEL = null;
    public static net.minecraft.world.level.block.BaseEntityBlock ARMOR_LEVEL = null;
    public static net.minecraft.world.level.block.BaseEntityBlock POTION_ICONS = null;
    public static net.minecraft.world.level.block.BaseEntityBlock RECORD_OVERLAY = null;
    public static net.minecraft.world.level.block.BaseEntityBlock MOUNT_HEALTH = null;
    public static net.minecraft.world.level.block.BaseEntityBlock AIR_LEVEL = null;
    public static net.minecraft.world.level.block.BaseEntityBlock HOTBAR = null;
    public VanillaGuiOverlay() {}
}
