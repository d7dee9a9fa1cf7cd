package emds.epi.decl.server.queuing;

import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.modell.ScenarioElement;

import javax.xml.namespace.QName;

/**
 * Queue names, and the topic of an element's work: the text of its reference.
 */
public class QueueConstants {

	public static final String QUEUE_NAME_BEST_EFFORT = "BestEffort";

	public static String getTopicForReference(Reference<?> reference) {
		return reference.toString();
	}

	public static <T extends ScenarioElement> Reference<T> getReferenceForTopic(String topic, Class<T> type) {
		return ReferenceFactory.createReferenceFromQName(QName.valueOf(topic), type);
	}
}
