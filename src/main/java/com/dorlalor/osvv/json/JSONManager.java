/*
 * Wraps a JSON-RPC messaging server for the app. Each public RPC method builds a fresh
 * JSONRPCClient through getClient, which first makes sure a session key exists and passes
 * testSession; the real call then sends the stored sessionID. That key is shared mutable state: it
 * is created on first use and recreated when the server reports it stale. Replies become
 * MessageDTO objects through parseMessageData. Failures are sorted into
 * JSONServerOfflineException, InvalidLoginException or the unchecked JSONServerException, while
 * audio is fetched by a plain HTTP GET carrying whatever session key an earlier call left.
 */
package com.dorlalor.osvv.json;

import android.annotation.SuppressLint;
import android.util.Log;

import com.dorlalor.osvv.data.MessageDTO;

import java.io.File;
import java.io.FileOutputStream;
import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main managment class used for communicating with the JSON Server.
 */
public class JSONManager {

    /**
     * Tag for logging errors.
     */
    private static final String LogTag = "JSONManager";
    /**
     * Username used to login to the server and authenticate this user.
     */
    private String username;
    /**
     * True only for the username constructor; selects createSession rather than
     * CreateSessionFromTN when a session is created.
     */
    private boolean usernameMode;
    /**
     * Set only by the telephone constructor and null in username mode; also used to build the
     * tenant error text matched in testClientAndSession.
     */
    private String telphoneNumber;
    private String extension;
    /**
     * Password used along with the username to authenticate the users login with the JSON Server.
     */
    private String password;
    /**
     * Server URL to call against
     */
    private String serverURL;
    /**
     * Session ID used for the requests to the JSON Server. If the session ID is null then it will fetch one from the server with the set client info and store it to use in place of the username/password.
     */
    private String sessionID;
    /**
     * User Agent String to include in the requests.
     */
    private String userAgent;

    /**
     * Formatter to parse/format the date times from the REST server
     */
    private DateFormat jsonDateTimeFormat;

    /**
     * Creates a JSON Manager using the specified User Information that allows for JSON calls and conversions back and forth onto nice little beans.
     *
     * @param username String username to connect to the server with.
     * @param password String password to connect to the server with.
     * @param serverURL String base URL used to make calls to the server.
     */
    @SuppressLint("SimpleDateFormat")
    public JSONManager(String username, String password, String serverURL, String userAgent) {
        // Reads milliseconds and a numeric zone offset such as +0000. The server sends seven
        // fraction digits, ten-millionths of a second, of which parseMessageData keeps the first
        // three. A received date in any other shape fails with ParseException. SimpleDateFormat
        // keeps parse state, so one manager should not parse on two threads at once.
        jsonDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        this.username = username;
        this.telphoneNumber = null;
        this.extension = null;
        this.password = password;
        this.serverURL = serverURL;
        this.sessionID = null;
        this.userAgent = userAgent;
        this.usernameMode = true;
    }

    /**
     * Telephone-number login: username is derived as number and extension joined by a colon, e.g.
     * "5551234" and "12" give "5551234:12", used only for logging and getUserString.
     */
    @SuppressLint("SimpleDateFormat")
    public JSONManager(String telephoneNumber, String extension, String password, String serverURL, String userAgent) {
        jsonDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        this.username = telephoneNumber + ":" + extension;
        this.telphoneNumber = telephoneNumber;
        this.extension = extension;
        this.password = password;
        this.serverURL = serverURL;
        this.sessionID = null;
        this.userAgent = userAgent;
        this.usernameMode = false;
    }

    /**
     * Runs the same session creation and testSession check as every RPC call and discards the
     * client, so a missing session is created here and login or offline problems surface early.
     */
    public void testConnection() throws JSONServerOfflineException, InvalidLoginException {
        getClient();
    }

