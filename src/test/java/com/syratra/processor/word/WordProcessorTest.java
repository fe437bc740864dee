/*
 * Integration tests for WordProcessor and MergeProcessor, which are autowired from the Spring
 * context set up by ProcessorTestSupport. Each Word test builds a small document in memory with
 * Apache POI, writes it to disk with save and runs processDocument on that file. It then reopens
 * the output path with open to check the text, the run formatting, the match counts, the backup
 * and the Excel log. The merge test only drives validateMerge, using a missing file, an incomplete
 * zip and an empty result.
 */
package com.syratra.processor.word;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class WordProcessorTest extends ProcessorTestSupport {

    /**
     * Scope names given to setSearchScope so that matches in every part of the document are
     * processed; the log rows checked later follow this same order.
     */
    private static final List<String> ALL_SCOPES = List.of("body", "table", "textbox", "header", "footer");

    @Autowired
    WordProcessor wordProcessor;

    @Autowired
    MergeProcessor mergeProcessor;

    @Test
    void replacesTextAndValidatesTheOutput() throws Exception {
        XWPFDocument document = new XWPFDocument();
        document.createParagraph().createRun().setText("Hello world, hello again.");
        File input = save(document, "replace.docx");

        // Short config: only the search and replace text are set, so every other option keeps its
        // ProcessConfig default.
        WordProcessor.ProcessResult result = wordProcessor.processDocument(input, config("hello", "Bye"));

        assertTrue(result.isSuccess());
        // The default match ignores case, so both "Hello" and "hello" count, giving 2.
        assertEquals(2, result.getMatchCount());
        try (XWPFDocument output = open(result.getOutputPath())) {
            assertEquals("Bye world, Bye again.", output.getParagraphs().get(0).getText());
        }
        assertTrue(wordProcessor.validateProcess(result).isValidationPassed());

        // A plain text file with a .docx name checks that validation reports a bad archive instead
        // of passing.
        File corrupt = tempDir.resolve("corrupt.docx").toFile();
        Files.writeString(corrupt.toPath(), "not a zip");
        WordProcessor.ProcessResult bad = new WordProcessor.ProcessResult();
        bad.setOutputPath(corrupt.getPath());
        // The return value is not used here; the test reads the outcome from the same result
        // object, which validateProcess updates.
        wordProcessor.validateProcess(bad);
        assertFalse(bad.isValidationPassed());
        assertTrue(bad.getValidationMessage().contains("zip"), bad.getValidationMessage());
    }

    @Test
    void replacesInEveryScopeWithBackupAndLog() throws Exception {
        File input = everyScopeDocument();
        WordProcessor.ProcessConfig config = config("cat", "dog");
        config.setSearchScope(ALL_SCOPES);
        config.setCreateBackup(true);
        config.setExportLog(true);

        WordProcessor.ProcessResult result = wordProcessor.processDocument(input, config);

        // everyScopeDocument puts one "cat" in each of the five scopes, so 5 means every scope was
        // searched.
        assertEquals(5, result.getMatchCount());
        try (XWPFDocument output = open(result.getOutputPath())) {
            assertEquals(List.of("Body dog", "Cell dog", "Box dog\n", "Header dog", "Footer dog"), places(output));
        }
        // The backup must match the untouched input byte for byte.
        assertArrayEquals(Files.readAllBytes(input.toPath()), Files.readAllBytes(new File(result.getBackupPath()).toPath()));
        try (FileInputStream in = new FileInputStream(result.getLogPath());
             XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheet("log");
            // Row 0 is the heading row; column 1 holds the location heading 位置.
            assertEquals("位置", sheet.getRow(0).getCell(1).getStringCellValue());
            List<String> locations = new ArrayList<>();
            for (Row row : sheet) {
                // Skips the heading row so that only match rows are collected.
                if (row.getRowNum() > 0) {
                    locations.add(row.getCell(1).getStringCellValue());
                    assertEquals("cat", row.getCell(3).getStringCellValue());
                    // Column 3 holds the matched text and column 6 holds a count of 1, since each
                    // scope has one match.
                    assertEquals(1, (int) row.getCell(6).getNumericCellValue());
                }
            }
            assertEquals(List.of("body", "table", "textbox", "header", "footer"), locations);
        }
    }

    @Test
    void deletesAndHighlightsInEveryScope() throws Exception {
        File input = everyScopeDocument();
        // A delete needs no replacement text, so null is passed.
        WordProcessor.ProcessConfig delete = config("cat", null);
        delete.setAction("delete");
        delete.setSearchScope(ALL_SCOPES);
        try (XWPFDocument output = open(wordProcessor.processDocument(input, delete).getOutputPath())) {
            // Only the word is removed, so the space before it stays, as in "Body ".
            assertEquals(List.of("Body ", "Cell ", "Box \n", "Header ", "Footer "), places(output));
        }

        WordProcessor.ProcessConfig highlight = config("cat", null);
        highlight.setAction("highlight");
        // The CSS-style colour has to show up as the hex fill FF0000 in the run XML.
        highlight.setHighlightColor("rgb(255, 0, 0)");
        highlight.setSearchScope(ALL_SCOPES);
        WordProcessor.ProcessResult result = wordProcessor.processDocument(input, highlight);
        assertEquals(5, result.getMatchCount());
        try (XWPFDocument output = open(result.getOutputPath())) {
            assertEquals(List.of("Body cat", "Cell cat", "Box cat\n", "Header cat", "Footer cat"), places(output));
            // The body paragraph was built as the runs "Body " and "cat", so run 1 is the matched
            // word.
            XWPFRun marked = output.getParagraphs().get(0).getRuns().get(1);
            assertEquals("cat", marked.getText(0));
            // Splitting the main document XML on the fill attribute gives one more piece than
            // there are fills. Header and footer text lives in separate parts, outside
            // getDocument(), so they add nothing to the count of 3.
            assertTrue(marked.getCTR().xmlText().contains("w:fill=\"FF0000\""));
            // body, table cell and text box
            assertEquals(3, output.getDocument().xmlText().split("w:fill=\"FF0000\"").length - 1);
        }
    }

    @Test
    void keepsRunFormattingAndTabsWhenReplacingAndHighlighting() throws Exception {
        XWPFDocument document = new XWPFDocument();
        XWPFParagraph paragraph = document.createParagraph();
        XWPFRun bold = paragraph.createRun();
        bold.setText("Big cat");
        bold.setBold(true);
        // A run holding only a tab sits between the two text runs; the expected "\t" shows the tab
        // is kept through both actions.
        paragraph.createRun().addTab();
        paragraph.createRun().setText("tail cat");
        XWPFRun single = document.createParagraph().createRun();
        single.setText("Lone cat");
        single.setItalic(true);
        File input = save(document, "runs.docx");

        try (XWPFDocument output = open(wordProcessor.processDocument(input, config("cat", "tiger")).getOutputPath())) {
            // Each "cat" lies inside one run, so replacing it keeps the bold run bold and the tab
            // in place.
            assertEquals("Big tiger\ttail tiger", output.getParagraphs().get(0).getText());
            assertTrue(output.getParagraphs().get(0).getRuns().get(0).isBold());
            assertEquals("Lone tiger", output.getParagraphs().get(1).getText());
            // A paragraph with a single italic run must keep its italic style after the
            // replacement.
            assertTrue(output.getParagraphs().get(1).getRuns().get(0).isItalic());
        }

        WordProcessor.ProcessConfig highlight = config("cat", null);
        highlight.setAction("highlight");
        try (XWPFDocument output = open(wordProcessor.processDocument(input, highlight).getOutputPath())) {
            List<XWPFRun> runs = output.getParagraphs().get(0).getRuns();
            // Highlighting leaves the text as it was, but "Big cat" is split so that "cat" gets
            // its own run.
            assertEquals("Big cat\ttail cat", output.getParagraphs().get(0).getText());
            assertEquals("cat", runs.get(1).getText(0));
            // The new run copies the bold of its source run and adds the fill; the "Big " run
            // before it gets no fill.
            assertTrue(runs.get(1).isBold() && runs.get(1).getCTR().xmlText().contains("w:fill="));
            assertFalse(runs.get(0).getCTR().xmlText().contains("w:fill="));
        }
    }

    @Test
    void matchesByTypeWholeWordAndCase() throws Exception {
        XWPFDocument document = new XWPFDocument();
        // The words are chosen so that each flag changes which of the five tokens match.
        document.createParagraph().createRun().setText("cat concat Cat c.t cut");
        File input = save(document, "match.docx");

        // Regex, ignoring case, whole word: "cat", "Cat" and "cut" match; "concat" fails the word
        // check and "c.t" fails the class.
        assertEquals("X concat X c.t X", replaced(input, config("c[au]t", "X", "regex", false, true)));
        // Wildcard "?" matches any one character, so "c.t" matches too, and without the whole-word
        // check "concat" becomes "conX".
        assertEquals("X conX X X X", replaced(input, config("c?t", "X", "wildcard", false, false)));
        // In exact mode the dot is literal, so only "c.t" matches.
        assertEquals("cat concat Cat X cut", replaced(input, config("c.t", "X", "exact", true, false)));
        // Fuzzy mode turns the whole paragraph, which starts with "c" and ends with "t", into a
        // single X.
        assertEquals("X", replaced(input, config("ct", "X", "fuzzy", false, false)));
        assertEquals("X concat X c.t cut", replaced(input, config("cat", "X", "exact", false, true)));
        // Case-sensitive whole-word matching keeps "Cat".
        assertEquals("X concat Cat c.t cut", replaced(input, config("cat", "X", "exact", true, true)));

        // The unclosed bracket must surface as an IOException with a readable message, not as a
        // raw pattern error.
        IOException error = assertThrows(IOException.class,
            () -> wordProcessor.processDocument(input, config("c[at", "X", "regex", false, false)));
        assertTrue(error.getMessage().contains("Invalid match expression"), error.getMessage());
    }

    @Test
    void validatesMergeOutputs() throws Exception {
        MergeProcessor.MergeResult missing = new MergeProcessor.MergeResult();
        missing.setOutputPath(tempDir.resolve("missing.docx").toString());
        mergeProcessor.validateMerge(missing);
        assertFalse(missing.isValidationPassed());
        // A path with no file behind it gives a message starting with 文件不存在.
        assertTrue(missing.getValidationMessage().startsWith("文件不存在"));

        File zipWithoutDocument = tempDir.resolve("empty.docx").toFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipWithoutDocument))) {
            // The zip only has the content-types entry, so it is a valid archive that lacks the
            // main document part.
            zip.putNextEntry(new ZipEntry("[Content_Types].xml"));
            zip.closeEntry();
        }
        MergeProcessor.MergeResult incomplete = new MergeProcessor.MergeResult();
        incomplete.setOutputPath(zipWithoutDocument.getPath());
        assertFalse(mergeProcessor.validateMerge(incomplete).isValidationPassed());
        assertEquals("文档缺少 word/document.xml", incomplete.getValidationMessage());

        // A result with no output path set is rejected before any file is checked.
        MergeProcessor.MergeResult none = mergeProcessor.validateMerge(new MergeProcessor.MergeResult());
        assertEquals("输出路径为空", none.getValidationMessage());
    }

    /**
     * Runs one process and returns the text of the first body paragraph, which is where the match
     * tests put their sentence.
     */
    private String replaced(File input, WordProcessor.ProcessConfig config) throws Exception {
        try (XWPFDocument output = open(wordProcessor.processDocument(input, config).getOutputPath())) {
            return output.getParagraphs().get(0).getText();
        }
    }

    private static WordProcessor.ProcessConfig config(String search, String replace) {
        WordProcessor.ProcessConfig config = new WordProcessor.ProcessConfig();
        config.setSearchText(search);
        config.setReplaceText(replace);
        return config;
    }

    /**
     * Sets the three match options on top of the short config.
     */
    private static WordProcessor.ProcessConfig config(String search, String replace, String matchType,
                                                      boolean caseSensitive, boolean wholeWord) {
        WordProcessor.ProcessConfig config = config(search, replace);
        config.setMatchType(matchType);
        config.setCaseSensitive(caseSensitive);
        config.setWholeWord(wholeWord);
        return config;
    }

    /** "cat" once in the body, a table cell, a text box, the header and the footer. */
    private File everyScopeDocument() throws Exception {
        XWPFDocument document = new XWPFDocument();
        XWPFParagraph body = document.createParagraph();
        body.createRun().setText("Body ");
        // "cat" gets its own run so that the highlight test can find it as run 1.
        body.createRun().setText("cat");
        document.createTable(1, 1).getRow(0).getCell(0).setText("Cell cat");
        // The text box content is raw paragraph XML with "Box " and "cat" in separate runs;
        // xml:space="preserve" keeps the trailing space.
        addTextBox(document.createParagraph(),
            "<w:p><w:r><w:t xml:space=\"preserve\">Box </w:t></w:r><w:r><w:t>cat</w:t></w:r></w:p>");
        document.createHeader(HeaderFooterType.DEFAULT).createParagraph().createRun().setText("Header cat");
        document.createFooter(HeaderFooterType.DEFAULT).createParagraph().createRun().setText("Footer cat");
        return save(document, "scopes.docx");
    }

    private static List<String> places(XWPFDocument document) {
        // The order is body, table, text box, header, footer, the same as ALL_SCOPES and the log
        // rows.
        return List.of(document.getParagraphs().get(0).getText(),
            document.getTables().get(0).getRow(0).getCell(0).getText(),
            textBoxText(document),
            document.getHeaderList().get(0).getParagraphs().get(0).getText(),
            document.getFooterList().get(0).getParagraphs().get(0).getText());
    }
}
