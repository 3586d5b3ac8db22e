package de.eq3.cbcs.devicedescription.typeconversion.converter;

/**
 * Converts the names of an enum parameter to their ordinals and back.
 */
public class StringEnumToInteger {

    private final String[] enumString;

    /**
     * @param enumString the enum names in ordinal order
     */
    public StringEnumToInteger(String... enumString) {
        // The array is kept, not copied. Array position is the integer, and later changes to a
        // passed array show here.
        this.enumString = enumString;
    }

    /**
     * @return the enum names in ordinal order
     */
    public String[] getEnumString() {
        return enumString;
    }
}
