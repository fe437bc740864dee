/*
 * Checks that ExtractProcessor pulls pages, pictures and content out of Word documents, which each
 * test builds in memory with Apache POI and saves first. Each test calls one extract method with
 * an ExtractConfig from config and reads the output back. That output is a single document, a zip
 * of documents or images, a UTF-8 text file, or the first sheet of an Excel workbook. outputPath
 * asserts success before it returns the path, so a failed extraction reports its own error message
 * rather than a missing file. contentDocument gives the text and Excel tests the same input: two
 * paragraphs, a 2 x 2 table, a header and a footer.
 */
package com.syratra.processor.word;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.util.Units;
import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ExtractProcessorTest extends ProcessorTestSupport {

    @Autowired
    ExtractProcessor extractProcessor;

    @Test
    void extractsOnePageOrSeveralPagesByExplicitBreaks() throws Exception {
        File input = save(pagedDocument("Page one", "Page two", "Page three"), "pages.docx");

        // A single page number yields one document that holds only that page's paragraph.
        ExtractProcessor.ExtractResult one = extractProcessor.extractPages(input, config("2"));
        assertTrue(one.isSuccess(), one.getErrorMessage());
        assertEquals(List.of("Page two"), texts(one.getOutputPath()));

        // Two numbers yield a zip with one document per requested page, in the order listed, and a
        // count of 2.
        ExtractProcessor.ExtractResult several = extractProcessor.extractPages(input, config("1,3"));
        assertEquals(2, several.getExtractedCount());
        assertEquals(List.of(List.of("Page one"), List.of("Page three")), zippedTexts(several.getOutputPath()));

        // Without an explicit break there is no page boundary to cut on, so the call must fail
        // with this exact message rather than return the whole text.
        XWPFDocument unbroken = new XWPFDocument();
        unbroken.createParagraph().createRun().setText("No breaks here");
        ExtractProcessor.ExtractResult refused =
            extractProcessor.extractPages(save(unbroken, "unbroken.docx"), config("1"));
        assertFalse(refused.isSuccess());
        assertEquals("Exact page extraction requires Aspose.Words or explicit page breaks in the document",
            refused.getErrorMessage());
    }

    @Test
    void extractsAPageWithItsTabsLineBreaksAndTablesAcrossAContinuousSection() throws Exception {
        XWPFDocument document = pagedDocument("Page one", "Page two");
        XWPFRun run = document.createParagraph().createRun();
        run.setText("left");
        run.addTab();
        run.setText("right");
        run.addBreak();
        run.setText("below");
        document.createTable(1, 1).getRow(0).getCell(0).setText("cell");
        // A continuous section break ends a section without starting a page, so the tab paragraph
        // and the table that follow must still count as page two.
        document.getParagraphs().get(1).getCTP().addNewPPr().addNewSectPr().addNewType()
            .setVal(org.openxmlformats.schemas.wordprocessingml.x2006.main.STSectionMark.CONTINUOUS);
        File input = save(document, "tabs.docx");

        ExtractProcessor.ExtractResult result = extractProcessor.extractPages(input, config("2"));

        assertTrue(result.isSuccess(), result.getErrorMessage());
        try (XWPFDocument page = open(result.getOutputPath())) {
            // The tab and the line break come back as \t and \n inside one paragraph text; the
            // table cell is not among the paragraph texts, so it is checked on its own.
            assertEquals(List.of("Page two", "left\tright\nbelow"), texts(page));
            assertEquals("cell", page.getTables().get(0).getText().strip());
        }
    }

    @Test
    void extractsEachDistinctPictureOnceInItsFormat() throws Exception {
        // first is added twice, so four placements hold only three distinct pictures.
        byte[] first = png(30, 20, false);
        byte[] second = png(10, 10, true);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        XWPFDocument document = new XWPFDocument();
        addPicture(document, first, Document.PICTURE_TYPE_PNG);
        addPicture(document, first, Document.PICTURE_TYPE_PNG);
        addPicture(document, second, Document.PICTURE_TYPE_PNG);
        addPicture(document, jpeg.toByteArray(), Document.PICTURE_TYPE_JPEG);

        // An empty page range is passed, which is the same config the content tests use.
        ExtractProcessor.ExtractResult result = extractProcessor.extractImages(save(document, "pictures.docx"), config(""));

        // Three entries, one for each distinct picture, not one per placement.
        assertEquals(3, result.getExtractedCount());
        Map<String, byte[]> entries = new TreeMap<>();
        try (ZipFile zip = new ZipFile(result.getOutputPath())) {
            for (ZipEntry entry : zip.stream().toList()) {
                entries.put(entry.getName(), zip.getInputStream(entry).readAllBytes());
            }
        }
        // The TreeMap sorts entry names, so this compares in name order. Numbering follows the
        // document and each extension follows the picture type, jpeg for the JPEG.
        assertEquals(List.of("image_1.png", "image_2.png", "image_3.jpeg"), new ArrayList<>(entries.keySet()));
        // The bytes must match the inputs exactly, so pictures are stored as they were, not
        // re-encoded.
        assertArrayEquals(first, entries.get("image_1.png"));
        assertArrayEquals(second, entries.get("image_2.png"));
        assertArrayEquals(jpeg.toByteArray(), entries.get("image_3.jpeg"));
    }

    @Test
    void extractsTextTablesHeadersAndFootersAsTheFlagsSay() throws Exception {
        File input = contentDocument();

        // With default flags the text opens with its Chinese title line. Each table is labelled by
        // its 1-based number and written one row per line with tab-separated cells.
        String all = Files.readString(outputPath(extractProcessor.extractContent(input, config(""))), StandardCharsets.UTF_8);
        assertTrue(all.startsWith("=== 文档内容提取 ==="), all);
        assertTrue(all.contains("苹果 apple\n") && all.contains("Plain pear\n"));
        assertTrue(all.contains("表格 1:\nName\tQty\npear\t3\n"), all);
        assertTrue(all.contains("页眉 header\n") && all.contains("页脚 footer\n"));

        // Only the table and header flags change, yet the footer disappears too, so includeHeaders
        // also governs footers.
        ExtractProcessor.ExtractConfig bare = config("");
        bare.setIncludeTables(false);
        bare.setIncludeHeaders(false);
        String text = Files.readString(outputPath(extractProcessor.extractContent(input, bare)), StandardCharsets.UTF_8);
        assertTrue(text.contains("苹果 apple"));
        assertFalse(text.contains("Qty") || text.contains("页眉 header") || text.contains("页脚 footer"));
    }

    @Test
    void extractsKeywordTableAndRangeContentToExcel() throws Exception {
        File input = contentDocument();

        ExtractProcessor.ExtractConfig keyword = config("");
        // In keyword mode each match becomes a row. "pear" hits paragraph 2 and the second table
        // row, whose location is written as table 1, row 2, with its cells joined by a space; the
        // Name/Qty row has no match.
        keyword.setExtractMode("keyword");
        keyword.setKeywords("apple,pear");
        keyword.setIncludeInfo(List.of("fileName", "lineNumber"));
        // sourceFileName left unset: the input's own name
        assertEquals(List.of(
            List.of("文件名", "关键词", "行号", "内容"),
            List.of("content.docx", "apple", "1", "苹果 apple"),
            List.of("content.docx", "pear", "2", "Plain pear"),
            List.of("content.docx", "pear", "表格1-行2", "pear 3")), rows(extractProcessor.extractContentToExcel(input, keyword)));

        ExtractProcessor.ExtractConfig table = config("");
        // Table mode gives one row per table row, with cells joined by " | " and the table and row
        // numbers as 1-based values.
        table.setExtractMode("table");
        table.setIncludeInfo(List.of("tableNumber", "rowNumber"));
        assertEquals(List.of(
            List.of("表格序号", "行号", "内容"),
            List.of("1", "1", "Name | Qty"),
            List.of("1", "2", "pear | 3")), rows(extractProcessor.extractContentToExcel(input, table)));

        // With the default mode and an empty range, each body paragraph is listed with the Chinese
        // type label for paragraph, and the table is left out.
        ExtractProcessor.ExtractConfig range = config("");
        assertEquals(List.of(
            List.of("类型", "内容"),
            List.of("段落", "苹果 apple"),
            List.of("段落", "Plain pear")), rows(extractProcessor.extractContentToExcel(input, range)));
    }

    /**
     * Asserting here puts the processor's error message in the failure, instead of a later
     * missing-file error.
     */
    private static Path outputPath(ExtractProcessor.ExtractResult result) {
        assertTrue(result.isSuccess(), result.getErrorMessage());
        return Path.of(result.getOutputPath());
    }

    /**
     * Only the page range is set; each other field keeps the default of a new ExtractConfig.
     */
    private ExtractProcessor.ExtractConfig config(String pageRange) {
        ExtractProcessor.ExtractConfig config = new ExtractProcessor.ExtractConfig();
        config.setPageRange(pageRange);
        return config;
    }

    /**
     * The file name content.docx is what the keyword sheet reports in its file-name column.
     */
    private File contentDocument() throws Exception {
        XWPFDocument document = new XWPFDocument();
        document.createParagraph().createRun().setText("苹果 apple");
        document.createParagraph().createRun().setText("Plain pear");
        XWPFTable table = document.createTable(2, 2);
        table.getRow(0).getCell(0).setText("Name");
        table.getRow(0).getCell(1).setText("Qty");
        table.getRow(1).getCell(0).setText("pear");
        table.getRow(1).getCell(1).setText("3");
        document.createHeader(HeaderFooterType.DEFAULT).createParagraph().createRun().setText("页眉 header");
        document.createFooter(HeaderFooterType.DEFAULT).createParagraph().createRun().setText("页脚 footer");
        return save(document, "content.docx");
    }

    /**
     * Each picture gets its own paragraph and is shown at 20 x 20 pt, whatever its pixel size.
     */
    private static void addPicture(XWPFDocument document, byte[] data, int type) throws Exception {
        XWPFRun run = document.createParagraph().createRun();
        run.addPicture(new ByteArrayInputStream(data), type, "picture", Units.toEMU(20), Units.toEMU(20));
    }

    /**
     * Reads every defined row of the first sheet; numeric cells are cast to int, so 1.0 compares
     * as "1", and all other cells are read as strings.
     */
    private static List<List<String>> rows(ExtractProcessor.ExtractResult result) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        try (FileInputStream in = new FileInputStream(outputPath(result).toFile());
             XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            for (Row row : sheet) {
                List<String> cells = new ArrayList<>();
                row.forEach(cell -> cells.add(cell.getCellType() == CellType.NUMERIC
                    ? String.valueOf((int) cell.getNumericCellValue()) : cell.getStringCellValue()));
                rows.add(cells);
            }
        }
        return rows;
    }
}
