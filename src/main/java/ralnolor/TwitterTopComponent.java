/*
 * Shows a dockable window that signs in to Twitter with HTTP Basic credentials, polls the timeline
 * into a table and posts new statuses. A CardLayout switches between a login panel and a status
 * panel. login() checks the credentials, saves the password in the keyring and starts a
 * single-thread scheduler that runs getStatus every minute and the HTML scrape every fifth run.
 * Every fetched or posted status goes through addStatus, which keeps the shared statuses list
 * sorted by ascending id, records its id and adds a StatusNode under the explorer root; the table
 * reads that list in reverse. Profile images are cached by URL behind a drawn placeholder, and
 * user, password marker and column visibility are persisted by writeExternal and readExternal.
 */
package ralnolor;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyVetoException;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.codec.binary.Base64;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.AlternateRowHighlighter;
import org.jdesktop.swingx.table.TableColumnExt;
import org.netbeans.api.keyring.Keyring;
import org.openide.ErrorManager;
import org.openide.awt.Mnemonics;
import org.openide.awt.StatusDisplayer;
import org.openide.explorer.ExplorerManager;
import org.openide.explorer.ExplorerUtils;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;
import org.openide.util.NbBundle;
import org.openide.util.Utilities;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/**
 * Singleton window that is also an ExplorerManager.Provider, so selecting a table row can publish
 * the matching StatusNode as the selected node.
 */
final class TwitterTopComponent extends TopComponent implements ExplorerManager.Provider {

    private static TwitterTopComponent instance;
    /** path to the icon used by the component */
    static final String ICON_PATH = "ralnolor/twitterw.png";
    /**
     * Serves both as the window-system ID and as the prefix of the keyring key PREFERRED_ID + "."
     * + user.
     */
    private static final String PREFERRED_ID = "TwitterTopComponent";

