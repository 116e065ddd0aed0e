/*
 * Tests the XSLT support of the server by writing stylesheets and inputs into a test repository
 * and running them through XsltController. The server, repository and the project "xslt" are set
 * up once for the whole class in start. Each test then works in its own folder of that project, so
 * no test depends on another's files. The tests expect three things: writing a broken stylesheet
 * is refused, an explicit input path is used before the one named by an xe.source processing
 * instruction, and a .rep stylesheet yields a PDF.
 */
package de.lanritro.x4.server.repository.xslt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertThrowsExactly;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.x4.server.TestServer;
import de.lanritro.x4.server.exceptions.UnexpectedFileTypeException;
import de.lanritro.x4.server.exceptions.XsltException;
import de.lanritro.x4.server.exceptions.XsltValidationException;
import de.lanritro.x4.server.project.repository.Repository;
import de.lanritro.x4.server.shared.project.beans.ProjectType;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class XsltTest {
  /**
   * The start tag is left open so that each stylesheet can add namespace declarations before
   * closing it, as FO_REP does for the fo prefix.
   */
  private static final String HEAD = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"";
  /**
   * Writes "Hello " followed by the text of the root element a as plain text, so the input
   * <a>World</a> gives "Hello World".
   */
  private static final String TEXT_XSL = HEAD + "><xsl:output method=\"text\"/>"
      + "<xsl:template match=\"/\">Hello <xsl:value-of select=\"/a\"/></xsl:template></xsl:stylesheet>";
  /**
   * This is well-formed XML, but "((" is not a valid XPath expression. The refusal must therefore
   * come from compiling the stylesheet, not from parsing the XML.
   */
  private static final String BROKEN_XSL = HEAD + "><xsl:template match=\"/\"><xsl:value-of select=\"((\"/></xsl:template></xsl:stylesheet>";
  /**
   * Builds a minimal XSL-FO document with one page master "p" and one block holding the value of
   * /a.
   */
  private static final String FO_REP = HEAD + " xmlns:fo=\"http://www.w3.org/1999/XSL/Format\"><xsl:template match=\"/\"><fo:root>"
      + "<fo:layout-master-set><fo:simple-page-master master-name=\"p\"><fo:region-body/></fo:simple-page-master></fo:layout-master-set>"
      + "<fo:page-sequence master-reference=\"p\"><fo:flow flow-name=\"xsl-region-body\"><fo:block><xsl:value-of select=\"/a\"/></fo:block>"
      + "</fo:flow></fo:page-sequence></fo:root></xsl:template></xsl:stylesheet>";
  /**
   * The file-system root of the test server. It lets a test check on disk, under
   * repository/project/folder, that a refused file was never created.
   */
  private static Path root;
  private static Repository repository;
  /**
   * JUnit makes a new test instance for each test method by default, so each test gets its own
   * controller.
   */
  private final XsltController controller = new XsltController();

  @BeforeAll
  static void start() {
    root = TestServer.start();
    repository = TestServer.newRepository("XsltTest");
    // Created once here because every test writes into this one project.
    repository.createProject("xslt", ProjectType.STANDARD, false);
  }

  /**
   * Segments are the folders and then the file name inside project "xslt" of repository
   * "XsltTest".
   */
  private static RepositoryPath path(String... segments) {
    return new RepositoryPath("XsltTest", "xslt", false, List.of(segments));
  }

  private static void write(RepositoryPath path, String content) {
    // Exceptions from repository.write, such as XsltValidationException, reach the caller
    // unchanged, which the assertThrows calls rely on.
    repository.write(path, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
  }

  private static String text(InputStream inputStream) throws IOException {
    // Try-with-resources on the existing variable closes the stream even when reading fails.
    try (inputStream) {
      return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Test
  void validStylesheetIsWrittenAndBrokenOneRefused() throws IOException {
    RepositoryPath xsl = path("v", "valid.xsl");
    write(xsl, TEXT_XSL);
    assertEquals(TEXT_XSL, text(repository.read(xsl)));

    // Overwriting a stored stylesheet with a broken one must fail with details and leave the
    // earlier content as it was.
    XsltValidationException e = assertThrows(XsltValidationException.class, () -> write(xsl, BROKEN_XSL));
    assertFalse(e.getDetails().isEmpty());
    assertEquals(TEXT_XSL, text(repository.read(xsl)));
    // A new .rep file is validated too, and a refused one must leave no file behind.
    assertThrows(XsltValidationException.class, () -> write(path("v", "broken.rep"), BROKEN_XSL));
    assertFalse(Files.exists(root.resolve("XsltTest/xslt/v/broken.rep")));
  }

  @Test
  void transformsAnExplicitInputOrTheOneNamedByXeSource() throws IOException {
    write(path("data", "in.xml"), "<a>World</a>");
    write(path("x", "here.xml"), "<a>there</a>");
    RepositoryPath xsl = path("x", "t.xsl");
    // The instruction's path is relative to the stylesheet's folder: x/../data/in.xml resolves to
    // data/in.xml. The part after "#" is required, as nohash.xsl shows.
    write(xsl, "<?xe.source ../data/in.xml#in?>" + TEXT_XSL);

    // The explicit input wins over xe.source, so the result is "Hello there", not "Hello World".
    assertEquals("Hello there", text(controller.executeXslt(xsl, path("x", "here.xml")).getAsInputStream()));
    // With no input given, the file named by xe.source is read, which gives "Hello World".
    assertEquals("Hello World", text(controller.executeXslt(xsl).getAsInputStream()));
  }

  @Test
  void repRendersPdf() throws IOException {
    write(path("r", "in.xml"), "<a>World</a>");
    write(path("r", "report.rep"), FO_REP);
    X4Document pdf = controller.executeXslt(path("r", "report.rep"), path("r", "in.xml"));
    // A PDF file starts with the ASCII header "%PDF", so decoding the bytes as UTF-8 is enough to
    // check the first four characters.
    assertTrue(text(pdf.getAsInputStream()).startsWith("%PDF"));
  }

  @Test
  void wrongFileTypeOrMissingXeSourceFails() {
    write(path("e", "in.xml"), "<a/>");
    write(path("e", "plain.xsl"), TEXT_XSL);
    write(path("e", "nohash.xsl"), "<?xe.source in.xml?>" + TEXT_XSL);

    // plain.xsl works as a stylesheet in the next assertion, so here it is the .xsl file passed as
    // input that is refused.
    assertThrows(UnexpectedFileTypeException.class, () -> controller.executeXslt(path("e", "plain.xsl"), path("e", "plain.xsl")));
    // assertThrowsExactly rules out subclasses such as XsltValidationException. The error must be
    // XsltException itself, because there is neither an input nor an xe.source.
    assertThrowsExactly(XsltException.class, () -> controller.executeXslt(path("e", "plain.xsl")));
    // An xe.source without the "#" part is rejected in the same way as a missing one.
    assertThrowsExactly(XsltException.class, () -> controller.executeXslt(path("e", "nohash.xsl")));
  }
}
