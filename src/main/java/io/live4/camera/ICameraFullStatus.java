/*
 * Read-only view of a camera's state: connection, recording, power, preview, mode, media counts,
 * battery, SD card and web server. Nested enums decode raw status bytes. Most getters have a
 * matching change callback on the delegate returned by getDelegate, and NumberUndefined marks
 * unknown numeric fields.
 */
package io.live4.camera;

@SuppressWarnings("unused")
public interface ICameraFullStatus {
    int NumberUndefined = -1;

    BoolStatus getConnected();

    BoolStatus getPreviewSupported();

    BoolStatus getPreviewAvailable();

    BoolStatus getPreviewEnabled();

    BoolStatus getReady();

    BoolStatus getRecording();

    BoolStatus getInitialized();

    BoolStatus getPowerOn();

    FPS getFps();

    BoolStatus getProTune();

    ICameraStatusDelegate getDelegate();

    enum Battery {
        ThreeBars,
        TwoBars,
        OneBar,
        Dying,
        Charging,
        Undefined(0xFF);

        private final int value;

        Battery(int v) {
            value = v;
        }
        /**
         * The no-arg constructor takes the ordinal, so ThreeBars through Charging are 0 to 4 and
         * Undefined is 255.
         */
        Battery() {value = ordinal();}

        public static Battery fromByte(byte b) {
            // Masking maps the signed byte into 0..255 (for example, -1 becomes 255). Lookup is by
            // ordinal, so byte 2 gives OneBar, and 5 or more gives Undefined.
            int rawValue = b & 0xFF;
            if (rawValue < 0 || values().length <= rawValue) {
                return Undefined;
            }
            return values()[rawValue];
        }
    }

    Battery getBattery();

    int getVideosTaken();

    int getVideosTimeRemaining();

    int getRecordingTime();

    enum Mode {
        Video,
        Photo,
        PhotoBurst,
        TimeLapsePhoto,

        /**
         * Settings is 7, so codes 4 to 6 decode to Undefined.
         */
        Settings(7),

        Undefined(0xFF);

        private final int value;

        Mode(int v) {
            value = v;
        }
        Mode() {value = ordinal();}

        /**
         * Compares against the signed byte, so Undefined's 255 never equals a byte, and 0xFF
         * reaches Undefined only through the fallback.
         */
        public static Mode fromByte(byte b) {
            for (Mode m : values()) {
                if (m.value == b) return m;
            }
            return Undefined;
        }

        /**
         * Keeps only the low 8 bits: 263 becomes 7, which is Settings.
         */
        public static Mode fromInt(int i) {
            return fromByte((byte) i);
        }

        /**
         * Mode as a two-digit hex parameter string.
         *
         * @return string "00" .. "ff" in hex
         */
        public String toParameter() {
            // Video gives "00", Settings gives "07" and Undefined gives "ff".
            return String.format("%02x", value);
        }

        public int getValue() {
            return value;
        }
    }

    Mode getMode();

    VideoResolution getVideoResolution();

    enum SDCardStatus {
        OK,
        Full,
        Missing,
        Error,
        Busy,

        Undefined(255);

        private final int value;

        SDCardStatus(int v) {
            value = v;

        }
        /**
         * With ordinal values, OK through Busy are 0 to 4.
         */
        SDCardStatus() {value = this.ordinal();};
    }

    SDCardStatus getSdCard();

    boolean isPoweringOn();

    boolean isPoweringOff();

    enum WebServer {
        Off,
        On,

        Undefined(255);

        private final int value;

        WebServer(int v) {
            value = v;
        }

        WebServer() {value = this.ordinal();};

        /**
         * Any byte other than 0 or 0xFF (-1) counts as On; for example, 2 gives On.
         */
        public static WebServer fromByte(byte b) {
            switch (b) {
                case 0:
                    return Off;
                case -1:
                    return Undefined;
                default:
                    return On;
            }
        }
    }

    WebServer getWebServer();
}
