/*
 * Frame-rate enum that stores each rate as a numerator/denominator pair and maps display names
 * such as "30" to constants through one static table. fpsFromName looks a name up and falls back
 * to Undefined, and niceString searches the same table in reverse.
 */
package io.live4.camera;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

public enum FPS {
    /**
     * Most rates divide by 1001, so FPS30 is 30000/1001 ≈ 29.97 fps, while FPS25 is 25000/1000,
     * exactly 25.
     */
    FPS12(12000, 1001),
    FPS15(15000, 1001),
    FPS24(24000, 1001),
    FPS25(25000, 1000),
    FPS30(30000, 1001),
    FPS48(48000, 1001),
    FPS50(50000, 1000),
    FPS60(60000, 1001),
    FPS100(100000, 1000),
    FPS120(120000, 1001),
    FPS200(200000, 1000),
    FPS240(240000, 1001),

    /**
     * 90000/7200 gives exactly 12.5 fps.
     */
    FPS12p5(90000, 7200),
    FPS80(80000, 1000),
    FPS90(90000, 1001),

    Undefined(-1, -1);

    private static final Map<String, FPS> fpsByName = new HashMap<>();
    private final int num, den;

    static {
        // FPS12 and Undefined get no name, so fpsFromName never returns FPS12 and niceString gives
        // "" for both.
        fpsByName.put("12.5", FPS12p5);
        fpsByName.put("15", FPS15);
        fpsByName.put("24", FPS24);
        fpsByName.put("25", FPS25);
        fpsByName.put("30", FPS30);
        fpsByName.put("48", FPS48);
        fpsByName.put("50", FPS50);
        fpsByName.put("60", FPS60);
        fpsByName.put("80", FPS80);
        fpsByName.put("90", FPS90);
        fpsByName.put("100", FPS100);
        fpsByName.put("120", FPS120);
        fpsByName.put("200", FPS200);
        fpsByName.put("240", FPS240);
    }

    FPS(int num, int den) {
        this.num = num;
        this.den = den;
    }

    public int getNum() {
        return num;
    }

    public int getDen() {
        return den;
    }

    /**
     * Linear scan of the name table, which is fine for this small set.
     */
    public String niceString() {
        for (Map.Entry<String, FPS> fpsName : fpsByName.entrySet()) {
            if (this.equals(fpsName.getValue())) {
                return fpsName.getKey();
            }
        }
        return "";
    }

    @Nonnull
    public static FPS fpsFromName(String fpsName) {
        FPS fps = fpsByName.get(fpsName);
        //noinspection ConstantConditions
        return (fps != null) ? fps : FPS.Undefined;
    }
}
