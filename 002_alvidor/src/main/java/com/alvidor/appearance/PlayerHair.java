package com.alvidor.appearance;

import com.alvidor.network.HairSyncPacket;
import com.alvidor.network.KenshiPackets;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.PacketDistributor;

/**
 * Persistencia y sync del pelo del jugador. Va en el subtag PlayerPersisted del
 * persistent-data.
 */
public final class PlayerHair {
    public static final String TAG = "alvidor_hair";

    private PlayerHair() {}

    private static CompoundTag root(Player p) {
        return p.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
    }

    @Nullable
    public static Hair get(Player p) {
        CompoundTag root = root(p);
        // A missing tag means no hair and returns null, not a default style.
        return root.m_128441_(TAG) ? Hair.load(root.m_128469_(TAG)) : null;
    }

    public static void set(ServerPlayer sp, @Nullable Hair hair) {
        CompoundTag root = root(sp);
        // Removing the tag makes get() return null, so the broadcast packet carries -1.
        if (hair == null) root.m_128473_(TAG);
        else {
            CompoundTag t = new CompoundTag();
            hair.save(t);
            root.m_128365_(TAG, t);
        }
        // The sub-tag is written back because the persisted compound may have been freshly created
        // and not yet attached when it was absent.
        sp.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, root);
        // El pelo lo pintan todos los demás, así que se sincroniza a TODOS.
        KenshiPackets.CHANNEL.send(PacketDistributor.ALL.noArg(), packet(sp));
    }

    private static HairSyncPacket packet(ServerPlayer sp) {
        Hair h = get(sp);
        // -1 is the wire value for "no hair".
        return new HairSyncPacket(sp.m_20148_(), h == null ? -1 : h.pack());
    }

    /** Al entrar: te mando el pelo de los demás y después se manda el tuyo a todos. */
    public static void syncOnLogin(ServerPlayer sp) {
        // Only the joining player receives the others' hair. Their own entry is skipped because
        // the broadcast below already covers them.
        for (ServerPlayer other : sp.f_8924_.m_6846_().m_11314_())
            if (other != sp) KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), packet(other));
        KenshiPackets.CHANNEL.send(PacketDistributor.ALL.noArg(), packet(sp));
    }
}
