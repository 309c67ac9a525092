/*
 * Keeps one TCP link to the arena daemon and turns its replies into listener callbacks. Once host
 * and port are set, connect starts a DoConnectionThread. That thread reads the welcome banner,
 * follows any overload redirect and authenticates. On success it starts the ReceiverThread, which
 * starts the MessageProcessor, and then a PingSenderThread. The receiver cuts incoming text at
 * each carriage return, Base64-decodes each frame and queues it in messageStack; the processor
 * pops frames in order, parses the JSON and dispatches on its response field. Callbacks run on
 * these background threads, and disconnect closes the streams so the receiver sees the loss and
 * stops the other threads.
 */
package com.calrolin.bdarenaconnector.core;

import android.content.Context;
import android.util.Log;

import com.calrolin.bdarenaconnector.data.BDArenaMatchData;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.data.BDArenaTableData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.utils.BDBase64;
import com.calrolin.bdarenaconnector.utils.BDLogger;
import com.calrolin.bdarenaconnector.utils.BDParams;
import com.calrolin.bdarenaconnector.utils.BDUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe custodee della connessione ad arena daemon usata per servizi di arena play
 */
public class BDArenaPlayConnector {
    private static final String TAG = "BDArenaPlayConnector"; // Identificativo del tag per i messaggi di log inviati alla console di Android

    private Context context; // Contesto di esecuzione dell'applicazione
    /**
     * Starts at -1, so the first check in PingSenderThread always finds more than the interval
     * elapsed and pings at once. It is never reset when a connection closes, so a reconnect after
     * a long pause also pings at once.
     */
    private long lastPingTime; // Istante dell'ultimo invio del comando di ping
    /**
     * A non-null socket is the only test isConnected uses. DoConnectionThread sets it before the
     * handshake ends, so public requests pass their connection check while authentication is still
     * running.
     */
    private Socket socket; // Socket di connessione
    /**
     * Set to null by closeConnection. A ReceiverThread that reaches its next read afterwards gets
     * a NullPointerException, which it handles as a closed connection.
     */
    private BufferedReader in; // Stream di ricezione del socket
    private BufferedWriter out; // Stream di trasmissione del socket
    /**
     * Every connection, request and push event is reported here, from the thread that produced it
     * rather than from the caller's thread.
     */
    private BDArenaPlayConnectorListener listener; // Listener a cui inviare gli eventi di servizio
    private ReceiverThread receiver; // Thread ricevitore dei messaggi
    private PingSenderThread pingSenderThread;// Thread trasmettitore dei comandi di ping
    /**
     * Created and started by the ReceiverThread, not by the connector itself. When the link drops,
     * the receiver stops it by setting its stop flag.
     */
    private MessageProcessor processorThread; // Thread di elaborazione dei messaggi ricevuti
    /**
     * Used as a FIFO queue: frames are appended at the end and taken from index 0. Both steps
     * happen while holding the list's own monitor, because the receiver and the processor touch it
     * from different threads.
     */
    private ArrayList<String> messageStack; // Coda dei messaggi ricevuti ma non ancora processati
    private String host; // Indirizzo del daemon
    /**
     * -1 means not configured. connect will not start an attempt while it is negative or while
     * host is empty.
     */
    private int port; // Porta per la connessione al daemon
    /**
     * Guards only the check-and-replace of receiver in startReceivingThread, so two callers cannot
     * both decide to start a new receiver.
     */
    private Object receiverLock; // Lock di controllo sull'accesso al thread ricevitore

    /**
     * Leaves the connector unconnected, with no host, no port and an empty queue. setHost and
     * setPort must be called before connect can start an attempt. The constructor is protected, so
     * instances come from this package or from subclasses.
     */
    protected BDArenaPlayConnector(Context context, BDArenaPlayConnectorListener listener) {
        this.messageStack = new ArrayList<String>();
        this.receiverLock = new Object();
        this.context = context;
        this.lastPingTime = -1;
        this.socket = null;
        this.listener = listener;
        this.host = "";
        this.port = -1;
    }

    // Inserisce un messaggio nella coda di attesa
    private void addMessageToStack(String message) {
        // Locks the same list that getMessageFromStack locks, so a push from the receiver thread
        // never interleaves with a pop from the processor thread.
        synchronized (this.messageStack) {
            this.messageStack.add(message);
        }
    }

