package com.alvidor.dialog;

import java.util.List;
import java.util.Set;

/** Dialog trees for faction-less recruitable uniques. */
public final class UniqueRecruitDialogs {
    private UniqueRecruitDialogs() {}

    /**
     * The decline key is shared by every recruit.
     */
    private static final String C2 = "alvidor.dialog.unique.c2";

    /**
     * For example, "bo" gives "alvidor.dialog.unique.bo.root".
     */
    private static String greetKey(String id) {
        return "alvidor.dialog.unique." + id + ".root";
    }

    /** Root greeting with two choices: join (free or paid per {@code free}) and decline. */
    public static DialogTree simple(String id, boolean free) {
        String c1 = free ? "alvidor.dialog.unique.c1_free" : "alvidor.dialog.unique.c1_paid";
        return DialogTree.builder("root")
                .node(new DialogNode("root", greetKey(id), List.of(
                        new DialogChoice(c1, "__recruit__"),
                        new DialogChoice(C2, null))))
                .build();
    }

    /** Recruit ids that have their own dialog lines. */
    public static final Set<String> SOURCED = Set.of(
            "beep", "bo", "crumblejon", "doctor_chung", "ells", "green_finger", "griffin",
            "hamut", "headshot", "infinite_wingwang", "rane", "seto", "stubs_momuso",
            "yamdu", "agnu", "bard", "cat", "chad", "digna", "espher",
            "green", "hobbs", "horse", "izumi", "jewel", "kang", "knife",
            "lumi", "luquin", "miu", "oron", "pia", "ray", "red",
            "reva", "riddly", "ruka", "sadneil", "shryke", "silvershade", "sinklyde",
            "soman");
}
