package ralnolor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.table.TableColumnExt;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.openide.awt.StatusDisplayer;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;

import static org.junit.Assert.*;

/**
 * What the window does, in the order a user meets it, through the single TwitterTopComponent, against
 * the Twitter stand-in (stubs/), which this test starts; the last test stops it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TwitterTopComponentTest {

    static Process stub;
    /**
     * Set by test01 and read by every later test, so a later test run on its own meets null.
     */
    static TwitterTopComponent tc;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TwitterStub.java",
                "stubs/data.txt").inheritIO().start();
        waitFor(() -> {
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return true;
            } catch (IOException ex) {
                return false;
            }
        });
    }

    @AfterClass
    public static void stopStub() throws Exception {
        stub.destroy();
        stub.waitFor();
    }

    @Test
    public void test01OpenShowsTheLoginCard() throws Exception {
        // Fires the action as a menu would, with a null event, then fetches the window and expects
        // card 0, which every test treats as the login card (card 1 being the timeline).
        edt(() -> new TwitterAction().actionPerformed(null));
        tc = TwitterTopComponent.findInstance();
        assertTrue(tc.isOpened());
        assertTrue(tc.getComponent(0).isVisible());
    }

    @Test
    public void test02LogInRefusedThenAccepted() throws Exception {
        // With false, logIn submits by Enter in the password field instead of the button; a
        // refused login must leave sf null, meaning no polling was scheduled.
        logIn("alice", "wrong", false);
        assertEquals(message("ERROR_LOGIN_FAILED"), status());
        assertTrue(tc.getComponent(0).isVisible());
        assertNull(tc.sf);

        logIn("alice", "wonder", true);
        assertTrue(tc.getComponent(1).isVisible());
        assertNotNull(tc.sf);
    }

    @Test
    public void test03TimelineNewestFirstWithIcons() throws Exception {
        // Polling fills the table in the background, so the test waits for the oldest expected
        // row; rows run newest first, so a smaller index means a newer status.
        waitFor(() -> row("Tea & cake at 3 <3") >= 0);
        int newest = row("Reading in the garden");
        assertTrue(newest < row("Down the rabbit hole") && row("Down the rabbit hole") < row("Tea & cake at 3 <3"));
        assertEquals(-1, row("Windy on the cliffs"));
        // Columns as the test reads them: 0 the icon, 1 the screen name, 2 the text, 3 the time as
        // HH:mm.
        assertEquals("carol", tc.tableModel.getValueAt(newest, 1));
        assertTrue(((String) tc.tableModel.getValueAt(newest, 3)).matches("\\d\\d:\\d\\d"));
        waitFor(() -> iconLoaded(newest));
        assertEquals(32, ((ImageIcon) tc.tableModel.getValueAt(newest, 0)).getIconWidth());
    }

    @Test
    public void test04PageScanBringsOlderAndProtectedStatuses() throws Exception {
        waitFor(() -> row("Bread is rising") >= 0 && row("A quiet week in Cambridge") >= 0);

        // the polling thread and the event thread add statuses at once (as a post does)
        List<TwitterTopComponent.Status> older = new ArrayList<>();
        // Builds the 300 odd ids from -1 down to -599 in ascending order; being negative, they
        // sort before every real id.
        for (long id = -1; id > -600; id -= 2) older.add(0, status(tc.statuses.get(0), id));
        int rows = tc.statuses.size();
        // showStatuses runs on a plain thread while the event thread adds the 299 even ids, to
        // check that neither path loses or misorders the other's statuses.
        Thread polling = new Thread(() -> tc.showStatuses(older));
        polling.start();
        edt(() -> {
            for (long id = -2; id > -600; id -= 2) tc.addStatus(status(tc.statuses.get(0), id));
        });
        polling.join();
        // 300 odd plus 299 even ids gives 599 new rows.
        assertEquals(rows + 599, tc.statuses.size());
        // The strict comparison also proves that no id appears twice.
        for (int i = 1; i < tc.statuses.size(); i++) assertTrue(tc.statuses.get(i - 1).id < tc.statuses.get(i).id);
    }

    @Test
    public void test05PostJoinsTheTableWithItsIcon() throws Exception {
        // find matches the exact button text, so these labels must equal the window's own strings.
        edt(() -> find(JButton.class, "ログアウト").doClick());
        logIn("erin", "eagle", true);
        int rows = tc.tableModel.getRowCount();
        // Text of only spaces must add no row.
        post("  ");
        assertEquals(rows, tc.tableModel.getRowCount());

        post("First post");
        assertEquals(0, row("First post"));
        assertEquals("erin", tc.tableModel.getValueAt(0, 1));
        waitFor(() -> iconLoaded(0));
    }

    @Test
    public void test06ReplyAndDirectMessageFromThePopup() throws Exception {
        // With null text, find returns the first showing text area in its breadth-first walk,
        // taken to be the message box.
        JTextArea message = find(JTextArea.class, null);
        edt(() -> message.setText("hi "));
        for (String item : new String[]{"返信(R)", "ダイレクトメッセージ(M)"}) {
            // A button-3 click on bob's message cell opens the popup; the chosen item is then
            // released with button 1 and must close the popup.
            edt(() -> click(tc.tableStatuses, row("Tea & cake at 3 <3"), MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON3));
            JMenuItem menuItem = find(JMenuItem.class, item);
            edt(() -> click(menuItem, -1, MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1));
            assertFalse(menuItem.isShowing());
        }
        // Reply appends "@bob " to "hi ", giving "hi @bob ", and the direct message prepends "d
        // bob ".
        assertEquals("d bob hi @bob ", message.getText());
    }

    @Test
    public void test07SelectShowsTheStatusAndItsProperties() throws Exception {
        int row = row("Reading in the garden");
        edt(() -> click(tc.tableStatuses, row, MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1));
        // Rows show statuses in reverse, so row r is element size-1-r.
        TwitterTopComponent.Status s = tc.statuses.get(tc.statuses.size() - 1 - row);
        assertEquals(String.format("Twitter:[carol] Reading in the garden (%tH:%<tM)", s.getCreateDate()), status());
        // Selecting a row puts the status's node in the window's lookup; all property sets are
        // merged by name, a later duplicate name overwriting an earlier one.
        Node node = tc.getLookup().lookup(Node.class);
        assertSame(s.node, node);
        Map<String, Object> values = new HashMap<>();
        for (Node.PropertySet set : node.getPropertySets()) {
            for (Node.Property<?> p : set.getProperties()) values.put(p.getName(), p.getValue());
        }
        assertEquals("Reading in the garden", values.get("text"));
        assertEquals(106L, values.get("id"));
        assertEquals("Carol Crane", values.get("userName"));
        assertEquals(true, values.get("protect"));
    }

    @Test
    public void test08LogOutStopsPolling() throws Exception {
        // The future is kept beforehand so the test can still check it once logout has run.
        ScheduledFuture<?> polling = tc.sf;
        edt(() -> find(JButton.class, "ログアウト").doClick());
        assertTrue(polling.isCancelled());
        assertEquals("", tc.pass);
        assertTrue(tc.getComponent(0).isVisible());
    }

    @Test
    public void test09CloseStopsPolling() throws Exception {
        logIn("alice", "wonder", true);
        ScheduledFuture<?> polling = tc.sf;
        edt(tc::close);
        assertTrue(polling.isCancelled());
        assertNull(tc.sf);
    }

    @Test
    public void test10SettingsKeepLoginAndHiddenColumns() throws Exception {
        // getColumns(true) includes hidden columns, so index 3 is always the time column.
        edt(() -> ((TableColumnExt) tc.tableStatuses.getColumns(true).get(3)).setVisible(false));
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(saved)) {
            out.writeObject(tc);
        }
        // The bytes are read in the platform charset; the password text must not occur in them.
        assertFalse(saved.toString().contains("wonder"));
        TwitterTopComponent restored = (TwitterTopComponent) new ObjectInputStream(
                new ByteArrayInputStream(saved.toByteArray())).readObject();
        // the platform's tab makes the window visible when it shows it; the test window manager does not
        edt(() -> {
            restored.setVisible(false);
            restored.open();
            restored.setVisible(true);
        });
        assertTrue(restored.getComponent(1).isVisible());
        assertNotNull(restored.sf);
        // Three visible columns show the hidden time column survived the round trip.
        waitFor(() -> restored.tableStatuses.getColumnCount() == 3);
        waitFor(() -> restored.ids.contains(102L));
        edt(restored::close);
    }

    @Test
    public void test11ErrorsWhenTheServerIsDown() throws Exception {
        // With the server stopped, each call must report its own error message instead of
        // throwing.
        stopStub();
        edt(tc::login);
        assertEquals(message("ERROR_LOGIN_FAILED"), status());
        assertNull(tc.sf);
        // getStatus and getStatusFromHtml are called on the test thread, not through edt.
        tc.getStatus();
        assertEquals(message("ERROR_NETWORK_ERROR"), status());
        tc.getStatusFromHtml();
        assertEquals(message("ERROR_NETWORK_ERROR"), status());
        edt(() -> tc.post("Anyone there?"));
        assertEquals(message("ERROR_POST_FAILED"), status());
        tc.loadImage("http://twitter.com/images/bob.png");
        // An image failure names the URL between the prefix and the message.
        assertEquals("Twitter:http://twitter.com/images/bob.png"
                + NbBundle.getMessage(TwitterTopComponent.class, "ERROR_IMAGE_FAILED"), status());
    }

    /** A status like the given one, with another id and no text. */
    static TwitterTopComponent.Status status(TwitterTopComponent.Status like, long id) {
        // Copies the time and user from the template so the row renders like a real one; only the
        // id differs.
        TwitterTopComponent.Status s = new TwitterTopComponent.Status();
        s.id = id;
        s.created = like.created;
        s.user = like.user;
        s.text = "";
        return s;
    }

    static void logIn(String user, String pass, boolean button) throws Exception {
        edt(() -> {
            find(JTextField.class, null).setText(user);
            JPasswordField password = find(JPasswordField.class, null);
            password.setText(pass);
            // Both fields are filled in the same event-thread task as the submit, so no other
            // event runs between them.
            if (button) find(JButton.class, "ログイン").doClick();
            else password.postActionEvent();
        });
    }

    static void post(String text) throws Exception {
        edt(() -> {
            find(JTextArea.class, null).setText(text);
            find(JButton.class, "投稿").doClick();
        });
    }

    /** A mouse event on the component (on the message cell of the row, in the table), and after a press the release. */
    static void click(Component c, int row, int id, int button) {
        // In the table the event lands 4 pixels inside the message cell (column 2) of the row; a
        // negative row targets the component's own corner.
        Rectangle at = row < 0 ? new Rectangle() : tc.tableStatuses.getCellRect(row, 2, true);
        int modifiers = button == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK;
        // Event ids are consecutive (MOUSE_PRESSED 501, MOUSE_RELEASED 502), so a press also sends
        // its release; any other id sends just that one event.
        for (int i = id; i <= (id == MouseEvent.MOUSE_PRESSED ? MouseEvent.MOUSE_RELEASED : id); i++) {
            // popupTrigger is false, so test06 passes only if the window opens its popup from the
            // button number.
            c.dispatchEvent(new MouseEvent(c, i, System.currentTimeMillis(), modifiers, at.x + 4, at.y + 4, 1, false, button));
        }
    }

    static boolean iconLoaded(int row) {
        Object icon = tc.tableModel.getValueAt(row, 0);
        // The placeholder is compared by identity, since it is also an ImageIcon.
        return icon instanceof ImageIcon && icon != tc.loadingImage;
    }

    /** The table row that shows the text, or -1. */
    static int row(String text) {
        for (int i = 0; i < tc.tableModel.getRowCount(); i++) {
            // Compares the text column exactly and returns the first match.
            if (text.equals(tc.tableModel.getValueAt(i, 2))) return i;
        }
        return -1;
    }

    /** The showing component of exactly this class (and with this text, for a button or menu item). */
    static <T extends Component> T find(Class<T> type, String text) {
        // Walks every window breadth-first, including hidden ones; only a showing component of
        // exactly the given class matches, never a subclass. Text may be given only for button
        // types, since it is read through AbstractButton.
        List<Component> found = new ArrayList<>(Arrays.asList(Window.getWindows()));
        for (int i = 0; i < found.size(); i++) {
            Component c = found.get(i);
            if (c.getClass() == type && c.isShowing() && (text == null || text.equals(((AbstractButton) c).getText()))) {
                return type.cast(c);
            }
            if (c instanceof Container) found.addAll(Arrays.asList(((Container) c).getComponents()));
        }
        throw new AssertionError("no " + type.getSimpleName() + " " + text);
    }

    static String message(String key) {
        // The window prefixes each status-bar message with "Twitter:".
        return "Twitter:" + NbBundle.getMessage(TwitterTopComponent.class, key);
    }

    static String status() {
        return StatusDisplayer.getDefault().getStatusText();
    }

    static void edt(Runnable r) throws Exception {
        // invokeAndWait blocks until the task ends and wraps a failed assertion in an
        // InvocationTargetException; it must not be called from the event thread itself.
        SwingUtilities.invokeAndWait(r);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition before the first sleep, then every 100 ms, failing after 30
        // seconds.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(100)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }
}
