package com.alvidor.client.gui;

import com.alvidor.network.RaidMapPacket;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Estado do minimapa de raids recebido via RaidMapPacket. Os campos sao
 * gravados pela thread de rede e lidos na thread de render, por isso
 * sao volatile.
 */
public final class RaidMapState {

    /**
     * This class only holds static state and is never instantiated.
     */
    private RaidMapState() {}

    /**
     * Until the first packet arrives, there is no march, the coordinates are 0, the label is empty
     * and the list is empty rather than null.
     */
    public static volatile boolean hasMarch      = false;
    public static volatile double  marchX;
    public static volatile double  marchZ;
    public static volatile double  targetX;
    public static volatile double  targetZ;
    public static volatile String  label         = "";
    public static volatile @Nullable UUID raidSquadId = null;
    public static volatile @Nullable RaidMapPacket.Status status     = null;
    /** Posicoes mundiais [x, z] dos agentes voltando */
    public static volatile List<double[]> returningAgents = List.of();

    /**
     * Each field is replaced with a separate volatile write. The returning-agents list is swapped
     * as a whole reference and is never changed in place here.
     */
    public static void receive(RaidMapPacket pkt) {
        hasMarch          = pkt.hasMarch;
        marchX            = pkt.marchX;
        marchZ            = pkt.marchZ;
        targetX           = pkt.targetX;
        targetZ           = pkt.targetZ;
        label             = pkt.label;
        raidSquadId       = pkt.raidSquadId;
        status            = pkt.status;
        returningAgents   = pkt.returningAgents;
    }

    /**
     * Retorna a chave de traducao do rotulo de status para exibicao na UI.
     * Um status {@code null} usa a chave {@code raid_status.outbound}.
     */
    public static String statusKey() {
        RaidMapPacket.Status s = status;
        if (s == null) {
            return "alvidor.gui.squads.raid_status.outbound";
        }
        // Locale.ROOT keeps the lowercased key the same under every default locale. For example, a
        // constant FOO_BAR gives the suffix "foo_bar".
        return "alvidor.gui.squads.raid_status." + s.name().toLowerCase(Locale.ROOT);
    }
}
