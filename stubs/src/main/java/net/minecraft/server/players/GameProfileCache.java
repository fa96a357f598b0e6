// Stand-in for Minecraft's GameProfileCache (host class; no registry serves Minecraft): the profiles of the players who joined, by id.
package net.minecraft.server.players;

public class GameProfileCache {
    private final java.util.Map<java.util.UUID, com.mojang.authlib.GameProfile> profiles = new java.util.HashMap<>();
    public GameProfileCache() {}
    /** The profile of the id, when one was added. */
    public java.util.Optional<com.mojang.authlib.GameProfile> m_11002_(java.util.UUID a0) { return java.util.Optional.ofNullable(profiles.get(a0)); }
    /** The profile of the name (any case), when one was added. */
    public java.util.Optional<com.mojang.authlib.GameProfile> m_10996_(String a0) { return profiles.values().stream().filter(p -> p.getName().equalsIgnoreCase(a0)).findFirst(); }
    /** Adds a profile (a player joined). */
    public void add(com.mojang.authlib.GameProfile profile) { profiles.put(profile.getId(), profile); }
}
