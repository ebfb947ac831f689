package im.zing.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import im.zing.R;
import im.zing.cActivity;

/**
 * Shows an advert a chat line holds (the extras of ChatWindow.handlerAdvert). It is viewed once
 * shown, or, when a click is required, once its button opened the advert's page.
 */
public class Advert extends cActivity {

	private Bundle advert;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advert);
		// Kept in a field because the click listener and getAdvertID read it after onCreate.
		advert = getIntent().getExtras();
		((TextView) findViewById(R.id.advertNotice)).setText(advert.getString("message"));
		((TextView) findViewById(R.id.advertBody)).setText(advert.getString("textbody"));
		reloadImage(advert.getString("imageid"));
		Button button = (Button) findViewById(R.id.advertButton);
		button.setText(advert.getString("buttontext"));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Advert.this, ViewWeb.class).putExtra("url", advert.getString("url")));
				// The result is set only after the page is started, so a click-required advert
				// counts as viewed only once its page was opened.
				setResult(ChatWindow.ADVERT_VIEWED);
			}
		});
		// Without a required click, showing the advert is enough, even if the user leaves at once.
		if (!advert.getBoolean("clickrequired"))
			setResult(ChatWindow.ADVERT_VIEWED);
	}

	public String getAdvertID() {
		return advert.getString("advertid");
	}

	/**
	 * @param imageId The id of the advert's image in the cache's advert store
	 */
	public void reloadImage(String imageId) {
		((ImageView) findViewById(R.id.advertImage)).setImageBitmap(app.cache.getImage("adStore", imageId, "icon", false));
	}
}
