/*
 * Converts between text and Integer for XML binding. Null stays null, and text that cannot be
 * parsed becomes null with an error log.
 */
package de.lanritro.x4.server.rest;

import com.google.common.base.Strings;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntegerAdapter extends XmlAdapter<String, Integer> {
    private static final Logger LOGGER = LoggerFactory.getLogger(IntegerAdapter.class);

    @Override
    public String marshal(final Integer value) throws Exception {
        if (value != null) {
            return value.toString();
        }
        return null;
    }

    /**
     * Integer.parseInt rejects surrounding spaces, so " 3" gives null. So does "2147483648", which
     * overflows int and throws NumberFormatException.
     */
    @Override
    public Integer unmarshal(final String value) throws Exception {
        try {
            if (Strings.isNullOrEmpty(value)) {
                return null;
            }
            return Integer.parseInt(value);
        } catch (final NumberFormatException e) {
            LOGGER.error("Could not parse " + value + " to a int value.", e);
            return null;
        }
    }
}
