package emds.epi.impl.modell;

import emds.epi.decl.modell.MessageType;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * {@code <element type="MessageType" rootName="{namespace}local" typeName=".."
 * typeImported="true|false" elementImported="true|false"/>}.
 */
public class MessageTypeImpl extends ScenarioElementImpl<MessageType> implements MessageType {

    public MessageTypeImpl(String processScenarioID, Element definition) {
        super(processScenarioID, definition);
    }

    public QName getMessageTypeRootName() {
        return QName.valueOf(attribute("rootName"));
    }

    public String getMessageTypeTypeName() {
        return attribute("typeName");
    }

    public boolean isTypeImported() {
        return flag("typeImported");
    }

    public boolean isElementImported() {
        return flag("elementImported");
    }
}