    /**
     * A new client is built per call, with a 120000 ms (two minute) connection timeout and a 60000
     * ms read timeout, so each public RPC costs an extra testSession round trip, plus
     * createSession when no key is held.
     */
    private JSONRPCClient getClient() throws JSONServerOfflineException, InvalidLoginException {
        JSONRPCClient client = JSONRPCClient.create(serverURL + "/WebServices/AndroidMessaging.ashx?rpc");
        client.setConnectionTimeout(120000);
        client.setSoTimeout(60000);

        // The two checked exceptions are rethrown unchanged so that the generic handler below does
        // not wrap them.
        try {
            testClientAndSession(client);
        } catch (JSONServerOfflineException offline) {
            throw offline;
        } catch (InvalidLoginException e) {
            throw e;
        } catch (Exception e) {
            // Only a cause whose class is exactly SocketTimeoutException counts as offline; a
            // subclass falls through to the generic branch.
            if (e.getCause() != null && e.getCause().getClass().equals(SocketTimeoutException.class)) {
                Log.w(LogTag, "Got a SocketTimeoutException so marking offline.", e);
                throw new JSONServerOfflineException("JSON Server Offline.");
            } else if (e.getClass().getName().equals("android.os.NetworkOnMainThreadException")) {
                Log.e(LogTag, "Network Access from the main thread!!!", e);
                throw new JSONServerException("Network Access from the main thread!!!", e);
            } else {
                Log.e(LogTag, "Caught an exception while trying create a Session for [" + username + "].", e);
                throw new JSONServerException("Unable to create a session with the server. " + e.getMessage());
            }
        }

        return client;
    }

    /**
     * Reads eight fields; a missing key or a value of the wrong type raises JSONException, which
     * becomes a JSONServerException.
     */
    private MessageDTO parseMessageData(JSONObject data) {
        MessageDTO message;
        try {
            message = new MessageDTO();
            message.setAudioAvailable(data.getBoolean("audioAvailable"));
            message.setBody(data.getString("messageBody"));
            message.setMessageUID(data.getString("messageUID"));
            // The regex keeps the first three fraction digits and drops the rest, e.g.
            // ".1234567+0000" becomes ".123+0000"; a fraction shorter than three digits does not
            // match and is left unchanged.
            message.setReceivedAt(jsonDateTimeFormat.parse(data.getString("receivedAt").replaceFirst("(\\.\\d{3})\\d*", "$1")));
            message.setReceivedFromName(data.getString("receivedFromName"));
            message.setReceivedFromTN(data.getString("receivedFromTN"));
            message.setSequenceNumber(data.getInt("sequenceNumber"));
            message.setStatus(data.getInt("status"));
        } catch (JSONException e) {
            Log.e(LogTag, "Caught an unhandled JSON Exception parsing the data provided, [" + data + "].", e);
            throw new JSONServerException("Unable to parse the data of the message. " + e.getMessage());
        } catch (ParseException e) {
            Log.e(LogTag, "Caught an unhandled ParseException parsing the date provided, [" + data + "]", e);
            throw new JSONServerException("Unable to parse the date of the message. " + e.getMessage());
        }

        return message;
    }

    /**
     * Returns messages in the same order and count as the array, and an empty array gives an empty
     * result. A JSONServerException from a single element is unchecked and passes straight through
     * this catch.
     */
    private MessageDTO[] parseMessageData(JSONArray data) {
        MessageDTO[] returnVal;
        try {
            returnVal = new MessageDTO[data.length()];

            for (int x = 0; x < returnVal.length; x++) {
                returnVal[x] = parseMessageData(data.getJSONObject(x));
            }

        } catch (JSONException e) {
            Log.e(LogTag, "Caught an unhandled JSON Exception parsing the data provided, [" + data + "].", e);
            throw new JSONServerException("Unable to parse the data of the message. " + e.getMessage());
        }

        return returnVal;
    }

