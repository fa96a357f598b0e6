/*
 * Lists raw materials, each with a registry id and base trade price. item() resolves a constant to
 * its registered item, food() gives edible ones their props, and byId maps a stored id string back
 * to a constant.
 */
package com.alvidor.production;

import com.alvidor.item.KenshiItems;

import net.minecraft.world.item.Item;

/** Raw materials and components, each with its registry id and base trade price. */
public enum KMaterial {
    BUILDING_MATERIALS("building_materials", 3), IRON_PLATES("iron_plates", 18),
    STEEL_BARS("steel_bars", 40), COPPER_ALLOY("copper_alloy", 40),
    ANIMAL_SKIN("animal_skin", 2), HEMP("hemp", 1), FABRIC("fabric", 4),
    CHAINMAIL_SHEET("chainmail_sheet", 90), ARMOUR_PLATING("armour_plating", 90),
    ELECTRICAL_COMPONENTS("electrical_components", 90), ROBOTICS_COMPONENTS("robotics_components", 260),
    FUEL("fuel", 4),
    GREENFRUIT("greenfruit", 2), RICEWEED("riceweed", 1), HASHISH("hashish", 10),
    RUM("rum", 6), SAKE("sake", 7),
    FLOUR("flour", 3),
    ANIMAL_CLAW("animal_claw", 12), ANIMAL_TEETH("animal_teeth", 10),
    LEVIATHAN_PEARL("leviathan_pearl", 400), MEGACRAB_GANGLION("megacrab_ganglion", 250),
    CPU_UNIT("cpu_unit", 400), DAMAGED_CPU("damaged_cpu", 40),
    POWER_CORE("power_core", 200), AI_CORE("ai_core", 1000),
    CORPSE("corpse", 0), ROBOT_WRECK("robot_wreck", 0),
    CROSSBOW_PARTS("crossbow_parts", 60), SPRING_STEEL("spring_steel", 55), SPEAR_TIP("spear_tip", 25);

    public final String id;
    public final int price;

    KMaterial(String id, int price) { this.id = id; this.price = price; }

    /**
     * Looks this constant up in KenshiItems.MATERIALS and unwraps the entry, so that map needs an
     * entry for every constant.
     */
    public Item item() { return KenshiItems.MATERIALS.get(this).get(); }

    /** Food/drink properties for the edible materials, or null for the rest. */
    public KFood.Props food() {
        // Only GREENFRUIT, SAKE and RUM get props; SAKE and RUM are flagged as drinks.
        return switch (this) {
            case GREENFRUIT -> new KFood.Props(3, 0.3f, false);
            case SAKE       -> new KFood.Props(2, 0.2f, true);
            case RUM        -> new KFood.Props(2, 0.1f, true);
            default         -> null;
        };
    }

    public static KMaterial byId(String id) {
        // Linear scan over all constants; an unknown or null id returns null rather than throwing.
        for (KMaterial m : values()) if (m.id.equals(id)) return m;
        return null;
    }
}
