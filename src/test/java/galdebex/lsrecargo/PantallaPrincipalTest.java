/*
 * Walks the options menu through every fragment and back, checking which one occupies the
 * container each time.
 */
package galdebex.lsrecargo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PantallaPrincipalTest {

    @Test
    public void cadaOpcionDelMenuMuestraSuFragmento() {
        PantallaPrincipal p = Robolectric.buildActivity(PantallaPrincipal.class).setup().get();
        // The calculation fragment is shown on first creation, with no menu choice.
        assertTrue(p.getSupportFragmentManager().findFragmentById(R.id.contenedor) instanceof Fragment_Calculo);

        shadowOf(p).clickMenuItem(R.id.m_actualizacion);
        // The replace commits asynchronously, so the main looper has to run before the container
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(p.getSupportFragmentManager().findFragmentById(R.id.contenedor) instanceof Fragment_Actualizacion);

        shadowOf(p).clickMenuItem(R.id.m_softweria);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(p.getSupportFragmentManager().findFragmentById(R.id.contenedor) instanceof Fragment_Softweria);

        shadowOf(p).clickMenuItem(R.id.m_calculo);
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing calculation again puts a new Fragment_Calculo in place of the Softweria one.
        assertTrue(p.getSupportFragmentManager().findFragmentById(R.id.contenedor) instanceof Fragment_Calculo);
    }
}
