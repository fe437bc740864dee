/*
 * Runs PageProcessor jobs whose output is PDF and reads the results back with PDFBox, checking
 * page counts and the text of each page. Replace maps the listed target pages to source pages in
 * order, and delete uses a config with only specificPages set. Extraction goes through
 * extractPagesToPdf. A missing source file must give a failed result with a message rather than an
 * exception. Input PDFs come from writePdf, one line of text per page.
 */
package com.syratra.processor.word;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Page jobs that go through PDF (python/doc_converter.py and LibreOffice). */
class PageProcessorPdfTest extends ProcessorTestSupport {

    @Autowired
    PageProcessor pageProcessor;

    @Test
    void replacesTargetPagesWithSourcePagesOfTheSameFileName() throws Exception {
        // Source and target must have the same file name, so they are saved in two separate
        // directories.
        Files.createDirectories(tempDir.resolve("v1"));
        Files.createDirectories(tempDir.resolve("v2"));
        File target = save(pagedDocument("Old one", "Old two", "Old three", "Old four"), "v1/report.docx");
        File source = save(pagedDocument("New one", "New two"), "v2/report.docx");

        PageProcessor.PageConfig config = new PageProcessor.PageConfig();
        config.setOperationType("replace");
        // Target pages 2 and 4 are replaced by source pages 1 and 2 in that order, as the page
        // checks below show; the page count stays 4.
        config.setSpecificPages("2,4");
        config.setSourceFile(source.getPath());
        PageProcessor.PageResult result = pageProcessor.managePages(target, config);

        // managePages reports failure through the result, so its error message is passed along to
        // show why a run failed.
        assertTrue(result.isSuccess(), result.getErrorMessage());
        try (PDDocument pdf = Loader.loadPDF(new File(result.getOutputPath()))) {
            assertEquals(4, pdf.getNumberOfPages());
            assertTrue(pageText(pdf, 1).contains("Old one"));
            assertTrue(pageText(pdf, 2).contains("New one"));
            assertTrue(pageText(pdf, 3).contains("Old three"));
            assertTrue(pageText(pdf, 4).contains("New two"));
        }
    }

    @Test
    void deletesAndExtractsPagesOfAPdf() throws Exception {
        File input = writePdf("input.pdf", "First page", "Second page", "Third page");

        PageProcessor.PageConfig config = new PageProcessor.PageConfig();
        // No operation type is set, so the default operation runs; the checks below show that it
        // deletes the listed page.
        config.setSpecificPages("2");
        PageProcessor.PageResult deleted = pageProcessor.managePages(input, config);
        assertTrue(deleted.isSuccess(), deleted.getErrorMessage());
        try (PDDocument pdf = Loader.loadPDF(new File(deleted.getOutputPath()))) {
            assertEquals(2, pdf.getNumberOfPages());
            String text = new PDFTextStripper().getText(pdf);
            assertTrue(text.contains("First page") && text.contains("Third page"));
            assertFalse(text.contains("Second page"));
        }

        // Mode "single" puts the whole range 2-3 into one PDF, whose two pages keep their original
        // order.
        PageProcessor.PageResult extracted = pageProcessor.extractPagesToPdf(input, "2-3", "single", 0, null);
        assertTrue(extracted.isSuccess(), extracted.getErrorMessage());
        try (PDDocument pdf = Loader.loadPDF(new File(extracted.getOutputPath()))) {
            assertEquals(2, pdf.getNumberOfPages());
            assertTrue(pageText(pdf, 1).contains("Second page"));
            assertTrue(pageText(pdf, 2).contains("Third page"));
        }
    }

    @Test
    void refusesAReplaceWhoseSourceIsMissing() throws Exception {
        File target = save(pagedDocument("One", "Two"), "target.docx");
        PageProcessor.PageConfig config = new PageProcessor.PageConfig();
        config.setOperationType("replace");
        // This path names a file that is never created.
        config.setSourceFile(tempDir.resolve("missing.docx").toString());

        PageProcessor.PageResult result = pageProcessor.managePages(target, config);

        assertFalse(result.isSuccess());
        // The message must begin with "源文件不存在" ("source file does not exist") and may carry more
        // text after it.
        assertTrue(result.getErrorMessage().startsWith("源文件不存在"), result.getErrorMessage());
    }

    /**
     * Writes one page per text, at PDPage's default Letter size, with the text as a single line,
     * so the file's page order matches the argument order.
     */
    private File writePdf(String name, String... pageTexts) throws IOException {
        File file = tempDir.resolve(name).toFile();
        try (PDDocument pdf = new PDDocument()) {
            for (String text : pageTexts) {
                PDPage page = new PDPage();
                pdf.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    content.beginText();
                    content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 14);
                    // 72 points from the left and 700 up from the bottom puts the line near the
                    // top of the 792-point-high page.
                    content.newLineAtOffset(72, 700);
                    content.showText(text);
                    content.endText();
                }
            }
            pdf.save(file);
        }
        return file;
    }

    private static String pageText(PDDocument pdf, int page) throws IOException {
        PDFTextStripper stripper = new PDFTextStripper();
        // Page numbers are 1-based; setting start and end to the same page limits the extracted
        // text to that page.
        stripper.setStartPage(page);
        stripper.setEndPage(page);
        return stripper.getText(pdf);
    }
}
