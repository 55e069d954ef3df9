import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Non-blocking window listing every used RAID group with its configuration and status. The RAID
 * group table follows RAID group database changes through its own listener.
 */
public class RaidGroupSummaryPage extends KFrame
{
	/**
	 * Kept so closeFrame can release the table's database listener. Without that, a closed window
	 * would still receive RAID group updates.
	 */
	private RaidGroupTable raidGroupTable;

	public RaidGroupSummaryPage(DatabaseManager databaseManager, String title)
	{
		beginFrameInit(databaseManager, databaseManager.storageManagementUtility, title);

		// No status, state or format filter, so every group that is not Unused is listed.
		raidGroupTable = new RaidGroupTable(databaseManager, preferences, 12);

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(raidGroupTable.getScrollPane(), BorderLayout.CENTER);
		panel.setBorder(BorderFactory.createEmptyBorder(10, 14, 10, 14));
		getContentPane().add(panel, BorderLayout.CENTER);
		completeFrameInit();
	}

	/**
	 * Releases the table's database listener before the base class deregisters and disposes the
	 * window.
	 */
	protected void closeFrame()
	{
		raidGroupTable.dispose();
		super.closeFrame();
	}
}
