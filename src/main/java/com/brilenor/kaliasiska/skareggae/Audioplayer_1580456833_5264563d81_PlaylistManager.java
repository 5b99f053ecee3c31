/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. onHandleIntent dispatches on
 * the action. A load reads a file through a PlaylistLoader and publishes the result in the static
 * sharedPlaylist. An expand builds a new playlist from four string-array resources, copies
 * playback state from sharedPlaylist, and may go on to save; a save writes sharedPlaylist to a
 * file. Every status change passes through setStatus, which also stores it in shared preferences
 * so the static readers can check progress without the service instance. Cancel requests are
 * caught in onStartCommand on the main thread, which flags the loader and expander that the worker
 * thread checks afterwards.
 */
package com.brilenor.kaliasiska.skareggae;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1580456833_5264563d81_PlaylistManager extends IntentService
{
	/**
	 * Prefix for both the request and broadcast actions and returned by getActionPrefix; extra
	 * keys use their own, shorter prefix.
	 */
	private static final String ACTION_PREFIX = "com.brilenor.kaliasiska.skareggae.Audioplayer_1580456833_5264563d81.PlaylistManager.";
	/**
	 * Request actions handled in onHandleIntent, except CANCEL, which takes effect in
	 * onStartCommand.
	 */
	private static final String ACTION_PLAYLIST_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_PLAYLIST_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_PLAYLIST_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_PLAYLIST_CANCEL = ACTION_PREFIX + "action.CANCEL";	

	/**
	 * Broadcast actions sent through LocalBroadcastManager with CATEGORY_DEFAULT; NOT_LOADED and
	 * ERROR carry the status name in EXTRA_STATUS.
	 */
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_PREFIX = "com.brilenor.kaliasiska.skareggae.PlaylistManager.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private static final String PREFS_NAME = "com.brilenor.kaliasiska.skareggae.Audioplayer_1580456833_5264563d81.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read by broadcastError and onDestroy; mirrors the value
	 * persisted under PREF_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand on the main thread and read on the worker thread; it stays true
	 * for the rest of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile so onStartCommand and onDestroy, on the main thread, see the loader or expander the
	 * worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so the playlist outlives the service instance, which IntentService stops once its
	 * queue is empty; expand and save read it, load and expand replace it.
	 */
	private static Playlist sharedPlaylist;
	
	static Intent createLoadIntent( Context context, String filename )
	{
		Intent intent = new Intent( ACTION_PLAYLIST_LOAD, null, context, Audioplayer_1580456833_5264563d81_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		// A max age of 0 turns off the staleness check in loadPlaylist, whereas a load intent
		// without this extra gets one day.
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing or unreadable, or when the load was
	 * cancelled or failed. In the first three cases the reason is left in status, and a failed load
	 * leaves ERROR_LOADING. A cancelled load leaves status as the caller set it.
	 */
	private Playlist loadPlaylist( String name, long maxAgeMilliSecs )
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if( loader != null )
		{
			try
			{
				// The time is taken before loading. For example, a timestamp 1000 ms before now
				// with a max age of 500 gives age 1000 > 500 and STALE. A timestamp in the future
				// gives a negative age, which is also treated as stale.
				long timeNow = System.currentTimeMillis();
				loader.load( this, name );
				if( !loader.isCancelled() && !loader.hasFailed() )
				{
					long age = timeNow - loader.timestamp;
					if( maxAgeMilliSecs > 0 && ( age < 0 || age > maxAgeMilliSecs ) )
					{
						setStatus( PlaylistStatus.STALE );
						playlist = null;
					}
					else
					{
						playlist = loader.getPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
						// AudioService is told about the playlist before onHandleIntent sends the
						// LOADED broadcast.
						AudioService.onPlaylistLoaded( playlist );
					}
				}
				else if( loader.hasFailed() )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			}
			catch( FileNotFoundException fnfe )
			{
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch( IOException ioe )
			{
				ioe.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}
	
	public Audioplayer_1580456833_5264563d81_PlaylistManager()
	{
		super( "Audioplayer_1580456833_5264563d81_PlaylistManager" );
	}

	/**
	 * Reads the persisted status, so it works from any ContextWrapper and returns UNKNOWN when
	 * nothing has been stored. valueOf throws IllegalArgumentException if the stored string is not
	 * a constant name.
	 */
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus pls = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
		if( prefs != null && prefs.contains( PREF_STATUS ) )
		{
			pls = PlaylistStatus.valueOf( prefs.getString( PREF_STATUS, PlaylistStatus.UNKNOWN.name() ) );
		}
		return pls;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static void setSharedPlaylist( Playlist playlist )
	{
		sharedPlaylist = playlist;
	}
	
	private void savePlaylist( Playlist playlist, String filename )
	{
		// A null playlist or a null or empty filename ends in ERROR_SAVING without touching the
		// loader. With a null filename, the error broadcast carries no filename extra.
		if( playlist == null || ( filename == null ) || "".equals( filename ) )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
		else
		{
			boolean error = false;
			setStatus( PlaylistStatus.SAVING );
			// Replaces the loader field; while status is SAVING, onDestroy leaves this loader
			// uncancelled.
			loader = new Playlist.PlaylistLoader( playlist );
			if( loader == null )
			{
				return;
			}
			else
			{
				try
				{
					loader.save( this, filename );
					// Reached only if save throws nothing; an IOException skips both SAVED and the
					// saved broadcast.
					setStatus( PlaylistStatus.SAVED );
					broadcastSaved( filename );
				}
				catch( IOException ioe )
				{
					error = true;
					ioe.printStackTrace();
				}
			}
			if( error )
			{
				setStatus( PlaylistStatus.ERROR_SAVING );
				broadcastError( filename, null );
			}
		}
		
	}
	
	/**
	 * commit writes synchronously, so the stored status is updated before the next step runs on
	 * the worker thread.
	 */
	private void setStatus( PlaylistStatus pls )
	{
		status = pls;
		saveStatus( PREF_STATUS, pls );
	}

	private void saveStatus( String key, PlaylistStatus pls )
	{
		SharedPreferences prefs = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
		if( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null )
			{
				editor.putString( key, pls.name() );
				editor.commit();
			}
		}
	}

	private void broadcastError( String filename, String playlistId )
	{
		Intent bcast = new Intent();
		bcast.setAction( ACTION_PLAYLIST_ERROR );
		bcast.addCategory( Intent.CATEGORY_DEFAULT );
		// Sends whatever status is current, so each caller sets the error status before calling
		// this.
		bcast.putExtra( EXTRA_STATUS, status.name() );
		if( filename != null )
		{
			bcast.putExtra( EXTRA_FILENAME, filename );
		}
		if( playlistId != null )
		{
			bcast.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		broadcastManager.sendBroadcast( bcast );
	}

	private void broadcastSaved( String filename )
	{
		Intent bcast = new Intent();
		bcast.setAction( ACTION_PLAYLIST_SAVED );
		bcast.addCategory( Intent.CATEGORY_DEFAULT );
		bcast.putExtra( EXTRA_FILENAME, filename );
		broadcastManager.sendBroadcast( bcast );
	}

	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}

	static boolean isExpanding( ContextWrapper context )
	{
		return readStatus( context ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus pls = readStatus( context );
		return pls == PlaylistStatus.LOADING || pls == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus pls = readStatus( context );
		return pls == PlaylistStatus.SAVING || pls == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}
	
	@Override
	public void onDestroy()
	{
		// A loader that is saving is not marked cancelled, so destroying the service does not flag
		// a save in progress.
		if( status != PlaylistStatus.SAVING && loader != null && ( loader.isPending() || loader.isRunning() ) )
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if( expander != null && ( expander.isPending() || expander.isRunning() ) )
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent( Intent intent )
	{
		if( intent != null )
		{
			final String action = intent.getAction();
			if( ACTION_PLAYLIST_LOAD.equals( action ) )
			{
				// Set before the filename is checked, so isLoadingOrExpanding reports true as soon
				// as handling starts.
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// Without the extra, the default is 24 × 60 × 60 × 1000 = 86,400,000 ms.
				final long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L );
				if( filename == null || "".equals( filename ) )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
				else
				{
					final Playlist playlist = loadPlaylist( filename, maxAge );
					// Cancellation is checked first, so a cancel reports CANCELLED_LOADING even
					// when the load itself succeeded.
					if( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else if( playlist == null )
					{
						// Here status is STALE, NOT_FOUND or ERROR_LOADING as left by
						// loadPlaylist, and it is passed on in EXTRA_STATUS.
						Intent bcast = new Intent();
						bcast.setAction( ACTION_PLAYLIST_NOT_LOADED );
						bcast.addCategory( Intent.CATEGORY_DEFAULT );
						bcast.putExtra( EXTRA_STATUS, status.name() );
						bcast.putExtra( EXTRA_FILENAME, filename );
						broadcastManager.sendBroadcast( bcast );
					}
					else
					{
						Intent bcast = new Intent();
						bcast.setAction( ACTION_PLAYLIST_LOADED );
						bcast.addCategory( Intent.CATEGORY_DEFAULT );
						// Published before the broadcast so receivers can fetch it through
						// getSharedPlaylist.
						sharedPlaylist = playlist;
						bcast.putExtra( EXTRA_FILENAME, filename );
						bcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
						broadcastManager.sendBroadcast( bcast );
					}
				}
			}
			else if( ACTION_PLAYLIST_EXPAND.equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );
				Playlist playlist = null;
				boolean save = false;
				// Taken into a local so the rest of the expansion uses one source even if
				// sharedPlaylist is replaced meanwhile.
				Playlist origPlaylist = sharedPlaylist;
				if( origPlaylist == null )
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
				else
				{
					final String origId = origPlaylist.id;
					// Each id defaults to 0 when its extra is absent; getStringArray throws
					// Resources.NotFoundException for an id it cannot resolve, so callers pass all
					// four.
					final int  filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					final int  titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					final int  descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int  trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					final String filename = intent.getStringExtra( EXTRA_FILENAME );
					// Saving needs the flag and a non-empty filename. A null filename passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					if( !"".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) )
					{
						save = true;
					}
					
					// A cancel that arrived before this point returns without building an
					// expander.
					if( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError ( null, origId );
						return;
					}
					else
					{
						Resources resources = getResources();
						if( resources != null )
						{
							expander = new Playlist.PlaylistExpander( origPlaylist.id, origPlaylist.name );
							if( expander != null )
							{
								String [] filesStringArray = resources.getStringArray( filesResId );
								String [] titlesStringArray = resources.getStringArray( titlesResId );
								String [] descriptionsStringArray = resources.getStringArray( descriptionsResId );
								String [] trackTypesStringArray = resources.getStringArray( trackTypesResId );
								// Copies the current index, repeat mode, shuffle and position, so
								// the expanded playlist resumes where the original was.
								expander.currentIndex = origPlaylist.currentIndex;
								expander.repeatMode = origPlaylist.repeatMode;
								expander.shuffle = origPlaylist.shuffle;
								expander.position = origPlaylist.position;
								playlist = expander.expand( filesStringArray, titlesStringArray,
														descriptionsStringArray, trackTypesStringArray ).build();
							}
						}
					}
					// An expander cancelled during expand reports CANCELLED_EXPANDING even if it
					// returned a playlist.
					if( ( expander != null && expander.isCancelled() ) )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, origId );
					}
					else if( playlist != null )
					{
						setStatus( PlaylistStatus.EXPANDED );
						AudioService.onPlaylistExpanded( playlist );
						if( playlist != null )
						{
							Intent bcast = new Intent();
							bcast.setAction( ACTION_PLAYLIST_EXPANDED );
							bcast.addCategory( Intent.CATEGORY_DEFAULT );
							sharedPlaylist = playlist;
							bcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
							broadcastManager.sendBroadcast( bcast );
						}
						// The save runs after the EXPANDED broadcast, so status then moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if( save )
						{
							savePlaylist( playlist, filename );
						}
					}
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, origId );
					}
				}
			}
			else if( ACTION_PLAYLIST_SAVE.equals( action ) )
			{
				// SAVING is set here and again inside savePlaylist, unless the filename or
				// playlist is invalid.
				setStatus( PlaylistStatus.SAVING );
				Playlist playlist = sharedPlaylist;
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				savePlaylist( playlist, filename );
			}
			else if( ACTION_PLAYLIST_CANCEL.equals( action ) )
			{
				// cancellation is handled in onStartCommand()
			}
		}
	}
	
	/* cancel requests are handled here, on the main thread, so that
	   a load or expand running in onHandleIntent() can be interrupted;
	   the service is then stopped right away */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if( intent != null )
		{
			final String action = intent.getAction();
			if( ACTION_PLAYLIST_CANCEL.equals( action ) )
			{
				cancelled = true;
				if( loader != null )
				{
					// Marks the loader's state directly; the worker thread sees it through
					// isCancelled after load returns.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if( expander != null )
				{
					expander.cancel();
				}
				// stopSelf ends the service, and onDestroy then checks the loader and expander
				// again.
				stopSelf();
			}
		}
		// The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand( intent, flags, startId );
	}
}
