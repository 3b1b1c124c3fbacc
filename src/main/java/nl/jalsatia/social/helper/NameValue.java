/*
 * Pairs a display name with an int value. toString returns the name, which is what an ArrayAdapter
 * shows for each item.
 */
package nl.jalsatia.social.helper;

/**
 * A label with an int value, shown by its name in spinners.
 */
public class NameValue {
	private String name;
	private int intValue;

	public NameValue(String name, int intValue) {
		this.name = name;
		this.intValue = intValue;
	}

	public String getName() {
		return name;
	}

	public int getIntValue() {
		return intValue;
	}

	@Override
	public String toString() {
		return name;
	}
}
