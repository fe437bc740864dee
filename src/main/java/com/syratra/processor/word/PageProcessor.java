/*
 * Deletes, replaces (in order or by a target-to-source mapping), extracts and inserts pages of
 * DOCX, .doc and PDF files, and reports each of these operations in a PageResult; it can also
 * create blank PDFs. Where needed, inputs are first converted by an external Python script, and
 * PDF pages are then rearranged with PDFBox. DOCX pages are logical groups of body elements, split
 * at page breaks, section breaks and rendered-break markers or cut into fixed 30-element chunks;
 * POI-based code and DOM-based code each compute these groups separately. DOM-based outputs
 * rewrite word/document.xml, plus relationships, content types and copied parts when mapping, and
 * copy every other ZIP entry unchanged.
 */
package com.syratra.processor.word;

import com.syratra.common.util.FileUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.xmlbeans.XmlCursor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBody;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDocument1;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBrType;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 页面管理处理器
 * 支持删除、替换、提取和插入页面
 */
@Slf4j
@Component
public class PageProcessor {

    /**
     * Entry names inside the DOCX ZIP package and the namespace URIs that the DOM helpers match
     * against. Elements and attributes are compared by namespace URI plus local name, so prefixes
     * in the input only matter to getWordAttribute's fallback and to the xmlText substring checks
     * in the POI-based methods.
     */
    private static final String DOCX_DOCUMENT_XML = "word/document.xml";
    private static final String DOCX_DOCUMENT_RELS_XML = "word/_rels/document.xml.rels";
    private static final String W_NS = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
    private static final String R_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
    private static final String PACKAGE_REL_NS = "http://schemas.openxmlformats.org/package/2006/relationships";
    private static final String CONTENT_TYPES_XML = "[Content_Types].xml";
    private static final String CONTENT_TYPES_NS = "http://schemas.openxmlformats.org/package/2006/content-types";

    /**
     * Default output directory, used when a call supplies none. managePages, extractPagesToPdf,
     * replacePagesMapped and insertPages each create it on demand.
     */
    @Value("${app.output-dir:output}")
    private String outputDir;

    /**
     * Executable launched as the first argument of each conversion process in convertToPdf and
     * convertToDocx.
     */
    @Value("${app.python-path:python}")
    private String pythonPath;

    /**
     * First directory findScriptPath checks for the conversion script; the other candidates are
     * resolved relative to user.dir or the working directory.
     */
    @Value("${app.scripts-path:python}")
    private String scriptsPath;

    /**
     * 页面配置
     */
    @Data
    public static class PageConfig {
        /**
         * Input for managePages. An operationType of "replace" requires sourceFile, and any other
         * value deletes. pageSelection decides whether specificPages or pageRange is parsed, and
         * both accept the separators parseRangeString normalises. A non-null outputDir overrides
         * the configured default.
         */
        private String operationType = "delete"; // delete, replace
        private String pageSelection = "specific"; // specific, range
        private String specificPages; // 指定页码，如 1,3,5
        private String pageRange; // 页码范围，如 2-5
        private String sourceFile; // 替换源文件路径
        private String outputDir;
    }

    /**
     * 页面管理结果
     */
    @Data
    public static class PageResult {
        /**
         * processedPages holds whatever count the producing method chooses: selected pages for
         * extraction, replaced pages for mapped replacement, requested pages for deletion and a
         * configuration-based estimate for insertion. errorMessage is only meaningful when success
         * is false.
         */
        private boolean success;
        private String outputName;
        private String outputPath;
        private long fileSize;
        private int processedPages;
        private String errorMessage;
    }

    /**
     * Routes a delete or replace request. A DOCX deletion is done on the document itself and
     * yields a DOCX. Every other case converts the input, and for replace also the source file, to
     * a temporary PDF, edits its pages with PDFBox and writes <base>_pages.pdf. Exceptions thrown
     * by directory creation or by the PDF edit reach the caller instead of becoming an error
     * result.
     */
    public PageResult managePages(File inputFile, PageConfig config) throws Exception {
        PageResult result = new PageResult();
        result.setSuccess(true);

        // Only a null value falls back to the configured directory.
        String outDir = config.getOutputDir() != null ? config.getOutputDir() : outputDir;
        Files.createDirectories(Path.of(outDir));

        // The extension strip is case-sensitive, so "Report.DOCX" keeps its extension in the base
        // name; "report.docx" becomes "report" and yields report_pages.pdf.
        String baseName = inputFile.getName().replaceAll("\\.(docx|doc)$", "");
        String outputName = createOutputName(outDir, baseName, "_pages", ".pdf");
        String outputPath = outDir + File.separator + outputName;

        // An empty or unparseable selection comes back from parsePageList as [1], so page 1 is the
        // page processed in that case.
        List<Integer> pagesToProcess = parsePageList(config);
        if (pagesToProcess.isEmpty()) {
            result.setErrorMessage("没有指定要处理的页面");
            result.setSuccess(false);
            return result;
        }
        // A replace needs a source path before any conversion starts; whether that file exists is
        // checked only after the input has been converted.
        if ("replace".equals(config.getOperationType()) && config.getSourceFile() == null) {
            result.setErrorMessage("没有指定替换的源文件");
            result.setSuccess(false);
            return result;
        }

        // DOCX deletions skip PDF conversion and keep the result editable. A replace on a DOCX,
        // and any .doc or other input, takes the PDF route below.
        if (isDocxFile(inputFile) && !"replace".equals(config.getOperationType())) {
            return deleteLogicalPagesFromDocx(inputFile, outDir, pagesToProcess);
        }

        // A null path means the script was not found, exited with a non-zero code or produced no
        // file.
        String inputPdfPath = convertToPdf(inputFile, outDir);
        if (inputPdfPath == null) {
            result.setErrorMessage("转换为PDF失败");
            result.setSuccess(false);
            return result;
        }

        // The source is converted only after the input PDF exists, so each early return below
        // deletes that PDF first.
        if ("replace".equals(config.getOperationType()) && config.getSourceFile() != null) {
            File sourceFile = new File(config.getSourceFile());
            if (!sourceFile.exists()) {
                result.setErrorMessage("源文件不存在: " + config.getSourceFile());
                result.setSuccess(false);
                new File(inputPdfPath).delete();
                return result;
            }

            String sourcePdfPath = convertToPdf(sourceFile, outDir);
            if (sourcePdfPath == null) {
                result.setErrorMessage("源文件转换为PDF失败");
                result.setSuccess(false);
                new File(inputPdfPath).delete();
                return result;
            }

            // Replaced positions take the source PDF's pages in order and reuse its last page when
            // it has fewer pages than there are positions. The source PDF is deleted once the
            // output is written.
            replacePagesInPdfSafe(inputPdfPath, sourcePdfPath, outputPath, pagesToProcess);
            new File(sourcePdfPath).delete();
        } else {
            // Deletion throws, rather than returning an error result, when the selection covers
            // every page of the PDF.
            deletePagesFromPdf(inputPdfPath, outputPath, pagesToProcess);
        }

        new File(inputPdfPath).delete();

        // Success is judged by the output file existing; the path reported is outDir joined with
        // the name, not an absolute path.
        File outputFile = new File(outputPath);
        if (outputFile.exists()) {
            result.setOutputName(outputName);
            result.setOutputPath(outputPath);
            result.setFileSize(outputFile.length());
            result.setProcessedPages(pagesToProcess.size());
            log.info("页面管理完成: {}", outputName);
        } else {
            result.setErrorMessage("输出文件生成失败");
            result.setSuccess(false);
        }

        return result;
    }

    /**
     * Deletes logical pages from a DOCX with POI. Pages come from collectLogicalDocxPages,
     * requested 1-based numbers outside 1..pageCount are dropped, and the body elements of the
     * remaining selection are removed before the result is saved as <base>_pages.docx. Each
     * rejection returns success=false with a message; I/O and parse failures throw.
     */
    private PageResult deleteLogicalPagesFromDocx(File inputFile, String outDir, List<Integer> pagesToDelete) throws Exception {
        PageResult result = new PageResult();
        result.setSuccess(false);

        // This strip ignores case, unlike the one in managePages, so "A.DOCX" becomes "A".
        String baseName = inputFile.getName().replaceAll("(?i)\\.docx$", "");
        String outputName = createOutputName(outDir, baseName, "_pages", ".docx");
        File outputFile = new File(outDir, outputName);

        try (InputStream in = Files.newInputStream(inputFile.toPath());
             XWPFDocument document = new XWPFDocument(in)) {
            // Each page is a list of body-element indexes in ascending order.
            List<List<Integer>> logicalPages = collectLogicalDocxPages(document);
            if (logicalPages.isEmpty()) {
                result.setErrorMessage("不能识别文档页面");
                return result;
            }

            // The TreeSet drops duplicates, so "2,2" counts as one page when compared with the
            // page total below.
            Set<Integer> selectedPageIndexes = new TreeSet<>();
            for (Integer page : pagesToDelete) {
                if (page != null && page >= 1 && page <= logicalPages.size()) {
                    selectedPageIndexes.add(page - 1);
                }
            }

            if (selectedPageIndexes.isEmpty()) {
                result.setErrorMessage("指定页面超出文档范围");
                return result;
            }
            // Removing every page is refused: with 3 logical pages, the selection 1,2,3 gives 3
            // indexes and is rejected.
            if (selectedPageIndexes.size() >= logicalPages.size()) {
                result.setErrorMessage("不能删除所有页面");
                return result;
            }

            // Indexes are removed from highest to lowest because removeBodyElement shifts each
            // later element down by one. For example, page 2 = [2,3,4] removes 4, then 3, then 2,
            // and indexes 0 and 1 stay valid throughout.
            Set<Integer> bodyIndexesToRemove = new TreeSet<>(Collections.reverseOrder());
            for (Integer pageIndex : selectedPageIndexes) {
                bodyIndexesToRemove.addAll(logicalPages.get(pageIndex));
            }
            for (Integer bodyIndex : bodyIndexesToRemove) {
                // The upper bound is read again on each pass because the body shrinks as elements
                // are removed.
                if (bodyIndex >= 0 && bodyIndex < document.getBodyElements().size()) {
                    document.removeBodyElement(bodyIndex);
                }
            }

            if (document.getBodyElements().isEmpty()) {
                result.setErrorMessage("删除后文档为空");
                return result;
            }

            // The file is written only after every check has passed, so a rejected request leaves
            // no output; its size is then read back from disk.
            try (OutputStream out = Files.newOutputStream(outputFile.toPath())) {
                document.write(out);
            }
        }

        result.setSuccess(true);
        result.setOutputName(outputName);
        result.setOutputPath(outputFile.getAbsolutePath());
        result.setFileSize(outputFile.length());
        result.setProcessedPages(pagesToDelete.size());
        log.info("DOCX逻辑页删除完成: {}", outputName);
        return result;
    }

    /**
     * Decides by file name only, ignoring case; null gives false.
     */
    private boolean isDocxFile(File file) {
        return file != null && file.getName().toLowerCase(Locale.ROOT).endsWith(".docx");
    }

    /**
     * Picks a name that does not yet exist in outDir: shortened base + suffix + extension, then
     * _2, _3 and so on. For example, if report_pages.pdf and report_pages_2.pdf both exist, the
     * result is report_pages_3.pdf.
     */
    private String createOutputName(String outDir, String baseName, String suffix, String extension) {
        String safeBaseName = shortenOutputBaseName(baseName);
        String safeSuffix = suffix == null ? "" : suffix;
        String candidate = safeBaseName + safeSuffix + extension;
        File outputFile = new File(outDir, candidate);
        int counter = 2;
        while (outputFile.exists()) {
            candidate = safeBaseName + safeSuffix + "_" + counter + extension;
            outputFile = new File(outDir, candidate);
            counter++;
        }
        return candidate;
    }

    /**
     * Returns "document" for null or blank input and for a name that FileUtils.cleanOutputBaseName
     * reduces to blank; otherwise returns the cleaned name cut to its first 32 characters.
     */
    private String shortenOutputBaseName(String baseName) {
        if (baseName == null || baseName.isBlank()) {
            return "document";
        }
        String cleaned = FileUtils.cleanOutputBaseName(baseName);
        if (cleaned.isBlank()) {
            return "document";
        }
        final int maxLength = 32;
        return cleaned.length() <= maxLength ? cleaned : cleaned.substring(0, maxLength);
    }

    /**
     * Fallback page size, counted in body elements (paragraphs and tables alike), used by both
     * page collectors when a DOCX shows no page breaks.
     */
    private static final int APPROX_PARAGRAPHS_PER_PAGE = 30;

    /**
     * Walks the POI body elements in order and groups their indexes into logical pages. A
     * paragraph can open a new page through its rendered-break marker and can close the current
     * page after itself through a hard break or through a section break that
     * SplitProcessor.hasPageSectionBreak accepts. Tables never open or close a page, so they
     * always join the current one. All checks are substring searches of xmlText, so they match
     * only the literal w:type="page" spelling.
     */
    private List<List<Integer>> collectLogicalDocxPages(XWPFDocument document) {
        List<IBodyElement> bodyElements = document.getBodyElements();
        List<List<Integer>> pages = new ArrayList<>();
        List<Integer> currentPage = new ArrayList<>();

        for (int i = 0; i < bodyElements.size(); i++) {
            IBodyElement element = bodyElements.get(i);
            // Word 的渲染分页标记出现在新页的第一段：这一段开始新的一页（紧跟硬分页符时当前页已是空的）
            if (element instanceof XWPFParagraph paragraph && !currentPage.isEmpty()) {
                String xml = paragraph.getCTP().xmlText();
                int rendered = xml.indexOf("lastRenderedPageBreak");
                int hard = xml.indexOf("w:type=\"page\"");
                if (rendered >= 0 && (hard < 0 || rendered < hard)) {
                    pages.add(currentPage);
                    currentPage = new ArrayList<>();
                }
            }
            currentPage.add(i);
            if (isDocxPageBoundary(element)) {
                pages.add(currentPage);
                currentPage = new ArrayList<>();
            }
        }

        if (!currentPage.isEmpty()) {
            pages.add(currentPage);
        }

        // A single page longer than 30 elements means no break was found, so the body is re-cut
        // into fixed chunks: 75 elements give 0-29, 30-59 and 60-74. A document with at least one
        // real break keeps its break-based pages, however long they are.
        if (pages.size() == 1 && bodyElements.size() > APPROX_PARAGRAPHS_PER_PAGE) {
            return chunkBodyElementsByApproximatePage(bodyElements.size());
        }

        return pages;
    }

    /**
     * True for a paragraph containing a page-type break, or one for which
     * SplitProcessor.hasPageSectionBreak is true; other element types never end a page here.
     */
    private boolean isDocxPageBoundary(IBodyElement element) {
        if (element instanceof XWPFParagraph paragraph) {
            String xml = paragraph.getCTP().xmlText();
            return xml.contains("w:type=\"page\"") || SplitProcessor.hasPageSectionBreak(paragraph);
        }
        return false;
    }

