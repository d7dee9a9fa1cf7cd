/*
 * Serves a SOAP endpoint built from a Java interface or class. initialize stores the interface,
 * name and auth mode, then calls configure, which analyzes the interface and creates the message
 * factory and fault handler. onRegister then builds the WSDL and adds one port per context path. A
 * GET with a wsdl parameter returns that WSDL. A POST is parsed, dispatched by the body's first
 * element to an operation invoked on obtainTargetObject, and answered with a SOAP reply or a
 * fault. Subclasses supply the target object and may change how the interface is analyzed.
 */
package emds.epi.impl.remoteservice;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.OrchestraSecurityException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.http.HTTP_OPERATION;
import emds.epi.decl.http.HttpInboundProcessor;
import emds.epi.decl.http.ServletEngine;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.Role;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.decl.server.security.UserPrincipal;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.util.XMLHelper;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;
import emds.util.OrchestraFactoryLoader;
import emds.util.communication.SOAPFaultHandler;
import emds.util.wsdl.SOAPPortData;
import emds.util.wsdl.WSDL;
import emds.util.wsdl.WSDLBinding;
import emds.util.wsdl.WSDLComposition;
import emds.util.wsdl.WSDLPort;
import emds.util.wsdl.WSDLService;
import emds.util.wsdl.xml.WSDLEmitter;
import emds.webservice.factory.WSException;
import emds.webservice.factory.WSServiceAnalyzer;
import emds.webservice.transformer.DOMEmitter;
import emds.webservice.transformer.DOMReader;
import emds.webservice.type.InterfaceDesc;
import emds.webservice.type.Operation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;

/**
 * Implements a HttpInbound processor for SOAP based communication. The class
 * can be used for implementing CRUD support for asset or projects as well as
 * for web services.
 */
public abstract class RemoteSoapBase implements HttpInboundProcessor
{
	/**
	 * Static, so all instances and subclasses share it for registration and disabled-auth
	 * messages.
	 */
	private static Logger logger=Logger.getLogger("emds.runtime.RemoteSoapService");
	
	/*
	 * This refers to the interface that is the blueprint of the service.
	 */
	private Class<?> remoteInterface;
	
	/**
	 * Holds the compiled interface description.
	 */
	private InterfaceDesc interfaceLayer;
	
	/*
	 * Holds the WSDL definition for the service.
	 */
	private WSDLComposition wsdlComposition;
	
	/**
	 * Provides SOAP message creation.
	 */
	private MessageFactory messageFactory;
	
	/*
	 * Fault handler for creating soap faults from EPI exceptions
	 */
	private SOAPFaultHandler soapFaultHandler=null;
	
	/*
	 * Holds the type of the access check. 
	 */
	private int authMode=0;
	
	/**
	 * Registry name of the endpoint; the base path, unique name and display name all use it.
	 */
	private String uniqueServiceName;
	
	/**
	 * Performs additional configuration of the service..
	 */				
	public void configure() throws ConfigurationException
	{		
		// Runs from initialize once remoteInterface is set. Any failure in analysis or factory
		// creation is wrapped in one ConfigurationException that names the interface.
		try
		{
			// Goes through the overridable analyzeInterfaceClass, which RemoteSoapWebPlugin
			// replaces so that plain classes can be analyzed too.
			this.interfaceLayer=analyzeInterfaceClass(remoteInterface);
			this.messageFactory=OrchestraFactoryLoader.newSOAPMessageFactory();
			// Faults are built as SOAP 1.1.
			this.soapFaultHandler=new SOAPFaultHandler("1.1");
		} catch (Exception e)
		{
			throw new ConfigurationException(LocalizedStringRepository.get("exception.failed_to_configure_remote_service")+remoteInterface.getCanonicalName(),e);
		}
	}

	protected Class<?> getRemoteInterface()
	{
		return remoteInterface;
	}

	public boolean grantAccessToAnonymousCertificate()
	{
		return false;
	}
	
	public boolean checkSignersAgainstTrustStore() {
		return false;
	}
	
	public boolean checkCertificateChain() {
		return false;
	}
	
	public boolean checkCertificateValidity() {
		return false;
	}	
	
	protected InterfaceDesc analyzeInterfaceClass(Class<?> remoteInterface) throws WSException
	{
		return WSServiceAnalyzer.analyzeInterface(remoteInterface);
	}	
	
