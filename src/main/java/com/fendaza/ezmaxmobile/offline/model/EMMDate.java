/*
 * Holds a date already rendered as text: the constructor formats the Date with the given pattern
 * through DateTimeFormatter, reads return that string, and the setter replaces it without any
 * formatting.
 */
package com.fendaza.ezmaxmobile.offline.model;

import com.fendaza.ezmaxmobile.offline.util.DateTimeFormatter;

import java.util.Date;

public class EMMDate {

    private String emmDateFormat;

    public EMMDate(Date date, String format) {
        emmDateFormat = DateTimeFormatter.formatDateTime(date, format);
    }

    /**
     * @return the emmDateFormat
     */
    public String getEmmDateFormat() {
        return emmDateFormat;
    }

    /**
     * @param emmDateFormat the emmDateFormat to set
     */
    public void setEmmDateFormat(String emmDateFormat) {
        this.emmDateFormat = emmDateFormat;
    }
}
