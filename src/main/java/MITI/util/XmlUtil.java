/*
 * Builds, navigates and prints DOM documents for SOAP 1.1 messages. Every builder is
 * namespace-aware, and the lookups depend on that: getFirstElement matches on namespace URI and
 * local name, so prefixes do not matter. Envelopes are made with exactly one empty Body, which can
 * be given one element. Fault documents are built on top of such an envelope.
 */
package MITI.util;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlUtil
{
    static public final String NS_SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    static public final String NS_COMMON = "urn:MITI:sf:common";

    static public DocumentBuilder getDocumentBuilder() throws ParserConfigurationException
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, parsed nodes report null for their namespace URI and local
        // name, and every getFirstElement lookup would return null.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder();
    }

    static public Document generateSoapMessageWithBody() throws ParserConfigurationException
    {
        Document doc = getDocumentBuilder().newDocument();
        Element envelope = doc.createElementNS(NS_SOAP, "soap:Envelope");
        doc.appendChild(envelope);
        envelope.appendChild(doc.createElementNS(NS_SOAP, "soap:Body"));
        return doc;
    }

    static public Document generateSoapMessageWithBody(
            String ns, String name, String[] attributes) throws ParserConfigurationException
    {
        Document doc = generateSoapMessageWithBody();
        Element e = doc.createElementNS(ns, name);
        //attributes come as name, value pairs
        for (int i = 0; i + 1 < attributes.length; i += 2)
            e.setAttribute(attributes[i], attributes[i + 1]);
        getSoapBody(doc).appendChild(e);
        return doc;
    }

    static public Element getSoapHeader(Element envelope)
    {
        return getFirstElement(envelope, NS_SOAP, "Header");
    }

    static public Element getSoapBody(Document doc)
    {
        return getFirstElement(doc.getDocumentElement(), NS_SOAP, "Body");
    }

    static public Element getFirstElement(Element parent, String ns, String localName)
    {
        // Only direct children are searched, in document order, and the first match wins. Text and
        // comment nodes are skipped.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element && ns.equals(n.getNamespaceURI())
                    && localName.equals(n.getLocalName()))
                return (Element)n;
        }
        return null;
    }

    static public void printXml(Element e, StringBuffer out) throws TransformerException
    {
        StringWriter writer = new StringWriter();
        // The default transformer copies the tree as it is, so the output starts with an XML
        // declaration and adds no indentation.
        TransformerFactory.newInstance().newTransformer().transform(
                        new DOMSource(e), new StreamResult(writer));
        out.append(writer);
    }

    static public Document prepareFaultMessage(
            Throwable t, String faultCode, String detailName)
    {
        try
        {
            Document doc = generateSoapMessageWithBody(NS_SOAP, "soap:Fault", new String[0]);
            // The body holds only the fault element built just above, so its first child is that
            // fault.
            Node fault = getSoapBody(doc).getFirstChild();
            //faultcode, faultstring and detail are unqualified in soap 1.1
            String[] parts = {"faultcode", faultCode, "faultstring", t.getMessage(), "detail", null};
            // The pairs become children in order: faultcode, faultstring, then detail. detail's
            // null text leaves it empty, and a null exception message likewise gives an empty
            // faultstring.
            for (int i = 0; i < parts.length; i += 2)
                fault.appendChild(doc.createElementNS(null, parts[i]))
                     .setTextContent(parts[i + 1]);
            // detail is the last child appended, so it receives the element named by detailName.
            fault.getLastChild().appendChild(
                            doc.createElementNS(NS_COMMON, detailName));
            return doc;
        }
        catch (ParserConfigurationException e)
        {
            // A builder that cannot be configured is rethrown unchecked, so callers need not
            // declare it.
            throw new IllegalStateException(e);
        }
    }
}
