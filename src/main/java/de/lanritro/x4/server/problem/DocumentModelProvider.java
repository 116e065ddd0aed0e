/*
 * Supplies a parsed DOM Document as the model for validators that need one: it opens the file
 * through the given read function, parses it with XmlTools and closes the stream.
 */
package de.lanritro.x4.server.problem;

import de.lanritro.x4.server.exceptions.RepositoryException;
import de.lanritro.x4.server.shared.problem.validators.interfaces.ModelProvider;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;
import de.lanritro.x4.server.shared.xml.XmlTools;

import java.io.InputStream;
import java.util.function.Function;

import org.w3c.dom.Document;

public class DocumentModelProvider implements ModelProvider<Document> {

	private XmlTools xmlTools = new XmlTools();

	@Override
	public Document create(RepositoryPath repositoryPath, Function<RepositoryPath, InputStream> readMethod) {
		try (InputStream inputStream = readMethod.apply(repositoryPath)) {
			return xmlTools.readFrom(inputStream);
		} catch (Exception e) {
			// Read and parse failures alike become a RepositoryException.
			throw new RepositoryException(e.getMessage(), e);
		}
	}

}
