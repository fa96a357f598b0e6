/*
 * Registers the mod's four menu types under the "alvidor" namespace through one deferred register.
 * Each type is built with IForgeMenuType.create, so its client side is built from the menu
 * constructor that takes a window id, an inventory and a packet buffer. The RegistryObjects only
 * resolve once MENUS is registered on the mod event bus.
 */
package com.alvidor.inventory;

import com.alvidor.production.StationMenu;
import com.alvidor.war.muster.MusterMenu;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * All menu types registered by AlviDor.
 */
public final class KenshiMenuTypes {

    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "alvidor");

    /**
     * Resolves to the buffer constructor, which reads the mob's entity id and then an info line of
     * at most 64 characters.
     */
    public static final RegistryObject<MenuType<RecruitEquipMenu>> RECRUIT_EQUIP =
            MENUS.register("recruit_equip", () -> IForgeMenuType.create(RecruitEquipMenu::new));

    public static final RegistryObject<MenuType<StationMenu>> STATION =
            MENUS.register("station", () -> IForgeMenuType.create(StationMenu::new));

    /**
     * The buffer constructor reads only the body's entity id.
     */
    public static final RegistryObject<MenuType<PlayerBodyMenu>> PLAYER_BODY =
            MENUS.register("player_body", () -> IForgeMenuType.create(PlayerBodyMenu::new));

    /**
     * The registry id is "campaign_muster", not the field name.
     */
    public static final RegistryObject<MenuType<MusterMenu>> MUSTER =
            MENUS.register("campaign_muster", () -> IForgeMenuType.create(MusterMenu::new));

    private KenshiMenuTypes() {}
}
