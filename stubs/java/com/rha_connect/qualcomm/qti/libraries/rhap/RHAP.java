// Stand-in for the vendor's RHAP library (not available to this build), written from the project's callers.
// Holds the annotation types the project puts on transport and notification-event parameters.
package com.rha_connect.qualcomm.qti.libraries.rhap;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class RHAP {

    private RHAP() {
    }

    /** The transport a packet travels on: 0 is BLE, any other value BR/EDR. */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Transport {
        int BLE = 0;
        int BR_EDR = 1;
    }

    /** The GAIA event a register/cancel notification request names (9: charger connection). */
    @Retention(RetentionPolicy.SOURCE)
    public @interface NotificationEvents {
        int CHARGER_CONNECTION = 9;
    }
}
