/*
 * Offers one static method taking a fragment and a request code; its body is empty.
 */
package nl.jalsatia.social.custom.totalwash;

import android.app.Fragment;

public class TotalWashHelper {	
    public static void convertAccountToCardIfNeeded(Fragment parent, int requestCode) {
    }
}
