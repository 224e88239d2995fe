/*
 * Tests the Softweria fragment: a tap on the logo or the text beside it swaps them for a web view,
 * which loads the site when it answers and an offline notice when it does not.
 */
package galdebex.lsrecargo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import proveedor.ServidorProveedor;

@RunWith(RobolectricTestRunner.class)
public class Fragment_SoftweriaTest {

    /** Taps the logo or the text beside it; either hides both and shows the web view. */
    private PantallaPrincipal tocar(int vista) {
        PantallaPrincipal p = Robolectric.buildActivity(PantallaPrincipal.class).setup().get();
        shadowOf(p).clickMenuItem(R.id.m_softweria);
        shadowOf(Looper.getMainLooper()).idle();
        p.findViewById(vista).performClick();
        assertEquals(View.GONE, p.findViewById(R.id.logo).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.l_inf).getVisibility());
        return p;
    }

    @Test
    public void conElSitioEnLineaMuestraLaPagina() throws Exception {
        // A server answering 200 at "/" on the proxy port makes the reachability probe succeed.
        HttpServer servidor = ServidorProveedor.iniciar(Integer.parseInt(System.getProperty("http.proxyPort")), "stubs/inpc.csv");
        try {
            PantallaPrincipal p = tocar(R.id.logo);
            assertEquals("http://www.vendor.example/", shadowOf((WebView) p.findViewById(R.id.web)).getLastLoadedUrl());
        } finally {
            // Stopped in finally so a failed assertion does not hold the port.
            servidor.stop(0);
        }
    }

    @Test
    public void sinConexionMuestraElAviso() {
        // Nothing listens on the proxy port here, so the probe fails and the notice is loaded as
        // inline HTML.
        PantallaPrincipal p = tocar(R.id.l_inf);
        assertTrue(shadowOf((WebView) p.findViewById(R.id.web)).getLastLoadDataWithBaseURL().data
                .contains("no cuenta con servicio de internet."));
    }
}
