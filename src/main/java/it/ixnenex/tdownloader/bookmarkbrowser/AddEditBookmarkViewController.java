/*
 * Shows a form for a bookmark's title and address. It adds a new bookmark, or, when opened with
 * edit set, changes or deletes an existing one. onCreateView fills the form from edit, title and
 * url, which come from the constructor arguments or from onRestoreInstanceState. It wires the save
 * and delete clicks to AddEditBookmarkPresenter. The presenter answers through the
 * AddEditBookmarkView methods, which close the screen and report to the target controller through
 * AddEditListener. initDependencies creates the repository and both tasks before the presenter
 * exists, because createPresenter hands those tasks over.
 */
package it.ixnenex.tdownloader.bookmarkbrowser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bluelinelabs.conductor.Controller;
import com.google.android.material.textfield.TextInputLayout;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseController;
import it.ixnenex.tdownloader.model.BookmarkEntry;
import it.ixnenex.tdownloader.download2.KeyboardUtils;

public class AddEditBookmarkViewController extends BaseController implements AddEditBookmarkView{

        @BindView(R.id.iv_cancel_add)
        ImageView ivCancelAdd;
        @BindView(R.id.tv_save_bookmark)
        TextView tvSaveBookmark;
        @BindView(R.id.rl_toolbar)
        RelativeLayout rlToolbar;
        @BindView(R.id.et_title_site)
        EditText etTitleSite;
        @BindView(R.id.ti_title)
        TextInputLayout tiTitle;
        @BindView(R.id.et_url_site)
        EditText etUrlSite;
        @BindView(R.id.ti_url)
        TextInputLayout tiUrl;
        @BindView(R.id.rl_insert_data)
        LinearLayout rlInsertData;
        @BindView(R.id.btn_delete_bookmark)
        Button btnDeleteBookmark;
        @BindView(R.id.v_divider)
        View vDivider;
        @BindView(R.id.rl_root)
        RelativeLayout rlRoot;
        @BindView(R.id.tv_title_action)
        TextView tvTitleAction;


        /**
         * True shows the delete button and the edit title. False hides the delete button and the
         * divider.
         */
        private boolean edit;
        /**
         * title and url keep the values the screen was opened with, not what the user types; the
         * delete button and the address-change check in onSaveSuccess rely on that.
         */
        private String title;
        private String url;
        /**
         * Taken from the target controller in onAttach; null until then.
         */
        private AddEditListener listener;

        private BookmarkRepository repository;
        private SaveBookmarkTask saveTask;
        private DeleteBookmarkTask deleteTask;


        /**
         * Leaves edit, title and url unset; they get values only through onRestoreInstanceState.
         */
        public AddEditBookmarkViewController(){
                initDependencies();
        }

        /**
         * args must not be null, since edit, title and url are read straight from it; a missing
         * edit key reads as false, which opens the screen in add mode.
         */
        public AddEditBookmarkViewController(Controller targetController, Bundle args) {
                super(args);
                this.edit = args.getBoolean("edit");
                this.title = args.getString("title");
                this.url = args.getString("url");

                // The target controller receives the AddEditListener callbacks and must implement
                // that interface, see onAttach.
                setTargetController(targetController);

                initDependencies();
        }

        public void initDependencies() {
                this.repository = BookmarkRepository.getInstance();
                this.saveTask = new SaveBookmarkTask(this.repository);
                this.deleteTask = new DeleteBookmarkTask(this.repository);
        }

        @Override
        protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
                View v = inflater.inflate(getLayoutId(), container, false);
                ButterKnife.bind(this, v);
                applyStatusBarColor(v, R.color.browser_primary_dark);

