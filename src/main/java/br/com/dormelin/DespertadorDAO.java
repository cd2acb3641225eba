/*
 * Opens or creates the app's SQLite file of alarms and turns each row of its one table into a
 * Data_Despertador. The table is built only when a new file is first opened. obterTodos then reads
 * every column of every row by name and closes both the cursor and the helper's connection before
 * it returns, so each call opens the database afresh.
 */
package br.com.dormelin;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the stored alarms from the app's SQLite database, one row per alarm.
 */
public class DespertadorDAO extends SQLiteOpenHelper {

    public static final String TABELA = "despertador";

    public DespertadorDAO(Context context) {
        // Database file name and schema version 1. SQLiteOpenHelper calls onUpgrade only when this
        // number rises above the file's stored version.
        super(context, "despertador.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All ten columns are TEXT, so flags live as the strings "true" and "false", and a null
        // value is kept as SQL NULL.
        db.execSQL("CREATE TABLE " + TABELA + " (hora TEXT, is_active TEXT, segunda TEXT, terca TEXT,"
                + " quarta TEXT, quinta TEXT, sexta TEXT, sabado TEXT, domingo TEXT, vibrar TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Every stored alarm, in the order they were stored. The database is closed again, since the
     * services build a new DAO on every tick.
     */
    public List<Data_Despertador> obterTodos() {
        List<Data_Despertador> despertadores = new ArrayList<>();
        // No selection, grouping or ordering, so this reads every row. An empty table gives an
        // empty list.
        Cursor cursor = getReadableDatabase().query(TABELA, null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            Data_Despertador d = new Data_Despertador();
            // getColumnIndexOrThrow throws IllegalArgumentException when a column is absent,
            // instead of returning -1.
            d.hora = cursor.getString(cursor.getColumnIndexOrThrow("hora"));
            d.is_active = cursor.getString(cursor.getColumnIndexOrThrow("is_active"));
            d.segunda = cursor.getString(cursor.getColumnIndexOrThrow("segunda"));
            d.terca = cursor.getString(cursor.getColumnIndexOrThrow("terca"));
            d.quarta = cursor.getString(cursor.getColumnIndexOrThrow("quarta"));
            d.quinta = cursor.getString(cursor.getColumnIndexOrThrow("quinta"));
            d.sexta = cursor.getString(cursor.getColumnIndexOrThrow("sexta"));
            d.sabado = cursor.getString(cursor.getColumnIndexOrThrow("sabado"));
            d.domingo = cursor.getString(cursor.getColumnIndexOrThrow("domingo"));
            d.vibrar = cursor.getString(cursor.getColumnIndexOrThrow("vibrar"));
            despertadores.add(d);
        }
        cursor.close();
        close();
        return despertadores;
    }
}
