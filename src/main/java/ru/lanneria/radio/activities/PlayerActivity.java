/*
 * Runs a full-screen radio player: a pager of station pages for the playing category, transport
 * and toolbar buttons, song text and colors taken from the selected station. When the player
 * service connects, a MediaControllerCompat is built from its session token, and its callbacks
 * push playback state and metadata into the screen. Metadata carries the station and category ids,
 * and a new category id restarts a cursor loader whose rows fill StationAdapter and put the pager
 * on the playing station. Swiping pauses playback and then plays the new station after a short
 * delay. currentStation, currentStationId and currentCategoryId are shared by the metadata, loader
 * and page-selection paths.
 */
package ru.lanneria.radio.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.synonex.alarmtimer.AlarmTimerController;
import com.synonex.equalizer.EQController;

import java.util.List;

import ru.lanneria.radio.R;
import ru.lanneria.radio.RadioPlusController;
import ru.lanneria.radio.data.RadioDataContract;
import ru.lanneria.radio.fragments.PlayerRadioPlusOverlayFragment;
import ru.lanneria.radio.fragments.PlayingStationFragment;
import ru.lanneria.radio.models.Station;
import ru.lanneria.radio.player.service.PlayerService;
import ru.lanneria.radio.utility.ColorScheme;
import ru.lanneria.radio.utility.ColorUtility;
import ru.lanneria.radio.utility.StringUtility;

