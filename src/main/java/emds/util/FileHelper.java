package emds.util;

/**
 * File name utilities.
 */
public class FileHelper {

	/**
	 * @return the name with each character other than letters, digits, '.', '-' and '_' replaced by '_'
	 */
	public static String normalizeName(String name) {
		return name.replaceAll("[^A-Za-z0-9._-]", "_");
	}
}
