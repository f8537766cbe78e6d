package vpn.secure.tehran.Model;

import java.io.Serializable;

/**
 * Ad unit ids per placement (AC after connect, AD after disconnect, BC before connect, SP splash,
 * F1 splash after connecting) and how long the splash waits for its ad. Field names are the JSON keys.
 */
public class AdmobDetails implements Serializable {

    private String AC;
    private String AD;
    private String BC;
    private String SP;
    private String F1;
    private int spTimeoutInSeconds;

    public String getAC() {
        return AC;
    }

    public void setAC(String AC) {
        this.AC = AC;
    }

    public String getAD() {
        return AD;
    }

    public void setAD(String AD) {
        this.AD = AD;
    }

    public String getBC() {
        return BC;
    }

    public void setBC(String BC) {
        this.BC = BC;
    }

    public String getSP() {
        return SP;
    }

    public void setSP(String SP) {
        this.SP = SP;
    }

    public String getF1() {
        return F1;
    }

    public void setF1(String F1) {
        this.F1 = F1;
    }

    public int getSpTimeoutInSeconds() {
        return spTimeoutInSeconds;
    }

    public void setSpTimeoutInSeconds(int spTimeoutInSeconds) {
        this.spTimeoutInSeconds = spTimeoutInSeconds;
    }
}
