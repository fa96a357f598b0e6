/*
 * Calls StationSpec's static quota helpers on hand-built property maps, with no host started.
 */
package com.alvidor.work;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Workers: a station's daily quota counts only today's output and reads bad values as zero. */
class StationQuotaTest {

    @Test
    void madeCountResetsOnANewDay() {
        // 3 × 24000 + 5 = 72005 maps to day 3, so a count stored for day 3 reads as made today,
        // and the same count reads 0 on day 4.
        long today = StationSpec.day(3 * 24000L + 5);
        assertEquals(3L, today);
        Map<String, String> p = Map.of(StationSpec.QUOTA, "8", StationSpec.QUOTA_MADE, "5", StationSpec.QUOTA_DAY, "3");
        assertEquals(8, StationSpec.quota(p));
        assertEquals(5, StationSpec.madeToday(p, today));
        assertEquals(0, StationSpec.madeToday(p, today + 1), "yesterday's count is stale");
        assertEquals(0, StationSpec.quota(Map.of()));
        assertEquals(0, StationSpec.madeToday(Map.of(StationSpec.QUOTA_DAY, "x"), today));
    }
}
