package com.alvidor.alife.agent;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

/**
 * Член отряда: раса, навык, ранг и состояние; {@code body} — сохранённое тело
 * нанятого бойца.
 */
public record Member(String race, int skill, int rank, float condition, @Nullable CompoundTag body,
                     @Nullable float[] limbs) {

    public static final int RANK_PRIVATE = 0;
    public static final int RANK_DEPUTY = 1;
    public static final int RANK_LEADER = 2;

    /**
     * Normalizes every construction: null race becomes "", skill is clamped to 0..100, rank to
     * RANK_PRIVATE..RANK_LEADER, condition to 0..1. A NaN or infinite condition becomes 1, full
     * health.
     */
    public Member {
        race = race == null ? "" : race;
        skill = Math.max(0, Math.min(100, skill));
        rank = Math.max(RANK_PRIVATE, Math.min(RANK_LEADER, rank));
        condition = Float.isFinite(condition) ? Math.max(0f, Math.min(1f, condition)) : 1f;
    }

    public Member(String race, int skill, int rank, float condition) {
        this(race, skill, rank, condition, null, null);
    }

    public Member(String race, int skill, int rank, float condition, @Nullable CompoundTag body) {
        this(race, skill, rank, condition, body, null);
    }

    /** Обычный член отряда в полном здравии. */
    public static Member of(String race, int skill, int rank) {
        return new Member(race, skill, rank, 1f);
    }

    /** Нанятый боец с сохранённым телом. */
    public static Member recruit(String race, int skill, int rank, float condition, CompoundTag body) {
        return new Member(race, skill, rank, condition, body);
    }

    /** Есть ли сохранённое тело. */
    public boolean isRecruit() {
        return body != null;
    }

    /** UUID сохранённого тела (null, если тела нет). */
    @Nullable
    public UUID bodyId() {
        // Null also when the body has no UUID entry.
        return body != null && body.m_128403_("UUID") ? body.m_128342_("UUID") : null;
    }

    /** Копия с другим состоянием (limbs не переносятся). */
    public Member withCondition(float c) {
        // The body tag reference is passed on unchanged, so the copy shares the same tag.
        return new Member(race, skill, rank, c, body);
    }
}
