package kd.tmc.fpm.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Long texts (error details, formulas) are cut to a column's length, at a delimiter where one fits. */
class StringHelperTest {

    @Test
    void cutsAtTheLastWholeSegmentElseAtTheLength() {
        // "ab;cd;ef" cut to 5 keeps "ab;cd", the longest run of whole ';' segments that fits.
        assertEquals("ab;cd", StringHelper.subString("ab;cd;ef", 5));
        // no ';' segment fits: the next delimiter ',' is tried
        assertEquals("x,y", StringHelper.subString("x,y,zzzzzzzz;w", 4));
        // With no delimiter at all, the text is cut at the length.
        assertEquals("abcd", StringHelper.subString("abcdefgh", 4));
        assertEquals("short", StringHelper.subString("short", 10));
        // getStringValue trims, and gives "" for null.
        assertEquals("a b", StringHelper.getStringValue("  a b "));
        assertEquals("", StringHelper.getStringValue(null));
    }
}
