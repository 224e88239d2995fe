/*
 * Drives the activation screen as a user would, entering through Inicio with a fixed ANDROID_ID:
 * the switch between the code and request forms, the rejection of a wrong code, the order of the
 * request form's checks, and the registration address handed to Browser.
 */
package galdebex.lsrecargo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivacionTest {

    /** Starts the app through its launcher, which opens Activacion while no code is stored. */
    private Activacion abrir() {
        // A fixed ANDROID_ID makes the control hash in the last test computable here; Inicio
        // copies it into Globales.mp_id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");
        // With nothing stored, SerieActivacion gives "", which never matches the six hex digits,
        // so Inicio starts Activacion; its intent is reused below.
        Inicio inicio = Robolectric.buildActivity(Inicio.class).setup().get();
        Intent intent = shadowOf(inicio).getNextStartedActivity();
        return Robolectric.buildActivity(Activacion.class, intent).setup().get();
    }

    private static void escribir(Activacion a, int id, String texto) {
        ((EditText) a.findViewById(id)).setText(texto);
    }

    @Test
    public void elegirSolicitudMuestraSuFormulario() {
        Activacion a = abrir();
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_activacion).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.layout_solicitud).getVisibility());

        a.findViewById(R.id.r_solicitud).performClick();

        assertEquals(View.GONE, a.findViewById(R.id.layout_activacion).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_solicitud).getVisibility());
    }

    @Test
    public void codigoErroneoSeRechazaYNoSeGuarda() {
        Activacion a = abrir();
        // Not hex, so never the first six characters of a SHA-1.
        escribir(a, R.id.t_activacion, "zzzzzz");
        a.findViewById(R.id.b_activacion).performClick();

        assertEquals("La serie de activación no es correcta", ShadowToast.getTextOfLatestToast());
        // A fresh helper reads the database: the rejected code was not written.
        assertEquals("", new AdminSQLiteOpenHelper(a).SerieActivacion());
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void solicitudRevisaLosCamposEnOrden() {
        // Each row passes every check before the one it targets, so one submission shows one
        // message; "Ana" has 3 characters, short of 6.
        String[][] casos = {
                {"", "ana@correo.mx", "ana@correo.mx", "No pueden existir campos vacíos"},
                {"Ana", "ana@correo.mx", "ana@correo.mx", "El nombre debe contener mínimo 6 caracteres"},
                {"Ana López", "ana@", "ana@correo.mx", "El Email no tiene un formato valido"},
                {"Ana López", "ana@correo.mx", "ana correo", "La confirmación del Email no tiene un formato valido"},
                {"Ana López", "ana@correo.mx", "eva@correo.mx", "Los emails no son iguales"},
        };
        Activacion a = abrir();
        a.findViewById(R.id.r_solicitud).performClick();
        // The same activity takes every case; only the latest toast is compared.
        for (String[] caso : casos) {
            escribir(a, R.id.t_nombre, caso[0]);
            escribir(a, R.id.t_email, caso[1]);
            escribir(a, R.id.t_email2, caso[2]);
            a.findViewById(R.id.b_solicitar).performClick();
            assertEquals(caso[3], ShadowToast.getTextOfLatestToast());
        }
        // No failing submission opened Browser.
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void solicitudCorrectaAbreElRegistroConSuControl() {
        Activacion a = abrir();
        a.findViewById(R.id.r_solicitud).performClick();
        // Padding spaces and accents are both gone in the expected name, "Jose Nunez".
        escribir(a, R.id.t_nombre, " José Núñez ");
        escribir(a, R.id.t_email, "jose@correo.mx");
        escribir(a, R.id.t_email2, "jose@correo.mx");
        a.findViewById(R.id.b_solicitar).performClick();

        Intent intent = shadowOf(a).getNextStartedActivity();
        // Browser reads the static Browser.url, which Activacion sets before starting it, so
        // building it from this intent shows the address that was prepared.
        Browser b = Robolectric.buildActivity(Browser.class, intent).setup().get();

        // The control is SHA-1 of version, device id, e-mail, cleaned name and the app secret,
        // concatenated in that order; "1.0" is the default mp_version.
        String control = Funciones.SHA1("1.0" + "a1b2c3d4e5f6" + "jose@correo.mx" + "Jose Nunez" + Globales.mp_cadena);
        assertEquals("http://www.proveedor-registro.example/lsrecargos/registro.php?version=1.0"
                        + "&idmovil=a1b2c3d4e5f6&email=jose@correo.mx&nombre=Jose Nunez&control=" + control,
                shadowOf((WebView) b.findViewById(R.id.web)).getLastLoadedUrl());
    }
}
