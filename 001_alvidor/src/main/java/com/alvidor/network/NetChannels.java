package com.alvidor.network;

import io.netty.channel.Channel;

import java.lang.reflect.Field;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

/**
 * Извлечь {@link Channel} из {@link Connection} через рефлексию — берётся
 * первое поле типа {@link Channel}.
 */
public final class NetChannels {

    private NetChannels() {}

    public static Channel channelOf(Connection conn) {
        try {
            // Declared fields are scanned on every call. The first Channel-typed field holding a
            // Channel wins. Any reflection failure yields null.
            for (Field f : Connection.class.getDeclaredFields()) {
                if (Channel.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    if (f.get(conn) instanceof Channel ch) return ch;
                }
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** true — если у игрока канал в writable-state, true по умолчанию при отсутствии канала. */
    public static boolean isWritable(ServerPlayer sp) {
        // A missing channel counts as writable, so MapStream keeps sending even if the lookup
        // fails.
        Channel ch = channelOf(sp.f_8906_.f_9742_);
        return ch == null || ch.isWritable();
    }
}
