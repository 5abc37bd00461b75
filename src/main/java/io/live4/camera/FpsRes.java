/*
 * Immutable value that pairs a frame rate, a resolution and a video standard, with equals and
 * hashCode over all three so it can key sets and maps. It is built directly or from a camera
 * status snapshot. equalsIgnoringStandard compares only rate and resolution.
 */
package io.live4.camera;

import com.google.common.base.Objects;

import javax.annotation.Nonnull;

public class FpsRes {
    /**
     * Preset for 60 fps at 1280x720 under NTSC.
     */
    public static final FpsRes _720p60 = fpsRes(FPS.FPS60, VideoResolution.VideoResolution720, VideoStandard.NTSC);
    public final FPS fps;
    public final VideoResolution res;
    public final VideoStandard standard;

    public FpsRes(FPS fps, VideoResolution res, VideoStandard standard) {
        this.fps = fps;
        this.res = res;
        this.standard = standard;
    }

    public static FpsRes fpsRes(FPS fps, VideoResolution res, VideoStandard standard) {
        return new FpsRes(fps, res, standard);
    }

    @Nonnull
    public static FpsRes fpsResFromStatus(ICameraStatus status) {
        return fpsRes(status.getFps(),
                status.getVideoResolution(),
                status.getVideoStandard());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FpsRes fpsRes = (FpsRes) o;
        // Identity comparison is enough because every field is an enum constant.
        return fps == fpsRes.fps &&
                res == fpsRes.res &&
                standard == fpsRes.standard;
    }

    /**
     * 60 fps 720p NTSC matches 60 fps 720p PAL here, though equals treats them as different.
     */
    public boolean equalsIgnoringStandard(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FpsRes fpsRes = (FpsRes) o;
        return fps == fpsRes.fps &&
                res == fpsRes.res;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(fps, res, standard);
    }

    @Override
    public String toString() {
        return "(" + fps + ", " + res + ", " + standard + ")";
    }
}
