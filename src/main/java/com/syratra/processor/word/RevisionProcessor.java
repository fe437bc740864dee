/*
 * Applies one action (accept, reject or delete) to tracked insertions (w:ins) and deletions
 * (w:del) in a Word document, then writes the result to a new .docx file. The file-based
 * processRevisions opens the document with POI and passes it to the in-memory overload. That
 * overload fills in default type and location sets and dispatches to one of three walkers. Each
 * walker visits the chosen areas (top-level body paragraphs, table cell paragraphs, text boxes,
 * headers and footers) and adds up the counts returned for each paragraph or text box. Paragraphs
 * are edited through XMLBeans (CTP, XmlCursor), while text boxes are edited as W3C DOM elements
 * that TextboxXmlSupport passes to a callback.
 */
package com.syratra.processor.word;

import com.syratra.common.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.poi.xwpf.usermodel.IBody;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRunTrackChange;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 修订处理器（接受/拒绝/删除）
 */
@Slf4j
@Component
public class RevisionProcessor {

    /**
     * WordprocessingML main namespace, used in the XPath of moveRunsBefore, in the w:t QName, and
     * for DOM lookups and renames inside text boxes.
     */
    private static final String W_NS = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";

    /**
     * Fallback output directory, used when RevisionConfig.outputDir is null. It is "output" when
     * the property is unset, which resolves against the process working directory.
     */
    @Value("${app.output-dir:output}")
    private String outputDir;

    /**
     * 修订处理配置
     */
    @Data
    public static class RevisionConfig {
        /**
         * 操作类型：accept / reject / delete
         */
        private String operationType = "accept";

        /**
         * 修订类型：insertion（插入）、deletion（删除）
         * 为空时处理所有类型
         */
        private List<String> revisionTypes = new ArrayList<>();

        /**
         * 位置：body（正文）、header（页眉）、footer（页脚）、textbox（文本框）、table（表格）
         * 为空时处理所有位置
         */
        private List<String> locations = new ArrayList<>();

        /** 输出目录 */
        private String outputDir;
    }

    /**
     * 处理结果
     */
    @Data
    public static class RevisionResult {
        private boolean success;
        private String outputName;
        private String outputPath;
        /**
         * Number of w:ins and w:del elements matched in the selected locations, as returned by the
         * in-memory processRevisions. It does not count runs or characters.
         */
        private int processedCount;
        private String errorMessage;
    }

    /**
     * 执行修订处理
     */
    public RevisionResult processRevisions(File inputFile, RevisionConfig config) throws IOException {
        RevisionResult result = new RevisionResult();
        result.setSuccess(true);

        // A directory set in the config overrides the injected default. The directory and its
        // parents are created before the name is resolved and the output stream is opened.
        String outDir = config.getOutputDir() != null ? config.getOutputDir() : outputDir;
        Files.createDirectories(Path.of(outDir));

        // The output name comes from FileUtils, based on the input file name, an empty suffix, the
        // .docx extension and the target directory.
        String outputName = FileUtils.resolveUniqueOutputFileName(Path.of(outDir), inputFile.getName(), "", ".docx");
        String outputPath = outDir + File.separator + outputName;

        int processedCount = 0;

        // The input stream and document are closed by try-with-resources. An IOException from
        // reading or writing propagates out, so no result is returned in that case.
        try (FileInputStream fis = new FileInputStream(inputFile);
             XWPFDocument document = new XWPFDocument(fis)) {

            // 处理修订
            processedCount = processRevisions(document, config.getOperationType(),
                config.getRevisionTypes(), config.getLocations());

            // 保存文档
            try (FileOutputStream fos = new FileOutputStream(outputPath)) {
                // The edits exist only in memory until this write.
                document.write(fos);
            }

            // These result fields are filled only after the write has finished without an
            // exception.
            result.setOutputName(outputName);
            result.setOutputPath(outputPath);
            result.setProcessedCount(processedCount);

            log.info("修订处理完成: {}, 处理数量: {}", outputName, processedCount);

        }

        return result;
    }

