// Stand-in for Minecraft's TickTask (host class; no registry serves Minecraft): a task handed to the server, stamped with the tick it was made for.
package net.minecraft.server;

public class TickTask implements java.lang.Runnable {
    private final java.lang.Runnable task;

    public TickTask() { this(0, () -> {}); }
    public TickTask(int a0, java.lang.Runnable a1) { task = a1; }
    public void run() { task.run(); }
}