	protected void initialize(Class<?> interfaceClass,String uniqueName, int reqAuthMode) throws EpiBaseException
	{
		this.remoteInterface=interfaceClass;
		this.uniqueServiceName=uniqueName;
		this.authMode=reqAuthMode;
		// Clamps the mode into 0..3; for example 5 becomes 3 and -2 becomes 0. Mode 0 means
		// authentication is off, and that is logged.
		if (this.authMode<0) this.authMode=0;
		if (this.authMode>3) this.authMode=3;
		if (this.authMode==0) logger.log(Level.INFO,"Service: "+uniqueName+" is registerd with deactivated authentification");
		// Must come last, because configure analyzes the remoteInterface assigned above.
		this.configure();
	}
	

	protected void initialize(String interfaceClass,String uniqueName, int reqAuthMode) throws Exception
	{
		// Loads the name with this class's loader, so the interface must be visible to it;
		// ClassNotFoundException propagates.
		initialize(this.getClass().getClassLoader().loadClass(interfaceClass),uniqueName,reqAuthMode);
	}
	
	/**
	 * Calculate the basic information of the service.
	 */
	public void onRegister(final ServletEngine servletEngine) 
	{
		try
		{
			/*
			 * Lets calculate the basic structure of the service
			 */
			wsdlComposition=interfaceLayer.getWSDLBase();
		} catch (Exception e)
		{
			LogHelper.logError("Failed to create WSDL structure",e);
		}
		// Must follow the WSDL build: ports go into the main WSDL, using its first binding and
		// first service.
		List<String> contextPath=servletEngine.getContextPath(this);
		WSDL wsdl=wsdlComposition.getWSDLByID(wsdlComposition.getMainWSDL());
		WSDLBinding binding=wsdl.getBindings().get(0);
		WSDLService wsdlService=wsdl.getServices().get(0);
		// Ports are numbered from zero in path order; two paths give Port0 and Port1, each with
		// its own URL.
		int i=0;
		for (String path : contextPath)
		{
			WSDLPort port=new WSDLPort("Port"+(i++),binding.getName());
			SOAPPortData soapData=new SOAPPortData();
			port.setPortData(soapData);
			logger.info("Registering SOAP service, url = "+path);
			soapData.setServiceURL(path);
			wsdlService.add(port);
		}
	}

	public String getBasePath() {
		// For a service named orders, this gives /RemoteService/orders.
		return "/RemoteService/"+uniqueServiceName;
	}

	public String getContextPath() {
		return "Service";
	}

	public int getAuthMethod() {
		return authMode;
	}
	
	public Set<NamedReference<Role>> getRoles() {
		Set<NamedReference<Role>> roles=new HashSet<NamedReference<Role>>();
		// Requires the RUNTIME role Remote.Administrator, the same role getSuperUserRole names.
		roles.add(new NamedReference<Role>("RUNTIME","Remote.Administrator"));
		return roles;
	}	
	
	/**
	 * @see HttpInboundProcessor#getUniqueName()
	 */
	public String getUniqueName() {
		return uniqueServiceName;
	}

	public String getDisplayName() {
		return uniqueServiceName;
	}		

	/**
	 * Assigns the trusted user named in the SOAP auth header, if any, and
	 * returns the principal that was current before.
	 */
	public UserPrincipal inferSecurityContext(SOAPMessage message) throws SOAPException,OrchestraSecurityException,EpiBaseException
	{
		// Captured before any change so the caller can restore it; onProcess saves and restores
		// its own copy instead.
		UserPrincipal current=SecurityContext.getCurrentPrincipal();
		SOAPHeader header=message.getSOAPHeader();
		// Without a SOAP header, or without an authInfo element in the urn:emds:auth namespace,
		// the principal is left unchanged.
		if (header==null) 
		{
			return current;
		}
		
		Element authInfo=XMLHelper.getFirstChildElement(header,new QName("urn:emds:auth","authInfo"));
		if (authInfo==null) 
		{
			return current;
		}
		
		String userID=authInfo.getAttribute("userIdentifier"); 
		SecurityService securityService=ServiceRegistry.getServiceInstance("SecurityService",SecurityService.class);
		UserPrincipal principal = securityService.getUserForTrustedUser(ReferenceFactory.createNamedReferenceUniqueName(userID,Credential.class));
		// Replaces the current principal. Restoring it is the caller's job, which onProcess does
		// in its finally block.
		SecurityContext.assignUserPrincipal(principal);
		return current;
	}	
	
	public String getScenario() {
		return "RUNTIME";
	}	
	
