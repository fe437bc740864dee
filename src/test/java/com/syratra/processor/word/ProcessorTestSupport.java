/*
 * Shared base for the word processor tests: subclasses build small .docx inputs with the static
 * builders, write them with save, pass the file to an injected processor, and read the result back
 * with texts, textBoxText, pages or zippedTexts. save and pdf write into the per-test temporary
 * folder, so files from one test never reach another. The property values send the processors'
 * output and backup folders under target. pages and pdf start an external python3 script, so only
 * tests that call them need python3 and that script's converter available.
 */
package com.syratra.processor.word;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.junit.jupiter.api.io.TempDir;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/**
 * Components come from a Spring context that scans the package, as in the enclosing application;
 * input documents are built with POI in a temporary folder.
 */
@SpringJUnitConfig(ProcessorTestSupport.ScanConfig.class)
@TestPropertySource(properties = {
    "app.output-dir=target/test-output",
    "app.backup-dir=target/test-backups",
    "app.python-path=python3",
    "app.scripts-path=python"
})
abstract class ProcessorTestSupport {

    // WordprocessingML main namespace, used both to bind the w prefix in parsed fragments and in
    // the XPath declarations of textBoxText.
    static final String W_NS = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";

    /** Parses XML whose root element stands for the object itself. */
    static final XmlOptions UNWRAPPED = new XmlOptions().setLoadReplaceDocumentElement(null);

    // Empty on purpose: its only job is the package scan that supplies the processors autowired
    // into the subclasses.
    @Configuration
    @ComponentScan("com.syratra.processor.word")
    static class ScanConfig {
    }

    // JUnit gives each test method a fresh directory here and deletes it afterwards.
    @TempDir
    Path tempDir;

