/*
 * Shows the app's locally archived tracks in a list the user can filter by typing, sort and tick.
 * showTracks fills allTracks (the full set) and visibleTracks (the list the adapter draws). A
 * search rebuilds visibleTracks from allTracks, while a sort reorders visibleTracks as it stands.
 * Both run on the io scheduler and publish on the ui scheduler. onCreateView must run before
 * anything touches the adapter, and the search pipeline lives from onAttach to onDetach.
 */
package it.ixnenex.tdownloader.playlists;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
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

import com.orhanobut.logger.Logger;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.Observable;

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

/**
 * PickTracksArchiveAppController
 * <p>
 * Controller that lists the tracks archived by the app, with searching, sorting
 * and selection of tracks.
 */
public class PickTracksArchiveAppController extends BaseController implements LocalTracksView, PlaylistChooseAdapter.SelectionListener {

    // Views
    @BindView (R.id.rv_choose_track)
    RecyclerView rvChooseTrack;
    @BindView (R.id.ll_search)
    LinearLayout llSearch;
    @BindView (R.id.et_search)
    AppCompatEditText etSearch;

    private View               rootView;
    private Activity           activity;
    /**
     * Created in onCreateView, so setSelectedPaths, showTracks and the sorts need the view to
     * exist first.
     */
    private PlaylistChooseAdapter adapter;
    private Unbinder           unbinder;
    private ContextThemeWrapper themeWrapper;

    /**
     * Carries each edited search text from the TextWatcher to the debounced filter; as a
     * PublishSubject it drops text sent while nothing is subscribed.
     */
    private PublishSubject<String> searchSubject = PublishSubject.create();
    private io.reactivex.disposables.Disposable searchDisposable;

    private HashSet<String> selectedPaths = new HashSet<>();


    /**
     * Holds the sort subscriptions; onDetach clears it, which disposes them and leaves it usable
     * for later sorts.
     */
    private CompositeDisposable                       disposables   = new CompositeDisposable();
    /**
     * This same list object is handed to the adapter, so the code below only clears and refills
     * it, never reassigns it, before notifyDataSetChanged.
     */
    private List<PlaylistTrackItem> visibleTracks = new ArrayList<>();
    /**
     * Unfiltered set from the last showTracks call; each search starts from it, so a search drops
     * any earlier sort order.
     */
    private List<PlaylistTrackItem> allTracks     = new ArrayList<>();

    protected int getLayoutRes() {
        return R.layout.pick_archive_app_layout;
    }

    @Override
    public LocalTracksPresenter getPresenter() {
        return (LocalTracksPresenter) super.getPresenter();
    }

    /**
     * Sorts what is currently shown, newest modification first, off the main thread, then swaps
     * the result into visibleTracks on the ui scheduler.
     */
    public void sortByLastModified() {
        disposables.add(
                io.reactivex.Single.<List<PlaylistTrackItem>>create(emitter -> {
                    ArrayList<PlaylistTrackItem> tempTracks = new ArrayList<>();
                    // Works on a copy so the list the adapter reads is not reordered on a
                    // background thread.
                    tempTracks.addAll(visibleTracks);
                    Collections.sort(tempTracks, (obj1, obj2) -> {
                        Date date1 = new Date(obj1.getLocalFile().getLastModified());
                        Date date2 = new Date(obj2.getLocalFile().getLastModified());
                        // Arguments are reversed for descending order: with times 100 and 200,
                        // date2.compareTo(date1) puts the 200 track first.
                        return date2.compareTo(date1);
                    });

                    emitter.onSuccess(tempTracks);
                })
                        .subscribeOn(SchedulerProvider.getInstance().io())
                        .observeOn(SchedulerProvider.getInstance().ui())
                        .subscribe((objects, throwable) -> {
                            visibleTracks.clear();
                            visibleTracks.addAll(objects);
                            adapter.notifyDataSetChanged();
                        })
        );
    }

