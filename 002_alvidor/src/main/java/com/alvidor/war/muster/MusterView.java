package com.alvidor.war.muster;

import com.alvidor.war.Campaign;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Вид окна сбора: цель, дальность, запрет захвата, фракция цели и список отрядов.
 * Сервер собирает его при открытии, клиент читает из пакета открытия.
 */
public record MusterView(Campaign.Kind kind,
                         String target,
                         /** Дальность от маяка до цели, блоков. */
                         int distance,
                         /** Ключ причины запрета захвата; пусто — захват возможен. */
                         String captureKey,
                         /** Имя фракции мира, владеющей целью набега, или пусто. */
                         String war,
                         List<SquadRow> squads) {

    /**
     * Matches MusterDispatchPacket's limit. rows caps the list it builds, and read caps the count
     * it receives.
     */
    private static final int MAX_SQUADS = 64;

    /** Статус одного отряда в списке: годен или чем отказано. Считает {@link MusterServer}. */
    public record SquadRow(UUID id, String name, String category, int fighters, int wounded,
                           int hungry, int skill, String unfitKey, String unfitArg, boolean away) {

        /**
         * Away squads are never fit, whatever the key.
         */
        public boolean fit() {
            return !away && unfitKey.isEmpty();
        }
    }

    /** Захват цели запрещён. */
    public boolean captureBlocked() {
        return !captureKey.isEmpty();
    }

    // --- кодек ---

    public void write(FriendlyByteBuf buf) {
        // Field order and string limits must match read exactly.
        buf.m_130068_(kind);
        buf.m_130072_(target, 64);
        buf.m_130130_(distance);
        buf.m_130072_(captureKey, 128);
        buf.m_130072_(war, 64);
        buf.m_130130_(squads.size());
        for (SquadRow s : squads) {
            buf.m_130077_(s.id);
            buf.m_130072_(s.name, 64);
            buf.m_130072_(s.category, 16);
            buf.m_130130_(s.fighters);
            buf.m_130130_(s.wounded);
            buf.m_130130_(s.hungry);
            buf.m_130130_(s.skill + 1); // -1 «нет загруженных бойцов» сдвигается в неотрицательные
            buf.m_130072_(s.unfitKey, 128);
            buf.m_130072_(s.unfitArg, 64);
            buf.writeBoolean(s.away);
        }
    }

    public static MusterView read(FriendlyByteBuf buf) {
        Campaign.Kind kind = buf.m_130066_(Campaign.Kind.class);
        String target = buf.m_130136_(64);
        int distance = buf.m_130242_();
        String captureKey = buf.m_130136_(128);
        String war = buf.m_130136_(64);
        // The count is capped at maxSquads() before the list is sized.
        int n = Math.min(buf.m_130242_(), maxSquads());
        List<SquadRow> rows = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Skill is read back minus 1, so a stored 0 returns -1, meaning no loaded fighters.
            rows.add(new SquadRow(buf.m_130259_(), buf.m_130136_(64), buf.m_130136_(16),
                    buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_() - 1,
                    buf.m_130136_(128), buf.m_130136_(64), buf.readBoolean()));
        }
        return new MusterView(kind, target, distance, captureKey, war, rows);
    }

    /** Предел строк в списке отрядов. */
    static int maxSquads() {
        return MAX_SQUADS;
    }
}
