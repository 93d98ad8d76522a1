/*
 * Holds app-wide constants: OAuth client credentials and grant types for token requests, the REST
 * base URL and the relative resource paths used with it, vehicle operation codes with their
 * endpoint suffixes, and status flag values. Every member is static and final, so all values are
 * fixed when the class is first loaded.
 */
package pe.com.zalmerix.certisat;

import android.util.Base64;

public class Common {
    // Client Id and Client Secret
    public static final String OAUTH_CLIENT_ID = "android";
    public static final String OAUTH_CLIENT_SECRET = "CLIENT_SECRET_PLACEHOLDER";

    // Used for Android token authentication (whith OAuth protocol)
    private static final String OAUTH_CLIENT_APP_SECRET = OAUTH_CLIENT_ID + ":" + OAUTH_CLIENT_SECRET;
    /**
     * Builds an HTTP Basic authorization value from "id:secret" encoded in Base64. NO_WRAP keeps
     * the encoding on one line, because a line break would corrupt a header value.
     */
    public static final String OAUTH_CLIENT_CREDENTIALS = "Basic " + Base64.encodeToString(OAUTH_CLIENT_APP_SECRET.getBytes(), Base64.NO_WRAP);

    // URLs
    // The server, unless the system property certisat.rest.base.url names another
    public static final String CERTISAT_REST_BASE_URL = System.getProperty("certisat.rest.base.url", "https://api.fleet-tracking.example");
    public static final String CERTISAT_OAUTH_TOKEN_URL = "oauth/token";
    public static final String CERTISAT_OAUTH_AUTH_URL = "/oauth/auth";
    public static final String CERTISAT_RESOURCE_URL = "api/me";
    public static final String CERTISAT_RESOURCE_EMPRESA_URL = CERTISAT_RESOURCE_URL + "/empresa";
    public static final String CERTISAT_RESOURCE_ACCEPT_AGREEMENT_URL = CERTISAT_RESOURCE_URL + "/acceptagreement";
    /**
     * The literal {idEmpresa} segment is a placeholder that has to be replaced by a company id
     * before the path is requested; the vehicle path below uses the same form.
     */
    public static final String CERTISAT_RESOURCE_FLOTA_URL = CERTISAT_RESOURCE_EMPRESA_URL + "/{idEmpresa}/flota";
    public static final String CERTISAT_RESOURCE_VEHICULO_URL = CERTISAT_RESOURCE_EMPRESA_URL + "/{idEmpresa}/vehiculo";
    public static final String CERTISAT_RESOURCE_VEHICULO_RUTA_URL = "/destinar";
    public static final String CERTISAT_RESOURCE_VEHICULO_LOAD_PLACA_URL = "/vehiculo/placa";

    // Operation codes
    public static final String COD_BLOQUEO = "101";
    public static final String COD_DESBLOQUEO = "102";
    public static final String COD_ABRIR_PUERTAS = "103";
    public static final String COD_CERRAR_PUERTAS = "104";
    public static final String COD_LOCALIZAR = "105";
    public static final String COD_DESTINAR = "119";
    /**
     * These ints repeat the string codes above as numbers, so a code changed in one set has to be
     * changed in the other.
     */
    public static final int COD_BLOQUEO_INT = 101;
    public static final int COD_DESBLOQUEO_INT = 102;
    public static final int COD_ABRIR_PUERTAS_INT = 103;
    public static final int COD_CERRAR_PUERTAS_INT = 104;
    public static final int COD_LOCALIZAR_INT = 105;
    public static final int COD_DESTINAR_INT = 119;
    public static final String CERTISAT_RESOURCE_VEHICULO_BLOQUEAR_URL = "/bloquear";
    public static final String CERTISAT_RESOURCE_VEHICULO_DESBLOQUEAR_URL = "/desbloquear";
    public static final String CERTISAT_RESOURCE_VEHICULO_ABRIR_URL = "/abrir";
    public static final String CERTISAT_RESOURCE_VEHICULO_CERRAR_URL = "/cerrar";
    public static final String CERTISAT_RESOURCE_VEHICULO_UBICACION_URL = "/ubicar";
    public static final String CERTISAT_RESOURCE_VEHICULO_NOTIFICACION_URL = "/notificar";

    public static final String USER_ACCEPTED_CONDITIONS = "A"; // Has accepted the terms and conditions
    public static final String USER_IS_ACTIVE = "A";

    // Company opcion is active
    public static final String OPCION_IS_ACTIVE = "A";

    // Default generic magic numbers
    public static final int UPDATE_LIST = 2;
    public static final int TEMPORIZADOR_DEFAULT = 60000;

    /**
     * Values of the OAuth 2.0 grant_type parameter: password logs in with user credentials, and
     * refresh_token renews an access token.
     */
    public static final String OAUTH_GRANT_TYPE_PASSWORD = "password";
    public static final String OAUTH_GRANT_TYPE_REFRESH = "refresh_token";

    // Cinco
    public static final String CERTISAT_RESOURCE_VEHICULO_CINCO_URL = "/vehiculocinco";
}
