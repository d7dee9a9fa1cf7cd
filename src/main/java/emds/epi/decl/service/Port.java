package emds.epi.decl.service;

import emds.util.wsdl.WSDLBinding;

/**
 * A port of a declared web service: its name, binding and address.
 */
public class Port {

    private final String name;
    private final WSDLBinding binding;
    private final String address;

    public Port(String name, WSDLBinding binding, String address) {
        this.name = name;
        this.binding = binding;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public WSDLBinding getBinding() {
        return binding;
    }

    public String getAddress() {
        return address;
    }
}
