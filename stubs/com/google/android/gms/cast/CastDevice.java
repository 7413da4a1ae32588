package com.google.android.gms.cast;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for Google Cast's CastDevice (not served): a cast device on the network, known by its
 * id, carried in its media route's extras; a(Bundle) reads it back from them.
 */
public class CastDevice implements Parcelable {
	public static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";
	public static final String EXTRA = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";
	final String id;
	final String name;

	public CastDevice(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public static CastDevice a(Bundle extras) {
		if (extras == null) return null;
		extras.setClassLoader(CastDevice.class.getClassLoader());
		return extras.getParcelable(EXTRA);
	}

	public boolean isSameDevice(CastDevice other) {
		return other != null && id.equals(other.id);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeString(name);
	}

	public static final Creator<CastDevice> CREATOR = new Creator<CastDevice>() {
		@Override
		public CastDevice createFromParcel(Parcel in) {
			return new CastDevice(in.readString(), in.readString());
		}

		@Override
		public CastDevice[] newArray(int size) {
			return new CastDevice[size];
		}
	};
}
