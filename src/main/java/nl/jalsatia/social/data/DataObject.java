/*
 * Plain holder of eight public string fields: an id, a name, and a value with its digit and label,
 * plus an optional second value, digit and label.
 */
package nl.jalsatia.social.data;

public class DataObject {
	public String id;
	public String name;
	public String value;
	public String digit;
	public String label;
	
	public String secondValue;
	public String secondDigit;
	public String secondLabel;
	
	/**
	 * Leaves all three second fields null.
	 */
	public DataObject(String id, String name, String value, String digit, String label) {
		this(id, name, value, digit, label, null, null, null);
	}
	
	public DataObject(String id, String name, String value, String digit, String label, String secondValue, String secondDigit, String secondLabel) {
		this.id = id;
		this.name = name;
		this.value = value;
		this.digit = digit;
		this.label = label;
		this.secondValue = secondValue;
		this.secondDigit = secondDigit;
		this.secondLabel = secondLabel;
	}
}
