package nu.draranor.inbrowser.lib.model;

/**
 * A locale code with its display label. Sorts by label.
 */
public class Country implements Comparable<Country> {

	private final String code;
	private final String label;

	public Country(String code, String label) {
		this.code = code;
		this.label = label;
	}

	public String getCode() {
		return code;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public int compareTo(Country another) {
		return label.compareTo(another.label);
	}
}
