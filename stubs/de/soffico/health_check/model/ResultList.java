// Small working replacement for the outside health-check engine (not available): the checks of one
// execution, in the order they ran, each with its result.
package de.soffico.health_check.model;

import emds.epi.decl.server.health_check.data.CheckData;

import java.util.ArrayList;
import java.util.List;

public class ResultList {

	private final List<CheckData> resultList = new ArrayList<CheckData>();

	public List<CheckData> getResultList() {
		return resultList;
	}
}
