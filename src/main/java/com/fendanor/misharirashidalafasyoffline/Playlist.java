package com.fendanor.misharirashidalafasyoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks, as the playlist manager loads, expands and saves it.
 */
public class Playlist {

	public String id, title, author, artwork, description, options;
	public List<Track> tracks = new ArrayList<>();

	private Playlist() {
	}

	/**
	 * Builds the playlist that file held when it was loaded.
	 */
	public Playlist(PlaylistFile file, Context context) {
		Playlist p = file.playlist;
		id = p.id;
		title = p.title;
		author = p.author;
		artwork = p.artwork;
		description = p.description;
		options = p.options;
		tracks = p.tracks;
	}

	public static class Track {
		public String file, title, description, type;

		Track(String file, String title, String description, String type) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	/**
	 * A playlist in the app's files: a JSON object with the playlist's fields, its tracks and the time it was saved.
	 */
	public static class PlaylistFile {
		public enum FileState {LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED}

		public volatile FileState state;
		public long timestamp;
		private Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		/**
		 * Reads the app's file of this name. Content that is not a saved playlist leaves state FAILED.
		 *
		 * @throws java.io.FileNotFoundException when there is no such file
		 */
		public void load(Context context, String name) throws IOException {
			state = FileState.LOADING;
			StringBuilder text = new StringBuilder();
			try (Reader in = new InputStreamReader(context.openFileInput(name), "UTF-8")) {
				char[] buffer = new char[4096];
				for (int n; (n = in.read(buffer)) > 0; )
					text.append(buffer, 0, n);
			}
			if (isCancelled())
				return;
			try {
				JSONObject json = new JSONObject(text.toString());
				Playlist p = new Playlist();
				p.id = json.optString("id", null);
				p.title = json.optString("title", null);
				p.author = json.optString("author", null);
				p.artwork = json.optString("artwork", null);
				p.description = json.optString("description", null);
				p.options = json.optString("options", null);
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject t = tracks.getJSONObject(i);
					p.tracks.add(new Track(t.optString("file", null), t.optString("title", null),
							t.optString("description", null), t.optString("type", null)));
				}
				timestamp = json.getLong("timestamp");
				playlist = p;
				if (!isCancelled())
					state = FileState.LOADED;
			} catch (JSONException e) {
				state = FileState.FAILED;
			}
		}

		/**
		 * Writes the playlist to the app's file of this name, stamped with the time of saving.
		 */
		public void save(Context context, String name) throws IOException {
			state = FileState.SAVING;
			timestamp = System.currentTimeMillis();
			String text;
			try {
				JSONArray tracks = new JSONArray();
				for (Track t : playlist.tracks)
					tracks.put(new JSONObject().put("file", t.file).put("title", t.title)
							.put("description", t.description).put("type", t.type));
				text = new JSONObject().put("id", playlist.id).put("title", playlist.title)
						.put("author", playlist.author).put("artwork", playlist.artwork)
						.put("description", playlist.description).put("options", playlist.options)
						.put("tracks", tracks).put("timestamp", timestamp).toString();
			} catch (JSONException e) {
				throw new IOException(e);
			}
			try (Writer out = new OutputStreamWriter(context.openFileOutput(name, Context.MODE_PRIVATE), "UTF-8")) {
				out.write(text);
			}
			state = FileState.SAVED;
		}
	}

	/**
	 * Builds a playlist from string arrays of track files, titles, descriptions and types.
	 */
	public static class PlaylistExpander {
		public enum ExpandState {PENDING, RUNNING, FINISHED, CANCELLED}

		public volatile ExpandState state = ExpandState.PENDING;
		public String author, artwork, description, options;
		private final String id, title;
		// null once arrays came that can't make tracks
		private List<Track> tracks = new ArrayList<>();
		// cancel() comes from another thread, so it is kept apart from the state the worker moves on
		private volatile boolean cancelled;

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public void cancel() {
			cancelled = true;
			state = ExpandState.CANCELLED;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/**
		 * Adds one track per file. Every file needs its title, description and type, so arrays of other lengths
		 * leave nothing to build.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (cancelled)
				return this;
			state = ExpandState.RUNNING;
			if (tracks == null || titles.length != files.length || descriptions.length != files.length
					|| trackTypes.length != files.length) {
				tracks = null;
				return this;
			}
			for (int i = 0; i < files.length && !cancelled; i++)
				tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			return this;
		}

		/**
		 * Returns null when cancelled, or when there are no tracks to play.
		 */
		public Playlist build() {
			if (cancelled)
				return null;
			state = ExpandState.FINISHED;
			if (tracks == null || tracks.isEmpty())
				return null;
			Playlist p = new Playlist();
			p.id = id;
			p.title = title;
			p.author = author;
			p.artwork = artwork;
			p.description = description;
			p.options = options;
			p.tracks = tracks;
			return p;
		}
	}
}
