/*
 * Builds every server endpoint URL by appending a fixed path to one base URL. The base comes from
 * a system property, with a default, and is read once when the class loads, so setting the
 * property later has no effect.
 */
package it.calroro.autocontrollo.DAO;

public class ServerAPI {
    // The system property "autocontrollo.api" points the app at another server, such as the stand-in in stubs/.
    private static String BASEURL = System.getProperty("autocontrollo.api", "https://www.api-server.example/modular/api/");

    public static String Token(){return BASEURL+"push-register";}
    public static String DownloadINFO(){return BASEURL+"company";}
    public static String DownloadEventList(){return BASEURL+"events-list";}
    public static String SendEmail(){return BASEURL+"mapmail";}
    /**
     * This is the only path that ends in "/", so callers can append a further path segment
     * directly.
     */
    public static String DownloadPromoList(){return BASEURL+"promo-list/";}
    public static String SignUP(){return BASEURL+"autouser/register";}
    public static String Login(){return BASEURL+"autouser/login";}
    public static String EditProfile(){return BASEURL+"autouser/edit";}
    public static String DownloadListMemo(){return BASEURL+"autouser/ulist";}
    public static String setMemoDone(){return BASEURL+"autouser/upservice";}
    public static String SaveNDeletePlates(){return BASEURL+"autouser/targav";}
    public static String Logout(){return BASEURL+"push-destroy";}
    public static String PushPreference(){return BASEURL+"push-select";}
    public static String Preventivo(){return BASEURL+"preventivo";}
}
