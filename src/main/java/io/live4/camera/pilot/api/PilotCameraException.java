package io.live4.camera.pilot.api;

/**
 * Exception carrying the status returned by the camera
 */
public class PilotCameraException extends Exception{
    public String status;

    /**
     * No message is passed to Exception, so getMessage() returns null; read status instead.
     */
    public PilotCameraException(String status)
    {
        this.status = status;
    }
}
