/*
 * Static helpers that turn server KPI objects into monitor data objects and monitor filters into
 * server filter criteria. Filters with no dates become plain criteria, and filters with a from or
 * to date become range filters. Absolute values and time lines both use convertKpi for instance
 * metadata and convertValue for the typed payload; time line snapshots then add their time index.
 */
package emds.epi.impl.kpi;

import emds.epi.decl.server.kpi.KpiAbsolute;
import emds.epi.decl.server.kpi.KpiClass;
import emds.epi.decl.server.kpi.KpiDimensionValue;
import emds.epi.decl.server.kpi.KpiFilterCriteria;
import emds.epi.decl.server.kpi.KpiFloatValue;
import emds.epi.decl.server.kpi.KpiInstance;
import emds.epi.decl.server.kpi.KpiIntegralValue;
import emds.epi.decl.server.kpi.KpiRangeFilter;
import emds.epi.decl.server.kpi.KpiSnapshot;
import emds.epi.decl.server.kpi.KpiTimeLine;
import emds.epi.decl.server.kpi.KpiValue;
import emds.epi.decl.server.kpi.monitor.data.KpiAbsoluteValue;
import emds.epi.decl.server.kpi.monitor.data.KpiClassData;
import emds.epi.decl.server.kpi.monitor.data.KpiData;
import emds.epi.decl.server.kpi.monitor.data.KpiFilter;
import emds.epi.decl.server.kpi.monitor.data.KpiInstanceData;
import emds.epi.decl.server.kpi.monitor.data.KpiTimeLineData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper class to convert kpi object to kpi data object
 * 
 * 
 */
public class KpiConverter {
	/**
	 * Convert kpiClass to kpiClassData
	 * 
	 * @param kpiClass
	 * @return KpiClassData
	 */
	public static KpiClassData convert(KpiClass kpiClass) {
		KpiClassData result = new KpiClassData();
		result.setWindowSize(kpiClass.getWindowSize());
		result.setIdentifier(kpiClass.getIdentifier());
		result.setSampleRate(kpiClass.getSampleRate());
		result.setDescription(kpiClass.getDescription());
		// The runtime subclass's simple name, so the concrete KPI class is reported rather than
		// the declared type.
		result.setClassType(kpiClass.getClass().getSimpleName());
		return result;
	}

	private static List<KpiDimensionValue> convertDimValue(
			Map<String, String> data) {
		List<KpiDimensionValue> result = new ArrayList<KpiDimensionValue>();
		// A null select criteria map yields an empty list rather than null.
		if (data == null)
			return result;
		for (Map.Entry<String, String> entry : data.entrySet()) {
			result.add(new KpiDimensionValue(entry.getKey(), entry.getValue()));
		}
		return result;
	}

	private static KpiFilterCriteria createStandardFilter(KpiFilter filter) {
		KpiFilterCriteria filterCrit = new KpiFilterCriteria();
		filterCrit.setBusinessEventClass(filter.getBusinessEventClass());
		filterCrit.setGroupCriteria(filter.getGroupCriteria());
		filterCrit.setKpiGroup(filter.getKpiGroup());
		filterCrit.setSelectCriteria(convertDimValue(filter.getSelectCriteria()));
		return filterCrit;
	}

	private static KpiRangeFilter createRangeFilter(KpiFilter filter) {
		KpiRangeFilter filterCrit = new KpiRangeFilter();
		filterCrit.setBusinessEventClass(filter.getBusinessEventClass());
		filterCrit.setGroupCriteria(filter.getGroupCriteria());
		filterCrit.setKpiGroup(filter.getKpiGroup());
		filterCrit.setSelectCriteria(convertDimValue(filter.getSelectCriteria()));
		filterCrit.setFromDate(filter.getFromDate());
		filterCrit.setToDate(filter.getToDate());
		return filterCrit;
	}

	/**
	 * Convert kpiFilterList to list of kpiFilterCriteria or kpiRangeFilter
	 * 
	 * @param filterList
	 * @return List<KpiFilterCriteria>
	 */
	public static List<KpiFilterCriteria> convertToStandardOrRangeFilter(
			List<KpiFilter> filterList) {
		List<KpiFilterCriteria> data = new ArrayList<KpiFilterCriteria>();
		for (KpiFilter filter : filterList) {
			KpiFilterCriteria filterCrit = null;
			// Plain criteria are built only when both dates are null; a single date is enough for
			// a range filter, with the other bound left null.
			if (filter.getFromDate() == null && filter.getToDate() == null) {
				filterCrit = createStandardFilter(filter);
			} else {
				filterCrit = createRangeFilter(filter);
			}

			data.add(filterCrit);
		}
		return data;
	}

