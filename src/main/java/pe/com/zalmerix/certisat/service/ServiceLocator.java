/*
 * Lazily builds and hands out one process-wide repository wired to a Retrofit web service and a
 * Room DAO. The singleton keeps only the application context, so a passed Activity is not
 * retained. Synchronized getters make the locator, the repository and the web service each get
 * created once, even when first requested from several threads.
 */
package pe.com.zalmerix.certisat.service;

import android.content.Context;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import pe.com.zalmerix.certisat.Common;
import pe.com.zalmerix.certisat.service.dao.CertisatDao;
import pe.com.zalmerix.certisat.service.dao.CertisatDaoFactory;
import pe.com.zalmerix.certisat.service.ws.CertisatWebService;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceLocator {

    //region Fields

    private static ServiceLocator INSTANCE;
    private CertisatRepository certisatRepository;
    private CertisatDaoFactory certisatDaoFactory;

    private CertisatWebService certisatWebService;

    //endregion

    //region Public methods

    public static synchronized ServiceLocator instance(Context context) {
        if (INSTANCE == null) {
            // The application context lives as long as the process, matching this static instance.
            INSTANCE = new ServiceLocator(context.getApplicationContext());
        }
        return INSTANCE;
    }

    private ServiceLocator(Context context) {
        // The DAO factory is made up front, while the web service waits until certisatRepository
        // is first called.
        this.certisatDaoFactory = CertisatDaoFactory.newInstance(context);
    }

    public synchronized CertisatRepository certisatRepository() {
        if (certisatRepository == null) {
            certisatRepository = new CertisatRepository(certisatWebService(), certisatDao());
        }
        return certisatRepository;
    }

    //endregion

    //region Helper methods

    private synchronized CertisatWebService certisatWebService() {
        if (certisatWebService == null) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            // Dates arrive as epoch milliseconds
            gsonBuilder.registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, typeOfT, context) -> new Date(json.getAsJsonPrimitive().getAsLong()));

            // Connecting and writing time out after 10 seconds and reading after 30, so a slow
            // server fails the Rx chain with an error instead of waiting indefinitely.
            OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder()
                    .connectTimeout(10L, TimeUnit.SECONDS)
                    .writeTimeout(10L, TimeUnit.SECONDS)
                    .readTimeout(30L, TimeUnit.SECONDS);

            // The RxJava2 adapter lets the service interface return Single and Completable, and
            // the Gson converter applies the date adapter above.
            certisatWebService = new Retrofit.Builder()
                    .baseUrl(Common.CERTISAT_REST_BASE_URL)
                    .client(okHttpClientBuilder.build())
                    .addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build().create(CertisatWebService.class);
        }
        return certisatWebService;
    }

    private CertisatDao certisatDao() {
        // Not cached here; each call asks the factory.
        return certisatDaoFactory.getDao();
    }

    //endregion
}
