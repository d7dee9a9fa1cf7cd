/*
 * Declares how health-check lists are kept. A whole CheckList is loaded for an HCView or replaced
 * from a stream. Single checks, passed as CheckData, are stored, deleted or built for a test run.
 * Results are saved in batches, and history can be read for one check or for all runs. The
 * interface also hands out the ConfigFactory and CheckListFactory used to set checks up.
 */
package emds.epi.impl.health_check;

import de.soffico.health_check.factory.CheckListFactory;
import de.soffico.health_check.interfaces.Check;
import de.soffico.health_check.interfaces.ConfigFactory;
import de.soffico.health_check.interfaces.HCView;
import de.soffico.health_check.model.CheckList;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.health_check.data.CheckData;

import java.io.InputStream;
import java.util.List;

/**
 * Most methods throw plain Exception, so callers must handle any failure, not just
 * EpiBaseException.
 */
public interface CheckListStorage {
	
	CheckList loadCheckList(HCView user) throws EpiBaseException;
	
	void storeCheckList(InputStream in) throws EpiBaseException;

	ConfigFactory getConfigFactory();
	
	CheckListFactory getFactory();
	
	Check storeCheck(CheckData check) throws Exception;
	Check generateCheckForTest(CheckData check) throws Exception;
	void deleteCheck(CheckData check) throws Exception;
	void saveResult(List<CheckData> list) throws Exception;

	List<CheckData> getHistoryForSingleCheck(CheckData check) throws TechnicalException;
	List<List<CheckData>> getExecutionHistory() throws TechnicalException;

	void loadConfigs(ConfigurationElement conf) throws Exception;
	
	byte[] getCheckList() throws Exception;
}
