package emds.epi.decl.server.timer;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.server.baseservices.Service;

/**
 * Hands out the timer service for a quality of service.
 */
public interface TimerFactory extends Service {

    TimerService lookupService(QualityOfService qualityOfService);
}
