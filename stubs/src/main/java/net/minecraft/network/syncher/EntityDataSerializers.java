// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.network.syncher;

/**
 * Each serializer is null in this stub, unlike Minecraft, where each field holds a working
 * serializer that writes and reads that type of synced entity value.
 */
public class EntityDataSerializers {
    public static net.minecraft.network.syncher.EntityDataSerializer<java.lang.Integer> f_135028_ = null;
    public static net.minecraft.network.syncher.EntityDataSerializer<java.lang.Float> f_135029_ = null;
    public static net.minecraft.network.syncher.EntityDataSerializer<java.lang.String> f_135030_ = null;
    public static net.minecraft.network.syncher.EntityDataSerializer<java.lang.Boolean> f_135035_ = null;
    public static net.minecraft.network.syncher.EntityDataSerializer<net.minecraft.nbt.CompoundTag> f_135042_ = null;
    public static net.minecraft.network.syncher.EntityDataSerializer<java.lang.Byte> f_135027_ = null;
    public static net.minecraft.network.syncher.EntityDataSerializer<net.minecraft.core.BlockPos> f_135038_ = null;
    public static net.minecraft.network.syncher.EntityDataSerializer<java.util.Optional<java.util.UUID>> f_135041_ = null;
    public static net.minecraft.network.syncher.EntityDataSerializer<java.util.Optional<net.minecraft.network.chat.Component>> f_135032_ = null;
    public static net.minecraft.network.syncher.EntityDataSerializer<net.minecraft.world.item.ItemStack> f_135033_ = null;
    public static net.minecraft.network.syncher.EntityDataSerializer<net.minecraft.network.chat.Component> f_135031_ = null;
    public EntityDataSerializers() {}
}
