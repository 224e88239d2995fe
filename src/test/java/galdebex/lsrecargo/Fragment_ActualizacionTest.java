/*
 * Exercises the INPC update screen against an HTTP server from ServidorProveedor, which the app
 * reaches through the test proxy port: a good download rebuilds the table and reports its period,
 * while no connection, a short series or an empty reply each leave the stored rows untouched.
 */
package galdebex.lsrecargo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import proveedor.ServidorProveedor;

@RunWith(RobolectricTestRunner.class)
public class Fragment_ActualizacionTest {

    @Rule
    public TemporaryFolder carpeta = new TemporaryFolder();

    private HttpServer servidor;
    private PantallaPrincipal p;

    /**
     * Stopping the server after each test frees the proxy port for the next one.
     */
    @After
    public void detener() {
        if (servidor != null) {
            servidor.stop(0);
        }
    }

    private void iniciarServidor(String archivo) throws Exception {
        // Binding to the http.proxyPort value makes the app's requests land on this server.
        servidor = ServidorProveedor.iniciar(Integer.parseInt(System.getProperty("http.proxyPort")), archivo);
    }

    private TextView abrir() {
        p = Robolectric.buildActivity(PantallaPrincipal.class).setup().get();
        shadowOf(p).clickMenuItem(R.id.m_actualizacion);
        // The fragment replace commits asynchronously, so the looper must run before t_informacion
        // exists.
        shadowOf(Looper.getMainLooper()).idle();
        return (TextView) p.findViewById(R.id.t_informacion);
    }

    private void actualizar() {
        p.findViewById(R.id.b_actualizar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, for up to ten seconds, until listo holds: the download and the rebuild run in threads. */
    private boolean esperar(BooleanSupplier listo) throws InterruptedException {
        // Each pass idles the main looper so that what the worker threads post to it, dialogs and
        // text, actually runs.
        for (int i = 0; i < 500 && !listo.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more so a condition reached on the last pass still counts.
        return listo.getAsBoolean();
    }

    @Test
    public void descargaLaSerieYReconstruyeLaTabla() throws Exception {
        TextView info = abrir();
        assertEquals("La tabla de INPC esta vacía", info.getText().toString());

        iniciarServidor("stubs/inpc.csv");
        actualizar();
        // The completion notice is an AlertDialog; it becomes the latest dialog only once download
        // and rebuild finish.
        assertTrue(esperar(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));

        ProgressDialog progreso = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog) progreso = (ProgressDialog) d;
        }
        // The progress dialog stays in the shown list but must have been dismissed.
        assertFalse(progreso.isShowing());
        AlertDialog aviso = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Los INPC se han actualizado de manera correcta.",
                ((TextView) aviso.findViewById(android.R.id.message)).getText().toString());
        aviso.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("La tabla de INPC abarca el periodo \n\nInicio: Diciembre del año 2010\nFin: Noviembre del año 2026",
                info.getText().toString());
        AdminSQLiteOpenHelper db = new AdminSQLiteOpenHelper(p);
        // December 2010 to November 2026 is 16 runs of 12 months, 192 rows.
        assertEquals(192.0, db.contar(), 0);
        Cursor c = db.BuscarINPC("201807");
        assertTrue(c.moveToFirst());
        assertEquals("99.909", c.getString(1));
    }

    @Test
    public void erroresDeLaDescargaDejanLaTablaComoEstaba() throws Exception {
        TextView info = abrir();
        new AdminSQLiteOpenHelper(p).InsertarINPCS("INSERT INTO inpcs(fecha, inpc) VALUES('201901', '103.108')");

        // No server is running yet, so the connection through the proxy port fails.
        actualizar();
        assertTrue(esperar(() -> info.getText().toString().endsWith("No cuenta con servicio de internet.")));

        File corto = carpeta.newFile("corto.csv");
        // Only three months: the server answers, but the screen reports an inconsistency instead
        // of rebuilding.
        Files.write(corto.toPath(), "2010-12,100.000\n2011-01,100.300\n2011-02,100.601\n".getBytes());
        iniciarServidor(corto.getPath());
        actualizar();
        assertTrue(esperar(() -> info.getText().toString().endsWith("No es posible actualizar ocurrió una inconsistencia.")));
        servidor.stop(0);

        // An empty file makes the server answer with no body.
        iniciarServidor(carpeta.newFile("vacio.csv").getPath());
        actualizar();
        assertTrue(esperar(() -> info.getText().toString().endsWith("Error en la descarga.")));

        // The row seeded earlier is the only one left, so no failure touched the table.
        assertEquals(1.0, new AdminSQLiteOpenHelper(p).contar(), 0);
    }
}
