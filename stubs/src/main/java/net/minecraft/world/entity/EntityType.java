// Stand-in for Minecraft's EntityType (host class; no registry serves Minecraft): an entity kind, a registry entry.
package net.minecraft.world.entity;

public class EntityType<T extends net.minecraft.world.entity.Entity> {
    /* members written from the mod's callers */
    /** getDescription: the description id as a component. */
    public net.minecraft.network.chat.Component m_20676_() { return net.minecraft.network.chat.Component.m_237115_(m_20675_()); }
    /** getDescriptionId: entity.<namespace>.<path> of its registry id. */
    public java.lang.String m_20675_() { net.minecraft.resources.ResourceLocation id = m_20613_(this); return id == null ? "entity." + this : "entity." + id.m_135827_() + "." + id.m_135815_(); }
    /** toShortString: the path of its registry id. */
    public java.lang.String m_147048_() { net.minecraft.resources.ResourceLocation id = m_20613_(this); return id == null ? toString() : id.m_135815_(); }
    /** Makes the entity that a tag names by its id, loads it from the tag and hands it to {@code a2} (null for an unknown id). */
    public static net.minecraft.world.entity.Entity m_20645_(net.minecraft.nbt.CompoundTag a0, net.minecraft.world.level.Level a1, java.util.function.Function<net.minecraft.world.entity.Entity, net.minecraft.world.entity.Entity> a2) { return m_20642_(a0, a1).map(a2).orElse(null); }
    /** The kind registered under that id. */
    public static java.util.Optional<net.minecraft.world.entity.EntityType<?>> m_20632_(java.lang.String a0) { net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.m_135820_(a0); return java.util.Optional.ofNullable(id == null ? null : net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getValue(id)); }
    /** create(tag, level): a new entity of the kind the tag's "id" names, loaded from the tag (m_20258_). */
    public static java.util.Optional<net.minecraft.world.entity.Entity> m_20642_(net.minecraft.nbt.CompoundTag a0, net.minecraft.world.level.Level a1) {
        return m_20632_(a0.m_128461_("id")).map(t -> (net.minecraft.world.entity.Entity) t.m_20615_(a1)).map(e -> { e.m_20258_(a0); return e; });
    }
    public static net.minecraft.world.entity.Entity loadEntityRecursive(net.minecraft.nbt.CompoundTag a0, net.minecraft.world.level.Level a1, java.util.function.Function<net.minecraft.world.entity.Entity, net.minecraft.world.entity.Entity> a2) { return m_20645_(a0, a1, a2); }

