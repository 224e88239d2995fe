/*
 * Static helpers for the screens: a SHA-1 hex digest that the activation and download controls are
 * built from, an e-mail format check, a month-name lookup, and a probe of the web site that blocks
 * the calling thread.
 */
package galdebex.lsrecargo;

import android.util.Patterns;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public class Funciones {

    private static final String[] MESES = {"Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio",
            "Julio", "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre"};

    /**
     * SHA-1 of the UTF-8 bytes, as 40 lower-case hex digits.
     */
    public static String SHA1(String m_texto) {
        try {
            byte[] m_hash = MessageDigest.getInstance("SHA-1").digest(m_texto.getBytes("UTF-8"));
            StringBuilder m_hex = new StringBuilder();
            for (byte b : m_hash) {
                // %02x keeps leading zeros, so the 20 digest bytes always give 40 digits.
                m_hex.append(String.format("%02x", b));
            }
            return m_hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean comprobar_formato_correo(String m_correo) {
        return Patterns.EMAIL_ADDRESS.matcher(m_correo).matches();
    }

    /**
     * Turns "01".."12" into the Spanish month name.
     */
    public static String Convertir_Mes(String m_mes) {
        // "01" parses to 1, index 0, "Enero"; a number outside 1..12 throws
        // ArrayIndexOutOfBoundsException.
        return MESES[Integer.valueOf(m_mes) - 1];
    }

    /**
     * True when the vendor's site answers within a few seconds; false on any failure.
     */
    public static boolean Conexion() {
        try {
            HttpURLConnection m_con = (HttpURLConnection) new URL("http://www.vendor.example/").openConnection();
            m_con.setConnectTimeout(3000);
            m_con.setReadTimeout(3000);
            // getResponseCode sends the request; any status but 200 counts as unreachable.
            return m_con.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            return false;
        }
    }
}
