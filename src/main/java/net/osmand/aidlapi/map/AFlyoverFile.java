/*
 * Carries the name, size, last-modified time and recording flag of one flyover file across the
 * AIDL boundary. writeToBundle and readFromBundle store these four fields under matching string
 * keys. CREATOR rebuilds an instance from a Parcel through the Parcel constructor, which hands off
 * to the inherited readFromParcel.
 */
package net.osmand.aidlapi.map;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import net.osmand.aidlapi.AidlParams;

public class AFlyoverFile extends AidlParams {

	private String fileName;
	private long size;
	private long lastModified;
	private boolean recording;

	public AFlyoverFile(String fileName, long size, long lastModified, boolean recording) {
		this.fileName = fileName;
		this.size = size;
		this.lastModified = lastModified;
		this.recording = recording;
	}

	public AFlyoverFile(Parcel in) {
		readFromParcel(in);
	}

	public String getFileName() {
		return fileName;
	}

	public long getSize() {
		return size;
	}

	public long getLastModified() {
		return lastModified;
	}

	public boolean isRecording() {
		return recording;
	}

	@Override
	public void writeToBundle(Bundle bundle) {
		// These keys must match the ones in readFromBundle. A key that differs reads back as null,
		// 0 or false with no error.
		bundle.putString("fileName", fileName);
		bundle.putLong("size", size);
		bundle.putLong("lastModified", lastModified);
		bundle.putBoolean("recording", recording);
	}

	@Override
	protected void readFromBundle(Bundle bundle) {
		// No defaults are given here, so an absent fileName becomes null.
		fileName = bundle.getString("fileName");
		size = bundle.getLong("size");
		lastModified = bundle.getLong("lastModified");
		recording = bundle.getBoolean("recording");
	}

	public static final Parcelable.Creator<AFlyoverFile> CREATOR = new Parcelable.Creator<AFlyoverFile>() {
		@Override
		public AFlyoverFile createFromParcel(Parcel in) {
			return new AFlyoverFile(in);
		}

		@Override
		public AFlyoverFile[] newArray(int size) {
			return new AFlyoverFile[size];
		}
	};
}
