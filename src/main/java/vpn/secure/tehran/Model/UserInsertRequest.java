/*
 * Collects device and install details (Android id, brand, model, install source, version code,
 * package name, locale, locale country code, country code and SIM card name) into one Serializable
 * object, with a plain getter and setter per field and no validation.
 */
package vpn.secure.tehran.Model;

import java.io.Serializable;

public class UserInsertRequest implements Serializable {

    /**
     * Field names start with a capital letter, so a serializer that takes key names from field
     * names writes "AndroidId", not "androidId".
     */
    private String AndroidId;
    private String CellphoneBrand;
    private String CellphoneModel;
    private String InstallationSource;
    /**
     * An int, so it reads 0 rather than null when never set.
     */
    private int ApplicationVersionCode;
    private String PackageName;
    /**
     * A field named Locale obscures any type of that name inside this class, so code here needing
     * the type must write java.util.Locale in full.
     */
    private String Locale;
    /**
     * LocaleCountryCode and CountryCode are separate values; setting one never fills in the other.
     */
    private String LocaleCountryCode;
    private String CountryCode;
    private String SimCardName;

    public String getAndroidId() {
        return AndroidId;
    }

    public void setAndroidId(String androidId) {
        // Assigns without this because the lowercase parameter name does not shadow the
        // capitalized field.
        AndroidId = androidId;
    }

    public String getCellphoneBrand() {
        return CellphoneBrand;
    }

    public void setCellphoneBrand(String cellphoneBrand) {
        CellphoneBrand = cellphoneBrand;
    }

    public String getCellphoneModel() {
        return CellphoneModel;
    }

    public void setCellphoneModel(String cellphoneModel) {
        CellphoneModel = cellphoneModel;
    }

    public String getInstallationSource() {
        return InstallationSource;
    }

    public void setInstallationSource(String installationSource) {
        InstallationSource = installationSource;
    }

    public int getApplicationVersionCode() {
        return ApplicationVersionCode;
    }

    public void setApplicationVersionCode(int applicationVersionCode) {
        ApplicationVersionCode = applicationVersionCode;
    }

    public String getPackageName() {
        return PackageName;
    }

    public void setPackageName(String packageName) {
        PackageName = packageName;
    }

    public String getLocale() {
        return Locale;
    }

    public void setLocale(String locale) {
        Locale = locale;
    }

    public String getLocaleCountryCode() {
        return LocaleCountryCode;
    }

    public void setLocaleCountryCode(String localeCountryCode) {
        LocaleCountryCode = localeCountryCode;
    }

    public String getCountryCode() {
        return CountryCode;
    }

    public void setCountryCode(String countryCode) {
        CountryCode = countryCode;
    }

    public String getSimCardName() {
        return SimCardName;
    }

    public void setSimCardName(String simCardName) {
        SimCardName = simCardName;
    }
}
