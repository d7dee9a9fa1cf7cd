package emds.epi.impl.modell;

import emds.epi.decl.modell.ServiceExchangePattern;
import emds.epi.decl.modell.ServiceInterface;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * {@code <element type="ServiceInterface" pattern="ONE_WAY|REQUEST_RESPONSE"><parameter name=".."
 * type=".."/></element>}.
 */
public class ServiceInterfaceImpl extends ScenarioElementImpl<ServiceInterface> implements ServiceInterface {

    public ServiceInterfaceImpl(String processScenarioID, Element definition) {
        super(processScenarioID, definition);
    }

    public ServiceExchangePattern getExchangePattern() {
        String pattern = attribute("pattern");
        return pattern == null ? null : ServiceExchangePattern.valueOf(pattern);
    }

    public Map<String, String> getParameter() {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        for (Element parameter : children("parameter")) {
            parameters.put(parameter.getAttribute("name"), parameter.getAttribute("type"));
        }
        return parameters;
    }
}
