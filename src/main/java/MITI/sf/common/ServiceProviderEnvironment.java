/*
 * Gives a provider a consumer for calling other services, and its parameters, looked up here in
 * the process environment. An unset name gives null. A static timestamp, shared by all instances,
 * holds the time of the latest updateLastRequestTime call.
 */
package MITI.sf.common;

public class ServiceProviderEnvironment
{
    static private volatile long lastRequestTime;
    private ServiceConsumer serviceConsumer;

    public ServiceProviderEnvironment(ServiceConsumer serviceConsumer)
    {
        this.serviceConsumer = serviceConsumer;
    }

    static public void updateLastRequestTime()
    {
        lastRequestTime = System.currentTimeMillis();
    }

    public ServiceConsumer getServiceConsumer()
    {
        return serviceConsumer;
    }

    public String getParameter(String parameter)
    {
        //the base source is the process environment
        return System.getenv(parameter);
    }
}
