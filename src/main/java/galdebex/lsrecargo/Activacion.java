/*
 * Shows a screen with two modes, switched by a radio group: entering an activation code, or
 * requesting one by name and email. In activation mode the typed code is checked against the first
 * six characters of Funciones.SHA1 of Globales.mp_id plus Globales.mp_cadena. On a match the code
 * is saved through AdminSQLiteOpenHelper and PantallaPrincipal opens in place of this screen. In
 * request mode the inputs are validated and accents are stripped from the name. A control hash is
 * then built, and Browser is opened with a registration URL that carries it.
 */
package galdebex.lsrecargo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

public class Activacion extends AppCompatActivity implements View.OnClickListener {

    /**
     * The helper only keeps the context here; the database itself is opened inside the helper
     * methods called from onClick.
     */
    AdminSQLiteOpenHelper DB = new AdminSQLiteOpenHelper(this);

    Button b_activacion, b_solicitar;
    EditText t_activacion, t_nombre, t_email, t_email2;
    LinearLayout layout_activacion, layout_solicitud;
    RadioButton r_activacion;

    WebView web;
    String url = "";
    String mime = "text/html";
    String encoding = "utf-8";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activacion);

        b_activacion = findViewById(R.id.b_activacion);
        b_solicitar = findViewById(R.id.b_solicitar);
        t_activacion = findViewById(R.id.t_activacion);
        t_nombre = findViewById(R.id.t_nombre);
        t_email = findViewById(R.id.t_email);
        t_email2 = findViewById(R.id.t_email2);
        layout_activacion = findViewById(R.id.layout_activacion);
        layout_solicitud = findViewById(R.id.layout_solicitud);
        r_activacion = findViewById(R.id.r_activacion);


        web = findViewById(R.id.web);

        b_activacion.setOnClickListener(this);
        b_solicitar.setOnClickListener(this);

        // This check happens before the listener exists, so it changes no visibility.
        r_activacion.setChecked(true);

        final RadioGroup tipo = findViewById(R.id.radioGroup2);
        // Unchecking here makes the setChecked call after the listener is attached a real change,
        // so onCheckedChanged runs once and sets the starting visibility. Without it the button
        // would already be checked and no event would fire.
        tipo.clearCheck();
        tipo.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any other id, including -1 from a cleared group, leaves the layouts as they are.
                switch (checkedId) {
                    case R.id.r_activacion:
                        layout_activacion.setVisibility(View.VISIBLE);
                        layout_solicitud.setVisibility(View.GONE);
                        // Only activation mode hides the WebView; choosing the request mode leaves
                        // its visibility unchanged.
                        web.setVisibility(View.GONE);
                        break;
                    case R.id.r_solicitud:
                        layout_activacion.setVisibility(View.GONE);
                        layout_solicitud.setVisibility(View.VISIBLE);
                        break;

                }
            }
        });
        r_activacion.setChecked(true);




        // The WebView is set up but stays hidden until activation mode hides it again.
        web.getSettings().setUseWideViewPort(false);
        web.getSettings().setLoadWithOverviewMode(false);
        web.setVerticalScrollBarEnabled(true);
        web.setHorizontalScrollBarEnabled(true);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setBuiltInZoomControls(true);
        web.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.b_activacion:
            {
                // The expected code is derived rather than stored: the hash of the device id
                // joined to mp_cadena, cut to its first six characters. substring throws if the
                // hash is shorter than six.
                String m_concatenacion = Globales.mp_id+Globales.mp_cadena;
                String m_cadena =  Funciones.SHA1(m_concatenacion);
                m_cadena = m_cadena.substring(0,6);
                // The comparison is exact and case-sensitive on the untrimmed input, so a trailing
                // space makes a correct code fail.
                if(m_cadena.equals(t_activacion.getText().toString()))
                {
                    // SerieActivacion returns an empty string when the table has no row, so the
                    // first activation inserts and later ones overwrite.
                    Globales.mp_codigo =  DB.SerieActivacion();
                    if (Globales.mp_codigo.equals(""))
                    {
                        DB.InsertarActivador(t_activacion.getText().toString());
                    }
                    else
                    {
                        DB.ModificaActivador(t_activacion.getText().toString());
                    }
                    Intent activity= new Intent(getApplicationContext(), PantallaPrincipal.class);
                    startActivity(activity);
                    // Finishing removes this screen from the back stack after a successful
                    // activation.
                    finish();
                }
                else
                {
                    Toast.makeText(this,"La serie de activación no es correcta",Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.b_solicitar:

                // Emptiness is tested on the raw text, so a field of spaces counts as filled.
                if (!t_nombre.getText().toString().equals("") && !t_email.getText().toString().equals("") && !t_email2.getText().toString().equals("")) {
                    // The length is counted before trimming. For example, "  ab  " has six
                    // characters and passes, but is sent as "ab".
                    if(t_nombre.getText().toString().length()>=6)
                    {
                        if(Funciones.comprobar_formato_correo(t_email.getText().toString()) && Funciones.comprobar_formato_correo(t_email2.getText().toString()))
                        {
                            if(t_email.getText().toString().equals(t_email2.getText().toString()))
                            {
                                layout_activacion.setVisibility(View.GONE);
                                layout_solicitud.setVisibility(View.GONE);
                                String m_nombre;

                                // Only the Spanish acute vowels and ñ, in both cases, are mapped
                                // to plain letters. For example, "Peña Gómez" becomes "Pena
                                // Gomez", while other marks such as ü stay.
                                m_nombre = t_nombre.getText().toString().trim().replace("á","a").replace("Á","A");
                                m_nombre = m_nombre.replace("é","e").replace("É","E");
                                m_nombre = m_nombre.replace("í","i").replace("Í","I");
                                m_nombre = m_nombre.replace("ó","o").replace("Ó","O");
                                m_nombre = m_nombre.replace("ú","u").replace("Ú","U");
                                m_nombre = m_nombre.replace("ñ","n").replace("Ñ","N");

                                // The hash input joins version, device id, trimmed email,
                                // normalized name and mp_cadena in that order. The URL then sends
                                // the same first four values next to the resulting control string.
                                String m_concatenacion = Globales.mp_version+Globales.mp_id+t_email.getText().toString().trim()+m_nombre+Globales.mp_cadena;
                                Globales.mp_control = Funciones.SHA1(m_concatenacion);
                                // The URL goes in a static field of Browser before that activity
                                // starts.
                                Browser.url = "http://www.proveedor-registro.example/lsrecargos/registro.php?version="+Globales.mp_version+"&idmovil="+Globales.mp_id+"&email="+t_email.getText().toString().trim()+"&nombre="+m_nombre+"&control="+Globales.mp_control;

                                Intent activity= new Intent(getApplicationContext(), Browser.class);
                                // This screen is not finished, so going back returns here with
                                // both layouts hidden.
                                startActivity(activity);

                            }
                            else
                            {
                                Toast.makeText(this,"Los emails no son iguales",Toast.LENGTH_SHORT).show();
                            }
                        }
                        else
                        {
                            // Only the first failing address is reported; the confirmation is
                            // checked only when the main email is valid.
                            if(!Funciones.comprobar_formato_correo(t_email.getText().toString()))
                            {Toast.makeText(this,"El Email no tiene un formato valido",Toast.LENGTH_SHORT).show();}
                            else
                            {if(!Funciones.comprobar_formato_correo(t_email2.getText().toString()))
                            {Toast.makeText(this,"La confirmación del Email no tiene un formato valido",Toast.LENGTH_SHORT).show();}}

                        }
                    }
                    else
                    {
                        Toast.makeText(this,"El nombre debe contener mínimo 6 caracteres",Toast.LENGTH_SHORT).show();
                    }
                } else {

                    Toast.makeText(this,"No pueden existir campos vacíos",Toast.LENGTH_SHORT).show();

                }
                break;

        }

    }

}