	/**
	 * Convert kpiFilterList to list kpiRangeFilter
	 * 
	 * @param filterList
	 * @return List<KpiRangeFilter>
	 */
	public static List<KpiRangeFilter> convertRangeFilter(
			List<KpiFilter> filterList) {
		List<KpiRangeFilter> data = new ArrayList<KpiRangeFilter>();
		for (KpiFilter filter : filterList) {
			// Unlike convertToStandardOrRangeFilter, this always builds a range filter, even for a
			// filter with no dates.
			data.add(createRangeFilter(filter));
		}
		return data;
	}

	private static Map<String, String> converDimValue(
			Set<KpiDimensionValue> dimensions) {
		Map<String, String> data = new HashMap<String, String>();
		for (KpiDimensionValue dimValue : dimensions) {
			// If two values share a dimension type, the last one iterated wins.
			data.put(dimValue.getBusDimensionType(), dimValue.getBusValue());
		}
		return data;
	}

	private static KpiInstanceData convertKpi(KpiInstance instance) {
		KpiInstanceData data = new KpiInstanceData();
		KpiClass kpiClass = instance.getKpiType();
		// Uses the instance's own dimensions, not the extended set the alert handler matches on.
		data.setDimensions(converDimValue(instance.getDimension()));
		data.setEventClass(kpiClass.getIdentifier());
		data.setSampleRate(kpiClass.getSampleRate());
		data.setWindowSize(kpiClass.getWindowSize());
		data.setTimeline(kpiClass.isTimeLine());
		return data;
	}

	/**
	 * Convert list of KpiAbsolute to list of KpiAbsoluteValue
	 * 
	 * @param snapshot
	 * @return List<KpiAbsoluteValue>
	 */
	public static List<KpiAbsoluteValue> convertAbsolute(
			List<KpiAbsolute> snapshot) {
		List<KpiAbsoluteValue> data = new ArrayList<KpiAbsoluteValue>();
		for (KpiAbsolute filter : snapshot) {
			KpiAbsoluteValue absValue = new KpiAbsoluteValue();
			KpiValue value = filter.getValue();
			absValue.setKpiInstanceData(convertKpi(filter.getBusEvent()));
			absValue.setData(convertValue(value));
			data.add(absValue);
		}
		return data;
	}

	/**
	 * Convert kpiValue to kpiData
	 * 
	 * @param value
	 * @return KpiData
	 */
	public static KpiData convertValue(KpiValue value) {
		KpiData resData = new KpiData();
		// The data type code tells which field is filled: 1 with the double, 2 with the long, and
		// 0 for any other value, where only the occurrence is copied.
		if (value instanceof KpiFloatValue) {
			resData.setDataType(1);
			resData.setDoubleValue(((KpiFloatValue) value).getValue());
		} else if (value instanceof KpiIntegralValue) {
			resData.setDataType(2);
			resData.setLongValue(((KpiIntegralValue) value).getValue());
		} else {
			resData.setDataType(0);
		}
		// The occurrence is copied for every value kind.
		resData.setOccurance(value.getOccurance());
		return resData;
	}

	/**
	 * Convert list of KpiTimeline to kpiTimeLineData
	 * 
	 * @param timeLine
	 * @return List<KpiTimeLineData>
	 */
	public static List<KpiTimeLineData> convertTimeLine(
			List<KpiTimeLine> timeLine) {
		List<KpiTimeLineData> data = new ArrayList<KpiTimeLineData>();
		for (KpiTimeLine filter : timeLine) {
			KpiTimeLineData absValue = new KpiTimeLineData();
			List<KpiSnapshot> snapshots = filter.getSnapshotList();
			List<KpiData> datas = new ArrayList<KpiData>();
			absValue.setKpiInstanceData(convertKpi(filter.getBusEvent()));
			// The first snapshot supplies the end time and the last the start time; e.g. with
			// three snapshots the end comes from index 0 and the start from index 2. An empty list
			// leaves both unset.
			if (snapshots.size() > 0) {
				absValue.setEndTime(snapshots.get(0).getTimeStampUpper());
				absValue.setStartTime(snapshots.get(snapshots.size() - 1)
						.getTimeStampLower());
			}
			absValue.setSampleRate(filter.getSampleRate());
			for (KpiSnapshot snapshot : filter.getSnapshotList()) {
				KpiData kpiData = convertValue(snapshot.getValue());
				// Each converted value keeps its snapshot's time index so the series can be placed
				// on the time axis.
				kpiData.setTimeIndex(snapshot.getTimeIndex());
				datas.add(kpiData);
			}
			absValue.setSnapshotList(datas);
			data.add(absValue);
		}
		return data;
	}
}
