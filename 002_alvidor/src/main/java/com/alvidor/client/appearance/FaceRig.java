package com.alvidor.client.appearance;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/**
 * Eye whites, iris, lid and mouth found in a skin's face map. Eyes are found as
 * a bright white pixel with a contrasting iris beside it, mirrored on the other
 * half of the face; skins without such a pair get no rig.
 */
public final class FaceRig {
    public final int eyeRow, irisCol, whiteCol;   // face-map rows/columns (0-7)
    public final int white, iris, lid;            // RGB
    public final int mouthRow;                    // -1 = no mouth found
    public final int mouth;                       // RGB
    public final int skin;                        // RGB

    private FaceRig(int eyeRow, int whiteCol, int irisCol, int white, int iris,
                    int lid, int mouthRow, int mouth, int skin) {
        this.eyeRow = eyeRow;
        this.whiteCol = whiteCol;
        this.irisCol = irisCol;
        this.white = white;
        this.iris = iris;
        this.lid = lid;
        this.mouthRow = mouthRow;
        this.mouth = mouth;
        this.skin = skin;
    }

    private static final Map<ResourceLocation, FaceRig> CACHE = new HashMap<>();
    /**
     * Sentinel for "no rig", because computeIfAbsent stores nothing when the function returns
     * null, so a failed skin would be searched again every frame.
     */
    private static final FaceRig NONE = new FaceRig(-1, 0, 0, 0, 0, 0, -1, 0, 0);

    @Nullable
    public static FaceRig of(ResourceLocation tex) {
        // One entry per texture location, never removed.
        FaceRig r = CACHE.computeIfAbsent(tex, FaceRig::find);
        return r == NONE ? null : r;
    }

    private static FaceRig find(ResourceLocation tex) {
        try (InputStream in = Minecraft.m_91087_().m_91098_().m_215595_(tex);
             NativeImage img = NativeImage.m_85058_(in)) {
            // The face map occupies x 8..15 and y 8..15, so smaller images can't hold one.
            if (img.m_84982_() < 32 || img.m_85084_() < 16) return NONE;
            // Whites: a row where one of columns 0..2 is bright with a bright
            // twin mirrored at 7..5, each with a contrasting iris next to it
            // toward the nose, and both irises of about the same colour.
            for (int row = 2; row <= 5; row++) {
                for (int col = 0; col <= 2; col++) {
                    // col 0 pairs x 8 with its mirror at x 15; each iris is the next pixel toward
                    // the nose.
                    int white = abgr(img, 8 + col, 8 + row);
                    int iris = abgr(img, 8 + col + 1, 8 + row);
                    int whiteMirror = abgr(img, 15 - col, 8 + row);
                    int irisMirror = abgr(img, 14 - col, 8 + row);
                    if (!bright(white) || !bright(whiteMirror)) continue;
                    // dist sums the channel differences (0..765), so each iris must differ from
                    // its white by more than 100.
                    if (dist(iris, white) <= 100 || dist(irisMirror, whiteMirror) <= 100) continue;
                    if (!near(iris, irisMirror)) continue;
                    // Lid colour: the pixel just below the white.
                    int lid = abgr(img, 8 + col, 8 + row + 1);
                    // Mouth: the first row below the eyes where columns 3 and 4
                    // are clearly darker than column 2 beside them.
                    int mouthRow = -1, mouth = 0, skin = lid;
                    // Searches only the rows below the eyes; x 11 and 12 are face columns 3 and 4,
                    // and x 10 is column 2.
                    for (int mr = row + 1; mr <= 7; mr++) {
                        int a = abgr(img, 11, 8 + mr), b = abgr(img, 12, 8 + mr);
                        int side = abgr(img, 10, 8 + mr);
                        if (lum(a) < lum(side) * 0.85f && lum(b) < lum(side) * 0.85f) {
                            mouthRow = mr;
                            mouth = a;
                            skin = side;
                            break;
                        }
                    }
                    return new FaceRig(row, col, col + 1, white, iris, lid, mouthRow, mouth, skin);
                }
            }
        } catch (Exception ignored) {
            // Unreadable skins get no rig.
        }
        return NONE;
    }

    /** Image pixel (ABGR) to RGB. */
    private static int abgr(NativeImage img, int x, int y) {
        int px = img.m_84985_(x, y);
        // Swaps R and B and drops alpha, so an ABGR value of 0xFF0000FF becomes red 0xFF0000.
        return ((px & 0xFF) << 16) | (((px >> 8) & 0xFF) << 8) | ((px >> 16) & 0xFF);
    }

    private static float lum(int rgb) {
        return 0.3f * ((rgb >> 16) & 0xFF) + 0.59f * ((rgb >> 8) & 0xFF) + 0.11f * (rgb & 0xFF);
    }

    private static boolean bright(int rgb) {
        return ((rgb >> 16) & 0xFF) > 240 && ((rgb >> 8) & 0xFF) > 240 && (rgb & 0xFF) > 240;
    }

    private static int dist(int a, int b) {
        return Math.abs(((a >> 16) & 0xFF) - ((b >> 16) & 0xFF))
                + Math.abs(((a >> 8) & 0xFF) - ((b >> 8) & 0xFF))
                + Math.abs((a & 0xFF) - (b & 0xFF));
    }

    private static boolean near(int a, int b) { return dist(a, b) < 60; }
}
