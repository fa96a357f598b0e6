/*
 * Pins the outputs of Mind.will, Mind.aggression and CombatSense.sharpness at chosen inputs, each
 * checked to a small float tolerance.
 */
package com.alvidor.mob.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Combat: the mind's will to flee and aggression, and the skill sharpness curve the fight goals read. */
class MindTest {

    @Test
    void willRisesWithWoundsCrawlingAndOdds() {
        // Each case is a worked value: will goes from 0 through 0.225, 0.3 and 0.65 up to 1 as the
        // arguments change.
        assertEquals(0f, Mind.will(1f, false, 0, 1, false), 1e-6);
        assertEquals(0.3f, Mind.will(0.5f, false, 0, 0, false), 1e-5);
        assertEquals(0.225f, Mind.will(1f, false, 0, 3, false), 1e-5);
        assertEquals(0.65f, Mind.will(1f, true, 0, 0, true), 1e-5);
        assertEquals(1f, Mind.will(0f, true, 0, 9, true), 1e-6);
    }

    @Test
    void aggressionFromNumbersGoadAndMorale() {
        // From 0.35, the third argument set to true lifts aggression to 1, and a morale of -1 with
        // a count of five in the second argument drops it to 0.
        assertEquals(0.35f, Mind.aggression(0, 1, false, 0f), 1e-5);
        assertEquals(0.55f, Mind.aggression(2, 1, false, 0f), 1e-5);
        assertEquals(1f, Mind.aggression(2, 1, true, 0f), 1e-6);
        assertEquals(0f, Mind.aggression(0, 5, false, -1f), 1e-6);
    }

    @Test
    void sharpnessCurveIsContinuousAndCapped() {
        // Sharpness runs from 0 at CLUMSY through 0.125 at 10, 0.25 at NOVICE and 0.75 at 45, up
        // to a cap of 1 at 200.
        assertEquals(0f, CombatSense.sharpness(CombatSense.CLUMSY), 1e-6);
        assertEquals(0.125f, CombatSense.sharpness(10), 1e-5);
        assertEquals(0.25f, CombatSense.sharpness(CombatSense.NOVICE), 1e-5);
        assertEquals(0.75f, CombatSense.sharpness(45), 1e-5);
        assertEquals(1f, CombatSense.sharpness(200), 1e-6);
    }
}
