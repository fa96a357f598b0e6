// Stand-in for Forge's FMLClientSetupEvent (host class; no registry serves Forge): client setup, fired on the mod bus of a client only.
package net.minecraftforge.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
