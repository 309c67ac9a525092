/*
 * Shows the browsing history as a list of day groups inside a Conductor controller that follows
 * Mosby MVP. The constructors build the load and delete-all tasks on the shared HistoryRepository,
 * and createPresenter hands both to a HistoryGroupsPresenter, which calls back through the
 * HistoryGroupsView methods below. onCreateView binds the views and gives a HistoryAdapter the
 * same groups list that showGroups and showHistoryCleared later change in place. Each attach
 * starts a fresh load. Tapping a group pushes a HistoryListOneDayViewController for that date and
 * passes along this controller's target, which the day screen casts to its HistoryDayListener.
 */
package it.ixnenex.tdownloader.historybrowser;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.RouterTransaction;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseController;
import it.ixnenex.tdownloader.model.GroupDateHistory;
import it.ixnenex.tdownloader.view.widget.SlideChangeHandler;

import java.util.ArrayList;
import java.util.List;

public class HistoryGroupsListViewController extends BaseController
        implements HistoryAdapter.OnGroupClickListener, HistoryGroupsView {

    @BindView(R.id.rv_history)
    RecyclerView rvHistory;
    @BindView(R.id.iv_close_history)
    ImageView ivCloseHistory;
    @BindView(R.id.rl_toolbar)
    RelativeLayout rlToolbar;
    @BindView(R.id.rl_root)
    RelativeLayout rlRoot;
    @BindView(R.id.tv_no_nistory)
    TextView tvNoNistory;
    @BindView(R.id.btn_delete_history)
    Button btnDeleteHistory;

    private HistoryAdapter adapter;
    /**
     * Backing list shared by reference with the adapter; it must be changed in place and followed
     * by a notify call, because assigning a new list here would leave the adapter reading the old
     * one.
     */
    ArrayList<GroupDateHistory> groups;
    private LinearLayoutManager layoutManager;

    private DeleteAllHistoryTask deleteTask;
    private LoadHistoryGroupsTask loadTask;
    private HistoryRepository historyRepository;

    /**
     * The target is kept so that onGroupClick can forward it to the day screen; args go to the
     * base controller.
     */
    public HistoryGroupsListViewController(Controller target, Bundle args) {
        super(args);
        setTargetController(target);
        initTasks();
    }

    /**
     * Both constructors call initTasks, so the tasks exist before createPresenter runs however the
     * controller was built.
     */
    public HistoryGroupsListViewController() {
        initTasks();
    }

    private void initTasks() {
        // Both tasks share this one repository instance.
        historyRepository = HistoryRepository.getInstance();
        loadTask = new LoadHistoryGroupsTask(historyRepository);
        deleteTask = new DeleteAllHistoryTask(historyRepository);
    }

    protected int getLayoutId() {
        return R.layout.history_layout;
    }

    @Override
    public HistoryGroupsPresenter createPresenter() {
        // The MVP base calls this to build the presenter; it relies on initTasks having already
        // run in the constructor, otherwise the presenter would hold null tasks.
        return new HistoryGroupsPresenter(loadTask, deleteTask);
    }

    @Override
    public HistoryGroupsPresenter getPresenter() {
        // The cast holds because createPresenter only ever returns a HistoryGroupsPresenter.
        return (HistoryGroupsPresenter) super.getPresenter();
    }

    @Override
    protected void onActivityStarted(Activity activity) {
        super.onActivityStarted(activity);
    }

    /**
     * is called now the view is being presented on the screen,
     * It makes sense to start the mvp presenter.
     * @param view the view being attached
     */
    @Override
    protected void onAttach(View view) {
        super.onAttach(view);
        // Reloading on every attach refreshes the groups when the user comes back from the day
        // screen, for example after entries were deleted there.
        getPresenter().loadGroups();
    }

    /**
     * To create the view
     * @param inflater the layout inflater
     * @param container the viewgroup
     * @return the view
     */
    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(getLayoutId(), container, false);
        // Binding must come before any of the @BindView fields below are used; until then they are
        // null.
        ButterKnife.bind(this, view);
        applyStatusBarColor(view, R.color.browser_primary_dark);

        // A new empty list is made each time the view is created, and the adapter receives this
        // same instance.
        groups = new ArrayList<>();
        adapter = new HistoryAdapter(getActivity(), groups, this);
        layoutManager = new LinearLayoutManager(getActivity());
        rvHistory.setLayoutManager(layoutManager);
        rvHistory.setAdapter(adapter);

        // Setting a listener makes the root view clickable, so taps are consumed here instead of
        // reaching views underneath this screen.
        rlRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // to ignore clicks
            }
        });

        ivCloseHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the history screen by popping this controller off the router.
                getRouter().popCurrentController();
            }
        });

        btnDeleteHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The outcome comes back through showHistoryCleared or showDeleteError.
                getPresenter().deleteHistory();
            }
        });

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
    public void showLoadError() {
        Toast.makeText(getActivity(), R.string.error_load_history, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showDeleteError() {
        Toast.makeText(getActivity(), R.string.error_delete__history, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showGroups(List<GroupDateHistory> items) {
        // The contents are replaced rather than appended to, so the reload on each attach does not
        // duplicate groups.
        groups.clear();
        groups.addAll(items);
        adapter.notifyDataSetChanged();
        // Hides the empty message in case an earlier showEmptyState or showHistoryCleared made it
        // visible.
        tvNoNistory.setVisibility(View.GONE);
    }

    @Override
    public void showEmptyState() {
        // Only the message is toggled; the list itself is not cleared here.
        tvNoNistory.setVisibility(View.VISIBLE);
    }

    @Override
    public void onGroupClick(GroupDateHistory g) {
        // The date travels under the keys historyyear, historymonth and historyday, which the day
        // controller reads in its constructor and also uses for save and restore.
        Bundle bundle = new Bundle();
        bundle.putInt("historyyear", g.getYear());
        bundle.putInt("historymonth", g.getMonth());
        bundle.putInt("historyday", g.getDay());

        // Slide handlers animate both this push and the later pop, and the tag names the
        // transaction in the router.
        getRouter()
                .pushController(RouterTransaction.with(new HistoryListOneDayViewController(getTargetController(), bundle))
                        .pushChangeHandler(new SlideChangeHandler())
                        .popChangeHandler(new SlideChangeHandler())
                        .tag("History.up"));
    }

    @Override
    public void showHistoryCleared() {
        // Empties the local list directly instead of reloading from the repository, then shows the
        // empty message.
        groups.clear();
        adapter.notifyDataSetChanged();
        tvNoNistory.setVisibility(View.VISIBLE);
    }
}