    /**
     * Tests an existing JSONRPCClient end to end by calling testSession, creating a session first if there is none and recreating it if the server reports it is no longer valid.
     *
     * @throws InvalidLoginException
     * @param client JSONRPCClient created to test.
     */
    private void testClientAndSession(JSONRPCClient client) throws JSONServerOfflineException, InvalidLoginException {
        try {
            // The created key is stored in the field, so later calls reuse it until the server
            // rejects it.
            if (sessionID == null) {
                if (usernameMode) {
                    sessionID = client.callString("createSession", username, password);
                } else {
                     sessionID = client.callString("CreateSessionFromTN", telphoneNumber, extension, password);
                }
                Log.d(LogTag, "Created a new JSON Messaging Session.");
            }

            // A stale or rejected key shows up as a JSONRPCException from this call. A
            // JSONRPCException from the createSession calls above lands in the same handler.
            client.call("testSession", sessionID);

        } catch (JSONRPCException ex) {
            // With no message there is nothing to match, so control goes straight to the offline
            // report below.
            if (ex.getMessage() != null) { // Only test if the exception message isn't null.

                // The session is recreated once only when the message has both phrases; the new
                // key is not tested again before returning.
                if (ex != null && ex.getMessage().contains("Session Key") && ex.getMessage().contains("is no longer valid")) {
                    try {
                        if (usernameMode) {
                            sessionID = client.callString("createSession", username, password);
                        } else {
                            sessionID = client.callString("CreateSessionFromTN", telphoneNumber, extension, password);
                        }

                        Log.d(LogTag, "Created a new JSON Messaging Session.");
                        // Clearing ex marks the error as handled, so the method returns normally
                        // with the new key.
                        ex = null;
                    } catch (JSONRPCException e) {
                        Log.w(LogTag, "Got an exception while hadling a testclient, looked like an invalid session so refreshed the session but got another exception, going to treat that as the real problem, but here is the original exception.", ex);
                        // The refresh failure replaces the original, so the login checks below
                        // look at its message instead.
                        ex = e;
                    }
                }

                // A rejected password, or a tenant that cannot be found for the stored telephone
                // number, becomes InvalidLoginException. Any other RPC error, including a failed
                // first createSession, is reported as offline.
                if (ex != null && ex.getMessage().contains("Login failed")) {
                    throw new InvalidLoginException();
                } else if (ex != null && ex.getMessage().contains("The tenant for " + telphoneNumber + " was not able to be determined")) {
                    throw new InvalidLoginException();
                }
            }

            if (ex != null) {
                Log.e(LogTag, "Caught an exception while trying test a client.", ex);
                throw new JSONServerOfflineException("JSON Server Offline.");
            }
        }
    }

    /**
     * Argument order is message UID, then session key. A parse failure is a JSONServerException,
     * which the last handler catches and wraps again with a new message.
     */
    public MessageDTO getMessageByUID(String messageUID) throws JSONServerOfflineException, InvalidLoginException {
        JSONObject returnVal;
        try {
            returnVal = getClient().callJSONObject("getMessage", messageUID, sessionID);

            return parseMessageData(returnVal);
        } catch (JSONServerOfflineException offline) {
            throw offline;
        } catch (InvalidLoginException e) {
            throw e;
        } catch (Exception e) {
            Log.e(LogTag, "Caught an exception trying to get a message with the UID [" + messageUID + "].", e);
            throw new JSONServerException("Unable to retrieve message. " + e.getMessage());
        }

    }

    /**
     * Asks for the messages after the given UID and returns them parsed, in server order.
     */
    public MessageDTO[] getMessagesSince(String lastMessageUID) throws JSONServerOfflineException, InvalidLoginException {
        MessageDTO[] returnVal;
        try {
            JSONArray jsonArray = getClient().callJSONArray("getMessagesSince", lastMessageUID, sessionID);

            returnVal = parseMessageData(jsonArray);

            Log.d(LogTag, "Loaded up " + jsonArray.length() + " messages since UID [" + lastMessageUID + "].");
        } catch (JSONServerOfflineException offline) {
            throw offline;
        } catch (InvalidLoginException e) {
            throw e;
        } catch (Exception e) {
            Log.e(LogTag, "Caught an exception trying to fetch all of the new messages since UID [" + lastMessageUID + "]", e);
            throw new JSONServerException("Unable to get the new messages. " + e.getMessage());
        }

        return (returnVal);
    }

