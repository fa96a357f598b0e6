package com.alvidor.gametest.path;

import com.alvidor.entity.ai.path.JumpCatalogue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Случайные курсы уровней 1–5: процедурные трассы из случайных модулей.
 * Трасса идёт змейкой по рядам; описание курса содержит сид для повтора. */
public final class RandomCourses {
    private RandomCourses() {}

    /**
     * Lane n starts at z = n*(LANE_W+1), so lanes are 7 wide with a one-column separator; 3 lanes
     * use z 0..22.
     */
    private static final int LANE_LEN = 56, LANE_W = 7, LANES_MAX = 3;
    private static final int H = 26;       //высота сетки
    private static final int BASE = 8;     //базовый пол
    /**
     * The tallest structure reaches y = h+5 (neo wall), so at h = 17 it tops out at 22, inside H =
     * 26.
     */
    private static final int HMAX = 17;    //наибольшая высота пола

    private static JumpCatalogue plainBody() {
        return JumpCatalogue.forSpeed(Math.sqrt(0.12999999108910562), 0.6, 1.95);
    }

    public static PathCourses.Course make(int level, long seed) {
        // Every layout choice draws from this one Random, so a seed reproduces a course only while
        // the order and number of r calls in every module stay the same.
        Random r = new Random(seed);
        // Any level other than 1–4, including 0, gets 14 modules.
        int modules = level == 1 ? 5 : level == 2 ? 7 : level == 3 ? 9 : level == 4 ? 12 : 14;
        int totalLen = LANE_LEN + 2;
        PathCourses.Grid g = PathCourses.Grid.empty(totalLen, H, 24);
        Builder b = new Builder(g, r, level);
        b.flat(3);                           //разбег
        b.markStart();
        for (int m = 0; m < modules; m++) b.randomModule();
        b.flat(2);                           //хвост под финиш
        b.markTarget();
        // Example: level 3 gives 25 + 9*9 = 106.
        int secs = 25 + modules * 9;
        String desc = "Случайная трасса ур." + level + " (сид " + Long.toHexString(seed) + "): "
                + String.join(", ", b.names);
        return new PathCourses.Course("rnd" + level + "_" + Long.toHexString(seed), level, desc, secs, g.layers(),
                level == 5 ? 24 : 0);
    }

    /** Построитель трассы по рядам. Локальная ось l идёт вдоль текущего ряда, ширина ряда 7. */
    private static final class Builder {
        final PathCourses.Grid g; final Random r; final int level;
        final List<String> names = new ArrayList<>();
        /**
         * h is the floor height: blocks fill y < h and the walking surface is y = h.
         */
        int lane = 0, x = 0, h = BASE, dir = +1;
        int sx, sz, tx, tz, sh, th;       //координаты и высоты старта и цели

        Builder(PathCourses.Grid g, Random r, int level) { this.g = g; this.r = r; this.level = level; }

        int z0() { return lane * (LANE_W + 1); }         //первая глобальная z текущего ряда
        int zc() { return z0() + LANE_W / 2; }           //центр дорожки
        /**
         * Mirrors on reverse lanes. Example: x=10, l=2, dir=-1 gives 55-12 = 43.
         */
        int wx(int l) { return dir > 0 ? x + l : (LANE_LEN - 1) - (x + l); }

        void column(int l, int z, int top, char ch) { for (int y = 0; y < top; y++) g.put(wx(l), y, z, ch); }
        void floorRow(int l, int top) { for (int z = z0(); z < z0() + LANE_W; z++) column(l, z, top, '#'); }
        void put(int l, int y, int z, char ch) { g.put(wx(l), y, z, ch); }

        /** Если участок длины len не влезает в ряд, дотянуть пол до края и перейти на следующий ряд змейкой. */
        void need(int len) {
            // Three spare columns are kept for the turn pad.
            if (x + len + 3 <= LANE_LEN) return;
            // On the last lane there is no turn and the section is laid from the current x.
            if (lane + 1 >= LANES_MAX) return;
            while (x < LANE_LEN) { floorRow(0, h); x++; }
            int edge = dir > 0 ? LANE_LEN - 1 : 0;
            // The pad is 3 columns deep at the lane end and spans this lane, the separator and the
            // next lane (2*7+1 = 15 z), at height h.
            for (int z = z0(); z < z0() + 2 * LANE_W + 1; z++)
                for (int dx = 0; dx < 3; dx++) {
                    int xx = dir > 0 ? edge - dx : edge + dx;
                    for (int y = 0; y < h; y++) g.put(xx, y, z, '#');
                }
            // x starts at 3 because the pad already covers the first 3 columns of the new lane.
            lane++; dir = -dir; x = 3;
        }

