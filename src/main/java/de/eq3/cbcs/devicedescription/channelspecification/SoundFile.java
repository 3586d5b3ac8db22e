package de.eq3.cbcs.devicedescription.channelspecification;

/**
 * The sound files of an acoustic signal receiver: its internal sound, then the numbered files.
 */
public final class SoundFile {

    private static final int SOUND_FILE_COUNT = 10;

    private SoundFile() {
    }

    /**
     * @return INTERNAL_SOUNDFILE, SOUNDFILE_001 … SOUNDFILE_010
     */
    public static String[] getNames() {
        // The array has one more slot than there are files, for the internal sound, so file n sits
        // at position n. That gives 11 names, with SOUNDFILE_010 last.
        String[] names = new String[SOUND_FILE_COUNT + 1];
        names[0] = "INTERNAL_SOUNDFILE";
        for (int i = 1; i <= SOUND_FILE_COUNT; i++) {
            names[i] = String.format("SOUNDFILE_%03d", i);
        }
        return names;
    }
}
