/*
 * Plain data holder: the constructor copies its seven arguments, in order, into the public fields
 * of the same name, which callers may then read or change directly.
 */
package it.calroro.autocontrollo.Promo.Model;

public class Promo {

    public String Title;
    public String Banner;
    public String Prezzo;
    public String Date;
    public String UrlDetailsPage;
    public int DescriptionIsEmpty;
    public int Scaduta;

    public Promo(String Title, String Banner, String Prezzo, String Date, String UrlDetailsPage, int DescriptionIsEmpty,int Scaduta){

        this.Title = Title;
        this.Banner = Banner;
        this.Prezzo = Prezzo;
        this.Date = Date;
        this.UrlDetailsPage = UrlDetailsPage;
        this.DescriptionIsEmpty = DescriptionIsEmpty;
        this.Scaduta = Scaduta;

    }

}
