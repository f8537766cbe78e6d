/*
 * Describes one server: id, country names in two languages, address, and an ovpnFileBody, username
 * and password kept in the encoded form handed to their setters. The getters for those three run
 * the stored value through EncryptionHelper.decrypt on each call, so the object and its serialized
 * form keep the encoded text while callers receive decoded text. getTitle and getFlag turn the
 * country fields into a display label and a drawable resource id.
 */
package vpn.secure.tehran.Model;

import android.content.res.Configuration;
import android.content.res.Resources;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import vpn.secure.tehran.Application.MainApplication;
import vpn.secure.tehran.Helper.EncryptionHelper;
import vpn.secure.tehran.R;

public class Server implements Serializable {

    private int serverId;
    private String country;

    @SerializedName("ovpnFileBody")
    private String ovpnFileBody;
    @SerializedName("username")
    private String username;
    @SerializedName("password")
    private String password;
    private String ip;
    private String countryFa;

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getOvpnFileBody() {
        // Decodes on every call with no caching, so repeated reads repeat the work.
        return EncryptionHelper.decrypt(ovpnFileBody);
    }

    /**
     * Stores the value as given; set it with the encoded form that the getter decodes.
     */
    public void setOvpnFileBody(String ovpnFileBody) {
        this.ovpnFileBody = ovpnFileBody;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public String getUsername() {
        return EncryptionHelper.decrypt(username);
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return EncryptionHelper.decrypt(password);
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * Reads the language from the static MainApplication.context, which must already be set.
     * Example: language "en", country "Germany", serverId 3 gives "Germany #3"; string
     * concatenation prints a null name as "null".
     */
    public String getTitle() {
        Resources resources = MainApplication.context.getResources();
        Configuration configuration = resources.getConfiguration();
        String locale = configuration.locale.getLanguage();
        // An empty language falls back to "en", which like any language other than "fa" takes the
        // country branch.
        if (locale == null || locale.isEmpty())
            locale = "en";

        return locale.equals("fa") ? countryFa + " #" + serverId : country + " #" + serverId;
    }

    public String getCountryFa() {
        return countryFa;
    }

    public void setCountryFa(String countryFa) {
        this.countryFa = countryFa;
    }

    /**
     * Compares the lowercased country, so "GERMANY" matches germany but " Germany" with a leading
     * space does not; null or any unmatched name gives the unknown flag.
     */
    public int getFlag() {
        if (country == null) {
            return R.drawable.az_flag_unknown;
        }
        if (country.toLowerCase().equals("united states")) {
            return R.drawable.az_flag_usa;
        }
        if (country.toLowerCase().equals("germany")) {
            return R.drawable.az_flag_germany;
        }
        if (country.toLowerCase().equals("finland")) {
            return R.drawable.az_flag_finland;
        }
        if (country.toLowerCase().equals("united kingdom")) {
            return R.drawable.az_flag_uk;
        }
        if (country.toLowerCase().equals("united kingdom")) {
            return R.drawable.az_flag_uk;
        }
        if (country.toLowerCase().equals("france")) {
            return R.drawable.az_flag_france;
        }
        if (country.toLowerCase().equals("australia")) {
            return R.drawable.az_flag_australia;
        } else {
            return R.drawable.az_flag_unknown;
        }
    }
}