        /** Плоский участок с полом на высоте h. */
        void flat(int len) {
            need(len);
            for (int i = 0; i < len; i++) floorRow(i, h);
            x += len;
        }

        /** Запомнить старт; цель ставится в конце вместе с S и T, за целью — стена (X). */
        void markStart() { sx = wx(-2); sz = zc(); sh = h; }
        void markTarget() {
            // wx(-1) is the last column of the final flat(2).
            tx = wx(0 - 1); tz = zc(); th = h;
            g.put(sx, sh, sz, 'S');
            g.put(tx, th, tz, 'T');
            if (x < LANE_LEN)                  //стена за T
                for (int z = z0(); z < z0() + LANE_W; z++) column(0, z, h + 3, 'X');
        }

        int pick(int lo, int hi) { return lo + r.nextInt(hi - lo + 1); }

        /** Случайный модуль; доступные зависят от уровня. */
        void randomModule() {
            // The last lane cannot turn, so modules are skipped once fewer than 14 columns remain;
            // names then holds fewer than `modules` entries.
            if (lane == LANES_MAX - 1 && x + 14 > LANE_LEN) return;   //последний ряд заполнен
            List<Runnable> opts = new ArrayList<>(); List<String> labels = new ArrayList<>();
            opt(opts, labels, "дверь", this::door);
            opt(opts, labels, "калитка", this::gate);
            opt(opts, labels, "люки", this::trapdoors);
            opt(opts, labels, "марш", this::stairs);
            opt(opts, labels, "ступени", this::steps);
            if (level >= 2) {
                opt(opts, labels, "провал", this::gap);
                opt(opts, labels, "лестница", this::ladder);
                opt(opts, labels, "обход", this::detour);
                opt(opts, labels, "вода", this::water);
                opt(opts, labels, "соскок", this::drop);
            }
            if (level >= 3) {
                opt(opts, labels, "колонны", this::pillars);
                opt(opts, labels, "потолок", this::ceilingGap);
                opt(opts, labels, "лабиринт", this::miniMaze);
            }
            if (level >= 4) opt(opts, labels, "нео", this::neo);
            if (level >= 5) opt(opts, labels, "столб", this::pillarUp);
            // The index picks by list position, so reordering or adding opt calls changes which
            // module a given seed yields.
            int k = r.nextInt(opts.size());
            names.add(labels.get(k));
            opts.get(k).run();
        }

        private void opt(List<Runnable> o, List<String> l, String name, Runnable m) { o.add(m); l.add(name); }

        /** Стена поперёк ряда с дверью: на уровне 1 дверь по центру, дальше в случайном месте. */
        void door() {
            need(4);
            floorRow(0, h); floorRow(1, h); floorRow(2, h);
            // Range z0+1..z0+5 keeps the door off the lane edges. Level 1 draws no random number
            // here.
            int dz = level == 1 ? zc() : z0() + 1 + r.nextInt(LANE_W - 2);
            for (int z = z0(); z < z0() + LANE_W; z++)
                for (int y = h; y < h + 4; y++) put(1, y, z, 'X');
            put(1, h, dz, 'D');
            put(1, h + 1, dz, '.');
            x += 3;
        }

        /** Забор поперёк ряда с калиткой Q в случайном месте. */
        void gate() {
            need(3);
            floorRow(0, h); floorRow(1, h); floorRow(2, h);
            // Unlike the door, the gate may sit on an edge column.
            int gz = z0() + r.nextInt(LANE_W);
            for (int z = z0(); z < z0() + LANE_W; z++) put(1, h, z, z == gz ? 'Q' : 'f');
            x += 3;
        }

        /** Полоса люков вместо пола длиной 2–3 (с уровня 3 — до 5). */
        void trapdoors() {
            int len = pick(2, level >= 3 ? 5 : 3);
            need(len + 1);
            for (int i = 0; i < len; i++)
                for (int z = z0(); z < z0() + LANE_W; z++) put(i, h - 1, z, 'h');
            x += len; flat(1);
        }

        /** Лестничный марш из ступенек '>'/'<' на 2–4 блока вверх или вниз. */
        void stairs() {
            int k = pick(2, 4);
            // r.nextBoolean is drawn only when h > 6.
            boolean up = (h + k) <= HMAX && (h <= 6 || r.nextBoolean());
            if (!up && h - k < 3) up = (h + k) <= HMAX;
            // The fallback is still listed under its module label.
            if (!up && h - k < 3) { flat(2); return; }
            need(k + 1);
            for (int i = 0; i < k; i++) {
                int top = up ? h + i : h - i - 1;
                floorRow(i, top);
                // '>' always means the flight rises toward +x in world coordinates, whichever way
                // the lane runs.
                char st = (up == (dir > 0)) ? '>' : '<';
                for (int z = z0(); z < z0() + LANE_W; z++) put(i, top, z, st);
            }
            h = up ? h + k : h - k;
            x += k; flat(1);
        }

