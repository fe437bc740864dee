/*
 * Tests StyleProcessor's content styling (font, paragraph layout, highlight and which paragraphs a
 * selection reaches) and its page styling (paper, orientation, margins and columns by section).
 * Each test builds a small document, runs the processor, reopens the output and reads the
 * resulting run, paragraph and section properties.
 */
package com.syratra.processor.word;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.util.List;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.junit.jupiter.api.Test;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.springframework.beans.factory.annotation.Autowired;

class StyleProcessorTest extends ProcessorTestSupport {

    @Autowired
    StyleProcessor styleProcessor;

    @Test
    void setsFontAndParagraphStyleOnAllContent() throws Exception {
        StyleProcessor.ContentStyleConfig config = new StyleProcessor.ContentStyleConfig();
        config.setEnableFont(true);
        config.setFontFamily("Arial");
        config.setFontSize(14);
        config.setFontColor("rgb(255, 0, 0)");
        config.setFontStyles(List.of("bold", "underline"));
        config.setEnableParagraph(true);
        config.setAlignment("center");
        config.setLineSpacing(1.5);
        config.setSpaceBefore(12);
        config.setSpaceAfter(6);
        config.setFirstLineIndent(2);

        // The input's four body paragraphs and one table cell give the 5 processed paragraphs
        // asserted next.
        StyleProcessor.StyleResult result = styleProcessor.setContentStyle(document(), config);

        assertEquals(5, result.getProcessedCount());
        try (XWPFDocument output = open(result.getOutputPath())) {
            XWPFParagraph cell = output.getTables().get(0).getRow(0).getCell(0).getParagraphs().get(0);
            // The first body paragraph and the cell paragraph are both checked, so table contents
            // must be styled too.
            for (XWPFParagraph paragraph : List.of(output.getParagraphs().get(0), cell)) {
                XWPFRun run = paragraph.getRuns().get(0);
                assertEquals("Arial", run.getFontFamily());
                assertEquals(14, run.getFontSizeAsDouble());
                // "rgb(255, 0, 0)" is converted to hex, giving "FF0000".
                assertEquals("FF0000", run.getColor());
                assertTrue(run.isBold());
                // Italic was not requested and must stay off.
                assertFalse(run.isItalic());
                assertEquals(UnderlinePatterns.SINGLE, run.getUnderline());
                assertEquals(ParagraphAlignment.CENTER, paragraph.getAlignment());
                assertEquals(1.5, paragraph.getSpacingBetween(), 0.01);
                // Spacing 12 and 6 come back as 120 and 60, ten times the configured numbers.
                assertEquals(120, paragraph.getSpacingBefore());
                assertEquals(60, paragraph.getSpacingAfter());
                // An indent of 2 comes back as 840, that is 420 per unit.
                assertEquals(840, paragraph.getIndentationFirstLine());
            }
        }
    }

    @Test
    void setsTheFontOfEveryCharacterRangeAndShadesHighlights() throws Exception {
        XWPFDocument document = new XWPFDocument();
        XWPFRun run = document.createParagraph().createRun();
        run.setText("中文 text");
        run.setFontFamily("Times New Roman");
        // The run starts with separate fonts for plain and East Asian text, so setting only the
        // default font would leave "宋体" in the East Asian range.
        run.setFontFamily("宋体", XWPFRun.FontCharRange.eastAsia);
        StyleProcessor.ContentStyleConfig config = new StyleProcessor.ContentStyleConfig();
        config.setEnableFont(true);
        config.setFontFamily("黑体");
        config.setHighlightColor("yellow");

        StyleProcessor.StyleResult result = styleProcessor.setContentStyle(save(document, "fonts.docx"), config);

        try (XWPFDocument output = open(result.getOutputPath())) {
            XWPFRun styled = output.getParagraphs().get(0).getRuns().get(0);
            for (XWPFRun.FontCharRange range : XWPFRun.FontCharRange.values()) {
                // Every character range must now report "黑体".
                assertEquals("黑体", styled.getFontFamily(range), range.name());
            }
            // The highlight "yellow" is checked as run shading with fill FFFF00.
            assertTrue(styled.getCTR().getRPr().getShdArray(0).xmlText().contains("w:fill=\"FFFF00\""));
        }
    }

    @Test
    void selectsByKeywordParagraphRangeAndHeadingLevel() throws Exception {
        File input = document();

        StyleProcessor.ContentStyleConfig keyword = boldSelection("keyword");
        keyword.setKeywords("apple, pear");
        // The keywords "apple" and "pear" match the first and third paragraphs, "An apple" and "A
        // pear".
        assertEquals(List.of(true, false, true, false), boldParagraphs(input, keyword));

        StyleProcessor.ContentStyleConfig range = boldSelection("paragraph");
        // The range "2-3" counts from 1, so the second and third paragraphs become bold.
        range.setParagraphRange("2-3");
        assertEquals(List.of(false, true, true, false), boldParagraphs(input, range));

        StyleProcessor.ContentStyleConfig heading = boldSelection("heading");
        // Only the fourth paragraph has style Heading2; the document defines no such style, only
        // the style id.
        heading.setHeadingLevels(List.of(2));
        assertEquals(List.of(false, false, false, true), boldParagraphs(input, heading));
    }