    // Chiude la connessione
    private void closeConnection() {
        // Closes the writer, the reader and the socket in that order and nulls each one. After
        // that, isConnected is false and sender returns -1. An IOException from any close is
        // printed and ends the method at that point.
        try {
            if (this.out != null) {
                this.out.close();
                this.out = null;
            }
            if (this.in != null) {
                this.in.close();
                this.in = null;
            }
            if (this.socket != null) {
                this.socket.close();
                this.socket = null;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Chiude la connessione, specificando la causa
    private void closeConnection(Exception cause) {
        // Logs the message of the exception that ended the attempt, then does the plain close.
        BDLogger.d(TAG, "Connection closed: cause-> " + cause.getMessage(), BDArenaSettings.isEnabledArenaPlayConsoleLog());
        this.closeConnection();
    }

    // Preleva un messaggio dalla coda di attesa, se presente
    private String getMessageFromStack() {
        // Returns the oldest queued frame and removes it, or returns null when the queue is empty.
        // The MessageProcessor treats null as the cue to sleep before polling again.
        synchronized (this.messageStack) {
            try {
                if (this.messageStack.size() > 0) {
                    String message = this.messageStack.get(0);
                    this.messageStack.remove(0);
                    return message;
                }
            }
            catch (ArrayIndexOutOfBoundsException e) {
            }
            return null;
        }
    }

    // Invia un messaggio di richiesta al daemon, terminato dal separatore di riga
    private int sender(String message) {
        // Returns -2 for a null message, -1 when no socket or writer exists or the write fails,
        // and 0 once the text and a carriage return have been flushed. A return of 0 means only
        // that the bytes were handed to the socket; the daemon's answer arrives later through the
        // MessageProcessor.
        if (message == null) return -2;
        if (this.socket != null && this.out != null) {
            BDLogger.d(TAG, "request sent -> " + message, BDArenaSettings.isEnabledArenaPlayConsoleLog());
            try {
                this.out.write(message);
                // Every request ends with a lone carriage return and no line feed. This is the
                // same terminator the ReceiverThread splits incoming data on.
                this.out.write("\r");
                this.out.flush();
                return 0;
            }
            catch (IOException e) {
                return -1;
            }
        }
        return -1;
    }

    // Verifica se il thread ricevitore è in esecuzione, altrimenti lo avvia
    private void startReceivingThread() {
        // A new receiver is made only when none exists or the previous one has set its stop flag.
        // After a drop, a new connection gets a fresh thread, while a receiver that is still
        // running is left in place.
        synchronized (this.receiverLock) {
            if (this.receiver == null || this.receiver.stop == true) {
                this.receiver = new ReceiverThread();
                this.receiver.start();
            }
        }
    }

    // Inoltra l'accettazione al challenge relativo all'invito ricevuto, specificato dall'id passato per parametro
    public int acceptInvitationToChallengeWithId(String challengeId) {
        // Returns -1 without sending when not connected; otherwise it returns the sender code. The
        // outcome comes later from the accept-invitation branch of the MessageProcessor, which
        // reports success or one of the codes 703, 705, 706, 707 and 709, or 500 for any other
        // result.
        if (!this.isConnected()) return -1;
        BDParams params = new BDParams();
        params.put("method", ARENA_PLAY_METHOD_ACCEPT_CHALLENGE_INVITATION);
        params.put("challenge_id", challengeId);
        return this.sender(params.getAsString());
    }

    // Notifica al daemon l'aggiornamento del profilo del giocatore locale
    protected void arenaConnectorLocalPlayerDidUpdateProfileInfo() {
        // Does nothing when no socket exists, and it ignores the sender result, so a write that
        // fails is never reported.
        if (this.socket == null) return;

        // Needs the local player data from BDArenaConnectorCore to be present. The auid is sent as
        // decimal text, so 42 becomes "42".
        BDArenaPlayerData localPlayer = BDArenaConnectorCore.getInstance().getLocalPlayerData();
        BDParams params = new BDParams();
        params.put("method", ARENA_PLAY_METHOD_PROFILE_DID_UPDATE);
        params.put("auid", Integer.valueOf(localPlayer.getAuid()).toString());
        // The access token and the device identifier are Base64-encoded from their default-charset
        // bytes, the same encoding the authentication step in DoConnectionThread uses.
        String access_token = BDBase64.encodeBytes(BDArenaConnectorCore.getInstance().getAccessToken().getBytes());
        String udid = BDBase64.encodeBytes(BDUtils.getUniqueDeviceIdentifier().getBytes());
        params.put("access_token", access_token);
        params.put("udid", udid);
        this.sender(params.getAsString());
    }

    // Inoltra la cancellazione del challenge specificato dall'id passato per parametro
    public int cancelChallengeWithId(String challengeId) {
        // The reply to this request maps result 1 to
        // arenaPlayChallengeCancellationSuccessfullyCompleted. It maps -1 to error 703 and -2 to
        // error 704, both through arenaPlayChallengeCancellationFailed; any other value becomes
        // 500.
        if (!this.isConnected()) return -1;
        BDParams params = new BDParams();
        params.put("method", ARENA_PLAY_METHOD_CANCEL_CHALLENGE);
        params.put("challenge_id", challengeId);
        return this.sender(params.getAsString());
    }

    // Apre la connessione con arena daemon inviando le informazioni di autenticazione.
    // In caso di connessione già effettuata invia il relativo evento connessione avvenuta
    public void connect() {
        // Checks the login first, so a missing login always gives error 504 through
        // arenaPlayConnectionFailed. That callback runs on the caller's thread, before any socket
        // work.
        if (!BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated()) {
            Log.d(TAG, "before connecting to chat, the local player needs to be authenticated.");
            BDArenaError arenaError = new BDArenaError("ArenaErrorDomain", 504);
            arenaError.addParam("description", "Authentication required");
            this.listener.arenaPlayConnectionFailed(arenaError);
            return;
        }
        // An existing socket is reported as established at once, on the caller's thread, without
        // checking whether its handshake has finished.
        if (this.socket != null) {
            this.listener.arenaPlayConnectionEstablished();
        }
        else if (!this.host.equals("") && this.port >= 0) {
            new DoConnectionThread().start();
        }
        else {
            // Uses the same 504 code and description as the missing-login case above.
            BDLogger.d(TAG, " missing connection parameters (try to authenticate first)", BDArenaSettings.isEnabledArenaPlayConsoleLog());
            BDArenaError arenaError = new BDArenaError("ArenaErrorDomain", 504);
            arenaError.addParam("description", "Authentication required");
            this.listener.arenaPlayConnectionFailed(arenaError);
        }
    }

    // Inoltra al daemon la richiesta di creazione di un challenge con il nome specificato (identificativo della partita da giocare),
    // con una stringa indicante i parametri da inviare al game server (Param),
    // e con l'elenco dei giocatori da invitare
    public int createChallenge(String name, String param, List<BDArenaPlayerData> players) {
        // Returns -1 when not connected and -4 for a null or empty player list. The count is taken
        // before the local player is filtered out, so a list holding only the local player still
        // sends an empty array.
        if (!this.isConnected()) return -1;
        if (players == null || players.size() == 0) return -4;

        // The challenge name is the Base64 form of its default-charset bytes. A null param is sent
        // as an empty string instead of being encoded.
        name = BDBase64.encodeBytes(name.getBytes());
        if (param == null) {
            param = "";
        }
        else {
            param = BDBase64.encodeBytes(param.getBytes());
        }
        // Only the auids of players other than the local one go into the JSON array. For example,
        // players with auids 12, 34 and 56 and a local auid of 34 give the array [12,56]; its text
        // is then Base64-encoded into players64.
        JSONArray playersArray = new JSONArray();
        for (BDArenaPlayerData arenaPlayer: players) {
            if (arenaPlayer.getAuid() != BDArenaConnectorCore.getInstance().getLocalPlayerData().getAuid()) {
                playersArray.put(arenaPlayer.getAuid());
            }
        }
        String players64 = BDBase64.encodeBytes(playersArray.toString().getBytes());

        BDParams params = new BDParams();
        params.put("method", ARENA_PLAY_METHOD_CREATE_CHALLENGE);
        params.put("name", name);
        params.put("param", param);
        params.put("players", players64);
        // The answer comes later in the create-challenge branch. It carries either error_code
        // (700, 701 or 702, anything else giving 500) or the new challenge's id, mode, param,
        // match id and players.
        return this.sender(params.getAsString());
    }

    // Chiude la connessione con arena daemon
    public void disconnect() {
        // Only closes the streams and the socket. The receiver sees the closed or nulled reader on
        // its next read; it then stops the processor and ping threads and reports
        // arenaPlayConnectionDidClose.
        this.closeConnection();
    }

    protected String getHost() {
        return this.host;
    }

    // Inoltra la richiesta di ottenere la stringa relativa ai parametri del game server del tavolo da gioco
    public int getParamStringForTableWithId(String tableId) {
        // The reply carries table_id and a Base64 param string. The string is decoded before
        // arenaPlayParamReceivedForTable is called.
        if (!this.isConnected()) return -1;
        BDParams params = new BDParams();
        params.put("method", ARENA_PLAY_METHOD_GET_PARAM_FOR_TABLE);
        params.put("table_id", tableId);
        return this.sender(params.getAsString());
    }

    // Richiede la lista dei giocatori partecipanti al match specificato
    public int getPlayersListForMatchWithId(int matchId) {
        // The match id is sent as decimal text built by string concatenation. Each player in the
        // reply is built through BDArenaPlayerData.initWith64.
        if (!this.isConnected()) return -1;
        BDParams params = new BDParams();
        params.put("method", ARENA_PLAY_METHOD_GET_PLAYERS_LIST_FOR_MATCH);
        params.put("match_id", "" + matchId);
        return this.sender(params.getAsString());
    }

    // Richiede la lista dei giocatori partecipanti al tavolo da gioco specificato
    public int getPlayersListForTableWithId(String tableId) {
        // The reply's players array is decoded one entry at a time, and the result is delivered
        // with the table id through arenaPlayPlayersListReceived.
        if (!this.isConnected()) return -1;
        BDParams params = new BDParams();
        params.put("method", ARENA_PLAY_METHOD_GET_PLAYERS_LIST_FOR_TABLE);
        params.put("table_id", tableId);
        return this.sender(params.getAsString());
    }

    protected int getPort() {
        return this.port;
    }

    // Richiede lo stato del giocatore con l'id specificato
    public int getStatusForPlayerWithAuid(int auid) {
        // The reply's auid and integer status are passed unchanged to
        // arenaPlayStatusReceivedForPlayer.
        if (!this.isConnected()) return -1;
        BDParams params = new BDParams();
        params.put("method", ARENA_PLAY_METHOD_GET_STATUS_FOR_PLAYER);
        params.put("auid", Integer.valueOf(auid).toString());
        return this.sender(params.getAsString());
    }

    // Inoltra la richiesta di ottenere la lista dei tavoli da gioco, impostando nel dettaglio dei tavoli la lingua corrente
    public int getTablesList() {
        // The language is read from BDArenaConnectorCore at send time. The reply holds a Base64
        // JSON array of tables plus counts of active matches and active players.
        if (!this.isConnected()) return -1;
        BDParams params = new BDParams();
        params.put("method", ARENA_PLAY_METHOD_GET_TABLES_LIST);
        params.put("language", BDArenaConnectorCore.getInstance().getCurrentLanguage());
        return this.sender(params.getAsString());
    }

    // Verifica se la connessione è stata stabilita con successo
    public boolean isConnected() {
        // True from the moment DoConnectionThread creates the socket until closeConnection nulls
        // it. This includes the whole handshake and any connection that failed without
        // closeConnection being called.
        return (this.socket != null);
    }

    // Inoltra la richiesta di abbandono del challenge specificato dall'ID
    public int leaveChallengeWithId(String challengeId) {
        // The reply's result of 1 reports arenaPlayChallengeSuccessfullyLeft. Codes 703, 705, 706,
        // 707 and 709 keep their value in arenaPlayLeaveChallengeDidFail; any other value becomes
        // 500.
        if (!this.isConnected()) return -1;
        BDParams params = new BDParams();
        params.put("method", ARENA_PLAY_METHOD_LEAVE_CHALLENGE);
        params.put("challenge_id", challengeId);
        return this.sender(params.getAsString());
    }

    // Inoltra la richiesta di abbandono della partita
    public int leaveMatchWithId(int matchId) {
        // The reply is handled by the leave-match branch, which maps result 1 to success, -1 to
        // error 711, -2 to error 712 and -3 to a generic 500.
        if (!this.isConnected()) return -1;
        BDParams params = new BDParams();
        params.put("method", ARENA_PLAY_METHOD_LEAVE_MATCH);
        params.put("match_id", "" + matchId);
        return this.sender(params.getAsString());
    }

    // Inoltra il rifiuto nel partecipare al challenge relativo all'invito ricevuto
    public int refuseInvitationToChallengeWithId(String challengeId) {
        // The refusal reply uses the same code mapping as acceptance, but routed to the refusal
        // callbacks.
        if (!this.isConnected()) return -1;
        BDParams params = new BDParams();
        params.put("method", ARENA_PLAY_METHOD_REFUSE_CHALLENGE_INVITATION);
        params.put("challenge_id", challengeId);
        return this.sender(params.getAsString());
    }

    // Inoltra al daemon la richiesta di registrazione al tavolo da gioco specificato
    public int registerToTableWithId(String tableId) {
        // The reply's already_registered flag decides the outcome. A value of 1 means the player
        // was already on the table; otherwise the assigned match id is reported with the success
        // callback.
        if (!this.isConnected()) return -1;
        BDParams params = new BDParams();
        params.put("method", ARENA_PLAY_METHOD_REGISTER_TO_TABLE);
        params.put("table_id", tableId);
        return this.sender(params.getAsString());
    }

    // Richiede il recapito di un messaggio a tutti i giocatori che partecipano al match
    public int sendMessageToAllPlayersInMatch(String message, int matchId) {
        // Checks the connection before the message, so a disconnected call with an empty message
        // returns -1, not -2. The text is Base64-encoded from its default-charset bytes.
        if (!this.isConnected()) return -1;
        if (message == null || message.length() == 0) return -2;
        String message64 = BDBase64.encodeBytes(message.getBytes());
        BDParams params = new BDParams();
        params.put("method", ARENA_PLAY_METHOD_SEND_MESSAGE_TO_PLAYERS_IN_MATCH);
        params.put("match_id", "" + matchId);
        params.put("message", message64);
        return this.sender(params.getAsString());
    }

    // Richiede il recapito di un messaggio al giocatore identificato dall'id universale, nel contesto del match specificato
    public int sendMessageToPlayerInMatch(String message, int auid, int matchId) {
        // Same checks and encoding as the broadcast version; the reply also carries the recipient
        // auid.
        if (!this.isConnected()) return -1;
        if (message == null || message.length() == 0) return -2;
        String message64 = BDBase64.encodeBytes(message.getBytes());
        BDParams params = new BDParams();
        params.put("method", ARENA_PLAY_METHOD_SEND_MESSAGE_TO_PLAYER_IN_MATCH);
        params.put("match_id", "" + matchId);
        params.put("auid", "" + auid);
        params.put("message", message64);
        return this.sender(params.getAsString());
    }

    /**
     * Read by connect, and copied once by DoConnectionThread when it starts, so a change during an
     * attempt does not affect that attempt.
     */
    protected void setHost(String host) {
        this.host = host;
    }

    /**
     * The value also serves as the reference in the overload check: a redirect back to this port
     * ends the attempt with error 507.
     */
    protected void setPort(int port) {
        this.port = port;
    }

    // Inoltra la richiesta di avvio della partita
    public int startChallengeWithId(String challengeId) {
        // Only failures of this request reach the listener. A result of 1 produces no callback in
        // the start-challenge branch.
        if (!this.isConnected()) return -1;
        BDParams params = new BDParams();
        params.put("method", ARENA_PLAY_METHOD_START_CHALLENGE);
        params.put("challenge_id", challengeId);
        return this.sender(params.getAsString());
    }

    // Inoltra al daemon la richiesta di cancellazione registrazione dal tavolo da gioco specificato
    public int unregisterFromTableWithId(String tableId) {
        // The reply is handled by the unregister branch, which combines not_registered_to_table
        // and unregistration_result into one of three callbacks.
        if (!this.isConnected()) return -1;
        BDParams params = new BDParams();
        params.put("method", ARENA_PLAY_METHOD_UNREGISTER_FROM_TABLE);
        params.put("table_id", tableId);
        return this.sender(params.getAsString());
    }

    /*********************************************************************************************************************************************************/

    /**
     * Thread custodee dell'esercizio di connessione ai server chat
     */
    private class DoConnectionThread extends Thread {
        public DoConnectionThread() {
        }

        @Override
        public void run() {
            // Host and port are copied at the start. localPort changes on an overload redirect,
            // while this.port stays at its configured value for the overload comparison.
            int localPort = BDArenaPlayConnector.this.port;
            String localHost = BDArenaPlayConnector.this.host;
            char[] buffer;
            int readed;

            // Each pass opens one socket and runs one handshake. The loop repeats only after an
            // overload redirect to a different port, and the break after successful authentication
            // is its only normal exit.
            while (true) {
                try {
                    BDArenaPlayConnector.this.socket = new Socket(localHost, localPort);
                    // Each read blocks for at most 30000 ms. During the handshake a timeout fails
                    // the attempt with 506, while in the ReceiverThread a timeout only lets its
                    // loop check its stop flag again.
                    BDArenaPlayConnector.this.socket.setSoTimeout(30000);
                    BDArenaPlayConnector.this.out = new BufferedWriter(new OutputStreamWriter(BDArenaPlayConnector.this.socket.getOutputStream()));
                    BDArenaPlayConnector.this.in = new BufferedReader(new InputStreamReader(BDArenaPlayConnector.this.socket.getInputStream()));
                }
                catch (UnknownHostException e) {
                    BDLogger.d(TAG, "gethostbyname failed", BDArenaSettings.isEnabledArenaPlayConsoleLog());
                    BDArenaError arenaError = new BDArenaError("ArenaErrorDomain", 505);
                    arenaError.addParam("description", "Daemon is unreachable");
                    BDArenaPlayConnector.this.closeConnection(e);
                    BDArenaPlayConnector.this.listener.arenaPlayConnectionFailed(arenaError);
                    return;
                }
                catch (IOException e) {
                    BDLogger.d(TAG, "socket error", BDArenaSettings.isEnabledArenaPlayConsoleLog());
                    BDArenaError arenaError = new BDArenaError("ArenaErrorDomain", 500);
                    arenaError.addParam("description", "SOCKET error");
                    BDArenaPlayConnector.this.closeConnection(e);
                    BDArenaPlayConnector.this.listener.arenaPlayConnectionFailed(arenaError);
                    return;
                }

                try {
                    // A single read of up to 1024 characters must contain the whole greeting. A
                    // return of -1 means the daemon closed the link straight away.
                    buffer = new char[1024];
                    readed = BDArenaPlayConnector.this.in.read(buffer, 0, buffer.length);
                    if (readed == -1) {
                        BDLogger.d(TAG, "handshake failed", BDArenaSettings.isEnabledArenaPlayConsoleLog());
                        BDArenaError arenaError = new BDArenaError("ArenaErrorDomain", 506);
                        arenaError.addParam("description", "Daemon handshake failed");
                        BDArenaPlayConnector.this.closeConnection();
                        BDArenaPlayConnector.this.listener.arenaPlayConnectionFailed(arenaError);
                        return;
                    }
                }
                catch (SocketTimeoutException e) {
                    BDLogger.d(TAG, "handshake failed", BDArenaSettings.isEnabledArenaPlayConsoleLog());
                    BDArenaError arenaError = new BDArenaError("ArenaErrorDomain", 506);
                    arenaError.addParam("description", "Daemon handshake failed");
                    BDArenaPlayConnector.this.closeConnection(e);
                    BDArenaPlayConnector.this.listener.arenaPlayConnectionFailed(arenaError);
                    return;
                }
                catch (IOException e) {
                    BDLogger.d(TAG, "handshake failed", BDArenaSettings.isEnabledArenaPlayConsoleLog());
                    BDArenaError arenaError = new BDArenaError("ArenaErrorDomain", 506);
                    arenaError.addParam("description", "Daemon handshake failed");
                    BDArenaPlayConnector.this.closeConnection(e);
                    BDArenaPlayConnector.this.listener.arenaPlayConnectionFailed(arenaError);
                    return;
                }
                // readed is at least 0 here, because every failing path above has returned.
                String message = new String(buffer, 0, readed);

                // The greeting must match exactly, trailing line feed included. A greeting split
                // across two reads, or one with extra characters, falls into the final branch and
                // fails with 506.
                if (message.equals("welcome to arena proxy\n")) {
                    BDLogger.d(TAG, "response received -> " + message, BDArenaSettings.isEnabledArenaPlayConsoleLog());
                    // The authentication request carries a Base64 access token, a Base64 device
                    // identifier and the app version. Unlike the public request methods, it is
                    // sent as the text of params.getJSONObject() rather than getAsString.
                    BDParams params = new BDParams();
                    params.put("method", ARENA_PLAY_METHOD_AUTH_WITH_UDID_AND_TOKEN);
                    String access_token = BDBase64.encodeBytes(BDArenaConnectorCore.getInstance().getAccessToken().getBytes());
                    String udid = BDBase64.encodeBytes(BDUtils.getUniqueDeviceIdentifier().getBytes());
                    params.put("access_token", access_token);
                    params.put("udid", udid);
                    params.put("app_version", BDUtils.getAppVersion(BDArenaPlayConnector.this.context));
                    try {
                        JSONObject obj = params.getJSONObject();
                        int result = BDArenaPlayConnector.this.sender(obj.toString());
                        // Only -1 is checked, because sender cannot return -2 for the non-null
                        // text passed here.
                        if (result == -1) {
                            BDLogger.d(TAG, "handshake failed", BDArenaSettings.isEnabledArenaPlayConsoleLog());
                            BDArenaError arenaError = new BDArenaError("ArenaErrorDomain", 506);
                            arenaError.addParam("description", "Daemon handshake failed");
                            BDArenaPlayConnector.this.closeConnection();
                            BDArenaPlayConnector.this.listener.arenaPlayConnectionFailed(arenaError);
                            return;
                        }
                    }
                    catch (JSONException e) {
                        BDLogger.d(TAG, "handshake failed", BDArenaSettings.isEnabledArenaPlayConsoleLog());
                        BDArenaError arenaError = new BDArenaError("ArenaErrorDomain", 506);
                        arenaError.addParam("description", "Daemon handshake failed");
                        BDArenaPlayConnector.this.closeConnection(e);
                        BDArenaPlayConnector.this.listener.arenaPlayConnectionFailed(arenaError);
                        return;
                    }

                    try {
                        // The authentication reply is also read in one call of up to 1024
                        // characters. The text goes to the Base64 decoder as read, without the
                        // carriage-return splitting that the ReceiverThread does.
                        buffer = new char[1024];
                        readed = BDArenaPlayConnector.this.in.read(buffer, 0, buffer.length);
                        if (readed == -1) {
                            BDLogger.d(TAG, "handshake failed", BDArenaSettings.isEnabledArenaPlayConsoleLog());
                            BDArenaError arenaError = new BDArenaError("ArenaErrorDomain", 506);
                            arenaError.addParam("description", "Daemon handshake failed");
                            BDArenaPlayConnector.this.closeConnection();
                            BDArenaPlayConnector.this.listener.arenaPlayConnectionFailed(arenaError);
                            return;
                        }

                        message = new String(buffer, 0, readed);
                        message = new String(BDBase64.decode(message));
                        BDLogger.d(TAG, "response received -> (len = " + readed + ") " + message, BDArenaSettings.isEnabledArenaPlayConsoleLog());
                        JSONObject obj = new JSONObject(message);

                        // The reply must name the authentication method in its response field. A
                        // result of -1 maps to 508, any other value except 1 maps to 506, and only
                        // 1 continues.
                        String method = obj.getString("response");
                        if (method.equals(ARENA_PLAY_METHOD_AUTH_WITH_UDID_AND_TOKEN)) {
                            int result = obj.getInt("result");
                            if (result == -1) {
                                BDLogger.d(TAG, "handshake failed", BDArenaSettings.isEnabledArenaPlayConsoleLog());
                                BDArenaError arenaError = new BDArenaError("ArenaErrorDomain", 508);
                                arenaError.addParam("description", "Client version not allowed to connect");
                                BDArenaPlayConnector.this.closeConnection();
                                BDArenaPlayConnector.this.listener.arenaPlayConnectionFailed(arenaError);
                                return;
                            }
                            else if (result != 1) {
                                BDLogger.d(TAG, "handshake failed", BDArenaSettings.isEnabledArenaPlayConsoleLog());
                                BDArenaError arenaError = new BDArenaError("ArenaErrorDomain", 506);
                                arenaError.addParam("description", "Daemon handshake failed");
                                BDArenaPlayConnector.this.closeConnection();
                                BDArenaPlayConnector.this.listener.arenaPlayConnectionFailed(arenaError);
                                return;
                            }

                            // The receiver, and through it the processor, starts before the ping
                            // thread, and both start before the established event. Replies to
                            // requests sent from inside that callback are therefore already being
                            // read.
                            BDArenaPlayConnector.this.startReceivingThread();
                            BDArenaPlayConnector.this.pingSenderThread = new PingSenderThread();
                            BDArenaPlayConnector.this.pingSenderThread.start();
                            break;
                        }
                        else {
                            BDLogger.d(TAG, "handshake failed", BDArenaSettings.isEnabledArenaPlayConsoleLog());
                            BDArenaError arenaError = new BDArenaError("ArenaErrorDomain", 506);
                            arenaError.addParam("description", "Daemon handshake failed");
                            BDArenaPlayConnector.this.closeConnection();
                            BDArenaPlayConnector.this.listener.arenaPlayConnectionFailed(arenaError);
                            return;
                        }
                    }
                    catch (JSONException e) {
                        BDArenaError arenaError = new BDArenaError("ArenaErrorDomain", 506);
                        arenaError.addParam("description", "Daemon handshake failed");
                        BDArenaPlayConnector.this.closeConnection(e);
                        BDArenaPlayConnector.this.listener.arenaPlayConnectionFailed(arenaError);
                        return;
                    }
                    catch (SocketTimeoutException e) {
                        BDArenaError arenaError = new BDArenaError("ArenaErrorDomain", 506);
                        arenaError.addParam("description", "Daemon handshake failed");
                        BDArenaPlayConnector.this.closeConnection(e);
                        BDArenaPlayConnector.this.listener.arenaPlayConnectionFailed(arenaError);
                        return;
                    }
                    catch (IOException e) {
                        BDArenaError arenaError = new BDArenaError("ArenaErrorDomain", 506);
                        arenaError.addParam("description", "Daemon handshake failed");
                        BDArenaPlayConnector.this.closeConnection(e);
                        BDArenaPlayConnector.this.listener.arenaPlayConnectionFailed(arenaError);
                        return;
                    }
                }
                else if (message.startsWith(ARENA_OVERLOAD_MESSAGE)) {
                    try {
                        localPort = Integer.valueOf(message.trim().substring(ARENA_OVERLOAD_MESSAGE.length()));
                        // The current socket is closed before the loop runs again. If the new port
                        // differs from this.port, the next pass reconnects to the same host on
                        // that port.
                        BDArenaPlayConnector.this.closeConnection();
                        // A redirect back to the configured port is treated as full overload and
                        // ends the attempt with 507. Only this.port is compared, so redirects
                        // among other ports keep the loop running.
                        if (BDArenaPlayConnector.this.port == localPort) {
                            BDLogger.d(TAG, "server overloaded", BDArenaSettings.isEnabledArenaPlayConsoleLog());
                            BDArenaError arenaError = new BDArenaError("ArenaErrorDomain", 507);
                            arenaError.addParam("description", "Daemon is overloaded");
                            BDArenaPlayConnector.this.closeConnection();
                            BDArenaPlayConnector.this.listener.arenaPlayConnectionFailed(arenaError);
                            return;
                        }
                    }
                    catch (NumberFormatException e) {
                        BDArenaError arenaError = new BDArenaError("ArenaErrorDomain", 506);
                        arenaError.addParam("description", "Daemon handshake failed");
                        BDArenaPlayConnector.this.closeConnection(e);
                        BDArenaPlayConnector.this.listener.arenaPlayConnectionFailed(arenaError);
                        return;
                    }
                }
                else {
                    // Risposta non riconosciuta: handshake fallito
                    BDLogger.d(TAG, "handshake failed", BDArenaSettings.isEnabledArenaPlayConsoleLog());
                    // Any other greeting text ends the attempt, so the daemon must send either the
                    // exact welcome or the overload prefix.
                    BDArenaError arenaError = new BDArenaError("ArenaErrorDomain", 506);
                    arenaError.addParam("description", "Daemon handshake failed");
                    BDArenaPlayConnector.this.closeConnection();
                    BDArenaPlayConnector.this.listener.arenaPlayConnectionFailed(arenaError);
                    return;
                }
            }
            // Reached only through the break after an authentication result of 1, so this event is
            // sent at most once per attempt.
            BDLogger.d(TAG, "connection with arena server estabilished", BDArenaSettings.isEnabledArenaPlayConsoleLog());
            BDArenaPlayConnector.this.listener.arenaPlayConnectionEstablished();
        }

    }

    // Thread custodee della ricezione dei messaggi
    private class ReceiverThread extends Thread {
        /**
         * Written by this thread when the link drops and read by startReceivingThread on other
         * threads, which is why it is volatile.
         */
        private volatile boolean stop = false;

        public ReceiverThread() {
        }

        public void run() {
            this.setName("Receiver");
            // The processor is created here, once for each receiver. Each new connection therefore
            // gets its own processor, and the previous one has already been told to stop.
            BDArenaPlayConnector.this.processorThread = new MessageProcessor();
            BDArenaPlayConnector.this.processorThread.start();
            // message holds the undecoded tail of a frame that was split across reads, carried
            // over between iterations.
            char[] buffer = new char[512];
            String message = "";
            String message2;
            String received;
            int bytes;
            int index;

            BDLogger.d(TAG, "Receiver started", BDArenaSettings.isEnabledArenaPlayConsoleLog());

            while (!this.stop) {
                try {
                    // Attendo la lettura dal socket
                    bytes = BDArenaPlayConnector.this.in.read(buffer, 0, buffer.length);
                    // A return of -1 means the daemon closed its end. The connector closes its own
                    // streams, flags both loops to stop, cancels the ping thread and tells the
                    // listener once through arenaPlayConnectionDidClose.
                    if (bytes == -1) {
                        // Se la lettura da socket è stata interrotta
                        BDLogger.d(TAG, "connection closed", BDArenaSettings.isEnabledArenaPlayConsoleLog());
                        BDArenaPlayConnector.this.disconnect();
                        this.stop = true;
                        BDArenaPlayConnector.this.processorThread.stop = true;
                        BDArenaPlayConnector.this.pingSenderThread.cancel();
                        BDArenaPlayConnector.this.listener.arenaPlayConnectionDidClose();
                    }
                    else {
                        // rilevati messaggi ricevuti
                        received = new String(buffer, 0, bytes);
                        // Splits the chunk at each carriage return. For example, with an empty
                        // carry-over and the chunk "A\rB", frame "A" is decoded and queued, and
                        // "B" has no terminator so it waits in message for the next read. A chunk
                        // that ends exactly at "\r" leaves received empty and ends the loop.
                        do {
                            index = received.indexOf("\r");
                            if (index == -1) {
                                // messaggio incompleto, resta in attesa del seguito
                                message = message + received;
                            }
                            else {
                                // The carry-over is joined only to the first frame of a chunk,
                                // because message is reset to empty after each successful decode.
                                message2 = message + received.substring(0, index);
                                try {
                                    // Each complete frame is Base64-decoded with the default
                                    // charset before it is queued, so the MessageProcessor sees
                                    // plain JSON text.
                                    message = new String(BDBase64.decode(message2));
                                    BDLogger.d(TAG, "response received -> " + message, BDArenaSettings.isEnabledArenaPlayConsoleLog());
                                    BDArenaPlayConnector.this.addMessageToStack(message);
                                    message = "";
                                }
                                catch (SocketTimeoutException e) {
                                    // timeout in lettura dal socket
                                    message = message2;
                                    break;
                                }
                                catch (NullPointerException | IOException e) {
                                    // interruzione della connessione, gestita dal blocco esterno
                                    message = message2;
                                    // A decode IOException or a NullPointerException is passed on
                                    // to the outer handlers. A frame that cannot be decoded
                                    // therefore closes the connection in the same way a read
                                    // failure does.
                                    throw e;
                                }
                                // continuo nell'analisi dei messaggi ricevuti
                                received = received.substring(index + 1, received.length());
                            }
                        } while (index != -1 && received.length() > 0);
                    }
                }
                catch (SocketTimeoutException e) {
                }
                catch (NullPointerException e) {
                    // interruzione della connessione
                    BDLogger.d(TAG, "connection closed", BDArenaSettings.isEnabledArenaPlayConsoleLog());
                    // Reached when disconnect has set in to null while this thread was between
                    // reads. It takes the same shutdown path as end of stream.
                    BDArenaPlayConnector.this.disconnect();
                    this.stop = true;
                    BDArenaPlayConnector.this.processorThread.stop = true;
                    BDArenaPlayConnector.this.pingSenderThread.cancel();
                    BDArenaPlayConnector.this.listener.arenaPlayConnectionDidClose();
                }
                catch (IOException e) {
                    // interruzione della connessione
                    BDLogger.d(TAG, "connection closed", BDArenaSettings.isEnabledArenaPlayConsoleLog());
                    // Any other read failure takes the same shutdown path, including the one
                    // raised when the socket is closed under a blocked read.
                    BDArenaPlayConnector.this.disconnect();
                    this.stop = true;
                    BDArenaPlayConnector.this.processorThread.stop = true;
                    BDArenaPlayConnector.this.pingSenderThread.cancel();
                    BDArenaPlayConnector.this.listener.arenaPlayConnectionDidClose();
                }
                try {
                    // The 10 ms pause follows every read, timeouts included, and limits how fast
                    // the loop can spin.
                    Thread.sleep(10L);
                }
                catch (InterruptedException e) {
                }
            }
            // After this point no thread reads the socket; a later connect starts a new receiver
            // through startReceivingThread.
            BDLogger.d(TAG, "Receiver stopped", BDArenaSettings.isEnabledArenaPlayConsoleLog());
        }

    }

    // Thread custodee della trasmissione dei comandi di ping
    private class PingSenderThread extends Thread {
        /**
         * Volatile because cancel is called from the receiver thread while this thread reads the
         * flag.
         */
        private volatile boolean stop = false;

        public PingSenderThread() {
        }

        public void cancel() {
            this.stop = true;
        }

        public void run() {
            this.setName("BDArenaPlayPingSenderThread");
            BDLogger.d(TAG, "PingSenderThread started", BDArenaSettings.isEnabledArenaPlayConsoleLog());
            long currentTime;
            BDParams params;
            // The loop keeps running while disconnected but sends only when a socket exists. It
            // ends only through cancel.
            while (!this.stop) {
                if (BDArenaPlayConnector.this.isConnected()) {
                    currentTime = System.currentTimeMillis();
                    // pingTimeInterval is in seconds and the clock in milliseconds, so a ping is
                    // due after more than 10000 ms. For example, a last ping at 50000 and a check
                    // at 60001 give 10001, which is over 10000, so a ping is sent; with the 1000
                    // ms sleep, pings leave about every 10 to 11 seconds.
                    if (currentTime - BDArenaPlayConnector.this.lastPingTime > BDArenaPlayConnector.this.pingTimeInterval * 1000) {
                        BDArenaPlayConnector.this.lastPingTime = currentTime;
                        params = new BDParams();
                        params.put("method", ARENA_PLAY_METHOD_PING_COMMAND);
                        // The sender result is ignored, so a failed ping is noticed only when the
                        // receiver's read fails.
                        BDArenaPlayConnector.this.sender(params.getAsString());
                    }
                }
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e) {
                }
            }
            BDLogger.d(TAG, "PingSenderThread stopped", BDArenaSettings.isEnabledArenaPlayConsoleLog());
        }

    }

    /*********************************************************************************************************************************************************/

    /**
     * Thread custodee dell'elaborazione dei messaggi in arrivo dal daemon
     */
    private class MessageProcessor extends Thread {
        /**
         * Set by the ReceiverThread when the link drops. A message already being handled still
         * finishes before the loop sees the flag.
         */
        private volatile boolean stop = false;

        public MessageProcessor() {
            this.setName("MessageProcessor");
        }

        public void run() {
            BDLogger.d(TAG, "MessageProcessor started", BDArenaSettings.isEnabledArenaPlayConsoleLog());
            String message;
            while (!this.stop) {
                // Frames are handled one at a time in arrival order. When the queue is empty the
                // loop sleeps 250 ms before polling again, so a reply can wait up to that long
                // before its callback runs.
                message = BDArenaPlayConnector.this.getMessageFromStack();
                if (message != null) {
                    // Messaggio originale, usato nei log di errore
                    String rawMessage = message;
                    try {
                        // A missing response key throws JSONException, which the handlers at the
                        // end report as 500. A response value that matches no branch below is
                        // dropped without any callback.
                        JSONObject obj = new JSONObject(message);
                        message = obj.getString("response");

                        // Errors from the daemon carry their own code and description, and both
                        // are passed unchanged to arenaPlayRequestDidFail.
                        if (message.equals("error")) { // MESSAGING: errore
                            BDLogger.d(TAG, "MessageProcessor error: " + obj.getInt("code") + " - " + obj.getString("description"), BDArenaSettings.isEnabledArenaPlayConsoleLog());
                            int errorCode = obj.getInt("code");
                            BDArenaError arenaError = new BDArenaError("ArenaErrorDomain", errorCode);
                            arenaError.addParam("description", obj.getString("description"));
                            BDArenaPlayConnector.this.listener.arenaPlayRequestDidFail(BDArenaPlayConnector.this, arenaError);
                        }
                        else if (message.equals(ARENA_PLAY_METHOD_GET_TABLES_LIST)) { // MESSAGING: Tables list
                            // tables is the Base64 form of a JSON array. Within each table,
                            // symbolic_name, reference_name and param are also Base64, while
                            // table_id and the counts are plain. One malformed table aborts the
                            // whole list with a 500 error instead of being skipped.
                            String tables64 = obj.getString("tables");
                            int activeMatches = obj.getInt("active_matches");
                            int activePlayers = obj.getInt("active_players");

                            String tables = new String(BDBase64.decode(tables64));
                            JSONArray tablesObj = new JSONArray(tables);
                            ArrayList<BDArenaTableData> arenaTables = new ArrayList<>();
                            JSONObject tableObj;
                            BDArenaTableData arenaTable;
                            for (int i = 0; i < tablesObj.length(); i++) {
                                tableObj = tablesObj.getJSONObject(i);
                                arenaTable = new BDArenaTableData();
                                arenaTable.setTableID(tableObj.getString("table_id"));
                                arenaTable.setSymbolicName(new String(BDBase64.decode(tableObj.getString("symbolic_name"))));
                                arenaTable.setReferenceName(new String(BDBase64.decode(tableObj.getString("reference_name"))));
                                arenaTable.setParams(new String(BDBase64.decode(tableObj.getString("param"))));
                                arenaTable.setMaxPlayers(tableObj.getInt("max_players"));
                                arenaTable.setRegisteredPlayers(tableObj.getInt("registered_players"));
                                arenaTable.setAlreadyRegistered(tableObj.getBoolean("already_registered"));
                                arenaTables.add(arenaTable);
                            }
                            BDArenaPlayConnector.this.listener.arenaPlayTablesListReceived(BDArenaPlayConnector.this, arenaTables, activeMatches, activePlayers);
                        }
                        else if (message.equals(ARENA_PLAY_METHOD_GET_PARAM_FOR_TABLE)) { // MESSAGING: Param del tavolo
                            String tableId = obj.getString("table_id");
                            String param = new String(BDBase64.decode(obj.getString("param")));
                            BDArenaPlayConnector.this.listener.arenaPlayParamReceivedForTable(BDArenaPlayConnector.this, param, tableId);
                        }
                        else if (message.equals(ARENA_PLAY_METHOD_GET_PLAYERS_LIST_FOR_TABLE)) { // MESSAGING: Get Players For Table
                            String tableId = obj.getString("table_id");

                            JSONArray playersObj = obj.getJSONArray("players");
                            ArrayList<BDArenaPlayerData> arenaPlayers = new ArrayList<>();
                            JSONObject playerObj;
                            BDArenaPlayerData arenaPlayer;
                            for (int i = 0; i < playersObj.length(); i++) {
                                playerObj = playersObj.getJSONObject(i);
                                arenaPlayer = BDArenaPlayerData.initWith64(playerObj);
                                arenaPlayers.add(arenaPlayer);
                            }
                            BDArenaPlayConnector.this.listener.arenaPlayPlayersListReceived(BDArenaPlayConnector.this, arenaPlayers, tableId);
                        }
                        else if (message.equals(ARENA_PLAY_METHOD_REGISTER_TO_TABLE)) { // MESSAGING: Registrazione a tavolo
                            String tableId = obj.getString("table_id");
                            // already_registered is read as an int here but as a boolean in the
                            // tables list. A value of 1 means the player was already on the table,
                            // and no match id is read.
                            if (obj.getInt("already_registered") == 1) {
                                BDArenaPlayConnector.this.listener.arenaPlayAlreadyRegisteredToTable(BDArenaPlayConnector.this, tableId);
                            }
                            else {
                                String matchId = obj.getString("assigned_match_id");
                                BDArenaPlayConnector.this.listener.arenaPlayRegistrationToTableSuccessfullyCompleted(BDArenaPlayConnector.this, tableId, matchId);
                            }
                        }
                        else if (message.equals(ARENA_PLAY_METHOD_UNREGISTER_FROM_TABLE)) { // MESSAGING: Cancellazione registrazione a tavolo
                            // Two flags give four cases. Not registered with result 1 gives
                            // UnregistrationFailed, and not registered with any other result gives
                            // NotRegistered. Registered with result 1 gives success, and
                            // registered with any other result gives UnregistrationFailed.
                            String tableId = obj.getString("table_id");
                            if (obj.getInt("not_registered_to_table") == 1) {
                                if (obj.getInt("unregistration_result") == 1) {
                                    BDArenaPlayConnector.this.listener.arenaPlayUnregistrationFailedFromTable(BDArenaPlayConnector.this, tableId);
                                }
                                else {
                                    BDArenaPlayConnector.this.listener.arenaPlayNotRegisteredToTable(BDArenaPlayConnector.this, tableId);
                                }
                            }
                            else if (obj.getInt("unregistration_result") == 1) {
                                BDArenaPlayConnector.this.listener.arenaPlayUnregistrationSuccessfullyCompletedFromTable(BDArenaPlayConnector.this, tableId);
                            }
                            else {
                                BDArenaPlayConnector.this.listener.arenaPlayUnregistrationFailedFromTable(BDArenaPlayConnector.this, tableId);
                            }
                        }
                        else if (message.equals("arena_internal_match_started")) { // MESSAGING: partita pronta
                            String tableId = obj.getString("table_id");
                            int matchId = obj.getInt("match_id");
                            String referenceName = new String(BDBase64.decode(obj.getString("reference_name")));
                            String user_param = new String(BDBase64.decode(obj.getString("param")));
                            int maxPlayers = obj.getInt("max_players");
                            JSONArray playersObj = obj.getJSONArray("players");
                            ArrayList<BDArenaPlayerData> arenaPlayers = new ArrayList<>();
                            JSONObject playerObj;
                            BDArenaPlayerData arenaPlayer;
                            for (int i = 0; i < playersObj.length(); i++) {
                                playerObj = playersObj.getJSONObject(i);
                                arenaPlayer = BDArenaPlayerData.initWith64(playerObj);
                                arenaPlayers.add(arenaPlayer);
                            }
                            BDArenaMatchData arenaMatchData = new BDArenaMatchData();
                            arenaMatchData.setTableID(tableId);
                            arenaMatchData.setMatchID(matchId);
                            arenaMatchData.setTableReferenceName(referenceName);
                            arenaMatchData.setParams(user_param);
                            arenaMatchData.setMaxPlayers(maxPlayers);
                            arenaMatchData.setPlayers(arenaPlayers);
                            BDArenaPlayConnector.this.listener.arenaPlayMatchDidStart(BDArenaPlayConnector.this, arenaMatchData);
                        }
                        else if (message.equals(ARENA_PLAY_METHOD_SEND_MESSAGE_TO_PLAYERS_IN_MATCH)) { // MESSAGING: Invia messaggio ai partecipanti al match
                            // The daemon echoes the sent text, Base64-encoded. The decoded text is
                            // handed back to confirm delivery to the match.
                            int matchId = obj.getInt("match_id");
                            String message2 = new String(BDBase64.decode(obj.getString("message")));
                            BDArenaPlayConnector.this.listener.arenaPlayMessageSuccessfullySentInMatch(BDArenaPlayConnector.this, message2, matchId);
                        }
                        else if (message.equals(ARENA_PLAY_METHOD_SEND_MESSAGE_TO_PLAYER_IN_MATCH)) { // MESSAGING: Invia messaggio a partecipante al match
                            // The same confirmation for a single recipient, using the overload of
                            // arenaPlayMessageSuccessfullySentInMatch that also takes the auid.
                            int matchId = obj.getInt("match_id");
                            int auid = obj.getInt("auid");
                            String message2 = new String(BDBase64.decode(obj.getString("message")));
                            BDArenaPlayConnector.this.listener.arenaPlayMessageSuccessfullySentInMatch(BDArenaPlayConnector.this, message2, auid, matchId);
                        }
                        else if (message.equals("arena_internal_logged_in_from_different_device")) { // MESSAGING: login da altro device con stesso account
                            // No payload is read; the callback only signals the event.
                            BDArenaPlayConnector.this.listener.arenaPlayLocalPlayerDidLoginFromDifferentDevice();
                        }
                        else if (message.equals("arena_internal_profile_did_update_notification")) { // MESSAGING: profilo giocatore aggiornato
                            // Routed to BDArenaConnectorCore.profileDidChangeForPlayer instead of
                            // to this connector's listener.
                            BDArenaPlayerData arenaPlayer = BDArenaPlayerData.initWith64(obj.getJSONObject("sender"));
                            BDArenaConnectorCore.getInstance().profileDidChangeForPlayer(arenaPlayer);

                        }
                        else if (message.equals("arena_internal_table_removed")) { // MESSAGING: tavolo rimosso
                            String tableId = obj.getString("table_id");
                            BDArenaPlayConnector.this.listener.arenaPlayDidRemoveTableTableWithId(BDArenaPlayConnector.this, tableId);
                        }
                        else if (message.equals("arena_internal_new_message_from_player")) { // MESSAGING: nuovo messaggio da partecipante al match
                            // The message text is Base64 and the sender is a player object decoded
                            // through initWith64.
                            int matchId = obj.getInt("match_id");
                            String message2 = new String(BDBase64.decode(obj.getString("message")));
                            BDArenaPlayerData arenaPlayer = BDArenaPlayerData.initWith64(obj.getJSONObject("sender"));
                            BDArenaPlayConnector.this.listener.arenaPlayNewMessageReceivedInMatch(BDArenaPlayConnector.this, message2, arenaPlayer, matchId);
                        }
                        else if (message.equals(ARENA_PLAY_METHOD_LEAVE_MATCH)) { // MESSAGING: abbandono partita
                            // match_id and result are read in their own try. A missing field then
                            // gives a 500 through arenaPlayRequestDidFail, and continue moves on
                            // to the next frame, because the failure callbacks below need the
                            // match id.
                            int matchId;
                            int result;
                            try {
                                matchId = obj.getInt("match_id");
                                result = obj.getInt("result");
                            } catch (JSONException e) {
                                BDArenaError arenaError = new BDArenaError("ArenaErrorDomain", REQUEST_FAIL_ERROR_INTERNAL);
                                arenaError.addParam("description", "Internal Server Error");
                                BDArenaPlayConnector.this.listener.arenaPlayRequestDidFail(BDArenaPlayConnector.this, arenaError);
                                continue;
                            }
                            // Result 1 is success. -1 and -2 become errors 711 and 712 for
                            // arenaPlayLeaveMatchWithIdDidFailWithError, -3 becomes 500 through
                            // arenaPlayRequestDidFail, and any other value produces no callback.
                            if (result == 1) {
                                BDArenaPlayConnector.this.listener.arenaPlayMatchSuccessfullyLeft(BDArenaPlayConnector.this, matchId);
                                continue;
                            }
                            switch (result) {
                                case -1: {
                                    BDArenaError arenaError = new BDArenaError("ArenaErrorDomain", 711);
                                    arenaError.addParam("description", "Match with given id not found");
                                    BDArenaPlayConnector.this.listener.arenaPlayLeaveMatchWithIdDidFailWithError(BDArenaPlayConnector.this, matchId, arenaError);
                                    break;
                                }
                                case -2: {
                                    BDArenaError arenaError = new BDArenaError("ArenaErrorDomain", 712);
                                    arenaError.addParam("description", "Player not found in match");
                                    BDArenaPlayConnector.this.listener.arenaPlayLeaveMatchWithIdDidFailWithError(BDArenaPlayConnector.this, matchId, arenaError);
                                    break;
                                }
                                case -3: {
                                    BDArenaError arenaError = new BDArenaError("ArenaErrorDomain", REQUEST_FAIL_ERROR_INTERNAL);
                                    arenaError.addParam("description", "Internal Server Error");
                                    BDArenaPlayConnector.this.listener.arenaPlayRequestDidFail(BDArenaPlayConnector.this, arenaError);
                                    break;
                                }
                            }
                        }
                        else if (message.equals(ARENA_PLAY_METHOD_PLAYER_LEFT_MATCH)) { // MESSAGING: partecipante ha abbandonato la partita
                            // A missing match_id or auid is reported as a 500 error, and the frame
                            // is skipped without the player-left event.
                            int matchId;
                            int auid;
                            try {
                                matchId = obj.getInt("match_id");
                                auid = obj.getInt("auid");
                            }
                            catch (JSONException e) {
                                BDArenaError arenaError = new BDArenaError("ArenaErrorDomain", REQUEST_FAIL_ERROR_INTERNAL);
                                arenaError.addParam("description", "Internal Server Error");
                                BDArenaPlayConnector.this.listener.arenaPlayRequestDidFail(BDArenaPlayConnector.this, arenaError);
                                continue;
                            }
                            BDArenaPlayConnector.this.listener.arenaPlayPlayerLeftMatch(BDArenaPlayConnector.this, auid, matchId);
                        }
                        else if (message.equals(ARENA_PLAY_METHOD_GET_PLAYERS_LIST_FOR_MATCH)) { // MESSAGING: Get Players For Match
                            // The same guarded read as the leave-match branch. A missing match id
                            // or players array gives 500 before any player is decoded.
                            int matchId;
                            JSONArray playersObj;

                            try {
                                matchId = obj.getInt("match_id");
                                playersObj = obj.getJSONArray("players");
                            } catch (JSONException e) {
                                BDArenaError arenaError = new BDArenaError("ArenaErrorDomain", REQUEST_FAIL_ERROR_INTERNAL);
                                arenaError.addParam("description", "Internal Server Error");
                                BDArenaPlayConnector.this.listener.arenaPlayRequestDidFail(BDArenaPlayConnector.this, arenaError);
                                continue;
                            }

                            ArrayList<BDArenaPlayerData> arenaPlayers = new ArrayList<>();
                            JSONObject playerObj;
                            BDArenaPlayerData arenaPlayer;
                            for (int i = 0; i < playersObj.length(); i++) {
                                playerObj = playersObj.getJSONObject(i);
                                arenaPlayer = BDArenaPlayerData.initWith64(playerObj);
                                arenaPlayers.add(arenaPlayer);
                            }
                            BDArenaPlayConnector.this.listener.arenaPlayPlayersListReceivedForMatch(BDArenaPlayConnector.this, arenaPlayers, matchId);
                        }
                        else if (message.equals(ARENA_PLAY_METHOD_CHALLENGE_INVITATION)) { // MESSAGING: Invito a challenge da parte di un giocatore
                            // symbolic_name becomes the match mode. The organizer and each listed
                            // player are decoded through initWith64, so one bad entry ends the
                            // whole frame with a 500 error.
                            String challengeId = obj.getString("challenge_id");
                            int matchId = obj.getInt("match_id");
                            String matchMode = new String(BDBase64.decode(obj.getString("symbolic_name")));
                            String matchParam = new String(BDBase64.decode(obj.getString("param")));
                            BDArenaPlayerData organizer = BDArenaPlayerData.initWith64(obj.getJSONObject("organizer"));

                            JSONArray playersObj = obj.getJSONArray("players");
                            ArrayList<BDArenaPlayerData> arenaPlayers = new ArrayList<>();
                            JSONObject playerObj;
                            BDArenaPlayerData arenaPlayer;
                            for (int i = 0; i < playersObj.length(); i++) {
                                playerObj = playersObj.getJSONObject(i);
                                arenaPlayer = BDArenaPlayerData.initWith64(playerObj);
                                arenaPlayers.add(arenaPlayer);
                            }
                            BDArenaPlayConnector.this.listener.arenaPlayChallengeInvitationReceivedFromPlayer(BDArenaPlayConnector.this, organizer, challengeId, matchMode, matchParam, arenaPlayers, matchId);
                        }
                        else if (message.equals(ARENA_PLAY_METHOD_CREATE_CHALLENGE)) { // MESSAGING: Creazione challenge con impossibilità di contattare e altro
                            // A reply with error_code is a failure. A reply without it announces
                            // the challenge that was just created.
                            if (obj.has("error_code")) {
                                int errorCode = obj.getInt("error_code");
                                BDArenaError arenaError;
                                switch (errorCode) {
                                    case 700: {
                                        // For code 700, the auids field is the Base64 form of a
                                        // JSON array of the players who could not be reached. It
                                        // is serialized again into the error's auids param, and
                                        // any problem decoding it turns the error into a 500.
                                        try {
                                            String auids = new String(BDBase64.decode(obj.getString("auids")));
                                            JSONArray auidsObj = new JSONArray(auids);
                                            arenaError = new BDArenaError("ArenaErrorDomain", errorCode);
                                            arenaError.addParam("description", "Unable to create challenge (player not connected to daemon)");
                                            arenaError.addParam("auids", auidsObj.toString());
                                        }
                                        catch (Exception e) {
                                            arenaError = new BDArenaError("ArenaErrorDomain", REQUEST_FAIL_ERROR_INTERNAL);
                                            arenaError.addParam("description", "Internal Server Error");
                                        }
                                        break;
                                    }
                                    case 701:
                                        arenaError = new BDArenaError("ArenaErrorDomain", errorCode);
                                        arenaError.addParam("description", "Challenge organizer cannot invite himself");
                                        break;
                                    case 702:
                                        arenaError = new BDArenaError("ArenaErrorDomain", errorCode);
                                        arenaError.addParam("description", "Challenge organizer is already owner of 10 or more challenges");
                                        break;
                                    default:
                                        arenaError = new BDArenaError("ArenaErrorDomain", REQUEST_FAIL_ERROR_INTERNAL);
                                        arenaError.addParam("description", "Internal Server Error");
                                }
                                BDArenaPlayConnector.this.listener.arenaPlayChallengeCreationFailed(BDArenaPlayConnector.this, arenaError);
                            }
                            else { // MESSAGING: Nuovo challenge appena creato
                                // Success carries the new challenge id, the Base64 mode and param,
                                // the match id and the invited players.
                                String challengeId = obj.getString("challenge_id");
                                String matchMode = new String(BDBase64.decode(obj.getString("symbolic_name")));
                                String matchParam = new String(BDBase64.decode(obj.getString("param")));
                                int matchId = obj.getInt("match_id");
                                JSONArray playersObj = obj.getJSONArray("players");
                                ArrayList<BDArenaPlayerData> arenaPlayers = new ArrayList<>();
                                JSONObject playerObj;
                                BDArenaPlayerData arenaPlayer;
                                for (int i = 0; i < playersObj.length(); i++) {
                                    playerObj = playersObj.getJSONObject(i);
                                    arenaPlayer = BDArenaPlayerData.initWith64(playerObj);
                                    arenaPlayers.add(arenaPlayer);
                                }
                                BDArenaPlayConnector.this.listener.arenaPlayChallengeCreationSuccessfullyCompleted(BDArenaPlayConnector.this, challengeId, matchMode, matchParam, arenaPlayers, matchId);
                            }
                        }
                        else if (message.equals(ARENA_PLAY_METHOD_CANCEL_CHALLENGE)) { // MESSAGING: Cancellazione challenge
                            String challengeId = obj.getString("challenge_id");
                            // Result 1 means the challenge was cancelled. -1 gives 703 and -2
                            // gives 704 through arenaPlayChallengeCancellationFailed; any other
                            // value gives a 500 through the generic arenaPlayRequestDidFail.
                            int result = obj.getInt("result");
                            if (result == 1) {
                                // evento annullamento challenge eseguito
                                BDArenaPlayConnector.this.listener.arenaPlayChallengeCancellationSuccessfullyCompleted(BDArenaPlayConnector.this, challengeId);
                            }
                            else {
                                switch (result) {
                                    case -1: {
                                        BDArenaError arenaError = new BDArenaError("ArenaErrorDomain", 703);
                                        arenaError.addParam("description", "Challenge not found");
                                        BDArenaPlayConnector.this.listener.arenaPlayChallengeCancellationFailed(BDArenaPlayConnector.this, challengeId, arenaError);
                                        break;
                                    }
                                    case -2: {
                                        BDArenaError arenaError = new BDArenaError("ArenaErrorDomain", 704);
                                        arenaError.addParam("description", "Requester is not the challenge organizer");
                                        BDArenaPlayConnector.this.listener.arenaPlayChallengeCancellationFailed(BDArenaPlayConnector.this, challengeId, arenaError);
                                        break;
                                    }
                                    default: {
                                        BDArenaError arenaError = new BDArenaError("ArenaErrorDomain", REQUEST_FAIL_ERROR_INTERNAL);
                                        arenaError.addParam("description", "Internal Server Error");
                                        BDArenaPlayConnector.this.listener.arenaPlayRequestDidFail(BDArenaPlayConnector.this, arenaError);
                                    }
                                }
                            }
                        }
                        else if (message.equals(ARENA_PLAY_METHOD_CHALLENGE_CANCELLED)) { // MESSAGING: Notifica cancellazione challenge
                            // The reason is passed on as the raw integer from the daemon.
                            String challengeId = obj.getString("challenge_id");
                            int reason = obj.getInt("reason");
                            BDArenaPlayConnector.this.listener.arenaPlayChallengeCancelled(BDArenaPlayConnector.this, challengeId, reason);
                        }
                        else if (message.equals(ARENA_PLAY_METHOD_CHALLENGE_PLAYER_LEFT)) { // MESSAGING: Notifica uscita da challenge
                            // Notification that another player left a challenge; the auid and
                            // challenge id are passed straight through.
                            String challengeId = obj.getString("challenge_id");
                            int auid = obj.getInt("auid");
                            BDArenaPlayConnector.this.listener.arenaPlayPlayerLeftChallenge(BDArenaPlayConnector.this, auid, challengeId);
                        }
                        else if (message.equals(ARENA_PLAY_METHOD_PLAYER_DID_REFUSE_CHALLENGE_INVITATION)) { // MESSAGING: Notifica rifiuto invito a challenge
                            String challengeId = obj.getString("challenge_id");
                            int auid = obj.getInt("auid");
                            BDArenaPlayConnector.this.listener.arenaPlayInvitationToChallengeRefusedByPlayer(BDArenaPlayConnector.this, challengeId, auid);
                        }
                        else if (message.equals(ARENA_PLAY_METHOD_PLAYER_DID_ACCEPT_CHALLENGE_INVITATION)) { // MESSAGING: Notifica accettazione invito a challenge
                            String challengeId2 = obj.getString("challenge_id");
                            int auid2 = obj.getInt("auid");
                            BDArenaPlayConnector.this.listener.arenaPlayInvitationToChallengeAcceptedByPlayer(BDArenaPlayConnector.this, challengeId2, auid2);
                        }
                        else if (message.equals(ARENA_PLAY_METHOD_REFUSE_CHALLENGE_INVITATION)) { // MESSAGING: Rifiuto invito a challenge in risposta a richiesta
                            // Here, unlike cancel and leave-match, result carries the error code
                            // itself. 1 is success, 703, 705, 706, 707 and 709 keep their value,
                            // and anything else becomes 500. The error stays null only for 1,
                            // which selects the success callback.
                            String challengeId2 = obj.getString("challenge_id");
                            int result2 = obj.getInt("result");
                            BDArenaError arenaError = null;
                            if (result2 != 1) {
                                switch (result2) {
                                    case 705: {
                                        arenaError = new BDArenaError("ArenaErrorDomain", 705);
                                        arenaError.addParam("description", "Player already accepted invitation to challenge");
                                        break;
                                    }
                                    case 706: {
                                        arenaError = new BDArenaError("ArenaErrorDomain", 706);
                                        arenaError.addParam("description", "Player not connected to Daemon");
                                        break;
                                    }
                                    case 707: {
                                        arenaError = new BDArenaError("ArenaErrorDomain", 707);
                                        arenaError.addParam("description", "Player not invited to challenge");
                                        break;
                                    }
                                    case 703: {
                                        arenaError = new BDArenaError("ArenaErrorDomain", 703);
                                        arenaError.addParam("description", "Challenge not found");
                                        break;
                                    }
                                    case 709: {
                                        arenaError = new BDArenaError("ArenaErrorDomain", 709);
                                        arenaError.addParam("description", "Operation not permitted for challenge organizer");
                                        break;
                                    }
                                    default: {
                                        arenaError = new BDArenaError("ArenaErrorDomain", REQUEST_FAIL_ERROR_INTERNAL);
                                        arenaError.addParam("description", "Internal Server Error");
                                    }
                                }
                            }
                            if (arenaError != null) {
                                BDArenaPlayConnector.this.listener.arenaPlayInvitationRefusalToChallengeDidFail(BDArenaPlayConnector.this, challengeId2, arenaError);
                            }
                            else {
                                BDArenaPlayConnector.this.listener.arenaPlayInvitationToChallengeSuccessfullyRefused(BDArenaPlayConnector.this, challengeId2);
                            }
                        }
                        else if (message.equals(ARENA_PLAY_METHOD_ACCEPT_CHALLENGE_INVITATION)) { // MESSAGING: Accettazione invito a challenge in risposta a richiesta
                            // The same code mapping as the refusal branch, routed to the
                            // acceptance callbacks.
                            String challengeId2 = obj.getString("challenge_id");
                            int result2 = obj.getInt("result");
                            BDArenaError arenaError = null;
                            if (result2 != 1) {
                                switch (result2) {
                                    case 705: {
                                        arenaError = new BDArenaError("ArenaErrorDomain", 705);
                                        arenaError.addParam("description", "Player already accepted invitation to challenge");
                                        break;
                                    }
                                    case 706: {
                                        arenaError = new BDArenaError("ArenaErrorDomain", 706);
                                        arenaError.addParam("description", "Player not connected to Daemon");
                                        break;
                                    }
                                    case 707: {
                                        arenaError = new BDArenaError("ArenaErrorDomain", 707);
                                        arenaError.addParam("description", "Player not invited to challenge");
                                        break;
                                    }
                                    case 703: {
                                        arenaError = new BDArenaError("ArenaErrorDomain", 703);
                                        arenaError.addParam("description", "Challenge not found");
                                        break;
                                    }
                                    case 709: {
                                        arenaError = new BDArenaError("ArenaErrorDomain", 709);
                                        arenaError.addParam("description", "Operation not permitted for challenge organizer");
                                        break;
                                    }
                                    default: {
                                        arenaError = new BDArenaError("ArenaErrorDomain", REQUEST_FAIL_ERROR_INTERNAL);
                                        arenaError.addParam("description", "Internal Server Error");
                                    }
                                }
                            }
                            if (arenaError != null) {
                                BDArenaPlayConnector.this.listener.arenaPlayInvitationAcceptanceToChallengeDidFail(BDArenaPlayConnector.this, challengeId2, arenaError);
                            }
                            else {
                                BDArenaPlayConnector.this.listener.arenaPlayInvitationToChallengeSuccessfullyAccepted(BDArenaPlayConnector.this, challengeId2);
                            }
                        }
                        else if (message.equals(ARENA_PLAY_METHOD_START_CHALLENGE)) { // MESSAGING: Iniziazione partita di un challenge in risposta a richiesta
                            // Only failures reach the listener. 703, 704, 706 and 710 keep their
                            // code, others become 500, and a result of 1 produces no callback
                            // here.
                            String challengeId2 = obj.getString("challenge_id");
                            int result2 = obj.getInt("result");
                            BDArenaError arenaError = null;
                            if (result2 != 1) {
                                switch (result2) {
                                    case 706: {
                                        arenaError = new BDArenaError("ArenaErrorDomain", 706);
                                        arenaError.addParam("description", "Player not connected to Daemon");
                                        break;
                                    }
                                    case 710: {
                                        arenaError = new BDArenaError("ArenaErrorDomain", 710);
                                        arenaError.addParam("description", "No one has yet accepted the challenge");
                                        break;
                                    }
                                    case 703: {
                                        arenaError = new BDArenaError("ArenaErrorDomain", 703);
                                        arenaError.addParam("description", "Challenge not found");
                                        break;
                                    }
                                    case 704: {
                                        arenaError = new BDArenaError("ArenaErrorDomain", 704);
                                        arenaError.addParam("description", "Requester is not the challenge organizer");
                                        break;
                                    }
                                    default: {
                                        arenaError = new BDArenaError("ArenaErrorDomain", REQUEST_FAIL_ERROR_INTERNAL);
                                        arenaError.addParam("description", "Internal Server Error");
                                    }
                                }
                            }
                            if (arenaError != null) {
                                BDArenaPlayConnector.this.listener.arenaPlayStartChallengeDidFail(BDArenaPlayConnector.this, challengeId2, arenaError);
                            }
                        }
                        else if (message.equals(ARENA_PLAY_METHOD_LEAVE_CHALLENGE)) { // MESSAGING: Uscita da un challenge in risposta a richiesta
                            // The same mapping as acceptance and refusal. Success goes to
                            // arenaPlayChallengeSuccessfullyLeft.
                            String challengeId2 = obj.getString("challenge_id");
                            int result2 = obj.getInt("result");
                            BDArenaError arenaError = null;
                            if (result2 != 1) {
                                switch (result2) {
                                    case 705: {
                                        arenaError = new BDArenaError("ArenaErrorDomain", 705);
                                        arenaError.addParam("description", "Player already accepted invitation to challenge");
                                        break;
                                    }
                                    case 706: {
                                        arenaError = new BDArenaError("ArenaErrorDomain", 706);
                                        arenaError.addParam("description", "Player not connected to Daemon");
                                        break;
                                    }
                                    case 707: {
                                        arenaError = new BDArenaError("ArenaErrorDomain", 707);
                                        arenaError.addParam("description", "Player not invited to challenge");
                                        break;
                                    }
                                    case 703: {
                                        arenaError = new BDArenaError("ArenaErrorDomain", 703);
                                        arenaError.addParam("description", "Challenge not found");
                                        break;
                                    }
                                    case 709: {
                                        arenaError = new BDArenaError("ArenaErrorDomain", 709);
                                        arenaError.addParam("description", "Operation not permitted for challenge organizer");
                                        break;
                                    }
                                    default: {
                                        arenaError = new BDArenaError("ArenaErrorDomain", REQUEST_FAIL_ERROR_INTERNAL);
                                        arenaError.addParam("description", "Internal Server Error");
                                    }
                                }
                            }
                            if (arenaError != null) {
                                BDArenaPlayConnector.this.listener.arenaPlayLeaveChallengeDidFail(BDArenaPlayConnector.this, challengeId2, arenaError);
                            }
                            else {
                                BDArenaPlayConnector.this.listener.arenaPlayChallengeSuccessfullyLeft(BDArenaPlayConnector.this, challengeId2);
                            }
                        }
                        else if (message.equals(ARENA_PLAY_METHOD_CHALLENGE_READY_TO_START)) { // MESSAGING: Notifica partita pronta per challenge
                            // Pushed when a challenge's match can start. reference_name gives the
                            // game name, param is Base64, and both the organizer and the players
                            // go through initWith64.
                            String challengeId2 = obj.getString("challenge_id");
                            int matchId = obj.getInt("match_id");
                            String gameName = new String(BDBase64.decode(obj.getString("reference_name")));
                            String matchParams = new String(BDBase64.decode(obj.getString("param")));
                            BDArenaPlayerData organizer = BDArenaPlayerData.initWith64(obj.getJSONObject("organizer"));
                            JSONArray playersObj = obj.getJSONArray("players");
                            ArrayList<BDArenaPlayerData> arenaPlayers = new ArrayList<>();
                            JSONObject playerObj;
                            BDArenaPlayerData arenaPlayer;
                            for (int i = 0; i < playersObj.length(); i++) {
                                playerObj = playersObj.getJSONObject(i);
                                arenaPlayer = BDArenaPlayerData.initWith64(playerObj);
                                arenaPlayers.add(arenaPlayer);
                            }
                            BDArenaPlayConnector.this.listener.arenaPlayReadyToStartChallenge(BDArenaPlayConnector.this, challengeId2, gameName, matchId, matchParams, arenaPlayers, organizer);
                        }
                        else if (message.equals(ARENA_PLAY_METHOD_GET_STATUS_FOR_PLAYER)) { // MESSAGING: Richiesta di stato giocatore
                            int auid = obj.getInt("auid");
                            int status = obj.getInt("status");
                            BDArenaPlayConnector.this.listener.arenaPlayStatusReceivedForPlayer(BDArenaPlayConnector.this, status, auid);
                        }
                    }
                    catch (IOException | JSONException e) {
                        // Decode and JSON failures are logged together with the raw frame and
                        // reported as 500, and the loop moves on to the next frame.
                        BDLogger.d(TAG, "MessageProcessor: error to decode message -> " + rawMessage, BDArenaSettings.isEnabledArenaPlayConsoleLog());
                        BDArenaError arenaError = new BDArenaError("ArenaErrorDomain", 500);
                        arenaError.addParam("description", "Internal Server Error");
                        BDArenaPlayConnector.this.listener.arenaPlayRequestDidFail(BDArenaPlayConnector.this, arenaError);
                    }
                    catch (Exception e) { // Per tutti gli altri errori
                        // Any other exception is reported the same way, including one thrown from
                        // inside a listener callback, so the processor thread keeps running after
                        // a bad frame.
                        BDLogger.d(TAG, "MessageProcessor: error to decode message -> " + rawMessage, BDArenaSettings.isEnabledArenaPlayConsoleLog());
                        BDArenaError arenaError = new BDArenaError("ArenaErrorDomain", 500);
                        arenaError.addParam("description", "Internal Server Error");
                        BDArenaPlayConnector.this.listener.arenaPlayRequestDidFail(BDArenaPlayConnector.this, arenaError);
                    }
                }
                else {
                    try {
                        Thread.sleep(250);
                    }
                    catch (InterruptedException e) {}
                }
            }
            BDLogger.d(TAG, "MessageProcessor stopped", BDArenaSettings.isEnabledArenaPlayConsoleLog());
        }

    }

    /*********************************************************************************************************************************************************/

    private static final String ARENA_PLAY_METHOD_PING_COMMAND = "arena_internal_ping"; // Comando di ping
    /**
     * Each method name goes out in the method field of a request. Most also come back as the
     * response value that selects a MessageProcessor branch; this one is also the response the
     * authentication reply must carry.
     */
    private static final String ARENA_PLAY_METHOD_AUTH_WITH_UDID_AND_TOKEN = "arena_internal_auth_with_udid_and_token"; // Comando di autenticazione con codice dispositivo e token di accesso
    private static final String ARENA_PLAY_METHOD_GET_TABLES_LIST = "arena_internal_get_tables_list"; // Comando di recupero elenco tavoli
    private static final String ARENA_PLAY_METHOD_REGISTER_TO_TABLE = "arena_internal_register_to_table"; // Comando di registrazione al tavolo
    private static final String ARENA_PLAY_METHOD_UNREGISTER_FROM_TABLE = "arena_internal_unregister_from_table"; // Comando di rimozione registrazione al tavolo
    private static final String ARENA_PLAY_METHOD_PROFILE_DID_UPDATE = "arena_internal_profile_did_update"; // Notifica aggiornamento profilo del giocatore locale
    private static final String ARENA_PLAY_METHOD_GET_PLAYERS_LIST_FOR_TABLE = "arena_internal_get_players_list_for_table"; // Recupero elenco dei giocatori del tavolo
    private static final String ARENA_PLAY_METHOD_GET_PARAM_FOR_TABLE = "arena_internal_get_param_for_table"; // Recupero parametri per giocare il tavolo
    private static final String ARENA_PLAY_METHOD_GET_PLAYERS_LIST_FOR_MATCH = "arena_internal_get_players_list_for_match"; // Recupero elenco player della partita
    private static final String ARENA_PLAY_METHOD_LEAVE_MATCH = "arena_internal_leave_match"; // Abbandono partita
    private static final String ARENA_PLAY_METHOD_PLAYER_LEFT_MATCH = "arena_internal_player_left_match"; // Notifica uscita player da partita
    private static final String ARENA_PLAY_METHOD_CREATE_CHALLENGE = "arena_internal_create_challenge"; // Comando di creazione challenge con altri giocatori
    private static final String ARENA_PLAY_METHOD_CHALLENGE_READY_TO_START = "arena_internal_challenge_ready_to_start"; // Comando con cui informiamo un client del fatto che esiste la match con match_id
    private static final String ARENA_PLAY_METHOD_CHALLENGE_INVITATION = "arena_internal_challenge_invitation"; // Comando con cui un Player invita altri a iniziare una sfida
    private static final String ARENA_PLAY_METHOD_CANCEL_CHALLENGE = "arena_internal_cancel_challenge"; // Annulla il challenge
    private static final String ARENA_PLAY_METHOD_CHALLENGE_CANCELLED = "arena_internal_challenge_cancelled"; // Notifica annullamento challenge
    private static final String ARENA_PLAY_METHOD_START_CHALLENGE = "arena_internal_start_challenge"; // Fa partire la partita
    private static final String ARENA_PLAY_METHOD_LEAVE_CHALLENGE = "arena_internal_leave_challenge"; // Uscita da un challenge
    private static final String ARENA_PLAY_METHOD_REFUSE_CHALLENGE_INVITATION = "arena_internal_refuse_challenge_invitation"; // Rifiuto di un invito a challenge
    private static final String ARENA_PLAY_METHOD_ACCEPT_CHALLENGE_INVITATION = "arena_internal_accept_challenge_invitation"; // Accettazione di un invito a challenge
    private static final String ARENA_PLAY_METHOD_CHALLENGE_PLAYER_LEFT = "arena_internal_challenge_player_left"; // Notifica chi ha abbandonato un challenge
    private static final String ARENA_PLAY_METHOD_PLAYER_DID_REFUSE_CHALLENGE_INVITATION = "arena_internal_player_did_refuse_challenge_invitation"; // Notifica rifiuto ricevuto invito a challenge
    private static final String ARENA_PLAY_METHOD_PLAYER_DID_ACCEPT_CHALLENGE_INVITATION = "arena_internal_player_did_accept_challenge_invitation"; // Notifica accettazione ad un invito a challenge
    private static final String ARENA_PLAY_METHOD_GET_STATUS_FOR_PLAYER = "arena_internal_get_status_for_player"; // Richiesta di invio dello stato di un giocatore
    private static final String ARENA_PLAY_METHOD_SEND_MESSAGE_TO_PLAYER_IN_MATCH = "arena_internal_send_message_to_player_in_match"; // Comando di invio messaggio ad un giocatore partecipante al match
    private static final String ARENA_PLAY_METHOD_SEND_MESSAGE_TO_PLAYERS_IN_MATCH = "arena_internal_send_message_to_players_in_match"; // Comando di invio messaggio a tutti i giocatori partecipanti al match
    /**
     * Matched with startsWith, so only this prefix must be exact. The rest, after trimming, must
     * parse as an integer port.
     */
    private static final String ARENA_OVERLOAD_MESSAGE = "server overloaded, retry connecting on port:"; // Risposta del daemon sovraccarico, seguita dalla nuova porta

    /**
     * In seconds. PingSenderThread multiplies it by 1000 to compare with millisecond timestamps.
     */
    private final int pingTimeInterval = 10;
    /**
     * Equals the terminator that sender writes and that the ReceiverThread splits on; both write
     * it as a literal.
     */
    private final String lineSeparator = "\r";
    /**
     * The generic internal error code. Some handlers write the same value 500 as a literal.
     */
    private static final int REQUEST_FAIL_ERROR_INTERNAL = 500;
}
