package com.alvidor.diag;

import java.nio.file.Path;
import java.time.LocalDate;

import net.minecraft.network.chat.Component;

/**
 * Общий человекочитаемый журнал событий, который открывается на дозапись и потому
 * сохраняется между перезапусками сервера.
 *
 * <p>Формат строки — {@code HH:mm:ss.SSS yyyy-MM-dd [категория] текст}: время ставит
 * {@link DiagLog}, дату и категорию — этот класс.
 */
public final class EventJournal {

    public static final DiagLog LOG = new DiagLog();

    private EventJournal() {}

    /** Открыть журнал на дозапись и отметить запуск сервера. */
    public static void open(Path file) {
        LOG.openAppend(file);
        // The start line is written after opening. If the open failed, line() drops it silently.
        write("server", "сервер запущен");
    }

    /** Отметить остановку сервера и закрыть журнал вместе с воркером. */
    public static void close() {
        // The stop line must be queued before LOG.close(). After close the writer is null and the
        // line would be dropped.
        write("server", "сервер остановлен");
        LOG.close();
    }

    /** Строка с датой и категорией. */
    public static void write(String category, String text) {
        // The time is prepended later by DiagLog, giving e.g. "12:00:00.000 2024-01-01 [server]
        // text".
        LOG.line(LocalDate.now() + " [" + category + "] " + text);
    }

    /**
     * То же для {@link Component}; при закрытом журнале текст компонента даже не
     * собирается.
     */
    public static void write(String category, Component text) {
        if (LOG.isOpen()) write(category, text.getString());
    }
}
