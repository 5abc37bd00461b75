package io.live4.camera.gopro.aac;

import net.sourceforge.jaad.aac.DecoderConfig;

/**
 * Decodes one raw AAC frame's syntax to tell whether the bytes are AAC for this configuration.
 */
public class SyntacticElements {
    private final DecoderConfig config;
    private net.sourceforge.jaad.aac.syntax.SyntacticElements elements;

    public SyntacticElements(DecoderConfig config) {
        this.config = config;
        this.elements = new net.sourceforge.jaad.aac.syntax.SyntacticElements(config);
    }

    public void startNewFrame() {
        elements.startNewFrame();
    }

    /** false when the bytes are not a frame of this configuration. */
    public boolean decode(NIOBitStream in) {
        try {
            elements.decode(in);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Drops the state a failed frame left behind. */
    public void reset() {
        elements = new net.sourceforge.jaad.aac.syntax.SyntacticElements(config);
    }
}
