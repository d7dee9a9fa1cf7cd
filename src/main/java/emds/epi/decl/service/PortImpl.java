package emds.epi.decl.service;

import emds.util.wsdl.WSDLBinding;

/**
 * A port a provided web service is served at: its name, binding and address.
 */
public class PortImpl {

    private final String portName;
    private final WSDLBinding binding;
    private final String address;

    public PortImpl(String portName, WSDLBinding binding, String address) {
        this.portName = portName;
        this.binding = binding;
        this.address = address;
    }

    public String getPortName() {
        return portName;
    }

    public WSDLBinding getBinding() {
        return binding;
    }

    public String getAddress() {
        return address;
    }
}
