package io.live4.camera.pilot.api;

/**
 * 4000 range section
 */
public enum Playback implements Command {
    GET_THUMBNAIL("4001"),    // Get thumbnail
    GET_PREVIEW("4002"),      // Get preview
    DELETE_FILE("4003"),      // Delete file
    DELETE_ALL_FILES("4004"), // Delete all files
    GET_MOVIE_INFO("4005")    // Get movie info
    ;


    // Store actual command value
    private final String cmd;

    /**
     * Unlike the other command enums, this one has no lookup table, so there is no get(String) for
     * these numbers.
     */
    Playback(String cmd)
    {
        this.cmd = cmd;
    }

    @Override
    public String getCmd() {
        return cmd;
    }

    @Override
    public String uri() {
        // No parameter delimiter is added; DELETE_ALL_FILES gives "?custom=1&cmd=4004".
        return URI + cmd;
    }
}
