/*
 * Extends Unity's player activity to run an analytics session between onStart and onStop and to
 * tie the billing session to the activity's life: init on every resume, which only acts the first
 * time after creation or clear, and clear on destroy. sendFlurryData turns a delimited string into
 * an analytics event.
 */
package eu.zenlavio.ttrucks;

import com.flurry.android.FlurryAgent;
import com.unity3d.player.UnityPlayerActivity;

import eu.zenlavio.androidlib.billing.core.GooglePlayManager;

import java.util.HashMap;
import java.util.Map;

public class MyUnityPlayerActivity extends UnityPlayerActivity {

	protected void onStart() {
		super.onStart();

		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	protected void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		GooglePlayManager.init(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		GooglePlayManager.clear();
	}

	// Expects "event|key#value#key#value..."; without a '|' the whole text is logged as the event

	static public void sendFlurryData(String data) {
		// Example: "level|score#12#time#40" logs event level with score=12 and time=40. An odd
		// count of keys and values logs nothing, a second '|' makes the whole text the event name,
		// and "level|" is also logged whole because split drops the trailing empty part.
		String sdata[] = data.split("\\|");

		if (sdata.length == 2) {
			String keyValues[] = sdata[1].split("\\#");

			if (keyValues.length % 2 == 0) {
				System.out.println("Flurry event logged: " + sdata[0]);

				Map<String, String> flurryparams = new HashMap<String, String>();

				for (int i = 0; i < keyValues.length; i += 2) {
					System.out.println(keyValues[i] + " = " + keyValues[i + 1]);
					// A repeated key keeps its last value.
					flurryparams.put(keyValues[i], keyValues[i + 1]);
				}

				FlurryAgent.logEvent(sdata[0], flurryparams);
			}

		} else {
			System.out.println("Flurry event logged: " + data);
			FlurryAgent.logEvent(data);
		}
	}
}
