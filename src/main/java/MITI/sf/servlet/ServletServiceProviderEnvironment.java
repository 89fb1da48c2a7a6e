/*
 * Supplies configuration parameters to service providers running in a servlet. A lookup tries, in
 * order, a properties file fetched from the local server, the servlet's init parameters, the web
 * application's context parameters, the base environment, and JVM system properties. The
 * properties are static and shared by all environments, and ServiceProviderServlet fills them
 * through loadConfigProperties before initializing its provider.
 */
package MITI.sf.servlet;

import MITI.messages.ServletServicesFramework.SVLT;
import MITI.sf.common.ServiceConsumer;
import MITI.sf.common.ServiceProviderEnvironment;
import MITI.util.log.MIRLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class ServletServiceProviderEnvironment extends ServiceProviderEnvironment
{
    /**
     * Null until the first load attempt; after that it is a Properties object, possibly empty, so
     * the null check in loadConfigProperties stops any further attempt.
     */
    static private Properties appConfigProperties = null; 
    static public final String CONFIG_URL = 
            "/MetaIntegrationConfiguration/config.properties";
    private ServletConfig config;
    
    public ServletServiceProviderEnvironment(
            ServiceConsumer serviceConsumer, ServletConfig config)
    {
        super(serviceConsumer);
        this.config = config;
    }

    /**
     * Static and synchronized, so servlets starting concurrently cannot load the file twice.
     */
    static synchronized public void loadConfigProperties(String protocolHostAndPort)
    {
        if (appConfigProperties == null)
        {
            String configUrl = 
                protocolHostAndPort + ServletServiceProviderEnvironment.CONFIG_URL; 
            try
            {
                // Assigned before the URL is opened, so after an IOException the field holds an
                // empty set and the file is not fetched again.
                appConfigProperties = new Properties();
                InputStream inputStream =
                     new URL(configUrl).openStream();
                if (inputStream != null)
                {
                    //file exists
                    appConfigProperties.load(inputStream);
                    inputStream.close();
                    SVLT.LOADED_CONFIG.log(configUrl);
                } 
                else 
                    SVLT.CANT_FIND_CONFIG.log(configUrl);
            }
            catch (IOException e)
            {
                SVLT.CANT_LOAD_CONFIG.log(MIRLogger.getLogger(), e, 
                        configUrl, e.getMessage());
            }
        }
    }
    
    /**
     * Returns the first non-null value in the lookup order, so a key in the config file overrides
     * the same name in web.xml or a -D system property; null means no source defines it.
     */
    public String getParameter(String parameter)
    {
        String p = null;

        if (appConfigProperties != null)
        {
            //config file was loaded
            p = appConfigProperties.getProperty(parameter);
            if (p != null)
                //return configuration parameter found in the config file
                return p;
        }
        p = config.getInitParameter(parameter);
        if (p != null)
            return p; 
        //get Servlet Context
        ServletContext context = config.getServletContext();
        p = context.getInitParameter(parameter);
        if (p != null)
            return p; 
        p = super.getParameter(parameter);
        if (p != null)
            return p; 
        p = System.getProperty(parameter);
        if (p != null)
            return p; 
        return null;
    }
}