    /**
     * Sends only the session key. Any result the server returns is ignored.
     */
    public void purgeDeletedMessages() throws JSONServerOfflineException, InvalidLoginException {
        try {
            getClient().call("expungeDeletedMessages", sessionID);
        } catch (JSONServerOfflineException offline) {
            throw offline;
        } catch (InvalidLoginException e) {
            throw e;
        } catch (Exception e) {
            Log.e(LogTag, "Caught an exception trying to purge the deleted messages.", e);
            throw new JSONServerException("Unable to purge deleted messages. " + e.getMessage());
        }
    }

    /**
     * Does not go through getClient, so no session is created or tested. It sends the current
     * sessionID, null if no earlier call made one. It sets a read timeout but no connection
     * timeout, the UID and key are joined into the query unencoded, and every failure is thrown
     * unchecked.
     */
    public void saveMessageAttachments(String messageUID, File saveToFile) {
        try {
            DefaultHttpClient client = new DefaultHttpClient();
            client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
            client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);

            HttpGet request = new HttpGet(serverURL + "/WebServices/StreamAudio.aspx?format=mp3"
                    + "&messageUID=" + messageUID + "&sessionKey=" + sessionID);

            HttpResponse response = client.execute(request);

            // A non-200 status becomes a JSONServerException, which the first catch below rethrows
            // without wrapping.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                Log.e(LogTag, "Got a status code of [" + response.getStatusLine().getStatusCode() + "] with a reason of [" + response.getStatusLine().getReasonPhrase()
                        + "] while trying to download the Audio for MessageUID [" + messageUID + "].");
                throw new JSONServerException("Unable to download the message audio, server returned an HTTP response of " + response.getStatusLine().getStatusCode());
            }

            HttpEntity entity = response.getEntity();
            // The file is opened only after a 200 status, and the stream is closed even if writeTo
            // throws.
            FileOutputStream outStream = new FileOutputStream(saveToFile);
            try {
                entity.writeTo(outStream);
            } finally {
                outStream.close();
            }

            Log.d(LogTag, "Saved the audio file to the filename [" + saveToFile.getName() + "].");
        } catch (JSONServerException ex) {
            throw ex;
        } catch (Exception e) {
            Log.e(LogTag, "Caught an exception trying to download and save the message audio.", e);
            throw new JSONServerException("Unable to download the message audio. " + e.getMessage());
        }
    }

    /**
     * The status value is passed through untouched, and its meaning is set by the server.
     */
    public void setMessageStatus(String messageUID, int newStatus) throws JSONServerOfflineException, InvalidLoginException {
        try {
            getClient().call("setMessageStatus", messageUID, newStatus, sessionID);

        } catch (JSONServerOfflineException offline) {
            throw offline;
        } catch (InvalidLoginException e) {
            throw e;
        } catch (Exception e) {
            Log.e(LogTag, "Caught an unhandled exception setting the status [" + newStatus + "] on message [" + messageUID + "].", e);
            throw new JSONServerException("Unable to set the status. " + e.getMessage());
        }
    }

    /**
     * Sends the registration ID with the session key, so the server can associate it with this
     * login.
     */
    public void registerForPushNotifications(String registrationID) throws JSONServerOfflineException, InvalidLoginException {
        try {
            getClient().call("registerForPushNotifications", registrationID, sessionID);
        } catch (JSONServerOfflineException offline) {
            throw offline;
        } catch (InvalidLoginException e) {
            throw e;
        } catch (Exception e) {
            Log.e(LogTag, "Caught an unhandled exception trying to register for push notifications.", e);
            throw new JSONServerException("Unable to register for push notifications. " + e.getMessage());
        }
    }

    /**
     * Returns the plain username, or "number:extension" for a manager built from a telephone
     * number.
     */
    public String getUserString() {
        return username;
    }

}
