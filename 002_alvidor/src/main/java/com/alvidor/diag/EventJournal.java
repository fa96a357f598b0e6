package com.alvidor.diag;

import com.alvidor.diag.prof.Prof;

import java.nio.file.Path;
import java.time.LocalDate;

import net.minecraft.network.chat.Component;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Лог событий игры (kenshi_events.log). Открывается при старте сервера и закрывается при его
 * остановке; {@link #write} пишет строку в файл и одновременно передаёт событие в {@link Prof}.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EventJournal {
    public static final DiagLog LOG = new DiagLog();

    private EventJournal() {}

    public static void open(Path file) {
        LOG.openAppend(file);
        // Written after the file is opened so that the start line lands in the new log.
        write("server", "сервер запущен");
    }

    public static void close() {
        // Written before close so that the stop line still reaches the file.
        write("server", "сервер остановлен");
        LOG.close();
    }

    /** Строка вида «дата [категория] текст». */
    public static void write(String category, String text) {
        // The stamp is the date only, with no time of day, so lines from the same day are ordered
        // only by their position in the file.
        LOG.line(LocalDate.now() + " [" + category + "] " + text);
        Prof.journal(category, text);
    }

    @SubscribeEvent
    public static void onStarted(ServerStartedEvent e) {
        open(e.getServer().m_6237_().toPath().resolve("kenshi_events.log"));
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent e) {
        close();
    }

    /** Вариант для Component-сообщения; пишет только при открытом логе. */
    public static void write(String category, Component text) {
        // The String overload always forwards to Prof. This one skips Prof as well while the log
        // is closed.
        if (LOG.isOpen()) write(category, text.getString());
    }
}
