// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// hears the bytes a data source transfers.
package com.obmelia.android.exoplayer.h;

public interface q {
	void onTransferStart();

	void onBytesTransferred(int bytes);

	void onTransferEnd();
}