    public void sortByName() {

        disposables.add(
                io.reactivex.Single.<List<PlaylistTrackItem>>create(emitter -> {
                    ArrayList<PlaylistTrackItem> tempTracks = new ArrayList<>();
                    tempTracks.addAll(visibleTracks);
                    // Compares ids case-insensitively, so ids "beta" and "Alpha" sort as Alpha,
                    // beta.
                    Collections.sort(tempTracks, (obj1, obj2) ->
                            obj1.getId().toLowerCase().compareTo(obj2.getId().toLowerCase()));

                    emitter.onSuccess(tempTracks);
                })
                        .subscribeOn(SchedulerProvider.getInstance().io())
                        .observeOn(SchedulerProvider.getInstance().ui())
                        .subscribe((objects, throwable) -> {
                            visibleTracks.clear();
                            visibleTracks.addAll(objects);
                            adapter.notifyDataSetChanged();
                        })
        );
    }

    /**
     * Shares the caller's set with the adapter rather than copying it, and redraws every row so
     * the ticks reflect it.
     */
    public void setSelectedPaths(HashSet<String> _selectedPaths) {
        selectedPaths = _selectedPaths;
        adapter.setSelectedPaths(_selectedPaths);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showTracks(List<PlaylistTrackItem> localTracks) {
        visibleTracks.clear();
        allTracks.clear();
        visibleTracks.addAll(localTracks);
        allTracks.addAll(localTracks);
        adapter.notifyDataSetChanged();
    }

    @Override
    public com.hannesdorfmann.mosby3.mvp.MvpPresenter createPresenter() {
        return new LocalTracksPresenter();
    }

    @Override
    public void hideLoading() {
        dismissWaitDialog();
    }

    @Override
    public void showLoading() {
        showWaitDialog(activity, R.color.colorAccent);
    }

    @Override
    protected void onAttach(View view) {
        super.onAttach(view);
        applyNavigationBarColor(activity, R.color.playlist_primary);
        // Loads only when nothing is shown, so reattaching keeps the current list; because the
        // check reads visibleTracks, a search that matched nothing also triggers a reload.
        if (visibleTracks.size() == 0) {
            getPresenter().loadLocalTracks();
        }

        // Filters only after 300 ms without new text, so typing "rock" quickly filters once
        // instead of once per letter.
        searchDisposable = searchSubject.
                debounce(300, TimeUnit.MILLISECONDS, SchedulerProvider.getInstance().io()).
                flatMap((search) -> {
                    List<PlaylistTrackItem> list = new ArrayList<>();

                    // keep files whose name starts with the query or has a word starting with it
                    for (PlaylistTrackItem item : allTracks) {
                        // With query "ro", "Rock anthem" matches by prefix and "Hard rock" by the
                        // " ro" word check, but "Zero" does not; an empty query matches every
                        // track.
                        if (item.getLocalFile().getNameFile().toLowerCase().startsWith(search.toLowerCase()) ||
                                item.getLocalFile().getNameFile().toLowerCase().contains(" " + search.toLowerCase())) {
                            list.add(item);
                        }
                    }
                    return Observable.just(list);
                }).
                subscribeOn(SchedulerProvider.getInstance().io()).
                observeOn(SchedulerProvider.getInstance().ui()).
                subscribe(
                        result -> {
                            visibleTracks.clear();
                            visibleTracks.addAll(result);
                            adapter.notifyDataSetChanged();
                        },
                        error -> Logger.d("onError"),
                        () -> Logger.d("onComplete")
                );
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // Inflates the layout through an inflater cloned with Playlist_Files_Theme so its views
        // take that theme.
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
                // Sends the whole text after every edit; the debounce in onAttach thins these out.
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
    protected void onDetach(View view) {
        super.onDetach(view);
        // Ends the search pipeline, which onAttach builds afresh on the next attach.
        if (searchDisposable != null) {
            searchDisposable.dispose();
        }
        if (disposables != null) {
            disposables.clear();
        }
    }

    @Override
    public void onItemCheckedChanged(PlaylistTrackItem track, boolean selected) {
        // Forwards the tick to the parent, which must be a PickLocalTracksController when present;
        // with no parent the change is not forwarded.
        if (getParentController() != null) {
            PickLocalTracksController p = (PickLocalTracksController) getParentController();
            p.setTrackSelected(track, selected);
        }
    }
}