public class PlayerActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks<Cursor>,
        ViewPager.OnPageChangeListener,
        PlayingStationFragment.Listener,
        PlayerRadioPlusOverlayFragment.PurchaseUIListener,
        RadioPlusController.PurchaseListener,
        View.OnClickListener,
        BaseActivity.PlayerServiceConnectListener
{
    private static final int kNumberOfRunsToShowPlayer = 4;

    /**
     * Id of the single loader; onCreateLoader builds a loader only for this id and returns null
     * for any other.
     */
    private static final int CATEGORY_LOADER_ID = 0x02;

    private ViewPager pager;
    /**
     * Null until the first load finds the playing station among its rows; several methods return
     * early or skip work while it is null.
     */
    private StationAdapter adapter;
    private Station currentStation;
    /**
     * Set from metadata as well as from station changes, so it can point at a different station
     * than currentStation until the next load or page selection; onColorSchemeChanged and
     * onLoadFinished match against this id.
     */
    private long currentStationId;
    /**
     * Kept only in this activity: the like button flips it, and updateSongInfo clears it when the
     * shown song text changes.
     */
    private Boolean isCurrentTrackLiked = false;
    /**
     * Starts at 0; onMetadataChanged restarts the loader only when metadata reports a different
     * id.
     */
    private int currentCategoryId;

    private PlayerRadioPlusOverlayFragment purchaseOverlayFragment;

    /**
     * Created during construction on the main thread, so the delayed runnable runs there and may
     * touch views.
     */
    private final Handler startPlayingDelayedHandler = new Handler();
    /**
     * Plays whatever currentStation is when it runs, not when it was posted.
     */
    private final Runnable delayedPlayingCallback = initDelayedPlayingRunnable();

    private View background;

    private TextView titleView;
    private TextView songTitle;
    private TextView artist;

    private ProgressBar progressBar;

    private ImageButton pauseButton;
    private ImageButton playButton;
    private ImageButton previousButton;
    private ImageButton nextButton;

    private ImageButton backButton;
    private ImageButton shareButton;
    private ImageButton favoriteButton;
    private ImageButton eqButton;
    private ImageButton wakeupButton;

    private ImageButton likeButton;
    private ImageButton playlistButton;

    /**
     * Null before the service connects, after it disconnects, or when building the controller
     * threw; every use checks for null.
     */
    private MediaControllerCompat mediaController;
    private MediaControllerCompat.Callback mediaControllerCallback;


    /**
     * Opens the player without extras; the station to show comes from the service's metadata.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, PlayerActivity.class);
        context.startActivity(starter);
    }

    public static void startIfNeeded(Context context) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        pager = (ViewPager) findViewById(R.id.pager);
        pager.addOnPageChangeListener(this);

        background = findViewById(R.id.background_view);

        songTitle = (TextView) findViewById(R.id.song_title);
        songTitle.setOnClickListener(this);

        artist = (TextView) findViewById(R.id.artist);
        artist.setOnClickListener(this);

        pauseButton = (ImageButton) findViewById(R.id.pause_button);
        pauseButton.setOnClickListener(this);
        playButton = (ImageButton) findViewById(R.id.play_button);
        playButton.setOnClickListener(this);
        previousButton = (ImageButton) findViewById(R.id.prev_button);
        previousButton.setOnClickListener(this);
        nextButton = (ImageButton) findViewById(R.id.next_button);
        nextButton.setOnClickListener(this);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.setOnClickListener(this);

        backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(this);

        shareButton = (ImageButton) findViewById(R.id.share_button);
        shareButton.setOnClickListener(this);

        favoriteButton = (ImageButton) findViewById(R.id.favorite_button);
        favoriteButton.setOnClickListener(this);

        eqButton = (ImageButton) findViewById(R.id.eq_button);
        eqButton.setOnClickListener(this);

        wakeupButton = (ImageButton) findViewById(R.id.wakeup_button);
        wakeupButton.setOnClickListener(this);

        likeButton = (ImageButton) findViewById(R.id.like_button);
        likeButton.setOnClickListener(this);

        playlistButton = (ImageButton) findViewById(R.id.playlist_button);
        playlistButton.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.title_view);
        titleView.setText(getString(R.string.app_name));

        // Paired with removeListener in onDestroy so the singleton does not keep this activity
        // after it is destroyed.
        RadioPlusController.getInstance().addListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        pager.setAdapter(adapter);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        Log.d("PAGER", "state:" + state);
    }

    @Override
    public void onPageSelected(int position) {
        if (adapter != null) {
            Station selectedStation = adapter.getStation(position);
            if (currentStation.aid != selectedStation.aid) {
                currentStation = selectedStation;
                onStationChanged(selectedStation);
                // The old song text belongs to the previous station, so it is cleared before the
                // new metadata arrives.
                updateSongInfo(null, null);
                if (mediaController != null) {
                    mediaController.getTransportControls().pause();
                }
                // Removing any pending start before posting again debounces swipes: crossing three
                // pages within 400 ms plays only the last one.
                cancelScheduledPlayingForCurrentStation();
                schedulePlayingForCurrentStation();
            }
        }
        // Runs on every selection; it returns at once while adapter is null.
        updateNextAndPrevButtons();
    }

    private void cancelScheduledPlayingForCurrentStation() {
        startPlayingDelayedHandler.removeCallbacks(delayedPlayingCallback);
    }

    private void schedulePlayingForCurrentStation() {
        startPlayingDelayedHandler.postDelayed(delayedPlayingCallback, 400);
    }

    /**
     * First page dims previous; otherwise the last page dims next. With a single page only
     * previous is dimmed, since that page is both first and last. Dimmed buttons still work;
     * ViewPager clamps the target to the page range.
     */
    private void updateNextAndPrevButtons() {

        if (adapter == null) {
            return;
        }

        previousButton.setAlpha(1.0f);
        nextButton.setAlpha(1.0f);

        if (pager.getCurrentItem() == 0) {
            previousButton.setAlpha(0.6f);
        }
        else if (pager.getCurrentItem() == adapter.getCount() - 1) {
            nextButton.setAlpha(0.6f);
        }
    }

    /**
     * Null or empty text hides the view with INVISIBLE, which keeps its layout space; non-empty
     * text is passed through StringUtility.capitalize.
     */
    private void updateSongInfo(String title, String artistName) {
        // Read before the views change so the like state can be kept or cleared by comparing the
        // text before and after.
        String oldSong = songTitle.getText() + "\n" + artist.getText();
        if (!TextUtils.isEmpty(title)) {
            songTitle.setText(StringUtility.capitalize(title));
            songTitle.setVisibility(View.VISIBLE);
        }
        else {
            songTitle.setText(null);
            songTitle.setVisibility(View.INVISIBLE);
        }

        if (!TextUtils.isEmpty(artistName)) {
            artist.setText(StringUtility.capitalize(artistName));
            artist.setVisibility(View.VISIBLE);
        }
        else {
            artist.setText(null);
            artist.setVisibility(View.INVISIBLE);
        }

        // The like belongs to the song: new metadata of the same song (its cover) keeps it.
        if (!oldSong.equals(songTitle.getText() + "\n" + artist.getText())) {
            isCurrentTrackLiked = false;
        }
        updateLikeButton();
    }

    private void updateLikeButton() {
        if (isCurrentTrackLiked) {
            likeButton.setImageResource(R.drawable.ic_music_track_like_enabled);
        }
        else {
            likeButton.setImageResource(R.drawable.ic_music_track_like_default);
        }
    }
    
    /**
     * Null metadata changes nothing. The station id is taken on every call, while the loader is
     * restarted only when the category changes.
     */
    void onMetadataChanged(MediaMetadataCompat metadata) {
        if (metadata != null) {
            updateSongInfo(
                    metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE),
                    metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
            );

            // MediaMetadataCompat.getLong returns 0 when the key is absent.
            currentStationId = metadata.getLong(PlayerService.METADATA_KEY_STATION_ID);
            int categoryId = (int)metadata.getLong(PlayerService.METADATA_KEY_CATEGORY_ID);
            if (categoryId != currentCategoryId) {
                currentCategoryId = categoryId;
                // initLoader alone would reuse the loader already registered under this id and
                // hand back the old category's rows, so it is destroyed first to force a new
                // query.
                LoaderManager.getInstance(PlayerActivity.this).destroyLoader(CATEGORY_LOADER_ID);
                LoaderManager.getInstance(PlayerActivity.this).initLoader(CATEGORY_LOADER_ID, Bundle.EMPTY, this);
            }

        }
    }

    /**
     * Buffering and connecting show only the spinner, playing shows only pause, and every other
     * state shows only play. A null state leaves the buttons as they are, but the wake-up icon is
     * refreshed on every call.
     */
    void onPlaybackStateChanged(PlaybackStateCompat state) {
        if (state != null) {
            switch (state.getState()) {
                case PlaybackStateCompat.STATE_BUFFERING:
                case PlaybackStateCompat.STATE_CONNECTING:
                    pauseButton.setVisibility(View.INVISIBLE);
                    playButton.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                case PlaybackStateCompat.STATE_PLAYING:
                    progressBar.setVisibility(View.INVISIBLE);
                    pauseButton.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.INVISIBLE);
                    break;
                default:
                    progressBar.setVisibility(View.INVISIBLE);
                    playButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.INVISIBLE);
                    break;
            }
        }

        updateWakeUpButton();
    }

    @Override
    public void onPlayerServiceConnected(PlayerService playerService) {
        super.onPlayerServiceConnected(playerService);

        // A new callback is made on each connection and removed again in
        // onPlayerServiceDisconnected.
        mediaControllerCallback = new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                PlayerActivity.this.onPlaybackStateChanged(state);
            }

            @Override
            public void onMetadataChanged(MediaMetadataCompat metadata) {
                PlayerActivity.this.onMetadataChanged(metadata);
            }
        };

        try {
            mediaController = new MediaControllerCompat(this, playerService.getMediaSessionToken());
            mediaController.registerCallback(mediaControllerCallback);
            // The session's current state and metadata are fed through the callback right away, so
            // the screen matches the session without waiting for the next change.
            mediaControllerCallback.onPlaybackStateChanged(mediaController.getPlaybackState());
            mediaControllerCallback.onMetadataChanged(mediaController.getMetadata());

        } catch (Exception e) {
            // On any exception the controller is dropped, so the play, pause and swipe actions
            // that need it do nothing.
            mediaController = null;
        }
    }

    @Override
    protected void onPlayerServiceDisconnected(PlayerService playerService) {
        super.onPlayerServiceDisconnected(playerService);
        if (mediaController != null) {
            // Unregistering stops the controller from calling into this activity once the service
            // is gone.
            mediaController.unregisterCallback(mediaControllerCallback);
            mediaController = null;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded, whatever its request code, to RadioPlusController.
        RadioPlusController.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.prev_button:
                pager.setCurrentItem(pager.getCurrentItem() - 1);
                break;

            case R.id.next_button:
                pager.setCurrentItem(pager.getCurrentItem() + 1);
                break;

            case R.id.pause_button:
            case R.id.progress_bar:
            if (mediaController != null) {
                mediaController.getTransportControls().pause();
            }
            break;

            case R.id.play_button:
            if (mediaController != null) {
                mediaController.getTransportControls().play();
            }
            break;

            case R.id.back_button:
                finish();
                break;

            case R.id.share_button:
            {
                if (currentStation == null) {
                    return;
                }

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // Picks the song-and-station text when artist or title is shown, and the
                // station-only text otherwise.
                String songInfo = getCurrentSongDisplayText();
                if (!TextUtils.isEmpty(songInfo)) {
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.sharing_text_song_and_station, songInfo, currentStation.title));
                }
                else {
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.sharing_text_station_only, currentStation.title));
                }
                shareIntent.setType("text/plain");
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)));
            }
            break;

            // The icon is not redrawn here; updateFavoriteButton runs only from onStationChanged,
            // for example when the next load rebuilds currentStation.
            case R.id.favorite_button:
                if (currentStation != null) {
                    if (currentStation.isFavorite) {
                        getRadioAPIClient().removeFavoriteStation(currentStation);
                    }
                    else {
                        getRadioAPIClient().addFavoriteStation(currentStation);
                    }
                }
                break;

            case R.id.eq_button:
                startActivity(new Intent(this, EQActivity.class));
                break;

            case R.id.like_button:
            case R.id.playlist_button:
            {
                // The playlist button shares this block but returns before updateLikeButton, so
                // only the like button changes that icon.
                if (v.getId() == R.id.playlist_button) {
                    if (currentStation != null) {
                        PlayedSongsActivity.start(this, currentStation.aid, currentStation.title);
                    }
                    return;
                }

                // A like needs both title and artist, because the API calls below take both.
                if (TextUtils.isEmpty(songTitle.getText()) ||
                    TextUtils.isEmpty(artist.getText())) {
                    return;
                }

                // The local flag flips at once, whatever the API call below does.
                if (isCurrentTrackLiked == false) {
                    isCurrentTrackLiked = true;
                    getRadioAPIClient().addLikedTrack(artist.getText().toString(), songTitle.getText().toString());
                }
                else {
                    isCurrentTrackLiked = false;
                    getRadioAPIClient().removeLikedTrack(artist.getText().toString(), songTitle.getText().toString());
                }
            }
            updateLikeButton();
            break;

            case R.id.wakeup_button: {
                startActivity(new Intent(this, WakeUpAndSleepTimerActivity.class));
            }
            break;

            case R.id.song_title:
            case R.id.artist: {
                // The copied text has the same form as the shared text, for example "Artist -
                // Title".
                String textForCopy = getCurrentSongDisplayText();
                if (TextUtils.isEmpty(textForCopy)) {
                    return;
                }

                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Песня", textForCopy);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(this, "Название песни скопировано", Toast.LENGTH_SHORT).show();
            } break;

        }

    }

    @Override
    public void onColorSchemeChanged(Station station, ColorScheme colorScheme) {
        if (station.aid == currentStationId) {
            setColorScheme(colorScheme);
        }
    }

    /**
     * Scans the fragments the manager holds now; returns null when the pager has not created that
     * page yet or has already destroyed it.
     */
    private PlayingStationFragment getFragmentForStation(Station station) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof PlayingStationFragment) {
                PlayingStationFragment f = (PlayingStationFragment)fragment;
                if (f.getStation().aid == station.aid) {
                    return f;
                }
            }
        }
        return null;
    }

    private Runnable initDelayedPlayingRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                playStation(currentStation, currentCategoryId);
            }
        };
    }

    /**
     * Colors are set here only when the page fragment already exists; otherwise they arrive later
     * through onColorSchemeChanged.
     */
    private void onStationChanged(Station station) {
        currentStation = station;
        currentStationId = currentStation.aid;
        titleView.setText(currentStation.title);

        updateFavoriteButton();

        PlayingStationFragment fragment = getFragmentForStation(currentStation);
        if (fragment != null) {
            setColorScheme(fragment.getColorScheme());
        }
    }

    /**
     * Artist "A" and title "T" give "A - T"; only a title gives "T"; with neither shown the result
     * is "".
     */
    private String getCurrentSongDisplayText() {
        String result = "";
        if (!TextUtils.isEmpty(artist.getText())) {
            result += artist.getText();
        }

        if (!TextUtils.isEmpty(songTitle.getText())) {
            if (!TextUtils.isEmpty(result)) {
                result += " - ";
            }
            result += songTitle.getText();
        }
        return result;
    }

    /**
     * The primary color goes to every control, the title and the song name, the secondary color
     * goes to the artist, and the background color is animated in.
     */
    private void setColorScheme(ColorScheme scheme) {
        int primaryColor = scheme.getPrimaryColor();

        backButton.setColorFilter(primaryColor);
        favoriteButton.setColorFilter(primaryColor);

        eqButton.setColorFilter(primaryColor);

        wakeupButton.setColorFilter(primaryColor);
        shareButton.setColorFilter(primaryColor);
        titleView.setTextColor(primaryColor);

        likeButton.setColorFilter(primaryColor);
        playlistButton.setColorFilter(primaryColor);

        songTitle.setTextColor(scheme.getPrimaryColor());
        artist.setTextColor(scheme.getSecondaryColor());

        Drawable drawable = progressBar.getIndeterminateDrawable();
        // MULTIPLY tints the spinner's drawable instead of replacing its pixels.
        drawable.setColorFilter(primaryColor, PorterDuff.Mode.MULTIPLY);

        pauseButton.setColorFilter(primaryColor);
        playButton.setColorFilter(primaryColor);
        previousButton.setColorFilter(primaryColor);
        nextButton.setColorFilter(primaryColor);

        ColorUtility.setActivityBackgroundColorAnimated(PlayerActivity.this, background, scheme.getBackgroundColor(), true, true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == CATEGORY_LOADER_ID) {
            Uri uri = RadioDataContract.Station.getStationsByCategoryUri(currentCategoryId);
            return new CursorLoader(this,
                    uri,
                    null,
                    null,
                    null,
                    null);
        }

        return null;
    }

    /**
     * Cursor row positions equal pager page positions. If the playing station's _id is not in the
     * result, the pager keeps its pages and position, and the adapter takes the new cursor, since
     * the loader closes the old one.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        Integer currentStationPosition = null;
        // Stops at the first row whose _id matches. For example, with rows of ids 5, 9 and 12 and
        // currentStationId 9, the position is 1 and the pager shows page 1.
        if (data.moveToFirst()) {
            do  {
                long aid = data.getLong(data.getColumnIndex("_id"));
                if (currentStationId == aid) {
                    currentStationPosition = data.getPosition();
                    // Rebuilt from the row so fields such as isFavorite reflect the newly loaded
                    // data.
                    currentStation = new Station(data);
                    onStationChanged(currentStation);
                    break;
                }
            } while (data.moveToNext());
        } // if (data.moveToFirst())

        if (currentStationPosition != null) {
            StationAdapter stationAdapter = this.adapter;
            if (stationAdapter == null) {
                stationAdapter = new StationAdapter(getSupportFragmentManager());
                this.adapter = stationAdapter;
                pager.setAdapter(adapter);
            }

            stationAdapter.changeCursor(data);
            // Set again after changeCursor so the pager rebuilds its pages from the new rows.
            pager.setAdapter(adapter);
            // currentStation already holds this row's station, so the onPageSelected this may
            // trigger finds equal aids and neither pauses nor reschedules playback.
            pager.setCurrentItem(currentStationPosition);
            updateNextAndPrevButtons();
        } // if (currentStationPosition != null)
        else if (adapter != null) {
            adapter.changeCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d("PLAYER", "onLoaderReset");
        // The loader closes its cursor, so the pages let it go until the next load finishes.
        if (adapter != null) {
            adapter.changeCursor(null);
        }
    }

    @Override
    public void onPurchaseClicked() {
        RadioPlusController.getInstance().makePurchase(this);
    }

    @Override
    public void onRestorePurchasesClicked() {
        RadioPlusController.getInstance().restorePurchases();
        Toast.makeText(PlayerActivity.this, getString(R.string.restoring_purchase), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateEQButton();
        updateWakeUpButton();
        updateNextAndPrevButtons();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RadioPlusController.getInstance().removeListener(this);
    }

    @Override
    public void onPurchased() {
        removePurchaseOverlay(true);
    }

    private void removePurchaseOverlay(boolean animated) {
        // Does nothing while no overlay fragment is held.
        if (purchaseOverlayFragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (animated) {
                transaction.setCustomAnimations(R.anim.exit, R.anim.pop_exit);
            }
            transaction.remove(purchaseOverlayFragment);
            transaction.commit();
        }
    }

    /**
     * Needs a non-null currentStation; it is called only from onStationChanged, right after that
     * field is set.
     */
    private void updateFavoriteButton() {

        if (currentStation.isFavorite) {
            favoriteButton.setImageResource(R.drawable.ic_nav_bar_favorite_selected);
        }
        else {
            favoriteButton.setImageResource(R.drawable.ic_nav_bar_favorite_default);
        }
    }

    private void updateEQButton() {
        if (EQController.Companion.getInstance().isEnabled()) {
            eqButton.setImageResource(R.drawable.ic_nav_bar_eq_active);
        }
        else {
            eqButton.setImageResource(R.drawable.ic_nav_bar_eq_default);
        }
    }

    private void updateWakeUpButton() {
        AlarmTimerController alarmController = AlarmTimerController.Companion.getInstance();
        // The icon shows active when either a wake-up alarm or a sleep timer is enabled.
        boolean hasAlarmTimer = alarmController.isWakeUpAlarmEnabled() ||
                                alarmController.isSleepTimerEnabled();
        if (hasAlarmTimer) {
            wakeupButton.setImageResource(R.drawable.ic_nav_bar_wakeup_active);
        }
        else {
            wakeupButton.setImageResource(R.drawable.ic_nav_bar_wakeup_default);
        }
    }

    /**
     * One page per cursor row, with fragments built lazily by the pager.
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only the visible page, while its neighbours
     * stay started.
     */
    private static class StationAdapter extends FragmentStatePagerAdapter {

        private Cursor cursor;

        public StationAdapter(FragmentManager fm) {
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        /**
         * Moves the shared cursor, so the position must be in the range 0 to getCount() - 1;
         * Station reads its fields from that row.
         */
        public Station getStation(int position) {
            cursor.moveToPosition(position);
            return new Station(cursor);
        }

        @Override
        public int getCount() {
            // A missing cursor counts as an empty pager.
            if (cursor == null) {
                return 0;
            }
            return cursor.getCount();
        }

        @Override
        public Fragment getItem(int position) {
            Station station = getStation(position);
            return PlayingStationFragment.instantiate(station);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            cursor.moveToPosition(position);
            // Reads the "title" column of the row at the given position.
            return cursor.getString(cursor.getColumnIndex("title"));
        }

        public void changeCursor(Cursor newCursor) {
            // Handing over the same cursor is a no-op, so the cursor in use is not closed.
            if (cursor == newCursor) {
                return;
            }

            if (this.cursor != null) {
                this.cursor.close();
            }

            this.cursor = newCursor;

            // Makes the pager ask again for the page count and the pages.
            notifyDataSetChanged();
        }
    }
}
