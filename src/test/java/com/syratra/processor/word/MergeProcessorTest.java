/*
 * Checks MergeProcessor.mergeDocuments and validateMerge on small generated documents. inputs
 * hands over b.docx before a.docx, so only sorting can put a.docx first. a.docx carries a bold
 * Heading1 style, a 120 x 60 pt picture and a table-of-contents heading; b.docx carries a
 * paragraph and a table. The tests read back the merged text, picture size, style, page breaks and
 * table cells. They also check that run line breaks survive and that each table cell keeps a
 * single paragraph.
 */
package com.syratra.processor.word;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;

import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPicture;
import org.apache.poi.xwpf.usermodel.XWPFStyle;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.Test;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyle;
import org.springframework.beans.factory.annotation.Autowired;

class MergeProcessorTest extends ProcessorTestSupport {

    @Autowired
    MergeProcessor mergeProcessor;

    @Test
    void mergesPicturesAndTablesInNameOrder() throws Exception {
        List<File> inputs = inputs();

        MergeProcessor.MergeResult result = mergeProcessor.mergeDocuments(inputs, config("asc"));

        assertTrue(result.isSuccess());
        // Names are reported in merge order, not the order given.
        assertEquals(List.of("a.docx", "b.docx"), result.getMergedFiles());
        // The merge must pass validateMerge; its message is shown if it does not.
        assertTrue(mergeProcessor.validateMerge(result).isValidationPassed(), result.getValidationMessage());
        try (XWPFDocument output = open(result.getOutputPath())) {
            // the table of contents heading is gone, a page break stands between the files
            assertEquals(List.of("From A", "From B"), texts(output));
            List<XWPFParagraph> paragraphs = output.getParagraphs();
            assertTrue(paragraphs.stream().anyMatch(XWPFParagraph::isPageBreak));
            // Run 0 holds "From A", so the picture sits in run 1.
            XWPFPicture picture = paragraphs.get(0).getRuns().get(1).getEmbeddedPictures().get(0);
            // Width and depth are in points, allowed to differ by 1.
            assertEquals(120, picture.getWidth(), 1);
            assertEquals(60, picture.getDepth(), 1);
            XWPFTable table = output.getTables().get(0);
            assertEquals("r2c2", table.getRow(1).getCell(1).getText());
            assertEquals("Heading1", paragraphs.get(0).getStyle());
            // The style is carried over with a single bold element, not one per copy.
            assertEquals(1, output.getStyles().getStyle("Heading1").getCTStyle().getRPr().sizeOfBArray());
        }
    }

    @Test
    void sortsDescendingAndRefusesAnEmptyList() throws Exception {
        MergeProcessor.MergeResult result = mergeProcessor.mergeDocuments(inputs(), config("desc"));
        try (XWPFDocument output = open(result.getOutputPath())) {
            assertEquals(List.of("From B", "From A"), texts(output));
        }

        // An empty list fails with this message instead of producing an empty document.
        MergeProcessor.MergeResult empty = mergeProcessor.mergeDocuments(List.of(), config("asc"));
        assertFalse(empty.isSuccess());
        assertEquals("No files to merge", empty.getErrorMessage());
    }

    @Test
    void keepsTheBreaksOfRunsAndGivesEachTableCellOneParagraph() throws Exception {
        XWPFDocument first = new XWPFDocument();
        XWPFRun run = first.createParagraph().createRun();
        run.setText("first line");
        run.addBreak();
        run.setText("second line");
        XWPFDocument last = new XWPFDocument();
        last.createParagraph().createRun().setText("Last");
        last.createTable(3, 3).getRow(2).getCell(2).setText("r3c3");
        MergeProcessor.MergeConfig config = config("asc");
        // Custom sort mode is used with the files given in the order 1, 2, 3.
        config.setSortMode("custom");

        MergeProcessor.MergeResult result = mergeProcessor.mergeDocuments(List.of(save(first, "1.docx"),
            save(pagedDocument("Two", "Three"), "2.docx"), save(last, "3.docx")), config);

        // The break inside the first run stays a line break, pagedDocument's own break still
        // splits Two and Three, and each file starts a new page: four pages.
        assertEquals(List.of("first line second line", "Two", "Three", "Last r3c3"), pages(result.getOutputPath()));
        try (XWPFDocument output = open(result.getOutputPath())) {
            XWPFTable table = output.getTables().get(0);
            // 3 x 3 = 9 cells, each with exactly one paragraph.
            assertEquals(9, table.getRows().stream().mapToInt(row -> row.getTableCells().size()).sum());
            table.getRows().forEach(row -> row.getTableCells().forEach(cell -> assertEquals(1, cell.getParagraphs().size())));
            assertEquals("r3c3", table.getRow(2).getCell(2).getText());
        }
    }

    /**
     * Output goes to a merged folder under tempDir; only the sort order is set.
     */
    private MergeProcessor.MergeConfig config(String sortOrder) {
        MergeProcessor.MergeConfig config = new MergeProcessor.MergeConfig();
        config.setOutputDir(tempDir.resolve("merged").toString());
        config.setSortOrder(sortOrder);
        return config;
    }

    /** b.docx (a paragraph and a table) given before a.docx (a contents heading and a 120 x 60 pt picture). */
    private List<File> inputs() throws Exception {
        XWPFDocument b = new XWPFDocument();
        b.createParagraph().createRun().setText("From B");
        XWPFTable table = b.createTable(2, 2);
        table.getRow(1).getCell(1).setText("r2c2");
        File fileB = save(b, "b.docx");

        XWPFDocument a = new XWPFDocument();
        CTStyle heading = CTStyle.Factory.newInstance();
        heading.setStyleId("Heading1");
        heading.addNewRPr().addNewB();
        a.createStyles().addStyle(new XWPFStyle(heading));
        XWPFParagraph paragraph = a.createParagraph();
        paragraph.setStyle("Heading1");
        paragraph.createRun().setText("From A");
        paragraph.createRun().addPicture(new ByteArrayInputStream(png(300, 150, false)),
            Document.PICTURE_TYPE_PNG, "a.png", Units.toEMU(120), Units.toEMU(60));
        a.createParagraph().createRun().setText("目录");
        File fileA = save(a, "a.docx");
        return List.of(fileB, fileA);
    }
}
