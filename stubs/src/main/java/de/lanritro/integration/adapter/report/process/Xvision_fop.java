// Stand-in for the host engine's report renderer: here it renders an XSL-FO document to PDF
// through Apache FOP.
package de.lanritro.integration.adapter.report.process;

import de.lanritro.integration.util.x4documents.X4Document;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;

import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;

public class Xvision_fop {

    /**
     * Only the "pdf" output format is asked for here; the params are not used by the rendering.
     */
    public X4Document process(Source source, String outputFormat, Map<String, Object> params) throws Exception {
        final FopFactory fopFactory = FopFactory.newInstance(new File(".").toURI());
        final ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        final Fop fop = fopFactory.newFop(MimeConstants.MIME_PDF, pdf);
        TransformerFactory.newInstance().newTransformer().transform(source, new SAXResult(fop.getDefaultHandler()));
        return new X4Document(pdf.toByteArray());
    }
}
