/*
 * Hosts the calculation, update and Softweria fragments in one container and swaps them from the
 * options menu, each swap replacing whatever is shown with a fresh fragment.
 */
package galdebex.lsrecargo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Main screen: one container for the three fragments, switched from the options menu.
 */
public class PantallaPrincipal extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pantalla_principal);

        // On recreation the fragment manager restores the fragment that was showing; skipping this
        // keeps it rather than resetting to the calculation.
        if (savedInstanceState == null) {
            mostrar(new Fragment_Calculo());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_principal, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.m_calculo:
                mostrar(new Fragment_Calculo());
                return true;
            case R.id.m_actualizacion:
                mostrar(new Fragment_Actualizacion());
                return true;
            case R.id.m_softweria:
                mostrar(new Fragment_Softweria());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void mostrar(Fragment m_fragment) {
        // commit runs later on the main looper, which is why the tests idle it after a menu click.
        getSupportFragmentManager().beginTransaction().replace(R.id.contenedor, m_fragment).commit();
    }
}
