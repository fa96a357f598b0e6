package com.alvidor.entity.siege;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

/** Siege: a city's defence record with only its plaza engines deployed survives a save and load. */
class CityDefenseDataTest {

    @Test
    void plazaDeploymentIsSavedAndReadBack() {
        CityDefenseData d = new CityDefenseData();
        CityDefenseData.Rec r = d.rec("city:1:2");
        r.plazaDeployed = true;
        r.plazaEngines.add(42L);
        CityDefenseData.Rec back = CityDefenseData.load(d.m_7176_(new CompoundTag())).rec("city:1:2");
        assertTrue(back.plazaDeployed);
        assertEquals(java.util.List.of(42L), back.plazaEngines);
    }
}
