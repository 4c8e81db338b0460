/*
 * On creation it stores itself in MainActivity.fa before starting MainActivity, so that static
 * field is already set when MainActivity runs.
 */
package tyv.com.sunset.inst;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher's screen: MainActivity.Back() returns here through fa.
 */
public class FirstActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.fa = this;
        startActivity(new Intent(this, MainActivity.class));
    }
}
