package galdebex.lsrecargo;

import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;

/**
 * Launcher: opens PantallaPrincipal when the stored activation code is right, Activacion otherwise.
 */
public class Inicio extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fragment_Softweria reaches the network from the UI thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        Globales.mp_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Globales.mp_codigo = new AdminSQLiteOpenHelper(this).SerieActivacion();

        // The same rule that Activacion applies to a typed code.
        String m_cadena = Funciones.SHA1(Globales.mp_id + Globales.mp_cadena).substring(0, 6);
        if (m_cadena.equals(Globales.mp_codigo)) {
            startActivity(new Intent(this, PantallaPrincipal.class));
        } else {
            startActivity(new Intent(this, Activacion.class));
        }
        finish();
    }
}
