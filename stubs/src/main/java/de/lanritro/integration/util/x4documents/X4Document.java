// Stand-in for the host engine's document type: here it only holds the bytes of a document.
package de.lanritro.integration.util.x4documents;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class X4Document {

    private final byte[] content;

    public X4Document(byte[] content) {
        this.content = content;
    }

    /**
     * A fresh stream over the document's bytes on each call.
     */
    public InputStream getAsInputStream() {
        return new ByteArrayInputStream(content);
    }
}
