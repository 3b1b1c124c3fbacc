/*
 * Builds the beacon scanner by loading BeaconScannerImpl by name and calling its no-argument
 * constructor, returning null if loading, instantiation or the cast fails.
 */
package nl.jalsatia.social.bluetooth;

import nl.jalsatia.social.helper.L;

public class BeaconScannerFactory {
    public static BeaconScannerInterface create() {
        BeaconScannerInterface scanner = null;
        try
        {
            Class<?> scannerClass = Class.forName("nl.jalsatia.social.bluetooth.BeaconScannerImpl");
            scanner = (BeaconScannerInterface)scannerClass.newInstance();

        }
        catch (Exception e)
        {
            L.e("BeaconScannerFactory", e, "Beacon");
        }
        return scanner;
    }
}
