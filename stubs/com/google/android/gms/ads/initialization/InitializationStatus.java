package com.google.android.gms.ads.initialization;

/**
 * Stand-in for the ad service's initialisation report; the stand-in service has nothing to report.
 */
public interface InitializationStatus {
}
