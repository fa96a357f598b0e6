// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses; used, armour goes on in its slot.
package net.minecraft.world.item;

public class ArmorItem extends net.minecraft.world.item.Item {
    // An armour piece is its material and the slot kind it is worn in.
    private final net.minecraft.world.item.ArmorMaterial material;
    private final net.minecraft.world.item.ArmorItem.Type type;
    public ArmorItem(net.minecraft.world.item.ArmorMaterial a0, net.minecraft.world.item.ArmorItem.Type a1, net.minecraft.world.item.Item.Properties a2) { super(a2.defaultDurability(a0.m_266425_(a1))); material = a0; type = a1; }
    /** getMaterial */
    public net.minecraft.world.item.ArmorMaterial m_40401_() { return material; }
    /** getDefense: the material's defence for this kind. */
    public int m_40404_() { return material.m_7366_(type); }
    /** getEquipmentSlot: the slot this kind is worn in. */
    public net.minecraft.world.entity.EquipmentSlot m_40402_() {
        return switch (type) {
            case HELMET -> net.minecraft.world.entity.EquipmentSlot.HEAD;
            case CHESTPLATE -> net.minecraft.world.entity.EquipmentSlot.CHEST;
            case LEGGINGS -> net.minecraft.world.entity.EquipmentSlot.LEGS;
            case BOOTS -> net.minecraft.world.entity.EquipmentSlot.FEET;
        };
    }
    /**
     * use: the armour goes on in its slot and what was worn there comes into the hand (an empty hand if nothing was);
     * armour the same as what is worn stays in the hand.
     */
    public net.minecraft.world.InteractionResultHolder<net.minecraft.world.item.ItemStack> m_7203_(net.minecraft.world.level.Level a0, net.minecraft.world.entity.player.Player a1, net.minecraft.world.InteractionHand a2) {
        net.minecraft.world.item.ItemStack stack = a1.m_21120_(a2);
        net.minecraft.world.entity.EquipmentSlot slot = m_40402_();
        net.minecraft.world.item.ItemStack worn = a1.m_6844_(slot);
        if (net.minecraft.world.item.ItemStack.m_41728_(stack, worn)) return net.minecraft.world.InteractionResultHolder.m_19100_(stack);
        net.minecraft.world.item.ItemStack back = worn.m_41619_() ? net.minecraft.world.item.ItemStack.f_41583_ : worn.m_41777_();
        a1.m_8061_(slot, stack.m_41777_());
        a1.m_21008_(a2, back);
        return net.minecraft.world.InteractionResultHolder.m_19092_(back, a0.m_5776_());
    }
    /** getType */
    public net.minecraft.world.item.ArmorItem.Type m_266204_() { return type; }
    public void m_7373_(net.minecraft.world.item.ItemStack a0, net.minecraft.world.level.Level a1, java.util.List<net.minecraft.network.chat.Component> a2, net.minecraft.world.item.TooltipFlag a3) {}
    /** getToughness: the material's. */
    public float m_40405_() { return material.m_6651_(); }
    public static enum Type {
        CHESTPLATE, HELMET, LEGGINGS, BOOTS;
    }
}
