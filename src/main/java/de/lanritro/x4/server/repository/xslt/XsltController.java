/*
 * Checks and runs XSLT stylesheets kept in repositories. Each public method looks up the
 * Repository for a path through RepositoryRegistry, reads files from it as streams and hands them
 * to the JAXP transformer or template compiler. Around those calls
 * X4RepositoryConnectionParameters is set to a repository and cleared again in a finally block, so
 * that shared setting holds only while the call runs. A stylesheet of type rep is transformed
 * first, and its result is then rendered to PDF; an xsl result is returned as it is. When no input
 * path is given, it is taken from an xe.source processing instruction inside the stylesheet.
 */
package de.lanritro.x4.server.repository.xslt;

import com.google.common.io.Closeables;

import de.lanritro.integration.adapter.map.X4TransformerFactory;
import de.lanritro.integration.adapter.report.process.Xvision_fop;
import de.lanritro.integration.server.commands.xsl.TransformationHelper;
import de.lanritro.integration.urlhandlers.xstore.X4RepositoryConnectionParameters;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.x4.server.exceptions.UnexpectedFileTypeException;
import de.lanritro.x4.server.exceptions.XsltException;
import de.lanritro.x4.server.exceptions.XsltValidationException;
import de.lanritro.x4.server.project.repository.Repository;
import de.lanritro.x4.server.project.repository.RepositoryRegistry;
import de.lanritro.x4.server.shared.project.beans.FileType;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;
import de.lanritro.x4.server.shared.xml.XmlTools;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.ProcessingInstruction;

public class XsltController {
    private final static Logger LOGGER = LoggerFactory.getLogger(XsltController.class);
    /**
     * Target of the processing instruction that names the input document. Its text up to the first
     * '#' is read as a path relative to the stylesheet.
     */
    private static final String XE_SOURCE = "xe.source";
    private final XmlTools xmlTools = new XmlTools();

    /**
     * Rejects any file that is not xsl or rep before reading. The stream is opened here and closed
     * here, because the overload it delegates to leaves closing to its caller.
     */
    public void validateXslt(RepositoryPath xsltPath) {
        validateFileType(xsltPath, FileType.xsl, FileType.rep);
        final Repository repository = RepositoryRegistry.getInstance().getRepository(xsltPath.getRepository());
        final InputStream xslt = repository.read(xsltPath);
        try {
            validateXslt(xslt, xsltPath);
        } finally {
            Closeables.closeQuietly(xslt);
        }
    }

    /**
     * Parses the stylesheet as XML to find its input. For example, an instruction with text
     * ../in/data.xml#main yields ../in/data.xml, which is resolved against the stylesheet's parent
     * path and passed to the two-path overload. If there is no such instruction, or its text has
     * no '#' after at least one character, an XsltException is thrown.
     */
    public X4Document executeXslt(RepositoryPath xsltPath) {
        final Repository repository = RepositoryRegistry.getInstance().getRepository(xsltPath.getRepository());
        final Document xsltAsXml = xmlTools.readFrom(repository.read(xsltPath));
        final Optional<String> relativeInputPath = xmlTools.findProcessingInstruction(xsltAsXml, XE_SOURCE).flatMap(this::extractPathFromProcessingInstruction);
        if (relativeInputPath.isPresent()) {
            final RepositoryPath inputPath = resolveRelativePath(xsltPath, repository, relativeInputPath);
            return executeXslt(xsltPath, inputPath);
        } else {
            throw new XsltException("Failed to execute XSLT: There is no XML as input document.");
        }
    }

    public X4Document executeXslt(RepositoryPath xsltPath, RepositoryPath inputPath) {
        validateFileType(xsltPath, FileType.xsl, FileType.rep);
        // The input may be typed xml, xhtml or unkown. Any other type throws before any stream is
        // opened.
        validateFileType(inputPath, FileType.xml, FileType.xhtml, FileType.unkown);
        final Repository repository = RepositoryRegistry.getInstance().getRepository(xsltPath.getRepository());
        final StreamSource inputXml = new StreamSource(repository.read(inputPath));
        // The xstore URL is given as the system id, so relative references inside the stylesheet
        // resolve against its location.
        final StreamSource xslt = new StreamSource(repository.read(xsltPath), xsltPath.toXstoreUrl().toString());
        try {
            // Parameters are set right before the transform and cleared in finally, so they never
            // outlive this call, even when it fails. The finally also closes both streams.
            X4RepositoryConnectionParameters.setURLParameters(repository.getRepositoryName());
            final X4Document xsltResult = TransformationHelper.transform(inputXml, xslt);
            // Only rep stylesheets take the second step, where their output is treated as XSL-FO
            // and rendered.
            if (xsltPath.getFileType() != FileType.rep) {
                return xsltResult;
            }
            return executeXsltFo(xsltResult);
        } catch (Exception e) {
            // Any failure, including one from rendering, is rethrown unchecked as XsltException
            // with the same message.
            throw new XsltException(e.getMessage(), e);
        } finally {
            X4RepositoryConnectionParameters.clear();
            Closeables.closeQuietly(inputXml.getInputStream());
            Closeables.closeQuietly(xslt.getInputStream());
        }
    }

