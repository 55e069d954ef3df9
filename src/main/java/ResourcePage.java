/*
 * Shows a two-column grid of controller limits, current RAID group and spare counts, and
 * communication link details. The constructor builds one caption and one empty value label for
 * each entry of rowNames. It registers one shared listener with the controller, RAID group and
 * device databases and the communication manager, and starts a one-second timer; all of these call
 * refresh. refresh rebuilds every value from the databases and the link and writes each value into
 * its label by index. closeFrame stops the timer and removes the listener from the same four
 * sources.
 */
import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Window → Resources: the controller's limits against current use, and the state of the
 * communication link. Refreshed by the database and link listeners, and every second for the link
 * time.
 */
public class ResourcePage extends KFrame
{
    /**
     * The values array in refresh must list its entries in this same order and must not hold more
     * entries, because values are matched to labels by index.
     */
    private static final String[] rowNames = {"Controller Type", "RAID Groups", "Multiple Member RAID Groups",
        "Single Member RAID Groups", "Contiguous RAID Groups", "Legacy RAID Groups", "Spares", "Legacy Spares",
        "Maximum Devices", "Paths x Targets", "Maximum Members Per RAID Group", "Maximum Members Per Device",
        "Maximum Contiguous RAID Groups Per Device", "Link Status", "Connection", "Link Time", "Transferred",
        "Transactions", "Messages Received", "Last Error"};
    private Timer timer;
    private Runnable updateListener;
    private JLabel[] valueLabels = new JLabel[rowNames.length];

    public ResourcePage ( DatabaseManager databaseManager, String title )
    {
        beginFrameInit(databaseManager, databaseManager.storageManagementUtility, title);
        // Zero rows lets GridLayout add as many rows as needed, with a caption and a value in each
        // row.
        JPanel panel = new JPanel(new GridLayout(0, 2, 16, 2));
        for (int row = 0; row < rowNames.length; row++)
        {
            valueLabels[row] = new JLabel();
            panel.add(new JLabel(rowNames[row] + ":"));
            panel.add(valueLabels[row]);
        }
        panel.setBorder(BorderFactory.createEmptyBorder(10, 14, 10, 14));
        getContentPane().add(panel, BorderLayout.CENTER);

        // One instance serves all four sources, so closeFrame can remove exactly what was
        // registered.
        updateListener = new Runnable()
        {
            public void run ()
            {
                refresh();
            }
        };
        databaseManager.controllerDatabase.addUpdateListener(updateListener);
        databaseManager.raidGroupDatabase.addUpdateListener(updateListener);
        databaseManager.deviceDatabase.addUpdateListener(updateListener);
        databaseManager.commManager.addUpdateListener(updateListener);
        // The link time changes without any database or link event, so a timer refreshes it every
        // second.
        timer = new Timer(1000, new ActionListener()
        {
            public void actionPerformed ( ActionEvent e )
            {
                refresh();
            }
        });
        timer.start();
        // Fills the values once before completeFrameInit instead of waiting for the first event or
        // tick.
        refresh();
        completeFrameInit();
    }

    protected void closeFrame ()
    {
        // The timer is stopped before deregistering so no tick refreshes a closing window.
        timer.stop();
        databaseManager.controllerDatabase.removeUpdateListener(updateListener);
        databaseManager.raidGroupDatabase.removeUpdateListener(updateListener);
        databaseManager.deviceDatabase.removeUpdateListener(updateListener);
        databaseManager.commManager.removeUpdateListener(updateListener);
        super.closeFrame();
    }

    /**
     * Fills the value column, in the order of rowNames. Link details show only while the link is
     * up.
     */
    private void refresh ()
    {
        ControllerDatabase controllers = databaseManager.controllerDatabase;
        RaidGroupDatabase raidGroups = databaseManager.raidGroupDatabase;
        DeviceDatabase devices = databaseManager.deviceDatabase;
        // Can be null, and every link detail below checks it, so without a link those cells are
        // empty instead of failing.
        CommLink commLink = databaseManager.commManager.getCommLink();
        // Used counts are shown against limits. For example, 3 used groups with a maximum of 64
        // gives "3 of 64". The New spare count is shown against databaseManager.maximumRaidGroups.
        String[] values = {
            controllers.getControllerType(),
            raidGroups.getRaidGroupList(false).size() + " of " + controllers.getMaxNumberRaidGroups(),
            raidGroups.getMultiMemRaidGroupCount() + " of " + controllers.getMaxMultiMemRaidGrps(),
            Integer.toString(raidGroups.getSingleMemRaidGroupCount()),
            raidGroups.getRaidGroupCount(new String[] {"Contiguous"}) + " of " + controllers.getMaxNumberContRaidGrps(),
            raidGroups.getLegacyRaidGroupCount() + " of " + raidGroups.getMaxLegacyRaidGroups(),
            devices.getNumberOfNewSpares() + " of " + databaseManager.maximumRaidGroups,
            Integer.toString(devices.getNumberOfLegacySpares()),
            Integer.toString(controllers.getMaxNumberPhysDevs()),
            controllers.getMaxPhysicalPathCount() + " x " + controllers.getMaxTargetsPerPathCount(),
            Integer.toString(controllers.getMaxMemberCount()),
            Integer.toString(controllers.getMaxMembersPerDevice()),
            Integer.toString(controllers.getMaxContRaidGrpsPerDev()),
            databaseManager.commManager.linkActive() ? "Up" : "Down",
            (commLink == null) ? "" : commLink.connectionType + " " + commLink.ipAddress + ":" + commLink.serverPort
                + ", controller " + commLink.controller,
            (commLink == null) ? "" : commLink.getLinkTime(),
            (commLink == null) ? "" : commLink.getTransferred(),
            (commLink == null) ? "" : Integer.toString(commLink.transactions),
            (commLink == null) ? "" : Long.toString(commLink.messagesReceived),
            databaseManager.commManager.getLastError()};
        for (int row = 0; row < values.length; row++)
            valueLabels[row].setText(values[row]);
    }
}
