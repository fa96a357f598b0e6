package com.alvidor.client.gui;

import com.alvidor.network.EventsDataPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.language.I18n;

/**
 * Client-side copy of the event list. Populated whenever an
 * {@link EventsDataPacket} arrives.
 */
public final class EventLogState {
    private EventLogState() {}

    /** Last-received snapshot. */
    public static final List<EventsDataPacket.E> events = new ArrayList<>();

    /** Server game-time sent with the last snapshot. {@code 0} means "never received". */
    public static long serverGameTime = 0L;

    /** Clears all cached state. */
    public static void clear() {
        events.clear();
        serverGameTime = 0L;
    }

    /**
     * Replaces the whole list rather than merging, so events missing from the newest packet
     * disappear. serverGameTime is copied as sent, so a packet carrying 0 reads as "never
     * received".
     */
    public static void receiveSync(EventsDataPacket pkt) {
        events.clear();
        events.addAll(pkt.events);
        serverGameTime = pkt.serverGameTime;
    }

    /**
     * Renders the localised text for one event, if it carries a translation key;
     * otherwise falls back to the legacy literal string.
     */
    public static String textOf(EventsDataPacket.E e) {
        // A null key and an empty key both fall back to the untranslated legacy text.
        if (e.key() == null || e.key().isEmpty()) return e.legacyText();
        return I18n.m_118938_(e.key(), e.args().toArray());
    }
}
