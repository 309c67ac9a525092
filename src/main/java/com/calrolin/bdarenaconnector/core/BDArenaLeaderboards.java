/*
 * Runs leaderboard requests against a line-based socket service and hands the results to a
 * listener on background threads. Each public request method checks that the local player is
 * signed in, builds a params map of credentials, locale and request fields, wraps it as {method,
 * params}, and starts a dedicated Thread subclass. That thread calls connectToDaemon, which opens
 * the socket, checks the greeting, sends the JSON, follows port redirects, and returns the
 * Base64-decoded reply or null. The thread then reads error_code from the reply JSON and calls
 * exactly one success or failure callback on the shared listener.
 */
package com.calrolin.bdarenaconnector.core;

import android.content.Context;
import android.util.Log;

import com.calrolin.bdarenaconnector.data.BDArenaLeaderboardData;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.data.BDArenaScoreData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.utils.BDBase64;
import com.calrolin.bdarenaconnector.utils.BDHashing;
import com.calrolin.bdarenaconnector.utils.BDLogger;
import com.calrolin.bdarenaconnector.utils.BDParams;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no connection between calls, so each request opens and closes its own socket and requests
 * can run at the same time on separate threads.
 */
public class BDArenaLeaderboards {


    /**
     * Receives every result of this class; the failure callback for a missing sign-in runs on the
     * caller's thread, all others on a worker thread.
     */
    private BDArenaLeaderboardsListener   listener;
    /**
     * A carriage return marks the end of a message both ways: sender appends it after the request
     * JSON, and connectToDaemon stops reading the reply at its first occurrence.
     */
    private final String lineSeparator              = "\r";
    private static final String TAG               = "BDArenaLeaderboards";


    /**
     * Values sent in the "method" field of the outer request object; each one picks the server
     * operation and matches one worker thread class below.
     */
    private static final String    GETLEADERBOARDS                    = "get_leaderboards";
    private static final String    GETSCOREFORLEADERBOARD             = "get_score_for_leaderboard";
    private static final Object    GETSCOREFORPLAYER                  = "get_score_for_player";
    private static final String    POSTSCORE                          = "post_score";
    private static final String    SETHIGHSCORE                       = "set_highscore";
    private static final String    SETSCORE                           = "set_score";






    /**
     * The listener must be non-null, since every request path calls it without a check.
     */
    protected BDArenaLeaderboards(Context context, BDArenaLeaderboardsListener listener) {
        this.listener = listener;
    }




    /**
     * Closes the writer, then the reader, then the socket, skipping any that are null. IOException
     * is swallowed, so error paths can call it without further handling.
     */
    private void closeConnection(Socket szet, BufferedWriter bufferedWriter, BufferedReader bufferedReader) {
        try {
            if (null != bufferedWriter) bufferedWriter.close();
            if (null != bufferedReader) bufferedReader.close();
            if (null != szet          ) szet          .close();
        } catch (IOException e) {
        }
    }




