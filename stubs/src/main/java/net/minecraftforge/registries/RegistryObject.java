// Stand-in for Forge's RegistryObject (host class; no registry serves Forge): a handle to an entry, filled once its registry is.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {

    private final ResourceLocation name;
    private final ResourceKey<? extends Registry<?>> registryKey;
    private volatile T value;

    RegistryObject(ResourceLocation name, ResourceKey<? extends Registry<?>> registryKey) {
        this.name = name;
        this.registryKey = registryKey;
    }

    /** The entry; throws when its registry has not been filled yet. */
    @Override
    public T get() {
        T v = lookup();
        if (v == null) throw new NullPointerException("Registry Object not present: " + name);
        return v;
    }

    public boolean isPresent() {
        return lookup() != null;
    }

    public ResourceLocation getId() {
        return name;
    }

    @SuppressWarnings("unchecked")
    public ResourceKey<T> getKey() {
        return ResourceKey.m_135785_((ResourceKey<? extends Registry<T>>) registryKey, name);
    }

    @SuppressWarnings("unchecked")
    private T lookup() {
        T v = value;
        if (v == null) {
            ForgeRegistry<?> reg = RegistryManager.ACTIVE.getRegistry(registryKey.m_135782_());
            if (reg != null && reg.containsKey(name)) value = v = (T) reg.getValue(name);
        }
        return v;
    }

    @Override
    public String toString() {
        return "RegistryObject[" + name + "]";
    }

    /** A handle already holding its entry: a host entry that no DeferredRegister of the mod fills. */
    public static <T> RegistryObject<T> held(ResourceLocation name, T value) {
        RegistryObject<T> o = new RegistryObject<>(name, null);
        o.value = value;
        return o;
    }
    /* members written from the mod's callers */
    public net.minecraft.world.inventory.Slot get(int a0) { return null; }
    public net.minecraft.client.resources.model.BakedModel get(net.minecraft.client.resources.model.ModelResourceLocation a0) { return null; }
    public net.minecraft.client.resources.model.BakedModel get(java.lang.Object a0) { return null; }
    public void set(int a0, net.minecraft.world.inventory.Slot a1) {}
    public void put(net.minecraft.client.resources.model.ModelResourceLocation a0, net.minecraftforge.client.model.BakedModelWrapper a1) {}
    public boolean containsKey(java.lang.Object a0) { return false; }
    /* end of members written from callers */
}
