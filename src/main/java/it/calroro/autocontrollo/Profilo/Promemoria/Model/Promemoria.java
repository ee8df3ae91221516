/*
 * Holds one reminder's text fields, integer flags and ids, plus the Activity passed in. All fields
 * are public and mutable, and the constructor fills them in argument order.
 */
package it.calroro.autocontrollo.Profilo.Promemoria.Model;

import android.app.Activity;

public class Promemoria {
    public String Title, Giorno, Date, Targa;
    public int Fatto, Scadenza, IDMemo;
    public int IDCars, IDUtente;
    public Activity activity;

    public Promemoria(String title, String giorno, String date, String targa, int fatto, int scadenza, int idmemo, int idcars, int idutente, Activity activity) {
        this.Title = title;
        this.Giorno = giorno;
        this.Date = date;
        this.Targa = targa;
        this.Fatto = fatto;
        this.Scadenza = scadenza;
        this.IDMemo = idmemo;
        IDCars = idcars;
        IDUtente = idutente;
        this.activity = activity;

    }
}