    /**
     * Returns the decoded reply text, or null on any failure. Null covers a connect error, a
     * timeout, a closed stream, an unknown greeting, an unparsable redirect port, or a redirect
     * back to the first port. Every path that returns after the socket opens closes it first.
     */
    private String connectToDaemon(BDParams params) {

        String host  = BDArenaSettings.getArenaLeaderboardsHost();
        int    port  = BDArenaSettings.getArenaLeaderboardsPort();
        // Keeps the starting port so that a redirect chain ending back on it stops the loop
        // instead of going round again.
        int   oport = port;




        // Each pass is one connection attempt. The loop repeats only when the server answers with
        // an overload redirect to a different port.
        while (true) {


            Socket szet;
            BufferedWriter bufferedWriter;
            BufferedReader bufferedReader;

            try {
                szet = new Socket(host, port);
                // A read waits at most 60 seconds, then throws SocketTimeoutException, which the
                // catch blocks below turn into a null result.
                szet.setSoTimeout(60000);
                bufferedWriter = new BufferedWriter(new OutputStreamWriter(szet.getOutputStream()));
                bufferedReader = new BufferedReader(new InputStreamReader(szet.getInputStream()));
            } catch (IOException e) {
                return null;
            } catch (NullPointerException e) {
                return null;
            }


            String response;
            int read;

            // One read of up to 1024 chars is taken as the whole greeting. The greeting must
            // arrive in that single read to match below; if it is split, it falls to the else
            // branch and the call returns null.
            char[] buf = new char[1024];

            try {
                read = bufferedReader.read(buf, 0, buf.length);
                if (-1 == read) {
                    closeConnection(szet, bufferedWriter, bufferedReader);
                    return null;
                }
                response = new String(buf, 0, read);
            } catch (SocketTimeoutException e) {
                closeConnection(szet, bufferedWriter, bufferedReader);
                return null;
            } catch (IOException e) {
                closeConnection(szet, bufferedWriter, bufferedReader);
                return null;
            }

            // The greeting must match exactly, trailing newline included; only then is the request
            // sent on this same connection.
            if (response.equals("welcome to arenaleaderboard\n")) {

                BDLogger.d(TAG, "response received -> " + response, BDArenaSettings.isEnabledArenaChatConsoleLog());


                int rc;
                try {
                    // Sends the whole {method, params} object as one JSON line; a JSONException
                    // while building it counts as a failure.
                    rc = sender(params.getJSONObject().toString(), szet, bufferedWriter);
                } catch (JSONException e) {
                    closeConnection(szet, bufferedWriter, bufferedReader);
                    return null;
                }

                // Only -1 is treated as a send failure here; sender's other non-zero code, -2,
                // falls through to reading.
                if (rc == -1) {
                    closeConnection(szet, bufferedWriter, bufferedReader);
                    return null;
                }


                // Reply chunks accumulate until the first carriage return. For example, reads
                // "eyJh" and then "YiI6MX0=\rxx" give responseBuffer "eyJhYiI6MX0="; the text
                // after the separator is dropped.
                buf = new char[512];
                String responseBuffer = "";

                try {

                    // The loop ends on a separator (read stays above 0 and the loop breaks) or at
                    // end of stream (read becomes -1).
                    while ((read = bufferedReader.read(buf, 0, buf.length)) > 0 ) {
                        String str = new String(buf, 0, read);

                        Log.d(TAG, "rec: " + str);

                        int end_of_blob = str.indexOf(lineSeparator);
                        if (-1 != end_of_blob) {
                            responseBuffer += str.substring(0, end_of_blob);

                            break;
                        } else {
                            responseBuffer += str;
                        }

                    }
                    // A stream that ended before any separator arrived leaves read at -1, and the
                    // partial reply is thrown away.
                    if (-1 == read) {
                        closeConnection(szet, bufferedWriter, bufferedReader);
                        return null;
                    }
                    closeConnection(szet, bufferedWriter, bufferedReader);

                    // The reply text is Base64 and is decoded only after the socket is closed; the
                    // decoded string is what the worker threads parse as JSON.
                    responseBuffer = new String(BDBase64.decode(responseBuffer));

                    BDLogger.d(TAG, "response received -> " + responseBuffer, BDArenaSettings.isEnabledArenaChatConsoleLog());

                } catch (SocketTimeoutException e) {
                    closeConnection(szet, bufferedWriter, bufferedReader);
                    return null;
                } catch (IOException e) {
                    closeConnection(szet, bufferedWriter, bufferedReader);
                    return null;
                }

                // This is the only non-null return.
                return responseBuffer;

            } else if (response.startsWith("server overloaded, retry " +
                    "connecting on port:")) {
                try {
                    // trim removes the trailing newline before the prefix is cut off. For example,
                    // "server overloaded, retry connecting on port:5001\n" gives port 5001, and
                    // the loop reconnects to the same host on that port.
                    port = Integer.valueOf(response.trim().substring
                            ("server overloaded, retry connecting on port:".length()));
                    closeConnection(szet, bufferedWriter, bufferedReader);
                } catch (NumberFormatException e) {
                    closeConnection(szet, bufferedWriter, bufferedReader);
                    return null;
                }

                // stop retrying once the server redirects back to the original port
                if(oport == port){
                    closeConnection(szet, bufferedWriter, bufferedReader);
                    return null;
                }

            } else {
                // Any other greeting is a failure; the connection is closed and no request is
                // sent.
                closeConnection(szet, bufferedWriter, bufferedReader);
                return null;
            }
        }

    }


