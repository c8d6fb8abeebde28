/*
 * Holds an enabled flag and a height, and opens either the preset URL or a given one through the
 * application's platform request. A null or empty URL does nothing, and a failed open is ignored.
 */
package unnamed;

import core.IMLoader;

import javax.microedition.io.ConnectionNotFoundException;

public final class SiteOpener {
	private int height;
	
	private boolean enabled;
	
	private String url = "http://messenger.example";
	
	public final int getHeight () {
		return height;
	}
	public final boolean isEnabled () {
		return enabled;
	}
	public final void setEnabled (boolean enabled) {
		this.enabled = enabled;
	}
	/**
	* Launch URL
	*/
	
	public final void openUrl () {
		openUrl(url);
	}

	public static void openUrl (String url) {
		try {
			if (url == null || url.length() == 0) {
				return;
			} else {
			IMLoader.getInstance().platformRequest(url);
			}
			
		} catch (ConnectionNotFoundException e) {
			//Can't open url; ignored.
		}
	}
}
