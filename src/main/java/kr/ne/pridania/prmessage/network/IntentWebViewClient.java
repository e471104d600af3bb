package kr.ne.pridania.prmessage.network;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URISyntaxException;

public class IntentWebViewClient extends WebViewClient {
    private static final String tag = IntentWebViewClient.class.getSimpleName();

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d(tag, "shouldOverrideUrlLoading = " + url);
        // Returning true stops the WebView's own load; loadUrl then loads the URL explicitly in
        // this view.
        if (url.startsWith("http") || url.startsWith("https")) {
            view.loadUrl(url);
            return true;
        }

        if(url.startsWith("intent://")) {
            try {
                Context context = view.getContext();
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                if (intent != null) {
                    // Adding BROWSABLE and clearing the component and selector keep the parsed URI
                    // from naming a target directly. Only activities that accept browsable intents
                    // can then receive it.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    view.stopLoading();
                    PackageManager packageManager = context.getPackageManager();
                    // Loading was already stopped above, but the activity starts only if one
                    // matches; otherwise the method falls through and returns false.
                    ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (info != null) {
                        context.startActivity(intent);
                        return true;
                    }
                }
            }
            catch (URISyntaxException e) {
                Log.e(tag, "Can't resolve intent://", e);
            }
        }
        // Reached for other schemes, unparsable intent URIs and intents with no matching activity.
        return false;
    }
}
