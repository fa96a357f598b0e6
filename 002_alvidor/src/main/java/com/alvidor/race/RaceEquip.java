/*
 * Answers whether a player may use an equipment slot by resolving the player's race through
 * KenshiCharacter and asking that race whether it allows the slot.
 */
package com.alvidor.race;

import com.alvidor.character.KenshiCharacter;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;

/**
 * Проверка возможности носить слот для конкретного игрока.
 */
public final class RaceEquip {

    private RaceEquip() { }

    public static boolean playerAllowsSlot(Player player, EquipmentSlot slot) {
        var race = KenshiCharacter.raceOf(player);
        return race.allowsSlot(slot);
    }
}