	/**
	 * Writes the WSDL of the service to the response. 
	 */
	private void emitWSDL(HttpServletResponse resp) throws EpiBaseException
	{
		WSDLEmitter wsdlemitter=new WSDLEmitter();
		// Picks the WSDL matching the interface namespace and exports it with an empty base
		// string.
		WSDL wsdl=this.wsdlComposition.getWSLD(interfaceLayer.getNamespace());
		Element elem=wsdlemitter.exportWSDL(wsdlComposition,wsdl, "");
		try
		{
			resp.setContentType("text/xml");
			// Content type is set before the body is written, because it must come before any
			// output.
			XMLHelper.writeNode(resp.getOutputStream(), elem, "UTF-8",true);
			resp.getOutputStream().flush();
		} catch (TransformerException e)
		{
			// Serialization failures become a ConfigurationException, and write failures a
			// TechnicalException.
			throw new ConfigurationException(LocalizedStringRepository.get("exception.failed_to_create_wsdl_response"),e);
		}
		catch (IOException e)
		{
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_write_wsdl_response"),e,false);
		}
	}
	
	/**
	 * Simple helper method to convert request MimeHeaders.
	 */
	public MimeHeaders createMimeHeaders(HttpServletRequest req)
	{
		MimeHeaders headers = new MimeHeaders();
		Enumeration<?> headerNames=req.getHeaderNames();
		while (headerNames.hasMoreElements())
		{
			String name=(String) headerNames.nextElement();
			Enumeration<?> values=req.getHeaders(name);
			// Several values of one header are joined with commas; Accept a and Accept b become
			// a,b. A header with no values is added as an empty string.
			String myValue="";
			while (values.hasMoreElements())
			{
				if (myValue.length()>0) myValue=myValue+",";
				myValue=myValue+values.nextElement();
			}
			headers.addHeader(name,myValue);
		}
		return headers;
	}
	
	/**
	 * Process a SOAP message and return a created message instance.
	 * 
	 * @param inputStream
	 * @return A readed soap message.
	 */
	public SOAPMessage readMessage(InputStream inputStream,MimeHeaders mimeHeaders) throws TechnicalException
	{
		try
		{
			// The MIME headers let the factory read the content type, including multipart
			// messages. Any parse error becomes a TechnicalException.
			return this.messageFactory.createMessage(mimeHeaders,inputStream);
		} catch (Exception e)
		{
			throw new TechnicalException(LocalizedStringRepository.get("exception.processing_of_service_operation_failed"),e,false);
		}
	}	
	
	/**
	 * Writes a SOAP message in an HTTP response. 
	 */
	private void writeSoapMessage(SOAPMessage soapMessage,HttpServletResponse resp) throws SOAPException,IOException
    {
    	MimeHeaders headers=soapMessage.getMimeHeaders();
    	Iterator<?> it=headers.getAllHeaders();
		// Copies every message header to the response. Content-Type defaults to text/xml only when
		// no header is named exactly Content-Type, and that comparison is case-sensitive.
		boolean hasContentType=false;
		while (it.hasNext()) {
			MimeHeader mh=(MimeHeader)it.next();
			resp.setHeader(mh.getName(),mh.getValue());
			if (mh.getName().equals("Content-Type")) hasContentType=true;			
		}
		if (!hasContentType) {
	    	resp.setHeader("Content-Type","text/xml");
		}
		// Headers are all set before the body is written, since the response can be committed once
		// output starts.
		OutputStream out=resp.getOutputStream();
    	soapMessage.writeTo(out);    	
    }	
	
	/**
	 * Returns the object the SOAP operations are invoked on.
	 */
	public abstract Object obtainTargetObject();
	
