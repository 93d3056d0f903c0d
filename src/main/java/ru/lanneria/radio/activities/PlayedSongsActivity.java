/*
 * Shows the songs recently played on one radio station, whose id and title arrive as intent
 * extras. onCreate asks the API client for played songs, and the listener replaces or extends the
 * shared playedSongs list that ListAdapter reads directly. It then queues the new tracks' artist
 * and title pairs for CoverLoader. Each cover callback stores the link on every matching track,
 * refreshes those rows and asks the loader for the next queued item. Like-checkbox taps go from
 * the row's ViewHolder back to the activity, which updates the track's liked flag and calls the
 * API client.
 */
package ru.lanneria.radio.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import ru.lanneria.radio.R;
import ru.lanneria.radio.models.MusicTrack;
import ru.lanneria.radio.network.apiclient.RadioAPIClient;
import ru.lanneria.radio.newarch.util.CoverLoader;
import ru.lanneria.radio.newarch.util.MusicTrackIdentity;
import ru.lanneria.radio.utility.PicassoScrollListener;
import ru.lanneria.radio.utility.StringUtility;

public class PlayedSongsActivity extends BaseActivity implements View.OnClickListener {

  private static final String STATION_ID_EXTRA = "STATION_ID_EXTRA";
  private static final String STATION_TITLE_EXTRA = "STATION_TITLE_EXTRA";
  /**
   * The adapter is given this same list in onCreate, so changes made here appear in the rows once
   * a notify call runs.
   */
  private final List<MusicTrack> playedSongs = new ArrayList<>();
  private ProgressBar progressBar;
  private RecyclerView recyclerView;
  private ListAdapter adapter;
  private LinearLayoutManager layoutManager;
  /**
   * Built during field initialization, before onCreate, and its callbacks run the lambda from
   * onCoverLoaded.
   */
  private final CoverLoader coverLoader = new CoverLoader(160,
                                                          onCoverLoaded());
  /**
   * The cover callback reads this field each time it runs, so it always moves on through whichever
   * queue was assigned last.
   */
  private ListIterator<MusicTrackIdentity> coverQueueIterator;