    /**
     * Writes the request, then the separator, then flushes so the line leaves at once. Returns 0
     * on success, -2 if request is null, and -1 if the socket or writer is null or the write
     * throws.
     */
    private int sender(String request, Socket szet, BufferedWriter bufferedWriter) {

        // The non-short-circuit & evaluates all three null checks; the result is the same as with
        // &&, since the comparisons have no side effects.
        if (null != szet & null != bufferedWriter & null != request) {
            BDLogger.d(TAG, "request sent -> " + request, BDArenaSettings.isEnabledArenaGateConsoleLog());

            try {
                bufferedWriter.write(request);
                bufferedWriter.write(lineSeparator);
                bufferedWriter.flush();
                return 0;
            } catch (IOException e) {
                return -1;
            }
        } else if(request == null){
            return -2;

        } else {


            return -1;
        }
    }



    /**
     * Asks for the list of leaderboards. The result comes back asynchronously through the
     * listener's get-leaderboards callbacks.
     */
    public void getLeaderboards() {

        // Without sign-in, the failure callback fires at once with code 504 on the caller's
        // thread, and no thread or socket is started.
        if (!BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated()) {
            BDArenaError error = new BDArenaError("ArenaErrorDomain", 504);
            error.addParam("description", "Authentication required");
            listener.arenaLeaderboardsGetLeaderboardsDidFailWithError(error);
            return;
        }


        BDParams params = new BDParams();
        // auid is stored as a String, the same as every numeric field in these maps; the worker
        // threads later parse such fields back with Integer.parseInt.
        params.put("auid", "" + BDArenaConnectorCore.getInstance().getLocalPlayerData().getAuid());
        params.put("accessToken", BDArenaConnectorCore.getInstance().getAccessToken());
        params.put("appKey", BDArenaConnectorCore.getInstance().getAppKey());
        params.put("language", Locale.getDefault().getLanguage());


        // The outer map is what gets serialised and sent: "method" names the operation and
        // "params" carries the inner map.
        BDParams parameters = new BDParams();
        parameters.put("method", GETLEADERBOARDS);
        parameters.put("params", params);

        // The constructor starts the thread itself, so creating the object is all that is needed
        // to run the request.
        new PerformGetLeaderboardsInBackground(parameters);


    }


    /**
     * Fetches a page of scores for one leaderboard. start and limit are passed to the server as
     * decimal strings without any range check here.
     */
    public void getScoreForLeaderboardWithId(int leaderboardId, int start, int limit) {

        if (!BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated()) {
            BDArenaError error = new BDArenaError("ArenaErrorDomain", 504);
            error.addParam("description", "Authentication required");
            listener.arenaLeaderboardsGetScoreForLeaderboardWithIdDidFailWithError(leaderboardId, error);
            return;
        }

        BDParams params = new BDParams();
        params.put("auid", "" + BDArenaConnectorCore.getInstance().getLocalPlayerData().getAuid());
        params.put("accessToken", BDArenaConnectorCore.getInstance().getAccessToken());
        params.put("appKey", BDArenaConnectorCore.getInstance().getAppKey());
        // The worker thread reads leaderboardId back from this entry to tag both success and
        // failure callbacks with it.
        params.put("leaderboardId", "" + leaderboardId);
        params.put("start", "" + start);
        params.put("limit", "" + limit);
        params.put("language", Locale.getDefault().getLanguage());



        BDParams parameters = new BDParams();
        parameters.put("method", GETSCOREFORLEADERBOARD);
        parameters.put("params", params);


        new PerformGetScoreForLeaderboardInBackground(parameters);

    }



