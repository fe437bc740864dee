/*
 * Checks that the page-counting entry points agree. PageCounter, AsposePageCounter, PageEstimator
 * and ExtractProcessor.getPageCount must all give 3 for a document split by hard page breaks.
 * PageEstimator must match the length of the pages list for a tall single-column table.
 * PageCounter must count each picture that nearly fills the text area as one page.
 */
package com.syratra.processor.word;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class PageCountTest extends ProcessorTestSupport {

    @Autowired
    ExtractProcessor extractProcessor;

    @Test
    void countsThePagesOfADocumentWithPageBreaks() throws Exception {
        File input = save(pagedDocument("One", "Two", "Three"), "three-pages.docx");

        assertEquals(3, PageCounter.getPageCount(input));
        assertEquals(3, AsposePageCounter.getPageCount(input));
        assertEquals(3, PageEstimator.estimatePageCount(input));
        assertEquals(3, extractProcessor.getPageCount(input));
    }

    @Test
    void countsTheParagraphsOfATableCellOneBelowTheOther() throws Exception {
        XWPFDocument document = new XWPFDocument();
        // Ten one-cell rows each get ten extra paragraphs, so at least 100 lines stack in one
        // column; the expected value comes from the pages list for the same file, not from a fixed
        // number.
        XWPFTable table = document.createTable(10, 1);
        for (XWPFTableRow row : table.getRows()) {
            for (int i = 0; i < 10; i++) {
                row.getCell(0).addParagraph().createRun().setText("Line " + i);
            }
        }
        File input = save(document, "table.docx");

        assertEquals(pages(input.getPath()).size(), PageEstimator.estimatePageCount(input));
    }

    @Test
    void countsPageHighPicturesAsPages() throws Exception {
        XWPFDocument document = new XWPFDocument();
        byte[] picture = png(20, 30, false);
        for (int i = 0; i < 3; i++) {
            // 650 pt high: the A4 text area with 1-inch margins is about 698 pt
            document.createParagraph().createRun().addPicture(new ByteArrayInputStream(picture),
                Document.PICTURE_TYPE_PNG, "p" + i + ".png", Units.toEMU(430), Units.toEMU(650));
        }
        File input = save(document, "pictures.docx");

        assertEquals(3, PageCounter.getPageCount(input));
    }
}
