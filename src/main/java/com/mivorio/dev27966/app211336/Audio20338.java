/*
 * Drives a music screen: a RecyclerView of tracks from one playlist, with play, pause, previous,
 * next, shuffle and repeat controls, plus context actions for ringtones, sharing, downloads and a
 * track info dialog. Playback goes to a bound AudioService and download state to a bound
 * AudioCacheService. Audio20338_PlaylistManager loads, expands and saves expandable playlists, and
 * its results come back as broadcasts. The playlist field is the shared hub: most player-driven UI
 * updates only happen while the service holds a matching playlist, which isCurrentPlaylistPlaying
 * checks. onCreate builds or requests the list, onStart binds both services and registers the four
 * receivers, and onStop undoes both.
 */
package com.mivorio.dev27966.app211336;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's selection and context-menu listener interfaces, so onTrackSelected and
 * onCreateTrackContextMenu are handled here alongside button clicks.
 */
public class Audio20338 extends MivorioActivity
		implements View.OnClickListener, TrackListAdapter.TrackSelectionListener, TrackListAdapter.ContextMenuListener
{
	/**
	 * Dialog ids for showDialog: DIALOG_TRACK_INFO shows the fetched details, and
	 * DIALOG_GETTING_TRACK_INFO is the progress dialog whose preparation starts the fetch.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * When true, the next refreshList or service connection starts track 0 and clears the flag;
	 * onCreate resets it to false.
	 */
	private boolean pendingRefresh;
	private Playlist playlist;
	private boolean playlistExpandable;
	int appLabelRes = -1;
	/**
	 * These two carry a pending ringtone, notification or alarm action and its playlist index
	 * across permission dialogs, the settings screen and activity results. The action is 1, 2 or
	 * 3, matching the context menu group. A value of -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * At most one cache scan runs from here: syncCache cancels the previous task before starting
	 * another, and onStop cancels it and drops it.
	 */
	private CacheScanTask cacheTask;
	private boolean cacheBound;
	private AudioCache pendingCacheLoad;

	private static boolean sInitialised = true;
	/**
	 * Shared across instances and consulted by isParentReachable for the material theme.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();

	private PlayerType playerType = PlayerType.STREAM;
	private View trackInfoView;
	private Toast toast = null;
	/**
	 * Texts and scroll offset shown by the track info dialog. onSaveInstanceState writes them and
	 * onCreate reads them back, so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show the refresh progress view made before the options menu existed;
	 * onCreateOptionsMenu applies it once refreshMenuItem is known.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; it is set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	private String statusText;
	/**
	 * Track whose info is being fetched. onPrepareDialog reads it to start the right task, and
	 * showTrackInfo or a cancel clears it. It is saved as a parcelable, so a fetch in progress
	 * starts again after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Background task fetching track info, kept so that the progress dialog's cancel and onDestroy
	 * can cancel it.
	 */
	InfoTaskBase currentTask;
	/**
	 * Compared by isNewBadHtml: a live stream whose URL equals this value gets empty info and no
	 * network task. The value is carried through instance state.
	 */
	volatile String lastBadHtml;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Filled by onToolbarSwatchReady when a color arrives, and used as the background of the music
	 * controls bar.
	 */
	private int toolbarColor;
	/**
	 * Tints for the controls; applyTheme replaces these initial values in onCreate and again on
	 * each toolbar swatch.
	 */
	private int normalColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * bindRequested marks a bindService call whose connection may not have arrived yet. Together
	 * with serviceBound, it stops onStart from binding twice and tells onStop to unbind.
	 */
	private boolean bindRequested = false;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfig;
	private boolean serviceBound = false;
	/**
	 * Bound service instances, null until their connections arrive. audioService is reset to null
	 * only in onDestroy; onStop unbinds without clearing it.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Feature switches checked when building the context menu and the share action, and again when
	 * a context item is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareContextEnabled = true;
	private boolean shareMenuEnabled = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Phase of the blink: each run of the blinker shows the time when true and hides it when
	 * false, then flips the flag, so the current time flashes.
	 */
	private boolean blinkOn = false;

	private final Handler handler = new Handler();
	/**
	 * Started on the Paused state. On every other state it is stopped with the time view forced
	 * visible, so the label is never left hidden mid-blink.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Display rotation read in onCreate; it stays -1 if no display is returned.
	 */
	private int rotation = -1;
	/**
	 * True while the track info dialog is up; its OK and cancel handlers clear it. onCreate uses
	 * it to choose the maximum age passed to loadPlaylist.
	 */
	boolean showingTrackInfo;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio20338_activity_title);
		// setInflatedId(NO_ID) keeps the root id declared in music_controls, so later lookups by
		// that layout's ids still find the controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Each control is optional: listeners are attached only to buttons found in the current
		// layout. The play and pause references are kept for updatePlayPauseButtons.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// The recycler is required; a layout without it fails here with a NullPointerException.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Resolved once and reused for the app-name fallback when building share text.
		if (appLabelRes == -1) {
			appLabelRes = AppLabel.resolve(this);
		}
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// restoringTrackInfo is true when a fetch was in progress or the dialog was showing;
			// either case changes the maximum age passed to loadPlaylist below.
			boolean showing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = pendingTrackItem != null ? true : showing;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the last title text, including a blank or an error message set by the
			// receivers.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		pendingRefresh = false;
		// When the manager is idle, expandable lists are requested asynchronously and arrive
		// through PlaylistManagerReceiver, while other lists are built at once from the four
		// resource arrays and shown. When a load or expansion is already running, only the flags
		// are refreshed and the result is awaited the same way.
		if (!Audio20338_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio20338_track_types,
					R.array.Audio20338_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Accept a saved playlist up to a day old unless track info is being restored
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// Uses the same playlist id, expand mode and owner as expandPlaylist; shuffle and
				// repeat come from the saved preferences.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.playlistId = "Audio20338/playlist_211336_27966_20338";
				Playlist.Builder loaded = builder.addTracks(this, R.array.Audio20338_track_files,
						R.array.Audio20338_track_titles,
						R.array.Audio20338_track_descriptions,
						R.array.Audio20338_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start the flag is recomputed; after recreation the value restored
				// from the bundle is kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio20338_track_types,
						R.array.Audio20338_track_files);
			}
			// Shows the progress view now, or flags it for the menu if the menu is not built yet.
			if (Audio20338_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			rotation = defaultDisplay.getRotation();
		}
		// -1 asks applyTheme to take the text color from the toolbar theme.
		applyTheme(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is enabled, the share item is pinned to the action bar with its icon;
		// otherwise it is removed.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					// Set share icon
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item survives only when needRefreshAction is set. Keeping its reference lets
		// showRefreshAction swap in a progress view, and a request made earlier is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entry matching the saved mode each time the menu opens; any shuffle
		// mode other than SEQUENTIAL checks the "on" entry.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleMenu = item.getSubMenu();
			if (shuffleMenu != null) {
				item = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatMenu = item.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id;
				// An unknown repeat mode is shown as off.
				switch (repeatMode) {
					default:
						//$FALL-THROUGH$
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				item = repeatMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items not marked handled, including both shuffle entries, are also passed to super.
		boolean handled = false;
		switch (item.getItemId()) {
			// Shows a fixed message; no scroll to the current row is done.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.share: {
				// Share text comes from the service first: its now-playing text, unless empty or
				// the no-track string, then the current item's URI when it is a web link,
				// separated by a space. Without a loaded track, the selected item of this list is
				// used. If the text is still empty, the app name is shared.
				String shareText = "";
				String currentTrack = null;
				if (audioService != null && audioService.hasTrack()) {
					currentTrack = audioService.getNowPlayingText();
					if (currentTrack != null && currentTrack.length() > 0
							&& !currentTrack.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, currentTrack);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isWebLink()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += current.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildTrackText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppLabel.getAppName(this, appLabelRes));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.refresh: {
				// Save current playback state in Shared Prefs.
				savePlaybackState();
				// Expand the playlist
				expandPlaylist();
				handled = true;
				break;
			}
			case R.id.stop: {
				// Tell the audio service to stop
				if (audioService != null) {
					// Sent as a command intent to the service class, using the stop action name
					// the service supplies.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off: {
				// Repeat changes need a playlist here; without one, the item falls through to
				// super.
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			default: {
				// Not one of our menu items - leave it unhandled
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the playlist index that onCreateTrackContextMenu gave to menu.add, and
		// the group id selects the action. INVALID_POSITION (-1) means no row, so the item goes to
		// super.
		int id = item.getItemId();
		boolean handled = false;
		if (id != AdapterView.INVALID_POSITION) {
			switch (item.getGroupId()) {
				// Ringtone, notification and alarm share one permission chain. Without
				// write-settings permission, the user is sent to the system screen first and
				// onActivityResult continues with the storage check; with it, the storage check
				// runs at once. The group number becomes the request code that later picks the
				// sound type.
				case 1: {
					// Set ringtone
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(1, id);
						} else {
							requestWriteSettingsPermission(1, id);
						}
					}
					break;
				}
				case 2: {
					// Set notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, id);
						} else {
							requestWriteSettingsPermission(2, id);
						}
					}
					break;
				}
				case 3: {
					// Set alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, id);
						} else {
							requestWriteSettingsPermission(3, id);
						}
					}
					break;
				}
				case 4: {
					// Share
					Intent intent = null;
					if (shareContextEnabled) {
						if (playlist != null) {
							AudioItem track = playlist.getItem(id);
							if (track != null) {
								String shareText = buildTrackText(track);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppLabel.getAppName(this, appLabelRes));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				case 6: {
					// Track Info
					if (playlist != null) {
						AudioItem track = playlist.getItem(id);
						if (track != null) {
							pendingTrackItem = track;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}
				case 11: {
					// Download and then play
					if (playlist != null) {
						AudioItem track = playlist.getItem(id);
						if (track != null) {
							// Only cacheable tracks that are not live streams are downloaded. With
							// the cache service bound the call is direct; otherwise the service is
							// started with the URI and an autoplay flag. AudioCacheServiceReceiver
							// plays the track when a downloaded or already-cached broadcast
							// carries that flag.
							if (track.isCacheable() && !track.trackType.isLiveStream()) {
								if (cacheService != null) {
									cacheService.download(track.uri, false, true);
								} else {
									Intent cacher = new Intent("com.mivorio.dev27966.app211336.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									cacher.putExtra("com.mivorio.dev27966.app211336.extra.FROM_URI", track.uri);
									cacher.putExtra("com.mivorio.dev27966.app211336.extra.AUTOPLAY", true);
									startService(cacher);
								}
							}
						}
					}
					break;
				}
				case 12: {
					// Download
					if (playlist != null) {
						AudioItem track = playlist.getItem(id);
						if (track != null) {
							// Same path as group 11 but with autoplay off, so the track is only
							// stored.
							if (track.isCacheable() && !track.trackType.isLiveStream()) {
								if (cacheService != null) {
									cacheService.download(track.uri, false, false);
								} else {
									Intent cacher = new Intent("com.mivorio.dev27966.app211336.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									cacher.putExtra("com.mivorio.dev27966.app211336.extra.FROM_URI", track.uri);
									cacher.putExtra("com.mivorio.dev27966.app211336.extra.AUTOPLAY", false);
									startService(cacher);
								}
							}
						}
					}
					break;
				}
				case 13: {
					// Cancelling needs the bound cache service; without a binding the choice does
					// nothing.
					if (playlist != null && cacheService != null) {
						AudioItem track = playlist.getItem(id);
						if (track != null) {
							cacheService.cancelDownload(track.uri);
						}
					}
					break;
				}
				case 14: {
					// Play now
					playTrack(id);
					break;
				}
				case 15: {
					playTrack(id);
					break;
				}
				case 16: {
					// Pause
					if (audioService != null && playlist != null) {
						// Pause and stop act only on the row that is current in this list while
						// the service holds a matching playlist; for other rows the choice is
						// ignored. Autoplay is turned off and the error count reset before the
						// command is sent.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
							audioService.errorCount = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				}
				case 17: {
					// Stop
					if (audioService != null && playlist != null) {
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
							audioService.errorCount = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				}
				case 18: {
					// Restart
					if (audioService != null && playlist != null) {
						boolean updated = false;
						// For the playing row, the player seeks to 0 and the stored progress is
						// reset; for other rows, only the cache service's stored progress is
						// reset. The list is redrawn only when one of these happened.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
							audioService.errorCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(id), 0);
							}
							updated = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(id), 0);
							updated = true;
						}
						if (updated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: {
					// Delete local copy
					if (playlist != null) {
						AudioItem track = playlist.getItem(id);
						if (track != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(track.uri);
							} else {
								Intent cacher = new Intent("com.mivorio.dev27966.app211336.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								cacher.putExtra("com.mivorio.dev27966.app211336.extra.FROM_URI", track.uri);
								startService(cacher);
							}
						}
					}
					break;
				}
				default:
					// Not one of our context menu items
					return super.onContextItemSelected(item);
			}
			// Every listed group counts as handled, even when its feature switch or a missing
			// service made it do nothing.
			handled = true;
		}
		return handled || super.onContextItemSelected(item);
	}

	private void updateSeekBar()
	{
		// The view is looked up again on each call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only while the service holds this list; otherwise it is disabled
			// and no listener or timer is set.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The maximum and time labels come from the service in milliseconds, and a
					// position or duration of -1 shows as 0:00. While playing, progressUpdater is
					// scheduled one second out and keeps rescheduling itself.
					seekBar.setMax(audioService.getDuration());
					// titleView is null after playTrack or onStop, which marks the title for
					// reload from the service.
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalMillisecs = audioService.getDuration();
					if (totalMillisecs != -1) {
						setTotalTime(TimeFormatter.format(totalMillisecs));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags move playback, and only while the service still holds this list;
				// the time label follows the thumb in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// No service, or some other list is playing: disable the seek bar
				seekBar.setEnabled(false);
			}
		}
	}

	private boolean isCurrentPlaylistPlaying()
	{
		// True when the service holds a playlist matching this one, whether it is playing, paused
		// or stopped; false with no service or no list.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service object, so later calls go straight to
			// that object.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// A paused player resumes blinking after reconnecting.
			if (audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// Update the playlist (user may have selected a different one)
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// An empty or absent service playlist takes ours without starting playback. A
				// matching one is adopted instead, so the activity, the adapter and the service
				// share one Playlist object with its current index and order. A playlist that does
				// not match is left alone.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					// Current playlist is null/empty, set it.
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);
				} else {
					// There is a current playlist, see if it matches ours.
					if (playlist.matches(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			// The indicators reflect the saved preferences, not the service's playlist.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		} // end method onServiceConnected()

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Each connection loads the cache data stored under this screen's file name.
			cacheService.loadCache("Audio20338_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingCacheLoad = null;
		}
	};

	/**
	 * Redraws the list when the cache changes, reconciles it with the player, and plays a track
	 * whose download was asked for with autoplay.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every cache broadcast redraws the rows, so download states show at once.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			String action = intent.getAction();
			// A status change is the sync's own doing; syncing on it again would never end.
			if (!"com.mivorio.dev27966.app211336.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				syncCache();
			}
			if (playlist != null && intent.getBooleanExtra("com.mivorio.dev27966.app211336.extra.AUTOPLAY", false)
					&& ("com.mivorio.dev27966.app211336.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev27966.app211336.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
				// The broadcast's URI is looked up in this list; a download from another list
				// gives -1 and plays nothing.
				int index = playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev27966.app211336.extra.FROM_URI"));
				if (index != -1) {
					playTrack(index);
				}
			}
		}
	}

	/**
	 * Starts a new cache reconciliation, cancelling one still running.
	 */
	private void syncCache() {
		// cancel(true) may interrupt the running scan. The new task reads the activity through its
		// own field, which is set before execute.
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheScanTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Broadcasts are ignored unless the service holds this playlist, so another screen's
			// playback does not move these controls.
			boolean isOurs = isCurrentPlaylistPlaying();
			String action = intent.getAction();
			if (isOurs) {
				if ("com.mivorio.dev27966.app211336.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev27966.app211336.extra.STATE");
					// The STATE extra must name a PlayerState constant; valueOf throws for a
					// missing or unknown name.
					AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
					switch (playerState) {
						// Stopped resets the bar and time, shows the play button and stops
						// blinking with the time left visible. It also blanks the title unless it
						// already reads no_track.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing: // Playing
							// updateSeekBar restarts the one-second progress updater.
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Paused: // Paused
							// Only the blink starts; the bar and time keep the paused position.
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						default:
							break;
					}
					// Update the time codes on the playlist view if the one playing
					// is our current view.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					// Rescans the cache states so the current row moves between PLAYING,
					// STREAMING, PAUSED and STOPPED along with the player.
					syncCache();
				} else if ("com.mivorio.dev27966.app211336.broadcast.POSITION_CHANGED".equals(action)) {
					// Position updates need a seek bar already found; until then they are dropped.
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev27966.app211336.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev27966.app211336.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String text = intent.getStringExtra("com.mivorio.dev27966.app211336.extra.NOW_PLAYING_TEXT");
					// An empty text shows no_track. A non-empty text arriving while stopped is
					// blanked, unless the title already reads no_track.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
					setTrackTitle(text);
				} else if ("com.mivorio.dev27966.app211336.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do on a track change
				} else if ("com.mivorio.dev27966.app211336.broadcast.ERROR".equals(action)) {
					String error = intent.getStringExtra("com.mivorio.dev27966.app211336.extra.ERROR_MESSAGE");
					if (error != null) {
						setTrackTitle(error);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Both result actions are received, but neither changes any state or view.
			String action = intent.getAction();
			if ("com.mivorio.dev27966.app211336.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev27966.app211336.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev27966.app211336.Audio20338.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the field is replaced: the service counts as ours when it has no
				// playlist or one matching the old list.
				boolean isOurs = audioService != null &&
						((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				// Replace the current playlist with the new one.
				// Preserve the repeat and shuffle settings.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands over the result through a static getter; a null result leaves
				// the current list in place.
				Playlist newPlaylist = Audio20338_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// playlistLoadInto carries the service's current track into the new list
					// before the UI is refreshed and the list saved.
					playlistLoadInto(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (isOurs) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					updateSeekBar();
					if (audioService != null && isCurrentPlaylistPlaying()) {
						AudioService.PlayerState playerState = audioService.getState();
						if (playerState == AudioService.PlayerState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				} // if (newPlaylist != null)
			} else if ("com.mivorio.dev27966.app211336.Audio20338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// With no saved list to load, the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev27966.app211336.Audio20338.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev27966.app211336.Audio20338.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isOurs = audioService != null
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				// Replace the current playlist with the new one.
				// Preserve the repeat and shuffle settings.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio20338_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					playlistLoadInto(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isOurs) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				// The progress view is removed even when no playlist was returned. This branch
				// does not call savePlaylist, because expandPlaylist already asks the manager to
				// save after expanding.
				hideRefreshAction();
			} else if ("com.mivorio.dev27966.app211336.Audio20338.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent
						.getStringExtra("com.mivorio.dev27966.app211336.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Only a failed expansion changes the UI, and other statuses are ignored;
					// valueOf throws for a name that is not a PlaylistStatus.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private void playlistLoadInto(Playlist newPlaylist)
	{
		// Nothing happens without a service or a new list. When the service already has a
		// playlist, its current track is carried into the new list and the player state copied;
		// the new list is then set on the service.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				// Callers assign the field before calling, so playlist here is newPlaylist. A
				// service list that is not identical must still match, or the method returns
				// without touching the service.
				if (!oldPlaylist.isIdentical(playlist)) {
					if (!oldPlaylist.matches(newPlaylist)) {
						return; // The new playlist doesn't match the service's one, bail out.
					}
					// Find the item playing on the service in the new playlist
					int oldTrackIndex = oldPlaylist.getCurrentIndex();
					// The old index is kept when it still points at the service's current item;
					// otherwise that item is searched for, first as an equal item, then by URI.
					// Example: old index 3 holding the playing item gives index 3 in the new list.
					// Old index -1, with the playing URI at position 5, gives 5.
					if (oldTrackIndex == -1 ||       // No current track
							!AudioItem.areSame(oldPlaylist.getItem(oldTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							oldTrackIndex = newPlaylist.indexOf(currentTrack);
							if (oldTrackIndex == -1) {
								oldTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							oldTrackIndex = -1;
						}
					}
					// An index that is not valid for the new list, such as -1, leaves the new
					// list's current index unchanged.
					if (newPlaylist.isValidIndex(oldTrackIndex)) {
						// Set the current track to the one currently playing.
						newPlaylist.setCurrentIndex(oldTrackIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			// Load the playlist on the service.
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		} // End if (audioService != null && newPlaylist != null)
	}

	private void refreshList()
	{
		if (recyclerView != null) {
			// The adapter is created once; later calls hand it the current playlist.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new TrackListAdapter(this, this, 
					this, playlist, R.layout.audio_list_row_audio20338));
			} else {
				TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// The scroll position comes from the listIndex preference written by
			// savePlaybackState, or 0 if none is stored.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean thisListIsPlaying = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !thisListIsPlaying)) {
					// Nothing is playing, or audio is paused and this list isn't playing: play the first track.
					playTrack(0);
				}
				// The flag is cleared even when nothing was started.
				pendingRefresh = false;
			} // End if (pendingRefresh)
		}
	}

	private void savePlaybackState()
	{
		if (layoutManager != null) {
			// Determine the first visible position
			int currentTrackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentTrackIndex == -1) {
				// No item fully visible, default to the first one.
				currentTrackIndex = 0;
			}
			// Uses per-activity preferences, and commit writes synchronously before returning.
			// playerState and currentTrack are stored only when there is a playlist.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentTrackIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		// Before API 23 there is no runtime check, and the answer is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// This preference file is shared by the shuffle and repeat getters and setters. getString
		// falls back to the SEQUENTIAL name, and valueOf throws rather than returning null. So the
		// fallback chain below runs only when no preferences object is returned.
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev27966.app211336.AudioActivity", MODE_PRIVATE);
		Playlist.ShuffleMode shuffleMode = null;
		if (preferences != null) {
			String shuffleName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// Turning shuffle on reorders this list at once; turning it off only records SEQUENTIAL
		// and leaves the order as it is.
		boolean shuffleOn = shuffleMode == Playlist.ShuffleMode.SHUFFLE;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleOn) {
				// Turning it on - shuffle the playlist.
				playlist.shuffle();
			}
		}
		Playlist ours = null;
		if (audioService != null) {
			ours = audioService.getPlaylist();
		}
		if (ours != null) {
			ours.shuffleMode = shuffleMode;
			if (shuffleOn) {
				// The service's list is shuffled separately unless isSameOrder reports that it
				// already has this list's order.
				boolean matches = playlist != null ? ours.isSameOrder(playlist) : false;
				if (!matches) {
					// Current playing list isn't the same as the one we're setting,
					// go ahead and shuffle the current playing list
					ours.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		// Save as default
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev27966.app211336.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		// A toast appears only on the button path; the menu choices pass null.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// Same lookup as getShuffleMode, with REPEAT_MODE defaulting to OFF; the fallback chain
		// likewise runs only without a preferences object.
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev27966.app211336.AudioActivity", MODE_PRIVATE);
		Playlist.RepeatMode repeatMode = null;
		if (preferences != null) {
			String repeatName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The service gets the mode through its setter, while this list's field is written
		// directly; both then agree with the saved preference.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		// Save as default
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev27966.app211336.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showRefreshAction()
	{
		// With the menu item known, its action view becomes the refresh_progress layout; otherwise
		// the request waits in startProgressWhenReady.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction()
	{
		// Also drops any request still waiting for the menu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony, and only PHONE_TYPE_NONE reports
		// false. False hides the ringtone item and refuses ringtone requests.
		boolean isTelephonyEnabled = telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return isTelephonyEnabled;
	}

	private void requestStoragePermission(int requestCode, int itemIndex)
	{
		// The pending values are stored first, because the rationale dialog and the permission
		// callback read them later.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		boolean havePermission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if (!havePermission) {
			// If a rationale is due, the request is made only after OK, and Cancel or dismissal
			// clears the pending values. Either request route ends in onRequestPermissionsResult.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio20338.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener()
				{

					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// With storage access already granted, the chosen sound is set now and the pending
			// values cleared.
			switch (pendingRequestCode) {
				case 1:
					setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
					break;
			} // End switch (pendingRequestCode)
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		} // End if (havePermission)
	} // End method requestStoragePermission()

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults)
	{
		// Request codes 1 to 3 pick the ringtone, notification or alarm type; other codes go to
		// super.
		switch (requestCode) {
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted, set ringtone.
					setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted, set notification sound.
					setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted, set alarm sound.
					setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
		} // End switch statement
		// The pending values are cleared whatever the outcome, including for codes handled by
		// super.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	} // End method onRequestPermissionsResult()

	private void requestWriteSettingsPermission(int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		// OK opens the system write-settings screen for this package with request code 50; Cancel
		// or dismissal clears the pending values.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev27966.app211336"));
								startActivityForResult(intent, 50);
								break;
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
		{

			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
			// The result code is not read; the permission is checked again instead. The storage
			// step runs only when both pending values are still set.
			case 50: {
				// Got permission for WRITE_SETTINGS, now get permission
				// for WRITE_EXTERNAL_STORAGE
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingItemIndex != -1) {
						requestStoragePermission(pendingRequestCode, pendingItemIndex);
					}
				} else {
					// Didn't get permission
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * itemIndex is a playlist index and type a RingtoneManager TYPE_* constant; getRingtoneTypeName
	 * throws for any other type.
	 */
	private void setRingtoneOrSound(int itemIndex, int type)
	{
		// The checks run in this order: external storage mounted, a playlist, a valid index, not a
		// live stream, and for ringtones a phone. Each failure shows a toast; otherwise
		// SetRingtoneService gets the item, the playlist folder and the type.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(itemIndex)) {
					audioItem = playlist.getItem(itemIndex);
				}
				if (audioItem != null) {
					if (audioItem.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev27966.app211336.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev27966.app211336.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev27966.app211336.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void loadPlaylist(long maxAgeMillisecs)
	{
		// The file name and maxAgeMillisecs go to the manager unchanged; results arrive as the
		// broadcasts handled by PlaylistManagerReceiver.
		Intent intent = new Intent("com.mivorio.dev27966.app211336.Audio20338.PlaylistManager.action.LOAD",
				null, this, Audio20338_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev27966.app211336.PlaylistManager.extra.FILENAME", "Audio20338_playlist.json");
		intent.putExtra("com.mivorio.dev27966.app211336.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev27966.app211336.Audio20338.PlaylistManager.action.SAVE",
				null, this, Audio20338_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev27966.app211336.PlaylistManager.extra.FILENAME", "Audio20338_playlist.json");
		// The intent carries only the file name, so the list itself is handed over through the
		// manager's static setter before the service starts.
		Audio20338_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	private boolean cachedFileExists(String url)
	{
		// False without a bound cache service or a non-empty URL; otherwise it checks the file at
		// the path the cache service maps the URL to.
		return cacheService != null && url != null && url.length() > 0
				&& new File(cacheService.getFilePath(url)).exists();
	}

	final class CacheScanTask extends AsyncTask<Object, Object, Object>
	{
		/**
		 * Set by syncCache before execute; doInBackground reads the activity's fields through it
		 * off the main thread.
		 */
		Audio20338 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean updated = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// Read once per scan.
				boolean cachingEnabled = PrefsHelper.isCachingEnabled();
				boolean autoDownload = PrefsHelper.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// The audio service is running, get the current item to keep
					// the state of the file being played
					boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					// When another list is on the service, AudioItem.empty() is used as the
					// current item. isCurrentItem is only used together with isPlaying, so its
					// value does not matter then.
					AudioItem currentItem = isPlaying ? activity.audioService
							.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
							if (activity.cacheService.isLoaded(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// A cached flag is cleared when caching is off or the file is
								// gone. Example: with caching enabled but the file deleted,
								// cachedFileExists is false, so the flag is cleared and updated
								// becomes true.
								if (cacheItem.cached && !(cachingEnabled && activity.cachedFileExists(url))) {
									activity.cacheService.setCached(url, false);
									updated = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, queued cacheable non-live items are
								// started here. Otherwise, an item marked PLAYING or STREAMING
								// that is not the one the service is playing is reset to STOPPED.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.trackType.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else {
									if (cacheState == CacheItem.CacheState.PLAYING ||
											cacheState == CacheItem.CacheState.STREAMING) {
										if (!isPlaying ||
												!isCurrentItem) {
											activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
											updated = true;
										}
									}
								}
							}
							// The current item of this list is then marked STREAMING or PLAYING
							// while the service plays, or PAUSED while it is paused; a stopped
							// player leaves its state alone.
							if (isPlaying && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
									}
									updated = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					} // End for
				} else {
					// Audio service isn't running
					int size = activity.playlist.size();
					// Without a player, only the cached flags are corrected.
					for (int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.isLoaded(url)
									&& activity.cacheService.getItem(url).cached
									&& !(cachingEnabled && activity.cachedFileExists(url))) {
								activity.cacheService.setCached(url, false);
								updated = true;
							}
						}
					} // End for
				} // End if (activity.audioService != null)
			} // End if (activity.playlist != null && activity.cacheService != null)
			// Boxed to Boolean for onPostExecute.
			return updated;
		} // End method doInBackground()

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object o)
		{
			Boolean updated = (Boolean) o;
			// A cancelled scan leaves the list as it is; otherwise rows are redrawn only when some
			// state changed.
			if (!isCancelled() && updated) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} // End if (!isCancelled() && updated)
		} // End method onPostExecute()
	} // End class CacheScanTask

	@Override
	public void onTrackSelected(int position)
	{
		// Negative positions are ignored.
		if (position >= 0) {
			playTrack(position);
		}
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent(
				"com.mivorio.dev27966.app211336.Audio20338.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio20338_PlaylistManager.class);
		// The manager is seeded with a playlist built from only this screen's id, expand mode,
		// saved modes and owner. The intent names the four resource arrays to expand from and asks
		// for a save afterwards. The progress view stays until PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status arrives.
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.playlistId = "Audio20338/playlist_211336_27966_20338";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio20338_PlaylistManager.setPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev27966.app211336.PlaylistManager.extra.FILES_RES_ID", R.array.Audio20338_track_files);
		intent.putExtra("com.mivorio.dev27966.app211336.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio20338_track_titles);
		intent.putExtra("com.mivorio.dev27966.app211336.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio20338_track_descriptions);
		intent.putExtra("com.mivorio.dev27966.app211336.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio20338_track_types);
		intent.putExtra("com.mivorio.dev27966.app211336.PlaylistManager.extra.FILENAME", "Audio20338_playlist.json");
		intent.putExtra("com.mivorio.dev27966.app211336.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable lists react. An EXPANDED status expands again, SAVED reloads the file
		// with a one-day limit, and other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio20338_PlaylistManager.loadStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The scroll position and player state are saved each time the screen leaves the
		// foreground.
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable) {
			// The list is saved only when the manager is not already saving or expanding.
			if (!Audio20338_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		// Stop any pending cache scan
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds even when only a bind request is outstanding, which also drops a connection that
		// has not arrived yet.
		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// Receivers are unregistered and nulled, so onStart registers fresh ones.
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are cleared, so the next lookups find them again.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog only while it is showing; otherwise no offset
		// is saved and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Set the player type from user preferences
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// Re-bind to the playback service
		if (!serviceBound && !bindRequested) {
			// bindRequested is set before binding, so a second onStart or a playTrack does not
			// bind again before onServiceConnected runs. The START action and player type 0 travel
			// with the bind intent.
			bindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev27966.app211336.audio.action.START", null,
					this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev27966.app211336.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound records whether bindService succeeded, so onStop unbinds only in that
			// case.
			cacheBound = bindService(new Intent("com.mivorio.dev27966.app211336.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null) {
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, audioCacheFilter());
		}
		if (audioReceiver == null) {
			// The filter covers every action that AudioServiceReceiver handles.
			IntentFilter playbackFilter = new IntentFilter(
					"com.mivorio.dev27966.app211336.broadcast.STATE_CHANGED");
			playbackFilter
					.addAction("com.mivorio.dev27966.app211336.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playbackFilter.addAction("com.mivorio.dev27966.app211336.broadcast.POSITION_CHANGED");
			playbackFilter.addAction("com.mivorio.dev27966.app211336.broadcast.TRACK_CHANGED");
			playbackFilter.addAction("com.mivorio.dev27966.app211336.broadcast.ERROR");
			playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, playbackFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.mivorio.dev27966.app211336.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev27966.app211336.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.mivorio.dev27966.app211336.Audio20338.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev27966.app211336.Audio20338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev27966.app211336.Audio20338.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev27966.app211336.Audio20338.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev27966.app211336.Audio20338.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		// Runs again from onServiceConnected once the binding completes.
		updateSeekBar();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio20338_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isTheme(this, "material");
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int invertedColor)
	{
		// If a valid color was passed in, keep it for later use.
		if (color != -1) {
			toolbarColor = color;
			
			LinearLayout buttonBar = (LinearLayout) findViewById(R.id.music_controls);
			if (buttonBar != null) {
				buttonBar.setBackgroundColor(toolbarColor);
			}
			
		} // End if (color != -1)
		
		// Apply the normal and accent color scheme.
		applyTheme(invertedColor);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A fetch still running is cancelled and the references to it are dropped.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	/*************************************************
	 *
	 *            Sound playback
	 *
	 ************************************************/

	private void playTrack(int trackIndex)
	{
		// The index is set on this list even without a service, so the selection moves either way.
		// Playback also needs an adapter row at that index and a service reference.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem clickedItem = adapter != null ? adapter.getItem(trackIndex) : null;
		if (clickedItem != null) {
			if (audioService != null) {
				// Load the current playlist on the service.
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				audioService.setAutoPlay(false);
				Intent startIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				// The service receives this list and the index through a play command; autoplay is
				// turned off and the error count reset first.
				startIntent.putExtra("com.mivorio.dev27966.app211336.extra.TRACK_INDEX", trackIndex);
				startService(startIntent);
				titleView = null; // Forces it to be reloaded.
				// When unbound, the play intent doubles as the bind intent.
				if (!serviceBound) {
					bindRequested = true;
					bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					// Update the seek bar immediately, don't wait for the playback service
					// to broadcast an update.
					updateSeekBar();
				}
			} // End if (audioService != null)
		} // End if (clickedItem != null)
	} // End method playTrack()

	private void setTrackTitle(String title)
	{
		// statusText is kept even when no title view exists, so it is saved with instance state
		// and compared by the receivers.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Tell the audio service to play
				if (audioService != null) {
					// Load the current playlist on the service.
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					// Play resumes at this list's current index, or at index 0 without a list; the
					// service is given this list each time.
					int currentTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev27966.app211336.extra.TRACK_INDEX", currentTrackIndex);
					intent.putExtra("com.mivorio.dev27966.app211336.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				// Tell the audio service to pause
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				// Tell the audio service to stop
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Tell the audio service to go to the previous track
				if (isCurrentPlaylistPlaying()) {
					// Previous and next go to the service only when it holds this list. Otherwise
					// they move the selection within this list without playing anything.
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				} else {
					// This list isn't playing, navigate on the selected playlist.
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				// Tell the audio service to go to the next track
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				} else {
					// This list isn't playing, navigate on the selected playlist.
					if (playlist != null) {
						playlist.next(Playlist.AdvanceType.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
				if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// step.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Refreshes the seek bar and current time every second while playing.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Stops rescheduling once playback stops or onStop clears the seek bar. A -1 position
			// is passed to the bar while the label shows 0:00.
			if (audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(seekPos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void setTotalTime(String time)
	{
		// Views are looked up lazily and cached; a missing view makes the call do nothing.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/*************************************************
	 *
	 *           Context Menu Handlers
	 *
	 */

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		// The group ids here must match the switch in onContextItemSelected, and the item id
		// carries the playlist index back. An invalid index adds nothing; a null item gets the
		// generic header and no track info entry.
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled) {
					// Ringtone is offered only on devices reporting a phone.
					if (hasTelephony()) {
						menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationEnabled) {
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareContextEnabled) {
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		String type;
		// Maps the three RingtoneManager types to display names for toasts.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				type = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				type = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				type = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return type;
	}

	void showTrackInfo(final AudioItem item, final TrackInfo info)
	{
		// The task and pending item are cleared right away, so a later cancel or recreation does
		// not restart this fetch. The dialog work is posted through the handler to run on the main
		// thread.
		currentTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// TrackInfo.empty() is compared by reference. For real info, the title gets
					// the stream title after a blank line, and the status block lists online
					// state, listeners, peak, maximum and bitrate, one per line. Example: title
					// Radio with stream title News gives Radio, two line breaks, then News.
					if (info != null && info != TrackInfo.empty()) {
						String newLine = System.getProperty("line.separator");
						if (info.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + info.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = (info.onlineStatus != 0)
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline);
						trackInfoShoutcast += newLine + getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners);
						trackInfoShoutcast += newLine + getString(R.string.metadata_peak_listeners, info.peakListeners);
						trackInfoShoutcast += newLine + getString(R.string.metadata_max_listeners, info.maxListeners);
						trackInfoShoutcast += newLine + getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blank on every path through this method, so
					// onPrepareDialog hides their sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// Scrolls back to the top for each new set of info.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	private void showToast(String message)
	{
		if (message != null) {
			if (message.length() > 0) {
				// One Toast is reused, so a new message replaces the text of the one on screen
				// instead of queueing another.
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share one listener, which tells them apart by the button id it receives.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs on each showDialog, so track info is refilled and a new fetch started every time
		// these dialogs appear, including after recreation.
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Each section's heading, divider and text show only when its text is non-empty.
			// Example: an empty trackInfoYear hides all three year views.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Posted so that the saved offset is applied after the new text is laid
						// out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Live streams fetch their status with StreamStatusTask, unless the URL equals
			// lastBadHtml. Assets read metadata from the app's assets, and other tracks use
			// StreamInfoTask. Each task gets a callback holding this activity and the track.
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				if (trackItem.trackType.isLiveStream()) {
					String url = trackItem.uri;
					if (isNewBadHtml(url)) {
						pendingTrackItem = trackItem;
						Audio20338_GetTrackInfo callback = new Audio20338_GetTrackInfo(this, trackItem);
						StreamStatusTask statusTask = new StreamStatusTask(callback);
						currentTask = statusTask;
						statusTask.execute(new String[]{url});
					} else {
						showTrackInfo(trackItem, TrackInfo.empty());
					}
				} else {
					// Read the local track's metadata
					pendingTrackItem = trackItem;
					Audio20338_GetLocalTrackInfo callback
							= new Audio20338_GetLocalTrackInfo(this, trackItem);
					if (trackItem.isAsset()) {
						MetadataLoader loader = new MetadataLoader(callback);
						currentTask = loader;
						try {
							String url = trackItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The asset path joins the playlist folder and the URI. Example:
							// folder sounds and URI a.mp3 give sounds/a.mp3, while a null or empty
							// folder uses the URI alone.
							String path = (folder != null && !"".equals(folder))
									? folder + "/" + url
									: url;

							loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(trackItem, TrackInfo.empty());
									}
								});
							}

						}
					} else {
						StreamInfoTask task = new StreamInfoTask(callback);
						currentTask = task;
						task.execute(new String[]{trackItem.uri});
					}
				}
			} else if (handler != null) {
				// With no pending item, the progress dialog is removed; the removal is posted, so
				// it happens after preparation returns.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	private boolean isNewBadHtml(String url)
	{
			// A null URL counts as not new, so such a stream shows empty info.
			return url != null && !url.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialogs are created once per id and reused until removeDialog. trackInfoView is kept so
		// that onPrepareDialog can fill it.
		Dialog dialog = null;
		if (id == DIALOG_TRACK_INFO) {
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,
								                    int which)
								{
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			// Cancelling the progress dialog cancels the fetch and forgets the pending track; with
			// no task running, it does nothing more.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancel the download task
					if (currentTask != null) {
						currentTask.cancel(true);
						currentTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	private void applyTheme(int contrastColor)
	{
		// -1 takes the text color of the toolbar theme when that attribute resolves; if it does
		// not resolve, the previous normalColor is kept. The accent is an inactive variant of it,
		// used for the shuffle and repeat icons in their idle state.
		if (contrastColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			normalColor = contrastColor;
		}
		accentColor = normalColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), normalColor);
		}
		// Tint the player controls.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(normalColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(normalColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(normalColor);
		}
	} // End method applyTheme()

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			// OFF shows the repeat icon in the accent tint and ONE_TRACK shows the repeat-one icon
			// in the normal tint. ALL_TRACKS ends in the normal tint, because the second
			// setColorFilter call replaces the first.
			switch (repeatMode) {
				case OFF: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				} // End case OFF
				case ONE_TRACK: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				} // End case ONE_TRACK
				case ALL_TRACKS: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				} // End case ALL_TRACKS
				default: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				} // End default case
			} // End switch (repeatMode)
		} // End if (imageView != null)
	} // End method updateRepeatIndicator()

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			// SHUFFLE keeps the current drawable and only switches to the normal tint; SEQUENTIAL
			// and any other mode reset the icon with the accent tint.
			switch (shuffleMode) {
				case SEQUENTIAL: {
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				} // End case SEQUENTIAL
				case SHUFFLE: {
					imageButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				} // End case SHUFFLE
				default: {
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				} // End default case
			} // End switch (shuffleMode)
		} // End if (imageButton != null)
	} // End method updateShuffleIndicator()

	private void updatePlayPauseButtons(boolean on)
	{
			// on is forced false unless the service holds this list, so the pause button shows
			// only for this screen's playback. When both buttons exist, exactly one of them is
			// visible.
			on = on && isCurrentPlaylistPlaying();
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			} 
			if (playButton != null) {
				if (on) {
					playButton.setVisibility(View.GONE);
				} else {
					playButton.setVisibility(View.VISIBLE);
				}
			} 
		if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				if (on) {
					pauseButton.setVisibility(View.VISIBLE);
				} else {
					pauseButton.setVisibility(View.GONE);
				}
			}
	}

	private String buildTrackText(AudioItem item)
	{
		// Builds the title followed by album, artist and year in parentheses joined by commas,
		// then the URI for web links; without a title, the URI alone. Example: title Song, no
		// album, artist Ann and year 1999 give Song (Ann, 1999). The result is always wrapped in
		// listening_to.
		String trackText = "", title = "", album = "", artist = "", year = "", url = "";
		boolean hasTitle = false, hasAlbum = false, hasArtist = false, hasYear = false, hasUrl = false;
		if (item != null) {
			title = item.title;
			hasTitle = title != null && title.length() > 0;
			if (hasTitle) {
				trackText = title;
				album = item.album;
				artist = item.artist;
				year = item.year;
				hasAlbum = album != null && album.length() > 0;
				hasArtist = artist != null && artist.length() > 0;
				hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					trackText = title + " (";
					if (hasAlbum) {
						trackText += album;
						if (hasArtist) {
							trackText += ", " + artist;
						}
						if (hasYear) {
							trackText += ", " + year;
						}
					} else if (hasArtist) {
						trackText += artist;
						if (hasYear) {
							trackText += ", " + year;
						}
					} else if (hasYear) {
						trackText += year;
					}
					trackText += ")";
				}
				hasUrl = item.isWebLink();
				if (hasUrl) {
					url = item.uri;
					if (trackText.length() > 0) {
						trackText += " ";
					}
					trackText += url;
				}
			} else {
				url = item.uri;
				hasUrl = url != null && url.length() > 0;
				if (hasUrl) {
					url = item.uri;
					trackText = url;
				}
			} // End if (hasTitle)
		} // End if (item != null)
		return getString(R.string.listening_to, trackText);
	} // End method buildTrackText()

}
