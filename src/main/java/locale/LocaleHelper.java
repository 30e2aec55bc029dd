package locale;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Puts the default locale into the configuration of the context's resources, so that the
 * application's strings follow the language the device is set to.
 */
public class LocaleHelper {
    @SuppressWarnings("deprecation")
    public static Context wrap(Context context) {
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(Locale.getDefault());
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        return context;
    }
}
