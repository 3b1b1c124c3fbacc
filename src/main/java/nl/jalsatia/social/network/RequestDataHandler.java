/*
 * Callback through which these tasks deliver results: a JSONObject, a byte array or null.
 */
package nl.jalsatia.social.network;

public interface RequestDataHandler {

	public void update(Object data);
	
}
