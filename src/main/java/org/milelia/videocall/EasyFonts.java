/*
 * Builds each overlay font as a Typeface from fonts/<name>.ttf in the app's assets; every public
 * method only passes its fixed file name to the private loader. No Typeface is kept here, so a
 * caller that reuses a font should hold on to it.
 */
package org.milelia.videocall;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The overlay fonts, each loaded from the app's assets/fonts folder.
 */
public class EasyFonts {

	private static Typeface load(Context context, String name) {
		// The name must match the asset's base name exactly, e.g. "Roboto-Black" reads
		// fonts/Roboto-Black.ttf; a file that is not there makes createFromAsset throw a
		// RuntimeException.
		return Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
	}

	/**
	 * The -Bold and -Italic methods load separate files rather than styling the base font.
	 */
	public static Typeface androidNation(Context context) { return load(context, "AndroidNation"); }

	public static Typeface androidNationBold(Context context) { return load(context, "AndroidNation-Bold"); }

	public static Typeface androidNationItalic(Context context) { return load(context, "AndroidNation-Italic"); }

	public static Typeface cac_champagne(Context context) { return load(context, "CacChampagne"); }

	public static Typeface captureIt(Context context) { return load(context, "CaptureIt"); }

	public static Typeface caviarDreams(Context context) { return load(context, "CaviarDreams"); }

	public static Typeface caviarDreamsBold(Context context) { return load(context, "CaviarDreams-Bold"); }

	public static Typeface caviarDreamsBoldItalic(Context context) { return load(context, "CaviarDreams-BoldItalic"); }

	public static Typeface caviarDreamsItalic(Context context) { return load(context, "CaviarDreams-Italic"); }

	public static Typeface droidRobot(Context context) { return load(context, "DroidRobot"); }

	public static Typeface freedom(Context context) { return load(context, "Freedom"); }

	public static Typeface funRaiser(Context context) { return load(context, "FunRaiser"); }

	public static Typeface greenAvocado(Context context) { return load(context, "GreenAvocado"); }

	public static Typeface ostrichBlack(Context context) { return load(context, "OstrichBlack"); }

	public static Typeface recognition(Context context) { return load(context, "Recognition"); }

	/**
	 * The Roboto faces come from the app's own asset files, like the others, not from the system
	 * fonts.
	 */
	public static Typeface robotoBlack(Context context) { return load(context, "Roboto-Black"); }

	public static Typeface robotoLightItalic(Context context) { return load(context, "Roboto-LightItalic"); }

	public static Typeface robotoMedium(Context context) { return load(context, "Roboto-Medium"); }
}
