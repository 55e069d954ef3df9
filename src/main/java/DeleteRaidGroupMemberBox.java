/*
 * Shows a dialog that lists RAID group members in a table where several rows can be selected, and
 * on Delete sends one DeleteRaidGroupMember request for each selected row. The constructor adds
 * the table panel before the button panel, so the table exists by the time either button handler
 * runs. Each request gets its own response handler, which refreshes the database, clears the busy
 * indicator and shows an error box if the reply is a Fault.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

public class DeleteRaidGroupMemberBox extends KDialog 
{
	private ExtendedMemberDescriptor extendedMember;
	/**
	 * Column names handed to ExtendedMemberTable as one comma-separated string, together with the
	 * status, sort and redundancy settings below.
	 */
	private String extendedMemberFields = "Device,RAID Group,Member,Capacity,Starting LBN";
	private ArrayList extendedMemberList;
	private String extendedMemberStatus = "Online";
	private ExtendedMemberTable extendedMemberTable;
	private boolean onlyRedundant = true;
	private String[] raidGroupStatuses = new String[]{"Online"};
	private String[] sortDefaultFields = new String[]{"Device", "RAID Group", "Member"};

	
	/**
	 * beginDialogInit runs before the panels are built because the table panel reads inherited
	 * state such as databaseManager and preferences; completeDialogInit runs only after both
	 * panels are in the content pane.
	 */
	public DeleteRaidGroupMemberBox(DatabaseManager dbManager, String title)
	{
		beginDialogInit(dbManager, title, true);
		getContentPane().add(buildDeleteMemberTablePanel(), BorderLayout.CENTER);
		getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);
		completeDialogInit(true);
	}

	private JPanel buildButtonPanel()
	{
		ButtonPanel buttonPanel = new ButtonPanel();
		JButton deleteButton = new JButton("Delete");
		JButton cancelButton = new JButton("Cancel");
		deleteButton.setMnemonic(KeyEvent.VK_D);
		cancelButton.setMnemonic(KeyEvent.VK_C);
		deleteButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Sending and closing happen in one step, so the dialog is disposed before any
				// reply arrives; later replies are handled by the per-request handlers, which
				// still use this dialog as the parent of their error box.
				sendRequest();
				closeDialog();
			}
		});
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Cancel sends nothing and shares the same teardown as Delete.
				closeDialog();
			}
		});
		buttonPanel.add(deleteButton);
		buttonPanel.add(cancelButton);
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
		return buttonPanel;
	}

	protected JPanel buildDeleteMemberTablePanel()
	{
		JPanel tablePanel = new JPanel();
		tablePanel.setLayout(new BoxLayout(tablePanel, BoxLayout.Y_AXIS));
		extendedMemberTable = new ExtendedMemberTable(databaseManager, preferences, extendedMemberFields, raidGroupStatuses, extendedMemberStatus, sortDefaultFields, onlyRedundant, 12, "New");
		// Multiple-interval selection lets one Delete press remove several members, one request
		// each.
		extendedMemberTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		tablePanel.add(new JLabel("Select Member(s) to Delete:"));
		tablePanel.add(Box.createRigidArea(new Dimension(0, 3)));
		tablePanel.add(extendedMemberTable.getScrollPane());
		tablePanel.setBorder(BorderFactory.createEmptyBorder(10, 14, 0, 14));
		return tablePanel;
	}

	protected void closeDialog()
	{
		Utility.println("closeDialog");
		// The table is disposed before the dialog itself.
		extendedMemberTable.dispose();
		dispose();
	}

	private void sendRequest()
	{
		// The selection is read once, so with no rows selected the loop does nothing and Delete
		// only closes the dialog.
		ArrayList extendedMemberList = extendedMemberTable.getSelectedExtendedMembers();
		for(int count = 0; count < extendedMemberList.size(); count++)
		{
			ExtendedMemberDescriptor extendedMemberDescriptor = (ExtendedMemberDescriptor)extendedMemberList.get(count);
			String request = "<si:Request>"
				+ "<si:Type>DeleteRaidGroupMember</si:Type>"
				+ "<si:RaidGroupParams>"
				+ "<si:RaidGroup>" + extendedMemberDescriptor.raidGroup + "</si:RaidGroup>"
				+ "<si:Member>" + extendedMemberDescriptor.member + "</si:Member>"
				+ "</si:RaidGroupParams>"
				+ "</si:Request>";
			Utility.println(request);
			AbstractMessageHandler responseMessageHandler = new AbstractMessageHandler()
			{
				// Runs once for each reply, so with three selected members the database is
				// refreshed and the wait is cleared three times.
				public void handleMessage(Message message)
				{
					databaseManager.refresh();
					storageManagementUtility.clearWait();
					XmlData xmlData = new XmlData(message.response);
					// Only the first element of the reply is checked; if it is Fault, its value is
					// parsed by FaultDescriptor and its reason is shown.
					if(xmlData.getNextElement() && xmlData.element.equals("Fault"))
					{
						FaultDescriptor faultDescriptor = new FaultDescriptor(xmlData.elementValue);
						new ErrorMessageBox(DeleteRaidGroupMemberBox.this, "The Requested Operation Failed: " + faultDescriptor.reason, "Delete RAID Group Member Error");
					}
				}
			};
			// setWait comes before sendMessage, so the busy state is already set when a reply
			// handler calls clearWait.
			storageManagementUtility.setWait();
			commManager.sendMessage("Execute", request, responseMessageHandler);
		}
	}
}