    /**
     * Requests one player's score on a leaderboard. auid is the player asked about, and the
     * signed-in player's own auid still goes in "auid".
     */
    public void getScoreForPlayerWithAuid(int auid, int leaderboardId) {

        if (!BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated()) {
            BDArenaError error = new BDArenaError("ArenaErrorDomain", 504);
            error.addParam("description", "Authentication required");
            listener.arenaLeaderboardsGetScoreForPlayerWithAuidDidFailWithError(auid,leaderboardId,error);
            return;
        }


        BDParams params = new BDParams();
        params.put("auid", "" + BDArenaConnectorCore.getInstance().getLocalPlayerData().getAuid());
        params.put("accessToken", BDArenaConnectorCore.getInstance().getAccessToken());
        params.put("appKey", BDArenaConnectorCore.getInstance().getAppKey());
        // Sent as requestedAuid so it does not overwrite the caller's own auid; the worker reads
        // it back to tag failure callbacks.
        params.put("requestedAuid", ""+auid);
        params.put("leaderboardId", ""+leaderboardId);
        params.put("language",Locale.getDefault().getLanguage());


        BDParams parameters = new BDParams();
        parameters.put("method", GETSCOREFORPLAYER);
        parameters.put("params", params);

        new PerformGetScoreForPlayerInBackground(parameters);


    }



    /**
     * Submits a score. This method, setHighscore and setScore build identical params and differ
     * only in the method name sent.
     */
    public void postScore(int score, int leaderboardId) {

        if (!BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated()) {
            BDArenaError error = new BDArenaError("ArenaErrorDomain", 504);
            error.addParam("description", "Authentication required");
            listener.arenaLeaderboardsPostScoreToLeaderboardWithIdDidFailWithError(leaderboardId, error);
            return;
        }

        BDParams params = new BDParams();
        params.put("auid", "" +BDArenaConnectorCore.getInstance().getLocalPlayerData().getAuid());
        params.put("accessToken", BDArenaConnectorCore.getInstance().getAccessToken());
        params.put("appKey", BDArenaConnectorCore.getInstance().getAppKey());
        params.put("leaderboardId", "" + leaderboardId);
        params.put("score", "" + score);
        params.put("language", Locale.getDefault().getLanguage());
        // The environment comes from BDArenaSettings at call time: "sandbox" when running in
        // sandbox, otherwise "live".
        params.put("environment", BDArenaSettings.isRunInSandbox() ? "sandbox" : "live");
        // The hash is put last, so hashForPostScore receives the map with every other field
        // already in it; a field added after this line would not be present when it runs.
        params.put("hash", BDHashing.hashForPostScore(params));

        BDParams parameters = new BDParams();
        parameters.put("method", POSTSCORE);
        parameters.put("params", params);

        new PerformPostScoreToLeaderboardInBackground(parameters);

    }



    /**
     * Same request shape as postScore, including the hash from hashForPostScore, but sent under
     * the set_highscore method; its reply carries old and new highscore values.
     */
    public void setHighscore(int score, int leaderboardId) {
        if (!BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated()) {
            BDArenaError error = new BDArenaError("ArenaErrorDomain", 504);
            error.addParam("description", "Authentication required");
            listener.arenaLeaderboardsSetHighscoreToLeaderboardWithIdDidFailWithError(leaderboardId, error);
            return;
        }

        BDParams params = new BDParams();
        params.put("auid", "" + BDArenaConnectorCore.getInstance().getLocalPlayerData().getAuid());
        params.put("accessToken", BDArenaConnectorCore.getInstance().getAccessToken());
        params.put("appKey", BDArenaConnectorCore.getInstance().getAppKey());
        params.put("leaderboardId", "" + leaderboardId);
        params.put("score", "" + score);
        params.put("language", Locale.getDefault().getLanguage());
        params.put("environment", BDArenaSettings.isRunInSandbox() ? "sandbox" : "live");
        params.put("hash", BDHashing.hashForPostScore(params));


        BDParams parameters = new BDParams();
        parameters.put("method", SETHIGHSCORE);
        parameters.put("params", params);


        new PerformSetHighscoreToLeaderboardInBackground(parameters);

    }




