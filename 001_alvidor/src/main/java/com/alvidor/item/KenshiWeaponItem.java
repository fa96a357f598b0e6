package com.alvidor.item;

/**
 * Marks items that belong to the Kenshi weapon stat system.
 */
public interface KenshiWeaponItem {
}
