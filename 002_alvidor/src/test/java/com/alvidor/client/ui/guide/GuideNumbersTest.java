package com.alvidor.client.ui.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Guide: a guide page's {name} placeholders are filled with the game's numbers. */
class GuideNumbersTest {

    @Test
    void placeholdersAreFilled() {
        assertEquals("A squad holds 10; the barber asks 40.",
                GuideNumbers.fill("A squad holds {squad.max}; the barber asks {barber.style}."));
        // Unknown names read "?", and braces holding anything else stay as written.
        assertEquals("? and {Not A Name}", GuideNumbers.fill("{no.such} and {Not A Name}"));
        assertEquals("?", GuideNumbers.fill("{skill.nosuchskill.10}"));
    }
}
