/*
 * Sets up process-wide services once when the application process starts. It installs DeployGate
 * and Crashlytics, then hands the application context to four singletons. Last, it configures the
 * shared ImageLoader with default display options and memory and disk caches.
 */
package de.belmevan.pulsschlag;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.deploygate.sdk.DeployGate;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import de.belmevan.pulsschlag.core.config.Definitions;
import de.belmevan.pulsschlag.core.config.Preferences;
import de.belmevan.pulsschlag.core.network.HttpClient;
import de.belmevan.pulsschlag.core.tracking.Tracking;

import java.io.File;

public class CoreApplication extends Application {

    private static final String TAG = CoreApplication.class.getSimpleName();

    public void onCreate() {

        super.onCreate();
        Log.i(TAG, "Starting Core Application and Initializing Singletons!");

        DeployGate.install(this);
        Crashlytics.start(this);
        // Must run before any code calls Definitions' accessors, because Definitions.shared()
        // throws IllegalArgumentException until initialize has stored a context.
        this.initSingletons();

        // CONFIGURE IMAGELOADER
        File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(),"MyFolderCache");
        // These become the defaults for every displayImage call that passes no options of its own:
        // cache in memory and on disk, honour EXIF orientation, and clear the view before loading.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .build();
        // Images cached on disk are downscaled to at most 500x500 and re-encoded as JPEG at
        // quality 50. The disk cache has no size cap. The memory cache holds at most 10 * 1024 *
        // 1024 = 10,485,760 bytes, and five threads load images.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .discCacheExtraOptions(500, 500, Bitmap.CompressFormat.JPEG, 50, null)
                .threadPoolSize(5)
                .discCache(new UnlimitedDiscCache(cacheDir))
                .memoryCacheExtraOptions(500, 500)
                .memoryCacheSize(10 * 1024 * 1024)
                .build();
        // Must happen before any image is displayed through ImageLoader.getInstance(), which
        // refuses work until it has been initialised.
        ImageLoader.getInstance().init(config);

    }

    /**
     * Definitions only stores the context here. It reads pulsschlag.properties later, on the first
     * accessor call.
     */
    protected void initSingletons(){
        Definitions.initialize(getApplicationContext());
        Preferences.initialize(getApplicationContext());
        HttpClient.initialize(getApplicationContext());
        Tracking.initialize(getApplicationContext());
    }


}
