/*
 * Lists stored bookmarks and lets the user open, edit or delete each one. onCreateView creates the
 * list, adapter and layout manager. onAttach then asks BookmarkListPresenter to load, and the
 * results arrive through the BookmarkListView methods. Row actions come back through
 * BookmarkAdapter.OnBookmarkActionListener. Open and delete are reported to the target controller
 * through BookmarkSelectionListener, while edit pushes AddEditBookmarkViewController on the same
 * router. initDependencies builds the repository and tasks before createPresenter hands the tasks
 * over.
 */
package it.ixnenex.tdownloader.bookmarkbrowser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseController;
import it.ixnenex.tdownloader.model.BookmarkEntry;

import java.util.ArrayList;
import java.util.List;

public class BookMarkListViewController extends BaseController implements
        BookmarkAdapter.OnBookmarkActionListener, BookmarkListView {

        @BindView(R.id.iv_close_bookmark)
        ImageView ivCloseBookmark;
        @BindView(R.id.rl_toolbar)
        RelativeLayout rlToolbar;
        @BindView(R.id.rv_bookmark)
        RecyclerView rvBookmark;
        @BindView(R.id.tv_no_bookmark)
        TextView tvNoBookmark;
        @BindView(R.id.rl_root)
        RelativeLayout rlRoot;


        // ADAPTER
        private ArrayList<BookmarkEntry> bookmarks;
        private BookmarkAdapter adapter;
        private LinearLayoutManager layoutManager;

        /**
         * Taken from the target controller on each attach; receives picked and deleted bookmarks.
         */
        private BookmarkSelectionListener listener;

        // TASKS
        private BookmarkRepository repository;
        private LoadBookmarksTask loadTask;
        private DeleteBookmarkTask deleteTask;

        public BookMarkListViewController(){
                initDependencies();
        }

        /**
         * args is passed on to the base class but not read here; the target controller is the one
         * that gets the BookmarkSelectionListener calls.
         */
        public BookMarkListViewController(Controller targetController, Bundle args) {
                super(args);
                setTargetController(targetController);

                initDependencies();
        }

        /**
         * Metodo che inizializza le dipendenze
         */
        private void initDependencies() {

                this.repository = BookmarkRepository.getInstance();
                this.loadTask = new LoadBookmarksTask(this.repository);
                this.deleteTask = new DeleteBookmarkTask(this.repository);
        }

        /**
         * Layout usato da questo controller.
         */
        protected int getLayoutId() {
                return R.layout.bookmark_list_fragment_layout;
        }


        @Override
        public BookmarkListPresenter createPresenter() {
                return new BookmarkListPresenter(this.loadTask, this.deleteTask);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onRestoreInstanceState(Bundle savedInstanceState) {
                super.onRestoreInstanceState(savedInstanceState);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onSaveInstanceState(Bundle outState) {
                super.onSaveInstanceState(outState);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public BookmarkListPresenter getPresenter() {
                return (BookmarkListPresenter) super.getPresenter();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
                View v = inflater.inflate(getLayoutId(), container, false);
                ButterKnife.bind(this, v);
                applyStatusBarColor(v, R.color.browser_primary_dark);

                // This list object is handed to the adapter, so later changes refill it in place
                // rather than assign a new list.
                this.bookmarks = new ArrayList<>();
                this.adapter = new BookmarkAdapter(getActivity(), this.bookmarks, this);
                this.layoutManager = new LinearLayoutManager(getActivity());

                this.rvBookmark.setLayoutManager(this.layoutManager);
                this.rvBookmark.setAdapter(this.adapter);

                // blocco il click
                rlRoot.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {}
                });

                ivCloseBookmark.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                                getRouter().popCurrentController();
                        }
                });

                return v;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onAttach(View view) {
                super.onAttach(view);

                // load bookmarks
                getPresenter().loadBookmarks();
                // Requires the target controller to implement BookmarkSelectionListener, otherwise
                // the cast throws ClassCastException. Loading runs on every attach, so coming back
                // from the edit screen reloads the list.
                this.listener = (BookmarkSelectionListener) getTargetController();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onDetach(View view) {
                super.onDetach(view);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onDestroyView(View view) {
                super.onDestroyView(view);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onDestroy() {
                super.onDestroy();
        }

        @Override
        public void onDeleted(int position, BookmarkEntry entry) {

                // position comes from the presenter, which captured it when the delete was
                // requested; the row is removed from the list first, then the adapter is told.
                this.bookmarks.remove(position);
                this.adapter.notifyItemRemoved(position);

                // Removing the last row shows the empty-state text without waiting for a reload.
                if( this.bookmarks.size() == 0 ){
                        tvNoBookmark.setVisibility(View.VISIBLE);
                }

                // The target is told after the row is gone, with the entry the delete task
                // reported.
                this.listener.onBookmarkDeleted(entry);
        }

        @Override
        public void onLoadError() {

                Toast.makeText(getActivity(), R.string.error_load_bookmarks, Toast.LENGTH_LONG).show();

        }

        @Override
        public void showBookmarks(List<BookmarkEntry> values) {
                this.adapter.notifyItemRangeRemoved(0, values.size() - 1);
                // Replaces the whole contents. The empty-state text is then hidden, because
                // BookmarkListPresenter calls showBookmarks only with a non-empty list.
                this.bookmarks.clear();
                this.bookmarks.addAll(values);
                this.adapter.notifyDataSetChanged();
                tvNoBookmark.setVisibility(View.GONE);
        }

        @Override
        public void onEditClicked(BookmarkEntry entry) {

                // edit bookmark
                Bundle args = new Bundle();
                // Opened in edit mode with the entry's current title and url, which the edit
                // screen keeps as its original values.
                args.putBoolean("edit", true);
                args.putString("title", entry.getTitle());
                args.putString("url", entry.getUrl());

                // The edit screen's target is this controller's own target, not this controller,
                // so the AddEditListener callbacks go there; the same vertical animation runs on
                // push and pop.
                getRouter().pushController(RouterTransaction
                        .with(new AddEditBookmarkViewController(getTargetController(), args))
                        .pushChangeHandler(new VerticalChangeHandler())
                        .popChangeHandler(new VerticalChangeHandler())
                        .tag("addeditbookmark"));

        }

        @Override
        public void onDeleteClicked(BookmarkEntry entry) {

                //elimino dal db
                int position = this.bookmarks.indexOf(entry);
                // The index is found before deleting, using indexOf and so BookmarkEntry equality;
                // the presenter hands it back with onDeleted.
                getPresenter().deleteBookmark(position, entry);

        }

        @Override
        public void onDeleteError() {
                Toast.makeText(getActivity(), R.string.error_delete_bookmark, Toast.LENGTH_LONG).show();

        }

        @Override
        public void onOpenClicked(BookmarkEntry entry) {
                // The pop animation is set before popping, then the target is handed the entry to
                // open.
                overridePopHandler(new VerticalChangeHandler());
                getRouter().popCurrentController();
                listener.onBookmarkPicked(entry);
        }

        @Override
        public void showEmpty() {
                // Called only when the load returns no entries; the bookmarks list itself is not
                // touched.
                tvNoBookmark.setVisibility(View.VISIBLE);
        }

        public interface BookmarkSelectionListener {
                void onBookmarkPicked(BookmarkEntry entry);
                void onBookmarkDeleted(BookmarkEntry entry);
        }
}
