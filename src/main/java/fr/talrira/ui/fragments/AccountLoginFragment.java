/*
 * Shows the account web forms in a dialog holding a web view sized from dimension resources. When
 * the view is created, cookies are cleared and the stored user cookie is set for the login URL
 * before that URL loads. The fragment also subscribes to the main event bus. The web view reroutes
 * links addressed to the app's package to server account pages, ignores market links, and on a
 * login_success URL passes the page cookie to the account manager after 1.5 s. A user-info event,
 * or a dismissal after success, posts the saved item overview once.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;

import fr.talrira.core.App;
import fr.talrira.core.Bundleable;
import fr.talrira.core.Events;
import fr.talrira.core.Locales;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.types.Account;
import fr.talrira.core.types.Item;
import fr.talrira.ui.R;
import fr.talrira.ui.widgets.HTML5WebView;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;

public class AccountLoginFragment extends DialogFragment {

  /**
   * Caps the dialog at the dimension resources. For example, an offered width of 1080 with a
   * resource of 600 measures 600 exactly, while an offered width of 500 gives 500.
   */
  private static class FrameLayoutLoginAccount extends FrameLayout {

    public FrameLayoutLoginAccount(@NotNull Context context) {
      super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      final Resources resources = getResources();
      assert resources != null;
      int w2 = MeasureSpec.getSize(widthMeasureSpec);
      int h2 = MeasureSpec.getSize(heightMeasureSpec);
      int w = resources.getDimensionPixelSize(R.dimen.webview_dialog_width);
      int h = resources.getDimensionPixelSize(R.dimen.webview_dialog_height);
      int wSpec = MeasureSpec.makeMeasureSpec(Math.min(w, w2), MeasureSpec.EXACTLY);
      int hSpec = MeasureSpec.makeMeasureSpec(Math.min(h, h2), MeasureSpec.EXACTLY);
      super.onMeasure(wSpec, hSpec);
    }
  }

  public static final String TAG = "ACCOUNT_LOGIN_DIALOG";

  private class AccountHTML5WebView extends HTML5WebView {

    public AccountHTML5WebView(@NotNull Context context, String redirectionUri) {
      super(context);
      setId(R.id.web);
      // Cookies are cleared and the user's stored cookie is set before loadUrl, so the first login
      // request carries that cookie.
      CookieSyncManager.createInstance(getActivity());
      final CookieManager cookieManager = CookieManager.getInstance();
      cookieManager.removeAllCookie();
      final Account.User user = Account.Connection.MANAGER.getUser();
      if (user != null) {
        final String cookie = user.auth.get("Cookie");
        if (cookie != null) {
          cookieManager.setCookie(getLoginUrl(), cookie);
        }
      }
      loadUrl(getLoginUrl());
      // The redirect is routed through the same URL handling right after the login load starts, so
      // a matching app link replaces the login page.
      if (redirectionUri != null) {
        shouldOverrideUrlLoading(redirectionUri);
      }
    }

    @Override
    protected boolean shouldOverrideUrlLoading(@NotNull String url) {
      boolean result = true;
      // Any URL containing this text counts as success. mSuccess is set now, so a dismissal during
      // the 1.5 s wait still posts the overview. Control then still falls through to the
      // superclass call below.
      if (url.contains("login_success")) {
        final Context context = getContext();
        assert context != null;
        final String cookie = CookieManager.getInstance().getCookie(url);
        mSuccess = true;
        postDelayed(new Runnable() {

          @Override
          public void run() {
            App.Analytics.Tracker.postEvent("mon_compte", App.Analytics.Action.LOGIN);
            Account.Connection.MANAGER.connect(cookie);
          }
        }, 1500);
      }
      // we ignore market requests
      else {
        // Any exception while parsing or routing is swallowed, and the URL then goes to the
        // superclass handling.
        try {
          final Uri uri = Uri.parse(url);
          final String scheme = uri.getScheme();
          if ("market".equals(scheme)) {
            return true;
          } else {
            final String host = uri.getHost();
            if (PACKAGE_NAME.equals(host)) {
              final String lastPathSegment = uri.getLastPathSegment();
              if ("register".equals(lastPathSegment)) {
                loadUrl(withParams(uri, REGISTER_URL));
                return true;
              } else if ("login".equals(lastPathSegment)) {
                loadUrl(getLoginUrl());
                return true;
              } else if ("cgu".equals(lastPathSegment)) {
                loadUrl(withParams(uri, EULA_URL));
                return true;
              } else if ("activate".equals(lastPathSegment)) {
                loadUrl(withParams(uri, ACTIVATE_URL));
                return true;
              } else if ("recovery".equals(lastPathSegment)) {
                loadUrl(withParams(uri, RECOVERY_URL));
                return true;
              } else if ("confirmation".equals(lastPathSegment)) {
                loadUrl(withParams(uri, CONFIRMATION_URL));
                return true;
              }
            }
          }
        } catch (Exception e) {
        }
      }
      result = super.shouldOverrideUrlLoading(url);
      return result;
    }

    @Override
    protected void onPageFinished(@NotNull String url) {
      // The spinner is removed after the first finished page; later pages find no spinner.
      final View spinner = findViewById(R.id.webview_spinner);
      if (spinner != null) {
        removeView(spinner);
      }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      final Resources resources = getResources();
      assert resources != null;
      // The web view takes exactly the size it is offered, so it fills the capped frame.
      int w = MeasureSpec.getSize(widthMeasureSpec);
      int h = MeasureSpec.getSize(heightMeasureSpec);
      int wSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
      int hSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
      super.onMeasure(wSpec, hSpec);
    }
  }

  /**
   * These static values are read from the App singleton when the class loads.
   */
  private static final String DESTINATION = App.API.DESTINATION_ID.get(App.get().getSource());

  private static final String PACKAGE_NAME = App.get().getPackageName();
  private static final String SCHEME = "http";
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

  /**
   * Example: "...&mobile_uid=<uuid>&latitude=48.85&longitude=2.35". The coordinates are added only
   * when the current location is a different object from the default location.
   */
  static String getLoginUrl() {
    StringBuilder url = new StringBuilder();
    url.append(LOGIN_URL).append("&mobile_uid=").append(App.get().getUuid());
    final Location loc = Locations.LISTENER.getLocation();
    if (loc != null && loc != Locations.LISTENER.getDefaultLocation()) {
      url.append("&latitude=").append(loc.getLatitude()).append("&longitude=").append(loc.getLongitude());
    }
    return url.toString();
  }

  /**
   * Copies the incoming link's query parameters into the target URL, except keys the target
   * already has, so the target's own values win. Only the first value of each key is copied. For
   * example, ?email=a&locale=en against a target that has locale adds only email=a.
   */
  private static String withParams(Uri uri, String url) {
    Set<String> keys = new HashSet<>(uri.getQueryParameterNames());
    final Uri newUri = Uri.parse(url);
    final Set<String> newKeys = newUri.getQueryParameterNames();

    keys.removeAll(newKeys);
    Uri.Builder builder = newUri.buildUpon();
    for (String key : keys) {
      builder.appendQueryParameter(key, uri.getQueryParameter(key));
    }

    return builder.build().toString();
  }

  private static final String SOURCE = App.get().getSource();
  private static final String SERVER = App.API.getServer();
  /**
   * Static initialisers run in textual order, so these URLs must stay below DESTINATION,
   * PACKAGE_NAME and SERVER, or they would read null.
   */
  private static final String LOGIN_URL = SERVER + "/myaccount/forms/offline/login?device=mobile&locale=" + Locales.toCode() + "&destination=" + DESTINATION + "&account=admin&host=" + SCHEME + "://" + PACKAGE_NAME;
  private static final String REGISTER_URL = SERVER + "/myaccount/forms/offline/register?device=mobile&locale=" + Locales.toCode() + "&destination=" + DESTINATION + "&account=admin&host=" + SCHEME + "://" + PACKAGE_NAME;
  private static final String EULA_URL = SERVER + "/myaccount/forms/offline/cgu?device=mobile&locale=" + Locales.toCode() + "&destination=" + DESTINATION + "&account=admin&host=" + SCHEME + "://" + PACKAGE_NAME;
  private static final String ACTIVATE_URL = SERVER + "/myaccount/activate?device=mobile&locale=" + Locales.toCode() + "&host=" + SCHEME + "://" + PACKAGE_NAME;
  private static final String RECOVERY_URL = SERVER + "/myaccount/recovery?device=mobile&locale=" + Locales.toCode() + "&host=" + SCHEME + "://" + PACKAGE_NAME;
  private static final String CONFIRMATION_URL = SERVER + "/myaccount/confirmation?device=mobile&locale=" + Locales.toCode() + "&host=" + SCHEME + "://" + PACKAGE_NAME;

  /**
   * mSuccess is set by the web view on login_success; mOverview is cleared once it has been
   * posted.
   */
  private String mUri;
  private Item.Overview mOverview;
  private boolean mSuccess = false;

  public AccountLoginFragment() {
    super();
    setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_Login);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The fragment must be created with an arguments bundle. OVERVIEW and REDIRECT_URI in it are
    // both optional.
    final Bundle args = getArguments();
    assert args != null;
    final Bundle b = args.getBundle("OVERVIEW");
    if (b == null) {
      mOverview = null;
    } else {
      mOverview = (Item.Overview) Bundleable.Extractor.fromBundle(b);
    }
    mUri = args.getString("REDIRECT_URI", null);
  }

  @Override
  public View onCreateView(@NotNull LayoutInflater inflater, @NotNull ViewGroup container, Bundle savedInstanceState) {
    final Context context = inflater.getContext();
    assert context != null;
    final Activity activity;
    // The Activity check must come first, because Activity is itself a ContextWrapper; otherwise
    // one level of wrapping is unwrapped.
    if (context instanceof Activity) {
      activity = (Activity) context;
    } else if (context instanceof ContextWrapper) {
      activity = (Activity) ((ContextWrapper) context).getBaseContext();
    } else {
      throw new RuntimeException("Could not get activity context.");
    }
    final FrameLayout frameLayout = new FrameLayoutLoginAccount(context);
    frameLayout.addView(new AccountHTML5WebView(activity, mUri));
    // Registration happens each time a view is created and is undone in onDismiss.
    Events.MAIN.register(this);

    return frameLayout;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final Dialog dialog = super.onCreateDialog(savedInstanceState);
    dialog.setCanceledOnTouchOutside(true);
    dialog.setCancelable(true);
    return dialog;
  }

  @Override
  public void onDismiss(@NotNull DialogInterface dialog) {
    super.onDismiss(dialog);
    Events.MAIN.unregister(this);
    // The overview is posted here only if login succeeded and the user-info handler has not
    // already posted and cleared it.
    if (mSuccess && mOverview != null) {
      Events.DATA.post(new Item.OverviewEvent(mOverview, null));
    }
  }

  public void onEventMainThread(@NotNull Account.GetUserInfoEvent event) {
    if (mOverview != null) {
      // mOverview is cleared before posting, so the onDismiss triggered by dismiss() below does
      // not post it a second time.
      final Item.Overview overview = mOverview;
      mOverview = null;
      Events.DATA.post(new Item.OverviewEvent(overview, null));
    }
    dismiss();
  }

  public void onEventMainThread(@NotNull Account.NeedLoginEvent event) {
    CookieManager.getInstance().removeAllCookie();
  }

  public void onEventMainThread(@NotNull Account.DisconnectionEvent event) {
    CookieManager.getInstance().removeAllCookie();
    // The fragment's view is the sizing frame, and the web view inside it is found by its id to
    // reload the login page.
    final View view = getView();
    if (view instanceof ViewGroup) {
      HTML5WebView webview = (HTML5WebView) view.findViewById(R.id.web);
      webview.loadUrl(getLoginUrl());
    }
  }
}
