/*
 * Converts between text and Double for XML binding. Empty or unparsable text becomes null instead
 * of causing a failure.
 */
package de.lanritro.x4.server.rest;

import com.google.common.base.Strings;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DecimalAdapter extends XmlAdapter<String, Double> {
    private static final Logger LOGGER = LoggerFactory.getLogger(DecimalAdapter.class);

    /**
     * Example: "1.5" gives 1.5, "" gives null, and "abc" is logged and gives null.
     * Double.parseDouble ignores surrounding whitespace, so " 2 " gives 2.0.
     */
    @Override
    public Double unmarshal(final String v) throws Exception {
        try {
            if (Strings.isNullOrEmpty(v)) {
                return null;
            }
            return Double.parseDouble(v);
        } catch (final NumberFormatException e) {
            LOGGER.error("Could not parse " + v + " to a double value.", e);
            return null;
        }
    }

    @Override
    public String marshal(final Double v) throws Exception {
        if (v != null) {
            return v.toString();
        }
        return null;
    }
}