                ivCancelAdd.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                getRouter().popCurrentController();
                        }
                });

                tvSaveBookmark.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                                // Nothing is saved when validation fails; the error is shown on
                                // the field instead.
                                if( validateInput() ){
                                        getPresenter().saveBookmark(etTitleSite.getText().toString(), etUrlSite.getText().toString());
                                }

                        }
                });

                // In add mode title and url may be null, which leaves the fields empty.
                etTitleSite.setText(this.title);
                etUrlSite.setText(this.url);

                if( !this.edit ){
                        vDivider.setVisibility(View.GONE);
                        btnDeleteBookmark.setVisibility(View.GONE);
                }
                else {
                        tvTitleAction.setText(R.string.edit_bookmark);
                        btnDeleteBookmark.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                        // Deletes by the address and title the screen was opened
                                        // with, so text typed into the fields is ignored here.
                                        BookmarkEntry entry = new BookmarkEntry();
                                        entry.setUrl(url);
                                        entry.setTitle(title);
                                        getPresenter().deleteBookmark(entry);
                                }
                        });

                }

                // blocco il click
                rlRoot.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {}
                });

                return v;
        }

        /**
         * Returns false and sets an error on the first empty field. Title is checked first, so
         * title "" and url "" give only the title error and false.
         */
        private boolean validateInput() {

                boolean ret = true;

                String title = etTitleSite.getText().toString();
                String url = etUrlSite.getText().toString();

                if( title == null || title.isEmpty() ){
                        etTitleSite.setError(getResources().getString(R.string.title_error_bookmark));
                        ret = false;
                }
                else if( url == null || url.isEmpty() ){
                        etUrlSite.setError(getResources().getString(R.string.bookmark_missing_url));
                        ret = false;
                }
                return ret;
        }


        protected int getLayoutId() {
                return R.layout.add_bookmark_fragmnet_layout;
        }

        @Override
        public AddEditBookmarkPresenter createPresenter() {
                return new AddEditBookmarkPresenter(this.saveTask, this.deleteTask);
        }

        @Override
        public void onSaveSuccess(BookmarkEntry entry) {
                // An edited address replaces the bookmark of the address the screen was opened with.
                if( this.edit && !entry.getUrl().equals(this.url) ){
                        // Only url is set on old, and the delete's result and any error are
                        // discarded. For example, a bookmark opened with url a.com and saved as
                        // b.com saves b.com and then deletes a.com.
                        BookmarkEntry old = new BookmarkEntry();
                        old.setUrl(this.url);
                        repository.deleteBookmark(old).subscribe((deleted, error) -> {});
                }
                // The screen is popped first, then the target is told the bookmarks changed.
                getRouter().popCurrentController();
                listener.onBookmarkChanged();
        }

        @Override
        public void onSaveError() {

                // Unlike a failed delete, a failed save also reports onBookmarkFailed to the
                // target; the screen stays open.
                Toast.makeText(getActivity(), R.string.error_save_bookmark, Toast.LENGTH_SHORT).show();
                listener.onBookmarkFailed();
        }

        @Override
        public void onDeleteSuccess(BookmarkEntry entry) {

                getRouter().popCurrentController();
                listener.onBookmarkChanged();
        }

        @Override
        public void onDeleteError() {
                Toast.makeText(getActivity(), R.string.error_delete_bookmark, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onAttach(View view) {
                super.onAttach(view);

                // Requires the target controller to implement AddEditListener, otherwise the cast
                // throws ClassCastException; a null target leaves listener null.
                listener = (AddEditListener) getTargetController();

        }

        @Override
        protected void onDestroy() {
                super.onDestroy();
        }

        @Override
        protected void onDetach(View view) {
                super.onDetach(view);
                // Hides the soft keyboard using the view still held at this point.
                KeyboardUtils.hideKeyboard(getView());
        }

        @Override
        protected void onRestoreInstanceState(Bundle savedInstanceState) {
                super.onRestoreInstanceState(savedInstanceState);

                // Reads back what onSaveInstanceState wrote, under the same keys the constructor
                // reads, so a recreated screen rebuilds its form.
                this.edit = savedInstanceState.getBoolean("edit");
                this.title = savedInstanceState.getString("title");
                this.url = savedInstanceState.getString("url");

        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
                super.onSaveInstanceState(outState);

                outState.putBoolean("edit", this.edit);
                outState.putString("title", this.title);
                outState.putString("url", this.url);

        }


        @Override
        public AddEditBookmarkPresenter getPresenter() {
                return (AddEditBookmarkPresenter) super.getPresenter();
        }


        public interface AddEditListener {
                void onBookmarkChanged();
                void onBookmarkFailed();
        }
}