        /** Ступени из полных блоков на 2–4 блока вверх или вниз. */
        void steps() {
            int k = pick(2, 4);
            boolean up = (h + k) <= HMAX && (h <= 6 || r.nextBoolean());
            if (!up && h - k < 3) up = (h + k) <= HMAX;
            if (!up && h - k < 3) { flat(2); return; }
            need(k + 1);
            for (int i = 0; i < k; i++) floorRow(i, up ? h + i + 1 : h - i - 1);
            h = up ? h + k : h - k;
            x += k; flat(1);
        }

        /** Провал шириной до 2 (с уровня 3 — до 3) с перепадом −2..+1, только если каталог
         * прыжков даёт прямой прыжок с разбегом не больше 2. */
        void gap() {
            int maxGap = level >= 3 ? 3 : 2;
            List<int[]> ok = new ArrayList<>();
            var cat = plainBody();
            for (int w = 1; w <= maxGap; w++)
                for (int dy = -2; dy <= 1; dy++) {
                    if (h + dy < 3 || h + dy > HMAX) continue;
                    // Distance is w+1: take-off column x-1 to landing column x+w.
                    var js = cat.at(w + 1, dy, 0);
                    boolean can = false;
                    if (js != null) for (var j : js) if (j.runup() <= 2 && j.dir() == 0) { can = true; break; }
                    if (can) ok.add(new int[]{w, dy});
                }
            if (ok.isEmpty()) { flat(2); return; }
            int[] c = ok.get(r.nextInt(ok.size()));
            // This run-up of 2 matches the runup() <= 2 filter.
            flat(2);
            need(c[0] + 3);
            // Skipped columns get no blocks and form the gap.
            x += c[0];
            h += c[1];
            flat(2);
        }

        /** Стена высотой k блоков с лестницей в случайном месте; если места для подъёма нет — соскок. */
        void ladder() {
            // pick is drawn even when the result is clamped; k < 2 only when h >= 16.
            int k = Math.min(pick(3, level >= 4 ? 7 : 5), HMAX - h);
            if (k < 2) { drop(); return; }
            need(4);
            floorRow(0, h);
            // The wall top equals the new floor h+k.
            for (int z = z0(); z < z0() + LANE_W; z++) column(1, z, h + k, '#');
            int lz = z0() + r.nextInt(LANE_W);
            for (int y = h; y < h + k; y++) put(0, y, lz, 'k');
            h += k;
            floorRow(2, h); floorRow(3, h);
            x += 4;
        }

        /** Стена поперёк ряда с проходом у одного из краёв. */
        void detour() {
            need(3);
            floorRow(0, h); floorRow(1, h); floorRow(2, h);
            boolean left = r.nextBoolean();
            for (int z = z0(); z < z0() + LANE_W; z++) {
                boolean hole = left ? z == z0() : z == z0() + LANE_W - 1;
                if (hole) continue;
                for (int y = h; y < h + 3; y++) put(1, y, z, 'X');
            }
            x += 3;
        }

        /** Бассейн длиной 2–4 глубиной 2, по краям ряда — стены (X). */
        void water() {
            // With less than 4, the floor under the 2-deep pool would be under 2 blocks.
            if (h < 4) { flat(2); return; }
            int w = pick(2, 4);
            need(w + 1);
            for (int i = 0; i < w; i++)
                for (int z = z0(); z < z0() + LANE_W; z++)
                    if (z == z0() || z == z0() + LANE_W - 1) { column(i, z, h, '#');
                        for (int y = h; y < h + 3; y++) put(i, y, z, 'X'); }
                    else { column(i, z, h - 2, '#'); put(i, h - 2, z, 'w'); put(i, h - 1, z, 'w'); }
            x += w; flat(1);
        }

        /** Соскок вниз на 2–3 блока (с уровня 4 — до 4), но не ниже высоты 3. */
        void drop() {
            int k = pick(2, level >= 4 ? 4 : 3);
            // Example: h=4, k=3 gives k=1. At h <= 3, k <= 0 and a flat replaces the drop.
            if (h - k < 3) k = h - 3;
            if (k < 1) { flat(2); return; }
            flat(1);
            h -= k;
            flat(2);
        }

