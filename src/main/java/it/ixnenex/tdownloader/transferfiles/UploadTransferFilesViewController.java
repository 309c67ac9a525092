/*
 * Conductor controller for the upload tab. It shows TransferEntry items in a RecyclerView and
 * passes user actions to a TransferPresenter built on the application's TransferManager. Presenter
 * callbacks edit the transfers list, which the adapter shares, and then send the matching adapter
 * notification; updateEmptyView toggles the empty placeholder. After each load, the progress
 * streams of every entry are sampled once a second, and each sampled event redraws the list. Tab
 * changes coming from the parent TransferFilesViewController show the options menu only for tab 1.
 * Setup happens in onCreateView, loading starts in onAttach, and views and subscriptions are
 * released in onDestroyView.
 */
package it.ixnenex.tdownloader.transferfiles;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bluelinelabs.conductor.RouterTransaction;

import com.orhanobut.logger.Logger;

import es.dmoral.toasty.Toasty;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import it.ixnenex.amerigo.R;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;
import it.ixnenex.core.TransferItem;
import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.abstractclass.BaseController;
import it.ixnenex.tdownloader.animation.OvershootItemAnimator;
import it.ixnenex.tdownloader.archive.ArchiveCloudFolderViewController;
import it.ixnenex.tdownloader.download2.TransferUtils;
import it.ixnenex.tdownloader.transferfiles.adapters.TransferItemAdapter;
import it.ixnenex.tdownloader.transferfiles.adapters.TransferTaskAdapter;
import it.ixnenex.tdownloader.view.widget.SlideChangeHandler;
import it.ixnenex.transfer.CloudAccountManager;
import it.ixnenex.transfer.TransferManager;
import it.ixnenex.auth.session.CloudServiceSession;
import it.ixnenex.auth.service.CloudServiceRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Classe che rappresenta l'attività in foreground delegata alla gestione dei trasferimenti proiettati nella view UI */
public class UploadTransferFilesViewController
        extends BaseController
        implements TransferView, TransferTaskAdapter.TaskActionListener, TransferItemAdapter.ItemActionListener
{
    
    /** Indice della tab gestita da questo controller */
    private static int pageIndex = 1;
    
    /** Unbinder delle view */
    private Unbinder unbinder;
    /** Riferimento al contesto di riferimento di questo Controller */
    private Context context;
    
    /**
     * Gestore degli eventi di avanzamento dei trasferimenti,
     * aggiorna la lista ad ogni evento ricevuto.
     */
    private Consumer<TransferItem> updateConsumer;
    /** Riferimento alla lista dei trasferimenti raccolti */
    private List<TransferEntry> transfers = new ArrayList<>();
    
    /** Riferimento al TransferManager */
    private TransferManager transferManager;
    /** Riferimento all'adapter */
    private TransferItemAdapter adapter;
    
    /** Contesto con il tema dei trasferimenti */
    private Context themedContext;
    
    /**
     * Assigned by observeTabSelection, which must run before onCreateView subscribes it to the
     * parent's tab stream, because subscribe rejects a null consumer.
     */
    private Consumer<? super Integer> tabSelectionConsumer;
    
    /**
     * Subscription to the parent's tab stream; onDestroyView disposes it.
     */
    private Disposable subscription;
    
    /**
     * Holds two progress subscriptions per entry. clear() disposes their contents but leaves the
     * container usable, so observeProgress can refill it after each load.
     */
    private final CompositeDisposable progressSubscriptions = new CompositeDisposable();
    
    /**
     * These fields are assigned by UploadTransferFilesViewController_ViewBinding when
     * ButterKnife.bind runs in onCreateView and set back to null by unbind, so they are usable
     * only between onCreateView and onDestroyView.
     */
    @BindView(R.id.iv_no_transfer)
    ImageView ivNoTransfer;
    
    @BindView(R.id.tv_no_transfer_title)
    TextView tvNoTransferTitle;
    
    @BindView(R.id.rv_transfer_files)
    RecyclerView rvTransferFiles;

    @BindView(R.id.rl_no_transfer)
    LinearLayout rlNoTransfer;
    
    /**
     * Indicatore di primo caricamento
     */
    boolean firstLoad = true;
    
    /** Aggiorna le visibilità alle view in condizione vuota */
    private void updateEmptyView()
    {
        // The placeholder shows only when the list is empty; rlNoTransfer must already be bound
        // when this runs.
        if (transfers != null && transfers.size() == 0)
        {
            this.rlNoTransfer.setVisibility(View.VISIBLE);
        }
        else
        {
            this.rlNoTransfer.setVisibility(View.GONE);
        }
    }

    /**
     * Imposta la routine comune per l'aggiornamento della view ad ciascun
     * evento asincrono di aggiornamento
     */
    private Consumer<TransferItem> createUpdateConsumer()
    {
        // The item is used only for logging; every event redraws the whole list with
        // notifyDataSetChanged rather than locating the single changed row.
        return item -> {
            Logger.d("update received: " + item.getUuid() + " totalByte: " + item.getDownloadedBytes() + " , currentByte: " + item.getSpeed() + " , lastbyteTransferred: " + item.getTotalBytes());
            this.adapter.notifyDataSetChanged();
        };
    }

    private void deleteTransfers()
    {
        // The delete_tasks action passes the entire current list to persistSelection, not a
        // subset.
        getPresenter().persistSelection(transfers);
    }

    private void handleMenuItem(TransferItem t, int position, MenuItem item)
    {

        // Dispatch matches the clicked title text, case-insensitively, against the same string
        // resources that buildMenu adds, so these titles must stay distinct. Each branch calls the
        // presenter method written on it; for example, the retry title calls cancelItem and the
        // force title calls deleteItem.
        if (item.getTitle().toString().equalsIgnoreCase(this.context.getString(R.string.menu_pause_transfer)))
        {
            getPresenter().pauseItem(t, position);
        }
        else if (item.getTitle().toString().equalsIgnoreCase(this.context.getString(R.string.menu_retry_transfer)))
        {
            getPresenter().cancelItem(t, position);
        }
        else if (item.getTitle().toString().equalsIgnoreCase(this.context.getString(R.string.menu_resume_transfer)))
        {
            getPresenter().stopItem(t, position);
        }
        else if (item.getTitle().toString().equalsIgnoreCase(this.context.getString(R.string.menu_delete_transfer)))
        {
            getPresenter().notifyItemChanged(t, position);
        }
        else if (item.getTitle().toString().equalsIgnoreCase(this.context.getString(R.string.menu_remove_transfer)))
        {
            getPresenter().updateItem(t, position);
        }
        else if (item.getTitle().toString().equalsIgnoreCase(this.context.getString(R.string.menu_force_transfer)))
        {
            getPresenter().deleteItem(t, position);
        }
        else if (item.getTitle().toString().equalsIgnoreCase(this.context.getString(R.string.menu_show_folder)))
        {
            // buildMenu offers this title only for state 1005, and the item must then be a
            // CloudServiceRequest or the cast throws.
            showFolder((CloudServiceRequest) t);
        }
    }
    
    /**
     * Questo metodo reagisce ai cambi di tab e nasconde il menu della toolbar quando
     * la tab interessata non è il controller che lo gestisce
     */
    private void observeTabSelection()
    {
        tabSelectionConsumer = integer -> {
            // The menu is shown only when the emitted index equals pageIndex, which is 1, and
            // hidden for every other tab.
            if (integer.intValue() == pageIndex)
            {
                setOptionsMenuHidden(false);
            }
            else
            {
                setOptionsMenuHidden(true);
            }
        };
    }
    
    private void buildMenu(TransferItem t, Menu menu)
    {
        // The menu is cleared and rebuilt for each popup, and its entries depend only on
        // t.getState(). For example, state 1005 gives show-folder and remove, state 1006 gives
        // retry and remove, and any state not listed falls back to pause and delete.
        menu.clear();
        if ((t.getState() == 1001)
                || t.getState() == 1001
                || t.getState() == 1012)
        {
            menu.add(R.string.menu_pause_transfer);
            menu.add(R.string.menu_delete_transfer);
        }
        else if ((t.getState() == 1007)
                || t.getState() == 1010)
        {
            menu.add(R.string.menu_force_transfer);
            menu.add(R.string.menu_pause_transfer);
            menu.add(R.string.menu_delete_transfer);
        }
        else if ((t.getState() == 1004) || t.getState() == 1002)
        {
            menu.add(R.string.menu_resume_transfer);
            menu.add(R.string.menu_delete_transfer);
        }
        else if (t.getState() == 1005)
        {
            menu.add(R.string.menu_show_folder);
            menu.add(R.string.menu_remove_transfer);
        }
        else if (t.getState() == 1006)
        {
            menu.add(R.string.menu_retry_transfer);
            menu.add(R.string.menu_remove_transfer);
        }
        else
        {
            // default set
            menu.add(R.string.menu_pause_transfer);
            menu.add(R.string.menu_delete_transfer);
        }
        
    }
    
    private void removeTransfers()
    {
        // The remove_tasks action passes the entire current list to refreshCompletedItems.
        getPresenter().refreshCompletedItems(transfers);
    }
    
    private void resumeTransfers()
    {
        // The resume_tasks action passes the entire current list to deleteSelected.
        getPresenter().deleteSelected(transfers);
    }
    
    private void observeProgress()
    {
        // Clearing first drops the previous list's subscriptions, so entries removed since the
        // last load stop driving redraws. updateConsumer must already be set, which onAttach does,
        // because subscribe rejects null.
        progressSubscriptions.clear();
        for (int i = 0; i < transfers.size(); i++)
        {
            // sample(1000 ms) passes on at most the latest event per second from each stream,
            // which caps redraws. observeOn moves the consumer to the main thread, where adapter
            // calls are made.
            progressSubscriptions.add(transfers.get(i).getModel().getRelatedItems().sample(1000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(updateConsumer));
            progressSubscriptions.add(transfers.get(i).getModel().getChildren().sample(1000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(updateConsumer));
        }
    }
    
    private void showFolder(CloudServiceRequest info)
    {
        // The account is found by the request's access token, and ui is then used without a null
        // check for the root path and the new controller.
        CloudServiceSession ui = CloudAccountManager.getInstance(context).findAccount(info.getAccessToken());
        CloudServiceObject o = new CloudServiceObject();
        // With a service object, the folder opens at its id and path; without one, it opens at the
        // root path derived from the account status.
        if (info.getServiceObject() != null)
        {
            o.setId(info.getServiceObject().getId());
            o.setPath(info.getServiceObject().getPath());
        }
        else
        {
            o.setPath(TransferUtils.getCloudRootPath(ui.getStatus()));
        }
        ArchiveCloudFolderViewController controller = new ArchiveCloudFolderViewController(ui, o.getPath(), o);
        controller.setForceReload(true);
        // The folder controller is pushed on the parent controller's router, with slide animations
        // for push and pop and the folder path as the transaction tag.
        getParentController().getRouter().pushController(RouterTransaction.with(controller).pushChangeHandler(new SlideChangeHandler()).popChangeHandler(new SlideChangeHandler()).tag(o.getPath()));
    }
    
    private void stopTransfers()
    {
        getPresenter().clearAll();
    }
    
    @Override
    public void onNameClick(String name)
    {
        // show toast
        Toasty.custom(this.context, name, null, context.getResources().getColor(R.color.white), context.getResources().getColor(R.color.transfer_primary_dark), 0, false, true).show();
    }
    
    @Override
    public TransferPresenter createPresenter()
    {
        // transferManager is assigned in onCreateView, so a presenter created before that point
        // receives null.
        return new TransferPresenter(transferManager);
    }
    
    protected int getLayoutId()
    {
        return R.layout.tasks_transfer_files_layout;
    }
    
    @Override
    public TransferPresenter getPresenter()
    {
        return (TransferPresenter) super.getPresenter();
    }
    
    @Override
    public void onItemCancelled(TransferItem t, int position)
    {
        this.adapter.notifyItemChanged(position);
    }
    
    @Override
    public void onItemUpdated(TransferItem t, int position)
    {
        // position must still index transfers. The list and the adapter shrink together so later
        // positions stay in step.
        this.transfers.remove(position);
        this.adapter.notifyItemRemoved(position);
        updateEmptyView();
    }
    
    @Override
    public void onDeleteFailed()
    {
        Toast.makeText(getActivity(), this.context.getString(R.string.error_resume_tasks), Toast.LENGTH_SHORT).show();
    }
    
    @Override
    public void showCompletedItems(List<TransferEntry> tasks)
    {
        // Entries are located by indexOf, which uses TransferEntry equality, and removed one by
        // one, so each lookup sees the earlier removals. Every entry must be in the list, because
        // a -1 index makes remove throw.
        for (TransferEntry task: tasks)
        {
            int position = this.transfers.indexOf(task);
            this.transfers.remove(position);
            this.adapter.notifyItemRemoved(position);
        }
        updateEmptyView();
    }
    
    @Override
    public void onAllCleared(Boolean t)
    {
        // The list is unchanged; every row is rebound so it shows its current state.
        this.adapter.notifyItemRangeChanged(0, this.transfers.size());
    }
    
    @Override
    public void onItemsSaved(Boolean t)
    {
        // The size is read before clear, so the removal notice covers the old rows: with 5
        // entries, rows 0 to 4 are removed, whereas after clear the count would be 0.
        int count = this.transfers.size();
        this.transfers.clear();
        this.adapter.notifyItemRangeRemoved(0, count);
        updateEmptyView();
    }
    
    @Override
    public void onItemPaused(TransferItem t, int position)
    {
        this.adapter.notifyItemChanged(position);
    }
    
    @Override
    public void hideLoading()
    {
        // not implemented
    }
    
    @Override
    public void showItems(List<TransferEntry> items)
    {
        // The first load inserts into the empty list with a range animation. Later loads replace
        // the contents and redraw everything without diffing old and new. Both paths then
        // resubscribe progress for the new entries.
        if (firstLoad)
        {
            firstLoad = false;
            this.transfers.addAll(items);
            this.adapter.notifyItemRangeInserted(0, this.transfers.size());
        }
        else
        {
            this.transfers.clear();
            this.transfers.addAll(items);
            this.adapter.notifyDataSetChanged();
        }
        observeProgress();
        updateEmptyView();
    }
    
    @Override
    public void showLoading()
    {
        // not implemented
    }
    
    @Override
    public void showSaveError()
    {
        Toast.makeText(getActivity(), this.context.getString(R.string.error_delete_tasks), Toast.LENGTH_SHORT).show();
    }
    
    @Override
    public void onItemDeleted(TransferItem t, int position)
    {
        this.adapter.notifyItemChanged(position);
    }
    
    @Override
    public void onMenuClick(final TransferItem t, final int position, final ImageButton anchor)
    {
        PopupMenu menu = new PopupMenu(themedContext, anchor, Gravity.LEFT);
        buildMenu(t, menu.getMenu());
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                handleMenuItem(t, position, item);
                return true;
            }
        });
        menu.show();
    }
    
    @Override
    protected void onAttach(View view)
    {
        super.onAttach(view);
        setHasOptionsMenu(true);
        // The consumer is created before any load is requested, because showItems passes it to
        // observeProgress.
        this.updateConsumer = createUpdateConsumer();
        // A list that already holds entries is reloaded at once. An empty list waits 400 ms and
        // loads only if it is still empty, so a list filled in between is not requested twice.
        if (transfers.size() > 0)
        {
            getPresenter().loadItems();
        }
        else
        {
            view.postDelayed(() -> {
                if (transfers.size() == 0)
                {
                    getPresenter().loadItems();
                }
            }, 400);
        }
        
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_transfer_downloads, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container)
    {
        // setup theme
        themedContext = new ContextThemeWrapper(getActivity(), R.style.Transfer_Files_Theme);
        // The consumer must exist before the subscription is made. The parent controller must be a
        // TransferFilesViewController, or the cast throws.
        observeTabSelection();
        subscription = ((TransferFilesViewController) getParentController()).getTabSelectionObservable().subscribe(this.tabSelectionConsumer);
        
        // clone inflater with the themed context
        View view = inflater.cloneInContext(themedContext).inflate(getLayoutId(), container, false);
        
        setHasOptionsMenu(true);
        // The options menu starts hidden and is shown only by the tab consumer when this tab is
        // selected.
        setOptionsMenuHidden(true);
        
        this.context = getActivity();
        this.unbinder = ButterKnife.bind(this, view);
        // The adapter gets the same list instance as transfers, so every change made here must be
        // followed by an adapter notification.
        this.adapter = new TransferItemAdapter(this.context, this.transfers, this);
        
        // inizializza il manager dei trasferimenti
        TDownloadedApplication application = TDownloadedApplication.getInstance();
        this.transferManager = application.getCloudManager().getOauthManager();

        rvTransferFiles.setLayoutManager(new LinearLayoutManager(context));
        rvTransferFiles.setAdapter(adapter);
        rvTransferFiles.setItemAnimator(new OvershootItemAnimator(new OvershootInterpolator()));
        // Both animation durations are in milliseconds.
        rvTransferFiles.getItemAnimator().setChangeDuration(250L);
        rvTransferFiles.getItemAnimator().setMoveDuration(350L);
        
        ivNoTransfer.setImageResource(R.drawable.ic_cloud_upload_white_48dp);
        tvNoTransferTitle.setText(R.string.no_uploads_advise_title);
        
        return view;
    }
   
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        this.themedContext = null;
    }

    @Override
    protected void onDestroyView(View view)
    {
        super.onDestroyView(view);
        // Nulling the consumer and clearing the progress subscriptions stop updates from reaching
        // the adapter after its views are unbound. unbind may run only once per bind, because the
        // binding throws on a second call.
        this.updateConsumer = null;
        progressSubscriptions.clear();
        unbinder.unbind();
        
        // interrompe l'ascolto dei cambi di tab
        if (subscription != null)
        {
            subscription.dispose();
        }
        
    }
    
    @Override
    protected void onDetach(View view)
    {
        super.onDetach(view);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // super is called for every item, handled or not, and its result is what gets returned.
        switch (item.getItemId())
        {
            case R.id.stop_tasks:
                stopTransfers();
                break;
            case R.id.delete_tasks:
                deleteTransfers();
                break;
            case R.id.resume_tasks:
                resumeTransfers();
                break;
            case R.id.remove_tasks:
                removeTransfers();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemStopped(TransferItem t, int position)
    {
        this.adapter.notifyItemChanged(position);
    }
    
    @Override
    public void onItemsDeleted(Boolean t)
    {
        this.adapter.notifyDataSetChanged();
    }
    
    @Override
    public void showError(Throwable error)
    {
        // The throwable's details are not shown; the user sees only a fixed message.
        Toast.makeText(getActivity(), R.string.error_list_uploads, Toast.LENGTH_SHORT).show();
    }
}
