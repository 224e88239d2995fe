/*
 * Checks that, with an empty database, the launcher forwards to Activacion and finishes itself so
 * it is not left on the back stack.
 */
package galdebex.lsrecargo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InicioTest {

    @Test
    public void sinCodigoGuardadoAbreActivacion() {
        // setup runs onCreate, where the whole decision happens.
        Inicio inicio = Robolectric.buildActivity(Inicio.class).setup().get();

        Intent siguiente = shadowOf(inicio).getNextStartedActivity();
        assertEquals(Activacion.class.getName(), siguiente.getComponent().getClassName());
        assertTrue(inicio.isFinishing());
    }
}