        /** Цепочка отдельных столбов (уровень 3+): каждый следующий выбирается из ходов, которые есть
         * в каталоге прыжков; со столба допускаются только прыжки без разбега. */
        void pillars() {
            var cat = plainBody();
            flat(3);                               //разбег
            int n = pick(3, 5);
            int z = zc();
            boolean fromPillar = false;
            for (int p = 0; p < n; p++) {
                // On the last lane, stop while a pillar, the exit flat and the tail still fit.
                if (lane == LANES_MAX - 1 && x + 3 + 2 + 2 > LANE_LEN) break;
                need(3);
                List<int[]> ok = new ArrayList<>();
                for (int step = 2; step <= 3; step++)
                    for (int dz = -1; dz <= 1; dz++)
                        for (int dh = -1; dh <= 1; dh++) {
                            int nz = z + dz, nh = h + dh;
                            // This keeps pillars off the two lane edge columns.
                            if (nz < z0() + 1 || nz > z0() + LANE_W - 2) continue;
                            if (nh < 4 || nh > HMAX) continue;
                            var js = cat.at(step, dh, dz);
                            boolean can = false;
                            if (js != null) for (var j : js)
                                if (!fromPillar || j.runup() == 0) { can = true; break; }
                            if (can) ok.add(new int[]{step, nz, nh});
                        }
                if (ok.isEmpty()) break;
                int[] c = ok.get(r.nextInt(ok.size()));
                // This leaves step-1 empty columns, so the landing is step columns from the
                // previous one.
                x += c[0] - 1;
                z = c[1]; h = c[2];
                column(0, z, h, '#');
                x++;
                fromPillar = true;
            }
            flat(2);
        }

        /** Низкий потолок над участком длиной 6 с ямой в третьей клетке (уровень 3+). */
        void ceilingGap() {
            int len = 6, lw = 2;
            need(len);
            for (int i = 0; i < len; i++) {
                // Column 2 gets no floor at all, only ceiling above it.
                if (i != lw) floorRow(i, h);
                for (int z = z0(); z < z0() + LANE_W; z++) put(i, h + 3, z, 'X');
            }
            x += len;
        }

        /** Мини-лабиринт из PathCourses.maze(3,3): вход/выход на разных краях (зигзаг). */
        void miniMaze() {
            // 7 equals LANE_W, so the maze fills the lane width.
            int len = 3 * 2 + 1;                  //клетки*2 + внешняя стена
            need(len + 1);
            // The maze seed comes from r, so the maze is replayed with the course seed.
            var m = PathCourses.maze(3, 3, r.nextLong());
            for (int i = 0; i < len; i++) for (int zz = 0; zz < LANE_W; zz++) {
                floorRow(i, h);
                if (m.c[1][zz][i] == 'X') { put(i, h, z0() + zz, 'X'); put(i, h + 1, z0() + zz, 'X'); }
            }
            //вход с одного края, выход с другого: проходы в стенах открыты
            put(0, h, z0() + 1, '.'); put(0, h + 1, z0() + 1, '.');
            // The exit at z0+5 is on the opposite side from the entry at z0+1.
            put(len - 1, h, z0() + LANE_W - 2, '.'); put(len - 1, h + 1, z0() + LANE_W - 2, '.');
            // This rebuilds both end walls, 2 high, around those openings.
            for (int zz = 0; zz < LANE_W; zz++) {
                if (zz != 1) { put(0, h, z0() + zz, 'X'); put(0, h + 1, z0() + zz, 'X'); }
                if (zz != LANE_W - 2) { put(len - 1, h, z0() + zz, 'X'); put(len - 1, h + 1, z0() + zz, 'X'); }
            }
            x += len; flat(1);
        }

        /** Нео: узкая дорожка у дальнего края вдоль высокой стены, затем дорожка рядом. */
        void neo() {
            int len = 6, lw = z0() + LANE_W - 1;   //z дорожки у дальнего края
            need(len + 1);
            // The entry is a single floor column at the far-edge z.
            for (int i = 0; i < 2; i++) column(i, lw, h, '#');                           //вход
            for (int i = 2; i < 4; i++) { for (int z = z0(); z < lw; z++) for (int y = 0; y < h + 6; y++) put(i, y, z, 'X'); } //стена
            // The exit strip is one z inward from the entry.
            for (int i = 4; i < 6; i++) column(i, lw - 1, h, '#');                       //выход
            x += len; flat(1);
        }

        /** Уступ на 4 блока вверх; если выше нельзя — соскок. */
        void pillarUp() {
            int up = 4;
            if (h + up > HMAX) { drop(); return; }
            need(3);
            floorRow(0, h);
            for (int z = z0(); z < z0() + LANE_W; z++) column(1, z, h + up, '#');        //столб
            h += up;
            floorRow(2, h);
            x += 3;
        }
    }
}
