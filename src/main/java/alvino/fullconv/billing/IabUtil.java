/*
 * A billing helper with no service behind it: it reports every activity result as not handled, and
 * dispose releases nothing.
 */
package alvino.fullconv.billing;

import android.content.Intent;

/**
 * The app's billing helper, as far as this build has one: no billing service can be had here, so
 * it binds none. It starts no purchase, so no activity result is its own (unpaid), and dispose has
 * nothing to release.
 */
public class IabUtil {

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}
}
