/*
 * Checks the text formats of DisplayUtils through worked values.
 */
package com.dorlalor.osvv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The formatting rules that the list and the message screen show. */
public class DisplayUtilsTest {

    @Test
    public void telephoneNumbersByLength() {
        // An 11-digit number loses its leading digit; 10 digits are grouped 3-3-4.
        assertEquals("555-123-4567", DisplayUtils.formatTelephoneNumber("15551234567", 4));
        assertEquals("555-123-4567", DisplayUtils.formatTelephoneNumber("5551234567", 4));
        // A number exactly as long as the extension length gets an "x"; one digit longer is left
        // as it is.
        assertEquals("x2001", DisplayUtils.formatTelephoneNumber("2001", 4));
        assertEquals("20011", DisplayUtils.formatTelephoneNumber("20011", 4));
        assertNull(DisplayUtils.formatTelephoneNumber(null, 4));
    }

    @Test
    public void messageDurations() {
        // Milliseconds are cut down to whole seconds, so 59999 shows 59 seconds and 90500 shows 1
        // minute 30.
        assertEquals("59 second message", DisplayUtils.formatMessageDuration(59999));
        assertEquals("1 minute 30 second message", DisplayUtils.formatMessageDuration(90500));
        assertEquals("2 minute message", DisplayUtils.formatMessageDuration(120000));
    }

    @Test
    public void distancesKeepTheLeftoverFeetOfWholeMiles() {
        // 2438.4 metres is 8000 feet: one whole mile of 5280 feet, with 2720 left over.
        assertEquals("1 miles 2720.0 feet", DisplayUtils.formatDistance(2438.4));
    }
}
