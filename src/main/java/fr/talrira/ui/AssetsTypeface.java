/*
 * Loads fonts from the app's assets and exposes each through a single-constant enum, so its
 * Typeface is built when that enum is first initialised and shared by all later callers. Every
 * field initializer goes through Helper.createTypeface, which returns null instead of throwing, so
 * getTypeface can return null. Menu and Title read their asset name from an app string resource
 * and fall back to a fixed Roboto file when that resource is absent.
 */
package fr.talrira.ui;

import android.content.res.Resources;
import android.graphics.Typeface;

import fr.talrira.core.App;
import fr.talrira.core.NotNull;

/**
 * Fonts, singletons
 */
public interface AssetsTypeface {


  Typeface getTypeface();


  enum RobotoLight implements AssetsTypeface {

    INSTANCE;

    private Typeface typeface = Helper.createTypeface("Roboto-Light.ttf");

    @Override
    public Typeface getTypeface() {
      return typeface;
    }

  }


  enum RobotoRegularCondensed implements AssetsTypeface {

    INSTANCE;

    private Typeface typeface = Helper.createTypeface("Roboto-Condensed.ttf");

    @Override
    public Typeface getTypeface() {
      return typeface;
    }

  }


  enum RobotoRegular implements AssetsTypeface {

    INSTANCE;

    private Typeface typeface = Helper.createTypeface("Roboto-Regular.ttf");

    @Override
    public Typeface getTypeface() {
      return typeface;
    }

  }


  enum RobotoMedium implements AssetsTypeface {

    INSTANCE;

    private Typeface typeface = Helper.createTypeface("Roboto-Medium.ttf");

    @Override
    public Typeface getTypeface() {
      return typeface;
    }

  }


  enum RobotoBoldCondensed implements AssetsTypeface {

    INSTANCE;

    private Typeface typeface = Helper.createTypeface("Roboto-BoldCondensed.ttf");

    @Override
    public Typeface getTypeface() {
      return typeface;
    }

  }


  enum RobotoBold implements AssetsTypeface {

    INSTANCE;

    private Typeface typeface = Helper.createTypeface("Roboto-Bold.ttf");

    @Override
    public Typeface getTypeface() {
      return typeface;
    }

  }


  enum Menu implements AssetsTypeface {

    INSTANCE;

    /**
     * selectName is static, so it can be called from this instance field initializer while the
     * enum is being set up.
     */
    private Typeface typeface = Helper.createTypeface(selectName());

    @Override
    public Typeface getTypeface() {
      return typeface;
    }

    @NotNull
    private static String selectName() {
      // Kept only if something below throws; createTypeface is then asked for an asset of this
      // name.
      String name = "editmode";
      try {
        App app = App.get();
        Resources resources = app.getResources();
        // Checked only when assertions are enabled; otherwise null resources throw at the next
        // line, the catch swallows it and the name stays as set above.
        assert resources != null;
        // getIdentifier returns 0 when the package has no string named font_menu, which selects
        // Roboto-Medium.ttf.
        int id = resources.getIdentifier("font_menu", "string", app.getPackageName());
        name = id == 0 ? "Roboto-Medium.ttf" : resources.getString(id);
      } catch (Exception e) {
      }
      return name;
    }

  }


  enum Title implements AssetsTypeface {

    INSTANCE;

    private Typeface typeface = Helper.createTypeface(selectName());

    @Override
    public Typeface getTypeface() {
      return typeface;
    }

    @NotNull
    private static String selectName() {
      String name = "editmode";
      try {
        App app = App.get();
        Resources resources = app.getResources();
        assert resources != null;
        int id = resources.getIdentifier("font_title", "string", app.getPackageName());
        // Same lookup with font_title, falling back to Roboto-Bold.ttf.
        name = id == 0 ? "Roboto-Bold.ttf" : resources.getString(id);
      } catch (Exception e) {
      }
      return name;
    }

  }


  enum LabelRatings implements AssetsTypeface {

    INSTANCE;

    private Typeface typeface = Helper.createTypeface("Label-Ratings.ttf");

    @Override
    public Typeface getTypeface() {
      return typeface;
    }

  }


  /**
   * Nested in an interface, so implicitly public and static; its private method is still reachable
   * from the enums because they share the same top-level type.
   */
  class Helper {

    /**
     * Create a typeface from its name.
     *
     * @param assetName asset name
     * @return typeface, or <code>null</code> if it can't be loaded
     */
    private static Typeface createTypeface(@NotNull String assetName) {
      Typeface typeface = null;
      try {
        // Any exception, such as a missing asset, is swallowed and leaves typeface null.
        typeface = Typeface.createFromAsset(App.get().getAssets(), assetName);
      } catch (Exception e) {
      }
      return typeface;
    }

  }


}
