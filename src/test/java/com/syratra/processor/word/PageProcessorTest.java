/*
 * Covers PageProcessor's .docx page jobs: deleting, extracting to one file, to a file per page or
 * to groups, mapped replacement, and inserting blank, template or file pages, plus creating a
 * blank PDF. Inserts go at the ends, around a target page or at intervals. Pages are found from
 * hard page breaks, Word's rendered-break marks or the estimate. Results are read back as
 * paragraph texts, as logical pages split the way logicalPages does, or as PDF page sizes. Most
 * tests reuse one saved input for several calls.
 */
package com.syratra.processor.word;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Page jobs on .docx, placed by explicit page breaks or by the 30-paragraph estimate. */
class PageProcessorTest extends ProcessorTestSupport {

    @Autowired
    PageProcessor pageProcessor;

    @Test
    void deletesAPageAndRefusesImpossibleDeletes() throws Exception {
        File input = save(pagedDocument("Page one", "Page two", "Page three"), "delete.docx");

        PageProcessor.PageResult result = pageProcessor.managePages(input, deleteConfig("2"));
        assertTrue(result.isSuccess(), result.getErrorMessage());
        // The remaining texts show page 2 removed and the other pages kept in order.
        assertEquals(List.of("Page one", "Page three"), texts(result.getOutputPath()));

        PageProcessor.PageResult all = pageProcessor.managePages(input, deleteConfig("1-3"));
        assertFalse(all.isSuccess());
        // Deleting every page fails with "不能删除所有页面" ("cannot delete all pages") rather than
        // producing an empty document.
        assertEquals("不能删除所有页面", all.getErrorMessage());

        PageProcessor.PageResult past = pageProcessor.managePages(input, deleteConfig("7"));
        assertFalse(past.isSuccess());
        // A page number past the end fails with "指定页面超出文档范围" ("the specified pages are outside the
        // document range").
        assertEquals("指定页面超出文档范围", past.getErrorMessage());
    }

    @Test
    void pagesStartWhereWordRenderedThemAndNotAgainAfterAHardBreak() throws Exception {
        XWPFDocument document = pagedDocument("One", "Two");
        document.createParagraph().createRun().setText("Two more");
        document.createParagraph().createRun().setText("Three");
        // The paragraphs at indices 1 and 3 get Word's lastRenderedPageBreak mark. The expected
        // pages are One, then Two with Two more, then Three. So a mark on the paragraph just after
        // a hard break does not start another page.
        for (int i : new int[] {1, 3}) {
            document.getParagraphs().get(i).getRuns().get(0).getCTR().addNewLastRenderedPageBreak();
        }
        File input = save(document, "rendered.docx");

        PageProcessor.PageResult deleted = pageProcessor.managePages(input, deleteConfig("2"));
        assertEquals(List.of("One", "Three"), texts(deleted.getOutputPath()));
        // Page 3 by that count holds only "Three".
        PageProcessor.PageResult extracted = pageProcessor.extractPagesToPdf(input, "3", "single", 0, null);
        assertEquals(List.of("Three"), texts(extracted.getOutputPath()));
    }

    @Test
    void blankPagesOfAnotherSizeFormASectionOfTheirOwn() throws Exception {
        XWPFDocument document = pagedDocument("Page one", "Page two");
        // Gives the body's final section an explicit page width, against which the landscape blank
        // page must stand out in the PDF.
        document.getDocument().getBody().addNewSectPr().addNewPgSz().setW(11906L);
        File input = save(document, "sizes.docx");
        PageProcessor.InsertPageConfig config = insertConfig("end", "blank");
        config.setPageOrientation("landscape");

        // Target page 2 only matters for "before"; the same config object is reused for all three
        // positions.
        config.setTargetPage(2);
        for (String position : List.of("end", "beginning", "before")) {
            config.setInsertPosition(position);
            List<String> sizes = new ArrayList<>();
            String output = pageProcessor.insertPages(input, config).getOutputPath();
            try (PDDocument pdf = Loader.loadPDF(new File(pdf(output)))) {
                // A page wider than 700 points counts as wide, so only the inserted landscape page
                // should be wide.
                pdf.getPages().forEach(page -> sizes.add(page.getMediaBox().getWidth() > 700 ? "wide" : "tall"));
            }
            List<String> expected = new ArrayList<>(List.of("tall", "tall"));
            // The wide page lands at index 0 for "beginning", 1 for "before" page 2 and 2 for
            // "end"; "before", for example, expects tall, wide, tall.
            expected.add(List.of("beginning", "before", "end").indexOf(position), "wide");
            assertEquals(expected, sizes, position);
        }
    }