    /**
     * 在已打开的文档中执行修订处理（accept / reject / delete），返回处理数量
     * 类型、位置为空时处理全部
     */
    public int processRevisions(XWPFDocument document, String operationType,
                                List<String> revisionTypes, List<String> locations) {
        int processedCount = 0;

        // 确定要处理的位置和类型
        Set<String> targetTypes = new HashSet<>(revisionTypes);
        // An empty type list means both kinds. For example, ["deletion"] limits the work to w:del,
        // while [] becomes {insertion, deletion}. Values are matched exactly, so any other
        // spelling selects nothing. A null list would throw from the HashSet constructor.
        if (targetTypes.isEmpty()) {
            targetTypes.add("insertion");
            targetTypes.add("deletion");
        }

        // The same rule applies to locations: an empty list selects all five areas.
        Set<String> targetLocations = new HashSet<>(locations);
        if (targetLocations.isEmpty()) {
            targetLocations.add("body");
            targetLocations.add("header");
            targetLocations.add("footer");
            targetLocations.add("textbox");
            targetLocations.add("table");
        }

        // An operationType other than the three cases leaves the count at 0 and the document
        // unchanged. A null operationType throws, because a switch on a null String does.
        switch (operationType) {
            case "accept" -> processedCount = acceptRevisions(document, targetTypes, targetLocations);
            case "reject" -> processedCount = rejectRevisions(document, targetTypes, targetLocations);
            case "delete" -> processedCount = deleteRevisions(document, targetTypes, targetLocations);
        }
        return processedCount;
    }

    /**
     * 接受所有修订
     */
    private int acceptRevisions(XWPFDocument document, Set<String> targetTypes, Set<String> targetLocations) {
        int count = 0;

        // 处理正文
        if (targetLocations.contains("body")) {
            // getParagraphs returns only body-level paragraphs. Paragraphs inside tables are
            // reached only through the table branch, so leaving out "table" skips them.
            List<XWPFParagraph> paragraphs = document.getParagraphs();
            for (XWPFParagraph paragraph : paragraphs) {
                count += processRevisionsInParagraph(paragraph, "accept", targetTypes);
            }
        }

        // 处理表格
        if (targetLocations.contains("table")) {
            // getTables lists top-level tables. Each cell is walked paragraph by paragraph, so
            // tables nested inside a cell are not visited by this loop.
            List<XWPFTable> tables = document.getTables();
            for (XWPFTable table : tables) {
                for (XWPFTableRow row : table.getRows()) {
                    for (XWPFTableCell cell : row.getTableCells()) {
                        for (XWPFParagraph cellParagraph : cell.getParagraphs()) {
                            count += processRevisionsInParagraph(cellParagraph, "accept", targetTypes);
                        }
                    }
                }
            }
        }

        // 处理文本框
        if (targetLocations.contains("textbox")) {
            // Text boxes take the DOM path. TextboxXmlSupport passes each w:txbxContent element to
            // the callback, and the int it returns is added to the total.
            count += TextboxXmlSupport.processTextBoxes(document,
                txbxContent -> processTextboxRevisions(txbxContent, "accept", targetTypes));
        }

        // 处理页眉
        if (targetLocations.contains("header")) {
            // Only the direct paragraphs of each header part are processed. Tables inside a header
            // are not walked.
            List<XWPFHeader> headers = document.getHeaderList();
            for (XWPFHeader header : headers) {
                for (XWPFParagraph paragraph : header.getParagraphs()) {
                    count += processRevisionsInParagraph(paragraph, "accept", targetTypes);
                }
            }
        }

        // 处理页脚
        if (targetLocations.contains("footer")) {
            // Footers follow the same rule as headers: only their direct paragraphs are processed.
            List<XWPFFooter> footers = document.getFooterList();
            for (XWPFFooter footer : footers) {
                for (XWPFParagraph paragraph : footer.getParagraphs()) {
                    count += processRevisionsInParagraph(paragraph, "accept", targetTypes);
                }
            }
        }

        log.info("accepted revisions, processed {} items", count);
        return count;
    }