    /**
     * Builds consecutive index runs of at most 30; a count of 0 gives an empty list.
     */
    private List<List<Integer>> chunkBodyElementsByApproximatePage(int bodyElementCount) {
        List<List<Integer>> pages = new ArrayList<>();
        for (int start = 0; start < bodyElementCount; start += APPROX_PARAGRAPHS_PER_PAGE) {
            int end = Math.min(bodyElementCount, start + APPROX_PARAGRAPHS_PER_PAGE);
            List<Integer> page = new ArrayList<>();
            for (int index = start; index < end; index++) {
                page.add(index);
            }
            pages.add(page);
        }
        return pages;
    }

    /**
     * Extract selected pages to one PDF/DOCX or export individual pages as files in a ZIP.
     */
    public PageResult extractPagesToPdf(File inputFile, String pageRange, String outputMode,
                                        int pagesPerGroup, String requestedOutputDir) {
        // DOCX inputs go to extractPagesToDocx without conversion. Other inputs are converted to a
        // temporary PDF, and the selection is parsed against its real page count. The pages are
        // then written as one <base>_extracted.pdf, or in any other mode as part files zipped into
        // <base>_extracted_pages.zip. Failures never throw: the exception message becomes
        // errorMessage.
        PageResult result = new PageResult();
        result.setSuccess(false);

        // A null or blank directory falls back to the configured one, unlike managePages, which
        // treats only null as missing.
        String outDir = requestedOutputDir != null && !requestedOutputDir.isBlank() ? requestedOutputDir : outputDir;
        File tempPdf = null;
        File workingDir = null;
        try {
            Files.createDirectories(Path.of(outDir));
            // Strips the last extension only, so "scan.v2.doc" becomes "scan.v2", then shortens
            // the name for every output below.
            String baseName = shortenOutputBaseName(inputFile.getName().replaceAll("\\.[^.]+$", ""));
            if (isDocxFile(inputFile)) {
                return extractPagesToDocx(inputFile, pageRange, outputMode, pagesPerGroup, outDir, baseName);
            }

            String inputPdfPath = convertToPdf(inputFile, outDir);
            if (inputPdfPath == null) {
                result.setErrorMessage("Word document could not be converted to PDF");
                return result;
            }
            tempPdf = new File(inputPdfPath);

            List<Integer> selectedPages;
            // The PDF is opened here only to count its pages and is closed before writeSelectedPdf
            // reopens it for each write.
            try (PDDocument source = Loader.loadPDF(tempPdf)) {
                selectedPages = parseSelectedPages(pageRange, source.getNumberOfPages());
                if (selectedPages.isEmpty()) {
                    result.setErrorMessage("Page range is invalid or outside the document");
                    return result;
                }
            }

            // "single" writes one file; "group" puts pagesPerGroup pages in each part; any other
            // mode name writes one page per part.
            String mode = outputMode != null && !outputMode.isBlank() ? outputMode : "single";
            if ("single".equals(mode)) {
                String outputName = createOutputName(outDir, baseName, "_extracted", ".pdf");
                File outputFile = new File(outDir, outputName);
                writeSelectedPdf(tempPdf, outputFile, selectedPages);
                result.setOutputName(outputName);
                result.setOutputPath(outputFile.getAbsolutePath());
                result.setFileSize(outputFile.length());
            } else {
                // The timestamped working directory keeps part files apart from other files in the
                // output directory until they are zipped.
                workingDir = new File(outDir, baseName + "_extracted_pages_work_" + System.currentTimeMillis());
                Files.createDirectories(workingDir.toPath());
                List<File> outputs = new ArrayList<>();
                // Example: selected [2,3,5,8,9] with group size 2 gives part 1 = [2,3], part 2 =
                // [5,8] and part 3 = [9]. A pagesPerGroup of 0 or less is treated as 1.
                int groupSize = "group".equals(mode) ? Math.max(1, pagesPerGroup) : 1;
                int start = 0;
                int part = 1;
                while (start < selectedPages.size()) {
                    int end = Math.min(start + groupSize, selectedPages.size());
                    // subList is a view of selectedPages; writeSelectedPdf only reads it.
                    List<Integer> group = selectedPages.subList(start, end);
                    File pageFile = new File(workingDir, baseName + "_pages_" + part + ".pdf");
                    writeSelectedPdf(tempPdf, pageFile, group);
                    outputs.add(pageFile);
                    start += groupSize;
                    part++;
                }

                String outputName = createOutputName(outDir, baseName, "_extracted_pages", ".zip");
                File zipFile = new File(outDir, outputName);
                zipFiles(outputs, zipFile);
                result.setOutputName(outputName);
                result.setOutputPath(zipFile.getAbsolutePath());
                result.setFileSize(zipFile.length());
            }

            result.setProcessedPages(selectedPages.size());
            result.setSuccess(true);
            return result;
        } catch (Exception e) {
            log.error("Extract pages to PDF failed", e);
            // A null or blank exception message is replaced by a generic text, so a caught failure
            // always carries a message.
            result.setErrorMessage(e.getMessage() != null && !e.getMessage().isBlank()
                    ? e.getMessage() : "Extract pages failed");
            return result;
        } finally {
            // Cleanup runs on success, on failure and on early returns alike. The working
            // directory holds only the flat part files created above, so deleting its direct
            // children empties it before it is removed.
            if (tempPdf != null) {
                tempPdf.delete();
            }
            if (workingDir != null && workingDir.exists()) {
                File[] files = workingDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
                workingDir.delete();
            }
        }
    }

    /**
     * DOCX branch of extraction, working on the DOM of word/document.xml. Logical pages come from
     * collectLogicalDocxPageNodes, and each output is a copy of the input package in which
     * writeSelectedDocx rewrites only document.xml. Modes and grouping behave as in
     * extractPagesToPdf, and failures become errorMessage.
     */
    private PageResult extractPagesToDocx(File inputFile, String pageRange, String outputMode,
                                          int pagesPerGroup, String outDir, String baseName) {
        PageResult result = new PageResult();
        result.setSuccess(false);
        File workingDir = null;
        try {
            Document sourceDocument = readDocxXml(inputFile, DOCX_DOCUMENT_XML);
            Element sourceBody = getRequiredFirstElement(sourceDocument, W_NS, "body");
            List<List<Node>> logicalPages = collectLogicalDocxPageNodes(sourceBody);
            // Page numbers are checked against the logical page count, which can differ from the
            // number of pages a renderer would show.
            List<Integer> selectedPages = parseSelectedPages(pageRange, logicalPages.size());
            if (selectedPages.isEmpty()) {
                result.setErrorMessage("Page range is invalid or outside the document");
                return result;
            }

            String mode = outputMode != null && !outputMode.isBlank() ? outputMode : "single";
            if ("single".equals(mode)) {
                String outputName = createOutputName(outDir, baseName, "_extracted", ".docx");
                File outputFile = new File(outDir, outputName);
                // In single mode, the parsed source document is also the output document.
                // writeSelectedDocx clears its body but copies nodes with importNode, so the node
                // lists in logicalPages keep their original content.
                writeSelectedDocx(inputFile, outputFile, selectedPages, logicalPages, sourceDocument, sourceBody);
                result.setOutputName(outputName);
                result.setOutputPath(outputFile.getAbsolutePath());
                result.setFileSize(outputFile.length());
            } else {
                workingDir = new File(outDir, baseName + "_extracted_pages_work_" + System.currentTimeMillis());
                Files.createDirectories(workingDir.toPath());
                List<File> outputs = new ArrayList<>();
                int groupSize = "group".equals(mode) ? Math.max(1, pagesPerGroup) : 1;
                int start = 0;
                int part = 1;
                while (start < selectedPages.size()) {
                    int end = Math.min(start + groupSize, selectedPages.size());
                    List<Integer> group = selectedPages.subList(start, end);
                    String partName = baseName + "_pages_" + part + ".docx";
                    File pageFile = new File(workingDir, partName);
                    // Each part re-reads document.xml because writeSelectedDocx empties and
                    // refills the body of the document it is given. The page nodes still come from
                    // sourceDocument and are imported into the fresh copy.
                    Document partDocument = readDocxXml(inputFile, DOCX_DOCUMENT_XML);
                    Element partBody = getRequiredFirstElement(partDocument, W_NS, "body");
                    writeSelectedDocx(inputFile, pageFile, group, logicalPages, partDocument, partBody);
                    outputs.add(pageFile);
                    start += groupSize;
                    part++;
                }
                String outputName = createOutputName(outDir, baseName, "_extracted_pages", ".zip");
                File zipFile = new File(outDir, outputName);
                zipFiles(outputs, zipFile);
                result.setOutputName(outputName);
                result.setOutputPath(zipFile.getAbsolutePath());
                result.setFileSize(zipFile.length());
            }

            result.setProcessedPages(selectedPages.size());
            result.setSuccess(true);
            return result;
        } catch (Exception e) {
            log.error("Extract pages to DOCX failed", e);
            result.setErrorMessage(e.getMessage() != null && !e.getMessage().isBlank()
                    ? e.getMessage() : "Extract pages failed");
            return result;
        } finally {
            if (workingDir != null && workingDir.exists()) {
                File[] files = workingDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
                workingDir.delete();
            }
        }
    }

    /**
     * Rebuilds outputBody from the chosen pages in the given order, then writes outputFile as a
     * copy of sourceDocxFile whose document.xml is the serialized outputDocument. Pages other than
     * the last end with a page break, and a break paragraph is added when they have none. The last
     * page loses its page breaks and rendered-break markers so no empty page follows it. The body
     * always ends with a body-level sectPr when one can be found.
     */
    private void writeSelectedDocx(File sourceDocxFile, File outputFile, List<Integer> selectedPages,
                                   List<List<Node>> logicalPages, Document outputDocument, Element outputBody) throws Exception {
        // The body-level sectPr is captured before clearChildren detaches it; the detached element
        // is imported again later as the fallback final section.
        Element sourceSectPr = getDirectChildElement(outputBody, W_NS, "sectPr");
        clearChildren(outputBody);
        Element finalSectPr = null;

        for (int i = 0; i < selectedPages.size(); i++) {
            int pageIndex = selectedPages.get(i) - 1;
            // Out-of-range numbers are skipped; callers pass numbers already filtered by
            // parseSelectedPages.
            if (pageIndex < 0 || pageIndex >= logicalPages.size()) {
                continue;
            }
            List<Node> pageNodes = logicalPages.get(pageIndex);
            List<Node> importedNodes = new ArrayList<>();
            for (Node node : pageNodes) {
                importedNodes.add(outputDocument.importNode(node, true));
            }

            // Example: when selecting pages 2 and 5 of 5, page 5 is treated as last. A trailing
            // paragraph-level sectPr on it is moved out to become the body's final sectPr. If it
            // has none, then because it is the document's last page, the original body sectPr is
            // used instead.
            if (i == selectedPages.size() - 1) {
                removeHardPageBreakMarkers(importedNodes);
                finalSectPr = detachTrailingSectionProperties(importedNodes);
                if (finalSectPr == null && pageIndex == logicalPages.size() - 1 && sourceSectPr != null) {
                    finalSectPr = (Element) outputDocument.importNode(sourceSectPr, true);
                }
            } else if (!containsHardPageBoundary(importedNodes)) {
                importedNodes.add(createPageBreakParagraph(outputDocument));
            }

            for (Node node : importedNodes) {
                outputBody.appendChild(node);
            }
        }

        // Trailing paragraphs without visible content, including those left empty once their
        // breaks were removed, are trimmed before the final sectPr is appended.
        removeTrailingBlankParagraphs(outputBody);
        if (finalSectPr != null) {
            outputBody.appendChild(finalSectPr);
        } else if (sourceSectPr != null) {
            outputBody.appendChild(outputDocument.importNode(sourceSectPr, true));
        }

        writeDocxWithDocumentXml(sourceDocxFile, outputFile, serializeXml(outputDocument));
    }

    /**
     * Copies the given 1-based pages, in list order, from a freshly loaded source into a new PDF.
     * Both documents stay open in one try block until save, because imported pages may share
     * resources with the source.
     */
    private void writeSelectedPdf(File sourcePdf, File outputFile, List<Integer> pages) throws IOException {
        try (PDDocument source = Loader.loadPDF(sourcePdf);
             PDDocument output = new PDDocument()) {
            for (Integer page : pages) {
                output.importPage(source.getPage(page - 1));
            }
            output.save(outputFile);
        }
    }

    /**
     * Parses comma-separated numbers and a-b ranges, keeping only pages within 1..totalPages, and
     * returns them sorted without duplicates. For example, "5-3, 9, 3" with 6 pages gives [3,4,5],
     * and a reversed range counts as ascending. Non-numeric parts such as "x" or "-3" throw
     * NumberFormatException, which the extraction methods turn into an error result; null or blank
     * input gives an empty list.
     */
    private List<Integer> parseSelectedPages(String pageRange, int totalPages) {
        if (pageRange == null || pageRange.isBlank()) {
            return Collections.emptyList();
        }
        Set<Integer> pages = new TreeSet<>();
        for (String raw : pageRange.split(",")) {
            String part = raw.trim();
            if (part.isBlank()) {
                continue;
            }
            if (part.contains("-")) {
                String[] bounds = part.split("-", 2);
                int start = Integer.parseInt(bounds[0].trim());
                int end = Integer.parseInt(bounds[1].trim());
                for (int page = Math.min(start, end); page <= Math.max(start, end); page++) {
                    if (page >= 1 && page <= totalPages) {
                        pages.add(page);
                    }
                }
            } else {
                int page = Integer.parseInt(part);
                if (page >= 1 && page <= totalPages) {
                    pages.add(page);
                }
            }
        }
        return new ArrayList<>(pages);
    }

