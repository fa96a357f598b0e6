package com.alvidor.item;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.limb.ProstheticSeries;

import net.minecraft.world.item.Item;

import org.junit.jupiter.api.Test;

/** Prosthetics: a part fits only its kind of limb, and the series' side lock holds. */
class ProstheticItemTest {

    @Test
    void fitsKindAndSide() {
        ProstheticItem thief = new ProstheticItem(ProstheticSeries.THIEF, ProstheticItem.Kind.ARM, new Item.Properties());
        assertTrue(thief.fits(LimbType.RIGHT_ARM));
        assertFalse(thief.fits(LimbType.LEFT_ARM));      // right-only series
        assertFalse(thief.fits(LimbType.RIGHT_LEG));     // arm part on a leg
        assertFalse(thief.fits(LimbType.CHEST));
        ProstheticItem leg = new ProstheticItem(ProstheticSeries.KLR_LEG, ProstheticItem.Kind.LEG, new Item.Properties());
        assertTrue(leg.fits(LimbType.LEFT_LEG) && leg.fits(LimbType.RIGHT_LEG));
        assertFalse(leg.fits(LimbType.LEFT_ARM));
    }
}
