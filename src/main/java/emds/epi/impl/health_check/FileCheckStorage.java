/*
 * Reads health checks from the class-path file config/checkList.xml instead of a database. Only
 * loading and replacing the whole list do work; the single-check, result and history methods do
 * nothing and return null where a value is declared. storeCheckList overwrites that file and
 * reloads it at once. Each load builds a new CheckListFactory whose view comes from the configured
 * language.
 */
package emds.epi.impl.health_check;

import de.soffico.health_check.factory.CheckListFactory;
import de.soffico.health_check.interfaces.Check;
import de.soffico.health_check.interfaces.ConfigFactory;
import de.soffico.health_check.interfaces.HCView;
import de.soffico.health_check.model.CheckList;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.health_check.data.CheckData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 *         class which fills the checklist from xml files
 */
public class FileCheckStorage implements CheckListStorage {

	/**
	 * Replaced by each loadConfigs call, or created without a configuration element on the first
	 * load if none was set.
	 */
	ConfigFactory configFactory;
	/**
	 * Rebuilt on every loadCheckList call.
	 */
	CheckListFactory factory;

	/**
	 * fills the system health checks by parsing xml files
	 */
	public CheckList loadCheckList(HCView view) throws EpiBaseException {
		try {
			// A config factory with no configuration element is built only when none was loaded.
			if (configFactory == null) {
				configFactory = new ConfigFactoryOrcIntegratedImpl(null);
			}
		} catch (Exception e) {

            throw new TechnicalException(e, false);
		}
		ClassLoader loader = getClass().getClassLoader();
		InputStream checkList = loader.getResourceAsStream("config/checkList.xml");

		try {
		    List<HCView> list = new ArrayList<HCView>();
		    // The view argument is not used; a new HcViewFromOrc is built from the configured
		    // language, which is why storeCheckList can pass null.
		    list.add(new HcViewFromOrc(configFactory.getLanguage()));
            factory = new CheckListFactory(configFactory, list);
			return factory.createCheckList(checkList);

		} catch (Exception e) {
			throw new ConfigurationException(e.getMessage());
		}
	}

	/**
	 * loads a new checklist file
	 */
	public void storeCheckList(InputStream in) throws EpiBaseException {
		try {
			ClassLoader loader = getClass().getClassLoader();
			URL url = loader.getResource("config/checkList.xml");
			// Works only when the resource resolves to a plain file; otherwise converting the URL
			// to a File fails and ends in the TechnicalException below.
			FileOutputStream out = new FileOutputStream(new File(url.toURI()));
			try {
			// Copies in 1024-byte chunks until read returns -1, which marks the end of the input.
			byte[] buffer = new byte[1024];
			int len = in.read(buffer);
			while (len != -1) {
				out.write(buffer, 0, len);
				len = in.read(buffer);
			}
			} finally {
				out.close();
			}

			// Reloading right after writing reports an unreadable file at once and replaces the
			// factory field; the loaded list itself is discarded.
			loadCheckList(null);
		} catch (Exception e) {
			// Every failure, whether writing or reloading, reaches the caller as this one
			// exception with a fixed message.
			throw new TechnicalException("List was not loadable!", true);
		}
	}

	@Override
	public ConfigFactory getConfigFactory() {
		return configFactory;
	}

	@Override
	public CheckListFactory getFactory() {
		return factory;
	}

    @Override
    public Check storeCheck(CheckData check) throws EpiBaseException {
        return null;
    }

    @Override
    public void deleteCheck(CheckData data) throws EpiBaseException {

    }

    @Override
    public void saveResult(List<CheckData> dataList) {

    }

    @Override
    public List<CheckData> getHistoryForSingleCheck(CheckData check) throws TechnicalException {
        return null;
    }

    @Override
    public List<List<CheckData>> getExecutionHistory() throws TechnicalException {
        return null;
    }

    @Override
    public void loadConfigs(ConfigurationElement configurationElement) throws Exception {
        // Each call replaces the config factory with one built from the new element.
        configFactory = new ConfigFactoryOrcIntegratedImpl(configurationElement);
    }

    @Override
    public byte[] getCheckList() throws Exception {
        return null;
    }


    @Override
    public Check generateCheckForTest(CheckData check) throws Exception {
        return null;
    }
}
