package emds.epi.impl.remoteservice;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.http.ServletEngine;
import emds.epi.impl.configuration.ParameterBasedConfigElement;
import emds.epi.impl.util.ClassLoaderHelper;
import emds.webservice.factory.WSException;
import emds.webservice.factory.WSServiceAnalyzer;
import emds.webservice.type.InterfaceDesc;

import org.w3c.dom.Element;

/**
 * Wrapper around RemoteSoapBase that exposes a web plugin instance over SOAP.
 * It analyzes general classes (WSServiceAnalyzer.analyzeGenerallClass) to
 * generate the SOAP interface.
 * 
 * @see RemoteSoapBase 
 */
public class RemoteSoapWebPlugin extends RemoteSoapBase
{
	/**
	 * Holds the name of the plugin
	 */
	private String pluginName;
	
	private Object pluginInstance;
	
	protected InterfaceDesc analyzeInterfaceClass(Class<?> remoteInterface) throws WSException
	{
		
		return WSServiceAnalyzer.analyzeGenerallClass(remoteInterface,!remoteInterface.isInterface());
	}
	
	public void onRegister(ServletEngine servletEngine)
	{
		super.onRegister(servletEngine);
	}		
	
	/**
	 * Additional configuration items needed for web plugins.
	 * 
	 * @param configurationElement
	 * @throws Exception
	 */
	public void initialize(Element configurationElement) throws Exception 
	{
		this.pluginName=configurationElement.getAttribute("pluginName");	
		pluginInstance=ClassLoaderHelper.loadClassFromConfiguration(new ParameterBasedConfigElement(configurationElement));
		/*
		 * Name of the service is the name of the plugin prefixed with "plugin."
		 */
		initialize(
				configurationElement.getAttribute("interface"),
				"plugin."+this.pluginName,
				Integer.parseInt(configurationElement.getAttribute("auth")));
	}
	
	/**
	 * Readily configures a generall web plugin with an remote interface and it's corrosponding
	 * service interface.
	 * 
	 * @param interfaceClass
	 */
	public void initialize(String pluginName,Object pluginInstance,Class<?> interfaceClass,int authType) throws EpiBaseException
	{
		this.pluginName=pluginName;
		this.pluginInstance=pluginInstance;
		super.initialize(interfaceClass,pluginName,authType);
	}
	
	/**
	 * Returns the current plugin instance
	 */
	public Object getPluginInstance()
	{
		return this.pluginInstance;
	}	
	
	public Object obtainTargetObject()
	{
		return pluginInstance;
	}
}
