/*
 * Runs playlist loading, expanding and saving as background requests, handled one at a time on a
 * worker thread, and reports each outcome through local broadcasts. Each step sets a status that
 * is kept both in a field and in private shared preferences, so the static status checks can
 * answer from any component without a service instance. The last loaded or expanded playlist lives
 * in a static field that other classes read and replace through the static accessors. A cancel
 * request is acted on in onStartCommand on the main thread by flagging the running loader or
 * expander, and the worker then reports a cancelled status. A successful load also hands the
 * playlist to AudioService, and an expansion notifies it before the new playlist is swapped in.
 */
package com.ixlerel.dev30189.app171521;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1584652193_c7825a85e7_PlaylistManager extends IntentService
{
	/**
	 * The worker thread writes this while onDestroy and onStartCommand read it on the main thread,
	 * hence volatile. broadcastError and the not-loaded broadcast copy its current name, so
	 * setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on each request that needs one and kept afterwards, so a cancel or onDestroy can
	 * reach the one in progress.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by a cancel request and checked by the load and expand branches.
	 */
	private volatile boolean cancelled;
	
	private static final String ACTIONPREFIX = "com.ixlerel.dev30189.app171521.Audioplayer_1584652193_c7825a85e7.PlaylistManager.";
	public static final String ACTION_LOAD   = ACTIONPREFIX+"action.LOAD";
	public static final String ACTION_EXPAND = ACTIONPREFIX+"action.EXPAND";
	public static final String ACTION_CANCEL = ACTIONPREFIX+"action.CANCEL";
	public static final String ACTION_SAVE   = ACTIONPREFIX+"action.SAVE";
	public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev30189.app171521.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev30189.app171521.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev30189.app171521.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev30189.app171521.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.ixlerel.dev30189.app171521.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.ixlerel.dev30189.app171521.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev30189.app171521.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev30189.app171521.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev30189.app171521.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String BROADCAST_ERROR = ACTIONPREFIX+"broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTIONPREFIX+"broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTIONPREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTIONPREFIX+"broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTIONPREFIX+"broadcast.PLAYLIST_SAVED";

	/**
	 * Shared by every instance and the static accessors. Expand and save read it as their source,
	 * and it is replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	
	public Audioplayer_1584652193_c7825a85e7_PlaylistManager()
	{
		super("Audioplayer_1584652193_c7825a85e7_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1584652193_c7825a85e7_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a stored playlist of
		// any age is accepted; without this extra, onHandleIntent would apply its one-day default.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// Returns null when loading was cancelled, failed, stale, missing or unreadable. Cancel
		// and failure set no status here, so LOADING stays stored; the other cases leave a status
		// that names the reason.
		Playlist p = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// Taken before the load, so the time spent reading the file does not count toward
				// the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
				{
					return null;
				}

				final long age = now-loader.timestamp;
				// With the one-day default of 86,400,000 ms, a file stamped two days ago gives an
				// age of 172,800,000 and is STALE. A timestamp in the future gives a negative age
				// and is also treated as stale.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				p = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.playlistLoaded(p);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}
	
	/**
	 * Reads the last stored status from the shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.ixlerel.dev30189.app171521.Audioplayer_1584652193_c7825a85e7.PlaylistManager", Context.MODE_PRIVATE);
		// Without a stored STATUS key the result stays UNKNOWN. The string is turned back into the
		// enum by name, matching saveStatus, which stores status.name().
		if (prefs != null && prefs.contains("STATUS"))
		{
			String str = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(str);
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return ACTIONPREFIX;
	}

	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}
	
	private void savePlaylist(Playlist pl, String filename)
	{
		// Null or empty input skips SAVING and goes straight to ERROR_SAVING. An IOException from
		// save falls through to the same error path below.
		if (pl == null || filename == null || "".equals(filename) )
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(pl);
		
		if (loader != null)
		{
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		// The field is set first, then the name is persisted with commit, which writes
		// synchronously, so static readers elsewhere see the change once this returns.
		this.status  = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
	}
	
	private void saveStatus(String name, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev30189.app171521.Audioplayer_1584652193_c7825a85e7.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status is current, which each caller has just set.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		// These checks read the persisted status rather than a live instance, so they work from
		// any component holding a ContextWrapper.
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING)
		{
			return true;
		}
		return false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
		{
			return true;
		}
		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
		{
			return true;
		}
		return false;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper uses this, and onHandleIntent only runs after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While a save runs, the loader is left alone so it is not marked cancelled. Otherwise a
		// pending or running loader or expander is flagged as cancelled before the service goes
		// away.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state  = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// load playlist from persistent storage

			if (ACTION_LOAD.equals(action))
			{
				// Written before the filename is checked, so isLoadingOrExpanding reports true for
				// the whole request.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;

				if (filename != null && ! "".equals(filename) )
				{
					playlist = loadPlaylist(filename, maxAgeMillis);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Checks the flag and the worker objects, since a cancel can arrive while
				// loadPlaylist is still running. The expander checked here may be left over from
				// an earlier expand request.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null)
				{
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(i);
				}
				else
				{
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left behind, such as STALE or NOT_FOUND, or
					// LOADING when the loader reported failure.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				}
			}
			
			// expand the current playlist with the tracks from the given resource arrays
			
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Captured once so the whole expansion works on a single playlist even if
				// setCurrentPlaylist replaces the static field meanwhile.
				final Playlist oldPlaylist = currentPlaylist;
				// sanity check
				if (oldPlaylist != null)
				{
					final String originalPlaylistId = oldPlaylist.id;
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// An empty filename forces saveAfterExpanding to false. A null filename still
					// reads the flag, and savePlaylist then rejects it with ERROR_SAVING.
					if (! "".equals(filename) )
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The expander is seeded with the old playlist's id, name,
							// description, image, author and language; only the track arrays come
							// from the resource ids in the intent.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);
								expander.description = oldPlaylist.description;
								expander.image = oldPlaylist.image;
								expander.author = oldPlaylist.author;
								expander.language  = oldPlaylist.language;
								playlist = expander.expand(
										files,
										titles,
										descriptions,
										trackTypes).build();
							}
						}
					}
					
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
						return;
					}
					
					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told with the old playlist, before currentPlaylist is
						// replaced a few lines below.
						AudioService.playlistExpanded(oldPlaylist);
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);

						// Saving runs on this same worker thread after the expanded broadcast, so
						// receivers see EXPANDED before the status moves to SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
			}
			
			// save playlist in memory to persistent storage

			else if (ACTION_SAVE.equals(action))
			{
				// SAVING is stored before savePlaylist checks its input; bad input then turns it
				// into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist pl = currentPlaylist;
				savePlaylist(pl, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread as the intent arrives, before it joins the worker queue, so
		// a cancel can reach a load or expand the worker is busy with. Once queued, the cancel
		// intent itself does nothing in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state  = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent still goes through super, which queues it like any other request.
		return super.onStartCommand(intent, flags, startId);
	}
}
