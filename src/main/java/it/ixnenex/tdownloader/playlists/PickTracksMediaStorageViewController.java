/*
 * Lists tracks supplied by a CloudTracksPresenter in a list the user can filter by title, sort and
 * tick. showTracks fills allTracks and visibleTracks, the list the adapter draws. A search
 * rebuilds visibleTracks from allTracks, and a sort reorders visibleTracks as it is. Filtering and
 * sorting run on the io scheduler and publish on the ui scheduler. Ticks go up to the parent
 * PickLocalTracksController.
 */
package it.ixnenex.tdownloader.playlists;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import io.reactivex.functions.Function;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseController;
import it.ixnenex.tdownloader.playlists.catalog.PlaylistChooseAdapter;
import it.ixnenex.tdownloader.download2.SchedulerProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PickTracksMediaStorageViewController extends BaseController implements CloudTracksView, PlaylistChooseAdapter.SelectionListener {

    private Unbinder           unbinder;
    private ContextThemeWrapper themeWrapper;


    @BindView (R.id.rv_choose_track)
    RecyclerView rvChooseTrack;
    @BindView (R.id.et_search)
    AppCompatEditText etSearch;
    @BindView(R.id.ll_search)
    LinearLayout llSearch;

    private View                   rootView;
    private Activity               activity;
    private PlaylistChooseAdapter adapter;

    /**
     * Carries each edited search text to the debounced filter; as a PublishSubject it drops text
     * sent while nothing is subscribed.
     */
    private PublishSubject<String> searchSubject = PublishSubject.create();

    private HashSet<String> selectedPaths = new HashSet<>();


    /**
     * This same list object is handed to the adapter, so the code below only clears and refills
     * it, never reassigns it, before notifyDataSetChanged.
     */
    private List<PlaylistTrackItem> visibleTracks = new ArrayList<>();
    /**
     * Unfiltered set from the last showTracks call; each search starts from it, so a search drops
     * any earlier sort.
     */
    private List<PlaylistTrackItem> allTracks = new ArrayList<>();


    protected int getLayoutRes() {
        return R.layout.pick_track_media_storage_controller_layout;
    }


    @Override
    public CloudTracksPresenter getPresenter() {
        return (CloudTracksPresenter) super.getPresenter();
    }

    /**
     * Sorts what is currently shown, newest source modification first, on the io scheduler, and
     * swaps the result in on the ui scheduler.
     */
    public void sortByLastModified() {

        io.reactivex.Single.<List<PlaylistTrackItem>>create(emitter -> {

            ArrayList<PlaylistTrackItem> tempTracks = new ArrayList<>();
            // Works on a copy so the list the adapter reads is not reordered on a background
            // thread.
            tempTracks.addAll(visibleTracks);
            // the source timestamp is in seconds
            Collections.sort(tempTracks, (obj1, obj2) -> {
                // The L makes the multiplication long arithmetic, so 3,000,000 seconds becomes
                // 3,000,000,000 ms even though that exceeds int range.
                Date date1 = new Date(obj1.getSource().getDateModified() * 1000L);
                Date date2 = new Date(obj2.getSource().getDateModified() * 1000L);
                // Arguments are reversed for descending order: with times 100 and 200, the 200
                // track comes first.
                return date2.compareTo(date1);
            });

            emitter.onSuccess(tempTracks);
        })
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui())
                .subscribe((objects, throwable) -> {
                    visibleTracks.clear();
                    adapter.notifyDataSetChanged();
                    visibleTracks.addAll(objects);
                    adapter.notifyDataSetChanged();
                });

    }

    public void sortByName() {

        io.reactivex.Single.<List<PlaylistTrackItem>>create(emitter -> {

            ArrayList<PlaylistTrackItem> tempTracks = new ArrayList<>();
            tempTracks.addAll(visibleTracks);
            // Compares ids case-insensitively, so "beta" and "Alpha" sort as Alpha, beta.
            Collections.sort(tempTracks, (obj1, obj2) -> obj1.getId().toLowerCase().compareTo(obj2.getId().toLowerCase()));

            emitter.onSuccess(tempTracks);
        })
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui())
                .subscribe((objects, throwable) -> {
                    visibleTracks.clear();
                    visibleTracks.addAll(objects);
                    adapter.notifyDataSetChanged();
                });
    }

    /**
     * Shares the caller's set with the adapter rather than copying it, and redraws every row so
     * the ticks match.
     */
    public void setSelectedPaths(HashSet<String> _selectedPaths) {
        selectedPaths = _selectedPaths;
        adapter.setSelectedPaths(_selectedPaths);
        adapter.notifyDataSetChanged();
    }


    @Override
    public void showTracks(List<PlaylistTrackItem> localFiles) {
        visibleTracks.clear();
        allTracks.clear();
        visibleTracks.addAll(localFiles);
        allTracks.addAll(localFiles);
        adapter.notifyDataSetChanged();
    }


    @Override
    public com.hannesdorfmann.mosby3.mvp.MvpPresenter createPresenter() {
        return new CloudTracksPresenter();
    }


    /**
     * The loading and network-error callbacks are left empty, so no wait dialog or error appears
     * while tracks load.
     */
    @Override
    public void hideLoading() {

    }

    @Override
    public void showLoading() {

    }

    @Override
    public void showNetworkError() {

    }


    @Override
    protected void onAttach(View view) {
        super.onAttach(view);
        // Loads only when nothing is shown; because the check reads visibleTracks, a search that
        // matched nothing also triggers a reload.
        if (visibleTracks.size() == 0) {
            getPresenter().loadTracks();
        }

        // Filters only after 300 ms without new text, so quick typing produces one filter pass
        // instead of one per letter.
        searchSubject.
                debounce(300, TimeUnit.MILLISECONDS, SchedulerProvider.getInstance().io()).
                flatMap((Function<String, ObservableSource<List<PlaylistTrackItem>>>) search -> {

                    List<PlaylistTrackItem> list = new ArrayList<>();

                    // keep tracks whose name starts with the query or has a word starting with it
                    for (PlaylistTrackItem item : allTracks) {
                        // Matches on the source title: query "ro" keeps "Rock anthem" by prefix
                        // and "Hard rock" by the " ro" check but not "Zero"; an empty query keeps
                        // every track.
                        if (item.getSource().getTitle().toLowerCase().startsWith(search.toLowerCase()) ||
                                item.getSource().getTitle().toLowerCase().contains(" " + search.toLowerCase())) {
                            list.add(item);
                        }
                    }
                    return Observable.just(list);
                }).
                subscribeOn(SchedulerProvider.getInstance().io()).
                observeOn(SchedulerProvider.getInstance().ui()).
                subscribe(result -> {
                    visibleTracks.clear();
                    visibleTracks.addAll(result);
                    adapter.notifyDataSetChanged();
                }, error -> Log.d("test", "test"), () -> Log.d("test", "test"));
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // Inflates through an inflater cloned with Playlist_Files_Theme so the views take that
        // theme.
        themeWrapper = new ContextThemeWrapper(getActivity(), R.style.Playlist_Files_Theme);
        LayoutInflater localInflater = inflater.cloneInContext(themeWrapper);

        rootView = localInflater.inflate(getLayoutRes(), container, false);
        activity = getActivity();
        // The bound view fields are null until this call, so it must precede the RecyclerView
        // setup.
        unbinder = ButterKnife.bind(this, rootView);

        rvChooseTrack.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new PlaylistChooseAdapter(activity, visibleTracks, this);
        rvChooseTrack.setAdapter(adapter);

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                searchSubject.onNext(s.toString());
            }
        });

        return rootView;
    }

    @Override
    protected void onDestroyView(View view) {
        super.onDestroyView(view);
        // Clears the bound view fields; the track lists survive, so onAttach skips reloading when
        // they are filled.
        unbinder.unbind();
    }

    @Override
    public void onItemCheckedChanged(PlaylistTrackItem track, boolean selected) {
        // Casts without a null check, so this controller must sit under a
        // PickLocalTracksController whenever a row is ticked.
        PickLocalTracksController p = (PickLocalTracksController) getParentController();
        p.setTrackSelected(track, selected);
    }
}
