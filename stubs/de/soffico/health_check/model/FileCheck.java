// Small working replacement for the outside health-check engine (not available): a file check counts
// the files of a folder that match its pattern, or adds up their bytes ("count" or "size"); a single
// file counts itself. When the path must be writable and is not, the result is an error.
package de.soffico.health_check.model;

import emds.epi.decl.server.health_check.data.FileCheckData;

import java.io.FileNotFoundException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class FileCheck extends CheckBase {

	public FileCheck(FileCheckData data) {
		super(data);
	}

	private FileCheckData data() {
		return (FileCheckData) getCheckData();
	}

	private List<Path> files(boolean all) throws Exception {
		Path path = Paths.get(data().getPath());
		if (!Files.exists(path)) {
			throw new FileNotFoundException("No such file or folder: " + path);
		}
		List<Path> files = new ArrayList<Path>();
		if (!Files.isDirectory(path)) {
			files.add(path);
			return files;
		}
		String pattern = data().getCheckParameter();
		try (DirectoryStream<Path> entries = Files.newDirectoryStream(path,
				all || pattern == null || pattern.trim().length() == 0 ? "*" : pattern.trim())) {
			for (Path entry : entries) {
				if (Files.isRegularFile(entry)) {
					files.add(entry);
				}
			}
		}
		return files;
	}

	private double value(List<Path> files) throws Exception {
		String type = data().getExecutionType();
		if ("count".equals(type)) {
			return files.size();
		}
		if (!"size".equals(type)) {
			throw new IllegalArgumentException("Unknown execution type " + type + " of check " + data().getID());
		}
		long size = 0;
		for (Path file : files) {
			size += Files.size(file);
		}
		return size;
	}

	@Override
	double measure(boolean percent) throws Exception {
		double value = value(files(false));
		if (!percent) {
			return value;
		}
		double all = value(files(true));
		return all == 0 ? 0 : 100.0 * value / all;
	}

	@Override
	String fault() {
		Path path = Paths.get(data().getPath());
		return data().isWriteAble() && !Files.isWritable(path) ? "not writable: " + path : null;
	}

	@Override
	String causes(int records) throws Exception {
		StringBuilder text = new StringBuilder();
		List<Path> files = files(false);
		for (int i = 0; i < files.size() && i < records; i++) {
			text.append(files.get(i)).append('\n');
		}
		return text.toString();
	}
}
