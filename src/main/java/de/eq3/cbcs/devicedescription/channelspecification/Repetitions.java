package de.eq3.cbcs.devicedescription.channelspecification;

/**
 * The repetition values of a signal: no repetition, a number of repetitions, or infinite.
 */
public final class Repetitions {

    private Repetitions() {
    }

    /**
     * @param count the number of names, at least 2
     * @return NO_REPETITION, REPETITIONS_001 … and INFINITE_REPETITIONS last, count names in all
     */
    public static String[] getNames(int count) {
        // A count of 0 throws. A count of 4 gives NO_REPETITION, REPETITIONS_001, REPETITIONS_002
        // and INFINITE_REPETITIONS.
        String[] names = new String[count];
        names[0] = "NO_REPETITION";
        for (int i = 1; i < count - 1; i++) {
            names[i] = String.format("REPETITIONS_%03d", i);
        }
        names[count - 1] = "INFINITE_REPETITIONS";
        return names;
    }
}
