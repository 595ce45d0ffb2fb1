/*
 * Checks text before it is treated as a web address.
 */
package com.melnelor.schedule.util;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang.StringUtils;

public class CheckStringUtil {

    /** True for an http or https url with a host. */
    public static boolean isUrl(String text) {
        // Blank or null text returns false before parsing, because new URI(null) would throw.
        if (StringUtils.isBlank(text)) {
            return false;
        }
        try {
            URI uri = new URI(text);
            return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                    && uri.getHost() != null;
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
