/*
 * Runs playlist load, expand and save requests one at a time on a background worker. Outcomes go
 * out as local broadcasts, and progress is mirrored as a PlaylistStatus name in private shared
 * preferences. onStartCommand handles cancel requests at once by flagging the shared loader and
 * expander, while onHandleIntent performs the queued actions. A successful load or expand stores
 * its result in the static currentPlaylist, which later expand and save requests read, so a
 * playlist must be loaded or set before either does anything useful. The static status queries
 * read the stored preference, so callers can check progress without a service instance.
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

public class Audioplayer_1581624324_935cd024cf_PlaylistManager extends IntentService {

	/**
	 * Also names the preferences file holding the status; the action and broadcast names below
	 * extend it with a suffix.
	 */
	private static final String PREFS_NAME = "com.ixlerel.dev30189.app171521.Audioplayer_1581624324_935cd024cf.PlaylistManager";
	private static final String ACTION_LOAD = PREFS_NAME + ".action.LOAD";
	private static final String ACTION_EXPAND = PREFS_NAME + ".action.EXPAND";
	private static final String ACTION_SAVE = PREFS_NAME + ".action.SAVE";
	private static final String ACTION_CANCEL = PREFS_NAME + ".action.CANCEL";
	private static final String BROADCAST_ERROR = PREFS_NAME + ".broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFS_NAME + ".broadcast.PLAYLIST_SAVED";
	/**
	 * Extra keys use a shorter prefix than PREFS_NAME, so getPrefix matches action and broadcast
	 * names but not these keys.
	 */
	private static final String EXTRA_FILENAME = "com.ixlerel.dev30189.app171521.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev30189.app171521.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev30189.app171521.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev30189.app171521.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev30189.app171521.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev30189.app171521.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev30189.app171521.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev30189.app171521.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.ixlerel.dev30189.app171521.PlaylistManager.extra.STATUS";
	/**
	 * Key under which saveStatus writes and getStatus reads the PlaylistStatus name.
	 */
	private static final String STATUS = "STATUS";
	
    private LocalBroadcastManager broadcastManager;    
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
	 * cancel it on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so once a cancel arrives it stays set for the life of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	
	/**
	 * Static so it outlives each service instance; load, expand and setCurrentPlaylist replace it,
	 * and expand and save read it.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1581624324_935cd024cf_PlaylistManager() {
	    // The string names the worker thread that IntentService creates.
	    super("Audioplayer_1581624324_935cd024cf_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581624324_935cd024cf_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a load started from
		// this intent never reports STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
    /**
     * Returns the loaded playlist, or null when loading was cancelled, failed, was stale, was not
     * found or raised an IOException. Each case except cancel or failure records its own status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
            try {
        		// Taken before load so the age is measured from when the request started, not
        		// after any slow read.
        		long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
		            // loading was cancelled or failed; nothing to return
				}
				else {
	        		// Example: with the default max of 86,400,000 ms and a timestamp two days old,
	        		// age is about 172,800,000, which exceeds the max, so the result is STALE and
	        		// null. A timestamp in the future gives a negative age and counts as stale
	        		// too.
	        		long age = currentTimeMillis - loader.timestamp;
	            	if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
	            		// playlist is stale (or its age is invalid); do nothing
	            		status = PlaylistStatus.STALE;
	                	saveStatus(STATUS, status);
	            	}
	            	else {
		        		// playlist load successful
		            	playlist = loader.getPlaylist(this);
		        		status = PlaylistStatus.FRESH;
	                	saveStatus(STATUS, status);
		        		
		        		// The audio service is told before onHandleIntent sends the loaded
		        		// broadcast.
		        		AudioService.playlistLoaded(playlist);
	            	}
				}
			} catch (FileNotFoundException e) {
				// fail silently
				status = PlaylistStatus.NOT_FOUND;
            	saveStatus(STATUS, status);
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
            	saveStatus(STATUS, status);
			}
    	}
		return playlist;
	}    
	
	/**
	 * Returns UNKNOWN when the key has never been written. A stored string that is not a constant
	 * name would make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
	    PlaylistStatus result = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    if (prefs != null) {
	    	if (prefs.contains(STATUS)) {
	    		result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
	    	}
	    }
	    return result;
	}	
	
	public static String getPrefix() {
		// Same text as PREFS_NAME followed by a dot.
		return "com.ixlerel.dev30189.app171521.Audioplayer_1581624324_935cd024cf.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Requires a non-null playlist and a non-empty filename; otherwise, or on an IOException, the
	 * status ends as ERROR_SAVING and an error broadcast carries it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
    		status = PlaylistStatus.SAVING;
        	saveStatus(STATUS, status);
			// A loader wrapping the playlist replaces the field; onDestroy leaves the loader alone
			// while status is SAVING, so a save underway is not cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
            try {
				loader.save(this, filename);
				status = PlaylistStatus.SAVED;
	        	saveStatus(STATUS, status);
	        	broadcastSaved(filename);
		        return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		status = PlaylistStatus.ERROR_SAVING;
    	saveStatus(STATUS, status);
		broadcastError(filename, null);
	}    
	
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * commit writes synchronously, so once this returns, the static getStatus readers see the new
     * value. That is acceptable here because it runs on the worker thread.
     */
    private void saveStatus(String key, PlaylistStatus status) {
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor !=null) {
            	editor.putString(key, status.name());
            	editor.commit();
            }
        }    	
    }	
    
    /**
     * Sends the current status field, so every caller sets status before calling this. Filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
    static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

    /**
     * Both predicates read the persisted status, not any instance field.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING;
	}

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING;
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any broadcast; every send path in this class uses this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }	
	
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time, so a load, expand or save never
        // overlaps another.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	status = PlaylistStatus.LOADING;
            	saveStatus(STATUS, status);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // check filename
                if (filename == null || "".equals(filename)) {
            		status = PlaylistStatus.ERROR_LOADING;
                	saveStatus(STATUS, status);
                	broadcastError(filename, null);
                	return;
                }
                
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // check cancelled
                if (cancelled 
                		|| (loader != null && loader.isCancelled())
                		|| (expander != null && expander.isCancelled())) {
            		status = PlaylistStatus.CANCELLED_LOADING;
                	saveStatus(STATUS, status);
                	broadcastError(filename, null);
                }
                else if (playlist != null) {
                    // broadcast loaded
                    Intent result = new Intent();
                    result.setAction(BROADCAST_PLAYLIST_LOADED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    result.putExtra(EXTRA_FILENAME, filename);
                    result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(result);
                }
                else {
                    // broadcast not_loaded
                    Intent result = new Intent();
                    result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra(EXTRA_STATUS, status.name());
                    result.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(result);                	
                }
            } 
            else if (ACTION_EXPAND.equals(action)) {
        		status = PlaylistStatus.EXPANDING;
            	saveStatus(STATUS, status);
            	Playlist playlist;
            	String playlistId = null;
            	
            	// get params from the intent
            	Playlist currentPlaylist = Audioplayer_1581624324_935cd024cf_PlaylistManager.currentPlaylist;
            	if (currentPlaylist != null) {
            		playlistId = currentPlaylist.id;
            		
	                // All four ids must name string-array resources; the default 0 names none, and
	                // getStringArray would then throw Resources.NotFoundException.
	                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // A null filename still passes the empty-string test, so the flag can be true;
	                // savePlaylist then rejects the null name and reports ERROR_SAVING.
	                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
	                // check cancelled
                	playlist = null;
                    if (cancelled) {
                		status = PlaylistStatus.CANCELLED_EXPANDING;
                    	saveStatus(STATUS, status);
                    	broadcastError(null, currentPlaylist.id);
                    	return;
                    }
                    else if (currentPlaylist != null) {
	                    Resources resources = getResources();
	                    if (resources != null) {
	                    	// The expander starts from the current playlist's id and name and
	                    	// copies author, link, description and image below, so only the tracks
	                    	// come from the resource arrays.
	                    	expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
	                        if (expander != null){
	                        	// read more params from the resources and expand the playlist
		            			String[] files = resources.getStringArray(filesResId);
		            			String[] titles = resources.getStringArray(titlesResId);
		            			String[] descriptions = resources.getStringArray(descriptionsResId);
		            			String[] trackTypes = resources.getStringArray(trackTypesResId);
		            			expander.author = currentPlaylist.author;
		            			expander.link = currentPlaylist.link;
		            			expander.description = currentPlaylist.description;
		            			expander.image = currentPlaylist.image;
		                    	playlist = expander.expand(files, titles, descriptions, trackTypes).build();
	                        }
	                    }
                    }
                    // check cancelled again
                    if (expander != null && expander.isCancelled()) {
                		status = PlaylistStatus.CANCELLED_EXPANDING;
                    	saveStatus(STATUS, status);
                    	broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                		status = PlaylistStatus.EXPANDED;
                    	saveStatus(STATUS, status);
 
                        // notify the audio service
                        AudioService.playlistExpanded(currentPlaylist);

                    	// send broadcast
                        // broadcast expanded
                        Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        Audioplayer_1581624324_935cd024cf_PlaylistManager.currentPlaylist = playlist;
                        result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(result);
                        // Runs after the expanded broadcast, so receivers learn of the expansion
                        // before any save outcome.
                        if (saveAfterExpanding) {
                        	// save the expanded playlist
                        	savePlaylist(playlist, filename);
                        }
                    }
                    else {
	                    // broadcast error expanding
                    	status = PlaylistStatus.ERROR_EXPANDING;
	                	saveStatus(STATUS, status);
	                	broadcastError(null, playlistId);
                    }
                } 
            	else {
            		// No current playlist exists to expand, so neither a filename nor a playlist
            		// id can be reported.
            		status = PlaylistStatus.ERROR_EXPANDING;
                	saveStatus(STATUS, status);
                	broadcastError(null, null);
            	}
            } 
        	else if (ACTION_SAVE.equals(action)) {
        		status = PlaylistStatus.SAVING;
            	saveStatus(STATUS, status);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// Saves whatever the static currentPlaylist holds at this moment; a null one ends
        		// as ERROR_SAVING.
        		savePlaylist(currentPlaylist, filename);
            } 
        	else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            } 
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;

				if (loader != null) {
					// Setting the loader state directly marks it cancelled, which loadPlaylist and
					// onHandleIntent then detect through isCancelled.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;               		
				}
				if (expander != null) {
					expander.cancel();               		
				}
                stopSelf();
            } 
        }
        // The superclass call still queues the cancel intent, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
		// Only a loader that is running or pending is cancelled, and none is cancelled while
		// saving, so a save in progress can finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;               		
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();               		
		}
    	super.onDestroy();
    }
}