  /**
   * Packs the station id and title into extras; onCreate reads the id back with -1 as the default.
   */
  public static void start(Context context, long id, String stationTitle) {
    Intent starter = new Intent(context, PlayedSongsActivity.class);
    starter.putExtra(STATION_ID_EXTRA, id);
    starter.putExtra(STATION_TITLE_EXTRA, stationTitle);
    context.startActivity(starter);
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.back_button) {
      finish();
    }
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_played_songs);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    progressBar = findViewById(R.id.progressBar);
    recyclerView = findViewById(R.id.recycler);
    recyclerView.addOnScrollListener(new PicassoScrollListener(this));
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    adapter = new ListAdapter(this, getLayoutInflater(), playedSongs, onClickListener);
    recyclerView.setAdapter(adapter);
    ImageButton backwardButton = findViewById(R.id.back_button);
    backwardButton.setOnClickListener(this);
    String stationTitle = getIntent().getStringExtra(STATION_TITLE_EXTRA);
    // A value of -1 means no id was passed, so no request is made and the progress bar stays
    // hidden over an empty list.
    long stationId = getIntent().getLongExtra(STATION_ID_EXTRA, -1L);
    if (!TextUtils.isEmpty(stationTitle)) {
      TextView textView = findViewById(R.id.title_view);
      textView.setText(stationTitle);
    }
    if (stationId != -1) {
      // The progress bar stays visible until the listener receives a result and hides it.
      getRadioAPIClient().getPlayedSongs(stationId, 0, 60, playedSongsListener);
      progressBar.setVisibility(View.VISIBLE);
    }
  }

  private final RadioAPIClient.PlayedSongsListener playedSongsListener =
      new RadioAPIClient.PlayedSongsListener() {
        @Override
        public void onPlayedSongsReceived(List<MusicTrack> playedSongs, int offset) {
          // An offset of 0 replaces the whole list; any other offset appends the received tracks
          // after the existing ones.
          if (offset == 0) {
            PlayedSongsActivity.this.playedSongs.clear();
          }
          PlayedSongsActivity.this.playedSongs.addAll(playedSongs);
          // Queue cover lookups for the newly received tracks only
          List<MusicTrackIdentity> songQueue = new ArrayList<>();
          ListIterator<MusicTrack> iterator = playedSongs.listIterator();
          while (iterator.hasNext()) {
            MusicTrack track = iterator.next();
            songQueue.add(new MusicTrackIdentity(track.artist, track.title));
          }
          // Only this page's tracks are queued, so covers already found for earlier entries are
          // not requested again.
          coverQueueIterator = songQueue.listIterator();
          coverLoader.loadNextCover(coverQueueIterator);
          // UI changes are posted to the main thread because this listener also touches views and
          // may be called from another thread.
          runOnUiThread(() -> {
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
          });
        }
      };

  /**
   * Captures no values of its own; the lambda reads playedSongs, adapter and coverQueueIterator
   * whenever the loader calls it.
   */
  private Function2<MusicTrackIdentity, String, Unit> onCoverLoaded() {
    return (id, imageLink) -> {
      // A null or empty link changes no track, but the queue still advances below.
      if (!TextUtils.isEmpty(imageLink)) {
        ListIterator<MusicTrack> iterator = playedSongs.listIterator();
        // The scan does not stop at the first match, so a song played twice gets the cover on both
        // rows.
        while (iterator.hasNext()) {
          // The index is read before next() so it belongs to the track that next() returns.
          int position = iterator.nextIndex();
          MusicTrack track = iterator.next();
          if (TextUtils.equals(id.getArtist(), track.artist) &&
              TextUtils.equals(id.getTitle(), track.title)) {
            track.coverLink = imageLink;
            // Each posted runnable keeps its own position, so every matching row is refreshed.
            runOnUiThread(() -> adapter.notifyItemChanged(position));
          }
        }
      }
      // Continue with the next cover in the queue
      coverLoader.loadNextCover(coverQueueIterator);
      return null;
    };
  }

  /**
   * Positions index playedSongs directly, so they are valid only for the list contents the rows
   * were bound from.
   */
  private final ListAdapter.ViewHolder.Listener onClickListener =
      new ListAdapter.ViewHolder.Listener() {
        // Row taps are received but do nothing.
        @Override
        public void onItemClicked(int position) {
        }

        @Override
        public void onLikeClicked(int position) {
          MusicTrack track = playedSongs.get(position);
          // The flag is set locally before the API call, so a rebind of this row keeps the
          // checkbox ticked.
          track.isLiked = true;
          getRadioAPIClient().addLikedTrack(track);
        }

        @Override
        public void onDislikeClicked(int position) {
          MusicTrack track = playedSongs.get(position);
          track.isLiked = false;
          getRadioAPIClient().removeLikedTrack(track);
        }
      };

  /**
   * Binds MusicTrack entries to rows and forwards row and checkbox clicks to the listener passed
   * in.
   */
  private static class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {

    private final List<MusicTrack> playedSongs;
    private final LayoutInflater inflater;
    private final ViewHolder.Listener listener;
    /**
     * Covers are resized to this square size, and onlyScaleDown keeps smaller images from being
     * enlarged.
     */
    private final int imageSize = 80;
    private final Picasso picasso;
    private final CropCircleTransformation cropCircleTransformation =
        new CropCircleTransformation();
    /**
     * Uses the default pattern and locale for the play time.
     */
    private final SimpleDateFormat formatter = new SimpleDateFormat();
    private final Context context;

    public ListAdapter(
        Context context,
        LayoutInflater inflater,
        List<MusicTrack> playedSongs,
        ViewHolder.Listener listener) {
      this.context = context;
      this.inflater = inflater;
      this.playedSongs = playedSongs;
      this.listener = listener;
      picasso = Picasso.get();
    }

    @Override
    public int getItemCount() {
      return playedSongs.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
      MusicTrack track = playedSongs.get(position);
      // Stored so the holder's click handler reports the row it was last bound to.
      holder.position = position;
      holder.title.setText(StringUtility.capitalize(track.title));
      holder.artist.setText(StringUtility.capitalize(track.artist));
      if (track.playDate != null) {
        holder.timestamp.setText(formatter.format(track.playDate));
      } else {
        // A missing date clears the text so a recycled row does not keep another track's time.
        holder.timestamp.setText(null);
      }
      if (!TextUtils.isEmpty(track.coverLink)) {
        // Requests are tagged with the activity context, and the default logo is shown while a
        // cover loads and when loading fails.
        picasso.load(track.coverLink)
               .error(R.drawable.ic_default_song_logo)
               .placeholder(R.drawable.ic_default_song_logo)
               .resize(imageSize, imageSize)
               .onlyScaleDown()
               .centerCrop()
               .transform(cropCircleTransformation)
               .tag(context)
               .into(holder.trackLogo);
      } else {
        // Resets recycled views that may still show another track's cover, or load one.
        picasso.cancelRequest(holder.trackLogo);
        holder.trackLogo.setImageResource(R.drawable.ic_default_song_logo);
      }
      // setChecked from code does not fire the checkbox's click listener, so binding never calls
      // the like or dislike handlers.
      holder.checkbox.setChecked(track.isLiked);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      View view = inflater.inflate(R.layout.list_item_played_song, parent, false);
      return new ViewHolder(view, listener);
    }

    /**
     * Holds one row's views and turns clicks on the checkbox or the row into Listener calls with
     * the bound position.
     */
    static class ViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {
      final ImageView trackLogo;
      final TextView title;
      final TextView artist;
      final TextView timestamp;
      final CheckBox checkbox;
      final ListAdapter.ViewHolder.Listener listener;
      int position;

      public ViewHolder(View itemView, ListAdapter.ViewHolder.Listener listener) {
        super(itemView);
        trackLogo = itemView.findViewById(R.id.thumbnail);
        title = itemView.findViewById(R.id.title_view);
        artist = itemView.findViewById(R.id.subtitle_view);
        timestamp = itemView.findViewById(R.id.played_song_timestamp);
        checkbox = itemView.findViewById(R.id.song_like_check_box);
        this.listener = listener;
        checkbox.setOnClickListener(this);
        itemView.setOnClickListener(this);
      }

      @Override
      public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.song_like_check_box) {
          // By the time the click listener runs, the CheckBox has already toggled, so isChecked
          // gives the state the user just chose.
          if (checkbox.isChecked()) {
            listener.onLikeClicked(position);
          } else {
            listener.onDislikeClicked(position);
          }
        } else {
          // Any other clicked view here is the row itself.
          listener.onItemClicked(position);
        }
      }

      /**
       * Implemented by the activity; each method receives the adapter position of the clicked row.
       */
      interface Listener {
        void onItemClicked(int position);

        void onLikeClicked(int position);

        void onDislikeClicked(int position);
      }
    }
  }
}
