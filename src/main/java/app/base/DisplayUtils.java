/*
 * Classifies the device screen by physical diagonal and density, reports orientation as a number,
 * and checks the build brand and model or product strings.
 */
package app.base;

import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import java.util.Locale;

public class DisplayUtils
{
	public enum ScreenSize
	{
		phone, bigphone, tablet;

		public static ScreenSize[] getAll()
		{
			return new ScreenSize[] { phone, bigphone, tablet };
		}
	}

	/**
	 * Example: 1080x1920 px at 480 dpi gives 2.25 by 4 inches, a diagonal near 4.59, so bigphone;
	 * low or medium density always means phone below 6.9 inches.
	 */
	public static ScreenSize getScreenSize(Display display)
	{
		// Physical size
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		double x = Math.pow(dm.widthPixels/dm.xdpi, 2);
		double y = Math.pow(dm.heightPixels/dm.ydpi, 2);

		double screenInches = Math.sqrt(x + y);

		if(screenInches >= 6.9)
			return ScreenSize.tablet;

		if(dm.densityDpi == DisplayMetrics.DENSITY_MEDIUM ||
		   dm.densityDpi == DisplayMetrics.DENSITY_LOW)
		{
			return ScreenSize.phone;
		}

		if(screenInches >= 4d)
			return ScreenSize.bigphone;

		return ScreenSize.phone;
	}

	/**
	 * Returns 0 for square, 1 for portrait (narrower than tall) and 2 for landscape.
	 */
	public static int getOrientation(Display display)
	{
		int width = display.getWidth();
		int height = display.getHeight();

		if(width == height)
			return 0;

		return width < height ? 1 : 2;
	}

	public static boolean isNookDevice()
	{
		return Build.BRAND.toLowerCase(Locale.ENGLISH).equals("nook") && (Build.MODEL.toLowerCase(Locale.ENGLISH).equals("nook") || Build.PRODUCT.toLowerCase(Locale.ENGLISH).equals("nook"));
	}
}
