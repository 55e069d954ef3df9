/*
 * Draws the disks of the selected controller as a grid with one column per channel (pathIdCount)
 * and one row per target id (targetIdCount), splitting each slot into a band per segment and
 * colouring each band by segment role and RAID group status. When a RAID group is in focus,
 * devices holding that group's member or dedicated spare are painted whole with a thick border and
 * the group's details. DatabaseChangeListener is registered with the device, RAID group and
 * controller databases and repaints on every update. DatabaseNukeListener unregisters all of
 * these, after which the panel stops repainting on database changes. The preferred size is
 * computed once in the constructor from the controller's counts.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class DeviceChannelPanel extends JPanel implements MouseListener, GlobalConstants
{
	int FIRST_COLUMN_OFFSET = 30;
	final int HORIZONTAL_OFFSET = 20;
	int ROW_OFFSET = 30;
	final int SLOT_BORDER_WIDTH = 4;
	final String emptyString = "Empty";
	int SLOT_HEIGHT = 96;
	int SLOT_WIDTH = 170;
	final int VERTICAL_OFFSET = 25;

	DatabaseChangeListener databaseChangeListener;

	DatabaseManager databaseManager;

	DatabaseNukeListener databaseNukeListener;
	Runnable deviceDatabaseChangeHandler;

	/**
	 * Group number whose devices are shown whole; -1 means none, and only then is per-segment text
	 * drawn.
	 */
	int raidGroupInFocus = -1;

	StorageManagementUtility storageManagementUtility;
	Color textColor = Color.black;
	boolean popupEnabled;


	public DeviceChannelPanel(StorageManagementUtility smu, DatabaseManager dbManager)
	{
        this.storageManagementUtility = smu;
        this.databaseManager = dbManager;
        new ImageIconLoader();
        popupEnabled = true;
		// determine the frame size and initialize it accordingly
		Dimension preferredSize = new Dimension(getPreferredWidth(), getPreferredHeight());
		setPreferredSize(preferredSize);
		setBackground(Color.white);
		setBorder(BorderFactory.createLoweredBevelBorder());
		addMouseListener(this);
		this.databaseChangeListener = new DatabaseChangeListener();
		this.databaseNukeListener = new DatabaseNukeListener();
		addListeners();
	}

	public synchronized void addListeners()
	{
		this.databaseManager.deviceDatabase.addUpdateListener(databaseChangeListener);
		this.databaseManager.raidGroupDatabase.addUpdateListener(databaseChangeListener);
		this.databaseManager.controllerDatabase.addUpdateListener(databaseChangeListener);
		this.databaseManager.addNukeListener(databaseNukeListener);
		// Queues one repaint on the event thread so the first drawing does not wait for a database
		// update.
		SwingUtilities.invokeLater(databaseChangeListener);
	}

	public void finalize()
	{
		removeListeners();
	}

	public int getHorizontalScrollUnitIncrement()
	{
		return SLOT_WIDTH;
	}

	public int getPreferredHeight()
	{
		ControllerDescriptor controllerDescriptor = databaseManager.getSelectedController();
		int maxDevices = controllerDescriptor.targetIdCount;
		int height = VERTICAL_OFFSET + ((SLOT_HEIGHT + ROW_OFFSET) * maxDevices); 
		return height;
	}

	public int getPreferredWidth()
	{
		ControllerDescriptor controllerDescriptor = databaseManager.getSelectedController();
		int maxChannels = controllerDescriptor.pathIdCount;
		int width = HORIZONTAL_OFFSET + ((SLOT_WIDTH + HORIZONTAL_OFFSET) * maxChannels); 
		return width;
	}

	public int getVerticalScrollUnitIncrement()
	{
		return SLOT_HEIGHT;
	} 

	public void highlightRaidGroupHandler(int raidGroup)
	{
		this.raidGroupInFocus = raidGroup;
		// Calls repaint directly through the listener, so the new focus shows without any database
		// change.
		this.databaseChangeListener.run();
	}

	public void mouseClicked(MouseEvent e)
	{
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

	public void mousePressed(MouseEvent e)
	{
	}

	public void mouseReleased(MouseEvent e)
	{
	}

	public synchronized void paintComponent(Graphics g)
	{
		super.paintComponent(g);

		// Slot positions: x = 20 + 170*chan + 30, so channel 1 starts at 220; each box is 150 wide
		// (SLOT_WIDTH - HORIZONTAL_OFFSET), and each row is 126 below the one before.
		ControllerDescriptor controllerDescriptor = databaseManager.getSelectedController();
		Point topLeft = new Point(HORIZONTAL_OFFSET, VERTICAL_OFFSET);
		Font hexFont = new Font("Dialog", Font.PLAIN, 12); 
		g.getFontMetrics(hexFont);
		g.setFont(new Font("Dialog", Font.PLAIN, 11));
		for (int chan = 0; chan < controllerDescriptor.pathIdCount; chan++)
		{
			// draw the column information
			topLeft.x = HORIZONTAL_OFFSET + (SLOT_WIDTH *chan) + FIRST_COLUMN_OFFSET;
			topLeft.y = VERTICAL_OFFSET;
			
			g.setColor(Color.black);
			g.drawString("Channel" + chan, topLeft.x, topLeft.y - 5);
			for (int dev = 0; dev < controllerDescriptor.targetIdCount; dev++)
			{
				boolean hasSelectedRaidSegment = false;
                // Devices are numbered column by column: with 16 targets, channel 1 id 3 is device
                // 19.
                int devId = (chan * controllerDescriptor.targetIdCount) + dev;
                // An "Empty" device has its label drawn below the box and is filled white; any
                // other device is filled light gray before its segments are drawn on top.
                DeviceDescriptor deviceDescriptor = this.databaseManager.deviceDatabase.getDevice(devId);
				//draw the row information
				if (deviceDescriptor.status.equals(emptyString))
				{
					g.setColor(textColor);
					g.drawString(emptyString, topLeft.x + 6, topLeft.y + SLOT_HEIGHT + 12);
					g.setColor(Color.white);			
				} else {
					g.setColor(Color.lightGray);
				}
				g.fillRect(topLeft.x, topLeft.y, SLOT_WIDTH - HORIZONTAL_OFFSET, SLOT_HEIGHT);
				g.setColor(Color.black);
				g.drawRect(topLeft.x, topLeft.y, SLOT_WIDTH - HORIZONTAL_OFFSET, SLOT_HEIGHT);
				if (chan == 0)  // row ids only on first pass through
				{
					g.drawString("ID " + dev, HORIZONTAL_OFFSET, topLeft.y + (SLOT_HEIGHT/2));
				}
				
				// Each segment gets SLOT_HEIGHT / size pixels, using integer division: 3 segments
				// give 32 each, and 5 give 19 each, leaving 1 pixel at the bottom. The loop stops
				// early once a segment has painted the whole device.
				for (int segm = 0; (segm < deviceDescriptor.segmentArray.size()) && !hasSelectedRaidSegment; segm++)
				{
					// draw device segments
					int segmentHeight = SLOT_HEIGHT/(deviceDescriptor.segmentArray.size());
					if (segm > 0)  // draw a line dividing this segment from the previous
					{
						g.drawLine(topLeft.x, topLeft.y + (segmentHeight * segm), topLeft.x + SLOT_WIDTH - HORIZONTAL_OFFSET, topLeft.y + (segmentHeight * segm));
					}
					SegmentDescriptor segment = (SegmentDescriptor)deviceDescriptor.segmentArray.get(segm);
					
					if (segment.status.equals("Member"))
					{
						// color according to raid group status
						RaidGroupDescriptor raidGroupDescriptor = this.databaseManager.raidGroupDatabase.get(Integer.parseInt(segment.raidGroup));
						// Reduced draws yellow and Online green; Offline draws orange when
						// validateState is "Minimum" and pink otherwise. Any other status keeps
						// the current colour, which is the black left by the earlier outline.
						if (raidGroupDescriptor.status.equals("Reduced"))
						{
							g.setColor(Color.yellow);
						} else if (raidGroupDescriptor.status.equals("Online"))
						{
							g.setColor(Color.green);
						} else if (raidGroupDescriptor.status.equals("Offline"))
						{
							if (raidGroupDescriptor.validateState.equals("Minimum")) // data valid
							{
								g.setColor(Color.orange);
							} else { // data not valid
								g.setColor(Color.pink);
							}
						}
						// The whole device is painted in the group's colour and later segments are
						// skipped, so a device holding several segments of the focused group shows
						// that group only once.
						if (raidGroupDescriptor.raidGroup == raidGroupInFocus)
						{
							hasSelectedRaidSegment = true;  // only show one segment selected per device
							// paint whole device
							g.fillRect(topLeft.x, topLeft.y, SLOT_WIDTH - HORIZONTAL_OFFSET, SLOT_HEIGHT);
							g.setColor(textColor);
							g.drawRect(topLeft.x, topLeft.y, SLOT_WIDTH - HORIZONTAL_OFFSET, SLOT_HEIGHT);
							g.drawRect(topLeft.x + 1, topLeft.y + 1, SLOT_WIDTH - HORIZONTAL_OFFSET - 2, SLOT_HEIGHT - 2);
							g.drawRect(topLeft.x + 2, topLeft.y + 2, SLOT_WIDTH - HORIZONTAL_OFFSET - 4, SLOT_HEIGHT - 4);
							// old metadata format
							if (raidGroupDescriptor.metadataFormat.equals("Old"))
							{
								// Groups with "Old" metadata have no label, so only the segment's
								// group number is shown.
								g.drawString("Legacy RG " + segment.raidGroup,  topLeft.x + 6, topLeft.y + 26);
							} else {
								g.drawString(raidGroupDescriptor.label + " (RG" + raidGroupDescriptor.raidGroup + ")",  topLeft.x + 6, topLeft.y + 26);
							}
							g.drawString(segment.capacity, topLeft.x + 6, topLeft.y + 38);
							g.drawString(raidGroupDescriptor.configuration, topLeft.x + 6, topLeft.y + 50);							
						} else {
							// PAINT PART OF DEVICE OWNED BY RAID GROUP
							g.fillRect(topLeft.x, topLeft.y + (segmentHeight * segm), SLOT_WIDTH - HORIZONTAL_OFFSET, segmentHeight);
							g.setColor(textColor);
							g.drawRect(topLeft.x, topLeft.y + (segmentHeight * segm), SLOT_WIDTH - HORIZONTAL_OFFSET, segmentHeight);
							// While a group is in focus, bands of other groups are coloured but
							// left without text.
							if (raidGroupInFocus == -1)
							{
								g.drawString(segment.capacity + " " + raidGroupDescriptor.configuration,  topLeft.x + 6, topLeft.y + (segmentHeight * segm) + 12);
							}
						}
					} else if (segment.status.endsWith("Spare")) {
						// Dedicated and global spares both draw in dark green; only a dedicated
						// spare of the focused group fills the whole device.
						g.setColor(Color.green.darker());
						if (segment.status.startsWith("Dedicated"))
						{
							RaidGroupDescriptor raidGroupDescriptor = this.databaseManager.raidGroupDatabase.get(Integer.parseInt(segment.raidGroup));
							if (raidGroupDescriptor.raidGroup == raidGroupInFocus)
							{
								// paint whole device
								g.fillRect(topLeft.x, topLeft.y, SLOT_WIDTH - HORIZONTAL_OFFSET, SLOT_HEIGHT);
								g.setColor(textColor);
								g.drawRect(topLeft.x, topLeft.y, SLOT_WIDTH - HORIZONTAL_OFFSET, SLOT_HEIGHT);
								g.drawRect(topLeft.x + 1, topLeft.y + 1, SLOT_WIDTH - HORIZONTAL_OFFSET - 2, SLOT_HEIGHT - 2);
								g.drawRect(topLeft.x + 2, topLeft.y + 2, SLOT_WIDTH - HORIZONTAL_OFFSET - 4, SLOT_HEIGHT - 4);
								g.drawString(segment.status + " (RG" + raidGroupDescriptor.raidGroup + ")", topLeft.x + 6, topLeft.y + 26);
								g.drawString(segment.capacity, topLeft.x + 6, topLeft.y + 38);
								hasSelectedRaidSegment = true;
							} else {
								// allow other segments to draw
								g.fillRect(topLeft.x, topLeft.y + (segmentHeight * segm), SLOT_WIDTH - HORIZONTAL_OFFSET, segmentHeight);
								g.setColor(textColor);
								g.drawRect(topLeft.x, topLeft.y + (segmentHeight * segm), SLOT_WIDTH - HORIZONTAL_OFFSET, segmentHeight);
								if (raidGroupInFocus == -1)
								{
									g.drawString(segment.capacity + " " + segment.status,  topLeft.x + 6, topLeft.y + (segmentHeight * segm) + 12);									
								}
							}
						} else {
							// PAINT PART OF DEVICE OWNED BY GLOBAL SPARE DRIVE
							g.fillRect(topLeft.x, topLeft.y + (segmentHeight * segm), SLOT_WIDTH - HORIZONTAL_OFFSET, segmentHeight);
							g.setColor(textColor);
							g.drawRect(topLeft.x, topLeft.y + (segmentHeight * segm), SLOT_WIDTH - HORIZONTAL_OFFSET, segmentHeight);
							if (raidGroupInFocus == -1)
							{
								g.drawString(segment.capacity + " " + segment.status,  topLeft.x + 6, topLeft.y + (segmentHeight * segm) + 12);
							}
						}
					} else if (segment.status.equals("Orphan")) {
						g.setColor(Color.lightGray);
						// Orphan and available segments fill from their band's top to the bottom
						// of the slot rather than a single band; a later segment then draws over
						// the lower part.
						g.fillRect(topLeft.x, topLeft.y + (segmentHeight * segm), SLOT_WIDTH - HORIZONTAL_OFFSET, SLOT_HEIGHT - (segmentHeight * segm));
						g.setColor(textColor);
						g.drawRect(topLeft.x, topLeft.y + (segmentHeight * segm), SLOT_WIDTH - HORIZONTAL_OFFSET, SLOT_HEIGHT - (segmentHeight * segm));
						if (raidGroupInFocus == -1)
						{
							g.drawString(segment.capacity + " " + segment.status,  topLeft.x + 6, topLeft.y + (segmentHeight * segm) + 12);
						}
					} else {	// available
						g.setColor(Color.lightGray);
						g.fillRect(topLeft.x, topLeft.y + (segmentHeight * segm), SLOT_WIDTH - HORIZONTAL_OFFSET, SLOT_HEIGHT - (segmentHeight * segm));
						g.setColor(textColor);
						g.drawRect(topLeft.x, topLeft.y + (segmentHeight * segm), SLOT_WIDTH - HORIZONTAL_OFFSET, SLOT_HEIGHT - (segmentHeight * segm));
						if (raidGroupInFocus == -1)
						{
							g.drawString(segment.capacity + " Available",  topLeft.x + 6, topLeft.y + (segmentHeight * segm) + 12);
						}
					}
				}
				// total available space is the sum of all available segments
				if (deviceDescriptor.segmentArray.size() > 0)
				{
					// Sums only segments whose status is exactly "Available" and whose capacity
					// contains " GB": "10 GB" and "20.5 GB" draw "30.5 GB Available", and
					// capacities in other units are skipped.
					float available = 0;
					for (int segm = 0; segm < deviceDescriptor.segmentArray.size(); segm++)
					{
				    	SegmentDescriptor segment = (SegmentDescriptor)deviceDescriptor.segmentArray.get(segm);
				    	if (segment.status.equals("Available"))
				    	{
				    		int endIndex = segment.capacity.indexOf(" GB");
				    		if (endIndex != -1)
				    		{
					    		available = available + Float.parseFloat(segment.capacity.substring(0, endIndex));
				    		}
				    	}
					}
					g.setColor(textColor);
					// Drawn at the same spot below the box as the "Empty" label.
					g.drawString(available + " GB Available",  topLeft.x + 6, topLeft.y + SLOT_HEIGHT + 12);
				}
				// move to next row position
				topLeft.y = topLeft.y + SLOT_HEIGHT + ROW_OFFSET;
			}
		}
	}

	private synchronized void removeListeners()
	{
		this.databaseManager.deviceDatabase.removeUpdateListener(databaseChangeListener);
		this.databaseManager.raidGroupDatabase.removeUpdateListener(databaseChangeListener);
		this.databaseManager.controllerDatabase.removeUpdateListener(databaseChangeListener);
		this.databaseManager.removeNukeListener(this.databaseNukeListener);
	}

	public void setPopupEnabled(boolean enabled)
	{
		popupEnabled = enabled;
	}

	public void setSelected(int index)
	{

	}

	/**
	 * Shared by all three databases and by addListeners and highlightRaidGroupHandler; each run
	 * only schedules a repaint.
	 */
	private class DatabaseChangeListener implements Runnable
	{
		public void run()
		{
			repaint();
		}
	}

	private class DatabaseNukeListener implements Runnable
	{
		public void run()
		{
			// After this runs, database updates no longer repaint the panel until addListeners is
			// called again.
			removeListeners();
		}
	}
}
