package galdebex.lsrecargo;

/**
 * Values shared by the screens.
 */
public class Globales {

    /** The device's ANDROID_ID, set by Inicio. */
    public static String mp_id = "";

    /** The app's fixed secret, from which the control hashes and the activation code are made. */
    public static String mp_cadena = "Galdebex-LSrecargos-INPC";

    /** The activation code stored in the database. */
    public static String mp_codigo = "";

    /** The manifest's versionName. */
    public static String mp_version = "1.0";

    public static String mp_control = "";
    public static String mp_archivo = "";
    public static String mp_importe_inicial = "";
}
