/*
 * Writes the documentation details of a channel element. It first writes the channel type name,
 * then the parameters of the service interface of the channel's default operation when one is set.
 * Finally it adds any extra details from an emitter class that the channel type itself declares.
 */
package emds.epi.impl.documentation;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ChannelDescriptor;
import emds.epi.decl.modell.OrchestraModel;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.server.documentation.DocuContainer;
import emds.epi.decl.server.documentation.DocuTypeEmitter;
import emds.epi.decl.server.documentation.EmitterBase;
import emds.epi.impl.modell.OrchestraModelImpl;

import javax.xml.stream.XMLStreamWriter;

public class ChannelEmitter implements DocuTypeEmitter {


  @Override
  public void emitTypeInfo(DocuContainer parent, ProcessScenario scenario, XMLStreamWriter streamWriter,
                           ScenarioElement element) throws Exception {
    Channel channel = (Channel) element;
    EmitterBase.emitDataString(streamWriter, "channeltype", channel.getChannelTypeName());
    if (channel.getDefaultOperation() != null) {
      ServiceInterface sIf = scenario.load(channel.getDefaultOperation());
      EmitterBase.emitParameters(streamWriter, sIf.getParameter());
    }
    OrchestraModel modell = OrchestraModelImpl.getInstance();
    // The descriptor comes from the global model instance, looked up by the same type name that
    // was just emitted.
    ChannelDescriptor descriptor = modell.lookupChannelType(channel.getChannelTypeName());
    // need to invoke the emitter of the channel type if available
    if (descriptor.getDocumentationClass() != null) {
      // The class is loaded through the descriptor's own class loader, so a documentation class
      // packaged with the channel type resolves even when this loader cannot see it; newInstance
      // needs an accessible no-argument constructor.
      Class<?> docuTypeClass = descriptor.getOwningClassLoader().loadClass(descriptor.getDocumentationClass());
      DocuTypeEmitter detailEmitter = (DocuTypeEmitter) docuTypeClass.newInstance();
      // The detail emitter writes into the same stream after the generic data and receives the
      // same arguments.
      detailEmitter.emitTypeInfo(parent, scenario, streamWriter, element);
    }

  }


  @Override
  public String getSupportedType() {

    return "Channel";
  }

}
