import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * Modal host connection list shown at start-up when the default connection cannot be opened. The
 * user can add and remove hosts and connect to one now. It runs before the main frame has its
 * managers, so it works only through the host connection manager. The constructor returns once
 * the dialog is closed.
 */
public class ImmediateConnectionTableBox extends JDialog
{
    /**
     * The model and every shown column use these six names, in this order, and getValueAt follows
     * the same order by index.
     */
    private static final String[] fieldNames = {"Alias", "Type", "Address", "Port", "Controllers", "Preferred"};
    private static final String[] maxFieldText = {"Local Host", "Remote", "255.255.255.255", "65535", "Controllers", "Preferred"};

    HostConnectionManager hostConnectionManager;
    private boolean reconnect;
    /**
     * Replaced by the manager's list on every updateTable. The rows and getValueAt read it, so a
     * row index is a list index.
     */
    private ArrayList connections;
    private ConnectionTableModel tableModel;
    private KTable table;
    private JTextField addressField;


    public ImmediateConnectionTableBox(StorageManagementUtility storageManagementUtility, HostConnectionManager hostConnectionManager)
    {
        this(storageManagementUtility, hostConnectionManager, "Host Connections", false);
    }


    /**
     * With reconnect set, the link that was open before a probe or a failed connect is opened
     * again.
     */
    protected ImmediateConnectionTableBox(StorageManagementUtility storageManagementUtility, HostConnectionManager hostConnectionManager,
                                          String title, boolean reconnect)
    {
        // Modal, so setVisible at the end blocks until the dialog is disposed.
        super(storageManagementUtility, title, true);
        this.hostConnectionManager = hostConnectionManager;
        this.reconnect = reconnect;

            // Create the panels and add them to the dialog
        getContentPane().add(buildTablePanel(), BorderLayout.CENTER);
        getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);
        // Needs the table and model, so it runs only after buildTablePanel has made them.
        updateTable();

        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                closeBox();
            }
        });
        // The window close then runs only closeBox, so the list is saved on that path too.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

            // Pack, center and show; this blocks until the dialog is closed
        pack();
        // Placed after pack so the dialog is centered with its packed size.
        setBounds(Utility.getCenteredBounds(this));
        setResizable(false);
        setVisible(true);
    }


    private JPanel buildButtonPanel()
    {
        ButtonPanel panel = new ButtonPanel();
        JButton removeButton = new JButton("Remove");
        JButton connectButton = new JButton("Connect");
        JButton closeButton = new JButton("Close");

        removeButton.setMnemonic(KeyEvent.VK_R);
        // O, because C is already the Close mnemonic.
        connectButton.setMnemonic(KeyEvent.VK_O);
        closeButton.setMnemonic(KeyEvent.VK_C);

        removeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                int row = table.getSelectedRow();
                // -1 means no row is selected.
                if (row == -1) return;
                // Table rows are in list order, so the selected row is also the manager's index.
                hostConnectionManager.removeHostConnection(row, true);
                // Reloads so the removed entry disappears and the current connection is selected
                // again.
                updateTable();
            }
        });
        connectButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                int row = table.getSelectedRow();
                if (row == -1) return;
                // The list entry itself is passed, so a successful open makes it current. The
                // manager shows its own retry and error messages.
                if (hostConnectionManager.openNewHostConnection(hostConnectionManager.getHostConnection(row), 0) == 0)
                    closeBox();
                else if (reconnect)
                    hostConnectionManager.reconnectPreviousConnection();
            }
        });
        closeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                closeBox();
            }
        });

        panel.add(removeButton);
        panel.add(connectButton);
        panel.add(closeButton);
        panel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        return panel;
    }


    private JPanel buildTablePanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        // Set before the model and table are built, since the table asks the model for its row
        // count while it is being constructed.
        connections = new ArrayList();
        tableModel = new ConnectionTableModel();
        // Six rows are visible before the list scrolls.
        table = new KTable(tableModel, 6);
        // Single selection, so Remove and Connect always act on at most one row.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            // Host entry line: address[:port] and the Add button
        JPanel addPanel = new JPanel();
        addPanel.setLayout(new BoxLayout(addPanel, BoxLayout.X_AXIS));
        addressField = new JTextField(20);
        JButton addButton = new JButton("Add");
        addButton.setMnemonic(KeyEvent.VK_A);
        addButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                addConnection();
            }
        });
        addPanel.add(new JLabel("Host (address[:port]):  "));
        addPanel.add(addressField);
        addPanel.add(Box.createRigidArea(new Dimension(6, 0)));
        addPanel.add(addButton);
        addPanel.setAlignmentX(LEFT_ALIGNMENT);

        JLabel label = new JLabel("Select a host connection:");
        label.setAlignmentX(LEFT_ALIGNMENT);
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setAlignmentX(LEFT_ALIGNMENT);

        panel.add(label);
        panel.add(Box.createRigidArea(new Dimension(0, 3)));
        panel.add(scrollPane);
        panel.add(Box.createRigidArea(new Dimension(0, 8)));
        panel.add(addPanel);
        panel.setBorder(BorderFactory.createEmptyBorder(10, 14, 0, 14));
        return panel;
    }


    /**
     * Validates the typed address, probes the host for controllers and adds it to the list.
     */
    private void addConnection()
    {
        HostConnectionDescriptor connection = new HostConnectionDescriptor();
        // An address that does not parse is refused before any probe is made.
        if (!connection.disassembleAndSetEtherPortAddress(addressField.getText()))
        {
            JOptionPane.showMessageDialog(this, "Enter the host as address or address:port.",
                                          "Invalid Host Address", JOptionPane.ERROR_MESSAGE);
            return;
        }

            // The probe uses the shared link, so the previous link is reopened afterwards
        int controllers = hostConnectionManager.getControllerCount(connection.ipAddress, Integer.parseInt(connection.serverPort));
        // The link is reopened before the result is checked, so this also happens when the probe
        // failed.
        if (reconnect)
            hostConnectionManager.reconnectPreviousConnection();
        // -1 means the host could not be reached, and nothing is added.
        if (controllers == -1)
        {
            JOptionPane.showMessageDialog(this, "Unable to open a connection to " + addressField.getText().trim() + ".",
                                          "Add Host Connection Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // A new entry is remote, is named by its address and starts on controller 0.
        connection.alias = connection.ipAddress;
        connection.type = "Remote";
        connection.controller = 0;
        connection.setNumberOfControllers(controllers);
        hostConnectionManager.addHostConnection(connection, true);
        // Cleared only after a successful add, so a refused entry stays in the field to be
        // corrected.
        addressField.setText("");
        updateTable();
    }


    /**
     * Saves the list and closes the dialog.
     */
    private void closeBox()
    {
        // Close, the window close and a successful connect all come through here, so the list is
        // saved on every way out.
        dispose();
        hostConnectionManager.saveHostConnectionPreferences();
    }


    /**
     * Reloads the list from the manager and selects the current connection.
     */
    private void updateTable()
    {
        connections = hostConnectionManager.getHostConnectionList();
        tableModel.updateDisplay();
        int current = hostConnectionManager.getCurrentConnectionIndex();
        // The current index can be -1 or, after a removal, past the end of the list. In either
        // case no row is selected.
        if ((current != -1) && (current < connections.size()))
            table.setRowSelectionInterval(current, current);
    }


    private class ConnectionTableModel extends KTableModel
    {
        public ConnectionTableModel()
        {
            // Set in the constructor, because KTable reads the column names while it is being
            // built.
            setColumns(fieldNames, maxFieldText);
        }

        public Object[] getDefaultColumns()
        {
            // All six fields are shown.
            return fieldNames;
        }

        public int getRowCount()
        {
            return connections.size();
        }

        /**
         * Local entries have no address or port and show those cells blank.
         */
        public Object getValueAt(int row, int column)
        {
            HostConnectionDescriptor connection = (HostConnectionDescriptor) connections.get(row);
            switch (column)
            {
                case 0: return connection.alias;
                case 1: return connection.type;
                case 2: return connection.ipAddress;
                case 3: return connection.serverPort;
                case 4: return Integer.toString(connection.controllers);
                // Column 5, Preferred.
                default: return connection.preferred ? "Yes" : "No";
            }
        }

        public void updateDisplay()
        {
            fireTableDataChanged();
        }
    }
}
