/*
 * Manages the local SQLite database with two tables: one holds the activation code as its text
 * primary key, the other holds inpc text keyed by an integer fecha. Each method opens the writable
 * database into the shared DB field. Most methods close it again before returning. Listar_INPC and
 * BuscarINPC return a cursor and leave the database open for the caller to read it.
 */
package galdebex.lsrecargo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AdminSQLiteOpenHelper extends SQLiteOpenHelper {

    /**
     * This field holds the handle from the most recent call and is replaced at the start of every
     * method.
     */
    SQLiteDatabase DB;

    public static final String BD_NAME = "LSrecargos";
    public static final String CODIGO_ACTIVACION = "codigo";

    public static final int BD_VERSION = 2;

    private static final String TABLA_ACTIVACION = "activacion";
    private static final String TABLA_INPCS = "inpcs";

    private static final String FECHA_INPCS = "fecha";
    private static final String INPC_INPCS = "inpc";



    public AdminSQLiteOpenHelper(Context context) {
        super(context, BD_NAME, null, BD_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase DB) {
        DB.execSQL("CREATE TABLE "+TABLA_ACTIVACION+"("+CODIGO_ACTIVACION+" text primary key)");
        DB.execSQL("CREATE TABLE "+TABLA_INPCS+"("+FECHA_INPCS+" int primary key, "+INPC_INPCS+" text)");

    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Returns the first column of the first activation row, or an empty string when the table is
     * empty.
     */
    public String SerieActivacion() {
        DB = this.getWritableDatabase();

        String m_codigo = "";
        String query = "SELECT * FROM "+TABLA_ACTIVACION;
        Cursor c = DB.rawQuery(query,null);

        if (c.moveToFirst()) {
            m_codigo = c.getString(0);
        }
            DB.close();
        return m_codigo;
    }

    public Cursor Listar_INPC() {
        DB = this.getWritableDatabase();

        Cursor c;
        String query = "SELECT * FROM "+TABLA_INPCS+";";

        c = DB.rawQuery(query,null);

        return c;
    }


    public void InsertarActivador(String m_activador) {
        DB = this.getWritableDatabase();

        ContentValues valor = new ContentValues();
        valor.put(CODIGO_ACTIVACION, m_activador);
        DB.insert(TABLA_ACTIVACION, null, valor);
        DB.close();
    }

    public void ModificaActivador(String m_nuevo_activador) {
        DB = this.getWritableDatabase();

        // There is no WHERE clause, so every row gets the new code. The activation screen inserts
        // only when the table is empty, which keeps it to a single row.
        DB.execSQL("UPDATE "+TABLA_ACTIVACION+" SET "+CODIGO_ACTIVACION+" = ?;", new Object[]{m_nuevo_activador});

        DB.close();
    }
    //insertar datos de los inpc actuales
    public void InsertarINPCS(String m_sql) {
        DB = this.getWritableDatabase();

        DB.execSQL(m_sql);

        DB.close();
    }
    /**
     * Clears only the inpcs table; the activation code is kept.
     */
    public void Eliminar_Datos() {
        DB = this.getWritableDatabase();

        DB.execSQL("DELETE FROM "+TABLA_INPCS);


        DB.close();

    }
    public double contar() {
        DB = this.getWritableDatabase();

        double cantidad=0;
        Cursor c = DB.rawQuery( "SELECT COUNT(*) FROM "+TABLA_INPCS, null);
        // COUNT(*) always yields one row. Its text is parsed into a double, so an empty table
        // gives 0.0.
        if (c.moveToFirst()){cantidad = Double.valueOf(c.getString(0));}
        c.close();

        DB.close();
        return cantidad;
    }

    public Cursor BuscarINPC(String fecha) {
        DB = this.getWritableDatabase();

        Cursor c;
        String query = "SELECT * FROM "+TABLA_INPCS+" WHERE "+FECHA_INPCS+"=?";

        // The date is bound as a parameter and matched exactly against fecha.
        c = DB.rawQuery(query,new String[]{fecha});

        return c;
    }


}
