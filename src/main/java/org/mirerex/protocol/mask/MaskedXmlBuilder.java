/*
 * Serializes a DOM document in one pass into plain and masked XML bytes. An identity Transformer
 * turns the document into SAX events, and ContentHandlerImpl forwards each event to two
 * TransformerHandlers that write to separate byte streams. Text inside an element whose
 * slash-separated path of local names has a registered mask is buffered and reaches the masked
 * stream only in masked form. Masks are added with addMask before building, and threadSafe then
 * freezes the map; each build creates its own handlers and streams.
 */
package org.mirerex.protocol.mask;

import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.mirerex.util.UnexpectedException;
import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class MaskedXmlBuilder {

    /**
     * The SAX-capable factory type is needed to create TransformerHandlers; one factory is shared
     * by all instances.
     */
    private static final SAXTransformerFactory transformerFactory = (SAXTransformerFactory) TransformerFactory.newInstance();

    private Map<String,Mask> masks = new HashMap<>();
    
    /**
     * The path has the form "/root/child", matching what startElement builds. The mask class is
     * instantiated through its no-arg constructor, and failures are rethrown as
     * UnexpectedException. Adding a second mask for the same path replaces the first.
     */
    public MaskedXmlBuilder addMask(String path, Class<? extends Mask> maskClass) {        
        try {
            masks.put(path, maskClass.newInstance());
            return this;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new UnexpectedException(e);
        }
    }
    
    /**
     * Replaces the map with an immutable copy, after which addMask fails because ImmutableMap
     * rejects put; call it once all masks are added.
     */
    public MaskedXmlBuilder threadSafe() {
        masks = ImmutableMap.copyOf(masks);
        return this;
    }
    
    /**
     * Uses the transformers' default output encoding; the overload below can set one.
     */
    public MaskedBytes build(Document document) {
        try {
            ByteArrayOutputStream plainOut = new ByteArrayOutputStream();
            ByteArrayOutputStream maskedOut = new ByteArrayOutputStream();
            
            TransformerHandler plainHandler = transformerFactory.newTransformerHandler();
            TransformerHandler maskedHandler = transformerFactory.newTransformerHandler();

            StreamResult plainResult = new StreamResult(plainOut);
            plainHandler.setResult(plainResult);
            StreamResult maskedResult = new StreamResult(maskedOut);
            maskedHandler.setResult(maskedResult);
            
            Transformer transformer = transformerFactory.newTransformer();
            transformer.transform(new DOMSource(document), new SAXResult(new ContentHandlerImpl(plainHandler, maskedHandler)));
            
            return new MaskedBytes(plainOut.toByteArray(), maskedOut.toByteArray());
        } catch (TransformerException e) {
            throw new UnexpectedException(e);
        }
    }
    
    public MaskedBytes build(Document document, Charset charset) {
        try {
            ByteArrayOutputStream plainOut = new ByteArrayOutputStream();
            ByteArrayOutputStream maskedOut = new ByteArrayOutputStream();
            
            TransformerHandler plainHandler = transformerFactory.newTransformerHandler();
            TransformerHandler maskedHandler = transformerFactory.newTransformerHandler();

            StreamResult plainResult = new StreamResult(plainOut);         
            StreamResult maskedResult = new StreamResult(maskedOut);
            
            Transformer transformer = transformerFactory.newTransformer();
            
            // The encoding is set on both serializing handlers and on the identity transformer; a
            // null charset leaves all of them at their defaults.
            if (charset != null) {
                plainHandler.getTransformer().setOutputProperty(OutputKeys.ENCODING, charset.name());
                maskedHandler.getTransformer().setOutputProperty(OutputKeys.ENCODING, charset.name());
                transformer.setOutputProperty(OutputKeys.ENCODING, charset.name());
            }
            
            plainHandler.setResult(plainResult);
            maskedHandler.setResult(maskedResult);
            
            transformer.transform(new DOMSource(document), new SAXResult(new ContentHandlerImpl(plainHandler, maskedHandler)));
            
            return new MaskedBytes(plainOut.toByteArray(), maskedOut.toByteArray());
        } catch (TransformerException e) {
            throw new UnexpectedException(e);
        }
    }

    public final class ContentHandlerImpl implements ContentHandler {

        /**
         * Both handlers receive the same events, and their output differs only in the text of
         * masked elements.
         */
        private TransformerHandler plain, masked;
        
        /**
         * Holds the current element path, for example "/order/card/number" while inside number
         * within card within order.
         */
        private StringBuilder path = new StringBuilder();
        
        /**
         * Collects the text of the current masked element across calls, because SAX may deliver
         * one text node in several chunks.
         */
        private StringBuilder charactersToMask = new StringBuilder();
        
        private Mask mask;

        public ContentHandlerImpl(TransformerHandler plain, TransformerHandler masked) {
            this.plain = plain;
            this.masked = masked;
        }

        @Override
        public void setDocumentLocator(Locator locator) {
            plain.setDocumentLocator(locator);
            masked.setDocumentLocator(locator);
        }

        @Override
        public void startDocument() throws SAXException {
            plain.startDocument();
            masked.startDocument();
        }

        @Override
        public void endDocument() throws SAXException {
            plain.endDocument();
            masked.endDocument();
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) throws SAXException {
            plain.startPrefixMapping(prefix, uri);
            masked.startPrefixMapping(prefix, uri);
        }

        @Override
        public void endPrefixMapping(String prefix) throws SAXException {
            plain.endPrefixMapping(prefix);            
            masked.endPrefixMapping(prefix);
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            // The path is extended before the lookup below, so the mask matches this element's own
            // path.
            path.append("/").append(localName);
            plain.startElement(uri, localName, qName, atts);
            masked.startElement(uri, localName, qName, atts);
            mask = masks.get(path.toString());
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {            
            if (mask != null) {
                // The collected text is masked in one piece and written just before the masked end
                // tag; with a Mask made by its public no-arg constructor, "4111" becomes "****".
                String s = mask.apply(charactersToMask.toString());
                masked.characters(s.toCharArray(), 0, s.length());
                charactersToMask.setLength(0);
                // text following the masked element is not masked
                mask = null;
            }
            // Drops the last "/name" segment, which returns the path to the parent element.
            path = path.delete(path.lastIndexOf("/"), path.length());
            plain.endElement(uri, localName, qName);
            masked.endElement(uri, localName, qName);
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            if (mask != null) {
                charactersToMask.append(ch, start, length);
            } else {
                masked.characters(ch, start, length);
            }
            // The plain output always gets the original text.
            plain.characters(ch, start, length);
        }

        /**
         * Ignorable whitespace is forwarded to neither handler, so it is absent from both outputs.
         */
        @Override
        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        }

        @Override
        public void processingInstruction(String target, String data) throws SAXException {
            plain.processingInstruction(target, data);
            masked.processingInstruction(target, data);
        }

        @Override
        public void skippedEntity(String name) throws SAXException {
            plain.skippedEntity(name);
            masked.skippedEntity(name);
        }
    }
}
