package com.alvidor.diag.prof.kcp;

/**
 * Формат файла .kcp: магия, версия (u16 le), затем блоки.
 * Заголовок блока: тип (u8), длина содержимого (u32 le), CRC32 несжатых
 * данных (u32 le), кодек (u8); за ним содержимое.
 */
public final class Kcp {

    private Kcp() {
    }

    /**
     * The 6 magic bytes plus the 2 version bytes put the first block at offset 8.
     */
    public static final byte[] MAGIC = {'K', 'C', 'P', 'R', 'O', 'F'};
    public static final int VERSION = 1;

    /**
     * This is 1 type byte, 4 length bytes, 4 CRC bytes and 1 codec byte.
     */
    public static final int BLOCK_HEADER = 10;

    // типы блоков
    public static final int HEADER = 1;
    /**
     * These numbers are stored as one byte in files, so changing one breaks reading of existing
     * files.
     */
    public static final int DICT = 2;
    public static final int TICKS = 3;
    public static final int SECONDS = 4;
    public static final int EVENTS = 5;
    public static final int STACKS = 6;
    public static final int FOOTER = 7;
    public static final int ACTIVITY = 8;
    public static final int WORLD = 9;
    public static final int PLAYERS = 10;
    public static final int SECTIONS = 11;
    public static final int THREADS = 12;
    public static final int NET = 13;
    public static final int PATHS = 14;
    public static final int CENSUS = 15;
    public static final int FRAMES = 16;

    // кодеки блока
    public static final int CODEC_RAW = 0;
    public static final int CODEC_DEFLATE = 1;

    // кодирование столбцов таблиц
    public static final int COL_DELTA = 0;
    public static final int COL_RAW = 1;
    public static final int COL_SPARSE = 2;

    // типы значений строки события
    public static final int ARG_INT = 0;  // svarint
    public static final int ARG_DICT = 1; // varint - id из словаря
    public static final int ARG_MILLI = 2;// svarint, тысячные доли
    public static final int ARG_TEXT = 3; // строка

    /**
     * This is 64 MiB. The reader treats a longer length as a broken file and stops there.
     */
    public static final int MAX_BLOCK = 64 * 1024 * 1024;
}