    /**
     * Writes each file as a top-level entry named by its file name alone and streams its bytes
     * with Files.copy. The callers number their part names, so entry names do not collide.
     */
    private void zipFiles(List<File> files, File zipFile) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File file : files) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                Files.copy(file.toPath(), zip);
                zip.closeEntry();
            }
        }
    }

    /**
     * 按映射规则替换页面
     */
    public PageResult replacePagesMapped(File inputFile, File sourceFile,
                                         String targetPagesExpr, String sourcePagesExpr,
                                         String configuredOutputDir) throws Exception {
        // Mapped replacement for two .doc/.docx files. Both expressions are parsed with
        // parseRangeString and paired by position in replacePagesInDocxMapped. A .doc input is
        // first converted to a temporary DOCX, which the finally block deletes. Any other file
        // type returns an error result, while parse or ZIP failures inside the DOCX work throw to
        // the caller.
        PageResult result = new PageResult();
        result.setSuccess(true);

        String outDir = configuredOutputDir != null && !configuredOutputDir.isBlank()
                ? configuredOutputDir : outputDir;
        Files.createDirectories(Path.of(outDir));

        // An empty expression defaults to page 1. Order and duplicates are kept: a target "3,1"
        // with source "5,6" puts source page 5 on target page 3 and source page 6 on target page
        // 1.
        List<Integer> targetPages = parseRangeString(targetPagesExpr);
        List<Integer> sourcePages = parseRangeString(sourcePagesExpr);
        if (targetPages.isEmpty()) targetPages.add(1);
        if (sourcePages.isEmpty()) sourcePages.add(1);

        if (isWordFile(inputFile) && isWordFile(sourceFile)) {
            String baseName = inputFile.getName().replaceAll("(?i)\\.(docx|doc)$", "");
            String outputName = createOutputName(outDir, baseName, "_mapped_replace", ".docx");
            String outputPath = outDir + File.separator + outputName;

            File targetDocxFile = inputFile;
            File sourceDocxFile = sourceFile;
            List<File> temporaryDocxFiles = new ArrayList<>();
            try {
                // Early returns inside this try still run the finally block, so a converted target
                // is deleted even when the source conversion then fails.
                if (!isDocxFile(inputFile)) {
                    String convertedTarget = convertToDocx(inputFile, outDir);
                    if (convertedTarget == null) {
                        result.setSuccess(false);
                        result.setErrorMessage("Target Word file could not be converted to DOCX");
                        return result;
                    }
                    targetDocxFile = new File(convertedTarget);
                    temporaryDocxFiles.add(targetDocxFile);
                }
                if (!isDocxFile(sourceFile)) {
                    String convertedSource = convertToDocx(sourceFile, outDir);
                    if (convertedSource == null) {
                        result.setSuccess(false);
                        result.setErrorMessage("Source Word file could not be converted to DOCX");
                        return result;
                    }
                    sourceDocxFile = new File(convertedSource);
                    temporaryDocxFiles.add(sourceDocxFile);
                }

                // Returns how many target pages were replaced.
                int replaced = replacePagesInDocxMapped(
                        targetDocxFile, sourceDocxFile, new File(outputPath), targetPages, sourcePages);
                File outputFile = new File(outputPath);
                // A zero-length output is treated as a failure, the same as a missing one.
                if (outputFile.exists() && outputFile.length() != 0) {
                    result.setOutputName(outputName);
                    result.setOutputPath(outputPath);
                    result.setFileSize(outputFile.length());
                    result.setProcessedPages(replaced);
                } else {
                    result.setSuccess(false);
                    result.setErrorMessage("Mapped Word page replacement did not generate an output file");
                }
            } finally {
                for (File tempFile : temporaryDocxFiles) {
                    if (tempFile != null && tempFile.exists()) {
                        tempFile.delete();
                    }
                }
            }
            return result;
        }

        result.setSuccess(false);
        result.setErrorMessage("Mapped page replacement requires Word target and source files");
        return result;
    }

    /**
     * Name-based check for .docx or .doc, ignoring case; null gives false.
     */
    private boolean isWordFile(File file) {
        if (file == null) {
            return false;
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        return name.endsWith(".docx") || name.endsWith(".doc");
    }

    /**
     * Splits both document.xml parts into logical pages and maps target indexes to source indexes.
     * It then copies the relationships used by the chosen source pages into the target's
     * relationships part under new IDs, and rebuilds the target body page by page. The package is
     * written from the target with new document.xml, relationships and content types, plus the
     * source parts those relationships point at. Empty page lists, or a map with no valid target
     * page, throw RuntimeException.
     */
    private int replacePagesInDocxMapped(File targetDocxFile, File sourceDocxFile, File outputFile,
                                         List<Integer> targetPages, List<Integer> sourcePages) throws Exception {
        Document targetDocument = readDocxXml(targetDocxFile, DOCX_DOCUMENT_XML);
        Document sourceDocument = readDocxXml(sourceDocxFile, DOCX_DOCUMENT_XML);
        Element targetBody = getRequiredFirstElement(targetDocument, W_NS, "body");
        Element sourceBody = getRequiredFirstElement(sourceDocument, W_NS, "body");

        List<List<Node>> targetLogicalPages = collectLogicalDocxPageNodes(targetBody);
        List<List<Node>> sourceLogicalPages = collectLogicalDocxPageNodes(sourceBody);
        if (targetLogicalPages.isEmpty()) {
            throw new RuntimeException("Target Word document has no replaceable pages");
        }
        if (sourceLogicalPages.isEmpty()) {
            throw new RuntimeException("Source Word document has no replaceable pages");
        }

        Map<Integer, Integer> pageMap = buildMappedPageIndex(targetPages, sourcePages,
                targetLogicalPages.size(), sourceLogicalPages.size());
        if (pageMap.isEmpty()) {
            throw new RuntimeException("Specified target pages are outside the Word document range");
        }

        // A target without a relationships part gets a new empty one so entries can still be
        // added. A source without one gives null, which makes mergeReferencedRelationships return
        // an empty map.
        Document targetRelationships = readDocxXmlOrNewRelationships(targetDocxFile);
        Document sourceRelationships = readDocxXmlOrNull(sourceDocxFile, DOCX_DOCUMENT_RELS_XML);
        Map<String, String> additionalEntries = new LinkedHashMap<>();
        // additionalEntries is filled as a side effect, mapping each new target entry name to the
        // source entry it copies.
        Map<String, String> relationshipIdMap = mergeReferencedRelationships(
                targetDocxFile, sourceRelationships, targetRelationships, sourceLogicalPages,
                pageMap.values(), additionalEntries);

        // The body-level sectPr is captured before the body is cleared and re-appended last, so
        // the target's final section keeps its settings.
        Element targetSectPr = getDirectChildElement(targetBody, W_NS, "sectPr");
        List<Node> rebuiltBodyNodes = new ArrayList<>();
        int replacedCount = 0;
        // Each target page is either kept whole or replaced whole. With the map {1→0, 3→0} on a
        // 5-page target, pages 2 and 4 both become source page 1 and the other pages stay.
        for (int pageIndex = 0; pageIndex < targetLogicalPages.size(); pageIndex++) {
            Integer sourcePageIndex = pageMap.get(pageIndex);
            if (sourcePageIndex == null) {
                for (Node node : targetLogicalPages.get(pageIndex)) {
                    rebuiltBodyNodes.add(targetDocument.importNode(node, true));
                }
                continue;
            }

            boolean isLastTargetPage = pageIndex == targetLogicalPages.size() - 1;
            List<Node> replacementNodes = new ArrayList<>();
            for (Node sourceNode : sourceLogicalPages.get(sourcePageIndex)) {
                // IDs are remapped on the imported copy, so the source nodes stay unchanged for
                // other target pages that map to the same source page.
                Node imported = targetDocument.importNode(sourceNode, true);
                remapRelationshipIds(imported, relationshipIdMap);
                replacementNodes.add(imported);
            }
            // The last target page loses its page breaks so the document does not end on an empty
            // page. Other replacements get a break paragraph when they carry no boundary, so the
            // next target page still starts on a new page.
            if (isLastTargetPage) {
                removeHardPageBreakMarkers(replacementNodes);
            } else if (!containsHardPageBoundary(replacementNodes)) {
                replacementNodes.add(createPageBreakParagraph(targetDocument));
            }
            rebuiltBodyNodes.addAll(replacementNodes);
            replacedCount++;
        }

        clearChildren(targetBody);
        for (Node node : rebuiltBodyNodes) {
            targetBody.appendChild(node);
        }
        if (targetSectPr != null) {
            targetBody.appendChild(targetDocument.importNode(targetSectPr, true));
        }

        writeDocxWithReplacements(targetDocxFile, sourceDocxFile, outputFile,
                serializeXml(targetDocument), serializeXml(targetRelationships), additionalEntries);
        log.info("Mapped replacement completed, replaced {} Word page(s)", replacedCount);
        return replacedCount;
    }

    /**
     * Pairs valid target pages with source pages by position and returns zero-based indexes. Once
     * the source list runs out, its last number is reused, and every source number is clamped into
     * 1..sourceTotal. Example: targets [2,4,9] and sources [3,7], with 5 pages on each side, give
     * target 2 → source 3 and target 4 → source 5 (7 clamped), while 9 is skipped and uses up no
     * source entry. A repeated target keeps the later pairing.
     */
    private Map<Integer, Integer> buildMappedPageIndex(List<Integer> targetPages, List<Integer> sourcePages,
                                                       int targetTotal, int sourceTotal) {
        Map<Integer, Integer> pageMap = new HashMap<>();
        int sourceMapIndex = 0;
        for (Integer targetPage : targetPages) {
            if (targetPage == null || targetPage < 1 || targetPage > targetTotal) {
                continue;
            }
            int requestedSourcePage = sourcePages.get(Math.min(sourceMapIndex, sourcePages.size() - 1));
            int sourcePage = Math.min(Math.max(requestedSourcePage, 1), sourceTotal);
            pageMap.put(targetPage - 1, sourcePage - 1);
            sourceMapIndex++;
        }
        return pageMap;
    }

    /**
     * DOM counterpart of collectLogicalDocxPages. It works over direct body children, leaving out
     * the body sectPr, and returns node lists instead of indexes. A node containing a page-type
     * break, or a section break whose type is not continuous, closes the page after itself. The
     * same 30-element chunk fallback applies when only one page is found.
     */
    private List<List<Node>> collectLogicalDocxPageNodes(Element body) {
        List<Node> bodyNodes = getBodyContentNodes(body);
        List<List<Node>> pages = new ArrayList<>();
        List<Node> currentPage = new ArrayList<>();
        for (Node node : bodyNodes) {
            // 渲染分页标记在硬分页符之前出现时，这一段开始新的一页
            if (Boolean.TRUE.equals(renderedPageBreakFirst(node)) && !currentPage.isEmpty()) {
                pages.add(currentPage);
                currentPage = new ArrayList<>();
            }
            currentPage.add(node);
            if (containsAnyPageBoundary(node)) {
                pages.add(currentPage);
                currentPage = new ArrayList<>();
            }
        }
        if (!currentPage.isEmpty()) {
            pages.add(currentPage);
        }

        // Example: 45 body nodes with no markers become pages of 30 and 15 nodes, each copied into
        // its own list.
        if (pages.size() == 1 && bodyNodes.size() > APPROX_PARAGRAPHS_PER_PAGE) {
            pages.clear();
            for (int start = 0; start < bodyNodes.size(); start += APPROX_PARAGRAPHS_PER_PAGE) {
                int end = Math.min(bodyNodes.size(), start + APPROX_PARAGRAPHS_PER_PAGE);
                pages.add(new ArrayList<>(bodyNodes.subList(start, end)));
            }
        }
        return pages;
    }

    /**
     * Keeps only element children, so whitespace text between paragraphs is never counted as
     * content, and skips the body-level sectPr, which each caller handles separately.
     */
    private List<Node> getBodyContentNodes(Element body) {
        List<Node> nodes = new ArrayList<>();
        NodeList children = body.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            if (W_NS.equals(child.getNamespaceURI()) && "sectPr".equals(child.getLocalName())) {
                continue;
            }
            nodes.add(child);
        }
        return nodes;
    }

    /**
     * A sectPr counts as a page boundary unless its w:type child has the val "continuous"; a
     * sectPr with no type child also counts. findSectionProperties returns one sectPr per node,
     * found by searching from the end, and only that one is judged.
     */
    private boolean containsAnyPageBoundary(Node node) {
        Element sectPr = findSectionProperties(node);
        Element type = sectPr == null ? null : getDirectChildElement(sectPr, W_NS, "type");
        return containsPageBreakTag(node)
                || (sectPr != null && !(type != null && "continuous".equals(getWordAttribute(type, "val"))));
    }

    /**
     * Stricter than containsAnyPageBoundary: any sectPr, continuous or not, counts, so no break
     * paragraph is added after a page that ends in a section break.
     */
    private boolean containsHardPageBoundary(List<Node> nodes) {
        for (Node node : nodes) {
            if (containsPageBreakTag(node) || containsSectionBoundary(node)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first search for a w:br element whose type is "page"; line and other break types do
     * not count.
     */
    private boolean containsPageBreakTag(Node node) {
        if (node.getNodeType() == Node.ELEMENT_NODE
                && W_NS.equals(node.getNamespaceURI())
                && "br".equals(node.getLocalName())
                && "page".equals(getWordAttribute((Element) node, "type"))) {
            return true;
        }
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (containsPageBreakTag(children.item(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns TRUE if a lastRenderedPageBreak comes before any page-type break in document order,
     * FALSE if a page-type break comes first, and null if the node contains neither. The null case
     * lets the recursion move on to the next child until a marker is found.
     */
    private Boolean renderedPageBreakFirst(Node node) {
        if (node.getNodeType() == Node.ELEMENT_NODE
                && W_NS.equals(node.getNamespaceURI())
                && "lastRenderedPageBreak".equals(node.getLocalName())) {
            return true;
        }
        if (node.getNodeType() == Node.ELEMENT_NODE && W_NS.equals(node.getNamespaceURI())
                && "br".equals(node.getLocalName()) && "page".equals(getWordAttribute((Element) node, "type"))) {
            return false;
        }
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Boolean first = renderedPageBreakFirst(children.item(i));
            if (first != null) {
                return first;
            }
        }
        return null;
    }

    /**
     * True if the node is, or contains at any depth, a w:sectPr.
     */
    private boolean containsSectionBoundary(Node node) {
        if (node.getNodeType() == Node.ELEMENT_NODE
                && W_NS.equals(node.getNamespaceURI())
                && "sectPr".equals(node.getLocalName())) {
            return true;
        }
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (containsSectionBoundary(children.item(i))) {
                return true;
            }
        }
        return false;
    }

    private void removeHardPageBreakMarkers(List<Node> nodes) {
        for (Node node : nodes) {
            removeHardPageBreakMarkers(node);
        }
    }

    /**
     * Removes every page-type w:br and every lastRenderedPageBreak below the node, never the node
     * itself. Children are visited backwards so each removal does not shift the positions still to
     * be visited.
     */
    private void removeHardPageBreakMarkers(Node node) {
        NodeList children = node.getChildNodes();
        for (int i = children.getLength() - 1; i >= 0; i--) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE
                    && W_NS.equals(child.getNamespaceURI())
                    && "br".equals(child.getLocalName())
                    && "page".equals(getWordAttribute((Element) child, "type"))) {
                node.removeChild(child);
            } else if (child.getNodeType() == Node.ELEMENT_NODE
                    && W_NS.equals(child.getNamespaceURI())
                    && "lastRenderedPageBreak".equals(child.getLocalName())) {
                node.removeChild(child);
            } else {
                removeHardPageBreakMarkers(child);
            }
        }
    }

    /**
     * Walks back from the last body child and stops at the first child that is not a blank
     * paragraph; a table, a sectPr or a text node stops the trim.
     */
    private void removeTrailingBlankParagraphs(Element body) {
        Node current = body.getLastChild();
        while (current != null) {
            // The previous sibling is read before the removal, because a detached node no longer
            // has sibling links.
            Node previous = current.getPreviousSibling();
            if (!isBlankWordParagraph(current)) {
                break;
            }
            body.removeChild(current);
            current = previous;
        }
    }

    /**
     * Scans the imported nodes from the end for a sectPr, detaches it from its parent and returns
     * it so it can become the body's final section. A node is checked for a sectPr before it is
     * checked for visible content. The scan gives up with null at the first node, going backwards,
     * that has visible content but no sectPr.
     */
    private Element detachTrailingSectionProperties(List<Node> nodes) {
        for (int i = nodes.size() - 1; i >= 0; i--) {
            Node node = nodes.get(i);
            Element sectPr = findSectionProperties(node);
            if (sectPr != null) {
                Node parent = sectPr.getParentNode();
                if (parent != null) {
                    parent.removeChild(sectPr);
                }
                return sectPr;
            }
            if (node.getNodeType() == Node.ELEMENT_NODE && containsVisibleParagraphContent(node)) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the node itself if it is a w:sectPr; otherwise searches its children from last to
     * first, depth-first, so the sectPr nearest the end of the subtree wins.
     */
    private Element findSectionProperties(Node node) {
        if (node.getNodeType() == Node.ELEMENT_NODE
                && W_NS.equals(node.getNamespaceURI())
                && "sectPr".equals(node.getLocalName())) {
            return (Element) node;
        }
        NodeList children = node.getChildNodes();
        for (int i = children.getLength() - 1; i >= 0; i--) {
            Element sectPr = findSectionProperties(children.item(i));
            if (sectPr != null) {
                return sectPr;
            }
        }
        return null;
    }

    /**
     * A blank paragraph is a w:p with no sectPr and no visible content; any other element, tables
     * included, is not blank.
     */
    private boolean isBlankWordParagraph(Node node) {
        if (node.getNodeType() != Node.ELEMENT_NODE
                || !W_NS.equals(node.getNamespaceURI())
                || !"p".equals(node.getLocalName())) {
            return false;
        }
        if (containsSectionBoundary(node)) {
            return false;
        }
        return !containsVisibleParagraphContent(node);
    }

    /**
     * Visible content means a w:t with non-blank text, or a drawing, pict, object, fldSimple,
     * instrText or tab element anywhere below the node. A paragraph with only spaces or only
     * breaks counts as blank.
     */
    private boolean containsVisibleParagraphContent(Node node) {
        if (node.getNodeType() == Node.ELEMENT_NODE
                && W_NS.equals(node.getNamespaceURI())) {
            String localName = node.getLocalName();
            if ("t".equals(localName) && node.getTextContent() != null
                    && !node.getTextContent().isBlank()) {
                return true;
            }
            if ("drawing".equals(localName) || "pict".equals(localName)
                    || "object".equals(localName) || "fldSimple".equals(localName)
                    || "instrText".equals(localName) || "tab".equals(localName)) {
                return true;
            }
        }
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (containsVisibleParagraphContent(children.item(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds <w:p><w:r><w:br w:type="page"/></w:r></w:p> with a namespaced attribute, which both
     * containsPageBreakTag and getWordAttribute recognise.
     */
    private Element createPageBreakParagraph(Document document) {
        Element paragraph = document.createElementNS(W_NS, "w:p");
        Element run = document.createElementNS(W_NS, "w:r");
        Element pageBreak = document.createElementNS(W_NS, "w:br");
        pageBreak.setAttributeNS(W_NS, "w:type", "page");
        run.appendChild(pageBreak);
        paragraph.appendChild(run);
        return paragraph;
    }

    /**
     * Reads a w: attribute by namespace first, then by the qualified name "w:" + localName for
     * attributes created without namespace information. getAttributeNS returns an empty string
     * rather than null when the attribute is absent, hence the blank test.
     */
    private String getWordAttribute(Element element, String localName) {
        String value = element.getAttributeNS(W_NS, localName);
        if (value == null || value.isBlank()) {
            value = element.getAttribute("w:" + localName);
        }
        return value;
    }

    /**
     * Copies into the target relationships part each relationship referenced by the mapped source
     * pages, gives it a fresh ID and returns the old-to-new ID pairs for remapRelationshipIds.
     * External relationships keep their Target as written. Internal ones get a part name inside
     * the target package, renamed if that name is taken, and are queued in additionalEntries for
     * copying. IDs used on the pages but absent from the source relationships are left unmapped.
     */
    private Map<String, String> mergeReferencedRelationships(File targetDocxFile, Document sourceRelationships,
                                                             Document targetRelationships,
                                                             List<List<Node>> sourceLogicalPages,
                                                             Collection<Integer> sourcePageIndexes,
                                                             Map<String, String> additionalEntries) throws Exception {
        if (sourceRelationships == null) {
            return Collections.emptyMap();
        }

        // LinkedHashSet keeps first-seen order, so new IDs are numbered in document order and each
        // ID is copied once even when several pages use it.
        Set<String> referencedIds = new LinkedHashSet<>();
        for (Integer sourcePageIndex : sourcePageIndexes) {
            if (sourcePageIndex == null || sourcePageIndex < 0 || sourcePageIndex >= sourceLogicalPages.size()) {
                continue;
            }
            for (Node node : sourceLogicalPages.get(sourcePageIndex)) {
                collectRelationshipIds(node, referencedIds);
            }
        }
        if (referencedIds.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, Element> sourceRelById = indexRelationshipsById(sourceRelationships);
        Set<String> usedTargetIds = new HashSet<>(indexRelationshipsById(targetRelationships).keySet());
        Set<String> targetEntries = listZipEntries(targetDocxFile);
        Element targetRelRoot = targetRelationships.getDocumentElement();
        Map<String, String> idMap = new HashMap<>();
        int nextRelNumber = 1;

        for (String oldId : referencedIds) {
            Element sourceRel = sourceRelById.get(oldId);
            if (sourceRel == null) {
                continue;
            }

            // Example: if the target already has rIdMapped1, the first copied relationship becomes
            // rIdMapped2. The counter only moves forward, so a number is never tried twice.
            String newId;
            do {
                newId = "rIdMapped" + nextRelNumber++;
            } while (usedTargetIds.contains(newId));
            usedTargetIds.add(newId);

            Element newRel = targetRelationships.createElementNS(PACKAGE_REL_NS, "Relationship");
            newRel.setAttribute("Id", newId);
            newRel.setAttribute("Type", sourceRel.getAttribute("Type"));
            String targetMode = sourceRel.getAttribute("TargetMode");
            String sourceTarget = sourceRel.getAttribute("Target");
            // A TargetMode attribute marks a Target that is not a package part, so it is copied as
            // written and no entry is queued.
            if (targetMode != null && !targetMode.isBlank()) {
                newRel.setAttribute("TargetMode", targetMode);
                newRel.setAttribute("Target", sourceTarget);
            } else {
                // Example: the source Target "media/image1.png" resolves to the entry
                // word/media/image1.png. If the target package already has that entry, the copy
                // becomes word/media/mapped_1_image1.png and the new relationship's Target becomes
                // media/mapped_1_image1.png.
                String sourceEntry = resolveDocumentPartEntry(sourceTarget);
                String targetEntry = sourceEntry;
                if (targetEntries.contains(targetEntry)) {
                    targetEntry = makeUniqueMappedEntryName(targetEntries, sourceEntry);
                }
                // Recording the chosen name in targetEntries makes a later collision, even between
                // two copied parts, move on to the next mapped_ number.
                targetEntries.add(targetEntry);
                additionalEntries.put(targetEntry, sourceEntry);
                newRel.setAttribute("Target", toDocumentRelativeTarget(targetEntry));
            }
            targetRelRoot.appendChild(newRel);
            idMap.put(oldId, newId);
        }
        return idMap;
    }

    /**
     * Collects the values of all attributes in the relationships namespace, such as r:id or
     * r:embed, on the node and its descendants; blank values are ignored.
     */
    private void collectRelationshipIds(Node node, Set<String> relationshipIds) {
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            NamedNodeMap attributes = node.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attr = attributes.item(i);
                if (R_NS.equals(attr.getNamespaceURI()) && attr.getNodeValue() != null && !attr.getNodeValue().isBlank()) {
                    relationshipIds.add(attr.getNodeValue());
                }
            }
        }
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            collectRelationshipIds(children.item(i), relationshipIds);
        }
    }

    /**
     * Rewrites relationships-namespace attribute values found in the map and leaves unknown IDs as
     * they are; an empty map returns at once without walking the tree.
     */
    private void remapRelationshipIds(Node node, Map<String, String> relationshipIdMap) {
        if (relationshipIdMap.isEmpty()) {
            return;
        }
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            NamedNodeMap attributes = node.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attr = attributes.item(i);
                if (R_NS.equals(attr.getNamespaceURI())) {
                    String mappedId = relationshipIdMap.get(attr.getNodeValue());
                    if (mappedId != null) {
                        attr.setNodeValue(mappedId);
                    }
                }
            }
        }
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            remapRelationshipIds(children.item(i), relationshipIdMap);
        }
    }

    /**
     * Maps each Id to its element for every element child of the root, skipping blank Ids; a null
     * document or root gives an empty map.
     */
    private Map<String, Element> indexRelationshipsById(Document relationships) {
        Map<String, Element> relationshipsById = new LinkedHashMap<>();
        if (relationships == null || relationships.getDocumentElement() == null) {
            return relationshipsById;
        }
        NodeList children = relationships.getDocumentElement().getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element rel = (Element) node;
                String id = rel.getAttribute("Id");
                if (id != null && !id.isBlank()) {
                    relationshipsById.put(id, rel);
                }
            }
        }
        return relationshipsById;
    }

    /**
     * Returns dir + "mapped_<n>_" + file name with the smallest n not yet in use: word/media/a.png
     * becomes word/media/mapped_1_a.png, or mapped_2_ if that name exists too.
     */
    private String makeUniqueMappedEntryName(Set<String> existingEntries, String sourceEntry) {
        int slash = sourceEntry.lastIndexOf('/');
        String dir = slash >= 0 ? sourceEntry.substring(0, slash + 1) : "";
        String fileName = slash >= 0 ? sourceEntry.substring(slash + 1) : sourceEntry;
        int index = 1;
        while (true) {
            String candidate = dir + "mapped_" + index + "_" + fileName;
            if (!existingEntries.contains(candidate)) {
                return candidate;
            }
            index++;
        }
    }

    /**
     * Turns a relationship Target into a ZIP entry name. Backslashes become slashes, leading "./"
     * is dropped, "/x" becomes "x", a name already starting with word/ is kept, and any other name
     * is placed under word/. For example, "./media/a.png" gives word/media/a.png, and null gives
     * "word/".
     */
    private String resolveDocumentPartEntry(String relationshipTarget) {
        String target = relationshipTarget == null ? "" : relationshipTarget.replace('\\', '/');
        while (target.startsWith("./")) {
            target = target.substring(2);
        }
        if (target.startsWith("/")) {
            return target.substring(1);
        }
        if (target.startsWith("word/")) {
            return target;
        }
        return "word/" + target;
    }

    /**
     * Reverses resolveDocumentPartEntry for names under word/, giving a Target relative to
     * document.xml; other names are returned unchanged.
     */
    private String toDocumentRelativeTarget(String entryName) {
        return entryName != null && entryName.startsWith("word/")
                ? entryName.substring("word/".length())
                : entryName;
    }

    /**
     * Returns every entry name, directory entries included.
     */
    private Set<String> listZipEntries(File zipFile) throws IOException {
        Set<String> entries = new HashSet<>();
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> zipEntries = zip.entries();
            while (zipEntries.hasMoreElements()) {
                entries.add(zipEntries.nextElement().getName());
            }
        }
        return entries;
    }

    /**
     * Writes the output package. Each target entry is copied in order, except that document.xml,
     * its relationships part and [Content_Types].xml are replaced with the given or rebuilt bytes.
     * A relationships part is then added if the target had none, and finally each queued source
     * part is written under its new name. Queued source entries that are missing or are
     * directories are skipped.
     */
    private void writeDocxWithReplacements(File targetDocxFile, File sourceDocxFile, File outputFile,
                                           byte[] documentXml, byte[] relationshipXml,
                                           Map<String, String> additionalEntries) throws Exception {
        Set<String> writtenEntries = new HashSet<>();
        try (ZipFile targetZip = new ZipFile(targetDocxFile);
             ZipFile sourceZip = new ZipFile(sourceDocxFile);
             ZipOutputStream output = new ZipOutputStream(new FileOutputStream(outputFile))) {
            Enumeration<? extends ZipEntry> entries = targetZip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                // Check that keeps a name queued for a copied part from being written twice, which
                // ZipOutputStream would reject.
                if (additionalEntries.containsKey(entryName)) {
                    continue;
                }
                output.putNextEntry(new ZipEntry(entryName));
                if (DOCX_DOCUMENT_XML.equals(entryName)) {
                    output.write(documentXml);
                } else if (DOCX_DOCUMENT_RELS_XML.equals(entryName)) {
                    output.write(relationshipXml);
                } else if (CONTENT_TYPES_XML.equals(entryName)) {
                    output.write(registerCopiedContentTypes(targetDocxFile, sourceDocxFile, additionalEntries));
                } else if (!entry.isDirectory()) {
                    try (InputStream input = targetZip.getInputStream(entry)) {
                        input.transferTo(output);
                    }
                }
                output.closeEntry();
                writtenEntries.add(entryName);
            }

            // The rebuilt document.xml refers to the new IDs, so a target without a relationships
            // part must still get one.
            if (!writtenEntries.contains(DOCX_DOCUMENT_RELS_XML)) {
                output.putNextEntry(new ZipEntry(DOCX_DOCUMENT_RELS_XML));
                output.write(relationshipXml);
                output.closeEntry();
            }

            // Copied parts are written last, read from the source package, under the names chosen
            // in mergeReferencedRelationships.
            for (Map.Entry<String, String> additionalEntry : additionalEntries.entrySet()) {
                ZipEntry sourceEntry = sourceZip.getEntry(additionalEntry.getValue());
                if (sourceEntry == null || sourceEntry.isDirectory()) {
                    continue;
                }
                output.putNextEntry(new ZipEntry(additionalEntry.getKey()));
                try (InputStream input = sourceZip.getInputStream(sourceEntry)) {
                    input.transferTo(output);
                }
                output.closeEntry();
            }
        }
    }

    /**
     * 为从源文档复制来的部件（如图片）登记内容类型：源文档对该部件有 Override 时照搬，
     * 否则在目标缺少该扩展名时照搬源文档的 Default
     */
    private byte[] registerCopiedContentTypes(File targetDocxFile, File sourceDocxFile,
                                              Map<String, String> additionalEntries) throws Exception {
        // Works on fresh parses of both [Content_Types].xml parts and returns the target's with
        // entries added; if either package lacks that part, readDocxXml throws. Example: copying
        // word/media/mapped_1_a.png from a source that only has a png Default adds a png Default
        // to the target when the target lacks one, and adds nothing when it already has one.
        Document targetTypes = readDocxXml(targetDocxFile, CONTENT_TYPES_XML);
        Document sourceTypes = readDocxXml(sourceDocxFile, CONTENT_TYPES_XML);
        Element root = targetTypes.getDocumentElement();
        for (Map.Entry<String, String> copied : additionalEntries.entrySet()) {
            String targetPart = "/" + copied.getKey();
            // The extension is the text after the last dot, lower-cased; a name with no dot yields
            // the whole name.
            String extension = copied.getKey().substring(copied.getKey().lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            Element sourceOverride = findContentType(sourceTypes, "Override", "PartName", "/" + copied.getValue());
            Element sourceDefault = findContentType(sourceTypes, "Default", "Extension", extension);
            Element added = null;
            if (sourceOverride != null && findContentType(targetTypes, "Override", "PartName", targetPart) == null) {
                added = targetTypes.createElementNS(CONTENT_TYPES_NS, "Override");
                added.setAttribute("PartName", targetPart);
                added.setAttribute("ContentType", sourceOverride.getAttribute("ContentType"));
            } else if (sourceOverride == null && sourceDefault != null
                    && findContentType(targetTypes, "Default", "Extension", extension) == null) {
                added = targetTypes.createElementNS(CONTENT_TYPES_NS, "Default");
                added.setAttribute("Extension", extension);
                added.setAttribute("ContentType", sourceDefault.getAttribute("ContentType"));
            }
            if (added != null) {
                root.appendChild(added);
            }
        }
        return serializeXml(targetTypes);
    }

    /**
     * Returns the first element with the given local name in the content-types namespace whose
     * attribute matches value ignoring case, or null if there is none.
     */
    private Element findContentType(Document types, String localName, String attribute, String value) {
        NodeList nodes = types.getElementsByTagNameNS(CONTENT_TYPES_NS, localName);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            if (value.equalsIgnoreCase(element.getAttribute(attribute))) {
                return element;
            }
        }
        return null;
    }

    /**
     * Copies each entry of the source package into a new ZIP in order, substituting documentXml
     * for word/document.xml. Only entry names are carried over to the new entries.
     */
    private void writeDocxWithDocumentXml(File sourceDocxFile, File outputFile, byte[] documentXml) throws IOException {
        try (ZipFile sourceZip = new ZipFile(sourceDocxFile);
             ZipOutputStream output = new ZipOutputStream(new FileOutputStream(outputFile))) {
            Enumeration<? extends ZipEntry> entries = sourceZip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                output.putNextEntry(new ZipEntry(entry.getName()));
                if (DOCX_DOCUMENT_XML.equals(entry.getName())) {
                    output.write(documentXml);
                } else if (!entry.isDirectory()) {
                    try (InputStream input = sourceZip.getInputStream(entry)) {
                        input.transferTo(output);
                    }
                }
                output.closeEntry();
            }
        }
    }

    /**
     * Same as readDocxXmlOrNull, except that a missing entry raises FileNotFoundException naming
     * it.
     */
    private Document readDocxXml(File docxFile, String entryName) throws Exception {
        Document document = readDocxXmlOrNull(docxFile, entryName);
        if (document == null) {
            throw new FileNotFoundException("Missing DOCX entry: " + entryName);
        }
        return document;
    }

    /**
     * Opens the ZIP, parses one entry into a namespace-aware DOM and closes the file again, so
     * each call reopens the package. Returns null only when the entry is absent.
     */
    private Document readDocxXmlOrNull(File docxFile, String entryName) throws Exception {
        try (ZipFile zip = new ZipFile(docxFile)) {
            ZipEntry entry = zip.getEntry(entryName);
            if (entry == null) {
                return null;
            }
            try (InputStream input = zip.getInputStream(entry)) {
                return newSecureDocumentBuilderFactory().newDocumentBuilder().parse(input);
            }
        }
    }

    /**
     * Returns the package's relationships part, or a new document holding only an empty
     * Relationships root in the package-relationships namespace.
     */
    private Document readDocxXmlOrNewRelationships(File docxFile) throws Exception {
        Document relationships = readDocxXmlOrNull(docxFile, DOCX_DOCUMENT_RELS_XML);
        if (relationships != null) {
            return relationships;
        }
        Document document = newSecureDocumentBuilderFactory().newDocumentBuilder().newDocument();
        Element root = document.createElementNS(PACKAGE_REL_NS, "Relationships");
        document.appendChild(root);
        return document;
    }

    /**
     * Namespace awareness is required because every lookup compares getNamespaceURI and
     * getLocalName, which are null on a non-aware parse. FEATURE_SECURE_PROCESSING is enabled, and
     * DOCTYPE declarations are rejected where the parser supports that feature; if it does not,
     * the failure is only logged.
     */
    private DocumentBuilderFactory newSecureDocumentBuilderFactory() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (Exception e) {
            log.debug("DOCTYPE protection feature unavailable: {}", e.getMessage());
        }
        return factory;
    }

    /**
     * Returns the first matching element anywhere in the document, in document order; it is used
     * to find w:body. Throws IllegalArgumentException when there is none.
     */
    private Element getRequiredFirstElement(Document document, String namespace, String localName) {
        NodeList nodes = document.getElementsByTagNameNS(namespace, localName);
        if (nodes.getLength() == 0 || nodes.item(0).getNodeType() != Node.ELEMENT_NODE) {
            throw new IllegalArgumentException("Missing XML element: " + localName);
        }
        return (Element) nodes.item(0);
    }

    /**
     * Searches direct children only, so a sectPr inside a paragraph's pPr is not found when
     * searching under w:body.
     */
    private Element getDirectChildElement(Element parent, String namespace, String localName) {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE
                    && namespace.equals(child.getNamespaceURI())
                    && localName.equals(child.getLocalName())) {
                return (Element) child;
            }
        }
        return null;
    }

    /**
     * Detaches the children one by one; the detached nodes remain usable and can still be imported
     * elsewhere.
     */
    private void clearChildren(Node node) {
        while (node.hasChildNodes()) {
            node.removeChild(node.getFirstChild());
        }
    }

    /**
     * Serializes the whole DOM as UTF-8 with an XML declaration. No indentation is requested, so
     * whitespace stays as parsed.
     */
    private byte[] serializeXml(Document document) throws Exception {
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        transformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            transformer.transform(new DOMSource(document), new StreamResult(output));
            return output.toByteArray();
        }
    }

    /**
     * 页面配置 - 插入空白页/模板页配置
     */
    @Data
    public static class InsertPageConfig {
        /**
         * Input for insertPages. insertPosition is read in single mode, and targetPage for
         * before/after. pageSource picks blank pages, a template page or paragraphs from
         * sourceFile, filtered by sourcePageSelection with specificPages or pageRange. insertMode
         * "interval" repeats the insertion after every insertInterval estimated pages.
         */
        private String insertPosition = "beginning"; // beginning, end, before, after
        private int targetPage = 1; // 目标页码 (用于 before/after)
        private String pageSource = "blank"; // blank, file, template
        private String sourceFile; // 源文件路径（用于插入已有页面）
        private String sourcePageSelection = "all"; // all, specific, range
        private String specificPages; // 指定页码，如 1,3,5
        private String pageRange; // 页码范围，如 2-5
        private int blankPageCount = 1; // 空白页数量
        private String pageSize = "A4"; // 页面大小
        private String pageOrientation = "portrait"; // portrait, landscape
        // 模板页配置
        private String templateType = "blank"; // blank, title, toc, cover, custom
        private String templateContent; // 自定义模板内容
        private String templateStyle = "simple"; // 模板样式
        private String templateColor = "#409EFF";
        // 间隔插入配置
        private String insertMode = "single"; // single, interval
        private int insertInterval = 5; // 间隔页数
        private String outputDir;
    }

    /**
     * 计算实际插入的页数
     */
    private int calculateTotalInsertedPages(InsertPageConfig config, int totalPages) {
        // Estimates the inserted page count from the configuration alone, for reporting. Interval
        // mode inserts ceil(totalPages/interval) times, counting one page per insertion for file
        // or template sources and blankPageCount pages for blank ones. Single mode counts 1 for
        // file and template and blankPageCount otherwise. Example: 12 pages, interval 5 and 2
        // blank pages give (12+4)/5 = 3 insertions, reported as 6.
        if ("interval".equals(config.getInsertMode())) {
            int interval = config.getInsertInterval() > 0 ? config.getInsertInterval() : 5;
            int insertCount = Math.max(1, (totalPages + interval - 1) / interval);
            if ("file".equals(config.getPageSource()) || "template".equals(config.getPageSource())) {
                return insertCount;
            }
            return insertCount * (config.getBlankPageCount() > 0 ? config.getBlankPageCount() : 1);
        } else {
            if ("file".equals(config.getPageSource())) {
                return 1;
            } else if ("template".equals(config.getPageSource())) {
                return 1;
            } else {
                return config.getBlankPageCount() > 0 ? config.getBlankPageCount() : 1;
            }
        }
    }

    /**
     * Loads the DOCX with POI, inserts pages in interval or single mode and saves
     * <base>_inserted.docx. The page count used for positions comes from PageCounter.getPageCount,
     * raised to at least 1. Exceptions from loading, from inserting a file's pages or from saving
     * reach the caller; the blank-page helpers catch their own failures and append at the end
     * instead.
     */
    public PageResult insertPages(File inputFile, InsertPageConfig config) throws Exception {
        PageResult result = new PageResult();
        result.setSuccess(true);
        int estimatedTotalPages = Math.max(1, PageCounter.getPageCount(inputFile));

        String outDir = config.getOutputDir() != null ? config.getOutputDir() : outputDir;
        Files.createDirectories(Path.of(outDir));

        // The output is always named .docx, whatever the input extension.
        String baseName = inputFile.getName().replaceAll("\\.(docx|doc)$", "");
        String outputName = createOutputName(outDir, baseName, "_inserted", ".docx");
        String outputPath = outDir + File.separator + outputName;

        log.info("插入页面配置: position={}, pageSource={}, blankCount={}, insertMode={}, interval={}",
            config.getInsertPosition(), config.getPageSource(), config.getBlankPageCount(),
            config.getInsertMode(), config.getInsertInterval());

        // All edits happen on this in-memory document, and nothing is written unless every
        // insertion step returns normally.
        try (XWPFDocument document = new XWPFDocument(new FileInputStream(inputFile))) {

            if ("interval".equals(config.getInsertMode())) {
                insertPagesWithInterval(document, config, estimatedTotalPages);
            } else {
                insertPagesSingle(document, config, estimatedTotalPages);
            }

            try (FileOutputStream fos = new FileOutputStream(outputPath)) {
                document.write(fos);
            }
        }

        File outputFile = new File(outputPath);
        if (outputFile.exists()) {
            result.setOutputName(outputName);
            result.setOutputPath(outputPath);
            result.setFileSize(outputFile.length());
            // processedPages is computed from the configuration, not counted in the saved
            // document.
            int totalInserted = calculateTotalInsertedPages(config, estimatedTotalPages);
            result.setProcessedPages(totalInserted);
            log.info("页面插入完成: {}, 文件大小: {} bytes, 插入页数: {}", outputName, outputFile.length(), totalInserted);
        } else {
            result.setSuccess(false);
            result.setErrorMessage("输出文件生成失败");
        }

        return result;
    }

    /**
     * 单次插入
     */
    private void insertPagesSingle(XWPFDocument document, InsertPageConfig config, int totalPages) throws Exception {
        // The file source is used only when sourceFile is non-null; otherwise the request falls
        // through to blank pages. Blank pages use blankPageCount, with at least 1.
        String position = config.getInsertPosition();
        int targetPage = config.getTargetPage();

        if ("file".equals(config.getPageSource()) && config.getSourceFile() != null) {
            insertPagesFromFile(document, config.getSourceFile(), position, targetPage, config);
        } else if ("template".equals(config.getPageSource())) {
            insertTemplatePages(document, position, targetPage, config);
        } else {
            int count = config.getBlankPageCount() > 0 ? config.getBlankPageCount() : 1;
            insertBlankPagesAtPosition(document, count, position, targetPage, config);
        }
    }

    /**
     * 间隔插入
     */
    private void insertPagesWithInterval(XWPFDocument document, InsertPageConfig config, int totalPages) throws Exception {
        // A non-positive interval falls back to 5. The positions come from the PageCounter
        // estimate, while each insertion is placed by the logical DOCX pages.
        int interval = config.getInsertInterval() > 0 ? config.getInsertInterval() : 5;

        log.info("间隔插入模式，间隔 {} 页", interval);

        // 计算重复次数
        int insertCount = Math.max(1, (totalPages + interval - 1) / interval);

        // 从最后一个位置往前插入，前面的插入不会移动后面的目标页
        for (int i = insertCount - 1; i >= 0; i--) {
            // Example: 12 estimated pages with interval 5 give insertCount 3 and targets 12, 10
            // and 5, in that order. The last target is capped at the page count, so 15 becomes 12.
            int targetPage = Math.min(totalPages, (i + 1) * interval);

            if ("file".equals(config.getPageSource()) && config.getSourceFile() != null) {
                insertPagesFromFile(document, config.getSourceFile(), "after", targetPage, config);
            } else if ("template".equals(config.getPageSource())) {
                insertTemplatePages(document, "after", targetPage, config);
            } else {
                int count = config.getBlankPageCount() > 0 ? config.getBlankPageCount() : 1;
                insertBlankPagesAtPosition(document, count, "after", targetPage, config);
            }
        }
    }

    /**
     * 在指定位置插入空白页
     */
    private void insertBlankPagesAtPosition(XWPFDocument document, int count, String position, int targetPage, InsertPageConfig config) {
        // Any position name other than beginning, end, before or after inserts nothing.
        log.info("插入空白页 位置: {}, 目标页: {}, 数量: {}, 页面大小: {}, 方向: {}",
            position, targetPage, count, config.getPageSize(), config.getPageOrientation());

        if ("beginning".equals(position)) {
            insertBlankPagesAtBeginning(document, count, config);
        } else if ("end".equals(position)) {
            insertBlankPagesAtEnd(document, count, config);
        } else if ("before".equals(position) || "after".equals(position)) {
            insertBlankPagesAtEstimatedPosition(document, count, position, targetPage, config);
        }
    }

    /**
     * 在文档指定页附近插入空白页。DOCX 中无法精确估算分页，采用段落锚点做近似定位。
     */
    private void insertBlankPagesAtEstimatedPosition(XWPFDocument document, int count, String position,
                                                     int targetPage, InsertPageConfig config) {
        // Inserts count blank paragraphs at the anchor for the target page. The first one gets
        // section properties from setBlankPagesSection, so the blank pages can have their own
        // paper size. If the anchor cannot be created, or anything throws, the pages are appended
        // at the end instead.
        try {
            XWPFParagraph anchor = createAnchorParagraph(document, position, targetPage);
            if (anchor == null) {
                insertBlankPagesAtEnd(document, count, config);
                return;
            }

            for (int i = 0; i < count; i++) {
                // Each later paragraph is placed again through createAnchorParagraph on the
                // updated document and ends with a page break, so each one fills a page of its
                // own.
                XWPFParagraph pagePara = i == 0 ? anchor : createAnchorParagraph(document, position, targetPage);
                XWPFRun run = pagePara.createRun();
                run.setText(" ");
                if (i == 0) {
                    // 最先插入的段落是最后一个空白页
                    setBlankPagesSection(document, pagePara, config);
                } else {
                    run.addBreak(BreakType.PAGE);
                }
            }
            log.info("在指定页附近插入了 {} 个空白页", count);
        } catch (Exception e) {
            log.warn("在指定页附近插入空白页时发生异常，回退到末尾插入: {}", e.getMessage());
            insertBlankPagesAtEnd(document, count, config);
        }
    }

    /**
     * Inserts a new paragraph just before the first body element of targetPage ("before") or just
     * after its last element (any other position). breakBeforeInserted then adds a page break to
     * the preceding paragraph when needed. An empty paragraph list, a null insert or any exception
     * falls back to a paragraph appended at the end, so the result is never null.
     */
    private XWPFParagraph createAnchorParagraph(XWPFDocument document, String position, int targetPage) {
        try {
            List<XWPFParagraph> paragraphs = document.getParagraphs();
            if (paragraphs.isEmpty()) {
                return document.createParagraph();
            }

            // Example: for targetPage 2 with pages [[0,1],[2,3]], "after" inserts after body
            // element 3 and "before" inserts before element 2; the reference may be a table.
            int index = estimateParagraphIndex(document, targetPage, !"before".equals(position));
            IBodyElement ref = document.getBodyElements().get(index);
            XmlCursor cursor = ref instanceof XWPFTable table
                    ? table.getCTTbl().newCursor() : ((XWPFParagraph) ref).getCTP().newCursor();
            // before：光标停在参考段落起始处，新段落插在它前面
            if (!"before".equals(position)) {
                cursor.toEndToken();
                cursor.toNextToken();
            }
            XWPFParagraph paragraph = document.insertNewParagraph(cursor);
            cursor.dispose();
            if (paragraph == null) {
                return document.createParagraph();
            }
            breakBeforeInserted(document, paragraph);
            return paragraph;
        } catch (Exception e) {
            log.debug("估算插入位置失败: {}", e.getMessage());
            return document.createParagraph();
        }
    }

    /**
     * 目标页第一个（或最后一个）元素在 body 中的位置：按文档自身的分页符分页，没有分页符时按每页约30段估算
     */
    private int estimateParagraphIndex(XWPFDocument document, int targetPage, boolean lastOfPage) {
        // targetPage is clamped into 1..pageCount, so 0 means the first page and 99 the last of a
        // shorter document.
        List<List<Integer>> pages = collectLogicalDocxPages(document);
        List<Integer> page = pages.get(Math.min(Math.max(1, targetPage), pages.size()) - 1);
        return lastOfPage ? page.get(page.size() - 1) : page.get(0);
    }

    /**
     * 空白页自成一节：前一段落以原节属性结束（分节符代替它末尾的分页符），最后一个空白页以新的纸张大小结束，原有页面大小不变
     */
    private void setBlankPagesSection(XWPFDocument document, XWPFParagraph lastBlank, InsertPageConfig config) {
        // pos is where the last blank paragraph sits. original starts as the body-level sectPr,
        // created if missing. The downward scan keeps overwriting it, so it ends up as the sectPr
        // of the nearest paragraph after pos that has one, which is the section the blanks were
        // inserted into.
        List<IBodyElement> elements = document.getBodyElements();
        int pos = elements.indexOf(lastBlank);
        CTBody body = document.getDocument().getBody();
        CTSectPr original = body.isSetSectPr() ? body.getSectPr() : body.addNewSectPr();
        for (int j = elements.size() - 1; j > pos; j--) {
            if (elements.get(j) instanceof XWPFParagraph next && next.getCTP().isSetPPr()
                    && next.getCTP().getPPr().isSetSectPr()) {
                original = next.getCTP().getPPr().getSectPr();
            }
        }
        // Only a preceding paragraph without its own sectPr is changed. A page-type br that is the
        // last child of its last run, such as the one breakBeforeInserted adds, is removed,
        // because the section break it receives now starts the next page.
        if (pos > 0 && elements.get(pos - 1) instanceof XWPFParagraph previous
                && !(previous.getCTP().isSetPPr() && previous.getCTP().getPPr().isSetSectPr())) {
            if (!previous.getRuns().isEmpty()) {
                XmlCursor cursor = previous.getRuns().get(previous.getRuns().size() - 1).getCTR().newCursor();
                if (cursor.toLastChild() && cursor.getObject() instanceof CTBr br && br.getType() == STBrType.PAGE) {
                    cursor.removeXml();
                }
                cursor.dispose();
            }
            (previous.getCTP().isSetPPr() ? previous.getCTP().getPPr() : previous.getCTP().addNewPPr()).setSectPr(original);
        }
        // When elements follow, the last blank ends its own section and takes the new size.
        // Otherwise the blanks belong to the final section, whose body-level sectPr is resized.
        if (pos < elements.size() - 1) {
            lastBlank.getCTP().addNewPPr().setSectPr(original);
            setPageSize(document, lastBlank.getCTP().getPPr().getSectPr(), config.getPageSize(), config.getPageOrientation());
        } else {
            setPageSize(document, null, config.getPageSize(), config.getPageOrientation());
        }
    }

    /**
     * 插入段落之前的段落没有分页符（或分节符）时在其末尾补一个，插入的内容从新页开始
     */
    private void breakBeforeInserted(XWPFDocument document, XWPFParagraph inserted) {
        // Adds a page-break run to the body element just before the inserted paragraph, but only
        // when that element is a paragraph with neither a page break nor its own sectPr; a
        // preceding table, or no predecessor, is left as is.
        int pos = document.getPosOfParagraph(inserted);
        if (pos > 0 && document.getBodyElements().get(pos - 1) instanceof XWPFParagraph previous
                && !paragraphHasPageBreak(previous)
                && !(previous.getCTP().isSetPPr() && previous.getCTP().getPPr().isSetSectPr())) {
            previous.createRun().addBreak(BreakType.PAGE);
        }
    }

    /**
     * 在文档开头插入空白页
     */
    private void insertBlankPagesAtBeginning(XWPFDocument document, int count, InsertPageConfig config) {
        // Each pass inserts at the very start of the body, so the blanks end up stacked in
        // reverse. Count 3 gives two paragraphs ending in a page break, followed by the paragraph
        // made on the first pass, just before the original content. Any failure appends the whole
        // set at the end instead.
        try {
            // 使用XmlCursor在第一个位置插入
            for (int i = 0; i < count; i++) {
                XmlCursor cursor = document.getDocument().getBody().newCursor();
                cursor.toFirstChild();

                XWPFParagraph newPara = document.insertNewParagraph(cursor);
                XWPFRun run = newPara.createRun();
                run.setText(" ");

                if (i == 0) {
                    // 最先插入的段落是最后一个空白页：它以新的纸张大小结束第一节，原有页面大小不变
                    setBlankPagesSection(document, newPara, config);
                } else {
                    run.addBreak(BreakType.PAGE);
                }
                cursor.dispose();
            }
            log.info("在文档开头插入了 {} 个空白页", count);
        } catch (Exception e) {
            log.warn("在文档开头插入失败，改为末尾插入: {}", e.getMessage());
            // 回退到末尾插入
            insertBlankPagesAtEnd(document, count, config);
        }
    }

    /**
     * 在文档末尾插入空白页
     */
    private void insertBlankPagesAtEnd(XWPFDocument document, int count, InsertPageConfig config) {
        // 原有内容以自己的节属性结束（分节符即换页），空白页自成最后一节，设置纸张大小不改变原有页面
        if (!document.getParagraphs().isEmpty()) {
            // When the last paragraph already ends a section, a page-break run is added to it
            // instead of giving it the body's properties.
            XWPFParagraph lastPara = document.getParagraphs().get(document.getParagraphs().size() - 1);
            CTPPr pPr = lastPara.getCTP().isSetPPr() ? lastPara.getCTP().getPPr() : lastPara.getCTP().addNewPPr();
            CTBody body = document.getDocument().getBody();
            if (!pPr.isSetSectPr()) {
                pPr.setSectPr(body.isSetSectPr() ? body.getSectPr() : CTSectPr.Factory.newInstance());
            } else {
                XWPFRun run = lastPara.createRun();
                run.addBreak(BreakType.PAGE);
            }
        }

        // 添加空白页
        for (int i = 0; i < count; i++) {
            // Example: count 3 gives two blank paragraphs ending in a page break and a third
            // without one; the trailing paragraph added after the loop carries one more page
            // break.
            XWPFParagraph newPara = document.createParagraph();
            XWPFRun run = newPara.createRun();
            run.setText(" ");

            // 设置页面大小
            if (i == 0) {
                // Only the first pass resizes, because every blank here falls in the final
                // section, which the body-level sectPr governs.
                setPageSize(document, null, config.getPageSize(), config.getPageOrientation());
            }

            if (i < count - 1) {
                run.addBreak(BreakType.PAGE);
            }
        }

        // 末尾追加带分页符的段落
        XWPFParagraph tailPara = document.createParagraph();
        XWPFRun tailRun = tailPara.createRun();
        tailRun.addBreak(BreakType.PAGE);

        log.info("在文档末尾插入了 {} 个空白页", count);
    }


    /**
     * 设置页面大小
     */
    private void setPageSize(XWPFDocument document, CTSectPr sectPr, String pageSize, String orientation) {
        // Writes width and height into the pgSz of the given sectPr, or of the body-level one
        // (created if missing) when none is given; A4 landscape stores w=16838 and h=11906. Any
        // error, including a null page size, is logged and leaves the size unchanged.
        try {
            CTDocument1 ctDocument = document.getDocument();
            CTBody body = ctDocument.getBody();
            if (sectPr == null && body.getSectPr() == null) {
                body.addNewSectPr();
            }
            sectPr = sectPr != null ? sectPr : body.getSectPr();

            if (sectPr.getPgSz() == null) {
                sectPr.addNewPgSz();
            }

            CTPageSz pageSz = sectPr.getPgSz();

            // 设置纸张大小 (twips: 1 inch = 1440 twips)
            long width = getPageWidth(pageSize);
            long height = getPageHeight(pageSize);

            // 处理横向/纵向
            if ("landscape".equals(orientation)) {
                long temp = width;
                width = height;
                height = temp;
            }

            pageSz.setW(width);
            pageSz.setH(height);

            log.debug("设置页面大小: {} {}, 宽度: {}, 高度: {}", pageSize, orientation, width, height);
        } catch (Exception e) {
            log.warn("设置页面大小失败: {}", e.getMessage());
        }
    }

    /**
     * 插入模板页
     */
    private void insertTemplatePages(XWPFDocument document, String position, int targetPage, InsertPageConfig config) {
        // Creates one centered, bold, 24-point paragraph holding the template text. It goes at the
        // body start for "beginning" and at the page anchor for before/after; for any other
        // position it is appended after a page break added to the last paragraph. For the first
        // three positions the text is followed by a page break, and the color is stored without
        // its '#', so "#409EFF" becomes "409EFF".
        log.info("插入模板页 类型: {}, 样式: {}, 颜色: {}",
            config.getTemplateType(), config.getTemplateStyle(), config.getTemplateColor());

        // 添加分页符（如果目标位置不是开头）
        XWPFParagraph newPara;
        if ("beginning".equals(position)) {
            try {
                XmlCursor cursor = document.getDocument().getBody().newCursor();
                cursor.toFirstChild();
                newPara = document.insertNewParagraph(cursor);
                cursor.dispose();
            } catch (Exception e) {
                newPara = document.createParagraph();
            }
        } else if ("before".equals(position) || "after".equals(position)) {
            newPara = createAnchorParagraph(document, position, targetPage);
        } else {
            if (!document.getParagraphs().isEmpty() && !"beginning".equals(position)) {
                XWPFParagraph lastPara = document.getParagraphs().get(document.getParagraphs().size() - 1);
                XWPFRun lastRun = lastPara.createRun();
                lastRun.addBreak(BreakType.PAGE);
            }
            newPara = document.createParagraph();
        }
        if (newPara == null) {
            newPara = document.createParagraph();
        }
        newPara.setAlignment(ParagraphAlignment.CENTER);

        XWPFRun run = newPara.createRun();
        run.setFontSize(24);
        run.setBold(true);

        // 根据模板类型设置内容
        String content = getTemplateContent(config);
        run.setText(content);
        // 模板页之后的原有内容从新页开始
        if ("beginning".equals(position) || "before".equals(position) || "after".equals(position)) {
            run.addBreak(BreakType.PAGE);
        }

        // 设置颜色
        if (config.getTemplateColor() != null && !config.getTemplateColor().isEmpty()) {
            run.setColor(config.getTemplateColor().replace("#", ""));
        }

        log.info("模板页插入完成，内容: {}", content);
    }

    /**
     * 获取模板内容
     */
    private String getTemplateContent(InsertPageConfig config) {
        // A custom type with non-empty templateContent returns that text. title, toc and cover
        // return fixed labels, and anything else, including custom without content, returns the
        // generic label.
        String type = config.getTemplateType();
        String customContent = config.getTemplateContent();

        if ("custom".equals(type) && customContent != null && !customContent.isEmpty()) {
            return customContent;
        }

        if ("title".equals(type)) {
            return "标题页";
        } else if ("toc".equals(type)) {
            return "目录页";
        } else if ("cover".equals(type)) {
            return "封面页";
        }
        return "模板页";
    }

    /**
     * 从源文件插入页面
     */
    private void insertPagesFromFile(XWPFDocument targetDoc, String sourceFilePath, String position, int targetPage, InsertPageConfig config) throws Exception {
        // Copies paragraphs rather than whole pages from the source DOCX: only body paragraphs
        // chosen by selectParagraphs are copied, so source tables are not included. Each copy
        // keeps alignment, spacing, basic run formatting and the run content copied by
        // MergeProcessor.copyRunContent. A missing source file is logged and leaves the target
        // unchanged.
        File sourceFile = new File(sourceFilePath);
        if (!sourceFile.exists()) {
            log.warn("源文件不存在: {}", sourceFilePath);
            return;
        }

        log.info("从文件插入页面 位置: {}, 源文件: {}, 页面选择: {}",
            position, sourceFilePath, config.getSourcePageSelection());

        try (XWPFDocument sourceDoc = new XWPFDocument(new FileInputStream(sourceFile))) {
            // 获取要插入的段落
            List<XWPFParagraph> paragraphsToInsert = selectParagraphs(sourceDoc, config);

            log.info("选择了 {} 个段落进行插入", paragraphsToInsert.size());

            // 第一个复制的段落写入插入点段落，之后的依次插在前一个段落之后，保持在插入点连续、有序
            XWPFParagraph anchor = null;
            XWPFParagraph previousParagraph = null;
            // For positions other than "beginning", and only when the target has paragraphs, a
            // single anchor is prepared: a new last paragraph for "end", or the page anchor for
            // before/after. breakBeforeInserted makes the copied content start on a new page.
            if (!"beginning".equals(position) && !targetDoc.getParagraphs().isEmpty()) {
                anchor = "end".equals(position)
                        ? targetDoc.createParagraph() : createAnchorParagraph(targetDoc, position, targetPage);
                if (anchor != null) {
                    breakBeforeInserted(targetDoc, anchor);
                } else {
                    XWPFParagraph lastPara = targetDoc.getParagraphs().get(targetDoc.getParagraphs().size() - 1);
                    lastPara.setPageBreak(true);
                }
            }

            // 根据位置决定插入逻辑
            int paragraphsCopied = 0;
            XWPFParagraph lastBeginningInsertedParagraph = null;

            // 对于 beginning，需要反向遍历才能保持原顺序
            // 因为每次插入都是在最前面，所以后面的会先插到前面
            List<XWPFParagraph> orderedParagraphs = new ArrayList<>(paragraphsToInsert);
            if ("beginning".equals(position)) {
                Collections.reverse(orderedParagraphs);
            }

            // When the position is not "beginning", the first copy fills the anchor and each later
            // copy goes right after the previous one, keeping source order at the insertion point.
            // With no anchor, as in an empty target, the first copy is appended and the rest
            // follow it.
            for (XWPFParagraph sourcePara : orderedParagraphs) {
                XWPFParagraph newPara;

                if ("beginning".equals(position)) {
                    // 在文档开头插入
                    try {
                        XmlCursor cursor = targetDoc.getDocument().getBody().newCursor();
                        cursor.toFirstChild();
                        newPara = targetDoc.insertNewParagraph(cursor);
                        cursor.dispose();
                    } catch (Exception e) {
                        newPara = targetDoc.createParagraph();
                    }
                } else if (anchor != null && paragraphsCopied == 0) {
                    newPara = anchor;
                } else if (previousParagraph != null) {
                    newPara = insertParagraphAfter(targetDoc, previousParagraph);
                } else {
                    // 其余情况直接在末尾创建段落
                    newPara = targetDoc.createParagraph();
                }
                if (newPara == null) {
                    newPara = targetDoc.createParagraph();
                }
                previousParagraph = newPara;

                // 复制段落属性（简化，只复制基本属性）
                copyParagraphProperties(sourcePara, newPara);

                // 复制Run
                for (XWPFRun sourceRun : sourcePara.getRuns()) {
                    XWPFRun newRun = newPara.createRun();
                    copyRunProperties(sourceRun, newRun);
                    // 按原顺序复制文本和换行符、分页符，源文件的页保持分开
                    MergeProcessor.copyRunContent(sourceRun, newRun, false);
                }

                paragraphsCopied++;
                if ("beginning".equals(position) && paragraphsCopied == 1) {
                    lastBeginningInsertedParagraph = newPara;
                }
            }

            // Because the order was reversed, the paragraph recorded on the first pass is the
            // source's last one, and it must end with a page break so the original first page
            // starts fresh.
            if ("beginning".equals(position) && lastBeginningInsertedParagraph != null
                    && !paragraphHasPageBreak(lastBeginningInsertedParagraph)) {
                lastBeginningInsertedParagraph.createRun().addBreak(BreakType.PAGE);
            }
            // 其后还有目标文档内容时，复制的页以分页符结束，目标的下一页不接在最后一页上
            if (!"beginning".equals(position) && previousParagraph != null
                    && targetDoc.getPosOfParagraph(previousParagraph) < targetDoc.getBodyElements().size() - 1
                    && !paragraphHasPageBreak(previousParagraph)) {
                // Example: after inserting after page 2 of a 5-page target, page 3's content
                // follows the last copy, so a break is added unless the copy already has one. When
                // copying to the end nothing follows, and no break is added.
                previousParagraph.createRun().addBreak(BreakType.PAGE);
            }

            log.info("从源文件复制了 {} 个段落", paragraphsCopied);
        }
    }

    /**
     * 在指定段落之后插入新段落
     */
    private XWPFParagraph insertParagraphAfter(XWPFDocument document, XWPFParagraph previous) {
        // Moves a cursor past the end of previous and inserts the new paragraph there; if POI
        // cannot insert at that point, the paragraph is appended at the end instead.
        XmlCursor cursor = previous.getCTP().newCursor();
        cursor.toEndToken();
        cursor.toNextToken();
        XWPFParagraph paragraph = document.insertNewParagraph(cursor);
        cursor.dispose();
        return paragraph != null ? paragraph : document.createParagraph();
    }

    /**
     * Looks for the literal w:type="page" in each run's XML text.
     */
    private boolean paragraphHasPageBreak(XWPFParagraph paragraph) {
        return paragraph.getRuns().stream()
                .anyMatch(run -> run.getCTR().xmlText().contains("w:type=\"page\""));
    }

    /**
     * 根据配置选择段落
     */
    private List<XWPFParagraph> selectParagraphs(XWPFDocument sourceDoc, InsertPageConfig config) {
        // Returns a new list in every case. All paragraphs are returned for "all", for an unknown
        // or null selection, and when the selection's page text is null; otherwise only paragraphs
        // on the requested logical pages are returned. Paragraphs inside tables are not part of
        // getParagraphs and are never selected.
        String selection = config.getSourcePageSelection();
        List<XWPFParagraph> allParagraphs = sourceDoc.getParagraphs();

        if ("all".equals(selection)) {
            return new ArrayList<>(allParagraphs);
        } else if ("specific".equals(selection) && config.getSpecificPages() != null) {
            return selectSpecificParagraphs(allParagraphs, config.getSpecificPages());
        } else if ("range".equals(selection) && config.getPageRange() != null) {
            return selectRangeParagraphs(allParagraphs, config.getPageRange());
        }

        return new ArrayList<>(allParagraphs);
    }

    /**
     * 各段落所在的页码：按文档自身的分页符分页，没有分页符时按每页约30段估算
     */
    private Map<XWPFParagraph, Integer> logicalPageNumbers(List<XWPFParagraph> allParagraphs) {
        // Maps each body-level paragraph to its 1-based logical page from collectLogicalDocxPages
        // of the first paragraph's document, so all paragraphs must come from that one document.
        // Table elements have page numbers but are not added; an empty list gives an empty map.
        Map<XWPFParagraph, Integer> pageNumbers = new HashMap<>();
        if (allParagraphs.isEmpty()) {
            return pageNumbers;
        }
        XWPFDocument document = allParagraphs.get(0).getDocument();
        List<List<Integer>> pages = collectLogicalDocxPages(document);
        for (int page = 0; page < pages.size(); page++) {
            for (int index : pages.get(page)) {
                if (document.getBodyElements().get(index) instanceof XWPFParagraph paragraph) {
                    pageNumbers.put(paragraph, page + 1);
                }
            }
        }
        return pageNumbers;
    }

    /**
     * 选择指定页码的段落
     */
    private List<XWPFParagraph> selectSpecificParagraphs(List<XWPFParagraph> allParagraphs, String specificPages) {
        // Example: "1, x, 3" selects the paragraphs on pages 1 and 3 and logs x as invalid. Source
        // order is kept whatever order the numbers were given in, and numbers past the last page
        // match nothing.
        List<XWPFParagraph> selected = new ArrayList<>();

        if (specificPages == null || specificPages.trim().isEmpty()) {
            return selected;
        }

        String[] pageStrs = specificPages.split(",");
        Set<Integer> pageSet = new HashSet<>();
        for (String pageStr : pageStrs) {
            try {
                int pageNum = Integer.parseInt(pageStr.trim());
                pageSet.add(pageNum);
            } catch (NumberFormatException e) {
                log.warn("无效的页码: {}", pageStr);
            }
        }

        Map<XWPFParagraph, Integer> pageNumbers = logicalPageNumbers(allParagraphs);
        for (XWPFParagraph paragraph : allParagraphs) {
            if (pageSet.contains(pageNumbers.get(paragraph))) {
                selected.add(paragraph);
            }
        }

        return selected;
    }

    /**
     * 选择页面范围的段落
     */
    private List<XWPFParagraph> selectRangeParagraphs(List<XWPFParagraph> allParagraphs, String pageRange) {
        // Accepts exactly one a-b pair, so "2-4" keeps the paragraphs on pages 2 to 4. A value
        // that does not split into two parts, such as "3" or "1-2-3", or one that fails to parse,
        // returns every paragraph, while a reversed range like "4-2" matches none.
        List<XWPFParagraph> selected = new ArrayList<>();

        if (pageRange == null || pageRange.trim().isEmpty()) {
            return selected;
        }

        String[] rangeParts = pageRange.split("-");
        if (rangeParts.length != 2) {
            log.warn("无效的页面范围格式: {}", pageRange);
            return new ArrayList<>(allParagraphs);
        }

        try {
            int startPage = Integer.parseInt(rangeParts[0].trim());
            int endPage = Integer.parseInt(rangeParts[1].trim());

            Map<XWPFParagraph, Integer> pageNumbers = logicalPageNumbers(allParagraphs);
            for (XWPFParagraph paragraph : allParagraphs) {
                // The unboxing relies on every paragraph having a page number, which holds because
                // logicalPageNumbers covers the whole body of their document.
                int page = pageNumbers.get(paragraph);
                if (page >= startPage && page <= endPage) {
                    selected.add(paragraph);
                }
            }

            log.info("选择页面范围 {}-{}, 共 {} 个段落", startPage, endPage, selected.size());
        } catch (NumberFormatException e) {
            log.warn("无效的页面范围: {}", pageRange);
            return new ArrayList<>(allParagraphs);
        }

        return selected;
    }

    /**
     * 复制段落属性
     */
    private void copyParagraphProperties(XWPFParagraph source, XWPFParagraph target) {
        // Copies alignment and the spacing before and after only; spacing values of -1 are
        // skipped, so the target keeps its own. Failures are logged at debug level and ignored.
        try {
            // 复制对齐方式
            if (source.getAlignment() != null) {
                target.setAlignment(source.getAlignment());
            }
            // 复制段前段后间距
            if (source.getSpacingBefore() != -1) {
                target.setSpacingBefore(source.getSpacingBefore());
            }
            if (source.getSpacingAfter() != -1) {
                target.setSpacingAfter(source.getSpacingAfter());
            }
        } catch (Exception e) {
            log.debug("复制段落属性失败: {}", e.getMessage());
        }
    }

    /**
     * 复制Run属性
     */
    private void copyRunProperties(XWPFRun source, XWPFRun target) {
        // Copies font family, size and color when the source defines them, and sets bold, italic
        // and underline from the source values. An exception stops the remaining copies and is
        // logged at debug level.
        try {
            if (source.getFontFamily() != null) {
                target.setFontFamily(source.getFontFamily());
            }
            if (source.getFontSizeAsDouble() != null) {
                target.setFontSize(source.getFontSizeAsDouble().doubleValue());
            }
            target.setBold(source.isBold());
            target.setItalic(source.isItalic());
            target.setUnderline(source.getUnderline());
            if (source.getColor() != null) {
                target.setColor(source.getColor());
            }
        } catch (Exception e) {
            log.debug("复制Run属性失败: {}", e.getMessage());
        }
    }

    /**
     * 获取页面宽度 (twips)
     */
    private long getPageWidth(String pageSize) {
        // Width in twips for the paper name, ignoring case; unknown names use the A4 value, and a
        // null name throws, which setPageSize catches.
        switch (pageSize.toUpperCase()) {
            case "A4": return 11906L;
            case "A3": return 16838L;
            case "LETTER": return 12240L;  // 8.5 inch * 1440 twips/inch
            case "LEGAL": return 12240L;   // 8.5 inch * 1440 twips/inch
            default: return 11906L;
        }
    }

    /**
     * 获取页面高度 (twips)
     */
    private long getPageHeight(String pageSize) {
        // Height counterpart of getPageWidth; together they give portrait dimensions, which
        // setPageSize swaps for landscape.
        switch (pageSize.toUpperCase()) {
            case "A4": return 16838L;
            case "A3": return 23814L;
            case "LETTER": return 15840L;  // 11 inch * 1440 twips/inch
            case "LEGAL": return 20160L;   // 14 inch * 1440 twips/inch
            default: return 16838L;
        }
    }

    /**
     * Reads specificPages or pageRange according to pageSelection and returns sorted numbers
     * without duplicates, falling back to [1] when nothing usable is given; "5,3,3-4" gives
     * [3,4,5]. Numbers beyond the document are kept, and the later steps skip them.
     */
    private List<Integer> parsePageList(PageConfig config) {
        List<Integer> pages = new ArrayList<>();
        if ("specific".equals(config.getPageSelection()) && config.getSpecificPages() != null) {
            pages.addAll(parseRangeString(config.getSpecificPages()));
        } else if ("range".equals(config.getPageSelection()) && config.getPageRange() != null) {
            pages.addAll(parseRangeString(config.getPageRange()));
        }
        if (pages.isEmpty()) {
            pages.add(1);
        }
        // 去重并排序
        Set<Integer> uniquePages = new TreeSet<>(pages);
        return new ArrayList<>(uniquePages);
    }

    /**
     * Converts full-width and other separators to ',' and '-', then expands each token in order,
     * keeping duplicates. Values below 1 are raised to 1 and reversed ranges are swapped, so
     * "3–1；0" gives [1,2,3,1]. A bad token is logged and skipped; "-3" fails on its empty left
     * side. "4-" splits into one part and is dropped without a log, and "1-2-3" uses only 1 and 2.
     */
    private List<Integer> parseRangeString(String rangeStr) {
        List<Integer> pages = new ArrayList<>();
        if (rangeStr == null || rangeStr.trim().isEmpty()) {
            return pages;
        }
        String normalized = rangeStr
                .replace('，', ',')
                .replace('、', ',')
                .replace('；', ',')
                .replace(';', ',')
                .replace('－', '-')
                .replace('–', '-')
                .replace('—', '-');

        String[] parts = normalized.split(",");
        for (String part : parts) {
            part = part.trim();
            if (part.isEmpty()) {
                continue;
            }
            try {
                if (part.contains("-")) {
                    String[] range = part.split("-");
                    if (range.length >= 2) {
                        int start = Math.max(1, Integer.parseInt(range[0].trim()));
                        int end = Math.max(1, Integer.parseInt(range[1].trim()));
                        if (start > end) {
                            int tmp = start;
                            start = end;
                            end = tmp;
                        }
                        for (int i = start; i <= end; i++) {
                            pages.add(i);
                        }
                    }
                } else {
                    int page = Math.max(1, Integer.parseInt(part));
                    pages.add(page);
                }
            } catch (NumberFormatException e) {
                log.warn("Ignored invalid page token: {}", part);
            }
        }
        return pages;
    }

    /**
     * Runs pythonPath script input output --format pdf and returns the new PDF path only when the
     * process exits with 0 and the file exists. A missing script, a failed run or any exception
     * returns null after logging. The temporary name embeds the current time in milliseconds, and
     * the caller deletes the file.
     */
    private String convertToPdf(File inputFile, String outputDir) {
        try {
            String baseName = inputFile.getName().replaceAll("\\.[^.]+$", "");
            String pdfPath = outputDir + File.separator + baseName + "_temp_" + System.currentTimeMillis() + ".pdf";

            // 查找Python脚本路径
            String scriptPath = findScriptPath("doc_converter.py");
            log.info("查找Python脚本路径: {}", scriptPath);

            if (scriptPath != null) {
                log.info("执行PDF转换: python {} {} {} --format pdf", scriptPath, inputFile.getAbsolutePath(), pdfPath);

                ProcessBuilder pb = new ProcessBuilder(
                    pythonPath, scriptPath,
                    inputFile.getAbsolutePath(), pdfPath,
                    "--format", "pdf"
                );
                // stderr is merged into stdout so one reader drains all output, and reading to the
                // end of the stream before waitFor keeps the child from stalling on a full pipe.
                pb.redirectErrorStream(true);
                Process process = pb.start();

                // 读取输出
                StringBuilder output = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append("\n");
                        log.info("[Python] {}", line);
                    }
                }

                int exitCode = process.waitFor();
                log.info("Python脚本执行完成，exitCode: {}", exitCode);

                if (exitCode == 0 && new File(pdfPath).exists()) {
                    log.info("PDF转换成功: {}", pdfPath);
                    return pdfPath;
                } else {
                    log.error("PDF转换失败，exitCode: {}, 输出: {}", exitCode, output);
                }
            } else {
                log.error("未找到Python脚本 doc_converter.py，请检查 scripts-path 配置");
            }
        } catch (Exception e) {
            log.error("转换PDF失败", e);
        }
        return null;
    }

    /**
     * DOCX counterpart of convertToPdf. An input already named .docx is returned as is without
     * running anything, and success also requires a non-empty output file.
     */
    private String convertToDocx(File inputFile, String outputDir) {
        try {
            if (isDocxFile(inputFile)) {
                return inputFile.getAbsolutePath();
            }

            String baseName = inputFile.getName().replaceAll("\\.[^.]+$", "");
            String docxPath = outputDir + File.separator + baseName + "_temp_" + System.currentTimeMillis() + ".docx";
            String scriptPath = findScriptPath("doc_converter.py");
            if (scriptPath == null) {
                log.error("Python script doc_converter.py was not found; check scripts-path");
                return null;
            }

            ProcessBuilder pb = new ProcessBuilder(
                    pythonPath, scriptPath,
                    inputFile.getAbsolutePath(), docxPath,
                    "--format", "docx"
            );
            pb.redirectErrorStream(true);
            Process process = pb.start();

            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append("\n");
                    log.info("[Python] {}", line);
                }
            }

            int exitCode = process.waitFor();
            if (exitCode == 0 && new File(docxPath).exists() && new File(docxPath).length() > 0) {
                return docxPath;
            }

            log.error("DOCX conversion failed, exitCode: {}, output: {}", exitCode, output);
            return null;
        } catch (Exception e) {
            log.error("DOCX conversion failed", e);
            return null;
        }
    }

    /**
     * Removes the given 1-based pages from the loaded PDF and saves it to outputPath. Numbers
     * outside the document are ignored, but a selection that covers every page throws
     * RuntimeException. Example: on a 5-page PDF, deleting [2,4,9] keeps indexes 0, 2 and 4.
     */
    private void deletePagesFromPdf(String inputPath, String outputPath, List<Integer> pagesToDelete) throws Exception {
        Set<Integer> deleteSet = new HashSet<>();
        for (Integer p : pagesToDelete) {
            deleteSet.add(p - 1); // 转换为0-based
        }

        try (PDDocument document = Loader.loadPDF(new File(inputPath))) {
            int totalPages = document.getNumberOfPages();
            List<Integer> pagesToKeep = new ArrayList<>();
            for (int i = 0; i < totalPages; i++) {
                if (!deleteSet.contains(i)) pagesToKeep.add(i);
            }
            if (pagesToKeep.isEmpty()) {
                throw new RuntimeException("不能删除所有页面");
            }
            // 从后往前删除
            List<Integer> sortedDeleteList = new ArrayList<>(deleteSet);
            // Pages are removed from the highest index down, because removing a page shifts the
            // later ones: removing index 1 first would make index 3 point at the original fifth
            // page.
            sortedDeleteList.sort(Collections.reverseOrder());
            for (int pageIndex : sortedDeleteList) {
                if (pageIndex >= 0 && pageIndex < document.getNumberOfPages()) {
                    document.removePage(pageIndex);
                }
            }
            document.save(outputPath);
        }
    }

    /**
     * 按映射规则替换 PDF 页面
     */
    private int replacePagesInPdfMapped(String inputPath, String sourcePath, String outputPath,
                                        List<Integer> targetPages, List<Integer> sourcePages) throws Exception {
        // Builds a new PDF with the target's page count, taking each mapped target page from the
        // source and every other page from the target. Targets outside the document are skipped. A
        // source number outside the source falls back to the previous valid source page, or to
        // page 1, and when no target is valid page 1 gets source page 1. Example: targets [1,3]
        // and sources [2,9] with a 3-page source give page 1 ← source 2 and page 3 ← source 2.
        try (PDDocument sourceDoc = Loader.loadPDF(new File(sourcePath));
             PDDocument targetDoc = Loader.loadPDF(new File(inputPath));
             PDDocument outputDoc = new PDDocument()) {

            int targetTotal = targetDoc.getNumberOfPages();
            int sourceTotal = sourceDoc.getNumberOfPages();
            if (targetTotal == 0) {
                throw new RuntimeException("Target PDF has no pages");
            }
            if (sourceTotal == 0) {
                throw new RuntimeException("Source PDF has no pages");
            }

            Map<Integer, Integer> pageMap = new HashMap<>();
            int mapIndex = 0;
            int lastValidSourceIndex = -1;
            for (Integer rawTargetPage : targetPages) {
                if (rawTargetPage == null || rawTargetPage < 1 || rawTargetPage > targetTotal) {
                    continue;
                }
                // Once the source list runs out, its last entry is reused for the remaining
                // targets.
                Integer rawSourcePage = sourcePages.get(Math.min(mapIndex, sourcePages.size() - 1));
                if (rawSourcePage == null || rawSourcePage < 1 || rawSourcePage > sourceTotal) {
                    rawSourcePage = lastValidSourceIndex >= 0 ? lastValidSourceIndex + 1 : 1;
                }
                int sourceIndex = Math.min(Math.max(rawSourcePage, 1), sourceTotal) - 1;
                lastValidSourceIndex = sourceIndex;
                pageMap.put(rawTargetPage - 1, sourceIndex);
                mapIndex++;
            }

            if (pageMap.isEmpty()) {
                pageMap.put(0, 0);
            }

            int replacedCount = 0;
            for (int pageIndex = 0; pageIndex < targetTotal; pageIndex++) {
                Integer sourceIndex = pageMap.get(pageIndex);
                if (sourceIndex != null) {
                    outputDoc.importPage(sourceDoc.getPage(sourceIndex));
                    replacedCount++;
                } else {
                    outputDoc.importPage(targetDoc.getPage(pageIndex));
                }
            }

            outputDoc.save(outputPath);
            log.info("Mapped replacement completed, replaced {} PDF page(s)", replacedCount);
            return replacedCount;
        }
    }

    // 逐页重建输出文档的页面替换实现
    private void replacePagesInPdfSafe(String inputPath, String sourcePath, String outputPath, List<Integer> pagesToReplace) throws Exception {
        // Builds a new PDF page by page. Each target index in the replace set takes the next
        // source page in order, repeating the last source page once the source runs short, and
        // every other index copies the target page. Example: a 5-page target with {2,4,5} replaced
        // from a 2-page source gives page 2 ← source 1 and pages 4 and 5 ← source 2. A selection
        // that hits no existing page throws before anything is saved.
        try (PDDocument sourceDoc = Loader.loadPDF(new File(sourcePath));
             PDDocument targetDoc = Loader.loadPDF(new File(inputPath));
             PDDocument outputDoc = new PDDocument()) {

            if (sourceDoc.getNumberOfPages() == 0) {
                throw new RuntimeException("Source PDF has no pages");
            }

            Set<Integer> replaceSet = new HashSet<>();
            for (Integer page : pagesToReplace) {
                if (page == null) {
                    continue;
                }
                replaceSet.add(page - 1);
            }

            int replacedCount = 0;
            int totalPages = targetDoc.getNumberOfPages();

            for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
                if (replaceSet.contains(pageIndex)) {
                    int sourceIndex = Math.min(replacedCount, sourceDoc.getNumberOfPages() - 1);
                    outputDoc.importPage(sourceDoc.getPage(sourceIndex));
                    replacedCount++;
                } else {
                    outputDoc.importPage(targetDoc.getPage(pageIndex));
                }
            }

            if (replacedCount == 0) {
                throw new RuntimeException("No target pages were replaced");
            }

            outputDoc.save(outputPath);
            log.info("Replaced {} PDF page(s)", replacedCount);
        }
    }

    /**
     * Uses only the first source page, for every selected position. It first edits targetDoc from
     * the highest selected index down, appending a page sized like the source page and an imported
     * copy of that page, then removing the page at the index. It then builds newDoc for positions
     * 0..totalPages-1, importing the source page at selected positions and targetDoc's page at
     * that index otherwise.
     */
    private void replacePagesInPdf(String inputPath, String sourcePath, String outputPath, List<Integer> pagesToReplace) throws Exception {
        try (PDDocument sourceDoc = Loader.loadPDF(new File(sourcePath));
             PDDocument targetDoc = Loader.loadPDF(new File(inputPath))) {

            // 检查源PDF是否有页面
            if (sourceDoc.getNumberOfPages() == 0) {
                throw new RuntimeException("源PDF没有页面");
            }

            // 获取源页面
            PDPage sourcePage = sourceDoc.getPage(0);

            log.info("源PDF页数: {}, 目标PDF页数: {}", sourceDoc.getNumberOfPages(), targetDoc.getNumberOfPages());

            Set<Integer> replaceSet = new HashSet<>();
            for (int p : pagesToReplace) {
                replaceSet.add(p - 1); // 转换为0-based
            }

            int totalPages = targetDoc.getNumberOfPages();
            int replacedCount = 0;

            List<Integer> sortedReplaceList = new ArrayList<>(replaceSet);
            sortedReplaceList.sort(Collections.reverseOrder());
            for (int pageIndex : sortedReplaceList) {
                if (pageIndex >= 0 && pageIndex < totalPages) {
                    PDPage newPage = new PDPage(sourcePage.getMediaBox());
                    targetDoc.addPage(newPage);
                    PDPageContentStream contentStream = new PDPageContentStream(targetDoc, newPage);
                    contentStream.close();

                    targetDoc.importPage(sourcePage);
                    targetDoc.removePage(pageIndex);
                    replacedCount++;
                    log.debug("替换页面: {} (0-based)", pageIndex);
                }
            }

            // 按原页序生成新文档，替换位置使用源页面
            try (PDDocument newDoc = new PDDocument()) {
                for (int i = 0; i < totalPages; i++) {
                    if (replaceSet.contains(i)) {
                        // 导入源页面
                        newDoc.importPage(sourcePage);
                        log.debug("在位置 {} 插入源页面", i);
                    } else {
                        // 导入目标页面
                        newDoc.importPage(targetDoc.getPage(i));
                    }
                }
                newDoc.save(outputPath);
            }

            log.info("替换了 {} 个页面", replacedCount);
        }
    }

    /**
     * Saves a PDF of pageCount empty pages of the given paper size. A count of 0 or less saves a
     * document with no pages, and unknown size names use A4.
     */
    public void createBlankPdf(String outputPath, int pageCount, String pageSize) throws Exception {
        try (PDDocument document = new PDDocument()) {
            PDRectangle pageSizeRect = getPageSize(pageSize);

            for (int i = 0; i < pageCount; i++) {
                PDPage page = new PDPage(pageSizeRect);
                document.addPage(page);
            }

            document.save(outputPath);
        }
    }

    /**
     * Case-insensitive lookup of PDFBox's predefined rectangles. Unlike getPageWidth, it also
     * knows A5; anything unknown is A4, and a null name throws NullPointerException.
     */
    private PDRectangle getPageSize(String pageSize) {
        switch (pageSize.toUpperCase()) {
            case "A3": return PDRectangle.A3;
            case "A4": return PDRectangle.A4;
            case "A5": return PDRectangle.A5;
            case "LETTER": return PDRectangle.LETTER;
            case "LEGAL": return PDRectangle.LEGAL;
            default: return PDRectangle.A4;
        }
    }

    /**
     * Returns the absolute path of the first candidate that exists. The configured scripts
     * directory is checked first, then python folders under user.dir and its parents, then the
     * same folders relative to the working directory. Returns null when none exists, after logging
     * every path tried.
     */
    private String findScriptPath(String scriptName) {
        String projectRoot = System.getProperty("user.dir");
        String[] possiblePaths = {
            scriptsPath + "/" + scriptName,
            projectRoot + "/python/" + scriptName,
            projectRoot + "/../python/" + scriptName,
            projectRoot + "/../../python/" + scriptName,
            "python/" + scriptName,
            "../python/" + scriptName,
            "../../python/" + scriptName,
            "./python/" + scriptName
        };

        log.debug("查找脚本 {}，项目根目录: {}", scriptName, projectRoot);

        for (String path : possiblePaths) {
            File f = new File(path);
            log.debug("检查路径: {} -> 存在: {}", path, f.exists());
            if (f.exists()) {
                log.info("找到脚本: {}", f.getAbsolutePath());
                return f.getAbsolutePath();
            }
        }
        log.warn("未找到脚本 {}，已检查路径: {}", scriptName, String.join(", ", possiblePaths));
        return null;
    }
}
