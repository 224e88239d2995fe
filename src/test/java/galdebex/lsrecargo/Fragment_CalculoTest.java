/*
 * Checks the calculation fragment, which PantallaPrincipal shows first: each test seeds INPC rows,
 * types the dates and amount, presses calcular and compares the update, surcharge and final
 * amount, plus fallback notices, validation toasts, the extension mode and the date pickers.
 */
package galdebex.lsrecargo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Expected amounts are worked out by hand from the calculation's rules. */
@RunWith(RobolectricTestRunner.class)
public class Fragment_CalculoTest {

    private PantallaPrincipal p;

    @Before
    public void abrir() {
        p = Robolectric.buildActivity(PantallaPrincipal.class).setup().get();
    }

    /** Rows as Fragment_Actualizacion stores them: fecha yyyyMM, inpc as text. */
    private void inpc(String... pares) {
        // One multi-row INSERT: inpc("201902", "100") gives INSERT INTO inpcs(fecha, inpc)
        // VALUES('201902', '100'); arguments go in pairs, and an odd count throws on pares[i + 1].
        StringBuilder sql = new StringBuilder("INSERT INTO inpcs(fecha, inpc) VALUES");
        for (int i = 0; i < pares.length; i += 2) {
            sql.append(i == 0 ? "(" : ",(").append(DatabaseUtils.sqlEscapeString(pares[i]))
                    .append(", ").append(DatabaseUtils.sqlEscapeString(pares[i + 1])).append(")");
        }
        new AdminSQLiteOpenHelper(p).InsertarINPCS(sql.toString());
    }

    private String texto(int id) {
        return ((TextView) p.findViewById(id)).getText().toString();
    }

