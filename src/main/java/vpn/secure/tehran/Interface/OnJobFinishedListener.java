/*
 * Single callback that AdServerLauncher runs once a tunnel move finishes.
 */
package vpn.secure.tehran.Interface;

public interface OnJobFinishedListener {
    void onJobFinished();
}