    /**
     * 拒绝所有修订
     */
    private int rejectRevisions(XWPFDocument document, Set<String> targetTypes, Set<String> targetLocations) {
        // Same traversal and location order as acceptRevisions, with "reject" passed to every
        // handler. The three walkers must stay in step whenever a location is added.
        int count = 0;

        // 处理正文
        if (targetLocations.contains("body")) {
            List<XWPFParagraph> paragraphs = document.getParagraphs();
            for (XWPFParagraph paragraph : paragraphs) {
                count += processRevisionsInParagraph(paragraph, "reject", targetTypes);
            }
        }

        // 处理表格
        if (targetLocations.contains("table")) {
            List<XWPFTable> tables = document.getTables();
            for (XWPFTable table : tables) {
                for (XWPFTableRow row : table.getRows()) {
                    for (XWPFTableCell cell : row.getTableCells()) {
                        for (XWPFParagraph cellParagraph : cell.getParagraphs()) {
                            count += processRevisionsInParagraph(cellParagraph, "reject", targetTypes);
                        }
                    }
                }
            }
        }

        // 处理文本框
        if (targetLocations.contains("textbox")) {
            count += TextboxXmlSupport.processTextBoxes(document,
                txbxContent -> processTextboxRevisions(txbxContent, "reject", targetTypes));
        }

        // 处理页眉
        if (targetLocations.contains("header")) {
            List<XWPFHeader> headers = document.getHeaderList();
            for (XWPFHeader header : headers) {
                for (XWPFParagraph paragraph : header.getParagraphs()) {
                    count += processRevisionsInParagraph(paragraph, "reject", targetTypes);
                }
            }
        }

        // 处理页脚
        if (targetLocations.contains("footer")) {
            List<XWPFFooter> footers = document.getFooterList();
            for (XWPFFooter footer : footers) {
                for (XWPFParagraph paragraph : footer.getParagraphs()) {
                    count += processRevisionsInParagraph(paragraph, "reject", targetTypes);
                }
            }
        }

        log.info("rejected revisions, processed {} items", count);
        return count;
    }

    /**
     * 删除所有修订元素（不恢复其中内容）
     */
    private int deleteRevisions(XWPFDocument document, Set<String> targetTypes, Set<String> targetLocations) {
        // Unlike reject, delete never restores content. Both insertions and deletions disappear
        // together with their markers in every location.
        int count = 0;

        // 处理正文
        if (targetLocations.contains("body")) {
            List<XWPFParagraph> paragraphs = document.getParagraphs();
            for (XWPFParagraph paragraph : paragraphs) {
                count += processRevisionsInParagraph(paragraph, "delete", targetTypes);
            }
        }

        // 处理表格
        if (targetLocations.contains("table")) {
            List<XWPFTable> tables = document.getTables();
            for (XWPFTable table : tables) {
                for (XWPFTableRow row : table.getRows()) {
                    for (XWPFTableCell cell : row.getTableCells()) {
                        for (XWPFParagraph cellParagraph : cell.getParagraphs()) {
                            count += processRevisionsInParagraph(cellParagraph, "delete", targetTypes);
                        }
                    }
                }
            }
        }

        // 处理文本框
        if (targetLocations.contains("textbox")) {
            count += TextboxXmlSupport.processTextBoxes(document,
                txbxContent -> processTextboxRevisions(txbxContent, "delete", targetTypes));
        }

        // 处理页眉
        if (targetLocations.contains("header")) {
            List<XWPFHeader> headers = document.getHeaderList();
            for (XWPFHeader header : headers) {
                for (XWPFParagraph paragraph : header.getParagraphs()) {
                    count += processRevisionsInParagraph(paragraph, "delete", targetTypes);
                }
            }
        }

        // 处理页脚
        if (targetLocations.contains("footer")) {
            List<XWPFFooter> footers = document.getFooterList();
            for (XWPFFooter footer : footers) {
                for (XWPFParagraph paragraph : footer.getParagraphs()) {
                    count += processRevisionsInParagraph(paragraph, "delete", targetTypes);
                }
            }
        }

        log.info("deleted revisions, processed {} items", count);
        return count;
    }