    /**
     * Text is set directly, skipping the date pickers; idling lets any dialog or toast appear
     * before the checks.
     */
    private void calcular(String inicio, String fin, String importe) {
        ((EditText) p.findViewById(R.id.t_fecha_inicial)).setText(inicio);
        ((EditText) p.findViewById(R.id.t_fecha_final)).setText(fin);
        ((EditText) p.findViewById(R.id.t_importe_inicial)).setText(importe);
        p.findViewById(R.id.b_calcular).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void resultado(String actualizacion, String recargo, String importeFinal) {
        assertEquals(actualizacion, texto(R.id.t_actualizacion));
        assertEquals(recargo, texto(R.id.t_recargo));
        assertEquals(importeFinal, texto(R.id.t_importe_final));
    }

    /** Accepts the fallback dialog after checking its message. */
    private void aceptarAviso(String mensaje) {
        // Fails with ClassCastException if the latest dialog is not the fallback notice.
        AlertDialog aviso = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mensaje, ((TextView) aviso.findViewById(android.R.id.message)).getText().toString());
        aviso.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void moraActualizaYCalculaRecargos() {
        // 103.456 / 100 = 1.03456, truncated to 1.0345; 3 months (4, cut by the day) at 0.0147.
        inpc("201902", "100", "201905", "103.456");
        calcular("15/03/2019", "10/06/2019", "1000");
        // The expected surcharge, 78.60, is the 34.50 update plus 1000 × 3 × 0.0147 = 44.10, and
        // the final amount is 1000 plus it.
        resultado("34.50", "78.60", "1078.60");
    }

    @Test
    public void moraAntesDe2018UsaSuTasaYUnFactorMinimoDeUno() {
        // A falling index gives no update; 4 months at 0.0113.
        inpc("201601", "100", "201604", "99");
        calcular("10/02/2016", "20/05/2016", "1000");
        // 45.20 = 1000 × 4 × 0.0113, with nothing from the update.
        resultado("0.00", "45.20", "1045.20");
    }

    @Test
    public void sinElInpcFinalOfreceElDeDosMesesAntes() {
        // The final month (February 2019) is missing; the fallback is December 2018.
        inpc("201811", "100", "201812", "102");
        calcular("15/12/2018", "10/03/2019", "1000");
        aceptarAviso("Se esta trabajando con el INPC de Diciembre del año 2018.");
        // 102 / 100 gives an update of 20.00; 64.10 is that plus 44.10 for 3 months at 0.0147.
        resultado("20.00", "64.10", "1064.10");
    }

    @Test
    public void periodoDivididoEnAgostoDe2018() {
        // First leg 126 / 120 = 1.05; second leg INPC / 99.909; 3 months at 0.0113 and 11 at 0.0147.
        inpc("201709", "120", "201806", "126", "201808", "100.8", "201810", "101.5");
        calcular("15/10/2017", "20/11/2018", "1000");
        // 101.5 / 99.909 gives 1.0159 to four places; the two legs add to 0.05 + 0.0159 = 0.0659,
        // so 65.90, and 261.50 is 65.90 + 33.90 + 161.70.
        resultado("65.90", "261.50", "1261.50");

        // Removing October 2018 forces the fallback two months back, to August.
        new AdminSQLiteOpenHelper(p).InsertarINPCS("DELETE FROM inpcs WHERE fecha = 201810");
        calcular("15/10/2017", "20/11/2018", "1000");
        aceptarAviso("Se esta trabajando con el INPC de Agosto del año 2018.");
        // 100.8 / 99.909 gives 1.0089, so 0.05 + 0.0089 yields 58.90; 254.50 adds 33.90 and 11 ×
        // 14.70 = 161.70.
        resultado("58.90", "254.50", "1254.50");

        // A final date in March (February missing) falls back to December; 15 months at 0.0147.
        inpc("201812", "101.5");
        calcular("15/10/2017", "20/03/2019", "1000");
        aceptarAviso("Se esta trabajando con el INPC de Diciembre del año 2018.");
        // The update matches the first case; 320.30 is 65.90 + 33.90 + 15 × 14.70 = 220.50.
        resultado("65.90", "320.30", "1320.30");
    }

    @Test
    public void erroresDelCalculo() {
        // Each row fails one check after passing the earlier ones; a single space counts as an
        // empty amount, and the last fails only because no INPC rows were seeded.
        String[][] casos = {
                {"15/12/2010", "10/03/2019", "1000", "La fecha inicial no puede ser menor al 2011"},
                {"15/03/2019", "10/03/2019", "1000", "La fecha final no puede ser menor a la inicial"},
                {"15/03/2019", "10/06/2019", " ", "El importe inicial no puede ser vacío"},
                {"15/03/2019", "10/06/2019", "1000", "No existe INPC para 15/03/2019"},
        };
        for (String[] caso : casos) {
            calcular(caso[0], caso[1], caso[2]);
            assertEquals(caso[3], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void prorrogaSinActualizacionUsaUnaTasaFija() {
        p.findViewById(R.id.r_prorroga).performClick();
        assertEquals(View.VISIBLE, p.findViewById(R.id.ch_incluye_actualizacion).getVisibility());

        calcular("15/03/2019", "10/06/2019", "1000");
        // No INPC rows exist, yet a result comes out: 29.40 is 1000 × 3 × 0.0098, with a zero
        // update.
        resultado("0.00", "29.40", "1029.40");
    }

    @Test
    public void prorrogaConActualizacionPorTramos() {
        p.findViewById(R.id.r_prorroga).performClick();
        p.findViewById(R.id.ch_incluye_actualizacion).performClick();
        String[][] casos = {
                {"10/06/2019", "37.80"},   // 3 months at 0.0126
                {"20/04/2020", "214.20"},  // 14 months at 0.0153
                {"20/04/2021", "473.20"},  // 26 months at 0.0182
        };
        for (String[] caso : casos) {
            calcular("15/03/2019", caso[0], "1000");
            // The same activity and start date serve every case, so only the final date changes
            // the rate and month count.
            assertEquals(caso[1], texto(R.id.t_recargo));
        }
    }

    @Test
    public void losSelectoresEscribenLaFecha() {
        int[] campos = {R.id.t_fecha_inicial, R.id.t_fecha_final};
        for (int campo : campos) {
            p.findViewById(campo).performClick();
            DatePickerDialog selector = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // DatePicker months start at 0, so month 1 is February: the field reads 05/02/2020,
            // day and month padded to two digits.
            selector.updateDate(2020, 1, 5);
            selector.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("05/02/2020", texto(campo));
        }
    }
}
