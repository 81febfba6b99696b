/*
 * Shows the Earner fragment as the whole screen and keeps one shared video-ad instance in a static
 * field.
 */
package uk.co.elvinia.freebits;

import android.app.Activity;
import android.os.Bundle;

import com.vungle.publisher.VunglePub;

public class MainActivity extends Activity {
	public static VunglePub vunglePub = VunglePub.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation the fragment manager restores Earner itself.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(android.R.id.content, new Earner()).commit();
		}
	}
}
