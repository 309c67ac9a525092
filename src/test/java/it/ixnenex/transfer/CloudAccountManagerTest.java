/*
 * Links a cloud account through CloudAccountManager against a CloudDriveServer started in a
 * temporary folder for each test. It then checks the account list, the persisted AccountStore, and
 * the presenter and adapter that show the account. setUp points ServiceFactory's static endpoint
 * fields at that server, resets the manager singleton and configures it with a fixed key, redirect
 * and state. link() runs the sign-in path: startLogin must launch AuthActivity with the
 * authorization URL, then a redirect carrying a code and the given state goes to onRedirect, and
 * the main looper is pumped until the listener reports a token or an error. Results are read back
 * through the manager and through a fresh AccountStore.
 */
package it.ixnenex.transfer;

import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import example.cloudproviders.CloudDriveServer;

import it.ixnenex.auth.callback.SessionListener;
import it.ixnenex.auth.session.CloudServiceSession;
import it.ixnenex.auth.session.ProgressState;
import it.ixnenex.cloudmanager.activities.AuthActivity;
import it.ixnenex.cloudmanagercore.config.ServiceFactory;
import it.ixnenex.amerigo.R;
import it.ixnenex.cloudmanagercore.model.AccessServiceTokenData;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceUserInfoModel;
import it.ixnenex.tdownloader.archive.files.CloudAccountResumeAdapter;
import it.ixnenex.tdownloader.archive.ArchivePresenter;
import it.ixnenex.tdownloader.archive.ArchiveView;
import it.ixnenex.tdownloader.archive.cloudaccount.CloudAccountInfoTask;
import it.ixnenex.tdownloader.archive.cloudaccount.CloudAccountListTask;
import it.ixnenex.tdownloader.download.AccountStore;
import it.ixnenex.tdownloader.model.CloudAccountResumeEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Linking a Dropbox account as the accounts page does it (startLogin, then the redirect that the
 * sign-in page sends), against the local replacement of the provider's endpoints.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudAccountManagerTest {

    /**
     * A new folder per test keeps the server's files apart between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CloudDriveServer server;
    private Application app;
    private CloudAccountManager manager;
    /**
     * Set by the listener, and link polls until one of these is non-null. Both start null in every
     * test because JUnit creates a new instance per test method.
     */
    private AccessServiceTokenData received;
    private ProgressState error;

    private final SessionListener listener = new SessionListener() {
        @Override
        public void onSessionError(ProgressState ex) {
            error = ex;
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onAccessTokenReceived(AccessServiceTokenData token) {
            received = token;
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new CloudDriveServer(tmp.newFolder()).start();
        // Each setting key loses its first six characters, dots become underscores and the rest is
        // upper-cased, naming a public static field of ServiceFactory. For example, a key whose
        // part after those six characters is dropbox.auth sets DROPBOX_AUTH, the field checked in
        // link. A key with no matching field makes getField throw NoSuchFieldException and fails
        // setup.
        for (Map.Entry<String, String> e : server.settings().entrySet()) {
            ServiceFactory.class.getField(e.getKey().substring(6).replace('.', '_').toUpperCase()).set(null, e.getValue());
        }
        app = RuntimeEnvironment.getApplication();
        // Clearing the static instance makes getInstance build a manager with this test's
        // application and settings instead of reusing one from another test.
        CloudAccountManager.instance = null;
        manager = CloudAccountManager.getInstance(app);
        // state-1 is the value a redirect must carry for the login to complete;
        // aRedirectWithAnotherStateLinksNothing relies on it.
        manager.configureDropbox("key", "app://redirect", "secret", "state-1");
        // Tests later open new AccountStore objects on the same application to read what the
        // manager persisted.
        manager.setRepository(new AccountStore(app));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns the first linked account, or null if the manager lists none.
     */
    private CloudServiceSession link(String state) throws Exception {
        manager.startLogin("id", 1, listener);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), started.getComponent().getClassName());
        // The authorization URL must start with the configured auth endpoint followed by the
        // client id key.
        assertTrue(started.getStringExtra("uri_auth").startsWith(ServiceFactory.DROPBOX_AUTH + "?client_id=key"));
        manager.onRedirect(Uri.parse("app://redirect?code=granted&state=" + state));
        // Polls up to 200 times with a 50 ms sleep, about ten seconds, idling the main looper so
        // posted callbacks can run.
        for (int i = 0; i < 200 && received == null && error == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        List<CloudServiceSession> accounts = manager.getAccounts().blockingGet();
        return accounts.isEmpty() ? null : accounts.get(0);
    }

    @Test
    public void aDropboxAccountIsLinkedAndStored() throws Exception {
        CloudServiceSession session = link("state-1");
        assertNotNull(received);
        // The account id is the reported email followed by _DropBox.
        assertEquals("user@dropbox.local_DropBox", session.getAccountId());
        assertEquals("user@dropbox.local", manager.getClient(session).getUserInfo().blockingGet().getEmail());
        // A separate store sees one saved account, so linking writes the account to storage.
        assertEquals(1, new AccountStore(app).loadAccounts().blockingGet().size());
    }

    @Test
    public void aRedirectWithAnotherStateLinksNothing() throws Exception {
        // With a state other than state-1, no account is listed and the listener receives an
        // error.
        assertEquals(null, link("forged"));
        assertNotNull(error);
    }

    @Test
    public void aRefreshedTokenIsStoredUnderTheSameAccount() throws Exception {
        CloudServiceSession session = link("state-1");
        String old = session.getAccessToken().getService_access_token();
        // The server is given the current token as expiredToken. The assertions below expect the
        // request to end with a different token stored under the same account id.
        server.expiredToken = old;
        manager.getClient(session).getSpaceAllocation().blockingGet();
        CloudServiceSession stored = new AccountStore(app).loadAccounts().blockingGet().get(0);
        assertEquals("user@dropbox.local_DropBox", stored.getAccountId());
        assertNotEquals(old, stored.getAccessToken().getService_access_token());
        // The session still yields a client after the token changed.
        assertNotNull(manager.getClient(session));
    }

    @Test
    public void anUnlinkedAccountIsGone() throws Exception {
        CloudServiceSession session = link("state-1");
        // The test polls after deleteAccount, up to 100 times at 50 ms, before both the manager
        // and a fresh store must be empty.
        manager.deleteAccount(session);
        for (int i = 0; i < 100 && !manager.getAccounts().blockingGet().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertTrue(manager.getAccounts().blockingGet().isEmpty());
        assertTrue(new AccountStore(app).loadAccounts().blockingGet().isEmpty());
    }

    @Test
    public void theAccountsPageListsAndSyncsTheAccount() throws Exception {
        link("state-1");
        final List<CloudAccountResumeEntry> shown = new ArrayList<>();
        final List<CloudAccountResumeEntry> synced = new ArrayList<>();
        // The presenter gets list and info tasks built on the same manager, so it sees the account
        // linked above.
        ArchivePresenter presenter = new ArchivePresenter(new CloudAccountListTask(manager), new CloudAccountInfoTask(manager));
        presenter.attachView(new ArchiveView() {
            public void showAccounts(ArrayList<CloudAccountResumeEntry> accounts) {
                shown.addAll(accounts);
            }

            public void onAccountSynced(CloudAccountResumeEntry entry, int position) {
                synced.add(entry);
            }

            public void showProgress() {
            }

            public void onAccountSyncError(CloudAccountResumeEntry entry, int position) {
            }

            public void hideProgress() {
            }

            public void showLoadError() {
            }
        });
        presenter.loadAccounts();
        // showAccounts may be delivered through the main looper, so the looper is idled between
        // sleeps.
        for (int i = 0; i < 100 && shown.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals("user@dropbox.local_DropBox", shown.get(0).getCloudAccount().getAccountId());
        // Syncing the first row is expected to fill in its space figures and user info.
        presenter.syncAccount(shown.get(0), 0);
        for (int i = 0; i < 100 && synced.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(synced.get(0).getSpaceModel().getAllocatedSpace() > 0);
        assertEquals("user@dropbox.local", synced.get(0).getCloudAccount().getUserInfo().getEmail());
    }

    @Test
    public void anAccountWithoutADisplayNameIsListedByItsIdAndOpensOnATap() throws Exception {
        // the second as OneDriveService.toUserInfo makes it for an owner with no display name
        List<CloudAccountResumeEntry> entries = new ArrayList<>();
        // account_id is taken from entries.size() before the add, giving id-0 to the named account
        // and id-1 to the one with no name.
        for (String name : new String[]{"Local User", null}) {
            CloudServiceUserInfoModel info = new CloudServiceUserInfoModel();
            info.setDispayName(name);
            info.setAccount_id("id-" + entries.size());
            CloudServiceSession session = new CloudServiceSession();
            session.setStatus(2);
            session.setUserInfo(info);
            CloudAccountResumeEntry entry = new CloudAccountResumeEntry();
            entry.setCloudAccount(session);
            entries.add(entry);
        }
        // A one-element array lets the lambda record the clicked entry while the variable itself
        // stays effectively final.
        Object[] opened = {null};
        // Wrapping the application with AppTheme gives the inflated row the app theme.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // The proxy listener stores the first argument of onItemClick and returns null for any
        // method.
        CloudAccountResumeAdapter adapter = new CloudAccountResumeAdapter(context, entries, (CloudAccountResumeAdapter.CloudAccountResumeListener) java.lang.reflect.Proxy.newProxyInstance(
                CloudAccountResumeAdapter.class.getClassLoader(), new Class[]{CloudAccountResumeAdapter.CloudAccountResumeListener.class}, (proxy, method, a) -> {
                    if (method.getName().equals("onItemClick")) opened[0] = a[0];
                    return null;
                }));
        // One row holder is created and first bound to entry 0.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        adapter.onBindViewHolder(row, 0);
        // the same row, recycled for the account without a name
        adapter.onBindViewHolder(row, 1);
        // After rebinding, the mail field shows the user_id string formatted with id-1 rather than
        // text left from the named account.
        assertEquals(String.format(context.getString(R.string.user_id), "id-1"), ((TextView) row.itemView.findViewById(R.id.tv_user_mail)).getText().toString());
        row.itemView.performClick();
        // Identity comparison: the click must hand over the entry bound last, not the first one or
        // a copy.
        assertTrue(opened[0] == entries.get(1));
    }
}
