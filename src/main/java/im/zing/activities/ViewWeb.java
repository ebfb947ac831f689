package im.zing.activities;

import android.os.Bundle;
import android.webkit.WebView;

import im.zing.R;
import im.zing.cActivity;

/**
 * Shows the web page of the extra "url", such as a zone's page, with the user agent the app
 * stored.
 */
public class ViewWeb extends cActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewweb);
		WebView web = (WebView) findViewById(R.id.webView);
		// With no stored "userAgent", null is passed, and WebView then uses its default agent.
		web.getSettings().setUserAgentString(app.preferences.getString("userAgent", null));
		web.loadUrl(getIntent().getStringExtra("url"));
	}
}
