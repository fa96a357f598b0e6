package com.alvidor.pet.network;

import com.alvidor.client.pet.ClientPets;
import com.alvidor.network.KenshiPackets;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Снимок питомцев игрока и их состояний — сервер → клиент, для вкладки «Питомцы».
 */
public final class PetSyncPacket {

    /** Одна строка снимка: id вида, имя, показан ли питомец и режим. */
    public record Row(String kind, String name, boolean enabled, int mode) {}

    final List<Row> rows;

    public PetSyncPacket(List<Row> rows) {
        this.rows = rows;
    }

    /**
     * Write order and the string caps (32, 64) must match decode: the count, then per row kind,
     * name, flag and mode.
     */
    public static void encode(PetSyncPacket p, FriendlyByteBuf buf) {
        buf.m_130130_(p.rows.size());
        for (Row r : p.rows) {
            buf.m_130072_(r.kind, 32);
            buf.m_130072_(r.name, 64);
            buf.writeBoolean(r.enabled);
            buf.m_130130_(r.mode);
        }
    }

    public static PetSyncPacket decode(FriendlyByteBuf buf) {
        // At most 16 rows are read whatever count arrives, so a huge count cannot make the loop or
        // the list grow without bound.
        int n = Math.min(buf.m_130242_(), 16); // не больше 16 строк
        List<Row> l = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            l.add(new Row(buf.m_130136_(32), buf.m_130136_(64), buf.readBoolean(), buf.m_130242_()));
        }
        return new PetSyncPacket(l);
    }

    /** Клиент: отдать снимок на панель вкладки. */
    public static void handle(PetSyncPacket p, Supplier<NetworkEvent.Context> ctx) {
        // The decoded list is handed to the panel as is.
        KenshiPackets.onClient(ctx, () -> ClientPets.set(p.rows));
    }
}