    @Test
    void extractsPagesToOneFileToAFileAPageAndToGroups() throws Exception {
        File input = save(pagedDocument("Page one", "Page two", "Page three"), "extract.docx");

        // "1,3" in single mode yields one file with pages 1 and 3 only.
        PageProcessor.PageResult single = pageProcessor.extractPagesToPdf(input, "1,3", "single", 0, null);
        assertTrue(single.isSuccess(), single.getErrorMessage());
        assertEquals(List.of("Page one", "Page three"), texts(single.getOutputPath()));

        PageProcessor.PageResult perPage = pageProcessor.extractPagesToPdf(input, "2-3", "pages", 0, null);
        // Mode "pages" writes one file per page, read back here from a zip in page order.
        assertEquals(List.of(List.of("Page two"), List.of("Page three")), zippedTexts(perPage.getOutputPath()));

        // Group size 2 over three pages gives one full group with pages 1 and 2, and a last group
        // with page 3 alone.
        PageProcessor.PageResult groups = pageProcessor.extractPagesToPdf(input, "1-3", "group", 2, null);
        assertEquals(List.of(List.of("Page one", "Page two"), List.of("Page three")),
            zippedTexts(groups.getOutputPath()));
    }

    @Test
    void replacesMappedPagesWithTheSourcePicture() throws Exception {
        File target = save(pagedDocument("Target one", "Target two", "Target three"), "mapped-target.docx");
        byte[] picture = png(40, 30, false);
        XWPFDocument source = new XWPFDocument();
        XWPFRun run = source.createParagraph().createRun();
        run.setText("Source picture page");
        run.addPicture(new ByteArrayInputStream(picture), Document.PICTURE_TYPE_PNG, "p.png",
            Units.toEMU(40), Units.toEMU(30));
        // Text, picture and page break share one run, so source page 1 is that single paragraph.
        run.addBreak(BreakType.PAGE);
        source.createParagraph().createRun().setText("Source two");
        File sourceFile = save(source, "mapped-source.docx");

        // Target page 2 is mapped to source page 1, so only that page changes.
        PageProcessor.PageResult result = pageProcessor.replacePagesMapped(target, sourceFile, "2", "1", null);

        assertTrue(result.isSuccess(), result.getErrorMessage());
        try (XWPFDocument output = open(result.getOutputPath())) {
            List<XWPFParagraph> paragraphs = output.getParagraphs();
            assertEquals(List.of("Target one", "Source picture page", "Target three"), texts(output));
            // The picture bytes must equal the PNG put in, so the picture is copied without
            // re-encoding.
            assertArrayEquals(picture,
                paragraphs.get(1).getRuns().get(0).getEmbeddedPictures().get(0).getPictureData().getData());
        }
    }