    /**
     * Same request shape as postScore, sent as set_score; a successful reply carries the stored
     * score and its placement.
     */
    public void setScore(int score, int leaderboardId) {

        if (!BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated()) {
            BDArenaError error = new BDArenaError("ArenaErrorDomain", 504);
            error.addParam("description", "Authentication required");
            listener.arenaLeaderboardsSetScoreToLeaderboardWithIdDidFailWithError(leaderboardId, error);
            return;
        }

        BDParams params = new BDParams();
        params.put("auid", "" + BDArenaConnectorCore.getInstance().getLocalPlayerData().getAuid());
        params.put("accessToken", BDArenaConnectorCore.getInstance().getAccessToken());
        params.put("appKey", BDArenaConnectorCore.getInstance().getAppKey());
        params.put("leaderboardId", "" + leaderboardId);
        params.put("score", "" + score);
        params.put("language", Locale.getDefault().getLanguage());
        params.put("environment", BDArenaSettings.isRunInSandbox() ? "sandbox" : "live");
        params.put("hash", BDHashing.hashForPostScore(params));

        BDParams parameters = new BDParams();
        parameters.put("method", SETSCORE);
        parameters.put("params", params);

        new PerformSetScoreToLeaderboardInBackground(parameters);

    }



    // PerformGetLeaderboardsInBackground
    private class PerformGetLeaderboardsInBackground extends Thread {

        private BDParams params;

        /**
         * params is assigned before start() so the new thread sees it when run begins; moving
         * start() above the assignment would let run read null.
         */
        public PerformGetLeaderboardsInBackground(BDParams params) {
            this.params = params;

            this.start();
        }

        /**
         * Maps the reply to one callback. A null reply gives 500 with description "JSONException",
         * unparsable or incomplete JSON also gives 500, a non-zero error_code gives that code, and
         * otherwise the parsed list goes to the success callback.
         */
        public void run() {
            String response = connectToDaemon(params);
            if (null != response) {
                try {
                    JSONObject object = new JSONObject(response);

                    try {
                        // error_code arrives as a JSON string and is parsed to int; 0 means
                        // success and any other value is passed on as the error code.
                        int error_code = Integer.parseInt(object.getString("error_code"));

                        if (error_code != 0) {
                            String errorDescription;
                            try {
                                errorDescription = object.getString("error_description");
                            } catch (JSONException e) {
                                errorDescription = "Undefined Error";
                            }
                            // A missing error_description, or a null one, is replaced with
                            // "Undefined Error" so the error always carries a description.
                            if (errorDescription == null) errorDescription = "Undefined Error";
                            BDArenaError err = new BDArenaError("ArenaErrorDomain", error_code);
                            err.addParam("description", errorDescription);
                            listener.arenaLeaderboardsGetLeaderboardsDidFailWithError(err);

                            return;
                        } else {
                            JSONArray leaderboardArr = object.getJSONArray("leaderboards");
                            List<BDArenaLeaderboardData> leaderboards = new ArrayList<>();
                            for (int i = 0; i < leaderboardArr.length(); i++) {
                                // Each array element becomes one BDArenaLeaderboardData, in server
                                // order; an empty array gives an empty list that still goes to the
                                // success callback.
                                leaderboards.add(BDArenaLeaderboardData.initWithParams(leaderboardArr.getJSONObject(i)));
                            }

                            listener.arenaLeaderboardsGetLeaderboardsSuccessfullyCompletedWithArray(leaderboards);
                            return;


                        }

                    } catch (IOException e) {
                        // Within this try, initWithParams is the only call that can throw
                        // IOException; that case is reported as 500 with description "Internal
                        // Error".
                        BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
                        error.addParam("description",  "Internal Error");
                        listener.arenaLeaderboardsGetLeaderboardsDidFailWithError(error);
                        return;
                    }


                } catch (JSONException e) {
                    BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
                    error.addParam("description",  "JSONException");
                    listener.arenaLeaderboardsGetLeaderboardsDidFailWithError(error);
                    return;
                }
            } else {
                // A null reply from connectToDaemon, whatever its cause, is reported with the same
                // code and description as a JSON parse failure.
                BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
                error.addParam("description",  "JSONException");
                listener.arenaLeaderboardsGetLeaderboardsDidFailWithError(error);
                return;
            }


        }
    }





