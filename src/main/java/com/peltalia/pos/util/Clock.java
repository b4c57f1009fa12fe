/*
 * Produces the clock label as HTML, with the date on the first line and the hour and minute on the
 * second.
 */
package com.peltalia.pos.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Clock {

    private static DateFormat m_dateformat = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * "hh" gives 12-hour hours with no AM/PM marker, so 14:05 shows as 02:05.
     */
    private static DateFormat m_timeformat = new SimpleDateFormat("hh:mm");
    private static Date m_dCurrentDate;
    
    /**
     * Gets the time
     *
     * @return The time in HTML format
     */

    public static ClockState getTime() {
        m_dCurrentDate = new Date();
        return new ClockState("<html>" + m_dateformat.format(m_dCurrentDate) + "<br>" + m_timeformat.format(m_dCurrentDate));
    }
}