    // The name is resolved inside tempDir, so saving twice under one name overwrites the earlier
    // file.
    File save(XWPFDocument document, String name) throws IOException {
        File file = tempDir.resolve(name).toFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            document.write(out);
        }
        // Closing here means the caller must not touch the document after saving it; tests that
        // need a second input build a new one.
        document.close();
        return file;
    }

    // The stream is closed once the constructor has read it; the returned document stays open and
    // callers close it with try-with-resources.
    static XWPFDocument open(String path) throws IOException {
        try (FileInputStream in = new FileInputStream(path)) {
            return new XWPFDocument(in);
        }
    }

    /** One paragraph a page, each but the last ending with a page break. */
    static XWPFDocument pagedDocument(String... pageTexts) {
        // For example pagedDocument("P1", "P2", "P3") gives three paragraphs, and the first two
        // carry an extra run with a page break, so the text lies on three pages; no arguments give
        // an empty document.
        XWPFDocument document = new XWPFDocument();
        for (int i = 0; i < pageTexts.length; i++) {
            XWPFParagraph paragraph = document.createParagraph();
            paragraph.createRun().setText(pageTexts[i]);
            // The last page gets no break, which would otherwise add a trailing blank page.
            if (i < pageTexts.length - 1) {
                paragraph.createRun().addBreak(BreakType.PAGE);
            }
        }
        return document;
    }

    /** A PNG of the given size; noisy ones compress poorly, like photographs. */
    static byte[] png(int width, int height, boolean noisy) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // The seed depends only on the size, so the same size always yields the same bytes; 100 by
        // 50, for instance, seeds with 3150.
        Random random = new Random(width * 31L + height);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Noisy pixels take random colours from 0 to 0xFFFFFE; plain ones are all orange
                // and compress to a much smaller file.
                image.setRGB(x, y, noisy ? random.nextInt(0xFFFFFF) : Color.ORANGE.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Adds a VML text box holding the given paragraph XML (w namespace bound) to the paragraph. */
    static void addTextBox(XWPFParagraph paragraph, String innerParagraphsXml) throws Exception {
        // The fragment is spliced in unescaped, so it must be well-formed or parse throws; the v
        // prefix is bound on the run itself so the shape and text box parse.
        CTR run = CTR.Factory.parse("<w:r xmlns:w=\"" + W_NS + "\" xmlns:v=\"urn:schemas-microsoft-com:vml\">"
            + "<w:pict><v:shape style=\"width:200pt;height:60pt\"><v:textbox><w:txbxContent>"
            + innerParagraphsXml + "</w:txbxContent></v:textbox></v:shape></w:pict></w:r>", UNWRAPPED);
        // addNewR appends an empty run and set copies the parsed content into it, so the box
        // follows any runs the paragraph already has.
        paragraph.getCTP().addNewR().set(run);
    }

    /** The text of every text box in the body, paragraphs separated by new lines. */
    static String textBoxText(XWPFDocument document) {
        // Finds every w:txbxContent under the body in document order; boxes in headers are not
        // read, since only the body is searched.
        StringBuilder text = new StringBuilder();
        for (XmlObject box : document.getDocument().getBody().selectPath(
                "declare namespace w='" + W_NS + "' .//w:txbxContent")) {
            // Only direct child paragraphs of a box are read, so a paragraph inside a table within
            // a box is skipped; only w:t is collected, so deleted text (w:delText) never shows.
            for (XmlObject p : box.selectPath("declare namespace w='" + W_NS + "' ./w:p")) {
                for (XmlObject t : p.selectPath("declare namespace w='" + W_NS + "' .//w:t")) {
                    text.append(t.newCursor().getTextValue());
                }
                // A newline follows every paragraph, the last included: one box holding "Box
                // text." gives "Box text.\n".
                text.append('\n');
            }
        }
        return text.toString();
    }

    /** The non-blank paragraph texts of a document, stripped. */
    static List<String> texts(XWPFDocument document) {
        // Reads body paragraphs only, not table cells; a soft line break comes through as "\n", as
        // in "P1\nB".
        List<String> texts = new ArrayList<>();
        for (XWPFParagraph paragraph : document.getParagraphs()) {
            if (!paragraph.getText().isBlank()) {
                texts.add(paragraph.getText().strip());
            }
        }
        return texts;
    }

    static List<String> texts(String path) throws Exception {
        try (XWPFDocument document = open(path)) {
            return texts(document);
        }
    }

    /** The text of each page, stripped, as LibreOffice lays the document out (through python/doc_converter.py). */
    List<String> pages(String docxPath) throws Exception {
        // Each page is extracted on its own, and runs of whitespace collapse to single spaces so
        // line wrapping in the layout does not affect comparisons.
        List<String> pages = new ArrayList<>();
        try (PDDocument pdf = Loader.loadPDF(new File(pdf(docxPath)))) {
            PDFTextStripper stripper = new PDFTextStripper();
            // PDFBox numbers pages from 1 and treats start and end as inclusive, so each pass
            // yields exactly one page.
            for (int page = 1; page <= pdf.getNumberOfPages(); page++) {
                stripper.setStartPage(page);
                stripper.setEndPage(page);
                pages.add(stripper.getText(pdf).strip().replaceAll("\\s+", " "));
            }
        }
        return pages;
    }

    /** The PDF that LibreOffice lays the document out to. */
    String pdf(String docxPath) throws Exception {
        // nanoTime keeps repeated layouts in one test from sharing a file; the script path is
        // relative, so the working directory must be the project root.
        File pdfFile = tempDir.resolve("layout_" + System.nanoTime() + ".pdf").toFile();
        Process process = new ProcessBuilder("python3", "python/doc_converter.py", docxPath, pdfFile.getPath(),
            "--format", "pdf").redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        // A non-zero exit fails the call with the script's own output as the message.
        if (process.waitFor() != 0) {
            throw new IOException("layout failed: " + output);
        }
        return pdfFile.getPath();
    }

    static List<List<String>> zippedTexts(String zipPath) throws Exception {
        List<List<String>> parts = new ArrayList<>();
        try (ZipFile zip = new ZipFile(zipPath)) {
            List<ZipEntry> entries = new ArrayList<>(zip.stream().toList());
            // Sorting by entry name puts parts like 文档_split_1 to _3 in number order whatever
            // order the zip stores them in.
            entries.sort((a, b) -> a.getName().compareTo(b.getName()));
            for (ZipEntry entry : entries) {
                // Every entry is read as a .docx, and each contributes its own list of texts.
                try (XWPFDocument document = new XWPFDocument(zip.getInputStream(entry))) {
                    parts.add(texts(document));
                }
            }
        }
        return parts;
    }
}
