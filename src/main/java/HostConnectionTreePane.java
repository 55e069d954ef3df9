import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Left pane of the main window: the connected host, its controller and the used RAID groups.
 * Selecting a group highlights it in the device panel; a right click on a group offers Delete
 * and, for legacy groups with legacy support on, Convert.
 */
public class HostConnectionTreePane extends JPanel
{
	DatabaseManager databaseManager;
	StorageManagementUtility storageManagementUtility;
	JTree tree;

	DatabaseChangeListener databaseChangeListener;
	DatabaseNukeListener databaseNukeListener;


	public HostConnectionTreePane(StorageManagementUtility smu, DatabaseManager dbManager)
	{
		this.storageManagementUtility = smu;
		this.databaseManager = dbManager;
		setLayout(new BorderLayout());
		tree = new JTree((TreeModel) null);
		// Single selection means getLastSelectedPathComponent is the only selected node.
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.addTreeSelectionListener(new TreeSelectionListener()
		{
			public void valueChanged(TreeSelectionEvent e)
			{
				// Passes -1 when the selection is not a RAID group node or is cleared.
				storageManagementUtility.deviceChannelPanel.highlightRaidGroupHandler(getSelectedRaidGroup());
			}
		});
		tree.addMouseListener(new TreeMouseListener());
		add(tree, BorderLayout.CENTER);
		this.databaseChangeListener = new DatabaseChangeListener();
		this.databaseNukeListener = new DatabaseNukeListener();
		// Built once here so the pane's first preferred size holds the whole tree.
		databaseChangeListener.run();
		addListeners();
	}

	public synchronized void addListeners()
	{
		this.databaseManager.deviceDatabase.addUpdateListener(databaseChangeListener);
		this.databaseManager.raidGroupDatabase.addUpdateListener(databaseChangeListener);
		this.databaseManager.controllerDatabase.addUpdateListener(databaseChangeListener);
		this.databaseManager.hostConnectionManager.addUpdateListener(databaseChangeListener);
		this.databaseManager.addNukeListener(databaseNukeListener);
		// Queued for a first rebuild after the listeners are registered.
		SwingUtilities.invokeLater(databaseChangeListener);
	}

	/**
	 * Host node, controller node below it, then one node per used RAID group, labelled as the
	 * device panel labels them.
	 */
	private DefaultTreeModel buildTreeModel()
	{
		HostConnectionDescriptor host = databaseManager.hostConnectionManager.getCurrentHostConnection();
		// A Local host shows its alias only. A Remote host shows its alias followed by its
		// address.
		String hostText = host.type.equals("Local") ? host.alias : host.alias + " (" + host.ipAddress + ")";
		DefaultMutableTreeNode hostNode = new DefaultMutableTreeNode(hostText);
		DefaultMutableTreeNode controllerNode = new DefaultMutableTreeNode(databaseManager.controllerDatabase.getConnectedController().chipType);
		hostNode.add(controllerNode);

		ArrayList raidGroupList = databaseManager.raidGroupDatabase.getRaidGroupList(false);
		for (int i = 0; i < raidGroupList.size(); i++)
		{
			controllerNode.add(new RaidGroupNode((RaidGroupDescriptor) raidGroupList.get(i)));
		}
		return new DefaultTreeModel(hostNode);
	}

	/**
	 * The selected RAID group number, or -1 when no group node is selected.
	 */
	private int getSelectedRaidGroup()
	{
		Object node = tree.getLastSelectedPathComponent();
		if (node instanceof RaidGroupNode)
		{
			return ((RaidGroupNode) node).raidGroupDescriptor.raidGroup;
		}
		return -1;
	}

	private synchronized void removeListeners()
	{
		this.databaseManager.deviceDatabase.removeUpdateListener(databaseChangeListener);
		this.databaseManager.raidGroupDatabase.removeUpdateListener(databaseChangeListener);
		this.databaseManager.controllerDatabase.removeUpdateListener(databaseChangeListener);
		this.databaseManager.hostConnectionManager.removeUpdateListener(databaseChangeListener);
		this.databaseManager.removeNukeListener(this.databaseNukeListener);
	}

