// Stand-in for the host engine's transformer factory provider: here it hands out the JDK's
// TransformerFactory.
package de.lanritro.integration.adapter.map;

import javax.xml.transform.TransformerFactory;

public enum X4TransformerFactory {
    INSTANCE;

    /**
     * A fresh factory on each call, because callers set their own ErrorListener on it.
     */
    public TransformerFactory getTransformerFactory() {
        return TransformerFactory.newInstance();
    }
}
