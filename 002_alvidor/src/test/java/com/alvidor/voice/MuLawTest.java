package com.alvidor.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Voice radio: speech is squeezed to one μ-law byte a sample and comes back close to
 *  what went in; a silent frame reads as no level, a loud one as full. */
class MuLawTest {

    @Test
    void samplesSurviveTheCodec() {
        for (int s = -32000; s <= 32000; s += 997) {
            short back = MuLaw.decode(MuLaw.encode((short) s));
            // μ-law keeps the sign and stays within a few percent of the sample.
            assertEquals(Integer.signum(s), Integer.signum(back), "sign of " + s);
            assertTrue(Math.abs(back - s) <= Math.max(16, Math.abs(s) / 16), s + " came back as " + back);
        }
        assertEquals(0, MuLaw.decode(MuLaw.encode((short) 0)));

        byte[] silent = new byte[MuLaw.FRAME / 2];
        java.util.Arrays.fill(silent, MuLaw.encode((short) 0));
        assertEquals(0f, MuLaw.level(silent), 1e-6f);
        byte[] loud = silent.clone();
        loud[7] = MuLaw.encode((short) 20000);
        assertEquals(1f, MuLaw.level(loud), 1e-6f);
    }
}
