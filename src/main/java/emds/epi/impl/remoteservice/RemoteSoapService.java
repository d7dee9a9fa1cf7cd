package emds.epi.impl.remoteservice;

import emds.epi.decl.http.HttpInboundProcessor;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.baseservices.ServiceRegistry;

/**
 * HTTP inbound processor that exposes a service from the ServiceRegistry
 * over SOAP, using the SOAP processing of {@link RemoteSoapBase}.
 */
public class RemoteSoapService extends RemoteSoapBase implements HttpInboundProcessor, ConfigurableObject
{
	/**
	 * Name of the service is the unique name in the service registry.
	 */
	private String serviceName;

	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception
	{
		this.serviceName=configurationElement.getAttribute("service");
		String interfaceName=configurationElement.getAttribute("interface");
		initialize(interfaceName,serviceName,Integer.parseInt(configurationElement.getAttribute("auth")));
	}

	@SuppressWarnings(value="unchecked")
	public Class<? extends Service> getRemoteInterface() {
		return (Class<? extends Service>) super.getRemoteInterface();
	}
	
	/**
	 * Returns the instance using the ServiceRegistry.
	 */
	public Object obtainTargetObject() 
	{
		return ServiceRegistry.getServiceInstance(serviceName,getRemoteInterface());
	}
}
