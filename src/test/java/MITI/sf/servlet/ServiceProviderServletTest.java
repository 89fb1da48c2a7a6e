/*
 * Deploys the example web application in an embedded Jetty server. It checks the echo servlet over
 * raw HTTP and through ServletServiceConsumer: echoed content, fault codes, refusal of a licence
 * token, call statistics and parameter lookup. The server, its URL and the uddi.license property
 * are set up once in start and shared by every test. The statistics checks compare counts before
 * and after, so calls made by other tests do not disturb them. The expected greeting comes from
 * the web application's configuration.
 */
package MITI.sf.servlet;

import static org.junit.Assert.*;

import MITI.sf.common.ServiceFaultException;
import MITI.util.XmlUtil;

import java.net.URL;
import java.net.URLConnection;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ServiceProviderServletTest
{
    static private final String ECHO = "<c:EchoRequest a='1'/>";
    static private ExecutionStatistics statistics = ServiceProviderServlet.getStatistics();
    static private WebAppContext context;
    static private String url;

    @BeforeClass
    static public void start() throws Exception
    {
        //deploy the example web application on a free port
        Server server = new Server(0);
        context = new WebAppContext("example/webapp", "/");
        server.setHandler(context);
        server.start();
        url = "http://localhost:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort();
        // Points the license provider's uddi property at its deployed servlet URL. This lets
        // ServletServiceConsumer match that URL to an in-memory provider named license.
        System.setProperty("uddi.license", url + "/license");
    }

    static private Document post(String header, String body) throws Exception
    {
        URLConnection connection = new URL(url + "/echo").openConnection();
        connection.setDoOutput(true);
        // With a null body, the header text is sent alone as the raw payload, which is how non-XML
        // input is sent. Otherwise an envelope binding the prefixes s and c is built around the
        // header and body.
        connection.getOutputStream().write((body == null ? header
                : "<s:Envelope xmlns:s='" + XmlUtil.NS_SOAP + "' xmlns:c='" + XmlUtil.NS_COMMON
                + "'>" + header + "<s:Body>" + body + "</s:Body></s:Envelope>").getBytes("utf-8"));
        return XmlUtil.getDocumentBuilder().parse(connection.getInputStream());
    }

    static private Element echoed(Document response)
    {
        return XmlUtil.getFirstElement(
                XmlUtil.getSoapBody(response), XmlUtil.NS_COMMON, "EchoRequest");
    }

    static private String faultCode(Document response)
    {
        return response.getElementsByTagName("faultcode").item(0).getTextContent();
    }

    @Test
    public void echoesTheRequestWithTheConfiguredParameter() throws Exception
    {
        Element echo = echoed(post("", ECHO));
        assertEquals("1", echo.getAttribute("a"));
        assertEquals("Hello from config.properties", echo.getAttribute("greeting"));
    }

    @Test
    public void faultsKeepTheProviderCodeOrNameTheFailure() throws Exception
    {
        // A body with another element gets the provider's own Client code. Unparsable input gets
        // MimbAgentException.
        assertEquals("Client", faultCode(post("", "<c:Other/>")));
        assertEquals("MimbAgentException", faultCode(post("not xml", null)));
    }

    @Test
    public void licenceTokenIsRefusedBeforeTheProviderRuns() throws Exception
    {
        // The fault code is the licence one even though the body holds a valid EchoRequest.
        assertEquals("LicenseRefused", faultCode(post(
                "<s:Header><c:OEMLicenseToken oemPartnerToken='p'/></s:Header>", ECHO)));
    }

    @Test
    public void consumerCallsOverHttpAndInMemory() throws Exception
    {
        ServletServiceConsumer consumer = new ServletServiceConsumer();
        Document request = XmlUtil.generateSoapMessageWithBody(
                XmlUtil.NS_COMMON, "EchoRequest", new String[] {"a", "1"});
        assertEquals("1",
                echoed(consumer.callService(url + "/echo", request, null)).getAttribute("a"));
        //a token is handed on over http, and the refusal comes back as a fault
        assertEquals("The licence token is refused", assertThrows(ServiceFaultException.class,
                () -> consumer.callService(url + "/echo", request, "p")).getMessage());
        //the licence provider runs in memory: its servlet counts no call
        long failed = statistics.getFailedCalls("license");
        assertThrows(ServiceFaultException.class,
                () -> consumer.callService(url + "/license", request, null));
        assertEquals(failed, statistics.getFailedCalls("license"));
    }

    @Test
    public void statisticsCountOneSuccessAndOneFailure() throws Exception
    {
        long success = statistics.getSuccessCalls("echo");
        long failed = statistics.getFailedCalls("echo");
        post("", ECHO);
        // An empty body has no EchoRequest, so the provider faults and exactly one failure is
        // added.
        post("", "");
        assertEquals(success + 1, statistics.getSuccessCalls("echo"));
        assertEquals(failed + 1, statistics.getFailedCalls("echo"));
    }

    @Test
    public void parametersComeFromConfigThenSystemProperties() throws Exception
    {
        // The configuration is loaded from the running server before the environment is built from
        // the echo servlet's own config.
        ServletServiceProviderEnvironment.loadConfigProperties(url);
        ServletServiceProviderEnvironment environment = new ServletServiceProviderEnvironment(
                null, context.getServletHandler().getServlet("echo").getServlet().getServletConfig());
        System.setProperty("greeting", "from a system property");
        System.setProperty("test.parameter", "set");
        // The configured greeting wins over the system property set just above. A name set only as
        // a system property is still found, and an unknown name gives null.
        assertEquals("Hello from config.properties", environment.getParameter("greeting"));
        assertEquals("set", environment.getParameter("test.parameter"));
        assertNull(environment.getParameter("test.unset"));
    }
}
