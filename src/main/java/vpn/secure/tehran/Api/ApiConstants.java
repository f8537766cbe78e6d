package vpn.secure.tehran.Api;

import android.content.Context;

import vpn.secure.tehran.Application.MainApplication;
import vpn.secure.tehran.BackendResistance.BackendResistanceHelper;
import vpn.secure.tehran.Helper.Validator;
import vpn.secure.tehran.R;

/**
 * Backend endpoints. They are built on every call, so a backend address saved later by
 * BackendResistanceHelper takes effect at once.
 */
public class ApiConstants {

    public static String GET_SERVERS() {
        return getBaseUrl() + "GetServers";
    }

    public static String CONNECTED_TO_SERVER_REPORT() {
        return getBaseUrl() + "ConnectedToServerReport";
    }

    public static String CAN_NOT_CONNECT_TO_SERVER_REPORT() {
        return getBaseUrl() + "CanNotConnectToServerReport";
    }

    public static String CAN_NOT_CONNECT_TO_AD_SERVER_REPORT() {
        return getBaseUrl() + "CanNotConnectToAdServerReport";
    }

    public static String GET_IP_DETAILS() {
        return getBaseUrl() + "GetIpDetails";
    }

    /**
     * The saved backend address wins when valid; otherwise the address from the resources. Both
     * end with "/".
     */
    private static String getBaseUrl() {
        Context context = MainApplication.context;
        String baseUrl = BackendResistanceHelper.getBackendResistance(context).getBaseUrl();
        return Validator.isValid(baseUrl) ? baseUrl : context.getString(R.string.backend_base_url);
    }
}