    Node root;
    /**
     * Builds the generated form first, because the wiring below uses spStatuses and pmUser, which
     * initComponents creates.
     */
    private TwitterTopComponent() {
        initComponents();
        setName(NbBundle.getMessage(TwitterTopComponent.class, "CTL_TwitterTopComponent"));
        setToolTipText(NbBundle.getMessage(TwitterTopComponent.class, "HINT_TwitterTopComponent"));
        setIcon(Utilities.loadImage(ICON_PATH, true));
        // An empty ActionMap is combined with the explorer manager so the window's lookup carries
        // the explorer's selected nodes.
        ActionMap m = new ActionMap();

        associateLookup(ExplorerUtils.createLookup(explorer, m));
        // Children.Array lets addStatus append StatusNode children to this root later.
        root = new AbstractNode(new Children.Array());
        explorer.setRootContext(root);
        tableModel = new TwitterTableModel();
        tableStatuses = new JXTable(tableModel);
        tableStatuses.setRowHeight(32);
        tableStatuses.setShowHorizontalLines(false);
        tableStatuses.setShowVerticalLines(false);
        tableStatuses.setColumnControlVisible(true);
        // Sorting stays off because view rows are turned into list indexes by reversal; a sorted
        // view would map rows to the wrong status.
        tableStatuses.setSortable(false);
        tableStatuses.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        tableStatuses.setHighlighters(new AlternateRowHighlighter(new Color(0xe0ffff), Color.WHITE, Color.BLACK));

        spStatuses.setViewportView(tableStatuses);

        // Defaults every column to visible; readExternal may overwrite these flags, and
        // formComponentShown applies them on the first show.
        for( int i=0; i<columnVisibles.length; i++) columnVisibles[i] = true;

        tableStatuses.getSelectionModel().addListSelectionListener(new ListSelectionListener(){

            public void valueChanged(ListSelectionEvent e) {
                // Skips events fired while the selection is still changing and the -1 reported
                // when nothing is selected.
                if (e.getValueIsAdjusting()) return;
                int selected = tableStatuses.getSelectedRow();
                if (selected<0) return;
                // Row 0 shows the last list element, so row r maps to index size-1-r; with 10
                // statuses, row 0 is index 9 and row 9 is index 0.
                Status s = statuses.get(statuses.size()-1-selected);
                statusSelected(s);
            }

        });
        tableStatuses.addMouseListener(new MouseAdapter(){
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only the third mouse button opens the popup; the row under the pointer is
                // selected first so the reply and direct-message actions read that row.
                if( e.getButton() !=  MouseEvent.BUTTON3) return;
                int row = tableStatuses.rowAtPoint(e.getPoint());
                tableStatuses.getSelectionModel().setSelectionInterval(row, row);
                pmUser.setInvoker(tableStatuses);
                pmUser.setLocation(e.getLocationOnScreen());
                pmUser.setVisible(true);
            }
        });
        // Draws a white 32x32 placeholder with black diagonal lines every 5 pixels, shown in the
        // icon column until a profile image has been loaded.
        BufferedImage bi = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        Graphics g = bi.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 32, 32);
        g.setColor(Color.BLACK);
        for( int i=0; i<32; i+=5){
            g.drawLine(i, 0, 32, 32-i);
            g.drawLine(0, i, 32-i, 32);
        }
        g.dispose();
        loadingImage = new ImageIcon(bi);
    }

    /**
     * Table view over the statuses list; it stores no rows itself, so code that changes the list
     * or the image cache must fire fireTableDataChanged.
     */
    private class TwitterTableModel extends AbstractTableModel {

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // Column classes match getValueAt: an icon, then three strings, the time already
            // formatted as text.
            return (new Class[]{ImageIcon.class, String.class, String.class, String.class})[columnIndex];
        }

        public int getColumnCount() {
            return columnNames.length;
        }
        String[] columnNames = new String[]{
            NbBundle.getMessage(TwitterTopComponent.class, "TABLE_COLUMN_ICON"),
            NbBundle.getMessage(TwitterTopComponent.class, "TABLE_COLUMN_NAME"),
            NbBundle.getMessage(TwitterTopComponent.class, "TABLE_COLUMN_MESSAGE"),
            NbBundle.getMessage(TwitterTopComponent.class, "TABLE_COLUMN_TIME")
        };

        @Override
        public String getColumnName(int columnIndex) {
            return columnNames[columnIndex];
        }

        public int getRowCount() {
            return statuses.size();
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            // Reverses the index so the highest id, the last list element, appears on the first
            // row.
            Status s = statuses.get(statuses.size()-rowIndex-1);
            switch (columnIndex) {
                // Returns the icon cached for the author's profile URL, which is the placeholder
                // while that image is still loading.
                case 0: return images.get(s.user.profileImageUrl);
                case 1: return s.user.screenName;
                case 2: return s.getText();
                // Shows hour and minute only, in the default time zone, for example 14:05.
                case 3: return new SimpleDateFormat("HH:mm").format(s.getCreateDate());
            }
            return null;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }
    }

    /**
     * Holds the node selection published through the lookup; its root context is the root node
     * built in the constructor.
     */
    ExplorerManager explorer = new ExplorerManager();

    public ExplorerManager getExplorerManager() {
        return explorer;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        pmUser = new JPopupMenu();
        miReply = new JMenuItem();
        miDirectMessage = new JMenuItem();
        jPanel1 = new JPanel();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        pfPass = new JPasswordField();
        txtUser = new JTextField();
        btnLogin = new JButton();
        jLabel3 = new JLabel();
        jPanel2 = new JPanel();
        jScrollPane2 = new JScrollPane();
        taMessage = new JTextArea();
        btnPost = new JButton();
        spStatuses = new JScrollPane();
        btnLogout = new JButton();

        miReply.setMnemonic('r');
        Mnemonics.setLocalizedText(miReply, "返信(&R)");
        miReply.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                miReplyActionPerformed(evt);
            }
        });
        pmUser.add(miReply);

        miDirectMessage.setMnemonic('m');
        Mnemonics.setLocalizedText(miDirectMessage, "ダイレクトメッセージ(&M)");
        miDirectMessage.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                miDirectMessageActionPerformed(evt);
            }
        });
        pmUser.add(miDirectMessage);

        // The form has two cards, card2 (the login panel, added first) and card3 (the status
        // panel); first() and next() on this layout switch between them, so the order of the add
        // calls matters.
        setLayout(new CardLayout());

        addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent evt) {
                formComponentShown(evt);
            }
        });

        Mnemonics.setLocalizedText(jLabel1, "\u30E6\u30FC\u30B6\u30FC\u540D");

        Mnemonics.setLocalizedText(jLabel2, "\u30D1\u30B9\u30EF\u30FC\u30C9");

        // Pressing Enter in the password field or the user field logs in, the same as the login
        // button.
        pfPass.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                pfPassActionPerformed(evt);
            }
        });

        txtUser.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                txtUserActionPerformed(evt);
            }
        });

        Mnemonics.setLocalizedText(btnLogin, "ログイン");
        btnLogin.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnLoginActionPerformed(evt);
            }
        });

        Mnemonics.setLocalizedText(jLabel3, "Ralnolor b03");

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jPanel1Layout.createSequentialGroup()
                        .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                            .add(jLabel1)
                            .add(jLabel2))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
                            .add(pfPass, GroupLayout.DEFAULT_SIZE, 319, Short.MAX_VALUE)
                            .add(txtUser, GroupLayout.DEFAULT_SIZE, 319, Short.MAX_VALUE)))
                    .add(GroupLayout.TRAILING, btnLogin)
                    .add(GroupLayout.TRAILING, jLabel3))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel1)
                    .add(txtUser, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel1Layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel2)
                    .add(pfPass, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(btnLogin)
                .addPreferredGap(LayoutStyle.RELATED, 196, Short.MAX_VALUE)
                .add(jLabel3)
                .addContainerGap())
        );

        add(jPanel1, "card2");

        taMessage.setColumns(20);
        taMessage.setLineWrap(true);
        taMessage.setRows(5);
        jScrollPane2.setViewportView(taMessage);

        Mnemonics.setLocalizedText(btnPost, "投稿");
        btnPost.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnPostActionPerformed(evt);
            }
        });

        Mnemonics.setLocalizedText(btnLogout, "ログアウト");
        btnLogout.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnLogoutActionPerformed(evt);
            }
        });

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel2Layout.createParallelGroup(GroupLayout.TRAILING)
                    .add(GroupLayout.LEADING, spStatuses, GroupLayout.DEFAULT_SIZE, 376, Short.MAX_VALUE)
                    .add(jPanel2Layout.createSequentialGroup()
                        .add(jScrollPane2, GroupLayout.DEFAULT_SIZE, 312, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(btnPost))
                    .add(btnLogout))
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(jPanel2Layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .add(btnLogout)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(spStatuses, GroupLayout.DEFAULT_SIZE, 208, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel2Layout.createParallelGroup(GroupLayout.TRAILING)
                    .add(btnPost)
                    .add(jScrollPane2, GroupLayout.PREFERRED_SIZE, 39, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        add(jPanel2, "card3");
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Puts "d name " at the very start of the message whatever the caret position, then focuses
     * the text area.
     */
    private void miDirectMessageActionPerformed(ActionEvent evt) {//GEN-FIRST:event_miDirectMessageActionPerformed
        int sel = tableStatuses.getSelectedRow();
        if ( sel<0 ) return;
        Status s = statuses.get(statuses.size()-sel-1);
        taMessage.insert("d "+s.user.screenName+" ", 0);
        taMessage.requestFocus();
    }//GEN-LAST:event_miDirectMessageActionPerformed

    private void miReplyActionPerformed(ActionEvent evt) {//GEN-FIRST:event_miReplyActionPerformed
        int sel = tableStatuses.getSelectedRow();
        if ( sel<0 ) return;
        Status s = statuses.get(statuses.size()-sel-1);
        // Unlike the direct message, the mention goes in at the caret, so several mentions can be
        // added to one message.
        taMessage.insert("@"+s.user.screenName+" ", taMessage.getCaretPosition());
        taMessage.requestFocus();
    }//GEN-LAST:event_miReplyActionPerformed

    private void btnLogoutActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnLogoutActionPerformed
        // Stops future polling runs without interrupting one in progress, then clears the password
        // in memory and removes the saved one from the keyring.
        sf.cancel(false);
        sf = null;
        pass = "";
        Keyring.delete(PREFERRED_ID+"."+user);
        CardLayout card = (CardLayout)getLayout();
        // Returns to the login card and puts the cursor in the user field.
        card.first(this);
        txtUser.requestFocus();
    }//GEN-LAST:event_btnLogoutActionPerformed

    private void pfPassActionPerformed(ActionEvent evt) {//GEN-FIRST:event_pfPassActionPerformed
        btnLoginActionPerformed(evt);
    }//GEN-LAST:event_pfPassActionPerformed

    private void txtUserActionPerformed(ActionEvent evt) {//GEN-FIRST:event_txtUserActionPerformed
        btnLoginActionPerformed(evt);
    }//GEN-LAST:event_txtUserActionPerformed

    private void btnPostActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnPostActionPerformed
        // The text area is cleared before posting, so the text is gone even if the post fails;
        // blank or whitespace-only text posts nothing.
        String txt = taMessage.getText().trim();
        taMessage.setText("");
        if( txt.length()==0 ) return;
        post(txt);
    }//GEN-LAST:event_btnPostActionPerformed

    private void btnLoginActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnLoginActionPerformed
        // Copies the credentials into the fields getConn reads for every request, then clears the
        // password field.
        user = txtUser.getText();
        pass = new String(pfPass.getPassword());
        pfPass.setText("");
        login();
    }//GEN-LAST:event_btnLoginActionPerformed

    /**
     * True until the window is shown once; formComponentShown checks it so sizing and visibility
     * are applied only on the first show.
     */
    boolean firstShow = true;

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnLogin;
    private JButton btnLogout;
    private JButton btnPost;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JScrollPane jScrollPane2;
    private JMenuItem miDirectMessage;
    private JMenuItem miReply;
    private JPasswordField pfPass;
    private JPopupMenu pmUser;
    private JScrollPane spStatuses;
    private JTextArea taMessage;
    private JTextField txtUser;
    // End of variables declaration//GEN-END:variables
    AbstractTableModel tableModel;

    /**
     * Newest creation time seen by showStatuses; getStatus derives the since parameter from it.
     */
    Date lastUpdate;

    private void formComponentShown(ComponentEvent evt) {//GEN-FIRST:event_formComponentShown
        // Runs on the first show, when the table already has a real width for the message column
        // to be computed from.
        if( !firstShow ) return;
        firstShow = false;
        TableColumnModel col = tableStatuses.getColumnModel();
        // Auto-resize is off while the widths are set so the fixed columns are not redistributed;
        // last-column mode is switched on afterwards.
        tableStatuses.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        col.getColumn(0).setPreferredWidth(32);
        col.getColumn(0).setResizable(false);
        col.getColumn(0).setMaxWidth(32);
        col.getColumn(0).setMinWidth(32);
        col.getColumn(1).setPreferredWidth(64);
        col.getColumn(1).setMaxWidth(64);
        col.getColumn(1).setMinWidth(64);
        col.getColumn(1).setResizable(false);
        // The message column gets what the three fixed columns leave: in a 400-pixel table,
        // 400-32-64-48 = 256.
        col.getColumn(2).setPreferredWidth(tableStatuses.getWidth()-32-64-48);
        col.getColumn(3).setPreferredWidth(48);
        col.getColumn(3).setMaxWidth(48);
        col.getColumn(3).setMinWidth(48);
        col.getColumn(3).setResizable(false);
        tableStatuses.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

        // getColumns(true) includes hidden columns, so position i lines up with the saved flag
        // columnVisibles[i].
        List l = tableStatuses.getColumns(true);
        for (int i=0; i<l.size(); i++){
            Object o = l.get(i);
            if( ! (o instanceof TableColumnExt) ) continue;
            TableColumnExt column = (TableColumnExt) o;
            column.setVisible(columnVisibles[i]);
        }
    }//GEN-LAST:event_formComponentShown

    /**
     * Gets default instance. Do not use directly: reserved for *.settings files only,
     * i.e. deserialization routines; otherwise you could get a non-deserialized instance.
     * To obtain the singleton instance, use {@link #findInstance}.
     */
    public static synchronized TwitterTopComponent getDefault() {
        if (instance == null) {
            instance = new TwitterTopComponent();
        }
        return instance;
    }

    /**
     * Obtain the TwitterTopComponent instance. Never call {@link #getDefault} directly!
     */
    public static synchronized TwitterTopComponent findInstance() {
        // Looks the window up by its preferred ID; when the window system has none, or has another
        // component under that ID, it falls back to the lazily created singleton.
        TopComponent win = WindowManager.getDefault().findTopComponent(PREFERRED_ID);
        if (win == null) {
            ErrorManager.getDefault().log(ErrorManager.WARNING, "Cannot find Twitter component. It will not be located properly in the window system.");
            return getDefault();
        }
        if (win instanceof TwitterTopComponent) {
            return (TwitterTopComponent) win;
        }
        ErrorManager.getDefault().log(ErrorManager.WARNING, "There seem to be multiple components with the '" + PREFERRED_ID + "' ID. That is a potential source of errors and unexpected behavior.");
        return getDefault();
    }
    /**
     * Ids of all statuses already added; addStatus rejects duplicates with it, and the fetchers
     * check it to skip known ids.
     */
    Set<Long> ids = Collections.synchronizedSet(new HashSet<Long>());
    /**
     * Statuses kept in ascending id order by addStatus and shared between the polling thread, the
     * event thread and the table model.
     */
    List<Status> statuses = Collections.synchronizedList(new ArrayList<Status>());
    /**
     * Profile icons keyed by profile image URL; a key mapped to loadingImage means the download is
     * pending or has failed.
     */
    Map<String, ImageIcon> images = Collections.synchronizedMap(new HashMap<String, ImageIcon>());
    /**
     * Credentials that getConn sends as HTTP Basic authorization; an empty pass means logged out
     * or a failed login.
     */
    String user = "";
    String pass = "";
    ImageIcon loadingImage = null;
    JXTable tableStatuses;
    /**
     * Handle of the current polling task, or null when nothing is scheduled.
     */
    ScheduledFuture sf;
    /**
     * A single thread, so runs of getStatus and getStatusFromHtml never overlap.
     */
    ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor();

    @Override
    public int getPersistenceType() {
        // PERSISTENCE_ALWAYS has the window system save and restore this window through
        // writeExternal and readExternal even when it is closed.
        return TopComponent.PERSISTENCE_ALWAYS;
    }

    @Override
    public void componentOpened() {
        // Shows the login card, then logs in at once when restored state supplies both a user and
        // a non-empty password.
        CardLayout lay = (CardLayout) getLayout();
        lay.first(this);
        txtUser.requestFocus();
        if( user!=null && user.length()>0 && pass!=null && pass.length()>0 ) login();
    }

    @Override
    public void componentClosed() {
        // Stops polling when the window closes; the credentials stay, so reopening can log in
        // again.
        if( sf!=null ) sf.cancel(false);
        sf=null;
    }

    @Override
    protected String preferredID() {
        return PREFERRED_ID;
    }

    final static class ResolvableHelper implements Serializable {
        private static final long serialVersionUID = 1L;
        public Object readResolve() {
            return TwitterTopComponent.getDefault();
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // Writes the user, then a marker in place of the password: null when a password is set (it
        // is read back from the keyring), an empty string when none is.
        out.writeObject(user);
        out.writeObject(pass.length()>0 ? null : ""); // null: the password is in the keyring

        // Writes one Boolean per column, hidden ones included; entries that are not TableColumnExt
        // are written as visible.
        for( Object o: tableStatuses.getColumns(true)){
            if( !(o instanceof TableColumnExt) ) {
                out.writeObject(true);
                continue;
            }
            TableColumnExt column = (TableColumnExt) o;
            out.writeObject(column.isVisible());
        }
    }

    boolean[] columnVisibles = new boolean[4];

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // Reads in the order writeExternal wrote: user, password marker, then the column flags.
        user=(String)in.readObject();
        pass=(String)in.readObject();
        if( pass==null ){
            // A null marker means the password is in the keyring; a missing entry leaves pass
            // empty, so componentOpened will not try to log in.
            char[] saved = Keyring.read(PREFERRED_ID+"."+user);
            pass = saved==null ? "" : new String(saved);
        }
        // Fills one flag per slot; a null flag leaves that column visible.
        for(int i=0; i<columnVisibles.length; i++){
            columnVisibles[i] = true;
            Boolean b = (Boolean) in.readObject();
            if( b==null ) continue;
            columnVisibles[i] = b;
        }
    }

    void printStatus(String text){
        // Puts the message in the IDE status bar with a Twitter: prefix.
        StatusDisplayer.getDefault().setStatusText("Twitter:"+text);
    }

    void login(){
        try {
            // Asks the server to check the Basic credentials; success needs both HTTP 200 and a
            // first response line equal to Authorized.
            HttpURLConnection con = getConn("https://twitter.com/account/verify_credentials");
            InputStream is = con.getInputStream();
            BufferedReader bur = new BufferedReader(new InputStreamReader(is));
            String ret = bur.readLine();
            int code = con.getResponseCode();
            con.disconnect();
            if( code!=200 || !"Authorized".equals(ret) ){
                printStatus( NbBundle.getMessage(TwitterTopComponent.class, "ERROR_WRONG_PASS"));
                // Clearing pass keeps componentOpened from trying the rejected password again.
                pass="";
                return;
            }
        } catch (MalformedURLException ex) {
            printStatus( NbBundle.getMessage(TwitterTopComponent.class, "ERROR_LOGIN_FAILED"));
            return;
        } catch (IOException ex) {
            printStatus( NbBundle.getMessage(TwitterTopComponent.class, "ERROR_LOGIN_FAILED"));
            return;
        }
        // Reached only after a successful check: stores the password, switches to the status card
        // and starts polling.
        Keyring.save(PREFERRED_ID+"."+user, pass.toCharArray(), null);
        CardLayout lay = (CardLayout) getLayout();
        lay.next(this);
        taMessage.requestFocus();
        start();
    }

    void start(){
        // Cancels an earlier task so repeated logins do not leave two polling schedules running.
        if( sf!=null ) sf.cancel(false);
        // No initial delay, then one minute between the end of one run and the start of the next.
        sf = ses.scheduleWithFixedDelay(new Runnable(){
            // Starting at 5 makes the first run reach 6, so the HTML scrape runs at once; after
            // that it runs on runs 6, 11, 16 and so on.
            int count=5;

            public void run() {
                getStatus();
                count++;
                if( count>=5 ) {
                    getStatusFromHtml();
                    count=0;
                }
            }
        }, 0, 1, TimeUnit.MINUTES);
    }

    /**
     * Fetches the friends timeline as XML, unmarshals it with JAXB and hands the list to
     * showStatuses; each failure is reported in the status bar and ends the run.
     */
    void getStatus() {
        try {
            //update with rest api
            JAXBContext jaxb = JAXBContext.newInstance("ralnolor",getClass().getClassLoader());
            Date d;
            // The since time is one minute before the newest status seen, or 86400000 ms (24
            // hours) before now when nothing is known yet; with lastUpdate at 12:00:00 it asks for
            // statuses since 11:59:00.
            if( statuses.size()>0 && lastUpdate!=null ){
                d = new Date(lastUpdate.getTime()-60000);
            }else{
                d=new Date(System.currentTimeMillis()-86400000);
            }
            // The since value is formatted in GMT with English day and month names and URL-encoded
            // for the query string.
            DateFormat daf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
            daf.setTimeZone(TimeZone.getTimeZone("GMT"));
            String dt = URLEncoder.encode(daf.format(d),"utf-8");
            HttpURLConnection conn = getConn("https://twitter.com/statuses/friends_timeline.xml?since="+ dt);
            InputStream is = conn.getInputStream();
            // The response root is a statuses element, unmarshalled into Statuses.
            Statuses sts = (Statuses) jaxb.createUnmarshaller().unmarshal(is);
            conn.disconnect();
            showStatuses(sts.statusList);
        } catch (FileNotFoundException ex) {
            printStatus(NbBundle.getMessage(TwitterTopComponent.class, "ERROR_GET_LOG"));
            ex.printStackTrace();
        } catch (MalformedURLException ex) {
            printStatus(NbBundle.getMessage(TwitterTopComponent.class, "ERROR_WRONG_URL"));
        } catch (IOException ex) {
            printStatus(NbBundle.getMessage(TwitterTopComponent.class, "ERROR_NETWORK_ERROR"));
            ex.printStackTrace();
        } catch (JAXBException ex) {
            printStatus(NbBundle.getMessage(TwitterTopComponent.class, "ERROR_XML"));
            ex.printStackTrace();
        }
    }

    /**
     * Scrapes the with_friends HTML page for status ids, fetches each unknown status one at a time
     * as XML, adds it, and then loads the new profile images.
     */
    void getStatusFromHtml(){
        //get ids from twitter.com/user/with_friends
        List<Long> loadingIds = new ArrayList<Long>();
        try {
            HttpURLConnection con = getConn("https://twitter.com/"+user+"/with_friends");
            InputStream is = con.getInputStream();
            BufferedReader bur = new BufferedReader(new InputStreamReader(is));
            String str;
            // Takes only the first status_<digits> match on each line; digit runs too large for a
            // long are skipped.
            Pattern p = Pattern.compile("status_([0-9]+)");
            while( (str=bur.readLine())!=null ){
                Matcher m = p.matcher(str);
                if( !m.find() ) continue;
                String idstr = m.group(1);
                try{
                    long id = Long.parseLong(idstr);
                    loadingIds.add(id);
                }catch(NumberFormatException ex){
                }
            }
            is.close();
            con.disconnect();
        } catch (MalformedURLException ex) {
            printStatus(NbBundle.getMessage(TwitterTopComponent.class, "ERROR_WRONG_URL"));
            return;
        } catch (IOException ex) {
            printStatus(NbBundle.getMessage(TwitterTopComponent.class, "ERROR_NETWORK_ERROR"));
            ex.printStackTrace();
            return;
        }

        //retrieve statuses
        Set<String> loading = new HashSet<String>();
        JAXBContext jaxb;
        try {
            jaxb = JAXBContext.newInstance("ralnolor",getClass().getClassLoader());
        } catch (JAXBException ex) {
            printStatus("JAXB Error.");
            return;
        }
        for( int i=0; i<loadingIds.size(); i++){
            // Walks the ids from the last one found back to the first.
            long id = loadingIds.get( loadingIds.size()-i-1);
            // Known ids are skipped before any request is made.
            if( ids.contains(id) ) continue;
            Status s=null;
            try {
                //get status from http://twitter.com/statuses/show/id.xml
                try {
                    // First tries the plain-HTTP URL without credentials; a JAXBException there,
                    // for example for a protected status, triggers a retry over HTTPS through
                    // getConn with Basic authorization.
                    URL u = new URL("http://twitter.com/statuses/show/"+id+".xml");
                    s = (Status) jaxb.createUnmarshaller().unmarshal(u);
                } catch (MalformedURLException ex) {
                    printStatus( NbBundle.getMessage(TwitterTopComponent.class, "ERROR_WRONG_URL"));
                } catch (IOException ex) {
                    printStatus( NbBundle.getMessage(TwitterTopComponent.class, "ERROR_NETWORK_ERROR"));
                } catch (JAXBException ex) {
                    //protected statusesなど
                    try {
                        // retry with credential
                        HttpURLConnection con = getConn("https://twitter.com/statuses/show/"+id+".xml");
                        InputStream is = con.getInputStream();
                        s = (Status) jaxb.createUnmarshaller().unmarshal(is);
                        is.close();
                        con.disconnect();
                    } catch (IOException e) {
                        printStatus( NbBundle.getMessage(TwitterTopComponent.class, "ERROR_NETWORK_ERROR"));
                        e.printStackTrace();
                    }
                }
            } catch (JAXBException ex) {
                // Reports a parse failure of the authenticated retry together with its message.
                printStatus( NbBundle.getMessage(TwitterTopComponent.class, "ERROR_XML")+ex.getMessage());
                ex.printStackTrace();
            }
            // A status that could not be fetched is skipped; the id check repeats because the
            // returned status carries its own id.
            if( s==null ) continue;
            if( ids.contains(s.id) ) continue;
            addStatus(s);
            // Registering the placeholder before downloading keeps a URL from being queued twice
            // and lets the row render at once.
            if( !images.containsKey(s.user.profileImageUrl)){
                images.put(s.user.profileImageUrl, loadingImage);
                loading.add(s.user.profileImageUrl);
            }
            // The refresh is posted to the event thread because this method runs on the polling
            // thread.
            SwingUtilities.invokeLater(new Runnable(){

                public void run() {
                    tableModel.fireTableDataChanged();
                }
            });
        }
        // Images download one after another on this thread, after all statuses have been added.
        for( String url: loading ){
            loadImage(url);
        }
    }

    /**
     * Downloads a profile image, scales it into a white 32x32 icon and replaces the placeholder in
     * images; on failure the placeholder stays and the URL is reported.
     */
    void loadImage(String url){
        try {
            Image img = ImageIO.read(new URL(url));
            Image bi = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
            Graphics g = bi.getGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, 32, 32);
            // Drawing at width and height 32 scales any source size to the icon size; transparent
            // areas show the white fill.
            g.drawImage(img, 0, 0, 32, 32, null);
            g.dispose();
            synchronized (images) {
                images.put(url, new ImageIcon(bi));
            }
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    tableModel.fireTableDataChanged();
                }
            });
        } catch (MalformedURLException ex) {
            printStatus( NbBundle.getMessage(TwitterTopComponent.class, "ERROR_WRONG_IMAGE_URL")+url);
        } catch (IOException ex) {
            printStatus( url+NbBundle.getMessage(TwitterTopComponent.class, "ERROR_IMAGE_FAILED"));
        }
    }

    /**
     * Adds a parsed timeline to the model and updates lastUpdate; returns early for a null or
     * empty list, and skips the refresh when nothing new was added.
     */
    void showStatuses(List<Status> sts){
        if( sts==null || sts.size()==0 ) return;
        Set<String> loading = new HashSet<String>();
        int count=0;
        // Walks from the last element to the first; lastUpdate is updated for every entry, known
        // ones included, before the duplicate check.
        for( int i=sts.size()-1; i>=0; i--){
            Status s = sts.get(i);
            if( lastUpdate==null || lastUpdate.before(s.getCreateDate()) )
                lastUpdate = s.getCreateDate();
            if( ids.contains(s.id) ) continue;
            addStatus(s);
            count++;
            if( !images.containsKey(s.user.profileImageUrl)){
                images.put(s.user.profileImageUrl, loadingImage);
                loading.add(s.user.profileImageUrl);
            }
        }
        // When every status was already known, there is no refresh and no image loading.
        if( count==0 ) return ;
        SwingUtilities.invokeLater(new Runnable(){

            public void run() {
                tableModel.fireTableDataChanged();
            }
        });
        // Images load on the calling thread after the refresh has been queued.
        for( String url: loading ){
            loadImage(url);
        }
    }

    /**
     * Posts a status as a form-encoded body with status and source fields, parses the returned
     * status and adds it right away instead of waiting for the next poll.
     */
    void post(String message){
        try {
            JAXBContext jaxb;
            HttpURLConnection con = getConn("https://twitter.com/statuses/update.xml");
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            OutputStream o = con.getOutputStream();
            String data = "status="+URLEncoder.encode(message, "UTF-8");
            data += "&source="+URLEncoder.encode("Ralnolor", "UTF-8");
            // After URL encoding the body is plain ASCII, so the default charset used by getBytes
            // does not change it.
            o.write(data.getBytes());
            o.close();
            InputStream is = con.getInputStream();
            jaxb = JAXBContext.newInstance("ralnolor", getClass().getClassLoader());
            Status s = (Status) jaxb.createUnmarshaller().unmarshal(is);
            con.disconnect();
            // A status already picked up by polling is neither added nor refreshed again.
            if( ids.contains(s.id) ) return;
            addStatus(s);
            // Fired directly because post is called from the post button handler on the event
            // thread.
            tableModel.fireTableDataChanged();
            if( !images.containsKey(s.user.profileImageUrl)) {
                images.put(s.user.profileImageUrl, loadingImage);
                // The image loads on its own thread so the button handler returns without waiting
                // for the download.
                new Thread(){
                    @Override
                    public void run() {
                        loadImage(s.user.profileImageUrl);
                    }
                }.start();
            }
        } catch (MalformedURLException ex) {
            printStatus(NbBundle.getMessage(TwitterTopComponent.class, "ERROR_WRONG_URL_FOR_POST"));
        } catch (JAXBException ex) {
            printStatus(NbBundle.getMessage(TwitterTopComponent.class, "ERROR_RESPONSE_XML"));
        } catch (IOException ex) {
            printStatus(NbBundle.getMessage(TwitterTopComponent.class, "ERROR_POST_FAILED"));
        }
    }

    /**
     * Inserts a status in ascending id order and adds its node under root; synchronized so callers
     * on different threads cannot interleave insertions. When ids.add returns false the id is
     * already present and nothing changes.
     */
    synchronized void addStatus(Status s) {
        if( !ids.add(s.id) ) return;
        int i;
        // Scans from the end for the first smaller id: with ids [10, 20, 30], inserting 25 skips
        // 30, finds 20 at index 1 and inserts at index 2, giving [10, 20, 25, 30].
        for( i=statuses.size(); i>0; i--) {
            if( statuses.get(i-1).id >=s.id ) continue;
            statuses.add(i, s);
            break;
        }
        // i reaches 0 only when the list was empty or no smaller id was found, so the status goes
        // first; inserting 5 into [10, 20] gives [5, 10, 20].
        if( i==0 ) statuses.add(0, s);
        s.node = new StatusNode(s);
        root.getChildren().add(new Node[]{s.node});
    }

    /**
     * Opens a connection with HTTP Basic authorization built from user and pass, plus client
     * headers; the caller sets the method and reads the response. For user a and pass b the header
     * value is Basic YTpi.
     */
    HttpURLConnection getConn(String url) throws MalformedURLException, IOException {
        URL u = new URL(url);
        HttpURLConnection con = (HttpURLConnection) u.openConnection();
        String s = user+":"+pass;
        String b64 = new String(Base64.encodeBase64(s.getBytes()));
        con.setRequestProperty("Authorization", "Basic "+b64);
        con.setRequestProperty("User-Agent", "Ralnolor");
        con.setRequestProperty("X-Twitter-Client", "Ralnolor");
        con.setRequestProperty("X-Twitter-Client-Version", "0.1");
        return con;
    }

    /**
     * Makes the status's node the explorer selection and prints author, text and creation time as
     * hour:minute; %<tM reuses the date argument of %tH.
     */
    private void statusSelected(Status s){
        try {
            explorer.setSelectedNodes(new Node[]{s.node});
            printStatus(String.format("[%s] %s (%tH:%<tM)", s.user.screenName, s.getText(), s.getCreateDate()));
        } catch (PropertyVetoException ex) {
        }
    }

    /**
     * Leaf node that exposes one status and its author as read-only properties.
     */
    public class StatusNode extends AbstractNode {
        Status status;
        StatusNode(Status s){
            super(Children.LEAF);
            status = s;
            setDisplayName(String.format(NbBundle.getMessage(TwitterTopComponent.class, "PROP_TITLE_STATUS"), status.user.screenName));
        }

        @Override
        protected Sheet createSheet() {
            // Reuses the default properties set if the superclass supplied one, otherwise creates
            // and registers it.
            Sheet s = super.createSheet();
            Sheet.Set ps = s.get(Sheet.PROPERTIES);
            if (ps == null) {
                ps = Sheet.createPropertiesSet();
                ps.setDisplayName(NbBundle.getMessage(TwitterTopComponent.class, "PROP_SEG_STATUS"));
                ps.setName(Sheet.PROPERTIES);
                ps.setShortDescription(NbBundle.getMessage(TwitterTopComponent.class, "PROP_STATUS"));
                s.put(ps);
            }
            addProperty(ps, String.class, "text", status.getText(), NbBundle.getMessage(TwitterTopComponent.class, "PROP_TEXT"));
            addProperty(ps, Date.class, "createDate", status.getCreateDate(), NbBundle.getMessage(TwitterTopComponent.class, "PROP_TIME"));
            addProperty(ps, long.class, "id", status.id, NbBundle.getMessage(TwitterTopComponent.class, "PROP_STATUS_ID"));

            ps = Sheet.createPropertiesSet();
            ps.setDisplayName(NbBundle.getMessage(TwitterTopComponent.class, "PROP_SEG_USER"));
            ps.setName("user");
            ps.setShortDescription(NbBundle.getMessage(TwitterTopComponent.class, "PROP_USER"));
            addProperty(ps, long.class, "userId", status.user.id, NbBundle.getMessage(TwitterTopComponent.class, "PROP_USER_ID"));
            addProperty(ps, String.class, "screenName", status.user.screenName, NbBundle.getMessage(TwitterTopComponent.class, "PROP_SCREEN_NAME"));
            addProperty(ps, String.class, "userName", status.user.name, NbBundle.getMessage(TwitterTopComponent.class, "PROP_USER_NAME"));
            // Uses the icon cached when the sheet is built, which may still be the placeholder.
            addProperty(ps, Image.class, "profileImage", images.get(status.user.profileImageUrl).getImage(), NbBundle.getMessage(TwitterTopComponent.class, "PROP_ICON"));
            addProperty(ps, String.class, "description", status.user.description, NbBundle.getMessage(TwitterTopComponent.class, "PROP_DESCRIPTION"));
            addProperty(ps, String.class, "location", status.user.location, NbBundle.getMessage(TwitterTopComponent.class, "PROP_LOCATION"));
            // The protected flag arrives as a string; anything other than exactly false, a missing
            // value included, shows as true.
            addProperty(ps, boolean.class, "protect", !"false".equals(status.user.protect), "protect");
            addProperty(ps, String.class, "uri", status.user.uri, NbBundle.getMessage(TwitterTopComponent.class, "PROP_URI"));
            s.put(ps);
            return s;
        }

        /**
         * Wraps a fixed value as a read-only property; a null String value becomes an empty
         * string, other nulls are kept as null.
         */
        public void addProperty(Sheet.Set ps, final Class type, final String prop, final Object value, final String displayName) {
            final Object v;
            if( type.equals(String.class) && value==null) v="";
            else v = value;
            Node.Property p = new PropertySupport.ReadOnly(prop, type, displayName, displayName) {

                @Override
                public Object getValue() {
                    return v;
                }
            };
            ps.put(p);
        }

    }

    /**
     * JAXB root for a statuses list; with access type NONE only the annotated field is bound, each
     * status element becoming one Status.
     */
    @XmlRootElement(name="statuses")
    @XmlAccessorType(XmlAccessType.NONE)
    public static class Statuses {
        @XmlElement(name="status")
        ArrayList<Status> statusList = new ArrayList<Status>();
    }

    /**
     * JAXB binding for one status; node has no annotation, so it is never read from XML and is set
     * by addStatus.
     */
    @XmlAccessorType(XmlAccessType.NONE)
    @XmlRootElement(name="status")
    public static class Status {
        @XmlElement(name="created_at")
        String created;
        @XmlElement
        long id;
        @XmlElement
        String text;
        @XmlElement
        User user;

        Node node;

        /**
         * Parses created_at as English day name, month, day, time, numeric zone offset and year;
         * returns null when the text does not fit that pattern.
         */
        Date getCreateDate() {
            DateFormat daf = new SimpleDateFormat("EEE MMM d HH:mm:ss Z yyyy", Locale.US);
            try {
                return daf.parse(created);
            } catch (ParseException ex) {
            }
            return null;
        }

        /**
         * Undoes four HTML entities with &amp; replaced last, so text sent as &amp;lt; becomes
         * &lt; and not <.
         */
        public String getText(){
            return text
                    .replaceAll("&lt;", "<")
                    .replaceAll("&gt;", ">")
                    .replaceAll("&quot;", "\"")
                    .replaceAll("&amp;", "&")
                    ;
        }

    }

    /**
     * JAXB binding for a status author; the protected element is kept as a string and read by
     * StatusNode.
     */
    @XmlAccessorType(XmlAccessType.NONE)
    public static class User{
        @XmlElement
        long id;
        @XmlElement
        String name;
        @XmlElement(name="screen_name")
        String screenName;
        @XmlElement
        String location;
        @XmlElement
        String description;
        @XmlElement(name="profile_image_url")
        String profileImageUrl;
        @XmlElement
        String uri;
        @XmlElement(name="protected")
        String protect;
    }

}
