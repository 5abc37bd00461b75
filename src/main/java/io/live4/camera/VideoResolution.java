/*
 * Video resolutions with pixel sizes and display names, looked up in both directions through one
 * static name table. Several constants share dimensions, so only the constant itself tells
 * SuperView and Cinema variants apart. aspectRatio sorts each size into 4:3 or 16:9.
 */
package io.live4.camera;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

public enum VideoResolution {
    VideoResolutionWVGA(848, 480),
    VideoResolution720(1280, 720),
    VideoResolution960(1280, 960),
    VideoResolution1080(1920, 1080),
    VideoResolution1440(1920, 1440),
    VideoResolution27K(2704, 1520),
    /**
     * 27K, 27KSuper and 27KCinema are all 2704x1520, so their getters and aspectRatio give the
     * same results.
     */
    VideoResolution27KSuper(2704, 1520),
    VideoResolution27KCinema(2704, 1520),
    VideoResolution4K(3840, 2160),
    VideoResolution4KSuper(3840, 2160),
    VideoResolution4KCinema(4096, 2160),

    VideoResolution1080Super(1920, 1080),
    VideoResolution720Super(1280, 720),


    VideoResolution27K4x3(2704, 2028),
    VideoResolution4K4x3(4096, 3072),
    /**
     * 640x480 has no name, so resolutionFromName never returns it and niceString gives "".
     */
    VideoResolution640x480(640, 480),

    Undefined(-1, -1);

    private static final Map<String, VideoResolution> resByName = new HashMap<>();
    private final int width, height;

    static {
        resByName.put("4K", VideoResolution4K);
        resByName.put("4K SuperView", VideoResolution4KSuper);
        resByName.put("4K 4:3", VideoResolution4K4x3);
        resByName.put("4K 17:9", VideoResolution4KCinema);
        resByName.put("2.7K", VideoResolution27K);
        resByName.put("2.7K 17:9", VideoResolution27KCinema);
        resByName.put("2.7K SuperView", VideoResolution27KSuper);
        resByName.put("2.7K 4:3", VideoResolution27K4x3);
        resByName.put("1440", VideoResolution1440);
        resByName.put("1080 SuperView", VideoResolution1080Super);
        resByName.put("1080", VideoResolution1080);
        resByName.put("960", VideoResolution960);
        resByName.put("720 SuperView", VideoResolution720Super);
        resByName.put("720", VideoResolution720);

        // Two names map to WVGA, so niceString returns whichever one HashMap iteration reaches
        // first.
        resByName.put("WVGA", VideoResolutionWVGA);
        resByName.put("480", VideoResolutionWVGA);
    }

    VideoResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public VideoAspectRatio aspectRatio() {
        // 1280x960 gives 1.33, so 4x3; 1920x1080 gives 1.78, so 16x9; Undefined's -1/-1 gives 1.0,
        // so 4x3.
        return (double) width / height < 1.5 ? VideoAspectRatio._4x3 : VideoAspectRatio._16x9;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String niceString() {
        for (Map.Entry<String, VideoResolution> resName : resByName.entrySet()) {
            if (resName.getValue().equals(this)) {
                // "4K SuperView" comes out as "4KS".
                return resName.getKey().replace(" SuperView", "S");
            }
        }
        return "";
    }

    @Nonnull
    public static VideoResolution resolutionFromName(String resName) {
        VideoResolution vr = resByName.get(resName);
        return (vr != null) ? vr : VideoResolution.Undefined;
    }
}