    /**
     * 处理段落中的修订
     */
    private int processRevisionsInParagraph(XWPFParagraph paragraph, String operation, Set<String> targetTypes) {
        int count = 0;

        try {
            CTP ctp = paragraph.getCTP();
            // getInsList and getDelList see only w:ins and w:del that are direct children of the
            // paragraph. Revisions nested inside other wrappers, such as hyperlinks, are left as
            // they are.
            if (ctp == null) return 0;

            // 处理插入内容
            if (targetTypes.contains("insertion")) {
                // 查找所有 w:ins 元素
                List<CTRunTrackChange> insertions = ctp.getInsList();
                if (insertions != null && !insertions.isEmpty()) {
                    // Counted before any edit, so a paragraph with two w:ins elements adds 2,
                    // however many runs they wrap.
                    count += insertions.size();

                    // 根据操作类型处理
                    for (int i = ctp.sizeOfInsArray() - 1; i >= 0; i--) {
                        CTRunTrackChange ins = ctp.getInsArray(i);
                        // On accept, the inserted runs are moved out in front of the wrapper
                        // before it is removed. On reject and delete, the content goes away
                        // together with the w:ins.
                        if ("accept".equals(operation)) {
                            // 接受：移除修订标记，内容保留在原位置
                            moveRunsBefore(ins);
                        }
                        // 所有操作都删除修订标记元素
                        ctp.removeIns(i);
                    }
                }
            }

            // 处理删除内容
            if (targetTypes.contains("deletion")) {
                // 查找所有 w:del 元素
                List<CTRunTrackChange> deletions = ctp.getDelList();
                if (deletions != null && !deletions.isEmpty()) {
                    // Deletions are counted the same way, one per w:del element.
                    count += deletions.size();

                    for (int i = ctp.sizeOfDelArray() - 1; i >= 0; i--) {
                        CTRunTrackChange del = ctp.getDelArray(i);
                        // Accept and delete both drop the w:del together with its text. Only
                        // reject lifts the content out first, turning w:delText into w:t.
                        if ("accept".equals(operation)) {
                            // 接受删除：内容随标记一起移除
                        } else if ("reject".equals(operation)) {
                            // 拒绝删除：在原位置恢复为普通文本
                            moveRunsBefore(del);
                        } else {
                            // 删除操作：只移除标记，不恢复内容
                        }
                        // Removal comes after any move, so on reject the restored runs stay in the
                        // paragraph at the position the w:del held.
                        ctp.removeDel(i);
                    }
                }
            }

        } catch (Exception e) {
            // Failures are logged at debug level and the count gathered so far is still returned,
            // so one paragraph that throws does not stop the rest of the walk.
            log.debug("处理段落修订失败: {}", e.getMessage());
        }

        return count;
    }

    /**
     * 把修订元素中的全部内容（run 以及其他元素）移到该元素之前（即原位置），其中的删除文本（w:delText）恢复为普通文本（w:t）
     */
    private void moveRunsBefore(CTRunTrackChange change) {
        // The target cursor sits at the start of the change element. XML moved there lands
        // immediately before the element, so successive moves keep the children in their original
        // order.
        XmlCursor target = change.newCursor();
        // Every w:delText at any depth below the change is renamed to w:t before anything moves,
        // so rejected deletions become normal visible text.
        for (XmlObject delText : change.selectPath("declare namespace w='" + W_NS + "' .//w:delText")) {
            XmlCursor textCursor = delText.newCursor();
            textCursor.setName(new QName(W_NS, "t"));
            textCursor.dispose();
        }
        // Each round disposes the cursor and starts a new one from the change element, so
        // toFirstChild always picks the current first child. The loop stops when no child remains.
        XmlCursor childCursor = change.newCursor();
        while (childCursor.toFirstChild()) {
            childCursor.moveXml(target);
            childCursor.dispose();
            childCursor = change.newCursor();
        }
        childCursor.dispose();
        target.dispose();
    }

    /**
     * Applies the operation to one text box's w:txbxContent DOM element. It returns, as a
     * MutationResult, how many w:ins and w:del elements it handled and whether the DOM was
     * modified.
     */
    private TextboxXmlSupport.MutationResult processTextboxRevisions(
        Element txbxContent, String operation, Set<String> targetTypes) {
        int count = 0;
        boolean changed = false;

        try {
            if (targetTypes.contains("insertion")) {
                // Unlike the paragraph path, this finds w:ins at any depth under the text box. For
                // reject and delete, it removes the inserted content together with the marker.
                List<Element> insertions = findDescendants(txbxContent, "ins");
                // The list is a snapshot in document order, so edits do not alter it. Walking it
                // backwards handles later and inner elements before the elements that contain
                // them.
                for (int i = insertions.size() - 1; i >= 0; i--) {
                    Element ins = insertions.get(i);
                    count++;

                    if ("accept".equals(operation)) {
                        replaceElementWithChildren(ins);
                    } else {
                        // 拒绝、删除：插入内容随标记一起移除
                        removeElement(ins);
                    }
                    changed = true;
                }
            }

            if (targetTypes.contains("deletion")) {
                List<Element> deletions = findDescendants(txbxContent, "del");
                for (int i = deletions.size() - 1; i >= 0; i--) {
                    Element del = deletions.get(i);
                    count++;

                    // Reject restores the deleted text in place. Accept and delete remove the
                    // w:del together with its content.
                    if ("reject".equals(operation)) {
                        // 拒绝：删除文本恢复为普通文本
                        for (Element delText : findDescendants(del, "delText")) {
                            // Keeps the element's own prefix, so w:delText becomes w:t. An
                            // unprefixed element becomes t in the same namespace.
                            String prefix = delText.getPrefix();
                            del.getOwnerDocument().renameNode(delText, W_NS, prefix == null ? "t" : prefix + ":t");
                        }
                        replaceElementWithChildren(del);
                    } else {
                        // 接受、删除：删除内容随标记一起移除
                        removeElement(del);
                    }
                    changed = true;
                }
            }
        } catch (Exception e) {
            // An exception stops the remaining edits for this text box, but the partial count and
            // the changed flag are still returned.
            log.debug("Failed to process textbox revisions: {}", e.getMessage());
        }

        return new TextboxXmlSupport.MutationResult(count, changed);
    }

