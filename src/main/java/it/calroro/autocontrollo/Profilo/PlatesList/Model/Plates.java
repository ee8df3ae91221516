/*
 * Holds one plate entry: a title, a car id, a user id and the activity it belongs to, all set once
 * by the constructor.
 */
package it.calroro.autocontrollo.Profilo.PlatesList.Model;

import android.app.Activity;

public class Plates {
    public String Title;
    public String IDCars;
    public int IDUtente;
    public Activity activity;

    public Plates(String title, String IDCars, int IDUtente, Activity activity){
        this.Title = title;
        this.IDCars = IDCars;
        this.IDUtente = IDUtente;
        this.activity = activity;
    }
}
