/*
 * Drives the bills and payments screens under Robolectric against a stubbed backend. It covers the
 * menu, the statement history with its expandable groups, a statement's download into the PDF
 * viewer, and the viewer itself over a shadowed renderer. It also covers the upcoming payments
 * list with its empty, error and retry states, and a rejected session. Expected values come from
 * BackendStub.state() rather than fixed strings, so the tests follow whatever account data the
 * stub holds. Most tests sign in through Session, set flags and the active account in default
 * shared preferences, build an activity, then poll with waitUntil until the background load has
 * shown.
 */
package com.taldanex.noqu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Session.waitUntil;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import com.taldanex.noqu.activity.BillViewActivity;
import com.taldanex.noqu.activity.BillsPaymentsActivity;
import com.taldanex.noqu.activity.LoginActivity;
import com.taldanex.noqu.activity.PaymentsActivity;
import com.taldanex.noqu.activity.TransactionHistoryActivity;
import com.taldanex.noqu.utils.AnimatedExpandableListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import testsupport.BackendStub;
import testsupport.Session;

/** Bills and payments: statements and their lines, a statement's download and view, upcoming payments. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class BillsTest {

    /**
     * The account whose stub data the history and payment tests compare against, and which the
     * retry test switches back to.
     */
    private static final String ALICE_ACCOUNT = "100200301";

    /**
     * The preferences holding the flags, token and active account; tests write them before
     * building an activity so they are in place during setup.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Looks the account up in the stub's current state by its accountIdentifier, and fails the
     * test if none matches.
     */
    private static JSONObject account(String id) throws Exception {
        JSONArray accounts = BackendStub.state().getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("accountIdentifier").equals(id)) {
                return accounts.getJSONObject(i);
            }
        }
        throw new AssertionError("no account " + id);
    }

    /** The text of every shown TextView under the view, in screen order. */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A hidden view hides its whole subtree, so none of its children's texts are collected
        // even if they are visible themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        // The walk is depth first, so a parent's text comes before its children's and siblings
        // keep their child order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    private static TransactionHistoryActivity historyLoaded() {
        Session.signIn("alice@example.com", "alicepass1");
        TransactionHistoryActivity history = Robolectric.buildActivity(TransactionHistoryActivity.class).setup().get();
        AnimatedExpandableListView list = history.findViewById(R.id.listviewtransactions);
        // The wait ends either when loading finishes or when another activity was started, so a
        // load that leads elsewhere still ends the wait.
        waitUntil(() -> history.findViewById(R.id.progress).getVisibility() == View.GONE
                || shadowOf(history).peekNextStartedActivity() != null);
        // The failure message lists the screen's texts, to show what appeared instead of rows.
        assertTrue("screen shows " + texts(history.getWindow().getDecorView()), list.getChildCount() > 0);
        return history;
    }

    /** The row of the statement group at that position, with the list laid out. */
    private static View groupRow(AnimatedExpandableListView list, int group) {
        // getChildAt counts only the rows on screen, so the flat position is taken relative to the
        // first visible one. For example, group 1 at flat position 1 with row 0 first visible is
        // child 1; a row out of view gives null.
        int flat = list.getFlatListPosition(AnimatedExpandableListView.getPackedPositionForGroup(group));
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    @Test
    public void menuOpensHistoryAndHidesPaymentsWhenTheFlagSaysSo() {
        // The flag is written before the menu is built, so it is in place while the screen is set
        // up.
        prefs().edit().putBoolean("upcomingpayments", false).apply();
        BillsPaymentsActivity menu = Robolectric.buildActivity(BillsPaymentsActivity.class).setup().get();
        assertEquals(View.GONE, menu.findViewById(R.id.btnUpcomingPayment).getVisibility());
        menu.findViewById(R.id.btnTransactionHistory).performClick();
        assertEquals(TransactionHistoryActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void historyListsTheStatementsAndOpensTheirLines() throws Exception {
        TransactionHistoryActivity history = historyLoaded();
        AnimatedExpandableListView list = history.findViewById(R.id.listviewtransactions);
        JSONObject account = account(ALICE_ACCOUNT);
        JSONArray statements = account.getJSONArray("statements");
        List<String> shown = texts(list);
        // Expects the group ahead of the statements, which carries the total owing, as well as one
        // group per statement with its number and closing balance.
        assertTrue(shown.toString(), shown.contains("Transactions since last statement"));
        assertTrue(shown.toString(), shown.contains(account.getString("totalOwing")));
        for (int i = 0; i < statements.length(); i++) {
            JSONObject statement = statements.getJSONObject(i);
            assertTrue(shown.toString(), shown.contains("Statement #" + statement.getString("statementIdentifier")));
            assertTrue(shown.toString(), shown.contains(statement.getString("closingBalance")));
        }

        // The first statement (group 1, after the unbilled group) opens with its lines sliding in.
        groupRow(list, 1).findViewById(R.id.groupHolder).performClick();
        // Lets the expand animation finish, so the lines are laid out before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(list.isGroupExpanded(1));
        shown = texts(list);
        JSONArray lines = statements.getJSONObject(0).getJSONArray("Line");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            assertTrue(shown.toString(), shown.contains(line.getString("description")));
            assertTrue(shown.toString(), shown.contains(line.getString("amount")));
        }

        // A second click on the same group collapses it again.
        groupRow(list, 1).findViewById(R.id.groupHolder).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(list.isGroupExpanded(1));
        assertFalse(texts(list).contains(lines.getJSONObject(0).getString("description")));
    }

    @Test
    public void downloadingAStatementSavesItsPdfAndOpensTheViewer() throws Exception {
        TransactionHistoryActivity history = historyLoaded();
        // The permission is granted before the click, so the download is expected to go ahead
        // without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        AnimatedExpandableListView list = history.findViewById(R.id.listviewtransactions);
        JSONObject statement = account(ALICE_ACCOUNT).getJSONArray("statements").getJSONObject(0);
        String id = statement.getString("statementIdentifier");

        groupRow(list, 1).findViewById(R.id.btnDownloadStatement).performClick();
        // Confirms the download in the dialog that the button opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shadowOf(history).peekNextStartedActivity() != null);

        Intent viewer = shadowOf(history).getNextStartedActivity();
        assertEquals(BillViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(id + ".pdf", viewer.getStringExtra("pdfFileName"));
        File file = new File(viewer.getStringExtra("pdfURL"));
        // The PDF is saved in the app's external cache directory, named after the statement
        // identifier plus .pdf.
        assertEquals(new File(history.getExternalCacheDir(), id + ".pdf"), file);
        // ISO-8859-1 maps each byte to one character, so the PDF's bytes can be searched as text
        // unchanged.
        String pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-"));
        assertTrue(pdf.contains("Statement " + id));
        assertTrue(pdf.contains(statement.getString("closingBalance")));
        DownloadManager downloads = (DownloadManager) history.getSystemService(Context.DOWNLOAD_SERVICE);
        // The file must also be recorded as one completed download in DownloadManager.
        assertEquals(1, shadowOf(downloads).getCompletedDownloadsCount());
    }

    @Test
    @Config(shadows = {PlatformPdf.class, PlatformPdf.Page.class})
    public void billViewerShowsTheGivenPdfsPagesOrItsErrorView() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "given.pdf");
        // A minimal file that the renderer shadow accepts: it starts with %PDF- and declares two
        // pages through /Count.
        Files.write(file.toPath(), ("%PDF-1.4\n1 0 obj << /Type /Pages /Count 2 >> endobj\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1));
        BillViewActivity viewer = openViewer(file);
        ViewPager pager = viewer.findViewById(R.id.pdfViewPager);
        assertEquals("given.pdf", viewer.getSupportActionBar().getTitle());
        assertFalse(viewer.isFinishing());
        assertEquals(2, pager.getAdapter().getCount());
        SubsamplingScaleImageView page = pager.getChildAt(0).findViewById(R.id.pdfPageImage);
        // The shadow's pages are 595 points wide and the viewer's image is twice that, 1190
        // pixels, so pages are rendered at double their point size.
        assertEquals(595 * 2, page.getSWidth());
        assertEquals(View.GONE, viewer.findViewById(R.id.pdfErrorView).getVisibility());

        // Without the PDF header the renderer throws, and the viewer shows its error view.
        Files.write(file.toPath(), "not a pdf".getBytes(StandardCharsets.ISO_8859_1));
        viewer = openViewer(file);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.pdfErrorView).getVisibility());

        // A valid file with no pages opens without error, yet the viewer still shows the error
        // view and stays open.
        Files.write(file.toPath(), ("%PDF-1.4\n1 0 obj << /Type /Pages /Count 0 >> endobj\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1));
        viewer = openViewer(file);
        assertFalse(viewer.isFinishing());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.pdfErrorView).getVisibility());
    }

    /**
     * The viewer gets the file's path and its name, which becomes the title. Idling the main
     * looper runs any work the activity posted during setup.
     */
    private static BillViewActivity openViewer(File file) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BillViewActivity.class)
                .putExtra("pdfURL", file.getAbsolutePath()).putExtra("pdfFileName", file.getName());
        BillViewActivity viewer = Robolectric.buildActivity(BillViewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return viewer;
    }

    /**
     * The platform's PDF renderer as far as the viewer uses it. Robolectric can't run the real one: it fails
     * taking the file descriptor (ParcelFileDescriptor.detachFd) and has no pdfium. This one refuses a file
     * that is not a PDF and a page outside the document, as the platform does, and reads the page count; every
     * page is A4 (595 x 842 points).
     */
    @Implements(PdfRenderer.class)
    public static class PlatformPdf {
        /**
         * The renderer being shadowed, passed to each page it opens.
         */
        @RealObject private PdfRenderer real;
        private int pages;

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws IOException {
            // Reads the whole file through the descriptor as text, one character per byte.
            String text = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
            // Only the first /Count in the file is used.
            Matcher count = Pattern.compile("/Count (\\d+)").matcher(text);
            if (!text.startsWith("%PDF-") || !count.find()) {
                throw new IOException("file not in PDF format or corrupted");
            }
            pages = Integer.parseInt(count.group(1));
        }

        @Implementation
        protected int getPageCount() {
            return pages;
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            // Valid indexes run from 0 to pages minus 1, so with 2 pages, index 2 throws.
            if (index < 0 || index >= pages) {
                throw new IllegalArgumentException("Invalid page index");
            }
            // Calls Page's constructor, which the nested shadow turns into a no-op, so opening a
            // page needs no native code.
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                    ReflectionHelpers.ClassParameter.from(PdfRenderer.class, real),
                    ReflectionHelpers.ClassParameter.from(int.class, index));
        }

        @Implementation
        protected void close() {
        }

        @Implements(PdfRenderer.Page.class)
        public static class Page {
            @Implementation
            protected void __constructor__(PdfRenderer renderer, int index) {
            }

            @Implementation
            protected int getWidth() {
                return 595;
            }

            @Implementation
            protected int getHeight() {
                return 842;
            }

            @Implementation
            protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) {
                // Paints the whole bitmap white, ignoring the clip, transform and mode.
                bitmap.eraseColor(Color.WHITE);
            }

            @Implementation
            protected void close() {
            }
        }
    }

    @Test
    public void upcomingPaymentsListTheAccountsPayments() throws Exception {
        Session.signIn("alice@example.com", "alicepass1");
        PaymentsActivity payments = Robolectric.buildActivity(PaymentsActivity.class).setup().get();
        ListView list = payments.findViewById(R.id.listviewpayments);
        JSONArray expected = account(ALICE_ACCOUNT).getJSONArray("upcomingPayments");
        // Waits until there is at least one row per expected payment.
        waitUntil(() -> list.getChildCount() >= expected.length());
        List<String> shown = texts(list);
        for (int i = 0; i < expected.length(); i++) {
            JSONObject payment = expected.getJSONObject(i);
            // Each row shows three texts, due date, amount and message, so payment i starts at
            // index 3i; the second payment's message is at index 5.
            assertEquals(payment.getString("dueDate"), shown.get(3 * i));
            assertEquals(payment.getString("dueAmount"), shown.get(3 * i + 1));
            assertEquals(payment.getString("message"), shown.get(3 * i + 2));
        }
    }

    @Test
    public void anAccountWithNoPaymentsShowsTheEmptyView() {
        Session.signIn("bob@example.com", "bobpass22");
        // Makes an account with no upcoming payments active before the screen loads.
        prefs().edit().putString("ACTIVEACCESSIBLEACCOUNTS", "100200303").apply();
        PaymentsActivity payments = Robolectric.buildActivity(PaymentsActivity.class).setup().get();
        View empty = payments.findViewById(android.R.id.empty);
        // Waits for loading to end, then expects the empty view and no error message.
        waitUntil(() -> payments.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, payments.findViewById(R.id.errorMessage).getVisibility());
    }

    @Test
    public void aRefusedListShowsRetryWhichLoadsItAgain() {
        Session.signIn("alice@example.com", "alicepass1");
        // The stub holds no account with this identifier, so the list request is refused.
        prefs().edit().putString("ACTIVEACCESSIBLEACCOUNTS", "999999999").apply();
        PaymentsActivity payments = Robolectric.buildActivity(PaymentsActivity.class).setup().get();
        View retry = payments.findViewById(R.id.btnRetry);
        waitUntil(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, payments.findViewById(R.id.errorMessage).getVisibility());

        // The active account is set back before the retry, so the second load asks for an account
        // that exists.
        prefs().edit().putString("ACTIVEACCESSIBLEACCOUNTS", ALICE_ACCOUNT).apply();
        retry.performClick();
        ListView list = payments.findViewById(R.id.listviewpayments);
        waitUntil(() -> list.getChildCount() > 0);
        assertEquals(View.GONE, retry.getVisibility());
    }

    @Test
    public void anExpiredSessionReturnsToLoginWithThePreferencesWiped() {
        Session.signIn("alice@example.com", "alicepass1");
        // Replaces the stored token with one the backend rejects.
        prefs().edit().putString("token", "no-longer-valid").apply();
        TransactionHistoryActivity history = Robolectric.buildActivity(TransactionHistoryActivity.class).setup().get();
        waitUntil(() -> shadowOf(history).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(history).getNextStartedActivity().getComponent().getClassName());
        assertTrue(history.isFinishing());
        // Every preference is wiped, not only the token.
        assertTrue(prefs().getAll().isEmpty());
    }
}
