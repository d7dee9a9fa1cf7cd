// Small working replacement for the outside health-check engine (not available): builds checks from
// their check elements, <check id=".." type="DatabaseCheck|FileCheck"> with the children of the
// check data, and check lists from a check list document or from one check element a stream.
package de.soffico.health_check.factory;

import de.soffico.health_check.exceptions.ConfigurationException;
import de.soffico.health_check.interfaces.Check;
import de.soffico.health_check.interfaces.ConfigFactory;
import de.soffico.health_check.interfaces.HCView;
import de.soffico.health_check.model.CheckList;
import de.soffico.health_check.model.DatabaseCheck;
import de.soffico.health_check.model.FileCheck;
import de.soffico.health_check.model.DBConnection;
import de.soffico.health_check.model.ProgrammContext;

import emds.epi.decl.server.health_check.data.CheckType;
import emds.epi.decl.server.health_check.data.DatabaseCheckData;
import emds.epi.decl.server.health_check.data.FileCheckData;
import emds.epi.decl.server.health_check.data.Operator;
import emds.epi.decl.server.health_check.data.ThresholdType;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CheckListFactory {

	private final DBConnection connection;
	private final List<HCView> views;

	/**
	 * Takes the database of the database checks and the settings from the config factory; the
	 * settings become those of the process.
	 */
	public CheckListFactory(ConfigFactory configFactory, List<HCView> views) throws ConfigurationException {
		this.connection = configFactory.setUpDBConnection();
		ProgrammContext.getContext().setConfig(configFactory.setUpConfiguration());
		this.views = views;
	}

	private static Element parse(InputStream in) throws ConfigurationException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		} catch (Exception e) {
			throw new ConfigurationException("Check list cannot be read: " + e.getMessage(), e);
		}
	}

	/**
	 * Builds the list from a document with check elements.
	 */
	public CheckList createCheckList(InputStream in) throws ConfigurationException {
		CheckList list = newCheckList();
		NodeList elements = parse(in).getElementsByTagName("check");
		for (int i = 0; i < elements.getLength(); i++) {
			list.addOrReplaceCheck(callFactory((Element) elements.item(i), true));
		}
		return showChecks(list);
	}

	/**
	 * Builds the list from one check element a stream, keyed by the check's sql id, in the order of
	 * the ids.
	 */
	public CheckList createCheckList(Map<Integer, InputStream> streams, List<Integer> disabled) throws ConfigurationException {
		CheckList list = newCheckList();
		for (Map.Entry<Integer, InputStream> entry : new TreeMap<Integer, InputStream>(streams).entrySet()) {
			Check check = callFactory(parse(entry.getValue()), true);
			check.getCheckData().setSqlID(entry.getKey());
			check.getCheckData().setEnable(!disabled.contains(entry.getKey()));
			list.addOrReplaceCheck(check);
		}
		return showChecks(list);
	}

	private CheckList newCheckList() {
		for (HCView view : views) {
			view.startCheckLoading();
		}
		return new CheckList(views);
	}

	private CheckList showChecks(CheckList list) {
		for (HCView view : views) {
			view.showChecks();
		}
		return list;
	}

	/**
	 * Builds the check of the element.
	 *
	 * @param addToViews true to hand the check to the views, as one of the list
	 */
	public Check callFactory(Element element, boolean addToViews) throws ConfigurationException {
		Check check;
		try {
			check = build(element);
		} catch (RuntimeException e) {
			throw new ConfigurationException("Check " + element.getAttribute("id") + " cannot be read: " + e, e);
		}
		if (addToViews) {
			for (HCView view : views) {
				view.addCheck(check);
			}
		}
		return check;
	}

	private static String text(Element element, String name) {
		NodeList children = element.getElementsByTagName(name);
		return children.getLength() == 0 ? "" : children.item(0).getTextContent().trim();
	}

	private Check build(Element element) {
		String id = element.getAttribute("id");
		Operator operator = Operator.valueOf(text(element, "operator"));
		ThresholdType threshold = ThresholdType.valueOf(text(element, "thresholdType"));
		switch (CheckType.valueOf(element.getAttribute("type"))) {
			case DatabaseCheck:
				return new DatabaseCheck(new DatabaseCheckData(id, text(element, "de_description"), text(element, "en_description"), operator,
						threshold, text(element, "warning"), text(element, "error"), text(element, "en_solution"),
						text(element, "de_solution"), text(element, "causer"), text(element, "category"), text(element, "table"),
						text(element, "condition")), connection);
			default:
				return new FileCheck(new FileCheckData(id, text(element, "de_description"), text(element, "en_description"), operator,
						threshold, text(element, "warning"), text(element, "error"), text(element, "en_solution"),
						text(element, "de_solution"), text(element, "path"), text(element, "checkParameter"),
						Boolean.parseBoolean(text(element, "writeable")), text(element, "executionType")));
		}
	}
}
