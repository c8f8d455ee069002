/*
 * Builds Android intents that open a PDF from a URL or a local file. The handler chosen is a
 * registered PDF viewer, then an installed Adobe Reader, then, for URLs only, the Google Docs web
 * viewer. Both helpers query the PackageManager from App.get() and return the intent without
 * starting it.
 */
package fr.talrira.core.types;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import fr.talrira.core.App;
import fr.talrira.core.NotNull;

import java.io.File;
import java.util.List;

public interface Pdf extends Item {

	class Utils {
		@NotNull
		public static Intent getIntent(@NotNull String url) {
			final PackageManager pm = App.get().getPackageManager();
			assert pm != null;
			final Uri uri = Uri.parse(url);
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "application/pdf");
			// First looks for any activity that handles the application/pdf type. If there is
			// none, setData drops the type and the bare URI is queried again.
			List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
			boolean isIntentSafe = list.size() > 0;
			if (!isIntentSafe) {
				intent.setData(uri);
				list = pm.queryIntentActivities(intent, 0);
				boolean hasAdobeReader = false;
				for (ResolveInfo info : list) {
					// Prefers Adobe Reader when it can take the bare URI. Otherwise the data
					// becomes a Google Docs viewer URL that carries the original URL as its url
					// query parameter.
					if ("com.adobe.reader".equals(info.activityInfo.packageName)) {
						hasAdobeReader = true;
						break;
					}
				}
				if (hasAdobeReader) {
					intent.setPackage("com.adobe.reader");
				} else {
					final Uri googlePdfUri = new Uri.Builder()
							.scheme("https")
							.authority("docs.google.com")
							.path("/viewer")
							.appendQueryParameter("url", url)
							.build();
					intent.setData(googlePdfUri);
				}
			}
			// With NO_HISTORY, the viewer activity is not kept in the history stack once the user
			// leaves it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			return intent;
		}

		@NotNull
		public static Intent getIntent(@NotNull File file) {
			final PackageManager pm = App.get().getPackageManager();
			assert pm != null;
			final Uri uri = Uri.fromFile(file);
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "application/pdf");
			List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
			boolean isIntentSafe = list.size() > 0;
			if (!isIntentSafe) {
				intent.setData(uri);
				list = pm.queryIntentActivities(intent, 0);
				boolean hasAdobeReader = false;
				for (ResolveInfo info : list) {
					if ("com.adobe.reader".equals(info.activityInfo.packageName)) {
						hasAdobeReader = true;
						break;
					}
				}
				// Unlike the URL variant, a file with no matching handler keeps its bare file URI.
				if (hasAdobeReader) {
					intent.setPackage("com.adobe.reader");
				}
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			return intent;
		}
	}

	interface Overview extends Pdf, Item.Overview {
		@NotNull
		String getPdfUrl();

		long getSize();
	}

	interface Detailed extends Pdf, Item.Detailed {
	}
}
