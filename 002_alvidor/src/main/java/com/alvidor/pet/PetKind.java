package com.alvidor.pet;

import com.alvidor.race.KenshiRace;

/** Виды питомцев: id, имя по умолчанию, раса и голос. */
public enum PetKind {
    FLY_BEETLE("fly_beetle", "Муха", KenshiRace.HIVE),
    HIVE_PRINCE("hive_prince", "Принц", KenshiRace.HIVE),
    SHEK_FEMALE("shek_female", "Кара", KenshiRace.SHEK_FEMALE),
    SKELETON_MK2("skeleton_mk2", "Болт", KenshiRace.SKELETON_MK2),
    AGNU("agnu", "Agnu", KenshiRace.SOLDIER),
    /**
     * voice holds another kind's id; it is not checked against byId.
     */
    HIVE_WARRIOR("hive_warrior", "Воин", KenshiRace.HIVE_WARRIOR, "fly_beetle"),
    SKELETON("skeleton", "Ржавый", KenshiRace.SKELETON, "skeleton_mk2"),
    FISHMAN("fishman", "Бульк", KenshiRace.FISHMAN);

    public final String id;
    /** Имя по умолчанию, пока игрок не назовёт питомца сам. */
    public final String defaultName;
    public final KenshiRace race;
    /** id вида, чей голос использует питомец; по умолчанию свой. */
    public final String voice;

    PetKind(String id, String defaultName, KenshiRace race) {
        // With no voice given, a kind uses its own id.
        this(id, defaultName, race, id);
    }

    PetKind(String id, String defaultName, KenshiRace race, String voice) {
        this.id = id;
        this.defaultName = defaultName;
        this.race = race;
        this.voice = voice;
    }

    /**
     * Exact, case-sensitive match; null for an unknown id. Ids are also the keys of grant lines
     * and saved state, so renaming one orphans both.
     */
    public static PetKind byId(String id) {
        for (PetKind k : values()) if (k.id.equals(id)) return k;
        return null;
    }
}
