package com.fendanor.misharirashidalafasyoffline;

import android.content.Context;

import java.io.IOException;

public class Playlist {

	public String id, title, author, artwork, description, options;

	public Playlist(PlaylistFile file, Context context) {
	}

	public static class PlaylistFile {
		public enum FileState {LOADING, SAVING, CANCELLED, FAILED}

		public volatile FileState state;
		public long timestamp;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
		}

		public boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		public void load(Context context, String name) throws IOException {
		}

		public void save(Context context, String name) throws IOException {
		}
	}

	public static class PlaylistExpander {
		public enum ExpandState {PENDING, RUNNING}

		public volatile ExpandState state;
		public String author, artwork, description, options;

		public PlaylistExpander(String id, String title) {
		}

		public void cancel() {
		}

		public boolean isCancelled() {
			return false;
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			return this;
		}

		public Playlist build() {
			return null;
		}
	}
}
