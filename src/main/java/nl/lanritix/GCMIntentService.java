/*
 * Concrete GCM service in this package; all push handling is inherited.
 */
package nl.lanritix;

import nl.jalsatia.social.GCMIntentServiceSocial;

public class GCMIntentService extends GCMIntentServiceSocial {

}
