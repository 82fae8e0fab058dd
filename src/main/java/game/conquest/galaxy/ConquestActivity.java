/*
 * Connects native game code to Android services through string-in, string-out methods: it queues
 * view links from launch and new intents, keeps them across recreation, opens name dialogs, reads
 * the clipboard, starts share sheets, checks connectivity and posts messages over HTTPS. The
 * dialog and network calls return at once and run in the background. The caller then polls them by
 * calling the same method again with an empty string.
 */
package game.conquest.galaxy;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.HttpsURLConnection;

public class ConquestActivity extends NativeActivity {
    /**
     * Each future holds the result of the most recent request only, and an empty-argument call
     * reads it back.
     */
    private CompletableFuture<String> nameEdit, presence;
    private AlertDialog nameDialog;
    private final ArrayDeque<String> mapLinks = new ArrayDeque<>();

    /**
     * Only view intents with data of at most 3128 characters are queued, and links are dropped
     * once 16 are waiting; synchronized like mapAction and onSaveInstanceState so the deque is
     * never mutated concurrently.
     */
    private synchronized void capture(final Intent intent) {
        final String data = intent == null ? null : intent.getDataString();
        if (data != null && Intent.ACTION_VIEW.equals(intent.getAction()) &&
                data.length() <= 3128 && mapLinks.size() < 16) mapLinks.add(data);
    }

    @Override
    protected void onCreate(final Bundle state) {
        // A fresh start reads the launch intent, while recreation restores the saved queue
        // instead, so the launch link is not queued twice.
        if (state == null) capture(getIntent());
        else if (state.containsKey("pendingMaps"))
            mapLinks.addAll(state.getStringArrayList("pendingMaps"));
        super.onCreate(state);
    }

    @Override
    protected synchronized void onSaveInstanceState(final Bundle state) {
        super.onSaveInstanceState(state);
        // The deque is copied into an ArrayList because that is the list type the Bundle stores.
        state.putStringArrayList("pendingMaps", new ArrayList<>(mapLinks));
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        capture(intent);
    }

    public String pilotNameEditor(final String currentName) {
        return openNameEditor(currentName, false);
    }

    public String replayNameEditor(final String currentName) {
        return openNameEditor(currentName, true);
    }

    /**
     * Returns "opened" immediately; polling then yields null while the dialog is up, the completed
     * name once done, or "" if no editor was ever opened.
     */
    private String openNameEditor(final String currentName, final boolean replay) {
        // An empty name polls the result of the last opened editor.
        if (currentName.isEmpty()) return nameEdit == null ? "" : nameEdit.getNow(null);
        final var result = new CompletableFuture<String>();
        nameEdit = result;
        runOnUiThread(() -> {
            // An ending activity completes with "" so a poller never waits on a dialog that cannot
            // appear.
            if (isFinishing() || isDestroyed()) result.complete("");
            else {
                nameDialog = PilotNameDialog.create(this, currentName, result, replay);
                // A future completes only once, so this "" has no effect when the dialog already
                // supplied a name.
                nameDialog.setOnDismissListener(dialog -> {
                    result.complete("");
                    nameDialog = null;
                });
                nameDialog.show();
            }
        });
        return "opened";
    }

    @Override
    protected void onDestroy() {
        // Dismissing here runs the listener, so a pending editor result completes with "".
        if (nameDialog != null) nameDialog.dismiss();
        super.onDestroy();
    }

    /**
     * "take" returns the oldest queued link or null when none remain; "share " sends the text
     * after its 6-character prefix; unknown actions return "".
     */
    public synchronized String mapAction(final String action) {
        if ("take".equals(action)) return mapLinks.poll();
        if ("paste".equals(action)) {
            final var clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
            final var clip = clipboard.getPrimaryClip();
            final var text = clip == null || clip.getItemCount() == 0 ? null :
                    clip.getItemAt(0).getText();
            // Non-text clips and text longer than 3128 characters both give "".
            return text == null || text.length() > 3128 ? "" : text.toString();
        }
        if (action.startsWith("share ")) {
            final var send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, action.substring(6));
            runOnUiThread(() -> startActivity(Intent.createChooser(send, null)));
            return "ok";
        }
        return "";
    }

    /**
     * A non-empty message starts the request and returns null; polling gives null while running,
     * the response when done, or "" after any failure or if no request was ever started.
     */
    public String presenceMessage(final String message) {
        // An empty message polls the result of the last request.
        if (!message.isEmpty())
            presence = CompletableFuture.supplyAsync(() -> {
                        try {
                            return duelRequest(message);
                        } catch (final IOException | RuntimeException e) {
                            return "";
                        }
                    });
        else return presence == null ? "" : presence.getNow(null);
        return null;
    }

    public String networkStatus(final String unused) {
        final var networks = getSystemService(ConnectivityManager.class);
        // Returns "offline" only when the service exists and has no active network; a missing
        // service reports "".
        return networks != null && networks.getActiveNetwork() == null ? "offline" : "";
    }

    public String duelRequest(final String message) throws IOException {
        final var connection = (HttpsURLConnection)new URL("https://conquest.example/conquest/v1")
                .openConnection();
        try {
            // Redirects are not followed, so a 3xx reply fails the status check below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(4500);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/plain");
            connection.setDoOutput(true);
            final var body = message.getBytes(StandardCharsets.US_ASCII);
            // Fixed-length streaming sends the exact body size instead of buffering the whole
            // request first.
            connection.setFixedLengthStreamingMode(body.length);
            try (final var out = connection.getOutputStream()) { out.write(body); }
            if (connection.getResponseCode() != 200) throw new IOException("Server unavailable");
            try (final var in = connection.getInputStream()) {
                final var response = new ByteArrayOutputStream();
                final var chunk = new byte[4096];
                for (int n; (n = in.read(chunk)) != -1; ) {
                    // The limit is checked before writing, so reading stops at the first chunk
                    // that would push the body past 1,048,576 bytes.
                    if (response.size() + n > 1_048_576)
                        throw new IOException("Response too large");
                    response.write(chunk, 0, n);
                }
                return response.toString("US-ASCII");
            }
        } finally {
            connection.disconnect();
        }
    }
}
