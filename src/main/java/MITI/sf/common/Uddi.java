package MITI.sf.common;

public class Uddi
{
    static public String getServiceProviderUrl(String name)
    {
        //each provider's url is set by the system property uddi.NAME
        return System.getProperty("uddi." + name);
    }
}
