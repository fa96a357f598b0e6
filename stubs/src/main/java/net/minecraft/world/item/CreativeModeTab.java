// Stand-in for Minecraft's CreativeModeTab (host class; no registry serves Minecraft): a creative tab, a registry entry.
package net.minecraft.world.item;

public class CreativeModeTab {
    /* members written from the mod's callers */
    public static class Output {
        public Output() {}
        public void m_246326_(net.minecraft.world.level.ItemLike a0) {}
    }
    public interface DisplayItemsGenerator {
        void accept(java.lang.Object a0, net.minecraft.world.item.CreativeModeTab.Output a1);
    }
    /* end of members written from callers */
    /** A new tab builder. */
    public static net.minecraft.world.item.CreativeModeTab.Builder builder() { return new Builder(); }
    /** A tab's settings; each setter returns the builder. */
    public static class Builder {
        public net.minecraft.world.item.CreativeModeTab.Builder m_257941_(net.minecraft.network.chat.Component a0) { return this; }
        public net.minecraft.world.item.CreativeModeTab.Builder m_257737_(java.util.function.Supplier<net.minecraft.world.item.ItemStack> a0) { return this; }
        public net.minecraft.world.item.CreativeModeTab.Builder m_257501_(net.minecraft.world.item.CreativeModeTab.DisplayItemsGenerator a0) { return this; }
        public net.minecraft.world.item.CreativeModeTab m_257652_() { return new CreativeModeTab(); }
    }
}
