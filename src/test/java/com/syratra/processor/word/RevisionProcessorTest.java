/*
 * Builds one document whose body paragraph, table cell, header and text box each hold the same
 * tracked paragraph, then runs RevisionProcessor with each operation and filter and checks both
 * the visible text and that no w:ins or w:del survives. OptimizeProcessor's revision management
 * and compression are checked against the same input for matching results.
 */
package com.syratra.processor.word;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.junit.jupiter.api.Test;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.springframework.beans.factory.annotation.Autowired;

/** Tracked changes in a body paragraph, a table cell, a header and a text box. */
class RevisionProcessorTest extends ProcessorTestSupport {

    /**
     * Matches only an opening w:ins or w:del tag followed by a space or '>', so "<w:instrText" or
     * "<w:delText" do not count as tracked changes.
     */
    private static final Pattern TRACKED = Pattern.compile("<w:(ins|del)[ >]");

    @Autowired
    RevisionProcessor revisionProcessor;

    @Autowired
    OptimizeProcessor optimizeProcessor;

    /**
     * Traced on the body: accept keeps "new " and drops " gone", giving "Body new text."; reject
     * does the opposite, giving "Body text gone."; delete drops both, giving "Body text.".
     */
    @Test
    void acceptsRejectsAndDeletesInEveryPlace() throws Exception {
        File input = trackedDocument();
        assertTexts(process(input, "accept", List.of(), List.of()), "new text.");
        assertTexts(process(input, "reject", List.of(), List.of()), "text gone.");
        assertTexts(process(input, "delete", List.of(), List.of()), "text.");
    }

    @Test
    void honoursRevisionTypesAndLocations() throws Exception {
        File input = trackedDocument();

        // Only insertions are handled: the insertion is taken in while a w:del element is left in
        // the body.
        try (XWPFDocument output = open(process(input, "accept", List.of("insertion"), List.of()))) {
            assertEquals("Body new text.", output.getParagraphs().get(0).getText());
            String body = output.getDocument().xmlText();
            assertFalse(body.contains("<w:ins "));
            assertTrue(body.contains("<w:del "));
        }

        // Only the header is rejected, so it reads "Head text gone." while the body still holds
        // tracked tags.
        try (XWPFDocument output = open(process(input, "reject", List.of(), List.of("header")))) {
            assertEquals("Head text gone.", output.getHeaderList().get(0).getParagraphs().get(0).getText());
            assertTrue(TRACKED.matcher(output.getDocument().xmlText()).find());
        }
    }

    @Test
    void optimizeProcessorRunsThroughTheRevisionProcessor() throws Exception {
        File input = trackedDocument();

        OptimizeProcessor.RevisionConfig config = new OptimizeProcessor.RevisionConfig();
        config.setOperationType("reject");
        // Rejection matches RevisionProcessor's reject in every place.
        OptimizeProcessor.RevisionResult managed = optimizeProcessor.manageRevisions(input, config);
        assertTexts(managed.getOutputPath(), "text gone.");
        // Each of the four places holds one insertion and one deletion, so 4 × 2 = 8 revisions are
        // counted.
        assertEquals(8, managed.getProcessedCount());

        OptimizeProcessor.OptimizeConfig optimize = new OptimizeProcessor.OptimizeConfig();
        // With a default OptimizeConfig the body reads "Body text.", the same as the delete
        // operation, and neither body nor header keeps a tracked change.
        OptimizeProcessor.OptimizeResult result = optimizeProcessor.optimizeCompress(input, optimize);
        try (XWPFDocument output = open(result.getOutputPath())) {
            assertEquals("Body text.", output.getParagraphs().get(0).getText());
            assertFalse(TRACKED.matcher(output.getDocument().xmlText()).find());
            assertFalse(TRACKED.matcher(output.getHeaderList().get(0)._getHdrFtr().xmlText()).find());
        }
    }

    /**
     * The accept, reject and delete test passes empty lists and expects all four places handled,
     * so empty types and locations act as no filter.
     */
    private String process(File input, String operation, List<String> types, List<String> locations)
            throws Exception {
        RevisionProcessor.RevisionConfig config = new RevisionProcessor.RevisionConfig();
        config.setOperationType(operation);
        config.setRevisionTypes(types);
        config.setLocations(locations);
        RevisionProcessor.RevisionResult result = revisionProcessor.processRevisions(input, config);
        assertTrue(result.isSuccess());
        return result.getOutputPath();
    }

    /** Each place must read "<label> " + expected, with no tracked change left. */
    private static void assertTexts(String path, String expected) throws Exception {
        try (XWPFDocument output = open(path)) {
            assertEquals("Body " + expected, output.getParagraphs().get(0).getText());
            assertEquals("Cell " + expected, output.getTables().get(0).getRow(0).getCell(0).getText());
            assertEquals("Head " + expected, output.getHeaderList().get(0).getParagraphs().get(0).getText());
            assertEquals("Box " + expected + "\n", textBoxText(output));
            // The table and the text box live in the main document part, so one search of it
            // covers them; the header is a separate part and is searched separately.
            assertFalse(TRACKED.matcher(output.getDocument().xmlText()).find());
            assertFalse(TRACKED.matcher(output.getHeaderList().get(0)._getHdrFtr().xmlText()).find());
        }
    }

    /**
     * Each place's paragraph is replaced wholesale by the parsed tracked paragraph, so all four
     * start from identical markup.
     */
    private File trackedDocument() throws Exception {
        XWPFDocument document = new XWPFDocument();
        document.createParagraph().getCTP().set(CTP.Factory.parse(trackedParagraph("Body"), UNWRAPPED));
        document.createTable(1, 1).getRow(0).getCell(0).getParagraphs().get(0).getCTP()
            .set(CTP.Factory.parse(trackedParagraph("Cell"), UNWRAPPED));
        document.createHeader(HeaderFooterType.DEFAULT).createParagraph().getCTP()
            .set(CTP.Factory.parse(trackedParagraph("Head"), UNWRAPPED));
        // The text box sits in a second body paragraph after the table, so paragraph 0 remains the
        // "Body" one.
        XWPFParagraph holder = document.createParagraph();
        addTextBox(holder, trackedParagraph("Box"));
        return save(document, "tracked.docx");
    }

    /** "<label> " + inserted "new " (in a run and a smart tag) + "text" + deleted " gone" + "." */
    private static String trackedParagraph(String label) {
        // The insertion splits "new " into a plain run "ne" and a run "w " inside a smart tag, so
        // a processor that only handles direct child runs of w:ins would leave "w " behind.
        return "<w:p xmlns:w=\"" + W_NS + "\">"
            + "<w:r><w:t xml:space=\"preserve\">" + label + " </w:t></w:r>"
            + "<w:ins w:id=\"1\" w:author=\"a\"><w:r><w:t>ne</w:t></w:r><w:smartTag w:uri=\"u\" w:element=\"e\"><w:r><w:t xml:space=\"preserve\">w </w:t></w:r></w:smartTag></w:ins>"
            + "<w:r><w:t>text</w:t></w:r>"
            + "<w:del w:id=\"2\" w:author=\"a\"><w:r><w:delText xml:space=\"preserve\"> gone</w:delText></w:r></w:del>"
            + "<w:r><w:t>.</w:t></w:r></w:p>";
    }
}
