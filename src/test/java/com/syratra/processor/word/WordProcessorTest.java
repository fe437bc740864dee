package com.syratra.processor.word;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class WordProcessorTest extends ProcessorTestSupport {

    @Autowired
    WordProcessor wordProcessor;

    @Test
    void replacesTextAndValidatesTheOutput() throws Exception {
        XWPFDocument document = new XWPFDocument();
        document.createParagraph().createRun().setText("Hello world, hello again.");
        File input = save(document, "replace.docx");

        WordProcessor.ProcessConfig config = new WordProcessor.ProcessConfig();
        config.setSearchText("hello");
        config.setReplaceText("Bye");
        WordProcessor.ProcessResult result = wordProcessor.processDocument(input, config);

        assertTrue(result.isSuccess());
        assertEquals(2, result.getMatchCount());
        try (XWPFDocument output = open(result.getOutputPath())) {
            assertEquals("Bye world, Bye again.", output.getParagraphs().get(0).getText());
        }
        assertTrue(wordProcessor.validateProcess(result).isValidationPassed());

        File corrupt = tempDir.resolve("corrupt.docx").toFile();
        Files.writeString(corrupt.toPath(), "not a zip");
        WordProcessor.ProcessResult bad = new WordProcessor.ProcessResult();
        bad.setOutputPath(corrupt.getPath());
        wordProcessor.validateProcess(bad);
        assertFalse(bad.isValidationPassed());
        assertTrue(bad.getValidationMessage().contains("zip"), bad.getValidationMessage());
    }
}
