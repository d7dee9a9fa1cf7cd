package emds.epi.impl.kpi;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.server.kpi.KpiStrategy;
import emds.epi.decl.server.kpi.KpiType;
import emds.util.LocalizedStringRepository;

/**
 * This class is supposed to ease the creation of kpi strategy objects.
 * 
 */
public class KpiStrategyFactory {

	/**
	 * This method always returns a new instance of a strategy defined by the given kpi type.
	 * @param type
	 * @throws ConfigurationException 
	 */
	public static KpiStrategy getStrategy(KpiType type) throws ConfigurationException{
		// Each call builds a fresh strategy, so no two KPIs share one. An unlisted type throws
		// ConfigurationException, and a null type fails in the switch itself.
		switch(type){
		case KPI_MAXIMUM_LONG_STRATEGY: return new MaxStrategy();
		case KPI_MINIMUM_LONG_STRATEGY: return new MinStrategy();
		case KPI_AVERAGE_LONG_STRATEGY: return new AverageStrategy();
		case KPI_NULL_STRATEGY: return new NullStrategy();
		case KPI_ABSOLUTE_LONG_STRATEGY: return new AbsoluteLongStrategy();
		case KPI_ABSOLUTE_DOUBLE_STRATEGY: return new AbsoluteDoubleStrategy();
		case KPI_INCREMENTING_LONG_STRATEGY: return new AdditiveLongStrategy();
		default:
			throw new ConfigurationException(LocalizedStringRepository.get("exception.kpi-strategy_not_supported"));
		}
	}
}
