package com.alvidor.inventory;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds the menu types for the "alvidor" namespace. The RegistryObjects resolve only after
 * MENUS is registered on the mod event bus.
 */
public final class KenshiMenuTypes {
    private KenshiMenuTypes() {}

    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "alvidor");

    /**
     * IForgeMenuType.create uses the FriendlyByteBuf constructor, so the client builds the menu
     * from the data written when the menu is opened.
     */
    public static final RegistryObject<MenuType<RecruitEquipMenu>> RECRUIT_EQUIP =
            MENUS.register("recruit_equip",
                    () -> IForgeMenuType.create(RecruitEquipMenu::new));

    public static final RegistryObject<MenuType<ProstheticMenu>> PROSTHETIC =
            MENUS.register("prosthetic",
                    () -> IForgeMenuType.create(ProstheticMenu::new));
}
