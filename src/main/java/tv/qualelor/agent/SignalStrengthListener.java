/*
 * Waits for a signal-strength callback after reportHeartbeat starts listening on a non-Wi-Fi
 * connection. On the first callback it sends event 418 with the connection number, the absolute
 * signal strength and the subtype number, then stops listening.
 */
package tv.qualelor.agent;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

final class SignalStrengthListener extends PhoneStateListener {

    final AnalyticsAgent agent;
    final Context context;
    final int connectionAppId;

    boolean first = true;

    SignalStrengthListener(AnalyticsAgent agent, Context context, int connectionAppId) {
        this.agent = agent;
        this.context = context;
        this.connectionAppId = connectionAppId;
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        // The flag lets only the first callback send, even if more arrive before
        // stopSignalListening takes effect.
        if (first) {
            first = false;
            int signalTypeAppId = AnalyticsAgent.SignalType.UNKNOWN.getAppId();

            Integer subTypeInteger = DeviceInfo.getConnectionSubtype(context);
            if (subTypeInteger != null) {
                int subType = subTypeInteger;
                signalTypeAppId = AnalyticsAgent.SignalType.fromSystemId(subType);
            }

            int signalStrengthValue;

            if (signalStrength.isGsm()) {
                // A GSM reading other than 99 is converted to dBm as 2 * value - 113, so 20 gives
                // -73 and the event carries 73; a reading of 99 is passed through unchanged.
                if (signalStrength.getGsmSignalStrength() != 99)
                    signalStrengthValue = signalStrength.getGsmSignalStrength() * 2 - 113;
                else
                    signalStrengthValue = signalStrength.getGsmSignalStrength();
            } else {
                signalStrengthValue = signalStrength.getCdmaDbm();
            }
            agent.sendEvent(EventFactory.buildEvent(context, 418, new long[]{connectionAppId, Math.abs(signalStrengthValue), signalTypeAppId}, agent.buildEventParams()));
        }
        DeviceInfo.stopSignalListening(context, this);
    }
}