    // PerformGetScoreForLeaderboardInBackground
    private class PerformGetScoreForLeaderboardInBackground extends Thread {

        private BDParams params;



        public PerformGetScoreForLeaderboardInBackground(BDParams params) {
            this.params = params;
            this.start();
        }


        public void run() {

            // leaderboardId is parsed before the network call so every callback path can include
            // it; it round-trips the "" + leaderboardId string built in
            // getScoreForLeaderboardWithId.
            int leaderboardId = Integer.parseInt((String) ((BDParams) params.get("params")).get("leaderboardId"));

            String response = connectToDaemon(params);



            if (null != response) {

                try {
                    JSONObject object = new JSONObject(response);

                    // getString throws JSONException when error_code is absent, which lands in the
                    // 500 "JSONException" branch below.
                    int error_code = Integer.parseInt(object.getString("error_code"));

                    if (error_code != 0) {
                        String errorDescription;
                        try {
                            errorDescription = object.getString("error_description");
                        } catch (JSONException e) {
                            errorDescription = "Undefined Error";
                        }
                        if (errorDescription == null) errorDescription = "Undefined Error";
                        BDArenaError err = new BDArenaError("ArenaErrorDomain", error_code);
                        err.addParam("description", errorDescription);
                        listener.arenaLeaderboardsGetScoreForLeaderboardWithIdDidFailWithError(leaderboardId, err);

                        return;
                    } else {
                        // A reply without a "scores" array throws JSONException and is reported as
                        // a failure, not as an empty list.
                        JSONArray scoreArr = object.getJSONArray("scores");
                        List<BDArenaScoreData> scoresV1 = new ArrayList<>();

                        for (int i = 0; i < scoreArr.length(); i++) {
                            scoresV1.add(BDArenaScoreData.initWithParams(scoreArr.getJSONObject(i)));
                        }




                        listener.arenaLeaderboardsGetScoreForLeaderboardWithIdSuccessfullyCompletedWithArray(leaderboardId, scoresV1);
                        return;


                    }


                } catch (JSONException e) {

                    BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
                    error.addParam("description",  "JSONException");
                    listener.arenaLeaderboardsGetScoreForLeaderboardWithIdDidFailWithError(leaderboardId, error);
                    return;
                }
            } else {

                // A null reply is reported as 500 with description "JSONException", the same as a
                // parse error.
                BDArenaError error = new BDArenaError("ArenaErrorDomain", 500);
                error.addParam("description",  "JSONException");
                listener.arenaLeaderboardsGetScoreForLeaderboardWithIdDidFailWithError(leaderboardId, error);
                return;
            }


        }
    }






    // PerformGetScoreForPlayerInBackground
    private class PerformGetScoreForPlayerInBackground extends Thread {

        private BDParams params;


        public PerformGetScoreForPlayerInBackground(BDParams params) {

            this.params = params;

            this.start();
        }

