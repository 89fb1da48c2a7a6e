/*
 * Calls a service by URL. If a provider registered in this JVM has that URL as its uddi system
 * property, the provider runs directly on the request's SOAP body and fills a fresh response
 * envelope. Otherwise the request is serialized and POSTed over HTTP; any partner token is first
 * added to a copy as an OEMLicenseToken header element, and a SOAP fault in the reply is rethrown
 * as ServiceFaultException. The registry is static, shared by all instances and keyed by provider
 * name, so a second provider with the same name replaces the first.
 */
package MITI.sf.servlet;

import MITI.sf.common.ServiceConsumer;
import MITI.sf.common.ServiceFaultException;
import MITI.sf.common.ServiceProvider;
import MITI.sf.common.ServiceProviderEnvironment;
import MITI.sf.common.Uddi;
import MITI.util.XmlUtil;

import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ServletServiceConsumer implements ServiceConsumer
{
    static private Map<String, ServiceProvider> providers = new ConcurrentHashMap<>();

    static public void registerInMemoryServiceProvider(
            ServiceProvider provider, ServiceProviderEnvironment environment)
    {
        providers.put(provider.getName(), provider);
    }

    public Document callService(String url, Document request, String oemPartnerToken)
            throws Exception
    {
        //a provider registered in this jvm runs in memory
        for (ServiceProvider provider : providers.values())
        {
            // The uddi property is read on each call, so a property set after registration still
            // counts. A null url matches no provider.
            if (url != null && url.equals(Uddi.getServiceProviderUrl(provider.getName())))
            {
                Document response = XmlUtil.generateSoapMessageWithBody();
                // In memory the token is passed straight to the provider and no header is built.
                // An exception the provider throws propagates unchanged rather than being returned
                // as a fault document.
                provider.executeServiceCall(XmlUtil.getSoapBody(request),
                        XmlUtil.getSoapBody(response), oemPartnerToken);
                return response;
            }
        }
        //any other url: the token goes into the soap header
        if (oemPartnerToken != null)
        {
            // The copy leaves the caller's document without the header, so the same request can be
            // sent again.
            request = (Document)request.cloneNode(true);
            Element envelope = request.getDocumentElement();
            Element header = XmlUtil.getSoapHeader(envelope);
            // When there is no Header, one is inserted as the envelope's first child, ahead of
            // Body.
            if (header == null)
                header = (Element)envelope.insertBefore(request.createElementNS(
                        XmlUtil.NS_SOAP, "soap:Header"), envelope.getFirstChild());
            Element token = request.createElementNS(XmlUtil.NS_COMMON, "OEMLicenseToken");
            token.setAttribute("oemPartnerToken", oemPartnerToken);
            header.appendChild(token);
        }
        //post the request over http
        StringBuffer sb = new StringBuffer();
        XmlUtil.printXml(request.getDocumentElement(), sb);
        URLConnection connection = new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        connection.getOutputStream().write(sb.toString().getBytes("utf-8"));
        Document response = XmlUtil.getDocumentBuilder().parse(connection.getInputStream());
        //a soap fault is thrown
        Element fault = XmlUtil.getFirstElement(
                        XmlUtil.getSoapBody(response), XmlUtil.NS_SOAP, "Fault");
        // faultcode and faultstring are found by tag name anywhere inside the fault, which matches
        // the unqualified elements that prepareFaultMessage builds.
        if (fault != null)
            throw new ServiceFaultException(
                fault.getElementsByTagName("faultcode").item(0).getTextContent(),
                fault.getElementsByTagName("faultstring").item(0).getTextContent());
        return response;
    }
}