	/**
	 * Serves the WSDL on GET and processes SOAP calls on POST. 
	 */
    public void onProcess(HTTP_OPERATION operation,final HttpServletRequest req,HttpServletResponse resp) throws EpiBaseException
    {
    	// A GET without a wsdl parameter falls through and writes nothing.
    	if (operation==HTTP_OPERATION.HTTP_GET)
    	{
    		if (req.getParameter("wsdl")!=null)
    		{
    			emitWSDL(resp);
    			/*
    			 * Return here after creating the WSDL
    			 */
    			return;
    		} 
    	} else if (operation==HTTP_OPERATION.HTTP_POST)
    	{
    		/*
    		 * At this point we should process the SOAP request.
    		 */
    		MimeHeaders mimeHeaders=createMimeHeaders(req);
    		// Saved before the SOAP header can change it; the finally block restores it on every
    		// exit.
    		UserPrincipal current=SecurityContext.getCurrentPrincipal();
    		
    		/*
    		 * Create a runtime context to process the current TX.
    		 */
    		RuntimeContextHandle handle=RuntimeContext.createContext(true);
    		try
    		{
        		// Everything from parsing to writing the reply runs inside the runtime context, so
        		// any exception here rolls it back.
        		SOAPMessage soapMessage=readMessage(req.getInputStream(),mimeHeaders);
        		SOAPBody soapBody=soapMessage.getSOAPBody();
        		Element methodElement=XMLHelper.getFirstChildElement(soapBody,"*");
        		String methodName=methodElement.getLocalName();
        		// Drops everything after the first dot, so getItem.request becomes getItem. A name
        		// that starts with a dot is kept whole.
        		if (methodName.indexOf(".")>0)
        		{
        			methodName=methodName.substring(0,methodName.indexOf('.'));	
        		} 
        		Operation dynamicOperation=interfaceLayer.getOperation(methodName);
        		if (dynamicOperation!=null)
        		{        		
        			// The principal changes only for a known operation; an unknown name throws
        			// before this point.
        			inferSecurityContext(soapMessage);
        			Object service=obtainTargetObject();
        			// Arguments are read from the request body, and results are written into a new
        			// document, both in the interface namespace.
        			DOMReader domReader=new DOMReader(interfaceLayer.getNamespace(), soapBody);
        			DOMEmitter domEmitter=new DOMEmitter(interfaceLayer.getNamespace(), "emds");
        			dynamicOperation.invoke(service, domReader, domEmitter);
        			SOAPMessage soapResult=messageFactory.createMessage();
        			SOAPBody soapResultBody=soapResult.getSOAPBody();
        			SOAPPart sp=soapResult.getSOAPPart();
        			SOAPEnvelope env=sp.getEnvelope();
        			// Binds the emds prefix on the envelope so the imported result, written with
        			// that prefix, stays resolvable.
        			env.addNamespaceDeclaration("emds",interfaceLayer.getNamespace());
        			// A deep import copies the result tree into the reply's own document before it
        			// is appended.
        			soapResultBody.appendChild(sp.importNode(domEmitter.getDocument().getDocumentElement(), true));
        			// Updates the message's MIME headers, which writeSoapMessage then copies to
        			// the response.
        			soapResult.saveChanges();
        			writeSoapMessage(soapResult,resp);
        		} else
        		{
        			throw new SOAPException("Unknown operation: "+methodName);
        		}
        		// Commits only after the reply has been written, so a failure while writing still
        		// rolls back.
        		handle.commit();
    		} catch (Exception e)
    		{
    			// On any failure, the context is rolled back, the caller's principal is restored,
    			// and a 500 SOAP fault carrying the exception message is written. The finally
    			// block still runs before the return.
    			handle.rollback();
    			SecurityContext.assignUserPrincipal(current);
    			try {
    	    		resp.setStatus(500);
    	    		SOAPMessage msg=soapFaultHandler.createSoapFault("Orchestra", "Orchestra.Fault", e.getMessage());
    				writeSoapMessage(msg,resp);    
    	    		return;
    			} catch (Exception e2)
    			{
    				// An exception reaches the caller only if the fault itself cannot be built or
    				// written.
    				throw new TechnicalException(LocalizedStringRepository.get("exception.error_during_soap_processing"),e2,false);
    			}
    		} finally
    		{
    			// Runs on success and on failure alike, so a principal set from the SOAP header
    			// never outlives the request and the handle is always closed.
    			SecurityContext.assignUserPrincipal(current);
    			handle.close();
    		}
    	}
    }
    
	public boolean supportsOperation(HTTP_OPERATION operation)
	{
		// Only GET and POST are accepted, matching the two branches of onProcess.
		return operation==HTTP_OPERATION.HTTP_GET||operation==HTTP_OPERATION.HTTP_POST; 
	}	

	public boolean allowNullPathInfo() {
		return false;
	}

	public boolean executeWithoutSecurity(HttpServletRequest req, HttpServletResponse resp) 
	{
		// True only for GET, in any letter case, which covers WSDL retrieval; POST is never
		// exempt.
		return req.getMethod().equalsIgnoreCase("GET");
	}	
	
	/**
	 * Allow the usage of the super user role
	 */
	public boolean isAllowSuperUser() 
	{
		return false;
	}

	/**
	 * Returns the reference to the special admin role
	 */
	public Reference<Role> getSuperUserRole() 
	{
		// Names the same Remote.Administrator role as getRoles, by scenario, type and name, with
		// id -1.
		return new Reference<Role>("RUNTIME","Role",-1L,"Remote.Administrator");
	}	
	
	public NamedReference<Credential> getTrustedSigner()
	{
		return null;
	}

	public boolean overwriteCompleteBasePath() {
		return false;
	}
	
	public Reference<?> getScenarioReference() {
		return null;
	}	

}
