/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, choosing the work from the action string of each start intent. Each step records a
 * status in a field and in private shared preferences, so the static query helpers can report
 * progress to other components without holding a service instance. Results reach listeners as
 * local broadcasts carrying a file name, playlist id or status name, while the playlist itself is
 * handed over through a static field read by getCurrentPlaylist. A CANCEL intent is caught in
 * onStartCommand before it is queued, and it flags the running loader or expander, which the
 * worker checks after each step.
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

public class Audioplayer_1584651910_24c7cb72e3_PlaylistManager extends IntentService
{
   /**
    * Shared by every instance and by the static accessors. It is replaced only after a successful
    * load or expansion, and it is the source for EXPAND and SAVE.
    */
   private static Playlist currentPlaylist;
   /**
    * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
    * Nothing resets it, so it stays true for the life of this instance.
    */
   private volatile boolean cancelled;
   /**
    * The loader and expander are written on the worker thread and cancelled from onStartCommand or
    * onDestroy on the main thread, so both are volatile.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast
    * report this field, not the stored preference.
    */
   private volatile PlaylistStatus status;
   private LocalBroadcastManager broadcastManager;

   public Audioplayer_1584651910_24c7cb72e3_PlaylistManager()
   {
      // IntentService uses this name for its worker thread. The starting UNKNOWN status lives only
      // in the field and is not written to preferences.
      super("Audioplayer_1584651910_24c7cb72e3_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   static Intent buildLoadIntent(Context context, String fileName)
   {
      Intent intent = new Intent("com.ixlerel.dev30189.app171521.Audioplayer_1584651910_24c7cb72e3.PlaylistManager.action.LOAD", null, context, Audioplayer_1584651910_24c7cb72e3_PlaylistManager.class);
      intent.putExtra("com.ixlerel.dev30189.app171521.PlaylistManager.extra.FILENAME", fileName);
      // A maximum age of zero makes loadPlaylist accept a saved playlist of any age. A LOAD intent
      // without this extra gets one day instead.
      intent.putExtra("com.ixlerel.dev30189.app171521.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   private Playlist loadPlaylist(String fileName, long maxAgeMillis)
   {
      // Each load gets a new loader, so a CANCEL only affects the request that is in progress.
      this.loader = new Playlist.PlaylistLoader();
      Playlist playlist = null;
      if(this.loader != null)
      {
         PlaylistStatus errorStatus;
         try
         {
            // The time is taken before load runs, so a slow load does not add to the age measured
            // against the saved timestamp.
            long now = System.currentTimeMillis();
            this.loader.load(this, fileName);
            if(!this.loader.isCancelled() && !this.loader.hasFailed())
            {
               // a maximum age of zero or less accepts a saved playlist of any age
               long age = now - this.loader.timestamp;
               // Example: with a maximum of 86,400,000 ms (one day) and a timestamp 90,000,000 ms
               // old, age exceeds the maximum, so the playlist is STALE and null is returned. A
               // negative age means the timestamp is in the future, and that is also treated as
               // stale.
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
               {
                  this.setStatus(PlaylistStatus.STALE);
                  return playlist;
               }

               playlist = this.loader.getPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               // AudioService is told about the playlist here, before onHandleIntent publishes it
               // in currentPlaylist and broadcasts it.
               AudioService.playlistLoaded(playlist);
            }

            // If the loader was cancelled or failed without throwing, null is returned and the
            // status stays LOADING.
            return playlist;
         }
         catch(FileNotFoundException e)
         {
            errorStatus = PlaylistStatus.NOT_FOUND;
         }
         catch(IOException e)
         {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
         }

         this.setStatus(errorStatus);
      }

      return playlist;
   }

   static PlaylistStatus readStatus(ContextWrapper wrapper)
   {
      // UNKNOWN is returned until some instance has written a status. A stored name that matches
      // no constant makes valueOf throw IllegalArgumentException.
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      // The name and mode must match writeStatus.
      SharedPreferences preferences = wrapper.getSharedPreferences("com.ixlerel.dev30189.app171521.Audioplayer_1584651910_24c7cb72e3.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null && preferences.contains("STATUS"))
         result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

      return result;
   }

   public static String getActionPrefix()
   {
      // Every action and broadcast string in this class begins with this prefix.
      return "com.ixlerel.dev30189.app171521.Audioplayer_1584651910_24c7cb72e3.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   private void savePlaylist(Playlist playlist, String fileName)
   {
      // A null playlist, null name or empty name skips the save and falls through to ERROR_SAVING
      // and an error broadcast.
      if(playlist != null && fileName != null && !"".equals(fileName))
      {
         this.setStatus(PlaylistStatus.SAVING);
         this.loader = new Playlist.PlaylistLoader(playlist);
         if(this.loader == null)
            return;

         try
         {
            this.loader.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(fileName);
            return;
         }
         catch(IOException e)
         {
            // After an IOException, control falls out of the if block to the error status and
            // broadcast below.
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, null);
   }

   /**
    * Writing the status to preferences as well as to the field is what lets readStatus, isLoading
    * and the other static helpers see progress from outside the service.
    */
   private void setStatus(PlaylistStatus newStatus)
   {
      this.status = newStatus;
      this.writeStatus("STATUS", newStatus);
   }

   private void broadcastSaved(String fileName)
   {
      Intent intent = new Intent();
      intent.setAction("com.ixlerel.dev30189.app171521.Audioplayer_1584651910_24c7cb72e3.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.ixlerel.dev30189.app171521.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(intent);
   }

   private void writeStatus(String key, PlaylistStatus value)
   {
      SharedPreferences preferences = this.getSharedPreferences("com.ixlerel.dev30189.app171521.Audioplayer_1584651910_24c7cb72e3.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null)
         {
            editor.putString(key, value.name());
            // commit writes synchronously, so a reader that follows sees the new status.
            editor.commit();
         }
      }
   }

   private void broadcastError(String fileName, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction("com.ixlerel.dev30189.app171521.Audioplayer_1584651910_24c7cb72e3.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status name is read from the field, so callers must call setStatus before
      // broadcastError or the old status is sent.
      intent.putExtra("com.ixlerel.dev30189.app171521.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null)
         intent.putExtra("com.ixlerel.dev30189.app171521.PlaylistManager.extra.FILENAME", fileName);

      if(playlistId != null)
         intent.putExtra("com.ixlerel.dev30189.app171521.PlaylistManager.extra.PLAYLIST_ID", playlistId);

      this.broadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper wrapper)
   {
      boolean result;
      if(readStatus(wrapper) == PlaylistStatus.EXPANDING)
         result = true;
      else
         result = false;

      return result;
   }

   static boolean isLoading(ContextWrapper wrapper)
   {
      boolean result = true;
      PlaylistStatus current = readStatus(wrapper);
      // EXPANDING also counts as loading here, because expansion produces a new playlist.
      if(current != PlaylistStatus.LOADING && current != PlaylistStatus.EXPANDING)
         result = false;

      return result;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper)
   {
      boolean result = true;
      PlaylistStatus current = readStatus(wrapper);
      if(current != PlaylistStatus.SAVING && current != PlaylistStatus.EXPANDING)
         result = false;

      return result;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // A loader that is saving is left running, so destroying the service does not interrupt a
      // write to the playlist file.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
         this.expander.cancel();

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if(intent != null)
      {
         String action = intent.getAction();
         if("com.ixlerel.dev30189.app171521.Audioplayer_1584651910_24c7cb72e3.PlaylistManager.action.LOAD".equals(action))
         {
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.ixlerel.dev30189.app171521.PlaylistManager.extra.FILENAME");
            // One day is the default only when the extra is absent. buildLoadIntent always sends
            // zero.
            long maxAgeMillis = intent.getLongExtra("com.ixlerel.dev30189.app171521.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(fileName != null && !"".equals(fileName))
            {
               Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
               // Any of the three cancel signals wins over a result, so a playlist loaded just
               // before a CANCEL is dropped and reported as CANCELLED_LOADING.
               if(!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled()))
               {
                  if(playlist != null)
                  {
                     Intent loaded = new Intent();
                     loaded.setAction("com.ixlerel.dev30189.app171521.Audioplayer_1584651910_24c7cb72e3.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     loaded.addCategory(Intent.CATEGORY_DEFAULT);
                     // currentPlaylist is set before the broadcast, so receivers can call
                     // getCurrentPlaylist as soon as they get it.
                     currentPlaylist = playlist;
                     loaded.putExtra("com.ixlerel.dev30189.app171521.PlaylistManager.extra.FILENAME", fileName);
                     loaded.putExtra("com.ixlerel.dev30189.app171521.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     this.broadcastManager.sendBroadcast(loaded);

                     return;
                  }
               }
               else
               {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, null);
                  return;
               }

               // This is reached when loadPlaylist returned null. The status extra carries what it
               // left behind: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after a
               // non-throwing failure.
               Intent notLoaded = new Intent();
               notLoaded.setAction("com.ixlerel.dev30189.app171521.Audioplayer_1584651910_24c7cb72e3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
               notLoaded.putExtra("com.ixlerel.dev30189.app171521.PlaylistManager.extra.STATUS", this.status.name());
               notLoaded.putExtra("com.ixlerel.dev30189.app171521.PlaylistManager.extra.FILENAME", fileName);
               this.broadcastManager.sendBroadcast(notLoaded);
               return;
            }

            // An empty or missing file name fails here without any loader being created.
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(fileName, null);
            return;
         }

         if("com.ixlerel.dev30189.app171521.Audioplayer_1584651910_24c7cb72e3.PlaylistManager.action.EXPAND".equals(action))
         {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist current = currentPlaylist;
            if(current != null)
            {
               String playlistId = current.id;
               // Each array id defaults to 0 when its extra is absent. The four arrays are passed
               // to expand as one set.
               int filesResId = intent.getIntExtra("com.ixlerel.dev30189.app171521.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.ixlerel.dev30189.app171521.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.ixlerel.dev30189.app171521.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.ixlerel.dev30189.app171521.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String fileName = intent.getStringExtra("com.ixlerel.dev30189.app171521.PlaylistManager.extra.FILENAME");
               boolean saveAfterExpanding = false;
               // Only an empty name turns saving off. A missing name still reads the flag, and
               // savePlaylist then rejects the null name with ERROR_SAVING.
               if(!"".equals(fileName))
                  saveAfterExpanding = intent.getBooleanExtra("com.ixlerel.dev30189.app171521.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

               Playlist expanded = null;
               if(this.cancelled)
               {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, current.id);
                  return;
               }
               else if(current != null)
               {
                  Resources resources = this.getResources();
                  if(resources != null)
                  {
                     this.expander = new Playlist.PlaylistExpander(current.id, current.name);
                     if(this.expander != null)
                     {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        this.expander.author = current.author;
                        this.expander.image = current.image;
                        this.expander.description = current.description;
                        this.expander.copyright = current.copyright;
                        expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // A cancel during expand discards the result even when one was built.
               if(this.expander != null && this.expander.isCancelled())
               {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
                  return;
               }

               if(expanded != null)
               {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // AudioService receives the playlist as it was before expansion, since
                  // currentPlaylist is replaced only on the next lines.
                  AudioService.playlistExpanded(current);
                  Intent expandedIntent = new Intent();
                  expandedIntent.setAction("com.ixlerel.dev30189.app171521.Audioplayer_1584651910_24c7cb72e3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  currentPlaylist = expanded;
                  expandedIntent.putExtra("com.ixlerel.dev30189.app171521.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                  this.broadcastManager.sendBroadcast(expandedIntent);

                  if(saveAfterExpanding)
                     this.savePlaylist(expanded, fileName);
               }
               else
               {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
                  return;
               }
            }
            else
            {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
               return;
            }
         }
         else if("com.ixlerel.dev30189.app171521.Audioplayer_1584651910_24c7cb72e3.PlaylistManager.action.SAVE".equals(action))
         {
            this.setStatus(PlaylistStatus.SAVING);
            // A null current playlist, when nothing has been loaded or expanded, is turned into
            // ERROR_SAVING by savePlaylist.
            Playlist playlist = currentPlaylist;
            String fileName = intent.getStringExtra("com.ixlerel.dev30189.app171521.PlaylistManager.extra.FILENAME");
            this.savePlaylist(playlist, fileName);
         }
         else
         {
            if("com.ixlerel.dev30189.app171521.Audioplayer_1584651910_24c7cb72e3.PlaylistManager.action.CANCEL".equals(action))
            {
               // cancellation is handled in onStartCommand
            }

            return;
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // onStartCommand runs on the main thread before the intent is queued, so a CANCEL can reach
      // a load or expansion that is blocking the worker thread. The CANCEL intent is still queued
      // by the super call, and onHandleIntent ignores it.
      if(intent != null && "com.ixlerel.dev30189.app171521.Audioplayer_1584651910_24c7cb72e3.PlaylistManager.action.CANCEL".equals(intent.getAction()))
      {
         this.cancelled = true;
         if(this.loader != null)
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

         if(this.expander != null)
            this.expander.cancel();

         // stopSelf ends the service once the work in progress returns, and onDestroy then cancels
         // anything still pending.
         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
