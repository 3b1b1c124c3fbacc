/*
 * Single-method callback that receives a boolean through done.
 */
package nl.jalsatia.social.data;

public interface PostHandler {
	public void done(boolean representation);
}
