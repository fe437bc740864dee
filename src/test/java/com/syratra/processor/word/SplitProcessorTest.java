/*
 * Tests SplitProcessor's split modes (fixed page counts, custom page ranges, headings, section
 * breaks and text markers) and its output naming. Each run writes the parts to a zip; the tests
 * compare the zip's parts, read back in name order as lists of paragraph texts, and the names the
 * result reports.
 */
package com.syratra.processor.word;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFStyle;
import org.junit.jupiter.api.Test;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyle;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STStyleType;
import org.springframework.beans.factory.annotation.Autowired;

class SplitProcessorTest extends ProcessorTestSupport {

    @Autowired
    SplitProcessor splitProcessor;

    @Test
    void splitsByFixedPageCountsAndCustomRanges() throws Exception {
        XWPFDocument document = pagedDocument("P1", "P2", "P3", "P4", "P5");
        // A soft line break and "B" join the first page, so page one reads "P1\nB"; the expected
        // parts show that this break does not start a new part the way a page break does.
        XWPFRun run = document.getParagraphs().get(0).getRuns().get(0);
        run.addBreak();
        run.setText("B");
        File input = save(document, "split.docx");

        // Two pages per file over five pages gives parts of 2, 2 and 1 pages, named from the
        // default 文档_ prefix, the source name "split" and numbers from 1.
        SplitProcessor.SplitConfig fixed = pagesConfig();
        fixed.setPagesPerFile(2);
        SplitProcessor.SplitResult result = splitProcessor.splitDocument(input, fixed);
        assertEquals(List.of("文档_split_1.docx", "文档_split_2.docx", "文档_split_3.docx"), result.getOutputNames());
        assertEquals(List.of(List.of("P1\nB", "P2"), List.of("P3", "P4"), List.of("P5")),
            zippedTexts(result.getZipOutputPath()));

        SplitProcessor.SplitConfig custom = pagesConfig();
        // The custom ranges "1-2, 4" make one part for pages 1 to 2 and one for page 4; pages 3
        // and 5 go nowhere, and the space after the comma is tolerated.
        custom.setPagesSplitRule("custom");
        custom.setCustomRanges("1-2, 4");
        assertEquals(List.of(List.of("P1\nB", "P2"), List.of("P4")),
            zippedTexts(splitProcessor.splitDocument(input, custom).getZipOutputPath()));
    }

    @Test
    void splitsAtHeadingsKeepingTheirStyles() throws Exception {
        XWPFDocument document = new XWPFDocument();
        // The style sets bold in its run properties, so a part that lost the definition would lose
        // the bold, which the loop at the end checks.
        CTStyle heading = CTStyle.Factory.newInstance();
        heading.setStyleId("Heading1");
        heading.setType(STStyleType.PARAGRAPH);
        heading.addNewName().setVal("heading 1");
        heading.addNewRPr().addNewB();
        document.createStyles().addStyle(new XWPFStyle(heading));
        for (String text : new String[] {"Chapter 1", "text a", "Chapter 2", "text b"}) {
            XWPFParagraph paragraph = document.createParagraph();
            paragraph.createRun().setText(text);
            if (text.startsWith("Chapter")) {
                paragraph.setStyle("Heading1");
            }
        }
        SplitProcessor.SplitConfig config = new SplitProcessor.SplitConfig();

        // The config is left at its defaults, and the expected output is one part starting at each
        // Heading1 paragraph.
        SplitProcessor.SplitResult result = splitProcessor.splitDocument(save(document, "chapters.docx"), config);

        assertEquals(List.of(List.of("Chapter 1", "text a"), List.of("Chapter 2", "text b")),
            zippedTexts(result.getZipOutputPath()));
        // Each part must carry the Heading1 definition in its own styles part, bold included, not
        // just the style id on its first paragraph.
        try (ZipFile zip = new ZipFile(result.getZipOutputPath())) {
            for (String name : result.getOutputNames()) {
                try (XWPFDocument part = new XWPFDocument(zip.getInputStream(zip.getEntry(name)))) {
                    assertEquals("Heading1", part.getParagraphs().get(0).getStyle());
                    assertTrue(part.getStyles().styleExist("Heading1"), name);
                    assertTrue(part.getStyles().getStyle("Heading1").getCTStyle().getRPr().sizeOfBArray() > 0);
                }
            }
        }
    }

