package com.kg.kgprotech;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import standin.StandInServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app in tests as a user and Android would: taps, waits, follows started screens. */
final class Flow {

    private Flow() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, while the app's background work goes on, until the condition holds. */
    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /** Waits for the next screen that this one starts and checks that it is the expected one. */
    static Intent started(Activity from, Class<? extends Activity> expected) {
        Intent[] started = new Intent[1];
        waitUntil(expected.getSimpleName() + " to start", () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertNotNull(started[0].getComponent());
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /** Opens the next screen that this one starts. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        return Robolectric.buildActivity(expected, started(from, expected)).setup().get();
    }

    /** Opens the screen that this one starts for a result, lets the user act on it, and returns the result. */
    static <T extends Activity> void pick(Activity from, Class<T> screen, java.util.function.Consumer<T> choose) {
        Intent intent = started(from, screen);
        T picker = Robolectric.buildActivity(screen, intent).setup().get();
        choose.accept(picker);
        waitUntil(screen.getSimpleName() + " to finish", picker::isFinishing);
        shadowOf(from).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    static void waitForToast(Activity activity, int text) {
        String expected = activity.getString(text);
        waitUntil("the toast \"" + expected + "\"", () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits for a toast that ends with this text, after the name of what it is about. */
    static void waitForToastEnding(Activity activity, int text) {
        String expected = " " + activity.getString(text);
        waitUntil("a toast ending \"" + expected + "\"", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(expected));
        ShadowToast.reset();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the view that shows this text, as a button wired by android:onClick is tapped. */
    static void tapText(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(view -> !((TextView) view).getText().toString().equals(activity.getString(text)));
        assertEquals(activity.getString(text), 1, found.size());
        found.get(0).performClick();
        idle();
    }

    static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
        idle();
    }

    /** Taps the row at this position of a list once it is laid out. */
    static void tapRow(Activity activity, int list, int position) {
        RecyclerView recycler = activity.findViewById(list);
        waitUntil("row " + position + " of the list", () -> recycler.findViewHolderForAdapterPosition(position) != null);
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    static int rows(Activity activity, int list) {
        idle();
        return ((RecyclerView) activity.findViewById(list)).getAdapter().getItemCount();
    }

    /** The text of a row's view, once the row is laid out. */
    static String rowText(Activity activity, int list, int position, int id) {
        RecyclerView recycler = activity.findViewById(list);
        waitUntil("row " + position + " of the list", () -> recycler.findViewHolderForAdapterPosition(position) != null);
        return ((TextView) recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /** Pulls a list down to refresh it, as the swipe gesture ends. */
    static void pullToRefresh(Activity activity, int id) {
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(id))).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /** Types into the search field of the screen's toolbar. */
    static void search(Activity activity, int toolbar, String query) {
        idle();
        SearchView search = (SearchView) ((Toolbar) activity.findViewById(toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery(query, false);
        idle();
    }

    /** Answers the open dialog: types the text into its field, if any, and confirms. */
    static void answerDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        if (text != null) {
            find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        }
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        idle();
    }

    static <V extends View> V find(View root, Class<V> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Adds to a list of the backend a copy of its item at this index, under another id and name or label. */
    static void addOnServer(String list, int copyOf, String id, String name) {
        JsonObject item = StandInServers.rest().list(list).get(copyOf);
        item.addProperty("id", id);
        item.addProperty(item.has("label") ? "label" : "name", name);
        StandInServers.rest().add(list, item);
    }

    /** Pulls the list to refresh it and waits until it shows this many rows. */
    static void refreshTo(Activity activity, int refreshLayout, int list, int rows) {
        pullToRefresh(activity, refreshLayout);
        waitUntil("the refreshed list", () -> rows(activity, list) == rows);
    }

    /** Calls the stand-in REST backend as another client would. */
    static JsonElement api(String method, String path, String json) throws IOException {
        Request.Builder request = new Request.Builder().url("http://127.0.0.1:" + StandInServers.PORT + path);
        if (json != null) {
            request.method(method, RequestBody.create(MediaType.parse("application/json"), json));
        }
        Response response = new OkHttpClient().newCall(request.build()).execute();
        return new JsonParser().parse(response.body().string());
    }
}