    /**
     * Compiles the stylesheet into Templates only to bring errors to light, and nothing is kept.
     * Errors and fatal errors sent to the listener are gathered, so the thrown
     * XsltValidationException carries every one that was reported, not just the first. Warnings
     * are only logged. The stream is left open for the caller to close.
     */
    void validateXslt(final InputStream inputStream, final RepositoryPath xsltPath) {
        List<TransformerException> issues = new ArrayList<>();
        try {
            final StreamSource xslt = new StreamSource(inputStream, xsltPath.toXstoreUrl().toString());
            X4RepositoryConnectionParameters.setURLParameters(xsltPath.getRepository());
            TransformerFactory factory = X4TransformerFactory.INSTANCE.getTransformerFactory();
            factory.setErrorListener(new ErrorListener() {

                @Override
                public void warning(TransformerException exception) throws TransformerException {
                    LOGGER.warn(exception.getMessageAndLocation());
                }

                @Override
                public void fatalError(TransformerException exception) throws TransformerException {
                    issues.add(exception);
                    LOGGER.error(exception.getMessageAndLocation());
                }

                @Override
                public void error(final TransformerException exception) throws TransformerException {
                    issues.add(exception);
                    LOGGER.error(exception.getMessageAndLocation());
                }
            });
            factory.newTemplates(xslt);
        } catch (TransformerConfigurationException e) {
            throw new XsltValidationException(e.getMessage(), e, issues);
        } finally {
            X4RepositoryConnectionParameters.clear();
        }
    }

    /**
     * Walks the '/'-separated segments starting from the stylesheet's parent. A '..' steps up with
     * getParent. A name resolves one level down, passing true for every segment but the last and
     * false for the last. Example: for parent p and text ../in/d.xml, the path becomes p's parent,
     * then in (true), then d.xml (false). Once the path is null, a '..' throws, and any other
     * segment starts a new RepositoryPath in the same repository. The Optional must be present.
     */
    private RepositoryPath resolveRelativePath(final RepositoryPath xsltPath, final Repository repository, final Optional<String> relativeInputPath) {
        final Iterator<String> pathSegments = Arrays.asList(relativeInputPath.get().split("/")).iterator();
        RepositoryPath inputPath = xsltPath.getParent();
        while (pathSegments.hasNext()) {
            String pathSegment = pathSegments.next();
            if (inputPath == null && "..".equalsIgnoreCase(pathSegment)) {
                throw new XsltException("Path \"" + relativeInputPath.get() + "\" is not part of the current repository");
            }
            if (inputPath == null) {
                inputPath = new RepositoryPath(repository.getRepositoryName(), pathSegment);
            } else if ("..".equalsIgnoreCase(pathSegment)) {
                inputPath = inputPath.getParent();
            } else if (pathSegments.hasNext()) {
                inputPath = inputPath.resolve(pathSegment, true);
            } else {
                inputPath = inputPath.resolve(pathSegment, false);
            }
        }
        return inputPath;
    }

    /**
     * Renders the document's bytes as PDF with an empty parameter map and returns the result.
     */
    private X4Document executeXsltFo(X4Document xsltFoInputDocument) throws Exception {
        return new Xvision_fop().process(new StreamSource(xsltFoInputDocument.getAsInputStream()), "pdf", new HashMap<>());
    }

    /**
     * The allowed types are the first argument plus the varargs, and the EnumSet drops duplicates.
     * The exception reports both the actual type and the allowed ones.
     */
    private void validateFileType(final RepositoryPath path, final FileType fileType, FileType... others) {
        if (EnumSet.of(fileType, others).stream().noneMatch(path.getFileType()::equals)) {
            throw new UnexpectedFileTypeException(path.getFileType(), fileType, others);
        }
    }

    /**
     * Both index -1 (no '#') and index 0 give an empty result, so an instruction that starts with
     * '#' counts as having no path.
     */
    private Optional<String> extractPathFromProcessingInstruction(final ProcessingInstruction processingInstruction) {
        final int endOfPathInformation = processingInstruction.getTextContent().indexOf('#');
        if (endOfPathInformation > 0) {
            return Optional.of(processingInstruction.getTextContent().substring(0, endOfPathInformation));
        }
        return Optional.empty();
    }
}