        public void run() {
            // Both ids come from the request map, not the reply, so failure callbacks can still
            // name what was asked for when no reply was parsed.
            int leaderboardId = Integer.parseInt((String) ((BDParams) params.get("params")).get("leaderboardId"));
            int auid = Integer.parseInt((String) ((BDParams) params.get("params")).get("requestedAuid"));


            String response = connectToDaemon(params);

            BDArenaError err;
            if (null != response) {
                try {
                    JSONObject object = new JSONObject(response);

                    int error_code = Integer.parseInt(object.getString("error_code"));

                    if (error_code != 0) {
                        String errorDescription;
                        try {
                            errorDescription = object.getString("error_description");
                        } catch (JSONException e) {
                            errorDescription = "Undefined Error";
                        }
                        if (errorDescription == null) errorDescription = "Undefined Error";
                        err = new BDArenaError("ArenaErrorDomain", error_code);
                        err.addParam("description", errorDescription);

                        listener.arenaLeaderboardsGetScoreForPlayerWithAuidDidFailWithError(auid,leaderboardId,err);
                        return;
                    } else {
                        // score and placement must be JSON ints; a missing or non-numeric value
                        // throws JSONException and turns the result into a 500 failure.
                        int score = object.getInt("score");
                        int position = object.getInt("placement");


                        // The success callback takes its auid from the returned player_data, not
                        // from the requested auid used by the failure callbacks.
                        BDArenaPlayerData playerData = BDArenaPlayerData.initWith64(object.getJSONObject("player_data"));
                        listener.arenaLeaderboardsGetScoreForPlayerWithAuidSuccessfullyCompleted(playerData.getAuid(), score, position, playerData,leaderboardId);
                        return;
                    }


                } catch (JSONException e) {
                    err = new BDArenaError("ArenaErrorDomain", 500);
                    err.addParam("description",  "JSONException");
                    listener.arenaLeaderboardsGetScoreForPlayerWithAuidDidFailWithError(auid,leaderboardId,err);
                    return;
                }
            } else {
                err = new BDArenaError("ArenaErrorDomain", 500);
                err.addParam("description",  "JSONException");
                listener.arenaLeaderboardsGetScoreForPlayerWithAuidDidFailWithError(auid,leaderboardId,err);
                return;
            }


        }
    }




    // PerformPostScoreToLeaderboardInBackground
    private class PerformPostScoreToLeaderboardInBackground extends Thread {

        private BDParams params;


        public PerformPostScoreToLeaderboardInBackground(BDParams params) {
            this.params = params;
            this.start();
        }

        public void run() {
            // leaderboardId is recovered from the string put by postScore.
            int leaderboardId = Integer.parseInt((String) ((BDParams) params.get("params")).get("leaderboardId"));


            BDArenaError err;
            String response = connectToDaemon(params);
            if (null != response) {
                try {
                    JSONObject object = new JSONObject(response);

                    int error_code = Integer.parseInt(object.getString("error_code"));

                    if (error_code != 0) {
                        String errorDescription;
                        try {
                            errorDescription = object.getString("error_description");
                        } catch (JSONException e) {
                            errorDescription = "Undefined Error";
                        }
                        if (errorDescription == null) errorDescription = "Undefined Error";
                        err = new BDArenaError("ArenaErrorDomain", error_code);
                        err.addParam("description", errorDescription);
                        listener.arenaLeaderboardsPostScoreToLeaderboardWithIdDidFailWithError(leaderboardId, err);


                    } else {
                        // In this reply, "score" is the previous score and "new_score" the one
                        // after posting; both, plus placement, must be present for success.
                        int oldScore = object.getInt("score");
                        int newScore = object.getInt("new_score");
                        int position = object.getInt("placement");


                        // On success both listener overloads fire in this order: first the one
                        // with only the leaderboard id, then the one with scores and position.
                        listener.arenaLeaderboardsPostScoreSuccessfullyCompletedToLeaderboardWithId(leaderboardId);
                        listener.arenaLeaderboardsPostScoreSuccessfullyCompletedToLeaderboardWithId(leaderboardId, oldScore, newScore, position);
                    }


                    return;

                } catch (JSONException e) {
                    // A JSON failure only records the error here; the description and the callback
                    // are added after the if/else so both failure routes share one exit.
                    err = new BDArenaError("ArenaErrorDomain", 500);
                }
            } else {
                err = new BDArenaError("ArenaErrorDomain", 500);
            }

            // Reached only from the null-reply and JSONException routes, because both reply
            // branches return at the return statement above.
            err.addParam("description",  "JSONException");
            listener.arenaLeaderboardsPostScoreToLeaderboardWithIdDidFailWithError(leaderboardId, err);
            return;

        }
    }






    // PerformSetHighscoreToLeaderboardInBackground
    private class PerformSetHighscoreToLeaderboardInBackground extends Thread {

        private BDParams params;


        public PerformSetHighscoreToLeaderboardInBackground(BDParams params) {

            this.params = params;

            this.start();
        }

