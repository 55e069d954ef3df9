/*
 * Shows segment descriptors from the device database as a sortable Swing table inside a scroll
 * pane. The constructor loads the visible columns and three sort keys, builds the table and
 * registers a database listener, then fills the rows at once. Each of the three Runnable classes
 * rebuilds the sorted list through getSegmentList, may drop rows, then swaps segmentList and
 * reselects the previously selected segments at their new rows. Header clicks and column add/move
 * events change the sort keys or layout and write them to preferences; dispose unregisters the
 * listener and saves once more.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

public class SegmentTable extends JPanel implements SortInterface, GlobalConstants
{
	CreateUpdateListener createUpdateListener;
	DatabaseManager databaseManager;
	Object[] defaultColumns;
	JLabel deviceCountLabel;
	DeviceDatabase deviceDatabase;
	DeviceDatabaseUpdateListener deviceDatabaseUpdateListener;
	String metadataFormat;
	Preferences preferences;
	JScrollPane scrollPane;
	String segmentFields;
	/**
	 * Rows currently shown: table row n is element n, and both the model and getSelectedSegments
	 * index into it directly.
	 */
	ArrayList segmentList;
	String[] segmentStatuses;
	KTable segmentTable;
	SegmentTableModel segmentTableModel;
	/**
	 * Three sort keys, primary first; an entry stays null when its stored field name matches
	 * nothing in SegmentDescriptor.fieldNames.
	 */
	SortDescriptor[] sortDescriptors;
	ArrayList sortedList;
	SpareUpdateListener spareUpdateListener;

	/**
	 * loadPreferences must run before buildTable, because building the table sorts with
	 * sortDescriptors and the model reads defaultColumns.
	 */
	public SegmentTable(DatabaseManager databaseManager, Preferences preferences, String segmentFields, String[] segmentStatuses, int rowCount, String metadataFormat)
	{
		this.preferences = preferences;
		this.databaseManager = databaseManager;
		this.segmentFields = segmentFields;
		this.segmentStatuses = segmentStatuses;
		this.deviceDatabase = databaseManager.deviceDatabase;
		this.metadataFormat = metadataFormat;

		loadPreferences();
		buildTable(rowCount);

		deviceDatabaseUpdateListener = new DeviceDatabaseUpdateListener();
		deviceDatabase.addUpdateListener(deviceDatabaseUpdateListener);
		// Runs the refresh once by hand so the table is filled without waiting for a database
		// event.
		deviceDatabaseUpdateListener.run();

		createUpdateListener = new CreateUpdateListener();
		spareUpdateListener = new SpareUpdateListener();
	}

	public void addRowSelectionInterval(int selectionIndex0, int selectionIndex1)
	{
		segmentTable.addRowSelectionInterval(selectionIndex0, selectionIndex1);
	}

	private void buildTable(int rowCount)
	{
		segmentList = getSegmentList();
		segmentTableModel = new SegmentTableModel(this);
		segmentTable = new KTable(segmentTableModel, rowCount);
		segmentTable.getColumnModel().addColumnModelListener(new DeviceTableColumnModelListener());

		MouseAdapter listMouseListener = new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				// Only left-button clicks change the sort.
				if (e.getButton() != MouseEvent.BUTTON1)
				{
					return;
				}

				TableColumnModel columnModel = segmentTable.getColumnModel();
				int viewColumn = columnModel.getColumnIndexAtX(e.getX());

				// A click to the right of the last column returns -1 and is ignored.
				if (viewColumn == -1)
				{
					return;
				}

				// Converts the view position to the model index, so a reordered column still sorts
				// by its own field.
				int column = columnModel.getColumn(viewColumn).getModelIndex();
				SortDescriptor[] newSortDescriptors = new SortDescriptor[sortDescriptors.length];

				// Clicking the primary sort column flips its direction, any other column becomes the primary sort
				if (sortDescriptors[0] != null && sortDescriptors[0].field == column)
				{
					// Direction 1 means ascending and 0 descending, matching the mapping in
					// loadPreferences.
					newSortDescriptors[0] = new SortDescriptor(column, (sortDescriptors[0].direction == 1) ? 0 : 1);

					for (int index = 1; index < sortDescriptors.length; index++)
					{
						newSortDescriptors[index] = sortDescriptors[index];
					}
				}
				else
				{
					// Earlier keys shift down one place and the last drops out: keys (A, B, C)
					// after clicking D become (D ascending, A, B).
					newSortDescriptors[0] = new SortDescriptor(column, 1);

					for (int index = 1; index < sortDescriptors.length; index++)
					{
						newSortDescriptors[index] = sortDescriptors[index - 1];
					}
				}

				setSortDescriptors(newSortDescriptors);
			}
		};

		JTableHeader th = segmentTable.getTableHeader();
		th.addMouseListener(listMouseListener);

		scrollPane = new JScrollPane(segmentTable);
		// Gives the empty area below the last row the table's own background.
		scrollPane.getViewport().setBackground(segmentTable.getBackground());
	}

	public void dispose()
	{
		deviceDatabase.removeUpdateListener(deviceDatabaseUpdateListener);

		savePreferences();
	}

	public JScrollPane getScrollPane()
	{
		return scrollPane;
	}

	/**
	 * Synchronized on this table, the same monitor as the update and sort methods, so the keys
	 * cannot change mid-sort; "New" selects the current segment list and any other format the
	 * legacy one.
	 */
	public synchronized ArrayList getSegmentList()
	{
		ArrayList newSegmentList;

		if (metadataFormat.equals("New"))
		{
			newSegmentList = deviceDatabase.getSegmentList(segmentStatuses);
		}
		else
		{
			newSegmentList = deviceDatabase.getLegacySegmentList(segmentStatuses);
		}

		ArrayList sortedList = new ArrayList();

		// Insertion sort using the three sort descriptors in order of priority
		for (int sourceIndex = 0; sourceIndex < newSegmentList.size(); sourceIndex++)
		{
			SegmentDescriptor sourceSegment = (SegmentDescriptor) newSegmentList.get(sourceIndex);
			int destIndex, result;

			// Finds the first sorted element that the new segment compares greater than (result of
			// 1 or more), falling to the next key only on a tie.
			for (destIndex = 0; destIndex < sortedList.size(); ++destIndex)
			{
				SegmentDescriptor destSegment = (SegmentDescriptor) sortedList.get(destIndex);
				result = sourceSegment.compare(destSegment, sortDescriptors[0]);

				if (result >= 1)
				{
					break;
				}

				if (result == 0)
				{
					result = sourceSegment.compare(destSegment, sortDescriptors[1]);

					if (result >= 1)
					{
						break;
					}
					else if (result == 0)
					{
						if (sourceSegment.compare(destSegment, sortDescriptors[2]) >= 1)
						{
							break;
						}
					}
				}
			}

			// With no break, destIndex equals the list size and the segment is appended; a segment
			// equal on all three keys lands after its equals, so source order is kept among them.
			sortedList.add(destIndex, sourceSegment);
		}

		return sortedList;
	}

	public int getSelectedRow()
	{
		return segmentTable.getSelectedRow();
	}

	public ArrayList getSelectedSegments()
	{
		ArrayList selectedList = new ArrayList();
		// Selected view rows are used directly as indices into segmentList.
		int[] selectedRows = segmentTable.getSelectedRows();

		for (int count = 0; count < selectedRows.length; count++)
		{
			SegmentDescriptor segmentDescriptor = (SegmentDescriptor) segmentList.get(selectedRows[count]);
			selectedList.add(segmentDescriptor);
		}

		return selectedList;
	}

	public KTable getTable()
	{
		return segmentTable;
	}

	public SegmentTableModel getTableModel()
	{
		return segmentTableModel;
	}

	/**
	 * Column source order is explicit segmentFields, then the stored "Table Columns" preference,
	 * then the built-in default list.
	 */
	private void loadPreferences()
	{
		String[] fieldNames = SegmentDescriptor.fieldNames;
		ArrayList fieldList = new ArrayList();
		String columns;

		do
		{
			if (segmentFields != null)
			{
				columns = segmentFields;
			}
			else if (preferences != null)
			{
				columns = preferences.get("Table Columns", "Device,Status,Capacity,Starting LBN");
			}
			else
			{
				columns = "Device,Status,Capacity,Starting LBN";
			}

			int startIndex = 0;

			while (true)
			{
				// Splits on commas; for "A,B" the first pass takes "A" and moves to index 2, the
				// second finds no comma, takes "B" and stops at index 4.
				int endIndex = columns.indexOf(",", startIndex);

				if (endIndex == -1)
				{
					endIndex = columns.length();
				}

				String columnName = columns.substring(startIndex, endIndex);

				for (int index = 0; index < fieldNames.length; index++)
				{
					// A piece is kept only when, trimmed, it equals some trimmed field name; it is
					// stored untrimmed.
					if (fieldNames[index].trim().equals(columnName.trim()))
					{
						fieldList.add(columnName);
					}
				}

				startIndex = endIndex + 1;

				if (startIndex >= columns.length())
				{
					break;
				}
			}

			if (fieldList.size() > 0)
			{
				break;
			}

			// No known column was found, so reset the given or stored columns to the defaults and
			// retry
			if (segmentFields != null)
			{
				segmentFields = "Device,Status,Capacity,Starting LBN";
			}
			else if (preferences != null)
			{
				preferences.put("Table Columns", "Device,Status,Capacity,Starting LBN");
			}
		}
		while (true);

		defaultColumns = new Object[fieldList.size()];

		for (int index = 0; index < fieldList.size(); index++)
		{
			defaultColumns[index] = fieldList.get(index);
		}

		String[] defaultFields = { "Path ID", "Target ID", "Capacity" };

		String[] defaultDirection = { "Ascending", "Ascending", "Ascending" };

		sortDescriptors = new SortDescriptor[3];

		for (int sorter = 0; sorter < sortDescriptors.length; sorter++)
		{
			String field = defaultFields[sorter];
			String direction = defaultDirection[sorter];

			// Stored sort keys are read only for tables without explicit fields; otherwise the
			// three defaults apply.
			if (segmentFields == null && preferences != null)
			{
				field = preferences.get("Table Sort Field" + sorter, defaultFields[sorter]);
				direction = preferences.get("Table Sort Direction" + sorter, defaultDirection[sorter]);
			}

			for (int index = 0; index < fieldNames.length; index++)
			{
				if (fieldNames[index].equals(field))
				{
					// Any direction string other than "Ascending" becomes descending (0); the
					// field is kept as its index in fieldNames.
					sortDescriptors[sorter] = new SortDescriptor(index, direction.equals("Ascending") ? 1 : 0);

					break;
				}
			}
		}
	}

	private void savePreferences()
	{
		// Like the stored sort keys on load, the layout is stored only for tables without explicit
		// fields.
		if (segmentFields == null)
			if ( preferences != null)
			{
				// Writes the column identifiers in their current view order, so a drag in the
				// header changes the stored order.
				String columns = "";
				TableColumnModel tableColumnModel = segmentTable.getColumnModel();

				for (int index = 0; index < tableColumnModel.getColumnCount(); index++)
				{
					if (index != tableColumnModel.getColumnCount() - 1)
					{
						columns = columns + ((String) tableColumnModel.getColumn(index).getIdentifier()).trim() + ",";
					}
					else
					{
						columns = columns + ((String) tableColumnModel.getColumn(index).getIdentifier()).trim();
					}
				}

				columns.trim();
				preferences.put("Table Columns", columns);

				for (int index = 0; index < 3; index++)
				{
					// Sort keys are stored by field name and direction word, the same form
					// loadPreferences reads back.
					preferences.put("Table Sort Field" + index, SegmentDescriptor.fieldNames[sortDescriptors[index].field]);
					preferences.put("Table Sort Direction" + index, (sortDescriptors[index].direction == 1) ? "Ascending" : "Descending");
				}
			}
	}

	public synchronized void segmentTableClearUpdate()
	{
		// Selection is cleared before the list is emptied so no selected row points past the end.
		segmentTable.clearSelection();
		segmentList = new ArrayList();
		segmentTableModel.updateDisplay();
	}

	public synchronized void segmentTableCreateUpdate()
	{
		// The listener is run directly on the calling thread, inside this table's lock.
		createUpdateListener.run();
	}

	public synchronized void segmentTableSpareUpdate(int raidGroup)
	{
		// The group number must be set before run, because run compares every device segment's
		// group against it.
		spareUpdateListener.setArgument(raidGroup);
		spareUpdateListener.run();
	}

	public synchronized void segmentTableUpdate()
	{
		deviceDatabaseUpdateListener.run();
	}

	public void setSelectionMode(int selectionMode)
	{
		segmentTable.setSelectionMode(selectionMode);
	}

	public synchronized void setSortDescriptors(SortDescriptor[] newSortDescriptors)
	{
		// Replaces the keys, rebuilds and re-sorts the rows with the selection kept, then stores
		// the new keys.
		sortDescriptors = newSortDescriptors;
		deviceDatabaseUpdateListener.run();
		savePreferences();
	}

	/**
	 * Static nested model that reads its rows and default columns from the owning table's fields.
	 */
	static class SegmentTableModel extends KTableModel
	{
		private final SegmentTable owner;
		public SegmentTableModel(SegmentTable owner)
		{
			this.owner = owner;
			setColumns(SegmentDescriptor.fieldNames, SegmentDescriptor.maxFieldText);
		}

		public Object[] getDefaultColumns()
		{
			return owner.defaultColumns;
		}

		public int getRowCount()
		{
			return owner.segmentList.size();
		}

		public Object getValueAt(int row, int column)
		{
			String value;

			// Rows past the end of the list show blank.
			if (row >= owner.segmentList.size())
			{
				value = "";
			}
			else
			{
				SegmentDescriptor segment = (SegmentDescriptor) owner.segmentList.get(row);
				value = segment.getFieldValue(column);

				// "N/A" in any letter case shows blank, and every value gets one leading space, so
				// "N/A" displays as " ".
				if (value.equalsIgnoreCase("N/A"))
				{
					value = "";
				}
			}

			return " " + value;
		}

		/**
		 * Announces the whole list as inserted rows; an empty list sends a deletion of row 0
		 * instead.
		 */
		public void updateDisplay()
		{
			if (owner.segmentList.size() > 0)
			{
				fireTableRowsInserted(0, owner.segmentList.size() - 1);
			}
			else
			{
				fireTableRowsDeleted(0, 0);
			}
		}
	}

	/**
	 * Removes segments on Healthy devices that already hold a segment in the given RAID group
	 * whose status is not "Unused".
	 */
	protected class SpareUpdateListener implements Runnable
	{
		int raidGroup;

		public void run()
		{
			ArrayList newSegmentList = getSegmentList();

			for (int index = 0; index < newSegmentList.size(); index++)
			{
				SegmentDescriptor newSegmentDescriptor = (SegmentDescriptor) newSegmentList.get(index);
				DeviceDescriptor deviceDescriptor = deviceDatabase.getDevice(Integer.parseInt(newSegmentDescriptor.device));

				if (deviceDescriptor.status.equals("Healthy"))
				{
					for (int segment = 0; segment < deviceDescriptor.segmentArray.size(); segment++)
					{
						SegmentDescriptor devSegmentDescriptor = (SegmentDescriptor) deviceDescriptor.segmentArray.get(segment);

						if (!devSegmentDescriptor.raidGroup.equals("N/A"))
						{
							RaidGroupDescriptor raidGroupDescriptor = databaseManager.raidGroupDatabase.get(Integer.parseInt(devSegmentDescriptor.raidGroup));

							if (raidGroupDescriptor.raidGroup == raidGroup)
							{
								if (!raidGroupDescriptor.status.equals("Unused"))
								{
									// Decrementing index makes the next pass revisit this
									// position, which now holds the following segment.
									newSegmentList.remove(index--);

									break;
								}
							}
						}
					}
				}
			}

			// Selected rows refer to the old list, so they are mapped before the swap: a segment
			// selected at row 3 that now sits at row 1 is reselected at row 1, and one that is
			// gone is dropped.
			if (segmentTable.getSelectedRow() != -1)
			{
				int[] selectedRows = segmentTable.getSelectedRows();
				int selectedIndex, newRow;

				for (selectedIndex = 0; selectedIndex < selectedRows.length; selectedIndex++)
				{
					SegmentDescriptor segmentDescriptor = (SegmentDescriptor) segmentList.get(selectedRows[selectedIndex]);
					boolean found = false;

					for (newRow = 0; newRow < newSegmentList.size(); newRow++)
					{
						SegmentDescriptor newSegmentDescriptor = (SegmentDescriptor) newSegmentList.get(newRow);

						if (segmentDescriptor.same(newSegmentDescriptor))
						{
							found = true;
							break;
						}
					}

					if (found)
					{
						selectedRows[selectedIndex] = newRow;
					}
					else
					{
						selectedRows[selectedIndex] = -1;
					}
				}

				segmentList = newSegmentList;
				segmentTable.clearSelection();
				segmentTableModel.updateDisplay();

				for (selectedIndex = 0; selectedIndex < selectedRows.length; selectedIndex++)
				{
					newRow = selectedRows[selectedIndex];

					if (newRow != -1)
					{
						segmentTable.addRowSelectionInterval(newRow, newRow);
					}
				}
			}
			else
			{
				segmentList = newSegmentList;
				segmentTableModel.updateDisplay();
			}
		}

		public void setArgument(int raidGroup)
		{
			this.raidGroup = raidGroup;
		}
	}

	/**
	 * Removes segments on Healthy devices that have reached the controller's per-device member
	 * limit or contiguous RAID group limit.
	 */
	protected class CreateUpdateListener implements Runnable
	{
		public void run()
		{
			int maxContRaidGrpsPerDev = databaseManager.controllerDatabase.getMaxContRaidGrpsPerDev();
			int maxMultiMemRaidGrps = databaseManager.controllerDatabase.getMaxMultiMemRaidGrps();
			int maxMembersPerDevice = databaseManager.controllerDatabase.getMaxMembersPerDevice();
			ArrayList newSegmentList = getSegmentList();

			for (int index = 0; index < newSegmentList.size(); index++)
			{
				SegmentDescriptor newSegmentDescriptor = (SegmentDescriptor) newSegmentList.get(index);
				DeviceDescriptor deviceDescriptor = deviceDatabase.getDevice(Integer.parseInt(newSegmentDescriptor.device));

				if (deviceDescriptor.status.equals("Healthy"))
				{
					int contigCount = 0;
					int multiMemCount = 0;
					int memberCount = 0;

					for (int segment = 0; segment < deviceDescriptor.segmentArray.size(); segment++)
					{
						SegmentDescriptor devSegmentDescriptor = (SegmentDescriptor) deviceDescriptor.segmentArray.get(segment);

						if (!devSegmentDescriptor.raidGroup.equals("N/A"))
						{
							if (devSegmentDescriptor.status.equals("Member"))
							{
								// With a limit of 2, the device's second "Member" segment reaches
								// the limit and the candidate segment is removed.
								memberCount++;

								if (memberCount >= maxMembersPerDevice)
								{
									newSegmentList.remove(index--);

									break;
								}
							}

							RaidGroupDescriptor raidGroupDescriptor = databaseManager.raidGroupDatabase.get(Integer.parseInt(devSegmentDescriptor.raidGroup));

							if (!raidGroupDescriptor.status.equals("Unused"))
							{
								if (raidGroupDescriptor.configuration.equals("Contiguous"))
								{
									// Counts the device's segments in contiguous groups that are
									// in use, not distinct groups.
									contigCount++;
									if (contigCount >= maxContRaidGrpsPerDev)
									{
										newSegmentList.remove(index--);

										break;
									}
								}
							}
						}
					}
				}
			}

			// Same selection mapping as the other refresh paths, using the filtered list.
			if (segmentTable.getSelectedRow() != -1)
			{
				int[] selectedRows = segmentTable.getSelectedRows();
				int selectedIndex, newRow;

				for (selectedIndex = 0; selectedIndex < selectedRows.length; selectedIndex++)
				{
					SegmentDescriptor segmentDescriptor = (SegmentDescriptor) segmentList.get(selectedRows[selectedIndex]);
					boolean found = false;

					for (newRow = 0; newRow < newSegmentList.size(); newRow++)
					{
						SegmentDescriptor newSegmentDescriptor = (SegmentDescriptor) newSegmentList.get(newRow);

						if (segmentDescriptor.same(newSegmentDescriptor))
						{
							found = true;
							break;
						}
					}

					if (found)
					{
						selectedRows[selectedIndex] = newRow;
					}
					else
					{
						selectedRows[selectedIndex] = -1;
					}
				}

				segmentList = newSegmentList;
				segmentTable.clearSelection();
				segmentTableModel.updateDisplay();

				for (selectedIndex = 0; selectedIndex < selectedRows.length; selectedIndex++)
				{
					newRow = selectedRows[selectedIndex];

					if (newRow != -1)
					{
						segmentTable.addRowSelectionInterval(newRow, newRow);
					}
				}
			}
			else
			{
				segmentList = newSegmentList;
				segmentTableModel.updateDisplay();
			}
		}
	}

	/**
	 * Registered with the device database and also run directly by the constructor,
	 * segmentTableUpdate and setSortDescriptors.
	 */
	protected class DeviceDatabaseUpdateListener implements Runnable
	{
		boolean active;

		public DeviceDatabaseUpdateListener()
		{
			active = true;
		}

		public void run()
		{
			// After terminate, run does nothing, even while still registered.
			if (active)
			{
				ArrayList newSegmentList = getSegmentList();

				// getSelectedRow is -1 when nothing is selected, in which case the list is swapped
				// without remapping.
				if (segmentTable.getSelectedRow() != -1)
				{
					int[] selectedRows = segmentTable.getSelectedRows();
					int selectedIndex, newRow;

					for (selectedIndex = 0; selectedIndex < selectedRows.length; selectedIndex++)
					{
						SegmentDescriptor segmentDescriptor = (SegmentDescriptor) segmentList.get(selectedRows[selectedIndex]);
						boolean found = false;

						for (newRow = 0; newRow < newSegmentList.size(); newRow++)
						{
							SegmentDescriptor newSegmentDescriptor = (SegmentDescriptor) newSegmentList.get(newRow);

							if (segmentDescriptor.same(newSegmentDescriptor))
							{
								found = true;
								break;
							}
						}

						if (found)
						{
							selectedRows[selectedIndex] = newRow;
						}
						else
						{
							selectedRows[selectedIndex] = -1;
						}
					}

					// The list is replaced before the model is told, so the table reads the new
					// rows when it repaints.
					segmentList = newSegmentList;
					segmentTable.clearSelection();
					segmentTableModel.updateDisplay();

					for (selectedIndex = 0; selectedIndex < selectedRows.length; selectedIndex++)
					{
						newRow = selectedRows[selectedIndex];

						if (newRow != -1)
						{
							segmentTable.addRowSelectionInterval(newRow, newRow);
						}
					}
				}
				else
				{
					segmentList = newSegmentList;
					segmentTableModel.updateDisplay();
				}
			}
		}

		public void terminate()
		{
			active = false;
		}
	}

	/**
	 * Column additions and moves are saved at once; margin changes, removals and column selection
	 * are ignored.
	 */
	class DeviceTableColumnModelListener implements TableColumnModelListener
	{
		public void columnAdded(TableColumnModelEvent e)
		{
			savePreferences();
		}

		public void columnMarginChanged(ChangeEvent e)
		{
		}

		public void columnMoved(TableColumnModelEvent e)
		{
			savePreferences();
		}

		public void columnRemoved(TableColumnModelEvent e)
		{
		}

		public void columnSelectionChanged(ListSelectionEvent e)
		{
		}
	}
}
