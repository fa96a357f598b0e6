package com.alvidor.dialog;

import java.util.List;

/**
 * Одна реплика диалога: текст говорящего плюс список кнопок ответа.
 *
 * @param id      идентификатор узла в дереве диалога
 * @param text    ключ локализации текста реплики
 * @param choices кнопки ответа
 */
public record DialogNode(String id, String text, List<DialogChoice> choices) {
}
