package vpn.secure.tehran.Model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * baseUrl replaces the backend address of the resources when valid; resistanceUrls are where
 * fresh BackendResistance JSON is fetched.
 */
public class BackendResistance implements Serializable {

    private String baseUrl;
    private ArrayList<String> resistanceUrls;

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public ArrayList<String> getResistanceUrls() {
        return resistanceUrls;
    }

    public void setResistanceUrls(ArrayList<String> resistanceUrls) {
        this.resistanceUrls = resistanceUrls;
    }
}
