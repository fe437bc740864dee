/*
 * Exercises OptimizeProcessor.optimizeCompress and deepCompress on small .docx files built in
 * memory with Apache POI, saved, then reopened from the result's output path. Each test switches
 * on one or a few OptimizeConfig options, usually starting from config(). Each then checks the
 * report in getRemovedItems and the structure of the saved output. The report strings are compared
 * exactly, so their wording and counts are pinned down here as much as the document content.
 */
package com.syratra.processor.word;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.poi.util.Units;
import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHeaderFooter;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPictureData;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class OptimizeProcessorTest extends ProcessorTestSupport {

    @Autowired
    OptimizeProcessor optimizeProcessor;

    @Test
    void removesBlankContentInBodyHeaderAndFooter() throws Exception {
        XWPFDocument document = new XWPFDocument();
        // The third text mixes ordinary spaces with a no-break space, so it counts as blank only
        // if blank detection treats U+00A0 as whitespace. The two middle paragraphs are the body's
        // share of the removals expected below.
        for (String text : new String[] {"Keep", "", " \u00A0 ", "Keep too"}) {
            document.createParagraph().createRun().setText(text);
        }
        // The header gets a text paragraph and an empty one, and the footer a space-only one ahead
        // of "Foot", so each of the three listed locations has something to remove.
        fill(document.createHeader(HeaderFooterType.DEFAULT), "Head", "");
        fill(document.createFooter(HeaderFooterType.DEFAULT), " ", "Foot");
        OptimizeProcessor.OptimizeConfig config = new OptimizeProcessor.OptimizeConfig();
        // Apart from the locations, the fresh config is left at its defaults; the result below
        // shows blank-content removal is on by default.
        config.setDeleteLocations(List.of("body", "header", "footer"));

        OptimizeProcessor.OptimizeResult result = optimizeProcessor.optimizeCompress(save(document, "blank.docx"), config);

        // Four is two blank body paragraphs plus one each from header and footer; the checks after
        // it confirm each location lost its blank text and kept the rest in order.
        assertEquals(List.of("Removed 4 blank elements"), result.getRemovedItems());
        try (XWPFDocument output = open(result.getOutputPath())) {
            assertEquals(2, output.getParagraphs().size());
            assertEquals(List.of("Keep", "Keep too"), texts(output));
            assertEquals(1, output.getHeaderList().get(0).getParagraphs().size());
            assertEquals("Foot", output.getFooterList().get(0).getParagraphs().get(0).getText());
        }
    }

    @Test
    void normalizesOrRemovesExtraSpacesAndDropsEmptyTables() throws Exception {
        XWPFDocument document = new XWPFDocument();
        // Runs of three and of two spaces show that any run of spaces collapses, not only doubled
        // ones.
        document.createParagraph().createRun().setText("a   b  c");
        document.createTable(1, 1).getRow(0).getCell(0).setText("x  y");
        // A 2x2 table with no text is the empty table; the 1x1 table holds text and must survive.
        document.createTable(2, 2);
        // Both passes read this same saved input, so the first run must leave the input file
        // unchanged.
        File input = save(document, "spaces.docx");

        OptimizeProcessor.OptimizeConfig normalize = config();
        normalize.setRemoveExtraSpaces(true);
        normalize.setRemoveEmptyTables(true);
        // Default space handling collapses each run to one space, and it also reaches the text
        // inside table cells.
        try (XWPFDocument output = open(optimizeProcessor.optimizeCompress(input, normalize).getOutputPath())) {
            assertEquals("a b c", output.getParagraphs().get(0).getText());
            List<XWPFTable> tables = output.getTables();
            assertEquals(1, tables.size());
            assertEquals("x y", tables.get(0).getRow(0).getCell(0).getText());
        }

        OptimizeProcessor.OptimizeConfig remove = config();
        remove.setRemoveExtraSpaces(true);
        // With spaceHandling "remove", every space between the words goes, turning "a   b  c" into
        // "abc".
        remove.setSpaceHandling("remove");
        try (XWPFDocument output = open(optimizeProcessor.optimizeCompress(input, remove).getOutputPath())) {
            assertEquals("abc", output.getParagraphs().get(0).getText());
            // Both tables stay because removeEmptyTables is not set here, so its default must be
            // off.
            assertEquals(2, output.getTables().size());
        }
    }

    @Test
    void removesBlankPagesCommentsAndImages() throws Exception {
        XWPFDocument document = new XWPFDocument();
        document.createParagraph().createRun().setText("A");
        // A paragraph holding only a hard page break, one of the blank-page items.
        document.createParagraph().createRun().addBreak(BreakType.PAGE);
        XWPFParagraph commented = document.createParagraph();
        // One comment is wired the way Word stores it: range start and end around the commented
        // run, a reference run after it, and the comment body in the comments part; the report
        // below expects 4 comments for this single comment.
        commented.getCTP().addNewCommentRangeStart().setId(BigInteger.ONE);
        commented.createRun().setText("B");
        commented.getCTP().addNewCommentRangeEnd().setId(BigInteger.ONE);
        commented.createRun().getCTR().addNewCommentReference().setId(BigInteger.ONE);
        document.createComments().createComment(BigInteger.ONE).createParagraph().createRun().setText("note");
        for (int i = 0; i < 4; i++) {
            document.createParagraph();
        }
        document.createParagraph().createRun().addPicture(new ByteArrayInputStream(png(10, 10, false)),
            Document.PICTURE_TYPE_PNG, "p.png", Units.toEMU(10), Units.toEMU(10));
        OptimizeProcessor.OptimizeConfig config = config();
        config.setDeleteBlankPages(true);
        config.setRemoveComments(true);
        config.setRemoveImages(true);

        OptimizeProcessor.OptimizeResult result = optimizeProcessor.optimizeCompress(save(document, "pages.docx"), config);

        // Eight body paragraphs go in and five come out, so the three removed paragraphs match
        // "Removed 3 blank pages": the page-break paragraph and two of the four empty ones.
        assertEquals(List.of("Removed 3 blank pages", "Removed 4 comments", "Removed 1 images"), result.getRemovedItems());
        try (XWPFDocument output = open(result.getOutputPath())) {
            // A, B, two of the four blank paragraphs, the emptied picture paragraph
            assertEquals(5, output.getParagraphs().size());
            assertEquals(List.of("A", "B"), texts(output));
            String xml = output.getDocument().xmlText();
            // The "<w:comment" prefix also matches commentRangeStart, commentRangeEnd and
            // commentReference, so any leftover anchor in the body fails too; the XML is passed as
            // the failure message.
            assertFalse(xml.contains("w:type=\"page\"") || xml.contains("<w:comment") || xml.contains("<w:drawing"), xml);
        }
    }

    @Test
    void keepsBreaksAndSectionsAmongBlankContentAndTrimsWithoutLosingFormatting() throws Exception {
        XWPFDocument document = new XWPFDocument();
        XWPFRun bold = document.createParagraph().createRun();
        // Trimming must remove the leading spaces of this first run and the trailing tab of the
        // next run, while the bold run and the plain run stay separate runs.
        bold.setText("  Bold");
        bold.setBold(true);
        bold.getParagraph().createRun().setText("tail\t");
        // An empty paragraph carrying only section properties; blank removal, on by default, must
        // not delete it.
        document.createParagraph().getCTP().addNewPPr().addNewSectPr();
        // Likewise, a paragraph holding only a page break must survive blank removal.
        document.createParagraph().createRun().addBreak(BreakType.PAGE);
        document.createParagraph().createRun().setText("B");
        OptimizeProcessor.OptimizeConfig config = new OptimizeProcessor.OptimizeConfig();
        config.setTrimParagraphs(true);

        OptimizeProcessor.OptimizeResult result = optimizeProcessor.optimizeCompress(save(document, "breaks.docx"), config);

        try (XWPFDocument output = open(result.getOutputPath())) {
            assertEquals(4, output.getParagraphs().size());
            assertTrue(output.getParagraphs().get(1).getCTP().getPPr().isSetSectPr());
            assertTrue(output.getParagraphs().get(2).getCTP().xmlText().contains("w:type=\"page\""));
            List<XWPFRun> runs = output.getParagraphs().get(0).getRuns();
            // "  Bold" plus "tail\t", trimmed only at the paragraph's two ends, gives "Boldtail"
            // with no space added between the runs.
            assertEquals("Boldtail", output.getParagraphs().get(0).getText());
            assertTrue(runs.get(0).isBold());
            assertFalse(runs.get(1).isBold());
        }
    }

    @Test
    void keepsAPageBreakAmongBlankParagraphsWhenAsked() throws Exception {
        XWPFDocument document = new XWPFDocument();
        // A, two blanks, a page break, two blanks and B make seven paragraphs.
        document.createParagraph().createRun().setText("A");
        document.createParagraph();
        document.createParagraph();
        document.createParagraph().createRun().addBreak(BreakType.PAGE);
        document.createParagraph();
        document.createParagraph();
        document.createParagraph().createRun().setText("B");
        OptimizeProcessor.OptimizeConfig config = config();
        config.setDeleteBlankPages(true);
        // With keepPageBreaks on, the break and the blank paragraphs around it stay, so all seven
        // paragraphs survive and the break is still at index 3.
        config.setKeepPageBreaks(true);

        OptimizeProcessor.OptimizeResult result = optimizeProcessor.optimizeCompress(save(document, "kept.docx"), config);

        try (XWPFDocument output = open(result.getOutputPath())) {
            assertEquals(7, output.getParagraphs().size());
            assertTrue(output.getParagraphs().get(3).getCTP().xmlText().contains("w:type=\"page\""));
        }
    }

    @Test
    void compressesALargePictureIntoTheSavedFile() throws Exception {
        // A 400x300 pixel image, displayed at 200x150 points below.
        byte[] original = png(400, 300, true);
        XWPFDocument document = new XWPFDocument();
        document.createParagraph().createRun().addPicture(new ByteArrayInputStream(original),
            Document.PICTURE_TYPE_PNG, "big.png", Units.toEMU(200), Units.toEMU(150));
        OptimizeProcessor.OptimizeConfig config = config();
        config.setCompressImages(true);
        // maxResolution 100 caps the larger side: 400x300 scaled by 100/400 gives 100x75, keeping
        // the 4:3 ratio checked below.
        config.setMaxResolution(100);

        OptimizeProcessor.OptimizeResult result = optimizeProcessor.optimizeCompress(save(document, "big.docx"), config);

        assertEquals(List.of("Compressed 1 images"), result.getRemovedItems());
        assertTrue(result.getOptimizedSize() < result.getOriginalSize());
        try (XWPFDocument output = open(result.getOutputPath())) {
            XWPFPictureData picture = output.getAllPictures().get(0);
            // The compressed picture must stay PNG in its content type, not be converted to
            // another format.
            assertEquals("image/png", picture.getPackagePart().getContentType());
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(picture.getData()));
            assertEquals(100, image.getWidth());
            assertEquals(75, image.getHeight());
            assertTrue(picture.getData().length < original.length);
        }
    }

    @Test
    void deepCompressRunsTheOptimizationWithItsFlags() throws Exception {
        XWPFDocument document = new XWPFDocument();
        document.createParagraph().createRun().setText("Text");
        document.createParagraph();
        OptimizeProcessor.OptimizeConfig config = new OptimizeProcessor.OptimizeConfig();

        OptimizeProcessor.OptimizeResult result = optimizeProcessor.deepCompress(save(document, "deep.docx"), config);

        // deepCompress sets deepCompress and cleanUnusedStyles on the very config object passed
        // in, so a caller's config is changed by the call.
        assertTrue(config.isDeepCompress() && config.isCleanUnusedStyles());
        // The empty second paragraph is the one blank element, removed by the default
        // blank-content cleanup.
        assertEquals(List.of("Removed 1 blank elements"), result.getRemovedItems());
        try (XWPFDocument output = open(result.getOutputPath())) {
            assertEquals(1, output.getParagraphs().size());
        }
    }

    /** Everything off, so that one option at a time is seen. */
    private static OptimizeProcessor.OptimizeConfig config() {
        OptimizeProcessor.OptimizeConfig config = new OptimizeProcessor.OptimizeConfig();
        // Tests that use this still rely on options not named here, such as removeEmptyTables,
        // being off by default.
        config.setRemoveBlankContent(false);
        config.setRemoveComments(false);
        config.setRemoveRevisions(false);
        return config;
    }

    /**
     * Adds one paragraph with a single run per text, in argument order.
     */
    private static void fill(XWPFHeaderFooter container, String... texts) {
        for (String text : texts) {
            container.createParagraph().createRun().setText(text);
        }
    }
}
