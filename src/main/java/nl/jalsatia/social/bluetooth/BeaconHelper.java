package nl.jalsatia.social.bluetooth;

/**
 * Signals are weaker as rssi moves away from zero.
 */
public class BeaconHelper {
    // Estimates the distance from the RSSI relative to the tx power; returns -1 when the RSSI is unknown.
    public static double calculateDistance(int txPower, double rssi) {
        if (rssi == 0) {
            return -1.0;
        }

        double ratio = rssi*1.0/txPower;
        // Equal rssi and txPower give ratio 1.0, which takes the fitted curve: 0.89976 + 0.111 =
        // 1.01076.
        if (ratio < 1.0) {
            return Math.pow(ratio,10);
        }
        else {
            return 0.89976*Math.pow(ratio,7.7095) + 0.111;
        }
    }
}