    @Test
    void splitsAtSectionBreaksAndManualMarkers() throws Exception {
        XWPFDocument sections = new XWPFDocument();
        // The word "section" in this text does not cause a split: only the section break counts.
        sections.createParagraph().createRun().setText("the next section explains");
        XWPFParagraph end = sections.createParagraph();
        end.createRun().setText("One b");
        // An empty sectPr in "One b" ends the first section after that paragraph.
        end.getCTP().addNewPPr().addNewSectPr();
        sections.createParagraph().createRun().setText("Two a");
        SplitProcessor.SplitConfig breaks = new SplitProcessor.SplitConfig();
        breaks.setSectionDetection("breaks");
        assertEquals(List.of(List.of("the next section explains", "One b"), List.of("Two a")),
            zippedTexts(splitProcessor.splitDocument(save(sections, "sections.docx"), breaks).getZipOutputPath()));

        XWPFDocument marked = new XWPFDocument();
        for (String text : new String[] {"Intro", "## Part A", "a text", "## Part B", "b text"}) {
            marked.createParagraph().createRun().setText(text);
        }
        SplitProcessor.SplitConfig manual = new SplitProcessor.SplitConfig();
        manual.setSectionDetection("manual");
        // The marker string is "## " followed by a newline; the expected parts show each paragraph
        // starting with "## " opening a new part, with "Intro" before the first marker kept as a
        // part of its own.
        manual.setSectionMarkers("## \n");
        assertEquals(List.of(List.of("Intro"), List.of("## Part A", "a text"), List.of("## Part B", "b text")),
            zippedTexts(splitProcessor.splitDocument(save(marked, "marked.docx"), manual).getZipOutputPath()));
    }

    @Test
    void namesPartsByRuleAndNumberFormat() throws Exception {
        File input = save(pagedDocument("Alpha: first", "Beta", "Beta"), "names.docx");

        SplitProcessor.SplitConfig letter = pagesConfig();
        letter.setNumberFormat("letter");
        // Letter numbering from the default start gives A, B, C.
        assertEquals(List.of("文档_names_A.docx", "文档_names_B.docx", "文档_names_C.docx"),
            splitProcessor.splitDocument(input, letter).getOutputNames());
        // Start 26 gives Z, then 27 and 28 become AA and AB, counting letters like digits with no
        // zero.
        letter.setStartNumber(26);
        assertEquals(List.of("文档_names_Z.docx", "文档_names_AA.docx", "文档_names_AB.docx"),
            splitProcessor.splitDocument(input, letter).getOutputNames());

        SplitProcessor.SplitConfig roman = pagesConfig();
        roman.setNumberFormat("roman");
        roman.setStartNumber(3);
        // An empty prefix drops the 文档_ part entirely, underscore included, leaving "names_III"
        // for start 3.
        roman.setNamePrefix("");
        assertEquals(List.of("names_III.docx", "names_IV.docx", "names_V.docx"),
            splitProcessor.splitDocument(input, roman).getOutputNames());

        // equal first lines: the later part gets a name of its own
        SplitProcessor.SplitConfig content = pagesConfig();
        content.setNamingRule("content");
        SplitProcessor.SplitResult byContent = splitProcessor.splitDocument(input, content);
        // The first line "Alpha: first" names the first part with the colon turned into an
        // underscore and the space kept; the second "Beta" gets "_2".
        assertEquals(List.of("文档_Alpha_ first.docx", "文档_Beta.docx", "文档_Beta_2.docx"), byContent.getOutputNames());
        // All three parts stay in the zip, since the duplicate name was made distinct.
        assertEquals(3, zippedTexts(byContent.getZipOutputPath()).size());

        SplitProcessor.SplitConfig custom = pagesConfig();
        custom.setNamingRule("custom");
        custom.setNameTemplate("{原文件名}-{序号}");
        // The first placeholder takes the source name "names" and the second the part number, so
        // the template yields "names-1".
        assertEquals(List.of("names-1.docx", "names-2.docx", "names-3.docx"),
            splitProcessor.splitDocument(input, custom).getOutputNames());
    }

    /**
     * One page per file, so a three-page input gives three parts.
     */
    private static SplitProcessor.SplitConfig pagesConfig() {
        SplitProcessor.SplitConfig config = new SplitProcessor.SplitConfig();
        config.setSplitMode("pages");
        config.setPagesPerFile(1);
        return config;
    }
}
