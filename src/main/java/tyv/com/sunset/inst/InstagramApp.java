/*
 * Holds a single string constant that other classes read statically.
 */
package tyv.com.sunset.inst;

public class InstagramApp {
    // the channel shown until another is saved in the "Insta" prefs under "channel"
    public static final String TAG_CHANNEL = "sunset";
}
