/*
 * Shows the history entries of one day chosen on the groups screen, as a Conductor controller
 * following Mosby MVP. The date arrives in the constructor arguments and is kept in year, month
 * and day across state save and restore. It is formatted into the toolbar title and passed to
 * HistoryBrowserPresenter on every attach. Row taps come back from HistorySiteAdapter: opening an
 * entry is forwarded to the target controller as a HistoryDayListener, and a delete goes through
 * the presenter, which answers with onEntryRemoved or showRemoveError.
 */
package it.ixnenex.tdownloader.historybrowser;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseController;
import it.ixnenex.tdownloader.download2.DateFormatter;
import it.ixnenex.tdownloader.model.HistoryEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HistoryListOneDayViewController extends BaseController
        implements HistorySiteAdapter.HistorySiteActionListener, HistoryBrowserView {

    private HistorySiteAdapter adapter;
    /**
     * Shared by reference with the adapter; its indices must match adapter positions, which
     * onEntryRemoved relies on.
     */
    private ArrayList<HistoryEntry> entries;
    @BindView(R.id.rl_toolbar)
    RelativeLayout rlToolbar;
    @BindView(R.id.tv_day_history)
    TextView tvDayHistory;
    @BindView(R.id.iv_close_history)
    ImageView ivCloseHistory;
    @BindView(R.id.rv_history_day)
    RecyclerView rvHistoryDay;
    @BindView(R.id.rl_root)
    RelativeLayout rlRoot;
    private LinearLayoutManager layoutManager;
    /**
     * The shown day; month is put straight into Calendar.MONTH, so Calendar reads it as
     * zero-based.
     */
    private int year;
    private int month;
    private int day;

    private HistoryQueryLoader loadDayTask;
    private DeleteHistoryEntryTask deleteEntryTask;
    private HistoryRepository historyRepository;

    /**
     * With this constructor the date fields start at zero until onRestoreInstanceState sets them.
     */
    public HistoryListOneDayViewController() {
        Log.d("HistoryDay", "empty constructor");
        initTasks();
    }

    public HistoryListOneDayViewController(Controller target, Bundle args) {
        super(args);
        Log.d("HistoryDay", "target data constructor");

        // args must not be null here; a missing key reads as 0 because Bundle.getInt defaults to
        // zero.
        year = args.getInt("historyyear");
        month = args.getInt("historymonth");
        day = args.getInt("historyday");
        setTargetController(target);

        initTasks();
    }

    /**
     * Both tasks must exist before createPresenter runs, which is why each constructor calls this.
     */
    private void initTasks() {
        historyRepository = HistoryRepository.getInstance();

        loadDayTask = new HistoryQueryLoader(historyRepository);
        deleteEntryTask = new DeleteHistoryEntryTask(historyRepository);
    }

    protected int getLayoutId() {
        return R.layout.history_detais_day_layout;
    }

    @Override
    public HistoryBrowserPresenter createPresenter() {
        return new HistoryBrowserPresenter(loadDayTask, deleteEntryTask);
    }

    @Override
    public HistoryBrowserPresenter getPresenter() {
        return (HistoryBrowserPresenter) super.getPresenter();
    }

    @Override
    protected void onAttach(View view) {
        super.onAttach(view);
        // Loading on each attach refreshes the list whenever this screen is shown again.
        getPresenter().loadHistoryByDate(year, month, day);
        // The target controller must implement HistoryDayListener or this cast throws;
        // onSiteClicked uses the result.
        listener = (HistoryDayListener) getTargetController();
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(getLayoutId(), container, false);
        // Binding must come before the @BindView fields below are used.
        ButterKnife.bind(this, view);
        applyStatusBarColor(view, R.color.browser_primary_dark);

        entries = new ArrayList<>();
        adapter = new HistorySiteAdapter(getActivity(), entries, this);
        layoutManager = new LinearLayoutManager(getActivity());
        rvHistoryDay.setLayoutManager(layoutManager);
        // The animator animates the notifyItemRemoved calls made by onEntryRemoved.
        rvHistoryDay.setItemAnimator(new DefaultItemAnimator());
        rvHistoryDay.setAdapter(adapter);

        ivCloseHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getRouter().popCurrentController();
            }
        });

        // Setting a listener makes the root clickable, so taps do not fall through to views
        // underneath.
        rlRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // to ignore clicks
            }
        });

        // Only year, month and day are overwritten, so the time of day from getInstance is kept in
        // the timestamp.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, day);

        // DateFormatter turns the millisecond timestamp into the toolbar text.
        String dateString = DateFormatter.formatDate(c.getTimeInMillis());

        tvDayHistory.setText(dateString);

        return view;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onDestroyView(View view) {
        super.onDestroyView(view);
    }

    @Override
    protected void onDetach(View view) {
        super.onDetach(view);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads back the date that onSaveInstanceState wrote under the same keys the constructor
        // arguments use.
        year = savedInstanceState.getInt("historyyear");
        month = savedInstanceState.getInt("historymonth");
        day = savedInstanceState.getInt("historyday");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the date lets a rebuilt controller show the same day again.
        outState.putInt("historyyear", year);
        outState.putInt("historymonth", month);
        outState.putInt("historyday", day);
    }

    @Override
    public void showEmptyHistory() {

    }

    @Override
    public void showLoadError() {
        Toast.makeText(getActivity(), R.string.error_load_history, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showHistory(List<HistoryEntry> items) {
        // The contents are replaced rather than appended to, so the reload on each attach does not
        // duplicate rows.
        entries.clear();
        entries.addAll(items);
        adapter.notifyDataSetChanged();
    }

    /*deleteion manager START*/

    @Override
    public void showRemoveError() {
        Toast.makeText(getActivity(), R.string.error_delete__history, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onEntryRemoved(int index) {
        // The list is changed first and notifyItemRemoved uses the same index, which keeps the
        // adapter in step with the list.
        entries.remove(index);
        adapter.notifyItemRemoved(index);
    }
    /*deleteion manager END*/

    /*interaction manager START*/
    private HistoryDayListener listener;

    @Override
    public void onSiteClicked(HistoryEntry entry) {
        // Replaces this controller's pop animation with a vertical one before the listener opens
        // the entry.
        overridePopHandler(new VerticalChangeHandler());
        listener.openEntry(entry);
    }

    @Override
    public void onSiteDeleteRequested(HistoryEntry entry) {
        // indexOf gives the current position in the list, which can differ from the position at
        // bind time after earlier removals have shifted the rows.
        int index = entries.indexOf(entry);
        getPresenter().removeEntry(index, entry);
    }
    /*interaction manager END*/

    public interface HistoryDayListener {
        /**
         * Implemented by the target controller to open an entry picked from the day list.
         */
        void openEntry(HistoryEntry entry);
    }
}
