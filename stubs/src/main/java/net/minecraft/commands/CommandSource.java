// Stand-in for Minecraft's CommandSource (host class; no registry serves Minecraft): where a command's feedback goes.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    /** Receives one line of feedback. */
    void m_213846_(Component message);

    /** Whether success feedback is wanted. */
    boolean m_6999_();

    /** Whether failure feedback is wanted. */
    boolean m_7028_();

    /** Whether commands run by this source are reported to operators. */
    boolean m_6102_();
}
