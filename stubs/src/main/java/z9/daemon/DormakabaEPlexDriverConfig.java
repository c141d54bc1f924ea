// Stand-in for the Z9 platform: the ePlex driver's configuration (all values optional).
package z9.daemon;

public class DormakabaEPlexDriverConfig {
    public String apiUrl;
    public String apiClientId;
    public String apiClientSecret;
    public Integer mqttBrokerPort;
    public Boolean mqttUseSsl;
    public String mqttClientId;
    public String tunnelServiceUrl;
    public String tunnelStreamProxy;
    public Integer numExecutorThreads;
}
