package com.alvidor.dev;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * КИНО-РЕЖИМ: фейковое время с постоянным шагом (fps × speed) и лок-степ,
 * при котором сервер делает ровно один тик на каждый кадр клиента.
 */
public final class TrailerClock {
    /** Включено фейковое время (см. fakeNow). */
    public static volatile boolean fakeTime;
    /** Лок-степ: сервер стоит на мьютексе, клиент на каждом кадре отпускает его
     *  ровно на один шаг (clientStep) и ждёт, пока сервер отработает тик. */
    public static volatile boolean lockstep;
    public static volatile boolean camActive;
    public static volatile boolean noRain;

    private TrailerClock() {}

    /** Кадров в секунду для фейкового времени. */    public static volatile int fps = 60;
    /** Масштаб времени. */
    public static volatile double speed = 1.0;

    // --- КАМЕРА --------------------
    public static volatile double camX, camY, camZ;
    public static volatile float camYaw, camPitch, camRoll, camFov = 70;

    // --- лента фейкового времени (мс) ----------------------------------------------------------
    private static double fakeMs;
    private static boolean fakeInit;

    // --- ЛОК-СТЕП: мьютекс сервер-тика ----------------------------
    // Сервер стоит на PERMIT и ждёт клиента; клиент на каждом кадре release() ровно одно
    // разрешение (= один серверный тик) и тут же ждёт DONE.release() ОТ СЕРВЕРА.
    private static final Semaphore PERMIT = new Semaphore(0);
    private static final Semaphore DONE = new Semaphore(0);

    /** Сервер-тик идёт под мьютексом (только такой тик шлёт DONE). */
    private static volatile boolean serverGated;

    /** Включить фейковое время с заданным fps. */
    public static void startFake(int framesPerSecond) {
        fps = framesPerSecond;
        // Clearing fakeInit makes the next fakeNow re-anchor at real time instead of continuing
        // the old tape.
        fakeInit = false;
        fakeTime = true;
    }

    public static void stopFake() {
        fakeTime = false;
        fakeInit = false;
    }

    /** Первый вызов берёт реальное время, каждый следующий прибавляет 1000 / fps × speed мс.
     * Монотонно. */
    public static long fakeNow(long real) {
        if (!fakeInit) {
            fakeMs = real;
            fakeInit = true;
        } else {
            // At 60 fps and speed 1.0 each call adds 16.67 ms, so from 1000 the calls return 1016,
            // 1033, 1050.
            fakeMs += 1000.0 / fps * speed;   // дробно: остаток копится, а не теряется при округлении
        }
        return (long) Math.floor(fakeMs);
    }

    /** Включить/выключить лок-степ. Сброс запасов: то, что наперёд взял (и не успел отыграть)
     *  предыдущий режим, не должно течь в новый. */
    public static void setLockstep(boolean on) {
        lockstep = on;
        // Draining comes first, otherwise the wake-up permit released below would be drained as
        // well.
        PERMIT.drainPermits();
        DONE.drainPermits();
        if (!on) PERMIT.release(); // чтобы застрявший сервер-тик (переключение посреди шага) не повис
    }

    /** Голова сервер-тика: ждём ровно одно разрешение клиента. Страховка по таймауту — зависший
     *  клиент не держит мир намертво, тик идёт сам. */
    public static void serverBegin() {
        if (!lockstep) { serverGated = false; return; }
        // Set before waiting, so serverEnd still answers with DONE even if lockstep is turned off
        // during the wait.
        serverGated = true;
        try {
            // The result is ignored: after 5 s the tick runs without a client permit but still
            // ends with DONE.
            PERMIT.tryAcquire(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag that the catch cleared, so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /** Хвост сервер-тика: отдаём клиенту шаг. Тик вне мьютекса DONE
     *  не шлёт — ждать его некому. */
    public static void serverEnd() {
        if (!serverGated) return;
        serverGated = false;
        DONE.release();
    }

    /** Голова кадра: отдаём серверу разрешение и ждём, пока он отработает тик. Страховка
     *  по таймауту — мёртвый сервер не тянет за собой клиент насмерть. */
    public static void clientStep() {
        if (!lockstep) return;
        PERMIT.release();
        try {
            // The result is ignored: after 10 s the frame goes on without the server's tick.
            DONE.tryAcquire(10, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }
}
