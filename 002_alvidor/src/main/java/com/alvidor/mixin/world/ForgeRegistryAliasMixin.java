package com.alvidor.mixin.world;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegistryManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Не даёт алиасу перекрыть имя, которое уже занято настоящей записью в активном реестре.
 */
@Mixin(value = ForgeRegistry.class, remap = false)
public class ForgeRegistryAliasMixin {

    private static final Logger LOG = LogManager.getLogger("AlviDor/Registry");

    /**
     * Перехватываем все вызовы addAlias(ResourceLocation from, ResourceLocation to).
     * Если старое имя (from) уже есть в активном реестре, то алиас не создаём.
     */
    @Inject(method = "addAlias", at = @At("HEAD"), cancellable = true)
    private void alvidor$skipAliasOverRealName(ResourceLocation src, ResourceLocation dst, CallbackInfo ci) {
        // Existence is checked in the ACTIVE registry with the same name, not in this instance. If
        // no such registry exists, the alias is added.
        ForgeRegistry<?> active = RegistryManager.ACTIVE.getRegistry(((ForgeRegistry) (Object) this).getRegistryName());
        if (active != null && active.getKeys().contains(src)) {
            LOG.warn("Устаревшая переадресация {} -> {} пропущена: имя занято настоящей записью", src, dst);
            // Cancelling makes addAlias return without registering anything for src.
            ci.cancel();
        }
    }
}
