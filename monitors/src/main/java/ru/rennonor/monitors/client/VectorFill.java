package ru.rennonor.monitors.client;

import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.Arrays;

/**
 * Заливка произвольного многоугольника (экранные координаты, {@code [x0,y0,x1,y1,…]}).
 *
 * <p>Выпуклые фигуры режутся веером от вершины 0, остальные — триангуляцией
 * усечением ушей. Каждый треугольник выводится четырьмя вершинами.</p>
 *
 * <p>Окантовка идёт по той же последовательности рёбер, поэтому она в точности
 * обводит ту же фигуру.</p>
 */
final class VectorFill {

    private static final float EPS = 1e-6f;

    private VectorFill() {}

    /**
     * An odd trailing value in src is ignored. Fewer than three distinct points draw nothing.
     */
    static void fill(BufferBuilder bb, float[] src, int argb) {
        float[] p = withoutRepeats(src);
        int n = p.length / 2;
        if (n < 3) return;

        // Знак площади задаёт направление обхода.
        double area = 0;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            // The shoelace sum is twice the signed area. The square (0,0),(1,0),(1,1),(0,1) gives
            // 2, so sign = 1.
            area += (double) p[2 * i] * p[2 * j + 1] - (double) p[2 * j] * p[2 * i + 1];
        }
        if (Math.abs(area) < 1e-3) return; // вырожденный контур без площади
        int sign = area > 0 ? 1 : -1;

        if (isConvex(p, n, sign)) {
            // A fan from vertex 0 gives n − 2 triangles.
            for (int i = 1; i + 1 < n; i++) {
                triangle(bb, p, 0, i, i + 1, argb);
            }
        } else {
            earClip(bb, p, n, sign, argb);
        }

        // контур — полоса единичной ширины наружу от каждого ребра, к внешнему
        // краю уходящая в прозрачность
        int rgb = argb & 0x00FFFFFF;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            float ex = p[2 * j] - p[2 * i];
            float ey = p[2 * j + 1] - p[2 * i + 1];
            float len = (float) Math.sqrt(ex * ex + ey * ey);
            // A zero-length edge has no normal and gets no outline.
            if (len < 1e-4f) continue;
            // This is the unit normal pointing away from the interior. For the square above, edge
            // (0,0)→(1,0) gives (0, −1).
            float ox = sign * ey / len;
            float oy = -sign * ex / len;
            bb.addVertex(p[2 * i], p[2 * i + 1], 0).setColor(argb);
            bb.addVertex(p[2 * j], p[2 * j + 1], 0).setColor(argb);
            // The outer vertices keep the color with alpha 0, so the band fades outward.
            bb.addVertex(p[2 * j] + ox, p[2 * j + 1] + oy, 0).setColor(rgb);
            bb.addVertex(p[2 * i] + ox, p[2 * i + 1] + oy, 0).setColor(rgb);
        }
    }

    /** Дубли подряд (в том числе замыкающий) дали бы нулевой треугольник. */
    private static float[] withoutRepeats(float[] src) {
        int n = src.length / 2;
        float[] out = new float[n * 2];
        int k = 0;
        for (int i = 0; i < n; i++) {
            float x = src[2 * i], y = src[2 * i + 1];
            if (k > 0 && Math.abs(out[k - 2] - x) < 1e-3f && Math.abs(out[k - 1] - y) < 1e-3f) {
                continue;
            }
            out[k++] = x;
            out[k++] = y;
        }
        // A closing point equal to the first is dropped: [0,0,1,0,1,1,0,0] leaves three points.
        if (k >= 4 && Math.abs(out[0] - out[k - 2]) < 1e-3f && Math.abs(out[1] - out[k - 1]) < 1e-3f) {
            k -= 2;
        }
        return Arrays.copyOf(out, k);
    }

    /** Векторное произведение рёбер: его знак — направление поворота в вершине {@code b}. */
    private static float cross(float[] p, int a, int b, int c) {
        return (p[2 * b] - p[2 * a]) * (p[2 * c + 1] - p[2 * b + 1])
                - (p[2 * b + 1] - p[2 * a + 1]) * (p[2 * c] - p[2 * b]);
    }

    private static boolean isConvex(float[] p, int n, int sign) {
        for (int i = 0; i < n; i++) {
            if (cross(p, (i + n - 1) % n, i, (i + 1) % n) * sign < -EPS) return false;
        }
        return true;
    }

    private static void earClip(BufferBuilder bb, float[] p, int n, int sign, int argb) {
        int[] prev = new int[n];
        int[] next = new int[n];
        for (int i = 0; i < n; i++) {
            prev[i] = (i + n - 1) % n;
            next[i] = (i + 1) % n;
        }
        int remaining = n;
        int cur = 0;
        int misses = 0; // обошли все вершины без уха — вход вырожденный
        while (remaining > 3 && misses <= remaining) {
            int a = prev[cur], c = next[cur];
            // Vertices turning the wrong way are never clipped; collinear ones are allowed within
            // EPS.
            if (cross(p, a, cur, c) * sign >= -EPS && isEar(p, prev, next, a, cur, c, sign)) {
                triangle(bb, p, a, cur, c, argb);
                next[a] = c;
                prev[c] = a;
                remaining--;
                cur = c;
                misses = 0;
            } else {
                cur = c;
                misses++;
            }
        }
        // Normally three vertices remain. After a full lap without an ear, whatever remains is
        // fanned from cur.
        int first = cur;
        for (int v = next[first]; next[v] != first; v = next[v]) {
            triangle(bb, p, first, v, next[v], argb);
        }
    }

    /** Нет ли внутри «уха» вогнутой вершины. */
    private static boolean isEar(float[] p, int[] prev, int[] next, int a, int b, int c, int sign) {
        for (int v = next[c]; v != a; v = next[v]) {
            // Only concave vertices can lie inside a candidate ear.
            if (cross(p, prev[v], v, next[v]) * sign >= -EPS) continue; // не вогнута
            // Strict comparisons let points lying on the ear's edges pass.
            if (cross(p, a, b, v) * sign > EPS
                    && cross(p, b, c, v) * sign > EPS
                    && cross(p, c, a, v) * sign > EPS) {
                return false;
            }
        }
        return true;
    }

    /**
     * The outline emits four vertices per edge into the same buffer, so every triangle must also
     * take four.
     */
    private static void triangle(BufferBuilder bb, float[] p, int a, int b, int c, int argb) {
        bb.addVertex(p[2 * a], p[2 * a + 1], 0).setColor(argb);
        bb.addVertex(p[2 * b], p[2 * b + 1], 0).setColor(argb);
        bb.addVertex(p[2 * c], p[2 * c + 1], 0).setColor(argb);
        bb.addVertex(p[2 * c], p[2 * c + 1], 0).setColor(argb); // четвёртая дублирует третью
    }
}
