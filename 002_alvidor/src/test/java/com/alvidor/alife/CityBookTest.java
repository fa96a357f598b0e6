package com.alvidor.alife;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.alife.econ.Recipe;
import host.Main;
import org.junit.jupiter.api.Test;

/** Job 65 (city economy): the economy run builds the city recipe book, faction armour included, past armour that belongs to no set. */
class CityBookTest {

    @Test
    void econRunBuildsFactionArmourRecipes() throws Exception {
        Main h = TestHost.kenshi();
        assertEquals(1, h.run("kenshi alife econ Stack 3"));
        assertTrue(Recipe.all().stream().anyMatch(r -> "HOLY_NATION".equals(r.faction)));
    }
}
