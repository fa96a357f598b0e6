// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.client.gui.overlay;

/** The game's own HUD overlays the mod names, in the order Forge's gui draws them. */
public enum VanillaGuiOverlay {
    HOTBAR("hotbar"), CROSSHAIR("crosshair"), PLAYER_HEALTH("player_health"), ARMOR_LEVEL("armor_level"),
    FOOD_LEVEL("food_level"), AIR_LEVEL("air_level"), MOUNT_HEALTH("mount_health"), JUMP_BAR("jump_bar"),
    EXPERIENCE_BAR("experience_bar"), POTION_ICONS("potion_icons"), RECORD_OVERLAY("record_overlay"), CHAT_PANEL("chat_panel");
    private final NamedGuiOverlay type;
    VanillaGuiOverlay(String id) { type = new NamedGuiOverlay(new net.minecraft.resources.ResourceLocation("minecraft", id), (g, gg, pt, w, h) -> {}); }
    public net.minecraft.resources.ResourceLocation id() { return type.id(); }
    public NamedGuiOverlay type() { return type; }
}
