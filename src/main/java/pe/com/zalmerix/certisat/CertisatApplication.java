/*
 * Application subclass whose startup only runs the platform's default onCreate.
 */
package pe.com.zalmerix.certisat;

import android.app.Application;

public class CertisatApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
