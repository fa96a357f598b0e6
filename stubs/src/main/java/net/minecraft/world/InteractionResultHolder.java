// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world;

public class InteractionResultHolder<T> {
    private final InteractionResult result;
    private final T object;
    public InteractionResultHolder() { this(InteractionResult.PASS, null); }
    /** A use's result with what it leaves in the hand. */
    public InteractionResultHolder(InteractionResult a0, T a1) { result = a0; object = a1; }
    /** getResult */
    public InteractionResult m_19089_() { return result; }
    /** getObject */
    public T m_19095_() { return object; }
    /** fail */
    public static net.minecraft.world.InteractionResultHolder<net.minecraft.world.item.ItemStack> m_19100_(net.minecraft.world.item.ItemStack a0) { return new InteractionResultHolder<>(InteractionResult.FAIL, a0); }
    /** consume */
    public static net.minecraft.world.InteractionResultHolder<net.minecraft.world.item.ItemStack> m_19096_(net.minecraft.world.item.ItemStack a0) { return new InteractionResultHolder<>(InteractionResult.CONSUME, a0); }
    /** success */
    public static net.minecraft.world.InteractionResultHolder<net.minecraft.world.item.ItemStack> m_19090_(net.minecraft.world.item.ItemStack a0) { return new InteractionResultHolder<>(InteractionResult.SUCCESS, a0); }
    /** pass */
    public static net.minecraft.world.InteractionResultHolder<net.minecraft.world.item.ItemStack> m_19098_(net.minecraft.world.item.ItemStack a0) { return new InteractionResultHolder<>(InteractionResult.PASS, a0); }
    /** sidedSuccess: success on the client, consume on the server. */
    public static net.minecraft.world.InteractionResultHolder<net.minecraft.world.item.ItemStack> m_19092_(net.minecraft.world.item.ItemStack a0, boolean a1) { return new InteractionResultHolder<>(a1 ? InteractionResult.SUCCESS : InteractionResult.CONSUME, a0); }
}
