import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Non-blocking window listing every segment of every device with its status and capacity. The
 * segment table follows device database changes through its own listener.
 */
public class DeviceSummaryPage extends KFrame
{
	private SegmentTable segmentTable;

	public DeviceSummaryPage(DatabaseManager databaseManager, String title)
	{
		// Content is added between beginFrameInit and completeFrameInit, so the frame is completed
		// only after its panel is in place.
		beginFrameInit(databaseManager, databaseManager.storageManagementUtility, title);

		// No explicit fields and no status filter: columns come from this page's preferences and
		// every segment is listed.
		segmentTable = new SegmentTable(databaseManager, preferences, null, null, 16, "New");

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(segmentTable.getScrollPane(), BorderLayout.CENTER);
		// 10 pixels of padding above and below the table, 14 on each side.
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
		segmentTable.dispose();
		super.closeFrame();
	}
}
