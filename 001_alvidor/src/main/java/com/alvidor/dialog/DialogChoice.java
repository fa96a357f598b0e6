package com.alvidor.dialog;

/**
 * Одна кнопка диалога.
 *
 * @param text       ключ локализации текста кнопки
 * @param nextNodeId id следующего узла, либо {@code null} — завершить диалог
 */
public record DialogChoice(String text, String nextNodeId) {
}
