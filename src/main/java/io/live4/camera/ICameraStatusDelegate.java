/*
 * Listener for camera status changes. Each DidChange method receives the status object plus the
 * old and new value of one field, and cameraStatusDidUpdate signals an update without naming a
 * field. Value types follow ICameraFullStatus: BoolStatus for tri-state flags, nested enums for
 * mode, battery, SD card and web server, ints for counters, and booleans for the powering
 * transitions. There are no default methods, so every implementer must provide all of them.
 */
package io.live4.camera;

public interface ICameraStatusDelegate {
    void connectedDidChange(ICameraFullStatus status, BoolStatus oldConn, BoolStatus newConn);

    void recordingDidChange(ICameraFullStatus status, BoolStatus oldRecording, BoolStatus newRecording);

    void modeDidChange(ICameraFullStatus status, ICameraFullStatus.Mode oldMode, ICameraFullStatus.Mode newMode);

    void readyDidChange(ICameraFullStatus status, BoolStatus oldReady, BoolStatus newReady);

    void fpsDidChange(ICameraFullStatus status, FPS oldFps, FPS newFps);

    void videoResolutionDidChange(ICameraFullStatus status, VideoResolution oldRes, VideoResolution newRes);

    void batteryDidChange(ICameraFullStatus status, ICameraFullStatus.Battery oldBats, ICameraFullStatus.Battery newBats);

    void videosTakenDidChange(ICameraFullStatus status, int oldVids, int newVids);

    void videosTimeRemainingDidChange(ICameraFullStatus status, int oldTime, int newTime);

    void recordingTimeDidChange(ICameraFullStatus status, int oldTime, int newTime);

    void initializedDidChange(ICameraFullStatus status, BoolStatus oldInitialized, BoolStatus newInitialized);

    void proTuneDidChange(ICameraFullStatus status, BoolStatus oldProTune, BoolStatus newProTune);

    void sdCardDidChange(ICameraFullStatus status, ICameraFullStatus.SDCardStatus oldSdCard, ICameraFullStatus.SDCardStatus newSdCard);

    void webServerDidChange(ICameraFullStatus status, ICameraFullStatus.WebServer oldOn, ICameraFullStatus.WebServer newOn);

    void previewSupportedDidChange(ICameraFullStatus status, BoolStatus oldSupported, BoolStatus newSupported);

    void previewAvailableDidChange(ICameraFullStatus status, BoolStatus oldAvailable, BoolStatus newAvailable);

    void previewEnabledDidChange(ICameraFullStatus status, BoolStatus oldEnabled, BoolStatus newEnabled);

    /**
     * These two use plain booleans, so unlike the BoolStatus callbacks they have no Undefined
     * state.
     */
    void poweringOnDidChange(ICameraFullStatus status, boolean oldPoweringOn, boolean newPoweringOn);

    void poweringOffDidChange(ICameraFullStatus status, boolean oldPoweringOff, boolean newPoweringOff);

    void powerOnDidChange(ICameraFullStatus status, BoolStatus oldPowerOn, BoolStatus newPowerOn);

    void cameraStatusDidUpdate(ICameraFullStatus status);
}
