/*
 * Row model for DataViewAdapter: an id, a table of metadata by string key, and a table of values
 * keyed by the view id each value should be bound to.
 */
package nl.jalsatia.social.data;

import java.util.Hashtable;

public class ViewData {
	private int id;
	/**
	 * Hashtable rejects null keys and values, which is why setMetaData checks for null, and why
	 * setLayoutId needs a non-null argument.
	 */
	private Hashtable<String, Object> metaData = new Hashtable<String, Object> ();
	private Hashtable<Integer, Object> viewData = new Hashtable<Integer, Object>();
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	
	public Integer getLayoutId() {
		return getMetaDataInteger("MetaDataLayoutId");
	}
	
	public void setLayoutId(Integer layoutId) {
		metaData.put("MetaDataLayoutId", layoutId);
	}
	public void setMetaData(String key, Object value) {
		if (value != null) {
			metaData.put(key, value);
		}
	}
	public Object getMetaData(String key) {
		return metaData.get(key);
	}
	public String getMetaDataString(String key) {
		String returnValue = null;
		Object value = metaData.get(key);
		if (value != null) {
			returnValue = value.toString();
		}
		return returnValue;
	}
	public Integer getMetaDataInteger(String key) {
		// Casts without checking, so a value stored as another type throws ClassCastException
		// here.
		return (Integer)metaData.get(key);
	}
	public Long getMetaDataLong(String key) {
		return (Long)metaData.get(key);
	}
	
	public boolean getMetaDataBoolean(String key, boolean defaultValue) {
		Boolean value = (Boolean) metaData.get(key);
		return (value != null) ? value : defaultValue;
	}
	
	/**
	 * Returns the live table, so callers fill it directly.
	 */
	public Hashtable<Integer, Object> getViewData() {
		return viewData;
	}
}