    @Test
    void setsPaperOrientationMarginsAndColumnsInEverySection() throws Exception {
        XWPFDocument document = twoSections();
        StyleProcessor.PageStyleConfig config = new StyleProcessor.PageStyleConfig();
        config.setPaperSize("A3");
        config.setOrientation("landscape");
        config.setMarginTop(2.0);
        config.setMarginLeft(1.0);
        config.setEnableLayout(true);
        config.setColumns("2");
        config.setColumnLine(true);

        StyleProcessor.StyleResult result = styleProcessor.setPageStyle(save(document, "page.docx"), config);

        try (XWPFDocument output = open(result.getOutputPath())) {
            List<CTSectPr> sections = List.of(output.getParagraphs().get(0).getCTP().getPPr().getSectPr(),
                output.getDocument().getBody().getSectPr());
            for (CTSectPr section : sections) {
                // A3 landscape comes out as 23814 by 16838 twips, the long side as width.
                assertEquals(BigInteger.valueOf(23814), section.getPgSz().getW());
                assertEquals(BigInteger.valueOf(16838), section.getPgSz().getH());
                // Margins 2.0 and 1.0 become 1134 and 567 twips, the twip count of a centimetre
                // per unit; the bottom margin was not set and reads 1440.
                assertEquals(BigInteger.valueOf(1134), section.getPgMar().getTop());
                assertEquals(BigInteger.valueOf(567), section.getPgMar().getLeft());
                assertEquals(BigInteger.valueOf(1440), section.getPgMar().getBottom());
                assertEquals(BigInteger.valueOf(2), section.getCols().getNum());
                assertEquals(BigInteger.valueOf(720), section.getCols().getSpace());
                // The column line is checked through the raw attribute w:sep="1".
                assertTrue(section.getCols().xmlText().contains("w:sep=\"1\""), section.getCols().xmlText());
            }
        }

        // only the second section, chosen by its number or by a page in it
        config.setApplyScope("section");
        // The first pass picks section 2 by number; the loop's tail then switches to page scope
        // with page 2, and both passes must leave section one without a page size.
        config.setSectionRange("2");
        for (int i = 0; i < 2; i++) {
            // The input is rebuilt each pass because save closes the document; the same file name
            // is simply overwritten.
            try (XWPFDocument output = open(styleProcessor.setPageStyle(save(twoSections(), "scope.docx"), config)
                    .getOutputPath())) {
                assertFalse(output.getParagraphs().get(0).getCTP().getPPr().getSectPr().isSetPgSz());
                assertEquals(BigInteger.valueOf(23814), output.getDocument().getBody().getSectPr().getPgSz().getW());
            }
            config.setApplyScope("page");
            config.setPageRange("2");
        }
    }

    private static XWPFDocument twoSections() {
        XWPFDocument document = new XWPFDocument();
        XWPFParagraph first = document.createParagraph();
        first.createRun().setText("Section one");
        // The empty sectPr in the first paragraph closes section one, so the document has one
        // section in a paragraph and one at the body's end.
        first.getCTP().addNewPPr().addNewSectPr();
        document.createParagraph().createRun().setText("Section two");
        return document;
    }

    private static StyleProcessor.ContentStyleConfig boldSelection(String selectionType) {
        StyleProcessor.ContentStyleConfig config = new StyleProcessor.ContentStyleConfig();
        config.setApplyScope("selection");
        config.setSelectionType(selectionType);
        config.setEnableFont(true);
        config.setFontStyles(List.of("bold"));
        return config;
    }

    /**
     * Each call processes the same unchanged input afresh and reports the bold state of each body
     * paragraph's first run; the table cell is not in the list.
     */
    private List<Boolean> boldParagraphs(File input, StyleProcessor.ContentStyleConfig config) throws Exception {
        try (XWPFDocument output = open(styleProcessor.setContentStyle(input, config).getOutputPath())) {
            return output.getParagraphs().stream().map(p -> p.getRuns().get(0).isBold()).toList();
        }
    }

    /** Four body paragraphs (the last a level-2 heading) and a table cell. */
    private File document() throws Exception {
        XWPFDocument document = new XWPFDocument();
        for (String text : new String[] {"An apple", "A plum", "A pear", "Heading"}) {
            document.createParagraph().createRun().setText(text);
        }
        document.getParagraphs().get(3).setStyle("Heading2");
        document.createTable(1, 1).getRow(0).getCell(0).setText("Cell");
        // The input run has no font of its own, so the later "Arial" check can only pass because
        // of the processor.
        assertNull(document.getParagraphs().get(0).getRuns().get(0).getFontFamily());
        return save(document, "style.docx");
    }
}