    /**
     * Collects elements in W_NS with the given local name at any depth below root, excluding root
     * itself. They are copied in document order out of the live NodeList. A null root gives an
     * empty list.
     */
    private List<Element> findDescendants(Element root, String localName) {
        List<Element> elements = new ArrayList<>();
        if (root == null) {
            return elements;
        }
        NodeList nodes = root.getElementsByTagNameNS(W_NS, localName);
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element element) {
                elements.add(element);
            }
        }
        return elements;
    }

    /**
     * Unwraps target by inserting each child before it in turn, keeping their order, then removes
     * target. A null or detached target is left unchanged.
     */
    private void replaceElementWithChildren(Element target) {
        if (target == null) {
            return;
        }
        Node parent = target.getParentNode();
        if (parent == null) {
            return;
        }

        Node child = target.getFirstChild();
        while (child != null) {
            // next is read before insertBefore, because moving a child changes its sibling links.
            Node next = child.getNextSibling();
            parent.insertBefore(child, target);
            child = next;
        }

        parent.removeChild(target);
    }

    /**
     * Removes the node together with all its content. Null or detached nodes are ignored.
     */
    private void removeElement(Node node) {
        if (node == null || node.getParentNode() == null) {
            return;
        }
        node.getParentNode().removeChild(node);
    }

    private List<XWPFParagraph> collectTextBoxParagraphs(XWPFDocument document) {
        List<XWPFParagraph> paragraphs = new ArrayList<>();
        if (document == null) {
            return paragraphs;
        }
        collectTextBoxParagraphsFromBody(document, paragraphs);
        for (XWPFHeader header : document.getHeaderList()) {
            collectTextBoxParagraphsFromBody(header, paragraphs);
        }
        for (XWPFFooter footer : document.getFooterList()) {
            collectTextBoxParagraphsFromBody(footer, paragraphs);
        }
        return paragraphs;
    }

    private void collectTextBoxParagraphsFromBody(IBody body, List<XWPFParagraph> output) {
        if (body == null) {
            return;
        }
        for (IBodyElement element : body.getBodyElements()) {
            if (element instanceof XWPFParagraph paragraph) {
                extractTextBoxParagraphsFromParagraph(paragraph, output);
            } else if (element instanceof XWPFTable table) {
                for (XWPFTableRow row : table.getRows()) {
                    for (XWPFTableCell cell : row.getTableCells()) {
                        collectTextBoxParagraphsFromBody(cell, output);
                    }
                }
            }
        }
    }

    private void extractTextBoxParagraphsFromParagraph(XWPFParagraph paragraph, List<XWPFParagraph> output) {
        if (paragraph == null || paragraph.getCTP() == null) {
            return;
        }
        String xml = paragraph.getCTP().xmlText();
        if (xml == null || !xml.contains("w:txbxContent")) {
            return;
        }
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // 禁止 DOCTYPE，防止外部实体注入
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document dom = db.parse(new InputSource(new StringReader(xml)));
            NodeList nodes = dom.getElementsByTagNameNS(W_NS, "txbxContent");
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node == null) continue;
                NodeList childNodes = node.getChildNodes();
                for (int j = 0; j < childNodes.getLength(); j++) {
                    Node child = childNodes.item(j);
                    if (child != null && child.getNodeType() == Node.ELEMENT_NODE) {
                        String localName = child.getLocalName();
                        String nodeName = child.getNodeName();
                        if ("p".equals(localName) || (nodeName != null && nodeName.endsWith(":p"))) {
                            String paragraphXml = nodeToString(child);
                            if (paragraphXml != null && !paragraphXml.isBlank()) {
                                CTP ctp = CTP.Factory.parse(paragraphXml);
                                output.add(new XWPFParagraph(ctp, paragraph.getBody()));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.debug("解析文本框失败: {}", e.getMessage());
        }
    }

    private String nodeToString(Node node) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
