/*
 * Loads the asset file pulsschlag.properties once and exposes its values through six typed inner
 * groups, each reached by a static accessor. initialize must run first to store a context. The
 * first accessor call then builds the singleton in the synchronized shared(), which reads the file
 * and has each group's constructor pull its own keys from the same Properties. If reading fails,
 * the IOException is only logged and every group stays null, so an accessor such as social() then
 * returns null.
 */
package de.belmevan.pulsschlag.core.config;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class Definitions {

    /**
     * Built at most once, by shared(). After that, later initialize calls change the stored
     * context but never reload the properties.
     */
    private static Definitions instance;
    private static Context ctx;
    private static final String TAG = "Definitions.class";

    private Config config;
    private Social social;
    private Api api;
    private Tracking tracking;
    private Style style;
    private Advertisment advertisment;

	/**
	 * Private so that only shared() can build the instance. The groups are assigned only after
	 * load succeeds, so a failure leaves all six null.
	 */
	private Definitions() {
        Resources rc = ctx.getResources();
        AssetManager am = rc.getAssets();
        Properties appProperties = new Properties();

        InputStream is;
        try {

            is = am.open("pulsschlag.properties");
            // Reads the file as UTF-8. Properties.load given a bare InputStream would decode it as
            // ISO 8859-1 instead.
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            appProperties.load(isr);

            api = new Api(appProperties);
            config = new Config(appProperties);
            social = new Social(appProperties);
            style = new Style(appProperties);
            advertisment = new Advertisment(appProperties);
            tracking = new Tracking(appProperties);

        }
        catch (IOException e) {
            Log.e(TAG, "IOException reading Properties", e);
        }

    }

	/**
	 * Keeps the application context rather than the caller's context, so the singleton holds no
	 * reference to an activity passed in.
	 */
	public static void initialize(Context ctx){
		Definitions.ctx = ctx.getApplicationContext();
	}

    public static Tracking tracking(){
        return Definitions.shared().tracking;
    }

    public static Config config() {
		return Definitions.shared().config;
	}

    public static Api api() {
        return Definitions.shared().api;
    }

    public static Social social() {
        return Definitions.shared().social;
    }

    public static Style style() {
        return Definitions.shared().style;
    }

    public static Advertisment advertisment() {
        return Definitions.shared().advertisment;
    }

    /**
     * Synchronized so that concurrent first calls create a single instance. It throws
     * IllegalArgumentException until initialize has run.
     */
    private static synchronized Definitions shared(){
		if (ctx == null) throw new IllegalArgumentException("Impossible to get the instance. This class must be initialized before");
		if (instance == null) {
            // Werden hier geladen:
			instance = new Definitions();
		}
		return instance;
	}

/* -------------------------------------------------------------------------------------------- */

    public class Tracking {


        private boolean supportsOewa = false;
        private boolean supportsGoogleAnalytics = false;
        private String oewaSiteIdentifier = null;
        private String oewaApplicationName = null;
        private String googleAnalyticsIdentifier = null;

        /**
         * Distinct from de.belmevan.pulsschlag.core.tracking.Tracking, which CoreApplication
         * initialises. Flags are true only for "true" in any case; a missing or other value gives
         * false.
         */
        private Tracking(Properties properties){
            supportsOewa = Boolean.valueOf(properties.getProperty("tracking.supportsOewa", Boolean.FALSE.toString()));
            supportsGoogleAnalytics = Boolean.valueOf(properties.getProperty("tracking.supportsGoogleAnalytics", Boolean.FALSE.toString()));
            // These three identifiers are null when their key is missing from the file.
            oewaSiteIdentifier = properties.getProperty("tracking.oewaSiteIdentifier");
            oewaApplicationName = properties.getProperty("tracking.oewaApplicationName");
            googleAnalyticsIdentifier = properties.getProperty("tracking.googleAnalyticsIdentifier");
        }

        public boolean isSupportsOewa() {
            return supportsOewa;
        }

        public boolean isSupportsGoogleAnalytics() {
            return supportsGoogleAnalytics;
        }

        public String getOewaSiteIdentifier() {
            return oewaSiteIdentifier;
        }

        public String getOewaApplicationName() {
            return oewaApplicationName;
        }

        public String getGoogleAnalyticsIdentifier() {
            return googleAnalyticsIdentifier;
        }
    }


    /**
     * Boolean.parseBoolean gives true only for "true" in any case and treats a missing key (null)
     * as false. For example, "TRUE" gives true, but "yes" or an absent key gives false.
     */
    public class Advertisment {
        private boolean displayAdvertismentOnStartUp = false;

        private boolean usingAdvantage = false;
        private String advantageLicenseKey;

        private Advertisment(Properties appProperties) {
            String displayAdvertismentOnStartUp = appProperties.getProperty("advertisment.displayAdvertismentOnStartUp");
            this.displayAdvertismentOnStartUp = Boolean.parseBoolean(displayAdvertismentOnStartUp);
            this.usingAdvantage = Boolean.parseBoolean(appProperties.getProperty("advertisment.usingAdvantage", Boolean.FALSE.toString()));
            this.advantageLicenseKey = appProperties.getProperty("advertisment.advantageLicenseKey");
        }

        public boolean isUsingAdvantage() {
            return usingAdvantage;
        }

        public String getAdvantageLicenseKey(){
            return advantageLicenseKey;
        }

        public boolean isDisplayAdvertismentOnStartUp() {
            return displayAdvertismentOnStartUp;
        }

    }


    /**
     * Colour codes are kept as the raw strings from the file, or null when a key is missing.
     * Nothing here parses or checks them.
     */
    public class Style {
        private boolean displayBackgroundImageOnLogin = false;

		private String flashColorCode;
		private String alternativeFlashColorCode;
		private String lightFlashColorCode;
        private String loginBackgroundColorCode;
        private String loginTextColorCode;

		private Style(Properties appProperties) {
            this.flashColorCode = appProperties.getProperty("style.flashColorCode");
            this.alternativeFlashColorCode = appProperties.getProperty("style.alternativeFlashColorCode");
            this.lightFlashColorCode = appProperties.getProperty("style.lightFlashColorCode");
            String displayBackgroundImageOnLogin = appProperties.getProperty("style.displayBackgroundImageOnLogin");
            this.displayBackgroundImageOnLogin = Boolean.parseBoolean(displayBackgroundImageOnLogin);
            this.loginBackgroundColorCode = appProperties.getProperty("style.loginBackgroundColorCode");
            this.loginTextColorCode = appProperties.getProperty("style.loginTextColorCode");
        }

		public String getFlashColorCode() {
			return flashColorCode;
		}

		public String getAlternativeFlashColorCode() {
			return alternativeFlashColorCode;
		}

		public String getLightFlashColorCode() {
			return lightFlashColorCode;
		}

        public boolean isDisplayBackgroundImageOnLogin() {
            return displayBackgroundImageOnLogin;
        }

        public String getLoginBackgroundColorCode() {
            return loginBackgroundColorCode;
        }

        public String getLoginTextColorCode() {
            return loginTextColorCode;
        }
    }


	/**
	 * facebookAvailable is a separate key from the login and share flags. PulsschlagActivity gates
	 * Facebook session setup on facebookAvailable alone.
	 */
	public class Social {

        private boolean facebookLoginAvailable = false;
        private boolean facebookShareAvailable = false;
        private boolean googlePlusShareAvailable = false;

        private boolean facebookAvailable = false;
        private String googlePlusIdentifier;

        private Social(Properties appProperties) {
            this.googlePlusIdentifier = appProperties.getProperty("social.googlePlusIdentifier");

            String facebookLoginAvailable = appProperties.getProperty("social.facebookLoginAvailable");
            this.facebookLoginAvailable = Boolean.parseBoolean(facebookLoginAvailable);

            String facebookShareAvailable = appProperties.getProperty("social.facebookShareAvailable");
            this.facebookShareAvailable = Boolean.parseBoolean(facebookShareAvailable);

            String googlePlusShareAvailable = appProperties.getProperty("social.googlePlusShareAvailable");
            this.googlePlusShareAvailable = Boolean.parseBoolean(googlePlusShareAvailable);

            String facebookAvailable = appProperties.getProperty("social.facebookAvailable");
            this.facebookAvailable = Boolean.parseBoolean(facebookAvailable);

        }

        public String getGooglePlusIdentifier() {
            return googlePlusIdentifier;
        }

        public boolean isFacebookLoginAvailable() {
            return facebookLoginAvailable;
        }

        public boolean isFacebookShareAvailable() {
            return facebookShareAvailable;
        }

        public boolean isGooglePlusShareAvailable() {
            return googlePlusShareAvailable;
        }

        public boolean isFacebookAvailable() {
            return facebookAvailable;
        }
    }

	/**
	 * PulsschlagActivity shows the intro only when introAvailable is true and
	 * Preferences.general().isIntroAvailable() is also true.
	 */
	public class Config {
        private String gcmIdentifier;
		private String registrationLinkForNewUsers;
		private String forgotPasswordLink;
		/**
		 * Kept as the raw string from the file. This class does not compile or validate it.
		 */
		private String hostPattern;

		private boolean introAvailable;

		private Config(Properties appProperties) {
			this.introAvailable = Boolean.parseBoolean( appProperties.getProperty("config.introAvailable", Boolean.FALSE.toString()));

            this.registrationLinkForNewUsers = appProperties.getProperty("config.registrationLinkForNewUsers");
            this.forgotPasswordLink = appProperties.getProperty("config.forgotPasswordLink");
            this.gcmIdentifier = appProperties.getProperty("config.gcmIdentifier");
            this.hostPattern = appProperties.getProperty("config.hostPattern");
		}

        public String getHostPattern(){
            return this.hostPattern;
        }

		public boolean isIntroAvailable() {
			return introAvailable;
		}

        public String getGcmIdentifier() {
            return gcmIdentifier;
        }

		public String getForgotPasswordLink() {
			return forgotPasswordLink;
		}

		public String getRegistrationLinkForNewUsers() {
			return registrationLinkForNewUsers;
		}
	}

    /**
     * Each value is the raw string from the file, or null when its key is missing.
     */
    public class Api {

        private String sharedSecret;
        private String baseUrl;
        private String appName;

        private Api(Properties appProperties){
            this.sharedSecret = appProperties.getProperty("api.sharedSecret");
            this.baseUrl = appProperties.getProperty("api.baseUrl");
            this.appName = appProperties.getProperty("api.appName");
        }

        public String getAppName() {
            return appName;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public String getSharedSecret() {
            return sharedSecret;
        }
    }

}
