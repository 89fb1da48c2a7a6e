/*
 * Serves SOAP-over-HTTP requests for one service provider that a subclass supplies. Each request
 * body is parsed as XML, and a non-empty OEM partner token in the SOAP header first triggers a
 * call to the license service. The body is then handed to the provider, and the resulting envelope
 * or fault is written back as UTF-8 XML. init registers the provider with a consumer shared by all
 * instances, but the provider's own init waits for the first request, because the config URL is
 * built from that request's protocol and port. Call timings go into a static statistics object.
 */
package MITI.sf.servlet;

import MITI.messages.ServletServicesFramework.SVLT;
import MITI.sf.common.ServiceConsumer;
import MITI.sf.common.ServiceFaultException;
import MITI.sf.common.ServiceProvider;
import MITI.sf.common.ServiceProviderEnvironment;
import MITI.sf.common.Uddi;
import MITI.util.XmlUtil;
import MITI.util.log.MIRLogger;
import MITI.util.text.MessageLiteral;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public abstract class ServiceProviderServlet extends HttpServlet 
{
    /**
     * Static, so one statistics record is shared by every subclass loaded by the same class
     * loader; getStatistics exposes it.
     */
    static private ExecutionStatistics statistics = new ExecutionStatistics();
    /**
     * Static consumer shared by all instances; it is handed to each environment and used for the
     * license validation call.
     */
    static private ServiceConsumer serviceConsumer = new ServletServiceConsumer();

    /**
     * Read and written only inside the synchronized block in service, and set only after
     * initProvider returns, so if initialization throws, the next request tries again.
     */
    private boolean isInitialized = false;
    /**
     * Built in init; initProvider passes it to the provider's init.
     */
    private ServletServiceProviderEnvironment environment = null;

    public ServiceProviderServlet()
    {
        super();
    }
    
    /**
     * Registers the provider with the in-memory consumer before any request arrives, but the
     * provider's own init is not called here; that happens in initProvider.
     */
    public void init()
    {
        environment = new ServletServiceProviderEnvironment(
                        serviceConsumer, getServletConfig());
        ServletServiceConsumer.registerInMemoryServiceProvider(
                getServiceProvider(), environment);
    }
    
    /**
     * Called from service under the servlet's monitor until it first succeeds. It loads the shared
     * config properties from this same server, then initializes the provider with the environment
     * built in init.
     */
    private void initProvider(HttpServletRequest request)
                  throws ServletException
    {
        //load the config file from the local server
        String protocol = request.getProtocol();
        int i = protocol.indexOf('/');
        if (i >= 0)
            protocol = protocol.substring(0, i);
        // Only the first call across all servlets attempts the load, because loadConfigProperties
        // keeps whatever the first attempt produced.
        ServletServiceProviderEnvironment.loadConfigProperties(
                        protocol + "://localhost:" + request.getServerPort());

        ServiceProvider agent = getServiceProvider();
        //log init message
        SVLT.INITIALIZING.log(agent.getName());
        if (MIRLogger.getGlobalLevel() >= MessageLiteral.DEBUG)
        {
            SVLT.DEBUG_IS_ON.log();
        }

        try
        {
            agent.init(environment); 
        }
        catch (Throwable t)
        {
            //log failed agent initialization
            SVLT.FAILED_TO_INIT.log(
                        MIRLogger.getLogger(), t, agent.getName(), t.getMessage());
            // Reports the failure to the container; isInitialized stays false, so the next request
            // calls initProvider again.
            throw new ServletException(t.getMessage(), t);
        }
        //log init ok message
        SVLT.INITIALIZED.log(agent.getName());
    }
    
    public void destroy()
    {
        super.destroy();
        getServiceProvider().deinit();
    }
    
    protected void service(HttpServletRequest request, HttpServletResponse response)
                  throws ServletException, IOException
    {
        // Concurrent first requests wait here, so only one thread at a time runs initProvider for
        // this instance.
        synchronized (this)
        {
            if (!isInitialized)
            {
                //first time.. initialize the agent
                initProvider(request);
                isInitialized = true;
            }
        }
        
        //reset keep alive request time
        ServiceProviderEnvironment.updateLastRequestTime();
        
        // Stays null unless the SOAP header carries an OEMLicenseToken element; the provider
        // receives this value either way.
        String oemPartnerToken = null;
        //get document builder
        DocumentBuilder documentBuilder = null;
        try
        {
            documentBuilder = XmlUtil.getDocumentBuilder();
        }
        catch (ParserConfigurationException e)
        {
            throw new ServletException(e.getMessage(), e);
        }
        //external DTDs and entities of the request are not loaded
        documentBuilder.setEntityResolver(new EntityResolver()
        {
            public InputSource resolveEntity(String publicId, String systemId)
            {
                return new InputSource(new StringReader(""));
            }
        });
        //get service provider
        ServiceProvider agent = getServiceProvider();
        // prepare the response
        Document responseDocument = null;
        //generate response's stub
        try 
        {
            // The response envelope is built before the request is parsed, so the provider can
            // write into its body; a failure later replaces it with a fault document.
            responseDocument = XmlUtil.generateSoapMessageWithBody();
        }
        catch (ParserConfigurationException e)
        {
            throw new ServletException(e.getMessage(), e);
        }
        // One timer covers parsing, the license check and execution; the debug log further down
        // reuses it, so its time also includes writing the response.
        long timer = System.currentTimeMillis();
        try
        {
            //read ServiceRequest XML message
            InputStream inputStream = request.getInputStream();
            // A parse failure lands in the Throwable handler below and yields a MimbAgentException
            // fault rather than an HTTP error status.
            Document doc = documentBuilder.parse(inputStream);
            inputStream.close();
            Element e = doc.getDocumentElement();
            //log request
            if (MIRLogger.getGlobalLevel() >= MessageLiteral.DEBUG)
            {
                SVLT.REQUEST.log(agent.getName());
                StringBuffer out = new StringBuffer();
                XmlUtil.printXml(doc.getDocumentElement(), out);
                SVLT.XML_DOCUMENT.log(out.toString());
            }

            //found soap header of request
            Element soapHeader = XmlUtil.getSoapHeader(e);
            if (soapHeader != null)
            {
                //found OEMLicenseToken in the soap header
                Element oemLicenseToken = 
                    XmlUtil.getFirstElement(
                        soapHeader, XmlUtil.NS_COMMON, "OEMLicenseToken");
                if (oemLicenseToken != null)
                {
                    //get partner token and temporary license token
                    //from the element
                    oemPartnerToken = 
                        oemLicenseToken.getAttribute("oemPartnerToken");
                    String temporaryLicenseToken =
                        oemLicenseToken.getAttribute("temporaryLicenseToken");
                    // DOM getAttribute returns an empty string for an absent attribute, so a token
                    // element without oemPartnerToken skips license validation.
                    if (oemPartnerToken != null && oemPartnerToken.length() > 0)
                    {
                        //call license validation service
                        String licenseServiceUrl = 
                            Uddi.getServiceProviderUrl("license");
                        Document licenseRequest =
                            XmlUtil.generateSoapMessageWithBody(
                                XmlUtil.NS_COMMON, "VerifyOemLicenseTokenRequest",
                                new String[]
                                {
                                    "oemPartnerToken", oemPartnerToken,
                                    "temporaryLicenseToken", temporaryLicenseToken
                                }
                            );
                        // The returned value is not used; if this call throws, executeServiceCall
                        // is skipped and the catch blocks below send a fault response instead.
                        serviceConsumer.callService(
                            licenseServiceUrl, licenseRequest, null);
                    }
                }
            }

            //execute service call
            agent.executeServiceCall(
                XmlUtil.getSoapBody(doc), 
                XmlUtil.getSoapBody(responseDocument), 
                oemPartnerToken
            );
            //only a call that did not fail counts as a success
            statistics.registerSuccessCall(
                agent, request, System.currentTimeMillis() - timer);
        }
        catch (ServiceFaultException e)
        {
            //log failure
            SVLT.RETURNED_FAILURE.log(
                        MIRLogger.getLogger(), e, agent.getName(), e.getMessage());
            //generate fault message
            responseDocument = e.generateFaultMessage();
            //register failure
            statistics.registerFailedCall(
                agent, request, System.currentTimeMillis() - timer);
        }
        catch (Throwable t)
        {
            //log failure
            SVLT.FAILED.log(MIRLogger.getLogger(), t, agent.getName(), t.getMessage());
            //generate fault message
            responseDocument = 
                XmlUtil.prepareFaultMessage(
                    t, "MimbAgentException", "MimbAgentException");
            //register failure
            statistics.registerFailedCall(
                agent, request, System.currentTimeMillis() - timer);
        }
        // Both normal and fault documents are sent here, with the content type set before the
        // output stream is obtained.
        try
        {
            //send SOAP response
            response.setContentType("text/xml");
            // Auto-flush is off, so the UTF-8 text stays buffered until close pushes it to the
            // response.
            PrintStream printStream = 
               new PrintStream(response.getOutputStream(), false, "utf-8");
            printXml(responseDocument, printStream);
            printStream.close();
        }
        catch (TransformerException e)
        {
            throw new ServletException(e.getMessage(), e);
        }
        // Measured after sending, so this logged time is larger than the duration recorded in the
        // statistics.
        long t = System.currentTimeMillis() - timer;
        //log response
        if (MIRLogger.getGlobalLevel() >= MessageLiteral.DEBUG)
        {
            // Any exception from this debug output is caught and ignored; the response has already
            // been written.
            try
            {
                SVLT.RESPONSE.log(agent.getName(), t);
                StringBuffer out = new StringBuffer();
                XmlUtil.printXml(responseDocument.getDocumentElement(), out);
                SVLT.XML_DOCUMENT.log(out.toString());
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * @return the ExecutionStatistics
     */
    static public ExecutionStatistics getStatistics()
    {
        return statistics;
    }
    
    /**
     * Implemented by subclass to provide the service provider instance
     */
    abstract protected ServiceProvider getServiceProvider();

    /**
     * The whole document is serialized into a buffer first and then printed in a single call.
     */
    private void printXml(Document doc, PrintStream out) 
             throws TransformerException
    {
        StringBuffer sb = new StringBuffer();
        XmlUtil.printXml(doc.getDocumentElement(), sb);
        out.print(sb.toString());
    }
}
