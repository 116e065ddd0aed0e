/*
 * Validates stylesheets as they are written to any repository. It does this by registering itself
 * as a repository listener when the server starts and checking each xsl or rep write before it
 * happens.
 */
package de.lanritro.x4.server.repository.xslt;

import com.google.common.io.ByteStreams;

import de.lanritro.x4.server.bootstrap.BootstrapListener;
import de.lanritro.x4.server.exceptions.XsltException;
import de.lanritro.x4.server.project.repository.RepositoryListenerAdapter;
import de.lanritro.x4.server.project.repository.RepositoryRegistry;
import de.lanritro.x4.server.shared.project.beans.FileType;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class XsltFileValidator extends RepositoryListenerAdapter implements BootstrapListener {
    private final XsltController xsltController = new XsltController();

    /**
     * Only xsl and rep files are checked. The whole upload is buffered in memory, so one copy
     * feeds the validator and a fresh copy is returned to be written. A validation failure
     * propagates as an exception out of this method. Read errors become XsltException. Other file
     * types are passed to the superclass implementation.
     */
    @Override
    public InputStream beforeWrite(final RepositoryPath path, final boolean existingFile, final InputStream inputStream) {
        if (path.getFileType() == FileType.xsl || path.getFileType() == FileType.rep) {
            try {
                // copy stream, so after validation can use it again
                final byte[] content = ByteStreams.toByteArray(inputStream);
                xsltController.validateXslt(new ByteArrayInputStream(content), path);
                return new ByteArrayInputStream(content);
            } catch (IOException e) {
                throw new XsltException(e.getMessage(), e);
            }
        }
        return super.beforeWrite(path, existingFile, inputStream);
    }

    @Override
    public void serverStarted() {
        // Registration happens only here, so writes that occur before the server has started are
        // not seen by this listener.
        RepositoryRegistry.getInstance().addListener(this);
    }

    @Override
    public void licenseLoaded() {
        // do nothing
    }

    @Override
    public void serverShutdown() {
        // do nothing
    }
}