    @Test
    void insertsBlankTemplateAndFilePagesBeforeAndAfterAPage() throws Exception {
        File input = save(pagedDocument("P1", "P2", "P3", "P4"), "insert-middle.docx");
        File source = save(pagedDocument("S1", "S2"), "insert-middle-source.docx");

        PageProcessor.InsertPageConfig blanks = insertConfig("before", "blank");
        blanks.setTargetPage(3);
        blanks.setBlankPageCount(2);
        // Two blank pages before page 3 appear as two empty logical pages between P2 and P3.
        assertEquals(List.of("P1", "P2", "", "", "P3", "P4"), insertedPages(input, blanks));
        PageProcessor.InsertPageConfig blank = insertConfig("after", "blank");
        blank.setTargetPage(2);
        assertEquals(List.of("P1", "P2", "", "P3", "P4"), insertedPages(input, blank));

        PageProcessor.InsertPageConfig template = insertConfig("before", "template");
        template.setTargetPage(3);
        // The default template content reads "模板页" ("template page").
        assertEquals(List.of("P1", "P2", "模板页", "P3", "P4"), insertedPages(input, template));
        template.setInsertPosition("after");
        template.setTargetPage(4);
        assertEquals(List.of("P1", "P2", "P3", "P4", "模板页"), insertedPages(input, template));

        PageProcessor.InsertPageConfig file = insertConfig("after", "file");
        file.setTargetPage(2);
        file.setSourceFile(source.getPath());
        // With no page selection set, the whole source, S1 then S2, is inserted after page 2.
        assertEquals(List.of("P1", "P2", "S1", "S2", "P3", "P4"), insertedPages(input, file));
        file.setInsertPosition("before");
        file.setTargetPage(1);
        file.setSourcePageSelection("specific");
        file.setSpecificPages("2");
        // Selection "specific" with "2" takes only source page 2 and places it before target page
        // 1.
        assertEquals(List.of("S2", "P1", "P2", "P3", "P4"), insertedPages(input, file));
    }

    @Test
    void insertsAtIntervalsOfTheOriginalPages() throws Exception {
        PageProcessor.InsertPageConfig config = insertConfig("after", "blank");
        config.setInsertMode("interval");
        config.setInsertInterval(2);

        // The interval counts original pages, giving a blank after P2 and one after P4, not
        // shifted by the first insertion.
        assertEquals(List.of("P1", "P2", "", "P3", "P4", ""),
            insertedPages(save(pagedDocument("P1", "P2", "P3", "P4"), "interval.docx"), config));
    }

    @Test
    void insertsAfterTheEstimatedPageOfADocumentWithoutBreaks() throws Exception {
        XWPFDocument document = new XWPFDocument();
        // Ninety one-line paragraphs with no breaks, so pages come from the 30-paragraph estimate.
        for (int i = 1; i <= 90; i++) {
            document.createParagraph().createRun().setText("Line " + i);
        }
        PageProcessor.InsertPageConfig config = insertConfig("after", "blank");
        config.setTargetPage(2);

        PageProcessor.PageResult result = pageProcessor.insertPages(save(document, "unbroken.docx"), config);

        try (XWPFDocument output = open(result.getOutputPath())) {
            List<XWPFParagraph> paragraphs = output.getParagraphs();
            // 90 + 1: exactly one blank paragraph is inserted.
            assertEquals(91, paragraphs.size());
            assertEquals("Line 60", paragraphs.get(59).getText().strip());
            assertTrue(paragraphs.get(59).getCTP().getPPr().isSetSectPr());
            // The inserted paragraph holds a single space and its own section properties, so it
            // forms a page between two sections.
            assertEquals(" ", paragraphs.get(60).getText());
            assertTrue(paragraphs.get(60).getCTP().getPPr().isSetSectPr());
            assertEquals("Line 61", paragraphs.get(61).getText());
        }
    }

    @Test
    void insertsTemplatePagesAtTheEndAndAtTheBeginning() throws Exception {
        File input = save(pagedDocument("Page one", "Page two"), "insert-template.docx");

        PageProcessor.InsertPageConfig end = insertConfig("end", "template");
        // Template type "title" inserts the text "标题页" ("title page").
        end.setTemplateType("title");
        try (XWPFDocument output = open(pageProcessor.insertPages(input, end).getOutputPath())) {
            assertEquals(List.of("Page one", "Page two", "标题页"), texts(output));
            // The whole output holds two page breaks, the same total expected after inserting at
            // the beginning.
            assertEquals(2, pageBreaks(output));
        }

        PageProcessor.InsertPageConfig beginning = insertConfig("beginning", "template");
        beginning.setTemplateType("custom");
        beginning.setTemplateContent("Cover");
        try (XWPFDocument output = open(pageProcessor.insertPages(input, beginning).getOutputPath())) {
            assertEquals(List.of("Cover", "Page one", "Page two"), texts(output));
            // At the beginning, the Cover paragraph itself carries the single break that separates
            // it from Page one.
            assertEquals(1, pageBreaks(output.getParagraphs().get(0)));
            assertEquals(2, pageBreaks(output));
        }
    }

