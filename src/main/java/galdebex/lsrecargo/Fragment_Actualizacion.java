/*
 * Lets the user refresh a local table of monthly INPC values from a comma-separated download and
 * shows which months the table covers. onCreateView reads the table through AdminSQLiteOpenHelper
 * and writes the first and last month into t_informacion. The button handler downloads text on a
 * background thread into Globales.mp_archivo, checks its field count, clears the stored data and
 * posts Construir_BD_INPC to the UI thread. That method shows a progress dialog, builds one
 * multi-row INSERT on another thread, then hands over to reiniciar, which confirms and rereads the
 * covered period. m_inf holds that period text, and status messages from worker threads extend it
 * and reach the screen through informar.
 */
package galdebex.lsrecargo;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Fragment_Actualizacion extends Fragment implements View.OnClickListener{
    View rootView;

    Button b_actualizar ;

    ProgressDialog progressDialog;

    String url = "http://www.vendor.example/",
            mime = "text/html",
            encoding = "utf-8";

    WebView web;

    /**
     * Built before the fragment is attached, but onCreateView, the download thread,
     * Construir_BD_INPC and reiniciar each replace it before use, so this first instance is never
     * the one queried.
     */
    AdminSQLiteOpenHelper DB = new AdminSQLiteOpenHelper(getActivity());

    public TextView t_informacion;

    /**
     * Latest description of the stored period; status messages are appended to it so the period
     * stays visible next to the outcome.
     */
    String m_inf = "";
    public recibir hilo = new recibir();

    /**
     * Progress counter shown as "Linea" in download error messages. It is not reset between
     * clicks, so the same failing step reports a higher number on later attempts.
     */
    int m_error = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //Cargamos el layout
        rootView = inflater.inflate(R.layout.fragment_actualizacion, container, false);

        //Obtenemos el Button
        b_actualizar = rootView.findViewById(R.id.b_actualizar);

        //establecemos el evento OnClick del botón
        b_actualizar.setOnClickListener(this);

        t_informacion = rootView.findViewById(R.id.t_informacion);
        web = rootView.findViewById(R.id.web);

        DB = new AdminSQLiteOpenHelper(getActivity());
        // The first column is read as a yyyyMM string, so substring(0,4) is the year and
        // substring(4,6) the month: "201803" gives year 2018 and month "03". The first row is
        // taken as the start and the last row as the end, so the text relies on the order
        // Listar_INPC returns.
        Cursor m_listado_inpc = DB.Listar_INPC();
        // An empty table makes moveToFirst return false, and the empty-table message is shown
        // instead of a period.
        if(m_listado_inpc.moveToFirst()){
            // Movemos el cursor al primer elemento
            m_listado_inpc.moveToFirst();
            String m_anio1 = m_listado_inpc.getString(0).substring(0,4);
            String m_mes1 = m_listado_inpc.getString(0).substring(4,6);

            m_listado_inpc.moveToLast();
            String m_anio2 = m_listado_inpc.getString(0).substring(0,4);
            String m_mes2 = m_listado_inpc.getString(0).substring(4,6);

            m_inf = "La tabla de INPC abarca el periodo \n\nInicio: "+ Funciones.Convertir_Mes(m_mes1)+" del año " + m_anio1 +"\nFin: "+ Funciones.Convertir_Mes(m_mes2)+" del año " + m_anio2;
            t_informacion.setText(m_inf);
        }else{
            m_inf = "La tabla de INPC esta vacía";
            t_informacion.setText(m_inf);
        }
        // Closed after both branches, so the cursor is released whether or not the table had rows.
        m_listado_inpc.close();

        return rootView;
    }


    /**
     * Blocking download of the same endpoint without the idmovil parameter. Any exception is
     * swallowed, and because Globales.mp_archivo is cleared first and only assigned after the
     * whole read, a failure leaves it as an empty string.
     */
    public static void Contenido_URL(){

        Globales.mp_archivo = "";

        Calendar actual = new GregorianCalendar();
        int dia_actual = actual.get(Calendar.DAY_OF_MONTH);
        int mes_actual = actual.get(Calendar.MONTH)+1;
        int anio_actual = actual.get(Calendar.YEAR);

        //Ajustamos día actual
        String m_dia="";
        // Pads single-digit values with a leading zero, so day 7 becomes "07" and month 3 becomes
        // "03". This keeps m_fecha_actual at a fixed yyyyMMdd width.
        if (String.valueOf(dia_actual).length()<2){
            m_dia = "0" + String.valueOf(dia_actual);
        }else{
            m_dia = String.valueOf(dia_actual);
        }

        String m_mes="";
        if (String.valueOf(mes_actual).length()<2){
            m_mes = "0" + String.valueOf(mes_actual);
        }else{
            m_mes = String.valueOf(mes_actual);
        }

        String m_fecha_actual = String.valueOf(anio_actual)+m_mes+m_dia;

        // The same date string is sent as fecha and also hashed with Globales.mp_cadena for
        // control, so both parameters come from one value.
        String url_softweria = "http://www.vendor.example/lsrecargos/descarga.php?fecha="+m_fecha_actual+
                "&control="+ Funciones.SHA1(m_fecha_actual+Globales.mp_cadena);

        try{
            StringBuffer codeBuffer=new StringBuffer();
            URL url = new URL(url_softweria);
            InputStream in = url.openStream();
            BufferedReader read = new BufferedReader(new InputStreamReader(in));

            String line;

            // Each line is appended with "\n", so the stored text keeps its line breaks and ends
            // with a newline.
            while((line=read.readLine())!=null)
                codeBuffer.append(line).append("\n");
            Globales.mp_archivo = codeBuffer.toString();


            in.close();
            read.close();
        }catch(Exception e){

        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.b_actualizar:
                // The download runs off the UI thread; informar and post hand its results back.
                new Thread(new Runnable() {
                    public void run() {
                        try{
                            // Without a connection the download is skipped and only a notice is
                            // shown; nothing in the table changes.
                            if (Funciones.Conexion()) {

                                Calendar actual = new GregorianCalendar();
                                int dia_actual = actual.get(Calendar.DAY_OF_MONTH);
                                int mes_actual = actual.get(Calendar.MONTH)+1;
                                int anio_actual = actual.get(Calendar.YEAR);

                                //Ajustamos día actual
                                String m_dia="";
                                if (String.valueOf(dia_actual).length()<2){
                                    m_dia = "0" + String.valueOf(dia_actual);
                                }else{
                                    m_dia = String.valueOf(dia_actual);
                                }

                                String m_mes="";
                                if (String.valueOf(mes_actual).length()<2){
                                    m_mes = "0" + String.valueOf(mes_actual);
                                }else{
                                    m_mes = String.valueOf(mes_actual);
                                }

                                String m_fecha_actual = String.valueOf(anio_actual)+m_mes+m_dia;

                                // Unlike Contenido_URL, this request adds Globales.mp_id, both as
                                // idmovil and at the front of the hashed control input.
                                String url_softweria = "http://www.vendor.example/lsrecargos/descarga.php?idmovil="+Globales.mp_id+
                                        "&fecha="+m_fecha_actual+ "&control="+ Funciones.SHA1(Globales.mp_id+m_fecha_actual+Globales.mp_cadena);
                                try{
                                    // Cleared first so text from an earlier download cannot be
                                    // taken for this one if the read fails.
                                    Globales.mp_archivo = "";
                                    // On a first click from zero, the counter is 3 when the URL is
                                    // built and 4 when openStream runs. A failure to open the
                                    // stream therefore reports "Linea: 4".
                                    m_error++;

                                    StringBuffer codeBuffered=new StringBuffer();
                                    m_error++;
                                    m_error++;
                                    URL url = new URL(url_softweria);
                                    m_error++;
                                    InputStream in = url.openStream();
                                    m_error++;
                                    BufferedReader read = new BufferedReader(new InputStreamReader(in));
                                    m_error++;
                                    String line;
                                    while((line=read.readLine())!=null){
                                        // Each line resets the counter to 2000 and then increments
                                        // it, so after any data has arrived it is 2001 at the end
                                        // of the loop. A failure in in.close() then reports 2003
                                        // and one in read.close() reports 2004.
                                        m_error=2000;
                                        codeBuffered.append(line).append("\n");
                                        m_error++;
                                    }

                                    m_error++;
                                    m_error++;
                                    in.close();

                                    m_error++;
                                    read.close();

                                    m_error++;

                                    Globales.mp_archivo = codeBuffered.toString();

                                    // An empty body means the server sent nothing, and the table
                                    // is left as it was.
                                    if (Globales.mp_archivo.equals("")){
                                        m_error++;
                                        informar(m_inf+"\n\nError en la descarga.");
                                    }else{
                                        // Fewer than 124 comma-separated fields is treated as an
                                        // inconsistent file, and the existing table is kept.
                                        if (Globales.mp_archivo.split(",").length>=124){
                                            m_error++;
                                            informar(m_inf+".");
                                            m_error++;
                                            DB = new AdminSQLiteOpenHelper(getActivity());
                                            m_error++;
                                            // The old rows are deleted here on the worker thread,
                                            // before Construir_BD_INPC inserts the new ones.
                                            DB.Eliminar_Datos();
                                            m_error++;
                                            m_error++;
                                            // Posted to the UI thread because Construir_BD_INPC
                                            // creates and shows a ProgressDialog.
                                            t_informacion.post(new Runnable() {
                                                public void run() {
                                                    Construir_BD_INPC();
                                                }
                                            });
                                        }else{
                                            informar(m_inf+"\n\nNo es posible actualizar ocurrió una inconsistencia.");
                                        }
                                    }
                                }catch (Exception e){
                                    // The inner catch covers the download and database steps; the
                                    // outer one at the end of run covers Funciones.Conexion and
                                    // building the URL.
                                    informar("Error lectura: "+ e + "\n\nLinea: "+m_error);
                                }
                            } else {
                                informar(m_inf+"\n\n No cuenta con servicio de internet.");
                            }
                        }catch (Exception e){
                            informar("Error hilo: "+ e + "\n\nLinea: "+m_error);
                        }
                    }
                }).start();
                break;
            default:

                break;
        }
    }


    private class recibir extends Thread
    {
        public void run()
        {
            // Step counter prefixed to the error text, so the message tells how far the thread
            // got.
            int m_numerror = 0;
            try{
                Globales.mp_archivo = "";

                Calendar actual = new GregorianCalendar();
                int dia_actual = actual.get(Calendar.DAY_OF_MONTH);
                int mes_actual = actual.get(Calendar.MONTH)+1;
                int anio_actual = actual.get(Calendar.YEAR);

                //Ajustamos día actual
                String m_dia="";
                if (String.valueOf(dia_actual).length()<2){
                    m_dia = "0" + String.valueOf(dia_actual);
                }else{
                    m_dia = String.valueOf(dia_actual);
                }
                String m_mes="";
                if (String.valueOf(mes_actual).length()<2){
                    m_mes = "0" + String.valueOf(mes_actual);
                }else{
                    m_mes = String.valueOf(mes_actual);
                }
                String m_fecha_actual = String.valueOf(anio_actual)+m_mes+m_dia;
                // Same request form as Contenido_URL, without the idmovil parameter.
                String url_softweria = "http://www.vendor.example/lsrecargos/descarga.php?fecha="+m_fecha_actual+
                        "&control="+ Funciones.SHA1(m_fecha_actual+Globales.mp_cadena);
                try{
                    StringBuffer codeBuffered=new StringBuffer();
                    URL url = new URL(url_softweria);
                    m_numerror++;
                    m_numerror++;
                    HttpURLConnection urlcon = (HttpURLConnection) url.openConnection();
                    m_numerror++;
                    InputStream in = new BufferedInputStream(urlcon.getInputStream());
                    m_numerror++;

                    Globales.mp_archivo = in.toString();

                    m_numerror++;
                    if (Globales.mp_archivo.equals("")){
                        t_informacion.setText(m_inf+"\n\nError en la descarga.");
                    }else{
                        t_informacion.setText(m_inf+"\n\nDescarga='"+Globales.mp_archivo+"'.");
                        m_numerror++;
                        DB = new AdminSQLiteOpenHelper(getActivity());
                        m_numerror++;
                        DB.Eliminar_Datos();
                        m_numerror++;
                        Construir_BD_INPC();
                        m_numerror++;
                    }
                }catch (Exception e){
                    t_informacion.setText("Error: "+ m_numerror + e);
                }
            }catch (Exception e){
                t_informacion.setText("Error: "+ m_numerror + e);
            }
        }


        public void cancel() {
        }


    }

    /**
     * Layout of the downloaded text: field 0 is the start year, field 1 the start month, fields 2
     * and 3 are not read, and every field from index 4 on is one month's value. The maximum is
     * length-4, which is the number of values: 124 fields give a maximum of 120 and 120 rows. If
     * this UI-thread part throws, the error is shown in the WebView instead.
     */
    public void Construir_BD_INPC(){
        try{
            final String[] m_cont = Globales.mp_archivo.split(",");
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMax(m_cont.length-4);
            progressDialog.setCancelable(false);

            progressDialog.setMessage("Espere un momento, estamos actualizando los INPC con los datos más actuales...");
            progressDialog.setTitle("Actualizando INPC");
            progressDialog.setProgress(0);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
            // The rows are built off the UI thread, so the dialog shows the progress.
            new Thread(new Runnable() {
                public void run() {
                    try{
                        DB = new AdminSQLiteOpenHelper(getActivity());

                        String m_divisor[] =Globales.mp_archivo.split(",");

                        String m_año = m_divisor[0].trim();
                        String m_mes = m_divisor[1].trim();
                        if (m_mes.length()<2){
                            m_mes = "0"+m_mes;
                        }

                        // sqlEscapeString wraps each value in single quotes and doubles any inner
                        // quote, so the downloaded text cannot break the statement.
                        String m_sql = "INSERT INTO inpcs(fecha, inpc) VALUES("+DatabaseUtils.sqlEscapeString(m_año+m_mes)+", "+DatabaseUtils.sqlEscapeString(m_divisor[4].trim())+")";

                        // Counts the first row, at index 4. Every loop pass from index 5 adds one
                        // more, so the last field brings the progress exactly to the maximum.
                        progressDialog.incrementProgressBy(1);

                        for (int i = 5; i < m_divisor.length; i++){
                            // Pauses 5 ms per row, so 120 rows take at least 0.6 seconds.
                            Thread.sleep(5);
                            // Month 12 wraps to 1, then padded to "01", and the year goes up by
                            // one. Any other month just increases by one.
                            if (Integer.valueOf(m_mes)==12){
                                m_mes="1";
                                m_año = String.valueOf(Integer.valueOf(m_año)+1);
                            }else{
                                m_mes = String.valueOf(Integer.valueOf(m_mes)+1);
                            }
                            if (m_mes.length()<2){
                                m_mes = "0"+m_mes;
                            }

                            m_sql = m_sql +
                                    ",("+DatabaseUtils.sqlEscapeString(m_año+m_mes)+", "+DatabaseUtils.sqlEscapeString(m_divisor[i].trim())+")";

                            progressDialog.incrementProgressBy(1);
                            // Reaching the maximum means the last field has been appended, so the
                            // single INSERT holding every row runs exactly once.
                            if (progressDialog.getProgress()==progressDialog.getMax())
                            {
                                progressDialog.dismiss();
                                try{
                                    DB.InsertarINPCS(m_sql);
                                    // reiniciar builds an AlertDialog, so it is posted to the UI
                                    // thread.
                                    t_informacion.post(new Runnable() {
                                        public void run() {
                                            reiniciar();
                                        }
                                    });
                                }catch (Exception e){
                                    informar("Error agregar datos: " + e);
                                }
                            }
                        }
                    }catch (Exception e){
                        informar("Error hilo: " + e );
                    }
                }
            }).start();
        }catch (Exception e){
            // Reached only on the UI thread, so the WebView can be changed directly. Scale 0 and
            // the disabled wide-view settings show the short message at normal size.
            web.setInitialScale(0);
            web.getSettings().setUseWideViewPort(false);
            web.getSettings().setLoadWithOverviewMode(false);
            String no_alertas = "<html><body><font size=4 color=BLACK><center>LSrecargos</center><br>Error: "
                    + e
                    + "</font></body></html>";
            web.setVisibility(View.VISIBLE);
            web.setBackgroundColor(Color.TRANSPARENT);
            web.loadDataWithBaseURL(null, no_alertas, mime, encoding, null);
        }
    }

    // Shows m_texto in t_informacion from the download and rebuild threads.
    private void informar(final String m_texto) {
        t_informacion.post(new Runnable() {
            public void run() {
                t_informacion.setText(m_texto);
            }
        });
    }

    /**
     * Shows a modal confirmation. Only when Aceptar is pressed is the table reread, and m_inf is
     * rebuilt the same way as in onCreateView, so later status messages show the new period.
     */
    public void reiniciar(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle("LSrecargos");
        builder.setMessage("Los INPC se han actualizado de manera correcta.");
        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                DB = new AdminSQLiteOpenHelper(getActivity());
                Cursor m_listado_inpc = DB.Listar_INPC();
                if(m_listado_inpc.moveToFirst()){
                    // Movemos el cursor al primer elemento
                    m_listado_inpc.moveToFirst();
                    String m_anio1 = m_listado_inpc.getString(0).substring(0,4);
                    String m_mes1 = m_listado_inpc.getString(0).substring(4,6);

                    m_listado_inpc.moveToLast();
                    String m_anio2 = m_listado_inpc.getString(0).substring(0,4);
                    String m_mes2 = m_listado_inpc.getString(0).substring(4,6);

                    m_inf = "La tabla de INPC abarca el periodo \n\nInicio: "+ Funciones.Convertir_Mes(m_mes1)+" del año " + m_anio1 +"\nFin: "+ Funciones.Convertir_Mes(m_mes2)+" del año " + m_anio2;
                    t_informacion.setText(m_inf);
                }else{
                    m_inf = "La tabla de INPC esta vacía";
                    t_informacion.setText(m_inf);
                }
                m_listado_inpc.close();
            }
        });
        builder.show();
    }

}
