/*
 * Spreads log queries across the cluster. getLogGroups sends one command to every node and merges
 * the groups that come back, while getLogFiles and getLogFileData send a command only to the node
 * named in the group or file. Each query first checks the MonitorLog permission. The command
 * classes look up LogService in the registry and call getLocalService, which returns localImpl;
 * loadConfiguration builds localImpl, so it must run before a node can answer.
 */
package emds.epi.impl.log.cluster;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.ClusterService;
import emds.epi.decl.server.cluster.LocalClusterService;
import emds.epi.decl.server.log.LogService;
import emds.epi.decl.server.log.data.LogFile;
import emds.epi.decl.server.log.data.LogFileData;
import emds.epi.decl.server.log.data.LogGroup;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.log.LogServiceImpl;
import emds.util.LogHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClusterLogService implements LogService, LocalClusterService<LogService> {
	
	/**
	 * Null until loadConfiguration runs; the command classes reach it through getLocalService.
	 */
	private LogService localImpl;
	
	public LogService getLocalService() {
		return localImpl;
	}
	
	@Override
	public List<LogGroup> getLogGroups() throws EpiBaseException {
		SecurityContext.checkUserPermission("MonitorLog");
		ClusterService clusterService = ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);
		LogCommandGetGroups command = new LogCommandGetGroups();
		// Starts empty, so if the cluster command fails the loop finds nothing and an empty list
		// is returned instead of an exception.
		Map<String, Serializable> results = new HashMap<String, Serializable>();
		List<LogGroup> result = new ArrayList<LogGroup>();
		try {
			results = clusterService.executeClusterCommand(command, null);
		} catch (Exception e) {
			LogHelper.logError("failed to get log groups", e);
		}
		// Walks the node list, not the result map, so nodes with a missing or non-list answer add
		// nothing. Groups are appended in node order, and duplicates are kept.
		for (String nodeID : clusterService.getClusterNodes()) {
			Object data = results.get(nodeID);
			if (data instanceof List) {
				List<LogGroup> groups = (List<LogGroup>) data;				
				result.addAll(groups);
			}			
		}
				
		return result;
	}

	@Override
	public List<LogFile> getLogFiles(LogGroup group)
			throws EpiBaseException {
		SecurityContext.checkUserPermission("MonitorLog");
		ClusterService clusterService = ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);
		LogCommandLogFiles command =  new LogCommandLogFiles(group);
		// The group must not be null, since its node ID picks the target node.
		return (List<LogFile>) clusterService.executeNodeCommand(group.getNodeID(), command, null);
	}

	@Override
	public LogFileData getLogFileData(LogFile logFile)
			throws EpiBaseException {
		SecurityContext.checkUserPermission("MonitorLog");
		ClusterService clusterService = ServiceRegistry.getServiceInstance("ClusterService", ClusterService.class);
		LogCommandLogFileData command =  new LogCommandLogFileData(logFile);
		return (LogFileData) clusterService.executeNodeCommand(logFile.getNodeID(), command, null);
	}
	
	public void releaseService() {
		
	}

	@Override
	public void loadConfiguration(ConfigurationElement configurationElement)
			throws Exception {
		// Each call replaces any earlier local implementation with a new one.
		this.localImpl = new LogServiceImpl();
		localImpl.loadConfiguration(configurationElement);
	}

}
