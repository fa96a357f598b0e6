package com.alvidor.pet.network;

import com.alvidor.pet.PetKind;
import com.alvidor.pet.PetManager;
import com.alvidor.pet.PetState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Правки владельца своего питомца: показать/скрыть, задать имя (через {@link PetState#cleanName})
 * или переключить режим. Применяется на сервере и только при наличии {@link PetManager#granted гранта}
 * — иначе пакет молча игнорируется. Каждое действие строит новый {@link PetState.Entry}.
 */
public final class PetActionPacket {

    public static final int SHOW = 0;     // value != 0 — показать, иначе скрыть
    public static final int RENAME = 1;   // text = новое имя
    public static final int MODE = 2;     // value = режим 0/1/2

    final String kind;
    final String text;
    final int action;
    final int value;

    public PetActionPacket(String kind, int action, int value, String text) {
        this.kind = kind;
        this.action = action;
        this.value = value;
        this.text = text;
    }

    /**
     * Write order and the string caps (32 for kind, 64 for text) must match decode exactly, or
     * every later field is read out of place.
     */
    public static void encode(PetActionPacket p, FriendlyByteBuf buf) {
        buf.m_130072_(p.kind, 32);
        buf.m_130130_(p.action);
        buf.m_130130_(p.value);
        buf.m_130072_(p.text, 64);
    }

    public static PetActionPacket decode(FriendlyByteBuf buf) {
        return new PetActionPacket(buf.m_130136_(32), buf.m_130242_(),
                buf.m_130242_(), buf.m_130136_(64));
    }

    /** Сервер: применить правку к своему питомцу и пересинхронизировать. */
    public static void handle(PetActionPacket p, Supplier<NetworkEvent.Context> ctx) {
        // The edit runs later on the server thread, so the sender and pet state are read there and
        // not on the network thread.
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            PetKind k = PetKind.byId(p.kind);
            // A missing sender, an unknown kind or no grant drops the packet without changing or
            // syncing anything.
            if (sp == null || k == null || !PetManager.granted(sp, k)) {
                return;
            }
            PetState.Entry e = PetState.get(sp, k);
            PetState.Entry next;
            // Each action replaces one field and carries the other two over from the current
            // entry.
            switch (p.action) {
                case SHOW -> next = new PetState.Entry(e.name(), p.value != 0, e.mode());
                case RENAME -> next = new PetState.Entry(PetState.cleanName(p.text, k),
                        e.enabled(), e.mode());
                // Mode is clamped to 0..2, so 5 becomes 2 and -1 becomes 0.
                case MODE -> next = new PetState.Entry(e.name(), e.enabled(),
                        Math.max(0, Math.min(2, p.value)));
                // An unknown action stores and syncs nothing.
                default -> { return; }
            }
            // The entry is stored before ensure and sync so both see the new value.
            PetState.set(sp, k, next);
            PetManager.ensure(sp);
            PetManager.sync(sp);
        });
        ctx.get().setPacketHandled(true);
    }
}