	private void showPopup(MouseEvent e)
	{
		TreePath path = tree.getPathForLocation(e.getX(), e.getY());
		if ((path == null) || !(path.getLastPathComponent() instanceof RaidGroupNode))
		{
			return;
		}
		// The right-clicked node is selected first, so the menu acts on that node and the device
		// panel highlights the same group.
		tree.setSelectionPath(path);
		final RaidGroupNode node = (RaidGroupNode) path.getLastPathComponent();
		// Held in finals for the menu listeners, which run after the tree may have been rebuilt.
		final RaidGroupDescriptor rg = node.raidGroupDescriptor;

		JPopupMenu popup = new JPopupMenu();
		JMenuItem deleteItem = new JMenuItem("Delete");
		deleteItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				int answer = JOptionPane.showConfirmDialog(HostConnectionTreePane.this,
					"Are you sure you want to delete RAID group " + node + "?",
					"Delete RAID Group Verification", JOptionPane.YES_NO_OPTION);
				// This constructor shows no dialog; it sends the request from its own thread.
				if (answer == JOptionPane.YES_OPTION)
				{
					new DeleteRaidGroupBox(databaseManager, rg.raidGroup, rg.metadataFormat);
				}
			}
		});
		popup.add(deleteItem);

		// Convert is offered only for groups in the "Old" format, and only while legacy support is
		// on.
		if (rg.metadataFormat.equals("Old") && storageManagementUtility.legacySupportOption)
		{
			JMenuItem convertItem = new JMenuItem("Convert");
			convertItem.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Asks for confirmation itself.
					new ConvertLegacyRaidGroupBox(databaseManager, rg.raidGroup);
				}
			});
			popup.add(convertItem);
		}
		popup.show(tree, e.getX(), e.getY());
	}

	/**
	 * Rebuilds the tree, keeping the selected RAID group selected when it still exists.
	 */
	private class DatabaseChangeListener implements Runnable
	{
		public void run()
		{
			// Read before the model is replaced, because setModel clears the selection.
			int selectedRaidGroup = getSelectedRaidGroup();
			tree.setModel(buildTreeModel());
			// Each expanded row adds rows below it, and the bound is re-read on every pass, so
			// every level gets expanded.
			for (int row = 0; row < tree.getRowCount(); row++)
			{
				tree.expandRow(row);
			}
			for (int row = 0; row < tree.getRowCount(); row++)
			{
				Object node = tree.getPathForRow(row).getLastPathComponent();
				if ((node instanceof RaidGroupNode) && (((RaidGroupNode) node).raidGroupDescriptor.raidGroup == selectedRaidGroup))
				{
					// Reselecting fires the tree selection listener again, so the device panel
					// highlight follows the rebuilt tree.
					tree.setSelectionRow(row);
				}
			}
		}
	}

	private class DatabaseNukeListener implements Runnable
	{
		public void run()
		{
			// The panel takes no updates until addListeners is called again after the database
			// is re-initialized.
			removeListeners();
		}
	}

	private static class RaidGroupNode extends DefaultMutableTreeNode
	{
		final RaidGroupDescriptor raidGroupDescriptor;

		RaidGroupNode(RaidGroupDescriptor raidGroupDescriptor)
		{
			// A legacy group reads like "Legacy RG 3". Any other group reads like "label (RG3)".
			super(raidGroupDescriptor.metadataFormat.equals("Old")
				? "Legacy RG " + raidGroupDescriptor.raidGroup
				: raidGroupDescriptor.label + " (RG" + raidGroupDescriptor.raidGroup + ")");
			this.raidGroupDescriptor = raidGroupDescriptor;
		}
	}

	private class TreeMouseListener extends MouseAdapter
	{
		public void mousePressed(MouseEvent e)
		{
			// The popup trigger comes on press on some platforms and on release on others, so both
			// events are checked.
			if (e.isPopupTrigger()) showPopup(e);
		}

		public void mouseReleased(MouseEvent e)
		{
			if (e.isPopupTrigger()) showPopup(e);
		}
	}
}