    @Test
    void insertsTheCopiedPagesOfAFileAtTheEnd() throws Exception {
        File input = save(pagedDocument("Page one", "Page two", "Page three"), "insert-file.docx");
        File source = save(pagedDocument("Source one", "Source two"), "insert-source.docx");

        PageProcessor.InsertPageConfig config = insertConfig("end", "file");
        config.setSourceFile(source.getPath());
        PageProcessor.PageResult result = pageProcessor.insertPages(input, config);

        // logicalPages splits at page and section breaks, so each copied source page counts on its
        // own after the three originals.
        assertEquals(List.of("Page one", "Page two", "Page three", "Source one", "Source two"),
            logicalPages(result.getOutputPath()));
    }

    @Test
    void createsABlankPdf() throws Exception {
        File pdfFile = tempDir.resolve("blank.pdf").toFile();
        pageProcessor.createBlankPdf(pdfFile.getPath(), 3, "A5");
        try (PDDocument pdf = Loader.loadPDF(pdfFile)) {
            assertEquals(3, pdf.getNumberOfPages());
            // The last page, index 2 counted from 0, is compared with A5 within 0.01 points to
            // allow for float rounding.
            assertEquals(PDRectangle.A5.getWidth(), pdf.getPage(2).getMediaBox().getWidth(), 0.01);
            assertEquals(PDRectangle.A5.getHeight(), pdf.getPage(2).getMediaBox().getHeight(), 0.01);
        }
    }

    private static PageProcessor.PageConfig deleteConfig(String pages) {
        // Only specificPages is set, so managePages runs its default operation, which these tests
        // rely on being delete.
        PageProcessor.PageConfig config = new PageProcessor.PageConfig();
        config.setSpecificPages(pages);
        return config;
    }

    private static PageProcessor.InsertPageConfig insertConfig(String position, String pageSource) {
        PageProcessor.InsertPageConfig config = new PageProcessor.InsertPageConfig();
        config.setInsertPosition(position);
        config.setPageSource(pageSource);
        return config;
    }

    private List<String> insertedPages(File input, PageProcessor.InsertPageConfig config) throws Exception {
        return logicalPages(pageProcessor.insertPages(input, config).getOutputPath());
    }

    /** The text of each page: the body split after each paragraph holding a page or section break, as collectLogicalDocxPages does. */
    private static List<String> logicalPages(String path) throws Exception {
        List<String> pages = new ArrayList<>();
        StringBuilder page = new StringBuilder();
        try (XWPFDocument document = open(path)) {
            for (XWPFParagraph paragraph : document.getParagraphs()) {
                // A space goes before each paragraph's text, so the paragraphs of a page are
                // joined by single spaces once the leading one is stripped; a page of one blank
                // paragraph becomes "".
                page.append(' ').append(paragraph.getText());
                // && binds tighter than ||, so getPPr is only called when isSetPPr is true.
                if (pageBreaks(paragraph) > 0 || paragraph.getCTP().isSetPPr() && paragraph.getCTP().getPPr().isSetSectPr()) {
                    pages.add(page.toString().strip());
                    page.setLength(0);
                }
            }
        }
        // Paragraphs after the last break form a final page; since each paragraph appends at least
        // a space, even a trailing blank paragraph yields an entry "".
        if (page.length() > 0) {
            pages.add(page.toString().strip());
        }
        return pages;
    }

    private static int pageBreaks(XWPFDocument document) {
        // Sums the per-paragraph counts over the body paragraphs only; paragraphs inside tables,
        // headers and footers are not included.
        return document.getParagraphs().stream().mapToInt(PageProcessorTest::pageBreaks).sum();
    }

    private static int pageBreaks(XWPFParagraph paragraph) {
        String xml = paragraph.getCTP().xmlText();
        // The -1 limit keeps trailing empty strings, so the number of pieces minus one equals the
        // number of matches even when the XML ends with one; two matches give three pieces, so 2.
        return xml.split("w:type=\"page\"", -1).length - 1;
    }
}
