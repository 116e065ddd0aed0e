// Stand-in for the host engine's XSLT helper: here it runs a stylesheet over an input through the
// X4TransformerFactory stand-in and keeps the result as bytes.
package de.lanritro.integration.server.commands.xsl;

import de.lanritro.integration.adapter.map.X4TransformerFactory;
import de.lanritro.integration.util.x4documents.X4Document;

import java.io.ByteArrayOutputStream;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

public final class TransformationHelper {

    private TransformationHelper() {
    }

    public static X4Document transform(Source input, Source xslt) throws TransformerException {
        final ByteArrayOutputStream result = new ByteArrayOutputStream();
        X4TransformerFactory.INSTANCE.getTransformerFactory().newTransformer(xslt).transform(input, new StreamResult(result));
        return new X4Document(result.toByteArray());
    }
}
