package de.eq3.cbcs.devicedescription.channelspecification;

import java.util.Arrays;

/**
 * The acoustic signals of a device.
 */
public enum SignalAcoustic {
    DISABLE_ACOUSTIC_SIGNAL(true),
    SHORT_BEEP(true),
    LONG_BEEP(true),
    CONTINUOUS_ALARM(false);

    private final boolean notification;

    SignalAcoustic(boolean notification) {
        this.notification = notification;
    }

    /**
     * @return the names of the signals usable as a notification, in ordinal order
     */
    public static String[] getNotificationNames() {
        // Positions in the result equal the ordinals only while every non-notification signal,
        // such as CONTINUOUS_ALARM, comes after the notification signals.
        return Arrays.stream(values()).filter(signal -> signal.notification).map(Enum::name).toArray(String[]::new);
    }
}