    /** getKey: the id it is registered under. */
    public static net.minecraft.resources.ResourceLocation m_20613_(net.minecraft.world.entity.EntityType<?> a0) { return net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(a0); }
    /** Spawns one of this kind standing at the block (spawn): made, placed at the block's centre facing a random way, its spawn finished, the stack's EntityTag loaded over it, put into the level. */
    public net.minecraft.world.entity.Entity m_20592_(net.minecraft.server.level.ServerLevel a0, net.minecraft.world.item.ItemStack a1, net.minecraft.world.entity.player.Player a2, net.minecraft.core.BlockPos a3, net.minecraft.world.entity.MobSpawnType a4, boolean a5, boolean a6) {
        T e = m_20615_(a0);
        if (e == null) return null;
        e.m_7678_(a3.m_123341_() + 0.5, a3.m_123342_(), a3.m_123343_() + 0.5, a0.m_213780_().m_188501_() * 360.0F, 0.0F);
        if (e instanceof net.minecraft.world.entity.Mob m) m.m_6518_(a0, a0.m_6436_(a3), a4, null, null);
        net.minecraft.nbt.CompoundTag tag = a1 == null ? null : a1.m_41783_();
        if (tag != null && tag.m_128441_("EntityTag")) { // the stack's entity data over the entity's own, its UUID kept
            java.util.UUID id = e.m_20148_();
            e.m_20258_(e.m_20240_(new net.minecraft.nbt.CompoundTag()).m_128391_(tag.m_128469_("EntityTag")));
            e.m_20084_(id);
        }
        a0.m_7967_(e);
        return e;
    }
    /* end of members written from callers */
    // The host's entity kinds, each named after its field.
    public static net.minecraft.world.entity.EntityType<net.minecraft.world.entity.player.Player> f_20532_ = named(new EntityType<>(), "f_20532_");
    public static net.minecraft.world.entity.EntityType<net.minecraft.world.entity.item.ItemEntity> f_20461_ = named(new EntityType<>(), "f_20461_");
    public static net.minecraft.world.entity.EntityType<net.minecraft.world.entity.item.FallingBlockEntity> f_20450_ = named(new EntityType<>(), "f_20450_");
    public static net.minecraft.world.entity.EntityType<net.minecraft.world.entity.Marker> f_147036_ = named(new EntityType<>(net.minecraft.world.entity.Marker::new, net.minecraft.world.entity.MobCategory.MISC), "f_147036_");
    public static net.minecraft.world.entity.EntityType<net.minecraft.world.entity.animal.horse.Horse> f_20457_ = named(new EntityType<>(net.minecraft.world.entity.animal.horse.Horse::new, net.minecraft.world.entity.MobCategory.CREATURE, 1.3964844F, 1.6F), "f_20457_");
    public static net.minecraft.world.entity.EntityType<net.minecraft.world.entity.animal.Cat> f_20553_ = named(new EntityType<>(net.minecraft.world.entity.animal.Cat::new, net.minecraft.world.entity.MobCategory.CREATURE), "f_20553_");
    public static net.minecraft.world.entity.EntityType f_20509_ = named(new EntityType<>(), "f_20509_");
    public static net.minecraft.world.entity.EntityType<net.minecraft.world.entity.projectile.FireworkRocketEntity> f_20451_ = named(new EntityType<>(), "f_20451_");
    public static net.minecraft.world.entity.EntityType<net.minecraft.world.entity.projectile.Arrow> f_20548_ = named(new EntityType<>(), "f_20548_");
    public static net.minecraft.world.entity.EntityType<net.minecraft.world.entity.LightningBolt> f_20465_ = named(new EntityType<>(net.minecraft.world.entity.LightningBolt::new, net.minecraft.world.entity.MobCategory.MISC), "f_20465_");
    public static net.minecraft.world.entity.EntityType<net.minecraft.world.entity.monster.Husk> f_20458_ = named(new EntityType<>(net.minecraft.world.entity.monster.Husk::new, net.minecraft.world.entity.MobCategory.MONSTER), "f_20458_");
    public static net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.animal.horse.AbstractHorse> f_20560_ = named(new EntityType<>(net.minecraft.world.entity.animal.horse.AbstractChestedHorse::new, net.minecraft.world.entity.MobCategory.CREATURE, 1.3964844F, 1.5F), "f_20560_");
    public static net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.animal.horse.AbstractHorse> f_20503_ = named(new EntityType<>(net.minecraft.world.entity.animal.horse.AbstractChestedHorse::new, net.minecraft.world.entity.MobCategory.CREATURE, 1.3964844F, 1.6F), "f_20503_");
    public static net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.animal.horse.AbstractHorse> f_20525_ = named(new EntityType<>(), "f_20525_");
    public static net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.animal.horse.AbstractHorse> f_20502_ = named(new EntityType<>(), "f_20502_");
    public static net.minecraft.world.entity.EntityType<net.minecraft.world.entity.animal.Pig> f_20510_ = named(new EntityType<>(net.minecraft.world.entity.animal.Pig::new, net.minecraft.world.entity.MobCategory.CREATURE), "f_20510_");
    public static net.minecraft.world.entity.EntityType<net.minecraft.world.entity.animal.Cow> f_20557_ = named(new EntityType<>(net.minecraft.world.entity.animal.Cow::new, net.minecraft.world.entity.MobCategory.CREATURE), "f_20557_");
    public static java.lang.Object f_20529_ = named(new EntityType<>(), "f_20529_");
    public static net.minecraft.world.entity.EntityType<net.minecraft.world.entity.item.PrimedTnt> f_20515_ = named(new EntityType<>(), "f_20515_");
    private String standInName;