        public void run() {


            // leaderboardId is recovered from the string put by setHighscore.
            int leaderboardId = Integer.parseInt((String) ((BDParams) params.get("params")).get("leaderboardId"));



            String response = connectToDaemon(params);

            BDArenaError err;
            if (null != response) {
                try {
                    JSONObject object = new JSONObject(response);

                    int error_code = Integer.parseInt(object.getString("error_code"));

                    if (error_code != 0) {
                        String errorDescription;
                        try {
                            errorDescription = object.getString("error_description");
                        } catch (JSONException e) {
                            errorDescription = "Undefined Error";
                        }
                        if (errorDescription == null) errorDescription = "Undefined Error";
                        err = new BDArenaError("ArenaErrorDomain", error_code);
                        err.addParam("description", errorDescription);
                        listener.arenaLeaderboardsSetHighscoreToLeaderboardWithIdDidFailWithError(leaderboardId, err);


                    } else {
                        // Here "score" is the new highscore and "old_high_score" the previous one;
                        // the callback takes them in the order old, new.
                        int highscore = object.getInt("score");
                        int oldHighscore = object.getInt("old_high_score");
                        int position = object.getInt("placement");
                        // did_overwrite_previous_value must be a JSON boolean; without it the
                        // reply counts as a JSON failure even when the other fields are present.
                        boolean haveOverWritten = object.getBoolean("did_overwrite_previous_value");



                        listener.arenaLeaderboardsSetHighscoreSuccessfullyCompletedToLeaderboardWithId(leaderboardId, oldHighscore, highscore, position, haveOverWritten);
                    }

                    return;


                } catch (JSONException e) {
                    err = new BDArenaError("ArenaErrorDomain", 500);
                }
            } else {
                err = new BDArenaError("ArenaErrorDomain", 500);
            }

            // Shared failure exit for a null reply and for a JSONException; server-reported errors
            // return before reaching it.
            err.addParam("description",  "JSONException");
            listener.arenaLeaderboardsSetHighscoreToLeaderboardWithIdDidFailWithError(leaderboardId, err);


        }
    }






    // PerformSetScoreToLeaderboardInBackground
    private class PerformSetScoreToLeaderboardInBackground extends Thread {

        private BDParams params;

        public PerformSetScoreToLeaderboardInBackground(BDParams params) {
            this.params = params;
            this.start();
        }

        public void run() {

            // leaderboardId is recovered from the string put by setScore.
            int leaderboardId = Integer.parseInt((String) ((BDParams) params.get("params")).get("leaderboardId"));


            BDArenaError err;
            String response = connectToDaemon(params);
            if (null != response) {
                try {
                    JSONObject object = new JSONObject(response);

                    int error_code = Integer.parseInt(object.getString("error_code"));

                    if (error_code != 0) {
                        String errorDescription;
                        try {
                            errorDescription = object.getString("error_description");
                        } catch (JSONException e) {
                            errorDescription = "Undefined Error";
                        }
                        if (errorDescription == null) errorDescription = "Undefined Error";
                        err = new BDArenaError("ArenaErrorDomain", error_code);
                        err.addParam("description", errorDescription);
                        listener.arenaLeaderboardsSetScoreToLeaderboardWithIdDidFailWithError(leaderboardId, err);


                    } else {
                        int score = object.getInt("score");
                        int placement = object.getInt("placement");



                        // As with posting a score, the short success callback fires first,
                        // followed by the overload carrying the stored score and placement.
                        listener.arenaLeaderboardsSetScoreSuccessfullyCompletedToLeaderboardWithId(leaderboardId);
                        listener.arenaLeaderboardsSetScoreSuccessfullyCompletedToLeaderboardWithId(leaderboardId, score, placement);

                    }


                    return;


                } catch (JSONException e) {
                    err = new BDArenaError("ArenaErrorDomain", 500);
                }
            } else {
                err = new BDArenaError("ArenaErrorDomain", 500);
            }

            // Shared failure exit: 500 with description "JSONException" for both a null reply and
            // a parse error.
            err.addParam("description",  "JSONException");
            listener.arenaLeaderboardsSetScoreToLeaderboardWithIdDidFailWithError(leaderboardId, err);

        }
    }


}
