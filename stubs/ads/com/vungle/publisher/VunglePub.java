// Stand-in for the Vungle publisher SDK: no video ad is ever playable.
package com.vungle.publisher;

public class VunglePub {
	private static final VunglePub instance = new VunglePub();

	public static VunglePub getInstance() {
		return instance;
	}

	public boolean isAdPlayable() {
		return false;
	}

	public void playAd() {
	}
}
