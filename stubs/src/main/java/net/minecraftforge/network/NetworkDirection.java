// Stand-in for Forge's NetworkDirection (host class; no registry serves Forge): which way a packet travels.
package net.minecraftforge.network;

public enum NetworkDirection {
    PLAY_TO_SERVER,
    PLAY_TO_CLIENT
}
