/*
 * Gathers the body, each header and each footer as XML containers and finds every w:txbxContent
 * beneath them. Each one is copied into a standalone namespace-aware W3C DOM and passed to the
 * caller's callback. The callback edits only that copy, so its edits reach the document only when
 * it reports changed, which replaces the original XML in place. Counts from all callbacks are
 * summed.
 */
package com.syratra.processor.word;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilderFactory;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 文本框（w:txbxContent）处理支持
 * 将正文（含表格单元格）、页眉、页脚中的每个文本框内容作为可修改的 DOM 元素交给回调，
 * 回调报告有改动时写回文档，使 document.write 能保存结果
 */
@Slf4j
public final class TextboxXmlSupport {

    /**
     * ".//" searches all descendants, so textboxes inside paragraphs and table cells of a
     * container are found.
     */
    private static final String TEXTBOX_PATH =
        "declare namespace w='http://schemas.openxmlformats.org/wordprocessingml/2006/main' .//w:txbxContent";

    private TextboxXmlSupport() {}

    /**
     * 回调结果：处理数量，以及文本框内容是否被修改
     */
    public record MutationResult(int count, boolean changed) {}

    /**
     * 依次处理文档中的所有文本框，返回各回调处理数量之和
     */
    public static int processTextBoxes(XWPFDocument document, Function<Element, MutationResult> mutator) {
        List<XmlObject> containers = new ArrayList<>();
        // The body is visited first, then headers, then footers.
        containers.add(document.getDocument().getBody());
        for (XWPFHeader header : document.getHeaderList()) {
            containers.add(header._getHdrFtr());
        }
        for (XWPFFooter footer : document.getFooterList()) {
            containers.add(footer._getHdrFtr());
        }

        int total = 0;
        for (XmlObject container : containers) {
            for (XmlObject textBox : container.selectPath(TEXTBOX_PATH)) {
                total += processTextBox(textBox, mutator);
            }
        }
        return total;
    }

    /**
     * Any exception from building the DOM, the callback or the write-back is logged at debug level
     * and counts as 0 for that textbox, and the remaining textboxes are still processed.
     */
    private static int processTextBox(XmlObject textBox, Function<Element, MutationResult> mutator) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness keeps the w: elements bound to their namespace URI through
            // import and reparse.
            dbf.setNamespaceAware(true);
            Document dom = dbf.newDocumentBuilder().newDocument();
            Element txbxContent = (Element) dom.importNode(textBox.getDomNode(), true);
            // The imported copy becomes the document element, so the callback receives it as a
            // root with no siblings.
            dom.appendChild(txbxContent);

            MutationResult result = mutator.apply(txbxContent);
            if (result.changed()) {
                // 去掉 txbxContent 外层元素后整体写回原位置
                textBox.set(XmlObject.Factory.parse(txbxContent, new XmlOptions().setLoadReplaceDocumentElement(null)));
            }
            // The count is returned even when nothing changed.
            return result.count();
        } catch (Exception e) {
            log.debug("处理文本框失败: {}", e.getMessage());
            return 0;
        }
    }
}
