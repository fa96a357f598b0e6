/*
 * Holds the pet rows last received on the client as an unmodifiable snapshot, with a counter that
 * set and reset both raise, so callers can compare version() to notice a change without comparing
 * rows.
 */
package com.alvidor.client.pet;

import com.alvidor.pet.network.PetSyncPacket;

import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Client-side copy of the synced pet rows. */
@OnlyIn(Dist.CLIENT)
public final class ClientPets {
    private ClientPets() {}

    private static volatile List<PetSyncPacket.Row> rows = List.of();
    private static volatile int version;

    public static void set(List<PetSyncPacket.Row> r) {
        // List.copyOf throws NullPointerException on a null list or null rows, and keeps later
        // changes to the caller's list out of the snapshot.
        rows = List.copyOf(r);
        version++;
    }

    public static int version() { return version; }

    public static List<PetSyncPacket.Row> rows() { return rows; }

    public static boolean any() { return !rows.isEmpty(); }

    public static void reset() {
        rows = List.of();
        version++;
    }
}
