/*
 * Callback that either receives a BackendResistance through onJobDone or gets onJobFailed without
 * one.
 */
package vpn.secure.tehran.BackendResistance;

import vpn.secure.tehran.Model.BackendResistance;

public interface OnBackendResistanceCallerResultListener {
    void onJobDone(BackendResistance backendResistance);

    void onJobFailed();
}
