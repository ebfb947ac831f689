package im.zing.utils;

import android.graphics.drawable.Drawable;

import im.zing.cApplication;

/**
 * Looks up the resources of the chosen theme (preference "theme"): "<theme>_<name>", for example
 * drawable zing_tab_home for "tab_home", or the plain name when the theme has no such resource.
 */
public class Theme {

	public static int getThemeID(cApplication app, String theme, String variant) {
		// For example "zing" and "dark" look up the style "zing_dark".
		return getThemeID(app, theme + "_" + variant);
	}

	public static int getThemeID(cApplication app, String theme) {
		return app.getResources().getIdentifier(theme, "style", app.getPackageName());
	}

	/**
	 * @return The drawable, or null when there is none by that name
	 */
	public static Drawable getDrawableForTheme(cApplication app, String name) {
		int id = getIDforResource(app, "drawable", name);
		// An id of 0 means no resource by that name, in the theme or plain.
		return id == 0 ? null : app.getResources().getDrawable(id);
	}

	public static int getColorForTheme(cApplication app, String name) {
		// The name must exist, themed or plain: id 0 makes getColor throw
		// Resources.NotFoundException.
		return app.getResources().getColor(getIDforResource(app, "color", name));
	}

	public static float getDimenForTheme(cApplication app, String name) {
		return app.getResources().getDimension(getIDforResource(app, "dimen", name));
	}

	public static int getIDforResource(cApplication app, String resType, String name) {
		// The theme defaults to "zing" when none is chosen.
		int id = app.getResources().getIdentifier(app.preferences.getString("theme", "zing") + "_" + name, resType, app.getPackageName());
		return id != 0 ? id : app.getResources().getIdentifier(name, resType, app.getPackageName());
	}
}
