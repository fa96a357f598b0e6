// Stand-in for Minecraft's client Timer (host class; no registry serves Minecraft): the frame clock, target of a mixin; the mod calls no member.
package net.minecraft.client;

public class Timer {
}