    private static <K extends EntityType<?>> K named(K type, String name) {
        ((EntityType<?>) type).standInName = name;
        return type;
    }

    /** A new entity of this kind in the level, made by the kind's factory (null for a kind without one). */
    public T m_20615_(net.minecraft.world.level.Level a0) { return factory == null ? null : factory.create(this, a0); }

    @Override
    public String toString() {
        net.minecraft.resources.ResourceLocation id = m_20613_(this); // the path of its registry id, as the mod's kinds are named when built
        return id != null ? id.m_135815_() : standInName != null ? standInName : "EntityType";
    }
    public static class Builder<T extends net.minecraft.world.entity.Entity> {
        private final net.minecraft.world.entity.EntityType.EntityFactory<T> factory;
        private final net.minecraft.world.entity.MobCategory category;
        private float width = 0.6F, height = 1.8F; // a player's size unless sized
        private Builder(net.minecraft.world.entity.EntityType.EntityFactory<T> factory, net.minecraft.world.entity.MobCategory category) {
            this.factory = factory;
            this.category = category;
        }
        public static <T extends net.minecraft.world.entity.Entity> net.minecraft.world.entity.EntityType.Builder<T> m_20704_(net.minecraft.world.entity.EntityType.EntityFactory<T> a0, net.minecraft.world.entity.MobCategory a1) { return new Builder<>(a0, a1); }
        /** sized: the width and height of the kind's entities. */
        public net.minecraft.world.entity.EntityType.Builder<T> m_20699_(float a0, float a1) { width = a0; height = a1; return this; }
        public net.minecraft.world.entity.EntityType.Builder<T> m_20702_(int a0) { return this; }
        public net.minecraft.world.entity.EntityType<T> m_20712_(java.lang.String a0) { return named(new EntityType<>(factory, category, width, height), a0); }
    }
    @FunctionalInterface
    public interface EntityFactory<T extends net.minecraft.world.entity.Entity> {
        T create(net.minecraft.world.entity.EntityType<T> type, net.minecraft.world.level.Level level);
    }
    private net.minecraft.world.entity.EntityType.EntityFactory<T> factory;
    private net.minecraft.world.entity.MobCategory category;
    public EntityType() {}
    /** A kind made by EntityType.Builder: its factory and category. */
    public EntityType(net.minecraft.world.entity.EntityType.EntityFactory<T> factory, net.minecraft.world.entity.MobCategory category) {
        this.factory = factory;
        this.category = category;
    }
    /** A host kind of its own size (the host's horse is 1.3964844 wide, 1.6 high). */
    private EntityType(net.minecraft.world.entity.EntityType.EntityFactory<T> factory, net.minecraft.world.entity.MobCategory category, float width, float height) {
        this(factory, category);
        this.dimensions = net.minecraft.world.entity.EntityDimensions.m_20395_(width, height);
    }
    // The size of its entities (a player's unless the kind is given another).
    private net.minecraft.world.entity.EntityDimensions dimensions = net.minecraft.world.entity.EntityDimensions.m_20395_(0.6F, 1.8F);
    /** getDimensions: the size of its entities. */
    public net.minecraft.world.entity.EntityDimensions m_20680_() { return dimensions; }
    /** is(tag): the entity type is in the tag the data packs list. */
    public boolean m_204039_(net.minecraft.tags.TagKey<net.minecraft.world.entity.EntityType<?>> a0) { return a0 != null && a0.contains(net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(this)); }
    /** getHeight: its entities' height. */
    public float m_20679_() { return dimensions.f_20378_; }
    public java.lang.String toShortString() { return ""; }
}
